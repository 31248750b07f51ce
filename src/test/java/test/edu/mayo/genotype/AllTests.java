package test.edu.mayo.genotype;

import junit.framework.Test;
import junit.framework.TestSuite;

public class AllTests {

    /**
     * JUnit 3 runners call this static suite() to collect the test classes listed here.
     */
    public static Test suite() {
        TestSuite suite = new TestSuite("Test for test.edu.mayo.genotype");
        suite.addTestSuite(SnpTest.class);
        suite.addTestSuite(BinTest.class);
        suite.addTestSuite(ClusterTest.class);
        suite.addTestSuite(TestUtils.class);
        suite.addTestSuite(PowerSetTest.class);
        suite.addTestSuite(SNPPickerTest.class);
        return suite;
    }

}

package test.edu.mayo.genotype;

import junit.framework.TestCase;

public class ClusterTest extends TestCase {

    /**
     * JUnit 3 makes one instance per test method, and the name passed in selects which test method
     * runs.
     */
    public ClusterTest(String name) {
        super(name);
    }

    /**
     * Runs before each test method.
     */
    protected void setUp() throws Exception {
        super.setUp();
    }

    protected void tearDown() throws Exception {
        super.tearDown();
    }

    public void testPickBinsGreedy() {
        fail("Not yet implemented");
    }

    public void testPickBinsByProb() {
        fail("Not yet implemented");
    }

    public void testFindOptimal() {
        fail("Not yet implemented");
    }

    public void testClusterDiscarded() {
        fail("Not yet implemented");
    }

    public void testClusterForward() {
        fail("Not yet implemented");
    }

    public void testFindSubsets() {
        fail("Not yet implemented");
    }

    public void testBinCoverageForSnps() {
        fail("Not yet implemented");
    }

}

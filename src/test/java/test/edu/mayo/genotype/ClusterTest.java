/*
 * JUnit 3 tests of Cluster, each building clusters with Cluster.clusterForward and then checking
 * which SNPs end up selected or excluded and how many SNPs each bin has selected. setUp builds two
 * bins that share x at 2000 (score 0.75), flanked by a1 at 1000 and b1 at 3000 (score 1.0).
 * Fixtures.defaults() runs both before and after each test, and some tests assign
 * SNPPicker.tooClose themselves.
 */
package test.edu.mayo.genotype;

import static test.edu.mayo.genotype.Fixtures.bin;
import static test.edu.mayo.genotype.Fixtures.snp;

import edu.fenmeno.genotype.Bin;
import edu.fenmeno.genotype.Cluster;
import edu.fenmeno.genotype.SNPPicker;
import edu.fenmeno.genotype.Snp;

import junit.framework.TestCase;

public class ClusterTest extends TestCase {

    public ClusterTest(String name) {
        super(name);
    }

    // Two bins sharing x: a1 and b1 are the most likely to succeed, x is shared but weaker.
    private Snp a1, x, b1;
    private Bin binA, binB;

    protected void setUp() throws Exception {
        super.setUp();
        Fixtures.defaults();
        x = snp(2000, 0.75);
        a1 = snp(1000, 1.0);
        b1 = snp(3000, 1.0);
        binA = bin(a1, x);
        binB = bin(x, b1);
    }

    protected void tearDown() throws Exception {
        Fixtures.defaults();
        super.tearDown();
    }

    /**
     * Fails the calling test unless the two overlapping bins form exactly one cluster.
     */
    private Cluster sharedCluster() {
        Cluster[] cs = Cluster.clusterForward(new Bin[] { binA, binB });
        assertEquals(1, cs.length);
        return cs[0];
    }

    /**
     * The greedy pick is expected to choose only the shared x, so a single SNP covers both bins.
     */
    public void testPickBinsGreedy() throws Exception {
        sharedCluster().pickBinsGreedy();
        assertTrue(x.isSelected());
        assertFalse(a1.isSelected());
        assertFalse(b1.isSelected());
        assertEquals(1, binB.getNSelected());
    }

    /**
     * Picking by probability is expected to take the 1.0-scored a1 and b1 and leave the
     * 0.75-scored x unselected.
     */
    public void testPickBinsByProb() throws Exception {
        sharedCluster().pickBinsByProb();
        assertTrue(a1.isSelected());
        assertTrue(b1.isSelected());
        assertFalse(x.isSelected());
    }

    public void testFindOptimal() throws Exception {
        // This test calls Bin.buildMaxinums() before findOptimal.
        Bin.buildMaxinums();
        sharedCluster().findOptimal();
        assertTrue(x.isSelected());
        assertFalse(a1.isSelected());
        assertFalse(b1.isSelected());
        // Both bins report one selected SNP, since x belongs to each of them.
        assertEquals(1, binA.getNSelected());
        assertEquals(1, binB.getNSelected());
    }

    public void testClusterDiscarded() throws Exception {
        SNPPicker.tooClose = 100;
        Snp c1 = snp(10000, 1.0), c2 = snp(15000, 0.75), d1 = snp(10050, 1.0), d2 = snp(19000, 0.75);
        Bin c = bin(c1, c2), d = bin(d1, d2);
        Cluster[] cs = Cluster.clusterForward(new Bin[] { c, d });
        assertEquals(1, cs.length);
        cs[0].pickBinsByProb();
        assertTrue(c1.isSelected() && d1.isSelected());
        cs[0].clusterDiscarded();
        // c1 comes first and is too close to d1: it is dropped and its bin takes c2 instead
        assertFalse(c1.isSelected());
        assertTrue(c1.isExcluded());
        assertTrue(c2.isSelected());
        assertTrue(d1.isSelected());
        assertFalse(d2.isSelected());
        assertEquals(1, c.getNSelected());
    }

    public void testClusterForward() throws Exception {
        Snp near = snp(3050, 1.0);
        Bin c = bin(near);
        // With the default tooClose, the bin at 3050 stays apart and yields two clusters.
        assertEquals(2, Cluster.clusterForward(new Bin[] { binA, binB, c }).length);
        // near is within tooClose of b1, so its bin joins the cluster
        SNPPicker.tooClose = 100;
        Cluster[] cs = Cluster.clusterForward(new Bin[] { binA, binB, c });
        assertEquals(1, cs.length);
        Bin[] chain = cs[0].getBins();
        assertEquals(3, chain.length);
        assertSame(binA, chain[0]);
        // Bins keep their input order, and each one links back to the one before it through
        // getPrevbin.
        assertSame(chain[0], chain[1].getPrevbin());
    }

    public void testFindSubsets() throws Exception {
        Snp bad = snp(4000, SNPPicker.badscore_double);
        Bin c = bin(b1, bad);
        Cluster[] cs = Cluster.clusterForward(new Bin[] { binA, binB, c });
        assertEquals(1, cs.length);
        // bad cannot be genotyped and a1 is already picked: x and b1 are the candidates
        a1.setSelected(true, true);
        // With two candidates, x and b1, choosing 2 gives 1 subset and choosing 1 gives 2 subsets.
        assertEquals(1, cs[0].findSubsets(2).size());
        assertEquals(2, cs[0].findSubsets(1).size());
    }

    public void testBinCoverageForSnps() throws Exception {
        Cluster cl = sharedCluster();
        int[] cover = cl.binCoverageForSnps(new Snp[] { x, a1 });
        // Counts how many of the cluster's bins hold each SNP: x is in both bins (2) and a1 only
        // in binA (1).
        assertEquals(2, cover[0]);
        assertEquals(1, cover[1]);
        x.setExcluded(true);
        cover = cl.binCoverageForSnps(new Snp[] { x, a1 });
        // After x is excluded, both counts are expected to fall by one.
        assertEquals(1, cover[0]);
        assertEquals(0, cover[1]);
    }

}

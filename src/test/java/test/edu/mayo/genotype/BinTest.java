/*
 * Unit tests for Bin that run against the program's static registries and SNPPicker settings.
 * setUp and tearDown both call Fixtures.defaults, so a setting changed inside a test, such as
 * minP, does not leak into later tests. Bins and SNPs come from Fixtures, which gives every one a
 * fresh name. The tests check renaming when two files collide, selection counts and status,
 * temporary picking, final picking on an emptied bin, registry clearing and output naming.
 */
package test.edu.mayo.genotype;

import static test.edu.mayo.genotype.Fixtures.bin;
import static test.edu.mayo.genotype.Fixtures.snp;

import edu.fenmeno.genotype.Bin;
import edu.fenmeno.genotype.Population;
import edu.fenmeno.genotype.SNPPicker;
import edu.fenmeno.genotype.Snp;

import junit.framework.TestCase;

public class BinTest extends TestCase {

    protected void setUp() throws Exception {
        Fixtures.defaults();
        // Matches chromosome "1", which Fixtures gives every SNP it builds.
        SNPPicker.chromosome = "1";
    }

    protected void tearDown() throws Exception {
        Fixtures.defaults();
        // Clears the chromosome again so other test classes that share the static field start
        // without it.
        SNPPicker.chromosome = null;
    }

    public void testGetNonCollidingBinSplitsSecondFile() throws Exception {
        Population p = new Population();
        // Building the name from the population id keeps it unique within one JVM, where earlier
        // tests may already have registered names.
        String pop = "DUP" + p.getId();
        p.setName(pop);
        String[] tags1 = { pop + "u1", pop + "u2" };
        Bin first = Bin.getNonCollidingBin(pop + "-1:1", tags1, true, p.getId(), "1", "1", "", "f1", false);
        assertEquals(pop + "-1:1", first.getName());
        for (String t : tags1) {
            // The tags must be registered as SNPs linked to the first bin, so the second call can
            // see that u1 is already taken.
            SNPPicker.addSnpToBin(first, new Snp(t));
        }
        // a second file of the same population shares u1: its bin goes to a DupFile population
        String[] tags2 = { pop + "u1", pop + "u3" };
        Bin second = Bin.getNonCollidingBin(pop + "-2:1", tags2, true, p.getId(), "2", "1", "", "f2", false);
        // Expected name: the population name plus ":DupFile1", then the requested name's part
        // after the population, "-2:1".
        assertEquals(pop + ":DupFile1-2:1", second.getName());
        assertEquals(Population.getPopByName(pop + ":DupFile1").getId(), second.getPopid());
        assertEquals(p.getId(), second.getBasePopId());
        // The requested name still finds the renamed bin, so lookups by the file's own bin name
        // keep working.
        assertSame(second, Bin.getBinByName(pop + "-2:1"));
    }

    /**
     * selectSnpId returns 1 for a SNP in the bin and -1 for one outside it. With NSB 2, status
     * stays 0 until two SNPs are selected and drops back to 0 when one is deselected.
     */
    public void testSelectSnpIdAndStatus() throws Exception {
        Snp s1 = snp(100, 1.0), s2 = snp(200, 1.0), s3 = snp(300, 1.0);
        Bin b = bin(s1, s2, s3);
        b.setNSB(2);
        assertEquals(1, b.selectSnpId(s1.getId(), true, true));
        assertTrue(s1.isSelected());
        assertEquals(0, b.getStatus());
        b.selectSnpId(s2.getId(), true, true);
        assertEquals(1, b.getStatus());
        b.selectSnpId(s1.getId(), false, true);
        assertFalse(s1.isSelected());
        assertEquals(1, b.getNSelected());
        assertEquals(0, b.getStatus());
        assertEquals(-1, b.selectSnpId(snp(400, 1.0).getId(), true, true));
        // with minP, one likely SNP is enough to fill the bin
        SNPPicker.minP = 0.9;
        // Both SNPs have score 1.0. Under minP 0.9, one selection sets status 1 even though NSB is
        // 2.
        Bin c = bin(snp(500, 1.0), snp(600, 1.0));
        c.setNSB(2);
        c.selectSnpId(c.getSnps()[0].getId(), true, true);
        assertEquals(1, c.getStatus());
    }

    /**
     * The fixture bin needs one SNP, so probability picking marks one of the three SNPs as
     * temporarily selected, not all three.
     */
    public void testPickTmpBinByProbStopsAtNSB() throws Exception {
        Bin b = bin(snp(100, 1.0), snp(200, 0.9), snp(300, 0.8));
        b.pickTmpBinByProb(false);
        assertEquals(1, b.getTmpNSelected());
    }

    /**
     * After a bin loses its only SNP, both finalPick passes run without throwing and leave status
     * 1.
     */
    public void testFinalPickAfterAllSnpsDeleted() throws Exception {
        Snp s = snp(100, 1.0);
        Bin b = bin(s);
        b.deleteSnp(s, false);
        b.finalPick(false, false);
        b.finalPick(true, false);
        assertEquals(1, b.getStatus());
    }

    /**
     * clear must drop the name, synonym and id lookups and also detach the bin from its SNPs; s
     * reports no bins afterwards.
     */
    public void testClearDeletesEveryBin() throws Exception {
        Snp s = snp(100, 1.0);
        Bin b = bin(s);
        String old = b.getName();
        b.setSynonym(old + "-syn");
        Bin.clear();
        assertNull(Bin.getBinByName(old));
        assertNull(Bin.getBinByName(old + "-syn"));
        assertNull(Bin.getBinById(b.getId()));
        assertEquals(0, s.getBins().length);
    }

    public void testGetOutputName() throws Exception {
        Population p = new Population();
        p.setName("OUT" + p.getId());
        Bin b = new Bin(p.getName() + "-7:12", p.getId(), p.getId());
        b.setGene("G");
        b.setGeneId("99");
        // For the numeric bin label 7 the gene comes before its id: "-G|99;7/1:12".
        assertEquals(p.getName() + "-G|99;7/1:12", b.getOutputName());
        Bin named = new Bin(p.getName() + "-abc:3", p.getId(), p.getId());
        named.setGene("G");
        named.setGeneId("99");
        // For the non-numeric label "abc" the order is reversed: "-99|G;abc/1:3".
        assertEquals(p.getName() + "-99|G;abc/1:3", named.getOutputName());
    }
}

/*
 * Unit tests for Snp and SnpGroup that run against the shared static registries. setUp restores
 * the SNPPicker defaults; there is no tearDown, so the tooClose value set in the window test holds
 * only until the next setUp. The tests check that selection flags reach every bin holding a SNP,
 * and how fail probability and selectability follow from score, class and flags. They also cover
 * probability parsing, the temporary, best and final selection states, window counts on sorted
 * SNPs, deletion from bins, and SnpGroup growth.
 */
package test.edu.mayo.genotype;

import static test.edu.mayo.genotype.Fixtures.bin;
import static test.edu.mayo.genotype.Fixtures.snp;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.HashMap;

import edu.fenmeno.genotype.Bin;
import edu.fenmeno.genotype.ProbabilityFromScore;
import edu.fenmeno.genotype.SNPPicker;
import edu.fenmeno.genotype.Snp;
import edu.fenmeno.genotype.SnpGroup;

import junit.framework.TestCase;

public class SnpTest extends TestCase {

    protected void setUp() throws Exception {
        Fixtures.defaults();
    }

    public void testFlagsReachEveryBin() throws Exception {
        Snp s = snp(100, 1.0), t = snp(200, 1.0);
        Bin a = bin(s, t), b = bin(s);
        // Passing true updates every bin that holds s. a then reaches status 1 because fixture
        // bins need one SNP.
        s.setSelected(true, true);
        assertEquals(1, a.getNSelected());
        assertEquals(1, b.getNSelected());
        assertEquals(1, a.getStatus());
        s.setSelected(false, true);
        assertEquals(0, a.getNSelected());
        assertEquals(0, b.getNSelected());
        s.setTmpSelected(true, true);
        assertEquals(1, a.getTmpNSelected());
        assertEquals(1, b.getTmpNSelected());
        // an excluded SNP leaves the selection of every bin
        s.setSelected(true, true);
        // Excluding an already selected SNP must clear it from both bins' selected counts.
        s.setExcluded(true);
        assertTrue(s.isExcluded());
        assertEquals(0, a.getNSelected());
        assertEquals(0, b.getNSelected());
    }

    public void testFailProbFromScoreAndClass() throws Exception {
        Snp good = snp(100, 1.0);
        // Expected value for score 1.0 and validation class 1 under the default table. The success
        // probability is one minus it.
        assertEquals(0.068918918918918920, good.getFailProb(), 1e-12);
        assertEquals(1 - 0.068918918918918920, good.getSuccessProb(), 1e-12);
        Snp class2 = new Snp("class2-" + good.getId());
        class2.setAnnotation("1", 100, 0.45, "2", "intron", "", 1);
        assertEquals(0.421621621621621650, class2.getFailProb(), 1e-12);
        // badscore_double gives fail probability 1.0, and such a SNP can never be selected.
        Snp bad = snp(100, SNPPicker.badscore_double);
        assertEquals(1.0, bad.getFailProb(), 0);
        assertFalse(bad.canISelect(false));
        assertTrue(good.canISelect(true));
        good.setTmpSelected(true, false);
        // canISelect(true) is false once the SNP is temporarily selected, while canISelect(false)
        // still allows it. setFixed blocks both.
        assertFalse(good.canISelect(true));
        assertTrue(good.canISelect(false));
        good.setFixed(true);
        assertFalse(good.canISelect(false));
        // an obligate SNP without a design score is wanted but not genotyped
        bad.setObligate(false);
        assertTrue(bad.isObligateButNotGenotyped());
    }

    public void testParseParametersReadsProbsRows() throws Exception {
        // The default table is copied so the finally block can restore it for later tests and test
        // classes.
        HashMap<String, Double> defaults = new HashMap<String, Double>(ProbabilityFromScore.getProbs());
        try {
            ProbabilityFromScore.parseParameters(new BufferedReader(new StringReader(
                    "<PROBS>\nP(F|1,1),0.9\nP(F|0.5, 2), 0.25\n</PROBS>\n</PROBABILITIES>\n")));
            assertEquals(0.9, ProbabilityFromScore.getFailProb(1.0, "1"), 0);
            assertEquals(0.25, ProbabilityFromScore.getFailProb(0.5, "2"), 0);
        } finally {
            ProbabilityFromScore.setProbs(defaults);
        }
    }

    public void testSearchState() throws Exception {
        Snp s = snp(100, 1.0);
        s.setTmpSelected(true, false);
        // Moves the temporary flag to best-selected and clears the temporary flag.
        s.pickBestSoFarAndReset(false);
        assertTrue(s.isBestSelected());
        assertFalse(s.isTmpSelected());
        // With a last argument of true, finalPick turns the best choice into the selection.
        s.finalPick(false, false, true);
        assertTrue(s.isSelected());
        s.setExcluded(false);
        // After setExcluded(false), a second finalPick leaves the SNP unselected.
        s.finalPick(false, false, true);
        assertFalse(s.isSelected());
        // reset clears both the best-selected and excluded flags.
        s.reset();
        assertFalse(s.isBestSelected() || s.isExcluded());
    }

    public void testOPAWindowCounts() throws Exception {
        Snp s1 = snp(1000, 1.0), s2 = snp(1050, 1.0), s3 = snp(1200, 1.0);
        Snp other = new Snp("chr2-" + s1.getId());
        other.setAnnotation("2", 1010, 1.0, "1", "intron", "", 1);
        // The array is in chromosome and position order, with other on chromosome 2 at the end.
        Snp[] sorted = { s1, s2, s3, other };
        // Width 100 from s1 at 1000 covers s2 at 1050 but not s3 at 1200. other is near in
        // position but on chromosome 2, so it does not count.
        assertEquals(2, Snp.countTmpSelInWin(sorted, 0, 100, true));
        // Width 200 from s2 at 1050 covers s1 (50 before) and s3 (150 after), giving 3.
        assertEquals(3, Snp.countTmpSelInWin(sorted, 1, 200, true));
        // only tmp-selected neighbours count, the SNP itself always does
        assertEquals(1, Snp.countTmpSelInWin(sorted, 0, 100, false));
        s2.setTmpSelected(true, false);
        // Once s2 is temporarily selected it counts as a neighbour, giving 2.
        assertEquals(2, Snp.countTmpSelInWin(sorted, 0, 100, false));
        s1.setOPAid(1);
        s2.setOPAid(2);
        // Only SNPs in the window with OPA id 1 count, so 1 until s2 joins id 1.
        assertEquals(1, Snp.countInSameOPa(sorted, 0, 100, 1, true));
        s2.setOPAid(1);
        assertEquals(2, Snp.countInSameOPa(sorted, 0, 100, 1, true));

        SNPPicker.tooClose = 100;
        Bin b = bin(s1, s2, s3);
        HashMap<Bin, Integer> bins2pick = new HashMap<Bin, Integer>();
        bins2pick.put(b, 1);
        // One bin needing one SNP gives 1.
        assertEquals(1, Snp.nOPAForTmpSolution(bins2pick, true, 1));
        s1.setObligate(true);
        // With true, the obligate s1 raises the count to 2. With false the count stays 1.
        assertEquals(2, Snp.nOPAForTmpSolution(bins2pick, true, 1));
        assertEquals(1, Snp.nOPAForTmpSolution(bins2pick, false, 1));
    }

    public void testDeleteRemovesSnpFromBinsAndEdges() throws Exception {
        Snp s = snp(100, 1.0), t = snp(200, 1.0), u = snp(300, 1.0);
        Bin a = bin(s, t), b = bin(s, u);
        // The shared SNP s gives bins a and b one edge between them.
        assertEquals(1, a.getNbinedges());
        Snp.deleteByName(s.getSnpName(), true);
        assertNull(Snp.getSnpByName(s.getSnpName()));
        // deleteByName with true removes s from the registry and from both bins, leaving t and u.
        assertEquals(1, a.getNsnps());
        assertEquals(1, b.getNsnps());
        s.deleteBin(a.getId(), true);
        // Dropping s's bin link also removes the edge from both bins.
        assertEquals(0, a.getNbinedges());
        assertEquals(0, b.getNbinedges());
    }

    public void testSnpGroupGrows() {
        SnpGroup g = new SnpGroup();
        Snp first = snp(1, 1.0);
        g.addSnp(first);
        for (int i = 2; i <= 13; i++) {
            g.addSnp(snp(i, 1.0));
        }
        // Adding the same SNP again does not change the length, which stays at 13 distinct SNPs.
        g.addSnp(first);
        assertEquals(13, g.getLength());
        Snp s1 = snp(100, 1.0), s2 = snp(200, 1.0);
        // The array constructor starts the group with s1, tagged OBLIGATE.
        SnpGroup fromArray = new SnpGroup(new Snp[] { s1 }, SnpGroup.OBLIGATE);
        fromArray.addSnp(s2);
        fromArray.addSnp(s1);
        assertEquals(2, fromArray.getLength());
        // s2 is appended after s1, and re-adding s1 is ignored.
        assertEquals(s2.getId(), fromArray.getSnpids()[1]);
        assertTrue(fromArray.equals(fromArray));
    }
}

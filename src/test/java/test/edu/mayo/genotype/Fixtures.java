package test.edu.mayo.genotype;

import edu.fenmeno.genotype.Bin;
import edu.fenmeno.genotype.Population;
import edu.fenmeno.genotype.SNPPicker;
import edu.fenmeno.genotype.Snp;

/**
 * Builds SNPs and bins with fresh names, since the registries are static.
 */
class Fixtures {

    private static int n = 0;
    private static Population pop = null;

    /** Restores the run's default settings. */
    static void defaults() {
        SNPPicker.tooClose = 0;
        SNPPicker.nOPA = 1;
        SNPPicker.minP = 1.0;
        SNPPicker.riskFactor = 0;
        SNPPicker.obligateIncludeNGFileOverRule = false;
    }

    /** A SNP on chromosome 1, validation class 1. */
    static Snp snp(int pos, double score) {
        Snp s = new Snp("t" + (++n));
        s.setAnnotation("1", pos, score, "1", "intron", "", 1);
        return s;
    }

    /** A bin of 10 sites that needs one SNP, linked as the reader links it. */
    static Bin bin(Snp... snps) throws Exception {
        if (pop == null) {
            pop = new Population();
            pop.setName("TEST");
        }
        Bin b = new Bin("TEST-1:" + (++n), pop.getId(), pop.getId());
        b.setNSites(10);
        for (Snp s : snps) {
            SNPPicker.addSnpToBin(b, s);
        }
        return b;
    }
}

package edu.fenmeno.genotype;

import java.util.HashMap;

/**
 * The main class: picks the tag SNPs to genotype from the LD bins of several populations. Holds
 * the run's settings.
 */
public class SNPPicker
{
	public static boolean verbose = false;
	public static String chromosome = null;
	/** a bin whose probability of being covered reaches minP is full; 1.0 turns it off */
	public static double minP = 1.0;
	/** SNPs closer than this many bp cannot share an OPA; 0 turns it off */
	public static int tooClose = 0;
	public static int nOPA = 1;
	public static double riskFactor = 0;
	public static boolean obligateIncludeNGFileOverRule = false;
	public static HashMap<String, String> GENE2GENEID = new HashMap<String, String>();
	public static HashMap<String, String> GENEID2GENE = new HashMap<String, String>();
	/** the design score of a SNP that has none */
	public static final double badscore_double = -99.0;
	public static final double DEFAULT_FAIL_PROB = 0.5;

	/**
	 * At least one OPA, so that callers can loop up to it.
	 */
	public static int getNOPA()
	{
		return (nOPA > 0) ? nOPA : 1;
	}

	/**
	 * Puts the snp in the bin, with a BinEdge to each other bin that already holds it.
	 */
	public static void addSnpToBin(Bin b, Snp s)
	{
		for (int obin : s.getBins()) {
			if (obin != b.getId()) {
				b.addBin(obin, s.getId());
			}
		}
		b.addSnp(s);
		s.addBin(b.getId());
	}
}

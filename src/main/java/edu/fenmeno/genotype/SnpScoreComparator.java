package edu.fenmeno.genotype;

import java.util.Comparator;

/**
 * Best candidate first: higher success probability, then higher location class score, then
 * higher design score, then smaller id. Two different SNPs never compare 0.
 */
public class SnpScoreComparator implements Comparator<Snp>
{
	public int compare(Snp s1, Snp s2)
	{
		int c = Double.compare(s2.getSuccessProb(), s1.getSuccessProb());
		if (c != 0) {
			return c;
		}
		c = Double.compare(SnpScorer.getLocationClassScore(s2.getLocation()), SnpScorer.getLocationClassScore(s1.getLocation()));
		if (c != 0) {
			return c;
		}
		c = Double.compare(s2.getScore(), s1.getScore());
		if (c != 0) {
			return c;
		}
		return Integer.compare(s1.getId(), s2.getId());
	}
}

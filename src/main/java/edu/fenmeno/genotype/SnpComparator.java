package edu.fenmeno.genotype;

import java.util.Comparator;

/**
 * A comparator for two Snp instances. The Snps are ordered by chromosome then
 * position.
 */
public class SnpComparator implements Comparator<Snp> {
	/**
	 * Chromosome names compare as strings, so "10" sorts before "2"; same chromosome and position
	 * gives 0.
	 */
	public int compare(Snp s1, Snp s2) {
		String c1 = s1.getChromosome();
		String c2 = s2.getChromosome();
		if (c1.equals(c2)) {
			int pos1 = s1.getPosition();
			int pos2 = s2.getPosition();
			if (pos1 < pos2)
				return -1;
			else if (pos1 == pos2)
				return 0;
			else
				return 1;
		} else
			return c1.compareTo(c2);
	}

}

package edu.fenmeno.genotype;

/**
 * Orders strings by their count in the hash, larger counts first; equal counts fall back to the
 * strings themselves, so distinct strings never compare 0.
 */
public class CountFromHashComparator extends ComparatorWithHash
{
	public int compare(String s1, String s2)
	{
		Integer c1 = hash.get(s1);
		Integer c2 = hash.get(s2);
		int n1 = (c1 == null) ? 0 : c1.intValue();
		int n2 = (c2 == null) ? 0 : c2.intValue();
		if (n1 != n2) {
			return (n1 > n2) ? -1 : 1;
		}
		return s1.compareTo(s2);
	}
}

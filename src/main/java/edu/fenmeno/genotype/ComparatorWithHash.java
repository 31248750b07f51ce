package edu.fenmeno.genotype;

import java.util.Comparator;
import java.util.HashMap;

/**
 * A string comparator that orders by values looked up in a hash set before sorting.
 */
public abstract class ComparatorWithHash implements Comparator<String>
{
	protected HashMap<String, Integer> hash = new HashMap<String, Integer>();

	public void setHash(HashMap<String, Integer> h)
	{
		hash = h;
	}
}

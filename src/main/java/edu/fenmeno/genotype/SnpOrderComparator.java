package edu.fenmeno.genotype;

import java.util.Comparator;

/***
 * Compare two Snp instances for use in sorting based on position
 */
public class SnpOrderComparator implements Comparator<Snp>  
{
	public SnpOrderComparator()
	{
	}
	/**
	 * Orders by chromosome, then position, then id. Returns 0 only when all three are equal.
	 */
	public int compare(Snp s1, Snp s2) 
	{
		String c1 = s1.getChromosome();
		String c2 = s2.getChromosome();
		int pos1 = s1.getPosition();
		int pos2 = s2.getPosition();
		// A null or "-99" chromosome becomes the empty string, which sorts before every named
		// chromosome. Names compare as text, so "10" sorts before "2".
		if(c1 == null || c1.equals("-99"))
		{
			c1 = "";
		}
		if(c2 == null || c2.equals("-99"))
		{
			c2 = "";
		}
		if(c1.equals(c2))
		{
			if(pos1 < pos2)
			{
				return -1;
			}
			else if(pos1 == pos2)
			{
				if(s1.getId() != s2.getId())
				{
					// arbitrary order so as to keep the snps 
					// distinct for treesets
					if(s1.getId() < s2.getId())
					{
						return -1;
					}
					else
					{
						return 1;
					}
				}
				return 0;
			}
			else
			{
				return 1;
			}
		}
		else
		{
			int status = c1.compareTo(c2);
			if(status == 0)
			{
				if(pos1 < pos2)
				{
					return -1;
				}
				else if(pos1 == pos2)
				{
					if(s1.getId() != s2.getId())
					{
						// arbitrary order so as to keep the snps 
						// distinct for treesets
						if(s1.getId() < s2.getId())
						{
							return -1;
						}
						else
						{
							return 1;
						}
					}
					return 0;
				}
				else
				{
					return 1;
				}
			}
			else if(status < 0)
			{
				return -1;
			}
			else
			{
				return 1;
			}
		}
	}

}

/*
 * Holds a growable set of Snp objects with a parallel array of their int ids, where length counts
 * the used slots of both arrays. The two constructors fill either array from the other, through
 * getId or Snp.getSnpById. addSnp skips ids already present and grows both arrays by ten when they
 * are full, while delSnp shifts later entries left. The type is a product of primes, so isType
 * tests membership by divisibility, and equals filters on length and idSum before a pairwise id
 * search.
 */
package edu.fenmeno.genotype;

/***
 * 
 * A set of SNPs, used to do "boolean algebra" with Java sets so as to specify priorities, etc.
 * 
 * The types are prime numbers so we may multiply them together
 * 
 */
public class SnpGroup 
{
	final public static long UNDEFINED = 0;
	final public static long POPPATTERN = 3;
	final public static long POPCOUNT = 5;
	final public static long PROBABILITY = 7;
	final public static long INSOLUTION = 11;
	final public static long NOTINSOLUTION = 13;
	final public static long OBLIGATE = 17;
	final public static long EXCLUDE = 19;
	final public static long INCLUDE = 23;
	final public static long TOOCLOSE = 29;
	final public static long ESSENTIAL = 31;
	final public static long OVERLAP = 37;

	public long type = UNDEFINED;   // a prime we can multiply to get a product
	Snp[] snps = null;
	int[] snpids = null;
	int length = 0;
	
	/***
	 * If this set is of the indicated type, or multiple types, return true
	 */
	public boolean isType(int category)
	{
		if(category == type)
		{
			return true;
		}
		else
		{
			if(type == UNDEFINED)
			{
				return false;
			}
		}
		// A multiplied type contains each of its prime factors: type 33 (POPPATTERN 3 times
		// INSOLUTION 11) with category 11 gives 33 % 11 == 0, so it returns true.
		if(type > category && type % category == 0)
		{
			return true;
		}
		return false;
	}
	
	/***
	 *  A single number that should be unique for a set
	 */
	public long idSum()
	{
		// Different sets can share a sum, such as ids {1,4} and {2,3}, which both give 5, so
		// equals uses this only to reject early.
		long ids = 0;
		for(int i=0; i < length; i++)
		{
			ids += snpids[i];
		}
		return ids;
	}

	public SnpGroup()
	{
		
	}

	public SnpGroup(Snp[] snps, long type)
	{
		this.type = type;
		// With null input both arrays stay null and length stays 0, so a later addSnp allocates
		// fresh arrays of ten.
		if(snps == null)
		{
			return;
		}
		this.snps = snps;
		this.length = snps.length;
		this.snpids = new int[snps.length];
		for(int i=0; i < snps.length; i++)
		{
			snpids[i] = snps[i].getId();
		}
	}
	
	public SnpGroup(int[] snpids, long type)
	{
		this.type = type;
		if(snpids == null)
		{
			return;
		}
		// The caller's array is stored as it is and becomes the backing id store.
		this.snpids = snpids;
		this.length = snpids.length;
		this.snps = new Snp[snpids.length];
		for(int i=0; i < snpids.length; i++)
		{
			snps[i] = Snp.getSnpById(snpids[i]);
		}
	}

	public void addSnp(int snpid)
	{
		addSnp(Snp.getSnpById(snpid));
	}
	
	public void addSnp(Snp s)
	{
		if(s == null)
		{
			return;
		}
  		// Only the first length ids are scanned, so slots past length are never matched.
  		boolean found = false;
		if(length > 0)
		{
			int sid = s.getId();
			for(int i=0; i < length; i++)
			{
				if(snpids[i] == sid)
				{
					found = true;
					break;
				}
			}
		}
		if(found)
		{
			return;
		}

  		if(snps == null)
		{
  			snps = new Snp[10];
  			length = 0;
  			snpids = new int[10];
		}
  		else
  		{
			// When full, both arrays grow by ten: a length of 10 gives new arrays of 20, and the
			// first 10 entries are copied across.
			if(length >= snpids.length)
			{
				Snp[] newSnps = new Snp[length+10];
				int[] newSnpids = new int[length+10];
		
				for(int i=0; i < length; i++)
				{
					newSnpids[i] = snpids[i];
					newSnps[i] = snps[i];
				}
				snps = newSnps;
				snpids = newSnpids;
			}
  		}
		snps[length] = s;
		snpids[length] = s.getId();
		length++;
	}
	
	public void delSnp(Snp s)
	{
		if(s == null)
		{
			return;
		}
		int indx = 0;
  		boolean found = false;
		if(length > 0)
		{
			int sid = s.getId();
			for(int i=0; i < length; i++)
			{
				if(snpids[i] == sid)
				{
					found = true;
					indx = i;
					break;
				}
			}
		}
		if(!found)
		{
			return;
		}

		// Removing index 1 from length 3 moves entry 2 into slot 1 and nulls the last Snp slot;
		// the id past the new length is left but ignored.
		if(indx < length-1)
		{
			for(int i=indx; i < length-1; i++)
			{
				snps[i] = snps[i+1];
				snpids[i] = snpids[i+1];
			}
			snps[length-1] = null;
		}
		
		length--;
	}
	
	public boolean equals(Object obj)
    {
        if (obj == null)
        {
            return false;
        }
        if (getClass() != obj.getClass())
        {
            return false;
        }
        final SnpGroup other = (SnpGroup) obj;
        if (this.length != other.length)
        {
            return false;
        }
        if (this.idSum() != other.idSum())  // definitely not unique enough, but not sure we care
        {
            return false;
        }
        if (this.hashCode() != other.hashCode())
        {
            return false;
        }
        
        // Each id here must occur somewhere in other; the loop does not stop at the first match.
        for(int i=0; i < length; i++)
        {
            boolean found = false;
            for(int j=0; j < other.length; j++)
            {
                if(snpids[i] == other.snpids[j])
                {
                    found = true;
                }
            }
            if(!found)
            {
                return false;
            }
        }
        return true;
    }

	
	public int getLength()
	{
		return this.length;
	}

	public int[] getSnpids() 
	{
		return snpids;
	}

	public Snp[] getSnps() 
	{
		return snps;
	}

	public long getType()
	{
		return this.type;
	}

	public void setType(long type)
	{
		this.type = type;
	}
}

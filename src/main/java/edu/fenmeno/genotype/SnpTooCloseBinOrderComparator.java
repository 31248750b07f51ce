package edu.fenmeno.genotype;

import java.util.ArrayList;
import java.util.Comparator;

public class SnpTooCloseBinOrderComparator implements Comparator<Bin>
{
	ArrayList<Snp> snpsInDangerZone = null;
	
	/***
	 * This comparator is used to sort the bins.  The emphasis is on picking bins that have
	 * least overlap with the snps in the danger zone.
	 * 
	 * @param binList
	 * @param snpsInDangerZ
	 */
	public SnpTooCloseBinOrderComparator(ArrayList<Bin> binList, Snp[]snpsInDangerZ)
	{
		// Null entries are dropped, so lookups below never see a null Snp.
		this.snpsInDangerZone = new ArrayList<Snp>();
		if(snpsInDangerZ != null)
		{
			for(int i=0; i < snpsInDangerZ.length; i++)
			{
				Snp s = snpsInDangerZ[i];
				if(s != null)
				{
					snpsInDangerZone.add(s);
				}
			}
		}
	}

	/***
	 * Count the available snps of the Bin that are in the danger zone
	 * @param b
	 * @return
	 */
	private int getAvailableSnpsInDangerZone(Bin b)
	{
		// Each available id is counted at most once, even if the danger list repeats it.
		int[] ss = b.getAvailableSnpIds(false);
		if (ss == null)
		{
			return 0;
		}
		int nInDanger = 0;
		for (int i = 0; i < ss.length; i++)
		{
			for (int j = 0; j < this.snpsInDangerZone.size(); j++)
			{
				if (this.snpsInDangerZone.get(j).getId() == ss[i])
				{
					nInDanger++;
					break;
				}
			}
		}
		return nInDanger;
	}

	/***
	 * Count the available "safe" snps of the Bin, those that are not in the danger zone
	 * @param b
	 * @return
	 */
	private int getAvailableSnpsNotInDangerZone(Bin b)
	{
		int[] ss = b.getAvailableSnpIds(false);
		if (ss == null)
		{
			return 0;
		}
		int nNotInDanger = ss.length;
		for (int i = 0; i < ss.length; i++)
		{
			for (int j = 0; j < this.snpsInDangerZone.size(); j++)
			{
				if (this.snpsInDangerZone.get(j).getId() == ss[i])
				{
					nNotInDanger--;
					break;
				}
			}
		}
		return nNotInDanger;
	}

	/**
	 * Sort keys, in order: larger (NSB minus safe available snps) first; then fewer available
	 * danger-zone snps; then smaller NSB; then smaller id. Example: NSB 3 with 1 safe snp (extra
	 * 2) sorts before NSB 2 with 2 safe snps (extra 0). Counts are recomputed on every call,
	 * costing available ids times danger snps each time.
	 */
	public int compare(Bin b1, Bin b2)
	{
		int b1nd = getAvailableSnpsNotInDangerZone(b1);
		int b2nd = getAvailableSnpsNotInDangerZone(b2);
		
		int nsb1 = b1.getNSB();
		int nsb2 = b2.getNSB();
		
		int extrasnps1 = nsb1 - b1nd;
		int extrasnps2 = nsb2 - b2nd;

		if(extrasnps1 > extrasnps2)
		{
			return -1;
		}
		if (extrasnps1 < extrasnps2)
		{
			return 1;
		}
		int b1d = getAvailableSnpsInDangerZone(b1);
		int b2d = getAvailableSnpsInDangerZone(b2);
		
		// fewer available snps in the danger zone first
		if(b1d < b2d)
		{
			return -1;
		}
		if(b1d > b2d)
		{
			return 1;
		}
		
		// then the smaller NSB first
		if(nsb1 < nsb2)
		{
			return -1;
		}
		if(nsb1 > nsb2)
		{
			return 1;
		}
		
		// if these haplotype bins have equal priority, then use the id to keep the ordering consistent
		int id1 = b1.getId();
		int id2 = b2.getId();

		// The id tiebreak keeps the order stable. Distinct bins compare equal only if they share
		// an id.
		if(id1 < id2)
		{
			return -1;
		}
		if(id1 > id2)
		{
			return 1;
		}
		
		// equivalent
		return 0;
	}
}

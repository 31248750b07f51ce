package edu.fenmeno.genotype;

import java.util.HashMap;

/**
 * The link between two bins that share SNPs. There is one edge per unordered pair of bin ids.
 */
public class BinEdge
{
	private static HashMap<Long, BinEdge> edges = new HashMap<Long, BinEdge>();

	private int binid1;
	private int binid2;
	private int nsnps = 0;
	private Snp[] snps = new Snp[2];

	private BinEdge(int b1, int b2)
	{
		binid1 = b1;
		binid2 = b2;
	}

	private static Long key(int b1, int b2)
	{
		return (((long) Math.min(b1, b2)) << 32) | Math.max(b1, b2);
	}

	/**
	 * The edge of the unordered pair, created on the first call.
	 */
	public static BinEdge getBinEdge(int b1, int b2)
	{
		Long k = key(b1, b2);
		BinEdge be = edges.get(k);
		if (be == null) {
			be = new BinEdge(b1, b2);
			edges.put(k, be);
		}
		return be;
	}

	public static void delete(BinEdge be)
	{
		if (be != null) {
			edges.remove(key(be.binid1, be.binid2));
		}
	}

	public int getBinid1()
	{
		return binid1;
	}

	public int getBinid2()
	{
		return binid2;
	}

	/**
	 * Each snp is held once; an unknown id is ignored.
	 */
	public void addSnp(int snpid)
	{
		Snp s = Snp.getSnpById(snpid);
		if (s == null) {
			return;
		}
		for (int i = 0; i < nsnps; i++) {
			if (snps[i].getId() == snpid) {
				return;
			}
		}
		if (nsnps >= snps.length) {
			Snp[] tmp = new Snp[2 * snps.length];
			System.arraycopy(snps, 0, tmp, 0, nsnps);
			snps = tmp;
		}
		snps[nsnps++] = s;
	}

	public void deleteSnp(int snpid)
	{
		for (int i = 0; i < nsnps; i++) {
			if (snps[i].getId() == snpid) {
				System.arraycopy(snps, i + 1, snps, i, nsnps - i - 1);
				snps[--nsnps] = null;
				return;
			}
		}
	}

	public int getNsnps()
	{
		return nsnps;
	}

	/**
	 * Only the first getNsnps() entries count.
	 */
	public Snp[] getSnpids()
	{
		return snps;
	}
}

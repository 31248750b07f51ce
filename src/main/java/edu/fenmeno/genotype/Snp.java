package edu.fenmeno.genotype;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

/**
 * One SNP: its annotation, the bins it is in and its picking state. Every Snp is registered by
 * name and by id; ids start at 1 because 0 marks a free slot in Bin's arrays.
 */
public class Snp
{
	private static int nsnps = 0;
	private static HashMap<String, Snp> byName = new HashMap<String, Snp>();
	private static HashMap<Integer, Snp> byId = new HashMap<Integer, Snp>();

	private int id;
	private String name;
	private String dbsnpid = "";
	private String chromosome = "-99";
	private int position = 0;
	private double score = SNPPicker.badscore_double;
	private String validationClass = null;
	private String location = "";
	private String gene = "";
	private String geneId = "";
	private int nI2beads = 1;

	private int[] bins = new int[0];

	private boolean selected = false;
	private boolean tmpSelected = false;
	private boolean bestSelected = false;
	private boolean excluded = false;
	private boolean obligate = false;
	private boolean fixed = false;
	private boolean wasPrinted = false;
	private int uniquelyCovers = 0;
	private int opaid = -1;

	public Snp(String snpname)
	{
		nsnps++;
		id = nsnps;
		name = snpname;
		byName.put(snpname, this);
		byId.put(id, this);
	}

	public static Snp getSnpById(int snpid)
	{
		return byId.get(snpid);
	}

	public static Snp getSnpByName(String snpname)
	{
		return byName.get(snpname);
	}

	/**
	 * Drops the snp from the registry; with recursive it also leaves each of its bins.
	 */
	public static void deleteByName(String snpname, boolean recursive)
	{
		Snp s = byName.remove(snpname);
		if (s == null) {
			return;
		}
		byId.remove(s.id);
		if (recursive) {
			int[] sbins = s.getBins();
			for (int i = 0; i < sbins.length; i++) {
				Bin b = Bin.getBinById(sbins[i]);
				if (b != null) {
					b.deleteSnp(s, false);
				}
			}
		}
	}

	/**
	 * Sets the annotation read from a row of the SNP file.
	 */
	public void setAnnotation(String chr, int pos, double designScore, String valClass, String loc, String dbsnp, int beads)
	{
		chromosome = chr;
		position = pos;
		score = designScore;
		validationClass = valClass;
		location = loc;
		dbsnpid = dbsnp;
		nI2beads = beads;
	}

	public int getId()
	{
		return id;
	}

	public String getSnpName()
	{
		return name;
	}

	public String getDbsnpid()
	{
		return dbsnpid;
	}

	public String getChromosome()
	{
		return chromosome;
	}

	public int getPosition()
	{
		return position;
	}

	public double getScore()
	{
		return score;
	}

	public String getLocation()
	{
		return location;
	}

	/**
	 * The integer score of the functional class, 0 when the class is not listed.
	 */
	public int getLocation_class()
	{
		Integer c = null;
		if (location != null) {
			c = ProbabilityFromScore.getLocationClass().get(location.toLowerCase());
		}
		return (c == null) ? 0 : c.intValue();
	}

	public String getGene()
	{
		return gene;
	}

	public void setGene(String gene)
	{
		this.gene = gene;
	}

	public String getGeneId()
	{
		return geneId;
	}

	public void setGeneId(String geneid)
	{
		this.geneId = geneid;
	}

	public int getNI2beads()
	{
		return nI2beads;
	}

	public double getFailProb()
	{
		return ProbabilityFromScore.getFailProb(score, validationClass);
	}

	public double getSuccessProb()
	{
		return 1.0 - getFailProb();
	}

	/**
	 * The ids of the snp's bins, in the order they were added.
	 */
	public int[] getBins()
	{
		return bins;
	}

	public int getNbins()
	{
		return bins.length;
	}

	public void addBin(int binid)
	{
		for (int i = 0; i < bins.length; i++) {
			if (bins[i] == binid) {
				return;
			}
		}
		int[] tmp = new int[bins.length + 1];
		System.arraycopy(bins, 0, tmp, 0, bins.length);
		tmp[bins.length] = binid;
		bins = tmp;
	}

	/**
	 * Forgets the bin; with recursive the BinEdges between it and the snp's other bins go too.
	 */
	public void deleteBin(int binid, boolean recursive)
	{
		int pos = -1;
		for (int i = 0; i < bins.length; i++) {
			if (bins[i] == binid) {
				pos = i;
			}
		}
		if (pos < 0) {
			return;
		}
		int[] tmp = new int[bins.length - 1];
		System.arraycopy(bins, 0, tmp, 0, pos);
		System.arraycopy(bins, pos + 1, tmp, pos, tmp.length - pos);
		bins = tmp;
		Bin b = Bin.getBinById(binid);
		if (recursive && b != null) {
			for (int i = 0; i < bins.length; i++) {
				b.deleteBinEdge(bins[i], id, true);
			}
		}
	}

	private Bin[] binObjects()
	{
		Bin[] bs = new Bin[bins.length];
		for (int i = 0; i < bins.length; i++) {
			bs[i] = Bin.getBinById(bins[i]);
		}
		return bs;
	}

	public void setSelected(boolean newstate, boolean processBins) throws Exception
	{
		selected = newstate;
		if (processBins) {
			for (Bin b : binObjects()) {
				if (b != null) {
					b.selectSnpId(id, newstate, false);
				}
			}
		}
	}

	public void setTmpSelected(boolean newstate, boolean processBins)
	{
		tmpSelected = newstate;
		if (processBins) {
			for (Bin b : binObjects()) {
				if (b != null) {
					b.tmpSelectSnpId(newstate, id, false);
				}
			}
		}
	}

	public boolean isSelected()
	{
		return selected;
	}

	public boolean isTmpSelected()
	{
		return tmpSelected;
	}

	public boolean isBestSelected()
	{
		return bestSelected;
	}

	/**
	 * With processBins every bin counts the exclusion before the flag is set.
	 */
	public void setExcluded(boolean processBins) throws Exception
	{
		if (processBins) {
			for (Bin b : binObjects()) {
				if (b != null) {
					b.excludeSnp(this, false);
				}
			}
		}
		excluded = true;
	}

	public void setObligate(boolean processBins)
	{
		if (processBins) {
			for (Bin b : binObjects()) {
				if (b != null) {
					b.setObligate(this, false);
				}
			}
		}
		obligate = true;
	}

	public boolean isExcluded()
	{
		return excluded;
	}

	public boolean isObligate()
	{
		return obligate;
	}

	/**
	 * An obligate snp that cannot be designed: wanted, but not genotyped.
	 */
	public boolean isObligateButNotGenotyped()
	{
		return obligate && score == SNPPicker.badscore_double;
	}

	public boolean isFixed()
	{
		return fixed;
	}

	public void setFixed(boolean newstate)
	{
		fixed = newstate;
	}

	public boolean isUniquelyCovers()
	{
		return uniquelyCovers > 0;
	}

	public void setUniquelyCovers(int binid)
	{
		uniquelyCovers = binid;
	}

	public boolean isWasPrinted()
	{
		return wasPrinted;
	}

	public int getOPAid()
	{
		return opaid;
	}

	public void setOPAid(int opa)
	{
		opaid = opa;
	}

	/**
	 * tmp = selected.
	 */
	public void resetTmpSolution(boolean processBins)
	{
		tmpSelected = selected;
		if (processBins) {
			for (Bin b : binObjects()) {
				if (b != null) {
					b.resetTmpSolution(false);
				}
			}
		}
	}

	/**
	 * best = tmp.
	 */
	public void pickBestSoFar(boolean processBins)
	{
		bestSelected = tmpSelected;
		if (processBins) {
			for (Bin b : binObjects()) {
				if (b != null) {
					b.pickBestSoFar(false);
				}
			}
		}
	}

	/**
	 * best = tmp, then tmp = selected.
	 */
	public void pickBestSoFarAndReset(boolean processBins)
	{
		bestSelected = tmpSelected;
		tmpSelected = selected;
		if (processBins) {
			for (Bin b : binObjects()) {
				if (b != null) {
					b.pickBestSoFarAndReset(false);
				}
			}
		}
	}

	/**
	 * With fixSnpOnly the snp is only fixed; otherwise it is selected as the best (or tmp)
	 * solution says, unless it is excluded.
	 */
	public void finalPick(boolean processBins, boolean fixSnpOnly, boolean fromBest) throws Exception
	{
		if (fixSnpOnly) {
			setFixed(true);
			return;
		}
		setSelected((fromBest ? bestSelected : tmpSelected) && !excluded, processBins);
	}

	public void reset()
	{
		bestSelected = false;
		resetExceptBest();
	}

	public void resetExceptBest()
	{
		selected = false;
		tmpSelected = false;
		fixed = false;
		excluded = false;
		wasPrinted = false;
		opaid = -1;
	}

	public boolean canISelect(boolean tmpToo)
	{
		if (excluded || fixed || isObligateButNotGenotyped()) {
			return false;
		}
		if (tmpToo ? tmpSelected : selected) {
			return false;
		}
		return getFailProb() < 1.0;
	}

	/**
	 * How many entries on sorted[j]'s chromosome lie less than tooClose bp from it, itself
	 * included; only tmp-selected ones count unless all.
	 */
	public static int countTmpSelInWin(Snp[] sorted, int j, int tooClose, boolean all)
	{
		return countInWin(sorted, j, tooClose, 0, false, all);
	}

	/**
	 * As countTmpSelInWin, counting only the snps in OPA opaid.
	 */
	public static int countInSameOPa(Snp[] sorted, int j, int tooClose, int opaid, boolean all)
	{
		return countInWin(sorted, j, tooClose, opaid, true, all);
	}

	private static int countInWin(Snp[] sorted, int j, int tooClose, int opaid, boolean sameOPA, boolean all)
	{
		Snp sj = sorted[j];
		int n = 0;
		for (int i = 0; i < sorted.length; i++) {
			Snp s = sorted[i];
			if (s == null || !s.getChromosome().equals(sj.getChromosome())) {
				continue;
			}
			if (i != j && (Math.abs(s.getPosition() - sj.getPosition()) >= tooClose || !(all || s.isTmpSelected()))) {
				continue;
			}
			if (sameOPA && s.getOPAid() != opaid) {
				continue;
			}
			n++;
		}
		return n;
	}

	/**
	 * The OPAs a solution needs: the largest window count over the bins' non-excluded snps that
	 * are obligate or tmp-selected (selected when !tmpToo).
	 */
	public static int nOPAForTmpSolution(HashMap<Bin, Integer> bins2pick, boolean tmpToo, int nOPA)
	{
		TreeSet<Snp> sorted = new TreeSet<Snp>(new SnpOrderComparator());
		for (Map.Entry<Bin, Integer> me : bins2pick.entrySet()) {
			Snp[] bsnps = me.getKey().getSnps();
			if (bsnps == null) {
				continue;
			}
			for (Snp s : bsnps) {
				if (s != null && !s.isExcluded() && (s.isObligate() || (tmpToo ? s.isTmpSelected() : s.isSelected()))) {
					sorted.add(s);
				}
			}
		}
		Snp[] ss = sorted.toArray(new Snp[0]);
		int maxOPA = 0;
		for (int j = 0; j < ss.length; j++) {
			maxOPA = Math.max(maxOPA, countTmpSelInWin(ss, j, SNPPicker.tooClose, true));
		}
		return maxOPA;
	}

	/**
	 * One row of the empty-bins file.
	 */
	public static void outEmpty(String binname, int nSites, String gene, String chromosome, String position, PrintStream out)
	{
		out.println(binname + "\t" + nSites + "\t" + gene + "\t" + chromosome + "\t" + position);
	}

	/**
	 * One row of the picks file; the snp is then marked as printed.
	 */
	public void outPick(String binname, PrintStream out)
	{
		String status = isObligateButNotGenotyped() ? "notgenotyped" : (obligate ? "obligate" : "picked");
		out.println(binname + "\t" + name + "\t" + chromosome + "\t" + position + "\t" + gene + "\t" + location + "\t" + score + "\t" + getFailProb() + "\t" + status);
		wasPrinted = true;
	}
}

package edu.fenmeno.genotype;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.TreeSet;

/**
 * The bins that are solved together: bins that share SNPs, or that hold SNPs too close to share
 * an OPA. The bins are chained through Bin.nextbin, starting at the head.
 */
public class Cluster
{
	private Bin head;

	public Cluster(Bin head)
	{
		this.head = head;
	}

	/**
	 * Walks forward from each bin not yet in a cluster over its BinEdges (and, with tooClose set,
	 * to bins with a SNP too close to one of its SNPs) and chains the bins reached.
	 */
	public static Cluster[] clusterForward(Bin[] bins)
	{
		HashSet<Bin> inSet = new HashSet<Bin>();
		TreeSet<Snp> sortedSnps = new TreeSet<Snp>(new SnpOrderComparator());
		for (Bin b : bins) {
			if (b != null) {
				inSet.add(b);
				if (b.getSnps() != null) {
					for (Snp s : b.getSnps()) {
						if (s != null) {
							sortedSnps.add(s);
						}
					}
				}
			}
		}
		Snp[] sorted = sortedSnps.toArray(new Snp[0]);
		HashMap<Snp, Integer> sortedIndex = new HashMap<Snp, Integer>();
		for (int i = 0; i < sorted.length; i++) {
			sortedIndex.put(sorted[i], i);
		}
		HashSet<Bin> clustered = new HashSet<Bin>();
		ArrayList<Cluster> clusters = new ArrayList<Cluster>();
		for (Bin b : bins) {
			if (b == null || clustered.contains(b)) {
				continue;
			}
			clustered.add(b);
			b.setPrevbin(null);
			b.setNextbin(null);
			Bin tail = b;
			for (Bin cur = b; cur != null; cur = cur.getNextbin()) {
				for (Bin nb : neighbours(cur, sorted, sortedIndex)) {
					if (nb != null && inSet.contains(nb) && !clustered.contains(nb)) {
						clustered.add(nb);
						nb.setNextbin(null);
						nb.setPrevbin(tail);
						tail.setNextbin(nb);
						tail = nb;
					}
				}
			}
			clusters.add(new Cluster(b));
		}
		return clusters.toArray(new Cluster[0]);
	}

	private static ArrayList<Bin> neighbours(Bin b, Snp[] sorted, HashMap<Snp, Integer> sortedIndex)
	{
		ArrayList<Bin> nbs = new ArrayList<Bin>();
		BinEdge[] edges = b.getBinedges();
		for (int i = 0; edges != null && i < b.getNbinedges(); i++) {
			if (edges[i] != null) {
				int other = (edges[i].getBinid1() == b.getId()) ? edges[i].getBinid2() : edges[i].getBinid1();
				nbs.add(Bin.getBinById(other));
			}
		}
		if (SNPPicker.tooClose > 0 && b.getSnps() != null) {
			for (Snp s : b.getSnps()) {
				if (s == null) {
					continue;
				}
				int j = sortedIndex.get(s);
				for (int step = -1; step <= 1; step += 2) {
					for (int i = j + step; i >= 0 && i < sorted.length; i += step) {
						Snp o = sorted[i];
						if (!o.getChromosome().equals(s.getChromosome()) || Math.abs(o.getPosition() - s.getPosition()) >= SNPPicker.tooClose) {
							break;
						}
						for (int obin : o.getBins()) {
							nbs.add(Bin.getBinById(obin));
						}
					}
				}
			}
		}
		return nbs;
	}

	/**
	 * The cluster's bins in chain order.
	 */
	public Bin[] getBins()
	{
		ArrayList<Bin> bs = new ArrayList<Bin>();
		for (Bin b = head; b != null; b = b.getNextbin()) {
			bs.add(b);
		}
		return bs.toArray(new Bin[0]);
	}

	/**
	 * The distinct SNPs of the cluster's bins.
	 */
	public Snp[] getSnps()
	{
		LinkedHashSet<Snp> ss = new LinkedHashSet<Snp>();
		for (Bin b : getBins()) {
			if (b.getSnps() != null) {
				for (Snp s : b.getSnps()) {
					if (s != null) {
						ss.add(s);
					}
				}
			}
		}
		return ss.toArray(new Snp[0]);
	}

	/**
	 * For each bin, in chain order, how many of snps it holds (not excluded).
	 */
	public int[] binCoverageForSnps(Snp[] snps)
	{
		Bin[] bs = getBins();
		int[] cover = new int[bs.length];
		for (int i = 0; i < bs.length; i++) {
			if (bs[i].getSnps() == null) {
				continue;
			}
			for (Snp s : bs[i].getSnps()) {
				if (s != null && !s.isExcluded() && Arrays.asList(snps).contains(s)) {
					cover[i]++;
				}
			}
		}
		return cover;
	}

	private ArrayList<Snp> candidates()
	{
		ArrayList<Snp> cands = new ArrayList<Snp>();
		for (Snp s : getSnps()) {
			if (s.canISelect(false)) {
				cands.add(s);
			}
		}
		return cands;
	}

	/**
	 * The k-subsets of the cluster's candidate SNPs.
	 */
	public ArrayList<Snp[]> findSubsets(int k) throws Exception
	{
		ArrayList<Snp> cands = candidates();
		ArrayList<Snp[]> subsets = new ArrayList<Snp[]>();
		for (int[] pattern : new binomialCombinations(k, cands.size())) {
			Snp[] subset = new Snp[k];
			int n = 0;
			for (int i = 0; i < pattern.length; i++) {
				if (pattern[i] == 1) {
					subset[n++] = cands.get(i);
				}
			}
			subsets.add(subset);
		}
		return subsets;
	}

	/**
	 * A bin's selected SNPs are selected in their other bins too.
	 */
	private static void shareSelected(Bin b) throws Exception
	{
		if (b.getSnps() == null) {
			return;
		}
		for (Snp s : b.getSnps()) {
			if (s != null && s.isSelected()) {
				s.setSelected(true, true);
			}
		}
	}

	public void pickBinsGreedy() throws Exception
	{
		for (Bin b : getBins()) {
			b.pickBinGreedy(false, false);
			shareSelected(b);
		}
	}

	public void pickBinsByProb() throws Exception
	{
		for (Bin b : getBins()) {
			b.pickBinByProb(false, false);
			shareSelected(b);
		}
	}

	/**
	 * Searches the SNP subsets of the cluster for the best solution that SolutionTracker scores,
	 * starting from a pick by probability, then makes the best solution final.
	 */
	public void findOptimal() throws Exception
	{
		Bin[] bs = getBins();
		SolutionTracker soln = new SolutionTracker();
		soln.computeMaxObligates(Arrays.asList(getSnps()));
		HashMap<Bin, Integer> bins2pick = new HashMap<Bin, Integer>();
		for (Bin b : bs) {
			b.computeStatus();
			if (b.getStatus() == 0) {
				bins2pick.put(b, b.getNSB());
			}
		}
		for (Bin b : bins2pick.keySet()) {
			b.pickTmpBinByProb(true);
		}
		ArrayList<Snp> cands = candidates();
		int kmax = cands.size();
		if (SolutionTracker.updateTmpScore(bins2pick, soln) == 1) {
			kmax = Math.min(kmax, soln.getNtags());
		}
		if (!bins2pick.isEmpty() && cands.size() <= 20) {
			for (int k = 1; k <= kmax; k++) {
				for (Snp[] subset : findSubsets(k)) {
					for (Bin b : bs) {
						b.resetTmpSolution(true);
					}
					for (Snp s : subset) {
						s.setTmpSelected(true, true);
					}
					SolutionTracker.updateTmpScore(bins2pick, soln);
				}
				if (soln.hasCompleteSolution() && soln.getNtags() <= k) {
					break;
				}
			}
		}
		for (Bin b : bs) {
			b.finalPick(true, false);
		}
	}

	/**
	 * Discards the picked SNPs that lie too close to more than nOPA others, then lets each bin
	 * that this leaves short take its best SNP outside the danger zone.
	 */
	public void clusterDiscarded() throws Exception
	{
		Bin[] bs = getBins();
		for (Bin b : bs) {
			b.resetTmpSolution(true);
		}
		TreeSet<Snp> picked = new TreeSet<Snp>(new SnpOrderComparator());
		for (Snp s : getSnps()) {
			if ((s.isSelected() || s.isObligate()) && !s.isExcluded()) {
				picked.add(s);
			}
		}
		Snp[] sorted = picked.toArray(new Snp[0]);
		ArrayList<Snp> discarded = new ArrayList<Snp>();
		for (int j = 0; j < sorted.length; j++) {
			Snp s = sorted[j];
			if (!s.isObligate() && Snp.countTmpSelInWin(sorted, j, SNPPicker.tooClose, false) > SNPPicker.getNOPA()) {
				s.setSelected(false, true);
				s.setTmpSelected(false, true);
				s.setExcluded(true);
				discarded.add(s);
			}
		}
		HashMap<String, Snp> dangerZone = new HashMap<String, Snp>();
		Snp[] clusterSnps = getSnps();
		for (Snp s : clusterSnps) {
			if (s.isSelected() || (s.isObligate() && !s.isExcluded())) {
				addToDangerZone(s, clusterSnps, dangerZone);
			}
		}
		ArrayList<Bin> shortBins = new ArrayList<Bin>();
		for (Snp s : discarded) {
			for (int binid : s.getBins()) {
				Bin b = Bin.getBinById(binid);
				b.computeStatus();
				if (b.getStatus() == 0 && !shortBins.contains(b)) {
					shortBins.add(b);
				}
			}
		}
		Collections.sort(shortBins, new SnpTooCloseBinOrderComparator(shortBins, discarded.toArray(new Snp[0])));
		for (Bin b : shortBins) {
			b.computeStatus();
			if (b.getStatus() != 0) {
				continue;
			}
			b.cacheMaxScore(false);
			int best = b.findBestUnpickedSnpOutsideDangerZone(dangerZone);
			if (best < 0 || !b.getMaxScoringSnps()[best].canISelect(false)) {
				b.warning("no SNP left outside the danger zone, bin stays short");
				continue;
			}
			Snp s = b.getMaxScoringSnps()[best];
			s.setSelected(true, true);
			s.setTmpSelected(true, true);
			addToDangerZone(s, clusterSnps, dangerZone);
		}
	}

	/**
	 * Adds, keyed by position, the cluster's SNPs closer than tooClose to s.
	 */
	private static void addToDangerZone(Snp s, Snp[] clusterSnps, HashMap<String, Snp> dangerZone)
	{
		for (Snp o : clusterSnps) {
			if (o.getChromosome().equals(s.getChromosome()) && Math.abs(o.getPosition() - s.getPosition()) < SNPPicker.tooClose) {
				dangerZone.put(Integer.toString(o.getPosition()), o);
			}
		}
	}
}

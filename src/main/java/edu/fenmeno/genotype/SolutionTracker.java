/*
 * Keeps the best candidate SNP selection found so far while bins are searched, along with the
 * statistics used to rank candidates. The static updateTmpScore overloads turn bins into a
 * bin-to-needed-count map, then scan each bin's tmp-selected SNPs and compare the totals against
 * the stored best. When a candidate wins and passes the OPA limit, its totals are written into the
 * tracker. By default each bin is then told to keep its current picks. computeMaxObligates
 * separately assigns OPA ids to the obligate SNPs of a cluster and records the largest id.
 */
package edu.fenmeno.genotype;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class SolutionTracker
{

	/**
	 * Average of the bin tmp scores per bead for the saved candidate; a higher value wins once
	 * coverage, obligates and missing counts tie.
	 */
	private double _score;

	private double _sumFuncClass;

	private int _ntags;

	/**
	 * While false, the next candidate with at least one selected SNP is saved without any
	 * comparison, so the constructor's starting values are never ranked against.
	 */
	private boolean _hasSolution = false;

	private int _nbins = 0;

	private boolean _hasCompleteSolution = false;

	private int _nNecessaryButNotPicked = 0;

	/**
	 * Sum of the distinct selected SNP scores divided by the bead count; it is the last
	 * tie-breaker, and only a strictly higher value replaces the old candidate.
	 */
	private double _totScore = 0;

	private int _tried = 0;

	/**
	 * Selected SNPs counted toward bin quotas, with surplus in a fully met bin not counted.
	 */
	private int _snpsFullfillingQuota;

	/**
	 * Needs left unmet in bins that are not exempted by minP.
	 */
	private int _nMissing = 0;
	
	/**
	 * Distinct obligate SNPs that are tmp-selected in the saved candidate; more of them wins right
	 * after bin coverage.
	 */
	private int _nObligates=0;
	
	/**
	 * Largest OPA id from computeMaxObligates, or 0 for a null or empty cluster.
	 */
	private int _maxObligates=0;

	/**
	 * Sum of getNI2beads over the distinct selected SNPs; among otherwise equal candidates, fewer
	 * beads wins.
	 */
	int _nbeads = 0;

	public SolutionTracker()
	{
		_score = -Double.MAX_VALUE;
		_sumFuncClass = 0;
		_ntags = 0;
	}

	public void setNBeads(int nbeads)
	{
		_nbeads = nbeads;
	}

	public int getNBeads()
	{
		return _nbeads;
	}

	public void incTried()
	{
		_tried++;
	}

	public int getTried()
	{
		return _tried;
	}

	public int getNtags()
	{
		return _ntags;
	}

	public void setNtags(int ntags)
	{
		_ntags = ntags;
	}

	public double getScore()
	{
		return _score;
	}

	/**
	 * Also marks that a solution exists, so the next updateTmpScore call compares against this
	 * score instead of accepting outright.
	 */
	public void setScore(double score)
	{
		_score = score;
		_hasSolution = true;
	}

	public double getSumFuncClass()
	{
		return _sumFuncClass;
	}

	public void setSumFuncClass(double sumFuncClass)
	{
		_sumFuncClass = sumFuncClass;
	}

	public boolean hasSolution()
	{
		return _hasSolution;
	}

	public void setHasSolution(boolean hasSolution)
	{
		_hasSolution = hasSolution;
	}

	public int getNbins()
	{
		return _nbins;
	}

	public void setNbins(int nbins)
	{
		_nbins = nbins;
	}

	public void setHasCompleteSolution()
	{
		_hasCompleteSolution = true;
	}

	public boolean hasCompleteSolution()
	{
		return _hasCompleteSolution;
	}

	public boolean isHasCompleteSolution()
	{
		return _hasCompleteSolution;
	}

	public void setHasCompleteSolution(boolean hasCompleteSolution)
	{
		_hasCompleteSolution = hasCompleteSolution;
	}

	public int getNNecessaryButNotPicked()
	{
		return _nNecessaryButNotPicked;
	}

	public void setNNecessaryButNotPicked(int necessaryButNotPicked)
	{
		_nNecessaryButNotPicked = necessaryButNotPicked;
	}

	public double getTotScore()
	{
		return _totScore;
	}

	public void setTotScore(double totScore)
	{
		_totScore = totScore;
	}

	public int getSnpsFullfillingQuota()
	{
		return _snpsFullfillingQuota;
	}

	public void setSnpsFullfillingQuota(int snpsFullfillingQuota)
	{
		_snpsFullfillingQuota = snpsFullfillingQuota;
	}

	public int getNMissing()
	{
		return _nMissing;
	}

	public void setNMissing(int missing)
	{
		_nMissing = missing;
	}

	/*
	 * check if current solution is better than previous best solution. if it is
	 * return 1 -- new solution was copied to soln, otherwise return 0.
	 */
	public static int updateTmpScore(Bin []binsToPick, SolutionTracker soln)
	{
		if (SNPPicker.verbose)
		{
			System.out.println("entering updateTmpScore");
			System.out.flush();
		}
		// Counts repeats, so a bin listed twice needs two SNPs: [A, B, A, null] gives {A=2, B=1},
		// and null entries are skipped.
		HashMap<Bin, Integer> bins2pick = new HashMap<Bin, Integer>();
		for (int k=0;k<binsToPick.length;k++)
		{
			Bin bp=binsToPick[k];
			if (bp==null)
				continue;
			if (!bins2pick.containsKey(bp))
			{
				bins2pick.put(bp, 1);
			}
			else
			{
				int nneed=bins2pick.get(bp);
				bins2pick.put(bp, nneed+1);
			}
		}
		return (updateTmpScore(bins2pick, soln));
	}
	
	/**
	 * Unlike updateTmpScore, each distinct bin's need comes from bp.getNSB() and repeats of a bin
	 * are ignored.
	 */
	public static int updateTmpScore2(Bin []binsToPick, SolutionTracker soln)
	{
		if (SNPPicker.verbose)
		{
			System.out.println("entering updateTmpScore");
			System.out.flush();
		}
		HashMap<Bin, Integer> bins2pick = new HashMap<Bin, Integer>();
		for (int k=0;k<binsToPick.length;k++)
		{
			Bin bp=binsToPick[k];
			if (bp==null)
				continue;
			if (!bins2pick.containsKey(bp))
			{
				bins2pick.put(bp, bp.getNSB());
			}
		}
		return (updateTmpScore(bins2pick, soln));
	}
	
	/**
	 * Saves a winning selection into the bins by default.
	 */
	public static int updateTmpScore(HashMap<Bin, Integer> bins2pick, SolutionTracker soln)
	{
		return(updateTmpScore(bins2pick,soln,true));
	}
	
	/**
	 * Returns 1 only when the candidate replaces the stored best. It returns 0 for a null or empty
	 * map, when no SNP is selected, when the candidate loses the ranking, or when it exceeds the
	 * OPA limit.
	 */
	public static int updateTmpScore(HashMap<Bin, Integer> bins2pick, SolutionTracker soln,boolean saveSolution)
	{
		if (SNPPicker.verbose)
		{
			System.out.println("entering");
			System.out.flush();
		}
		if (bins2pick == null)
			return (0);
		Set<Map.Entry<Bin, Integer>> b2pes = bins2pick.entrySet();
		if (b2pes == null || b2pes.size() == 0)
			return (0);
		double score = 0;
		double totscore = 0;
		double sumFuncClass = 0;
		// Counted after the empty-map checks, so every nonempty call counts as tried, including
		// ones rejected later.
		soln.incTried();
		
		
		/*
		 * keeps track of the snps that match the needs. Each bin has a
		 * specified nr of snps A SNP can be used to represent multiple needs
		 * from a single bin...
		 */
		int ns2p = 0;
		int hashSize = 20;
		if(bins2pick!=null)
			hashSize=2*bins2pick.size();
		// Keyed by SNP so that a SNP shared by several bins adds its score, beads and name only
		// once.
		HashMap<Snp, Integer> countSnps = new HashMap<Snp, Integer>(hashSize);
		HashMap<String,String> countNecessary=new HashMap<String,String>(hashSize);
		HashMap<String,String> countMissingObligates=new HashMap<String,String>(hashSize);
		HashMap<String,String> countObligates=new HashMap<String,String>(hashSize);
		// Ids of bins with at least one selected SNP; its size is the first ranking key.
		HashSet<Integer> countBins=new HashSet<Integer>(hashSize);
		
		Iterator<Map.Entry<Bin, Integer>> itb = b2pes.iterator();
		boolean completeSoln = true;
		int total_snps_needed = 0;
		int nMissing=0;
		StringBuffer snpString=new StringBuffer();
		int nrSnpsbeads=0;
		while (itb.hasNext())
		{
			Map.Entry<Bin, Integer> me = itb.next();
			Bin bp = me.getKey();
			Integer ibp = me.getValue();
			int needed = ibp.intValue();
			total_snps_needed += needed;
			int nSelected = 0;
			int nAdditionalSelected=0;
			Snp[] tss = bp.getSnps();
			int navail=0;
			if (tss != null)
			{
				// A bin's score is added only when it has a SNP array; a bin without one still
				// adds its need and functional class.
				score += bp.getBinTmpScore();
				for (int i = 0; i < tss.length; i++)
				{
					Snp s = tss[i];
					// Null and excluded SNPs count neither as available nor as selected.
					if(s==null || s.isExcluded())
						continue;
					String sid=Integer.toString(s.getId());
					if(!s.isTmpSelected() && !s.isObligateButNotGenotyped() && s.isUniquelyCovers())
					{
						countNecessary.put(sid,"1");
					}
					// navail caps how many SNPs a bin can be charged as missing.
					if(!s.isObligateButNotGenotyped())
						navail++;
					if(s.isObligate())
					{
						if(!s.isTmpSelected())
							countMissingObligates.put(sid, "1");
						else
							countObligates.put(sid,"1");
					}
					// nSelected counts a shared SNP in every bin that holds it, filling each
					// quota, while nAdditionalSelected counts only the SNPs not met in a bin
					// visited earlier.
					if (s.isTmpSelected())
					{
						if (!countSnps.containsKey(s))
						{
							countSnps.put(s, new Integer(1));
							nAdditionalSelected++;
							totscore += s.getScore();
							nrSnpsbeads+=s.getNI2beads();
							snpString.append(",");
							snpString.append(s.getSnpName());
						}
						nSelected++;
					}
				}
			}
			if(nSelected>0)
				countBins.add(bp.getId());
			if (nSelected < needed)
			{
				// With minP below 1, a bin whose tmp probability reaches minP may fall short
				// without being charged.
				if(SNPPicker.minP<1.0 && bp.getTmpProb()>=SNPPicker.minP)// does not need to be covered.
					;
				else
				{
					// A bin is charged only for SNPs it has: needed 3, navail 2, nSelected 1 gives
					// min(3,2)-1 = 1 missing; with nSelected 2 it gives 0 and the candidate stays
					// complete.
					int incMissing=Math.max(0, Math.min(needed,navail)-nSelected);
					if(incMissing>0)
					{
						completeSoln = false;
						nMissing+=incMissing; 
					}
				}
				// A short bin credits all its newly seen SNPs; a met bin, in the else branch,
				// credits at most its need.
				ns2p+=nAdditionalSelected;
			}
			else
			{
				// nSelected >= needed, so nAdditionalselected should be <= needed
				ns2p+=Math.min(nAdditionalSelected,needed);
			}
			// Added for every bin, whether or not it has SNPs.
			sumFuncClass += bp.getTmpSumFuncClass();
		}
		int bins1covered=countBins.size();
		int nrSnps = countSnps.size();
		// Returns before the tracker is touched; only the tried count has changed.
		if (nrSnps == 0){
			if (SNPPicker.verbose)
			{
				System.out.println("SNPPicker: no snps selected");
				System.out.flush();
			}
			return (0);
		}
		int tnMissingObligates=countMissingObligates.size();
		int tnObligates=countObligates.size();
		// Scores become per-bead averages, so a total of 6.0 over 3 beads gives 2.0; with zero
		// beads, both are 0.
		if (nrSnpsbeads > 0)
		{
			totscore = totscore / nrSnpsbeads;
			score = score / nrSnpsbeads;
		} else
		{
			totscore = 0;
			score = 0;
		}
		String msg = "";
		// Ranking keys in order are more bins covered, more obligates, fewer missing, higher
		// score, higher sumFuncClass, fewer beads, then higher totscore. The first key that
		// decides against the candidate returns 0, and a full tie keeps the old solution.
		if(soln.hasSolution())
		{
			if(soln.getNbins()>bins1covered) // old needs more bins covered
				return 0;
			if(soln.getNbins()==bins1covered)
			{
				if(soln.getNObligates()>tnObligates)
					return 0;
				if(soln.getNObligates()==tnObligates)
				{
					if(nMissing>soln.getNMissing())
						return 0;
					if(nMissing==soln.getNMissing())
					{
						if(soln.getScore()>score)
							return 0; // old/better clumping score
						if(!(soln.getScore()<score))
						{
							if(sumFuncClass>soln.getSumFuncClass())
							{
								msg="better functional score";
							}
							else if(sumFuncClass<soln.getSumFuncClass())
							{
								return 0; // old was better
							}
							else
							{
								// all stats equal so far
								if(nrSnpsbeads>soln.getNBeads())
									return 0;
								else if(nrSnpsbeads==soln.getNBeads())
								{ // looks like this is the exact same solution..
									// ignore coverage and closeness for now.
									if(totscore<soln.getTotScore())
										return 0;
									if(!(totscore>soln.getTotScore()))
									{
										// both have same total coverage score, just keep old.
										return 0;
									}
								}
							}
						}
					}
				}
			}
		}
		
		boolean solutionOK=true;
		// Checked only after the candidate has won, so a rejection here leaves the stored best
		// unchanged. Since && binds before ||, nOPA 2 rejects needOPA 3, and nOPA 0 rejects any
		// needOPA above 1.
		if(SNPPicker.tooClose!=0 && SNPPicker.nOPA>=0)
		{
			int needOPA=Snp.nOPAForTmpSolution(bins2pick,true,SNPPicker.nOPA);
			if(SNPPicker.nOPA>0 && needOPA>SNPPicker.nOPA || SNPPicker.nOPA==0 && needOPA>1)
			{
				solutionOK=false; // we can't use this OPA..
			}
		}
		if(solutionOK)
		{
			// Every ranked field is overwritten together, so later comparisons see one consistent
			// candidate.
			soln.setHasSolution(true);
			soln.setNObligates(tnObligates);
			soln.setNMissing(nMissing);
			soln.setScore(score);
			soln.setSumFuncClass(sumFuncClass);
			soln.setNtags(nrSnps);
			soln.setNbins(bins1covered);
			soln.setSnpsFullfillingQuota(ns2p);
			soln.setTotScore(totscore);
			soln.setNBeads(nrSnpsbeads);
			// save the current solution as the best solution so far
			if(saveSolution)
				moveToBestSoFar(bins2pick);
			
			// completeSoln turns false only when some bin was charged missing SNPs.
			if (completeSoln)
			{
				soln.setHasCompleteSolution(true);
				if (SNPPicker.verbose)
					System.out.println("soln_track: exiting: found Complete Solution with selected SNPs=" + ((snpString.length() > 0) ? snpString.substring(1) : "NONE!"));
				return (1);
			} else
			{
				if (!msg.equals("first solution") && SNPPicker.verbose)
					System.out.println("soln_track: " + msg + " : found solution with selected SNPs=" + ((snpString.length() > 0) ? snpString.substring(1) : "NONE!"));
				soln.setHasCompleteSolution(false);
				return (1);
			}
		}
		else
			return(0);
	}
	
	/**
	 * Only the bins are used; the needed counts are ignored.
	 */
	public static void moveToBestSoFar(HashMap<Bin, Integer> bins2pick)
	{
		Iterator<Bin> itb2 = bins2pick.keySet().iterator();
		while (itb2.hasNext())
		{
			Bin bp = itb2.next();
			bp.pickBestSoFar(true);
		}
	}

	/*
	 *  calculate the maximum number of obligates in the window 
	 *  also assigns opaid to the snps
	 */
	public void computeMaxObligates(List<Snp> snpsInCluster)
	{
		// A null or empty cluster leaves the maximum at 0.
		if(snpsInCluster==null || snpsInCluster.size()==0)
		{ 
			_maxObligates=0;
			return;
		}
		// Only obligate, non-excluded SNPs are ordered by position; any SNP the comparator ranks
		// equal to one already added is dropped by the TreeSet.
		TreeSet<Snp> sortedByPosAll=new TreeSet<Snp>(new SnpOrderComparator());
		for(int i=0;i<snpsInCluster.size();i++)
		{
			Snp s=snpsInCluster.get(i);
			if(s==null || !s.isObligate() || s.isExcluded())
				continue;
			sortedByPosAll.add(s);
		}
		Iterator<Snp> its=sortedByPosAll.iterator();
		int i=0;
		Snp []ssnps= new Snp[sortedByPosAll.size()];
		while (its.hasNext())
		{
			Snp s=its.next();
			ssnps[i++]=s;
			// Tmp state and OPA ids are cleared on every sorted SNP before any window is counted,
			// because the counts read that state.
			s.resetTmpSolution(false); // unset selected and missing because we use them
			s.setOPAid(-1);
		}
		int maxOPA=0;
		int nOPA=SNPPicker.getNOPA();
		HashMap<Integer,Snp> neibs=new HashMap<Integer,Snp>();
		for(int j=0;j<i;j++)
		{
			Snp s=ssnps[j];
			if(s==null)
				continue;
			if(s.isExcluded())
			{
				s.setOPAid(-1);
				continue;
			}
			// tmpselect allways because we are counting opa for all 
			int nin=Snp.countTmpSelInWin(ssnps, j, SNPPicker.tooClose, true);
			int opaid=0;
			
			// While the window count exceeds the allowed nOPA, the SNP moves to the next OPA id
			// and the count is redone for that id; it keeps the last id reached.
			while(nin>nOPA)
			{
				opaid++;
				s.setOPAid(opaid); // same id for all in the same OPA
				nin=Snp.countInSameOPa(ssnps, j, SNPPicker.tooClose, opaid, true);
			}
			// remaining
			s.setOPAid(opaid);
			if(opaid>maxOPA)
				maxOPA=opaid;
		}
		// Stays 0 when no window count exceeded nOPA.
		_maxObligates=maxOPA;
	}
	
	public int getNObligates()
	{
		return _nObligates;
	}

	public void setNObligates(int obligates)
	{
		_nObligates = obligates;
	}

	
}

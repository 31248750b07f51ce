/*
 * Groups SNPs into bins, keeps a process-wide registry of all bins, and runs the per-bin choice of
 * tag SNPs. The constructor gives each bin the next sequential id and records it in a name map and
 * an id-indexed array; lookups go by name, synonym or id, and deletion nulls the array slot
 * without reusing the id until clear(). Each bin holds its SNP array, edges to other bins that
 * share a SNP, and three selection sets: the committed one (selectedSnpIds/nSelected), a trial one
 * (tmpSelectedSnpIds/tmpNSelected) and a best-so-far one taken from the trial set. The pick
 * methods rank candidates with cacheMaxScore or cacheMaxCoverage, select one SNP at a time and
 * recompute status, where 1 means no more picks are needed; finalPick turns the best set or the
 * per-SNP flags into the committed set. Many methods also flip flags on the Snp objects, and the
 * processSnp/processSnpToo arguments decide whether that side is updated too.
 */
package edu.fenmeno.genotype;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class Bin {
	
	// global static datastructure to keep track of bins. 
	private static int nbins=0;
	/**
	 * Primary name to bin. Together with nbins (the count of bins created since the last clear(),
	 * which also supplies the next id and is never lowered by a deletion), this forms the global
	 * registry.
	 */
	private static HashMap<String,Bin> haveBin=new HashMap<String, Bin>(1000);
	/**
	 * Secondary names (synonyms and names replaced by changeBinName) to bin; getBinByName checks
	 * this map only after haveBin misses.
	 */
	private static HashMap<String,Bin> synBin=new HashMap<String, Bin>(1000);
	/**
	 * Current length of binIndex; it grows in steps of 1000 in updateIndex.
	 */
	private static int indexSize=1000;
	/**
	 * Math.sqrt(Long.MAX_VALUE) is about 3.04e9, beyond the int range, so the narrowing cast
	 * yields Integer.MAX_VALUE (2147483647); the product of any two ids up to that bound fits in a
	 * long, which the edge matching in addBinInternal relies on.
	 */
	public static final int MAXBIN=(int)Math.floor(Math.sqrt(Long.MAX_VALUE)); // 9 223 372 036 854 775 807
	/**
	 * Slot id-1 holds the bin with that id; a deleted bin leaves a null slot, so every loop over
	 * this array must skip nulls.
	 */
	private static Object[] binIndex = new Object[indexSize]; // to be indexed by binid (starting at 1)
	
	private String name;
	private String synonym;
	private int binid;
	private int popid;
	private int basePopId;
	private   int nSites=0;
	private   String gene="";
	private   String geneId="";
	private   String source="";
	/**
	 * Taken once, in upper case, from SNPPicker.chromosome when the bin is constructed; later
	 * changes to that static do not reach existing bins, and setChromosome overrides it.
	 */
	private   String chromosome = SNPPicker.chromosome==null ? null : SNPPicker.chromosome.toUpperCase();
	private   int nsnps=0;
	private   Snp[] snps=null;
	/**
	 * Number of selected SNPs the bin needs; once nSelected reaches it, computeStatus and isFull
	 * treat the bin as done.
	 */
	private   int NSB=1;
	/**
	 * 0 means more picks may still be made; set through setStatus by selectSnpId, computeStatus,
	 * getTmpStatus and finalPick.
	 */
	private   int status=0; //status==1: bin is full/complete
	/**
	 * Parallel arrays filled by cacheMaxScore in comparator order, so index i of both refers to
	 * the same SNP and index 0 is the top candidate.
	 */
	private   int[] maxScoringSnpids=null;
	private   Snp[] maxScoringSnps = null;
	private   double maxScore=0;
	/**
	 * Candidate ids in SnpCoverageComparator order, rebuilt by cacheMaxCoverage and consumed by
	 * pickBinGreedy.
	 */
	private   int[] maxCoverageSnpids=null;
	private   int nSelected=0;
	/**
	 * Committed selection; the array may be longer than nSelected, and a 0 entry marks an unused
	 * slot because real SNP ids are positive.
	 */
	private   int[] selectedSnpIds=null;
	private   int nExcluded=0;
	private   boolean full=false;
	/**
	 * Trial selection used by the tmp pick methods; a 0 entry is a free slot that tmpSelectSnpId
	 * reuses before appending.
	 */
	private   int tmpNSelected=0;
	private   int[] tmpSelectedSnpIds=new int[0];
	/**
	 * Set true by resetTmpSolution and back to false by any trial selection or re-selection.
	 */
	private   boolean hasBeenReset=false; 
	private   int bestNSelected=0;
	/**
	 * Best trial selection so far, taken from the tmp set by pickBestSoFar or
	 * pickBestSoFarAndReset and copied into the committed set by finalPick when SNP flags are not
	 * used.
	 */
	private   int[] bestSelectedSnpIds=null;
	/**
	 * While true, pickBestSoFarAndReset does nothing; tmpSelectSnpId clears it, so a new trial
	 * selection is needed before the next transfer.
	 */
	private   boolean bestWasTransfered=false;
		
	private int nbinedges=0;
	/**
	 * Edges to other bins that share a SNP; deleteBinEdge expects the first nbinedges slots to be
	 * occupied and the rest null.
	 */
	private BinEdge[] binedges=null;

	/**
	 * nextbin/prevbin form a doubly linked chain of bins; a bin whose prevbin is null is a chain
	 * head for getBinHeads.
	 */
	private Bin nextbin=null;
	private Bin prevbin=null;

	/**
	 * Registers the new bin under binname; a second bin with the same name replaces the first in
	 * haveBin (HashMap.put), while both keep their own index slots.
	 */
	public Bin(String binname, int binPopid, int basePopid) throws Exception
	{
		name = binname;
		popid= binPopid;
		// Incremented before the id is assigned, so the first bin gets id 1 and lands in binIndex
		// slot 0.
		nbins++; // equivalent to nbins=nbins+1;
		binid=nbins;
		haveBin.put(binname,this);
		basePopId = basePopid;
		// Must run after nbins is incremented, because updateIndex stores the bin at nbins-1.
		updateIndex(this);
	}
		
	/**
	 * Grows binIndex by 1000 slots when the new id does not fit; for example the 1001st bin sees
	 * nbins=1001 > indexSize=1000, the array grows to 2000, old slots are copied and the bin goes
	 * into slot 1000.
	 */
	private static void updateIndex(Bin newBin) throws Exception
	{
		if (binIndex==null) {
			indexSize=1000;
			binIndex=new Object[indexSize];
			for(int i=0;i<indexSize;i++){
				binIndex[i]=null;
			}
		} else if (nbins>indexSize) {
			int newIndexSize=indexSize+1000;
			Object[] tmp = new Object[newIndexSize];
			int i;
			for(i=0;i<indexSize;i++) {
				tmp[i]=binIndex[i];
			}
			for(;i<newIndexSize;i++) {
				tmp[i]=null;
			}
			binIndex=tmp;
			indexSize=newIndexSize;
		}
		binIndex[nbins-1]=newBin; // NOTE: nbins already incremented by one
		// The bound is checked after the bin has already been stored.
		if (indexSize>MAXBIN) {
			throw new Exception("SNPPicker: SEVERE ERROR: "+"Number of Bins exceeds maximum number of bins "+MAXBIN);
		}
	}
	
	/**
	 * True when the name is either a primary name or a synonym of some bin.
	 */
	public static boolean haveBin(String name)
	{
		if (haveBin!=null && (haveBin.containsKey(name) || synBin.containsKey(name)) ) {
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * Adds an extra lookup name; the primary name and its haveBin entry are unchanged, and the
	 * field keeps only the latest synonym.
	 */
	public void setSynonym(String newbinname)
	{
		synonym=newbinname;
		synBin.put(newbinname,this);
	}
	
	/**
	 * Moves the bin to a new primary name and keeps the old one reachable through synBin, so
	 * earlier lookups by the old name still find this bin.
	 */
	public void changeBinName(String newbinname)
	{
		// Names made by getNonCollidingBin contain ":DupFile" after a population prefix, so a bin
		// that has been renamed once has the substring past index 0, and a second rename stops the
		// JVM with status -1.
		if (name.indexOf("DupFile")>0) {
			Exception e = new Exception();
			e.printStackTrace();
            System.err.println("SNPPicker: Error calling changeBinName, was called twice");
			System.err.flush();
			System.exit(-1);
		}
		// The old name becomes the synonym before name is overwritten, so it must be read before
		// the assignment below.
		synonym=name;
		haveBin.remove(name);
		haveBin.put(newbinname,this);
		synBin.put(name,this);
		name=newbinname;
	}
	/**
	 * A primary name wins over a synonym when both maps hold the same key; null when neither does.
	 */
	public static Bin getBinByName(String binname)
	{
		Bin b = haveBin.get(binname);
		if (b==null) {
			b=synBin.get(binname);
		}
		return b;
	}
	/**
	 * Valid ids are 1..nbins; id 0, a negative id, an id above nbins or a deleted bin all give
	 * null.
	 */
	public static Bin getBinById(int id)
	{
		if (binIndex==null) {
			return null;
		}
		else if (id>0 && id<=nbins) {
			return (Bin)binIndex[id-1];
		}
		else {
			return null;
		}
	}
	
	/**
	 * Removes a bin found by name or synonym: each of its SNPs drops the link via Snp.deleteBin,
	 * the SNP array is dropped, only the given key is removed from the maps, and the index slot is
	 * nulled; the id is not reused until clear().
	 */
	public static void deleteByName(String binname, boolean recursive)
	{
		Bin b = getBinByName(binname);
		if (b!=null)
		{
			Snp[] bsnps = b.getSnps();
			int binid=b.getId();
			if (bsnps!=null) {
				for(int i=0;i<bsnps.length;i++)
				{
					Snp s = bsnps[i];
					if (s!=null) {
						// recursive is passed through so the Snp side decides whether to cascade
						// further.
						s.deleteBin(binid, recursive);
					}
				}
			}
			// Clearing snps makes the bin report empty (getNsnps is not changed here) to any code
			// still holding a reference.
			b.snps=null;
            if (haveBin.containsKey(binname)) {
		        haveBin.remove(binname);
            }
            if (synBin.containsKey(binname)) {
		        synBin.remove(binname);
            }
			// getBinById now returns null for this id, and getAllBins, buildMaxinums and the other
			// index walks skip it.
			binIndex[binid-1]=null;
		}
	}
	/**
	 * Walks every index slot and deletes each bin whose nSites is below minSites, always asking
	 * the SNPs to delete recursively.
	 */
	public static void deleteSmallBins(int minSites)
	{
		if (binIndex!=null) {
			for(int j=0;j<binIndex.length;j++) {
				Bin b = (Bin)binIndex[j];
				if (b!=null) {
					// For example minSites=2 removes bins with 0 or 1 sites.
					if (b.getNSites()<minSites)
					{
						Snp[] bsnps = b.getSnps();
						int binid=b.getId();
						if (bsnps!=null) {
							for(int i=0;i<bsnps.length;i++)
							{
								Snp s = bsnps[i];
								if (s!=null) {
									s.deleteBin(binid, true);
								}
							}
						}
						if (haveBin.containsValue(b)) {
							String bname = b.getName();
							haveBin.remove(bname);
						}
						// The slot is nulled while the loop is still on it; later slots are
						// unaffected, so one pass is enough.
						binIndex[binid-1]=null;
					}
				}
			}
		}
	}

	/**
	 * Deletes every bin. After this, the next new bin gets id 1 and is stored in slot 0.
	 */
	public static void clear()
	{
		// Any bin with nSites below Integer.MAX_VALUE is unlinked from its SNPs and dropped from
		// the index before the counters and maps are reset.
		deleteSmallBins(Integer.MAX_VALUE);
		// binIndex keeps its length; its slots were nulled above, so the next new bin reuses slot
		// 0.
		nbins=0;
		haveBin.clear();
		synBin.clear();

	}

	public void setPrevBin(Bin bin) {
		prevbin = bin;
	}

	public Bin getPrevBin() {
		return prevbin;
	}

	public int getId() {
		return binid;
	}
	
	/**
	 * Returns the bin for binname, but when tag SNPs in snpNames already belong to bins of the
	 * same base population, routes the data into a derived population named popname:DupFileN,
	 * creating the population and bin or renaming an existing bin; geneId and source are stamped
	 * on any bin returned.
	 */
	public static Bin getNonCollidingBin(String binname,final String[] snpNames,boolean areTag,int popid,String fileid,String filebinname,String geneId,String source,boolean fullbin) throws Exception {
		Bin b = Bin.getBinByName(binname);
		// Non-tag input or an empty SNP list is a plain lookup that may return null, and gene id
		// and source are not set.
		if (!areTag || snpNames==null || snpNames.length<=0) {
			return b;
		}
		// Collects popid plus the current popid of every bin already holding one of these SNPs
		// whose base population is popid; for example a bin with base 3 and pop 3 gives {3}, and
		// another with base 3 and pop 8 makes it {3, 8}.
		HashSet<Integer> popids = new HashSet<Integer>();
		for(int j=0;j<snpNames.length;j++) {
			if (snpNames[j]!=null && snpNames[j].length()>0){
		    	Snp s = Snp.getSnpByName(snpNames[j]);
		    	if (s!=null) {
					int[] binids = s.getBins();
					if (binids!=null) {
						for(int k=0;k<binids.length;k++) {
							int bin_id=binids[k];
							if (bin_id>0) {
								Bin bb = Bin.getBinById(bin_id);
								if (bb!=null) {
									int bpopid=bb.getBasePopId();
									// Only bins from the same base population count; bins from
									// other populations never trigger a duplicate.
									if (bpopid==popid) {
										popids.add(popid);
										popids.add(bb.getPopid());
									}
								}
							}
						}
					}
		    	}
			}
		}
		// 0 means none of the SNPs is binned in this base population yet; otherwise it is 1 plus
		// the number of distinct derived populations seen, as the base popid is always added
		// first.
		int npopids=popids.size();
		String popname = Population.getPopById(popid).getName();
		// For example population "CEU" with npopids=1, fileid "7" and filebinname "b12" gives
		// newpop "CEU:DupFile1" and newbinname "CEU:DupFile1-7:b12".
		String newpop = popname+":DupFile"+Integer.toString(npopids);
	  	String prefix = newpop+"-"+fileid+":";
	  	String newbinname= prefix+filebinname;
	  	// For a full bin a new bin in the derived population is made only when a collision was
	  	// found; with npopids==0, b stays as looked up and may be created by the fallback below.
	  	if (fullbin) {
	  		if (npopids>0) {
			  	Population new_t_pop = Population.getPopByName(newpop);
                if (new_t_pop==null) {
                	new_t_pop=new Population();
                	new_t_pop.setName(newpop);
                }
                int currpopid=new_t_pop.getId();
	  			// The new bin keeps popid as its base population, which is how later calls
	  			// recognise it as a duplicate of that base.
	  			b = new Bin(newbinname,currpopid,popid);
	  		}
	  	}
	  	else {
	  		// there may be a bin with binname, but we must still perform dup bin file check
	  		if (npopids==0) {
	  			// No dup check is required as there is no bin
	  		}
	  		else if (b!=null) {
	  			// need to look to see if b is used
	  			if (b.getBasePopId()==b.getPopid()) {
	  				// b has not been duplicated yet
					Population new_t_pop = Population.getPopByName(newpop);
	                if (new_t_pop==null) {
	                	new_t_pop=new Population();
	                	new_t_pop.setName(newpop);
	                }
	                int currpopid=new_t_pop.getId();
	  				// Runs only while the bin's popid still equals its base popid, so a bin is
	  				// moved into a derived population at most once; the old name stays reachable
	  				// as a synonym.
	  				b.changeBinName(newbinname);
				    System.out.println("SNPPicker:INFO:"+binname+":->:"+newbinname+":");
				    System.out.flush();
		  			b.setPopId(currpopid);
	  			}
	  		}
	  		else {
	  			// There is no bin here, but we must still create a new one because otherwise we may pick up some other bin
			  	Population new_t_pop = Population.getPopByName(newpop);
                if (new_t_pop==null) {
                	new_t_pop=new Population();
                	new_t_pop.setName(newpop);
                }
                int currpopid=new_t_pop.getId();
	  			// No bin under binname but the SNPs collide, so a fresh bin is made in the derived
	  			// population rather than reusing some other bin.
	  			b = new Bin(newbinname,currpopid, popid);
	  			// The original name becomes a synonym so later lookups by binname land on this new
	  			// bin.
	  			b.setSynonym(binname);
	  		}
	  	}
	  	// Only reached with b still null, that is the fullbin case with no collision and no
	  	// existing bin; the first tag SNP creates the bin under its original name in its own
	  	// population.
	  	if (b==null && areTag && snpNames!=null && snpNames.length>0) {
	  		// first TAGSNP in a bin in newpop bin file so we must create new bin.
  			b = new Bin(binname,popid,popid);
	  	}
		if (b!=null) {
			b.setGeneId(geneId);
			b.setSource(source);
		}
		return b;
	}

	/**
	 * Records that this bin and bin obinid share snpid; the edge is added on both bins.
	 */
	public void addBin(int obinid, int snpid)
	{
		addBinInternal(obinid,snpid,true);
	}

	/**
	 * processOther is true only on the first call; the mirrored call on the other bin passes false
	 * so the two bins do not keep calling each other.
	 */
	private void addBinInternal(int obinid, int snpid, boolean processOther)
	{

		Snp s = Snp.getSnpById(snpid);
		if (s==null) {
			System.err.println("SNPPicker:WARNING: addBin called with unknown snpid "+snpid);
			Exception ee = new Exception();
			ee.printStackTrace();
			System.err.flush();
			return;
		}
		// First edge of this bin: a 5-slot array with the edge in slot 0.
		if (binedges==null) {
			binedges = new BinEdge[5];
			BinEdge be = BinEdge.getBinEdge(binid,obinid);
			if (SNPPicker.verbose) {
			System.out.println("Bin Edge added for snp="+snpid+",bin1="+Bin.getBinById(binid).getName()+",bin2="+Bin.getBinById(obinid).getName());
			}
			binedges[0]=be;
			int i=1;
			for(;i<5;i++) {
				binedges[i]=null;
			}
			be.addSnp(snpid);
			nbinedges=1;
		}
		else {
			BinEdge be=null;
			boolean notfound=true;
			// Edges are matched by the product of the two ids, which is the same whichever bin is
			// first (a*b == b*a); long arithmetic keeps, for example, 50000*50000 = 2.5e9 from
			// overflowing int.
			long binidprod = (long)binid*(long)obinid;
			int firstFree=-1;
			for(int i=0;i<binedges.length;i++) {
				BinEdge bi = binedges[i];
				if (bi==null && firstFree==-1){
					firstFree=i;
				}
				else if (bi!=null)
				{
					// The scan remembers the first empty slot while looking for an existing edge,
					// so a hole left by deleteBinEdge is reused.
					long binidprodi = (long)bi.getBinid1()*(long)bi.getBinid2();
					if (binidprodi==binidprod) {
						notfound=false;
						be = bi;
						break;
					}
				}
			}
			if (notfound) {
				// Grows only when no slot is free; the new length is 2*n+10, for example 5 edges
				// give 20 slots.
				if (firstFree==-1 && nbinedges>=binedges.length) {
					BinEdge[] tmp = new BinEdge[(2*(nbinedges)+10)];
					int i=0;
					for(;i<binedges.length;i++) {
						tmp[i]=binedges[i];
					}
					for(;i<tmp.length;i++) {
						tmp[i]=null;
					}
					binedges=tmp;
				}
				if (firstFree==-1)
				{
					firstFree=nbinedges;
				}
				// A new edge is counted here; an existing edge only receives the SNP below.
				nbinedges++;
				be = BinEdge.getBinEdge(binid,obinid);
				binedges[firstFree]=be;
			}
			if (SNPPicker.verbose) {
			System.out.println("Bin Edge added for snp="+snpid+",bin1="+Bin.getBinById(binid).getName()+",bin2="+Bin.getBinById(obinid).getName());
			System.out.flush();
			}
			be.addSnp(snpid);
		}
		// Mirrors the edge into the other bin; that bin must exist, since getBinById's result is
		// used directly.
		if (processOther) {
			Bin b2 = Bin.getBinById(obinid);
			b2.addBinInternal(binid,snpid,false);
		}
	}
	/**
	 * Adds a SNP once per id; a null SNP or one with an id already present is ignored.
	 */
	public void addSnp(Snp s)
	{
		if (s==null) {
			return;
		}
		// First SNP: a 5-slot array with the SNP in slot 0.
		if (snps==null) {
			snps = new Snp[5];
			nsnps=1;
			snps[0]=s;
			for(int i=1;i<5;i++) {
				snps[i]=null;
			}
			return;
		}
		boolean already=false;
		int sid=s.getId();
		int firstFree=-1;
		// Finds a duplicate id and the first empty slot in one pass, so holes are filled before
		// the array grows.
		for(int i=0;i<snps.length;i++) {
			if (snps[i]!=null && snps[i].getId()==sid) {
				already=true;
				break;
			}
			else if (firstFree==-1 && snps[i]==null) {
				firstFree=i;
			}
		}
		if (!already) {
			if (firstFree==-1 && nsnps>=snps.length) {
				// New length is max(10, 2*nsnps), for example 5 SNPs grow to 10 slots and 10 to
				// 20; old entries keep their positions.
				Snp[] tmp = new Snp[Math.max(10,(2*(nsnps)))];
				for(int i=0;i<snps.length;i++) {
					tmp[i]=snps[i];
				}
				snps=tmp;
			}
			else if (firstFree==-1 && nsnps<snps.length) {
				System.err.println("SNPPicker:addSNP: BUG this.snps is full but nsnps too small\n");
				Exception e = new Exception("");
				e.printStackTrace();
				System.err.flush();
				System.out.flush();
				System.exit(-1);
			}
			if (firstFree==-1)
			{
				firstFree=nsnps;
			}
			snps[firstFree]=s;
			nsnps++;
		}
	}
	/**
	 * Removes one SNP, matched by id, keeping the others in their order; with recursive set, the
	 * Snp is also deleted globally by name with recursive off so it does not call back into this
	 * bin.
	 */
	public void deleteSnp(Snp s, boolean recursive){
		if (s == null || snps==null)
		{
			return;
		}
			
		int indexOfSnp=-1;
		for (int i = 0; i<snps.length; i++)
		{
			if (snps[i]!=null && snps[i].getId() == s.getId())
			{
				indexOfSnp=i;
				break;
			}	
		}
		if (indexOfSnp>=0) {
			if (recursive)
			{
				Snp.deleteByName(s.getSnpName(),false);
			}
			// Shifting left keeps occupied slots packed at the front; the last slot is then nulled
			// so the SNP is not held twice.
			for (int i = indexOfSnp; i<snps.length-1; i++)
			{
				snps[i]=snps[i+1];

			}
			snps[snps.length-1]=null;
			nsnps--;
			// When the last SNP goes, snps becomes null, which the other methods treat as an empty
			// bin.
			if (nsnps==0)
    		{
    			System.err.println("SNPPicker:deleteSnp: WARNING: Deleted all snps in bin "+getOutputName());
    			System.err.flush();
    			snps=null;
    		}
		}
	}
	/**
	 * Removes snpid from the edge between this bin and obinid; when it was the edge's last SNP the
	 * whole edge is deleted, and with processOtherBin set the other bin's matching edge is removed
	 * too.
	 */
	public void deleteBinEdge(int obinid, int snpid, boolean processOtherBin)
	{
		if (binedges==null) {
			return;
		}
		boolean notfound=true;
		long binidprod = (long)binid*(long)obinid;
		BinEdge bi=null;
		int bipos=0;
		// The scan stops at the first null slot, so edges must stay packed from slot 0; the
		// compaction below keeps that.
		for(int i=0;i<binedges.length;i++) {
			bi = binedges[i];
			if (bi==null) {
				break;
			}
			if (bi!=null) {
				if (((long)bi.getBinid1()*(long)bi.getBinid2())==binidprod) {
					notfound=false;
					bipos=i;
					break;
				}
			}
		}
		if (!notfound) {
			Snp[] besnps = bi.getSnpids();
			boolean foundSnp=false;
			if (besnps!=null) {
				int nbesnps = bi.getNsnps();
				for(int i=0;i<nbesnps;i++) {
					Snp s = besnps[i];
					if (s!=null && s.getId()==snpid) {
						foundSnp=true;
						break;
					}
				}
				if (foundSnp) {
					// Last SNP on the edge: the other bin is told first, with processOtherBin
					// false so it does not call back, then the edge itself is deleted.
					if (bi.getNsnps()==1) {
						if (processOtherBin) {
							Bin b2 = Bin.getBinById(obinid);
							b2.deleteBinEdge(binid,snpid,false);
						}
						// An edge with no SNP array at all is also deleted outright in the else
						// branch below.
						BinEdge.delete(bi);
						bi=null;
					}
					else {
						bi.deleteSnp(snpid);
					}
				}
			}
			else {
				if (processOtherBin) {
					Bin b2 = Bin.getBinById(obinid);
					b2.deleteBinEdge(binid,snpid,false);
				}
				BinEdge.delete(bi);
				bi=null;
			}
			// bi is null only when the edge was deleted; later edges shift down one place and the
			// count drops.
			if (bi==null && binedges!=null) {
				binedges[bipos]=null;
				for(int i=bipos+1;i<nbinedges;i++) {
					binedges[i-1]=binedges[i];
				}
				binedges[nbinedges-1]=null;
				nbinedges--;
			}
		}
	}
	/**
	 * Rebuilds maxScoringSnpids/maxScoringSnps and maxScore from the bin's eligible SNPs; tmpToo
	 * chooses whether the trial flag or the committed flag decides which SNPs are already taken.
	 */
	public void cacheMaxScore(boolean tmpToo) {
        if (nsnps<1) {
            maxScore=0.0;
            maxScoringSnpids=null;
            maxScoringSnps=null;
            return;
        }
		// Ordered by SnpScoreComparator, so the first element is the best candidate; a TreeSet
		// keeps only one of any SNPs its comparator ranks equal.
		TreeSet<Snp> sortedByProb = new TreeSet<Snp>(new SnpScoreComparator());
        for(int i=0;i<snps.length;i++) {
        	if (snps[i]==null) {
        		continue;
        	}
        	Snp ss = snps[i];
			if (ss.isExcluded()) {
				continue;
			}
			// Excluded and fixed SNPs never qualify; taken ones are skipped by isSelected in
			// committed mode and by isTmpSelected in trial mode.
			if (!tmpToo && ss.isSelected()) {
				continue;
			}
			if (tmpToo && ss.isTmpSelected()) {
				continue;
			}
			if (ss.isFixed()) {
				continue;
			}
			int tnbins = ss.getNbins(); 
			if (tnbins >0) {
				sortedByProb.add(ss);
			}
        }
        // No candidates leaves empty caches and a 0 score, which ends the loops in pickBinByProb
        // and pickTmpBinByProb.
        if (sortedByProb==null || sortedByProb.size()==0) {
        	maxScoringSnpids=null;
            maxScoringSnps=null;
			maxScore=0.0;
			return;
        }
        // The arrays are reallocated only when the candidate count changes; otherwise they are
        // overwritten in place.
        if (maxScoringSnpids==null || maxScoringSnpids.length!=sortedByProb.size()) {
            maxScoringSnpids = new int[sortedByProb.size()];
            maxScoringSnps = new Snp[sortedByProb.size()];
        }
        Iterator<Snp> it = sortedByProb.iterator();
        int i=0;
        while(it.hasNext())
        {
        	Snp s = it.next();
            maxScoringSnpids[i]=s.getId();
            maxScoringSnps[i++]=s;
        }
        // For example a top SNP with failProb 0.1 gives maxScore 0.9.
        maxScore=1.0-Snp.getSnpById(maxScoringSnpids[0]).getFailProb();
	}
	/**
	 * Rebuilds maxCoverageSnpids with the same eligibility rules as cacheMaxScore but ordered by
	 * SnpCoverageComparator; with no SNPs left, the SNP array is dropped as well.
	 */
	public void cacheMaxCoverage(boolean tmpToo)
	{
		if (nsnps==0) {
			boolean wasNULL=true;
			if (snps!=null) {
				wasNULL=false;
			}
			snps=null;
			maxCoverageSnpids=null;
			if (!wasNULL) {
				System.err.println("SNPPicker:cacheMaxCoverage: WARNING : setting this.snps==null for bin "+getOutputName());
			}
			return;
		}
		// navail counts every non-excluded SNP, selected or not, while the set holds only the free
		// candidates.
		TreeSet<Snp> sortedByCoverage = new TreeSet<Snp>(new SnpCoverageComparator());
		int navail=0;
		Snp rememberAvail=null;
        for(int i=0;i<snps.length;i++) {
        	Snp s = snps[i];
        	if (s==null) {
                continue;
        	}
			if (!s.isExcluded()) {
				navail++;
				rememberAvail=s;
			}
			// The same filter as cacheMaxScore, except that a SNP need not belong to any bin to
			// qualify.
			if (!s.isExcluded() && (tmpToo || !s.isSelected()) && !s.isFixed() && ( !tmpToo || !s.isTmpSelected())) {
		        sortedByCoverage.add(s);
			}
        }
        if (sortedByCoverage==null || sortedByCoverage.size()==0) {
        	maxCoverageSnpids=null;
		
        	return;
        }
        Iterator<Snp> it = sortedByCoverage.iterator();
        if (maxCoverageSnpids==null || maxCoverageSnpids.length!=sortedByCoverage.size()) {
            maxCoverageSnpids = new int[sortedByCoverage.size()];
        }
        int i=0;
        Snp s=null;
        while(it.hasNext())
        {
        	s = it.next();
            maxCoverageSnpids[i++]=s.getId();
        }
        // When only one non-excluded SNP is in the bin, that SNP is marked as uniquely covering
        // it, whether or not it was a candidate.
        if (navail==1) {
        	// only one 
        	rememberAvail.setUniquelyCovers(binid);
        }
	}
	/**
	 * Highest getScore among the bin's SNPs whose id is not in snplist; scores at or below 0 never
	 * replace the starting 0, and an empty bin returns 0.
	 */
	public double getMaxScoreNotInList(Snp[] snplist)
	{
        double lmaxscore=0.0;
        if (snps==null) {
        	return lmaxscore;
        }
		for(int i=0;i<snps.length;i++) {
			Snp s = snps[i];
			if (s==null) {
				continue;
			}
			boolean foundSnp=false;
			if (snplist!=null) {
				int sid=s.getId();
				for(int j=0;j<snplist.length;j++) {
					if (snplist[j]!=null && snplist[j].getId()==sid) {
						foundSnp=true;
						break;
					}
				}
			}
			if (!foundSnp) {
				double sco = s.getScore();
				if (sco>lmaxscore) {
					lmaxscore=sco;
				}
			}
		}
		return lmaxscore;
	}
	/**
	 * Fills both caches in committed mode for every live bin, so getMaxScoringSnpids and
	 * getMaxCoverageSnpids are ready before selection starts.
	 */
	public static void buildMaxinums() {
		for(int i=0;i<binIndex.length;i++) {
			Bin b = (Bin)binIndex[i];
			if (b!=null) {
				b.cacheMaxScore(false);
				b.cacheMaxCoverage(false);
			}
		}
    }
	
	public Bin getNextbin() {
		return nextbin;
	}

	public void setNextbin(Bin bin) {
		nextbin=bin;
	}
	public Bin getPrevbin() {
		return prevbin;
	}
	public void setPrevbin(Bin prevbin) {
		this.prevbin = prevbin;
	}
	
	/**
	 * Follows nextbin to the tail; the chain must not loop, or this never returns.
	 */
	public Bin getLastBin() {
		Bin b1 = this;
		while (b1.nextbin!=null){
			b1=b1.nextbin;
		}
		return b1;
	}
	/**
	 * Returns the head of this bin's chain.
	 */
	public Bin getFirstBin() {
		Bin b1 = this;
		int matches=1;
		if (b1.getName().equals("AFR-GPC6|10082;SNPApp_AFR_0.90_0.05_1228_1232Hapmap10082ldselect.out/13:38") ||
			b1.getName().equals("CEU-GPC6|10082;SNPApp_EUR_0.90_0.05_1228_1231Hapmap10082ldselect.out/13:34") ||
			b1.getName().equals("AFR-GPC6|10082;SNPApp_AFR_0.90_0.05_1228_1232Hapmap10082ldselect.out/13:536") ||
			b1.getName().equals("CEU-STAT1|6772;SNPApp_EUR_0.90_0.05_1228_1231Hapmap6772ldselect.out/2:18") ||
			b1.getName().equals("AFR-STAT1|6772;SNPApp_AFR_0.90_0.05_1228_1232Hapmap6772ldselect.out/2:35")
			) {
			matches++;
		}

		// Follows prevbin to the head; the chain must not loop, or this never returns.
		while (b1.prevbin!=null){
			b1=b1.prevbin;
			if (b1.getName().equals("AFR-GPC6|10082;SNPApp_AFR_0.90_0.05_1228_1232Hapmap10082ldselect.out/13:38") ||
				b1.getName().equals("CEU-GPC6|10082;SNPApp_EUR_0.90_0.05_1228_1231Hapmap10082ldselect.out/13:34") ||
				b1.getName().equals("AFR-GPC6|10082;SNPApp_AFR_0.90_0.05_1228_1232Hapmap10082ldselect.out/13:536") ||
				b1.getName().equals("CEU-STAT1|6772;SNPApp_EUR_0.90_0.05_1228_1231Hapmap6772ldselect.out/2:18") ||
				b1.getName().equals("AFR-STAT1|6772;SNPApp_AFR_0.90_0.05_1228_1232Hapmap6772ldselect.out/2:35")
				) {
				matches++;
			}
		}
		return b1;
	}
	
	/**
	 * Two passes over the primary-name map, one to count bins with no prevbin and one to fill an
	 * array of exactly that size; returns null when no bin was ever created, and the order follows
	 * HashMap iteration.
	 */
	public static Bin[] getBinHeads()
	{
		Bin[] heads=null;
		if (nbins==0) {
			return heads;
		}
		if (haveBin!=null ) {
			int nheads=0;
			// Only primary names are visited, so a bin is counted once even when it also has
			// synonyms.
			Set<Map.Entry<String, Bin>> s =haveBin.entrySet();
			for (Map.Entry<String,Bin> me : s) {
				Bin b=me.getValue();
				if (b.prevbin==null) {
					nheads++;
				}
			}
			heads=new Bin[nheads];
			nheads=0;
			s =haveBin.entrySet();
			for (Map.Entry<String,Bin> me : s) {
				Bin b=me.getValue();
				if (b.prevbin==null) {
					heads[nheads++]=b;
				}
			}
			return heads;
		}
		else {
			return heads;
		}
	}
	
	public static int getNbins() {
		return nbins;
	}

	public BinEdge[] getBinedges() {
		return binedges;
	}

	public String getName() {
		return name;
	}
	
	/**
	 * Drops the ":DupFileN" part up to the next '-', for example "CEU:DupFile1-7:b12" becomes
	 * "CEU-7:b12"; names without ":DupFile" that contain a ':' are returned unchanged.
	 */
	public String getPublicName() {
		// strip out the duplicate file number
		String bname = getName();
		int ppos = bname.indexOf(":");
		int dpos = bname.indexOf(":DupFile");
		// With no ":DupFile", dpos is -1 and the test fails whenever a ':' exists.
		if (dpos>=ppos) {
			int p2=bname.indexOf("-",dpos+":DupFile".length());
			bname=bname.substring(0,dpos)+bname.substring(p2);
		}
		return bname;
	}
	/**
	 * Builds the printed name: fills gene data, strips the DupFile part and rewrites the file id
	 * between the first '-' and the first ':'; for example "CEU-7:b12" with gene ABC, gene id 123
	 * and chromosome 13 gives "CEU-ABC|123;7/13:b12".
	 */
	public String getOutputName() {
		assignGene();

		String bname = getName();
		int ppos = bname.indexOf(":");
		// strip out the duplicate file number
		int dpos = bname.indexOf(":DupFile");
		if (dpos>=ppos) {
			int p2=bname.indexOf("-",dpos+":DupFile".length());
			bname=bname.substring(0,dpos)+bname.substring(p2);
		}

		// dashpos and ppos are taken from the stripped name, since stripping shifts the positions.
		int dashpos = bname.indexOf("-");
		ppos = bname.indexOf(":");
		String chr = getChromosome();
		String fileIdStr=bname.substring(dashpos+1,ppos);
		try {
			// a non-numeric file id throws and is handled below
			if (fileIdStr==null || fileIdStr.length()<=0) {
				;
			}
			else {
				// Parsed only to test that the id is numeric; a non-numeric id throws
				// NumberFormatException and goes to the catch block.
				Integer.parseInt(fileIdStr);
			}
			// Numeric or empty id: gene|geneId;id/chromosome.
			fileIdStr = getGene()+"|"+getGeneId()+";"+fileIdStr+"/"+chr;
		}
		catch (Exception nfe) {
			// Non-numeric id such as "ABC;run2" first gains "/13", then everything before ';' is
			// replaced, giving "123|ABC;run2/13"; this branch writes geneId before gene.
			if (fileIdStr.indexOf("/")<0) {
				fileIdStr=fileIdStr+"/"+chr;
			}
			int semicpos = fileIdStr.indexOf(";");
			if (semicpos<0) {
				fileIdStr=getGeneId()+"|"+getGene()+";"+fileIdStr;
			}
			else {
				fileIdStr=getGeneId()+"|"+getGene()+";"+fileIdStr.substring(semicpos+1);
			}
		}
		// Prefix through the '-', the new id, then the rest from the first ':' onward.
		bname=bname.substring(0,dashpos+1)+fileIdStr+bname.substring(ppos);
		return bname;
	}

	/**
	 * Fills gene and geneId: when one is known the other comes from SNPPicker's lookup tables;
	 * when both are empty, they are chosen from the SNPs' own consistent gene/geneId pairs; Gene's
	 * tables are the last fallback.
	 */
	public void assignGene()
	{
		if (gene!=null && gene.length()>0 && geneId!=null && geneId.length()>0) {
			return; // all is assigned is OK
		}
		if ((gene==null || gene.length()==0) && geneId!=null && geneId.length()>0) {
			// fill in the gene
			if (SNPPicker.GENEID2GENE.containsKey(geneId)) {
				gene = SNPPicker.GENEID2GENE.get(geneId); 
			}
			return;
		}
		if ((geneId==null || geneId.length()==0 ) && gene!=null && gene.length()>0) {
			// fill in the geneID
			if (SNPPicker.GENE2GENEID.containsKey(gene)) {
				geneId = SNPPicker.GENE2GENEID.get(gene);
			}
			return;
		}
			
		// Only reached when both fields are empty, because each earlier case returns.
		if (snps!=null) {
			// both gene and geneid unassigned, so choose a good gene from snp assignments
			// looking for consistent gene to geneid mappings
			int maxGidCnt=0;
			HashMap<String,String> gid2gene= new HashMap<String,String>();
			HashMap<String,String> gene2gid= new HashMap<String,String>();
			
			HashMap<String,Integer> geneIdsCnt= new HashMap<String,Integer>();
			HashSet<String> geneConflict= new HashSet<String>();
			HashSet<String> gidConflict= new HashSet<String>();
			// Inside this loop and the later one, gene and gid are the SNP's values and shadow the
			// fields; a missing half is filled on the Snp itself from SNPPicker's tables.
			for(int i=0;i<snps.length;i++) {
				Snp s = snps[i];
				if (s==null) {
					continue;
				}
				String gid = s.getGeneId();
				String gene = s.getGene();
				boolean oktomap=true; 
				if (gid!=null && gid.length()>0 && (gene==null || gene.length()==0)) {
					if (SNPPicker.GENEID2GENE.containsKey(gid)) {
						gene=SNPPicker.GENEID2GENE.get(gid); // promoted from bin level to snp level
						s.setGene(gene);
					}
				}
				if (gene!=null && gene.length()>0 && (gid==null || gid.length()==0)) {
					if (SNPPicker.GENE2GENEID.containsKey(gene)) {
						gid = SNPPicker.GENE2GENEID.get(gene); // promoted from bin level to snp level
						s.setGeneId(gid);
					}
				}
				// SNPs that still lack either value take no part in the mapping.
				if (gid==null || gid.length()<=0 || gene==null || gene.length()<=0) {
					continue;
				}
				// A pair clashing with an earlier pair marks both sides as conflicting and is not
				// recorded; for example (100, ABC) then (100, XYZ) flags 100 and XYZ.
				if (gid2gene.containsKey(gid)) {
					String oldgene = gid2gene.get(gid);
					if (oldgene!=null && gene!=null && oldgene.length()>0 && gene.length()>0 ) { 
						if (!oldgene.equalsIgnoreCase(gene)) {
							gidConflict.add(gid);
							geneConflict.add(gene);
							oktomap=false;
						}
					}
				}
				if (gene2gid.containsKey(gene)) {
					String oldgeneid = gene2gid.get(gene);
					if (oldgeneid!=null && gid!=null  && oldgeneid.length()>0 && gid.length()>0) {
						if (!oldgeneid.equalsIgnoreCase(gid)) {
							gidConflict.add(gid);
							geneConflict.add(gene);
							oktomap=false;
						}
					}
				}
				// The first pair seen for a gene or id is kept; later clashing pairs never replace
				// it.
				if (oktomap) {
					gid2gene.put(gid,gene);
					gene2gid.put(gene,gid);
				}
			}
			// Zero consistent pairs skips the choice, leaving the fields empty for the Gene
			// fallback below.
			int nOKtomap=gid2gene.size();
			String bestGeneId=geneId;
			if (nOKtomap>0 && (geneId==null || geneId.length()==0 || gene==null || gene.length()==0)) {
				int ngids;
				if ((geneId==null || geneId.length()==0) && gene!=null && gene.length()>0 && !geneConflict.contains(gene) && gene2gid.containsKey(gene)) {
					// there is a geneid match for gene, so assign it since the SNP level info cannot have a geneid conflict with it
					geneId=gene2gid.get(gene);
					return;
				}
				else if ((gene==null || gene.length()==0) && geneId!=null && geneId.length()>0 && !gidConflict.contains(geneId) && gid2gene.containsKey(geneId)) {
					// there is a gene match for geneId, so assign it since the SNP level info cannot have a gene conflict with it
					gene=gid2gene.get(geneId);
					return;
				}
				else if (geneConflict.contains(gene) || gidConflict.contains(geneId)) {
					// we have the gene or gene id already, but it is in conflict with our SNP, so let that thru
					return;
				}
				else {
					// go through OK snps  and pick the bins gene from them				
					for(int i=0;i<snps.length;i++) {
						Snp s = snps[i];
						if (s==null) {
							continue;
						}
						String gid = s.getGeneId();
						String gene = s.getGene();
						if (gid==null || gid.length()==0) {
							if (gene!=null && gene.length()>0) {
								gid=gene2gid.get(gene);
							}
						}
						if (gene==null || gene.length()==0) {
							if (gid!=null && gid.length()>0) {
								gene=gid2gene.get(gid);
							}
						}
	
						// The first sighting of an id stores 0 and each later one adds 1; for ids
						// A, A, B, A ends at 1 and B at 0, so A becomes bestGeneId, while ids seen
						// only once never beat the starting maxGidCnt of 0.
						ngids=0;
						if (geneIdsCnt.containsKey(gid)) {
							ngids=1+geneIdsCnt.get(gid);
						}
						geneIdsCnt.put(gid,ngids);
						// Ids in conflict are never chosen, even when they are the most common.
						if (ngids>maxGidCnt && !gidConflict.contains(gid)) {
							// choose gene ids that are seen often and are not in conflict with Gene (however gene may be in conflict)
							maxGidCnt=ngids;
							bestGeneId=gid;
						}
					}
					// Stays as the bin's own (empty) value when no id was counted above 0.
					geneId=bestGeneId;
				}
			}
			// The gene is taken from the consistent pair of the chosen id.
			if (geneId!=null && geneId.length()>0 && gid2gene.containsKey(geneId)) {
				gene=gid2gene.get(bestGeneId);
			}
		}
		// Last fallback through Gene when only the gene is known.
		if ((geneId==null || geneId.length()==0 ) && gene!=null && gene.length()>0) {
			// fill in the geneID
			if (Gene.containsGene(gene)) {
				geneId = Gene.getGene(gene);
			}
		}
		if ((gene==null || gene.length()==0) && geneId!=null && geneId.length()>0) {
			// fill in the gene
			if (Gene.containsGeneid(geneId)) {
				gene = Gene.getGeneId(geneId); 
			}
			return;
		}
	}
	
	
	public int getNbinedges() {
		return nbinedges;
	}
	public int getNsnps() {
		return nsnps;
	}
	
	public int getPopid() {
		return popid;
	}
	public int getBasePopId() {
		return basePopId;
	}
	public void setBasePopId(int basePopid) {
		basePopId=basePopid;
	}
	public void setPopId(int popid) {
		this.popid = popid;
	}
	public Snp[] getSnps() {
		return snps;
	}
	public int getNSB() {
		return NSB;
	}
	public void setNSB(int nsb) {
		NSB = nsb;
	}

	public int getNSites() {
		return nSites;
	}
	public void setNSites(int sites) {
		nSites = sites;
	}
	public int getNSelected() {
		return nSelected;
	}
	public int setNSelected(int nsel) 
	{
		nSelected = nsel;
		return nsel;
	}

	/**
	 * Counts the non-excluded SNPs whose trial-selection flag is set.
	 */
	public int getNFixedOrObligateOrSelected() {
		int nsel=0;
		if (snps!=null) {
			for(int i=0;i<snps.length;i++) {
				Snp s = snps[i];
				if (s!=null) {
					if (!s.isExcluded()) {
						if (s.isTmpSelected()) {
							nsel++;
						}
					}
				}
			}
			return nsel;
		}
		else {
			return nsel;
		}
	}

	/**
	 * Sums getNI2beads over non-excluded SNPs with the trial-selection flag set.
	 */
	public int getNSelectedBeadTypes() {
		if (snps==null) {
			return 0;
		}
		int count=0;
		for(int i=0;i<snps.length;i++) {
			Snp s = snps[i];
			if (s!=null) {
				if (!s.isExcluded()) {
					if (s.isTmpSelected()) {
						count=count+s.getNI2beads();
					}
				}
			}
		}
		return count;
	}
	/**
	 * Like the method above but also counts obligate and fixed SNPs, so forced SNPs add their
	 * beads even when not trial-selected.
	 */
	public int getTmpNSelectedBeadTypes() {
		if (snps==null) {
			return 0;
		}
		int count=0;
		for(int i=0;i<snps.length;i++) {
			Snp s = snps[i];
			if (s!=null) {
				if (!s.isExcluded()) {
					if (s.isTmpSelected() || (s.isObligate() && !s.isExcluded()) || (s.isFixed() && !s.isExcluded())) {
						count=count+s.getNI2beads();
					}
				}
			}
		}
		return count;
	}
	
	public int[] getMaxScoringSnpids() {
		return maxScoringSnpids;
	}
	public Snp[] getMaxScoringSnps() {
		return maxScoringSnps;
	}
	public int[] getSelectedSnpIds() {
		return selectedSnpIds;
	}
	/**
	 * Selects or deselects sid in the committed set and updates status; returns -1 for an empty
	 * bin, sid<=0, an unknown SNP or deselecting an unlisted SNP, the list index when sid was
	 * already listed, or the new nSelected after an add.
	 */
	public int selectSnpId(int sid, boolean newstate, boolean processSnpToo) throws Exception 
	{
		if (snps==null || nsnps==0 || sid<=0) {
			return -1;
		}
		Snp s=null;
		int nleft=0;
		// nleft counts SNPs still open for selection: not selected, excluded, obligate or
		// obligate-but-not-genotyped.
		for(int i=0;i<snps.length;i++) {
			if (snps[i]!=null) {
				if (snps[i].getId()==sid) {
					s=snps[i];
				}
				// Counted before any state changes, so the SNP being selected now still counts as
				// left.
				if (!snps[i].isSelected() && !snps[i].isExcluded() && !snps[i].isObligate() && !snps[i].isObligateButNotGenotyped()) {
					nleft++;
				}
			}
		}
		if (s==null) {
			return -1;
		}
		if (SNPPicker.verbose) 
		{
			System.out.println("SNPPicker::INFOL: selectSnpId selecting "+s.getSnpName()+" to "+((newstate)?" selected ":"not selected "));	
		}
		
		// Even though snp has obligateButNotGenotyped flag, if SNPPicker.obligateIncludeNGFileOverRule
		// is set, we force the setting of the status
		if (newstate == true && s.isObligate() && s.isObligateButNotGenotyped() && SNPPicker.obligateIncludeNGFileOverRule)
		{
			setStatus(1);
			setNSB(1);
		}

		// Already-listed case: deselect removes it, reselect only clears hasBeenReset; both
		// recompute status and return the old index.
		if (selectedSnpIds!=null) {
			for(int i=0;i<selectedSnpIds.length;i++) {
				if ((sid>0) && (selectedSnpIds[i]==sid)) {
					if (!newstate) {
						// it was already picked, now we have switched it
						// to be unpicked
						selectedSnpIds[i]=0; // indicate unselected
						// Later entries shift down and the last slot becomes 0, keeping the list
						// packed.
						for (int k=i+1;k<selectedSnpIds.length;k++) {
							selectedSnpIds[k-1]=selectedSnpIds[k];
						}
						selectedSnpIds[selectedSnpIds.length-1]=0;
						nSelected--;
						// an obligate not-genotyped snp forced in by SNPPicker.obligateIncludeNGFileOverRule
						// should not be deselected
						if (s.isObligate() && s.isObligateButNotGenotyped() && SNPPicker.obligateIncludeNGFileOverRule)
						{
							System.err.println("SNPPicker:ERROR: Cannot deselect an obligate not-genotyped that is forced to be selected\n");
						}
					}
					else {
						// it was already picked
						// so we don't increment nSelected or add a new selectedSnpIds entry.
						hasBeenReset=false;
					}
					if (processSnpToo) {
						s.setSelected(newstate,false);
					}
					getNExcluded();
					// Full when NSB is reached or nothing is left to pick; for example NSB=2,
					// nSelected=1 and nleft=3 gives status 0.
					if (NSB>nSelected && nleft!=0) {
						setStatus(0);
					}
					else {
						setStatus(1);
					}
					return i;
				}
			}
		}
		// Deselecting an unlisted SNP changes nothing.
		if (!newstate) {
			return -1;
		}
		// not yet selected, so change status and increment the selectedSnpIds list
		if (selectedSnpIds==null || selectedSnpIds.length==0 || nSelected>=selectedSnpIds.length) {
			// Grows to nSelected+5 slots, copying the first nSelected entries.
			int[] newsel = new int[nSelected+5];
			int i=0;
			if (selectedSnpIds!=null) {
				for(;i<nSelected;i++)
				{
					newsel[i]=selectedSnpIds[i];
				}
			}
			selectedSnpIds=newsel;
		}
		selectedSnpIds[nSelected]=sid;
		nSelected++;
		if (processSnpToo) {
			s.setSelected(newstate,false);
		}
		// Still short of NSB with SNPs left, the bin is still full when the success probability
		// reaches SNPPicker.minP; for example one selected SNP with failProb 0.1 gives 0.9, full
		// for minP 0.8.
		if (NSB>nSelected && nleft!=0) {
			// bin not full by number of SNPs selected
			// but it may be full by virtue of P
			if (getProb()>=SNPPicker.minP) {
				setStatus(1);
			}
			else {
				setStatus(0);
			}
		}
		else {
			setStatus(1);
		}
		return nSelected;
	}
	/**
	 * Adds or removes sid in the trial set; returns the slot index if already there, the new
	 * tmpNSelected after an add, and -1 after a removal or when sid is 0, the bin is empty or the
	 * SNP is not in the bin.
	 */
	public int tmpSelectSnpId(boolean select, int sid, boolean processSnpToo) 
	{
		if (sid==0) {
			System.err.println("SNPPicker:Bin.tmpSelectSnpId:: BUG  was called with sid==0");
			System.err.flush();
			return -1;
		}
		// Any trial change invalidates the reset marker and re-allows pickBestSoFarAndReset to
		// take a new best.
		hasBeenReset=false;
		bestWasTransfered=false;
		if (snps==null || nsnps==0) {
			return -1;
		}
		Snp s=null;
		for(int i=0;i<snps.length;i++) {
			if (snps[i]!=null && snps[i].getId()==sid) {
				s=snps[i];
				break;
			}
		}
		if (s==null) {
			return -1;
		}
		// The first 0 slot found while searching becomes the insertion point, so holes from
		// removals are filled first.
		int firstFree=-1;
		if (select) {
			if (tmpSelectedSnpIds!=null) {
				for(int i=0;i<tmpSelectedSnpIds.length;i++) {
					if ((sid>0) && (tmpSelectedSnpIds[i]==sid)) {
						if (processSnpToo) {
							s.setTmpSelected(true,false);
						}
						return i; // should return here after updating snp
					}
					else if (firstFree==-1 && tmpSelectedSnpIds[i]==0) {
						firstFree=i;
					}
				}
			}
			// No hole: grow when full, to tmpNSelected+5 zeroed slots, then append at
			// tmpNSelected.
			if (firstFree==-1) {
				if (tmpSelectedSnpIds==null || tmpNSelected>=tmpSelectedSnpIds.length) {
					int[] newsel = new int[tmpNSelected+5];
					int i=0;
					if (tmpSelectedSnpIds!=null) {
						for(;i<tmpNSelected;i++)
						{
							newsel[i]=tmpSelectedSnpIds[i];
						}
					}
					for(;i<tmpNSelected+5;i++){
						newsel[i]=0;
					}
					tmpSelectedSnpIds=newsel;
				}
				// Relies on entries 0..tmpNSelected-1 being occupied whenever no 0 slot was seen.
				firstFree=tmpNSelected;
			}
			tmpSelectedSnpIds[firstFree]=sid;
			tmpNSelected++;
			if (processSnpToo) {
				s.setTmpSelected(select,false);
			}
			return tmpNSelected;
		}
		else {
			if (tmpSelectedSnpIds!=null) {
				for(int i=0;i<tmpSelectedSnpIds.length;i++) {
					if ((sid>0) && (tmpSelectedSnpIds[i]==sid)) {
						// Later entries shift down and the last slot becomes 0.
						tmpNSelected--;
						for(int j=i+1;j<tmpSelectedSnpIds.length;j++) {
							tmpSelectedSnpIds[j-1]=tmpSelectedSnpIds[j];
						}
						tmpSelectedSnpIds[tmpSelectedSnpIds.length-1]=0;
						if (processSnpToo) {
							s.setTmpSelected(false,false);
						}

						return -1; // should return here after updating snp
					}
				}
			}
			// An unlisted SNP still has its trial flag cleared when processSnpToo is set.
			if (s!=null && processSnpToo) {
				s.setTmpSelected(false,false);
			}
			return -1;
		}
	}
	/**
	 * Empties the trial set; with processSnp, each SNP's trial flag is reset to its committed
	 * flag.
	 */
	public void eraseTmpSolution(boolean processSnp)
	{
		tmpNSelected=0;
		tmpSelectedSnpIds=new int[0];
		if (processSnp && snps!=null) {
			for(int i=0;i<snps.length;i++) {
				Snp s = snps[i];
				if (s!=null) {
					s.setTmpSelected(s.isSelected(),false);
				}
			}
		}
	}
	/**
	 * Rebuilds the trial set from SNPs whose committed flag is set, through tmpSelectSnpId; with
	 * processSnpToo false, the trial set is only emptied.
	 */
	public void copySolutionToTmp(boolean processSnpToo)
	{
		tmpNSelected=0;
		tmpSelectedSnpIds=new int[0];

		if (processSnpToo && snps!=null) {
			for(int i=0;i<snps.length;i++) {
				Snp s = snps[i];
				if (s==null ) {
					continue;
				}
				if(s.isSelected()) {
					try {
						// Any exception here ends the JVM with status -1.
						tmpSelectSnpId(true, s.getId(), processSnpToo);
					}
					catch (Exception e)
					{
						e.printStackTrace();
						System.err.println("SNPPicker:ERROR:"+e.getMessage());
						System.err.flush();
						System.exit(-1);
					}
				}
			}
		}
	}

	/**
	 * Makes the trial set a packed copy of the committed ids, for example [12, 0, 7] becomes [12,
	 * 7, 0] with tmpNSelected 2, and marks the bin as reset.
	 */
	public void resetTmpSolution(boolean processSnp)
	{
		int tlen=0;
		if (selectedSnpIds!=null) {
			tlen=selectedSnpIds.length;
		}
		tmpSelectedSnpIds=new int[tlen];
		int ib=0;
		for(int ii=0;ii<tlen;ii++)
		{
			int sid = selectedSnpIds[ii];
			if (sid>0) {
				tmpSelectedSnpIds[ib++]=sid;
			}
		}
		tmpNSelected=ib;
		// When the counts disagree, nSelected is trusted over the number of nonzero ids.
		if (nSelected!=ib) {
			tmpNSelected=nSelected;
		}
		
		hasBeenReset=true;

		if (processSnp && snps!=null) {
			for(int i=0;i<snps.length;i++) {
				Snp s = snps[i];
				if (s!=null) {
					s.resetTmpSolution(false);
				}
			}
		}
	}
	/**
	 * Drops the best set, re-allows a transfer and resets the trial set; each SNP's trial state is
	 * reset separately when processSnp is set.
	 */
	public void resetBestSoFarAndTmp(boolean processSnp)
	{
		bestWasTransfered=false;
		bestSelectedSnpIds=null;
		bestNSelected=0;
		resetTmpSolution(false);
		
		if (processSnp && snps!=null) {
			for(int i=0;i<snps.length;i++) {
				Snp s = snps[i];
				if (s!=null) {
					s.resetTmpSolution(false);
				}
			}
		}
	}
	
	/**
	 * Takes the current trial set as best and resets the trial set, but only once per trial round;
	 * returns true when a transfer happened.
	 */
	public boolean pickBestSoFarAndReset(boolean processSnp)
	{
    	boolean abetterSolution=false;
		if (!bestWasTransfered) {
			bestWasTransfered=true;
			// The best set takes the trial array itself; resetTmpSolution then gives the trial set
			// a new array, so the two do not stay shared.
			bestSelectedSnpIds=tmpSelectedSnpIds;
			bestNSelected=tmpNSelected;
			abetterSolution=true;
			resetTmpSolution(false);
			
			if (processSnp && snps!=null) {
				for(int i=0;i<snps.length;i++) {
					Snp s = snps[i];
					if (s!=null) {
						s.pickBestSoFarAndReset(false);
					}
				}
			}
			
		}
    	return abetterSolution;
	}

	/**
	 * Copies the nonzero trial ids, packed, into a new best array; an empty trial set leaves best
	 * null with count 0, and fixed SNPs are not told.
	 */
	public void pickBestSoFar(boolean processSnp)
	{
		bestWasTransfered=true;
		bestSelectedSnpIds=null;
		int ib=0;
		// tmpNSelected sizes the copy, so it must not be below the number of nonzero entries.
		if (tmpSelectedSnpIds!=null && tmpNSelected>0) {
			// @TODO- should preseve identity rather than copy
			bestSelectedSnpIds=new int[tmpNSelected];
			for(int i=0;i<tmpSelectedSnpIds.length;i++) {
				int sid = tmpSelectedSnpIds[i];
				if (sid>0) {
					bestSelectedSnpIds[ib++]=sid;
				}
			}
			for(int i=ib;i<bestSelectedSnpIds.length;i++) {
				bestSelectedSnpIds[i]=0;
			}
		}

		bestNSelected=ib;
		
		if (processSnp && snps!=null) {
			for(int i=0;i<snps.length;i++) {
				Snp s = snps[i];
				if (s!=null && !s.isFixed()) {
					s.pickBestSoFar(false);
				}
			}
		}
	}
	/**
	 * Commits the final choice: with fixSnpOnly, the SNPs in the best set are only fixed;
	 * otherwise the committed set is rebuilt from SNP flags (processSnp) or from the best set, and
	 * status is recomputed. fixSnpOnly without processSnp ends the JVM.
	 */
	public void finalPick(boolean processSnp, boolean fixSnpOnly) throws Exception
	{
		if (fixSnpOnly && !processSnp) {
			System.err.println("SNPPicker:BUG Should not call finalPick function with !processSNP && fixSnpOnly\n");
			System.out.flush();
			System.err.flush();
			System.exit(-1);
		}
		int countSelected=0;
		if (processSnp && snps!=null) {
			for(int i=0;i<snps.length;i++) {
				Snp s = snps[i];
				if (s!=null) {
					// Obligate, fixed, excluded and obligate-not-genotyped SNPs keep their flags;
					// only free SNPs follow the best set.
					if (!s.isObligate() && !s.isFixed() && !s.isExcluded() && !s.isObligateButNotGenotyped()) {
						if (processSnp) {
							if (s.isBestSelected()) {
								if (fixSnpOnly) {
									s.setFixed(true);
								}
								else {
									s.finalPick(false, false, true);
									if (s.isSelected()){
										s.setTmpSelected(true,true);  // keep the tmp state in line with the final pick
									}
									else {
										// finalPick may have switched it off
										s.setTmpSelected(false,true);
									}
								}
							}
							else if (!fixSnpOnly) {
								s.setSelected(false,true);
								s.setTmpSelected(false,true);
							}
						}
					}
					// Counts everything that ends up in the committed list, including forced SNPs.
					if (s.isSelected() || s.isObligate() || s.isObligateButNotGenotyped()) {
						countSelected++;
					}					
				}
			}
		}
		// Second pass fills an array of exactly countSelected ids using the same test as the
		// count.
		if (!fixSnpOnly) {
			if (processSnp) {
		    	selectedSnpIds=new int[countSelected];
		    	int ib=0;
				for(int i=0;snps!=null && i<snps.length;i++) {
					Snp s = snps[i];
					if (s!=null && (s.isSelected() || s.isObligate() || s.isObligateButNotGenotyped())) {
						selectedSnpIds[ib++]=s.getId();
					}
				}
		    	nSelected=countSelected;
			}
			else {
		    	// With no best set, the committed array is kept and only nSelected drops to
		    	// bestNSelected (0).
		    	if (bestSelectedSnpIds!=null && bestNSelected>0) {
		    		selectedSnpIds=new int[bestNSelected];
		    		for(int i=0;i<bestNSelected;i++) {
		    			selectedSnpIds[i]=bestSelectedSnpIds[i];
		    		}
		    	}
		    	nSelected=bestNSelected;
			}
	    	// Re-registers selected obligate or fixed SNPs without touching the Snp; ones already
	    	// listed just return their index.
	    	for(int i=0;snps!=null && i<snps.length;i++) {
	    		Snp s = snps[i];
	    		if  (s!=null && s.isSelected() && 
	    				(s.isObligate() || s.isFixed() || s.isObligateButNotGenotyped())) {
	    			selectSnpId(s.getId(), true,false);
	    			// nSelected updated, bin state updated, but snp.isSelected() status updated elsewhere
	    		}
	    	}
		}

		// with SNPPicker.obligateIncludeNGFileOverRule set, the final snp selection
		// may not satisfy the cluster selection criteria
    	if (!fixSnpOnly) {
    		// Full when NSB is reached or every non-excluded SNP is selected.
    		if (getNSB()>nSelected && nSelected<(nsnps-getNExcluded())) {
    			setStatus(0);
    		}
    		else {
    			setStatus(1);
    		}
    	}
	}
	/**
	 * Ids of SNPs still open in the chosen mode: not excluded, fixed or obligate-not-genotyped,
	 * and not selected (committed mode) or not trial-selected (tmpToo); never null, possibly
	 * empty.
	 */
	public int[] getAvailableSnpIds(boolean tmpToo)
	{
		int nAvailable=0;
		if (snps==null) {
			return new int[0];
		}
		// First pass counts so the result array can be allocated at its exact size.
		for(int i=0;i<snps.length;i++)
		{
			Snp s = snps[i];
			try 
			{
				if (s!=null && (tmpToo || !s.isSelected()) && (!tmpToo || !s.isTmpSelected()) && !s.isExcluded() && !s.isFixed() && !s.isObligateButNotGenotyped()) {
					nAvailable++;
				}
			}
			catch (Exception e) {
				e.printStackTrace();
				System.err.println("SNPPicker:WARNING: "+e.getMessage());
			}
		}
		int[] avail = new int[nAvailable];
		if (nAvailable==0){
			return avail;
		}
		// Second pass applies the same test to fill the array.
		nAvailable=0;
		for(int i=0;i<nsnps;i++) {
			Snp s = snps[i];
			try 
			{
				if (s!=null && (tmpToo || !s.isSelected()) && (!tmpToo || !s.isTmpSelected()) && !s.isExcluded() && !s.isFixed() && !s.isObligateButNotGenotyped()) {
					avail[nAvailable++]=snps[i].getId();
				} 
			}
			catch (Exception e)
			{
				e.printStackTrace();
				System.err.println("SNPPicker:WARNING: "+e.getMessage());
			}
		}
		return avail;
	}
	/**
	 * Ids of SNPs not selected, excluded or obligate-not-genotyped; returns null, not an empty
	 * array, when there are none.
	 */
	public int[] getNotSelectedOrExcludedSnpIds()
	{
		int nAvailable=0;
		if (snps==null) {
			return null;
		}
		for(int i=0;i<snps.length;i++)
		{
			Snp s = snps[i];
			if (s==null) {
				continue;
			}
			if (!s.isSelected() && !s.isExcluded() && !s.isObligateButNotGenotyped()) {
				nAvailable++;
			}
		}
		if (nAvailable==0) {
			return null;
		}
		int[] avail = new int[nAvailable];
		nAvailable=0;
		for(int i=0;i<nsnps;i++) {
			Snp s = snps[i];
			if (s==null) {
				continue;
			}
			if (!s.isSelected() && !s.isExcluded() && !s.isObligateButNotGenotyped()) {
				avail[nAvailable++]=snps[i].getId();
			} 
			
		}
		return avail;
	}
	/**
	 * Counts a newly excluded SNP, forwards the state to the Snp when recursive, removes the SNP
	 * from the committed list, and, while nothing is selected, marks the single remaining
	 * candidate as uniquely covering the bin.
	 */
	public void excludeSnp(Snp s , boolean recursive) throws Exception
	{
		if (s!=null) {
			boolean newExcluded=false;
			if (!s.isExcluded()) {
				newExcluded=true;
				nExcluded++;
			}
			if (recursive) {
				s.setExcluded(false);
			}
			// Deselection goes through selectSnpId, so status and nSelected stay consistent.
			if (selectedSnpIds!=null) {
				int sid=s.getId();
				if (sid>0) {
					for(int i=0;i<selectedSnpIds.length;i++) {
						if ((sid>0) && (sid==selectedSnpIds[i])) {
							System.err.println("SNPPicker:WARNING: bin.excludeSnp() called after having selected that SNP\n");
							new Exception().printStackTrace();
							System.err.flush();
							System.out.flush();
							selectSnpId(sid,false,recursive);
						}
					}
				}
			}
			
			// For example NSB=1, no selection and one candidate left: that SNP is the bin's only
			// possible tag.
			if (nSelected==0 && getNSB()>0) {
					int[] remainingSnpids = getNotSelectedOrExcludedSnpIds();
					if (remainingSnpids!=null && remainingSnpids.length==1) {
						Snp su = Snp.getSnpById(remainingSnpids[0]);
						if (su!=null) {
							su.setUniquelyCovers(binid);
						}
					}
			}
		}
	}
	public void incNExcluded()
	{
		nExcluded++;
	}
	/**
	 * Only forwards to the Snp when recursive; the bin keeps no obligate state of its own.
	 */
	public void setObligate(Snp s , boolean recursive) 
	{
		if (recursive) {
			s.setObligate(false);
		}
	}
	public int getBestNSelected() {
		return bestNSelected;
	}

	/**
	 * Obligate SNPs still to pick: not selected, excluded or fixed.
	 */
	public int getUnPickedObligates()
	{
		int nObligsToPick=0;
		if (snps!=null) {
			for(int i=0;i<snps.length;i++) {
				Snp s = snps[i];
		    	   if (s==null )   {
		    		   continue;
		    	   }
		    	   if (s.isObligate() && !s.isSelected() && !s.isExcluded() && !s.isFixed())  {
		    		   nObligsToPick++;
		    	   }
                }
			return nObligsToPick;
		}
		else {
			return nObligsToPick;
		}
	}
	/**
	 * Decides whether the bin needs no more picks: unpicked obligates (when asked) make it not
	 * full, reaching NSB makes it full, and so does having every SNP selected or excluded; an
	 * empty bin is full. Counts that do not add up end the JVM.
	 */
	public boolean isFull(boolean pickAllUnpickedObligates)
	{
		full=false;
		if (snps!=null) {
			if (SNPPicker.verbose) {
				System.out.println("isFull: this.snps.length="+snps.length+", nsnps="+nsnps+",NSB="+getNSB()+", nExcluded ="+nExcluded+", nSelected="+nSelected);
			}
			int nObligsToPick=0;
		    if (pickAllUnpickedObligates) {
		    	   nObligsToPick = getUnPickedObligates();
		    	   if (nObligsToPick>0) {
		    		   if (SNPPicker.verbose) {
		    			   System.out.println("isFull: Bin "+getName()+" not full by virtue of unselected obligates");
		    		   }
		    		   return false;
		    	   }
			}
			// This check returns before the excluded count is computed.
			if (getNSB()<=nSelected) {
				if (SNPPicker.verbose) {
					System.out.println("isFull=true from NSB");
				}
				return true;
			}
			int _nExcluded = getNExcluded();
			// Uses a fresh count of excluded flags rather than the nExcluded field.
			if (nsnps == nSelected+_nExcluded) {
				// There are no more SNPs left in this bin to choose, so it's full.
				full=true;
				if (SNPPicker.verbose) {
					System.out.println("isFull=true from Excluded");
				}
			}
			else if (nsnps < nSelected+_nExcluded) {
				System.err.println("SNPPIcker:BUG: Bin.isFull:bug: snps.length<nSelected+nExcluded for bin "+getId()
						+"\n");
				System.err.println("nsnps="+nsnps+",nSelected="+nSelected+", nExcluded="+_nExcluded);
				for(int i=0;i<snps.length;i++) {
					Snp s = snps[i];
					if (s==null) {
						continue;
					}
					System.err.println("SNPPicker:ERROR: snp "+s.getSnpName()+
							", selected ="+(s.isSelected()?"yes":"no ")+
							", obligate="+(s.isObligate()?"yes":"no ")+
							", exclude ="+(s.isExcluded()?"yes":"no ")+
							", fixed="+(s.isFixed()?"yes":"no "));
				}
				System.err.flush();
				System.out.flush();
				System.exit(-1);
			}
		}
		else {
			if (SNPPicker.verbose) {
				System.out.println("isFull=true from snps==null");
			}
			full=true; // no Snps in bin
		}
		return full;
	}

	/**
	 * Recounts excluded flags from the SNPs, so it can differ from the nExcluded field kept by
	 * excludeSnp and the reset methods.
	 */
	public int getNExcluded()
	{
		int _nExcluded = 0;
		if (snps!=null) {
			for(int i=0;i<snps.length;i++) {
				Snp s = snps[i];
				if (s==null) {
					continue;
				}
				if (s.isExcluded()) {
					_nExcluded++;
				}
			}
			return _nExcluded;
		}
		else 
			return _nExcluded;
	}
	public int getTmpNSelected() {
		return tmpNSelected;
	}
	public int[] getTmpSelectedSnpIds() {
		return tmpSelectedSnpIds;
	}
	/**
	 * Writes one line to stderr with the bin id, its SNP list and its population name.
	 */
	public void warning(String msg)
	{
		System.err.println("SnpsTooClose::WARNING :"+msg+": Bin "+getId()+ 
				",  with snps {"+getSnpString()+"} in Pop " +
				Population.getPopById(getPopid()).getName());
	}
	/**
	 * Joins name[dbsnp id](pos=position) for each SNP with ';', for example
	 * "snpA[1](pos=100);snpB[2](pos=250)".
	 */
	public String getSnpString()
	{
		if (snps==null) {
			return "";
		}
		StringBuffer snpString = new StringBuffer();
		for (int l=0;l<snps.length;l++) 
		{
			Snp s = snps[l];
			if (s==null) {
				continue;
			}
			snpString.append(";");
			snpString.append(s.getSnpName());
			snpString.append("[");
			snpString.append(s.getDbsnpid());
			snpString.append("]");
			snpString.append("(pos=");
			snpString.append(s.getPosition());
			snpString.append(")");
		}
		// Each entry is written with a leading ';', so the first character is dropped.
		if (snpString.length()>0) {
			return snpString.substring(1);
		}
		else {
			return "";
		}
	}
	/**
	 * Reports and ends the JVM with status -1; it never returns.
	 */
	public void error(String msg)
	{
		System.err.println("SnpsTooClose::Error :"+msg+": Bin "+getId()+ 
				" in Pop " +
				Population.getPopById(getPopid()).getName());
		System.out.flush();
		System.err.flush();
		System.exit(-1);
	}
	/**
	 * Returns an index into getMaxScoringSnps, not a SNP id, or -1; obligate SNPs are tried first,
	 * then the others, skipping excluded, trial-selected and any SNP whose position, as a decimal
	 * string, is a key of the map. cacheMaxScore must have run.
	 */
	public int findBestUnpickedSnpOutsideDangerZone(
			HashMap<String, Snp> snpsInDangerZoneByPos) {
		Snp[] bestsnps = getMaxScoringSnps();
		int chosenSID=-1;
		if (bestsnps==null || bestsnps.length==0) {
			return -1;
		}
		// obligate snps first
		for(int i=0;i<bestsnps.length;i++) {
			// Index order is score order, so the first acceptable obligate wins.
			Snp s = bestsnps[i];
			if (s==null) {
				continue;
			}
			if (s.isObligate() && !s.isExcluded()) {
				int sspos = s.getPosition();
				if (snpsInDangerZoneByPos!=null && snpsInDangerZoneByPos.containsKey(Integer.toString(sspos))) {
					continue;
				}
				if (s.isExcluded()) {
					continue;
				}
				if (s.isTmpSelected()) {
					continue;
				}
				chosenSID=i;
				break;
			}
		}
		if (chosenSID>=0) {
			return chosenSID;
		}
		// Second pass over the same order for non-obligate SNPs.
		for(int i=0;i<bestsnps.length;i++) {
			Snp s = bestsnps[i];
			if (s==null) {
				continue;
			}
			if (!s.isObligate() && !s.isExcluded()) {
				int sspos = s.getPosition();
				if (snpsInDangerZoneByPos!=null && snpsInDangerZoneByPos.containsKey(Integer.toString(sspos)) ) {
					continue;
				}
				if (s.isExcluded()) {
					continue;
				}
				if (s.isTmpSelected()) {
					continue;
				}
				chosenSID=i;
				break;
			}
		}
		return chosenSID;
	}
	/**
	 * For example trial SNPs with failProb 0.2 and 0.5 give pf 0.1 and a result of 0.9; obligate
	 * SNPs count even when not trial-selected.
	 */
	public double getTmpProb() {
		// probability that at least one chosen tag SNP of this bin succeeds:
		// 1 minus the product of the failure probabilities
		if (snps==null) {
			return 0;
		}
		double pf=1.0;
		for(int i=0;i<snps.length;i++) {
			Snp s = snps[i];
			if (s==null) {
				continue;
			}
			// obligates but not genotyped should not be treated as fixed
			if (!s.isExcluded() && (s.isObligate() ||  s.isObligateButNotGenotyped() || s.isTmpSelected())) { 
				pf=pf*s.getFailProb();
			}
		}
		return 1.0-pf;
	}
	public double getProbForSnpsInThisBin(Snp[] snps_in_cluster) {
		if (snps==null) {
			return 0;
		}
		double pf=1.0;
		for(int i=0;i<snps.length;i++) {
			// The test below groups as ((obligate or obligate-not-genotyped) and not excluded) or
			// (fixed and selected); any other SNP counts only when its id is in snps_in_cluster as
			// a non-excluded entry.
			Snp s = snps[i];
			if (s==null) {
				continue;
			}
			// obligates but not genotyped should not be treated as fixed
			if ((s.isObligate() || s.isObligateButNotGenotyped()) && !s.isExcluded() || 
			    s.isFixed() && s.isSelected() ) {
				pf=pf*s.getFailProb();
			}
			else {
			    boolean selectIt=false;
				if (snps_in_cluster!=null) {
					for(int j=0;!selectIt && j<snps_in_cluster.length;j++) {
						Snp s2 = snps_in_cluster[j];
						if (s2!=null && s.getId()==s2.getId() && !s2.isExcluded()) {
							selectIt=true;
						}
					}
					if (selectIt) {
						pf=pf*s.getFailProb();
					}
				}
			}
		}
		return 1.0-pf;
	}
	/**
	 * Like getProb but only over SNPs already printed, which must also be selected, non-excluded
	 * obligate, or obligate-not-genotyped.
	 */
	public double getPrintProb() {
		// probability that at least one printed tag SNP of this bin succeeds:
		// 1 minus the product of the failure probabilities
		if (snps==null) {
			return 0;
		}
		double pf=1.0;
		for(int i=0;i<snps.length;i++) {
			Snp s = snps[i];
			if (s==null) {
				continue;
			}
			// obligates but not genotyped should not be treated as fixed
			if (s.isWasPrinted() && (s.isSelected() || (s.isObligate() && !s.isExcluded()) || s.isObligateButNotGenotyped())) // print selected
			{
				pf=pf*s.getFailProb();
			}
		}
		return 1.0-pf;
	}

	/**
	 * Counts printed SNPs that are not excluded and are selected, obligate or
	 * obligate-not-genotyped.
	 */
	public int countPrintSelectedSnps() {
		if (snps==null) {
			return 0;
		}
		int npsel=0;
		for(int i=0;i<snps.length;i++) {
			Snp s = snps[i];
			if (s==null) {
				continue;
			}
			// obligates but not genotyped should not be treated as fixed
			if (!s.isExcluded() && s.isWasPrinted() && (s.isSelected() || (s.isObligate()) || s.isObligateButNotGenotyped())) // print selected
			{
				npsel++;
			}
		}
		return npsel;
	}
	
	/**
	 * Committed success probability over selected, obligate and obligate-not-genotyped SNPs that
	 * are not excluded; an empty bin gives 0.
	 */
	public double getProb() {
		// probability that at least one selected tag SNP of this bin succeeds:
		// 1 minus the product of the failure probabilities
		if (snps==null) {
			return 0;
		}
		double pf=1.0;
		for(int i=0;i<snps.length;i++) {
			Snp s = snps[i];
			if (s==null) {
				continue;
			}
			// obligates but not genotyped should not be treated as fixed
			if (!s.isExcluded() && (s.isSelected() || (s.isObligate()) || s.isObligateButNotGenotyped()) )
			{
				pf=pf*s.getFailProb();
			}
		}
		return 1.0-pf;
	}
	/**
	 * The three score methods differ only in which probability they use.
	 */
	public double getBinTmpScore() {
		int n_in_bin=this.nSites;
		double p=this.getTmpProb();
		// Sites weighted riskFactor when untagged and 1 when tagged; for example 10 sites, p 0.9
		// and riskFactor 0.5 give 0.5*0.1*10 + 0.9*10 = 9.5.
		double bscore=SNPPicker.riskFactor*(1.0-p)*n_in_bin+p*n_in_bin;
		return bscore;
	}
	public double getBinPrintScore() {
		int n_in_bin=this.nSites;
		double p=this.getPrintProb();
		double bscore=SNPPicker.riskFactor*(1.0-p)*n_in_bin+p*n_in_bin;
		return bscore;
	}
	public double getBinScore() {
		int n_in_bin=this.nSites;
		double p=this.getProb();
		double bscore=SNPPicker.riskFactor*(1.0-p)*n_in_bin+p*n_in_bin;
		return bscore;
	}
	/**
	 * Sums getLocation_class over trial-selected SNPs; getSumFuncClass does the same over
	 * committed ones.
	 */
	public double getTmpSumFuncClass() {
		double sum=0;
		if (snps!=null) {
			for(int i=0;i<snps.length;i++) {
				Snp s = snps[i];
				if (s==null) {
					continue;
				}
				if (s.isTmpSelected()) {
					sum+=s.getLocation_class();
				}
			}
			return sum;
		}
		else {
			return sum;
		}
	}
	public double getSumFuncClass() {
		double sum=0;
		if (snps!=null) {
			for(int i=0;i<snps.length;i++) {
				Snp s = snps[i];
				if (s==null) {
					continue;
				}
				if (s.isSelected()) {
					sum+=s.getLocation_class();
				}
			}
			return sum;
		}
		else {
			return sum;
		}
		
	}
	public double getMaxScore() {
		return maxScore;
	}
	public int getStatus() {
		return status;
	}
	/**
	 * Every status change goes through here, which is where verbose runs log it.
	 */
	public void setStatus(int _status) {
		status = _status;
		if (SNPPicker.verbose) {
			System.out.println("Status="+_status+" for bin="+getName());
		}

	}
	/**
	 * Sets status from the committed state: full at NSB, full when no unexcluded SNP is left, full
	 * when minP is below 1 and reached, otherwise full only when getAvailableSnpIds finds no
	 * candidate.
	 */
	public void computeStatus()
	{
		if (nSelected>=NSB) {
			setStatus(1);
			return;
		}
		// Uses the nExcluded field, so excludeSnp or a reset must have kept it current.
		if (nSelected<(nsnps-nExcluded)) {
			if (SNPPicker.minP<1.0) {
				if (getProb()>=SNPPicker.minP) {
					// Bin is full enough
					setStatus(1); // full
				}
				else {
					int[] topick = getAvailableSnpIds(false);
					if (topick.length>0) {
						setStatus(0);
					}
					else {
						setStatus(1); // NOt possible to find a tagsnp return TRUE
					}
				}
			}
			else {
				int[] topick = getAvailableSnpIds(false);
				if (topick.length>0) {
					setStatus(0);
				}
				else {
					setStatus(1); // NOt possible to find a tagsnp return TRUE
				}
			}
		}
		else {
			setStatus(1);
		}
		return;
	}
	/**
	 * Trial-mode status, returned rather than stored, except that a trial set reaching NSB also
	 * sets the stored status to 1; the other tests use committed counts and probability but trial
	 * availability.
	 */
	public int getTmpStatus()
	{
		if (tmpNSelected>=NSB) {
			setStatus(1); // full
			return 1;
		}
		if (nSelected<(nsnps-nExcluded)) {
			if (SNPPicker.minP<1.0) {
				if (getProb()>=SNPPicker.minP) {
					// Bin is full enough
					return 1; // full
				}
				int[] topick = getAvailableSnpIds(true); // using tmp pick values
				if (topick.length>0) {
					return 0;
				}
				else {
					return 1; // NOt possible to find a tagsnp return TRUE
				}
			}
			else {
				int[] topick = getAvailableSnpIds(true); // using tmp pick values
				if (topick.length>0) {
					return 0;
				}
				else {
					return 1; // NOt possible to find a tagsnp return TRUE
				}
			}
		}
		else {
			return 1;
		}
	}
	public int[] getMaxCoverageSnpids() {
		return maxCoverageSnpids;
	}
	public void setMaxCoverageSnpids(int[] maxCoverageSnpids) {
		this.maxCoverageSnpids = maxCoverageSnpids;
	}
	/**
	 * Writes an empty-bin line for every live bin through the instance method below.
	 */
	public static void outEmpty(PrintStream outStream) {
		for(int i=0;i<binIndex.length;i++) {
			Bin b = (Bin)binIndex[i];
			if (b!=null) {
				b.outEmpty("",outStream);
			}
		}
	}
	/**
	 * Writes an empty line through Snp.outEmpty when the bin has no SNPs, or when none is selected
	 * or obligate and not excluded; in the second case gene, chromosome and position come from the
	 * last SNP scanned.
	 */
	public void outEmpty(String msg,PrintStream outStream) {
		if (snps==null || nsnps==0) {
			Snp.outEmpty(name,nSites,"","","",outStream);
			if (nSites==0) {
				System.err.println("ERROR:ERROR "+name+" has no sites or SNPs in it\n");
			}
		}
		else { 
			// Local counter shadowing the field; the loop stops at the first qualifying SNP.
			int nSelected=0;
			Snp sref=null;
			for(int i=0;i<snps.length;i++) {
				Snp s = snps[i];
				if (s==null) {
					continue;
				}
				sref=s;
				if (s.isSelected() || s.isObligate()) {
					if (!s.isExcluded()) {
						nSelected++;
						break;
					}
				}
			}
			// sref is the last non-null SNP seen, since the loop only breaks on a qualifying SNP.
			if (nSelected==0) {
				String chromosome="";
				String gene="";
				String position="";
				if (sref!=null) {
					gene=sref.getGene();
					chromosome=sref.getChromosome();
					position=Integer.toString(sref.getPosition());
				}
				Snp.outEmpty(name,nSites,gene,chromosome,position,outStream);
			}
		}
	}
	/**
	 * Never returns null; a null or empty gene gives "".
	 */
	public String getGene() {
		if (gene!=null && gene.length()>0) {
            return gene;
		}
		else {
			return "";
		}
	}
	public void setGene(String gene) {
		this.gene = gene;
	}
	public String getGeneId() {
		if (geneId!=null && geneId.length()>0) {
            return geneId;
		}
		else {
			return "";
		}
	}
	public void setGeneId(String geneid) {
		this.geneId = geneid;
	}
	
	
	public String getSource() {
		return source;
	}
	public void setSource(String source) {
		this.source = source;
	}
	public String getChromosome() {
		return chromosome;
	}
	public void setChromosome(String this_chromosome) {
		this.chromosome = this_chromosome;
	}

        /**
         * SNPs still needed to reach NSB in the chosen mode, capped by the number available; for
         * example NSB 3, one selected and one candidate gives 1, and no candidates gives 0.
         */
        public int getNRemainingToChoose(boolean tmpToo) {
            int nToChoose1 = 0;
            if (tmpToo) {
                nToChoose1 = getNSB()-getTmpNSelected();
            }
            else {
                nToChoose1 = getNSB()-getNSelected();
            }
            int[] ssids1 = null;
            // Nothing needed leaves the count as is, even when negative.
            if (nToChoose1> 0) {
                    ssids1 = getAvailableSnpIds(tmpToo);
                    if (ssids1==null || ssids1.length==0) {
                        nToChoose1=0;
                    }
                    else if (ssids1.length<nToChoose1) {
                        nToChoose1=ssids1.length; // @TODO: may need redundant snp pairs
                    }
            }
            return nToChoose1;
        }


	/**
	 * Picks the highest-scoring selectable SNPs one at a time into the committed set until status
	 * says full, the list runs out or, with pickOnlyOne, after one pick; caches and status are
	 * refreshed after each pick.
	 */
	public void pickBinByProb(boolean pickOnlyOne, boolean tmpToo) throws Exception{
		cacheMaxScore(tmpToo); // expensive
		cacheMaxCoverage(tmpToo); // expensive
		int _status=0; 
		if (tmpToo) {
			_status=getTmpStatus();
        }
        else {
			computeStatus();
			_status=getStatus();
        }

		int[] s = getMaxScoringSnpids();
		int i=0;
		// _status comes from the trial or committed status to match tmpToo.
		while(s!=null && _status==0)
		{
			if (s.length <= i) {
				break;
			}
			int t_sid = s[i];
			Snp snp = Snp.getSnpById(t_sid);
			if (snp==null) {
				i++;
				continue;
			}
			if (!snp.canISelect(tmpToo)) {
				i++;
				continue;
				// prob/coverage based tagsnp selection should not allow
				// infinite P snp to be selected.
			}
			// Always commits through selectSnpId and updates the Snp, even in trial mode.
			selectSnpId(t_sid,true,true);
			cacheMaxScore(tmpToo); // expensive
			cacheMaxCoverage(tmpToo); // expensive
			
			if (tmpToo) {
				_status=getTmpStatus();
	        }
	        else {
				computeStatus();
				_status=getStatus();
	        }
			if (pickOnlyOne) {
				break;
			}
			s=getMaxScoringSnpids();
		}
		computeStatus();
	}
	/**
	 * Trial-mode counterpart: SNPs go into the trial set through tmpSelectSnpId and the loop stops
	 * when getTmpStatus reports full.
	 */
	public void pickTmpBinByProb(boolean pickOnlyOne) throws Exception{
		boolean tmpToo=true;
		cacheMaxScore(tmpToo); // expensive
		cacheMaxCoverage(tmpToo); // expensive
		computeStatus();
		int[] sids = getMaxScoringSnpids();
		int i=0;
		// The index restarts at 0 after each pick because the refreshed list no longer holds the
		// picked SNP.
		while(sids!=null && sids.length>0 && getTmpStatus()==0 && i<sids.length)
		{
			int t_sid = sids[i];
			if (t_sid<=0) {
				i++;
				continue;
			}
			Snp s = Snp.getSnpById(t_sid);
			if (s==null) {
				i++;
				continue;
			}
			if (!s.canISelect(true)) {
				i++;
				continue;
				// prob/coverage based tagsnp selection should not allow
				// infinite P snp to be selected.
			}
			// The Snp's trial flag is updated too, so cacheMaxScore(true) skips it next round.
			tmpSelectSnpId(true, t_sid, true);
			cacheMaxScore(tmpToo); // expensive
			cacheMaxCoverage(tmpToo); // expensive
			computeStatus();
			if (pickOnlyOne) {
				break;
			}
			sids = getMaxScoringSnpids();
			i=0;
		}
	}
	/**
	 * Same loop as pickBinByProb but driven by the coverage order from cacheMaxCoverage.
	 */
	public void pickBinGreedy(boolean pickOnlyOne, boolean tmpToo) throws Exception{
		cacheMaxCoverage(tmpToo); // expensive
		computeStatus();
		if (SNPPicker.verbose) {
			System.out.println("SNPPicker:INFO: Picking bin "+getName());
			System.out.flush();
		}
		int[] ss = getMaxCoverageSnpids();
		if (SNPPicker.verbose) {
			System.out.println("SNPPicker:INFO: "+getName()+" started with "+((ss==null)?0:ss.length)+" max coverage SNPids");
			System.out.flush();
			System.out.println("SNPPicker:INFO: "+getName()+" start status="+getStatus());
			System.out.flush();
		}
		int i=0;
		// Trial or committed status decides the loop, according to tmpToo.
		while(ss!=null && ss.length>0 && i<ss.length && 
				((tmpToo && this.getTmpStatus()==0) || 
				 (!tmpToo && this.getStatus()==0 ) ) )
		{
			int t_sid = ss[i];
			if (t_sid<=0) {
				System.out.println("SNPPicker:INFO: "+getName()+" has snpid==0 max coverage SNP!");
				System.out.flush();
				i++; 
				continue;
			}
			Snp s = Snp.getSnpById(t_sid);
			if (s==null) {
				i++; 
				continue;
			}
			if (!s.canISelect(tmpToo)) {
				i++; 
				continue;
				// prob/coverage based tagsnp selection should not allow
				// infinite P snp to be selected.
			}
			if (SNPPicker.verbose) {
				System.out.println("SNPPicker:INFO: Bin "+getName()+" : greedy selected snp="+s.getSnpName());
				System.out.flush();
			}
			// Commits through selectSnpId; the coverage list is rebuilt and the index restarts at
			// 0.
			selectSnpId(t_sid,true,true);
			cacheMaxCoverage(tmpToo); // expensive
			computeStatus();
			if (pickOnlyOne) {
				break;
			}
			ss = getMaxCoverageSnpids();
			i=0;
			if (SNPPicker.verbose) {
				System.out.println("SNPPicker:INFO: "+getName()+" now has "+((ss==null)?0:ss.length)+" max coverage SNPids");
				System.out.flush();
				System.out.println("SNPPicker:INFO: "+getName()+" loop status="+getStatus());
				System.out.flush();
			}
		}
		computeStatus();
	}
	/**
	 * Clears every selection, cache and count in this bin and resets each of its SNPs; SNPs, edges
	 * and names stay.
	 */
	public void reset() {
		status=0;
		maxCoverageSnpids=new int[0];
		maxScoringSnpids=new int[0];		
		maxScoringSnps=new Snp[0];		
		maxScore=0.0;
		maxCoverageSnpids=new int[0];				
		nSelected=0;
		nExcluded=0;
		selectedSnpIds=new int[0];
		full=false;
		tmpNSelected=0;
		tmpSelectedSnpIds=new int[0];
	    hasBeenReset=false; 
	    bestNSelected=0;
	    bestSelectedSnpIds=null;
	    bestWasTransfered=false;

	    Snp[] ss = this.snps;			
		if (ss!=null) {
			for(int ii=0;ii<ss.length;ii++) {
				Snp s = ss[ii];
				if (s!=null) {
					s.reset();
				}
			}
		}
	}
	/**
	 * Like reset but keeps each fixed SNP: fixed selected SNPs are re-added to the committed list
	 * and fixed excluded ones to nExcluded, while the best set is kept.
	 */
	public void resetExceptBestAndFixed() {
		status=0;
		maxCoverageSnpids=new int[0];
		maxScoringSnpids=new int[0];		
		maxScoringSnps=new Snp[0];		
		maxScore=0.0;
		maxCoverageSnpids=new int[0];				
		nSelected=0;
		nExcluded=0;
		selectedSnpIds=new int[0]; // will only contain the fixed selected snps
		full=false;
		tmpNSelected=0;
		tmpSelectedSnpIds=new int[0];
	    hasBeenReset=false;
	    Snp[] ss = this.snps;			
		if (ss!=null) {
			for(int ii=0;ii<ss.length;ii++) {
				Snp s = ss[ii];
				if (s!=null) {
					// Non-fixed SNPs keep only their best state on the Snp side.
					if (!s.isFixed()) {
						s.resetExceptBest();
					}
					else {
						// fixed snps keep their selected/excluded state in the bin counts
						if (s.isSelected()) {
							nSelected++;
							if (selectedSnpIds.length<nSelected) {
								int[] newsel = new int[nSelected+5];
								for(int i=0;i<selectedSnpIds.length;i++) {
									newsel[i]=selectedSnpIds[i];
								}
								selectedSnpIds=newsel;
							}
							selectedSnpIds[nSelected-1]=s.getId();
						}
						else if (s.isExcluded()){
							nExcluded++;
						}					}
				}
			}
		}
	}
	/**
	 * reset on every live bin in the index.
	 */
	public static void resetAll() {
		for(int i=0;i<binIndex.length;i++) {
			Bin b = (Bin)binIndex[i];
			if (b!=null) {
				b.reset();
			}
		}
	}
	public static void resetBins(Bin[] binslist) {
		if (binslist!=null) {
			for(int i=0;i<binslist.length;i++) {
				Bin b = binslist[i];
				if (b!=null) {
					b.reset();
				}
			}
		}
	}
	public static void resetBinsExceptBestAndFixed(Bin[] binslist) {
		if (binslist!=null) {
			for(int i=0;i<binslist.length;i++) {
				Bin b = binslist[i];
				if (b!=null) {
					b.resetExceptBestAndFixed();
				}
			}
		}
	}
	/**
	 * Array of length nbins holding live bins with SNPs, packed from the front; deleted or empty
	 * bins leave trailing nulls, so callers must skip null entries.
	 */
	public static Bin[] getAllBins() {
		Bin[] allbins = new Bin[nbins];
		int ib=0;
		for(int i=0;i<binIndex.length;i++) {
			Bin b = (Bin)binIndex[i];
			// Bins whose SNP array was dropped are left out.
			if (b!=null && b.snps!=null) {
				allbins[ib++]=b;
			}
		}
		return allbins;
	}
	/**
	 * Writes a tab-separated table of binid, name, gene, chromosome, selected count, SNP count and
	 * probability; if the file cannot be opened, the error is printed and nothing is written.
	 */
	public static void dumpBinProbFile(String file)
	{
		PrintStream bpf=null;
		try {
			bpf = new PrintStream(new BufferedOutputStream(new FileOutputStream(file))); 
		}
		catch (Exception e) {
			System.err.println(e.getMessage());
			System.err.flush();
			return;
		}
		// The header ends in "\n" and println adds another, so a blank line follows it.
		bpf.println("binid\tbinname\tgene\tchromosome\tnselected\tntags\tbinprob\n");
		for(int i=0;i<binIndex.length;i++) {
			Bin b = (Bin)binIndex[i];
			if (b!=null && b.snps!=null) {
				// Bins of the population named "obligate" are left out; every listed bin must have
				// a known population.
				if (!Population.getPopById(b.getPopid()).getName().equals("obligate")) {
					bpf.println(b.binid+"\t"+
								b.getName()+"\t"+
								b.getGene()+"\t"+
								b.chromosome+"\t"+
								b.getNSelected()+"\t"+
								b.getNsnps()+"\t"+
								b.getProb());
				}
			}
		}
		bpf.close();
	}
	
}

package edu.fenmeno.genotype;

import java.util.Comparator;

/**
 * Class used for ordering SNPs on a priority based on how many ungenotyped
 * locations they cover, and with what probability. Excluded SNPs are sorted
 * last and obligate SNPs first. Given two SNPs, one will be considered to be
 * of "higher" priority than the other if it covers more bins. When this value
 * is identical and one SNP covers every bin the other covers, that SNP is
 * higher. Otherwise the one with the higher success probability is considered
 * higher. If the probabilities are identical, the location class relative
 * importance is used as the next tie breaker. If that is identical, the next
 * value checked is the SNP score. If that's identical, then sort by SNPid
 * (unique). Small SNP IDs are sorted first.
 * 
 */
public class SnpCoverageComparator implements Comparator<Snp> {

	/**
	 * Negative means s1 comes first, i.e. has higher priority; nulls sort last.
	 */
	public int compare(Snp s1, Snp s2) {
		
		if( s1==s2) return 0;
		if ( s1==null )
			return 1;
		if ( s2==null )
			return -1;
		
		boolean s1oblig = s1.isObligate() || s1.isObligateButNotGenotyped();
		boolean s2oblig = s2.isObligate() || s2.isObligateButNotGenotyped();
		if (s1.isExcluded() && !s2.isExcluded()) {
			return 1;
		}
		else if (s2.isExcluded() && !s1.isExcluded()) {
			return -1;
		}
		if (s1oblig && !s2oblig) {
			return -1;
		}
		if (s2oblig && !s1oblig) {
			return 1;
		}
		if (s1oblig && s2oblig) {
			if (!(s1.isExcluded() ) && (s2.isExcluded() ) ) {
				return 1;
			}
			if (!(s2.isExcluded() ) && (s1.isExcluded() ) ) {
				return -1;
			}
		}		

		int nbin1 = s1.getNbins();
		int nbin2 = s2.getNbins();
		if( nbin1>nbin2 ){
			return -1;
		}
		if( nbin1<nbin2 ){
			return 1;
		}
		
		// same number of bins
		int[] bins1 = s1.getBins();
		int[] bins2 = s2.getBins();
		boolean samePattern = true;
		boolean s1alwaysGT = true;
		boolean s2alwaysGT = true;
		// Arrays are compared up to bins1.length. A flag is cleared when that SNP has 0 in a bin
		// the other covers, so a flag left true means it covers every bin the other does.
		if( (bins1!=null)&&(bins2!=null)){
			for(int i=0;i<bins1.length;i++){
				if( bins1[i]!=bins2[i]){
					samePattern = false;
					if( bins1[i]==0 ){
						s1alwaysGT = false;
					}
					else if( bins2[i]==0){
						s2alwaysGT = false;
					}
				}
			}
		}
		else{
			if( bins1!=bins2){
				// If only one array is null, that SNP sorts after; two nulls count as the same
				// pattern.
				return (bins1==null) ? 1 : -1;
			}
			samePattern = true;
		}
		if( !samePattern && (s1alwaysGT || s2alwaysGT) ){
			if( s1alwaysGT ) return -1; // only s1 "dominates"
			if( s2alwaysGT ) return 1;
		}
		double p1 = s1.getSuccessProb();
		double p2 = s2.getSuccessProb();
		// Exact equality; probabilities differing in the last bit go straight to the comparison
		// below.
		if (p1 == p2) {
			double fac1 = SnpScorer.getLocationClassScore(s1.getLocation());
			double fac2 = SnpScorer.getLocationClassScore(s2.getLocation());
			if (fac1 > fac2)
				return -1;
			if (fac1 < fac2)
				return 1;
			double sco1 = s1.getScore();
			double sco2 = s2.getScore();
			if (sco1 > sco2)
				return -1;
			if (sco1 < sco2)
				return 1;
			if (s1.getId() < s2.getId())
				return -1;
			if (s1.getId() > s2.getId())
				return 1;
			return 0;
		}
		if (p1 > p2)
			return -1;
		return 1;
	}

}

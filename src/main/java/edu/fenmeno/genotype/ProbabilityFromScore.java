/*
 * Turns a numeric SNP score and a validation class into a probability of failure, and combines
 * such probabilities, using tables held in static fields shared by the whole program. A score is
 * binned into a score class by the parallel ruleLower, ruleUpper and scoreClass arrays, then the
 * key P(F|scoreClass,validationClass) is looked up in probs. The tables start with built-in values
 * and can be replaced wholesale by parseParameters, readClassMappings or the setters. Getters hand
 * back the live arrays and maps, so changes made through them alter every later lookup.
 */
package edu.fenmeno.genotype;

import java.io.BufferedReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

public class ProbabilityFromScore {

	private static double risk_aversion = 1.0;
	/**
	 * validateValidationClass matches these ignoring case, while probability keys must match
	 * exactly.
	 */
	private static String[] validationClass = {"1","2","3","4","5"};
	/**
	 * Parallel to ruleLower and ruleUpper by index: a score in [ruleLower[i], ruleUpper[i]) gets
	 * scoreClass[i]. The last upper bound, 1.11, lets a score of exactly 1.0 fall in the top
	 * class.
	 */
	private static String[] scoreClass = {"0", "0.25", "0.5", "0.75", "1"};
	private static double[] ruleLower = {0.0, 0.2, 0.4, 0.6, 0.8};
	private static double[] ruleUpper = {0.2, 0.4, 0.6, 0.8, 1.11};
	
	private static HashMap<String,Double> probs = new HashMap<String,Double>();
	static {
		probs.put("P(F|0,5)", new Double(0.63));
		probs.put("P(F|0,4)", new Double(0.63));
		probs.put("P(F|0,3)", new Double(0.63));
		probs.put("P(F|0,2)", new Double(0.537567567567567600));
		probs.put("P(F|0,1)", new Double(0.702972972972973));
		probs.put("P(F|0.25,5)", new Double(0.506470588235294100));
		probs.put("P(F|0.25,4)", new Double(0.506470588235294100));
		probs.put("P(F|0.25,3)", new Double(0.506470588235294100));
		probs.put("P(F|0.25,2)", new Double(0.432162162162162200));
		probs.put("P(F|0.25,1)", new Double(0.565135135135135100));
		probs.put("P(F|0.5,5)", new Double(0.494117647058823660));
		probs.put("P(F|0.5,4)", new Double(0.494117647058823660));
		probs.put("P(F|0.5,3)", new Double(0.494117647058823660));
		probs.put("P(F|0.5,2)", new Double(0.421621621621621650));
		probs.put("P(F|0.5,1)", new Double(0.551351351351351400));
		probs.put("P(F|0.75,5)", new Double(0.296470588235294100));
		probs.put("P(F|0.75,4)", new Double(0.296470588235294100));
		probs.put("P(F|0.75,3)", new Double(0.296470588235294100));
		probs.put("P(F|0.75,2)", new Double(0.252972972972972940));
		probs.put("P(F|0.75,1)", new Double(0.330810810810810800));
		probs.put("P(F|1,5)", new Double(0.028378378378378387));
		probs.put("P(F|1,4)", new Double(0.028378378378378387));
		probs.put("P(F|1,3)", new Double(0.028378378378378387));
		probs.put("P(F|1,2)", new Double(0.052702702702702706));
		probs.put("P(F|1,1)", new Double(0.068918918918918920));
		// Keys with an empty score class serve the case where scoreClassFromScore finds no class,
		// such as a negative score, and give failure probability 0.
		probs.put("P(F|,5)", new Double(0));
		probs.put("P(F|,4)", new Double(0));
		probs.put("P(F|,3)", new Double(0));
		probs.put("P(F|,2)", new Double(0));
		probs.put("P(F|,1)", new Double(0));
		
	}
	/**
	 * Exposed through accessors; nothing in this class checks locationClass values against them.
	 */
	private static int locationClassMax = 15;
	private static int locationClassMin = -5;
	
	
	/**
	 * Integer importance per location label, from 15 down to -5 by default; readClassMappings
	 * replaces the whole map.
	 */
	private static HashMap<String, Integer> locationClass = new HashMap<String, Integer>();
	
	static {
		locationClass.put("nonsyn-linked", new Integer(15));
		locationClass.put("nonsyn-intolerant", new Integer(10));
		locationClass.put("nonsyn-probablydamaging", new Integer(10));
		locationClass.put("nonsyn-possiblydamaging", new Integer(10));
		locationClass.put("coding-nonsyn", new Integer(10));
		locationClass.put("nonsyn-tolerant", new Integer(8));
        locationClass.put("nonsyn-benign", new Integer(8));
        locationClass.put("nonsyn", new Integer(8));
        locationClass.put("splice", new Integer(8));
        locationClass.put("factor", new Integer(5));
        locationClass.put("polyasignal", new Integer(5));
        locationClass.put("initiation", new Integer(5));
        locationClass.put("genomicconserved", new Integer(5));
        locationClass.put("coding-unknown", new Integer(4));
        locationClass.put("3utr", new Integer(4));
        locationClass.put("5utr", new Integer(3));
        locationClass.put("utr", new Integer(3));
        locationClass.put("flanking_3utr", new Integer(2));
        locationClass.put("flanking_5utr", new Integer(2));
        locationClass.put("flanking", new Integer(2));
        locationClass.put("coding-synon", new Integer(2));
        locationClass.put("synon", new Integer(2));
        locationClass.put("intron", new Integer(1));
        locationClass.put("unspecified", new Integer(0));
        locationClass.put("unknown", new Integer(0));
        
        locationClass.put("repeat", new Integer(-1));
        locationClass.put("microsat", new Integer(-1));
        locationClass.put("lowcomplexity", new Integer(-1));
        locationClass.put("indel", new Integer(-5));
        locationClass.put("msnp", new Integer(-5));
	}
	
	/**
	 * Parses through Float, so the score loses double precision, and an unparsable string counts
	 * as 0.0. The first bin holding the score wins. Failing that, a score at or above the top
	 * upper bound gets the last class, a score past some lower bound gets the bin with the nearest
	 * lower bound below it, and any other score gets the empty class.
	 */
	private static String scoreClassFromScore(String score){
		double f = 0.0;
		
		try{
			f = Float.parseFloat(score);
		}
		catch(Exception e){
			f = 0.0;
		}
		int indx = 0;
		int closest = -1;
		double dist = Float.MAX_VALUE;
		boolean foundClass = false;
		for( int i=0;i<ruleLower.length;i++){
			// With the defaults, 0.5 lands in bin 2 and gives "0.5"; 1.5 fails every bin and,
			// being at least 1.11, gives "1"; -0.1 is below every lower bound and gives "".
			if( (f>=ruleLower[i])&&(f<ruleUpper[i])){
				indx = i;
				foundClass = true;
				break;
			}
			else{
				// Only bins whose lower bound is at or below the score compete, which matters when
				// custom bounds leave gaps: with lower {0, 0.5} and upper {0.3, 1}, a score of 0.4
				// takes class 0.
				double d = f-ruleLower[i];
				if( (d>=0)&&(d<dist) ){
					dist = d;
					closest = i;
				}
			}
		}
		if( !foundClass ){
			if( f>=ruleUpper[ruleUpper.length-1] ){
				// scoreClass is indexed by rule position, so the three arrays must stay the same
				// length.
				return scoreClass[ruleUpper.length-1];
			}
			else{
				if( closest>=0 ){
					return scoreClass[closest];
				}
				else{
					return "";
				}
			}
		}
		
		return scoreClass[indx];
	}
	
	public static boolean validateValidationClass(String classId){
		for( int i=0;i<validationClass.length;i++){
			if( validationClass[i].equalsIgnoreCase(classId) ) return true;
		}
		return false;
	}
	
	/**
	 * All given events must fail together, so the result is their product, clamped to [0, 1]:
	 * {0.5, 0.2} gives 0.1. An empty array gives 1.0.
	 */
	public static double combineFailProb(double[] failProbs){
		double fp = 1.0;
		
		if( failProbs.length==0) return fp;
		for(int i=0;i<failProbs.length;i++){
			fp *= failProbs[i];
		}
		if( fp>1.0) fp = 1.0;
		else if( fp<0) fp = 0.0;
		return fp;
	}
	
	/**
	 * Success if any one succeeds: 1 minus the product of the (1 - p) terms, so {0.5, 0.5} gives
	 * 0.75. An empty array gives 0.0, and a p above 1 contributes a factor of 1, leaving the
	 * result unchanged.
	 */
	public static double combineSuccessProb(double[] succProbs){
		double fp = 1.0;
		
		if( succProbs.length==0) return 0.0;
		for(int i=0;i<succProbs.length;i++){
			double f = (1-succProbs[i]);
			if( succProbs[i]>1.0) f = 1.0;
			else if( f<0.0) f = 0.0;
			fp *= f;
			
		}
		if( fp>1.0) fp = 1.0;
		else if( fp<0) fp = 0.0;
		return 1.0-fp;
	}
	
	public static double getFailProb(double score, String validationClass){
		String scoreClass = ProbabilityFromScore.scoreClassFromScore(Double.toString(score));
		// The bad-score marker overrides the tables and means certain failure; the class computed
		// above is then unused.
		if( score==SNPPicker.badscore_double) return 1.0;
		return getFailProb(scoreClass,validationClass);
	}
	
	/**
	 * Builds the key from the two labels as given, so "0.25" and "2" read P(F|0.25,2). A pair
	 * missing from the table, including a validation class in another case, logs a warning and
	 * falls back to SNPPicker.DEFAULT_FAIL_PROB.
	 */
	public static double getFailProb(String scoreClass, String validationClass){
		StringBuffer key = new StringBuffer("P(F|");
		key.append(scoreClass);
		key.append(",");
		key.append(validationClass);
		key.append(")");
		if( probs.containsKey(key.toString()) ){
			Double f = probs.get(key.toString());
			return f.doubleValue();
		}
        else{
			System.err.println("SNPPicker:WARNING: Could not compute Probability from score "+scoreClass+", and class "+validationClass);
			return SNPPicker.DEFAULT_FAIL_PROB;
        }
	}
	
	/**
	 * Reads one tagged block up to </PROBABILITIES> or end of input. All whitespace is removed, so
	 * values cannot contain spaces, and lines of one character or fewer are skipped. An opening
	 * tag selects a section and any line holding "</" closes it. Text after a tag on the same line
	 * is dropped, so values go on the following lines. Within an array section each line replaces
	 * the whole array, so only the last line counts. A malformed number throws
	 * NumberFormatException.
	 */
	public static void parseParameters(BufferedReader in) throws Exception {
		String line;
		int vartype = 0;
		// The probability table is emptied before reading, whereas the arrays keep their old
		// values when their section is absent. A block without <PROBS> therefore sends every table
		// lookup to the default fail probability.
		probs.clear();
		while ((line = in.readLine()) != null) {
			line = line.trim();
			line = line.replaceAll("[ \\t\\n\\r]+","");
			if( line.length()<=1 ) continue;
			if( line.indexOf("</PROBABILITIES>")>=0) break;
			int i = 0;
			if( (i=line.indexOf("<VALIDATIONCLASS>"))>=0){
				vartype = 1;
				line = line.substring(i+"<VALIDATIONCLASS>".length());
				continue;
			}
			if( (i=line.indexOf("<SCORECLASS>"))>=0){
				vartype = 2;
				line = line.substring(i+"<SCORECLASS>".length());
				continue;
			}
			if( (i=line.indexOf("<RULELOWER>"))>=0){
				vartype = 3;
				line = line.substring(i+"<RULELOWER>".length());
				continue;
			}
			if( (i=line.indexOf("<RULEUPPER>"))>=0){
				vartype = 4;
				line = line.substring(i+"<RULEUPPER>".length());
				continue;
			}
			if( (i=line.indexOf("<PROBS>"))>=0){
				vartype = 5;
				line = line.substring(i+"<PROBS>".length());
				continue;
			}
			if( (i=line.indexOf("</"))>=0){
				vartype = 0;
				continue;
			}
			if( vartype==1 ){
				// validation class
				validationClass = Utils.split(line, ',');
				continue;
			}
			if( vartype==2 ){
				// score class
				scoreClass = Utils.split(line, ',');
				continue;
			}
			if( vartype==3 ){
				// rule lower
				String[] ruleLStr = Utils.split(line, ',');
				ruleLower = new double[ruleLStr.length];
				for( int k=0;k<ruleLStr.length;k++){
					ruleLower[k] = Double.parseDouble(ruleLStr[k]);
				}
				continue;
			}
			if( vartype==4 ){
				String[] ruleUStr = Utils.split(line, ',');
				ruleUpper = new double[ruleUStr.length];
				for( int k=0;k<ruleUStr.length;k++){
					ruleUpper[k] = Double.parseDouble(ruleUStr[k]);
				}
				continue;
			}
			if( vartype==5 ){
				// probs
				// Each line adds one entry: the key, which holds a comma itself, up to the last
				// comma, and the number after it.
				int lastComma = line.lastIndexOf(',');
				probs.put(line.substring(0, lastComma), new Double(line.substring(lastComma+1))) ;
				continue;
			}
		}
	}

	public static double getRisk_aversion() {
		return risk_aversion;
	}

	public static void setRisk_aversion(double risk_aversion) {
		ProbabilityFromScore.risk_aversion = risk_aversion;
	}

	public static double[] getRuleLower() {
		return ruleLower;
	}

	public static void setRuleLower(double[] ruleLower) {
		ProbabilityFromScore.ruleLower = ruleLower;
	}

	public static double[] getRuleUpper() {
		return ruleUpper;
	}

	public static void setRuleUpper(double[] ruleUpper) {
		ProbabilityFromScore.ruleUpper = ruleUpper;
	}

	public static String[] getScoreClass() {
		return scoreClass;
	}

	public static void setScoreClass(String[] scoreClass) {
		ProbabilityFromScore.scoreClass = scoreClass;
	}

	public static String[] getValidationClass() {
		return validationClass;
	}
	
	public static int getLocationClassMax(){
		return locationClassMax;
	}
	
	public static void setLocationClassMax(int max){
		locationClassMax = max;
	}
	
	public static int getLocationClassMin(){
		return locationClassMin;
	}
	
	public static HashMap<String,Integer> getLocationClass(){
		return locationClass;
	}
	
	public static void setLocationClassMin(int min){
		locationClassMin = min;
	}

	public static HashMap<String, Double> getProbs() {
		return probs;
	}

	public static void setProbs(HashMap<String, Double> probs) {
		ProbabilityFromScore.probs = probs;
	}
	
	public static void setLocationClass(HashMap<String,Integer> lc){
		locationClass = lc;
	}
	
	/**
     * Read in the mappings for converting location class labels into location scores.
     * All non-ldSelect properties replace the current location class mappings.
     * For ldSelectKeys, retain the mapping and keys, but don't process the numerical value.
     * @param props
     * @param ldselectKeys
     * @return the mappings for the ldSelect keys
     * @throws Exception if a location score is not an integer
     */
    public static HashMap<String,String> readClassMappings(Properties props, Set<String> ldselectKeys) throws Exception {
        
        Set<Object> propKeys = props.keySet();
        HashMap<String,String> ldSelectMappings = new HashMap<String,String>();
        HashMap<String, Integer> newClassMappings = new HashMap<String, Integer>();
        Iterator<Object> it = propKeys.iterator();
        while (it.hasNext()) {
            String key = (String)it.next();
            String val = props.getProperty(key);
            // Keys named in ldselectKeys are passed back as raw strings; every other key must
            // parse as an int.
            if( ldselectKeys.contains(key)){
                ldSelectMappings.put(key, val);
            }
            else{
                try{
                    int score = Integer.parseInt(val);                
                    newClassMappings.put(key, score);
                }
                catch(Exception e){
                    System.err.println("Invalid Int format "+val+" in property file for functional Class Mappings"); System.err.flush();
                    throw new Exception("SNPPicker::edu.fenmeno.genotype.ProbabilityFromScore.readClassMappings: Invalid Float format "+val+" in property file for functional Class Mappings");
                }                    
            }
        }
        // The new map is installed only after every key has parsed, so a bad value leaves the
        // previous mappings in place.
        setLocationClass(newClassMappings);
        return ldSelectMappings;
	}

}

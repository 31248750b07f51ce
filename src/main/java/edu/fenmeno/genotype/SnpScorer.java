package edu.fenmeno.genotype;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

/***
 * 
 * Score a SNP to derive a relative weightiness/desirability for selection
 * 
 */
public class SnpScorer 
{

	// score each classification of SNP 
	private static HashMap<String,Float> classMappings = new HashMap<String,Float>();
	
	/**
	 * One shared mapping for the whole program. It is replaced wholesale by setClassMapping or
	 * readClassMappings.
	 */
	static
	{
		classMappings.put("nonsyn-linked", new Float(15.0));
		classMappings.put("nonsyn-intolerant",new Float(10.0));
		classMappings.put("nonsyn-probablydamaging",new Float(10.0));
		classMappings.put("nonsyn-possiblydamaging",new Float(10.0));
		classMappings.put("coding-nonsyn",new Float(10.0));
		classMappings.put("nonsyn",new Float(10.0));
		classMappings.put("nonsyn-tolerant",new Float(8.0));
		classMappings.put("nonsyn-benign",new Float(8.0));
		classMappings.put("splice",new Float(8.0));
		classMappings.put("factor",new Float(5.0));
		classMappings.put("polyasignal",new Float(5.0));
		classMappings.put("initiation",new Float(5.0));
		classMappings.put("genomicconserved",new Float(5.0));
		classMappings.put("coding", new Float(4.0));
		classMappings.put("coding-unknown", new Float(4.0));
		classMappings.put("3utr", new Float(4.0));
		classMappings.put("5utr", new Float(3.0));
		classMappings.put("utr", new Float(3.0));
		classMappings.put("flanking_3utr", new Float(2.0));
		classMappings.put("flanking_5utr", new Float(2.0));
		classMappings.put("flanking", new Float(2.0));
		classMappings.put("coding-synon", new Float(2.0));
		classMappings.put("synon", new Float(2.0));
		classMappings.put("intron", new Float(1.0));
		classMappings.put("unknown", new Float(0));
		classMappings.put("repeat", new Float(-1));
		classMappings.put("microsat", new Float(-1));
		classMappings.put("lowcomplexity", new Float(-1));
		classMappings.put("indel", new Float(-5));
		classMappings.put("msnp", new Float(-5));
	}
	
	/** Return a hashmap mapping SNP functional classes to an arbitraty score
	 * 
	 * @return
	 */
	public static HashMap getClassMapping()
	{
		return classMappings;
	}
	
	/**
	 * Set the classes and scores for various functional categories of SNP
	 *
	 * @param map
	 */
	public static void setClassMapping(HashMap map)
	{
		classMappings = map;
	}
	
	/**
	 * Score = 1 + cm*(1/rsquare - 1)/10. Example: cm 10 and rsquare 0.5 give 1 + 10*(2-1)/10 =
	 * 2.0. At rsquare 1 every class scores 1.0. A negative class score drops the result below 1
	 * when rsquare < 1.
	 */
	public static double scoreSnp(Snp s, double rsquare)
	{
		double cm = getLocationClassScore(s.getLocation());
		double f = 1.0 + (cm * ((1/rsquare) -1))/10;
		return f;
	}
	

	/**
	 * Get the score for a functional class of SNP
	 * 
	 * @param tlocationClass
	 * @return
	 */
	public static double getLocationClassScore(String tlocationClass)
	{
		// Lookup lowercases the class, so stored keys only match if they are lowercase. A null or
		// unlisted class scores 0.0, the same as "unknown".
		String  locClass = tlocationClass;
		
		// this method is case insensitive, so convert to lowercase if necessary
		if(tlocationClass != null)
		{
			locClass = locClass.toLowerCase();
		}
		// get the value set for this class in the properties file
		Float f = null;
		if (classMappings.containsKey(locClass))
		{
			f = classMappings.get(locClass);
		}

		if(f != null)
		{
			return f.doubleValue();
		}
		return 0.0;
	}

	
	/**
	 * Read the class mappings from properties file
	 * 
	 * @param props
	 * @param ldselectKeys
	 * @return
	 * @throws Exception
	 */
	public static HashMap<String,String> readClassMappings(Properties props, Set<String> ldselectKeys) throws Exception
	{
		// process the list of classes and their associated scores  NOTE: PROPERTIES FILE KEY NAMES MUST BE LOWERCASE
		Set propKeys = props.keySet();

		// Keys named in ldselectKeys pass through as raw strings and are not scored. Every other
		// key must parse as a float.
		HashMap<String,String> ldSelectMappings = new HashMap<String,String>();   // settings for the LDSelect program if called
		HashMap<String,Float> newClassMappings = new HashMap<String,Float>(); 

		Iterator it = propKeys.iterator();
		while(it.hasNext())
		{
			String key = (String) it.next();
			String val = props.getProperty(key);
			if(ldselectKeys.contains(key))
			{
				ldSelectMappings.put(key, val);
			}
			else
			{
				try
				{
					newClassMappings.put(key, Float.parseFloat(val));
				}
				catch(Exception e)
				{
					System.err.println("Invalid Float format " + val + " in property file for functional Class Mappings");
					System.err.flush();
					throw new Exception("SNPPicker::edu.fenmeno.genotype.SnpScorer.readClassMappings: Invalid Float format " + val + " in property file for functional Class Mappings");
				}	
			}
		}
		// Reached only if every value parsed. A bad value throws before this point, so the
		// previous mapping stays in force.
		setClassMapping(newClassMappings);
		return ldSelectMappings;
	}

}

package edu.fenmeno.genotype;

import java.util.HashMap;

/**
 * Registry of gene name / gene id pairs, filled from the SNP file's gene and gene id columns.
 */
public class Gene
{
	private static HashMap<String, String> gene2id = new HashMap<String, String>();
	private static HashMap<String, String> id2gene = new HashMap<String, String>();

	public static void add(String gene, String geneid)
	{
		gene2id.put(gene, geneid);
		id2gene.put(geneid, gene);
	}

	public static boolean containsGene(String gene)
	{
		return gene2id.containsKey(gene);
	}

	/**
	 * Returns the gene id of a gene name.
	 */
	public static String getGene(String gene)
	{
		return gene2id.get(gene);
	}

	public static boolean containsGeneid(String geneid)
	{
		return id2gene.containsKey(geneid);
	}

	/**
	 * Returns the gene name of a gene id.
	 */
	public static String getGeneId(String geneid)
	{
		return id2gene.get(geneid);
	}
}

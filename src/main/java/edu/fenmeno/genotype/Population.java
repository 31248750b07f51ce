package edu.fenmeno.genotype;

import java.util.HashMap;

/**
 * A population of the bin files. Each new population takes the next id, starting at 1.
 */
public class Population
{
	private static int npops = 0;
	private static HashMap<Integer, Population> byId = new HashMap<Integer, Population>();
	private static HashMap<String, Population> byName = new HashMap<String, Population>();

	private int id;
	private String name;

	public Population()
	{
		npops++;
		id = npops;
		byId.put(id, this);
	}

	public int getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String popname)
	{
		name = popname;
		byName.put(popname, this);
	}

	/**
	 * null when no population has that id.
	 */
	public static Population getPopById(int popid)
	{
		return byId.get(popid);
	}

	/**
	 * null when no population has that name.
	 */
	public static Population getPopByName(String popname)
	{
		return byName.get(popname);
	}
}

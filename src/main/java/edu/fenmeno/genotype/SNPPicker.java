/*
 * Runs the whole pipeline from the command line. run parses arguments into static settings, loads
 * the probability and class files, reads the SNP file and then each bin file, and links bins
 * through shared SNPs with addSnpToBin. It then applies the -minSites, -obligate and -exclude
 * options, groups the bins into clusters and picks SNPs in each cluster by the chosen method. When
 * tooClose is above 0, it thins each cluster's picks before writing the three output files. The
 * public static fields are the shared run state that Cluster and Snp read, so they must be set
 * before clustering starts.
 */
package edu.fenmeno.genotype;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The main class: picks the tag SNPs to genotype from the LD bins of several populations. Holds
 * the run's settings.
 */
public class SNPPicker
{
	public static boolean verbose = false;
	/**
	 * Set from -chr; when that option is absent, readSnps fills it with the first row's
	 * chromosome.
	 */
	public static String chromosome = null;
	/** a bin whose probability of being covered reaches minP is full; 1.0 turns it off */
	public static double minP = 1.0;
	/** SNPs closer than this many bp cannot share an OPA; 0 turns it off */
	public static int tooClose = 0;
	/**
	 * Kept as given; callers read it through getNOPA, which clamps it.
	 */
	public static int nOPA = 1;
	public static double riskFactor = 0;
	/**
	 * When true, obligate() also selects obligate SNPs that have no design score.
	 */
	public static boolean obligateIncludeNGFileOverRule = false;
	/**
	 * Filled only from three-part -bins specs; the Gene registry is filled separately from the SNP
	 * file.
	 */
	public static HashMap<String, String> GENE2GENEID = new HashMap<String, String>();
	public static HashMap<String, String> GENEID2GENE = new HashMap<String, String>();
	/** the design score of a SNP that has none */
	public static final double badscore_double = -99.0;
	public static final double DEFAULT_FAIL_PROB = 0.5;

	/**
	 * At least one OPA, so that callers can loop up to it.
	 */
	public static int getNOPA()
	{
		// For example, an nOPA of 0 or -3 gives 1.
		return (nOPA > 0) ? nOPA : 1;
	}

	/**
	 * Puts the snp in the bin, with a BinEdge to each other bin that already holds it.
	 */
	public static void addSnpToBin(Bin b, Snp s)
	{
		// Runs before the snp joins b, and skips b's own id, so re-adding a snp to a bin that
		// already holds it makes no self-link.
		for (int obin : s.getBins()) {
			if (obin != b.getId()) {
				b.addBin(obin, s.getId());
			}
		}
		// Snp.addBin ignores an id it already has, so repeated calls leave one entry.
		b.addSnp(s);
		s.addBin(b.getId());
	}

	private static final String USAGE =
		"Usage: java -jar target/snppicker.jar -snps FILE -bins POP=FILE[,GENE,GENEID] [-bins ...] -out PREFIX\n"
		+ "  [-method greedy|prob|optimal] [-nsb N] [-minP P] [-tooClose BP] [-nOPA N] [-riskFactor R]\n"
		+ "  [-minSites N] [-chr CHR] [-obligate FILE] [-exclude FILE] [-obligateOverRule]\n"
		+ "  [-probabilities FILE] [-classes FILE] [-verbose]";

	/**
	 * These options consume the next argument; -bins may repeat, and for the others the last
	 * occurrence wins.
	 */
	private static final List<String> VALUE_OPTIONS = Arrays.asList("-snps", "-bins", "-out", "-method", "-nsb", "-minP",
		"-tooClose", "-nOPA", "-riskFactor", "-minSites", "-chr", "-obligate", "-exclude", "-probabilities", "-classes");

	public static void main(String[] args)
	{
		int status = run(args);
		// A zero status returns normally instead of calling System.exit.
		if (status != 0) {
			System.exit(status);
		}
	}

	/**
	 * Returns 1 so that callers can pass it straight back as the exit status.
	 */
	private static int usage(String msg)
	{
		System.err.println("SNPPicker:ERROR: " + msg);
		System.err.println(USAGE);
		return 1;
	}

	/**
	 * Runs the program on its command line and returns the exit status.
	 */
	public static int run(String[] args)
	{
		HashMap<String, String> opts = new HashMap<String, String>();
		ArrayList<String> binSpecs = new ArrayList<String>();
		boolean verboseOpt = false, overRule = false;
		// A value option given as the last argument has no value, falls to the else branch and is
		// reported.
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("-verbose")) {
				verboseOpt = true;
			}
			else if (args[i].equals("-obligateOverRule")) {
				overRule = true;
			}
			else if (VALUE_OPTIONS.contains(args[i]) && i + 1 < args.length) {
				if (args[i].equals("-bins")) {
					binSpecs.add(args[++i]);
				}
				else {
					opts.put(args[i], args[++i]);
				}
			}
			else {
				return usage("unknown option or missing value: " + args[i]);
			}
		}
		if (!opts.containsKey("-snps") || !opts.containsKey("-out") || binSpecs.isEmpty()) {
			return usage("-snps, -bins and -out are required");
		}
		String method = opts.containsKey("-method") ? opts.get("-method") : "optimal";
		if (!Arrays.asList("greedy", "prob", "optimal").contains(method)) {
			return usage("unknown method " + method);
		}
		// Only these two are checked with Utils.isAPosNumberGTZero; the other numbers are checked
		// by the NumberFormatException handler below.
		for (String o : new String[] { "-nsb", "-minSites" }) {
			if (opts.containsKey(o) && !Utils.isAPosNumberGTZero(opts.get(o))) {
				return usage(o + " needs a number above 0, not " + opts.get(o));
			}
		}
		for (String spec : binSpecs) {
			// The whole spec is split on commas, so "CEU=f" gives 1 part and "CEU=f,G,7" gives 3;
			// two parts, or '=' at index 0 or absent, are rejected.
			int n = Utils.split(spec, ',').length;
			if (spec.indexOf('=') <= 0 || (n != 1 && n != 3)) {
				return usage("-bins takes POP=FILE[,GENE,GENEID], not " + spec);
			}
		}
		try {
			minP = Double.parseDouble(opts.getOrDefault("-minP", "1.0"));
			tooClose = Integer.parseInt(opts.getOrDefault("-tooClose", "0"));
			nOPA = Integer.parseInt(opts.getOrDefault("-nOPA", "1"));
			riskFactor = Double.parseDouble(opts.getOrDefault("-riskFactor", "0"));
		}
		catch (NumberFormatException e) {
			return usage("not a number: " + e.getMessage());
		}
		verbose = verboseOpt;
		obligateIncludeNGFileOverRule = overRule;
		chromosome = opts.get("-chr");
		try {
			// Loaded before readSnps, which checks each row's validation class against
			// ProbabilityFromScore.
			if (opts.containsKey("-probabilities")) {
				BufferedReader in = new BufferedReader(new FileReader(opts.get("-probabilities")));
				ProbabilityFromScore.parseParameters(in);
				in.close();
			}
			if (opts.containsKey("-classes")) {
				Properties props = new Properties();
				FileReader in = new FileReader(opts.get("-classes"));
				props.load(in);
				in.close();
				ProbabilityFromScore.readClassMappings(props, new HashSet<String>());
				SnpScorer.readClassMappings(props, new HashSet<String>());
			}
			// SNPs come before bins so that bin tags find the annotated Snp objects; a tag not in
			// the SNP file gets a bare Snp with default chromosome and score.
			readSnps(opts.get("-snps"));
			int nsb = Integer.parseInt(opts.getOrDefault("-nsb", "1"));
			// File ids start at 1 and become part of each bin's name.
			for (int i = 0; i < binSpecs.size(); i++) {
				readBins(binSpecs.get(i), i + 1, nsb);
			}
			if (opts.containsKey("-minSites")) {
				Bin.deleteSmallBins(Integer.parseInt(opts.get("-minSites")));
			}
			if (opts.containsKey("-obligate")) {
				for (String name : readNames(opts.get("-obligate"))) {
					obligate(name);
				}
			}
			// Runs after -obligate, so a SNP named in both lists ends up excluded, and
			// writeOutputs then skips it.
			if (opts.containsKey("-exclude")) {
				for (String name : readNames(opts.get("-exclude"))) {
					Snp s = Snp.getSnpByName(name);
					if (s == null) {
						System.err.println("SNPPicker:WARNING: excluded SNP " + name + " is in no input file");
						continue;
					}
					s.setExcluded(true);
				}
			}
			Bin.buildMaxinums();
			Bin[] bins = Bin.getAllBins();
			Cluster[] clusters = Cluster.clusterForward(bins);
			for (Cluster c : clusters) {
				if (method.equals("greedy")) {
					c.pickBinsGreedy();
				}
				else if (method.equals("prob")) {
					c.pickBinsByProb();
				}
				else {
					c.findOptimal();
				}
				// This thinning runs after every method, but only when tooClose is above 0.
				if (tooClose > 0) {
					c.clusterDiscarded();
				}
			}
			int npicked = writeOutputs(opts.get("-out"));
			// Counts the non-null entries of getAllBins for the summary line.
			int nbins = 0;
			for (Bin b : bins) {
				if (b != null) {
					nbins++;
				}
			}
			System.out.println("SNPPicker:INFO: " + nbins + " bins, " + clusters.length + " clusters, " + npicked + " SNPs picked");
		}
		catch (Exception e) {
			System.err.println("SNPPicker:ERROR: " + e.getMessage());
			return 1;
		}
		return 0;
	}

	/**
	 * A tab-separated field of a row; empty or "-" means missing and gives "".
	 */
	private static String field(String[] f, int i)
	{
		// For example, asking for index 5 of a three-field row gives "", and a field holding "-"
		// also gives "".
		String v = (i < f.length) ? f[i].trim() : "";
		return v.equals("-") ? "" : v;
	}

	/**
	 * The SNP file: a header row, then snp chromosome position score validation class gene geneid
	 * dbsnp beads.
	 */
	private static void readSnps(String file) throws Exception
	{
		BufferedReader in = new BufferedReader(new FileReader(file));
		// The first line is the header and is discarded.
		String line = in.readLine();
		while ((line = in.readLine()) != null) {
			String[] f = Utils.split(line, '\t');
			String name = field(f, 0);
			if (name.length() == 0) {
				continue;
			}
			// A missing chromosome becomes "-99", the same value as Snp's default.
			String chr = field(f, 1).length() > 0 ? field(f, 1) : "-99";
			if (chromosome == null) {
				chromosome = chr;
			}
			String valClass = field(f, 4);
			if (!ProbabilityFromScore.validateValidationClass(valClass)) {
				System.err.println("SNPPicker:WARNING: SNP " + name + " has the unknown validation class '" + valClass + "', row skipped");
				continue;
			}
			// A name that repeats reuses its Snp, so the last row's annotation wins.
			Snp s = Snp.getSnpByName(name);
			if (s == null) {
				s = new Snp(name);
			}
			String pos = field(f, 2), score = field(f, 3), beads = field(f, 9);
			// A missing position gives 0, a missing score gives badscore_double (which makes an
			// obligate SNP not genotyped), and missing beads give 1; column 5 is stored as the
			// location and column 8 as the dbSNP id.
			s.setAnnotation(chr, pos.length() > 0 ? Integer.parseInt(pos) : 0, score.length() > 0 ? Double.parseDouble(score) : badscore_double,
				valClass, field(f, 5), field(f, 8), beads.length() > 0 ? Integer.parseInt(beads) : 1);
			s.setGene(field(f, 6));
			s.setGeneId(field(f, 7));
			// The pair is registered only when both the name and the id are present.
			if (s.getGene().length() > 0 && s.getGeneId().length() > 0) {
				Gene.add(s.getGene(), s.getGeneId());
			}
		}
		in.close();
	}

	/**
	 * A bin file of LDSelect: rows "Bin N<TAB>field", the fields total_sites, TagSnps and
	 * other_snps.
	 */
	private static void readBins(String spec, int fileid, int nsb) throws Exception
	{
		String pop = spec.substring(0, spec.indexOf('='));
		String[] parts = Utils.split(spec.substring(spec.indexOf('=') + 1), ',');
		String file = parts[0];
		String geneId = "";
		if (parts.length == 3) {
			// The spec's gene id is passed to every bin of this file.
			GENE2GENEID.put(parts[1], parts[2]);
			GENEID2GENE.put(parts[2], parts[1]);
			geneId = parts[2];
		}
		Population p = population(pop);
		HashMap<String, Bin> fileBins = new HashMap<String, Bin>();
		HashMap<String, Integer> fileSites = new HashMap<String, Integer>();
		BufferedReader in = new BufferedReader(new FileReader(file));
		String line;
		while ((line = in.readLine()) != null) {
			int tab = line.indexOf('\t');
			if (!line.startsWith("Bin ") || tab < 0) {
				continue;
			}
			// For "Bin 12\tTagSnps: a b", n is "12" and rest is "TagSnps: a b".
			String n = line.substring(4, tab).trim();
			String rest = line.substring(tab + 1).trim();
			if (rest.startsWith("total_sites:")) {
				// 12 is the length of "total_sites:"; only the first token is parsed, so
				// "total_sites: 7 x" gives 7.
				fileSites.put(n, Integer.parseInt(rest.substring(12).trim().split("\\s+")[0]));
			}
			else if (rest.startsWith("TagSnps:")) {
				String tagList = rest.substring(8).trim();
				String[] tags = tagList.length() > 0 ? tagList.split("\\s+") : new String[0];
				// The name has the form pop-fileid:n, for example "CEU-1:12"; a null result skips
				// that bin's tags.
				Bin b = Bin.getNonCollidingBin(pop + "-" + fileid + ":" + n, tags, true, p.getId(), Integer.toString(fileid), n, geneId, file, false);
				if (b == null) {
					continue;
				}
				b.setNSB(nsb);
				fileBins.put(n, b);
				for (String t : tags) {
					Snp s = Snp.getSnpByName(t);
					addSnpToBin(b, (s != null) ? s : new Snp(t));
				}
			}
		}
		in.close();
		// Sites are applied after the whole file is read because a total_sites row may come before
		// or after its TagSnps row; counts for bins without a TagSnps row are dropped.
		for (Map.Entry<String, Bin> me : fileBins.entrySet()) {
			if (fileSites.containsKey(me.getKey())) {
				me.getValue().setNSites(fileSites.get(me.getKey()));
			}
		}
	}

	/**
	 * The population of that name, created on first use.
	 */
	private static Population population(String name)
	{
		// Population ids follow the order in which names are first used.
		Population p = Population.getPopByName(name);
		if (p == null) {
			p = new Population();
			p.setName(name);
		}
		return p;
	}

	private static List<String> readNames(String file) throws Exception
	{
		ArrayList<String> names = new ArrayList<String>();
		BufferedReader in = new BufferedReader(new FileReader(file));
		String line;
		while ((line = in.readLine()) != null) {
			if (line.trim().length() > 0) {
				names.add(line.trim());
			}
		}
		in.close();
		return names;
	}

	/**
	 * Makes a SNP obligate and selects it; one in no bin gets a bin of its own in the population
	 * "obligate".
	 */
	private static void obligate(String name) throws Exception
	{
		Snp s = Snp.getSnpByName(name);
		if (s == null) {
			s = new Snp(name);
		}
		// A SNP found in no bin file gets its own bin, named "obligate-0:" plus its name.
		if (s.getNbins() == 0) {
			Population p = population("obligate");
			addSnpToBin(new Bin("obligate-0:" + name, p.getId(), p.getId()), s);
		}
		s.setObligate(true);
		// SNPs without a design score are marked obligate but selected only when -obligateOverRule
		// is given.
		if (!s.isObligateButNotGenotyped() || obligateIncludeNGFileOverRule) {
			s.setSelected(true, true);
		}
	}

	/**
	 * Writes PREFIX.picks, PREFIX.empty and PREFIX.binprob; returns the number of SNPs picked.
	 */
	private static int writeOutputs(String prefix) throws Exception
	{
		PrintStream picks = new PrintStream(new FileOutputStream(prefix + ".picks"));
		picks.println("bin\tsnp\tchromosome\tposition\tgene\tclass\tscore\tfailprob\tstatus");
		HashSet<Snp> picked = new HashSet<Snp>();
		// Ids run from 1 to getNbins; a null entry or a bin without SNPs is skipped.
		for (int id = 1; id <= Bin.getNbins(); id++) {
			Bin b = Bin.getBinById(id);
			if (b == null || b.getSnps() == null) {
				continue;
			}
			ArrayList<Snp> rows = new ArrayList<Snp>();
			for (Snp s : b.getSnps()) {
				if (s != null && !s.isExcluded() && (s.isSelected() || s.isObligate() || s.isObligateButNotGenotyped())) {
					rows.add(s);
				}
			}
			Collections.sort(rows, new SnpComparator());
			String name = b.getOutputName();
			for (Snp s : rows) {
				s.outPick(name, picks);
				// A SNP in several bins gets one row per bin, but the set counts it once.
				picked.add(s);
			}
		}
		picks.close();
		PrintStream empty = new PrintStream(new FileOutputStream(prefix + ".empty"));
		empty.println("bin\tnsites\tgene\tchromosome\tposition");
		Bin.outEmpty(empty);
		empty.close();
		Bin.dumpBinProbFile(prefix + ".binprob");
		return picked.size();
	}
}

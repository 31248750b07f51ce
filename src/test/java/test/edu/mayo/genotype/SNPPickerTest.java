/*
 * End-to-end tests that run SNPPicker.main as a separate java process. Each test gets a new
 * temporary folder from setUp and writes into it a SNP table (header plus rows built by snp) and
 * bin files passed as "POP=path". pick adds "-out <dir>/out", requires exit code 0, and returns
 * the process log. The tests then read out.picks, out.binprob or out.empty to check the picking
 * method, obligate and exclude lists, the tooClose distance, class and probability files, and
 * duplicate-file bins.
 */
package test.edu.mayo.genotype;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import edu.fenmeno.genotype.SNPPicker;

import junit.framework.TestCase;

/**
 * Runs SNPPicker.main on files written to a temporary folder, each run in a JVM of its own since
 * the registries are static.
 */
public class SNPPickerTest extends TestCase {

    private File dir;
    /**
     * Combined stdout and stderr of the most recent run. pick uses it as the assertion message,
     * and the tests search it.
     */
    private String output;

    protected void setUp() throws Exception {
        dir = Files.createTempDirectory("snppicker").toFile();
    }

    private String file(String name, String... lines) throws Exception {
        File f = new File(dir, name);
        // Writes one line per string and returns the path for use as a command-line argument.
        Files.write(f.toPath(), Arrays.asList(lines));
        return f.getPath();
    }

    /** A SNP file row on chromosome 1. */
    private static String snp(String name, int pos, String score, String valClass, String cls) {
        // Columns follow the header in snps: for example snp("a1", 1000, "1.0", "1", "intron")
        // gives a1, 1, 1000, 1.0, 1, intron, G, 7, a1, 1. Gene G and id 7 show up in bin output
        // names such as "P1-G|7;1/1:1".
        return name + "\t1\t" + pos + "\t" + score + "\t" + valClass + "\t" + cls + "\tG\t7\t" + name + "\t1";
    }

    private String snps(String... rows) throws Exception {
        List<String> lines = new ArrayList<String>();
        lines.add("snp\tchromosome\tposition\tscore\tvalidation\tclass\tgene\tgeneid\tdbsnp\tbeads");
        lines.addAll(Arrays.asList(rows));
        // Always named snps.txt, so a second call in the same test would overwrite the first
        // table.
        return file("snps.txt", lines.toArray(new String[0]));
    }

    private int run(String... args) throws Exception {
        List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
                new File(SNPPicker.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath(),
                SNPPicker.class.getName()));
        cmd.addAll(Arrays.asList(args));
        // Merging stderr into stdout lets ERROR and Usage messages reach output. Reading the
        // stream fully before waitFor keeps the child from blocking on a full pipe.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        output = new String(p.getInputStream().readAllBytes());
        return p.waitFor();
    }

    private String out(String ext) throws Exception {
        return new String(Files.readAllBytes(new File(dir, "out." + ext).toPath()));
    }

    /** The SNP names in the picks file, in row order. */
    private List<String> picked() throws Exception {
        List<String> names = new ArrayList<String>();
        String[] rows = out("picks").split("\n");
        // Row 0 is the header. Column 0 is the bin and column 1 is the SNP name.
        for (int i = 1; i < rows.length; i++) {
            names.add(rows[i].split("\t")[1]);
        }
        return names;
    }

    private String pick(String... args) throws Exception {
        List<String> all = new ArrayList<String>(Arrays.asList(args));
        all.addAll(Arrays.asList("-out", new File(dir, "out").getPath()));
        // On failure the message is the child's log, so its error text appears in the test report.
        assertEquals(output, 0, run(all.toArray(new String[0])));
        return output;
    }

    /**
     * x is the only SNP shared by both bins, but its score of 0.75 is lower than a1's and b1's
     * 1.0.
     */
    public void testMethodsGiveDifferentPicks() throws Exception {
        String snpFile = snps(snp("x", 2000, "0.75", "1", "intron"), snp("a1", 1000, "1.0", "1", "intron"),
                snp("b1", 3000, "1.0", "1", "intron"));
        String pop1 = "P1=" + file("p1.bins", "Bin 1\ttotal_sites: 10", "Bin 1\tTagSnps: a1 x");
        String pop2 = "P2=" + file("p2.bins", "Bin 1\ttotal_sites: 10", "Bin 1\tTagSnps: x b1");
        String info = pick("-snps", snpFile, "-bins", pop1, "-bins", pop2, "-method", "greedy");
        assertTrue(info, info.contains("SNPPicker:INFO: 2 bins, 1 clusters, 1 SNPs picked"));
        // With greedy, the one shared SNP covers both bins: two rows naming x, and one SNP picked
        // in one cluster.
        assertEquals(Arrays.asList("x", "x"), picked());
        pick("-snps", snpFile, "-bins", pop1, "-bins", pop2, "-method", "prob");
        // The prob method instead takes the best-scoring SNP of each bin.
        assertEquals(Arrays.asList("a1", "b1"), picked());
        pick("-snps", snpFile, "-bins", pop1, "-bins", pop2);
        // With no -method option the result is the same as greedy here.
        assertEquals(Arrays.asList("x", "x"), picked());
        // The bin column uses the output name, gene G and id 7 then label 1, not the bin's own
        // name.
        assertTrue(out("picks").startsWith("bin\tsnp\tchromosome\tposition\tgene\tclass\tscore\tfailprob\tstatus\nP1-G|7;1/1:1\tx\t1\t2000"));
        // The binprob file lists bins under their own names, such as "P2-2:1".
        assertTrue(out("binprob").contains("P2-2:1"));
    }

    public void testObligateAndExcludeLists() throws Exception {
        // nodesign has "-" as its score, so it has no design score. lone sits in no bin.
        String snpFile = snps(snp("a1", 1000, "1.0", "1", "intron"), snp("a2", 1100, "0.5", "1", "intron"),
                snp("lone", 5000, "1.0", "1", "intron"), snp("nodesign", 6000, "-", "1", "intron"),
                snp("b1", 7000, "1.0", "1", "intron"), snp("b2", 7100, "1.0", "1", "intron"));
        String bins = "P=" + file("p.bins", "Bin 1\tTagSnps: a1 a2", "Bin 2\tTagSnps: b1 b2", "Bin 3\tTagSnps: nodesign");
        pick("-snps", snpFile, "-bins", bins, "-obligate", file("ob.txt", "lone", "b2", "nodesign"),
                "-exclude", file("ex.txt", "a1"));
        String picks = out("picks");
        // a1 is excluded, so bin 1 falls back to a2 despite its 0.5 score. Obligate b2 takes bin 2
        // over b1. Bin 3 keeps nodesign. lone comes last in its own row.
        assertEquals(Arrays.asList("a2", "b2", "nodesign", "lone"), picked());
        assertTrue(picks.contains("\tb2\t1\t7100\tG\tintron\t1.0\t0.06891891891891892\tobligate"));
        // A SNP without a score is printed with score -99.0, failprob 1.0 and status notgenotyped.
        assertTrue(picks.contains("\tnodesign\t1\t6000\tG\tintron\t-99.0\t1.0\tnotgenotyped"));
        // An obligate SNP outside every bin gets a bin named "obligate-", with empty gene fields,
        // label 0 and its own name.
        assertTrue(picks.contains("obligate-|;0/1:lone\tlone"));
        assertFalse(out("binprob").contains("lone"));
        // a bin whose only SNP cannot be genotyped is still covered by the obligate row
        assertFalse(out("empty").contains("P-1:3"));
    }

    public void testTooCloseDropsOnePick() throws Exception {
        // c1 and d1 are 50 apart, while each one's alternative is thousands away.
        String snpFile = snps(snp("c1", 10000, "1.0", "1", "intron"), snp("c2", 15000, "0.75", "1", "intron"),
                snp("d1", 10050, "1.0", "1", "intron"), snp("d2", 19000, "0.75", "1", "intron"),
                snp("nodesign", 30000, "-", "1", "intron"));
        String bins = "P=" + file("p.bins", "Bin 1\tTagSnps: c1 c2", "Bin 2\tTagSnps: d1 d2", "Bin 3\tTagSnps: nodesign");
        pick("-snps", snpFile, "-bins", bins, "-method", "prob");
        // Without tooClose, prob picks the 1.0-scored SNP of each bin.
        assertEquals(Arrays.asList("c1", "d1"), picked());
        pick("-snps", snpFile, "-bins", bins, "-method", "prob", "-tooClose", "100");
        // With tooClose 100 the two nearby picks cannot both stay, so bin 1 moves to c2 and d1 is
        // kept.
        assertEquals(Arrays.asList("c2", "d1"), picked());
        // Bin 3's only SNP has no score, so the bin appears in the empty file.
        assertTrue(out("empty").contains("P-1:3"));
        pick("-snps", snpFile, "-bins", bins, "-tooClose", "100", "-nOPA", "2");
        // With nOPA 2 and the default method, both close SNPs are picked again.
        assertEquals(Arrays.asList("c1", "d1"), picked());
    }

    /**
     * Both SNPs score 1.0, so the location class score decides, as in SnpScoreComparator. By
     * default intron wins. The properties file gives repeat the higher value, and rep wins.
     */
    public void testClassesFileChangesPick() throws Exception {
        String snpFile = snps(snp("intr", 1000, "1.0", "1", "intron"), snp("rep", 2000, "1.0", "1", "repeat"));
        String bins = "P=" + file("p.bins", "Bin 1\tTagSnps: rep intr");
        pick("-snps", snpFile, "-bins", bins, "-method", "prob");
        assertEquals(Arrays.asList("intr"), picked());
        pick("-snps", snpFile, "-bins", bins, "-method", "prob", "-classes", file("c.properties", "repeat=5", "intron=0"));
        assertEquals(Arrays.asList("rep"), picked());
    }

    public void testProbabilitiesFileChangesPick() throws Exception {
        // Same score and class; the only difference is validation class 1 for v1 and 2 for v2.
        String snpFile = snps(snp("v1", 1000, "1.0", "1", "intron"), snp("v2", 2000, "1.0", "2", "intron"));
        String bins = "P=" + file("p.bins", "Bin 1\tTagSnps: v1 v2");
        pick("-snps", snpFile, "-bins", bins, "-method", "prob");
        assertEquals(Arrays.asList("v2"), picked());
        pick("-snps", snpFile, "-bins", bins, "-method", "prob", "-probabilities",
                file("t.txt", "<PROBABILITIES>", "<PROBS>", "P(F|1,1),0.1", "P(F|1,2),0.9", "</PROBS>", "</PROBABILITIES>"));
        assertEquals(Arrays.asList("v1"), picked());
        // The failprob column shows the 0.1 read from the file.
        assertTrue(out("picks").contains("\tv1\t1\t1000\tG\tintron\t1.0\t0.1\tpicked"));
    }

    public void testSecondFileOfOnePopulationGoesToDupFileBins() throws Exception {
        // File f1 tags s1 and s2, file f2 tags s2 and s3, and both are for population P, so they
        // share s2.
        String snpFile = snps(snp("s1", 1000, "1.0", "1", "intron"), snp("s2", 2000, "0.75", "1", "intron"),
                snp("s3", 3000, "0.5", "1", "intron"));
        pick("-snps", snpFile, "-bins", "P=" + file("f1.bins", "Bin 1\ttotal_sites: 5", "Bin 1\tTagSnps: s1 s2"),
                "-bins", "P=" + file("f2.bins", "Bin 1\ttotal_sites: 5", "Bin 1\tTagSnps: s2 s3"));
        // The second file's bin is moved to population P:DupFile1 and keeps label 2:1.
        assertTrue(out("binprob").contains("\tP:DupFile1-2:1\t"));
        // The picks file names that bin under the base population P with file number 2.
        assertTrue(out("picks").contains("P-G|7;2/1:1\ts2"));
        // s2 is the best choice for both bins, so it is picked once for each bin row.
        assertEquals(Arrays.asList("s2", "s2"), picked());
    }

    public void testUsageAndFileErrors() throws Exception {
        String snpFile = snps(snp("s1", 1000, "1.0", "1", "intron"));
        String bins = "P=" + file("p.bins", "Bin 1\tTagSnps: s1");
        // Leaving out -out prints usage and exits with 1.
        assertEquals(1, run("-snps", snpFile, "-bins", bins));
        assertTrue(output, output.contains("Usage:"));
        // NSB 0 is rejected with usage.
        assertEquals(1, run("-snps", snpFile, "-bins", bins, "-out", "o", "-nsb", "0"));
        assertTrue(output, output.contains("Usage:"));
        // An unknown method name exits with 1.
        assertEquals(1, run("-snps", snpFile, "-bins", bins, "-out", "o", "-method", "best"));
        // A missing bin file exits with 1 and the error message names the file.
        assertEquals(1, run("-snps", snpFile, "-bins", "P=nosuch.bins", "-out", "o"));
        assertTrue(output, output.contains("SNPPicker:ERROR:") && output.contains("nosuch.bins"));
    }
}

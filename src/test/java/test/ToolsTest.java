/*
 * Runs the helper programs GenMain, Read, QueryGenerator and Main, each in its own JVM with the
 * temporary folder as its working directory, and checks the files and output they produce. The
 * statistics test is the exception: it calls Statistics directly in this JVM. read and write
 * resolve paths against the temporary folder, and write creates missing parent folders first.
 */
package test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ToolsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String read(String path) throws Exception {
		return Files.readString(new File(tmp.getRoot(), path).toPath());
	}

	private void write(String path, String text) throws Exception {
		File f = new File(tmp.getRoot(), path);
		f.getParentFile().mkdirs();
		Files.writeString(f.toPath(), text);
	}

	@Test
	public void generatedModelIsAnswered() throws Exception {
		new File(tmp.getRoot(), "gen").mkdir();
		Run.java(tmp.getRoot(), "test.GenMain", "3", "2", "2");
		for (String ext : new String[] {"mblog", "eblog", "qblog"}) {
			assertTrue(new File(tmp.getRoot(), "gen/rand.0." + ext).exists());
			// The generated rand.1 files contain XXX and NNN, which are replaced with 2 and 1
			// before the engine reads the copies.
			write("m." + ext, read("gen/rand.1." + ext).replace("XXX", "2").replace("NNN", "1"));
		}
		String out = Run.java(tmp.getRoot(), "test.Main", "-e", "fojt.LiftedJTEngine", "m.mblog", "m.eblog", "m.qblog");
		assertEquals(out, 0, Run.exit);
		// With limit -1, split keeps trailing empty pieces, so the piece count minus one equals
		// the number of matches even at the very end: "query a;query b;" gives three pieces, so
		// two queries.
		int queries = read("m.qblog").split("query", -1).length - 1;
		// Every query must be answered with its own "Distribution of values for" heading.
		assertEquals(out, queries, out.split("Distribution of values for", -1).length - 1);
	}

	@Test
	public void readExpandsSizeTemplates() throws Exception {
		write("blub/m.mblog", "guaranteed LA la[XXX];\nparfactor YYY;\n");
		write("blub/q.qblog", "query R;\n");
		write("blub/e.eblog", "obs R = true;\n");
		new File(tmp.getRoot(), "eval").mkdir();
		// Read takes no arguments; it reads the files in blub/ and writes expanded copies to
		// eval/.
		Run.java(tmp.getRoot(), "test.Read");
		// The model is written once for each size, with XXX and YYY set per size: 50 and 10 here,
		// 8 and 2 below.
		assertEquals("guaranteed LA la[50];\nparfactor 10;\n", read("eval/m.50.mblog"));
		assertEquals("guaranteed LA la[8];\nparfactor 2;\n", read("eval/m.8.mblog"));
		assertEquals("query R;\n", read("eval/q.qblog"));
		// Evidence files are not copied to eval/.
		assertFalse(new File(tmp.getRoot(), "eval/e.eblog").exists());
	}

	@Test
	public void queryGeneratorExpandsTimeSteps() throws Exception {
		write("blub/q.qblog", "query Hot2(x1, @t, @t);\nquery Other;\n");
		new File(tmp.getRoot(), "eval").mkdir();
		Run.java(tmp.getRoot(), "test.QueryGenerator");
		List<String> lines = Files.readAllLines(new File(tmp.getRoot(), "eval/q_50.qblog").toPath());
		// For size n there are 4*(n-1) expanded lines, followed by the query without @t written
		// once at the end. For size 50 that is 196 + 1 lines; for size 8 the plain query sits at
		// index 28.
		assertEquals(4 * 49 + 1, lines.size());
		assertEquals("query Hot2(x1, @12, @7);", lines.get(4 * 10 + 2));
		assertEquals("query Hot2(x1, @50, @40);", lines.get(4 * 49 - 1));
		assertEquals("query Other;", lines.get(4 * 49));
		lines = Files.readAllLines(new File(tmp.getRoot(), "eval/q_8.qblog").toPath());
		assertEquals("query Hot2(x1, @8, @3);", lines.get(4 * 6 + 2));
		assertEquals("query Other;", lines.get(4 * 7));
	}

	/** More logvars than letters: each still gets a type of its own, AA after Z. */
	@Test
	public void manyLogvarsGetDistinctTypes() throws Exception {
		new File(tmp.getRoot(), "gen").mkdir();
		Run.java(tmp.getRoot(), "test.GenMain", "10", "1", "40");
		List<String> types = Files.lines(new File(tmp.getRoot(), "gen/rand.0.mblog").toPath())
				.filter(l -> l.startsWith("type ")).collect(Collectors.toList());
		// With 40 logical variables there must be more than 24 type lines, including LAA.
		assertTrue(types.toString(), types.size() > 24 && types.contains("type LAA;"));
		// Equal sizes of the list and the set mean no type line appears twice.
		assertEquals(types.size(), new HashSet<>(types).size());
	}

	@Test
	public void statisticsAppendRowsAfterOneHeader() throws Exception {
		String path = new File(tmp.getRoot(), "dir/net.blog").getPath();
		new File(tmp.getRoot(), "dir").mkdir();
		Statistics stats = Statistics.getInstance();
		stats.setGeneral(path, "fojt.LiftedJTEngine", 4, 8, 2, 1, true);
		// Clearing first ensures the row holds only the two split times added here.
		stats.clearSplitTime();
		stats.addSplitTime(5);
		stats.addSplitTime(7);
		stats.printStatistics(path, true, 0);
		// Two prints must give one header and two rows, so the header is written only when the
		// file is new.
		stats.printStatistics(path, true, 3);
		List<String> lines = Files.readAllLines(new File(path + "_stats.csv").toPath());
		assertEquals(3, lines.size());
		assertTrue(lines.get(0).startsWith("engine,name,"));
		// Limit -1 keeps trailing empty columns, so the row length can be compared with the header
		// length.
		String[] row = lines.get(2).split(",", -1);
		assertEquals(lines.get(0).split(",").length, row.length);
		// The name column is the file name without its folder and extension. The eighth column,
		// -1, is not set by setGeneral.
		assertEquals("fojt.LiftedJTEngine,net,4,8,2,1,true,-1", String.join(",", List.of(row).subList(0, 8)));
		// Split times are joined by spaces in column 10, and the last argument of printStatistics
		// lands in column 20.
		assertEquals("5 7", row[10]);
		assertEquals("3", row[20]);
	}

	@Test
	public void unknownEngineStops() throws Exception {
		Run.examples(tmp.getRoot(), "static.mblog");
		String out = Run.java(tmp.getRoot(), "test.Main", "-e", "no.Such", "static.mblog");
		assertTrue(out, out.contains("Invalid inference engine no.Such"));
		// An unknown engine must end the program with a nonzero exit status.
		assertTrue(Run.exit != 0);
	}
}

package jt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import test.Run;

public class JTEngineTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Sick(p1) = true and Outbreak(t2) = false; the numbers come from enumerating the model. */
	static final double[] STATIC = {0.04267020633170104, 0.3702552741340183, 0.03514950862003695};

	static double[] answers(String out) {
		return Run.answers(out).stream().mapToDouble(Double::doubleValue).toArray();
	}

	@Test
	public void answersTheStaticExample() throws Exception {
		Run.examples(tmp.getRoot(), "static.mblog", "static.eblog", "static.qblog");
		String out = Run.java(tmp.getRoot(), "test.Main", "-e", "jt.JTEngine", "static.mblog", "static.eblog", "static.qblog");
		assertArrayEquals(out, STATIC, answers(out), 1e-9);
	}

	/**
	 * A chain V1 - ... - V6 with evidence at one end and queries along it: every message passes
	 * through clusters with two neighbours, and the tree of five clusters is counted after three
	 * queries.
	 */
	@Test
	public void answersAlongAChain() throws Exception {
		StringBuilder m = new StringBuilder();
		for (int i = 1; i <= 6; i++)
			m.append("random Boolean V" + i + ";\n");
		m.append("factor MultiArrayPotential[[0.3, 0.7]] (V1);\n");
		String[] es = {"0.9, 0.1, 0.2, 0.8", "0.6, 0.4, 0.25, 0.75", "0.95, 0.05, 0.3, 0.7", "0.5, 0.5, 0.1, 0.9",
				"0.8, 0.2, 0.35, 0.65"};
		for (int i = 1; i <= 5; i++)
			m.append("factor MultiArrayPotential[[" + es[i - 1] + "]] (V" + i + ", V" + (i + 1) + ");\n");
		m.append("obs V6 = true;\nquery V1;\nquery V3;\nquery V5;\n");
		Files.writeString(new File(tmp.getRoot(), "chain.mblog").toPath(), m);
		String out = Run.java(tmp.getRoot(), "test.Main", "-e", "jt.JTEngine", "chain.mblog");
		assertArrayEquals(out, new double[] {0.7119210314470141, 0.6617973088984188, 0.8723424901551705}, answers(out), 1e-9);
		assertTrue(out, out.contains("size\t5\nwidth\t2\n"));
	}
}

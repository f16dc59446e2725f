package fojt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import blog.Evidence;
import blog.Model;
import blog.Query;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import test.Run;

public class LiftedDynamicJTEngineTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The example's queries in file order: filtering at steps 1 to 4, smoothing one step back, back
	 * to step 1 and two steps back, and prediction two steps ahead. The numbers come from
	 * enumerating the model unrolled over the steps, with the evidence up to each query's step.
	 */
	@Test
	public void answersFilteringSmoothingAndPrediction() throws Exception {
		Run.examples(tmp.getRoot(), "dynamic.mblog", "dynamic.eblog", "dynamic.qblog");
		String out = Run.java(tmp.getRoot(), "test.Main", "-e", "fojt.LiftedDynamicJTEngine", "dynamic.mblog",
				"dynamic.eblog", "dynamic.qblog");
		double[] expected = {0.6363636363636362, 0.27464788732394363, 0.7627986348122867, 0.9155586571659441,
				0.522915650901999, 0.6313993174061433, 0.6006076124712721, 0.5372152214066657};
		assertArrayEquals(out, expected, Run.answers(out).stream().mapToDouble(Double::doubleValue).toArray(), 1e-9);
	}

	@Test
	public void reportsStatementsOutsideTheSlices() throws Exception {
		Run.examples(tmp.getRoot(), "dynamic.mblog");
		Files.writeString(new File(tmp.getRoot(), "bad.qblog").toPath(),
				"obs Alarm2 = true;\nquery Hot2(x1);\nquery Alarm1(@3, @2);\nquery Hot2(x1, @2, @2);\n");
		String out = Run.java(tmp.getRoot(), "test.Main", "-e", "fojt.LiftedDynamicJTEngine", "dynamic.mblog", "bad.qblog");
		assertTrue(out, out.contains("Not assigned to a timestep: Alarm2 = true"));
		assertTrue(out, out.contains("Not assigned to a timestep: Hot2(x1)"));
		assertTrue(out, out.contains("check failed\nVars Alarm1 subexpr: []"));
		assertTrue(out, out.contains("Distribution of values for Hot2(x1)\n\tfalse\t"));
	}

	/** Three slices in one tree answer the filtering query of step 3 under the unrolled names. */
	@Test
	public void unrolledTreeAnswersTheLastStep() throws Exception {
		Model m = new Model();
		Evidence evidence = new Evidence();
		List<Query> queries = new ArrayList<>();
		m.read("examples/dynamic.mblog", evidence, queries);
		LiftedDynamicJTEngine dynamic = new LiftedDynamicJTEngine(m, new Properties());
		FOJT tree = dynamic.getFirstFojt();
		tree.unrollFOJT(dynamic.getTemporalFojt(), m, 3);
		LiftedJTEngine engine = new LiftedJTEngine(m, new Properties());
		engine.setFOJT(tree);
		File f = tmp.newFile();
		Files.writeString(f.toPath(), "obs Alarm1 = true;\nobs Alarm2 = false;\nobs Alarm3 = true;\nquery Hot3(x1);\nquery Hot2(x2);\n");
		m.read(f.getPath(), evidence, queries);
		engine.setEvidence(evidence);
		engine.setQueries(queries);
		engine.answerQueries();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Query q : queries)
			q.printResults(new PrintStream(out));
		assertArrayEquals(out.toString(), new double[] {0.7627986348122867, 0.522915650901999},
				Run.answers(out.toString()).stream().mapToDouble(Double::doubleValue).toArray(), 1e-9);
	}
}

package fojt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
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
		assertFalse(out, out.contains("Alarm1 does not fit the model"));
		assertTrue(out, out.contains("Distribution of values for Hot2(x1)\n\tfalse\t"));
	}

	private final Evidence evidence = new Evidence();
	private final List<Query> queries = new ArrayList<>();

	private Model read(Model m, String text) throws Exception {
		File f = tmp.newFile();
		Files.writeString(f.toPath(), text);
		m.read(f.getPath(), evidence, queries);
		return m;
	}

	private double[] answers() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Query q : queries)
			q.printResults(new PrintStream(out));
		return Run.answers(out.toString()).stream().mapToDouble(Double::doubleValue).toArray();
	}

	/** Answers queryText on m unrolled over three slices in one tree, Alarm1 and Alarm3 true, Alarm2 false. */
	private double[] unrolledAnswers(Model m, String queryText) throws Exception {
		LiftedDynamicJTEngine dynamic = new LiftedDynamicJTEngine(m, new Properties());
		FOJT tree = dynamic.getFirstFojt();
		tree.unrollFOJT(dynamic.getTemporalFojt(), m, 3);
		LiftedJTEngine engine = new LiftedJTEngine(m, new Properties());
		engine.setFOJT(tree);
		read(m, "obs Alarm1 = true;\nobs Alarm2 = false;\nobs Alarm3 = true;\n" + queryText);
		engine.setEvidence(evidence);
		engine.setQueries(queries);
		engine.answerQueries();
		return answers();
	}

	/** Three slices in one tree answer the filtering query of step 3 under the unrolled names. */
	@Test
	public void unrolledTreeAnswersTheLastStep() throws Exception {
		Model m = new Model();
		m.read("examples/dynamic.mblog", evidence, queries);
		assertArrayEquals(new double[] {0.7627986348122867, 0.522915650901999},
				unrolledAnswers(m, "query Hot3(x1);\nquery Hot2(x2);\n"), 1e-9);
	}

	/**
	 * A temporal tree of one cluster (Hot1, Hot2, Alarm2): slice 3 attaches only where the interface
	 * terms are shifted to Hot2, Hot3 and Alarm3. The number comes from ve.VarElimEngine on the
	 * model written out over three steps.
	 */
	@Test
	public void unrolledSlicesAttachByTheirShiftedInterface() throws Exception {
		Model m = read(new Model(), "type Room;\nguaranteed Room x[2];\nrandom Boolean Hot1(Room);\nrandom Boolean Hot2(Room);\n"
				+ "random Boolean Alarm1;\nrandom Boolean Alarm2;\n"
				+ "parfactor Room X . MultiArrayPotential[[0.8, 0.2]] (Hot1(X));\n"
				+ "parfactor Room X . MultiArrayPotential[[0.9, 0.1, 0.3, 0.7]] (Hot1(X), Alarm1);\n"
				+ "parfactor Room X . MultiArrayPotential[[0.765, 0.085, 0.135, 0.015, 0.075, 0.175, 0.225, 0.525]] (Hot1(X), Hot2(X), Alarm2);\n"
				+ "parfactor Room X . MultiArrayPotential[[0.6, 0.4]] (Hot2(X));\n");
		assertArrayEquals(new double[] {0.4897647630282424}, unrolledAnswers(m, "query Hot3(x1);\n"), 1e-9);
	}

	/** A second answerQueries goes on from the step the first one reached, with its forward messages. */
	@Test
	public void laterStepsAreAnsweredInASecondCall() throws Exception {
		Model m = new Model();
		m.read("examples/dynamic.mblog", evidence, queries);
		m.read("examples/dynamic.eblog", evidence, queries);
		LiftedDynamicJTEngine dynamic = new LiftedDynamicJTEngine(m, new Properties());
		dynamic.setEvidence(evidence);
		read(m, "query Hot2(x1, @2, @2);\n");
		dynamic.setQueries(queries);
		dynamic.answerQueries();
		queries.clear();
		read(m, "query Hot2(x1, @4, @4);\n");
		dynamic.setQueries(queries);
		dynamic.answerQueries();
		assertArrayEquals(new double[] {0.9155586571659441}, answers(), 1e-9);
	}

	/** With architecture 1 the forward message maximises Alarm1 out: 0.9 * 0.9 for both rooms cold. */
	@Test
	public void maximisingForwardMessage() throws Exception {
		Model m = new Model();
		m.read("examples/dynamic.mblog", evidence, queries);
		Properties p = new Properties();
		p.setProperty("archClass", "1");
		LiftedDynamicJTEngine dynamic = new LiftedDynamicJTEngine(m, p);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		dynamic.getFirstFojt().calculateAlphaT(dynamic.getInParfactor()).printModel(new PrintStream(out));
		assertTrue(out.toString(), out.toString().contains("[Hot1(x1), Hot1(x2)]}\n\t00\t" + 0.9 * 0.9 + "\n"));
	}
}

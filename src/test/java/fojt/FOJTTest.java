/*
 * Builds small models from inline text and checks the lifted junction tree in two ways. One test
 * checks the contents of maximising messages on a chain. The other checks that a tree of fixed
 * layout answers a query as ground variable elimination does. Both tests read their models through
 * one helper that shares the evidence and query lists.
 */
package fojt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import blog.Evidence;
import blog.Model;
import blog.Query;

import fove.Parfactor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import test.Run;

import ve.VarElimEngine;

public class FOJTTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Evidence evidence = new Evidence();
	private final List<Query> queries = new ArrayList<>();

	/**
	 * Every call appends to the shared evidence and queries fields. JUnit makes a new test
	 * instance per test, so these lists start empty in each test.
	 */
	private Model model(String text) throws Exception {
		File f = tmp.newFile();
		Files.writeString(f.toPath(), text);
		Model m = new Model();
		m.read(f.getPath(), evidence, queries);
		return m;
	}

	/**
	 * Architecture 1 maximises. On the chain (V1, V2) - (V2, V3) - (V3, V4) - (V4, V5) each message
	 * over V3 is the maximum of its cluster's factor times the message from the end beyond it.
	 */
	@Test
	public void mpeMessagesMaximise() throws Exception {
		Model m = model("random Boolean V1;\nrandom Boolean V2;\nrandom Boolean V3;\nrandom Boolean V4;\nrandom Boolean V5;\n"
				+ "factor MultiArrayPotential[[0.9, 0.1, 0.2, 0.8]] (V1, V2);\n"
				+ "factor MultiArrayPotential[[0.6, 0.4, 0.25, 0.75]] (V2, V3);\n"
				+ "factor MultiArrayPotential[[0.95, 0.05, 0.3, 0.7]] (V3, V4);\n"
				+ "factor MultiArrayPotential[[0.5, 0.5, 0.1, 0.9]] (V4, V5);\n");
		LiftedJTEngine engine = new LiftedJTEngine(m, new Properties());
		engine.passMessages(1);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		engine.getFOJT().printPotentials(new PrintStream(out));
		// Maximising V1 out of (V1, V2) gives 0.9 for V2=0 and 0.8 for V2=1. Multiplied by (V2,
		// V3), this gives max(0.9*0.6, 0.8*0.25) = 0.54 for V3=0 and max(0.9*0.4, 0.8*0.75) = 0.6
		// for V3=1. The expected text prints the same double products.
		String fromV2 = "{[] :  . [V3]}\n\t0\t" + 0.6 * 0.9 + "\n\t1\t" + 0.75 * 0.8 + "\n";
		// From the other end, the max over V5 gives 0.5 and 0.9 for V4. Then max(0.95*0.5,
		// 0.05*0.9) = 0.475 for V3=0 and max(0.3*0.5, 0.7*0.9) = 0.63 for V3=1.
		String fromV4 = "{[] :  . [V3]}\n\t0\t" + 0.95 * 0.5 + "\n\t1\t" + 0.7 * 0.9 + "\n";
		assertTrue(out.toString(), out.toString().contains(fromV2) && out.toString().contains(fromV4));
	}

	/** The fixed layout Att1-AccM-Serv-Admin-Att3 and Admin-User-Att2. */
	@Test
	public void layoutConstructorBuildsSevenClusters() throws Exception {
		Model m = model("type U;\nguaranteed U u[2];\n"
				+ "random Boolean LanAccess;\nrandom Boolean Attack1;\nrandom Boolean Server;\nrandom Boolean Admin;\n"
				+ "random Boolean Attack2(U);\nrandom Boolean Attack3(U);\nrandom Boolean User(U);\nrandom Boolean Logged(U);\n"
				+ "factor MultiArrayPotential[[0.3, 0.7, 0.6, 0.4]] (Server, Admin);\n"
				+ "factor MultiArrayPotential[[0.5, 0.2, 0.1, 0.9]] (LanAccess, Server);\n"
				+ "factor MultiArrayPotential[[0.8, 0.3, 0.4, 0.6]] (Attack1, LanAccess);\n"
				+ "parfactor U X . MultiArrayPotential[[0.7, 0.2, 0.4, 0.9]] (Attack3(X), Admin);\n"
				+ "parfactor U X . MultiArrayPotential[[0.6, 0.1, 0.3, 0.8]] (Attack2(X), User(X));\n"
				+ "parfactor U X . MultiArrayPotential[[0.9, 0.5, 0.2, 0.7]] (User(X), Admin);\n"
				+ "parfactor U X . MultiArrayPotential[[0.4, 0.6, 0.7, 0.3]] (Admin, Logged(X));\n"
				+ "obs Attack1 = true;\nobs Logged(u2) = false;\nquery Attack2(u1);\n");
		Set<Parfactor> pfs = new HashSet<>(m.getParfactors());
		FOJT tree = new FOJT(pfs, true);
		assertEquals(7, tree.size());
		LiftedJTEngine engine = new LiftedJTEngine(m, new Properties());
		// The hand-built tree replaces the engine's own, so the answer below comes from the
		// seven-cluster layout.
		engine.setFOJT(tree);
		engine.setEvidence(evidence);
		engine.setQueries(queries);
		engine.answerQueries();
		ByteArrayOutputStream lifted = new ByteArrayOutputStream();
		queries.get(0).printResults(new PrintStream(lifted));
		// The same query objects are answered again by ground variable elimination. Their printed
		// results are compared with those of the lifted run to within 1e-12.
		VarElimEngine ve = new VarElimEngine(m, new Properties());
		ve.setEvidence(evidence);
		ve.setQueries(queries);
		ve.answerQueries();
		ByteArrayOutputStream ground = new ByteArrayOutputStream();
		queries.get(0).printResults(new PrintStream(ground));
		assertEquals(Run.answers(ground.toString()).get(0), Run.answers(lifted.toString()).get(0), 1e-12);
	}
}

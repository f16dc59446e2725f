/*
 * Runs test.Main with the fojt.LiftedJTEngine engine in its own JVM inside a temporary folder, and
 * compares the printed probabilities with fixed numbers for the static example. copyExample runs
 * before each test, so the three static files are already in the working directory. main puts the
 * engine option in front of the given arguments, and answers collects every printed probability in
 * the order it was printed.
 */
package fojt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import test.Run;

public class LiftedJTEngineTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Sick(p1) = true and Outbreak(t2) = false; the numbers come from enumerating the model. */
	static final double[] STATIC = {0.04267020633170104, 0.3702552741340183, 0.03514950862003695};

	private String main(String... args) throws Exception {
		// Two extra slots hold "-e" and the engine class, and the caller's arguments are copied
		// after them: main("-P", "x", "a") runs "-e fojt.LiftedJTEngine -P x a".
		String[] cmd = new String[args.length + 2];
		cmd[0] = "-e";
		cmd[1] = "fojt.LiftedJTEngine";
		System.arraycopy(args, 0, cmd, 2, args.length);
		return Run.java(tmp.getRoot(), "test.Main", cmd);
	}

	private static double[] answers(String out) {
		return Run.answers(out).stream().mapToDouble(Double::doubleValue).toArray();
	}

	@Before
	public void copyExample() throws Exception {
		Run.examples(tmp.getRoot(), "static.mblog", "static.eblog", "static.qblog");
	}

	@Test
	public void answersTheStaticExample() throws Exception {
		String out = main("static.mblog", "static.eblog", "static.qblog");
		// Passing the output as the message shows the whole run when the numbers differ by more
		// than 1e-9.
		assertArrayEquals(out, STATIC, answers(out), 1e-9);
	}

	/** On demand elimination, parameterised answers and another architecture give the same numbers. */
	@Test
	public void optionsKeepTheAnswers() throws Exception {
		for (String p : new String[] {"ondemand=true", "parameterised=true", "archClass=1"}) {
			String out = main("-P", p, "static.mblog", "static.eblog", "static.qblog");
			assertArrayEquals(out, STATIC, answers(out), 1e-9);
		}
		// Given only the model file, a run with archClass=1 must still print the notice for
		// architecture 1.
		assertTrue(main("-P", "archClass=1", "static.mblog").contains("Architecture 1 currently not supported."));
	}

	/** Evidence and queries on a function in no parfactor are reported, alone or with a term that is held. */
	@Test
	public void evidenceAndQueriesNoClusterTakesAreListed() throws Exception {
		Files.writeString(new File(tmp.getRoot(), "more.mblog").toPath(), "random Boolean Lonely(Person);\n");
		Files.writeString(new File(tmp.getRoot(), "more.eblog").toPath(), "obs Lonely(p2) = true;\n");
		Files.writeString(new File(tmp.getRoot(), "more.qblog").toPath(), "query Lonely(p1);\nquery Sick(p2) & Lonely(p1);\n");
		// All model files come first, then the evidence files, then the query files.
		String out = main("static.mblog", "more.mblog", "static.eblog", "more.eblog", "static.qblog", "more.qblog");
		// Lonely is declared but appears in no factor, so its observation stays outside the tree
		// and is printed as remaining evidence.
		assertTrue(out, out.contains("Not all evidence could be entered into the tree.\nRemaining evidence:\n{[] :  . [Lonely(p2)]}"));
		assertTrue(out, out.contains("No answer for Lonely(p1)\n") && out.contains("No answer for Sick(p2) & Lonely(p1)\n"));
		// "No answer" lines do not match the pattern in Run.answers, so only the three static
		// numbers are collected, in the same order as before.
		assertArrayEquals(out, STATIC, answers(out), 1e-9);
	}
}

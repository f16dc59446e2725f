package test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs the programs as a user would, each in its own JVM and working directory, and reads their
 * answers.
 */
public class Run {
	public static int exit;

	/** Runs cls's main in dir; returns what it printed on stdout and stderr. */
	public static String java(File dir, String cls, String... args) throws Exception {
		List<String> cmd = new ArrayList<String>(List.of("java", "-cp", System.getProperty("java.class.path"), cls));
		cmd.addAll(List.of(args));
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		exit = p.waitFor();
		return out;
	}

	/** Copies the named files of examples/ into dir. */
	public static void examples(File dir, String... names) throws Exception {
		for (String n : names)
			Files.copy(new File("examples", n).toPath(), new File(dir, n).toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/** The probability of true of each one-term query and of each conjunctive query, in order. */
	public static List<Double> answers(String out) {
		List<Double> ps = new ArrayList<Double>();
		Matcher m = Pattern.compile("(?m)^(\ttrue\t|Probability of .*: )(\\S+)$").matcher(out);
		while (m.find())
			ps.add(Double.parseDouble(m.group(2)));
		return ps;
	}
}

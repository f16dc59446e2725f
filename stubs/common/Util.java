/*
 * Stand-in for the outside model library's common.Util: the verbose switch and the fatal error
 * exit that the project calls.
 */
package common;

public class Util {
	private static boolean verbose = false;

	public static boolean verbose() {
		return verbose;
	}

	public static void setVerbose(boolean v) {
		verbose = v;
	}

	/** Prints the message to stderr and ends the program with status 1. */
	public static void fatalError(String msg) {
		System.err.println("Fatal error: " + msg);
		System.exit(1);
	}
}

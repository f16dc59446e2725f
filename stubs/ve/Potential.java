/*
 * Stand-in for the outside model library's ve.Potential: the table of a factor over Boolean
 * variables, row-major, the first variable most significant, false = 0 and true = 1.
 */
package ve;

import java.io.PrintStream;

public class Potential {
	private final double[] values;

	public Potential(double[] values) {
		this.values = values;
	}

	public double[] values() {
		return values;
	}

	public Potential copy() {
		return new Potential(values.clone());
	}

	/** Scales the entries, in place, so that they sum to 1. */
	public void normalize() {
		double sum = 0;
		for (double v : values)
			sum += v;
		for (int i = 0; i < values.length; i++)
			values[i] /= sum;
	}

	public void print(PrintStream out) {
		for (int i = 0; i < values.length; i++)
			out.println("\t" + Integer.toBinaryString(i | Integer.highestOneBit(values.length)).substring(1) + "\t" + values[i]);
	}
}

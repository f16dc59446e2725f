/*
 * Stand-in for the outside model library's ve.Factor: a potential over ground random variables.
 */
package ve;

import blog.BasicVar;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

public class Factor {
	private final List<BasicVar> vars;
	private final Potential potential;

	public Factor(List<BasicVar> vars, Potential potential) {
		this.vars = vars;
		this.potential = potential;
	}

	public List<BasicVar> getRandomVars() {
		return vars;
	}

	public Potential getPotential() {
		return potential;
	}

	/** The bit of the variable at place i in entry index idx of a table over n variables. */
	private static int bit(int idx, int i, int n) {
		return (idx >> (n - 1 - i)) & 1;
	}

	/** The entry of this factor at the assignment that idx gives to the variables in order. */
	private double at(List<BasicVar> order, int idx) {
		int k = 0;
		for (BasicVar v : vars)
			k = (k << 1) | bit(idx, order.indexOf(v), order.size());
		return potential.values()[k];
	}

	Factor multiply(Factor f) {
		List<BasicVar> vs = new ArrayList<>(vars);
		for (BasicVar v : f.vars)
			if (!vs.contains(v))
				vs.add(v);
		double[] p = new double[1 << vs.size()];
		for (int i = 0; i < p.length; i++)
			p[i] = at(vs, i) * f.at(vs, i);
		return new Factor(vs, new Potential(p));
	}

	/** Sums the variable out, or takes the maximum over its values. */
	Factor eliminate(BasicVar v, boolean max) {
		int k = vars.indexOf(v), n = vars.size();
		List<BasicVar> vs = new ArrayList<>(vars);
		vs.remove(k);
		double[] p = new double[1 << vs.size()];
		if (max)
			java.util.Arrays.fill(p, Double.NEGATIVE_INFINITY);
		double[] src = potential.values();
		for (int i = 0; i < src.length; i++) {
			int j = ((i >> (n - k)) << (n - k - 1)) | (i & ((1 << (n - k - 1)) - 1));
			p[j] = max ? Math.max(p[j], src[i]) : p[j] + src[i];
		}
		return new Factor(vs, new Potential(p));
	}

	public void print(PrintStream out) {
		out.println(this);
		potential.print(out);
	}

	public String toString() {
		return vars.toString();
	}
}

/*
 * Stand-in for the outside model library's blog.FormulaQuery: a conjunction of terms; its answer
 * is the probability that all of them hold.
 */
package blog;

import java.io.PrintStream;
import java.util.List;

import ve.Factor;

public class FormulaQuery extends Query {

	FormulaQuery(List<FuncAppTerm> terms) {
		super(terms);
	}

	public List<FuncAppTerm> terms() {
		return terms;
	}

	public void setJointPosterior(Factor f) {
		setPosterior(f);
	}

	public void printResults(PrintStream out) {
		if (posterior == null) {
			out.println("No answer for " + this);
			return;
		}
		double[] p = posterior.getPotential().values();
		// all terms true is the last entry
		out.println("Probability of " + this + ": " + p[p.length - 1]);
	}
}

/*
 * Stand-in for the outside model library's blog.Query: a query on ground terms and its posterior.
 */
package blog;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import ve.Factor;

public abstract class Query {
	final List<FuncAppTerm> terms;
	private List<BasicVar> vars;
	Factor posterior;

	Query(List<FuncAppTerm> terms) {
		this.terms = terms;
	}

	public void setPosterior(Factor f) {
		posterior = f;
	}

	/** The random variables of the terms, as fixed by compile. */
	public List<BasicVar> getVariables() {
		return vars;
	}

	/** Resolves the function names against the model; false when one does not fit. */
	public boolean checkTypesAndScope(Model m) {
		for (FuncAppTerm t : terms)
			if (!t.resolve(m))
				return false;
		return true;
	}

	public void compile() {
		vars = new ArrayList<>();
		for (FuncAppTerm t : terms)
			vars.add(t.getVariable());
	}

	/** Prints the distribution of the queried variable. */
	public void printResults(PrintStream out) {
		if (posterior == null) {
			out.println("No answer for " + this);
			return;
		}
		double[] p = posterior.getPotential().values();
		out.println("Distribution of values for " + this);
		out.println("\tfalse\t" + p[0]);
		out.println("\ttrue\t" + p[1]);
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (FuncAppTerm t : terms)
			sb.append(sb.length() > 0 ? " & " : "").append(t);
		return sb.toString();
	}
}

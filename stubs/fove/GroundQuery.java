/*
 * Stand-in for the outside model library's fove.GroundQuery: keeps every ground variable that
 * grounds one of the given terms and eliminates the rest.
 */
package fove;

import blog.BasicVar;
import blog.Term;

import java.util.Collection;
import java.util.Set;

public class GroundQuery implements ElimTester {
	private final Set<BasicVar> keep;

	public GroundQuery(Collection<? extends Term> terms) {
		keep = Parfactor.groundVars(terms);
	}

	public boolean shouldEliminate(BasicVar v) {
		return !keep.contains(v);
	}
}

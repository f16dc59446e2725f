/*
 * Stand-in for the outside model library's fove.LiftedMaxElim: elimination as in LiftedVarElim,
 * maximising instead of summing.
 */
package fove;

import blog.Term;

import java.util.Set;

public class LiftedMaxElim {

	public static void liftedMax(Set<Parfactor> parfactors, ElimTester tester, Set<? extends Term> queryTerms,
			boolean simplify, boolean verbose) {
		LiftedVarElim.eliminate(parfactors, tester, true, verbose);
	}
}

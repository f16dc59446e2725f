/*
 * Stand-in for the outside model library's fove.LiftedVarElim: the engine over parfactors. It
 * shatters parfactors by grounding those whose terms overlap unequally, and eliminates by
 * grounding the parfactors and running exact variable elimination on the ground factors.
 */
package fove;

import blog.ArgSpecQuery;
import blog.BasicVar;
import blog.Evidence;
import blog.FormulaQuery;
import blog.FuncAppTerm;
import blog.InferenceEngine;
import blog.Model;
import blog.Query;
import blog.Substitution;
import blog.Term;
import blog.ValueEvidenceStatement;

import common.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import test.Statistics;

import ve.Factor;
import ve.Potential;
import ve.VarElimEngine;

public class LiftedVarElim extends InferenceEngine {
	protected Model pmn;
	protected List<Parfactor> evidenceParfactors = new ArrayList<>();
	protected Map<Query, Set<FuncAppTerm>> conjQueries = new LinkedHashMap<>();

	public LiftedVarElim(Model model, Properties properties) {
		super(model);
		pmn = model;
	}

	/** One ground parfactor per evidence statement. */
	public void setEvidence(Evidence e) {
		super.setEvidence(e);
		evidenceParfactors = new ArrayList<>();
		for (ValueEvidenceStatement s : evidence.getNotParsedValueEvidence())
			evidenceParfactors.add(new Parfactor(List.of(), Constraint.EMPTY, List.of(s.getLeftSide()),
					new Potential(s.getValue() ? new double[] {0, 1} : new double[] {1, 0})));
	}

	public void setQueries(List qs) {
		super.setQueries(qs);
		conjQueries = new LinkedHashMap<>();
		for (Query q : queries)
			conjQueries.put(q, new LinkedHashSet<>(q instanceof FormulaQuery ? ((FormulaQuery) q).terms()
					: List.of(((ArgSpecQuery) q).argSpec())));
	}

	public void answerQueries() {
		for (Map.Entry<Query, Set<FuncAppTerm>> e : conjQueries.entrySet()) {
			Set<Parfactor> set = new LinkedHashSet<>(pmn.getParfactors());
			set.addAll(evidenceParfactors);
			set.add(Parfactor.uniformDistribution(List.of(), Constraint.EMPTY, new ArrayList<>(e.getValue())));
			liftedElim(set, new GroundQuery(e.getValue()), e.getValue(), true, Util.verbose());
			Parfactor r = Parfactor.multiply(new ArrayList<>(set));
			Potential pot = r.potential().copy();
			pot.normalize();
			List<BasicVar> vars = new ArrayList<>();
			for (Term t : r.dimTerms())
				vars.add(t.getVariable());
			e.getKey().setPosterior(new Factor(vars, pot));
		}
	}

	/**
	 * Two terms (in the parfactors or in the given set) that share a ground variable must be equal
	 * and range over the same groundings; each parfactor with a term that breaks this is replaced
	 * by its ground parfactors, until none does.
	 */
	public static void shatter(Set<Parfactor> parfactors, Set<? extends Term> terms) {
		boolean changed = true;
		while (changed) {
			List<Parfactor> owners = new ArrayList<>();
			List<Term> ts = new ArrayList<>();
			List<Set<BasicVar>> vars = new ArrayList<>();
			for (Parfactor p : parfactors) {
				List<Substitution> gs = p.groundings();
				for (Term t : p.dimTerms()) {
					Set<BasicVar> vs = new LinkedHashSet<>();
					for (Substitution s : gs)
						vs.add(Parfactor.ground(t, s).getVariable());
					owners.add(p);
					ts.add(t);
					vars.add(vs);
				}
			}
			for (Term t : terms) {
				owners.add(null);
				ts.add(t);
				vars.add(Parfactor.groundVars(List.of(t)));
			}
			Set<Parfactor> split = new LinkedHashSet<>();
			for (int i = 0; i < ts.size(); i++)
				for (int j = i + 1; j < ts.size(); j++)
					if (!Collections.disjoint(vars.get(i), vars.get(j))
							&& !(ts.get(i).equals(ts.get(j)) && vars.get(i).equals(vars.get(j))))
						for (Parfactor p : new Parfactor[] {owners.get(i), owners.get(j)})
							if (p != null && !p.logicalVars().isEmpty())
								split.add(p);
			for (Parfactor p : split) {
				parfactors.remove(p);
				parfactors.addAll(p.groundParfactors());
			}
			changed = !split.isEmpty();
		}
	}

	/**
	 * Leaves in the set ground parfactors over the variables the tester keeps (and perhaps one
	 * without variables).
	 */
	public static void liftedElim(Set<Parfactor> parfactors, ElimTester tester, Set<? extends Term> queryTerms,
			boolean simplify, boolean verbose) {
		eliminate(parfactors, tester, false, verbose);
	}

	public static void liftedElimOnDemand(Set<Parfactor> parfactors, ElimTester tester,
			Set<? extends Term> queryTerms, boolean verbose) {
		eliminate(parfactors, tester, false, verbose);
	}

	/** Grounds the parfactors and eliminates, by summing or maximising, what the tester says. */
	static void eliminate(Set<Parfactor> parfactors, ElimTester tester, boolean max, boolean verbose) {
		Map<BasicVar, Term> names = new LinkedHashMap<>();
		List<Factor> fs = Parfactor.ground(parfactors, names);
		List<BasicVar> elim = new ArrayList<>();
		for (BasicVar v : names.keySet())
			if (tester.shouldEliminate(v)) {
				elim.add(v);
				Statistics.getInstance().incrOps();
				Statistics.getInstance().incrOpsSO();
			}
		if (verbose)
			System.out.println("Eliminating " + elim);
		parfactors.clear();
		for (Factor f : VarElimEngine.eliminate(fs, elim, max))
			parfactors.add(Parfactor.lift(f, names));
	}
}

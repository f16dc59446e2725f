/*
 * Stand-in for the outside model library's ve.VarElimEngine: exact variable elimination on the
 * ground model, one marginal per query.
 */
package ve;

import blog.BasicVar;
import blog.InferenceEngine;
import blog.Model;
import blog.Query;
import blog.ValueEvidenceStatement;

import fove.Parfactor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

public class VarElimEngine extends InferenceEngine {
	public VarElimEngine(Model model, Properties properties) {
		super(model);
	}

	public void answerQueries() {
		Set<Factor> factors = new LinkedHashSet<>();
		for (Parfactor p : model.getParfactors())
			factors.addAll(p.getFactors());
		for (ValueEvidenceStatement s : evidence.getNotParsedValueEvidence())
			factors.add(new Factor(List.of(s.getLeftSide().getVariable()),
					new Potential(s.getValue() ? new double[] {0, 1} : new double[] {1, 0})));
		for (Query q : queries) {
			List<BasicVar> qvars = q.getVariables();
			Set<Factor> fs = new LinkedHashSet<>(factors);
			double[] ones = new double[1 << qvars.size()];
			Arrays.fill(ones, 1);
			fs.add(new Factor(qvars, new Potential(ones)));
			Set<BasicVar> elim = new LinkedHashSet<>();
			for (Factor f : fs)
				elim.addAll(f.getRandomVars());
			elim.removeAll(qvars);
			Factor m = computeMarginal(fs, new ArrayList<>(elim));
			m.getPotential().normalize();
			q.setPosterior(m);
		}
	}

	/** Multiplies the factors, sums out the given variables and returns the product of the rest. */
	public static Factor computeMarginal(Set<Factor> factors, List<BasicVar> toEliminate) {
		Factor r = new Factor(new ArrayList<>(), new Potential(new double[] {1}));
		for (Factor f : eliminate(factors, toEliminate, false))
			r = r.multiply(f);
		return r;
	}

	/**
	 * Eliminates the variables one at a time, each time the one whose factors span the fewest
	 * variables, by summing or by maximising; returns the factors left.
	 */
	public static List<Factor> eliminate(Collection<Factor> factors, Collection<BasicVar> toEliminate, boolean max) {
		List<Factor> fs = new ArrayList<>(factors);
		Set<BasicVar> elim = new LinkedHashSet<>(toEliminate);
		while (!elim.isEmpty()) {
			BasicVar best = null;
			int bestSize = Integer.MAX_VALUE;
			for (BasicVar v : elim) {
				Set<BasicVar> span = new LinkedHashSet<>();
				for (Factor f : fs)
					if (f.getRandomVars().contains(v))
						span.addAll(f.getRandomVars());
				if (span.size() < bestSize) {
					best = v;
					bestSize = span.size();
				}
			}
			elim.remove(best);
			Factor prod = null;
			for (Factor f : new ArrayList<>(fs))
				if (f.getRandomVars().contains(best)) {
					prod = prod == null ? f : prod.multiply(f);
					fs.remove(f);
				}
			if (prod != null)
				fs.add(prod.eliminate(best, max));
		}
		return fs;
	}
}

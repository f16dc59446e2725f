/*
 * Stand-in for the outside model library's fove.Parfactor: logical variables, a constraint, terms
 * and a potential; it stands for one ground factor per substitution the constraint allows. Equal
 * only to itself.
 */
package fove;

import blog.BasicVar;
import blog.FuncAppTerm;
import blog.LogicalVar;
import blog.Substitution;
import blog.Term;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ve.Factor;
import ve.Potential;
import ve.VarElimEngine;

public class Parfactor {
	private final List<LogicalVar> lvs;
	private Constraint constraint;
	private final List<Term> terms;
	private final Potential potential;

	public Parfactor(Collection<LogicalVar> lvs, Constraint c, List<Term> terms, Potential p) {
		this.lvs = new ArrayList<>(lvs);
		this.constraint = c;
		this.terms = new ArrayList<>(terms);
		this.potential = p;
	}

	public Parfactor(Parfactor p) {
		this(p.lvs, p.constraint, p.terms, p.potential.copy());
	}

	public Set<LogicalVar> logicalVars() {
		return new LinkedHashSet<>(lvs);
	}

	public List<Term> dimTerms() {
		return terms;
	}

	public Constraint constraint() {
		return constraint;
	}

	public Constraint getfConstraint() {
		return constraint;
	}

	public void setfConstraint(Constraint c) {
		constraint = c;
	}

	public Potential potential() {
		return potential;
	}

	/** The substitutions of constants for the logical variables that the constraint allows. */
	List<Substitution> groundings() {
		List<Substitution> subs = new ArrayList<>(List.of(new Substitution()));
		for (LogicalVar v : lvs) {
			List<Substitution> next = new ArrayList<>();
			for (Substitution s : subs)
				for (Term o : v.getType().objects()) {
					Substitution s2 = new Substitution();
					s2.putAll(s);
					s2.put(v, o);
					next.add(s2);
				}
			subs = next;
		}
		subs.removeIf(s -> !constraint.consistent(s));
		return subs;
	}

	static Term ground(Term t, Substitution s) {
		if (t instanceof LogicalVar)
			return s.getOrDefault(t, t);
		FuncAppTerm f = (FuncAppTerm) t;
		if (f.getArgs().length == 0)
			return t;
		Term[] args = new Term[f.getArgs().length];
		for (int i = 0; i < args.length; i++)
			args[i] = ground(f.getArgs()[i], s);
		return new FuncAppTerm(f.getFunction(), args);
	}

	private List<Term> groundTerms(Substitution s) {
		List<Term> ts = new ArrayList<>();
		for (Term t : terms)
			ts.add(ground(t, s));
		return ts;
	}

	/**
	 * The ground factor of ground terms; a variable listed twice keeps the entries where its
	 * places agree. Notes the term of each variable in names.
	 */
	private Factor factor(List<Term> ts, Map<BasicVar, Term> names) {
		List<BasicVar> vars = new ArrayList<>();
		int[] place = new int[ts.size()];
		for (int i = 0; i < ts.size(); i++) {
			BasicVar v = ts.get(i).getVariable();
			names.put(v, ts.get(i));
			if (!vars.contains(v))
				vars.add(v);
			place[i] = vars.indexOf(v);
		}
		double[] p = new double[1 << vars.size()];
		for (int i = 0; i < p.length; i++) {
			int k = 0;
			for (int j = 0; j < place.length; j++)
				k = (k << 1) | ((i >> (vars.size() - 1 - place[j])) & 1);
			p[i] = potential.values()[k];
		}
		return new Factor(vars, new Potential(p));
	}

	public List<Factor> getFactors() {
		return ground(List.of(this), new LinkedHashMap<>());
	}

	/** The ground factors of the parfactors; names gets the term of each variable. */
	static List<Factor> ground(Collection<Parfactor> ps, Map<BasicVar, Term> names) {
		List<Factor> fs = new ArrayList<>();
		for (Parfactor p : ps)
			for (Substitution s : p.groundings())
				fs.add(p.factor(p.groundTerms(s), names));
		return fs;
	}

	/** The ground parfactor of a factor, its variables named by their terms. */
	static Parfactor lift(Factor f, Map<BasicVar, Term> names) {
		List<Term> ts = new ArrayList<>();
		for (BasicVar v : f.getRandomVars())
			ts.add(names.get(v));
		return new Parfactor(List.of(), Constraint.EMPTY, ts, f.getPotential());
	}

	/** Every ground variable of the terms, over all constants of their logical variables' types. */
	static Set<BasicVar> groundVars(Collection<? extends Term> ts) {
		Set<LogicalVar> vs = new LinkedHashSet<>();
		for (Term t : ts)
			for (Object o : t.getSubExprs())
				if (o instanceof LogicalVar)
					vs.add((LogicalVar) o);
		Map<BasicVar, Term> names = new LinkedHashMap<>();
		ground(List.of(uniformDistribution(new ArrayList<>(vs), Constraint.EMPTY, new ArrayList<>(ts))), names);
		return names.keySet();
	}

	/** One ground parfactor per substitution the constraint allows. */
	List<Parfactor> groundParfactors() {
		List<Parfactor> ps = new ArrayList<>();
		for (Substitution s : groundings())
			ps.add(new Parfactor(List.of(), Constraint.EMPTY, groundTerms(s), potential));
		return ps;
	}

	/** Drops each logical variable in no term and raises the potential to the number of its values. */
	public Parfactor simplify() {
		List<LogicalVar> keep = new ArrayList<>(lvs);
		double[] p = potential.values().clone();
		for (LogicalVar v : lvs) {
			boolean used = false;
			for (Term t : terms)
				used |= t.equals(v) || t.getSubExprs().contains(v);
			if (used)
				continue;
			keep.remove(v);
			int n = 0;
			for (Term o : v.getType().objects())
				if (!constraint.excluded(v).contains(o))
					n++;
			for (int i = 0; i < p.length; i++)
				p[i] = Math.pow(p[i], n);
		}
		return keep.size() == lvs.size() ? this : new Parfactor(keep, constraint, terms, new Potential(p));
	}

	/** The parfactor alone when its constraint excludes no constant, else its ground parfactors. */
	public List<Parfactor> redefineDomain() {
		for (LogicalVar v : constraint.logicalVars())
			for (Term t : constraint.excluded(v))
				if (!(t instanceof LogicalVar))
					return groundParfactors();
		return List.of(this);
	}

	public Parfactor copyWithNewDimTerms(List<Term> newTerms) {
		return new Parfactor(lvs, constraint, newTerms, potential);
	}

	/** The product of the parfactors as one ground parfactor; null for an empty list. */
	public static Parfactor multiply(List<Parfactor> ps) {
		if (ps.isEmpty())
			return null;
		Map<BasicVar, Term> names = new LinkedHashMap<>();
		Set<Factor> fs = new LinkedHashSet<>(ground(ps, names));
		return lift(VarElimEngine.computeMarginal(fs, List.of()), names);
	}

	public static Parfactor uniformDistribution(List<LogicalVar> lvs, Constraint c, List<Term> terms) {
		double[] ones = new double[1 << terms.size()];
		Arrays.fill(ones, 1);
		return new Parfactor(lvs, c, terms, new Potential(ones));
	}

	public void print(PrintStream out) {
		out.println(this);
		potential.print(out);
	}

	public String toString() {
		return "{" + lvs + " : " + constraint + " . " + terms + "}";
	}
}

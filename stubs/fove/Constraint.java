/*
 * Stand-in for the outside model library's fove.Constraint: inequalities between a logical
 * variable and another logical variable or a constant.
 */
package fove;

import blog.LogicalVar;
import blog.Substitution;
import blog.Term;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class Constraint {
	public static final Constraint EMPTY = new Constraint(new ArrayList<>());

	private final List<Term[]> pairs;

	private Constraint(List<Term[]> pairs) {
		this.pairs = pairs;
	}

	/** x != y */
	public Constraint(LogicalVar x, Term y) {
		this(List.<Term[]>of(new Term[] {x, y}));
	}

	/** Both constraints hold. */
	public Constraint(Constraint a, Constraint b) {
		this(new ArrayList<>(a.pairs));
		pairs.addAll(b.pairs);
	}

	/** The terms the logical variable must differ from. */
	public Set<Term> excluded(LogicalVar v) {
		Set<Term> ts = new LinkedHashSet<>();
		for (Term[] p : pairs)
			for (int i = 0; i < 2; i++)
				if (p[i].equals(v))
					ts.add(p[1 - i]);
		return ts;
	}

	public Set<LogicalVar> logicalVars() {
		Set<LogicalVar> vs = new LinkedHashSet<>();
		for (Term[] p : pairs)
			for (Term t : p)
				if (t instanceof LogicalVar)
					vs.add((LogicalVar) t);
		return vs;
	}

	/** False when the substitution makes the two sides of an inequality equal. */
	public boolean consistent(Substitution s) {
		for (Term[] p : pairs)
			if (s.getOrDefault(p[0], p[0]).equals(s.getOrDefault(p[1], p[1])))
				return false;
		return true;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (Term[] p : pairs)
			sb.append(sb.length() > 0 ? ", " : "").append(p[0]).append(" != ").append(p[1]);
		return sb.toString();
	}
}

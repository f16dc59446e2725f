/*
 * Stand-in for the outside model library's blog.Term: a logical variable or a function
 * application, equal by value.
 */
package blog;

import java.util.Collection;

public abstract class Term {

	public abstract Type getType();

	/** The arguments. */
	public abstract Collection getSubExprs();

	/** Maps this term's logical variables onto the other term's arguments at the same places. */
	public abstract Substitution makeOverlapSubst(Term t);

	/** The random variable of a ground term. */
	public BasicVar getVariable() {
		return new BasicVar(toString());
	}

	public boolean equals(Object o) {
		return o != null && o.getClass() == getClass() && o.toString().equals(toString());
	}

	public int hashCode() {
		return toString().hashCode();
	}
}

/*
 * Stand-in for the outside model library's blog.LogicalVar: a named logical variable of a type.
 */
package blog;

import java.util.ArrayList;
import java.util.Collection;

public class LogicalVar extends Term {
	private final String name;
	private final Type type;

	LogicalVar(String name, Type type) {
		this.name = name;
		this.type = type;
	}

	public Type getType() {
		return type;
	}

	public Collection getSubExprs() {
		return new ArrayList<Term>();
	}

	public Substitution makeOverlapSubst(Term t) {
		Substitution s = new Substitution();
		s.put(this, t);
		return s;
	}

	public String toString() {
		return name;
	}
}

/*
 * Stand-in for the outside model library's blog.FuncAppTerm: a random function applied to
 * arguments, or a constant (an object or a Timestep literal @N) without arguments. Equal when
 * names and arguments are equal; prints Name(a, b).
 */
package blog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

public class FuncAppTerm extends Term {
	String name;
	Function function;
	private Type type;
	private Term[] args;

	/** A constant of the given type. */
	FuncAppTerm(String name, Type type) {
		this.name = name;
		this.type = type;
		this.args = new Term[0];
	}

	public FuncAppTerm(Function f, Term... args) {
		this.name = f.name;
		this.function = f;
		setSubExprs(args);
	}

	/** A function application whose function is resolved later, by checkTypesAndScope. */
	FuncAppTerm(String name, Term[] args) {
		this.name = name;
		setSubExprs(args);
	}

	public Type getType() {
		return type;
	}

	public Function getFunction() {
		return function;
	}

	public Term[] getArgs() {
		return args;
	}

	public Collection getSubExprs() {
		return new ArrayList<Term>(Arrays.asList(args));
	}

	public void setSubExprs(Term[] newArgs) {
		args = Arrays.copyOf(newArgs, newArgs.length, Term[].class);
	}

	public Substitution makeOverlapSubst(Term t) {
		Substitution s = new Substitution();
		for (int i = 0; i < args.length; i++)
			if (args[i] instanceof LogicalVar && t instanceof FuncAppTerm)
				s.put((LogicalVar) args[i], ((FuncAppTerm) t).args[i]);
		return s;
	}

	/** Resolves the function name in the model; false when it is missing or the arguments do not fit. */
	boolean resolve(Model m) {
		Function f = m.functions.get(name);
		if (f == null || f.argTypes.length != args.length)
			return false;
		for (int i = 0; i < args.length; i++)
			if (args[i].getType() != f.argTypes[i])
				return false;
		function = f;
		return true;
	}

	public String toString() {
		if (args.length == 0)
			return name;
		StringBuilder sb = new StringBuilder(name).append("(");
		for (int i = 0; i < args.length; i++)
			sb.append(i > 0 ? ", " : "").append(args[i]);
		return sb.append(")").toString();
	}
}

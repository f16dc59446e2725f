/*
 * Stand-in for the outside model library's blog.Model: reads model, evidence and query files
 * (types, guaranteed objects, Boolean random functions, factors and parfactors with
 * MultiArrayPotential entries, obs and query statements) and holds the declarations and parfactors.
 */
package blog;

import common.Util;

import fove.Constraint;
import fove.Parfactor;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ve.Potential;

public class Model {
	private static final Pattern TOKEN = Pattern.compile(
			"\\s+|//[^\\n]*|(@\\d+|[A-Za-z_]\\w*|\\d+(\\.\\d*)?([eE][-+]?\\d+)?|!=|[;,()\\[\\].:=&])");
	private static final Type TIMESTEP = new Type("Timestep");

	private Map<String, Type> types = new HashMap<>();
	Map<String, Function> functions = new LinkedHashMap<>();
	private Map<String, FuncAppTerm> objects = new HashMap<>();
	private List<Parfactor> parfactors = new ArrayList<>();

	private List<String> tokens;
	private int pos;
	private Map<String, LogicalVar> scope = new HashMap<>();

	/** Adds the declarations, parfactors, obs and query statements of the file. */
	public void read(String file, Evidence evidence, List<Query> queries) {
		tokens = new ArrayList<>();
		try {
			Matcher m = TOKEN.matcher(Files.readString(Path.of(file)));
			int end = 0;
			while (m.lookingAt()) {
				if (m.group(1) != null)
					tokens.add(m.group(1));
				end = m.end();
				m.region(end, m.regionEnd());
			}
			if (end < m.regionEnd())
				Util.fatalError(file + ": cannot read the text at offset " + end);
		} catch (IOException e) {
			Util.fatalError("Cannot read " + file + ": " + e);
		}
		pos = 0;
		while (pos < tokens.size()) {
			String kw = next();
			if (kw.equals("type")) {
				String n = next();
				types.put(n, new Type(n));
			} else if (kw.equals("guaranteed")) {
				Type t = type(next());
				do {
					String n = next();
					if (peek("[")) {
						next();
						int k = Integer.parseInt(next());
						expect("]");
						for (int i = 1; i <= k; i++)
							object(n + i, t);
					} else
						object(n, t);
				} while (accept(","));
			} else if (kw.equals("random")) {
				expect("Boolean");
				String n = next();
				List<Type> args = new ArrayList<>();
				if (accept("("))
					do
						args.add(type(next()));
					while (accept(","));
				if (!args.isEmpty())
					expect(")");
				functions.put(n, new Function(n, args.toArray(new Type[0])));
			} else if (kw.equals("factor") || kw.equals("parfactor")) {
				parfactors.add(parfactor(kw.equals("parfactor")));
			} else if (kw.equals("obs")) {
				FuncAppTerm t = (FuncAppTerm) term(false);
				expect("=");
				evidence.addValueEvidence(new ValueEvidenceStatement(t, Boolean.parseBoolean(next())));
			} else if (kw.equals("query")) {
				List<FuncAppTerm> ts = new ArrayList<>();
				do
					ts.add((FuncAppTerm) term(false));
				while (accept("&"));
				queries.add(ts.size() == 1 ? new ArgSpecQuery(ts.get(0)) : new FormulaQuery(ts));
			} else
				fail("unknown statement " + kw);
			expect(";");
		}
	}

	private Parfactor parfactor(boolean lifted) {
		scope.clear();
		List<LogicalVar> lvs = new ArrayList<>();
		Constraint c = Constraint.EMPTY;
		if (lifted) {
			do {
				Type t = type(next());
				String n = next();
				LogicalVar v = new LogicalVar(n, t);
				scope.put(n, v);
				lvs.add(v);
			} while (accept(","));
			if (accept(":"))
				do {
					Term x = arg(next());
					expect("!=");
					Term y = arg(next());
					if (!(x instanceof LogicalVar))
						fail("a constraint starts with a logical variable");
					c = new Constraint(c, new Constraint((LogicalVar) x, y));
				} while (accept(","));
			expect(".");
		}
		expect("MultiArrayPotential");
		expect("[");
		expect("[");
		List<Double> es = new ArrayList<>();
		do
			es.add(Double.parseDouble(next()));
		while (accept(","));
		expect("]");
		expect("]");
		expect("(");
		List<Term> terms = new ArrayList<>();
		do
			terms.add(term(true));
		while (accept(","));
		expect(")");
		scope.clear();
		if (es.size() != 1 << terms.size())
			fail(es.size() + " entries for " + terms.size() + " terms");
		double[] v = new double[es.size()];
		for (int i = 0; i < v.length; i++)
			v[i] = es.get(i);
		return new Parfactor(lvs, c, terms, new Potential(v));
	}

	/** A function application; its function is resolved at once only in a parfactor. */
	private Term term(boolean resolve) {
		String n = next();
		List<Term> args = new ArrayList<>();
		if (accept("(")) {
			do
				args.add(arg(next()));
			while (accept(","));
			expect(")");
		}
		FuncAppTerm t = new FuncAppTerm(n, args.toArray(new Term[0]));
		if (resolve && !t.resolve(this))
			fail("undeclared function or wrong arguments: " + t);
		return t;
	}

	private Term arg(String n) {
		if (scope.containsKey(n))
			return scope.get(n);
		if (n.startsWith("@"))
			return new FuncAppTerm(n, TIMESTEP);
		if (!objects.containsKey(n))
			fail("unknown object " + n);
		return objects.get(n);
	}

	private void object(String n, Type t) {
		FuncAppTerm o = new FuncAppTerm(n, t);
		objects.put(n, o);
		t.objects().add(o);
	}

	private Type type(String n) {
		if (!types.containsKey(n))
			fail("unknown type " + n);
		return types.get(n);
	}

	private String next() {
		if (pos >= tokens.size())
			fail("unexpected end of file");
		return tokens.get(pos++);
	}

	private boolean peek(String s) {
		return pos < tokens.size() && tokens.get(pos).equals(s);
	}

	private boolean accept(String s) {
		if (!peek(s))
			return false;
		pos++;
		return true;
	}

	private void expect(String s) {
		if (!accept(s))
			fail("expected " + s + " at " + (pos < tokens.size() ? tokens.get(pos) : "end of file"));
	}

	private void fail(String msg) {
		Util.fatalError("Model: " + msg + " (token " + pos + ")");
	}

	public List<Parfactor> getParfactors() {
		return parfactors;
	}

	public void addParfactor(Parfactor p) {
		parfactors.add(p);
	}

	public void removeParfactors(Collection<Parfactor> ps) {
		parfactors.removeAll(ps);
	}

	/** New collections that hold the same types, functions and parfactors. */
	public Model deepCopy() {
		Model m = new Model();
		m.types = new HashMap<>(types);
		m.functions = new LinkedHashMap<>(functions);
		m.objects = new HashMap<>(objects);
		m.parfactors = new ArrayList<>(parfactors);
		return m;
	}

	public void removeFunctions(Collection<Function> fs) {
		functions.values().removeAll(fs);
	}

	public Set<Function> getFunctionsFromTimeSlice(Set<Parfactor> ps) {
		Set<Term> terms = new LinkedHashSet<>();
		for (Parfactor p : ps)
			terms.addAll(p.dimTerms());
		return getFunctionsFromTerms(terms);
	}

	public Set<Function> getFunctionsFromTerms(Set<Term> terms) {
		Set<Function> fs = new LinkedHashSet<>();
		for (Term t : terms)
			fs.add(((FuncAppTerm) t).function);
		return fs;
	}

	public String getTermName(Term t) {
		return ((FuncAppTerm) t).name;
	}

	/**
	 * The same arguments under the function whose name has from replaced by to; that function is
	 * added to this model when missing.
	 */
	public Term renameTerm(Term t, String from, String to) {
		FuncAppTerm ft = (FuncAppTerm) t;
		String n = ft.name.replace(from, to);
		Function f = functions.get(n);
		if (f == null) {
			f = new Function(n, ft.function.argTypes);
			functions.put(n, f);
		}
		return new FuncAppTerm(f, ft.getArgs());
	}

	/**
	 * Key 1: parfactors whose term names hold "1" and no "2" (or neither), key 2: those holding
	 * both, key 3: those holding "2" and no "1".
	 */
	public HashMap<Integer, Set<Parfactor>> detectSlices() {
		HashMap<Integer, Set<Parfactor>> slices = new HashMap<>();
		for (int k = 1; k <= 3; k++)
			slices.put(k, new LinkedHashSet<>());
		for (Parfactor p : parfactors) {
			boolean one = false, two = false;
			for (Term t : p.dimTerms()) {
				one |= getTermName(t).contains("1");
				two |= getTermName(t).contains("2");
			}
			slices.get(two ? (one ? 2 : 3) : 1).add(p);
		}
		return slices;
	}
}

package fojt;

import blog.Model;
import blog.Term;

import fove.Parfactor;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The parfactors one parcluster sends to a neighbour, or hands on to the next time step.
 */
public class Message {
	private Set<Parfactor> msg;

	public Message(Set<Parfactor> m) {
		this.msg = m;
	}

	public Set<Parfactor> content() {
		return this.msg;
	}

	/**
	 * Replaces each parfactor by one whose terms are renamed with Model.renameTerm, e.g. Hot2(x1)
	 * becomes Hot1(x1) for from "2" and to "1".
	 */
	public void renameParfactors(String from, String to, Model m) {
		Set<Parfactor> renamed = new LinkedHashSet<>();
		for (Parfactor p : this.msg) {
			List<Term> terms = new ArrayList<>();
			for (Term t : p.dimTerms()) {
				terms.add(m.renameTerm(t, from, to));
			}
			renamed.add(p.copyWithNewDimTerms(terms));
		}
		this.msg = renamed;
	}

	public void print(PrintStream out) {
		for (Parfactor p : this.msg) {
			out.println(p.toString());
		}
	}

	public void printModel(PrintStream out) {
		for (Parfactor p : this.msg) {
			p.print(out);
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (Parfactor p : this.msg) {
			sb.append(p.toString());
			sb.append(" || ");
		}
		return sb.toString();
	}
}

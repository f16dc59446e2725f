/*
 * Message over a separator that keeps the new separator parfactors psiIJ, and a copy of the
 * previous message's content when there was one. content() returns psiIJ as is when there is no
 * previous message. Otherwise it goes to divide, which pairs each new parfactor with an old one.
 */
package fojt;

import blog.LogicalVar;

import common.Util;

import fove.Parfactor;

import java.io.PrintStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

class HuginMsg extends Message {

	private Set<Parfactor> psiIJ;
	private Set<Parfactor> old;

	/**
	 * A null o marks the first message on this separator; content() then skips division.
	 */
	public HuginMsg(Set<Parfactor> ij, Message o) {
		super(ij);
		this.psiIJ = new HashSet<>(ij);
		if (o != null) {
			this.old = new HashSet<>(o.content());
		} else {
			this.old = null;
		}
	}

	// incorrect behaviour
	private Set<Parfactor> divide() {
		// Each new factor must match an old factor whose terms it covers, with the same excluded
		// constants for every logical variable of the old factor. Matched old factors are removed,
		// so each is paired at most once.
		Set<Parfactor> quotients = new LinkedHashSet<>();
		Set<Parfactor> ij = new HashSet<>(this.psiIJ);
		Set<Parfactor> oIJ = new HashSet<>(this.old);

		Iterator<Parfactor> itIJ = ij.iterator();

		while (itIJ.hasNext()) {
			Parfactor p = itIJ.next();
			boolean added = false;
			// search all remaining old factors for each new factor
			Iterator<Parfactor> itOld = oIJ.iterator();

			while (itOld.hasNext()) {
				Parfactor o = itOld.next();

				if (p.dimTerms().containsAll(o.dimTerms())) {
					boolean fit = true;
					for (LogicalVar l : o.logicalVars()) {
						if (!o.constraint().excluded(l).equals(p.constraint().excluded(l))) {
							fit = false;
							break;
						}
					}

					if (fit) {
						added = true;
						Parfactor result = null;
						if (Util.verbose()) {
							System.out.println(
									"Applying op: Division(" + p.toString() + " / " + o.toString() + ")");
							System.out.println("Result");
							System.out.println(result.dimTerms());
							result.potential().print(System.out);
						}

						quotients.add(result);
						itOld.remove();
						itIJ.remove();
						break;
					}

				}

			}
			// A new factor with no matching old factor ends the process with exit code -1.
			if (!added) {
				System.err.println(
						"New psiIJ has factor (" + p.toString() + ") not compatible with old psiIJ");
				System.exit(-1);
			}
		}
		return quotients;
	}

	/**
	 * Recomputed on every call rather than cached.
	 */
	@Override
	public Set<Parfactor> content() {
		if (this.old == null) {
			return this.psiIJ;
		} else {
			return divide();
		}
	}

	public Set<Parfactor> psiIJ() {
		return this.psiIJ;
	}

	@Override
	public void print(PrintStream out) {
		for (Parfactor p : this.psiIJ) {
			out.println(p.toString());
		}
	}

	@Override
	public void printModel(PrintStream out) {
		for (Parfactor p : this.psiIJ) {
			out.println(p.toString());
			p.potential().print(out);
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (Parfactor p : this.psiIJ) {
			sb.append(p.toString());
			sb.append(" || ");
		}
		return sb.toString();
	}

}

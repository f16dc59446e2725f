package fojt;

import blog.LogicalVar;

import common.Util;

import java.io.PrintStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Message over a separator. If an earlier message was given, content() is the quotient of the new
 * factors by the old ones.
 */
class HuginMsg implements Message {

	private Set<JTParfactor> psiIJ;
	private Set<JTParfactor> old;

	public HuginMsg(Set<JTParfactor> ij, Message o) {
		// The sets are copied, so later changes to the caller's sets do not reach this message.
		this.psiIJ = new HashSet<>(ij);
		if (o != null) {
			this.old = new HashSet<>(o.content());
		} else {
			this.old = null;
		}
	}

	// incorrect behaviour
	private Set<JTParfactor> divide() {
		Set<JTParfactor> quotients = new LinkedHashSet<>();
		Set<JTParfactor> ij = new HashSet<>(this.psiIJ);
		Set<JTParfactor> oIJ = new HashSet<>(this.old);

		Iterator<JTParfactor> itIJ = ij.iterator();

		while (itIJ.hasNext()) {
			JTParfactor p = itIJ.next();
			boolean added = false;
			// search all remaining old factors for each new factor
			Iterator<JTParfactor> itOld = oIJ.iterator();

			while (itOld.hasNext()) {
				JTParfactor o = itOld.next();

				// An old factor matches when its terms are a subset of the new one's and both
				// exclude the same constants for every logical variable of the old factor. Each
				// old factor is used at most once.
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
						JTParfactor result = null;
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
			// A new factor with no matching old factor ends the program with exit status -1.
			if (!added) {
				System.err.println(
						"New psiIJ has factor (" + p.toString() + ") not compatible with old psiIJ");
				System.exit(-1);
			}
		}
		return quotients;
	}

	@Override
	public Set<JTParfactor> content() {
		if (this.old == null) {
			return this.psiIJ;
		} else {
			return divide();
		}
	}

	public Set<JTParfactor> psiIJ() {
		return this.psiIJ;
	}

	@Override
	public void print(PrintStream out) {
		for (JTParfactor p : this.psiIJ) {
			out.println(p.toString());
		}
	}

	@Override
	public void printModel(PrintStream out) {
		for (JTParfactor p : this.psiIJ) {
			out.println(p.toString());
			p.potential().print(out);
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (JTParfactor p : this.psiIJ) {
			sb.append(p.toString());
			sb.append(" || ");
		}
		return sb.toString();
	}

}

/*
 * Stand-in for the outside model library's blog.ValueEvidenceStatement: a ground term observed
 * true or false.
 */
package blog;

public class ValueEvidenceStatement {
	private final FuncAppTerm leftSide;
	private final boolean value;

	ValueEvidenceStatement(FuncAppTerm leftSide, boolean value) {
		this.leftSide = leftSide;
		this.value = value;
	}

	public Term getLeftSide() {
		return leftSide;
	}

	public boolean getValue() {
		return value;
	}

	public boolean checkTypesAndScope(Model m) {
		return leftSide.resolve(m);
	}

	public String toString() {
		return leftSide + " = " + value;
	}
}

/*
 * Stand-in for the outside model library's blog.Evidence: a list of value evidence statements.
 */
package blog;

import java.util.ArrayList;
import java.util.List;

public class Evidence {
	private final List<ValueEvidenceStatement> statements = new ArrayList<>();
	private int time;

	public List<ValueEvidenceStatement> getNotParsedValueEvidence() {
		return statements;
	}

	public void addValueEvidence(ValueEvidenceStatement s) {
		statements.add(s);
	}

	public void addAll(Evidence e) {
		statements.addAll(e.statements);
	}

	/** Statements are checked when they are added to an engine; nothing is left to prepare. */
	public void compile() {
	}

	public void setTime(int t) {
		time = t;
	}
}

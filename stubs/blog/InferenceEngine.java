/*
 * Stand-in for the outside model library's blog.InferenceEngine: keeps the evidence and queries
 * that fit the engine's model and leaves the rest out.
 */
package blog;

import java.util.ArrayList;
import java.util.List;

public abstract class InferenceEngine {
	protected final Model model;
	protected Evidence evidence = new Evidence();
	protected List<Query> queries = new ArrayList<>();

	public InferenceEngine(Model m) {
		model = m;
	}

	public void setEvidence(Evidence e) {
		evidence = new Evidence();
		for (ValueEvidenceStatement s : e.getNotParsedValueEvidence())
			if (s.checkTypesAndScope(model))
				evidence.addValueEvidence(s);
			else
				System.out.println("Evidence " + s + " does not fit the model; left out.");
		evidence.compile();
	}

	public void setQueries(List qs) {
		queries = new ArrayList<>();
		for (Object o : qs) {
			Query q = (Query) o;
			if (q.checkTypesAndScope(model)) {
				q.compile();
				queries.add(q);
			} else
				System.out.println("Query " + q + " does not fit the model; left out.");
		}
	}

	public abstract void answerQueries();

	public void storeStats() {
	}
}

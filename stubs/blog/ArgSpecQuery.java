/*
 * Stand-in for the outside model library's blog.ArgSpecQuery: a query on one term, with the time
 * step it is asked at and the time it asks about (both -1 until set).
 */
package blog;

import java.util.ArrayList;
import java.util.List;

public class ArgSpecQuery extends Query {
	private int timeStep = -1;
	private int queriedTime = -1;

	ArgSpecQuery(FuncAppTerm term) {
		super(new ArrayList<>(List.of(term)));
	}

	public FuncAppTerm argSpec() {
		return terms.get(0);
	}

	public Integer getTimeStep() {
		return timeStep;
	}

	public void setTimeStep(int t) {
		timeStep = t;
	}

	public Integer getQueriedTime() {
		return queriedTime;
	}

	public void setQueriedTime(int t) {
		queriedTime = t;
	}
}

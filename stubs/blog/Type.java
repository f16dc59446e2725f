/*
 * Stand-in for the outside model library's blog.Type: a named type and its guaranteed objects.
 */
package blog;

import java.util.ArrayList;
import java.util.List;

public class Type {
	private String name;
	private List<FuncAppTerm> objects = new ArrayList<>();

	Type(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/** The guaranteed objects, as constants. */
	public List<FuncAppTerm> objects() {
		return objects;
	}

	public String toString() {
		return name;
	}
}

/*
 * Stand-in for the outside model library's blog.BasicVar: a ground random variable, a function
 * name and constant arguments, equal by value.
 */
package blog;

public class BasicVar implements BayesNetVar {
	private final String text;

	BasicVar(String text) {
		this.text = text;
	}

	public boolean equals(Object o) {
		return o instanceof BasicVar && ((BasicVar) o).text.equals(text);
	}

	public int hashCode() {
		return text.hashCode();
	}

	public String toString() {
		return text;
	}
}

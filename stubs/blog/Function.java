/*
 * Stand-in for the outside model library's blog.Function: a Boolean random function, its name
 * and argument types.
 */
package blog;

public class Function {
	final String name;
	final Type[] argTypes;

	Function(String name, Type[] argTypes) {
		this.name = name;
		this.argTypes = argTypes;
	}

	public String toString() {
		return name;
	}
}

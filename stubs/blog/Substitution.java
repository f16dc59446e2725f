/*
 * Stand-in for the outside model library's blog.Substitution: logical variables to terms.
 */
package blog;

import java.util.HashMap;

public class Substitution extends HashMap<LogicalVar, Term> {
}

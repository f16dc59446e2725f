/*
 * Stand-in for the outside model library's fove.ElimTester: says which ground variables
 * elimination removes.
 */
package fove;

import blog.BasicVar;

public interface ElimTester {
	boolean shouldEliminate(BasicVar v);
}

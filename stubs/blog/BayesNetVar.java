/*
 * Stand-in for the outside model library's blog.BayesNetVar: a random variable of the ground model.
 */
package blog;

public interface BayesNetVar {
}

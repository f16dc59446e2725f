package fojt;

import blog.LogicalVar;
import blog.Term;

import fove.Parfactor;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A node of a first-order decomposition tree: a leaf holds one parfactor, an inner node two
 * children. cluster is set by FODT.computeProperties.
 */
public class Node {
	protected Set<Term> cluster;
	protected List<Node> children;
	Parfactor parfactor;	// null for an inner node
	Set<Term> terms;	// the terms of all parfactors below this node

	Node(Parfactor p){
		parfactor = p;
		children = new ArrayList<Node>();
		terms = new LinkedHashSet<Term>(p.dimTerms());
	}

	Node(Node left, Node right){
		children = new ArrayList<Node>(List.of(left, right));
		terms = new LinkedHashSet<Term>(left.terms);
		terms.addAll(right.terms);
	}

	/** The logical variables of the cluster's terms, and of a leaf's parfactor. */
	protected Set<LogicalVar> logicalVars(){
		Set<LogicalVar> lvs = new LinkedHashSet<LogicalVar>();
		if(parfactor != null)
			lvs.addAll(parfactor.logicalVars());
		for(Term t: cluster)
			for(Object o: t.getSubExprs())
				if(o instanceof LogicalVar)
					lvs.add((LogicalVar) o);
		return lvs;
	}

	/** Prints the subtree in prefix order; with parfactors, each leaf's parfactor too. */
	protected void print(PrintStream out, String pre, boolean parfactors){
		out.println(pre + cluster);
		if(parfactors && parfactor != null)
			out.println(pre + parfactor);
		for(Node c: children)
			c.print(out, pre + "\t", parfactors);
	}
}

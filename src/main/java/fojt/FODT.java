package fojt;

import blog.Term;

import fove.Parfactor;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A first-order decomposition tree over parfactors: a binary tree with one leaf per parfactor,
 * composed along a min-degree elimination order of the terms.
 */
public class FODT {

	private Node root;

	protected FODT(Set<Parfactor> factors){
		List<Node> trees = new ArrayList<Node>();
		Set<Term> terms = new LinkedHashSet<Term>();
		for(Parfactor p: factors){
			trees.add(new Node(p));
			terms.addAll(p.dimTerms());
		}
		while(!terms.isEmpty()){
			// eliminate the term with the fewest neighbours: compose the trees that hold it
			Term best = null;
			int degree = Integer.MAX_VALUE;
			for(Term t: terms){
				Set<Term> nbs = new LinkedHashSet<Term>();
				for(Node n: trees)
					if(n.terms.contains(t))
						nbs.addAll(n.terms);
				nbs.retainAll(terms);
				if(nbs.size() < degree){
					best = t;
					degree = nbs.size();
				}
			}
			terms.remove(best);
			Node composed = null;
			for(Node n: new ArrayList<Node>(trees))
				if(n.terms.contains(best)){
					composed = composed == null ? n : new Node(composed, n);
					trees.remove(n);
				}
			trees.add(composed);
		}
		for(Node n: trees)
			root = root == null ? n : new Node(root, n);
	}

	/**
	 * Sets each node's cluster: a leaf its parfactor's terms, an inner node its cutset and
	 * context, so that the clusters form a junction tree.
	 */
	protected void computeProperties(){
		computeCluster(root, new LinkedHashSet<Term>());
	}

	private void computeCluster(Node n, Set<Term> acutset){
		if(n.children.isEmpty()){
			n.cluster = new LinkedHashSet<Term>(n.parfactor.dimTerms());
			return;
		}
		Set<Term> cutset = new LinkedHashSet<Term>(n.children.get(0).terms);
		cutset.retainAll(n.children.get(1).terms);
		cutset.removeAll(acutset);
		n.cluster = new LinkedHashSet<Term>(cutset);
		for(Term t: n.terms)
			if(acutset.contains(t))
				n.cluster.add(t);
		Set<Term> below = new LinkedHashSet<Term>(acutset);
		below.addAll(cutset);
		for(Node c: n.children)
			computeCluster(c, below);
	}

	protected Node getRoot(){
		return root;
	}
}

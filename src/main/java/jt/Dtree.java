package jt;

import blog.BasicVar;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import ve.Factor;

/**
 * A decomposition tree over ground factors: a binary tree with one leaf per factor, composed along
 * a min-degree elimination order.
 */
public class Dtree {

	private DtNode root;

	protected Dtree(Set<Factor> factors){
		List<DtNode> trees = new ArrayList<DtNode>();
		Set<BasicVar> vars = new LinkedHashSet<BasicVar>();
		for(Factor f: factors){
			trees.add(new DtNode(f));
			vars.addAll(f.getRandomVars());
		}
		while(!vars.isEmpty()){
			// eliminate the variable with the fewest neighbours: compose the trees that hold it
			BasicVar best = null;
			int degree = Integer.MAX_VALUE;
			for(BasicVar v: vars){
				Set<BasicVar> nbs = new LinkedHashSet<BasicVar>();
				for(DtNode t: trees)
					if(t.vars.contains(v))
						nbs.addAll(t.vars);
				nbs.retainAll(vars);
				if(nbs.size() < degree){
					best = v;
					degree = nbs.size();
				}
			}
			vars.remove(best);
			DtNode composed = null;
			for(DtNode t: new ArrayList<DtNode>(trees))
				if(t.vars.contains(best)){
					composed = composed == null ? t : new DtNode(composed, t);
					trees.remove(t);
				}
			trees.add(composed);
		}
		for(DtNode t: trees)
			root = root == null ? t : new DtNode(root, t);
	}

	/**
	 * Sets each node's cluster: a leaf its factor's variables, an inner node its cutset and
	 * context, so that the clusters form a junction tree.
	 */
	protected void computeProperties(){
		computeCluster(root, new LinkedHashSet<BasicVar>());
	}

	private void computeCluster(DtNode n, Set<BasicVar> acutset){
		if(n.children.isEmpty()){
			n.cluster = new LinkedHashSet<BasicVar>(n.randvars);
			return;
		}
		Set<BasicVar> cutset = new LinkedHashSet<BasicVar>(n.children.get(0).vars);
		cutset.retainAll(n.children.get(1).vars);
		cutset.removeAll(acutset);
		n.cluster = new LinkedHashSet<BasicVar>(cutset);
		for(BasicVar v: n.vars)
			if(acutset.contains(v))
				n.cluster.add(v);
		Set<BasicVar> below = new LinkedHashSet<BasicVar>(acutset);
		below.addAll(cutset);
		for(DtNode c: n.children)
			computeCluster(c, below);
	}

	protected DtNode getRoot(){
		return root;
	}
}

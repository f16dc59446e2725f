package jt;

import blog.BasicVar;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import ve.Factor;
import ve.Potential;

/**
 * A node of a decomposition tree: a leaf holds one factor, an inner node two children. cluster is
 * set by Dtree.computeProperties.
 */
public class DtNode {
	protected Set<BasicVar> cluster;
	protected List<BasicVar> randvars;	// the factor's variables, in order; empty for an inner node
	protected List<DtNode> children;
	private Factor factor;
	Set<BasicVar> vars;	// the variables of all factors below this node

	DtNode(Factor f){
		factor = f;
		randvars = f.getRandomVars();
		children = new ArrayList<DtNode>();
		vars = new LinkedHashSet<BasicVar>(randvars);
	}

	DtNode(DtNode left, DtNode right){
		randvars = new ArrayList<BasicVar>();
		children = new ArrayList<DtNode>(List.of(left, right));
		vars = new LinkedHashSet<BasicVar>(left.vars);
		vars.addAll(right.vars);
	}

	/** null for an inner node */
	protected Potential potential(){
		return factor == null ? null : factor.getPotential();
	}
}

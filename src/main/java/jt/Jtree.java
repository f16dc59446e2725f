package jt;

import blog.BasicVar;
import blog.BayesNetVar;
import blog.Query;

import common.Util;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import ve.Factor;
import ve.Potential;

/**
 * A model of a join tree (or clique tree). It is build from a given dt.
 * This join tree computes new messages that are passed arround in the tree.
 * 
 **/
public class Jtree {

	private Dtree dt;
	private List<Cluster> leaves;


	protected Jtree(Set<Factor> factors){
		dt = new Dtree(factors);
		dt.computeProperties();
		leaves = new ArrayList<Cluster>();
		makeMinClusterGraph(dt.getRoot());
		if(Util.verbose()){
			print(System.out);
			printPotentials(System.out);
		}
	}





	/*********************************
	  Methods needed for construction
	 *********************************/
	// Construct a minimal cluster graph.
	private Cluster makeMinClusterGraph(DtNode n){
		// Every new cluster starts as a leaf and is dropped from leaves once it gains a second
		// neighbour.
		Cluster c = new Cluster(n);
		leaves.add(c);	

		// Children are copied because merged children append their own children to this list, and
		// the index loop handles those in the same pass.
		ArrayList<DtNode> ncs = new ArrayList<DtNode>(n.children);
		for(int i=0; i<ncs.size(); i++){
			// Merge a neighbour with a parent, if they belong to the same cluster
			boolean overlapRvs = oneIsSubset(new HashSet<BasicVar>(c.dimTerms()), ncs.get(i).cluster);
			if(overlapRvs){
				c.mergeWith(ncs.get(i));
				ncs.addAll(ncs.get(i).children);
			}else{
				// Take us out of the leave list.
				if(c.neighbours().size() == 1){
					leaves.remove(c);
				}
				// Create clusters for a new branch.
				Cluster neighbour = makeMinClusterGraph(ncs.get(i));
				c.addNeighbour(neighbour);
				// A neighbour with more than one neighbour is no leaf.
				if(neighbour.neighbours().size() > 1){
					leaves.remove(neighbour);
				}
			}
		}
		return c;
	}

	/**
	 * True when either set contains the other, so a child with an empty cluster, or one nested in
	 * the parent's variables, is merged instead of getting its own branch.
	 */
	private boolean oneIsSubset(Set<BasicVar> rvs1, Set<BasicVar> rvs2){
		if(! rvs1.containsAll(rvs2) && ! rvs2.containsAll(rvs1)){
			return false;
		}
		return true;
	}



	/*********************************
	  Methods needed for message passing phase
	 *********************************/

	// Do the actual message passing
	protected void passMsgs(int phase) {
		// Collect
		List<Cluster> currCs = new ArrayList<Cluster>(leaves);
		// Collect starts from all leaves at once. The list grows while it is walked by index, so
		// clusters returned by prepareProp are handled in the same loop.
		setVisitedForLeaves(true);
		for(int i=0; i<currCs.size(); i++){
			currCs.addAll(currCs.get(i).prepareProp(phase));
		}
		// Flags are cleared between the sweeps so distribute can reach every cluster again.
		resetVisited();
		// Distribute
		currCs = new ArrayList<Cluster>(leaves);
		setVisitedForLeaves(true);
		for(int i=0; i<currCs.size(); i++){
			currCs.addAll(currCs.get(i).pass());
		}
		resetVisited();
		if(Util.verbose()){
			printPotentials(System.out);
		}
	}


	/*********************************
	  Methods for doing the inference
	 *********************************/

	protected void addEvidence(List<Factor> evidenceFactors){
		// Each factor goes into the first cluster, searched breadth-first from the first leaf,
		// that accepts it. Accepted factors are removed from the caller's list, so what stays
		// there is the evidence no cluster took.
		Iterator<Factor> it = evidenceFactors.iterator();
		while(it.hasNext()){
			Factor ePf = it.next();
			List<Cluster> clusters = new ArrayList<Cluster>();
			clusters.add(leaves.get(0));
			clusters.get(0).setVisited(true);
			for(int i = 0; i < clusters.size(); i++){
				boolean added = clusters.get(i).addEvidence(ePf);
				if(added){
					// Entered evidence is taken out of the remaining list
					it.remove();
					break;
				}
				for(Cluster c: clusters.get(i).neighbours()){
					if(!c.visited()){
						c.setVisited(true);
						clusters.add(c);
					}
				}
			}
			// Runs for every factor, entered or not, so the next search starts with clear flags.
			resetVisited();
		}
		if(Util.verbose()){
			printPotentials(System.out);
		}


		// Some evidence factors could not be added.
		if(! evidenceFactors.isEmpty()) { 
			System.out.println("Not all evidence could be entered into the tree.\nRemaining evidence:");
			for (Factor e : evidenceFactors) {
				e.print(System.out);
			}
		}
	}

	protected void recordAnswer(Query query, Collection<? extends BayesNetVar> queryVars) {
		Factor queryFactor = queryCluster(queryVars);
		if(queryFactor != null){
			// Normalises a copy so the cluster's own potential keeps its unnormalised values.
			Potential pot = queryFactor.getPotential().copy();
			pot.normalize();
			List<BasicVar> vars = new ArrayList<BasicVar>();
			for(BayesNetVar v: queryVars){
				// Every query var must be a BasicVar, or this cast throws.
				vars.add((BasicVar)v);
			}
			query.setPosterior(new Factor(vars, pot));
		}else{
			System.out.println("No cluster contained the query term or something went " +
			"wrong during solving.\n Query: "+query.toString());
		}
	}


	/**
	 * Breadth-first from all leaves. Solves the first cluster that holds all query vars, or
	 * returns null if none does.
	 */
	private Factor queryCluster(Collection<? extends BayesNetVar> queryVars) {

		List<Cluster> clusters = new ArrayList<Cluster>(leaves);
		setVisitedForLeaves(true);

		for(int i = 0; i < clusters.size(); i++){
			Cluster c = clusters.get(i);
			if (c.containsQueryVars(queryVars)) {
				// The early return skips the reset at the end, so flags are cleared here, from
				// every leaf the search started at.
				for(Cluster l: leaves)
					l.resetVisited();
				return c.solve(queryVars);
			}
			for(Cluster n : c.neighbours()){
				if (!n.visited()) {
					n.setVisited(true);
					clusters.add(n);
				}
			}
		}

		resetVisited();
		return null;
	}


	/*********************************
	  Methods for accessing basic tree properties
	 *********************************/

	public int size(){
		return countClusters();
	}

	private int countClusters() {
		List<Cluster> list = new ArrayList<Cluster>();
		// Counts only clusters reachable from the first leaf, and needs at least one leaf.
		list.add(leaves.get(0));
		leaves.get(0).setVisited(true);
		for(int i=0; i < list.size(); i++){
			for(Cluster n : list.get(i).neighbours()){
				if(!n.visited()){
					n.setVisited(true);
					list.add(n);
				}
			}
		}
		resetVisited();
		return list.size();
	}

	public int width(){
		return findLargestClusterSize();
	}

	private int findLargestClusterSize(){
		int max = 0;
		List<Cluster> list = new ArrayList<Cluster>();
		list.add(leaves.get(0));
		leaves.get(0).setVisited(true);
		for(int i=0; i < list.size(); i++){
			if(list.get(i).width()>max){
				max = list.get(i).width();
			}
			for(Cluster n : list.get(i).neighbours()){
				if(!n.visited()){
					n.setVisited(true);
					list.add(n);
				}
			}
		}
		resetVisited();
		return max;
	}

	/*********************************
	  Helpers
	 *********************************/
	protected void reset(){
		leaves.get(0).resetClusterSet();
	}

	protected void resetVisited(){
		leaves.get(0).resetVisited();
	}

	protected void setVisitedForLeaves(boolean b) {
		for(Cluster l: leaves){
			l.setVisited(b);
		}
	}

	protected void print(PrintStream out){
		leaves.get(0).print(out, "");
		leaves.get(0).resetVisited();
	}

	protected void printPotentials(PrintStream out) {
		out.println("----------------------");
		leaves.get(0).printPotential(out);
		leaves.get(0).resetVisited();

	}


}

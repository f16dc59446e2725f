/*
 * Represents one node of a cluster tree: its variables, its local factors, any evidence factors,
 * and the separators shared with each neighbour. addNeighbour links two clusters both ways, and
 * addEvidence copies an evidence factor to connected clusters that hold its variables. prepareProp
 * builds a Shafer-Shenoy propagation object from the local factors plus evidence, so evidence must
 * be added first. pass then sends one message inwards and later the rest outwards. All traversals
 * share the visited flag, so it must be reset between them.
 */
package jt;

import blog.BasicVar;
import blog.BayesNetVar;

import common.Util;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ve.Factor;
import ve.VarElimEngine;

public class Cluster {
// a cluster of terms
	private boolean visited;
	/**
	 * Each separator is this cluster's variables kept in their own order and filtered to those the
	 * neighbour also has; both ends of an edge hold the same Set object.
	 */
	private Map<Cluster,Set<BasicVar>> neighbours; // list of neighbours and corresponding separator
	private Set<Factor> 				model; 	// the cluster's local model - these becomes the factors to eliminate
	private List<BasicVar> 				randvars;	// the variable terms attached to this node
	/**
	 * Filled by addEvidenceInSeparator and emptied by resetClusterSet; prepareProp copies it into
	 * the propagation model.
	 */
	private Set<Factor>  			    evidence;// additional potentials from e.g. evidence 
	/**
	 * Null until prepareProp runs; printPotential uses that to decide what to print.
	 */
	private GroundPropagation           arch;
	/**
	 * Set when pass sends the inward message; the outward phase skips it, and it stays null on the
	 * cluster that never sends inwards.
	 */
	private Cluster						upLink;  // the neighbour the inward message was sent to
	
	public Cluster (DtNode n){
		visited = false;
		randvars = new ArrayList<BasicVar>();
		randvars.addAll (n.cluster);
		
		model = new LinkedHashSet<Factor>();
		if (n.potential() != null) // TODO: should we store deterministic potentials separately? 
			model.add (new Factor (new ArrayList<>(n.randvars), n.potential()));			
		
		neighbours = new HashMap<Cluster,Set<BasicVar>>();
		evidence = new LinkedHashSet<Factor> ();
		upLink = null;
	}
	
	protected void addNeighbour (Cluster n){
		// Example: this cluster [A,B,C] and neighbour [B,C,D] give separator {B,C}.
		Set<BasicVar> separator = new LinkedHashSet<BasicVar> (randvars);
		separator.retainAll(n.randvars);
		neighbours.put(n, separator);
		
		// The edge is registered on both sides, so one call per edge is enough.
		n.neighbours.put(this,separator);
	}
	
	/**
	 * Adds only variables not already present, so width() counts distinct variables in order of
	 * first appearance.
	 */
	protected void mergeWith (DtNode n){
		for (BasicVar t: n.cluster)
			if (!randvars.contains(t))
				randvars.add(t);
		
		if (n.potential() != null) // if not a deterministic potential then add
			model.add (new Factor (new ArrayList<>(n.randvars), n.potential()));
	}
	
	protected Set<Cluster> prepareProp (int archType){ 


		// A fresh object each call, so messages from an earlier propagation are discarded.
		arch = new GroundShaferShenoyProp ();
	
		arch.setModel(model, evidence);

		// Claims neighbours by setting their flag, so a cluster reachable from several neighbours
		// is returned only once until flags are reset.
		Set<Cluster> unvisited = new LinkedHashSet<Cluster> ();

		// mark unvisited neighbours as visited
		for (Cluster c: neighbours.keySet())
			if (!c.visited){
				c.visited = true;
				unvisited.add (c);
			}

		
		return unvisited;		
	}
	
	
// --------- propagation
	protected Set<Cluster> pass (){
		// Inward case: with 3 neighbours and 2 messages received, the one missing sender is the
		// upLink. A leaf with one neighbour sends immediately after receiving nothing.
		if (arch.msgCount() == neighbours.size()-1){ 	// send to upLink	
			Set<Cluster> senders = new LinkedHashSet<Cluster> (neighbours.keySet());
			senders.removeAll(arch.senders());
			// Exactly one neighbour may lack a message; anything else prints a diagnostic and
			// terminates the process.
			if (senders.size()!=1){
				System.err.println ("Getting the neighbour that has not sent a message failed.\n "+
					  	"Number of neighbours without a message: "+senders.size());
				System.exit(1);
			}
			upLink = senders.iterator().next();
			if (Util.verbose()) System.out.println((this.toString () + " sending to " + upLink.toString()));
			GroundMessage msg = arch.calculate(upLink, neighbours.get(upLink));					
			// Storing the message under this cluster raises upLink's msgCount, which
			// getReadyNeighbours then checks.
			upLink.arch.receive (this,msg);

			return getReadyNeighbours ();
						
		} else if (arch.msgCount() == neighbours.size()) { 	// send to all but upLink
			Set<Cluster> rcvrs = new LinkedHashSet<Cluster> (neighbours.keySet());

			if (upLink!=null) rcvrs.remove(upLink);
			
			for (Cluster c: rcvrs){
				if (Util.verbose()) System.out.println((this.toString () + " sending to " + c.toString()));

				GroundMessage msg = arch.calculate(c, neighbours.get(c));					
				c.arch.receive (this,msg);
			}
			
			// Returns the receivers so the caller can continue the outward pass from them.
			return rcvrs;
		} else {
			System.err.println ("Sending to neighbour(s) requires to have received messages from all neighbours " +
					  				   		"or all but one.\n " +
					  	"Number of neighbours: "+neighbours.size()+
					  	" Number of neighbours with a message: "+ arch.msgCount());
			System.exit(1);
		}
	
		return null;
	}
	
	/**
	 * A neighbour is ready once it has messages from all but one of its own neighbours; marking it
	 * visited keeps it from being returned twice.
	 */
	private Set<Cluster> getReadyNeighbours (){
		Set<Cluster> cs = new LinkedHashSet<Cluster> ();
		for (Cluster c: neighbours.keySet())
			if (c.arch.msgCount() == c.neighbours.size()-1 &&
					!c.visited){
				c.visited = true;
				cs.add(c);
			}
		return cs;
	}

	/**
	 * Returns false, and stores nothing, when this cluster lacks any evidence variable, so the
	 * caller can try another cluster.
	 */
	protected boolean addEvidence (Factor ePf){

		// TODO: use evidence to prune arch.
		
		if (!randvars.containsAll(ePf.getRandomVars())) return false;
			
		addEvidenceInSeparator(ePf);
		return true;
	}
		
	/**
	 * Spreads depth-first through neighbours not yet visited whose separator contains every
	 * evidence variable; the visited flags it leaves set must be reset before another traversal.
	 */
	private void addEvidenceInSeparator (Factor ePf){
		visited = true;
		evidence.add(ePf);
	
		// TODO: fix for large ground terms
		for (Map.Entry<Cluster,Set<BasicVar>> n: neighbours.entrySet())
			if (!n.getKey().visited)
				if (n.getValue().containsAll(ePf.getRandomVars()))
					n.getKey().addEvidenceInSeparator(ePf);
		
	}

	/**
	 * Needs prepareProp first, since arch.getModel() also yields the received message factors.
	 */
	protected boolean containsQueryVars (Collection<? extends BayesNetVar> queryVars){
		
		for (Factor e: evidence)
			if (e.getRandomVars().containsAll(queryVars))
				return true;
		
		for (Factor p: arch.getModel())
			if (p.getRandomVars().containsAll(queryVars))
				return true;
		
		return false;
	}
	
	/**
	 * An evidence factor covering the query is returned as is. Otherwise every cluster variable
	 * except the query ones is eliminated. Example: variables [A,B,C] with query [B] eliminate
	 * [A,C].
	 */
	protected Factor solve (Collection<? extends BayesNetVar> queryVars){
		if (Util.verbose()) System.out.println ("Answering "+queryVars);
		for (Factor e: evidence){
			if (e.getRandomVars().containsAll(queryVars))
				return e;
		}

		// TODO: fix for large ground terms
		Set<Factor> set = new LinkedHashSet<Factor> (arch.getModel());
		List<BasicVar> vars_to_eliminate = new ArrayList<BasicVar> (randvars);
		for (BayesNetVar v: queryVars) {
			// Query variables absent from this cluster give -1 and are ignored; the cast requires
			// each to be a BasicVar.
			int idx = vars_to_eliminate.indexOf((BasicVar) v);
			if (idx != -1)
				vars_to_eliminate.remove(idx);
		}
		return VarElimEngine.computeMarginal (set, vars_to_eliminate);
	}
	
	
	
	// accessors
	protected int width (){ return randvars.size();}
	protected Set<Cluster> neighbours (){ return Collections.unmodifiableSet(neighbours.keySet()); }
	protected void setVisited (boolean v){ visited = v; }
	protected boolean visited (){ return visited; }
	protected List<BasicVar> dimTerms (){ return Collections.unmodifiableList(randvars); }
	
	/**
	 * Clears this flag before recursing, so the walk follows only neighbours still flagged by the
	 * previous traversal and cannot loop back.
	 */
	protected void resetClusterSet (){
		evidence.clear();
		visited = false;
		for (Cluster c: neighbours.keySet())
			if (c.visited)
				c.resetClusterSet();
	}
	
		
	/**
	 * Same walk as resetClusterSet but keeps the evidence.
	 */
	protected void resetVisited (){
		visited = false;
		for (Cluster c: neighbours.keySet())
			if (c.visited)
				c.resetVisited();
	}
	
	
// ------------ printing 
	protected void print (PrintStream out, String pre){
		StringBuilder sb = new StringBuilder ();
		visited = true;
				
		sb.append(pre);
		sb.append(this.toString());
		
		out.println(sb.toString());
			
		for (Cluster c: neighbours.keySet())
			if (!c.visited)
				c.print(out,pre+"\t");		
	}
	
	/**
	 * Before propagation, prints the local factors and the evidence, each evidence entry headed by
	 * "*". Afterwards, prints the propagation model with its messages.
	 */
	protected void printPotential (PrintStream out){
		visited=true;

		out.println (this.toString());
	
		if (arch==null){
			if (!model.isEmpty()){
				for (Factor p: model){
					out.println (p.getRandomVars().toString());
					p.getPotential().print(out);
				}
			}		
			for (Factor e: evidence){
				StringBuilder sb = new StringBuilder ();				
				sb.append("*\n");
				sb.append(e.getRandomVars());
				out.println(sb.toString());
				e.getPotential().print(out);
			}
		} else {
			out.println ("Propagation model");
			arch.printModel(out);

		}
		
		out.println ("----------------------");
		
		for (Cluster c: neighbours.keySet())
			if (!c.visited)
				c.printPotential(out);	
	}
	
		
	public String toString (){
		StringBuilder sb = new StringBuilder ();
		sb.append(randvars.toString());
		return sb.toString();
	}
}

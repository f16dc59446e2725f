/*
 * Keeps one cluster's local factors together with the messages received from neighbours, keyed by
 * sender. calculate combines the local factors with every message except the receiver's own and
 * eliminates all variables outside the separator. The receiving cluster's receive then stores the
 * result. setModel must come first; it also clears the messages, resetting msgCount to zero.
 */
package jt;

import blog.BasicVar;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import test.Statistics;

import ve.Factor;
import ve.VarElimEngine;

public class GroundShaferShenoyProp implements GroundPropagation {
// maintains shafer-shenoy message based architecture
	// TODO: skip boolean potentials (no variables involved) and apply directly to messages

	private Set<Factor> 			 	    model;
	/**
	 * A second message from the same sender replaces the first, so msgCount counts distinct
	 * senders.
	 */
	private Map<Cluster,GroundShaferShenoyMsg> 	msgs;
	
	public GroundShaferShenoyProp (){
		model = new LinkedHashSet<Factor>();
		msgs = new HashMap<Cluster, GroundShaferShenoyMsg>();
	}
	
	public void setModel (Set<Factor> ps, Set<Factor> evidence) {
		// resets the local model and drops all received messages
		model.clear();
		msgs.clear();
		
		model.addAll(ps);
		if (evidence != null && !evidence.isEmpty())
			model.addAll(evidence);

	}
	
	/**
	 * Returns a new set of the local factors plus every received message factor; changing it
	 * leaves the stored state untouched.
	 */
	public Set<Factor> getModel (){
		Set<Factor> fs = new LinkedHashSet<Factor>(model);
		fs.addAll(messages());
		
		return fs;
	}
	
	public GroundMessage calculate (Cluster rcvr, Set<BasicVar> separator){

		Set<Factor> set = new LinkedHashSet<Factor> (model);
		// Leaving out the receiver's own message stops its information from flowing back to it.
		set.addAll(messages(rcvr));			
		
		// Example: factors over {A,B} and {B,C} with separator {B} eliminate {A,C}. Separator
		// variables that appear in no factor are simply not in the set.
		Set<BasicVar> vars_to_eliminate = new LinkedHashSet<BasicVar> ();
		for (Factor f : set)
			vars_to_eliminate.addAll (f.getRandomVars());
		vars_to_eliminate.removeAll (separator);

		Statistics stats = Statistics.getInstance();
		// Records the number of variables eliminated per message in the shared statistics.
		stats.addOps(vars_to_eliminate.size());
		
		Factor m = VarElimEngine.computeMarginal (set, new ArrayList<BasicVar>(vars_to_eliminate));
		return new GroundShaferShenoyMsg (m);
	}
	
	public void receive (Cluster sdr, GroundMessage msg){
		
		// Any other message type terminates the process.
		if (msg instanceof GroundShaferShenoyMsg){
			GroundShaferShenoyMsg m = (GroundShaferShenoyMsg) msg;
			msgs.put(sdr, m);
		} else {
			System.err.println ("Fatal error: sending a "+msg.getClass().getName()+
								" message object within a Shafer-Shenoy architecture.");
			System.exit(-1);
		}

				
	}
	
	private Set<Factor> messages (){
		Set<Factor> ms = new LinkedHashSet<Factor>();
		for (Map.Entry<Cluster,GroundShaferShenoyMsg> m: msgs.entrySet())
			ms.addAll(m.getValue().content());
		
		return ms; 
	}
	
	private Set<Factor> messages (Cluster rcvr){
		Set<Factor> ms = new LinkedHashSet<Factor>();
		for (Map.Entry<Cluster,GroundShaferShenoyMsg> m: msgs.entrySet())
			if (rcvr != m.getKey())
				ms.addAll(m.getValue().content());
		
		return ms;
	}
	
	public int msgCount (){		return msgs.size();	}
	public Set<Cluster> senders () { return  Collections.unmodifiableSet(msgs.keySet());	}
	
	public void print (PrintStream out){		
		out.println("------------");
		for (Factor p: model)
			out.println(p.toString());
		out.println ("Messages");
		for (Map.Entry<Cluster,GroundShaferShenoyMsg> e: msgs.entrySet())
			for (Factor m: e.getValue().content())
				out.println (m.toString());
			
		
	}
	
	public void printModel (PrintStream out){		
		for (Factor p: model){
			out.println(p.toString());
			p.getPotential().print(out);
		}
		out.println ("Messages");
		for (Map.Entry<Cluster,GroundShaferShenoyMsg> e: msgs.entrySet())
			for (Factor m: e.getValue().content()){
				out.println (m.toString());
				m.getPotential().print(out);
			}	
	}
	
	
	public String toString (){
		StringBuilder sb = new StringBuilder ();
		for (Factor p: model){
			sb.append(p.toString());
			sb.append("\n");
		}
		return sb.toString();
	}

}

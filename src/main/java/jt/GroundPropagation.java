/*
 * Contract for per-cluster message passing: setModel loads the factors, and receive stores
 * incoming messages. calculate builds an outgoing message, while msgCount and senders report
 * progress.
 */
package jt;

import blog.BasicVar;

import java.io.PrintStream;
import java.util.Set;

import ve.Factor;

interface GroundPropagation {
	void setModel (Set<Factor> ps, Set<Factor> evidence);
	Set<Factor>         getModel ();

	GroundMessage calculate (Cluster rcvr, Set<BasicVar> separator);
	void receive (Cluster sdr, GroundMessage msg);
	int msgCount ();
	Set<Cluster> senders ();
	
	void print (PrintStream out);
	void printModel (PrintStream out);
	String toString ();

}

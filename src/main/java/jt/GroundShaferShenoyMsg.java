/*
 * Wraps exactly one factor as a message. content gives a read-only view of that one-element set,
 * and the print methods render the factor, printModel including its potential table.
 */
package jt;

import java.io.PrintStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import ve.Factor;

public class GroundShaferShenoyMsg implements GroundMessage{
	private Set<Factor> 	msg;
	
	GroundShaferShenoyMsg (Factor m){
		msg = new HashSet<Factor>();
		msg.add(m);
	}
	
	public Set<Factor> content (){
		return Collections.unmodifiableSet(msg);
	}
	
	public void print (PrintStream out){
		for (Factor p: msg)
			out.println (p.toString());
		
	}
	
	public void printModel (PrintStream out){
		for (Factor p: msg){
			out.println (p.toString());
			p.getPotential().print(out);
		}
	}
	
	public String toString (){
		StringBuilder sb = new StringBuilder ();
		for (Factor p: msg){
			sb.append(p.toString());
			sb.append(" || ");
		}
		return sb.toString();
	}
}

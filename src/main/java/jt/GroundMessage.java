/*
 * Declares what a message exposes: its factors and printing.
 */
package jt;

import java.io.PrintStream;
import java.util.Set;

import ve.Factor;

interface GroundMessage {
	Set<Factor>  content ();
	void print (PrintStream out);
	void printModel (PrintStream out);
	String toString ();
}

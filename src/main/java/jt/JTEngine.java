package jt;

import blog.BasicVar;
import blog.BayesNetVar;
import blog.Model;
import blog.Query;

import fove.LiftedVarElim;
import fove.Parfactor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import test.Statistics;

import ve.Factor;

public class JTEngine extends LiftedVarElim {
	/*
	Junction tree engine following a Shafer-Shenoy style architecture.
	A Jtree is built from the ground factors of the model. Evidence is entered
	into the clusters, messages are passed inwards (once a cluster has received
	messages from all but one neighbour) and then outwards, and queries are
	answered from a cluster containing all query variables.
	*/

	// variables
	private Jtree 	jt;
	private int archType = 0;
	
	// collecting statistics
	private Properties properties;
	/**
	 * Timestamps and durations in nanoseconds.
	 */
	private long start, sM, sA, end, jTreeConstruction;

	public JTEngine (Model model, Properties properties) {
		super (model,properties);
		this.properties = properties;
		start = System.nanoTime();
		
		// The tree is built once here, and its build time is kept for storeStats.
		createJTree();
	}
	
	@Override
	public void answerQueries() {
		// read architecture type
		archType = Integer.parseUnsignedInt(properties.getProperty("archClass", "0"));
		if (archType != 0)
			System.out.println ("Architecture " + archType + 
							" currently not supported. Switching to Shafer-Shenoy inspired architecture.");
		archType = 0;
		
		// Reset here so that sM-start measures only evidence loading.
		start = System.nanoTime();
		
		// load evidence
		if (!evidenceParfactors.isEmpty()) {
			List<Factor> evidencePfs = new ArrayList<Factor>();
			for (Parfactor p : evidenceParfactors)
				evidencePfs.addAll(p.getFactors());
			jt.addEvidence(evidencePfs);
		}
		
		sM = System.nanoTime();
		jt.passMsgs(archType);	

		sA = System.nanoTime();
		getAnswers();
		end = System.nanoTime();
		
	}	
	
	// preprocessing: create tree
	private void createJTree () {

		start = System.nanoTime();
		
		// load in factors
		Collection<Parfactor> pfs = pmn.getParfactors();		
		Set<Factor> factors = new LinkedHashSet<Factor> ();
		for (Parfactor pf: pfs)
			factors.addAll(pf.getFactors());
		
		this.jt = new Jtree (factors);
	
		jTreeConstruction = System.nanoTime();
		// Elapsed build time, not a timestamp.
		jTreeConstruction -= start;
	}
	
	
	private void getAnswers (){
		

		// With no queries, all cluster potentials are printed instead.
		if (queries.isEmpty())
			jt.printPotentials(System.out);
		for (Object o : queries) {
			// Any query that is not a Query throws ClassCastException.
			Query query = (Query) o;
			Collection<? extends BayesNetVar> queryVars = query.getVariables();

			// The simple thing to do here is to make sure that all random variables
			// are basic, since here we know everything is ground.  If one of them
			// is not, die.
			for (BayesNetVar var : queryVars)
				if (!(var instanceof BasicVar))
					throw new IllegalArgumentException ("JTEngine can't handle query " +
							query + " involving non-basic random variable " + var);

			jt.recordAnswer(query, queryVars);
		
		}
		
	}
	
	// extra measurements
	@Override
	public void storeStats (){
		Statistics stats = Statistics.getInstance();
		stats.setJtreeValues (jt.size(), jt.width());
		// Build time plus evidence loading, then message passing, then answering. For example, a 5
		// ms build and 1 ms of evidence loading give 6 ms.
		stats.setJtreeTimes (jTreeConstruction+(sM-start), sA-sM, end-sA);		
	}
	
	/**
	   Print Jtree (for debugging)
	*/
	public void printJtree() {
		jt.print(System.out);
	}


}

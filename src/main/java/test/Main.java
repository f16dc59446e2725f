/*
 * Parses the command line into flags and file names, builds one model with its evidence and
 * queries from all files, and fills the statistics before and after inference. The engine comes
 * from JTInferenceEngine.constructEngine with the collected properties. Evidence and queries are
 * set before answerQueries, and the stats are stored after the results are printed.
 */
package test;

import blog.Evidence;
import blog.InferenceEngine;
import blog.Model;
import blog.Query;

import common.Util;

import fojt.JTInferenceEngine;
import fojt.LiftedJTEngine;

import fove.Parfactor;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Launcher for inference: reads the model, evidence and query files in order, answers the queries
 * with the chosen engine and records the statistics.
 * 
 **/
public class Main {
	
	public static void main(String[] args){
		long start = System.nanoTime();
		Properties props = new Properties();
		List<String> files = new ArrayList<String>();
		for(int i=0; i < args.length; i++){
			if(args[i].equals("-v")){
				Util.setVerbose(true);
			}else if(args[i].equals("-e") && i+1 < args.length){
				// A trailing -e with no value, or a -P whose next argument has no '=', falls to
				// the else branch and is taken as a file name.
				props.setProperty("engineClass", args[++i]);
			}else if(args[i].equals("-P") && i+1 < args.length && args[i+1].contains("=")){
				// The split limit of 2 keeps any later '=' in the value, so -P a=b=c sets a to
				// b=c.
				String[] kv = args[++i].split("=", 2);
				props.setProperty(kv[0], kv[1]);
			}else{
				files.add(args[i]);
			}
		}
		if(files.isEmpty()){
			System.out.println("java test.Main [-v] [-e ENGINE] [-P key=value]... FILE...");
			System.exit(-1);
		}
		Model model = new Model();
		Evidence evidence = new Evidence();
		List<Query> queries = new ArrayList<Query>();
		for(String file : files){
			model.read(file, evidence, queries);
		}
		int groundFactors = 0;
		for(Parfactor pf : model.getParfactors()){
			groundFactors += pf.getFactors().size();
		}
		Statistics stats = Statistics.getInstance();
		// The first file names the run. An absent ondemand property gives Boolean.valueOf(null),
		// which is false.
		stats.setGeneral(files.get(0), props.getProperty("engineClass", ""), model.getParfactors().size(),
				groundFactors, queries.size(), evidence.getNotParsedValueEvidence().size(),
				Boolean.valueOf(props.getProperty("ondemand")));
		
		InferenceEngine engine = JTInferenceEngine.constructEngine(model, props);
		if(engine == null){
			System.exit(1);
		}
		if(Util.verbose() && engine instanceof LiftedJTEngine){
			((LiftedJTEngine) engine).printFODT();
		}
		engine.setEvidence(evidence);
		engine.setQueries(queries);
		engine.answerQueries();
		for(Query query : queries){
			query.printResults(System.out);
		}
		
		engine.storeStats();
		if(stats.isFojt()){
			stats.setAlpha(((LiftedJTEngine) engine).getFOJT().alpha());
		}
		stats.setTotalTime(System.nanoTime()-start);
		Runtime rt = Runtime.getRuntime();
		stats.setMem(rt.totalMemory()-rt.freeMemory());
		stats.print(System.out);
		stats.printStatistics(files.get(0), true, 0);
	}

}

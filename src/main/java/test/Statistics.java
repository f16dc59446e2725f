/*
 * Collects per-run measurements for an inference engine in one process-wide object and writes them
 * either as a CSV row to <path>_stats.csv or as a readable block to a stream. Callers fill it
 * through setGeneral, the setters and the counter increments. They then emit either
 * printStatistics for a whole row, or printGeneral followed by printSpecifics, which together form
 * the same 21-column row in two parts. Split times and counters accumulate across calls: only the
 * split list has a clear method, and setGeneral resets alpha to -1.
 */
package test;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public class Statistics {
	private static Statistics instance = null;
	
	private String filename;
	private String engine;
	private boolean fojt;
	private int modelSize;
	private int domainSize;
	private int graphSize;
	private int clusterSize;
	private int evidenceSize;
	private int queryCount;
	private int alpha;
	private boolean ondemand;
	
	private long totalTime;
	/**
	 * Kept in the order added; setJtreeTimes appends construction, message and query time as three
	 * entries, and addSplitTime entries land in the same list.
	 */
	private List<Long> splitTimes = new ArrayList<Long>();
	private long mem;

  // Operation counters
  // number of operations total
  private long ops = 0;
  // number of operations by type
  private long opsSO;
  private long opsCC;
  private long opsCE;
  private long opsPr;
  private long opsAb;
  private long opsSp;

	private Statistics() {}
	
	/**
	 * Created on the first call and shared by all later callers.
	 */
	public static Statistics getInstance() {
		if(instance == null) {
			instance = new Statistics();
		}
		
		return instance;
	}

	/**
	 * Keeps only the last path segment up to its first dot, e.g. runs/model.v2.blog gives model.
	 * fojt is set when the engine name begins with fojt, and alpha goes back to -1 so a run that
	 * never calls setAlpha records -1.
	 */
	public void setGeneral(String path, String engineName, int modelSizeIn, int domainSizeIn,
			int queryCountIn, int evidenceSizeIn, boolean ondemandIn) {
		String[] parts = path.split("/");
		String fileWithExt = parts[parts.length-1];
		String[] nameParts = fileWithExt.split("\\.");		
		String name = nameParts[0];
		this.filename = name;
		this.engine = engineName;
		if(engineName.startsWith("fojt")) {
			this.fojt = true;
		} else {
			this.fojt = false;
		}
		this.modelSize = modelSizeIn;
		this.domainSize = domainSizeIn;
		this.queryCount = queryCountIn;
		this.evidenceSize = evidenceSizeIn;
		this.alpha = -1;
		this.ondemand = ondemandIn;
	}

	public boolean isFojt() {
		return this.fojt;
	}

	public void setAlpha(int alphaValue) {
		this.alpha = alphaValue;
	}


	public void setMem(long memory){
		this.mem = memory;
	}

	public void setJtreeTimes(long constructionTime, long messageTime, long queryTime){
		this.splitTimes.add(constructionTime);
		this.splitTimes.add(messageTime);
		this.splitTimes.add(queryTime);
	}
	
	public void addSplitTime(long time){
		this.splitTimes.add(time);
	}
	
	public void clearSplitTime(){
		this.splitTimes.clear();
	}

	public void setTotalTime(long totalTimeValue){
		this.totalTime = totalTimeValue;
	}

	public void setJtreeValues(int graphSizeIn, int clusterSizeIn){
		this.graphSize = graphSizeIn;
		this.clusterSize = clusterSizeIn;
	}
	
	/**
	 * ops is independent of the per-type counters: incrementing a typed counter leaves it
	 * unchanged, so the total matches their sum only if callers update both.
	 */
	public void addOps(long count) {
		this.ops += count;
	}
	
	public void incrOps() {
		this.ops += 1;
	}
	
	public void incrOpsSO() {
		this.opsSO += 1;
	}

	public void incrOpsCC() {
		this.opsCC += 1;
	}

	public void incrOpsCE() {
		this.opsCE += 1;
	}

	public void incrOpsPr() {
		this.opsPr += 1;
	}

	public void incrOpsAb() {
		this.opsAb += 1;
	}

	public void incrOpsSp() {
		this.opsSp += 1;
	}

	/**
	 * Writes the first seven columns ending in a comma and without a newline, so printSpecifics
	 * must follow to finish the row. A missing file forces append off so the header is written,
	 * and append=false on an existing file truncates it.
	 */
	public void printGeneral(String path, boolean append){
		try{
			File f = new File(path+"_stats.csv");
			if(!f.exists()) {
				append = false;
			}
			FileWriter fw = new FileWriter(path+"_stats.csv", append);
			PrintWriter pw = new PrintWriter(fw);
			StringBuilder sb = new StringBuilder();
			if(!append){
			sb.append("engine,name,Gsize,|gr(G)|,|Q|,|E|,ondmnd,alpha,|jt|,|pcl|,split_ts,total_t,mem,ops,so,cc,ce,pr,ab,sp,error\n");
			}
			sb.append(this.engine);
			sb.append(",");
			sb.append(this.filename);
			sb.append(",");
			sb.append(this.modelSize);
			sb.append(",");
			sb.append(this.domainSize);
			sb.append(",");
			sb.append(this.queryCount);
			sb.append(",");
			sb.append(this.evidenceSize);
			sb.append(",");
			sb.append(this.ondemand);
			sb.append(",");
			pw.print(sb.toString());
			pw.close();
		}catch (IOException e) {
			System.err.println("Error during writing statistics.");
			e.printStackTrace();
		}

	}

	/**
	 * Always appends, finishing the row begun by printGeneral with the remaining fourteen columns
	 * including the error code, then ends the line.
	 */
	public void printSpecifics(String path, int error){
		try{
			FileWriter fw = new FileWriter(path+"_stats.csv", true);
			PrintWriter pw = new PrintWriter(fw);
			StringBuilder sb = new StringBuilder();
			sb.append(this.alpha);
			sb.append(",");
			sb.append(this.graphSize);
			sb.append(",");
			sb.append(this.clusterSize);
			sb.append(",");
			boolean first = true;
			// All split times share one CSV column, separated by spaces, e.g. 120 340 55. With no
			// split times the column is empty.
			for(Long splitTime : splitTimes){
				if(!first)
					sb.append(" ");
				if(first)
					first = false;
				sb.append(splitTime);
			}
			sb.append(",");
			sb.append(this.totalTime);
			sb.append(",");
			sb.append(this.mem);
			sb.append(",");
			sb.append(this.ops);
			sb.append(",");
			sb.append(this.opsSO);
			sb.append(",");
			sb.append(this.opsCC);
			sb.append(",");
			sb.append(this.opsCE);
			sb.append(",");
			sb.append(this.opsPr);
			sb.append(",");
			sb.append(this.opsAb);
			sb.append(",");
			sb.append(this.opsSp);
			sb.append(",");
			sb.append(error);
			pw.println(sb.toString());		
			pw.close();
		}catch (IOException e) {
			System.err.println("Error during writing statistics.");
			e.printStackTrace();
		}

	}

	/**
	 * Writes a full row in one call, with the same header and column order as printGeneral
	 * followed by printSpecifics.
	 */
	public void printStatistics(String path, boolean append, int error){
		try{
			File f = new File(path+"_stats.csv");
			if(!f.exists()) {
				append = false;
			}
			FileWriter fw = new FileWriter(path+"_stats.csv", append);
			PrintWriter pw = new PrintWriter(fw);
			StringBuilder sb = new StringBuilder();
			if(!append) {
			sb.append("engine,name,Gsize,|gr(G)|,|Q|,|E|,ondmnd,alpha,|jt|,|pcl|,split_ts,total_t,mem,ops,so,cc,ce,pr,ab,sp,error\n");
			}
			sb.append(this.engine);
			sb.append(",");
			sb.append(this.filename);
			sb.append(",");
			sb.append(this.modelSize);
			sb.append(",");
			sb.append(this.domainSize);
			sb.append(",");
			sb.append(this.queryCount);
			sb.append(",");
			sb.append(this.evidenceSize);
			sb.append(",");
			sb.append(this.ondemand);
			sb.append(",");
			sb.append(this.alpha);
			sb.append(",");
			sb.append(this.graphSize);
			sb.append(",");
			sb.append(this.clusterSize);
			sb.append(",");
			boolean first = true; 
			for(Long splitTime : splitTimes){
				if(!first)
					sb.append(" ");
				if(first)
					first = false;
				sb.append(splitTime);
			}
			sb.append(",");
			sb.append(this.totalTime);
			sb.append(",");
			sb.append(this.mem);
			sb.append(",");
			sb.append(this.ops);
			sb.append(",");
			sb.append(this.opsSO);
			sb.append(",");
			sb.append(this.opsCC);
			sb.append(",");
			sb.append(this.opsCE);
			sb.append(",");
			sb.append(this.opsPr);
			sb.append(",");
			sb.append(this.opsAb);
			sb.append(",");
			sb.append(this.opsSp);
			sb.append(",");
			sb.append(error);
			pw.println(sb.toString());		
			pw.close();
		}catch (IOException e) {
			System.err.println("Error during writing statistics.");
			e.printStackTrace();
		}

	}


	/**
	 * Times are held in nanoseconds and memory in bytes, and the conversions use integer division,
	 * so 2,500,000 ns shows as 2 ms and 1500 B as 1 kB. ondemand and alpha are not printed here.
	 */
	public void print(PrintStream out) {
		StringBuilder sb = new StringBuilder();
		sb.append("engine\t");
		sb.append(this.engine);
		sb.append("\nname\t");
		sb.append(this.filename);
		sb.append("\n|G|\t");
		sb.append(this.modelSize);
		sb.append("\n|gr|\t");
		sb.append(this.domainSize);
		sb.append("\n|Q|\t");
		sb.append(this.queryCount);
		sb.append("\n|E|\t");
		sb.append(this.evidenceSize);
		sb.append("\nsize\t");
		sb.append(this.graphSize);
		sb.append("\nwidth\t");
		sb.append(this.clusterSize);
		sb.append("\nSplit times\n");
		int i = 0;
		for(Long splitTime : splitTimes){
			sb.append("t_"+i+"\t");
			i++;
			sb.append(splitTime);
			sb.append(" ns\t");
			sb.append(splitTime/1000000);
			sb.append(" ms\n");
		}
		sb.append("t_total\t");
		sb.append(this.totalTime);
		sb.append(" ns\t");
		sb.append(this.totalTime/1000000);
		sb.append(" ms\nmem\t");
		sb.append(this.mem);
		sb.append(" B\t");
		sb.append(this.mem/1024);
		sb.append(" kB\n");
		sb.append("VE ops\ttot=SO,CC,CE,Pr,Ab,Sp\n");
		sb.append("VE ops\t");
		sb.append(this.ops);
		sb.append("=");
		sb.append(this.opsSO);
		sb.append(",");
		sb.append(this.opsCC);
		sb.append(",");
		sb.append(this.opsCE);
		sb.append(",");
		sb.append(this.opsPr);
		sb.append(",");
		sb.append(this.opsAb);
		sb.append(",");
		sb.append(this.opsSp);

		out.println(sb.toString());
	}
}

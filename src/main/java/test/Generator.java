/*
 * Builds random test models made of logical variables, parameterized boolean random variables and
 * parfactors, then writes them as model, query and evidence files. Each generate call adds the
 * given number of submodels, and each submodel may link to parts made earlier. The lists and sets
 * are never cleared, so every printed file also holds everything generated before it. print must
 * follow generate, because names are given to logical variables only while the model file is
 * written, and the query and evidence files read them.
 */
package test;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * Generator class for inference in blog tests. Generates logical variables, 
 * parfactors and queries for a max number of given logical variables and 
 * parfactors.
 * 
 **/
public class Generator {
	
	private int max;
	private int numSubm;
	/**
	 * Letter counter for type names, used as a base-26 number whose last entry changes fastest.
	 */
	private List<Character> nameCnt;
	private int lvsCnt;
	private int rvsCnt;
	private int pfCnt;
	private List<Logvar> allLvs;
	/**
	 * Only variables that appear in some parfactor, and the logical variables they take, are
	 * written out.
	 */
	private Set<Logvar> usedLvs;
	private List<Prv> allPrvs;
	private Set<Prv> usedPrvs;
	private List<Pf> allPfs;

	protected Generator(int max, int numSubm) {
		this.max = max;
		this.numSubm = numSubm;
		lvsCnt = 0;
		rvsCnt = 0;
		pfCnt = 0;
		nameCnt = new ArrayList<Character>();
		nameCnt.add('A');
		allLvs = new ArrayList<Logvar>();
		usedLvs = new HashSet<Logvar>();
		allPrvs = new ArrayList<Prv>();
		usedPrvs = new HashSet<Prv>();
		allPfs = new ArrayList<Pf>();
	}

	protected void generate() {
		for(int i=0; i<numSubm; i++){
			ArrayList<Logvar> givenLvs = new ArrayList<Logvar>();
			ArrayList<Prv> givenPrvs = new ArrayList<Prv>();
			select(givenLvs, givenPrvs);
			generatePrvs(givenLvs, givenPrvs);
		}
	}
	
	private void select(ArrayList<Logvar> givenLvs, ArrayList<Prv> givenPrvs) {
		// On the first submodel nothing exists yet, so both lists stay empty and the submodel uses
		// only new variables.
		if(allPrvs.isEmpty()){
			return;
		}
		Random rand = new Random();
		
		int selNum;
		int l;
		if(!allLvs.isEmpty()){ // Only select if there are some
			// nextInt needs max above zero; selNum lies between 0 and max-1, and repeated picks
			// are skipped, so fewer items may be chosen.
			selNum= rand.nextInt(max);
			for(int i=0; i<selNum; i++){
				l = rand.nextInt(allLvs.size());
				if(!givenLvs.contains(allLvs.get(l))){
					givenLvs.add(allLvs.get(l));
				}
			}
		}
		
		selNum= rand.nextInt(max);
		int r;
		for(int i=0; i<selNum; i++){
			r = rand.nextInt(allPrvs.size());
			if(!givenPrvs.contains(allPrvs.get(r))){
				givenPrvs.add(allPrvs.get(r));
			}
		}
		
		// Every logical variable of a chosen random variable is added, so new random variables can
		// share them.
		for(Prv p: givenPrvs){
			for(Logvar l2: p.lvs){
				if(!givenLvs.contains(l2)){
					givenLvs.add(l2);
				}
			}
		}
		
	}

	private void generatePrvs(ArrayList<Logvar> givenLvs, ArrayList<Prv> givenPrvs) {
		Random rand = new Random();
		int subLvs = 0;
		// Zero is drawn again until a nonzero count appears, so max must be at least 2 or this
		// loop never ends.
		while(subLvs == 0){
			subLvs = rand.nextInt(max);
		}
		for(int i=0; i<subLvs; i++){
			allLvs.add(new Logvar());
		}
		
		int subPrvs = 0;
		while(subPrvs == 0){
			subPrvs = rand.nextInt(max);
		}
		int i = 0;
		for(int j=0; j<subPrvs; j++){
			// Each random variable takes from zero to three logical variables.
			i = rand.nextInt(4);
			ArrayList<Logvar> prvInput = new ArrayList<Logvar>(i);
			int l;
			int old = -1;
			for(int k=0; k<i; k++){
				l = rand.nextInt(subLvs+givenLvs.size());
				// A draw equal to the one before is drawn again once, and that second draw is not
				// checked.
				if(old != -1 && old == l){
					old = l = rand.nextInt(subLvs+givenLvs.size());
				}
				old = l;
				if(l < givenLvs.size()){
					prvInput.add(givenLvs.get(l));
				}else{
					// Indices past the given list map onto the subLvs logical variables just
					// appended at the end of allLvs; for instance 2 given, subLvs 3 and 10 in
					// allLvs turn l = 3 into 3 - 2 + 7 = 8.
					prvInput.add(allLvs.get(l-givenLvs.size()+(allLvs.size()-subLvs)));
				}
			}
			allPrvs.add(new Prv(prvInput));
		}
		
		int p = 0;
		while(p == 0){
			p = rand.nextInt(max);
		}
		for(int j=0; j<p; j++){
			i = 0;
			while(i == 0){
				// A parfactor always takes from one to three random variables.
				i = rand.nextInt(4);
			}
			ArrayList<Prv> pfInput = new ArrayList<Prv>(i);
			int old = -1;
			for(int k=0; k<i; k++){
				int r = rand.nextInt(givenPrvs.size()+subPrvs);
				if(old != -1 && old == r){
					old = r = rand.nextInt(givenPrvs.size()+subPrvs);
				}
				old = r;
				if(r < givenPrvs.size()){
					pfInput.add(givenPrvs.get(r));
				}else{
					// Same mapping as for logical variables, onto the subPrvs random variables
					// just appended to allPrvs.
					pfInput.add(allPrvs.get(r-givenPrvs.size()+(allPrvs.size()-subPrvs)));
				}
			}
			
			for(Prv r: pfInput){
				usedPrvs.add(r);
				usedLvs.addAll(r.lvs);
			}
			
			// One entry per assignment of the boolean random vars
			int n = (int) Math.pow(2, pfInput.size());
			ArrayList<Double> es = new ArrayList<Double>(n);
			for(int e=0; e<n; e++){
				// Each entry lies between 0.0 and 1.0, rounded to two decimals.
				es.add(Math.round(Math.random()*100)/100.0);
			}
			 allPfs.add(new Pf(pfInput, es));
		}
		
	}

	protected void print(int fileNum) {
		printPfs(fileNum);
		printQs(fileNum);
		printEv(fileNum);	
	}


	private void printPfs(int fileNum) {
		try{
			// Create file
			File file = new File("gen/rand."+fileNum+".mblog");
			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file)));
			
			// print types and guaranteed entities for each logvar
			for(Logvar l : usedLvs){
				 bw.write("type L"+l.getType()+";\n");
				 // Calling getType before getValue in this expression names the logical variable
				 // before its lowercase form is read.
				 bw.write("guaranteed L"+l.getType()+" l"+l.getValue()+"[XXX];\n");
			}
			bw.write("\n");
			
			// print type for each boolean random var
			for (Prv r : usedPrvs) {
				bw.write("random Boolean R" + r.id);
				if (r.lvs.size() > 0) {
					bw.write("(");
					for (int j = 0; j < r.lvs.size(); j++) {
						bw.write("L" + r.lvs.get(j).getType());
						if (j < r.lvs.size() - 1) {
							bw.write(",");
						}
					}
					bw.write(")");
				}
				bw.write(";\n");
			}
			bw.write("\n");
			
			
			// print the parfactors
			for(int i=0; i < allPfs.size(); i++){
				HashSet<Logvar> ls = new HashSet<Logvar>();
				for(Prv p: allPfs.get(i).prvs){
					ls.addAll(p.lvs);
				}
				// Parfactors over random variables with no logical variables are written as plain
				// factors.
				if(ls.isEmpty()){
					bw.write("factor MultiArrayPotential["+allPfs.get(i).entries.toString()+"] (");
					for(int j=0; j < allPfs.get(i).prvs.size(); j++){
						bw.write("R"+allPfs.get(i).prvs.get(j).id); 
						if(j < allPfs.get(i).prvs.size()-1){
							bw.write(",");
						}
					}
					bw.write(");\n");
				}else{
					bw.write("parfactor ");
					int cnt=0;
					for(Logvar l: ls){
						// Each logical variable is declared with its type L plus its name, and the
						// variable itself is named by that name.
						bw.write("L"+l.getType()+" "+l.getType());
						cnt++;
						if(cnt<ls.size()){
							bw.write(",");
						}
					}
					bw.write(".\n\tMultiArrayPotential["+allPfs.get(i).entries.toString()+"]"+"\n\t(");
					for(int j=0; j < allPfs.get(i).prvs.size(); j++){
						bw.write("R"+allPfs.get(i).prvs.get(j).id); 
						if(allPfs.get(i).prvs.get(j).lvs.size() > 0){
							bw.write("(");
							for(int k=0; k<allPfs.get(i).prvs.get(j).lvs.size(); k++){
								bw.write(allPfs.get(i).prvs.get(j).lvs.get(k).getType());
								if(k<allPfs.get(i).prvs.get(j).lvs.size()-1){
									bw.write(",");
								}
							}
							bw.write(")");
						}
						if(j < allPfs.get(i).prvs.size()-1){
							bw.write(",");
						}
					}
					bw.write(");\n");
				} 
			}
			
			// Close writer
			bw.close();
		}catch(IOException e){
			System.err.println("Error while writing model.");
			e.printStackTrace();
		}
	}
	
	
	private void printQs(int fileNum) {
		try{
			// Create file
			File file = new File("gen/rand."+fileNum+".qblog");
			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file)));
			
			// print queries
			for(Prv p : usedPrvs){
				// One query is written for each random variable used in a parfactor, with one
				// constant built from each logical variable's lowercase name.
				bw.write("query R"+p.id);
				if(p.lvs.size() > 0){
					bw.write("(");
					for(int k=0; k<p.lvs.size(); k++){
						bw.write("l"+p.lvs.get(k).getValue()+"1");
						if(k<p.lvs.size()-1){
							bw.write(",");
						}
					}
					bw.write(")");
				}
				bw.write(";\n");
			}

			// Close writer
			bw.close();
		}catch(IOException e){
			System.err.println("Error while writing queries.");
			e.printStackTrace();
		}
	}

	private void printEv(int fileNum) {
		try{
			// Create file
			File file = new File("gen/rand."+fileNum+".eblog");
			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file)));

			// print evidence
			for(Prv p : usedPrvs){
				// Evidence is written only for random variables that take logical variables.
				if(p.lvs.size() > 0){
					bw.write("obs R"+p.id);
					bw.write("(");
					for(int k=0; k<p.lvs.size(); k++){
						bw.write("l"+p.lvs.get(k).getValue()+"NNN");
						if(k<p.lvs.size()-1){
							bw.write(",");
						}
					}
					bw.write(") = true;\n");
				}
			}
			
			// Close writer
			bw.close();
		}catch(IOException e){
			System.err.println("Error while writing evidence.");
			e.printStackTrace();
		}
	}


	private class Logvar {
		
		private int id;
		private String type;
		
		protected Logvar(){
			id = lvsCnt;
			lvsCnt++;
		}
		
		protected String getType(){
			if(type == null){
				// String.valueOf on the list gives text like [A, B]; removing brackets and
				// separators leaves AB.
				type = String.valueOf(nameCnt);
				type = type.replace("[", "");
				type = type.replace("]", "");
				type = type.replace(", ", "");
				type = type.trim();
				Character c = nameCnt.get(nameCnt.size()-1);
				// A last letter Z becomes A and carries left; for instance [A, Z] turns into [B,
				// A], and a single [Z] becomes [A, A].
				if(c == 'Z'){
					nameCnt.set(nameCnt.size()-1, 'A');
					for(int i=nameCnt.size()-2; i>=0; i--){
						Character d = nameCnt.get(i);
						if(d != 'Z'){
							d++;
							nameCnt.set(i, d);
							break;
						}else{
							nameCnt.set(i, 'A');
						}
						if(i == 0){
							nameCnt.add(0, 'A');
						}
					}
					// A single Z carries into a new letter, too.
					if(nameCnt.size() == 1){
						nameCnt.add(0, 'A');
					}
					c = 'A';
				}else{
					c++;
				}
				// A letter that becomes R or L after the step is moved on by one.
				if(c == 'R' || c == 'L'){
					c++;
				}
				nameCnt.set(nameCnt.size()-1, c);
			}
			return type;
		}
		
		protected String getValue(){
			// type is set only by getType, so this returns a value only after getType has run.
			return type.toLowerCase();
		}
		
	}
	
	private class Prv {
		
		private int id;
		private ArrayList<Logvar> lvs;
		
		protected Prv(ArrayList<Logvar> input) {
			id = rvsCnt;
			rvsCnt++;
			lvs = input;
		}
		
	}
	
	private class Pf {
		
		private int id;
		private ArrayList<Prv> prvs;
		private ArrayList<Double> entries;
		
		protected Pf(ArrayList<Prv>input, ArrayList<Double> es) {
			id = pfCnt;
			pfCnt++;
			prvs = input;
			entries = es;
		}
	}

}

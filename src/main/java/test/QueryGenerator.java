/*
 * Expands query templates in the blub directory into families of files in eval: each file
 * containing the marker @t is rewritten once per size k, while unmarked files are copied as they
 * are. main only hands the fixed directory to listDir, which reads each file once to decide
 * whether it is a template and then reopens it for every output file eval/<name>_<k>.<ext>. The
 * eval directory must already exist, since nothing here creates it.
 */
package test;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

/** 
 * Class used to generate multiple queries from one query file
 */
public class QueryGenerator {
	public static void main(String[] args) {
		File f = new File("blub");
		try {
			listDir(f);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * I/O failures in the first scan or in the plain copy propagate to main and stop all remaining
	 * files, while a failure inside a per-k loop only skips that one output file.
	 */
	public static void listDir(File dir) throws IOException {
			File[] files = dir.listFiles();
	
			if(files != null){
				for (int i = 0; i < files.length; i++) {
					File file = new File(files[i].getPath());
					// Expects paths of the form dir/name.ext, so fname is [dir, name, ext]; e.g.
					// blub/q1gr.txt gives name q1gr and extension txt, and a deeper path or an
					// extra dot shifts these indices.
					String[] fname = files[i].getPath().split("(/)|(\\.)");
					System.out.println("File = "+file.getPath());
					BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
					String line = null;
					boolean found = false;
					// This pass stops at the first line containing @t; the file is then reread
					// from the start for each output.
					while ((line = br.readLine()) != null) {
						int idx = line.indexOf("@t");
						if (idx != -1) {
							found = true;
							break;
						}
					}
					br.close();
					if (found) {
						// Sizes 50, 100, ..., 10000, i.e. 200 output files per template.
						for (int k = 50; k <= 10000; k+=50) {
							try {
								br = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
								File file2 = new File("eval/"+fname[1]+"_"+k+"."+fname[2]);
								BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file2)));
								line = null;
								while ((line = br.readLine()) != null) {
									if (line.contains("@t")) {	
										// For each t, four variants: the first @t becomes t and
										// every later one becomes t, t-2, t-5 or t-10, floored at
										// 2. With t=6 the later markers read 6, 4, 2 and 2. A line
										// with a single @t yields four identical lines, and for
										// k=50 one marked line expands to 49*4=196 lines.
										for (int t = 2; t <= k; t++) {
											String str = line.replaceFirst("@t", "@" + Integer.toString(t));
											str = str.replace("@t", "@" + Integer.toString(t));
											bw.write(str);
											bw.newLine();

											str = line.replaceFirst("@t", "@" + Integer.toString(t));
											if (t - 2 > 2)
												str = str.replace("@t", "@" + Integer.toString(t - 2));
											else
												str = str.replace("@t", "@" + Integer.toString(2));
											bw.write(str);
											bw.newLine();

											str = line.replaceFirst("@t", "@" + Integer.toString(t));
											if (t - 5 > 2)
												str = str.replace("@t", "@" + Integer.toString(t - 5));
											else
												str = str.replace("@t", "@" + Integer.toString(2));
											bw.write(str);
											bw.newLine();

											str = line.replaceFirst("@t", "@" + Integer.toString(t));
											if (t - 10 > 2) 
												str = str.replace("@t", "@" + Integer.toString(t - 10));
											else 
												str = str.replace("@t", "@" + Integer.toString(2));
											bw.write(str);
											bw.newLine();
										}
									}									
									else {
										// Lines without a marker are copied unchanged.
										bw.write(line);
										bw.newLine();
									}
								}
								// Names ending in gr also get a conjunctive query, e.g. k=3
								// appends query Att(x1) & Att(x2) & Att(x3);
								if (fname[1].endsWith("gr")) {						
									StringBuilder sb = new StringBuilder();
									sb.append("query Att(x1)");
									for (int j = 2; j <= k; j++) {
										 sb.append(" & Att(x" + j + ")");
									}
									sb.append(";\n");
									bw.write(sb.toString());
								}
								br.close();
								bw.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
	
						// Sizes 1, 2, 4, 8, 16, 32 use the same expansion and never collide with
						// the multiples of 50 above. With k=1 the t loop is empty, so marked lines
						// are dropped entirely.
						for (int k = 1; k <= 32; k *= 2) {
							try {
								br = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
								File file2 = new File("eval/"+fname[1]+"_"+k+"."+fname[2]);
								BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file2)));
								
								line = null;
								while ((line = br.readLine()) != null) {
									if (line.contains("@t")) {
										for (int t = 2; t <= k; t++) {
											String str = line.replaceFirst("@t", "@" + Integer.toString(t));
											str = str.replace("@t", "@" + Integer.toString(t));
											bw.write(str);
											bw.newLine();

											str = line.replaceFirst("@t", "@" + Integer.toString(t));
											if (t - 2 > 2)
												str = str.replace("@t", "@" + Integer.toString(t - 2));
											else
												str = str.replace("@t", "@" + Integer.toString(2));
											bw.write(str);
											bw.newLine();

											str = line.replaceFirst("@t", "@" + Integer.toString(t));
											if (t - 5 > 2)
												str = str.replace("@t", "@" + Integer.toString(t - 5));
											else
												str = str.replace("@t", "@" + Integer.toString(2));
											bw.write(str);
											bw.newLine();

											str = line.replaceFirst("@t", "@" + Integer.toString(t));
											if (t - 10 > 2) 
												str = str.replace("@t", "@" + Integer.toString(t - 10));
											else 
												str = str.replace("@t", "@" + Integer.toString(2));
											bw.write(str);
											bw.newLine();
										}
									}
									else {
										bw.write(line);
										bw.newLine();
									}
								}
								if (fname[1].endsWith("gr")) {						
									StringBuilder sb = new StringBuilder();
									sb.append("query Att(x1)");
									for (int j = 2; j <= k; j++) {
										 sb.append(" & Att(x" + j + ")");
									}
									sb.append(";\n");
									bw.write(sb.toString());
								}	
								br.close();
								bw.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
					else if (!fname[2].startsWith("e")){
						br = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
						File file2 = new File("eval/"+fname[1]+"."+fname[2]);
						BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file2)));
						line = null;
						while ((line = br.readLine()) != null) {
							bw.write(line);
							bw.newLine();
						}
						br.close();
						bw.close();
					}
				}
			}
	}
}

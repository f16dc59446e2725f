/*
 * Produces size-scaled copies of template files from the blub directory: each file containing XXX
 * is written once per size k with XXX replaced by k and YYY by a derived count, while other files
 * are copied unchanged. listDir reads each file once to detect the marker, then reopens it for
 * every output file eval/<name>.<k>.<ext>.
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
 * Class used to generate multiple files of different sizes from one input file
 */
public class Read {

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

	public static void listDir(File dir) throws IOException {
			File[] files = dir.listFiles();
	
			if(files != null){
				for (int i = 0; i < files.length; i++) {
					File file = new File(files[i].getPath());
					String[] fname = files[i].getPath().split("(/)|(\\.)");
					
					System.out.println("File = "+file.getPath());
					BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
					String line = null;
					boolean found = false;
					while ((line = br.readLine()) != null) {
						int idx = line.indexOf("XXX");
						if (idx != -1) {
							found = true;
							break;
						}
					}
					br.close();
					if (found) {
						// Sizes 50 to 1000 in steps of 50, with YYY set to k/5, e.g. k=250 gives
						// 50.
						for (int k = 50; k <= 1000; k+=50) {
							try {
								br = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
								int p = k/5;
								File file2 = new File("eval/"+fname[1]+"."+k+"."+fname[2]);
								BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file2)));
								
								line = null;
								while ((line = br.readLine()) != null) {
									// Every occurrence is replaced, not only the first. Only XXX
									// makes a file a template, so a file holding YYY alone is just
									// copied.
									String str = line.replaceAll("XXX", Integer.toString(k));
									str = str.replaceAll("YYY", Integer.toString(p));
									bw.write(str);
									bw.newLine();
								}
								// Names ending in gr also get a query joining Att(x1) through
								// Att(xk) with &.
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
						
						
						// Small sizes 1, 2, 4, 8, 16, 32 use k/5+1 so the count is at least 1: k=1
						// and k=4 give 1, k=8 gives 2, k=16 gives 4, k=32 gives 7.
						for (int k = 1; k <= 32; k *= 2) {
							try {
								br = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
								File file2 = new File("eval/"+fname[1]+"."+k+"."+fname[2]);
								BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file2)));
								
								line = null;
								int p = k/5+1;
								while ((line = br.readLine()) != null) {
									String str = line.replaceAll("XXX", Integer.toString(k));
									str = str.replaceAll("YYY", Integer.toString(p));
									bw.write(str);
									bw.newLine();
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

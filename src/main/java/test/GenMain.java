/*
 * Reads three integer arguments and runs one generator for all files: each round adds more random
 * submodels to its growing state and writes the model, query and evidence files for that index.
 */
package test;

/**
 * Launcher for the model generator for tests.
 * 
 **/
public class GenMain {
	
	public static void main(String[] args){
		if(args.length < 3){
			System.out.println("java test.GenMain <maxNumLvsRvsPfs> <numFiles> <numSubModels");
			System.exit(-1);
		}
		String maxArg = args[0];
		String numFilesArg = args[1];
		String numSubmArg = args[2];
		// The second argument is the file count and the third the submodel count, so the
		// constructor takes the first and the third.
		Generator generator = new Generator(Integer.parseInt(maxArg), Integer.parseInt(numSubmArg));
		int numFiles = Integer.parseInt(numFilesArg);
		for(int i=0; i < numFiles; i++){
			generator.generate();
			generator.print(i);
		}
		System.out.println("Done.");
	}

}

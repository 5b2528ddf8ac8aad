/*
 * Appends every line of the LTL file to the end of the Promela FSM file, after one blank line.
 */
package org.zenvodor.cse.cap.cic.model.verification;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class LTLAdder {

	public void attachLTLtoPromelaFile(String fsmpath,String LTLFileName,String FSMFileName) throws IOException {
		String inputfile=fsmpath+LTLFileName;
		String outputfile=fsmpath+FSMFileName;

		// The append flag keeps the translated model in place; both file names are joined onto
		// fsmpath with no separator added.
		try (PrintWriter output = new PrintWriter(new FileWriter(outputfile,true));
				BufferedReader input = new BufferedReader(new FileReader(inputfile))) {
			String line;
			output.println();

			while(true) {
			line=input.readLine();
			if(line==null) break;
			else {
			output.println(line);
			}
			}	
		}
	}

}

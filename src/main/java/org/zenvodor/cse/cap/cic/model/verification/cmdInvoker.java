/*
 * Runs Spin and its generated verifier as external processes and saves what they print. Each run
 * starts in the spinpath directory and writes stdout, then stderr, to a file under fsmpath. Paths
 * are joined by plain concatenation, so spinpath and fsmpath need a trailing separator. The
 * verification chain builds the verifier from the model and runs it, while the LTL call saves
 * Spin's translation of the negated formula to LTLFileName.
 */
package org.zenvodor.cse.cap.cic.model.verification;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class cmdInvoker {
	
	String spinpath;
	String fsmpath;
	String stringStdIn;
	String ResultFileOfSpinOutput;
	String LTLFileName;
	String FSMFileName;

	public cmdInvoker(String spinpath, String fsmpath, String ResultFileOfSpinOutput, String LTLFileName, String FSMFileName ){
		this.spinpath = spinpath; 
		this.fsmpath = fsmpath;
		this.ResultFileOfSpinOutput = ResultFileOfSpinOutput;
		this.LTLFileName = LTLFileName;
		this.FSMFileName = FSMFileName;
	}
 
	/**
	 * Each step goes through invokeCommand, which reopens and truncates the result file, so once
	 * the loop ends the file holds only pan's output.
	 */
	public void verifybySpin(){
		
		String[] cmdString = new String[3];
		// spin -a writes pan.c into the working directory, spinpath, which the gcc step then
		// compiles into pan.
		cmdString[0] = spinpath + "spin -a " + fsmpath + FSMFileName;
		cmdString[1] = "gcc -o " + spinpath + "pan " + spinpath + "pan.c";
		cmdString[2] = spinpath + "pan";
		
		for(int i=0; i<cmdString.length; i++)
		{
			System.out.println("cmd command : " + cmdString[i]);
			invokeCommand(cmdString[i], ResultFileOfSpinOutput);
		}
	}
	
	public void translateLTLtoPromela(String ltl){
		File localSpin = new File(new File(spinpath).getAbsoluteFile(), "spin.exe");
		// Falls back to a spin on the system path when spinpath holds no spin.exe.
		String spinExecutable = localSpin.isFile() ? localSpin.getAbsolutePath() : "spin";
		// Negating the formula makes Spin emit a never claim that matches the runs breaking the
		// property.
		runCommand(new ProcessBuilder(spinExecutable, "-f", "!(" + ltl + ")"), LTLFileName);
	}
	
	public void invokeCommand(String cmd, String outfilename) {
		runCommand(new ProcessBuilder("cmd", "/c", cmd), outfilename);
	}
	
	private void runCommand(ProcessBuilder pb, String outfilename) {
		
		try {
			BufferedWriter out = new BufferedWriter(new FileWriter(fsmpath+outfilename));
		
			pb.directory(new File(spinpath));
			Process oProcess = pb.start();

			BufferedReader stdOut = new BufferedReader(new InputStreamReader(
					oProcess.getInputStream()));
			BufferedReader stdError = new BufferedReader(new InputStreamReader(
					oProcess.getErrorStream()));
						
			// stderr is collected on its own thread while stdout is read, so a step that fills the
			// stderr pipe cannot block. Its lines come after stdout's in the file.
			ArrayList<String> errorLines = new ArrayList<String>();
			Thread errorReader = new Thread(() -> stdError.lines().forEach(errorLines::add));
			errorReader.start();
			while ((stringStdIn = stdOut.readLine()) != null) {
				out.write(stringStdIn);
				out.newLine();
			}

			errorReader.join();
			for (String errorLine : errorLines) {
				System.err.println(errorLine);
				out.write(errorLine);
				out.newLine();
			}
			oProcess.destroy();
			stdOut.close();
			stdError.close();
			out.close();
		} catch (IOException | InterruptedException e) {
			System.err.println("Error! Fail to execute external command.\n"
					+ e.getMessage());
			// Any failure ends the whole program with status -1.
			System.exit(-1);
		}
	}
}

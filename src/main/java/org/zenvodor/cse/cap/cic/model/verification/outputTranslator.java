/*
 * Reads a verifier output file token by token and reduces it to a SpinResult. A nonzero count
 * after "errors:" marks a failed run, and then "invalid end state" picks DEADLOCK ahead of
 * "assertion violated". A zero or absent count gives SAFE even if those phrases appear.
 */
package org.zenvodor.cse.cap.cic.model.verification;

import java.io.FileReader;
import java.io.IOException;
import java.util.Scanner;

public class outputTranslator {
	
	String path;
	String filename;
	
	public outputTranslator(String path, String filename){
		this.path = path;
		this.filename = filename;
	}
	
	public SpinResult checkError(){
		try{
			Scanner scan = new Scanner(new FileReader(path+filename));
			int errorFlag = 0;
			int deadLockFlag = 0;
			int propertyFlag = 0;
			// read file
			while(scan.hasNext()){
				String outputString = scan.next();
				switch(outputString){
				case "errors:":
					if(scan.hasNext()){
						outputString = scan.next();
						// For example, "errors: 1" sets the flag, while "errors: 0" leaves it
						// clear.
						if(!outputString.equals("0")){
							errorFlag = 1;
						}
					}
					break;
				case "assertion":
					if(scan.hasNext()){
						outputString = scan.next();
						if(outputString.equals("violated")){
							propertyFlag = 1;
						}
					}
					break;
				// Each word of the phrase must be the very next token, in order.
				case "invalid":
					if(scan.hasNext()){
						outputString = scan.next();
						if(outputString.equals("end")){
							if(scan.hasNext()){
								outputString = scan.next();
								if(outputString.equals("state")){
									deadLockFlag = 1;
								}
							}
						}
					}
					break;
				}
			}
			scan.close();
			if(errorFlag == 1){
				System.out.println("Error Detected");
				 if(deadLockFlag == 1){
					System.out.println("DeadLock Detected");
					return SpinResult.DEADLOCK;
				}
				else if(propertyFlag == 1){
					System.out.println("Property violated");
					return SpinResult.PROPERTYVIOLATED;
				}
			}
			else {
				System.out.println("System is safe");
				return SpinResult.SAFE;
			}
		}catch(IOException e){
			// An unreadable file ends the program with status -1.
			System.exit(-1);
		}
		// Reached only for another error, such as a cycle, which fails the property too.
		return SpinResult.PROPERTYVIOLATED;
	}	
}

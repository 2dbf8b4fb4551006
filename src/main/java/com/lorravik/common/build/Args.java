/*
 * Build-step entry point: only when an -args option was given does it write that value to the opts
 * file under the class directory; any failure prints a stack trace and exits with status 1.
 */
package com.lorravik.common.build;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class Args {
	public static final String OPTS_FILE = "/com/lorravik/opts";
	
	public static void main(String[] args) throws IOException{
		try {
			Common common = new Common(args);
			if(common.isArgsRestricted()){
				writeArgs(common.getClassDir(), common.getArgs(), true);
			}
		}catch(Exception e){
			e.printStackTrace();
			System.exit(1);
		}
		
	}


	private static void writeArgs(String outDir, String args, boolean failOnException){
		FileWriter fw = null;
		try{
			fw = new FileWriter(new File(new File(outDir), OPTS_FILE));
			fw.write(args);
			if(fw != null) fw.close();
		}catch(Throwable t){
			if(failOnException){
				throw new RuntimeException(t);
			}
		}
	}
}

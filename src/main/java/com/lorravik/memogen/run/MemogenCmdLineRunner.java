/*
 * Command-line entry point that sets the MEMOGEN license scope and then runs MemobaseCmdLineRunner
 * with the mode from ModeFileReader.FILE_MODE().
 */
package com.lorravik.memogen.run;

import com.lorravik.common.build.ModeFileReader;
import com.lorravik.common.license.ToolLicenseContext;
import com.lorravik.memogen.base.MemobaseCmdLineRunner;

public class MemogenCmdLineRunner {

	public static void main(final String[] args) {

		// Passes true for systemExitOnException; runMemogen lets other callers pass false.
		runMemogen(args, true);
	}
	
	public static void runMemogen(final String[] args, boolean systemExitOnException) {
		
		// The scope is set before the delegated run starts.
		ToolLicenseContext.setLicenseScope(ToolLicenseContext.ToolLicScope.MEMOGEN);

		MemobaseCmdLineRunner.runMemogen(ModeFileReader.FILE_MODE(), args, systemExitOnException);
	}
}

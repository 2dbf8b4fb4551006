/*
 * Entry points for in-process callers: one runs memogen and returns its MemobaseSession, one
 * checks arguments, and one asks AlgoRegistry whether an algorithm is supported; the static block
 * sets the MEMOGEN license scope when the class is initialized.
 */
package com.lorravik.memogen.run;

import com.lorravik.common.build.Mode;
import com.lorravik.common.license.ToolLicenseContext;
import com.lorravik.ipgen.ip.data.AlgoRegistry;
import com.lorravik.memogen.base.MemobaseCmdLineArgsProcessor;
import com.lorravik.memogen.base.MemobaseCmdLineRunner;
import com.lorravik.memogen.base.MemobaseSession;

public class MemogenWebAPI {

	public static MemobaseSession runMemogen(Mode mode, String[] args) {

		// Passes false for systemExitOnException, unlike the command-line runner.
		return MemobaseCmdLineRunner.runMemogen(mode, args, false);
	}
	
	public static String isMemogenArgsValid(Mode mode, String[] args) {
		
		try {

			// The processor is built only so that its constructor can reject the arguments. Null
			// means the arguments were accepted; otherwise the caught Throwable's message is
			// returned, and that message may itself be null.
			new MemobaseCmdLineArgsProcessor(mode, args);

			return null;
			
		} catch (final Throwable e) {
			
			return e.getMessage();
		}
	}

    public static boolean isRTLSupported(String algo) {
	
		return AlgoRegistry.isSupported(algo);
    }

	static {
	
		ToolLicenseContext.setLicenseScope(ToolLicenseContext.ToolLicScope.MEMOGEN);
	}
}

/*
 * Creates the folder <run sample dir>/fv/<cut name> and writes two executable csh wrapper scripts
 * into it, frun.sh and fchkr.sh. Each wrapper calls a Perl script found relative to the install
 * path. It passes the cut name after -name and forwards its own arguments through $argv.
 */
package com.lorravik.ipgen.emit.script;

import com.lorravik.common.util.FileUtils;
import com.lorravik.ipgen.emit.session.SessionRunHolder;
import com.lorravik.ipgen.ip.data.IpgenInput;

import java.io.File;

public class FormalUtils {

	private static final String formalDirName = "fv";

	private static void CreateFormalScript(SessionRunHolder runConfig, IpgenInput mgi) {
		File runIfvFile = new File(getFormalCutDir(runConfig, mgi), "frun.sh");

		String script = "";
		script = "#!/bin/csh -f\n";
		// For a cut named mem, the wrapper's second line ends in frun.pl -name mem $argv.
		script += SessionRunHolder.getInstallPath() + "/../verilogparser/bin/frun.pl -name " + mgi.getName()
				+ " $argv\n";

		FileUtils.WriteFile(runIfvFile, script);
		FileUtils.setExecutable(runIfvFile);

		File fchkrFile = new File(getFormalCutDir(runConfig, mgi), "fchkr.sh");

		String checkerScript = "";
		checkerScript = "#!/bin/csh -f\n";
		checkerScript += SessionRunHolder.getInstallPath() + "/../verilogparser/bin/fchkr.pl -name " + mgi.getName()
				+ " $argv\n";

		FileUtils.WriteFile(fchkrFile, checkerScript);
		FileUtils.setExecutable(fchkrFile);

	}

	private static void CreateFormalCutDir(SessionRunHolder runConfig, IpgenInput mgi) {
		File formalCutDir = getFormalCutDir(runConfig, mgi);

		if (!formalCutDir.exists()) {
			formalCutDir.mkdirs();
		}
	}

	private static File getFormalCutDir(SessionRunHolder runConfig, IpgenInput mgi) {
		return new File(getFormalDir(runConfig), mgi.getName());
	}

	private static File getFormalDir(SessionRunHolder runConfig) {
		return new File(runConfig.getRunSampleDir(), formalDirName);
	}

	/**
	 * The folder is made first because both script writes assume it already exists.
	 */
	public static void EmitStuff(SessionRunHolder runConfig, IpgenInput mgi, int randomSeed) {
		CreateFormalCutDir(runConfig, mgi);
		CreateFormalScript(runConfig, mgi);
	}
}

/*
 * Writes a JSON description of one generated cut to <run sample dir>/cutinfo/<cut name>.json,
 * creating that directory first if it is absent. The JSON comes from a private CutInfo object. Its
 * public fields record version strings, install path, cut names, feature flags, and the lists of
 * supported and enabled conditional checks.
 */
package com.lorravik.ipgen.emit.script;

import com.lorravik.common.util.JsonUtils;
import com.lorravik.common.version.Version;
import com.lorravik.ipgen.emit.session.SessionRunHolder;
import com.lorravik.ipgen.ip.data.IpgenInput;

import java.io.File;

public class CutInfoUtils {

	private final static String cutInfoDirName = "cutinfo";

	private static class CutInfo {

		/**
		 * These three field initializers run before the constructor body and read global version
		 * and install-path state at the moment each CutInfo is built.
		 */
		public final String plainVersion = Version.getPlainVersionString();

		public final String version = Version.getVersionString();

		public final String binaryPath = SessionRunHolder.getInstallPath();

		public final String algo;

		public final String cutName;

		public final String cutCoreName;

		public final String cutSVAName;

		public String supportedConditionalChecks;

		public String enabledConditionalChecks;

		public final boolean noob;

		public final boolean refresh;

		public final boolean sva;

		public final boolean specialTB;

		public CutInfo(IpgenInput mgi, SessionRunHolder runConfig) {
			algo = mgi.getRTLAlgo().toLowerCase();
			cutName = mgi.getName();
			cutCoreName = mgi.getName() + "_core";
			cutSVAName = mgi.getName() + "_core_sva";

			noob = runConfig.isNoob();
			refresh = mgi.hasBankRefresh();
			sva = true;
			specialTB = mgi.specialTBExists();

			// Enabled checks always start with ALWAYS, then add exactly one ECC choice and one
			// refresh choice, with error correction taking precedence over parity. For example, a
			// cut with ECC correction and no bank refresh yields ALWAYS,ECC_ECC,NO_BANK_REFRESH.
			supportedConditionalChecks = "ALWAYS,ECC_ECC,ECC_PARITY,ECC_NONE,BANK_REFRESH,NO_BANK_REFRESH";
			enabledConditionalChecks = "ALWAYS";
			if (mgi.getCutResult().ecc.hasEccErrorCorrection()) {
				enabledConditionalChecks += ",ECC_ECC";
			} else if (mgi.getCutResult().ecc.hasParityErrorCorrection()) {
				enabledConditionalChecks += ",ECC_PARITY";
			} else {
				enabledConditionalChecks += ",ECC_NONE";
			}
			if (mgi.hasBankRefresh()) {
				enabledConditionalChecks += ",BANK_REFRESH";
			} else {
				enabledConditionalChecks += ",NO_BANK_REFRESH";
			}
		}
	}

	private static void CreateFormalScript(SessionRunHolder runConfig, IpgenInput mgi) {
		File fparams = new File(getCutInfoDir(runConfig), mgi.getName() + ".json");
		JsonUtils.WriteJson(new CutInfo(mgi, runConfig), fparams.getAbsolutePath());
	}

	private static void CreateCutInfoDir(SessionRunHolder runConfig, IpgenInput mgi) {
		File cutInfoDir = getCutInfoDir(runConfig);
		if (!cutInfoDir.exists()) {
			cutInfoDir.mkdirs();
		}
	}

	private static File getCutInfoDir(SessionRunHolder runConfig) {
		return new File(runConfig.getRunSampleDir(), cutInfoDirName);
	}

	/**
	 * The directory is created before the write so that the JSON file's parent folder exists.
	 */
	public static void EmitStuff(SessionRunHolder runConfig, IpgenInput mgi, int randomSeed) {
		CreateCutInfoDir(runConfig, mgi);
		CreateFormalScript(runConfig, mgi);
	}
}

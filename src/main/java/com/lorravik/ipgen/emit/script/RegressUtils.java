/*
 * Generates the contents of each design's regression directory: launch scripts and argument files
 * for simulation, lint, Spyglass, synthesis, equivalence checking and gate-level simulation, plus
 * a physical-design setup TCL. EmitStuff drives the emission. It takes the design's emit set from
 * SessionRunHolder and passes each EmitType to writers that place files under
 * runConfig.getRegressDir(emitType, name). Technology data comes from the stdlibs.jsn resource,
 * read once at class load into a map keyed by vendor_tech, and the synthesis-related writers run
 * only when that map has an entry for the design. Shared TCL and do files are copied from class
 * resources only when absent, while per-design scripts are rewritten on every call.
 */
package com.lorravik.ipgen.emit.script;

import com.lorravik.common.util.FileUtils;
import com.lorravik.common.util.JsonUtils;
import com.lorravik.common.util.Utils;
import com.lorravik.estimator.common.Cell;
import com.lorravik.ipgen.emit.session.SessionRunHolder;
import com.lorravik.ipgen.ip.data.EmitType;
import com.lorravik.ipgen.ip.data.IpgenInput;
import com.lorravik.ipgen.util.LibConfig;

import java.io.File;
import java.util.EnumSet;
import java.util.HashMap;

import org.codehaus.jackson.type.TypeReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RegressUtils {
	protected static final Logger L = LoggerFactory.getLogger(RegressUtils.class);
	/**
	 * Technology entries keyed by vendor + "_" + tech; vendor "v" with tech "t" gives key "v_t".
	 * The static block replaces this empty map during class initialization.
	 */
	private static HashMap<String, SynthInfo> standardLibs = new HashMap<String, SynthInfo>();
	/**
	 * Subdirectory inside each regression directory that the gate-level .f files point at for the
	 * synthesized netlist (see getOutDirPath).
	 */
	private static final String outDirName = "outputs";

	/**
	 * Many of these names serve twice: as the classpath resource, resolved relative to this
	 * class's package, and as the output file name. Renaming one of them therefore also means
	 * renaming the bundled resource.
	 */
	private static final String GSimRunName = "gsim.sh";
	private static final String GSimFName = "gsim.f";
	private static final String DCGSimRunName = "gsim_dc.sh";
	private static final String DCGSimFName = "gsim_dc.f";
	private static final String LecRunName = "lec.sh";
	private static final String DCLecRunName = "lec_dc.sh";
	private static final String DCLecDoFileName = "rtl2final_dc.lec.do";
	private static final String FormalityRunName = "formality.sh";
	private static final String FormalityTCLName = "rgr_formality_script.tcl";
	private static final String SynTCLName = "rgr_rc_syn_script.tcl";
	private static final String dcSynTCLName = "rgr_dc_syn_script.tcl";
	private static final String dcLintTCLName = "rgr_dc_lint_script.tcl";
	private static final String SynRunName = "syn.sh";
	private static final String dcSynRunName = "syn_dc.sh";
	private static final String dcLintRunName = "syn_dc_lint.sh";
	private static final String synRunFileName = "run_syn";
	private static final String runLintPrefix = "lint";
	private static final String runLintName = "lint.sh";
	private static final String LintFName = "lint.f";
	private static final String LintDoFileName = "lint.do";
	private static final String vcsLintFile = "vcs_lint.f";

	/**
	 * Prefixes for the three simulation launcher kinds written by EmitSimScripts: plain, -urtl,
	 * and the SUPER_TB testbench run directly.
	 */
	private static final String runSimPrefix = "sim";
	private static final String urunSimPrefix = "usim";
	private static final String superSimPrefix = "ssim";
	private static final String spyglassRunName = "spyglass.sh";

	static {
		// The leading slash makes this an absolute classpath lookup from the root, unlike the
		// package-relative names used by the copy helpers below.
		String libConfig = "/stdlibs.jsn";
		standardLibs = JsonUtils.ReadJson(new TypeReference<HashMap<String, SynthInfo>>() {
		}, RegressUtils.class.getResourceAsStream(libConfig), false);
	}

	/**
	 * Shape of one stdlibs.jsn entry. The public fields let Jackson bind the JSON keys vtSettings,
	 * corner, libPaths and verilogPaths directly.
	 */
	private static class SynthInfo {
		public String vtSettings;
		public String corner;
		public String[] libPaths;
		public String[] verilogPaths;
	}

	/**
	 * Returns null when stdlibs.jsn has no entry for the design's vendor and tech. Inside this
	 * class, the writers that dereference the result run only from EmitSynthAndRest, which returns
	 * early in that case.
	 */
	private static SynthInfo getSynthInfo(IpgenInput mgi) {
		return standardLibs.get(mgi.getConfig().getVendor() + "_" + mgi.getConfig().getTech());
	}

	/**
	 * Yields <regressDir>/outputs for the given EmitType; the gate-sim .f files append the netlist
	 * name to this path.
	 */
	private static String getOutDirPath(EmitType emitType, SessionRunHolder runConfig, IpgenInput mgi) {
		return new File(runConfig.getRegressDir(emitType, mgi.getName()), RegressUtils.outDirName).getPath();
	}

	/**
	 * Looks up the corner for the design's vendor/tech and returns null instead of throwing when
	 * stdlibs.jsn lacks the entry.
	 */
	public static String getCorner(IpgenInput mgi) {
		return (standardLibs.get(mgi.getConfig().getVendor() + "_" + mgi.getConfig().getTech()) != null)
				? standardLibs.get(mgi.getConfig().getVendor() + "_" + mgi.getConfig().getTech()).corner : null;
	}

	/**
	 * RC-flow gate-level simulation: gsim.sh is copied from resources and a gsim.f is built for
	 * each synthesized EmitType.
	 */
	private static void EmitGSimFiles(SessionRunHolder runConfig, IpgenInput mgi, int randomSeed, EnumSet<EmitType> synthSet) {
		EmitGSimScript(runConfig, mgi, synthSet);
		EmitGSimF(runConfig, mgi, randomSeed, synthSet);
	}

	/**
	 * Builds gsim.f from the same testbench, RTL include and VT/cell sections used for RTL
	 * simulation. It then adds the netlist <outputs>/<name><suffix>.v and one -v line for each
	 * standard-cell Verilog model that exists on disk.
	 */
	private static void EmitGSimF(SessionRunHolder runConfig, IpgenInput mgi, int randomSeed, EnumSet<EmitType> synthSet) {
		for (EmitType emitType : synthSet) {
			StringBuilder sb = new StringBuilder();

			ScriptUtils.Append_NCV_TBnRest(emitType, runConfig, randomSeed, false, sb, ScriptUtils.SimTool.NCV, mgi);
			ScriptUtils.Append_NCV_RTL_Include(emitType, runConfig, mgi, sb, ScriptUtils.SimTool.NCV);
			ScriptUtils.Append_VTnCells(mgi, sb);
			sb.append(getOutDirPath(emitType, runConfig, mgi)).append('/').append(mgi.getName()).append(emitType.getSuffix())
				.append(".v\n");
			// Model paths missing on disk are skipped, not treated as errors. When every listed
			// model is absent only a warning is logged, and the file is still written.
			Boolean atleastOneFileFound = false;
			for (String vpath : getSynthInfo(mgi).verilogPaths) {
				if (!FileUtils.NotExists(new File(vpath), false)) {
					sb.append("-v ").append(vpath).append('\n');
					atleastOneFileFound = true;
				}
			}
			if (!atleastOneFileFound)
				L.warn("None of the verilog files specified in stdlibs.jsn is found");
			// One gsim.f per EmitType, overwritten on each call.
			FileUtils.WriteFile(new File(runConfig.getRegressDir(emitType, mgi.getName()), GSimFName), sb.toString());
		}
	}

	private static void EmitGSimScript(SessionRunHolder runConfig, IpgenInput mgi, EnumSet<EmitType> synthSet) {
		for (EmitType emitType : synthSet) {
			File gsimScript = new File(runConfig.getRegressDir(emitType, mgi.getName()), RegressUtils.GSimRunName);
			FileUtils.Copy(RegressUtils.class.getResourceAsStream(RegressUtils.GSimRunName), gsimScript);
			FileUtils.setExecutable(gsimScript);
		}
	}

	/**
	 * Same layout as the RC gate-sim files but for the DC flow, producing gsim_dc.sh and
	 * gsim_dc.f.
	 */
	private static void EmitDCGSimFiles(SessionRunHolder runConfig, IpgenInput mgi, int randomSeed, EnumSet<EmitType> synthSet) {
		EmitDCGSimScript(runConfig, mgi, synthSet);
		EmitDCGSimF(runConfig, mgi, randomSeed, synthSet);
	}

	private static void EmitDCGSimF(SessionRunHolder runConfig, IpgenInput mgi, int randomSeed, EnumSet<EmitType> synthSet) {
		for (EmitType emitType : synthSet) {
			StringBuilder sb = new StringBuilder();

			ScriptUtils.Append_NCV_TBnRest(emitType, runConfig, randomSeed, false, sb, ScriptUtils.SimTool.NCV, mgi);
			ScriptUtils.Append_NCV_RTL_Include(emitType, runConfig, mgi, sb, ScriptUtils.SimTool.NCV);
			ScriptUtils.Append_VTnCells(mgi, sb);
			sb.append(getOutDirPath(emitType, runConfig, mgi)).append('/').append(mgi.getName()).append(emitType.getSuffix())
				.append(".flat.vg\n"); // for dc, this is netlist file
			Boolean atleastOneFileFound = false;
			for (String vpath : getSynthInfo(mgi).verilogPaths) {
				if (!FileUtils.NotExists(new File(vpath), false)) {
					sb.append("-v ").append(vpath).append('\n');
					atleastOneFileFound = true;
				}
			}
			if (!atleastOneFileFound)
				L.warn("None of the verilog files specified in stdlibs.jsn is found");
			FileUtils.WriteFile(new File(runConfig.getRegressDir(emitType, mgi.getName()), DCGSimFName), sb.toString());
		}
	}

	private static void EmitDCGSimScript(SessionRunHolder runConfig, IpgenInput mgi, EnumSet<EmitType> synthSet) {
		for (EmitType emitType : synthSet) {
			File gsimScript = new File(runConfig.getRegressDir(emitType, mgi.getName()), RegressUtils.DCGSimRunName);
			FileUtils.Copy(RegressUtils.class.getResourceAsStream(RegressUtils.DCGSimRunName), gsimScript);
			FileUtils.setExecutable(gsimScript);
		}
	}

	/**
	 * Copies lec.sh unchanged into each regression directory. Unlike the DC variant, no per-design
	 * environment is written for it.
	 */
	private static void EmitLecFiles(SessionRunHolder runConfig, IpgenInput mgi, EnumSet<EmitType> synthSet) {
		for (EmitType emitType : synthSet) {
			File lecScript = new File(runConfig.getRegressDir(emitType, mgi.getName()), LecRunName);
			FileUtils.Copy(RegressUtils.class.getResourceAsStream(LecRunName), lecScript);
			FileUtils.setExecutable(lecScript);
		}
	}

	/**
	 * The do file is shared by all EmitTypes, so it goes to the run sample directory and an
	 * existing copy is left untouched.
	 */
	private static void CreateDCLecDoFile(SessionRunHolder runConfig, IpgenInput mgi, EnumSet<EmitType> synthSet) {
		File tcl = new File(runConfig.getRunSampleDir(), DCLecDoFileName);

		if (!tcl.exists())
			FileUtils.Copy(RegressUtils.class.getResourceAsStream(DCLecDoFileName), tcl);
	}

	private static void EmitDCLecFiles(SessionRunHolder runConfig, IpgenInput mgi, EnumSet<EmitType> synthSet) {
		CreateDCLecDoFile(runConfig, mgi, synthSet);
		CreateDCLecOutFile(runConfig, mgi, synthSet);
	}

	private static void CreateDCLecOutFile(SessionRunHolder runConfig, IpgenInput mgi, EnumSet<EmitType> synthSet) {
		for (EmitType emitType : synthSet) {
			EmitDCLecScript(runConfig, mgi, emitType);
		}
	}

	/**
	 * Writes lec_dc.sh, a tcsh script that exports TOP_MODULE, ATTR_LIB and READ_HDL_ARGS and then
	 * runs lec on the shared do file. ATTR_LIB keeps the library paths unchanged, and
	 * READ_HDL_ARGS carries the full non-lint RTL set.
	 */
	private static void EmitDCLecScript(SessionRunHolder runConfig, IpgenInput mgi, EmitType emitType) {
		StringBuilder sb = new StringBuilder();

		sb.append("#!/bin/tcsh").append('\n');
		sb.append("setenv TOP_MODULE ").append('"').append(mgi.getName()).append('"').append('\n');
		String attrLibArgs = getAttrLibArgs(runConfig, mgi).toString();
		sb.append("setenv ATTR_LIB ").append('"').append(attrLibArgs).append('"').append('\n');
		sb.append("setenv READ_HDL_ARGS ").append('"').append(getReadHdlArgs(runConfig, mgi, emitType, false)).append('"').append('\n');
		// The ../../../ prefix resolves against the shell's working directory, not the script's
		// own location; output is teed into lec_dc.log.
		sb.append("lec -dofile ../../../" + DCLecDoFileName + "  -log lec_dc_log -nogui -xl |& tee lec_dc.log\n");

		File DCLecScript = new File(runConfig.getRegressDir(emitType, mgi.getName()), DCLecRunName);
		FileUtils.WriteFile(DCLecScript, sb);
		FileUtils.setExecutable(DCLecScript);
	}

	/**
	 * Shared Formality TCL, copied once into the run sample directory; an existing file is kept.
	 */
	private static void CreateFormalityTCL(SessionRunHolder runConfig, IpgenInput mgi, EnumSet<EmitType> synthSet) {
		File tcl = new File(runConfig.getRunSampleDir(), FormalityTCLName);

		if (!tcl.exists())
			FileUtils.Copy(RegressUtils.class.getResourceAsStream(FormalityTCLName), tcl);
	}

	private static void EmitFormalityFiles(SessionRunHolder runConfig, IpgenInput mgi, EnumSet<EmitType> synthSet) {
		CreateFormalityTCL(runConfig, mgi, synthSet);
		CreateFormalityOutFile(runConfig, mgi, synthSet);
	}

	private static void CreateFormalityOutFile(SessionRunHolder runConfig, IpgenInput mgi, EnumSet<EmitType> synthSet) {
		for (EmitType emitType : synthSet) {
			EmitFormalityScript(runConfig, mgi, emitType);
		}
	}

	/**
	 * Writes formality.sh with the same variables as the synthesis scripts (minus OPT_EAT_GATES)
	 * and runs fm_shell on the shared TCL, teeing output to fm.log.
	 */
	private static void EmitFormalityScript(SessionRunHolder runConfig, IpgenInput mgi, EmitType emitType) {
		StringBuilder sb = new StringBuilder();

		sb.append("#!/bin/tcsh").append('\n');
		sb.append("setenv TOP_MODULE ").append('"').append(mgi.getName()).append('"').append('\n');
		sb.append("setenv FREQ ").append(Utils.ceil(mgi.getCutInfo().f, 1000000)).append('\n');

		String attrLibArgs = getAttrLibArgs(runConfig, mgi).toString();
		// These regex replacements turn the library list into .db paths. For example,
		// "/p/lib/std.lib.gz" becomes "/p/lib/std.lib", then "/p/lib/std.db", then "/p/db/std.db".
		// Any ".gz", ".lib" or "/lib/" elsewhere in a path is rewritten too.
		attrLibArgs = attrLibArgs.replaceAll("\\.gz", "");
		attrLibArgs = attrLibArgs.replaceAll("\\.lib", ".db");
		attrLibArgs = attrLibArgs.replaceAll("/lib/", "/db/");
		sb.append("setenv ATTR_LIB ").append('"').append(attrLibArgs).append('"').append('\n');

		// VT_SETTINGS is copied verbatim from the stdlibs.jsn entry.
		sb.append("setenv VT_SETTINGS ").append('"').append(getSynthInfo(mgi).vtSettings).append('"').append('\n');
		sb.append("setenv READ_HDL_ARGS ").append('"').append(getReadHdlArgs(runConfig, mgi, emitType, false)).append('"').append('\n');
		sb.append("fm_shell -f ../../../" + FormalityTCLName + " |& tee fm.log\n");

		File formalityScript = new File(runConfig.getRegressDir(emitType, mgi.getName()), FormalityRunName);
		FileUtils.WriteFile(formalityScript, sb);
		FileUtils.setExecutable(formalityScript);
	}

	/**
	 * Puts the shared run_syn helper and the three synthesis TCLs in the run sample directory,
	 * then writes the per-EmitType scripts that refer to those TCLs by relative path.
	 */
	private static void EmitSynthFiles(SessionRunHolder runConfig, IpgenInput mgi, EnumSet<EmitType> synthSet) {
		CopySynRunScript(runConfig);
		CreateSynTCL(runConfig, mgi, synthSet);
		CreateSynthOutFile(runConfig, mgi, synthSet);
	}

	private static void CopySynRunScript(SessionRunHolder runConfig) {
		ScriptUtils.CopyRunFile(runConfig.getRunSampleDir(), synRunFileName);
	}

	/**
	 * Each EmitType gets three scripts from one builder: syn.sh for RC (false, false), syn_dc.sh
	 * for DC synthesis (true, false) and syn_dc_lint.sh for DC lint (true, true).
	 */
	private static void CreateSynthOutFile(SessionRunHolder runConfig, IpgenInput mgi, EnumSet<EmitType> synthSet) {
		for (EmitType emitType : synthSet) {
			EmitSynScript(runConfig, mgi, emitType, false, false);
			EmitSynScript(runConfig, mgi, emitType, true, false);
			EmitSynScript(runConfig, mgi, emitType, true, true);
		}
	}

	/**
	 * isDcLint affects the TCL and file name only when isDcSyn is true. It is always passed to
	 * getReadHdlArgs, where true cuts the file list after the top, core and Smurf entries.
	 */
	private static void EmitSynScript(SessionRunHolder runConfig, IpgenInput mgi, EmitType emitType, Boolean isDcSyn, Boolean isDcLint) {
		StringBuilder sb = new StringBuilder();

		sb.append("#!/bin/tcsh").append('\n');
		sb.append("setenv TOP_MODULE ").append('"').append(mgi.getName()).append('"').append('\n');
		sb.append("setenv FREQ ").append(Utils.ceil(mgi.getCutInfo().f, 1000000)).append('\n');
		String attrLibArgs = getAttrLibArgs(runConfig, mgi).toString();
		// For DC, the same .lib-to-.db path rewrite as in EmitFormalityScript applies; RC keeps
		// the library paths as found.
		if (isDcSyn) {
			attrLibArgs = attrLibArgs.replaceAll("\\.gz", "");
			attrLibArgs = attrLibArgs.replaceAll("\\.lib", ".db");
			attrLibArgs = attrLibArgs.replaceAll("/lib/", "/db/");
		}
		sb.append("setenv ATTR_LIB ").append('"').append(attrLibArgs).append('"').append('\n');
		sb.append("setenv VT_SETTINGS ").append('"').append(getSynthInfo(mgi).vtSettings).append('"').append('\n');
		sb.append("setenv OPT_EAT_GATES 3").append('\n');
		sb.append("setenv READ_HDL_ARGS ").append('"')
			.append(getReadHdlArgs(runConfig, mgi, emitType, isDcLint)).append('"').append('\n');
		// RC runs rc on rgr_rc_syn_script.tcl. DC runs dc_shell-t on the lint or synthesis TCL and
		// tees output to dc_lint.log or dc.log to match.
		sb.append((isDcSyn ? "dc_shell-t -64bit\t -wait 100 -f ../../../" + (isDcLint ? dcLintTCLName + " |& tee dc_lint.log\n" : dcSynTCLName + " |& tee dc.log\n")
				: "rc -64 -E -queue -f ../../../" + SynTCLName + " -nogui\n"));
		File synScript = new File(runConfig.getRegressDir(emitType, mgi.getName()),
				(isDcSyn ? (isDcLint ? dcLintRunName : dcSynRunName) : SynRunName));
		FileUtils.WriteFile(synScript, sb);
		FileUtils.setExecutable(synScript);
	}

	/**
	 * Adds Smurf RTL only for ExternReal emits of designs that have Smurf cells. Each of three
	 * rtl.f lists (FF top, Smurf, async FF top) is read from its install location if present.
	 * Every line is written with the matching relative directory in front, space-separated, so
	 * line "a.v" from the Smurf list becomes "<relSmurfDir>/a.v ". A missing list is skipped
	 * silently.
	 */
	private static void appendSmurfToSb(IpgenInput mgi, EmitType emitType, StringBuilder sb) {
		if (mgi.hasSmurfCells() && emitType.equals(EmitType.ExternReal)) {
			File rtlF_File = new File(ScriptUtils.getInstallFFTopDir() + "/rtl.f");
			if (rtlF_File.exists()) {
				for (String line : FileUtils.ReadLines(rtlF_File)) {
					sb.append(ScriptUtils.getRelativeFFTopDir()).append("/").append(line).append(" ");
				}
			}

			rtlF_File = new File(ScriptUtils.getInstallSmurfDir() + "/rtl.f");
			if (rtlF_File.exists()) {
				for (String line : FileUtils.ReadLines(rtlF_File)) {
					sb.append(ScriptUtils.getRelativeSmurfDir()).append("/").append(line).append(" ");
				}
			}

			rtlF_File = new File(ScriptUtils.getInstallAsyncFFTopDir() + "/rtl.f");
			if (rtlF_File.exists()) {
				for (String line : FileUtils.ReadLines(rtlF_File)) {
					sb.append(ScriptUtils.getRelativeAsyncFFTopDir()).append("/").append(line).append(" ");
				}
			}
		}
	}

	/**
	 * Builds the space-separated READ_HDL_ARGS value: top and core RTL, then Smurf files, then
	 * design-library sources. For name "m" and suffix "_x" it starts "<rtlDir>m_x.v
	 * <rtlDir>m_x_core.v ".
	 */
	private static StringBuilder getReadHdlArgs(SessionRunHolder runConfig, IpgenInput mgi, EmitType emitType, boolean isDcLint) {
		StringBuilder sb = new StringBuilder();

		sb.append(ScriptUtils.getRTLDirPath(emitType)).append(mgi.getName()).append(emitType.getSuffix()).append(".v").append(" ");
		sb.append(ScriptUtils.getRTLDirPath(emitType)).append(mgi.getName()).append(emitType.getSuffix()).append("_core.v").append(" ");

		appendSmurfToSb(mgi, emitType, sb);

		// The lint variant stops here. Otherwise, when the bank config flag is set, a single
		// design-library path from ScriptUtils is appended. If it is not set, each line of the
		// algorithm directory's rtl.f is appended with that directory in front, provided the file
		// exists.
		if (isDcLint)
			return sb;
		else if (runConfig.getBankConfig().isObfuscate())
			sb.append(ScriptUtils.getDesignLibRelToInstall(ScriptUtils.SimTool.NCV));
		else {
			File rtlF_File = new File(ScriptUtils.getAlgoDir(mgi) + "/rtl.f");
			if (rtlF_File.exists()) {
				for (String line : FileUtils.ReadLines(rtlF_File)) {
					sb.append(ScriptUtils.getAlgoDir(mgi)).append("/").append(line).append(" ");
				}
			}
		}

		return sb;
	}

	/**
	 * Returns a space-separated list, ending in a space, of library paths. It lists first every
	 * stdlibs.jsn library present on disk, then one entry per unique cell that has a library at
	 * the entry's corner. Example: libPaths {"/a/std.lib", "/b/gone.lib"} with only the first
	 * present, and one cell resolving to "/v/m1.lib", gives "/a/std.lib <libDir>/m1.lib ".
	 */
	public static StringBuilder getAttrLibArgs(SessionRunHolder runConfig, IpgenInput mgi) {
		StringBuilder sb = new StringBuilder();

		SynthInfo synthInfo = getSynthInfo(mgi);
		Boolean atleastOneFileFound = false;
		for (String lpath : synthInfo.libPaths) {
			if (!FileUtils.NotExists(new File(lpath), false)) {
				sb.append(lpath).append(" ");
				atleastOneFileFound = true;
			}
		}

		if (!atleastOneFileFound)
			L.warn("None of the lib files specified in stdlibs.jsn is found");

		// Cell libraries are referenced by file name inside runConfig.getLibDir(), not at the path
		// LibConfig returns. Cells with no library at this corner add nothing.
		for (Cell c : mgi.getUniqueCells()) {
			File libfile = LibConfig.getLibFile(c, getSynthInfo(mgi).corner);
			if (libfile != null)
				sb.append(runConfig.getLibDir() + File.separator + libfile.getName()).append(" ");
		}

		return sb;
	}

	/**
	 * Copies the RC, DC synthesis and DC lint TCLs into the run sample directory, each only if
	 * absent, so all EmitTypes and later runs share one copy.
	 */
	private static void CreateSynTCL(SessionRunHolder runConfig, IpgenInput mgi, EnumSet<EmitType> synthSet) {
		File tcl = new File(runConfig.getRunSampleDir(), SynTCLName);
		if (!tcl.exists())
			FileUtils.Copy(RegressUtils.class.getResourceAsStream(SynTCLName), tcl);

		File dcTcl = new File(runConfig.getRunSampleDir(), dcSynTCLName);
		if (!dcTcl.exists())
			FileUtils.Copy(RegressUtils.class.getResourceAsStream(dcSynTCLName), dcTcl);

		File dcLintTcl = new File(runConfig.getRunSampleDir(), dcLintTCLName);
		if (!dcLintTcl.exists())
			FileUtils.Copy(RegressUtils.class.getResourceAsStream(dcLintTCLName), dcLintTcl);
	}

	/**
	 * Writes <name>_pd_setup.tcl in the TCL directory with set commands for design, algorithm,
	 * vendor, tech, memory library root, and the type and bank summaries from IpgenInput, then
	 * rewrites fpgen.sh.
	 */
	private static void EmitPDTCLFiles(SessionRunHolder runConfig, IpgenInput mgi, EnumSet<EmitType> synthSet) {
		File tcl = new File(runConfig.getTCLDir(), mgi.getName() + "_pd_setup.tcl");
		StringBuilder sb = new StringBuilder();

		sb.append("#!/usr/bin/tclsh\n");
		sb.append("set design_name \"").append(mgi.getName()).append("\";\n");
		sb.append("set algo_name \"").append(mgi.getAlgoName()).append("\";\n");
		sb.append("set vendor \"").append(mgi.getConfig().getVendor()).append("\";\n");
		sb.append("set tech \"").append(mgi.getConfig().getTech()).append("\";\n");
		sb.append("set mem_home \"").append(LibConfig.getLibTopDir(mgi.getConfig().getVendor(), mgi.getConfig().getTech())).append("\";\n");

		sb.append("set types").append(" \"").append(mgi.getTypePDInfo(runConfig)).append("\";\n");
		sb.append("set banks").append(" \"").append(mgi.getBankPDInfo(runConfig)).append("\";\n\n");
		FileUtils.WriteFile(tcl, sb);
		CreatePDFile(runConfig);
	}

	/**
	 * fpgen.sh is rewritten on every call, with no existence check. It forwards its arguments to
	 * fpgen.tcl under ../verilogparser/bin relative to the install path.
	 */
	private static void CreatePDFile(SessionRunHolder runConfig) {
		File fpgenRunFile = new File(runConfig.getRunSampleDir(), "fpgen.sh");
		String s = "";
		s = "#!/bin/csh -f\n";
		s += (SessionRunHolder.getInstallPath() + "/../verilogparser/bin/fpgen.tcl $argv\n");

		FileUtils.WriteFile(fpgenRunFile, s);
		FileUtils.setExecutable(fpgenRunFile);
	}

	/**
	 * For each EmitType, writes lint.f (lint RTL include plus <rtlDir><name><suffix>.v) and
	 * vcs_lint.f, copies lint.sh from resources, and duplicates lint.sh under a name carrying the
	 * EmitType's regression suffix.
	 */
	private static void CreateLintFiles(SessionRunHolder runConfig, IpgenInput mgi, EnumSet<EmitType> emitSet) {
		for (EmitType emitType : emitSet) {
			StringBuilder sb = new StringBuilder();
			ScriptUtils.Append_LINT_RTL_Include(runConfig, mgi, sb, ScriptUtils.SimTool.NCV);
			sb.append(ScriptUtils.getRTLDirPath(emitType)).append(mgi.getName()).append(emitType.getSuffix()).append(".v\n");

			StringBuilder vcslint = new StringBuilder();
			ScriptUtils.Append_VCS_LINT_Include(runConfig, emitType, mgi, vcslint);

			File parent = runConfig.getRegressDir(emitType, mgi.getName());
			FileUtils.WriteFile(new File(parent, LintFName), sb.toString());
			FileUtils.WriteFile(new File(parent, vcsLintFile), vcslint.toString());

			File simFile = new File(parent, runLintName);
			FileUtils.Copy(RegressUtils.class.getResourceAsStream(runLintName), simFile);
			FileUtils.setExecutable(simFile);

			File eSimFile = new File(parent, runLintPrefix + emitType.getRgrSuffix() + ".sh");
			FileUtils.Copy(simFile, eSimFile);
			FileUtils.setExecutable(eSimFile);

			// lint.do is shared at the regression top directory; the existence check means only
			// the first iteration copies it.
			File dofile = new File(runConfig.getRegressTopDir(), LintDoFileName);
			if (!dofile.exists())
				FileUtils.Copy(RegressUtils.class.getResourceAsStream(LintDoFileName), dofile);
		}
	}

	/**
	 * For every SimTool and EmitType, writes three csh launchers plus a copy of each whose name
	 * adds the EmitType's regression suffix before the tool tag. sim<tag>.sh and usim<tag>.sh
	 * clear the tool's work files, cd three levels up and call ./run<suffix> with the tool's type
	 * command; usim adds -urtl, and delivery mode adds -dc. A SimTool other than NCV, VCS or VSIM
	 * throws a RuntimeException once it is reached with a non-empty emit set.
	 */
	private static void EmitSimScripts(SessionRunHolder runConfig, IpgenInput mgi, EnumSet<EmitType> emitSet) {
		for (ScriptUtils.SimTool tool : ScriptUtils.SimTool.values()) {
			for (EmitType emitType : emitSet) {
				File parent = runConfig.getRegressDir(emitType, mgi.getName());
				File runFile = new File(parent, runSimPrefix + tool.tag + ".sh");
				switch (tool) {
				case NCV:
					FileUtils.WriteFile(runFile, "#!/bin/csh -f\n\\rm -fr INCA_libs sim.log\n" + "cd ../../../\n"
							+ "./run" + emitType.getSuffix() + " " + tool.getTypeCmd() + " " + (runConfig.isDelivery() ? " -dc " : "")
							+ mgi.getName() + " $argv\n\\rm -fr INCA_libs\n");
					break;
				case VCS:
					FileUtils.WriteFile(runFile, "#!/bin/csh -f\n\\rm -fr simv.daidir simv csrc sim.log\n" + "cd ../../../\n"
							+ "./run" + emitType.getSuffix() + " " + tool.getTypeCmd() + " " + (runConfig.isDelivery() ? " -dc " : "")
							+ mgi.getName() + " $argv\n\\rm -fr simv.daidir simv csrc\n");
					break;
				case VSIM:
					FileUtils.WriteFile(runFile, "#!/bin/csh -f\n\\rm -fr work sim.log\n" + "cd ../../../\n"
							+ "./run" + emitType.getSuffix() + " " + tool.getTypeCmd() + " " + (runConfig.isDelivery() ? " -dc " : "")
							+ mgi.getName() + " $argv\n\\rm -fr work\n");
					break;
				default:
					throw new RuntimeException("Tool not supported for super script emit. -- " + tool);
				}
				FileUtils.setExecutable(runFile);
				File runEmitFile = new File(parent, runSimPrefix + emitType.getRgrSuffix() + tool.tag + ".sh");
				FileUtils.Copy(runFile, runEmitFile);
				FileUtils.setExecutable(runEmitFile);

				File urunFile = new File(parent, urunSimPrefix + tool.tag + ".sh");
				switch (tool) {
				case NCV:
					FileUtils.WriteFile(urunFile, "#!/bin/csh -f\n\\rm -fr INCA_libs sim.log\n" + "cd ../../../\n"
							+ "./run" + emitType.getSuffix() + " " + tool.getTypeCmd() + " -urtl " + (runConfig.isDelivery() ? " -dc " : "")
							+ mgi.getName() + " $argv\n\\rm -fr INCA_libs\n");
					break;
				case VCS:
					FileUtils.WriteFile(urunFile, "#!/bin/csh -f\n\\rm -fr simv.daidir simv csrc sim.log\n" + "cd ../../../\n"
							+ "./run" + emitType.getSuffix() + " " + tool.getTypeCmd() + " -urtl " + (runConfig.isDelivery() ? " -dc " : "")
							+ mgi.getName() + " $argv\n\\rm -fr simv.daidir simv csrc\n");
					break;
				case VSIM:
					FileUtils.WriteFile(urunFile, "#!/bin/csh -f\n\\rm -fr work sim.log\n" + "cd ../../../\n"
							+ "./run" + emitType.getSuffix() + " " + tool.getTypeCmd() + " -urtl " + (runConfig.isDelivery() ? " -dc " : "")
							+ mgi.getName() + " $argv\n\\rm -fr work\n");
					break;
				default:
					throw new RuntimeException("Tool not supported for super script emit. -- " + tool);
				}
				FileUtils.setExecutable(urunFile);
				File urunEmitFile = new File(parent, urunSimPrefix + emitType.getRgrSuffix() + tool.tag + ".sh");
				FileUtils.Copy(urunFile, urunEmitFile);
				FileUtils.setExecutable(urunEmitFile);

				// The super launchers call the simulator directly on ssim + suffix + tag + .f,
				// resolved in the working directory, with SUPER_TB defined. The VSIM one also
				// creates a fresh work library and runs testbench<suffix> until finish.
				File superFile = new File(parent, superSimPrefix + tool.tag + ".sh");
				switch (tool) {
				case NCV:
					FileUtils.WriteFile(superFile,
							"#!/bin/csh -f\n\\rm -fr INCA_libs\nncverilog -l sim.log +define+SUPER_TB -F " + superSimPrefix
									+ emitType.getSuffix() + tool.tag + ".f" + " $argv\n\\rm -fr INCA_libs\n");
					break;
				case VCS:
					FileUtils.WriteFile(superFile,
							"#!/bin/csh -f\n\\rm -fr simv.daidir simv csrc sim.log\nvcs -sverilog +define+SUPER_TB -F "
									+ superSimPrefix + emitType.getSuffix() + tool.tag + ".f" + " -l sim.log -debug_pp -R $argv\n\\rm -fr simv.daidir simv csrc\n");
					break;
				case VSIM:
					FileUtils.WriteFile(superFile,
							"#!/bin/csh -f\n\\rm -fr work sim.log\nvlib work\nvlog -sv +define+SUPER_TB -F "
									+ superSimPrefix + emitType.getSuffix() + tool.tag + ".f" + " -mfcu $argv +nowarnSVCHK\nvsim -l sim.log -c testbench" + emitType.getSuffix() + " -do \"run -all\" -onfinish exit\n\\rm -fr work\n");
					break;
				default:
					throw new RuntimeException("Tool not supported for super script emit. -- " + tool);
				}
				FileUtils.setExecutable(superFile);
				File superEmitFile = new File(parent, superSimPrefix + emitType.getRgrSuffix() + tool.tag + ".sh");
				FileUtils.Copy(superFile, superEmitFile);
				FileUtils.setExecutable(superEmitFile);
			}
		}
	}

	/**
	 * For each EmitType, copies spyglass.sh and writes <name>_core/<name>_core.vf. That file lists
	 * the core RTL path on one line, then any Smurf files space-separated on the next.
	 */
	private static void EmitSpyglassFiles(SessionRunHolder runConfig, IpgenInput mgi, EnumSet<EmitType> emitSet) {
		for (EmitType emitType : emitSet) {
			File parent = runConfig.getRegressDir(emitType, mgi.getName());

			File synopsisFile = new File(parent, spyglassRunName);
			FileUtils.Copy(RegressUtils.class.getResourceAsStream(spyglassRunName), synopsisFile);
			FileUtils.setExecutable(synopsisFile);

			StringBuilder vf = new StringBuilder();
			vf.append(ScriptUtils.getRTLDirPath(emitType)).append(File.separator)
			  .append(mgi.getName()).append("_core").append(emitType.getSuffix()).append(".v").append('\n');
			appendSmurfToSb(mgi, emitType, vf);

			// The <name>_core subdirectory is created first so the .vf file has a parent directory
			// to be written into.
			File vfDir = new File(parent, mgi.getName() + "_core");
			if (!vfDir.exists())
				vfDir.mkdirs();
			FileUtils.WriteFile(new File(vfDir, mgi.getName() + "_core.vf"), vf.toString());
		}
	}

	/**
	 * Returns without writing anything when stdlibs.jsn has no vendor_tech entry, which keeps the
	 * SynthInfo dereferences below non-null. Only ExternReal and Unroll are synthesized. With
	 * neither in the emit set, the per-EmitType loops do nothing, but the shared TCLs, run_syn and
	 * the DC LEC do file are still written, and so are the PD setup TCL and fpgen.sh unless hibank
	 * is set.
	 */
	private final static void EmitSynthAndRest(SessionRunHolder runConfig, IpgenInput mgi, int randomSeed, EnumSet<EmitType> emitSet) {
		if (standardLibs.get(mgi.getConfig().getVendor() + "_" + mgi.getConfig().getTech()) == null)
			return;

		EnumSet<EmitType> synthSet = EnumSet.noneOf(EmitType.class);
		if (emitSet.contains(EmitType.ExternReal))
			synthSet.add(EmitType.ExternReal);
		if (emitSet.contains(EmitType.Unroll))
			synthSet.add(EmitType.Unroll);

		EmitSynthFiles(runConfig, mgi, synthSet);
		EmitLecFiles(runConfig, mgi, synthSet);
		EmitDCLecFiles(runConfig, mgi, synthSet);
		EmitFormalityFiles(runConfig, mgi, synthSet);
		EmitGSimFiles(runConfig, mgi, randomSeed, synthSet);
		EmitDCGSimFiles(runConfig, mgi, randomSeed, synthSet);

		if (!runConfig.isHibank())
			EmitPDTCLFiles(runConfig, mgi, synthSet);
	}

	/**
	 * Handles one design: builds the simulation .f files through ScriptUtils.CreateSimF, then the
	 * sim launchers, lint files, synthesis-related files (skipped for an unknown technology) and
	 * Spyglass files, each over the design's emit set.
	 */
	public static void EmitStuff(SessionRunHolder runConfig, IpgenInput mgi, int randomSeed) {
		EnumSet<EmitType> emitSet = runConfig.getEmitSet(mgi);

		ScriptUtils.CreateSimF(runConfig, mgi, randomSeed, true, false);
		EmitSimScripts(runConfig, mgi, emitSet);
		CreateLintFiles(runConfig, mgi, emitSet);
		EmitSynthAndRest(runConfig, mgi, randomSeed, emitSet);
		EmitSpyglassFiles(runConfig, mgi, emitSet);
	}

}

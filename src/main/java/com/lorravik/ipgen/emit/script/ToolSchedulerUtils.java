/*
 * Generates, for one memory cut, the files a job scheduler uses to run simulation, synthesis,
 * equivalence, lint and related tools: a rendered JSON schedule, an init shell script, a copy
 * shell script, an encryption header, an exclusions JSON file and a waiver file. Filter and
 * project settings are read once from two bundled JSON resources by the static initializer.
 * EmitStuff then creates a fresh template, and constructJson fills in the per-tool filter, skip
 * and memory-type attributes. EmitStuff adds the cut's paths afterwards and renders the result.
 * Every helper writes into the shared static template, so EmitStuff must create it before any of
 * them run.
 */
package com.lorravik.ipgen.emit.script;

import com.lorravik.common.util.FileUtils;
import com.lorravik.common.util.JsonUtils;
import com.lorravik.common.version.Version;
import com.lorravik.ipgen.emit.session.SessionRunHolder;
import com.lorravik.ipgen.ip.data.EmitType;
import com.lorravik.ipgen.ip.data.IpgenInput;

import java.beans.ConstructorProperties;
import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.type.TypeReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.stringtemplate.v4.ST;

public class ToolSchedulerUtils {

	/**
	 * Key of the fallback entry in both JSON maps; project-specific entries override or extend it.
	 */
	private static final String DEFAULT_PROJECT = "default";
	/**
	 * The leading slash makes getResourceAsStream resolve both resources from the classpath root.
	 */
	private static final String TOOL_FILTERS_JSON = "/toolfilters.jsn";
	private static final String PROJECT_TOOL_SPEC = "/project_tool_spec.jsn";
	/**
	 * Without a leading slash, this resource name is resolved relative to this class's package.
	 */
	private static final String TOOLS_TEMPLATE = "tools_template";
	/**
	 * Used both as the name of the waiver file written into the regress dir and as the template's
	 * waiverfile value, so the two stay in step.
	 */
	private static final String SPYGLASS_WAIVER_FILE = "spyglass_waivers.swl";
	/**
	 * Last-resort values for the copyenc and shipmemoir attributes when neither the project nor
	 * the default spec sets them.
	 */
	private static final Boolean DEFAULT_COPYENC = false;
	private static final Boolean DEFAULT_MEMOIRSHIPON = true;
	
	/**
	 * Replaced on each EmitStuff call and shared by all helpers and callers; attributes accumulate
	 * in it until the schedule is rendered.
	 */
	private static ST st;
	/**
	 * Stays null if toolfilters.jsn cannot be read, and then EmitStuff writes nothing at all.
	 */
	private static ToolRunInfo toolRunInfo;
	/**
	 * Maps a project name, or the default key, to that project's packaging and memory settings;
	 * null if the resource failed to load.
	 */
	private static HashMap<String,ProjectSpec> projectSpec;

	public static final Logger L = LoggerFactory.getLogger(ToolSchedulerUtils.class);

	static {
		// A failure is only logged. If the first read throws, the second is never attempted, so
		// both fields stay null.
		try {
			toolRunInfo = JsonUtils.ReadJson(new TypeReference<ToolRunInfo>() {}, ToolSchedulerUtils.class.getResourceAsStream(TOOL_FILTERS_JSON), false);
			projectSpec = JsonUtils.ReadJson(new TypeReference<HashMap<String,ProjectSpec>>() {}, ToolSchedulerUtils.class.getResourceAsStream(PROJECT_TOOL_SPEC), false);
		} catch (Exception e) {
			L.warn(e.getMessage());
		}
	}

	/**
	 * Per-project packaging settings. A null field means "not set here", and the caller then falls
	 * back to the default entry.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	private static class ProjectSpec {
		public MemTypes mem;
		public Directories exclusions;
		public Boolean encryptCut;
		public Boolean memoirShipOn;
		public MemTypes getMem() {
			return mem;
		}
		public Directories getExclusions() {
			return exclusions;
		}
		public Boolean getEncryptCut() {
			return encryptCut;
		}
		public Boolean getMemoirShipOn() {
			return memoirShipOn;
		}
	}

	/**
	 * One map per tool, each keyed by project name plus the default key; constructJson maps each
	 * field to a lowercase template prefix such as simvcs.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	private static class ToolRunInfo {
		public HashMap<String, RunInfo> simVcs;
		public HashMap<String, RunInfo> simVsim;
		public HashMap<String, RunInfo> simNcv;
		public HashMap<String, RunInfo> synRc;
		public HashMap<String, RunInfo> synDc;
		public HashMap<String, RunInfo> gsimRc;
		public HashMap<String, RunInfo> gsimDc;
		public HashMap<String, RunInfo> lecRc;
		public HashMap<String, RunInfo> lecDc;
		public HashMap<String, RunInfo> formality;
		public HashMap<String, RunInfo> vcsLint;
		public HashMap<String, RunInfo> dcLint;
		public HashMap<String, RunInfo> formal;
		public HashMap<String, RunInfo> fchecker;
		public HashMap<String, RunInfo> unroll;
		public HashMap<String, RunInfo> spyglass;
		public HashMap<String, RunInfo> getSimVcs() {
			return simVcs;
		}
		public HashMap<String, RunInfo> getSimVsim() {
			return simVsim;
		}
		public HashMap<String, RunInfo> getSimNcv() {
			return simNcv;
		}
		public HashMap<String, RunInfo> getSynRc() {
			return synRc;
		}
		public HashMap<String, RunInfo> getSynDc() {
			return synDc;
		}
		public HashMap<String, RunInfo> getGsimRc() {
			return gsimRc;
		}
		public HashMap<String, RunInfo> getGsimDc() {
			return gsimDc;
		}
		public HashMap<String, RunInfo> getLecRc() {
			return lecRc;
		}
		public HashMap<String, RunInfo> getLecDc() {
			return lecDc;
		}
		public HashMap<String, RunInfo> getFormality() {
			return formality;
		}
		public HashMap<String, RunInfo> getVcsLint() {
			return vcsLint;
		}
		public HashMap<String, RunInfo> getDcLint() {
			return dcLint;
		}
		public HashMap<String, RunInfo> getFormal() {
			return formal;
		}
		public HashMap<String, RunInfo> getFchecker() {
			return fchecker;
		}
		public HashMap<String, RunInfo> getUnroll() {
			return unroll;
		}
		public HashMap<String, RunInfo> getSpyglass() {
			return spyglass;
		}
	}

	/**
	 * Include/exclude message filters for one tool and one project, plus an optional flag to skip
	 * the tool.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	private static class RunInfo {
		public FiltersLists errors;
		public FiltersLists warnings;
		public FiltersLists info;
		public Boolean skipTool;
		public FiltersLists getErrors() {
			return errors;
		}
		public FiltersLists getWarnings() {
			return warnings;
		}
		public FiltersLists getInfo() {
			return info;
		}
		public Boolean getSkipTool() {
			return skipTool;
		}
	}

	/**
	 * Raw include and exclude arrays as read from JSON; either may be null.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	private static class FiltersLists {
		public String[] inc;
		public String[] exc;
		public String[] getInc() {
			return inc;
		}
		public String[] getExc() {
			return exc;
		}
	}

	/**
	 * This is an inner, non-static class, so static code must supply an enclosing
	 * ToolSchedulerUtils instance to build one. The field initializers run first and are then
	 * overwritten by the constructor arguments.
	 */
	private class FilterSets {
		@ConstructorProperties({"incSet", "excSet"})
		public FilterSets(Set<String> incSet, Set<String> excSet) {
			this.incSet = incSet;
			this.excSet = excSet;
		}
		private Set<String> incSet = new HashSet<String>();
		public Set<String> getIncSet() {
			return incSet;
		}
		private Set<String> excSet = new HashSet<String>();
		public Set<String> getExcSet() {
			return excSet;
		}
	}

	/**
	 * Holds each filter list already rendered as a comma-joined, quoted string, ready to drop into
	 * the template.
	 */
	private class Filters {
		@ConstructorProperties({"errorInc", "errorExc", "warnInc", "warnExc", "infoInc", "infoExc", "skipTool"})
		public Filters(String errorInc, String errorExc, String warnInc, String warnExc, String infoInc, String infoExc, Boolean skipTool) {
			this.errorInc = errorInc;
			this.errorExc = errorExc;
			this.warnInc = warnInc;
			this.warnExc = warnExc;
			this.infoInc = infoInc;
			this.infoExc = infoExc;
			this.skipTool = skipTool;
		}
		private String errorInc;
		private String errorExc;
		private String warnInc;
		private String warnExc;
		private String infoInc;
		private String infoExc;
		private Boolean skipTool;
		public String getErrorInc() {
			return errorInc;
		}
		public String getErrorExc() {
			return errorExc;
		}
		public String getWarnInc() {
			return warnInc;
		}
		public String getWarnExc() {
			return warnExc;
		}
		public String getInfoInc() {
			return infoInc;
		}
		public String getInfoExc() {
			return infoExc;
		}
		public Boolean getSkipTool() {
			return skipTool;
		}
	}

	/**
	 * Memory model flags; a null flag counts as false wherever it is tested.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	private static class MemTypes {
		public MemTypes() {}
		public Boolean real;
		public Boolean func;
		public Boolean beh;
		public Boolean mergeRealAndFunc;
		public void setReal(Boolean real) {
			this.real = real;
		}
		public void setFunc(Boolean func) {
			this.func = func;
		}
		public void setBeh(Boolean beh) {
			this.beh = beh;
		}
		public void setMergeRealAndFunc(Boolean mergeRealAndFunc) {
			this.mergeRealAndFunc = mergeRealAndFunc;
		}
		public Boolean getReal() {
			return real;
		}
		public Boolean getFunc() {
			return func;
		}
		public Boolean getBeh() {
			return beh;
		}
		public Boolean getMergeRealAndFunc() {
			return mergeRealAndFunc;
		}
	}

	/**
	 * Per-area lists of exclusion patterns that are written out as the exclusions JSON object.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	private static class Directories {
		public Directories() {}
		public List<String> doc;
		public List<String> src;
		public List<String> run;
		public List<String> rtl;
		public void setDoc(List<String> doc) {
			this.doc = doc;
		}
		public void setSrc(List<String> src) {
			this.src = src;
		}
		public void setRun(List<String> run) {
			this.run = run;
		}
		public void setRtl(List<String> rtl) {
			this.rtl = rtl;
		}
		public List<String> getDoc() {
			return doc;
		}
		public List<String> getSrc() {
			return src;
		}
		public List<String> getRun() {
			return run;
		}
		public List<String> getRtl() {
			return rtl;
		}
	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	private static class Directory {
		public Directory() {}
		public List<String> inc;
		public List<String> exc;
		public void setInc(List<String> inc) {
			this.inc = inc;
		}
		public void setExc(List<String> exc) {
			this.exc = exc;
		}
		public List<String> getInc() {
			return inc;
		}
		public List<String> getExc() {
			return exc;
		}
	}

	/**
	 * Fills the template's per-tool and project attributes and writes the exclusions and waiver
	 * files. It needs st to exist already and toolRunInfo to be non-null.
	 */
	private static void constructJson(Object obj, SessionRunHolder runConfig, IpgenInput mgi, File excFile) {
		// A projectName parameter that is not a String throws ClassCastException here; EmitStuff's
		// catch then logs it as a warning.
		String projectName = (obj == null) ? null : (String)obj;
		// For example, toolRunInfo.simVcs produces attributes such as simvcs_warn_exc and
		// simvcs_skiptool.
		if (toolRunInfo != null) {
			updateStringTemplate(toolRunInfo.simVcs, projectName, "simvcs");
			updateStringTemplate(toolRunInfo.simVsim, projectName, "simvsim");
			updateStringTemplate(toolRunInfo.simNcv, projectName, "simncv");
			updateStringTemplate(toolRunInfo.synRc, projectName, "synrc");
			updateStringTemplate(toolRunInfo.synDc, projectName, "syndc");
			updateStringTemplate(toolRunInfo.gsimRc, projectName, "gsimrc");
			updateStringTemplate(toolRunInfo.gsimDc, projectName, "gsimdc");
			updateStringTemplate(toolRunInfo.lecRc, projectName, "lecrc");
			updateStringTemplate(toolRunInfo.lecDc, projectName, "lecdc");
			updateStringTemplate(toolRunInfo.formality, projectName, "formality");
			updateStringTemplate(toolRunInfo.vcsLint, projectName, "vcslint");
			updateStringTemplate(toolRunInfo.dcLint, projectName, "dclint");
			updateStringTemplate(toolRunInfo.formal, projectName, "formal");
			updateStringTemplate(toolRunInfo.fchecker, projectName, "fchecker");
			updateStringTemplate(toolRunInfo.unroll, projectName, "unroll");
			updateStringTemplate(toolRunInfo.spyglass, projectName, "spyglass");
		}
		MemTypes memTypes = new MemTypes();
		boolean isPackSet = false;
		Directories packdirs = null;
		List<String> docExclusions = new LinkedList<String>();
		List<String> runExclusions = new LinkedList<String>();
		List<String> srcExclusions = new LinkedList<String>();
		List<String> rtlExclusions = new LinkedList<String>();
		if (projectSpec != null) {
			// A missing or null projectName leaves project null, so only the default entry and the
			// constants apply.
			ProjectSpec defaultSpec = (projectSpec.containsKey(DEFAULT_PROJECT)) ? projectSpec.get(DEFAULT_PROJECT) : null;
			ProjectSpec project = (projectName == null || !projectSpec.containsKey(projectName)) ? null : projectSpec.get(projectName);
			// Precedence for each setting is project value, then default value, then built-in
			// constant. For example, a project with encryptCut unset and a default of true gives
			// copyenc=true.
			if (project != null && project.getEncryptCut() != null) {
				st.add("copyenc", project.getEncryptCut());
			} else if (defaultSpec != null && defaultSpec.getEncryptCut() != null) {
				st.add("copyenc", defaultSpec.getEncryptCut());
			} else {
				st.add("copyenc", DEFAULT_COPYENC);
			}
			if (project != null && project.getMemoirShipOn() != null) {
				st.add("shipmemoir", project.getMemoirShipOn());
			} else if (defaultSpec != null && defaultSpec.getMemoirShipOn() != null) {
				st.add("shipmemoir", defaultSpec.getMemoirShipOn());
			} else {
				st.add("shipmemoir", DEFAULT_MEMOIRSHIPON);
			}
			if (project != null && project.getMem() != null) {
				// The parsed spec object itself is used and may be changed by setReal below. This
				// is harmless because setReal only runs when no flag is set, giving the same result each time.
				memTypes = project.getMem();
			} else if (defaultSpec != null && defaultSpec.getMem() != null) {
				memTypes = defaultSpec.getMem();
			}
			// When no flag is set anywhere, the result is real memory only. Any single explicit
			// flag, even false, suppresses this, so {func:false} enables no memory type.
			if (memTypes.getReal() == null && memTypes.getFunc() == null && memTypes.getBeh() == null && memTypes.getMergeRealAndFunc() == null) {
				memTypes.setReal(true);
			}
			// Marks that memTypes went through the spec-based rules above, so the later fallback
			// below is skipped.
			isPackSet = true;
			// The exclusions object is taken whole from the project or the default, not merged.
			// Within it, each null list keeps its empty default.
			if (project != null && project.getExclusions() != null) {
				packdirs = project.getExclusions();
			} else if (defaultSpec != null && defaultSpec.getExclusions() != null) {
				packdirs = defaultSpec.getExclusions();
			}
			if (packdirs != null) {
				if (packdirs.getDoc() != null) {
					docExclusions = packdirs.getDoc();
				}
				if (packdirs.getRtl() != null) {
					rtlExclusions = packdirs.getRtl();
				}
				if (packdirs.getRun() != null) {
					runExclusions = packdirs.getRun();
				}
				if (packdirs.getSrc() != null) {
					srcExclusions = packdirs.getSrc();
				}
			}
			// For example, doc=[a] with the other lists empty yields
			// {"doc":["a"],"src":[],"rtl":[],"run":[]}. Values are not escaped.
			StringBuilder exclusions = new StringBuilder();
			exclusions.append("{");
			appendExclusions(exclusions, "doc", docExclusions);
			exclusions.append(",");
			appendExclusions(exclusions, "src", srcExclusions);
			exclusions.append(",");
			appendExclusions(exclusions, "rtl", rtlExclusions);
			exclusions.append(",");
			appendExclusions(exclusions, "run", runExclusions);
			exclusions.append("}");
			StringBuilder waivers = new StringBuilder();
			// toolRunInfo is non-null here because EmitStuff checks it first. warnExc holds quoted
			// items, so "W1","W2" becomes lines waive -rule "W1" and waive -rule "W2". An empty
			// warnExc splits into one empty piece, giving a single waive -rule line with no rule.
			Filters waiverFS = getFilterStrings(toolRunInfo.spyglass, projectName);
			for (String s : waiverFS.getWarnExc().split("\\s*,\\s*")) {
				waivers.append("waive -rule " + s.replaceAll("\\\\", "") + "\n");
			}
			// The waiver file goes into the ExternReal regress dir for this cut, while the
			// exclusions go to the temp-dir file passed in by EmitStuff.
			FileUtils.WriteFile(new File(runConfig.getRegressDir(EmitType.ExternReal, mgi.getName()), SPYGLASS_WAIVER_FILE), waivers);
			FileUtils.WriteFile(excFile, exclusions);
		}
		// When projectSpec failed to load, copyenc still gets false here, while shipmemoir stays
		// unset.
		if(st.getAttribute("copyenc") == null){
			st.add("copyenc", false);
		}
		// Without a project spec, memTypes is the fresh object with every flag null, so the same
		// real-only rule as above applies.
		if (!isPackSet) {
			memTypes.setReal(true);
		}
		setSimAndUnrollRuns(memTypes);
	}
	/**
	 * Chooses the functional-model define and directory, sets real/func/beh skip flags for the
	 * three simulators and unroll, and builds the comma-joined memtypes list.
	 */
	private static void setSimAndUnrollRuns(MemTypes memTypes) {
		StringBuilder mems = new StringBuilder();
		// Merge mode runs real and functional memories together: it always lists "real,func" and
		// turns off skip_vcat.
		if (memTypes.getMergeRealAndFunc() != null && memTypes.getMergeRealAndFunc()) {
			st.add("functop", "+define+MEMOIR_FUNC_MODEL");
			st.add("funcdir", "../real_mem");
			st.add("skip_vcat", false);
			st.add("mergefunc", true);
			mems.append("real,func");
		} else {
			st.add("functop", "+define+MEMOIR_DBG_TEST");
			st.add("funcdir", "../func_mem");
			st.add("skip_vcat", true);
			st.add("mergefunc", false);
		}
		// These must run after the *_skiptool attributes are set by constructJson, because a
		// tool-level skip overrides the memory flags.
		setToolSkipStatus(memTypes, "simvcs");
		setToolSkipStatus(memTypes, "simvsim");
		setToolSkipStatus(memTypes, "simncv");
		setToolSkipStatus(memTypes, "unroll");
		// A non-empty mems means merge mode, so only beh can be added. For example, merge=true
		// with beh=true gives "real,func,beh".
		if (mems.length() > 0) {
			if (memTypes.getBeh() != null && memTypes.getBeh()) {
				mems.append(",beh");
			}
		} else {
			// Otherwise each true flag is appended in the fixed order real, func, beh. For
			// example, real=true and beh=true gives "real,beh", and no flags give "".
			if (memTypes.getReal() != null && memTypes.getReal()) {
				mems.append("real");
			}
			if (memTypes.getFunc() != null && memTypes.getFunc()) {
				mems.append((mems.length() > 0) ? "," : "").append("func");
			}
			if (memTypes.getBeh() != null && memTypes.getBeh()) {
				mems.append((mems.length() > 0) ? "," : "").append("beh");
			}
		}
		st.add("memtypes", mems.toString());
	}
	/**
	 * Sets the three <tool>_{real,func,beh}_skiptool attributes, where true means that memory
	 * variant is not run.
	 */
	private static void setToolSkipStatus(MemTypes memTypes, String tool) {
		// The cast relies on <tool>_skiptool holding a single Boolean, which updateStringTemplate
		// adds once per fresh template.
		if (st.getAttribute(tool + "_skiptool") != null && (Boolean)st.getAttribute(tool + "_skiptool")) {
			st.add(tool + "_real_skiptool", true)
					.add(tool + "_func_skiptool", true)
					.add(tool + "_beh_skiptool", true);
		} else if (memTypes.getMergeRealAndFunc() != null && memTypes.getMergeRealAndFunc()) {
			// In merge mode, real and func always run together, and beh runs only when its flag is
			// true.
			st.add(tool + "_real_skiptool", false)
					.add(tool + "_func_skiptool", false);
			st.add(tool + "_beh_skiptool", memTypes.getBeh() == null || !memTypes.getBeh());
		} else {
			// Otherwise each variant is skipped unless its own flag is true. For example,
			// real=true and func=null gives real run, func skipped, beh skipped.
			st.add(tool + "_real_skiptool", memTypes.getReal() == null || !memTypes.getReal())
					.add(tool + "_func_skiptool", memTypes.getFunc() == null || !memTypes.getFunc())
					.add(tool + "_beh_skiptool", memTypes.getBeh() == null || !memTypes.getBeh());
		}
	}
	/**
	 * The parameter shadows the static field of the same name. Each attribute is added only when
	 * still absent, so on a fresh template every call adds all seven.
	 */
	private static void updateStringTemplate(HashMap<String, RunInfo> toolRunInfo, Object projectName, String toolName) {
		Filters filters = getFilterStrings(toolRunInfo, projectName);
		if (st.getAttribute(toolName + "_info_inc") == null) st.add(toolName + "_info_inc", filters.getInfoInc());
		if (st.getAttribute(toolName + "_info_exc") == null) st.add(toolName + "_info_exc", filters.getInfoExc());
		if (st.getAttribute(toolName + "_error_inc") == null) st.add(toolName + "_error_inc", filters.getErrorInc());
		if (st.getAttribute(toolName + "_error_exc") == null) st.add(toolName + "_error_exc", filters.getErrorExc());
		if (st.getAttribute(toolName + "_warn_inc") == null) st.add(toolName + "_warn_inc", filters.getWarnInc());
		if (st.getAttribute(toolName + "_warn_exc") == null) st.add(toolName + "_warn_exc", filters.getWarnExc());
		if (st.getAttribute(toolName + "_skiptool") == null) st.add(toolName + "_skiptool", filters.getSkipTool());
	}
	/**
	 * Entry point for one cut. It writes nothing when the filter resource failed to load, and any
	 * error, including a failure part way through, is only logged.
	 */
	public static void EmitStuff(SessionRunHolder runConfig, IpgenInput mgi) {
		try {
			if (toolRunInfo != null) {
				// May be null or absent, in which case only default filters and settings apply.
				Object obj = runConfig.getCustomParams().get("projectName");
				File tmpDir = runConfig.getTmpDir("");
				// mkdir creates only the last path element, so the parent of the temp dir must
				// already exist.
				if (!tmpDir.exists()) {
					tmpDir.mkdir();
				}
				File exclusions = new File(tmpDir.getAbsolutePath(), "exclusions");
				// The template and the per-tool filters are rebuilt for every cut, so each call
				// uses its own project, temp dir and regress dir. '%' is used as the template delimiter
				// instead of the default angle brackets.
				st = new ST(FileUtils.ReadFromFile(ToolSchedulerUtils.class.getResourceAsStream(TOOLS_TEMPLATE)), '%', '%');
				constructJson(obj, runConfig, mgi, exclusions);
				StringBuilder init = new StringBuilder();
				Append_Init(runConfig, mgi, init);
				StringBuilder header = new StringBuilder();
				Append_Vencrypt_Header(header);
				StringBuilder copy = new StringBuilder();
				Append_CopyScript(runConfig, mgi, copy);
				File verifFile;
				
				// Without a special testbench the default list is used. Otherwise the
				// RTL-algorithm list is tried first, and the algorithm-name list is used without
				// checking whether it exists.
				if(!mgi.specialTBExists()){
					verifFile= new File(SessionRunHolder.getInstallPath() + "/src/rtl/infra/verif/verif_default.f");
				} else {
					verifFile = new File(SessionRunHolder.getInstallPath() + "/src/rtl/infra/verif/verif_" + mgi.getRTLAlgo().toLowerCase() + ".f");
					if(!verifFile.exists()){
						verifFile = new File(SessionRunHolder.getInstallPath() + "/src/rtl/infra/verif/verif_" + mgi.getAlgoName().toLowerCase() + ".f");
					}
				}
				
				// Cut-specific attributes are added after constructJson; together they supply the
				// paths and sizes the rendered schedule needs.
				st.add("words", mgi.getCutInfo().w)
						.add("bits", mgi.getCutInfo().b)
						.add("cutName", mgi.getName())
						.add("cutCore", mgi.getName() + "_core_")
						.add("cutCoreBeh", mgi.getName() + "_core_beh")
						.add("cutCoreFunc", mgi.getName() + "_core_func")
						.add("rootWorkingDir", mgi.getConfig().getDirPath() + "/../ppc/" + runConfig.getJobDirectory() + File.separator + runConfig.getRunSampleDir().getName() + 
							File.separator + runConfig.getTestTopDir().getName() + File.separator + mgi.getName() + File.separator + EmitType.ExternReal.getTestDirName())
						.add("cutDirPath", mgi.getConfig().getDirPath())
						.add("cutDir", runConfig.getJobDirectory())
						.add("binaryPath", SessionRunHolder.getInstallPath())
						.add("sourcePkg", mgi.getConfig().getDirPath() + "/../dups/" + runConfig.getJobDirectory())
						.add("exclusions", exclusions.getAbsolutePath())
						.add("pkgDir", mgi.getConfig().getDirPath() + "/../pkg")
						.add("verif",verifFile.getAbsolutePath())
						.add("version", Version.getPlainVersionString())
						.add("waiverfile", SPYGLASS_WAIVER_FILE)
						;
				// Rendering happens only after every attribute is set; the schedule is named per
				// cut, for example schedule_<cutName>.jsn in the temp dir.
				FileUtils.WriteFile(new File(tmpDir.getAbsolutePath(), "schedule_" + mgi.getName() + ".jsn"), new StringBuilder(st.render()).toString());
				File initFile = new File(tmpDir.getAbsolutePath(), "init.sh");
				FileUtils.WriteFile(initFile, init);
				// init.sh and copy.sh are made executable, so the scheduler can run them directly.
				FileUtils.setExecutable(initFile);
				File headerFile = new File(tmpDir.getAbsolutePath(), "header");
				FileUtils.WriteFile(headerFile, header);
				File copyFile = new File(tmpDir.getAbsolutePath(), "copy.sh");
				FileUtils.WriteFile(copyFile, copy);
				FileUtils.setExecutable(copyFile);
			}
		} catch (Throwable t) {
			// Files already written before a failure, such as the waiver and exclusions files, are
			// left in place.
			L.warn("Unable to emit json file for scheduling runs. Reason - " + t.getMessage());
		}
	}
	/**
	 * Builds a shell script that prepares the sibling pkg, ppc and dups areas and clears this
	 * job's previous ppc and dups directories.
	 */
	private static void Append_Init(SessionRunHolder runConfig, IpgenInput mgi, StringBuilder sb) {
		sb.append("mkdir -p ").append(mgi.getConfig().getDirPath()).append("/../pkg\n");
		sb.append("mkdir -p ").append(mgi.getConfig().getDirPath()).append("/../ppc\n");
		sb.append("mkdir -p ").append(mgi.getConfig().getDirPath()).append("/../dups\n");
		sb.append("mkdir -p ").append(mgi.getConfig().getDirPath()).append("/rtl_encrypted\n");
		sb.append("mkdir -p ").append(mgi.getConfig().getDirPath()).append("/rtl_unrolled\n");
		sb.append("rm -rf ").append(mgi.getConfig().getDirPath()).append("/../ppc/").append(runConfig.getJobDirectory()).append("\n");
		sb.append("rm -rf ").append(mgi.getConfig().getDirPath()).append("/../dups/").append(runConfig.getJobDirectory()).append("\n");
		// cp -sR recreates the cut directory as a tree of symbolic links under dups/<job>.
		sb.append("cp -sR ").append(mgi.getConfig().getDirPath()).append(" ").append(mgi.getConfig().getDirPath()).append("/../dups/").append(runConfig.getJobDirectory()).append("\n");
		sb.append("cd ").append(mgi.getConfig().getDirPath()).append("/../dups/").append(runConfig.getJobDirectory()).append("\n");
		// The mirrored rtl_encrypted and rtl_unrolled entries are replaced by single links to the
		// cut's own directories, so both paths reach the same content.
		sb.append("rm -rf rtl_encrypted\nrm -rf rtl_unrolled\n");
		sb.append("ln -s ").append(mgi.getConfig().getDirPath()).append("/rtl_encrypted\n");
		sb.append("ln -s ").append(mgi.getConfig().getDirPath()).append("/rtl_unrolled\n");
	}
	/**
	 * Builds a shell script that creates the job's real_mem directory under ppc and copies the
	 * run_sample scripts and tool files there; cp -f overwrites any existing copies.
	 */
	private static void Append_CopyScript(SessionRunHolder runConfig, IpgenInput mgi, StringBuilder sb) {
		sb.append("mkdir -p ").append(mgi.getConfig().getDirPath()).append("/../ppc/").append(runConfig.getJobDirectory()).append("/run_sample/testbench/").append(mgi.getName()).append("/real_mem\n");
		sb.append("cp -f ").append(mgi.getConfig().getDirPath()).append("/run_sample/*.tcl ").append(mgi.getConfig().getDirPath()).append("/../ppc/").append(runConfig.getJobDirectory()).append("/run_sample/\n");
		sb.append("cp -f ").append(mgi.getConfig().getDirPath()).append("/run_sample/*.do ").append(mgi.getConfig().getDirPath()).append("/../ppc/").append(runConfig.getJobDirectory()).append("/run_sample/\n");
		sb.append("cp -f ").append(mgi.getConfig().getDirPath()).append("/run_sample/testbench/").append(mgi.getName()).append("/real_mem/formality.sh ").append(mgi.getConfig().getDirPath()).append("/../ppc/").append(runConfig.getJobDirectory()).
				append("/run_sample/testbench/").append(mgi.getName()).append("/real_mem/\n");
		sb.append("cp -f ").append(mgi.getConfig().getDirPath()).append("/run_sample/testbench/").append(mgi.getName()).append("/real_mem/gsim* ").append(mgi.getConfig().getDirPath()).append("/../ppc/").append(runConfig.getJobDirectory()).
				append("/run_sample/testbench/").append(mgi.getName()).append("/real_mem/\n");
		sb.append("cp -f ").append(mgi.getConfig().getDirPath()).append("/run_sample/testbench/").append(mgi.getName()).append("/real_mem/lec* ").append(mgi.getConfig().getDirPath()).append("/../ppc/").append(runConfig.getJobDirectory()).
				append("/run_sample/testbench/").append(mgi.getName()).append("/real_mem/\n");
		sb.append("cp -f ").append(mgi.getConfig().getDirPath()).append("/run_sample/testbench/").append(mgi.getName()).append("/real_mem/lint* ").append(mgi.getConfig().getDirPath()).append("/../ppc/").append(runConfig.getJobDirectory()).
				append("/run_sample/testbench/").append(mgi.getName()).append("/real_mem/\n");
		sb.append("cp -f ").append(mgi.getConfig().getDirPath()).append("/run_sample/testbench/").append(mgi.getName()).append("/real_mem/sim*.sh ").append(mgi.getConfig().getDirPath()).append("/../ppc/").append(runConfig.getJobDirectory()).
				append("/run_sample/testbench/").append(mgi.getName()).append("/real_mem/\n");
		sb.append("cp -f ").append(mgi.getConfig().getDirPath()).append("/run_sample/testbench/").append(mgi.getName()).append("/real_mem/syn* ").append(mgi.getConfig().getDirPath()).append("/../ppc/").append(runConfig.getJobDirectory()).
				append("/run_sample/testbench/").append(mgi.getName()).append("/real_mem/\n");
		sb.append("cp -f ").append(mgi.getConfig().getDirPath()).append("/run_sample/testbench/").append(mgi.getName()).append("/real_mem/vcs_lint.f ").append(mgi.getConfig().getDirPath()).append("/../ppc/").append(runConfig.getJobDirectory()).
				append("/run_sample/testbench/").append(mgi.getName()).append("/real_mem/\n");
	}
	private static void Append_Vencrypt_Header(StringBuilder sb) {
		sb.append("`pragma protect data_method = \"aes128-cbc\"\n");
		sb.append("`pragma protect author = \"IP Provider\"\n");
		sb.append("`pragma protect key_keyowner = \"Mentor Graphics Corporation\"\n");
		sb.append("`pragma protect key_method = \"rsa\"\n");
		sb.append("`pragma protect key_keyname = \"MGC-VERIF-SIM-RSA-1\"\n");
		sb.append("`pragma protect encoding = (enctype = \"base64\")\n");
		sb.append("`pragma protect begin");
	}
	/**
	 * Merges a tool's default and project filters into quoted, comma-joined strings. Missing data
	 * gives empty strings and skipTool=false, so no returned field is null.
	 */
	private static Filters getFilterStrings(HashMap<String, RunInfo> toolRunInfo, Object projectName) {
		String errorInc = "";
		String errorExc = "";
		String warnInc = "";
		String warnExc = "";
		String infoInc = "";
		String infoExc = "";
		Boolean skipTool = false;
		if (toolRunInfo != null) {
			RunInfo defaultInfo = toolRunInfo.get(DEFAULT_PROJECT);
			// A non-String projectName throws ClassCastException here.
			RunInfo project = (projectName != null) ? toolRunInfo.get((String)projectName) : null;
			FilterSets error = getFilterSets((defaultInfo != null) ? defaultInfo.getErrors() : null, (project != null) ? project.getErrors() : null);
			errorInc = setToString(error.getIncSet());
			errorExc = setToString(error.getExcSet());
			FilterSets warn = getFilterSets((defaultInfo != null) ? defaultInfo.getWarnings() : null, (project != null) ? project.getWarnings() : null);
			warnInc = setToString(warn.getIncSet());
			warnExc = setToString(warn.getExcSet());
			FilterSets info = getFilterSets((defaultInfo != null) ? defaultInfo.getInfo() : null, (project != null) ? project.getInfo() : null);
			infoInc = setToString(info.getIncSet());
			infoExc = setToString(info.getExcSet());
			// The project's skipTool wins whenever it is set, even to false; otherwise the default
			// applies.
			if (project != null && project.getSkipTool() != null) {
				skipTool = project.getSkipTool();
			} else if (defaultInfo != null && defaultInfo.getSkipTool() != null) {
				skipTool = defaultInfo.getSkipTool();
			}
		}
		// A throwaway outer instance is created because Filters is an inner class.
		return (new ToolSchedulerUtils()).new Filters(errorInc, errorExc, warnInc, warnExc, infoInc, infoExc, skipTool);
	}
	/**
	 * For example, {a,b} becomes "a","b", and an empty set becomes "". HashSet order makes the
	 * item order unspecified, and values are not escaped.
	 */
	private static String setToString(Set<String> set) {
		StringBuilder sb = new StringBuilder();
		for (String s : set) {
			if (sb.length() > 0) {
				sb.append(",");
			}
			sb.append("\"").append(s).append("\"");
		}
		return sb.toString();
	}
	/**
	 * Starts from the default lists, then applies project includes and project excludes in that
	 * order. For example, default inc=[A,B], exc=[C] with project inc=[C], exc=[A] gives
	 * inc={B,C}, exc={A}. A name in both project lists ends up excluded.
	 */
	private static FilterSets getFilterSets(FiltersLists defaultLists, FiltersLists project) {
		Set<String> inc = new HashSet<String>();
		Set<String> exc = new HashSet<String>();
		if (defaultLists != null) {
			if (defaultLists.getInc() != null) {
				for (String s : defaultLists.getInc()) {
					inc.add(s);
				}
			}
			if (defaultLists.getExc() != null) {
				for (String s : defaultLists.getExc()) {
					exc.add(s);
				}
			}
		}
		if (project != null) {
			if (project.getInc() != null) {
				for (String s : project.getInc()) {
					inc.add(s);
					exc.remove(s);
				}
			}
			if (project.getExc() != null) {
				for (String s : project.getExc()) {
					inc.remove(s);
					exc.add(s);
				}
			}
		}
		return (new ToolSchedulerUtils()).new FilterSets(inc, exc);
	}
	/**
	 * Appends "dir":[...] with each entry quoted, for example "src":["x","y"]; an empty list gives
	 * "src":[].
	 */
	private static void appendExclusions(StringBuilder sb, String dir, List<String> exclusions) {
		sb.append("\"" + dir + "\":[");
		boolean firstdone = false;
		for (String s : exclusions) {
			if (firstdone) {
				sb.append(",");
			} else {
				firstdone = true;
			}
			sb.append("\"" + s + "\"");
		}
		sb.append("]");
	}
}

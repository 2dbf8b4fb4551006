/*
 * Generates a design's run area and its simulator option files. It creates the simlibs, lib, db
 * and lef directories and copies cell Verilog, liberty, db and LEF files for each unique cell. It
 * writes run, unroll and packaging scripts, a README, shared include files and one option file per
 * tool and emit type, then hands off to the cut-info, regression, formal and scheduler emitters.
 * EmitStuff is the entry point and fixes the call order. Many steps write a file only when it is
 * absent, so edits in an existing run area survive a rerun.
 */
package com.lorravik.ipgen.emit.script;

import com.lorravik.common.build.Unroll;
import com.lorravik.common.util.FileUtils;
import com.lorravik.common.util.MiscUtils;
import com.lorravik.common.util.ProcessUtil;
import com.lorravik.common.util.Utils;
import com.lorravik.estimator.common.Cell;
import com.lorravik.ipgen.emit.session.SessionRunHolder;
import com.lorravik.ipgen.ip.data.AlgoRegistry;
import com.lorravik.ipgen.ip.data.AlgoSpec;
import com.lorravik.ipgen.ip.data.EmitConfig;
import com.lorravik.ipgen.ip.data.EmitType;
import com.lorravik.ipgen.ip.data.IpgenInput;
import com.lorravik.ipgen.util.LibConfig;
import com.lorravik.ipgen.util.ModuleUtils;

import java.beans.ConstructorProperties;
import java.io.File;
import java.io.InputStream;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.stringtemplate.v4.ST;
import org.stringtemplate.v4.STGroup;
import org.stringtemplate.v4.STGroupFile;

public class ScriptUtils {
    public static final Logger L = LoggerFactory.getLogger(ScriptUtils.class);

    /**
     * File names below are resolved against the run sample dir. The common prefix plus a SimTool
     * tag forms names such as common.vcs.f, which the option files reference by relative path.
     */
    private static String commonFilePrefix = "common";
    private static String readmeFileName = "README.txt";
    private static String unroller = "./unroll.sh";
    private static String pkgRtl = "./pkg_rtl.sh";

    private static String cellsDirName = "simlibs";
    private static String libDirName = "lib";
    private static String dbDirName = "db";
    private static String lefDirName = "lef";
    /**
     * Verilog define that CreateSimF appends only for designs with a debug port emitted as
     * ExternBeh or ExternReal.
     */
    private static String dbgOpts = "+define+MEMOIR_DBG_TEST";

    private static final List<String> AVAGO_10NM_CORNERS  = Utils.arrList("fastg2s_115c_0p79v",
            "slowg_0c_0p67v");
    private static final List<String> AVAGO_16NM_CORNERS  = Utils.arrList("ff_fast_125", "ss_slow_0");
    private static final List<String> AVAGO_CV16NM_CORNERS = Utils.arrList("fast_125c_0p88v",
            "slowg_0c_0p76v");
    private static final List<String> AVAGO_CV16NM_QOD_B_CORNERS = Utils.arrList("fast_125c_0p94v",
            "slowg_0c_0p76v");
    private static final List<String> AVAGO_CV16NM_HOD_B_CORNERS = Utils.arrList("fast_125c_0p99v",
            "slowg_0c_0p81v");
    private static final List<String> AVAGO_7NM_CORNERS  = Utils.arrList("pssg_s300_v0670_t125_xrcwccwt",
            "pssg_s300_v0670_t-40_xrcwccwt");
    private static final List<String> AVAGO_7NM_SKB_CORNERS  = Utils.arrList("pssg_s300_v0720_t125_xcwccw",
            "pssg_s300_v0960_t125_xcwccw");

    private static final List<String> AVAGO_CV16NM_LS_CORNERS = Utils.arrList("slowg_125c_0p72v",
            "slowg2s_0c_0p72v");

    private static final List<String> ESILICON_14NM_CORNERS = Utils.arrList("sspg_125_0.81");

    private static final List<String> MTK_16NM_CORNERS = Utils.arrList("ssgnp_0p81v_125c");

    private static final List<String> TSMC_7NM_CORNERS = Utils.arrList("ssgnp_0p675v_125c");

    private static final List<String> SOC_7NM_CORNERS = Utils.arrList("ssgnp_0p675v_0p675v_125c_cworst_ccworst",
            "ffgnp_0p825v_0p825v_125c_cbest_ccbest");


    /**
     * Maps a (vendor, tech) pair to the corners whose lib and db files CopyLibOrDbFiles copies.
     * Pairs missing here fall back to the single corner from RegressUtils.getCorner. The keys
     * cv16nm and cv16nm_new share one list.
     */
    private static final Map<Utils.Pair<String,String>, List<String>> all_corners_map =
            Utils.hashMap(Utils.Pair.of("avago", "10nm"),
                    AVAGO_10NM_CORNERS,
                    Utils.Pair.of("avago", "16nm"),
                    AVAGO_16NM_CORNERS,
                    Utils.Pair.of("avago", "cv16nm"),
                    AVAGO_CV16NM_CORNERS,
                    Utils.Pair.of("avago", "cv16nm_qod_b"),
                    AVAGO_CV16NM_QOD_B_CORNERS,
                    Utils.Pair.of("avago", "cv16nm_hod_b"),
                    AVAGO_CV16NM_HOD_B_CORNERS,
                    Utils.Pair.of("avago", "cv16nm_new"),
                    AVAGO_CV16NM_CORNERS,
                    Utils.Pair.of("avago", "cv16nm_ls"),
                    AVAGO_CV16NM_LS_CORNERS,
                    Utils.Pair.of("avago", "7nm"),
                    AVAGO_7NM_CORNERS,
                    Utils.Pair.of("avago", "7nm_skb"),
                    AVAGO_7NM_SKB_CORNERS,
                    Utils.Pair.of("esilicon", "14nm"),
                    ESILICON_14NM_CORNERS,
                    Utils.Pair.of("mtk", "16nm"),
                    MTK_16NM_CORNERS,
                    Utils.Pair.of("soc", "7nm"),
                    SOC_7NM_CORNERS
                    );

    /**
     * One shared generator; EmitStuff draws one seed per call from it.
     */
    static Random rand = new Random();

    /**
     * Only EmitType.Unroll selects the unrolled RTL tree. CreateSimF passes Unroll here whenever
     * its isUnroll flag is set, so one flag redirects every emit type.
     */
    static String getRTLDirPath(EmitType emitType) {
        if (emitType == EmitType.Unroll)
            return "../../../../rtl_unrolled/";
        else
            return "../../../../rtl/";
    }

    /**
     * Each simulator gets its own option files. The tag is part of every generated file name, and
     * defineRandom decides whether Append_NCV_TBnRest writes seed options.
     */
    public enum SimTool {
        NCV(".ncv", " -w -q", true) {

            @Override
            public String getTypeCmd() {
                // NCV always passes its type flag.
                return " -t ncv ";
            }
        },

        VCS(".vcs", " -q +warn=none", true) {

            @Override
            public String getTypeCmd() {
                return " -t vcs ";
            }
        },

        /**
         * VSIM has defineRandom false, so its option files carry no seed lines.
         */
        VSIM(".vsim", " +nowarnSVCHK", false) {
            @Override
            public String getTypeCmd() {
                return " -t vsim ";
            }
        };

        final String tag;
        final String quiteOps;
        final boolean defineRandom;

        public abstract String getTypeCmd();

        @ConstructorProperties({"tag", "quiteOps", "defineRandom"})
        private SimTool(String tag, String quiteOps, boolean defineRandom) {
            this.tag = tag;
            this.quiteOps = quiteOps;
            this.defineRandom = defineRandom;
        }
    }

    /**
     * Renders one run script per emit type from the RunScript.stg group, which uses '%'
     * delimiters. Each script is named run plus the emit suffix and points at that type's test
     * dir, sim file and testbench. An existing script is left untouched.
     */
    private static void CreateRunFiles(SessionRunHolder runConfig, IpgenInput mgi) {
        STGroup stg = new STGroupFile(ScriptUtils.class.getResource("RunScript.stg"), "Cp1252", '%', '%');
        for (EmitType et : runConfig.getEmitSet(mgi)) {
            File runFile = new File(runConfig.getRunSampleDir(), "run" + et.getSuffix());
            if (!runFile.exists()) {
                FileUtils.
                        WriteFile(runFile,
                                stg.getInstanceOf("RUN_SCRIPT").add("TBDIR", et.getTestDirName()).
                                        add("SIMF", "sim" + et.getSuffix()).
                                        add("TBNAME", "testbench" + et.getSuffix()).render());
                FileUtils.setExecutable(runFile);
            }
        }
    }

    /**
     * Copies a classpath resource of the same name into dir and marks it executable, but only if
     * dir has no such file yet.
     */
    public static void CopyRunFile(File dir, String runFileName) {
        File runFile = new File(dir, runFileName);
        if (!runFile.exists()) {
            InputStream input = ScriptUtils.class.getResourceAsStream(runFileName);
            FileUtils.Copy(input, runFile);
            FileUtils.setExecutable(runFile);
        }
    }

    /**
     * Fills the README template's TECH slot with the tech name after RemoveSpecialChars,
     * upper-cased. It writes the file only when none exists.
     */
    private static void CreateReadMeFile(SessionRunHolder runConfig, IpgenInput mgi){
        File readmeFile = new File(runConfig.getRunSampleDir(), readmeFileName);

        if (!readmeFile.exists()) {
            String unprocessed = FileUtils.ReadFromFile(ScriptUtils.class.getResourceAsStream(readmeFileName));
            ST st = new ST(unprocessed, '%', '%');
            st.add("TECH", MiscUtils.RemoveSpecialChars(mgi.getConfig().getTech()).toUpperCase());
            FileUtils.WriteFile(readmeFile, st.render());
        }
    }

    /**
     * Copies one common<tag>.f resource per SimTool, so the three files common.ncv.f, common.vcs.f
     * and common.vsim.f match the -F lines written by Append_NCV_TBnRest.
     */
    private static void CreateCommonIncludeFile(SessionRunHolder runConfig) {
        for (SimTool tool : SimTool.values()) {
            String commonFileName = commonFilePrefix + tool.tag + ".f";
            File commonFile = new File(runConfig.getRunSampleDir(), commonFileName);
            if (!commonFile.exists()) {
                InputStream input = ScriptUtils.class.getResourceAsStream(commonFileName);
                FileUtils.Copy(input, commonFile);
            }
        }
    }

    /**
     * The resource name uses vendor and tech, while the file written uses tech alone. If no
     * resource exists for the pair, an empty file is created so the -f line in the option files
     * still resolves.
     */
    private static void CreateVTIncludeFile(SessionRunHolder runConfig, EmitConfig config) {
        File vtFile = new File(runConfig.getRunSampleDir(), getVTFileExternalName(config));
        if (!vtFile.exists()) {
            InputStream input = ScriptUtils.class.getResourceAsStream(getVTFileInternalName(config));
            if (input != null)
                FileUtils.Copy(input, vtFile);
            else
                FileUtils.CreateNewFile(vtFile);
        }
    }

    /**
     * Uses the wrapper script when it exists under the install path, else the unroll.pl script.
     */
    private static String getUnrollerPath() {
        return new File(SessionRunHolder.getInstallPath()+"/../parsers/scripts/unroll_wrapper.pl").exists()?
                SessionRunHolder.getInstallPath()+"/../parsers/scripts/unroll_wrapper.pl":
                SessionRunHolder.getInstallPath()+"/../verilogparser/bin/unroll.pl";
    }

    private static File getUnrollFile(SessionRunHolder runConfig) {
        return new File(runConfig.getRunSampleDir(), unroller);
    }

    /**
     * Always rewrites the csh unroll script, which passes its arguments to the unroller. When
     * unrolling runs by default, a zero exit status also replaces ../rtl with ../rtl_unrolled.
     */
    private static void CreateUnrollFile(SessionRunHolder runConfig, IpgenInput mgi) {
        File runUnrollFile = getUnrollFile(runConfig);
        StringBuilder sb = new StringBuilder();
        sb.append("#!/bin/csh -f\n").
                append(getUnrollerPath()).append(" $argv\n");
        if (Unroll.isRunUnrollByDefault()) {
            sb.append("if($? == 0) then\n")
                    .append("  rm -rf ../rtl\n")
                    .append("  mv ../rtl_unrolled ../rtl\n")
                    .append("endif");
        }
        FileUtils.WriteFile(runUnrollFile, sb);
        FileUtils.setExecutable(runUnrollFile);
    }

    private static File getPkgRtlFile(SessionRunHolder runConfig) {
        return new File(runConfig.getRunSampleDir(), pkgRtl);
    }

    /**
     * Always rewrites a csh script that runs pkgRtl.py from the install tree with the script's own
     * arguments.
     */
    private static void CreatePkgRtlFile(SessionRunHolder runConfig) {
        File runNoUnrollFile = getPkgRtlFile (runConfig);
        StringBuilder sb = new StringBuilder();
        sb.append("#!/bin/csh -f\n");

        sb.append("python "+SessionRunHolder.getInstallPath() + "/../verilogparser/bin/pkgRtl.py  $argv\n");
        FileUtils.WriteFile(runNoUnrollFile, sb);
        FileUtils.setExecutable(runNoUnrollFile);
    }


    private static void deleteUnrollFile(SessionRunHolder runConfig) {
        getUnrollFile(runConfig).delete();
    }

    /**
     * Runs the unroll script created by CreateUnrollFile in the run sample dir, so EmitStuff must
     * have run first. The script is deleted only after a run without exception. On an exception
     * the error is logged and the script is kept.
     */
    public static void runUnroller(SessionRunHolder runConfig, IpgenInput mgi) {
        if (Unroll.isRunUnrollByDefault()) {
            try {
                ProcessUtil.executeProcessBlocking(Utils.linkedList(unroller, "-name", mgi.getName()),
                        runConfig.getRunSampleDir().getAbsolutePath(), true);
                deleteUnrollFile(runConfig);
            }
            catch (Exception e) {
                L.error("Exception when running unroller on design " + mgi.getName());
            }
        }
    }

    /**
     * Collects a -y line for each second-level directory under <libTop>/verilog, i.e.
     * verilog/<lib>/<word>. A missing lib top still appends an empty string, while a missing
     * verilog dir returns without appending.
     */
    private static void AppendInternalLibPaths(EmitConfig config, File vtFile) {
        StringBuilder sb = new StringBuilder();

        File libTop = LibConfig.getLibTopDir(config.getVendor(), config.getTech());

        if ((libTop!=null) && (libTop.exists())) {

            File verilogTop = new File(libTop, "verilog");
            if (FileUtils.NotExists(verilogTop, true))
                return;

            for (File libDir : verilogTop.listFiles()) {
                if (FileUtils.NotExists(libDir, true))
                    continue;

                for (File wordDir : libDir.listFiles()) {
                    if (FileUtils.NotExists(wordDir, true))
                        continue;

                    sb.append("-y ").append(wordDir.getAbsolutePath()).append("\n");
                }
            }
        }

        FileUtils.AppendToFile(vtFile, sb.toString());
    }

    /**
     * Example: vendor x and tech 7nm give X_7NM_LIBS.f.
     */
    private static String getVTFileInternalName(EmitConfig config) {
        return (config.getVendor() + "_" + config.getTech()).toUpperCase() + "_LIBS.f";
    }

    /**
     * Only the tech goes into this name, so two vendors with the same tech share one file in the
     * run sample dir.
     */
    private static String getVTFileExternalName(EmitConfig config) {
        return MiscUtils.RemoveSpecialChars(config.getTech()).toUpperCase() + "_LIBS.f";
    }

    /**
     * Writes one option file per SimTool and emit type. The order in each file is: RTL search dir,
     * testbench and seed lines, design RTL, VT file and cells, then optional debug define. Names
     * get an s prefix for the super testbench, else u when unrolled. For example VCS, isUnroll
     * true, gives usim<suffix>.vcs.f.
     */
    static void CreateSimF(SessionRunHolder runConfig, IpgenInput mgi, int randomSeed,
                           boolean useSuperTB, boolean isUnroll) {
        for (SimTool tool : SimTool.values()) {
            EnumSet<EmitType> emitSet = runConfig.getEmitSet(mgi);
            for (EmitType emitType : emitSet) {
                StringBuilder sb = new StringBuilder();
                // With isUnroll set, every emit type searches the unrolled RTL tree.
                sb.append("-y ").append(getRTLDirPath(isUnroll ? EmitType.Unroll : emitType)).append("\n");
                Append_NCV_TBnRest(emitType, runConfig, randomSeed, useSuperTB, sb, tool, mgi);
                Append_NCV_RTL_Include(emitType, runConfig, mgi, sb, tool);
                Append_VTnCells(mgi, sb);
                if (mgi.hasDbgPort() && (emitType == EmitType.ExternBeh || emitType == EmitType.ExternReal)) {
                    sb.append(dbgOpts).append("\n");
                }
                String scriptName = (useSuperTB ? "s" : (isUnroll ? "u" : "")) + "sim" + emitType.getSuffix() + tool.tag + ".f";
                // Super-testbench files go to the regression dir; all others go to the test dir.
                File scriptTopDir = useSuperTB ? runConfig.getRegressDir(emitType, mgi.getName()) : runConfig.getTestDir(emitType, mgi.getName());
                FileUtils.WriteFile(new File(scriptTopDir, scriptName), sb.toString());
            }
        }
    }

    private static void EmitDataSheet(SessionRunHolder runConfig, IpgenInput mgi){
        FileUtils.WriteFile(runConfig.getDataSheetFile(mgi.getName()), mgi.getDataSheet());
    }

    /**
     * Copies only .tcl and .dofile files from the install scripts dir and never overwrites an
     * existing copy.
     */
    private static void CreateScriptFiles(SessionRunHolder runConfig){
        File scriptsInstallDir = SessionRunHolder.getScriptsInstallDir();
        if (scriptsInstallDir.exists()) {
            for (String fileName : scriptsInstallDir.list()) {
                File scriptFile = new File(runConfig.getScriptsDir(), fileName);
                if (!scriptFile.exists() && (fileName.endsWith(".tcl") || fileName.endsWith(".dofile")))
                    FileUtils.Copy(new File(scriptsInstallDir, fileName), scriptFile);
            }

        }
    }

    /**
     * Copies the top-level files of the RTL algo's doc dir into the doc dir. Subdirectories are
     * skipped and existing files are kept.
     */
    private static void CopyAlgoDoc(SessionRunHolder runConfig, IpgenInput mgi) {
        File algoDocDir = SessionRunHolder.getAlgoDocDir(mgi.getRTLAlgo());
        if (algoDocDir.exists()) {
            for (String fileName : algoDocDir.list()) {
                File src = new File(algoDocDir, fileName);
                if (src.isDirectory())
                    continue;

                File dest = new File(runConfig.getDocDir(), fileName);
                if (!dest.exists())
                    FileUtils.Copy(src, dest);
            }

        }
    }

    /**
     * Creates the source and package directories if missing, then copies the installed rtl and
     * verif source trees into the job's package rtl and verif dirs.
     */
    private static void CopySrcFiles(SessionRunHolder runConfig) {
        File srcDir = SessionRunHolder.getSrcInstallDir(runConfig.getJobDirectory().getName());
        File rtlSrcDir = SessionRunHolder.getSrcRtlDir();
        File verifSrcDir = SessionRunHolder.getSrcVerifDir();

        File rtlPackageDir = SessionRunHolder.getPackageRtlDir(runConfig.getJobDirectory().getName());
        File verifPackageDir = SessionRunHolder.getPackageVerifDir(runConfig.getJobDirectory().getName());

        if (!srcDir.exists()) {
            srcDir.mkdirs();
        }
        if (!rtlPackageDir.exists()) {
            rtlPackageDir.mkdirs();
        }
        if (!verifPackageDir.exists()) {
            verifPackageDir.mkdirs();
        }
        FileUtils.CopyDir(rtlSrcDir.getAbsolutePath(),rtlPackageDir.getAbsolutePath(),false);
        FileUtils.CopyDir(verifSrcDir.getAbsolutePath(),verifPackageDir.getAbsolutePath(),false);
    }

    /**
     * Recreates the tmp dir and fills it with a copy of the test dir tree.
     */
    private static void CreateAndCopyToTmpDir(SessionRunHolder runConfig) {
        File tmpDir = runConfig.getTmpDir("");
        if (tmpDir.exists()) {
            tmpDir.delete();
        }
        tmpDir.mkdir();
        FileUtils.CopyDir(runConfig.getTestDir("").getAbsolutePath(),tmpDir.getAbsolutePath(),false);
    }

    /**
     * Copies each unmanaged RTL file listed by the algo's RTL capability into tmp/rtl. It does
     * nothing when the algo, its capability or the list is null or empty.
     */
    private static void CopyUnmanagedRtlIfExists(SessionRunHolder runConfig, IpgenInput mgi) {
        AlgoSpec as = AlgoRegistry.get(mgi.getAlgoName());
        if (as != null && as.getRtlCap() != null && as.getRtlCap().getUnmanagedRtl() != null && as.getRtlCap().getUnmanagedRtl().size() > 0){
            File tmpDir = runConfig.getTmpDir("rtl");
            tmpDir.mkdirs();
            for (String rtl : as.getRtlCap().getUnmanagedRtl()){
                FileUtils.copyFileToDir(rtl, tmpDir.getAbsolutePath());
            }
        }
    }

    /**
     * Same rules as CopyAlgoDoc, but reads the shared common doc dir.
     */
    private static void CopyCommonDoc(SessionRunHolder runConfig) {
        File commonDocDir = SessionRunHolder.getCommonDocDir();
        if (commonDocDir.exists()) {
            for (String fileName : commonDocDir.list()) {
                File src = new File(commonDocDir, fileName);
                if (src.isDirectory())
                    continue;
                File dest = new File(runConfig.getDocDir(), fileName);
                if (!dest.exists())
                    FileUtils.Copy(src, dest);
            }

        }
    }


    /**
     * Must run before the copy steps, because their cp commands use these directories as the
     * working dir.
     */
    private static void CreateDirs(SessionRunHolder runConfig) {
        File cellDir = getCellsDir(runConfig);
        if (!cellDir.exists()) {
            cellDir.mkdirs();
        }
        File libDir = getLibDir(runConfig);
        if (!libDir.exists()) {
            libDir.mkdirs();
        }
        File dbDir = getDbDir(runConfig);
        if (!dbDir.exists()) {
            dbDir.mkdirs();
        }
        File lefDir = getLefDir(runConfig);
        if (!lefDir.exists()) {
            lefDir.mkdirs();
        }
    }

    private static File getCellsDir(SessionRunHolder runConfig) {
        return new File(runConfig.getRunSampleDir(), cellsDirName);
    }

    private static File getLibDir(SessionRunHolder runConfig) {
        return new File(runConfig.getRunSampleDir(), libDirName);
    }

    private static File getDbDir(SessionRunHolder runConfig) {
        return new File(runConfig.getRunSampleDir(), dbDirName);
    }

    private static File getLefDir(SessionRunHolder runConfig) {
        return new File(runConfig.getRunSampleDir(), lefDirName);
    }

    /**
     * Unroll emit types get no design RTL line here. When the bank configuration flag checked
     * below is set, a per-tool design library file is added with -v. In delivery runs it is a
     * relative path, otherwise an install path. Without the flag, the algo's rtl.f is included.
     */
    static void Append_NCV_RTL_Include(EmitType emitType, SessionRunHolder runConfig,
                                       IpgenInput mgi, StringBuilder sb, SimTool tool) {
        if (emitType == EmitType.Unroll)
            return;

        if (runConfig.getBankConfig().isObfuscate()) {
            if (runConfig.isDelivery())
                sb.append("-v ").append(getRelativePathToDesignLib(tool)).append("\n");
            else
                sb.append("-v ").append(getDesignLibRelToInstall(tool)).append("\n");
        }
        else {
            sb.append("-F ").append(getAlgoDir(mgi)).append("/rtl.f\n");
        }
    }

    /**
     * The top module file is listed as a plain source, while the core files are -v library files.
     * Smurf and flop-array dirs are added only for ExternReal. Those install dirs are also copied
     * under tmp/rtl so the relative paths have a copy. The final define ends without a newline.
     */
    static void Append_VCS_LINT_Include(SessionRunHolder runConfig,EmitType emitType, IpgenInput mgi, StringBuilder sb) {
        sb.append(getRTLDirPath(emitType)).append(mgi.getName()+".v\n");
        sb.append("-v ").append(getRTLDirPath(emitType)).append(mgi.getName()+"_core.v\n");
        sb.append("-v ").append(getRTLDirPath(emitType)).append(mgi.getName()+"_core_donut.v\n");
        sb.append("-v ").append(getRTLDirPath(emitType)).append(mgi.getName()+"_core_func.v\n");
        sb.append("-v ").append(getRTLDirPath(emitType)).append(mgi.getName()+"_core_sva.v\n");

        sb.append("+define+SIM_TOP=").append(mgi.getName()).append("\n");
        sb.append("-F ../../../common.vcs.f\n");
        sb.append("-f ../../../").append(getVTFileExternalName(mgi.getConfig())).append("\n");
        sb.append("-y ../../../").append(cellsDirName).append("\n");
        if (mgi.hasSmurfCells() && emitType.equals(EmitType.ExternReal)) {
            sb.append("-y "+getRelativeSmurfDir()+"\n");
            sb.append("-y "+getRelativeFFTopDir()+"\n");
            sb.append("-y "+getRelativeAsyncFFTopDir()+"\n");

            File smurfRtlDir = new File(getInstallSmurfDir());
            File ffRtlDir = new File(getInstallFFTopDir());
            File asyncffRtlDir = new File(getInstallAsyncFFTopDir());

            if ((smurfRtlDir.exists()) && (smurfRtlDir.isDirectory())) {
                FileUtils.CopyDirToDir(smurfRtlDir.getAbsolutePath(),runConfig.getTmpDir("rtl")+"/smurf",false);
            }
            if ((ffRtlDir.exists()) && (ffRtlDir.isDirectory())) {
                FileUtils.CopyDirToDir(ffRtlDir.getAbsolutePath(),runConfig.getTmpDir("rtl")+"/flop_array",false);
            }
            if ((asyncffRtlDir.exists()) && (asyncffRtlDir.isDirectory())) {
                FileUtils.CopyDirToDir(asyncffRtlDir.getAbsolutePath(),runConfig.getTmpDir("rtl")+"/flop_array/async",false);
            }
        }
        sb.append("+define+MEMOIR_DONUT");
    }

    /**
     * When the bank configuration flag is set, the design library path is written bare. Otherwise
     * the algo and common RTL dirs are added as -y search dirs.
     */
    static void Append_LINT_RTL_Include(SessionRunHolder runConfig, IpgenInput mgi, StringBuilder sb, SimTool tool) {

        if (runConfig.getBankConfig().isObfuscate()) {
            // getDesignLibRelToInstall already yields a path under the install dir
            sb.append(getDesignLibRelToInstall(tool)).append("\n");
        }
        else {
            sb.append("-y ").append(getAlgoDir(mgi)).append("\n");
            sb.append("-y ").append(getCommonDir()).append("\n");
        }
    }

    /**
     * The VT file and simlibs entries point at files created by CreateVTIncludeFile and
     * CreateDirs. Designs with smurf cells also search the installed smurf and flop-array dirs and
     * get the flop-array define.
     */
    static void Append_VTnCells(IpgenInput mgi, StringBuilder sb) {
        sb.append("-f ../../../").append(getVTFileExternalName(mgi.getConfig())).append("\n");
        sb.append("-y ../../../").append(cellsDirName).append("\n");
        if (mgi.hasSmurfCells()) {
            sb.append("-y ").append(getInstallSmurfDir()).append("\n");
            sb.append("-y ").append(getInstallFFTopDir()).append("\n");
            sb.append("-y ").append(getInstallAsyncFFTopDir()).append("\n");
            sb.append("+define+MEMOIR_FLOP_ARRAY\n");
        }
    }

    /**
     * Seeds are written only for tools with defineRandom. NCV gets both -svseed and
     * +ntb_random_seed, VCS only +ntb_random_seed, and VSIM gets neither.
     */
    static void Append_NCV_TBnRest(EmitType emitType, SessionRunHolder runConfig,
                                   int randomSeed, boolean useSuperTB, StringBuilder sb, SimTool tool, IpgenInput mgi) {
        sb.append("+define+SIM_TOP=").append(ModuleUtils.getTestBenchName(emitType)).append("\n");

        sb.append("+memoir_design_name=").append(mgi.getName()).append("\n");
        if (tool.defineRandom){
            if (tool == SimTool.NCV) {
                sb.append("-svseed ").append(randomSeed).append("\n");
            }
            sb.append("+ntb_random_seed=").append(randomSeed).append("\n");
        }

        // Prefer a verif file named after the RTL algo, else fall back to the algo name
        boolean isCustomVerif = false;
        String customVerifFile = "";
        // Applies only when the design has a special testbench. The RTL-algo file wins when it
        // exists in the install verif dir.
        if (mgi.specialTBExists()){
            isCustomVerif = true;
            customVerifFile = new File(SessionRunHolder.getInstallPath() +
                "/src/rtl/infra/verif/verif_"+mgi.getRTLAlgo().toLowerCase()+".f").exists()?
                "verif_" + mgi.getRTLAlgo().toLowerCase() + ".f":"verif_" + mgi.getAlgoName().toLowerCase() + ".f";
        }

        if (runConfig.isDelivery()) {
            // A space follows -F in the delivery path, as in the install path.
            sb.append("-F ").append("../../../../src/verif/"+(isCustomVerif?customVerifFile+"\n":"verif_default.f\n"));
        }
        else {
            // The install flow can pick verif_super.f, while the delivery branch above ignores
            // useSuperTB.
            sb.append("-F ").append(SessionRunHolder.getInstallPath())
                    .append("/src/rtl/infra/verif/")
                    .append(useSuperTB ? "verif_super.f\n"
                            :(isCustomVerif?customVerifFile+"\n":"verif_default.f\n"));
        }
        sb.append(ModuleUtils.getTestBenchName(emitType)).append(".v\n");
        sb.append("-F ../../../").append(commonFilePrefix).append(tool.tag).append(".f").append("\n");
    }

    /**
     * Skips a cell whose uncompressed .v is already in simlibs or whose Verilog file LibConfig
     * does not find. Otherwise it copies the file into simlibs with cp and gunzips it if it
     * arrived as <name>.v.gz.
     */
    private static void CopyVerilogFiles(SessionRunHolder runConfig, IpgenInput mgi) {
        for (Cell c : mgi.getUniqueCells()) {
            if (new File(getCellsDir(runConfig), c.getWrapperTieoffName() + ".v").exists())
                continue;
            File cellVerilog = LibConfig.getVerilogFile(c);
            if (cellVerilog == null)
                continue;
            ProcessUtil.executeProcessBlocking(Utils.linkedList("cp", cellVerilog.getAbsolutePath(), "."),
                    getCellsDir(runConfig).getAbsolutePath(), false);
            if (new File(getCellsDir(runConfig), c.getWrapperTieoffName() + ".v.gz").exists())
                ProcessUtil.executeProcessBlocking(Utils.linkedList("gunzip", c.getWrapperTieoffName() + ".v.gz"),
                        getCellsDir(runConfig).getAbsolutePath(), false);
        }
    }

    /**
     * True selects the lib dir, false the db dir.
     */
    private static File getLibOrDbFile(SessionRunHolder runConfig, boolean isLib) {
        if (isLib)
            return getLibDir(runConfig);
        return getDbDir(runConfig);
    }

    /**
     * For each cell and corner, the target name is <wrapper>_<corner><extension>, e.g. A_c1.lib.gz
     * for cell A and corner c1. A file with that name already in the target dir skips the cell.
     * Otherwise the source is copied with cp, and if that name then exists it is gunzipped.
     */
    private static void CopyLibOrDbFiles(SessionRunHolder runConfig, IpgenInput mgi, String extension, boolean isLib) {
        Utils.Pair<String,String> key = Utils.Pair.of(mgi.getConfig().getVendor(), mgi.getConfig().getTech());
        if (all_corners_map.containsKey(key)) {
            for (String corner : all_corners_map.get(key)) {
                for (Cell c : mgi.getUniqueCells()) {
                    String fileName = c.getWrapperTieoffName() + "_" + corner + extension;
                    File existingLibFile = new File(getLibOrDbFile(runConfig, isLib), fileName);
                    if (existingLibFile.exists())
                        continue;
                    File libOrDbFile = isLib ? LibConfig.getLibFile(c, corner) : LibConfig.getDbFile(c, corner);
                    if (libOrDbFile == null)
                        continue;
                    ProcessUtil.executeProcessBlocking(Utils.linkedList("cp", libOrDbFile.getAbsolutePath(), "."),
                            getLibOrDbFile(runConfig, isLib).getAbsolutePath(), false);
                    if (existingLibFile.exists())
                        ProcessUtil.executeProcessBlocking(Utils.linkedList("gunzip", fileName),
                                getLibOrDbFile(runConfig, isLib).getAbsolutePath(), false);
                }
            }
        }
        else {
            // Unknown vendor/tech pairs copy a single corner; with no corner, nothing is copied.
            String corner = RegressUtils.getCorner(mgi);
            if (corner == null)
                return;
            for (Cell c : mgi.getUniqueCells()) {
                String fileName = c.getWrapperTieoffName() + "_" + corner + extension;
                File existingLibFile = new File(getLibOrDbFile(runConfig, isLib), fileName);
                if (existingLibFile.exists())
                    continue;
                File libOrDbFile = isLib ? LibConfig.getLibFile(c, corner) : LibConfig.getDbFile(c, corner);
                if (libOrDbFile == null)
                    continue;
                ProcessUtil.executeProcessBlocking(Utils.linkedList("cp", libOrDbFile.getAbsolutePath(), "."),
                        getLibOrDbFile(runConfig, isLib).getAbsolutePath(), false);
                if (existingLibFile.exists())
                    ProcessUtil.executeProcessBlocking(Utils.linkedList("gunzip", fileName),
                            getLibOrDbFile(runConfig, isLib).getAbsolutePath(), false);
            }
        }
    }

    /**
     * Tries both .plef.gz and .lef.gz names. For each name that is absent, it copies LibConfig's
     * LEF file into the lef dir and gunzips it when the copied file carries that name.
     */
    private static void CopyLefFiles(SessionRunHolder runConfig, IpgenInput mgi) {
        for (Cell c : mgi.getUniqueCells()) {
            for (String ext : Utils.arrList(".plef.gz", ".lef.gz")) {
                String fileName = c.getWrapperTieoffName() + ext;
                File existingLefFile = new File(getLefDir(runConfig), fileName);
                if (existingLefFile.exists())
                    continue;
                File lefFile = LibConfig.getLefFile(c);
                if (lefFile == null) {
                    continue;
                }
                ProcessUtil.
                        executeProcessBlocking(Utils.linkedList("cp", lefFile.getAbsolutePath(), "."),
                                getLefDir(runConfig).getAbsolutePath(), false);
                if (existingLefFile.exists())
                    ProcessUtil.
                            executeProcessBlocking(Utils.linkedList("gunzip", fileName),
                                    getLefDir(runConfig).getAbsolutePath(), false);
            }
        }
    }

    /**
     * The tool name is lower-cased into the file name, so VCS gives ..._vcs.v under the delivery
     * src/rtl dir.
     */
    static String getRelativePathToDesignLib(SimTool tool) {
        return " ../../../../src/rtl/memoir_design_library_" + tool.toString().toLowerCase() + ".v";
    }

    static String getDesignLibRelToInstall(SimTool tool) {
        return getCommonDir() + "/memoir_design_library_" + tool.toString().toLowerCase() + ".v";
    }

    /**
     * Example: RTL algo Foo gives <install>/src/rtl/foo/rtl.
     */
    static String getAlgoDir(IpgenInput mgi) {
        return getRTLDir() + mgi.getRTLAlgo().toLowerCase() + "/rtl";
    }

    private static String getCommonDir() {
        return getRTLDir() + "common/rtl";
    }

    private static String getRTLDir() {
        return SessionRunHolder.getInstallPath() + "/src/rtl/";
    }

    public static String getInstallSmurfDir() {
        return getRTLDir()+"smurf/rtl";
    }

    public static String getInstallFFTopDir() {
        return getRTLDir()+"flop_array/rtl";
    }

    public static String getInstallAsyncFFTopDir() {
        return getRTLDir()+"flop_array/async/rtl";
    }


    /**
     * These relative forms match the delivery layout into which Append_VCS_LINT_Include copies the
     * smurf and flop-array trees.
     */
    public static String getRelativeSmurfDir() {
        return "../../../../src/rtl/smurf/rtl";
    }

    public static String getRelativeFFTopDir() {
        return "../../../../src/rtl/flop_array/rtl";
    }

    public static String getRelativeAsyncFFTopDir() {
        return "../../../../src/rtl/flop_array/async/rtl";
    }

    /**
     * Entry point for one design. A single non-negative seed, from 0 to Integer.MAX_VALUE - 1, is
     * shared by the sim files and every downstream emitter, so all generated runs use the same
     * seed.
     */
    public static void EmitStuff(SessionRunHolder runConfig, IpgenInput mgi) {
        int randomSeed = rand.nextInt(Integer.MAX_VALUE);

        CreateDirs(runConfig);
        EmitDataSheet(runConfig,mgi);
        CopyAlgoDoc(runConfig,mgi);
        CopyCommonDoc(runConfig);
        // Run scripts, cell copies and includes are written after CreateDirs has made the target
        // directories.
        CreateRunFiles(runConfig, mgi);
        CopyVerilogFiles(runConfig, mgi);
        CopyLibOrDbFiles(runConfig, mgi, ".lib.gz", true);
        CopyLibOrDbFiles(runConfig, mgi, ".db.gz", false);
        CopyLefFiles(runConfig, mgi);
        CreateCommonIncludeFile(runConfig);
        CreateVTIncludeFile(runConfig, mgi.getConfig());
        CreateSimF(runConfig, mgi, randomSeed, false,false);
        CreateReadMeFile(runConfig,mgi);
        CreateScriptFiles(runConfig);
        CreateUnrollFile(runConfig, mgi);
        CreatePkgRtlFile(runConfig);
        CutInfoUtils.EmitStuff(runConfig,mgi, randomSeed);

        // Delivery flow only: stage the test dir and copy the sources
        if (runConfig.isDelivery()) {
            CreateAndCopyToTmpDir(runConfig);
            CopySrcFiles(runConfig);
        }

        // Regression and delivery runs both copy unmanaged RTL and emit regression, formal and
        // scheduler files with the same seed.
        if (runConfig.isRegress() || runConfig.isDelivery()) {
            CopyUnmanagedRtlIfExists(runConfig, mgi);
            RegressUtils.EmitStuff(runConfig, mgi, randomSeed);
            FormalUtils.EmitStuff(runConfig, mgi, randomSeed);
            ToolSchedulerUtils.EmitStuff(runConfig, mgi);
        }
    }
}

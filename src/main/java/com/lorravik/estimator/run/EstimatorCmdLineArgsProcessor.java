/*
 * Parses the estimator's command line, under a mode, into run settings and a list of Cut objects,
 * which createNewEstimatorSession then passes to an EstimatorSession. The constructor fixes the
 * mode and then calls processArgs. processArgs either handles one informational option and marks
 * the work as done, or reads the system, output and vendor/technology options and builds the cuts.
 * Every option lookup goes through the EModeProcessor registered for the mode, and external modes
 * answer vendor (and sometimes technology) from fixed values. Cuts come from the rows of an input
 * file or from the cross product of stride-valued options, and each one is checked for a unique
 * cid and validated against the library context.
 */
package com.lorravik.estimator.run;

import com.google.common.base.Strings;
import com.lorravik.common.build.Mode;
import com.lorravik.common.build.ModeFileReader;
import com.lorravik.common.libmgr.LibContext;
import com.lorravik.common.libmgr.LibraryManager;
import com.lorravik.common.libmgr.LibraryManagerProvider;
import com.lorravik.common.libmgr.ReadVendorTechConfigFile;
import com.lorravik.common.util.CommandLine;
import com.lorravik.common.util.CommandLineParser;
import com.lorravik.common.util.InputFileReader;
import com.lorravik.common.util.Utils;
import com.lorravik.common.util.Utils.Pair;
import com.lorravik.common.util.Utils.fn1;
import com.lorravik.common.util.Utils.fn2;
import com.lorravik.common.util.Utils.fn3;
import com.lorravik.common.version.Version;
import com.lorravik.estimator.algo.AlgoRunnerUtils;
import com.lorravik.estimator.common.AlgorithmIP;
import com.lorravik.estimator.common.CostFunction;
import com.lorravik.estimator.common.Cut;
import com.lorravik.estimator.common.EstimatorRuntimeException;
import com.lorravik.estimator.common.StrideGen;
import com.lorravik.estimator.db.DBPersistor;
import com.lorravik.estimator.emit.Emitter;
import com.lorravik.estimator.emit.Features;
import com.lorravik.estimator.emit.LibInfo;
import com.lorravik.estimator.run.ArgUtils.ArgType;
import com.lorravik.estimator.run.ArgUtils.IArg;
import com.lorravik.estimator.run.ArgUtils.IArgSerializer;
import com.lorravik.estimator.run.ArgUtils.ModeProcessor;

import java.beans.ConstructorProperties;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All parsing happens inside the constructor, so every getter and createNewEstimatorSession
 * reflect the state left by processArgs; on informational runs cuts and libctx may stay null.
 */
public class EstimatorCmdLineArgsProcessor  {
  private static final Logger L = LoggerFactory.getLogger(EstimatorCmdLineArgsProcessor.class);

  public static final String BINARY_NAME = "estimator";

  public static final String GROUP_DELIMITER  = ",";
  public static final String ADD_DELIMITER    = "+";

  private static final String FEATURESFILE    = "features.json";
  private static final String LIBINFOFILE     = "libinfo.json";

  /**
   * Holds the cid of every cut built through cutMapToCutFn, across file rows and stride
   * combinations alike, so a repeated cid throws; it is never cleared, so the check spans the
   * whole instance.
   */
  private final Set<String> cidSet = new HashSet<>();

  /**
   * Adds three things to the plain option lookups of ModeProcessor: the mode itself, a hook that
   * rewrites each cut's key/value map before Cut.fromMap, and a check run once parsing ends.
   */
  private interface EModeProcessor extends ModeProcessor {

    Mode getMode();

    Map<String, String> updateCutMap(Map<String, String> cutMap);

    void verify(EstimatorCmdLineArgsProcessor cargs);
  }

  /**
   * INTERNAL reads every option straight from the command line, leaves cut maps untouched and
   * verifies nothing, so any cost function is accepted.
   */
  private static final EModeProcessor _INTERNAL_MP = new EModeProcessor() {
    @Override
    public Mode getMode() {
      return Mode.INTERNAL;
    }

    @Override
    public boolean hasOption(CommandLine line, IArg arg) {
      return line.hasOption(arg.getArg());
    }

    @Override
    public String getOptionValue(CommandLine line, IArg arg) {
      return line.getOptionValue(arg.getArg());
    }

    @Override
    public String getOptionValue(CommandLine line, IArg arg, String def) {
      return line.getOptionValue(arg.getArg(), def);
    }

    @Override
    public Map<String, String> updateCutMap(Map<String, String> cutMap) {
      return cutMap;
    }

    @Override
    public void verify(EstimatorCmdLineArgsProcessor cargs) {
      // do nothing.
    }
  };

  /**
   * Base for external modes: values in getOverridden take precedence over the command line, and
   * verify limits cost functions to the external set.
   */
  private static abstract class EEModeProcessor implements EModeProcessor {

    @Override
    public abstract Mode getMode();
    public abstract Map<IArg, String> getOverridden();

    @Override
    public boolean hasOption(CommandLine line, IArg arg) {
      // An overridden arg counts as present even when the user never typed it; for example, VENDOR
      // always reports true here.
      return getOverridden().containsKey(arg)
          || line.hasOption(arg.getArg());
    }

    @Override
    public String getOptionValue(CommandLine line, IArg arg) {
      // When an arg is overridden, the fixed value wins over whatever was typed on the line.
      return getOverridden().containsKey(arg)
          ? getOverridden().get(arg)
          : line.getOptionValue(arg.getArg());
    }

    @Override
    public String getOptionValue(CommandLine line, IArg arg, String def) {
      // The default def is reached only when the arg is neither overridden nor given on the line.
      return getOverridden().containsKey(arg)
          ? getOverridden().get(arg)
          : line.getOptionValue(arg.getArg(), def);
    }

    @Override
    public void verify(EstimatorCmdLineArgsProcessor cargs) {
      verifyCostFunction(cargs);
    }

    /**
     * Walks every parsed cut and throws on the first whose cost function is not in
     * CostFunction.externalCostFunctions, naming it by its summary; when cuts is null, as on help
     * or list runs, nothing is checked.
     */
    public void verifyCostFunction(EstimatorCmdLineArgsProcessor cargs) {
      if (cargs.cuts != null) {
        for (Cut cut : cargs.cuts) {
          if (!CostFunction.externalCostFunctions.contains(cut.c)) {
            throw new IllegalArgumentException("Invalid costfunction: " + cut.c.summary());
          }
        }
      }
    }

    @Override
    public Map<String, String> updateCutMap(Map<String, String> cutMap) {
      // Works on a copy, so the map handed in by the file reader or the stride expansion is not
      // changed here.
      Map<String, String> newCutMap = Utils.newHashMap(cutMap);
      for (Map.Entry<IArg, String> e : getOverridden().entrySet()) {
        if (!newCutMap.containsKey(e)) {
          // Overridden values are stored under the arg's short flag, e.g. "v" for VENDOR, the same
          // key the command-line path uses in extendForArg.
          newCutMap.put(e.getKey().getArg(), e.getValue());
        }
      }
      return newCutMap;
    }
  }

  /**
   * Built once per external mode: the vendor is always taken from the mode, and the technology
   * only when the mode lists exactly one.
   */
  private static final class SimpleExternalModePorcessor extends EEModeProcessor {
    private final Mode mode;
    private final Map<IArg, String> overridden;

    private SimpleExternalModePorcessor(Mode mode) {
      this.mode = mode;
      // Builds the alternating key/value array that override expects, e.g. [VENDOR, vendor] or
      // [VENDOR, vendor, TECH, tech]; with two or more techs, TECH is left to the command line.
      List<Object> os = new ArrayList<>();
      os.add(Arg.VENDOR);
      os.add(mode.getVendor());
      if (mode.getTechs().size() == 1) {
        os.add(Arg.TECH);
        os.add(mode.getTechs().get(0));
      }
      overridden = override(os.toArray());
    }

    @Override
    public Mode getMode() {
      return mode;
    }

    @Override
    public Map<IArg, String> getOverridden() {
      return overridden;
    }

  }

  /**
   * One processor per Mode, filled once at class load and keyed by the mode fixed at construction.
   */
  private static final EnumMap<Mode, EModeProcessor> eModeProcessors;
  static {
    eModeProcessors = new EnumMap<Mode, EModeProcessor>(Mode.class);
    eModeProcessors.put(Mode.INTERNAL, _INTERNAL_MP);
    // Mode.ALL gets no entry, and INTERNAL has already been given the shared _INTERNAL_MP instance
    // above.
    for (Mode m : Mode.values()) {
      if (m != Mode.INTERNAL && m != Mode.ALL)
        eModeProcessors.put(m, new SimpleExternalModePorcessor(m));
    }
  }

  /**
   * Pairs up the varargs as key, value, key, value; each value is turned into a String with
   * toString, and an odd-length array would index past the end on the last value.
   */
  private static Map<IArg, String> override(Object... os) {
    for (int i = 0; i < os.length; i+=2) {
      os[i] = (IArg)os[i];
      os[i+1] = os[i+1].toString();
    }
    return Utils.hashMap(os);
  }

  /**
   * A provider passed to the constructor always wins; otherwise one is built from libctx, and null
   * comes back when neither is set.
   */
  public LibraryManagerProvider formLibManagerProvider() {
    return libMgrPvd != null ? libMgrPvd : (libctx != null ? LibraryManager.newProviderfromLibContext(libctx)
                                                           : null);
  }

  private EModeProcessor getModeProcessor() {
    return eModeProcessors.get(argsMode);
  }

  /**
   * These three wrappers send every lookup through the current mode's processor, so overrides
   * apply everywhere options are read.
   */
  private boolean hasOption(CommandLine line, IArg arg) {
    return getModeProcessor().hasOption(line, arg);
  }

  private String getOptionValue(CommandLine line, IArg arg) {
    return getModeProcessor().getOptionValue(line, arg);
  }

  private String getOptionValue(CommandLine line, IArg arg, String def) {
    return getModeProcessor().getOptionValue(line, arg, def);
  }

  /**
   * processArgs runs this after every branch, including help and list, where cuts is still null.
   */
  private void verifyComplaintWithMode() {
    getModeProcessor().verify(this);
  }

  public Emitter newEmitter() {
    return Emitter.newInstance(getArgsMode(), isUnEncMode());
  }

  /**
   * Hands over the parsed state as it stands after construction; nonEstArgsNValues and
   * nonEstSwitches are null unless the four-argument constructor was used.
   */
  public EstimatorSession createNewEstimatorSession() {
    return new EstimatorSession(
      args,
      argsMode,
      cuts,
      libctx, formLibManagerProvider(),
      persistToOutFile, outTxtFile, outJsnFile, outKryoFile, outXlsxFile,
      dbPersistor, jobId, jtime, persistToDB,
      disableGrid,
      newEmitter(),
      nonEstArgsNValues,
      nonEstSwitches);
  }

  /**
   * Starts as INTERNAL so that a -mode argument, if present, can select the real mode.
   */
  public EstimatorCmdLineArgsProcessor(String[] args) {
    this(Mode.INTERNAL, args, (LibraryManagerProvider) null);
  }

  public EstimatorCmdLineArgsProcessor(Mode mode, String[] args) {
    this(mode, args, (LibraryManagerProvider) null);
  }

  /**
   * The extra maps are assigned only after this(...) returns, so they are still null while
   * processArgs runs.
   */
  public EstimatorCmdLineArgsProcessor(Mode mode, String[] args, Map<String, String> nonEstArgsNVals, List<String> nonEstSwitches) {
    this(mode, args, (LibraryManagerProvider) null);
    this.nonEstArgsNValues = nonEstArgsNVals;
    this.nonEstSwitches = nonEstSwitches;
  }

  public EstimatorCmdLineArgsProcessor(Mode mode, String[] args, LibraryManagerProvider libMgrPvd) {
    // Only INTERNAL looks for -mode; its value is upper-cased and given to Mode.valueOf, so
    // "memoir28" selects MEMOIR28 and an unknown name throws IllegalArgumentException. The pair is
    // removed from args before parsing.
    if (mode == Mode.INTERNAL) {
      Pair<String, String[]> res = Utils.extractArgAndRemoveFromArgs(args, EstimatorCmdLineArgsProcessor.Arg.MODE.arg);
      this.argsMode = res.first() == null ? Mode.INTERNAL : Mode.valueOf(res.first().toUpperCase());
      this.args = res.second();
    } else {
      this.argsMode = mode;
      this.args = args;
    }
    // Read before processArgs, because the argument spec built there depends on this flag.
    this.isUnEncMode = ModeFileReader.IS_UNENCRYPTED_MODE();
    this.libMgrPvd = libMgrPvd;
    // Everything is parsed here, once; a parse or validation failure surfaces as an exception from
    // the constructor.
    processArgs();
  }

  private final Mode argsMode;
  private final boolean isUnEncMode;
  private final String[] args;
  /**
   * The options allowed for argsMode and the encryption flag; used to build the parser, to check
   * required options and to derive the allowed input-file columns.
   */
  private List<IArg> argsSpec;
  /**
   * True once an informational option has been handled or -validate was given, meaning nothing
   * more should run.
   */
  private boolean workDone;
  private List<Cut> cuts;
  private LibContext libctx;
  private LibraryManagerProvider libMgrPvd;

  private boolean persistToOutFile;

  private File outTxtFile;
  private File outJsnFile;
  private File outKryoFile;
  private File outXlsxFile;

  private DBPersistor dbPersistor;
  private int jobId;
  /**
   * Start time in epoch milliseconds, taken at the beginning of processArgs and passed on to the
   * session.
   */
  private long jtime;
  private boolean persistToDB;

  private boolean disableGrid;

  /**
   * Set only when cuts come from an -in file.
   */
  private boolean isExcelIn;
  private Map<String, String> nonEstArgsNValues;
  private List<String> nonEstSwitches;

  /**
   * Filters the Arg constants by mode and encryption flag; also used with false by
   * allowedInputFileColumns when -db and -job are both present.
   */
  public static List<IArg> formArgSpecForMode(Mode mode, boolean isUnEnc) {
    return ArgUtils.filterArgsForMode(Arg.values(), mode, isUnEnc);
  }

  private void processArgs() {
    this.jtime = System.currentTimeMillis();
    this.workDone = false;
    this.argsSpec = formArgSpecForMode(this.argsMode, this.isUnEncMode);
    CommandLineParser parser = ArgUtils.argSpecToCLParser(argsSpec);
    // The parser knows only argsSpec, and the -mode pair has already been removed from args.
    CommandLine mline = parser.parse(args);
    // The first matching informational option wins, in the order help, list, version, features,
    // libinfo; "-help -list" prints only the help.
    if (hasOption(mline, Arg.HELP)) {
      ArgUtils.printHelpMessage(this.argsMode, argsSpec,
                                BINARY_NAME, "", "",
                                sampleCmdLines(), FGSHelpMsg());
      this.workDone = true;
    } else if (hasOption(mline, Arg.LIST)) {
      processListArg();
      this.workDone = true;
    } else if (hasOption(mline, Arg.VERSION)) {
      displayVersion();
      workDone = true;
    } else if (hasOption(mline, Arg.FEATURES)) {
      processFeatArg();
      this.workDone = true;
    } else if (hasOption(mline, Arg.LIBINFO)) {
      // Vendor and technology are read first because, without an explicit provider,
      // formLibManagerProvider builds one from libctx.
      libctx = processVendorConfigArgs(mline);
      processLibInfoArg();
      this.workDone = true;
    } else {
      // Required options are checked only on the estimation path, so informational runs need no
      // vendor, sizes or input file.
      ArgUtils.checkMissingRequiredOptions(this.argsSpec, getModeProcessor(), mline);
      processSystemArgs(mline);
      processOutputArgs(mline);
      // libctx must exist before the cuts are built, because each cut is validated against it.
      this.libctx = processVendorConfigArgs(mline);
      this.cuts = processCutArgs(this.libctx, mline);
    }
    verifyComplaintWithMode();
    // -validate still runs full parsing and checks; it only marks the work done afterwards.
    if (hasOption(mline, Arg.VALIDATE)) {
      this.workDone = true;
    }
  }

  private String FGSHelpMsg() {
    return "";
  }

  /**
   * Sample command lines are shown only in INTERNAL mode; the allowed-column list is always added.
   */
  private String sampleCmdLines() {
    String cmds = "";
    if (this.argsMode == Mode.INTERNAL) {
      cmds += "Sample command lines :\n";
      cmds += "  1) Memory core file input         : estimator -v memoir -t generic28 -in mems.csv -name mems_output\n";
      cmds += "  2) Single Memory core             : estimator -v memoir -t generic28 -a 1R1W_RL2 -f 350 -w 128K -b 64\n\n";
      cmds += "  3) Algo strides (3)               : estimator -v memoir -t generic28 -a 1R1W_RL2,1R1W_DL,1R1W_MT -f 350 -w 128K -b 64\n";
      cmds += "  4) Word strides (64)              : estimator -v memoir -t generic28 -a 1R1W_RL2 -f 350 -w 1K:128K:2K -b 64\n";
      cmds += "  5) Bit  strides (4)               : estimator -v memoir -t generic28 -a 1R1W_RL2 -f 350 -w 128K -b 64:256:64\n";
      cmds += "  6) Freq strides (5)               : estimator -v memoir -t generic28 -a 1R1W_RL2 -f 200:1000:200 -w 128K -b 64\n";
      cmds += "  7) Cost strides (2)               : estimator -v memoir -t generic28 -a 1R1W_RL2 -f 350 -w 128K -b 64 -c a=1,p=1\n";
      cmds += "\n";
    }
    cmds += "Allowed columns in input file: " + allowedInputFileColumns();
    return cmds;
  }
  
  private void displayVersion() {
    System.out.println("(c) 2015 Example Corp - " + BINARY_NAME + "[v" + Version.getVersionString() + "] - All Rights Reserved");
  }

  private void processFeatArg() {
    // Written to a relative path, so the file lands in the working directory.
    Features.dumpJsonFeaturesToFile(this.argsMode, FEATURESFILE);
  }
  
  private void processListArg() {
    System.out.println(Features.getFeatures(argsMode).listOutput());
  }
  
  private void processLibInfoArg() {
    // Writes the JSON to a relative path, then prints the same info to standard output.
    LibInfo libinfo = LibInfo.getLibInfoOf(formLibManagerProvider());
    libinfo.dumpInfoAsJsonToFile(LIBINFOFILE);
    System.out.println(libinfo.printOutput());
  }
  
  private void processSystemArgs(CommandLine line) {
    // -nt must parse as an int or NumberFormatException is thrown; without it, the count comes
    // from Utils.scaleSysProcs(0.75). The thread count is set globally on AlgoRunnerUtils.
    this.disableGrid = hasOption(line, Arg.DISABLE_GRID);
    int nt = hasOption(line, Arg.NUM_THREADS) ?
                Integer.parseInt(getOptionValue(line, EstimatorCmdLineArgsProcessor.Arg.NUM_THREADS))
              : Utils.scaleSysProcs(0.75);
    AlgoRunnerUtils.setNumWorkerThreads(nt);
    // When -ll is absent the root log level falls back to "warn".
    String ll = getOptionValue(line, EstimatorCmdLineArgsProcessor.Arg.LOG_LEVEL, "warn");
    Utils.setRootLogLevel(ll);
  }

  private File getFile(String dir, String name, String extn) {
    // A null or empty dir means the working directory; e.g. (null, "mems_output", "txt") gives
    // ./mems_output.txt.
    File dirF = new File(Strings.isNullOrEmpty(dir) ? "." : dir);
    String fileName = name + "." + extn;
    return new File(dirF, fileName);
  }

  private void processOutputArgs(CommandLine line) {
    // All four output files share one base name and differ only by extension; without -name they
    // stay null and persistToOutFile stays false.
    if (hasOption(line, Arg.OUT_FILE_NAME)) {
      String outFileName = getOptionValue(line, EstimatorCmdLineArgsProcessor.Arg.OUT_FILE_NAME);
      String outDir = hasOption(line, Arg.OUT_DIR) ? getOptionValue(line, EstimatorCmdLineArgsProcessor.Arg.OUT_DIR) : (String) null;
      outTxtFile = getFile(outDir, outFileName, "txt");
      outJsnFile = getFile(outDir, outFileName, "jsn");
      outKryoFile = getFile(outDir, outFileName, "kryo.gz");
      outXlsxFile = getFile(outDir, outFileName, "xlsx");

      // -nofile keeps the file names but turns off writing them.
      this.persistToOutFile = !hasOption(line, EstimatorCmdLineArgsProcessor.Arg.NO_OUT_FILE);
    }

    boolean persistDbFound = false;
    boolean jobIdFound = false;
    if (hasOption(line, Arg.DB)) {
      // Any failure while building the persistor is wrapped in EstimatorRuntimeException.
      try {
        this.dbPersistor = DBPersistor.consDBPersistor(getOptionValue(line, Arg.DB));
        persistDbFound = true;
      } catch(Exception e) {
        throw new EstimatorRuntimeException(e);
      }
    }

    if (hasOption(line, Arg.JOB_ID)) {
      // A non-numeric job id throws NumberFormatException.
      this.jobId = Integer.parseInt(getOptionValue(line, Arg.JOB_ID));
      jobIdFound = true;
    }

    // -db and -job are accepted only as a pair: either one alone throws, and both together turn on
    // persistToDB.
    if ((persistDbFound && !jobIdFound) || (!persistDbFound && jobIdFound))
      throw new EstimatorRuntimeException("-" + Arg.DB.arg + " & -" + Arg.JOB_ID.arg + " should be supplied together");

    if (persistDbFound && jobIdFound)
      this.persistToDB = true;
  }

  private LibContext processVendorConfigArgs(CommandLine line) {
    // In external modes these values usually come from the mode's overrides rather than the typed
    // arguments; an unknown pair throws before any config is read.
    String vendor = getOptionValue(line, EstimatorCmdLineArgsProcessor.Arg.VENDOR);
    String tech = getOptionValue(line, EstimatorCmdLineArgsProcessor.Arg.TECH);
    if (!ReadVendorTechConfigFile.verifyVendorNTechExist(vendor, tech))
      throw new EstimatorRuntimeException("No such vendor (" + vendor + ") and technology (" + tech + ")");

    // The equation path and derate spec are optional and passed on as null when absent.
    String eqn = getOptionValue(line, Arg.USE_EQN);
    String dr = getOptionValue(line, Arg.DERATE_LIB);

    return ReadVendorTechConfigFile.getConfig(vendor, tech, eqn, dr);
  }

  // True when both -db and -job appear in the raw args.
  private Boolean isDBAndJobIdPresentInArgs () {
    // Scans the raw args (after -mode was removed); on a match it skips the next token as that
    // option's value. For example, ["-db","x","-job","7"] gives count 2.
    int len = args.length;
    int count = 0;

    for (int i = 0; i < len;) {
      if (args[i].equals("-" + EstimatorCmdLineArgsProcessor.Arg.DB.arg) || args[i].equals("-" + EstimatorCmdLineArgsProcessor.Arg.JOB_ID.arg)) {
        count++;
        i += 2;
      }
      else
        i++;
    }

    return count == 2;
  }

  /**
   * Allowed columns are the args in the relevant spec whose short flag is also a Cut map key, in
   * enum order, followed by "cid".
   */
  private LinkedHashSet<String> allowedInputFileColumns() {
    LinkedHashSet<String> ret = Utils.newLinkedHashSet();
    Set<String> cutKeys = Cut.CUT_MAP_KEYS;
    // With both -db and -job present, the spec built with isUnEnc set to false is used instead of
    // argsSpec.
    List<IArg> argsSpecForCSV = isDBAndJobIdPresentInArgs() ? formArgSpecForMode(this.argsMode, false) : this.argsSpec;
    for (Arg a : Arg.values()) {
      if (argsSpecForCSV.contains(a)) {
        if (cutKeys.contains(a.getArg())) {
          ret.add(a.getArg());
        }
      }
    }
    ret.add("cid");
    return ret;
  }

  /**
   * Gathers one message per bad input-file row, so processCutArgs can report them all at once.
   */
  private List<String> inputFileParseErrMsgs = new ArrayList<String>();

  /**
   * Unknown header columns only cause a warning; their values are dropped row by row in
   * inputCutMapExtractionFn.
   */
  private fn2<Void, String[], Integer> inputHeaderFn() {
    return new fn2<Void, String[], Integer>() {
      @Override
      public Void invoke(String[] header, Integer lineNum) {
        Set<String> badCols = Utils.difference(Utils.newHashSet(Arrays.asList(header)),
                                               allowedInputFileColumns());
        if (badCols.size() > 0)
          L.warn("Columns: " + badCols + " invalid, ignoring.");
        return null;
      }
    };
  }

  private fn3<Cut, Map<String, String>, String[], Integer> inputCutMapExtractionFn(final LibContext libctx) {
    // The column set and converter are built once per file, not once per row.
    final Set<String> allowedInputFileColumns = allowedInputFileColumns();
    final fn1<Cut, Map<String, String>> cutMapToCutFn = cutMapToCutFn(libctx);
    return new fn3<Cut, Map<String, String>, String[], Integer>() {
      @Override
      public Cut invoke(Map<String, String> cutMap, String[] line, Integer lineNum) {
        try {
          // Removes disallowed keys from the row map in place before conversion.
          for (Iterator<Map.Entry<String, String>> it = cutMap.entrySet().iterator(); it.hasNext(); ) {
            String key = it.next().getKey();
            if (!allowedInputFileColumns.contains(key))
              it.remove();
          }
          return cutMapToCutFn.invoke(cutMap);
        } catch(Throwable t) {
          String msg = "line " + lineNum + ": " + Utils.getRootCauseUserDisplayString(t);
          inputFileParseErrMsgs.add(msg);
          return null;
        }
      }
    };
  }

  /**
   * Order matters: the map is first adjusted by the mode processor, then cid uniqueness is checked
   * and the cid recorded, and only then do both validations run, so a cut that fails validation
   * still holds its cid.
   */
  private fn1<Cut, Map<String, String>> cutMapToCutFn(final LibContext libctx) {
    return new fn1<Cut, Map<String, String>>() {
      public Cut invoke(Map<String, String> m) {
        EModeProcessor mp = getModeProcessor();
        Cut cut = Cut.fromMap(mp.getMode(), mp.updateCutMap(m));
        if (cidSet.contains(cut.cid)) {
          throw new RuntimeException("Duplicate input for [cid]. cid has to be unique");
        }
        cidSet.add(cut.cid);
        cut.validate();
        cut.validateFrom(libctx);
        return cut;
      }
    };
  }

  /**
   * Applies f to each element; failures are only logged and skipped, so 3 maps with 1 failing
   * yield a list of 2 cuts.
   */
  private static <R, P1> List<R> mapchecked(final fn1<R, P1> f, Collection<? extends P1> p1s) {
    List<R> rs = Utils.newArrList();
    for (P1 p1 : p1s) {
      try {
        rs.add(f.invoke(p1));
      } catch(Throwable t) {
        L.error(t.getMessage());
      }
    }
    return rs;
  }

  private List<Cut> processCutArgs(final LibContext libctx, final CommandLine line) {
    // A file input takes over completely; the stride options on the line are not used on this
    // path.
    if (hasOption(line, Arg.INPUT_FILE)) {
      isExcelIn = true;
      String inputFile = getOptionValue(line, Arg.INPUT_FILE);
      List<Cut> cutsNNulls = InputFileReader.extractLines(inputHeaderFn(), inputCutMapExtractionFn(libctx), inputFile);
      List<Cut> cuts = Utils.filterNotNull(cutsNNulls);
      // A single bad row fails the whole file, e.g. 2 nulls among 10 rows gives "Error in 2 lines"
      // followed by each row's message.
      if (cutsNNulls.size() != cuts.size()) {
        String errSummary = "Error in " + (cutsNNulls.size() - cuts.size()) + " lines of input file\n";
        errSummary += "Log:\n" + Utils.join("\n", inputFileParseErrMsgs);
        throw new RuntimeException(errSummary);
      }
      // A file with no usable rows is an error rather than an empty run.
      if (cuts.size() == 0)
        throw new RuntimeException("No memory cores found in the input file.");
      return cuts;
    }

    // Starts from one empty map and folds in each arg in the listed order; stride args multiply
    // the list, so 2 algorithms and 3 bit widths give 6 maps.
    List<Map<String, String>> cutMaps = Utils.newArrList();
    cutMaps.add(new HashMap<String, String>());
    cutMaps = Utils.reduce(new fn2<List<Map<String, String>>, List<Map<String, String>>, Arg>() {
      public List<Map<String, String>> invoke(List<Map<String, String>> cutMaps, Arg arg) {
        return extendForArg(arg, line, cutMaps);
      }
    }, cutMaps, Arrays.asList(
        Arg.COST_FN, Arg.BITS, Arg.WORDS, Arg.FREQUENCY, Arg.ALGO,
        Arg.TARGET_LATENCY, Arg.NUM_RES, Arg.SMURF, Arg.NOWSP, Arg.POTWSP, Arg.UBR,
        Arg.FB, Arg.FMUL, Arg.SUBPACK, Arg.NO_SUB_NON_BASE, Arg.BANK_COUNTS, Arg.CELL_COUNTS,
        Arg.ACTIVITY_FACTOR, Arg.EFFORT_LEVEL, Arg.LIB_FILTER, Arg.CELL_FILTER, Arg.USE_CELLS, Arg.EXCLUDE_CELLS, Arg.USE_LIBS, Arg.EXCL_LIBS,
        Arg.ALGO_GROUP, Arg.DRAM_LPR, Arg.ECC, Arg.FLOP, Arg.CLOCKGATE, Arg.NO_ALGORITHM, Arg.NUM_INSTANCES, Arg.DERATE_LIB));
    // Unlike file input, a map that fails conversion is logged and dropped, and the rest still
    // run.
    return mapchecked(cutMapToCutFn(libctx), cutMaps);
  }

  /**
   * Goes through the mode processor, so overridden args count as present here too.
   */
  private boolean cutLineHasOption(CommandLine line, Arg arg) {
    return hasOption(line, arg);
  }

  /**
   * Switches carry no value, so they are recorded in the cut map as "true".
   */
  private String getCutArgValue(Arg arg, CommandLine line) {
    return arg.isSwitch() ? "true" : getOptionValue(line, arg);
  }

  /**
   * A stride arg fans each existing map out into one copy per value; any other arg is written into
   * every existing map in place.
   */
  private List<Map<String, String>> extendForArg(Arg arg, CommandLine line, List<Map<String, String>> cutMaps) {
    if (cutLineHasOption(line, arg)) {
      String value = getCutArgValue(arg, line);
      if (arg.getType() == ArgType.STRIDE_ARG) {
        List<Map<String, String>> extendedCutMaps = Utils.newArrList();
        List<String> allStrides;
        switch (arg) {
        case ALGO:
          // The algorithm list is split on commas, and each parsed IP's summary becomes a stride
          // value.
          allStrides = Utils.summaries(AlgorithmIP.parseIPs(value, ","));
          break;
        case COST_FN:
          // Each parsed cost function's summary becomes one stride value.
          allStrides = Utils.summaries(CostFunction.parseCostFunctions(value));
          break;
        default:
          allStrides = Utils.newArrList();
          // Numeric strides: every comma-separated group is expanded by StrideGen, and each
          // resulting integer is stored as a decimal string.
          List<StrideGen> strideGroups = StrideGen.getGroups(value, ",");
          for (StrideGen stride : strideGroups) {
            for (Integer k : stride) {
              allStrides.add(String.valueOf(k));
            }
          }
          break;
        }
        // A value that expands to nothing is rejected, naming the flag and the raw text.
        if (allStrides.size() == 0) {
          throw new IllegalArgumentException("Invalid Option " + arg.getArg() + ": " + value);
        }
        // Strides form the outer loop, so maps [m1, m2] with strides [x, y] become m1x, m2x, m1y,
        // m2y, each a fresh copy.
        for (String stride : allStrides) {
          for (Map<String, String> cutMap : cutMaps) {
            Map<String, String> newCutMap = Utils.newHashMap(cutMap);
            newCutMap.put(arg.getArg(), stride);
            extendedCutMaps.add(newCutMap);
          }
        }
        return extendedCutMaps;
      } else {
        // Writing in place is sound here because each map in the list is its own object, either
        // the initial map or a copy made by an earlier stride step.
        for (Map<String, String> cutMap : cutMaps) {
          cutMap.put(arg.getArg(), value);
        }
        return cutMaps;
      }
    } else {
      return cutMaps;
    }
  }

  public boolean isExcelIn() {
    return isExcelIn;
  }

  public Mode getArgsMode() {
    return argsMode;
  }

  public boolean isUnEncMode() {
    return isUnEncMode;
  }

  public boolean isWorkDone() {
    return workDone;
  }
  
  public List<Cut> getCuts() {
    return cuts;
  }

  /**
   * Each constant lists its short flag, long name, switch flag, hidden flag, reqIn count, the
   * modes it is offered in, its ArgType and its help text; formArgSpecForMode filters these by
   * mode, and it is serialized through IArgSerializer.
   */
  @JsonSerialize(using=IArgSerializer.class)
  public static enum Arg implements IArg {
    HELP( "help",
          "help",
          true,
          false,
          0, ArgUtils.modes(Mode.ALL),
          ArgType.NORMAL_ARG,
          "Prints this help"),
    VERSION("ver",
          "version",
          true,
          false,
          0, ArgUtils.modes(Mode.ALL),
          ArgType.NORMAL_ARG,
          "Prints version"),
    LIST( "list",
          "list",
          true,
          false,
          0, ArgUtils.modes(Mode.ALL),
          ArgType.NORMAL_ARG,
          "Lists all available features"),
    /**
     * Only INTERNAL lists VENDOR; the external processors supply it from the mode instead.
     */
    VENDOR( "v",
          "vendor",
          false,
          false,
          3, ArgUtils.modes(Mode.INTERNAL),
          ArgType.GLOBAL_ARG,
          "Vendor Libraries to load (use -list to list available)"),
    TECH( "t",
          "technology",
          false,
          false,
          3, ArgUtils.modes(Mode.INTERNAL, Mode.IBM32),
          ArgType.GLOBAL_ARG,
          "Vendor Library Technology (use -list to list available)"),
    /**
     * ALGO, FREQUENCY, WORDS, BITS, COST_FN and TARGET_LATENCY are STRIDE_ARG, so processCutArgs
     * fans them out into one cut per value.
     */
    ALGO( "a",
          "memory-type",
          false,
          false,
          1, ArgUtils.modes(Mode.ALL),
          ArgType.STRIDE_ARG,
          "Memory type (use -list option to list available)"),
    FREQUENCY( "f",
          "frequency",
          false,
          false,
          1, ArgUtils.modes(Mode.ALL),
          ArgType.STRIDE_ARG,
          "Frequency in MHz"),
    WORDS( "w",
          "words",
          false,
          false,
          1, ArgUtils.modes(Mode.ALL),
          ArgType.STRIDE_ARG,
          "Words (number of words or depth) supports [k,K] suffix"),
    BITS( "b",
          "bits",
          false,
          false,
          1, ArgUtils.modes(Mode.ALL),
          ArgType.STRIDE_ARG,
          "Bits (word length or width)"),
    COST_FN("c",
          "cost-function",
          false,
          false,
          0, ArgUtils.modes(Mode.ALL),
          ArgType.STRIDE_ARG,
          "Cost function, results are optimzed on this, default is a=1 (AREA), possible values are a=1 (AREA) or sp=1 (STATIC_POWER) or p=1 (TOTAL POWER)"),
    TARGET_LATENCY("tl",
          "target-latency",
          false,
          false,
          0, ArgUtils.modes(Mode.ALL),
          ArgType.STRIDE_ARG,
          "Provide solutions within target latency if possible, lowest latency solution otherwise"),
    /**
     * NUM_RES is offered only in the modes listed here.
     */
    NUM_RES("nr",
          "num-results",
          false,
          false,
          0, ArgUtils.modes(Mode.INTERNAL, Mode.IBM32OLD, Mode.IBM32, Mode.IBM32AS22, Mode.MARVELL28HPM, Mode.MARVELL28HPMDFT, Mode.MTKTSMC28HPM, Mode.MEMOIR28, Mode.TSMC28HPM, Mode.ARM28HPM, Mode.MTK28HPM, Mode.MEMOIRXL28),
          ArgType.GLOBAL_ARG,
          "Number of results (reported in ascending order as defined by cost function)"),
    NOWSP("nowsp",
          "nowsp",
          true,
          false,
          0, ArgUtils.modes(Mode.INTERNAL),
          ArgType.GLOBAL_ARG,
          "No word side super packing"),
    POTWSP("potwsp",
          "potwsp",
          true,
          false,
          0, ArgUtils.modes(Mode.INTERNAL),
          ArgType.GLOBAL_ARG,
          "Either cell has POT words, or, word side super packing factor is POT"),
    UBR( "ubr",
         "ubr",
         true,
         false,
         0, ArgUtils.modes(Mode.INTERNAL),
         ArgType.GLOBAL_ARG,
         "Banks will be uniform with possibly one remainder (of smaller size)"),
    FB( "fb",
        "freeform banks",
        true,
        false,
        0, ArgUtils.modes(Mode.INTERNAL),
        ArgType.GLOBAL_ARG,
        "All banks may not be uniform"),
    FMUL("fm",
         "fmul",
         true,
         false,
         0, ArgUtils.modes(Mode.INTERNAL),
         ArgType.GLOBAL_ARG,
         "Enable frequency multiplied designs"),
    SUBPACK("us",
          "subpack-banks",
          true,
          false,
          0, ArgUtils.modes(Mode.INTERNAL),
          ArgType.GLOBAL_ARG,
          "Sub pack the banks"),
    NO_SUB_NON_BASE("nsnb",
        "no-sub-non-base",
        true,
        false,
        0, ArgUtils.modes(Mode.INTERNAL),
        ArgType.GLOBAL_ARG,
        "Disable sub packing for non-base types"),
    BANK_COUNTS( "bcl",
          "bank-count-limit",
          false,
          true,
          0, ArgUtils.modes(Mode.ALL),
          ArgType.GLOBAL_ARG,
          "Restricts the number of banks in the macro to these values"),
    CELL_COUNTS( "ccl",
          "cell-count-limit",
          false,
          false,
          0, ArgUtils.modes(Mode.INTERNAL),
          ArgType.GLOBAL_ARG,
          "(Not supported yet) Restricts cell count in the macro to a maximum of this value"),
    ACTIVITY_FACTOR( "af",
          "activity-factor",
          false,
          false,
          0, ArgUtils.modes(Mode.INTERNAL, Mode.IBM32OLD, Mode.IBM32, Mode.IBM32AS22, Mode.MTK28HPM),
          ArgType.GLOBAL_ARG,
          "Read,Write activity factor (out of 100 cycles), eg: -af 25:25"),
    EFFORT_LEVEL( "ef",
        "effort-level",
        false,
        false,
        0, ArgUtils.modes(Mode.ALL),
        ArgType.GLOBAL_ARG,
        "Effort Level involved in computation. Choice of low, medium, high or none"),
    DRAM_LPR( "dlpr",
          "dram-low-power-refresh",
          true,
          false,
          0, ArgUtils.modes(Mode.INTERNAL, Mode.IBM32OLD, Mode.IBM32, Mode.IBM32AS22),
          ArgType.GLOBAL_ARG,
          "Enables low power refresh in rtl"),
    ECC( "ecc",
        "ecc",
        false,
        false,
        0, ArgUtils.modes(Mode.ALL),
        ArgType.GLOBAL_ARG,
        "Add extra bits to data based on the switch. e.g: -ecc parity/ecc"),
    FLOP( "flop",
        "flop",
        false,
        false,
        0, ArgUtils.modes(Mode.ALL),
        ArgType.GLOBAL_ARG,
        "Add extra flop stage. e.g.  -flop flopin=1:flopecc=1"),
    CLOCKGATE( "cg",
        "clock-gate",
        false,
        false,
        0, ArgUtils.modes(Mode.INTERNAL),
        ArgType.GLOBAL_ARG,
        "Add extra clock. e.g.  -cg flopin=1:flopecc=1"),
    NUM_INSTANCES( "numinst",
          "num-instances",
          false,
          true,
          0, ArgUtils.modes(Mode.ALL),
          ArgType.GLOBAL_ARG,
          "Number of instances of this memory core."),
    ALGO_GROUP("ag",
          "algo-group",
          false,
          false,
          0, ArgUtils.modes(Mode.INTERNAL),
          ArgType.GLOBAL_ARG,
          "Algo groups, use -list option to list available, combining two eg: ll+pseudo will give intersection of LL and Pseudo algos. Note this overrides -noalg if given."),
    /**
     * NO_ALGORITHM is a switch, so its value in the cut map is "true".
     */
    NO_ALGORITHM("noalg",
          "no-algorithm",
          true,
          true,
          0, ArgUtils.modes(Mode.ALL),
          ArgType.GLOBAL_ARG,
          "This switch generates only non-algorithmic solutions"),
    EXCL_LIBS("el",
          "excl-libs",
          false,
          false,
          0, ArgUtils.modes(Mode.ALL),
          ArgType.GLOBAL_ARG,
          "Exclude Libraries that match pattern, eg: sram will match all sram Libs, default is to exclude nothing, (use -list to list available)"),
    USE_LIBS("ul",
          "use-libs",
          false,
          false,
          0, ArgUtils.modes(Mode.ALL),
          ArgType.GLOBAL_ARG,
          "Use ONLY Libraries that match pattern, eg: sram will match all sram Libs, default is to include all Libs for the technology, (use -list to list available)"),
    USE_EQN("ue",
          "equation",
          false,
          false,
          0, ArgUtils.modes(Mode.INTERNAL),
          ArgType.GLOBAL_ARG,
          "Equation based config path (overrides default equation config if present)"),
    DERATE_LIB("dr",
          "derate",
          false,
          false,
          0, ArgUtils.modes(Mode.INTERNAL),
          ArgType.GLOBAL_ARG,
          "Derate Libs dynamically. Use -dr <libname>:<a/p/sp/dp>=<scaling factor>+<a/p/sp/dp/mf>=<scaling factor>,<libname2>:..."),
    CELL_FILTER("cf",
        "cell-filter",
        false,
        false,
        0, ArgUtils.modes(Mode.INTERNAL, Mode.MARVELL28HPMDFT),
        ArgType.GLOBAL_ARG,
        "Apply Cell Filters. Write SQL like statement for filtering types. Use -cf \"ROLE1:<filter>,ROLE2:<filter>\". ALL denotes a global filter.\n"
      + "Remember to use \"s to escape the entire argument. Encase Strings with 's."),
    LIB_FILTER("lf",
        "lib-filter",
        false,
        false,
        0, ArgUtils.modes(Mode.INTERNAL),
        ArgType.GLOBAL_ARG,
        "Like Cell Filters But for Library Properties. Run 'estimator -list' to see a summary of these properties"),
    SMURF("smurf",
        "smurf",
        false,
        false,
        0, ArgUtils.modes(Mode.INTERNAL),
        ArgType.GLOBAL_ARG,
        "Enables SMURF cells, calculates SMURF latency, area and power based on switch. e.g. -smurf rmux=3:wmux=4:rbmap=1101:wbmap=1010"),
    USE_CELLS( "uc",
        "use-cells",
        false,
        false,
        0, ArgUtils.modes(Mode.ALL),
        ArgType.GLOBAL_ARG,
        "Uses the cells that are specified in the given file"),
    EXCLUDE_CELLS( "ec",
        "exclude-cells",
        false,
        false,
        0, ArgUtils.modes(Mode.ALL),
        ArgType.GLOBAL_ARG,
        "Excludes the cells that are specified in the given file"),
    /**
     * INPUT_FILE makes processCutArgs read cuts from the file and skip stride expansion.
     */
    INPUT_FILE( "in",
          "input-file",
          false,
          false,
          2, ArgUtils.modes(Mode.ALL),
          ArgType.INPUT_ARG,
          "csv file to read memory cores from. Required columns are memory-type, frequency, words and bits"),
    OUT_DIR("dir",
          "out-dir",
          false,
          false,
          0, ArgUtils.modes(Mode.ALL),
          ArgType.OUTPUT_ARG,
          "Memory core output excel files are dumped here."),
    OUT_FILE_NAME("name",
          "out-name",
          false,
          false,
          2, ArgUtils.modes(Mode.ALL),
          ArgType.OUTPUT_ARG,
          "Results will be output to file <name>.xlsx (in directory pointed to by -dir argument)."),
    /**
     * MODE lists no modes; in INTERNAL construction it is pulled out of args before the parser
     * runs.
     */
    MODE( "mode",
          "mode",
          false,
          false,
          0, ArgUtils.modes(),
          ArgType.DEVEL_ARG,
          "Mode in which args operate"),
    FEATURES("feat",
          "features",
          true,
          false,
          0, ArgUtils.modes(Mode.INTERNAL),
          ArgType.DEVEL_ARG,
          "Dumps all features in a json file"),
    LIBINFO( "libinfo",
          "lib-info",
          true,
          false,
          0, ArgUtils.modes(Mode.INTERNAL),
          ArgType.DEVEL_ARG,
          "Prints lib info and dumps a json file too"),
    /**
     * VALIDATE runs the full parse and checks, then sets workDone.
     */
    VALIDATE( "validate",
          "validate",
          true,
          false,
          0, ArgUtils.modes(Mode.ALL),
          ArgType.DEVEL_ARG,
          "Only validates args, does not run estimator"),
    NUM_THREADS("nt",
          "num-threads",
          false,
          false,
          0, ArgUtils.modes(Mode.INTERNAL),
          ArgType.DEVEL_ARG,
          "Number of worker threads for AlgoRunner, default: numSysProcs * 3/4"),
    LOG_LEVEL("ll",
          "log-level",
          false,
          false,
          0, ArgUtils.modes(Mode.INTERNAL),
          ArgType.DEVEL_ARG,
          "Log level - one of - off,error,*warn*,info,debug,trace,all"),
    DISABLE_GRID("dg",
          "disable-grid",
          true,
          false,
          0, ArgUtils.modes(Mode.INTERNAL),
          ArgType.DEVEL_ARG,
          "Advanced option - disable super packing grid"),
    NO_OUT_FILE("nofile",
          "no-output-file",
          true,
          false,
          0, ArgUtils.modes(Mode.ALL),
          ArgType.DEVEL_ARG,
          "Don't output any file."),
    /**
     * The whole value goes to DBPersistor.consDBPersistor and must be paired with JOB_ID.
     */
    DB("db",
        "db-opts",
        false,
        false,
        0, ArgUtils.modes(Mode.INTERNAL),
        ArgType.DEVEL_ARG,
        "db persistence options: dbtype:server:port:database:user:password, eg: mysql:localhost:3306:memodb:root:qwerty"),
    JOB_ID("job",
        "job-id",
        false,
        false,
        0, ArgUtils.modes(Mode.INTERNAL),
        ArgType.DEVEL_ARG,
        "job id. Note: job-id & db-opts go hand in hand.");

    public final String arg;
    public final String name;
    public final boolean isSwitch;
    public final boolean isHidden;
    public final int reqIn;
    public final Set<Mode> modes;
    public final ArgType type;
    public final String desc;

    @Override
    public String getArg(){
      return arg;
    }

    @Override
    public String getName(){
      return name;
    }

    @Override
    public boolean isSwitch(){
      return isSwitch;
    }

    @Override
    public boolean isHidden(){
      return isHidden;
    }

    @Override
    public int getReqIn(){
      return reqIn;
    }

    @Override
    public Set<Mode> getModes() {
      return modes;
    }

    @Override
    public ArgType getType() {
      return type;
    }

    @Override
    public String getDesc() {
      return desc;
    }

    /**
     * ConstructorProperties names the parameters so bean-aware tools can match them to the fields.
     */
    @ConstructorProperties(value={"arg", "name", "isSwitch", "isHidden", "reqIn", "modes", "type", "desc"})
    Arg(String arg, String name, boolean isSwitch, boolean isHidden, int reqIn, Set<Mode> modes, ArgType type, String desc) {
      this.arg = arg;
      this.name = name;
      this.isSwitch = isSwitch;
      this.isHidden = isHidden;
      this.reqIn = reqIn;
      this.modes = modes;
      this.type = type;
      this.desc = desc;
    }
  }

}

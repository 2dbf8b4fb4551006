/*
 * Turns ipgen command-line arguments into typed settings that callers read through getters. The
 * Arg enum describes every option; a constructor filters it by mode and encryption status, builds
 * a parser from the result and parses the arguments. If help is requested it prints help and marks
 * the work done; otherwise each present option goes through its eaMap handler, which writes the
 * matching field. The cut name is then checked against an identifier pattern, the root log level
 * is set, and the final cut names are settled. A second constructor parses one space-separated
 * string in internal mode, starting from the name CUT_ and taking the cut names as given.
 */
package com.lorravik.ipgen.run;

import com.lorravik.common.arg.NameValueParser;
import com.lorravik.common.arg.NameValueParser.NVConfig;
import com.lorravik.common.build.Mode;
import com.lorravik.common.build.ModeFileReader;
import com.lorravik.common.emit.formatter.ASCIIFormatter;
import com.lorravik.common.emit.formatter.TextTable;
import com.lorravik.common.util.CommandLine;
import com.lorravik.common.util.CommandLineParser;
import com.lorravik.common.util.Utils;
import com.lorravik.common.util.Utils.Pair;
import com.lorravik.estimator.common.Cut;
import com.lorravik.estimator.run.ArgUtils;
import com.lorravik.estimator.run.ArgUtils.ArgType;
import com.lorravik.estimator.run.ArgUtils.IArg;
import com.lorravik.ipgen.ip.data.EmitType;

import java.beans.ConstructorProperties;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static com.lorravik.common.util.Utils.asList;
import static com.lorravik.common.util.Utils.hashMap;
import static com.lorravik.estimator.run.ArgUtils.modes;

public class IpgenArgProcessor {
  private static String BINARY_NAME = "ipgen";
  /**
   * Used by MEMCONF as both its short and long option name, and passed to parseYes as the label
   * when that option's value is read.
   */
  private static String memconflict = "memconflict";

  /**
   * Each constant carries, in constructor order, short flag, long name, whether it is a switch
   * with no value, whether it is hidden, reqIn, applicable modes, category and help text. Only
   * constants kept by ArgUtils.filterArgsForMode reach the parser and ConsumeArgs.
   */
  public enum Arg implements IArg {
    HELP("help", "help", true, false, 0,
        modes(Mode.ALL), ArgType.NORMAL_ARG,
        "Prints this help."),

    /**
     * The only option with a non-zero reqIn; its value must also pass CheckName, so MyCut_8K_32 is
     * accepted while 8K_32 is rejected for its leading digit.
     */
    CUT_NAME("name", "out-name", false, false, 3,
        modes(Mode.ALL), ArgType.OUTPUT_ARG,
        "Name of the cut. Must be alphanumeric and \"_\", starting with alphabet. e.g MyCut_8K_32."),

    OUT_DIR("dir", "out-dir", false, false, 0,
        modes(Mode.ALL), ArgType.OUTPUT_ARG,
        "Directory where RTL files will be emmited. Default is current directory."),

    OVERWRITE("fr", "force", true, false, 0,
        modes(Mode.ALL), ArgType.NORMAL_ARG,
        "Force overwrite existing rtl files."),

    CUSTOMPARAMS("cp", "custom-params", false, false, 0,
        modes(Mode.ALL), ArgType.NORMAL_ARG,
        "Customizable parameters. List of comma separated Name=Value pairs."),

    ALGOPARAMS("ap", "algo-params", false, false, 0,
            modes(Mode.INTERNAL), ArgType.NORMAL_ARG,
            "Algo Specific parameters. List of comma separated Name=Value pairs."),

    /**
     * Not a switch, so its handler receives the text after the flag and reduces it to a boolean
     * through parseYes.
     */
    MEMCONF(IpgenArgProcessor.memconflict, IpgenArgProcessor.memconflict, false, false, 0,
            modes(Mode.INTERNAL), ArgType.GLOBAL_ARG,
           "Whether memories support read-write conflict in same cycle, read gettting older data. [yes/no]. Default-no."),

    FLOPDBGMEM("fdmem", "fdmem", true, false, 0,
        modes(Mode.INTERNAL), ArgType.GLOBAL_ARG,
        "Flop Debug at memory out."),

    FLOPDBGOUT("fdout", "fdout", true, false, 0,
        modes(Mode.INTERNAL), ArgType.GLOBAL_ARG,
        "Flop Debug at mux out."),

    FLOPDBGTYPE("fdtype", "fdtype", true, false, 0,
        modes(Mode.INTERNAL), ArgType.GLOBAL_ARG,
        "Flop Debug at type out."),

    FLOPDBGIN("fdin", "fdin", true, false, 0,
        modes(Mode.INTERNAL), ArgType.GLOBAL_ARG,
        "Flop Debug at debug in."),

    FLOPDBGCMD("fdcmd", "fdcmd", true, false, 0,
        modes(Mode.INTERNAL), ArgType.GLOBAL_ARG,
        "Flop Debug at mux in."),

    JSON_FILE("jf", "json-file", false, false, 0,
        modes(Mode.INTERNAL), ArgType.INPUT_ARG,
        "Json File (in estimator or ipgen json format)."),

    /**
     * The help text is built once, at enum initialisation, from EmitType.getHelpList().
     */
    EMIT_SET("emit", "emit-set", false, false, 0,
        modes(Mode.INTERNAL), ArgType.GLOBAL_ARG,
        "Emit set for verilog models. Available options are " + EmitType.getHelpList() + "."),

    BDA("bda", "back-door-access", true, true, 0,
        modes(Mode.INTERNAL), ArgType.DEVEL_ARG,
        "Enable back door access for memories."),

    FASTINIT("fastinit", "fastinit", true, true, 0,
        modes(Mode.INTERNAL), ArgType.NORMAL_ARG,
        "Emit fast-init read/write tasks. [works only for base algos]."),

    DBG("dbg", "dbg", false, true, 0,
        modes(Mode.INTERNAL), ArgType.NORMAL_ARG,
        "Debug Port. on/off/type1,type2,...,typen"),

    HIBANK("hibank", "hirarchy-bank", true, true, 0,
        modes(Mode.INTERNAL), ArgType.DEVEL_ARG,
        "Emit hirarchy at bank level. (Only, wsp and bsp)."),

    LOG_LEVEL("ll", "log-level", false, false, 0,
        modes(Mode.INTERNAL), ArgType.DEVEL_ARG,
        "Log level - one of - off,error,*warn*,info,debug,trace,all."),

    REGRESS("rgr", "regress", true, false, 0,
        modes(Mode.ALL), ArgType.DEVEL_ARG,
        "Follow regress output format."),

    EXPERIMENT("exp", "exp", true, true, 0,
        modes(Mode.INTERNAL), ArgType.DEVEL_ARG,
        "Run tool in experimental mode."),


    UNROLL("unroll", "unroll", true, false, 0,
        modes(Mode.ALL), ArgType.DEVEL_ARG,
        "Create cuts for unrolling."),

    UNFLATTEN("nf", "no-flat", true, false, 0,
        modes(Mode.INTERNAL), ArgType.DEVEL_ARG,
        "Emit Unflatten modules.");

    public final String arg;
    public final String name;
    /**
     * When true, ConsumeArgs hands the handler Boolean.TRUE instead of reading an option value.
     */
    public final boolean isSwitch;
    public final boolean isHidden;
    public final int reqIn;
    public final Set<Mode> modes;
    public final ArgType type;
    public final String desc;

    @Override
    public String getArg() {
      return arg;
    }

    @Override
    public String getName() {
      return name;
    }

    @Override
    public boolean isSwitch() {
      return isSwitch;
    }

    @Override
    public boolean isHidden() {
      return isHidden;
    }

    @Override
    public int getReqIn() {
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

    @ConstructorProperties({"arg", "name", "isSwitch", "isHidden", "reqIn", "modes", "type", "desc"})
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

  /**
   * Help text appended after the option list, showing the file names produced under the output
   * directory for a given cut name.
   */
  private static String FGSHelpMsg() {
    return "Output Format for $out_dir$ and $cut_name$:\n" +
        "$out_dir$\\rtl>\n" +
        "             $cut_name$.v        Verilog output file with memory instances.\n" +
        "             $cut_name$_beh.v    Verilog output file with behavioural memories.\n" +
        "             $cut_name$_func.v   Verilog output file with functional model.\n" +
        "$out_dir$\\doc> \n" +
        "             $cut_name$_dts.txt  Cut datasheet.\n\n" +
        "To run random tests on the generated cut, run\n" +
        "$out_dir\\run_sample>run_cut_sample $cut_name$\n";
  }

  /**
   * Maps options to handlers that store a parsed value into this instance; they are invoked only
   * from ConsumeArgs. Switch handlers cast to Boolean because switches get Boolean.TRUE, the rest
   * cast the option text to String. HELP has no entry and is only tested in the constructor.
   * Instance initialisers run before the constructor body, so every field a handler writes already
   * holds its default when ConsumeArgs calls it.
   */
  private final Map<Arg, EA> eaMap = hashMap(
      Arg.CUT_NAME, new EA() {
        public void Extract(Object value, Mode mode) {
          name = (String) value;
        }
      },
      Arg.OUT_DIR, new EA() {
        public void Extract(Object value, Mode mode) {
          topDir = (String) value;
        }
      },
      Arg.OVERWRITE, new EA() {
        public void Extract(Object value, Mode mode) {
          overwrite = (Boolean) value;
        }
      },
      Arg.CUSTOMPARAMS, new EA() {
        public void Extract(Object value, Mode mode) {
          // Replaces the whole map, parsing with the mode-specific NV config from IpgenNVConfig.
          customParams = extractCustomParams((String) value, mode);
        }
      },

      Arg.ALGOPARAMS, new EA() {
        public void Extract(Object value, Mode mode) {
          // Uses the parseNVObjects overload without a config, unlike custom params.
          algoParams = extractRTLParams((String) value, mode);
        }
      },

      Arg.JSON_FILE, new EA() {
        public void Extract(Object value, Mode mode) {
          jsonFile = (String) value;
        }
      },
      Arg.EMIT_SET, new EA() {
        public void Extract(Object value, Mode mode) {
          // Adds to the existing set instead of replacing it, so the parsed emit types join the
          // initially empty set.
          ExtractEmitSet(inputEmitSet, (String) value);
        }
      },
      Arg.LOG_LEVEL, new EA() {
        public void Extract(Object value, Mode mode) {
          ll = (String) value;
        }
      },
      Arg.REGRESS, new EA() {
        public void Extract(Object value, Mode mode) {
          isRegress = (Boolean) value;
        }
      },

      Arg.BDA, new EA() {
        public void Extract(Object value, Mode mode) {
          bda = (Boolean) value;
        }
      },
      Arg.FASTINIT, new EA() {
        public void Extract(Object value, Mode mode) {
          fastInit = (Boolean) value;
        }
      },
      Arg.HIBANK, new EA() {
        public void Extract(Object value, Mode mode) {
          hibank = (Boolean) value;
        }
      },
      Arg.DBG, new EA() {
        public void Extract(Object value, Mode mode) {
          dbg = (String) value;
        }
      },
      Arg.EXPERIMENT, new EA() {
        public void Extract(Object value, Mode mode) {
          isExperiment = (Boolean) value;
        }
      },
      Arg.UNROLL, new EA() {
        public void Extract(Object value, Mode mode) {
          isUnroll = (Boolean) value;
        }
      },

      Arg.UNFLATTEN, new EA() {
        public void Extract(Object value, Mode mode) {
          noFlat = (Boolean) value;
        }
      },


      Arg.FLOPDBGMEM, new EA() {
        public void Extract(Object value, Mode mode) {
          flopDbgMem = (Boolean) value;
        }
      },

      Arg.FLOPDBGOUT, new EA() {
        public void Extract(Object value, Mode mode) {
          flopDbgOut = (Boolean) value;
        }
      },

      Arg.FLOPDBGTYPE, new EA() {
        public void Extract(Object value, Mode mode) {
          flopDbgType = (Boolean) value;
        }
      },

      Arg.FLOPDBGIN, new EA() {
        public void Extract(Object value, Mode mode) {
          flopDbgIn = (Boolean) value;
        }
      },

      Arg.FLOPDBGCMD, new EA() {
        public void Extract(Object value, Mode mode) {
          flopDbgCmd = (Boolean) value;
        }
      },

      Arg.MEMCONF, new EA() {
        @Override
        public void Extract(Object value, Mode mode) {
          memConflict = CommandLineParser.parseYes(memconflict, (String) value);
        }
      }

  );

  /**
   * Copies the parsed pairs into a new map; a repeated name keeps the last value because put
   * replaces. ConsumeArgs also calls it with an empty string when the option is absent, so
   * customParams always comes through this mode-specific parse.
   */
  private HashMap<String, Object> extractCustomParams(String value, Mode mode) {
    HashMap<String, Object> ret = new HashMap<String, Object>();
    for (Pair<String, Object> nv : NameValueParser.parseNVObjects(value, IpgenNVConfig.getNVConfig(mode))) {
      ret.put(nv.first(), nv.second());
    }

    return ret;
  }

  /**
   * Same collection as extractCustomParams, but the pairs are parsed without any NV config.
   */
  private HashMap<String, Object> extractRTLParams(String value, Mode mode) {
    HashMap<String, Object> ret = new HashMap<String, Object>();
    for (Pair<String, Object> nv : NameValueParser.parseNVObjects(value)) {
      ret.put(nv.first(), nv.second());
    }

    return ret;
  }

  private void ExtractEmitSet(EnumSet<EmitType> inputEmitSet, String value) {
    inputEmitSet.addAll(EmitType.extractInput(value));
  }

  /**
   * The mode-filtered option list; it drives both the parser and the ConsumeArgs loop, so an
   * option filtered out is neither recognised nor consumed.
   */
  private final List<IArg> argsSpec;

  private String jsonFile = null;
  private boolean workDone = false;
  private String name = null;
  private boolean overwrite = false;
  private EnumSet<EmitType> inputEmitSet = EnumSet.noneOf(EmitType.class);
  private boolean isRegress = false;
  private boolean isExperiment = false;
  private boolean isUnroll = false;
  private boolean noFlat = false;
  private HashMap<String, Object> customParams = new HashMap<String, Object>();
  private HashMap<String, Object> algoParams = new HashMap<>();
  /**
   * Default log level, replaced by the log-level option and applied in ProcessConsumed.
   */
  private String ll = "warn";
  private String topDir = null;
  /**
   * Decides in extractCutNames whether a single cut still gets an id suffix.
   */
  private final boolean isExcelIn;
  private final boolean isUnEncMode;
  private boolean isDelivery = false;

  private boolean bda = false;
  private boolean fastInit = false;
  private boolean hibank = false;
  private String dbg = null;
  private boolean flopDbgMem = false;
  private boolean flopDbgOut = false;
  private boolean flopDbgType = false;
  private boolean memConflict = false;

  private boolean flopDbgIn = false;
  private boolean flopDbgCmd = false;
  private boolean noObfuscation = true;
  /**
   * Stays null when the help path runs.
   */
  private final List<String> cutNames;

  /**
   * Mode.ALL is rejected up front with an unchecked IpgenRuntimeException. With the help option
   * present, nothing else is consumed or validated, so callers should check isJobDone before
   * reading other results.
   */
  public IpgenArgProcessor(Mode mode, String[] args, List<Cut> cuts, boolean isExcelIn) throws ArgParseException {

    if (mode == Mode.ALL) {
      throw new IpgenRuntimeException("Mode not supported.");
    }

    workDone = false;
    this.isExcelIn = isExcelIn;
    // Passed to filterArgsForMode together with the mode to choose which options are offered.
    isUnEncMode = ModeFileReader.IS_UNENCRYPTED_MODE();
    argsSpec = ArgUtils.filterArgsForMode(Arg.values(), mode, isUnEncMode);
    CommandLineParser parser = ArgUtils.argSpecToCLParser(argsSpec);
    CommandLine mline = parser.parse(args);

    if (hasOption(mline, Arg.HELP)) {
      ArgUtils.printHelpMessage(mode, argsSpec, BINARY_NAME, "", "", "", FGSHelpMsg());
      workDone = true;
      // cutNames is final, so both branches must assign it; help mode leaves it null.
      cutNames = null;
    } else {
      // ConsumeArgs must come first because CheckName reads the name it sets, and extractCutNames
      // then builds on that checked name.
      ConsumeArgs(mline, mode);
      ProcessConsumed();

      cutNames = extractCutNames(cuts);
    }
  }

  /**
   * Splitting on a single space means consecutive spaces produce empty tokens that reach the
   * parser. Mode is fixed to internal with the unencrypted flag set, name starts as CUT_ unless
   * the name option overrides it, and the supplied cutNames list is kept as is.
   */
  public IpgenArgProcessor(String arg, List<String> cutNames) throws ArgParseException {
    String[] args = arg.split(" ");

    isUnEncMode = true;
    isExcelIn = false;
    name = "CUT_";

    argsSpec = ArgUtils.filterArgsForMode(Arg.values(), Mode.INTERNAL, isUnEncMode);
    CommandLineParser parser = ArgUtils.argSpecToCLParser(argsSpec);
    CommandLine mline = parser.parse(args);

    ConsumeArgs(mline, Mode.INTERNAL);
    ProcessConsumed();

    this.cutNames = cutNames;
  }

  /**
   * Walks the filtered spec rather than the command line, so each option is handled at most once,
   * in spec order, and options without an eaMap entry are skipped. For example -fr passes
   * Boolean.TRUE to the OVERWRITE handler, while -dir out passes the string out to OUT_DIR's.
   */
  private void ConsumeArgs(CommandLine line, Mode mode) {
    for (IArg arg : argsSpec) {
      if (hasOption(line, arg) && eaMap.containsKey(arg)) {
        eaMap.get(arg).Extract(arg.isSwitch() ? Boolean.TRUE : line.getOptionValue(arg.getArg()), mode);
      }
    }

    // Without this, customParams would stay the initial empty map instead of the result of parsing
    // through the mode's config.
    if (!hasOption(line, Arg.CUSTOMPARAMS)) {
      customParams = extractCustomParams("", mode);
    }
  }

  /**
   * A bad name throws before the log level is changed.
   */
  private void ProcessConsumed() {
    CheckName();
    Utils.setRootLogLevel(ll);
  }

  private void CheckName() {
    // A letter first, then letters, digits or underscores: CUT_ and Mem8K pass, _mem and 8K fail.
    // An invalid name raises an unchecked IllegalArgumentException, not ArgParseException; a null
    // name throws NullPointerException from matches.
    if (!name.matches("[a-zA-Z][a-zA-Z_0-9]*")) {
      throw new IllegalArgumentException(
          "\nCommand line arguments improper: For input string: " + name + "\n" +
              "Cut name must be Alphanumeric, starting with alphabet."
      );
    }
  }

  private boolean hasOption(CommandLine line, IArg arg) {
    return line.hasOption(arg.getArg());
  }

  public boolean isJobDone() {
    return workDone;
  }

  /**
   * A single bare name is used when cuts is null, or when the input is not from Excel and there is
   * at most one cut; otherwise each cut adds name_cid. Example: name Mem, Excel input, cuts with
   * cid 1 and 2 gives Mem_1 and Mem_2, while non-Excel input with one cut gives just Mem. Excel
   * input with an empty list yields an empty result.
   */
  private List<String> extractCutNames(List<Cut> cuts) {
    List<String> ret = new LinkedList<String>();
    if (cuts == null || (!isExcelIn && cuts.size() <= 1)) {
      ret.add(name);
    } else {
      for (Cut cut : cuts) {
        ret.add(name + "_" + cut.cid);
      }
    }

    return ret;
  }


  /**
   * Static, so usable without parsing arguments. Builds a four-column table, one row per key of
   * the mode's NV config, with fixed widths 20, 10, 20 and 54 and no row separators.
   */
  public static String getCellParamsHelp(Mode mode) {
    String ret = "\nCustom Params:\n";
    TextTable tt = new TextTable(asList("Name", "Type", "Default", "Desc"));

    NVConfig nvc = IpgenNVConfig.getNVConfig(mode);

    for (String name : nvc.keySet()) {
      tt.addrow(asList(nvc.getName(name), nvc.get(name).getValType().toString(), nvc.get(name).getDefualtValue().toString(), nvc.get(name).getDesc()));
    }

    ASCIIFormatter formatter = new ASCIIFormatter(tt).setColWidths(asList(20, 10, 20, 54));
    formatter.setRowSeparator(false);
    ret += formatter.displayString();

    return ret;
  }

  public String getJsonFile() {
    return jsonFile;
  }

  /**
   * Returns the same flag as isJobDone.
   */
  public boolean isWorkDone() {
    return workDone;
  }

  public String getName() {
    return name;
  }

  public boolean isOverwrite() {
    return overwrite;
  }

  /**
   * Returns the field itself, so changes by the caller affect this instance.
   */
  public EnumSet<EmitType> getInputEmitSet() {
    return inputEmitSet;
  }

  public boolean isRegress() {
    return isRegress;
  }

  public boolean isExperiment() {
    return isExperiment;
  }

  public boolean isUnroll() {
    return isUnroll;
  }

  public boolean isNoFlat() {
    return noFlat;
  }

  /**
   * Returns the live map; when the option is absent it holds whatever an empty-string parse
   * produced.
   */
  public HashMap<String, Object> getCustomParams() {
    return customParams;
  }

  public HashMap<String, Object> getAlgoParams() {
    return algoParams;
  }

  public String getLl() {
    return ll;
  }

  public String getTopDir() {
    return topDir;
  }

  public boolean isExcelIn() {
    return isExcelIn;
  }

  public boolean isUnEncMode() {
    return isUnEncMode;
  }

  public boolean isDelivery() {
    return isDelivery;
  }

  public boolean isBda() {
    return bda;
  }

  public boolean isFastInit() {
    return fastInit;
  }

  public boolean isHibank() {
    return hibank;
  }

  public String getDbg() {
    return dbg;
  }

  public boolean isFlopDbgMem() {
    return flopDbgMem;
  }

  public boolean isFlopDbgOut() {
    return flopDbgOut;
  }

  public boolean isFlopDbgType() {
    return flopDbgType;
  }

  public boolean isMemConflict() {
    return memConflict;
  }

  public boolean isFlopDbgIn() {
    return flopDbgIn;
  }

  public boolean isFlopDbgCmd() {
    return flopDbgCmd;
  }

  public boolean isNoObfuscation() {
    return noObfuscation;
  }

  /**
   * Null after the help path; in the string constructor it is exactly the list that was passed in.
   */
  public List<String> getCutNames() {
    return cutNames;
  }

  /**
   * One callback per option, given Boolean.TRUE for switches or the option text otherwise, plus
   * the mode being parsed.
   */
  private interface EA {
    void Extract(Object value, Mode mode);
  }

}

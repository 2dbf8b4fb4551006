/*
 * Describes command-line arguments through IArg, filters them by build mode and a
 * restricted-options resource, checks required ones and prints help. Requirement is a per-arg
 * bitmask over RUN_MODE: each run mode is an alternative set of required args, and
 * checkMissingRequiredOptions passes if any one set is fully present. The help table, usage text
 * and JSON serializer all read that same mask, and argSpecToCLParser turns the same spec into a
 * CommandLineParser.
 */
package com.lorravik.estimator.run;

import com.google.common.base.Strings;
import com.lorravik.common.build.Mode;
import com.lorravik.common.build.ModeFileReader;
import com.lorravik.common.emit.formatter.ASCIIFormatter;
import com.lorravik.common.emit.formatter.TextTable;
import com.lorravik.common.util.CommandLine;
import com.lorravik.common.util.CommandLineParser;
import com.lorravik.common.util.FileUtils;
import com.lorravik.common.util.Utils;
import com.lorravik.common.version.Version;

import java.beans.ConstructorProperties;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.SerializerProvider;

public class ArgUtils {
  /**
   * Each constant's ordinal selects its bit in IArg.getReqIn(): CMD_LINE tests value 1, INPUT_FILE
   * value 2; desc heads that mode's line in the usage text.
   */
  public enum RUN_MODE {
    CMD_LINE("Memory cores from command line"), INPUT_FILE(
        "Memory cores from input file  ");

    private final String desc;

    @ConstructorProperties({ "desc" })
    private RUN_MODE(String desc) {
      this.desc = desc;
    }
  }

  public enum ArgType {
    /**
     * t is the marker printed in the help table's type column and legend; NORMAL_ARG uses a blank
     * and is removed from the legend.
     */
    NORMAL_ARG(" "), DEVEL_ARG("d"), GLOBAL_ARG("g"), STRIDE_ARG("s"), INPUT_ARG(
        "i"), OUTPUT_ARG("o");
    private final String t;

    public String getT() {
      return t;
    }

    @ConstructorProperties({ "t" })
    private ArgType(String t) {
      this.t = t;
    }
  };

  public static interface IArg {
    public String getArg();

    public String getName();

    public boolean isSwitch();

    public boolean isHidden();

    public int getReqIn();

    public Set<Mode> getModes();

    public ArgType getType();

    public String getDesc();
  }

  public static interface ModeProcessor {
    boolean hasOption(CommandLine line, IArg arg);

    String getOptionValue(CommandLine line, IArg arg);

    String getOptionValue(CommandLine line, IArg arg, String defaultValue);
  }

  /**
   * reqIn is written not as the raw bitmask but as a map from each RUN_MODE, in declaration order,
   * to whether the arg is required there.
   */
  public static class IArgSerializer extends JsonSerializer<IArg> {

    @Override
    public void serialize(IArg value, JsonGenerator generator,
        SerializerProvider provider) throws IOException,
        JsonProcessingException {
      generator.writeStartObject();
      generator.writeFieldName("arg");
      generator.writeString(value.getArg());

      generator.writeFieldName("name");
      generator.writeString(value.getName());

      generator.writeFieldName("switch");
      generator.writeBoolean(value.isSwitch());

      generator.writeFieldName("type");
      generator.writeObject(value.getType());

      generator.writeFieldName("desc");
      generator.writeString(value.getDesc());

      generator.writeFieldName("reqIn");
      RUN_MODE[] RUN_MODES = RUN_MODE.values();

      Map<RUN_MODE, Boolean> m = new LinkedHashMap<RUN_MODE, Boolean>(
          RUN_MODES.length);
      for (int i = 0; i < RUN_MODES.length; i++) {
        m.put(RUN_MODES[i], reqInRunMode(i, value));
      }

      generator.writeObject(m);
      generator.writeEndObject();

    }
  };

  public static Set<Mode> modes(Mode... modes) {
    return Utils.hashSet(modes);
  }

  /**
   * When the restricted-options resource lists names, only args whose getArg() is listed survive,
   * whatever the mode; otherwise unencrypted mode keeps every arg and other modes keep args tagged
   * Mode.ALL or the given mode.
   */
  public static <T extends IArg> List<IArg> filterArgsForMode(
      final T[] allArgs, final Mode mode, final boolean isUnEncMode) {

    final Set<String> restrictedOpts = getRestrictedOptions();
    List<IArg> filteredArgs = Utils.filter(new Utils.fn1<Boolean, IArg>() {
      @Override
      public Boolean invoke(IArg arg) {
        if (restrictedOpts.size() != 0) {
          return restrictedOpts.contains(arg.getArg());
        } else {
          return isUnEncMode
              || arg.getModes().contains(Mode.ALL)
              || arg.getModes().contains(mode);
        }
      }
    }, Arrays.asList(allArgs));
    return filteredArgs;
  }

  /**
   * Reads comma-separated option names from the classpath resource, trimming each; a missing
   * resource gives an empty set, and a failure while reading is swallowed, returning whatever was
   * added so far.
   */
  private static Set<String> getRestrictedOptions() {
    Set<String> opts = Utils.newHashSet();
    try {
      InputStream is = ArgUtils.class.
          getResourceAsStream("/com/lorravik/opts");
      if (is != null) {
        String options[] = FileUtils.ReadFromFile(is).split(",");
        for (String opt: options) {
          opts.add(opt.trim());
        }
      }
    } catch (Throwable ignore) {}
    return opts;
  }

  private static boolean reqInRunMode(int runModeIdx, IArg arg) {
    // Example: reqIn 3 is required in both run modes (index 0 tests 1, index 1 tests 2), reqIn 2
    // only in INPUT_FILE, reqIn 0 in none.
    return ((arg.getReqIn() & (runModeIdx + 1)) != 0);
  }

  /**
   * The help table marks args for which this holds with "*".
   */
  private static boolean reqInEveryRunMode(IArg arg) {
    for (int i = 0; i < RUN_MODE.values().length; i++) {
      if (!reqInRunMode(i, arg)) {
        return false;
      }
    }
    return true;
  }

  private static List<IArg> reqArgsInMode(final int runModeIdx,
      List<IArg> argsSpec) {
    List<IArg> requiredArgs = Utils.filter(new Utils.fn1<Boolean, IArg>() {
      @Override
      public Boolean invoke(IArg arg) {
        return reqInRunMode(runModeIdx, arg);
      }
    }, argsSpec);
    return requiredArgs;
  }

  private static List<IArg> findMissingRequiredOptions(int runModeIdx,
      List<IArg> argsSpec, ModeProcessor mp, CommandLine line) {
    List<IArg> missing = Utils.newArrList();
    for (IArg arg : reqArgsInMode(runModeIdx, argsSpec)) {
      if (!mp.hasOption(line, arg)) {
        missing.add(arg);
      }
    }
    return missing;
  }

  /**
   * Returns as soon as one run mode has no missing required options. Otherwise each mode's missing
   * flags form one group and all groups are reported together, e.g. "-a" and "-b" missing for one
   * mode and "-c" for the other give two groups joined by " OR ".
   */
  public static void checkMissingRequiredOptions(List<IArg> argsSpec,
      ModeProcessor mp, CommandLine line) {
    List<String> missings = Utils.newArrList();
    for (int i = 0; i < RUN_MODE.values().length; i++) {
      List<IArg> missing = findMissingRequiredOptions(i, argsSpec, mp, line);
      if (missing.size() == 0) {
        return;
      }
      List<String> missingStrs = Utils.newArrList();

      for (IArg arg : missing) {
        missingStrs.add("-" + arg.getArg());
      }
      missings.add(missingStrs.toString());
    }
    throw new RuntimeException("Missing required options: " + Utils.join(
        " OR ", missings));
  }

  /**
   * One numbered line per run mode listing that mode's required flags, with "<>" after those that
   * take a value.
   */
  private static String usage(String binaryName, List<IArg> argsSpec) {
    String str = "";
    RUN_MODE[] RUN_MODES = RUN_MODE.values();
    for (int i = 0; i < RUN_MODES.length; i++) {
      str += "  " + (i + 1) + ") " + RUN_MODES[i].desc + " | " + binaryName;
      for (IArg arg : reqArgsInMode(i, argsSpec)) {
        str += " -" + arg.getArg() + (arg.isSwitch() ? "" : " <>");
      }
      str += " [ optional args ]\n";
    }
    return str;
  }

  public static void printHelpMessage(final Mode mode, List<IArg> argsSpec,
      String binaryName, String header, String inter, String sampleCmdLines,
      String footer) {

    // Development args are never listed; hidden args appear only in INTERNAL mode or an
    // unencrypted build; Mode.ALL is rejected.
    argsSpec = Utils.filter(new Utils.fn1<Boolean, IArg>() {
      @Override
      public Boolean invoke(IArg a) {
        if (mode == Mode.ALL) {
          throw new RuntimeException("All not supported.");
        }
        if (mode != Mode.INTERNAL && !ModeFileReader.IS_UNENCRYPTED_MODE()) {
          return (a.getType() != ArgType.DEVEL_ARG && !a.isHidden());
        } else {
          return (a.getType() != ArgType.DEVEL_ARG);
        }
      }
    }, argsSpec);

    TextTable tt = new TextTable(Utils.asList(new String[] { "arg", "name", "type", "desc" }));
    for (IArg arg : argsSpec) {
      // Type column holds "*" when required in every run mode, then the type marker, e.g. "*i" for
      // an input arg required everywhere.
      tt.addrow(Utils.asList(new String[] { arg.getArg(),
          "<" + arg.getName().toLowerCase() + ">", ((reqInEveryRunMode(arg)
              ? "*"
              : " ") + arg.getType().getT()), arg.getDesc() }));
    }
    ASCIIFormatter formatter = new ASCIIFormatter(tt).
        setColWidths(Utils.asList(new Integer[] { 10, 20, 4, 70 }));
    formatter.setRowSeparator(false);

    String argff = "(*=Required)";
    // Linked set keeps first-seen order, so the legend lists types in table order, each shown with
    // its enum constant name, e.g. "(i=INPUT_ARG)".
    Set<ArgType> dt = Utils.newLinkedHashSet();
    for (IArg arg : argsSpec) {
      dt.add(arg.getType());
    }
    dt.remove(ArgType.NORMAL_ARG);
    for (ArgType t : dt) {
      argff += "   (" + t.getT() + "=" + t + ")";
    }

    argff += "\n";
    argff += inter;

    footer += "\n(c) 2015 Example Corp - " + binaryName +
        "[v" + Version.getVersionString() +
        "] - All Rights Reserved\n";

    // Header, sample command lines and footer are added only when non-empty; usage is built from
    // the filtered spec, so args hidden from the table are left out of it too.
    System.out.println((Strings.isNullOrEmpty(header) ? "" : "\n" + header) +
        "\nOptions:\n" + formatter.displayStringWithoutHeaderRow()
        + argff + "\n" + "Usage:\n" + usage(binaryName, argsSpec)
        + (Strings.isNullOrEmpty(sampleCmdLines) ? "" : "\n" + sampleCmdLines)
        + (Strings.isNullOrEmpty(footer) ? "" : "\n" + footer));

  }

  /**
   * Folds the spec into a fresh parser, registering each arg as a switch or a value-taking option;
   * relies on addOption returning the parser to continue with.
   */
  public static CommandLineParser argSpecToCLParser(List<IArg> argsSpec) {
    return Utils.reduce(new Utils.fn2<CommandLineParser, CommandLineParser, IArg>() {
      @Override
      public CommandLineParser invoke(CommandLineParser parser, IArg arg) {
        return parser.addOption(arg.getArg(), arg.isSwitch());
      }
    }, new CommandLineParser(), argsSpec);
  }
}

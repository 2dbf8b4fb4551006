/*
 * Parses one memogen command line into work for the estimator and ipgen stages. The constructor
 * merges memogen's own arg specs with memogen copies of the estimator and ipgen specs into one
 * spec list, parses the line once against it, and then rebuilds separate estimator and ipgen
 * argument arrays from the parsed options. Depending on which option is present, it prints help or
 * the version and marks the work done, sets up an estimator-only run, or builds an estimator
 * processor and, unless nortl is given, an ipgen processor fed with the estimator's cuts. All
 * outcomes are final fields that the runner reads afterwards through the getters.
 */
package com.lorravik.memogen.base;

import com.lorravik.common.build.Mode;
import com.lorravik.common.build.ModeFileReader;
import com.lorravik.common.license.ToolLicenseContext;
import com.lorravik.common.util.CommandLine;
import com.lorravik.common.util.CommandLineParser;
import com.lorravik.common.util.Utils;
import com.lorravik.common.version.Version;
import com.lorravik.estimator.run.ArgUtils;
import com.lorravik.estimator.run.EstimatorCmdLineArgsProcessor;
import com.lorravik.ipgen.run.IpgenArgProcessor;
import com.lorravik.ipgen.run.IpgenRunner;
import com.lorravik.ipgen.verilog.cell.CellFamilyRegistry;

import java.beans.ConstructorProperties;
import java.text.ParseException;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Processes the command line args for memogen.
 */

public class MemobaseCmdLineArgsProcessor {

    private static final Logger L = LoggerFactory.getLogger(MemobaseCmdLineArgsProcessor.class);

    /**
     * Copies of the estimator's args, so that they are memogen Arg instances and compare equal, by
     * arg string, to the copies that fromArgs makes of other tools' specs.
     */
    private static final Arg MODE = copyFrom(EstimatorCmdLineArgsProcessor.Arg.MODE);
    private static final Arg HELP = copyFrom(EstimatorCmdLineArgsProcessor.Arg.HELP);
    private static final Arg LIST = copyFrom(EstimatorCmdLineArgsProcessor.Arg.LIST);
    private static final Arg FEATURES = copyFrom(EstimatorCmdLineArgsProcessor.Arg.FEATURES);
    private static final Arg LIBINFO = copyFrom(EstimatorCmdLineArgsProcessor.Arg.LIBINFO);
    private static final Arg VERSION = copyFrom(EstimatorCmdLineArgsProcessor.Arg.VERSION);
    private static final Arg LOG_LEVEL = copyFrom(EstimatorCmdLineArgsProcessor.Arg.LOG_LEVEL);

    /**
     * Args that memogen handles itself; when another tool's specs are merged in, entries matching
     * these are skipped. Insertion order here also fixes their order in MEMOGEN_ARGS.
     */
    private static final Set<Arg> SPECIAL_ARGS = Utils.linkedHashSet(
            MODE,
            HELP,
            LIST,
            VERSION,
            LOG_LEVEL
    );

    /**
     * Merges two specs for the same option that come from different tools. They must agree on arg,
     * name, switch flag and type, and share at least one mode, or IllegalStateException is thrown.
     * The result keeps o's hidden flag and only the common modes. It takes the larger reqIn, so 0
     * and 1 give 1, and a's description followed by o's.
     */
    public static ArgUtils.IArg combineArgs(ArgUtils.IArg o, ArgUtils.IArg a) {
        Set<Mode> commonModes = Utils.intersection(o.getModes(), a.getModes());
        if (!o.getArg().equals(a.getArg())
                || !o.getName().equals(a.getName())
                || o.isSwitch() != a.isSwitch()
                || o.getType() != a.getType()
                || commonModes.size() == 0)
            throw new IllegalStateException("Cannot combine args: " + o + " and " + a);
        else
            return new Arg(
                    o.getArg(),
                    o.getName(),
                    o.isSwitch(),
                    o.isHidden(),
                    Math.max(o.getReqIn(), a.getReqIn()),
                    commonModes,
                    o.getType(),
                    a.getDesc() + " " + o.getDesc()
            );
    }

    /**
     * Memogen's own switch, offered in every mode; when it is present the constructor skips
     * building the ipgen processor.
     */
    private static final Arg NO_RTL = new Arg("nortl", "nortl", true, false, 0, ArgUtils.modes(Mode.ALL), ArgUtils.ArgType.GLOBAL_ARG,
            "Turns off rtl generation, only estimation is done");

    /**
     * Rebuilds any IArg as a memogen Arg with the same field values, so the equals and hashCode
     * below also apply to specs that came from other tools.
     */
    public static Arg copyFrom(ArgUtils.IArg src) {
        return new Arg(
                src.getArg(),
                src.getName(),
                src.isSwitch(),
                src.isHidden(),
                src.getReqIn(),
                src.getModes(),
                src.getType(),
                src.getDesc()
        );
    }

    /**
     * A memogen command line argument; equality is decided by the arg string only.
     */
    public static class Arg implements ArgUtils.IArg {
        public final String arg;
        public final String name;
        public final boolean isSwitch;
        public final boolean isHidden;
        /**
         * When two specs for one option are combined, the larger of the two values is kept.
         */
        public final int reqIn;
        public final Set<Mode> modes;
        public final ArgUtils.ArgType type;
        public final String desc;

        @ConstructorProperties({"arg", "name", "isSwitch", "isHidden", "reqIn", "modes", "type", "desc"})
        public Arg(final String arg, final String name, final boolean isSwitch, final boolean isHidden, final int reqIn,
                   final Set<Mode> modes, final ArgUtils.ArgType type, final String desc) {
            this.arg = arg;
            this.name = name;
            this.isSwitch = isSwitch;
            this.isHidden = isHidden;
            this.reqIn = reqIn;
            this.modes = modes;
            this.type = type;
            this.desc = desc;
        }

        public String getArg() {
            return this.arg;
        }

        public String getName() {
            return this.name;
        }

        @Override
        public boolean isSwitch() {
            return isSwitch;
        }

        @Override
        public boolean isHidden() {
            return isHidden;
        }

        public int getReqIn() {
            return this.reqIn;
        }

        @Override
        public Set<Mode> getModes() {
            return modes;
        }

        @Override
        public ArgUtils.ArgType getType() {
            return type;
        }

        public String getDesc() {
            return this.desc;
        }

        public String toString() {
            return "MemobaseCmdLineArgsProcessor.Arg(arg=" + this.getArg() + ", name=" + this.getName() + ", isSwitch=" + this.isSwitch() + ", isHidden=" + this.isHidden() + ", reqIn=" + this.getReqIn() + ", modes=" + this.getModes() + ", type=" + this.getType() + ", desc=" + this.getDesc() + ")";
        }

        /**
         * Only the arg string decides equality, so specs for the same option from different tools
         * match in indexOf and in SPECIAL_ARGS lookups even when their modes or descriptions
         * differ.
         */
        @Override
        public boolean equals(Object o) {
            if (o == this) return true;
            if (!(o instanceof Arg)) return false;
            final Arg other = (Arg) o;
            if (!other.canEqual(this)) return false;
            Object this$arg = this.getArg();
            Object other$arg = other.getArg();
            if (this$arg == null ? other$arg != null : !this$arg.equals(other$arg)) return false;
            return true;
        }

        /**
         * equals calls this on the other object, so a subclass can refuse equality and the
         * relation stays symmetric.
         */
        protected boolean canEqual(Object other) {
            return other instanceof Arg;
        }

        /**
         * Hashes only the arg string to stay consistent with equals: the result is 59 plus the
         * string's hash, or 59 + 43 = 102 for a null arg.
         */
        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            Object $arg = this.getArg();
            result = result * PRIME + ($arg == null ? 43 : $arg.hashCode());
            return result;
        }


    }

    private static final Arg[] MEMOGEN_ARGS;


    static {
        // One slot for each special arg plus one for NO_RTL, filled in SPECIAL_ARGS order with
        // NO_RTL last.
        MEMOGEN_ARGS = new Arg[SPECIAL_ARGS.size() + 1];
        int i = 0;
        for (Arg special : SPECIAL_ARGS)
            MEMOGEN_ARGS[i++] = special;
        MEMOGEN_ARGS[i++] = NO_RTL;
    }

    /**
     * The list returned here becomes memogenArgsSpec, which addExternalArgsToMemogen grows and
     * edits in place.
     */
    private static List<ArgUtils.IArg> getMemogenArgsSpec(final Mode mode, final boolean isUnEnc) {
        return ArgUtils.filterArgsForMode(MEMOGEN_ARGS, mode, isUnEnc);
    }

    /**
     * Converts args from given Arg[] repr to List<ArgUtils.IArg> repr w.r.t. memogen.
     *
     * @param allArgs
     * @param <T>
     * @return List of IArg repr of memogen version of the args.
     */
    private static <T extends ArgUtils.IArg> List<ArgUtils.IArg> fromArgs(T[] allArgs, Mode mode, boolean isUnEnc) {
        // Each filtered spec is copied into a memogen Arg, so lookups and merging compare by arg
        // string.
        return Utils.map(new Utils.fn1<ArgUtils.IArg, ArgUtils.IArg>() {
            public ArgUtils.IArg invoke(ArgUtils.IArg marg) {
                return copyFrom(marg);
            }
        }, ArgUtils.filterArgsForMode(allArgs, mode, isUnEnc));
    }

    /**
     * The estimator's enum values, filtered for the mode and copied as memogen Args;
     * getIpgenArgsSpec does the same for ipgen.
     */
    private static List<ArgUtils.IArg> getEstimatorArgsSpec(final Mode mode, final boolean isUnEnc) {
        return fromArgs(EstimatorCmdLineArgsProcessor.Arg.values(), mode, isUnEnc);
    }

    private static List<ArgUtils.IArg> getIpgenArgsSpec(final Mode mode, final boolean isUnEnc) {
        return fromArgs(IpgenArgProcessor.Arg.values(), mode, isUnEnc);
    }

    /**
     * Looks options up on the parsed line by their arg string.
     */
    private static final ArgUtils.ModeProcessor _INTERNAL_MP = new ArgUtils.ModeProcessor() {

        @Override
        public boolean hasOption(CommandLine line, ArgUtils.IArg arg) {
            return line.hasOption(arg.getArg());
        }

        @Override
        public String getOptionValue(CommandLine line, ArgUtils.IArg arg) {
            return line.getOptionValue(arg.getArg());
        }

        @Override
        public String getOptionValue(CommandLine line, ArgUtils.IArg arg, String def) {
            return line.getOptionValue(arg.getArg(), def);
        }
    };

    private static final EnumMap<Mode, ArgUtils.ModeProcessor> modeProcessors;

    static {
        // Every mode except ALL shares the one processor; ALL has no entry, so getModeProcessor
        // returns null for it.
        modeProcessors = new EnumMap<Mode, ArgUtils.ModeProcessor>(Mode.class);
        for (Mode m : Mode.values()) {
            if (m != Mode.ALL) {
                modeProcessors.put(m, _INTERNAL_MP);
            }
        }
    }

    public Mode getMode() {
        return argsMode;
    }

    private ArgUtils.ModeProcessor getModeProcessor() {
        return modeProcessors.get(argsMode);
    }

    private boolean hasOption(CommandLine line, ArgUtils.IArg arg) {
        return getModeProcessor().hasOption(line, arg);
    }

    private String getOptionValue(CommandLine line, ArgUtils.IArg arg) {
        return getModeProcessor().getOptionValue(line, arg);
    }

    private String getOptionValue(CommandLine line, Arg arg, String def) {
        return getModeProcessor().getOptionValue(line, arg, def);
    }

    /**
     * Merges another tool's specs into memogenArgsSpec. A spec not yet present, by arg string, is
     * appended; one already present is replaced by combineArgs of the old and new spec, which
     * throws if they conflict. Spec order therefore follows first appearance.
     */
    private void addExternalArgsToMemogen(List<ArgUtils.IArg> external) {
        for (ArgUtils.IArg a : external) {
            if (SPECIAL_ARGS.contains(a))
                continue; //ignoring common args between memogen and ipgen/estimator
            int idx;
            if ((idx = memogenArgsSpec.indexOf(a)) == -1)
                memogenArgsSpec.add(a);
            else {
                ArgUtils.IArg old = memogenArgsSpec.get(idx);
                ArgUtils.IArg combined = combineArgs(old, a);
                memogenArgsSpec.set(idx, combined);
            }
        }
    }

    public MemobaseCmdLineArgsProcessor(final Mode mode, String[] args)
            throws ParseException {
        // Keeps the args exactly as given, before the mode option is removed below.
        this.args = args;
        // In INTERNAL mode the real mode comes from the mode option, which is stripped so the
        // parser never sees it. For example, a value "foo" yields Mode.valueOf("FOO"), and if the
        // option is absent the mode stays INTERNAL.
        if (mode == Mode.INTERNAL) {
            Utils.Pair<String, String[]> res = Utils.extractArgAndRemoveFromArgs(args, MODE.arg);
            argsMode = (res.first() == null) ? Mode.INTERNAL : Mode.valueOf(res.first().toUpperCase());
            args = res.second();
        } else {
            argsMode = mode;
        }
        isUnEncMode = ModeFileReader.IS_UNENCRYPTED_MODE();

        // An empty command line is treated as a help request.
        if (args.length == 0)
            args = new String[]{"-help"};

        this.estimatorArgsSpec = getEstimatorArgsSpec(argsMode, isUnEncMode);
        this.ipgenArgsSpec = getIpgenArgsSpec(argsMode, isUnEncMode);
        this.memogenArgsSpec = getMemogenArgsSpec(argsMode, isUnEncMode);
        // Estimator specs merge first, then ipgen. For an option both define, the combined
        // description therefore lists ipgen's text before the estimator's.
        addExternalArgsToMemogen(this.estimatorArgsSpec);
        addExternalArgsToMemogen(this.ipgenArgsSpec);

        // One parse runs against the merged spec; each tool's args are then rebuilt as separate
        // arrays from the parsed options.
        CommandLineParser parser = ArgUtils.argSpecToCLParser(this.memogenArgsSpec);
        // Parse the command line
        CommandLine mline = parser.parse(args);
        estimatorArgs = extractExternalArgs(estimatorArgsSpec, mline);
        ipgenArgs = extractExternalArgs(ipgenArgsSpec, mline);

        // Help prints the merged spec, with cell parameter help, under the binary name of the
        // current license scope, and ends the run without the estimator or ipgen.
        if (hasOption(mline, HELP)) { //HELP
            String cellParamHelp = IpgenArgProcessor.getCellParamsHelp(argsMode);
            String binaryName = ToolLicenseContext.getScope().getBinaryName();
            ArgUtils.printHelpMessage(argsMode, this.memogenArgsSpec, binaryName, "", cellParamHelp, "", "");

            workDone = true;
            estimatorRunNeeded = false;
            estimatorArgsProcessor = null;
            ipgenRunNeeded = false;
            ipgenArgProcessor = null;
        } else if (hasOption(mline, VERSION)) { //VERSION
            displayVersion();
            workDone = true;
            estimatorRunNeeded = false;
            estimatorArgsProcessor = null;
            ipgenRunNeeded = false;
            ipgenArgProcessor = null;
        } else if (hasOption(mline, LIST) || hasOption(mline, FEATURES) || hasOption(mline, LIBINFO)) { //LIST|FEATURES|LIBINFO
            //This is an estimator only run
            workDone = false;
            // List, features and libinfo need only the estimator, which is built from the
            // forwarded args alone.
            estimatorRunNeeded = true;

            estimatorArgsProcessor = new EstimatorCmdLineArgsProcessor(getMode(), getEstimatorArgs());

            ipgenRunNeeded = false;
            ipgenArgProcessor = null;
        } else { //DEFAULT
            // Required options are checked against the merged spec before any processor is built.
            workDone = false;
            //Check missing options from cmd line.
            ArgUtils.checkMissingRequiredOptions(this.memogenArgsSpec, getModeProcessor(), mline);

            estimatorRunNeeded = true;
            estimatorArgsProcessor = new EstimatorCmdLineArgsProcessor(
                getMode(),
                getEstimatorArgs(),
                getMemogenArgsNValsForEstimator(mline),
                getMemogenSwitchesForEstimator(mline)
            );

            // The ipgen processor is built after the estimator processor because it takes the cuts
            // and the excel-input flag from it.
            ipgenRunNeeded = !hasOption(mline, NO_RTL);
            if (ipgenRunNeeded)
                ipgenArgProcessor = IpgenRunner.ProcessArgs(
                        getMode(),
                        getIpgenArgs(),
                        null,
                        estimatorArgsProcessor.getCuts(),
                        estimatorArgsProcessor.isExcelIn()
                                           );
            else
                ipgenArgProcessor = null;

            processMemogenArgs();
        }
    }

    private HashMap<String, String> getMemogenArgsNValsForEstimator(final CommandLine cmdLine) {
        //No memogen arg values are passed to the estimator
        return null;
    }

    /**
     * Forwards the fdmem and fdout debug switches to the estimator only when the cell family
     * registry enables debug for this vendor and tech; otherwise it logs a warning and drops them.
     */
    private List<String> getMemogenSwitchesForEstimator(final CommandLine cmdLine) {
        final List<String> switches = Utils.newLinkedList();
        String v = "";
        String t = "";

        // Vendor and tech come from the command line in INTERNAL or unencrypted mode. Otherwise
        // the vendor is fixed by the mode, and the tech is read from the line only when the mode
        // offers more than one; if it offers exactly one, that tech is used.
        if (getMode() == Mode.INTERNAL || isUnEncMode) { //Case: UnEnc/Internal mode (vendor, tech present as cmdline args)
            v = cmdLine.getOptionValue(EstimatorCmdLineArgsProcessor.Arg.VENDOR.arg);
            t = cmdLine.getOptionValue(EstimatorCmdLineArgsProcessor.Arg.TECH.arg);
        } else { //Case: Enc mode (vendor, tech present on the mode itself)
            v = getMode().getVendor();
            t = (getMode().getTechs().size() > 1) ?
                    cmdLine.getOptionValue(EstimatorCmdLineArgsProcessor.Arg.TECH.arg) :
                    getMode().getTechs().get(0);
        }

        if (hasOption(cmdLine, IpgenArgProcessor.Arg.FLOPDBGMEM)) {
            if (CellFamilyRegistry.isDbgEnabled(v, t))
                switches.add(IpgenArgProcessor.Arg.FLOPDBGMEM.arg);
            else
                L.warn("fdmem not enabled for " + v + " " + t + ", ignoring");
        }

        if (hasOption(cmdLine, IpgenArgProcessor.Arg.FLOPDBGOUT)) {
            if (CellFamilyRegistry.isDbgEnabled(v, t))
                switches.add(IpgenArgProcessor.Arg.FLOPDBGOUT.arg);
            else
                L.warn("fdout not enabled for " + v + " " + t + ", ignoring");
        }
        return switches;
    }

    private void processMemogenArgs() {
    }

    private void displayVersion() {
        System.out.println(Version.getVersionString());
    }

    private final String[] args;

    private final Mode argsMode;
    private final boolean isUnEncMode;

    /**
     * True only after help or version; the runner then returns at once without running either
     * tool.
     */
    private final boolean workDone;
    private final List<ArgUtils.IArg> estimatorArgsSpec, ipgenArgsSpec, memogenArgsSpec;

    private final String[] estimatorArgs;
    private final String[] ipgenArgs;

    private final IpgenArgProcessor ipgenArgProcessor;
    private final EstimatorCmdLineArgsProcessor estimatorArgsProcessor;
    private final boolean estimatorRunNeeded, ipgenRunNeeded;

    //filter
    private String[] extractExternalArgs(List<ArgUtils.IArg> argsSpec, CommandLine line) {
        // Rebuilds an argv for one tool. Each option of its spec that is present on the line
        // becomes "-arg", followed by its value unless it is a switch; for example, a value arg y
        // given 5 yields ["-y", "5"]. The order follows the spec, not the original line.
        List<String> args = Utils.newArrList();
        for (ArgUtils.IArg arg : argsSpec) {
            if (hasOption(line, arg)) {
                args.add("-" + arg.getArg());
                if (!arg.isSwitch())
                    args.add(getOptionValue(line, arg));
            }
        }
        return args.toArray(new String[0]);
    }

    public boolean isWorkDone() {
        return workDone;
    }

    public String[] getEstimatorArgs() {
        return estimatorArgs;
    }

    public String[] getIpgenArgs() {
        return ipgenArgs;
    }

    public IpgenArgProcessor getIpgenArgProcessor() {
        return ipgenArgProcessor;
    }

    public EstimatorCmdLineArgsProcessor getEstimatorArgsProcessor() {
        return estimatorArgsProcessor;
    }

    public boolean isEstimatorRunNeeded() {
        return estimatorRunNeeded;
    }

    public boolean isIpgenRunNeeded() {
        return ipgenRunNeeded;
    }
}

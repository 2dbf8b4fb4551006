/*
 * Reads a classpath listing that maps each port capability to its algorithm names, then either
 * exposes it as maps and sets or writes a filtered copy back out. Each public reader calls
 * getAlgoListing afresh, so every call re-reads the resource and builds new maps. The writer path
 * starts at main, which builds an AlgoFilter from command-line options. It passes through
 * formExposedAlgoList, which drops filtered algorithms and rebuilds the per-capability wrapper
 * entries, and ends in a file whose lines are ordered by orderedPCList.
 */
package com.lorravik.estimator.algo;

import com.google.common.base.Throwables;
import com.google.common.collect.HashMultimap;
import com.lorravik.common.util.Utils;
import com.lorravik.estimator.common.AlgorithmIP;
import com.lorravik.estimator.common.PathUtils;
import com.lorravik.estimator.common.PortCapability;

import java.beans.ConstructorProperties;
import java.io.BufferedReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AlgoListing {

    private static final String DEFAULT_ALGO_LISTING_DIR = "src";
    private static final String ALGO_LISTING_FILE = "com/lorravik/estimator/algo/algos.list";

    private static final String OUT_DIR_OPT = "out-dir";
    private static final String PORTS_OPT = "ports";
    private static final String ALGOS_OPT = "algos";
    private static final String ALGOS_REGEX_OPT = "algos-regex";

    public static void main(String[] args) throws Exception {
        System.out.println("args: " + Arrays.toString(args));
        String outDir = DEFAULT_ALGO_LISTING_DIR;
        Set<String> allowedPorts = null;
        Set<String> allowedAlgos = null;
        Pattern algoRegex = null;

        // Comma-separated option values are split without trimming, so spaces around names become
        // part of the names; an option left out keeps its criterion null, which AlgoFilter treats
        // as matching everything.
        Map<String, String> opts = Utils.poorMansArgsParser(args, OUT_DIR_OPT, PORTS_OPT, ALGOS_OPT, ALGOS_REGEX_OPT);
        if (opts.containsKey(OUT_DIR_OPT)) outDir = opts.get(OUT_DIR_OPT);
        if (opts.containsKey(PORTS_OPT)) allowedPorts = Utils.hashSet(opts.get(PORTS_OPT).split(","));
        if (opts.containsKey(ALGOS_OPT)) allowedAlgos = Utils.hashSet(opts.get(ALGOS_OPT).split(","));
        if (opts.containsKey(ALGOS_REGEX_OPT)) algoRegex = Pattern.compile(opts.get(ALGOS_REGEX_OPT));

        AlgoFilter algoFilter = new AlgoFilter(allowedPorts, allowedAlgos, algoRegex);
        LinkedHashMap<String, List<String>> algoList = AlgoListing.getAlgoListing();
        writeAlgoListing(algoList, algoFilter, outDir);
    }

    public static void writeAlgoListing(LinkedHashMap<String, List<String>> algoListing) throws Exception {
        writeAlgoListing(algoListing, AlgoFilter.NO_FILTER, DEFAULT_ALGO_LISTING_DIR);
    }

    private static Collection<String> orderedPCList(Collection<String> pcs) {
        List<String> pcList = new ArrayList<>(pcs);
        // Shorter capability names come first and ties sort lexicographically; e.g. X, AB, AA
        // comes out as X, AA, AB.
        Collections.sort(pcList, new Comparator<String>() {
            @Override
            public int compare(String left, String right) {
                int c = left.length() - right.length();
                return c == 0 ? left.compareTo(right) : c;
            }
        });
        return pcList;
    }

    public static void writeAlgoListing(LinkedHashMap<String, List<String>> algoListing, AlgoFilter algoFilter, String outDir) throws Exception {
        algoListing = formExposedAlgoList(algoListing, algoFilter);
        // The file is written under outDir at the same relative path that getAlgoListing loads as
        // a classpath resource.
        FileWriter fw = new FileWriter(PathUtils.getRelativeEstimatorInTree(outDir + "/" + ALGO_LISTING_FILE));
        try {
            StringBuilder sb = new StringBuilder();
            for (String pc : orderedPCList(algoListing.keySet())) {
                // Each line pads the capability to ten characters before the colon, a layout
                // getAlgoListing's pattern accepts because it allows whitespace on both sides of
                // the colon.
                sb.append(String.format("%-10s : %s\n", pc, Utils.join(",", algoListing.get(pc))));
            }
            fw.write(sb.toString());
        } finally {
            fw.close();
        }
    }

    private static List<String> filterBaseAlgos(List<String> algos) {
        return Utils.filter(new Utils.fn1<Boolean, String>() {
            @Override
            public Boolean invoke(String algo) {
                return AlgoBase.getAlgoProps(algo).isBase();
            }
        }, algos);
    }

    private static List<String> filterMemoirAlgos(List<String> algos) {
        return Utils.filter(new Utils.fn1<Boolean, String>() {
            @Override
            public Boolean invoke(String algo) {
                return AlgoBase.getAlgoProps(algo).isMemoir();
            }
        }, algos);
    }

    private static LinkedHashMap<String, List<String>> formExposedAlgoList(LinkedHashMap<String, List<String>> algoList, AlgoFilter algoFilter) {
        // This is an identity check: only the shared NO_FILTER instance skips filtering and gets
        // the input map itself back, while an equivalent new AlgoFilter with all nulls still
        // rebuilds every list.
        if (algoFilter == AlgoFilter.NO_FILTER) return algoList;

        LinkedHashMap<String, List<String>> exp = new LinkedHashMap<>();
        for (String pc : algoList.keySet()) {
            String baseWrapperAlgo = pc + "_BASE";
            String memoirWrapperAlgo = pc + "_MEMOIR";
            String pcWrapperAlgo = pc;
            List<String> allAlgos = algoList.get(pc);
            // The filter also sees the wrapper entries, but they are removed below whether or not
            // they passed.
            List<String> expAlgos = algoFilter.filterAlgos(allAlgos);
            expAlgos.remove(baseWrapperAlgo); // We'll add them back in based on what didn't get filtered away.
            expAlgos.remove(memoirWrapperAlgo);
            expAlgos.remove(pcWrapperAlgo);

            if (expAlgos.size() == 0) continue; // No algos left: skip this port capability entirely.
            // Wrappers are removed before this point, so getAlgoProps is only asked about the
            // remaining non-wrapper names.
            List<String> baseAlgos = filterBaseAlgos(expAlgos);
            List<String> memoirAlgos = filterMemoirAlgos(expAlgos);

            // Wrappers go back at the end in the order BASE, MEMOIR, capability; e.g. for
            // capability X whose survivors are all base algorithms, the list ends X_BASE, X.
            if (baseAlgos.size() > 0) expAlgos.add(baseWrapperAlgo);
            if (memoirAlgos.size() > 0) expAlgos.add(memoirWrapperAlgo);
            expAlgos.add(pcWrapperAlgo); //Add in at least the class for the port capability.
            exp.put(pc, expAlgos);
        }
        return exp;
    }

    private static LinkedHashMap<String, List<String>> getAlgoListing() {
        LinkedHashMap<String, List<String>> algoList = Utils.newLinkedHashMap();
        BufferedReader br = new BufferedReader(new InputStreamReader(AlgoSrcGen.class.getResourceAsStream("/" + ALGO_LISTING_FILE)));
        try {
            // With lazy groups and whole-line matching, the capability is the text before the
            // first colon, minus any spaces just before it, and the rest is the comma list; lines
            // without a colon are skipped.
            Pattern p = Pattern.compile("(.+?)\\s*:\\s*(.+?)\\s*");
            String line;
            while ((line = br.readLine()) != null) {
                Matcher m = p.matcher(line);
                if (m.matches()) {
                    String pc = m.group(1);
                    // A capability listed on several lines accumulates the names from all of them
                    // in file order, duplicates included.
                    if (!algoList.containsKey(pc)) algoList.put(pc, new ArrayList<String>());
                    String[] algos = m.group(2).split(",");
                    for (int i = 0; i < algos.length; i++) algoList.get(pc).add(algos[i].trim());
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            try {
                br.close();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return algoList;
    }

    /**
     * Map from Port capability to the list of algorithms available to be used
     */
    public static Map<PortCapability, List<AlgorithmIP>> getAlgoList() {
        // Keys are ordered by PortCapability.printingComparator, so keys the comparator ranks
        // equal collapse into one entry, and the later list replaces the earlier one.
        TreeMap<PortCapability, List<AlgorithmIP>> m = Utils.newTreeMap(PortCapability.printingComparator);
        for (Map.Entry<String, List<String>> e : getAlgoListing().entrySet()) {
            m.put(PortCapability.portCap(e.getKey()), Utils.map(new Utils.fn1<AlgorithmIP, String>() {
                @Override
                public AlgorithmIP invoke(String algoName) {
                    return new AlgorithmIP(algoName);
                }
            }, e.getValue()));
        }
        return m;
    }

    public static Map<String, List<String>> getAlgoListAsStringMap() {
        return convertAlgoListToStringMap(getAlgoList());
    }

    public static Map<PortCapability, List<AlgorithmIP>> getAlgoListForExternal() {
        Map<PortCapability, List<AlgorithmIP>> m = getAlgoList();
        // Removal goes through the iterator because removing from the map directly while looping
        // over its entry set would break the iteration.
        Iterator<Map.Entry<PortCapability, List<AlgorithmIP>>> it = m.entrySet().iterator();
        while(it.hasNext()) {
            Map.Entry<PortCapability, List<AlgorithmIP>> e = it.next();
            if (e.getKey().pseudo()) it.remove();
        }
        return m;
    }

    public static Map<String, List<String>> getAlgoListForExternalAsStringMap() {
        return convertAlgoListToStringMap(getAlgoListForExternal());
    }

    private static Map<String, List<String>> convertAlgoListToStringMap(Map<PortCapability, List<AlgorithmIP>> m) {
        // A LinkedHashMap keeps the source map's key order, so the string form stays in printing
        // order.
        Map<String, List<String>> m1 = Utils.newLinkedHashMap();
        for (Map.Entry<PortCapability, List<AlgorithmIP>> e : m.entrySet()) {
            m1.put(e.getKey().summary(), Utils.summaries(e.getValue()));
        }
        return m1;
    }

    public static Set<String> getAllAlgos() {
        // Folds every capability's list into one insertion-ordered set, so an algorithm listed
        // under several capabilities appears once, at its first position.
        return Utils.reduce(new Utils.fn2<LinkedHashSet<String>, LinkedHashSet<String>, Map.Entry<String, List<String>>>() {
            @Override
            public LinkedHashSet<String> invoke(LinkedHashSet<String> algoSet, Map.Entry<String, List<String>> entry) {
                algoSet.addAll(entry.getValue());
                return algoSet;
            }
        }, new LinkedHashSet<String>(), getAlgoListAsStringMap().entrySet());
    }

    public static Set<String> getMatchingAlgos(final Pattern p) {
        return Utils.newLinkedHashSet(Utils.filter(new Utils.fn1<Boolean, String>() {
            @Override
            public Boolean invoke(String algo) {
                // matches requires the whole name to fit the pattern, so a name is not selected
                // when the pattern only fits part of it.
                return p.matcher(algo).matches();
            }
        }, getAllAlgos()));
    }

    public static HashMultimap<String, String> getAllAlgoDeps() {
        try {
            HashMultimap<String, String> ret = HashMultimap.create();
            String pkgName = AlgoBase.class.getPackage().getName();
            for (String algo : getAllAlgos()) {
                // Each algorithm is looked up as class A_MM_ followed by its name in AlgoBase's
                // package, and the result is keyed by that class name rather than the bare
                // algorithm name.
                String algoClassName = "A_MM_" + algo;
                @SuppressWarnings("unchecked") Class<? extends AlgoBase<?>> clazz = (Class<? extends AlgoBase<?>>) Class.forName(pkgName + "." + algoClassName);
                //noinspection unchecked
                List<String> deps = (List<String>) clazz.getMethod("allDepAlgos").invoke(clazz);
                // HashMultimap stores each dependency once per class, so repeats within a list are
                // dropped.
                ret.putAll(algoClassName, deps);
            }
            return ret;
        } catch (Throwable t) {
            // Any failure, including a missing class or method, is rethrown unchecked: runtime
            // exceptions and errors as they are, and checked exceptions wrapped in a
            // RuntimeException.
            throw Throwables.propagate(t);
        }
    }

    /**
     * Combines up to three optional criteria on algorithm names: a port-capability set checked
     * against AlgoBase.extractPC, an exact-name set, and a regex that must match the whole name. A
     * name passes only when it meets every non-null criterion, and a null criterion admits every
     * name.
     */
    public static class AlgoFilter {
        public static final AlgoFilter NO_FILTER = new AlgoFilter(null, null, null);
        private final Set<String> allowedPorts;
        private final Set<String> allowedAlgos;
        private final Pattern algoRegex;

        public boolean allowed(String algoName) {
            return (allowedPorts == null || allowedPorts.contains(AlgoBase.extractPC(algoName))) &&
                    (allowedAlgos == null || allowedAlgos.contains(algoName)) &&
                    (algoRegex == null || algoRegex.matcher(algoName).matches());
        }

        public List<String> filterAlgos(List<String> algos) {
            return Utils.filter(new Utils.fn1<Boolean, String>() {
                @Override
                public Boolean invoke(String algo) {
                    return AlgoFilter.this.allowed(algo);
                }
            }, algos);
        }

        @ConstructorProperties({"allowedPorts", "allowedAlgos", "algoRegex"})
        public AlgoFilter(Set<String> allowedPorts, Set<String> allowedAlgos, Pattern algoRegex) {
            this.allowedPorts = allowedPorts;
            this.allowedAlgos = allowedAlgos;
            this.algoRegex = algoRegex;
        }
    }
}

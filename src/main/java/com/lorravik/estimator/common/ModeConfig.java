/*
 * Reads a per-mode JSON resource and answers four questions: whether an algorithm name is enabled
 * for estimators, whether it is enabled for RTL, which AlgoConfig applies and which
 * SuperPackedGridParams applies. Jackson parses each mode's file into UnNormalized, and the
 * constructor turns its string keys into regex Patterns. Three Guava caches sit in front. One
 * holds the parsed config per mode, and the other two hold the first matching entry per lookup
 * key. Optional stands for "nothing found", because these caches cannot store null.
 */
package com.lorravik.estimator.common;

import com.google.common.base.Optional;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.lorravik.common.build.Mode;
import com.lorravik.common.util.Utils;
import com.lorravik.estimator.algo.common.AlgoConfig;
import com.lorravik.estimator.algo.common.SuperPackedGridParams;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.Value;

import org.codehaus.jackson.map.ObjectMapper;

@ToString
public class ModeConfig {
    /**
     * Outer pattern is matched against the algorithm name, inner pattern against rdepth as a
     * decimal string. Null when the file had no estimatorConfigs.
     */
    private final Map<Pattern, Map<Pattern, AlgoConfig>> algoConfigs;
    /**
     * Outer pattern is matched against "vendor_tech", inner pattern against the port capability's
     * summary. Null when the file had none.
     */
    private final Map<Pattern, Map<Pattern, SuperPackedGridParams>> superPackedGridParams;
    private final List<Pattern> rtlEnabled;
    private final List<Pattern> estEnabled;

    /**
     * Loads a mode at most once; later calls reuse the cached result, including an absent one.
     */
    private static final Cache<Mode, Optional<ModeConfig>> modeConfigMap =
            CacheBuilder.newBuilder().build(new CacheLoader<Mode, Optional<ModeConfig>>() {
                @Override
                public Optional<ModeConfig> load(Mode mode) throws Exception {
                    final ObjectMapper mapper = new ObjectMapper();
                    final URL modeConfigFile = modeConfigFile(mode);
                    // A mode without a resource file caches absent. The enable checks and config
                    // lookups then fall back to their no-config answers.
                    if (modeConfigFile == null) return Optional.absent();
                    final UnNormalized un = mapper.readValue(modeConfigFile, UnNormalized.class);
                    final ModeConfig ret = un == null ? null : new ModeConfig(un);
                    return Optional.of(ret);
                }
            });

    /**
     * Keys are converted in the order the parsed maps iterate them. That order decides which
     * pattern wins when several would match.
     */
    private ModeConfig(UnNormalized un) {
        if (null != un.estimatorConfigs) {
            algoConfigs = Utils.newLinkedHashMap();
            for (String algoRegex : un.estimatorConfigs.keySet()) {
                Map<Pattern, AlgoConfig> configs = Utils.newLinkedHashMap();
                algoConfigs.put(toPattern(algoRegex), configs);
                for (String rdepthRegex : un.estimatorConfigs.get(algoRegex).keySet()) {
                    final AlgoConfig config = new AlgoConfig(un.estimatorConfigs.get(algoRegex).get(rdepthRegex));
                    configs.put(toPattern(rdepthRegex), config);
                }
            }
        } else {
            algoConfigs = null;
        }

        if (null != un.superPackedGridParams) {
            superPackedGridParams = Utils.newLinkedHashMap();
            for (String vtRegex : un.superPackedGridParams.keySet()) {
                Map<Pattern, SuperPackedGridParams> gridParmsMap = Utils.newLinkedHashMap();
                superPackedGridParams.put(toPattern(vtRegex), gridParmsMap);
                for (String pcRegex : un.superPackedGridParams.get(vtRegex).keySet()) {
                    final SuperPackedGridParams gridParms =
                            new SuperPackedGridParams(un.superPackedGridParams.get(vtRegex).get(pcRegex));
                    gridParmsMap.put(toPattern(pcRegex), gridParms);
                }
            }
        } else {
            superPackedGridParams = null;
        }

        if (un.estEnabled == null) {
            // not enabled for anything, run estimators for all algo by default
            estEnabled = Utils.arrList(Pattern.compile(".*"));
        } else {
            estEnabled = Utils.newArrList(un.estEnabled.size());
            for (String algRegex : un.estEnabled) {
                estEnabled.add(toPattern(algRegex));
            }
        }

        if (un.rtlEnabled == null) {
            // not enabled for anything
            rtlEnabled = new ArrayList<Pattern>();
        } else {
            rtlEnabled = Utils.newArrList(un.rtlEnabled.size());
            for (String algRegex : un.rtlEnabled) {
                rtlEnabled.add(toPattern(algRegex));
            }
        }
    }

    /**
     * Looks up "/algo_configs/<mode name>.jsn" on the classpath and gives null when no such
     * resource exists.
     */
    public static URL modeConfigFile(Mode mode) {
        return ModeConfig.class.getResource("/algo_configs/" + mode.getName() + ".jsn");
    }

    /**
     * Same naming scheme as modeConfigFile, under "/opt_configs/".
     */
    public static URL optConfigFile(Mode mode) {
        return ModeConfig.class.getResource("/opt_configs/" + mode.getName() + ".jsn");
    }

    /**
     * Only '*' is rewritten, to ".*", so "1RW_*" becomes "1RW_.*" and matches "1RW_A26". Every
     * other regex character keeps its meaning. Callers use matches(), so a pattern must cover the
     * whole string.
     */
    private static Pattern toPattern(String configRegex) {
        return Pattern.compile(configRegex.replaceAll("\\*", ".*"));
    }

    /**
     * getUnchecked wraps any loader failure, such as malformed JSON, in an unchecked exception. An
     * absent entry comes back as null.
     */
    private static ModeConfig getModeConfig(Mode mode) {
        return modeConfigMap.getUnchecked(mode).orNull();
    }

    /**
     * Returns false if the mode has no config.
     */
    public static boolean isAlgoRTLEnabled(Mode mode, String algo) {
        final ModeConfig modeConfig = getModeConfig(mode);
        if (modeConfig == null) return false;
        // Returns true as soon as any listed pattern matches the algorithm name.
        for (Pattern p : modeConfig.rtlEnabled) {
            if (p.matcher(algo).matches()) return true;
        }
        return false;
    }

    /**
     * Returns true if the mode has no config, as for a config without an estEnabled list.
     */
    public static boolean isAlgoEstimatorEnabled(Mode mode, String algo) {
        final ModeConfig modeConfig = getModeConfig(mode);
        if (modeConfig == null) return true;
        for (Pattern p : modeConfig.estEnabled) {
            if (p.matcher(algo).matches()) return true;
        }
        return false;
    }

    @Value
    private static class ACKey {
        public Mode mode;
        public String algo;
        public int rdepth;
    }

    /**
     * Caches the result of a linear scan per key, including misses, so repeated lookups skip the
     * pattern matching.
     */
    private static final Cache<ACKey, Optional<AlgoConfig>> algoConfigMap =
            CacheBuilder.newBuilder().build(new CacheLoader<ACKey, Optional<AlgoConfig>>() {
                @Override
                public Optional<AlgoConfig> load(ACKey key) throws Exception {
                    final ModeConfig modeConfig = getModeConfig(key.mode);
                    if (modeConfig == null) return Optional.absent();
                    final Map<Pattern, Map<Pattern, AlgoConfig>> estimatorConfigs = modeConfig.algoConfigs;
                    if (estimatorConfigs == null) return Optional.absent();
                    for (Pattern algoRegex : estimatorConfigs.keySet()) {
                        if (algoRegex.matcher(key.algo).matches()) {
                            for (Pattern rdepthRegex : estimatorConfigs.get(algoRegex).keySet()) {
                                // rdepth is matched as text. For example, 0 becomes "0", which a
                                // configured "*" (compiled to ".*") matches.
                                if (rdepthRegex.matcher(String.valueOf(key.rdepth)).matches()) {
                                    // The first algorithm pattern that also has a matching rdepth
                                    // pattern wins. If an algorithm pattern matches but none of
                                    // its rdepths do, the scan moves on to the next algorithm
                                    // pattern.
                                    return Optional.of(estimatorConfigs.get(algoRegex).get(rdepthRegex));
                                }
                            }
                        }
                    }
                    return Optional.absent();
                }
            });

    public static AlgoConfig getAlgoConfig(Mode mode, String algo, int rdepth) {
        return algoConfigMap.getUnchecked(new ACKey(mode, algo, rdepth)).orNull();
    }

    /**
     * The port capability takes part in key equality alongside mode, vendor and tech.
     */
    @Value
    private static class SPGPKey {
        public Mode mode;
        public String vendor;
        public String tech;
        public PortCapability pc;
    }

    private static final Cache<SPGPKey, Optional<SuperPackedGridParams>> spgpMap =
            CacheBuilder.newBuilder().build(new CacheLoader<SPGPKey, Optional<SuperPackedGridParams>>() {
                @Override
                public Optional<SuperPackedGridParams> load(SPGPKey key) throws Exception {
                    final ModeConfig modeConfig = getModeConfig(key.mode);
                    if (modeConfig == null) return Optional.absent();
                    final Map<Pattern, Map<Pattern, SuperPackedGridParams>> spgpMap =
                            modeConfig.superPackedGridParams;
                    if (spgpMap == null) return Optional.absent();
                    for (Pattern vtRegex : spgpMap.keySet()) {
                        // Vendor and tech are joined with an underscore. The main method's "all"
                        // and "all" give "all_all".
                        if (vtRegex.matcher(key.vendor + "_" + key.tech).matches()) {
                            for (Pattern pcRegex : spgpMap.get(vtRegex).keySet()) {
                                if (pcRegex.matcher(key.pc.summary()).matches()) {
                                    return Optional.of(spgpMap.get(vtRegex).get(pcRegex));
                                }
                            }
                        }
                    }
                    return Optional.absent();
                }
            });

    public static SuperPackedGridParams getSuperPackedGridParams(Mode mode, String vendor, String tech,
                                                                 PortCapability portCap) {
        return spgpMap.getUnchecked(new SPGPKey(mode, vendor, tech, portCap)).orNull();
    }

    /**
     * Binding target for Jackson. Public fields and a no-argument constructor let ObjectMapper
     * fill properties by name. Keys missing from the JSON stay null, and the ModeConfig
     * constructor treats null as "use the default".
     */
    @EqualsAndHashCode
    private static class UnNormalized {
        public Map<String, Map<String, AlgoConfig.UnNormalized>> estimatorConfigs;
        public Set<String> rtlEnabled;
        public Set<String> estEnabled;
        public Map<String, Map<String, SuperPackedGridParams.UnNormalized>> superPackedGridParams;

        public UnNormalized() {}
    }

    /**
     * Prints the AlgoConfig chosen under Mode.IBM32 at rdepth 0 for each listed algorithm name. It
     * then prints the Mode.INTERNAL super-packed grid parameters for 1R1W with vendor and tech
     * both "all".
     */
    public static void main(String[] args) throws Throwable {
        String algoList[] = new String[]{
                "1RW_A26",
                "1RW_A27",
                "1RW_B1",
                "2RW_A50",
                "2RW_A51",
                "2RW_A52",
                "2RW_B40",
                "1R1W_A60",
                "1R1W_A61",
                "1R1W_A21",
                "1R1W_A22",
                "1R1W_A23",
                "1R1W_A24",
                "1R1W_B10",
                "1R2W_A65",
                "1R2W_A7",
                "1R2W_B90",
                "1R3W_A66",
                "1R4W_A67",
                "2R1W_A70",
                "2R1W_A71",
                "2R1W_A72",
                "2R1W_A73",
                "2R1W_A74",
                "2R1W_B80",
                "2R2W_A75",
                "2R2W_A76",
                "2R2W_A77",
                "2R2W_A78",
                "2R2W_A5",
                "2R2W_B50",
                "2R3W_A79",
                "2R4W_A81",
                "3R1W_A90",
                "3R1W_B100",
                "2Ror1W_A20",
                "2Ror1W_B20",
                "2Ror1W_B21",
                "3Ror1W_A93",
                "3Ror1W_B60",
                "4Ror1W_A95",
                "4Ror1W_A94",
                "4Ror1W_B70",
                "4R1W_A96",
                "4R1W_B110",
                "4R4W_A97",
                "1R1RW_A100",
                "1R1RW_B35",
                "1RW1W_A105",
                "1RW1W_A106",
                "1RW1W_A6",
                "1RW1W_B30",
                "1R2W_A63",
                "1R2W_A64",
                "2R1W_A82",
                "2R2W_A53",
                "2R2W_A83",
                "3R1W_A84",
        };
        for (String algo : algoList) {
            // String concatenation prints "null" for a name that matches no configured entry.
            System.out.println(algo + "  \t" + getAlgoConfig(Mode.IBM32, algo, 0));
        }
        System.out.println(getSuperPackedGridParams(Mode.INTERNAL, "all", "all", PortCapability.PC_1R1W));
    }
}

/*
 * Holds 26 settings of one configuration (strings, boxed flags, one Double, arrays and maps of
 * Integer arrays) in final fields. The only constructor fills them from the public-field
 * UnNormalized form. Getters hand back the stored values, and toString prints every field,
 * expanding the array-valued ones.
 */
package com.lorravik.common.configs;

import java.util.Arrays;
import java.util.Map;

public class ConfigProps {

    private final String compilerName;
    private final String timingDB;
    private final String powerDB;
    /**
     * The four maps share one shape, each key mapping to an Integer array, and both map and arrays
     * are held by reference, not copied.
     */
    private final Map<String, Integer[]> nOfW;
    private final Map<String, Integer[]> bitsInW;
    private final Map<String, Integer[]> rows;
    private final Map<String, Integer[]> cols;

    /**
     * The array fields are final only as references, so anyone holding the same array can still
     * change its elements.
     */
    private final String rtc[];
    private final String wtc[];
    private final Integer[] cMux;
    private final Boolean[] writeDataMask;
    private final Boolean[] tristateOutput;
    private final Boolean[] dualPowerSupply;
    /**
     * Single flags are boxed Booleans, so an unset value stays null, and unboxing a null one in a
     * condition throws NullPointerException.
     */
    private final Boolean microBanking;
    private final Boolean integratedTest;
    private final Boolean redundancy;
    private final Boolean powerGating;
    private final Boolean physicalDesignPresent;
    private final String libPath;
    private final String wrapVt;
    private final String periphVt;
    private final String portCapability;
    private final Double unitGateArea;
    private final String memFamily;
    private final String memFamilyDescription;
    private final String comments;

    /**
     * Copies every field by plain assignment, so arrays and maps stay shared with the UnNormalized
     * object and later changes made through it show up here. Fields left unset in the source
     * arrive as null.
     */
    public ConfigProps(final UnNormalized un) {
        this.compilerName = un.compilerName;
        this.powerDB = un.powerDB;
        this.timingDB = un.timingDB;
        this.nOfW = un.nOfW;
        this.bitsInW = un.bitsInW;
        this.rows = un.rows;
        this.cols = un.cols;
        this.rtc = un.rtc;
        this.wtc = un.wtc;
        this.cMux = un.cMux;
        this.microBanking = un.microBanking;
        this.writeDataMask = un.writeDataMask;
        this.tristateOutput = un.tristateOutput;
        this.dualPowerSupply = un.dualPowerSupply;
        this.integratedTest = un.integratedTest;
        this.redundancy = un.redundancy;
        this.powerGating = un.powerGating;
        this.physicalDesignPresent = un.physicalDesignPresent;
        this.libPath = un.libPath;
        this.wrapVt = un.wrapVt;
        this.periphVt = un.periphVt;
        this.portCapability = un.portCapability;
        this.unitGateArea = un.unitGateArea;
        this.memFamily = un.memFamily;
        this.memFamilyDescription = un.memFamilyDescription;
        this.comments = un.comments;
    }

    public String getCompilerName() {
        return compilerName;
    }

    public String getTimingDB() {
        return timingDB;
    }

    public String getPowerDB() {
        return powerDB;
    }

    /**
     * Returns the stored map itself, so a caller that modifies it changes this object's state.
     */
    public Map<String, Integer[]> getNOfW() {
        return nOfW;
    }

    public Map<String, Integer[]> getBitsInW() {
        return bitsInW;
    }

    public Map<String, Integer[]> getRows() {
        return rows;
    }

    public Map<String, Integer[]> getCols() {
        return cols;
    }

    public String[] getRtc() {
        return rtc;
    }

    public String[] getWtc() {
        return wtc;
    }

    public Integer[] getCMux() {
        return cMux;
    }

    public Boolean[] getWriteDataMask() {
        return writeDataMask;
    }

    public Boolean[] getTristateOutput() {
        return tristateOutput;
    }

    public Boolean[] getDualPowerSupply() {
        return dualPowerSupply;
    }

    public Boolean getMicroBanking() {
        return microBanking;
    }

    public Boolean getIntegratedTest() {
        return integratedTest;
    }

    public Boolean getRedundancy() {
        return redundancy;
    }

    public Boolean getPowerGating() {
        return powerGating;
    }

    public Boolean getPhysicalDesignPresent() {
        return physicalDesignPresent;
    }

    public String getLibPath() {
        return libPath;
    }

    public String getWrapVt() {
        return wrapVt;
    }

    public String getPeriphVt() {
        return periphVt;
    }

    public String getPortCapability() {
        return portCapability;
    }

    public Double getUnitGateArea() {
        return unitGateArea;
    }

    public String getMemFamily() {
        return memFamily;
    }

    public String getMemFamilyDescription() {
        return memFamilyDescription;
    }

    public String getComments() {
        return comments;
    }

    @Override
    public String toString() {
        // Arrays go through Arrays.deepToString so that their elements print instead of an
        // identity string. The maps print through their own toString, where the Integer array
        // values appear in Java's default array form.
        return "ConfigProps(compilerName=" + this.getCompilerName() + ", timingDB=" + this.getTimingDB() + ", powerDB=" + this.getPowerDB() + ", nOfW=" + this.getNOfW() + ", bitsInW=" + this.getBitsInW() + ", rows=" + this.getRows() + ", cols=" + this.getCols() + ", rtc=" + Arrays.deepToString(this.getRtc()) + ", wtc=" + Arrays.deepToString(this.getWtc()) + ", cMux=" + Arrays.deepToString(this.getCMux()) + ", writeDataMask=" + Arrays.deepToString(this.getWriteDataMask()) + ", tristateOutput=" + Arrays.deepToString(this.getTristateOutput()) + ", dualPowerSupply=" + Arrays.deepToString(this.getDualPowerSupply()) + ", microBanking=" + this.getMicroBanking() + ", integratedTest=" + this.getIntegratedTest() + ", redundancy=" + this.getRedundancy() + ", powerGating=" + this.getPowerGating() + ", physicalDesignPresent=" + this.getPhysicalDesignPresent() + ", libPath=" + this.getLibPath() + ", wrapVt=" + this.getWrapVt() + ", periphVt=" + this.getPeriphVt() + ", portCapability=" + this.getPortCapability() + ", unitGateArea=" + this.getUnitGateArea() + ", memFamily=" + this.getMemFamily() + ", memFamilyDescription=" + this.getMemFamilyDescription() + ", comments=" + this.getComments() + ")";
    }

    /**
     * Mutable counterpart with public fields of the same names and types as ConfigProps, all
     * starting as null. Its fields can be set one by one before it is passed to the ConfigProps
     * constructor, which reads every field.
     */
    public static class UnNormalized {

        public String compilerName;
        public String timingDB;
        public String powerDB;
        public Map<String, Integer[]> nOfW;
        public Map<String, Integer[]> bitsInW;
        public Map<String, Integer[]> rows;
        public Map<String, Integer[]> cols;
        public String[] rtc;
        public String[] wtc;
        public Integer[] cMux;
        public Boolean[] writeDataMask;
        public Boolean[] tristateOutput;
        public Boolean[] dualPowerSupply;
        public Boolean microBanking;
        public Boolean integratedTest;
        public Boolean redundancy;
        public Boolean powerGating;
        public Boolean physicalDesignPresent;
        public String libPath;
        public String wrapVt;
        public String periphVt;
        public String portCapability;
        public Double unitGateArea;
        public String memFamily;
        public String memFamilyDescription;
        public String comments;
    }
}

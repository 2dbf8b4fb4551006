/*
 * Holds constant names used when reading library sheets: lookup keys and sheet names, sets of
 * accepted and required property keys for each section, and an enum. The enum pairs each cell,
 * library, standard-cell and technology property name with a required flag and an optional default
 * kept as text. The key sets and the enum are written out separately, and none of them is derived
 * from another.
 */
package com.lorravik.estimator.common;

import com.lorravik.common.util.Utils;

import java.util.Set;

public class LibraryFileProperties {
    // Sheet lookup keys
    public static final String tpSheetKey = "tpSheet";
    public static final String lpSheetKey = "lpSheet";
    public static final String pmcSheetKey = "pmcSheet";
    public static final String sclSheetKey = "sclSheet";

    // Sheet names
    public static final String tpSheet = "MemoryTechnologyProperties";
    public static final String lpSheet = "LibraryProperties";
    public static final String pmcSheet = "PhysicalMemoryCores";
    public static final String sclSheet = "StdCellProperties";
    
    // Property keys, all and required
    public static final Set<String> LIBRARY_LIBPROPERTY_KEYS_ALL = Utils.<String>hashSet("library", "libraryDescription", "memoryFamily", "memoryFamilyDescription");
    public static final Set<String> LIBRARY_TECHPROPERTY_KEYS_ALL = Utils.<String>hashSet("technologyName", "customerName", "cellVt");
    public static final Set<String> LIBRARY_CELL_KEYS_ALL = Utils.<String>hashSet("area", "bistPresent", "bits", "columnMuxDecode", "depth", "dynamicPower_1R", "dynamicPower_1W", "dynamicPower_noop", "eccAtoms", "eccProtected", "latency", "library", "memoirName", "minFrequency", "name", "numConcurrentRefresh", "periphVt", "physicalDesignPresent", "portCapability", "power", "powerGated", "powerPvtProcessCorner", "powerPvtVoltage", "powerPvtTemperature", "powerPvtFrequency", "readAtoms", "readDelayCycles", "readGranularity", "redundancyPresent", "refreshPeriod", "registeredReadData", "registeredWriteData", "setupTime", "staticPower", "subCellCount", "subCellWords", "Tco", "tcycMax", "tcycMin", "temperature", "timingPvtProcessCorner", "timingPvtVoltage", "timingPvtTemperature", "timingPeripheralVT", "timingReadMargin", "timingWriteMargin", "voltage", "width", "words", "wrapperName", "wrapperTieoffName", "wrapVt", "writeAtoms", "writeGranularity");
    public static final Set<String> LIBRARY_STDCELL_KEYS_ALL = Utils.<String>hashSet("stdCellLibraryName", "technologyNode",  "unitGateArea", "pvtCorner", "node", "vtType", "gateDelay", "track");
    
    /**
     * Each _REQUIRED set is a subset of the matching _ALL set above. For example, technologyName
     * and customerName both appear in LIBRARY_TECHPROPERTY_KEYS_ALL.
     */
    public static final Set<String> LIBRARY_TECHPROPERTY_KEYS_REQUIRED = Utils.<String>hashSet("technologyName", "customerName");
    public static final Set<String> LIBRARY_LIBPROPERTY_KEYS_REQUIRED = Utils.<String>hashSet("library");
    public static final Set<String> LIBRARY_STDCELL_KEYS_REQUIRED = Utils.<String>hashSet("vtType", "unitGateArea");
    public static final Set<String> LIBRARY_CELL_KEYS_REQUIRED = Utils.<String>hashSet("portCapability", "words", "bits", "area", "library", "latency", "tcycMin", "staticPower", "dynamicPower_noop", "dynamicPower_1R", "dynamicPower_1W");

    // Enum for library property fields
    public static enum LibraryProps {
        /**
         * Arguments are propName, isRequired and defaultValue. A null default means no value is
         * supplied. Every entry marked required has a null default.
         */
        LIBRARY("library", true, null),
        PC("portCapability", true, null),
        WORDS("words", true, null),
        BITS("bits", true, null),
        LATENCY("latency", true, null),
        SETUPTIME("setupTime", true, null),
        TCO("Tco", true, null),
        AREA("area", true, null),
        MINFREQ("minFrequency", true, null),
        TCYCMIN("tcycMin", true, null),
        NAME("name", false, null),
        /**
         * Defaults are strings even for numeric or boolean fields, such as "1", "true" or "850",
         * so whoever reads them converts them to the needed type.
         */
        DECODE ("columnMuxDecode",  false, "1"),
        WIDTH("width", false, "0"),
        DEPTH("depth", false, "0"),
        WRITEGRAN("writeGranularity", false, "1"),
        READGRAN("readGranularity", false, null),
        POWERGATED("powerGated", false, "true"),
        TCYCMAX("tcycMax", false, "1000"),
        TPVTPC("timingPvtProcessCorner", false, "ss"),
        TPVTV("timingPvtVoltage", false, "850"),
        TPVTT("timingPvtTemperature", false, "125"),
        TPERIPHVT("timingPeripheralVT", false, "UVT"),
        TREADMARGIN("timingReadMargin", false, null),
        TWRITEMARGIN("timingWriteMargin", false, null),
        PPVTPC("powerPvtProcessCorner", false, "ff"),
        PPVTV("powerPvtVoltage", false, "1000"),
        PPVTT("powerPvtTemperature", false, "0"),
        PPVTF("powerPvtFrequency", false, "1"),
        SPOWER("staticPower", true, null),
        DPOWERNOOP("dynamicPower_noop", true, null),
        DPOWER1R("dynamicPower_1R", true, null),
        DPOWER1W("dynamicPower_1W", true, null),
        REGREADDATA("registeredReadData", false, "true"),
        REGWRITEDATA("registeredWriteData", false, "false"),
        BIST("bistPresent", false, "false"),
        REDUNDANCY("redundancyPresent", false, "true"),
        TEMP("temperature", false, "-40"),
        VOLT("voltage", false, "810"),
        PERIPHVT("periphVt", false, "LVT"),
        WRAPVT("wrapVt", false, "SVT"),
        SUBCELLCNT("subCellCount", false, "1"),
        PHYDESIGNPRESENT("physicalDesignPresent", false, "false"),
        ECCBITSPRESENT("eccBitsPresent", false, "false"),
        REFRESHPERIOD("refreshPeriod", false, "1"),
        NUMCONREFRESH("numConcurrentRefresh", false, "0"),
        WRAPTIENAME("wrapperTieoffName", false, null),
        MEMOIRNAME("memoirName", false, null),
        WRAPNAME("wrapperName", false, null),
        SUBCELLWORDS("subCellWords", false, null),
        WRITEATOMS("writeAtoms", false, null),
        READATOMS("readAtoms", false, null),
        ECCATOMS("eccAtoms", false, null),
        LIBDESC("libraryDescription", false, null),
        MEMFAMILY("memoryFamily", false, null),
        MEMFAMILYDESC("memoryFamilyDescription", false, null),
        
        /**
         * From here on the entries are standard-cell and technology properties, matching names in
         * LIBRARY_STDCELL_KEYS_ALL and LIBRARY_TECHPROPERTY_KEYS_ALL. cellVt belongs to the
         * technology set.
         */
        UNITAREA("unitGateArea", true, null),
        VTTYPE("vtType", true, null),
        PVTCORNER("pvtCorner", false, null),
        TRACK("track", false, null),
        TECHNODE("technologyNode", false, null),
        STDCELLLIBNAME("stdCellLibraryName", false, null),
        GATEDELAY("gateDelay", false, null),
        NODE("node", false, null),
        TECHNAME("technologyName", true, null),
        CUSTNAME("customerName", true, null),
        CELLVT("cellVt", false, null);

        public final String propName;
        /**
         * This is a boxed Boolean, so it could hold null, but every entry above passes true or
         * false.
         */
        public final Boolean isRequired;
        public final String defaultValue;

        LibraryProps(String pN, Boolean iR, String dV) {
            propName = pN;
            isRequired = iR;
            defaultValue = dV;
        }

        /**
         * Returns the property key rather than the constant's name(), so TCO.getName() is "Tco".
         */
        public String getName() {
            return propName;
        }
        
        public Boolean isRequired() {
            return isRequired;
        }
        
        public String getDefaultValue() {
            return defaultValue;
        }
    }
}

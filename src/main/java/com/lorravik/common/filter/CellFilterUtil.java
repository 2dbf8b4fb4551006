/*
 * Static factories that each build a single-leaf relational Filter for one named Cell property,
 * pairing the caller's operator and value with a fixed identifier string. That identifier is the
 * key passed to extractProperty when the filter is evaluated, and it is also what
 * AbstractClassFilter.validate checks against its list of valid properties. Because evaluation
 * calls a raw compareTo, the value type given here must be comparable with whatever the property
 * extraction returns for that identifier, or evaluation throws ClassCastException. Only the
 * port-capability factory restricts which operators may be used.
 */
package com.lorravik.common.filter;

import com.lorravik.common.filter.RelationalData.RelationalOP;
import com.lorravik.estimator.common.Area;
import com.lorravik.estimator.common.BankCount;
import com.lorravik.estimator.common.Bits;
import com.lorravik.estimator.common.Depth;
import com.lorravik.estimator.common.Frequency;
import com.lorravik.estimator.common.Latency;
import com.lorravik.estimator.common.Period;
import com.lorravik.estimator.common.PortCapability;
import com.lorravik.estimator.common.Power;
import com.lorravik.estimator.common.Temperature;
import com.lorravik.estimator.common.TransistorVt;
import com.lorravik.estimator.common.Voltage;
import com.lorravik.estimator.common.Width;
import com.lorravik.estimator.common.Words;

public class CellFilterUtil {

    /**
     * Private constructor, because the class only offers static factories.
     */
    private CellFilterUtil() {
    }

    /**
     * The value is a String, so LIKE and NOTLIKE apply here by matching the whole of the extracted
     * value's text.
     */
    public static Filter createNameFilter(final RelationalOP rop, final String rhs) {
        final String identifier = "name";
        return Filter.createRelational(identifier, rop, rhs);
    }

    /**
     * The value must not be null unless the operator is IS; otherwise evaluation throws
     * IllegalStateException. The same holds for every factory below.
     */
    public static Filter createStaticPowerFilter(final RelationalOP rop, final Power rhs) {
        final String identifier = "staticPower";
        return Filter.createRelational(identifier, rop, rhs);
    }

    public static Filter createWrapperNameFilter(final RelationalOP rop, final String rhs) {
        final String identifier = "wrapperName";
        return Filter.createRelational(identifier, rop, rhs);
    }

    public static Filter createWrapperTieoffNameFilter(final RelationalOP rop, final String rhs) {
        final String identifier = "wrapperTieoffName";
        return Filter.createRelational(identifier, rop, rhs);
    }

    public static Filter createMemoirNameFilter(final RelationalOP rop, final String rhs) {
        final String identifier = "memoirName";
        return Filter.createRelational(identifier, rop, rhs);
    }

    public static Filter createWordsFilter(final RelationalOP rop, final Words rhs) {
        final String identifier = "words";
        return Filter.createRelational(identifier, rop, rhs);
    }

    public static Filter createBitsFilter(final RelationalOP rop, final Bits rhs) {
        final String identifier = "bits";
        return Filter.createRelational(identifier, rop, rhs);
    }

    /**
     * Takes a plain Integer rather than a unit type, so the extracted property must compare as an
     * Integer.
     */
    public static Filter createColumnMuxDecodeFilter(final RelationalOP rop, final Integer rhs) {
        final String identifier = "columnMuxDecode";
        return Filter.createRelational(identifier, rop, rhs);
    }

    public static Filter createAreaFilter(final RelationalOP rop, final Area rhs) {
        final String identifier = "area";
        return Filter.createRelational(identifier, rop, rhs);
    }

    public static Filter createWidthFilter(final RelationalOP rop, final Width rhs) {
        final String identifier = "width";
        return Filter.createRelational(identifier, rop, rhs);
    }

    public static Filter createDepthFilter(final RelationalOP rop, final Depth rhs) {
        final String identifier = "depth";
        return Filter.createRelational(identifier, rop, rhs);
    }

    /**
     * Uses the identifier readDelayCycles, the same one createReadDelayCyclesFilter uses, so both
     * factories build equivalent filters for equal arguments.
     */
    public static Filter createLatencyFilter(final RelationalOP rop, final Latency rhs) {
        final String identifier = "readDelayCycles";
        return Filter.createRelational(identifier, rop, rhs);
    }

    /**
     * The maximum and minimum frequency factories take the same Frequency type but target
     * different identifiers.
     */
    public static Filter createMaxFrequencyFilter(final RelationalOP rop, final Frequency rhs) {
        final String identifier = "maxFrequency";
        return Filter.createRelational(identifier, rop, rhs);
    }

    public static Filter createMinFrequencyFilter(final RelationalOP rop, final Frequency rhs) {
        final String identifier = "minFrequency";
        return Filter.createRelational(identifier, rop, rhs);
    }

    /**
     * Accepts only EQUALS, NOTEQUALS, GREATEREQ and GREATER. LESS, LESSEQ, LIKE, NOTLIKE, IS and a
     * null operator all throw IllegalArgumentException here, before any Filter is built.
     */
    public static Filter createPortCapabilityFilter(final RelationalOP rop, final PortCapability rhs) {
        final String identifier = "portCapability";
        if (!(rop == RelationalOP.EQUALS || rop == RelationalOP.NOTEQUALS || rop == RelationalOP.GREATEREQ
                || rop == RelationalOP.GREATER)) {
            throw new IllegalArgumentException("PortCapability only supports ==, !=, >=, >");
        }
        return Filter.createRelational(identifier, rop, rhs);
    }

    public static Filter createVoltageFilter(final RelationalOP rop, final Voltage rhs) {
        final String identifier = "voltage";
        return Filter.createRelational(identifier, rop, rhs);
    }

    public static Filter createTemperatureFilter(final RelationalOP rop, final Temperature rhs) {
        final String identifier = "temperature";
        return Filter.createRelational(identifier, rop, rhs);
    }

    /**
     * The peripheral and wrapper threshold factories share the TransistorVt type and differ only
     * in identifier.
     */
    public static Filter createPeriphVtFilter(final RelationalOP rop, final TransistorVt rhs) {
        final String identifier = "periphVt";
        return Filter.createRelational(identifier, rop, rhs);
    }

    public static Filter createWrapVtFilter(final RelationalOP rop, final TransistorVt rhs) {
        final String identifier = "wrapVt";
        return Filter.createRelational(identifier, rop, rhs);
    }

    /**
     * The Boolean flag factories below compare the flag with compareTo, so EQUALS and NOTEQUALS
     * are the natural operators; IS only tests whether the flag is present.
     */
    public static Filter createPowerGatedFilter(final RelationalOP rop, final Boolean rhs) {
        final String identifier = "powerGated";
        return Filter.createRelational(identifier, rop, rhs);
    }

    public static Filter createRegisteredReadDataFilter(final RelationalOP rop, final Boolean rhs) {
        final String identifier = "registeredReadData";
        return Filter.createRelational(identifier, rop, rhs);
    }

    public static Filter createRegisteredWriteDataFilter(final RelationalOP rop, final Boolean rhs) {
        final String identifier = "registeredWriteData";
        return Filter.createRelational(identifier, rop, rhs);
    }

    public static Filter createEccBitsPresentFilter(final RelationalOP rop, final Boolean rhs) {
        final String identifier = "eccBitsPresent";
        return Filter.createRelational(identifier, rop, rhs);
    }

    public static Filter createBistPresentFilter(final RelationalOP rop, final Boolean rhs) {
        final String identifier = "bistPresent";
        return Filter.createRelational(identifier, rop, rhs);
    }

    public static Filter createRedundancyPresentFilter(final RelationalOP rop, final Boolean rhs) {
        final String identifier = "redundancyPresent";
        return Filter.createRelational(identifier, rop, rhs);
    }

    public static Filter createRowRedundancyFilter(final RelationalOP rop, final Boolean rhs) {
        final String identifier = "rowRedundancy";
        return Filter.createRelational(identifier, rop, rhs);
    }

    public static Filter createColumnRedundancyFilter(final RelationalOP rop, final Boolean rhs) {
        final String identifier = "columnRedundancy";
        return Filter.createRelational(identifier, rop, rhs);
    }

    public static Filter createAsyncWriteThroughFilter(final RelationalOP rop, final Boolean rhs) {
        final String identifier = "asyncWriteThrough";
        return Filter.createRelational(identifier, rop, rhs);
    }

    public static Filter createReadDelayCyclesFilter(final RelationalOP rop, final Latency rhs) {
        final String identifier = "readDelayCycles";
        return Filter.createRelational(identifier, rop, rhs);
    }

    public static Filter createPhysicalDesignPresentFilter(final RelationalOP rop, final Boolean rhs) {
        final String identifier = "physicalDesignPresent";
        return Filter.createRelational(identifier, rop, rhs);
    }

    /**
     * The write and read granularity factories take Bits, the same type as the bits filter.
     */
    public static Filter createWriteGranularityFilter(final RelationalOP rop, final Bits rhs) {
        final String identifier = "writeGranularity";
        return Filter.createRelational(identifier, rop, rhs);
    }

    public static Filter createReadGranularityFilter(final RelationalOP rop, final Bits rhs) {
        final String identifier = "readGranularity";
        return Filter.createRelational(identifier, rop, rhs);
    }

    /**
     * The count is a BankCount, while the companion sub-cell words filter takes Words.
     */
    public static Filter createSubCellCountFilter(final RelationalOP rop, final BankCount rhs) {
        final String identifier = "subCellCount";
        return Filter.createRelational(identifier, rop, rhs);
    }

    public static Filter createSubCellWordsFilter(final RelationalOP rop, final Words rhs) {
        final String identifier = "subCellWords";
        return Filter.createRelational(identifier, rop, rhs);
    }

    public static Filter createNumConcurrentRefreshFilter(final RelationalOP rop, final Integer rhs) {
        final String identifier = "numConcurrentRefresh";
        return Filter.createRelational(identifier, rop, rhs);
    }

    /**
     * The refresh period, tco and tsetup factories all compare Period values under different
     * identifiers.
     */
    public static Filter createRefreshPeriodFilter(final RelationalOP rop, final Period rhs) {
        final String identifier = "refreshPeriod";
        return Filter.createRelational(identifier, rop, rhs);
    }

    public static Filter createTcoFilter(final RelationalOP rop, final Period rhs) {
        final String identifier = "tco";
        return Filter.createRelational(identifier, rop, rhs);
    }

    public static Filter createTsetupFilter(final RelationalOP rop, final Period rhs) {
        final String identifier = "tsetup";
        return Filter.createRelational(identifier, rop, rhs);
    }

}

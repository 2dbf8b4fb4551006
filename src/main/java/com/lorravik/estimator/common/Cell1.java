/*
 * Converts a raw, unnormalized memory-cell description into typed quantities and produces derated
 * copies of the cell. The constructor wraps each raw value in its quantity class and leaves absent
 * values null. The one exception is pvt, which is always built from voltage and temperature.
 * derate clones the cell and then replaces area, frequency or power on the clone for each
 * requested property, so the receiver's fields are never reassigned. getLatency exposes the read
 * delay cycles as the cell's latency.
 */
package com.lorravik.estimator.common;

import com.google.common.base.Throwables;
import com.lorravik.common.libmgr.DerateLib;
import com.lorravik.common.util.Utils;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

import java.io.Serializable;
import java.util.Map;

/**
 * Normalized properties of one memory cell, built from a
 * {@link Cell.UnNormalized} description. Cells are equal when their
 * memoir names are equal.
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode(of = "memoirName")
public final class Cell1 extends Cell implements Serializable, Cloneable
{
    private String name;
    private String wrapperName;
    private String wrapperTieoffName;
    /**
     * Sole equality and hash key, so two cells that both have a null memoir name compare equal
     * under the Lombok-generated equals.
     */
    private String memoirName;
    private Words words;
    private Bits bits;
    /**
     * Kept as the raw Integer from the source without wrapping, so it may be null.
     */
    private Integer columnMuxDecode;
    private Area area;
    private Width width;
    private Depth depth;
    private Frequency maxFrequency;
    private Frequency minFrequency;
    private PortCapability portCapability;
    private CellPower power;
    private Pvt pvt;
    private TransistorVt periphVt;
    private TransistorVt wrapVt;
    private Boolean powerGated;
    private Boolean registeredReadData;
    private Boolean registeredWriteData;
    private Boolean eccBitsPresent;
    private Boolean bistPresent;
    private Boolean redundancyPresent;
    private Boolean rowRedundancy;
    private Boolean columnRedundancy;
    private Boolean asyncWriteThrough;
    private Latency readDelayCycles;
    private Boolean physicalDesignPresent;
    private Atom readAtoms;
    private Atom writeAtoms;
    private Atom eccAtoms;
    private Bits writeGranularity;
    private Bits readGranularity;
    private BankCount subCellCount;
    private Words subCellWords;
    private LibraryProperties libraryProperties;
    private Period refreshPeriod;
    private Integer numConcurrentRefresh;
    private Period tco;
    private Period tsetup;
    /**
     * Pin descriptions keyed by pin name; stays null when the source had no interface map.
     */
    private Map<String, Pin> hinterface;

    /**
     * Intentionally empty: this cell type has nothing to clear before reporting.
     */
    @Override public void cleanupBeforeReporting() {}

    @Override
    public Cell1 derate(final Map<DerateLib.DerateProperty, Double> drprops)
    {
        try {
            // All changes go to the clone, so callers can derate the same cell several times with
            // different factors and the original stays untouched.
            final Cell1 drCell = (Cell1) clone();
            // Area and frequency are scaled from the receiver's values, so their results do not
            // depend on the map's iteration order. Power is read back from drCell, so its combined
            // result does.
            for (final DerateLib.DerateProperty drprop : drprops.keySet()) {
                final Double drval = drprops.get(drprop);
                // Power derates are computed from drCell's current power, so POWER, DYNAMICPOWER
                // and STATICPOWER combine when more than one is given.
                switch (drprop) {
                // Area, maximum frequency and power fields are dereferenced without a null check, so a
                // property that names a null field throws NullPointerException.
                case AREA: drCell.area = area.derate(drval); break;
                case FREQUENCY:
                    drCell.maxFrequency = maxFrequency.derate(drval);
                    // Minimum frequency is optional, so a null stays null while maximum frequency
                    // is scaled unconditionally.
                    drCell.minFrequency = (minFrequency == null) ? null : minFrequency.derate(drval);
                break;
                case POWER: drCell.power = drCell.power.derate(drval); break;
                case DYNAMICPOWER:
                    drCell.power = drCell.power.derateOnlyDynamic(drval); break;
                case STATICPOWER:
                    drCell.power = drCell.power.derateOnlyStatic(drval); break;
                // Derate properties other than the five handled here are ignored and leave the
                // clone's fields as cloned.
                default: break;
                }
            }
            return drCell;
        }
        catch (final CloneNotSupportedException e) {
            // The checked clone exception is rethrown unchecked through Guava's
            // Throwables.propagate, so derate declares no checked exceptions.
            throw Throwables.propagate(e);
        }
    }

    @Override
    public Latency getLatency()
    {
        // Returns null when the source description gave no read delay cycles.
        return readDelayCycles;
    }

    /**
     * Builds each typed field from the matching raw field. A null source field yields a null field
     * here rather than a default quantity, so later users such as derate must cope with nulls.
     */
    public Cell1(final Cell.UnNormalized unNormalized)
    {
        name = unNormalized.name;
        wrapperName = unNormalized.wrapperName;
        wrapperTieoffName = unNormalized.wrapperTieoffName;
        memoirName = unNormalized.memoirName;
        words = unNormalized.words == null ? null
            : new Words(unNormalized.words);
        bits = unNormalized.bits == null ? null
            : new Bits(unNormalized.bits);
        columnMuxDecode = unNormalized.columnMuxDecode;
        area = unNormalized.area == null ? null
            : new Area(unNormalized.area);
        width = unNormalized.width == null ? null
            : new Width(unNormalized.width);
        depth = unNormalized.depth == null ? null
            : new Depth(unNormalized.depth);
        maxFrequency = unNormalized.maxFrequency == null ? null
            : new Frequency(unNormalized.maxFrequency);
        minFrequency = unNormalized.minFrequency == null ? null
            : new Frequency(unNormalized.minFrequency);
        // Port capability comes from the PortCapability.portCap factory rather than a constructor,
        // unlike the other wrapped fields.
        portCapability = unNormalized.portCapability == null ? null
            : PortCapability.portCap(unNormalized.portCapability);
        power = unNormalized.power == null ? null
            : new CellPower(unNormalized.power);
        // Unlike the other fields, pvt is never null: it is created even when voltage and
        // temperature are both absent, with the third Pvt input always passed as null.
        pvt = new Pvt(new Pvt.UnNormalized(
            unNormalized.voltage, unNormalized.temperature, null
        ));
        periphVt = unNormalized.periphVt == null ? null
            : new TransistorVt(unNormalized.periphVt);
        wrapVt = unNormalized.wrapVt == null ? null
            : new TransistorVt(unNormalized.wrapVt);
        powerGated = unNormalized.powerGated;
        registeredReadData = unNormalized.registeredReadData;
        registeredWriteData = unNormalized.registeredWriteData;
        eccBitsPresent = unNormalized.eccBitsPresent;
        bistPresent = unNormalized.bistPresent;
        redundancyPresent = unNormalized.redundancyPresent;
        rowRedundancy = unNormalized.rowRedundancy;
        columnRedundancy = unNormalized.columnRedundancy;
        asyncWriteThrough = unNormalized.asyncWriteThrough;
        readDelayCycles = unNormalized.readDelayCycles == null ? null
            : new Latency(unNormalized.readDelayCycles);
        physicalDesignPresent = unNormalized.physicalDesignPresent;
        readAtoms = unNormalized.readAtoms == null ? null
            : new Atom(unNormalized.readAtoms);
        writeAtoms = unNormalized.writeAtoms == null ? null
            : new Atom(unNormalized.writeAtoms);
        eccAtoms = unNormalized.eccAtoms == null ? null
            : new Atom(unNormalized.eccAtoms);
        writeGranularity = unNormalized.writeGranularity == null ? null
            : new Bits(unNormalized.writeGranularity);
        readGranularity = unNormalized.readGranularity == null ? null
            : new Bits(unNormalized.readGranularity);
        subCellCount = unNormalized.subCellCount == null ? null
            : new BankCount(unNormalized.subCellCount);
        subCellWords = unNormalized.subCellWords == null ? null
            : new Words(unNormalized.subCellWords);
        refreshPeriod = unNormalized.refreshPeriod == null ? null
            : new Period(unNormalized.refreshPeriod);
        numConcurrentRefresh = unNormalized.numConcurrentRefresh;
        tco = unNormalized.tco == null ? null
            : new Period(unNormalized.tco);
        tsetup = unNormalized.tsetup == null ? null
            : new Period(unNormalized.tsetup);
        if (unNormalized.hinterface != null) {
            // A fresh map is created only when the source has an interface, keeping the absent
            // case null instead of empty.
            hinterface = Utils.newHashMap();
            for (final String pinName : unNormalized.hinterface.keySet()) {
                // Each raw pin entry is converted to a Pin under the same name. Since keys come
                // from the source map's key set, no name is written twice.
                hinterface.put(
                    pinName, new Pin(unNormalized.hinterface.get(pinName))
                );
            }
        }
    }

}

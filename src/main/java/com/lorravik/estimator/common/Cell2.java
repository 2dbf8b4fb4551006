/*
 * Cell2 holds one memory cell's characterization and derives power figures and derated copies from
 * it. An instance is built either empty or from an UnNormalized record. The record's constructor
 * wraps each raw value in a unit type and sends the power data through setPower, which rescales
 * dynamic power by the characterization frequency or falls back to large placeholder values.
 * getPowerForOp and getDynamicPowerForOp then read that stored power and scale it to a requested
 * frequency, while derate returns a modified clone and leaves this instance untouched. Many
 * inherited wrapper, width, depth, PVT, VT and atom accessors throw UnsupportedOperationException,
 * and equality and hashing depend on memoirName alone.
 */
package com.lorravik.estimator.common;

import com.google.common.base.Throwables;
import com.lorravik.common.libmgr.DerateLib;
import com.lorravik.common.util.Utils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * libraryProperties is excluded from JSON handling, so its getter and setter play no part in
 * serialization.
 */
@JsonIgnoreProperties({"libraryProperties"})
public class Cell2 extends Cell implements Serializable, Cloneable {
    // The wrapper-name, width, depth, PVT, VT and atom getters below throw
    // UnsupportedOperationException and are hidden from JSON, so code that handles generic Cell
    // objects must not reach them for a Cell2.
    @Override
    @JsonIgnore
    public String getWrapperName() {
        throw new UnsupportedOperationException();
    }

    // Reads back the memoir name instead of a stored value; the matching setter throws, so this
    // name only changes through setMemoirName.
    @Override
    @JsonIgnore
    public String getWrapperTieoffName() {
        return getMemoirName();
    }

    @Override
    @JsonIgnore
    public Width getWidth() {
        throw new UnsupportedOperationException();
    }

    @Override
    @JsonIgnore
    public Depth getDepth() {
        throw new UnsupportedOperationException();
    }

    // Returns null, not the CellPower given to setPower, because setPower keeps only the derived
    // static, dynamic and maximum dynamic values.
    @Override
    @JsonIgnore
    public CellPower getPower() {
        return null;
    }

    @Override
    @JsonIgnore
    public Pvt getPvt() {
        throw new UnsupportedOperationException();
    }

    @Override
    @JsonIgnore
    public TransistorVt getPeriphVt() {
        throw new UnsupportedOperationException();
    }

    @Override
    @JsonIgnore
    public TransistorVt getWrapVt() {
        throw new UnsupportedOperationException();
    }

    @Override
    @JsonIgnore
    public Atom getReadAtoms() {
        throw new UnsupportedOperationException();
    }

    @Override
    @JsonIgnore
    public Atom getWriteAtoms() {
        throw new UnsupportedOperationException();
    }

    @Override
    @JsonIgnore
    public Atom getEccAtoms() {
        throw new UnsupportedOperationException();
    }

    // No state is cleared before reporting.
    @Override
    public void cleanupBeforeReporting() {
    }

    // The setters for these unsupported properties also throw, even when passed null.
    @Override
    @JsonIgnore
    public void setWrapperName(String wrapperName) {
        throw new UnsupportedOperationException();
    }

    @Override
    @JsonIgnore
    public void setWrapperTieoffName(String wrapperTieoffName) {
        throw new UnsupportedOperationException();
    }

    @Override
    @JsonIgnore
    public void setWidth(Width width) {
        throw new UnsupportedOperationException();
    }

    @Override
    @JsonIgnore
    public void setDepth(Depth depth) {
        throw new UnsupportedOperationException();
    }

    @Override
    @JsonIgnore
    public void setPvt(Pvt pvt) {
        throw new UnsupportedOperationException();
    }

    @Override
    @JsonIgnore
    public void setPeriphVt(TransistorVt periphVt) {
        throw new UnsupportedOperationException();
    }

    @Override
    @JsonIgnore
    public void setWrapVt(TransistorVt wrapVt) {
        throw new UnsupportedOperationException();
    }

    @Override
    @JsonIgnore
    public void setReadAtoms(Atom readAtoms) {
        throw new UnsupportedOperationException();
    }

    @Override
    @JsonIgnore
    public void setWriteAtoms(Atom writeAtoms) {
        throw new UnsupportedOperationException();
    }

    @Override
    @JsonIgnore
    public void setEccAtoms(Atom eccAtoms) {
        throw new UnsupportedOperationException();
    }

    // Replaces all three power fields together so they stay consistent. A null argument installs
    // the large placeholders of setSomeDefaultLargePower rather than leaving the fields null,
    // which keeps getPowerForOp from dereferencing a null staticPower.
    @Override
    public void setPower(CellPower cp) {
        if (cp != null) {
            // Each entry of the characterization's dynamic-power map, keyed by port capability, is
            // rescaled on its own; the static power is kept exactly as given.
            Map<PortCapability, Power> dp = cp.getDynamicPower().getValue();
            // Sized to the source map with load factor 1.0, so all entries fit without a rehash.
            Map<PortCapability, Power> scaledDp = new HashMap<>(dp.size(), 1.0f);
            for (Map.Entry<PortCapability, Power> e : dp.entrySet()) {
                // The factor comes from ONE_MHZ against the frequency in cp's PVTF.
                // getDynamicPowerForOp later uses ONE_MHZ in the opposite argument position, so
                // the value stored here is the one that call scales to a requested frequency.
                Power scaled = Power.getScaledPower(e.getValue(),
                        Frequency.getScaleFactor(Frequency.ONE_MHZ, cp.getPvtf().getFrequency()));
                scaledDp.put(e.getKey(), scaled);
            }
            staticPower = cp.getStaticPower();
            dynamicPower = DynamicPower.fromMap(scaledDp);
            // The maximum dynamic power is derived from the unscaled CellPower by
            // calcMaxDynamicPower, not from the rescaled map built above.
            maxDynamicPower = calcMaxDynamicPower(cp);
        } else {
            setSomeDefaultLargePower();
        }
    }

    // Sets static power, maximum dynamic power and the dynamic entries for PC_NOOP, PC_1R and
    // PC_1W to Power.LARGEVALUE; no other port capability gets a dynamic entry.
    public void setSomeDefaultLargePower() {
        Map<PortCapability, Power> largeDynMap = Utils.hashMap(PortCapability.PC_NOOP, Power.LARGEVALUE,
                PortCapability.PC_1R, Power.LARGEVALUE, PortCapability.PC_1W, Power.LARGEVALUE);
        staticPower = Power.LARGEVALUE;
        dynamicPower = DynamicPower.fromMap(largeDynMap);
        maxDynamicPower = Power.LARGEVALUE;
    }

    // Fills the same three dynamic entries plus the static and maximum dynamic values as
    // setSomeDefaultLargePower, but with Power.ZERO.
    public void setZeroPower() {
        Map<PortCapability, Power> largeDynMap = Utils.hashMap(PortCapability.PC_NOOP, Power.ZERO,
                PortCapability.PC_1R, Power.ZERO, PortCapability.PC_1W, Power.ZERO);
        staticPower = Power.ZERO;
        dynamicPower = DynamicPower.fromMap(largeDynMap);
        maxDynamicPower = Power.ZERO;
    }

    // Returns a clone with the requested properties scaled and leaves this cell unchanged. A key
    // without a case in the switch is skipped, and an empty map returns an unmodified clone.
    @Override
    public Cell2 derate(Map<DerateLib.DerateProperty, Double> drprops) {
        try {
            Cell2 drCell = (Cell2) this.clone();
            // Every derated value is computed from this cell's fields, not the clone's, so factors
            // never compound. For example, with POWER 1.1 and DYNAMICPOWER 1.2 both present,
            // dynamic power ends up derated only by whichever key the map yields last, while
            // static power keeps the 1.1 factor.
            for (DerateLib.DerateProperty drprop : drprops.keySet()) {
                Double drval = drprops.get(drprop);
                switch (drprop) {
                    case AREA:
                        drCell.area = area.derate(drval);
                        break;
                    case FREQUENCY:
                        drCell.maxFrequency = maxFrequency.derate(drval);
                        // minFrequency may be null and then stays null. area and maxFrequency are
                        // dereferenced without a check, so an AREA or FREQUENCY key requires them
                        // to be set.
                        drCell.minFrequency = (minFrequency == null) ? null : minFrequency.derate(drval);
                        break;
                    case POWER:
                        drCell.staticPower = staticPower.derate(drval);
                        drCell.dynamicPower = dynamicPower.derate(drval);
                        drCell.maxDynamicPower = maxDynamicPower.derate(drval);
                        break;
                    // DYNAMICPOWER changes dynamic and maximum dynamic power but not static power;
                    // STATICPOWER below changes only static power.
                    case DYNAMICPOWER:
                        drCell.dynamicPower = dynamicPower.derate(drval);
                        drCell.maxDynamicPower = maxDynamicPower.derate(drval);
                        break;
                    case STATICPOWER:
                        drCell.staticPower = staticPower.derate(drval);
                        break;
                }
            }
            return drCell;
        } catch (CloneNotSupportedException e) {
            throw Throwables.propagate(e);
        }
    }

    // Total power for one operation at frequency f is the static power plus that operation's
    // dynamic power scaled to f.
    @Override
    public Power getPowerForOp(PortCapability operation, Frequency f) {
        return staticPower.add(getDynamicPowerForOp(operation, f));
    }

    @Override
    public Power getDynamicPowerForOp(PortCapability operation, Frequency f) {
        // The factor is taken from f against ONE_MHZ, the reverse of the order setPower uses; what
        // a missing operation yields is left to DynamicPower.getPower.
        return dynamicPower.getPower(operation, Frequency.getScaleFactor(f, Frequency.ONE_MHZ));
    }

    @Override
    public boolean hasPowerForOp(PortCapability operation) {
        return dynamicPower.hasPowerForOp(operation);
    }

    // Latency is the read delay in cycles and is null when the source record had none.
    @Override
    public Latency getLatency() {
        return getReadDelayCycles();
    }

    // Copies an UnNormalized record and wraps each raw value in its unit type. A null raw value
    // stays null, except power, which setPower turns into large placeholders. libraryProperties is
    // not set here and stays null.
    public Cell2(UnNormalized un) {
        name = un.name;
        memoirName = un.memoirName;
        words = (un.words == null) ? null : new Words(un.words);
        bits = (un.bits == null) ? null : new Bits(un.bits);
        columnMuxDecode = un.columnMuxDecode;
        area = (un.area == null) ? null : new Area(un.area);
        maxFrequency = (un.maxFrequency == null) ? null : new Frequency(un.maxFrequency);
        minFrequency = (un.minFrequency == null) ? null : new Frequency(un.minFrequency);
        // The port capability is looked up through PortCapability.portCap rather than constructed.
        portCapability = (un.portCapability == null) ? null : PortCapability.portCap(un.portCapability);
        CellPower cp = (un.power == null) ? null : new CellPower(un.power);
        setPower(cp);
        powerGated = un.powerGated;
        registeredReadData = un.registeredReadData;
        registeredWriteData = un.registeredWriteData;
        eccBitsPresent = un.eccBitsPresent;
        bistPresent = un.bistPresent;
        redundancyPresent = un.redundancyPresent;
        rowRedundancy = un.rowRedundancy;
        columnRedundancy = un.columnRedundancy;
        asyncWriteThrough = un.asyncWriteThrough;
        readDelayCycles = (un.readDelayCycles == null) ? null : new Latency(un.readDelayCycles);
        physicalDesignPresent = un.physicalDesignPresent;
        writeGranularity = (un.writeGranularity == null) ? null : new Bits(un.writeGranularity);
        readGranularity = (un.readGranularity == null) ? null : new Bits(un.readGranularity);
        subCellCount = (un.subCellCount == null) ? null : new BankCount(un.subCellCount);
        subCellWords = (un.subCellWords == null) ? null : new Words(un.subCellWords);
        refreshPeriod = (un.refreshPeriod == null) ? null : new Period(un.refreshPeriod);
        numConcurrentRefresh = un.numConcurrentRefresh;
        tco = (un.tco == null) ? null : new Period(un.tco);
        tsetup = (un.tsetup == null) ? null : new Period(un.tsetup);
        // hinterface stays null when the record has none; otherwise it becomes a new map holding
        // each pin, wrapped as a Pin, under the same name.
        if (un.hinterface != null) {
            hinterface = Utils.newHashMap();
            for (String pinName : un.hinterface.keySet()) {
                hinterface.put(pinName, new Pin(un.hinterface.get(pinName)));
            }
        }
    }

    // Reference-typed fields use null for a value that was not given. The UnNormalized constructor
    // keeps that convention and always fills only the three power fields.
    private String name;
    private String memoirName;
    private Words words;
    private Bits bits;
    private Integer columnMuxDecode;
    private Area area;
    private Frequency maxFrequency;
    private Frequency minFrequency;
    private PortCapability portCapability;
    private Power staticPower;
    private DynamicPower dynamicPower;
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
    private Bits writeGranularity;
    private Bits readGranularity;
    private BankCount subCellCount;
    private Words subCellWords;
    // Set together with staticPower and dynamicPower by setPower and the two default methods. The
    // individual setters change one of them at a time without recomputing the others.
    private Power maxDynamicPower;
    private Period refreshPeriod;
    private Integer numConcurrentRefresh;
    private Period tco;
    private Period tsetup;

    // Neither constructor fills this field; only setLibraryProperties assigns it, and JSON ignores
    // it.
    private LibraryProperties libraryProperties;
    private Map<String, Pin> hinterface;

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public String getMemoirName() {
        return this.memoirName;
    }

    @Override
    public Words getWords() {
        return this.words;
    }

    @Override
    public Bits getBits() {
        return this.bits;
    }

    @Override
    public Integer getColumnMuxDecode() {
        return this.columnMuxDecode;
    }

    @Override
    public Area getArea() {
        return this.area;
    }

    @Override
    public Frequency getMaxFrequency() {
        return this.maxFrequency;
    }

    @Override
    public Frequency getMinFrequency() {
        return this.minFrequency;
    }

    @Override
    public PortCapability getPortCapability() {
        return this.portCapability;
    }

    @Override
    public Power getStaticPower() {
        return this.staticPower;
    }

    public DynamicPower getDynamicPower() {
        return this.dynamicPower;
    }

    @Override
    public Boolean getPowerGated() {
        return this.powerGated;
    }

    @Override
    public Boolean getRegisteredReadData() {
        return this.registeredReadData;
    }

    @Override
    public Boolean getRegisteredWriteData() {
        return this.registeredWriteData;
    }

    @Override
    public Boolean getEccBitsPresent() {
        return this.eccBitsPresent;
    }

    @Override
    public Boolean getBistPresent() {
        return this.bistPresent;
    }

    @Override
    public Boolean getRedundancyPresent() {
        return this.redundancyPresent;
    }

    @Override
    public Boolean getRowRedundancy() {
        return this.rowRedundancy;
    }

    @Override
    public Boolean getColumnRedundancy() {
        return this.columnRedundancy;
    }

    @Override
    public Boolean getAsyncWriteThrough() {
        return this.asyncWriteThrough;
    }

    @Override
    public Latency getReadDelayCycles() {
        return this.readDelayCycles;
    }

    @Override
    public Boolean getPhysicalDesignPresent() {
        return this.physicalDesignPresent;
    }

    @Override
    public Bits getWriteGranularity() {
        return this.writeGranularity;
    }

    @Override
    public Bits getReadGranularity() {
        return this.readGranularity;
    }

    @Override
    public BankCount getSubCellCount() {
        return this.subCellCount;
    }

    @Override
    public Words getSubCellWords() {
        return this.subCellWords;
    }

    @Override
    public Power getMaxDynamicPower() {
        return this.maxDynamicPower;
    }

    @Override
    public Period getRefreshPeriod() {
        return this.refreshPeriod;
    }

    @Override
    public Integer getNumConcurrentRefresh() {
        return this.numConcurrentRefresh;
    }

    @Override
    public Period getTco() {
        return this.tco;
    }

    @Override
    public Period getTsetup() {
        return this.tsetup;
    }

    @Override
    public LibraryProperties getLibraryProperties() {
        return this.libraryProperties;
    }

    @Override
    public Map<String, Pin> getHinterface() {
        return this.hinterface;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public void setMemoirName(String memoirName) {
        this.memoirName = memoirName;
    }

    @Override
    public void setWords(Words words) {
        this.words = words;
    }

    @Override
    public void setBits(Bits bits) {
        this.bits = bits;
    }

    @Override
    public void setColumnMuxDecode(Integer columnMuxDecode) {
        this.columnMuxDecode = columnMuxDecode;
    }

    @Override
    public void setArea(Area area) {
        this.area = area;
    }

    @Override
    public void setMaxFrequency(Frequency maxFrequency) {
        this.maxFrequency = maxFrequency;
    }

    @Override
    public void setMinFrequency(Frequency minFrequency) {
        this.minFrequency = minFrequency;
    }

    @Override
    public void setPortCapability(PortCapability portCapability) {
        this.portCapability = portCapability;
    }

    public void setStaticPower(Power staticPower) {
        this.staticPower = staticPower;
    }

    public void setDynamicPower(DynamicPower dynamicPower) {
        this.dynamicPower = dynamicPower;
    }

    @Override
    public void setPowerGated(Boolean powerGated) {
        this.powerGated = powerGated;
    }

    @Override
    public void setRegisteredReadData(Boolean registeredReadData) {
        this.registeredReadData = registeredReadData;
    }

    @Override
    public void setRegisteredWriteData(Boolean registeredWriteData) {
        this.registeredWriteData = registeredWriteData;
    }

    @Override
    public void setEccBitsPresent(Boolean eccBitsPresent) {
        this.eccBitsPresent = eccBitsPresent;
    }

    @Override
    public void setBistPresent(Boolean bistPresent) {
        this.bistPresent = bistPresent;
    }

    @Override
    public void setRedundancyPresent(Boolean redundancyPresent) {
        this.redundancyPresent = redundancyPresent;
    }

    public void setRowRedundancy(Boolean rowRedundancy) {
        this.rowRedundancy = rowRedundancy;
    }

    public void setColumnRedundancy(Boolean columnRedundancy) {
        this.columnRedundancy = columnRedundancy;
    }

    public void setAsyncWriteThrough(Boolean asyncWriteThrough) {
        this.asyncWriteThrough = asyncWriteThrough;
    }

    @Override
    public void setReadDelayCycles(Latency readDelayCycles) {
        this.readDelayCycles = readDelayCycles;
    }

    @Override
    public void setPhysicalDesignPresent(Boolean physicalDesignPresent) {
        this.physicalDesignPresent = physicalDesignPresent;
    }

    @Override
    public void setWriteGranularity(Bits writeGranularity) {
        this.writeGranularity = writeGranularity;
    }

    @Override
    public void setReadGranularity(Bits readGranularity) {
        this.readGranularity = readGranularity;
    }

    @Override
    public void setSubCellCount(BankCount subCellCount) {
        this.subCellCount = subCellCount;
    }

    @Override
    public void setSubCellWords(Words subCellWords) {
        this.subCellWords = subCellWords;
    }

    public void setMaxDynamicPower(Power maxDynamicPower) {
        this.maxDynamicPower = maxDynamicPower;
    }

    @Override
    public void setRefreshPeriod(Period refreshPeriod) {
        this.refreshPeriod = refreshPeriod;
    }

    @Override
    public void setNumConcurrentRefresh(Integer numConcurrentRefresh) {
        this.numConcurrentRefresh = numConcurrentRefresh;
    }

    @Override
    public void setTco(Period tco) {
        this.tco = tco;
    }

    @Override
    public void setTsetup(Period tsetup) {
        this.tsetup = tsetup;
    }

    @Override
    public void setLibraryProperties(LibraryProperties libraryProperties) {
        this.libraryProperties = libraryProperties;
    }

    @Override
    public void setHinterface(Map<String, Pin> hinterface) {
        this.hinterface = hinterface;
    }

    // Lists every field through its getter, so a null field prints as "null".
    @Override
    public String toString() {
        return "Cell2(name=" + this.getName() + ", memoirName=" + this.getMemoirName() + ", words=" + this.getWords() + ", bits=" + this.getBits() + ", columnMuxDecode=" + this.getColumnMuxDecode() + ", area=" + this.getArea() + ", maxFrequency=" + this.getMaxFrequency() + ", minFrequency=" + this.getMinFrequency() + ", portCapability=" + this.getPortCapability() + ", staticPower=" + this.getStaticPower() + ", dynamicPower=" + this.getDynamicPower() + ", powerGated=" + this.getPowerGated() + ", registeredReadData=" + this.getRegisteredReadData() + ", registeredWriteData=" + this.getRegisteredWriteData() + ", eccBitsPresent=" + this.getEccBitsPresent() + ", bistPresent=" + this.getBistPresent() + ", redundancyPresent=" + this.getRedundancyPresent() + ", rowRedundancy=" + this.getRowRedundancy() + ", columnRedundancy=" + this.getColumnRedundancy() + ", asyncWriteThrough=" + this.getAsyncWriteThrough() + ", readDelayCycles=" + this.getReadDelayCycles() + ", physicalDesignPresent=" + this.getPhysicalDesignPresent() + ", writeGranularity=" + this.getWriteGranularity() + ", readGranularity=" + this.getReadGranularity() + ", subCellCount=" + this.getSubCellCount() + ", subCellWords=" + this.getSubCellWords() + ", maxDynamicPower=" + this.getMaxDynamicPower() + ", refreshPeriod=" + this.getRefreshPeriod() + ", numConcurrentRefresh=" + this.getNumConcurrentRefresh() + ", tco=" + this.getTco() + ", tsetup=" + this.getTsetup() + ", libraryProperties=" + this.getLibraryProperties() + ", hinterface=" + this.getHinterface() + ")";
    }

    // Leaves every field null, including the power fields, so power queries throw
    // NullPointerException until setPower or one of the default power methods runs.
    public Cell2() {
    }

    // Two cells with the same memoirName are equal whatever their other fields.
    // CellCountBreakup.CellKey compares cells with this equals and hashCode, so keys built on such
    // cells match.
    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof Cell2)) return false;
        final Cell2 other = (Cell2) o;
        // canEqual lets a subclass that overrides it refuse equality from either side of the
        // comparison.
        if (!other.canEqual(this)) return false;
        Object this$memoirName = this.getMemoirName();
        Object other$memoirName = other.getMemoirName();
        if (this$memoirName == null ? other$memoirName != null : !this$memoirName.equals(other$memoirName)) return false;
        return true;
    }

    protected boolean canEqual(Object other) {
        return other instanceof Cell2;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        Object $memoirName = this.getMemoirName();
        // With PRIME 59 and a start of 1, the hash is 59 plus the memoirName hash, or 102 when
        // memoirName is null; like equals, it uses only memoirName.
        result = result * PRIME + ($memoirName == null ? 43 : $memoirName.hashCode());
        return result;
    }
}

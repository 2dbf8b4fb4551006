/*
 * Describes a cell through abstract getters and setters that subclasses implement. Most getters
 * carry a FilterProp annotation, and extractProperty reads any property by name through a
 * reflective getters map that is built once for the class. The power helpers forward to the
 * CellPower object returned by getPower. The nested UnNormalized class takes a public-field
 * snapshot of a cell, wrapping each value-typed property in that type's own UnNormalized form.
 */
package com.lorravik.estimator.common;

import com.lorravik.common.filter.FilterUtils;
import com.lorravik.common.filter.IFilterable;
import com.lorravik.common.libmgr.DerateLib;
import com.lorravik.common.util.Summarizable;
import com.lorravik.common.util.Utils;

import java.lang.reflect.Method;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * An abstract class used to describe a memory i.e. cell
 *
 */
public abstract class Cell implements IFilterable, Summarizable {
    /**
     * Subclasses define this cleanup; nothing in this class calls it.
     */
    public abstract void cleanupBeforeReporting();
    /**
     * @return returns the name of the cell
     */
    @FilterProp(name = "name", inputType = "STRING", description = "Cell Name")
    public abstract String getName();

    /**
     * @return returns the unique name of the cell
     */
    @FilterProp(name = "memoirName", inputType = "STRING", description = "Unique Name(applicable to Example Corp)")
    public abstract String getMemoirName();
    /**
     * @return returns the number of words of the cell
     */
    @FilterProp(name = "words", inputType = "INTEGER", description = "Words per Cell")
    public abstract Words getWords();
    /**
     * @return returns the number of bits per word
     */
    @FilterProp(name = "bits", inputType = "INTEGER", description = "Bits per words")
    public abstract Bits getBits();
    /**
     * @return returns column mux decode of the cell
     */
    @FilterProp(name = "columnMuxDecode", inputType = "INTEGER", description = "Column Mux Decodes")
    public abstract Integer getColumnMuxDecode();

    /**
     * @return area of the cell
     */
    @FilterProp(name ="area", inputType = "FLOAT", description = "Area of the cell. Can specify Units")
    public abstract Area getArea();
    /**
     * @return value of max frequency supported by cell
     */
    @FilterProp(name ="maxFrequency", inputType = "INTEGER", description = "Max Operating Frequency. Can specify Units")
    public abstract Frequency getMaxFrequency();
    /**
     * @return value of min supported frequency by cell
     */
    @FilterProp(name ="minFrequency", inputType = "INTEGER", description = "Min Operating Frequency. Can specify Units")
    public abstract Frequency getMinFrequency();
    /**
     * 
     * @return PortCapability of the cell
     */
    @FilterProp(name = "portCapability", inputType = "STRING", description = "PortCapability of Cells")
    public abstract PortCapability getPortCapability();
    /**
     * @return returns true or false
     */
    @FilterProp(name ="powerGated", inputType = "BOOLEAN", description = "Is it power Gated or not")
    public abstract Boolean getPowerGated(); 
    /**
     * @return returns true or false
     */
    @FilterProp(name ="registeredReadData", inputType = "BOOLEAN", description = "Registered Read Data")
    public abstract Boolean getRegisteredReadData();
    /**
     * @return returns true or false
     */
    @FilterProp(name ="registeredWriteData", inputType = "BOOLEAN", description = "Registered Write Data")
    public abstract Boolean getRegisteredWriteData();
    /**
     * @return returns true or false
     */
    @FilterProp(name ="eccBitsPresent", inputType = "BOOLEAN", description = "ECC Bits present or not")
    public abstract Boolean getEccBitsPresent();
    /**
     * @return returns true or false
     */
    @FilterProp(name ="bistPresent", inputType = "BOOLEAN", description = "Bist Present or not")
    public abstract Boolean getBistPresent();
    /**
     * @return returns true or false
     */
    @FilterProp(name ="redundancyPresent", inputType = "BOOLEAN", description = "Redundancy Present or not")
    public abstract Boolean getRedundancyPresent();
    /**
     * @return read delay cycles
     */
    @FilterProp(name ="readDelayCycles", inputType = "INTEGER", description = "Read Delay Cycles")
    public abstract Latency getReadDelayCycles();
    /**
     * @return returns true or false
     */
    @FilterProp(name ="physicalDesignPresent", inputType = "BOOLEAN", description = "Physical Design Present or not")
    public abstract Boolean getPhysicalDesignPresent();
    /**
     * @return write granularity
     */
    @FilterProp(name ="writeGranularity", inputType = "INTEGER", description = "Write Granularity")
    public abstract Bits getWriteGranularity();
    /**
     * @return read granularity
     */
    @FilterProp(name ="readGranularity", inputType = "INTEGER", description = "Read Granularity")
    public abstract Bits getReadGranularity();
    
    /**
     * @return subCellCount
     */
    @FilterProp(name ="subCellCount", inputType = "INTEGER", description = "Sub Cell Count")
    public abstract BankCount getSubCellCount();
    /**
     * @return sub Cell Words
     */
    @FilterProp(name ="subCellWords", inputType = "INTEGER", description = "Sub Cell Words")
    public abstract Words getSubCellWords();
    /**
     * @return number of concurrent refresh
     */
    @FilterProp(name ="numConcurrentRefresh", inputType = "INTEGER", description = "Number of concurrent refreshes")
    public abstract Integer getNumConcurrentRefresh();
    /**
     * @return refreshPeriod
     */
    @FilterProp(name ="refreshPeriod", inputType = "INTEGER", description = "Refresh Period. Can specify Units")
    public abstract Period getRefreshPeriod();
    /**
     * access time - clock to output
     */
    @FilterProp(name ="tco", inputType = "INTEGER", description = "access time - clock to output")
    public abstract Period getTco();
    /**
     * setup time
     */
    @FilterProp(name ="tsetup", inputType = "INTEGER", description = "setup time")
    public abstract Period getTsetup();
    /**
     * @return row redundancy present or not
     */
    @FilterProp(name ="rowRedundancy", inputType = "BOOLEAN", description = "Row redundancy present or not")
    public abstract Boolean getRowRedundancy();
    /**
     * @return column redundancy present or not
     */
    @FilterProp(name ="columnRedundancy", inputType = "BOOLEAN", description = "Column redundancy present or not")
    public abstract Boolean getColumnRedundancy();
    /**
     * @return async write through present or not
     */
    @FilterProp(name ="asyncWriteThrough", inputType = "BOOLEAN", description = "Asynchronous Write Through present or not")
    public abstract Boolean getAsyncWriteThrough();
    
    /**
     * Unlike the getters above, the getters from here on carry no FilterProp annotation.
     */
    public abstract Latency getLatency();
    
    public abstract String getWrapperName();
    public abstract String getWrapperTieoffName();
    
    public abstract Width getWidth();
    public abstract Depth getDepth();
    public abstract CellPower getPower();
    public abstract Pvt getPvt();
    public abstract TransistorVt getPeriphVt();
    public abstract TransistorVt getWrapVt();
    public abstract Atom getReadAtoms();
    public abstract Atom getWriteAtoms();
    public abstract Atom getEccAtoms();
    public abstract LibraryProperties getLibraryProperties();
    /**
     * The map is keyed by pin name; the UnNormalized constructor copies it key by key.
     */
    abstract public Map<String, Pin> getHinterface();
    
    public abstract void setName(String value);
    public abstract void setMemoirName(String value);
    public abstract void setWords(Words value);
    public abstract void setBits(Bits value);
    public abstract void setColumnMuxDecode(Integer value);
    public abstract void setArea(Area value);
    public abstract void setMaxFrequency(Frequency value);
    public abstract void setMinFrequency(Frequency value);
    public abstract void setPortCapability(PortCapability value);
    public abstract void setPowerGated(Boolean value);
    public abstract void setRegisteredReadData(Boolean value);
    public abstract void setRegisteredWriteData(Boolean value);
    public abstract void setEccBitsPresent(Boolean value);
    public abstract void setBistPresent(Boolean value);
    public abstract void setRedundancyPresent(Boolean value);
    public abstract void setReadDelayCycles(Latency value);
    public abstract void setPhysicalDesignPresent(Boolean value);
    public abstract void setWriteGranularity(Bits value);
    public abstract void setReadGranularity(Bits value);
    public abstract void setSubCellCount(BankCount value);
    public abstract void setSubCellWords(Words value);
    
    public abstract void setWrapperName(String value);
    public abstract void setWrapperTieoffName(String value);
    
    public abstract void setWidth(Width value);
    public abstract void setDepth(Depth value);
    public abstract void setPower(CellPower value);
    public abstract void setPvt(Pvt value);
    public abstract void setPeriphVt(TransistorVt value);
    public abstract void setWrapVt(TransistorVt value);
    public abstract void setReadAtoms(Atom value);
    public abstract void setWriteAtoms(Atom value);
    public abstract void setEccAtoms(Atom value);
    public abstract void setLibraryProperties(LibraryProperties value);
    public abstract void setRefreshPeriod(Period value);
    public abstract void setNumConcurrentRefresh(Integer value);
    public abstract void setTco(Period value);
    public abstract void setTsetup(Period value);
    abstract public void setHinterface(Map<String, Pin> value);
    
    /**
     * Subclasses build the derated cell from a map of DerateLib properties to double values;
     * whether the result is a new instance or this one is up to them.
     */
    abstract public Cell derate(Map<DerateLib.DerateProperty, Double> derateProp);
    
    /**
     * The power helpers below all forward to the CellPower from getPower, so each one throws
     * NullPointerException when that returns null.
     */
    public Power getStaticPower() {
        return this.getPower().getStaticPower();   
    }
    /**
     * Jackson leaves this derived value out of JSON output because it is computed on demand rather
     * than stored.
     */
    @JsonIgnore
    public Power getMaxDynamicPower(){
        return Cell.calcMaxDynamicPower(this.getPower());
    }
    /**
     * Passes the same operation and frequency to CellPower; how total power differs from the
     * dynamic-only figure below is decided there.
     */
    public Power getPowerForOp(PortCapability operation, Frequency f) {
        return this.getPower().getPowerForOp(operation, f);   
    }
    
    public Power getDynamicPowerForOp(PortCapability operation, Frequency f) {
        return this.getPower().getDynamicPowerForOp(operation, f);   
    }
    
    /**
     * Reports whether the cell's power model holds data for the given operation, as answered by
     * CellPower.
     */
    public boolean hasPowerForOp(PortCapability operation) {
        return this.getPower().hasPowerForOp(operation);    
    }
    
    
    
    /**
     * Can be called with a CellPower that is not attached to any cell; cp and its PVTF must be
     * non-null.
     */
    public static Power calcMaxDynamicPower(CellPower cp){
       // The reference frequency is the one recorded in the power model's own PVTF, so no
       // caller-supplied frequency is involved.
       Frequency refF = cp.getPvtf().getFrequency();
       PortCapability refPC = PortCapability.PC_1R;
       // Despite the method name, the result includes static power: it is static power plus the
       // dynamic power for PC_1R at the reference frequency.
       return cp.getStaticPower().add(cp.getDynamicPowerForOp(refPC, refF));
    }
    
    /**
     * The summary of a cell is just its name.
     */
    @Override
    public String summary() {
        return this.getName();
    }
    
    /**
     * Builds a size label from the sub-cell count, sub-cell words and bits, for example count 4,
     * words 512, bits 32 gives "4x512x32". It uses the sub-cell words rather than getWords, and it
     * throws NullPointerException if any of the three getters returns null.
     */
    public String formattedCellSizeString() {
        String s = "";
        if (this.getSubCellCount().intValue()!=1) {
            // Only prefix the sub cell count when it is not 1
            s += this.getSubCellCount().intValue() + "x";
        }
        // With a count of 1 the prefix is skipped, so 512 words of 32 bits gives "512x32".
        s += getSubCellWords().intValue() + "x" + getBits().intValue();
        return s;
    }
    
    /**
     * Built once when the class is initialised, from Cell.class rather than from a subclass, and
     * shared by every instance of every subclass.
     */
    private static final Map<String, Method> gettersMap = FilterUtils.createFiltersMap(Cell.class); 
    @Override
    public Comparable<?> extractProperty(String propName) {
        return Utils.extractProperty(this, gettersMap, propName);
    }


    /**
     * Lombok generates equals and hashCode over every field, plus a constructor that takes all
     * fields in declaration order. Reordering or adding fields therefore changes both that
     * constructor's signature and equality.
     */
    @EqualsAndHashCode
    @AllArgsConstructor
    public static class UnNormalized {
        public String name;
        public String wrapperName;
        public String wrapperTieoffName;
        public String memoirName;
        public Words.UnNormalized words;
        public Bits.UnNormalized bits;
        public Integer columnMuxDecode;
        public Area.UnNormalized area;
        public Width.UnNormalized width;
        public Depth.UnNormalized depth;
        public Frequency.UnNormalized maxFrequency;
        public Frequency.UnNormalized minFrequency;
        public PortCapability.UnNormalized portCapability;
        public CellPower.UnNormalized power;
        /**
         * Voltage and temperature are held as two separate fields instead of a Pvt object; the
         * constructor pulls them out of the cell's Pvt.
         */
        public Voltage.UnNormalized voltage;
        public Temperature.UnNormalized temperature;
        public TransistorVt.UnNormalized periphVt;
        public TransistorVt.UnNormalized wrapVt;
        public Boolean powerGated;
        public Boolean registeredReadData;
        public Boolean registeredWriteData;
        public Boolean eccBitsPresent;
        public Boolean bistPresent;
        public Boolean redundancyPresent;
        public Boolean columnRedundancy;
        public Boolean rowRedundancy;
        public Boolean asyncWriteThrough;
        public Latency.UnNormalized readDelayCycles;
        public Boolean physicalDesignPresent;

        public Atom.UnNormalized readAtoms;
        public Atom.UnNormalized writeAtoms;
        public Atom.UnNormalized eccAtoms;
        public Bits.UnNormalized writeGranularity;
        public Bits.UnNormalized readGranularity;
        
        public BankCount.UnNormalized subCellCount;
        public Words.UnNormalized subCellWords;
        
        public Period.UnNormalized refreshPeriod;
        public Integer numConcurrentRefresh;
        
        public Period.UnNormalized tco;
        public Period.UnNormalized tsetup;
        
        /**
         * Pin snapshots keyed by the same pin names as the source cell's map.
         */
        public Map<String, Pin.UnNormalized> hinterface;

        /**
         * Strings, Integers and Booleans are copied as they are, while every value-typed property
         * is wrapped in its UnNormalized form only when the getter returns non-null, so absent
         * properties stay null. Getters without a field here, such as getLatency and
         * getLibraryProperties, are not captured.
         */
        public UnNormalized(Cell c) {
            name = c.getName();
            wrapperName = c.getWrapperName();
            wrapperTieoffName = c.getWrapperTieoffName();
            memoirName = c.getMemoirName();
            // Each getter is called twice, once for the null check and once for the wrap, so a
            // subclass getter with side effects runs twice.
            words = c.getWords()==null?null:new Words.UnNormalized(c.getWords());
            bits = c.getBits()==null?null:new Bits.UnNormalized(c.getBits());
            columnMuxDecode = c.getColumnMuxDecode();
            area = c.getArea()==null?null:new Area.UnNormalized(c.getArea());
            width = c.getWidth()==null?null:new Width.UnNormalized(c.getWidth());
            depth = c.getDepth()==null?null:new Depth.UnNormalized(c.getDepth());
            maxFrequency = c.getMaxFrequency()==null?null:new Frequency.UnNormalized(c.getMaxFrequency());
            minFrequency = c.getMinFrequency()==null?null:new Frequency.UnNormalized(c.getMinFrequency());
            portCapability = c.getPortCapability()==null?null:new PortCapability.UnNormalized(c.getPortCapability());
            power = c.getPower()==null?null:new CellPower.UnNormalized(c.getPower());
            // Voltage stays null when either the Pvt or its voltage is null; both checks are
            // needed because the Pvt may exist without a voltage.
            voltage = c.getPvt()!=null && c.getPvt().getVoltage() != null?new Voltage.UnNormalized(c.getPvt().getVoltage()):null ;
            // Temperature follows the same two-level null check as voltage.
            temperature = c.getPvt()!=null && c.getPvt().getTemperature() != null?new Temperature.UnNormalized(c.getPvt().getTemperature()):null;
            periphVt = c.getPeriphVt()==null?null:new TransistorVt.UnNormalized(c.getPeriphVt());
            wrapVt = c.getWrapVt()==null?null:new TransistorVt.UnNormalized(c.getWrapVt());
            powerGated = c.getPowerGated();
            registeredReadData = c.getRegisteredReadData();
            registeredWriteData = c.getRegisteredWriteData();
            eccBitsPresent = c.getEccBitsPresent();
            bistPresent = c.getBistPresent();
            redundancyPresent = c.getRedundancyPresent();
            rowRedundancy = c.getRowRedundancy();
            columnRedundancy = c.getColumnRedundancy();
            asyncWriteThrough = c.getAsyncWriteThrough();
            readDelayCycles = c.getReadDelayCycles()==null?null:new Latency.UnNormalized(c.getReadDelayCycles());
            physicalDesignPresent = c.getPhysicalDesignPresent();
            
            readAtoms = c.getReadAtoms()==null?null:new Atom.UnNormalized(c.getReadAtoms());
            writeAtoms = c.getWriteAtoms()==null?null:new Atom.UnNormalized(c.getWriteAtoms());
            eccAtoms = c.getEccAtoms()==null?null:new Atom.UnNormalized(c.getEccAtoms());
            writeGranularity = c.getWriteGranularity()==null?null:new Bits.UnNormalized(c.getWriteGranularity());
            readGranularity = c.getReadGranularity()==null?null:new Bits.UnNormalized(c.getReadGranularity());
            
            subCellCount = c.getSubCellCount()==null?null:new BankCount.UnNormalized(c.getSubCellCount());
            subCellWords = c.getSubCellWords()==null?null:new Words.UnNormalized(c.getSubCellWords());
            
            refreshPeriod = c.getRefreshPeriod()==null?null:new Period.UnNormalized(c.getRefreshPeriod());
            numConcurrentRefresh = c.getNumConcurrentRefresh();
            
            tco = c.getTco()==null?null:new Period.UnNormalized(c.getTco());
            tsetup = c.getTsetup()==null?null:new Period.UnNormalized(c.getTsetup());
            
            // When the cell has no pin map the field stays null instead of an empty map, so
            // readers can tell a missing interface from an empty one.
            if(c.getHinterface()!= null){
                // A fresh map is created, so later changes to the cell's own map do not reach this
                // snapshot's map.
                hinterface = Utils.newHashMap();
                for(String pinName : c.getHinterface().keySet()){
                    // Every pin is wrapped on its own; getHinterface is called again for each key,
                    // so the source map should not change while this loop runs.
                    hinterface.put(pinName, new Pin.UnNormalized(c.getHinterface().get(pinName)));
                }
            }
        }

        /**
         * Leaves every field null so that an instance can be created empty and its public fields
         * filled in afterwards.
         */
        public UnNormalized() {
        }
    }
}

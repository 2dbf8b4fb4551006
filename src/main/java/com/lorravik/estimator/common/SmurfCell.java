/*
 * Parses a colon-separated name=value spec into a smurf cell description and builds the single
 * Cell2 it stands for. The constructor first tries the old key set (bw, sfa). Only when some field
 * is not an old key does it parse and validate the new keys (rmux, wmux, rbmap, wbmap), and
 * isOldSmurf records which path won. getSmurfCells then derives a latency from that form, filters
 * by a maximum frequency based on bit count, and hands mux values and length-adjusted bitmaps to
 * the static generateCell, which names the cell and sets its area from getArea. summary writes the
 * new keys back in the same format.
 */
package com.lorravik.estimator.common;

import com.lorravik.common.util.Summarizable;
import com.lorravik.common.util.Utils;

import java.beans.ConstructorProperties;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SmurfCell implements Summarizable {

    /**
     * Maximum-frequency tiers returned by getMaxFreq, chosen by the cell's total bit count (words
     * times bits).
     */
    private static final Frequency f_1_5_Ghz = new Frequency(1500L, Frequency.FrequencyUnit.MHz);
    private static final Frequency f_1_2_Ghz = new Frequency(1200L, Frequency.FrequencyUnit.MHz);
    private static final Frequency f_800_Mhz = new Frequency(800L, Frequency.FrequencyUnit.MHz);

    /**
     * Fixed latencies for old-format cells, picked in getSmurfCells by the bw flag.
     */
    public static final Latency FIXED_SMURF_LATENCY = Latency.of(0);
    public static final Latency FIXED_N_BW_SMURF_LATENCY = Latency.of(1);
    public static final String STRUCTURED_FLOP_ARRAY = "sfa";
    private static final String NAME_VALUE_PAIR_SEPARATOR = "=";
    private static final String FIELD_SEPARATOR = ":";

    /**
     * Built from null, so every key stays empty while isDefaultSmurf and isOldSmurf both keep
     * their initial true.
     */
    public static final SmurfCell NONE = new SmurfCell(null);

    private static final Diag EMPTY_DIAG = Diag.NEW_EMPTY();
    /**
     * isDefaultSmurf turns false for any non-null input, even an empty string; isOldSmurf turns
     * false only after new-format keys parse and validate.
     */
    private  boolean isDefaultSmurf = true;
    private  boolean isOldSmurf = true;

    /**
     * Keys of the new format; only rmux is required, which validateSmurfInputs enforces.
     */
    public enum SmurfKey {
        rmux("Read MUX", true),
        wmux("Write MUX", false),
        rbmap("Read bitmap", false),
        wbmap("Write bitmap", false);

        @Getter private final String desc;
        @Getter private final boolean isReq;

        @ConstructorProperties({"desc", "isReq"})
        SmurfKey(String desc, boolean isReq) {
            this.desc = desc;
            this.isReq = isReq;
        }
    }

    /**
     * Keys of the old format; containsOldSmurfKey treats an input as old only if every field uses
     * one of these names.
     */
    public enum SmurfOldKey {
        bw("Bit Writable", false),
        sfa("Structured Flop Array", false);

        @Getter private final String desc;
        @Getter private final boolean req;

        @ConstructorProperties({"desc", "req"})
        SmurfOldKey(String desc, boolean req) {
            this.desc = desc;
            this.req = req;
        }
    }

    /**
     * Each map holds an entry for every key from construction on, with "" meaning unset, so the
     * getters and isEmpty checks never meet a missing key.
     */
    private final EnumMap<SmurfKey, String> smurfInputs = new EnumMap<>(SmurfKey.class);
    private final EnumMap<SmurfOldKey, String> smurfOldInputs = new EnumMap<SmurfOldKey, String>(SmurfOldKey.class);

    /**
     * Any failure while parsing is rethrown as a RuntimeException that keeps only the message,
     * e.g. "rmux=4:foo=1" fails with "Cannot map smurf input: foo".
     */
    public SmurfCell(String input) {
        try {
            for (SmurfKey key : SmurfKey.values())
                smurfInputs.put(key, "");
            for (SmurfOldKey key : SmurfOldKey.values())
                smurfOldInputs.put(key, "");
            if (input != null) {
                if (input.isEmpty() == false) {
                    // The old-format check runs first and may already store bw or sfa values from
                    // leading fields even when it returns false; those values are read only while
                    // isOldSmurf stays true.
                    if (!containsOldSmurfKey(input)) {
                        // New format, e.g. "rmux=4:rbmap=10": each field needs a known SmurfKey
                        // and a non-empty value, and a repeated key keeps its last value.
                        for (String keys : input.split(FIELD_SEPARATOR)) {
                            String[] keyValuePair = keys.split(NAME_VALUE_PAIR_SEPARATOR);
                            if (keyValuePair.length > 2) {
                                throw new IllegalArgumentException("Malformed smurf input: " + input);
                            } else if (valueOf(keyValuePair[0]) == null) {
                                throw new IllegalArgumentException("Cannot map smurf input: " + keyValuePair[0]);
                            } else if (keyValuePair[1] == null || keyValuePair[1].isEmpty()) {
                                throw new IllegalArgumentException("Improper value specified for smurf input: " + keyValuePair[0]);
                            }
                            smurfInputs.put(valueOf(keyValuePair[0]), keyValuePair[1]);
                        }
                        // Checks run only after all fields are stored, so a missing rmux is caught
                        // regardless of field order.
                        validateSmurfInputs();
                        isOldSmurf = false;
                    }
                    else
                        isDefaultSmurf = false;
                }
                // Also reached for empty input, so "" yields a non-default cell that still counts
                // as old-format with no keys set.
                isDefaultSmurf = false;
            }
        }
        catch (Throwable t) {
            throw new RuntimeException(t.getMessage());
        }
    }

    /**
     * Returns true only if every field names a SmurfOldKey, e.g. "bw=1:sfa=true"; it returns false
     * at the first unknown name and throws if a field reached before that is not exactly one
     * key=value pair.
     */
    private boolean containsOldSmurfKey (String input) {
        int totalKeys = 0;
        int oldKeys = 0;
        for (String keys : input.split(FIELD_SEPARATOR)) {
        totalKeys++;
        String[] kv = keys.split(NAME_VALUE_PAIR_SEPARATOR);
        if (kv.length != 2)
            throw new IllegalArgumentException("Malformed smurf input: " + input);
        try {
            // SmurfOldKey.valueOf throws for unknown names, and that exception is what marks the
            // input as new-format.
            smurfOldInputs.put(SmurfOldKey.valueOf(kv[0]), kv[1]);
            oldKeys++;
        }
        catch (Exception e) {
            return false;
        }
        }
        return (totalKeys == oldKeys);
    }

    /**
     * Required keys are checked first, then every non-empty value: muxes must be positive
     * integers, bitmaps strings of 0s and 1s.
     */
    private void validateSmurfInputs() {
        // validate for missing mandatory field
        for (SmurfKey key : SmurfKey.values()) {
            if (key.isReq() && smurfInputs.get(key).isEmpty())
                throw new IllegalArgumentException("Required smurf input, " + key.name() + " is missing");
        }
        // validate mux values
        if (smurfInputs.get(SmurfKey.rmux).isEmpty() == false)
            validateInt(SmurfKey.rmux);
        if (smurfInputs.get(SmurfKey.wmux).isEmpty() == false)
            validateInt(SmurfKey.wmux);
        if (smurfInputs.get(SmurfKey.rbmap).isEmpty() == false)
            validateBitMap(SmurfKey.rbmap);
        if (smurfInputs.get(SmurfKey.wbmap).isEmpty() == false)
            validateBitMap(SmurfKey.wbmap);
    }

    /**
     * The positivity check throws inside the try, so it is caught and rewrapped too: "0" for rmux
     * ends as "Improper value specified for smurf input, rmux[Smurf input, rmux cannot be zero or
     * negative]"; non-numbers carry Integer.parseInt's message instead.
     */
    private void validateInt(SmurfKey key) {
        try {
            Integer parsedValue = Integer.parseInt(smurfInputs.get(key));
            if (parsedValue < 1)
                throw new IllegalArgumentException("Smurf input, " + key.name() + " cannot be zero or negative");
        } catch (Throwable t) {
            throw new IllegalArgumentException("Improper value specified for smurf input, " + key.name()+"["+t.getMessage()+"]");
        }
    }

    /**
     * The whole value must match, so "1010" passes while "" or "102" fail; length is not checked
     * here but adjusted later by getBitMap.
     */
    private void validateBitMap(SmurfKey key) {
        String bitMap = smurfInputs.get(key);
        if (bitMap.matches("[01]+") == false)
            throw new IllegalArgumentException("Improper bitmap value specified for smurf input, " + key.name());
    }

    /**
     * Returning null instead of throwing lets the constructor report an unmapped key with its own
     * message.
     */
    private SmurfKey valueOf(String str) {
        try {
            return SmurfKey.valueOf(str);
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Only String values are accepted; null or any other type raises EstimatorRuntimeException.
     */
    public static SmurfCell of(Object o) {
        if (o instanceof String)
            return new SmurfCell((String) o);
        throw new EstimatorRuntimeException("Can't make SmurfCell of " + o);
    }

    public String getRMux() {
        return smurfInputs.get(SmurfKey.rmux);
    }

    public String getWMux() {
        return smurfInputs.get(SmurfKey.wmux);
    }

    public String getRBMap() {
        return smurfInputs.get(SmurfKey.rbmap);
    }

    public String getWBMap() {
        return smurfInputs.get(SmurfKey.wbmap);
    }

    /**
     * 0 when rmux is unset; for the new format the value was already checked to be a positive
     * integer.
     */
    private Integer getRMuxVal() {
        return (smurfInputs.get(SmurfKey.rmux).isEmpty() == false) ? Integer.parseInt(smurfInputs.get(SmurfKey.rmux)) : 0;
    }

    /**
     * An unset wmux falls back to the read mux, so a spec with only rmux=4 uses 4 for both.
     */
    private Integer getWMuxVal() {
        return (smurfInputs.get(SmurfKey.wmux).isEmpty() == false) ? Integer.parseInt(smurfInputs.get(SmurfKey.wmux)) : this.getRMuxVal();
    }

    // Read bitmap if specified, otherwise derived from the read mux, "0" if neither is given
    private String getRBitMapVal(Integer words) {
        if (smurfInputs.get(SmurfKey.rbmap).isEmpty() == false) {
            return getBitMap(SmurfKey.rbmap, this.getRMuxVal(),words);
        }
        else {
            if (smurfInputs.get(SmurfKey.rmux).isEmpty() == false)
                {
                    int muxVal = this.getRMuxVal();
                    // A mux of 1 means one stage; otherwise Utils.lg(words, muxVal) gives the
                    // stage count and so the bitmap length.
                    int stages = (muxVal==1)? muxVal : Utils.lg(words, muxVal);
                    String rbMap = "";
                    for (int i = 0; i < stages - 1; i++)
                        rbMap += "0";
                    // The derived map is a single leading 1 followed by stages-1 zeros, e.g. 3
                    // stages give "100"; a stage count of 1 or less gives "1".
                    return "1"+rbMap;
                }
            else
                return "0";
        }
    }

    /**
     * Uses the write bitmap sized by the write mux when given, otherwise reuses the read bitmap
     * for the same word count.
     */
    private String getWBitMapVal(Integer words) {
        if (smurfInputs.get(SmurfKey.wbmap).isEmpty() == false)
            return getBitMap(SmurfKey.wbmap, this.getWMuxVal(),words);
        else
            return this.getRBitMapVal(words);
    }

    /**
     * Fits a user bitmap to the stage count: shorter maps get leading zeros and a logged warning,
     * longer ones keep their rightmost characters; with 3 stages "1" becomes "001" and "10110"
     * becomes "110".
     */
    private String getBitMap(SmurfKey key, int muxVal, int words) {
        String map = smurfInputs.get(key);
        int stages = (muxVal==1)?muxVal: Utils.lg(words, muxVal);
        if (map.length() < stages) {
            log.warn("Expected length of bitmap value is missing for smurf input, " + key.name());
            int diff = stages - map.length();
		String prefix = "";
		for (int i = 0; i < diff; i++)
		    prefix += "0";
		return prefix + map;
        }
        return map.substring(map.length() - stages);
    }

    public Boolean isDefaultSmurf () {
        return isDefaultSmurf;
    }
 
    /**
     * Latency in cycles is the number of 1s in the read bitmap, e.g. "101" gives 2 and a derived
     * "100" gives 1.
     */
    private Integer getLatency(Integer words) {
	char[] map = getRBitMapVal(words).toCharArray();
	int len = map.length;
	int latency = 0;
	for (int i = 0; i < len; i++) {
		if (map[i] == '1') {
			latency++;
		}
	}
	return latency;
}

    /**
     * True only when bw parses as the integer 1; empty, other numbers or non-numeric text all
     * yield false.
     */
    private boolean isBitWritable() {
        try {
            return (smurfOldInputs.get(SmurfOldKey.bw).isEmpty() == false) ? (Integer.parseInt(smurfOldInputs.get(SmurfOldKey.bw)) == 1) : false;
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * Boolean.parseBoolean counts only "true" in any letter case; anything else yields false.
     */
    private boolean isStructuredFlopArray () {
        try {
            return (smurfOldInputs.get(SmurfOldKey.sfa).isEmpty() == false) ? Boolean.parseBoolean(smurfOldInputs.get(SmurfOldKey.sfa)) : false;
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * Builds at most one cell for the actual words and bits: no cells plus a
     * MAXF_FILTERED_ALL_CELLS diag when opf exceeds the size-based limit, otherwise one cell
     * wrapped in a 1 by 1 SuperPackedCell with the given flop counts; either way the map has one
     * entry keyed by the latency.
     */
    public RV<HashMap<Latency, List<GeneralSuperPackedCell>>> getSmurfCells(CostFunction cf, PortCapability fmulPC, PortCapability cellPC, Frequency fOrig, Frequency opf,
                                                                            Words wl, Bits bl, Words wActual, Bits bActual, WSPType wspt, Integer flopmem, Integer flopcmd, UnitArea unitArea) {

            long w = wActual.intValue();
            long b = bActual.intValue();
            long tbits = w * b;

            Frequency maxF = getMaxFreq(tbits);
            // Old-format cells get 0 cycles when bit-writable and 1 otherwise; new-format cells
            // count the 1s in the read bitmap sized for the actual word count.
            Latency lat = (isOldSmurf) ? (isBitWritable()) ? FIXED_SMURF_LATENCY : FIXED_N_BW_SMURF_LATENCY : Latency.of(getLatency(wActual.intValue()));
            List<GeneralSuperPackedCell> cells = new ArrayList<>();
            Diag diag = EMPTY_DIAG;
            if (opf.compareTo(maxF) > 0)
                diag = Diag.of(Diag.Msg.MAXF_FILTERED_ALL_CELLS, opf);
            else {
                // noBitWrite is true when the requested width bl equals bActual and, for the old
                // format, bw is not 1; old-format cells also get zero muxes and "0" bitmaps.
                Cell c = (isOldSmurf)?generateCell(cellPC, wActual, bActual, lat, 0, 0, "0", "0", (bl.equals(bActual)) && !isBitWritable(), unitArea, true, isStructuredFlopArray()) :
                                      generateCell(cellPC, wActual, bActual, lat, getRMuxVal(), getWMuxVal(), getRBitMapVal(wActual.getValue()), getWBitMapVal(wActual.getValue()), (bl.equals(bActual)), unitArea, false, false);
                GeneralSuperPackedCell spc = new SuperPackedCell(c, 1, 1, flopmem, flopcmd);
                cells.add(spc);
            }
            HashMap<Latency, List<GeneralSuperPackedCell>> ret = Utils.hashMap(lat, cells);
            return RV.of(ret, diag);
    }

    /**
     * Fills a Cell2 with fixed smurf library properties, a size-based max frequency, zero power
     * and a one-bank layout; read-write ports count as both read and write ports in the area
     * estimate.
     */
    public static Cell generateCell(PortCapability cellPC, Words wActual, Bits bActual, Latency lat, Integer rmux, Integer wmux, String rbmap, String wbmap,
                                    boolean noBitWrite, UnitArea unitArea, boolean isOldSmurf, Boolean isSaf) {
        long w = wActual.intValue();
		long b = bActual.intValue();
		long tbits = w * b;
        Frequency maxF = getMaxFreq(tbits);
        int n_rw = cellPC.numReadWritePorts();
		int n_wrt = n_rw + cellPC.numWritePorts();
		int n_rd = n_rw + cellPC.numReadPorts();
		boolean bwr;
		if (noBitWrite) {
			bwr = false;
		} else {
			bwr = true;
		}
        Area area = getArea(unitArea, wActual.getValue(), bActual.getValue(), n_rd, n_wrt);
        Cell2 c = new Cell2();
        // Names encode what sets cells apart, e.g. an old-format 16x8 cell with latency 1, no bit
        // writes and sfa ends in "_16x8_1_0_sfa" after "Smurf_" and cellPC.summary().
        String name = (isOldSmurf) ? "Smurf_" + cellPC.summary() + "_" + wActual.intValue() + "x" + bActual.intValue() + "_" + lat.getValue()+"_"+(bwr?"1":"0")+(isSaf?"_sfa":"") :
                                     "Smurf_" + cellPC.summary() + "_" + wActual.intValue() + "x" + bActual.intValue() + "_" + lat.getValue()+"_"+rmux+"_"+ wmux+"_"+rbmap+"_"+wbmap+"_"+(bwr?"1":"0");
        c.setName(name);
        c.setMemoirName(name);
        c.setWords(wActual);
        c.setSubCellCount(BankCount.ONE);
        c.setSubCellWords(wActual);
        c.setBits(bActual);
        c.setArea(area);
        c.setMaxFrequency(maxF);
        c.setMinFrequency(Frequency.ONE_MHZ);
        c.setPortCapability(cellPC);
        c.setZeroPower();
        // Bit-writable cells write one bit at a time; otherwise writes cover the whole width, as
        // reads always do.
        c.setWriteGranularity((bwr) ? Bits.ONE : bActual);
        c.setReadGranularity((bActual));
        c.setReadDelayCycles(lat);
        c.setNumConcurrentRefresh(0);
        c.setColumnMuxDecode(1);
        LibraryProperties libProp = new LibraryProperties();
        libProp.setLibraryName("smurf");
        libProp.setMemoryFamily("smurf");
        libProp.setVendorName("memoir");
        libProp.setVendorNode("smurf");
        c.setLibraryProperties(libProp);
        return c;
    }

    /**
     * Up to 10240 bits gives 1.5 GHz, up to 102400 gives 1.2 GHz, anything larger 800 MHz; e.g.
     * 64x32 = 2048 bits gives 1.5 GHz and 1024x128 = 131072 bits gives 800 MHz.
     */
    private static Frequency getMaxFreq(long tbits) {
        if( tbits <= 500)
            return f_1_5_Ghz;
        else if( tbits <= 1024)
            return f_1_5_Ghz;
        else if( tbits <= 5120)
            return f_1_5_Ghz;
        else if( tbits <= 8192)
            return f_1_5_Ghz;
        else if( tbits <= 10240)
            return f_1_5_Ghz;
        else if( tbits <= 102400)
            return f_1_2_Ghz;
        else if( tbits <= 512000)
            return f_800_Mhz;
        else
            return f_800_Mhz;
    }

    /**
     * Area is one flop per bit plus gate area times a gate count from three terms: read logic of
     * 2·words·bits per read port, write logic growing with extra write ports, and decode gates per
     * port scaled by Utils.getRoundedUpInteger(bits, 10); with 16 words, 8 bits and one port of
     * each kind the first two terms are 256 and 128.
     */
    private static Area getArea(UnitArea unitArea, int words, int bits, int readPorts, int writePorts) {
        double bitTerm = (double)(2*words)*bits*readPorts;
        double writeTerm = (double)(2*writePorts - 1)*words*bits + words*(writePorts-1)*Utils.getRoundedUpInteger(bits, 10);
        double decodeTerm = (double)decodeGates(words)*(readPorts+writePorts)*Utils.getRoundedUpInteger(bits, 10);
        Area flop_area = unitArea.getFlop().getArea().mult((double)words*(double)bits);
        Area abc = unitArea.getGate().getArea().mult(bitTerm + writeTerm + decodeTerm);
        return abc.add(flop_area);

    }

    /**
     * Sums powers of two from 2 up to Utils.nextPowerOf2(words), i.e. 2n-2 for that power n: if it
     * returns 8 the loop adds 2, 4 and 8 for 14; a single word is a special case costing 2.
     */
    private static int decodeGates(int words) {
        if(words == 1)
            return 2;
        int decode = 1;
        int gates = 0;
        int nextPowOf2 = Utils.nextPowerOf2(words);
        while (decode < nextPowOf2)
            {
                decode = decode * 2;
                gates = gates + decode;
            }
        return gates;
    }

    @Override
    public String summary() {
        // Lists every new-format key in declaration order, unset ones with an empty value, e.g.
        // "rmux=4:wmux=:rbmap=10:wbmap="; old-format keys never appear.
        return Utils.join(FIELD_SEPARATOR, Utils.filterNotNull(Utils.map(new Utils.fn1<String, SmurfKey>() {
            @Override
            public String invoke(SmurfKey k) {
                return k + NAME_VALUE_PAIR_SEPARATOR + smurfInputs.get(k);
            }
        }, Arrays.asList(SmurfKey.values()))));
    }
}

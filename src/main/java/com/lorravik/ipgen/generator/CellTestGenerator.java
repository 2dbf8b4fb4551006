/*
 * Generates memory-cut test inputs for every library of a vendor and technology configuration.
 * Libraries come from a LibraryManager that is also registered with LibraryManagerConnector, and
 * empty libraries are skipped. Each library is checked for one supported port capability and no
 * subcells. Its cells that have physical design data are then grouped by a CellKey of frequency,
 * power-of-two width, latency and bit-writability. Each group is split into batches capped by word
 * and cell totals, and each batch becomes an IpgenInput wrapping an IP over a stacked, optionally
 * subpacked, bank. One CutEmitSession runs over a group's inputs before scripts are emitted for
 * each of them.
 */
package com.lorravik.ipgen.generator;

import com.lorravik.common.libmgr.LibraryManager;
import com.lorravik.common.libmgr.ReadVendorTechConfigFile;
import com.lorravik.common.license.ToolLicenseContext;
import com.lorravik.common.util.EmitUtils;
import com.lorravik.common.util.Utils;
import com.lorravik.estimator.common.Cell;
import com.lorravik.estimator.common.ErrorCorrection;
import com.lorravik.estimator.common.Library;
import com.lorravik.estimator.common.LibraryProperties;
import com.lorravik.estimator.common.PortCapability;
import com.lorravik.ipgen.emit.script.ScriptUtils;
import com.lorravik.ipgen.emit.session.CutEmitSession;
import com.lorravik.ipgen.emit.session.SessionRunHolder;
import com.lorravik.ipgen.emit.session.TreeSession;
import com.lorravik.ipgen.ip.data.BankLike;
import com.lorravik.ipgen.ip.data.BitSidePacked;
import com.lorravik.ipgen.ip.data.EmitConfig;
import com.lorravik.ipgen.ip.data.IP;
import com.lorravik.ipgen.ip.data.IpgenInput;
import com.lorravik.ipgen.ip.data.LibraryManagerConnector;
import com.lorravik.ipgen.ip.data.StackedBanks;
import com.lorravik.ipgen.ip.data.SubPackedBank;
import com.lorravik.ipgen.ip.data.TypeBank;
import com.lorravik.ipgen.ip.data.TypeGroup;
import com.lorravik.ipgen.run.ArgParseException;
import com.lorravik.ipgen.run.IpgenArgProcessor;
import com.lorravik.ipgen.translation.estimator.CutInfo;
import com.lorravik.ipgen.translation.estimator.CutResult;
import com.lorravik.ipgen.translation.estimator.TypeBase;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CellTestGenerator {
    private static final Logger L = LoggerFactory.getLogger(CellTestGenerator.class);

    /**
     * ProcessCells checks both limits only after adding a cell, so a closed batch ends with the
     * cell that pushed it past one of them.
     */
    private static final int maxWords = 512*1024;
    private static final int maxCells = 100;
    /**
     * Default operating frequency in hertz (200 MHz), used whenever a cell's frequency range
     * allows it.
     */
    private static final long defFreq = 200*1000*1000;
    /**
     * Width multiplier for BitSidePacked: the packed width is the wrapped cell's bits times this
     * factor.
     */
    private static final int bspf = 2;
    /**
     * Subpacking factor: a subpacked cut has this many times the words and bits reduced by the
     * same factor.
     */
    private static final int subpf = 2;

    /**
     * Grouping key for cells that can share one cut; equals and hashCode both cover all four
     * fields, so it works as a HashMap key.
     */
    private static final class CellKey {
        private final long freq; // hz
        private final int bits;
        private final int latency;
        private final boolean bitwritable;

        /**
         * Bit-writability holds only when the write granularity is exactly 1; any coarser
         * granularity groups the cell as not bit-writable.
         */
        private CellKey (Cell cell) {
            freq = getFreqFor(cell);
            bits = Utils.nextPowerOf2(cell.getBits().intValue()); // rounded up to a power of two
            latency = cell.getLatency().intValue();
            bitwritable = cell.getWriteGranularity().intValue() == 1;
        }

        /**
         * Keeps defFreq inside the cell's range: a 250 MHz minimum gives 250 MHz, a 150 MHz
         * maximum gives 150 MHz, otherwise 200 MHz; the minimum test runs first, so it wins if
         * both bounds fall outside.
         */
        private static long getFreqFor(Cell cell) {
            if (cell.getMinFrequency().getNormalizedValue() > defFreq) {
                return cell.getMinFrequency().getNormalizedValue();
            } else if (cell.getMaxFrequency().getNormalizedValue() < defFreq) {
                return cell.getMaxFrequency().getNormalizedValue();
            } else {
                return defFreq;
            }
        }

        /**
         * For example, bits 64, index 3 and batch 1 give "Cut_64_3_1".
         */
        public String getName (int index, int batchId) {
            return "Cut_" + bits + "_" + index + "_" + batchId;
        }

        public long getFreq() {
            return freq;
        }

        public int getBits() {
            return bits;
        }

        public int getLatency() {
            return latency;
        }

        public boolean isBitwritable() {
            return bitwritable;
        }

        public boolean equals (Object o) {
            if (o == this) return true;
            if (!(o instanceof CellKey)) return false;
            final CellKey other = (CellKey) o;
            if (getFreq() != other.getFreq()) return false;
            if (getBits() != other.getBits()) return false;
            if (getLatency() != other.getLatency()) return false;
            if (isBitwritable() != other.isBitwritable()) return false;
            return true;
        }

        /**
         * Folds the 64-bit frequency into an int by XORing its high and low halves, so keys that
         * are equal always hash alike.
         */
        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            final long freqValue = getFreq();
            result = result * PRIME + (int) (freqValue >>> 32 ^ freqValue);
            result = result * PRIME + getBits();
            result = result * PRIME + getLatency();
            result = result * PRIME + (isBitwritable() ? 79 : 97);
            return result;
        }

        public String toString() {
            return "CellTestGenerator.CellKey(" + "freq=" + getFreq() + ", bits=" + getBits() + ", latency=" + getLatency() + ", bitwritable=" + isBitwritable() + ")";
        }
    }

    /**
     * Expects exactly vendor, technology and output directory, in that order.
     */
    public static void main(String[] args) {
        if (args.length != 3) {
            throw new RuntimeException("Number of arguments should be 3 .. input cmd = " + EmitUtils.toSpacedString((Object[]) args));
        }
        Utils.setLogLevel(L,"info");
        CreateCellTests(args[0], args[1], args[2]);
    }

    /**
     * Sets the license scope and quiets TreeSession logging to warnings before generating into a
     * fixed local directory.
     */
    @Test
    public void TestArm40 () {
        ToolLicenseContext.setLicenseScope(ToolLicenseContext.ToolLicScope.MEMOGEN);
        Utils.setLogLevel(L, "info");
        Utils.setLogLevel(TreeSession.L, "warn");
        CreateCellTests("avago", "16nm", "E:\\test");
    }

    /**
     * Supported port capabilities and the algorithm name used for each; DoSanity rejects any
     * library whose capability is absent here.
     */
    private static HashMap<PortCapability, String> portAlgoMap = Utils.hashMap(
            PortCapability.PC_1RW, "1RW_B1",
            PortCapability.PC_1R1W, "1R1W_B10",
            PortCapability.PC_2RW, "2RW_B40",
            PortCapability.PC_2R2W, "2R2W_B50");

    private static void CreateCellTests (String vendor, String tech, String outdir) {
        L.info("Generating Cell Test for " + vendor + " " + tech + ".   Output Dir = "+ outdir);
        // The manager is registered with the connector before any library is processed, and each
        // library writes into a subdirectory named after it.
        LibraryManager lm = LibraryManager.newProviderfromLibContext(ReadVendorTechConfigFile.getConfig(vendor, tech)).newLibMgr();
        LibraryManagerConnector.instance(lm);
        for (Library lib: lm.getGlobalLibraryList()) {
            L.info ("Processing " + lib.getProperties().getLibraryName());
            // Skipping empty libraries also keeps DoSanity from reading the first element of an
            // empty list.
            if (lib.getCells().size() == 0) continue;
            CreateCellTestsForLib(lib.getProperties(), lib.getCells(), outdir + File.separator + lib.getProperties().getLibraryName());

        }
    }

    /**
     * DoSanity runs first so every cell shares one port capability, which ProcessBatch takes from
     * the first cell of a batch.
     */
    private static void CreateCellTestsForLib (LibraryProperties properties, List<Cell> cells, String outdir) {
        DoSanity (cells, properties.getLibraryName());
        HashMap<CellKey, List<Cell>> cellMap = getCellMap(cells);

        EmitConfig emitConfig = new EmitConfig(properties.getVendorName(), properties.getVendorNode(), outdir);
        SessionRunHolder runConfig = null;
        try {
            // Run settings come from a fixed argument string that includes the library's output
            // directory; a parse failure is rethrown unchecked.
            runConfig = new SessionRunHolder(new IpgenArgProcessor("-rgr -fr -ll warn -dir " + outdir, new LinkedList<String>()));
        } catch (ArgParseException e) {
            throw new RuntimeException(e);
        }

        // Each key gets its own index so cut names stay distinct across groups of the same width;
        // HashMap iteration order decides which group gets which index.
        int uniqueIdx = 0;
        for (CellKey ck: cellMap.keySet()) {
            ProcessCells (ck, cellMap.get(ck), uniqueIdx++, runConfig, emitConfig);
        }
    }

    /**
     * With 250 small cells, a batch closes on its 101st cell, giving batches of 101, 101 and 48
     * cells, numbered 0, 1 and 2.
     */
    private static void ProcessCells (CellKey ck, List<Cell> cells, int uniqueIdx, SessionRunHolder runConfig, EmitConfig emitConfig) {
        L.info(ck.toString() + " Cells  = " + cells.size());
        List<IpgenInput> cutRes = new LinkedList<>();
        List<Cell> batch = null;

        int totalWords = 0;
        int totalCells = 0;
        int batchId = 0;

        for (Cell c: cells) {
            if (batch == null) {
                batch = new LinkedList<>();
                totalCells = 0;
                totalWords = 0;
            }
            batch.add(c);
            totalWords += c.getWords().getValue();
            totalCells ++;

            // A batch stays open while both totals are within their limits.
            if (totalWords <= maxWords && totalCells <= maxCells) continue;

            cutRes.add(ProcessBatch(ck, batch, uniqueIdx, batchId++, totalWords, emitConfig));
            batch = null;
        }
        // remaining cells that did not fill a whole batch
        if (batch != null) {
            cutRes.add(ProcessBatch(ck, batch, uniqueIdx, batchId++, totalWords, emitConfig));
        }

        // The session is named after batch 0 and runs once over every batch input of the group,
        // before any script is emitted.
        new CutEmitSession(cutRes, ck.getName(uniqueIdx, 0)).RunSession(runConfig);

        for (IpgenInput input: cutRes) {
            ScriptUtils.EmitStuff(runConfig, input);
        }
    }

    /**
     * Subpacking applies to bit-writable keys wider than subpf; for 64 bits and 1000 words,
     * cutWords becomes 2000, cutBits comes from Utils.floor(64, 2) and phyBits is twice cutBits.
     */
    private static IpgenInput ProcessBatch (CellKey ck, List<Cell> batch, int uniqIdx, int batchId, int totalWords, EmitConfig emitConfig) {
        PortCapability pc = batch.get(0).getPortCapability();
        // DoSanity already verified that the capability is a key of portAlgoMap, so this lookup
        // finds an algorithm.
        String algo = portAlgoMap.get(pc);
        boolean isSubpacking = ck.bitwritable && ck.bits > subpf;
        int cutWords = isSubpacking ? totalWords * subpf :  totalWords;
        int cutBits = isSubpacking ? Utils.floor (ck.bits, subpf) : ck.bits;
        int phyBits = isSubpacking ? cutBits * subpf: ck.bits;
        CutInfo cutInfo = new CutInfo("" + batchId, cutWords, cutBits, ck.freq, "" + ck.latency, algo, "a=1");
        // The cut result carries this cut's words, bits, frequency, port capability and latency;
        // all other metrics are fixed constants.
        CutResult cutResult = new CutResult(algo, algo, new LinkedList<>(), 1.0, 1.0, 1.0, 1.0, 0.0, 0.0,
                0.0, 0.0, new LinkedHashMap<String, TypeBase>(), new LinkedHashMap<String, Integer> (),
                cutWords, cutBits, ck.freq, pc.toString(), ck.latency,
                0, 0,
                0, 0,
                0, 0,
                0, 0,
                0, 0,
                ErrorCorrection.NONE);

        List<BankLike> toBeStacked = new LinkedList<>();
        for (Cell c: batch) {
            // Each source cell keeps its own word count, with width Utils.ceil(phyBits, subpf),
            // and is side-packed by bspf into a phyBits-wide element.
            com.lorravik.ipgen.ip.data.Cell cell = new com.lorravik.ipgen.ip.data.Cell(c.getMemoirName(), pc.toString(), c.getWords().intValue(), 1, Utils.ceil(phyBits, subpf), ck.latency, ck.freq,  0, 0, c);
            BitSidePacked bsp = new BitSidePacked (cell, bspf, pc.toString(), c.getWords().intValue(), 1, cell.getBits() * bspf, phyBits, ck.latency, ck.freq);
            toBeStacked.add(bsp);
        }
        // The stacked bank spans the batch's totalWords at physical width phyBits.
        BankLike bank = new StackedBanks (pc.toString(), totalWords, 1, phyBits, ck.latency, ck.freq, toBeStacked);
        if (isSubpacking) {
            // The subpacked wrapper presents the stacked bank with cutWords words of cutBits bits.
            bank = new SubPackedBank(bank, subpf, pc.toString(), cutWords, 1, cutBits, ck.latency, ck.freq);
        }
        LinkedHashMap<String, TypeGroup> types = new LinkedHashMap<> ();
        // The id must match the bank name the TypeBank below refers to.
        bank.setId("bank1");
        types.put("type1", new TypeBank (pc.toString(), bank.getWords(), bank.getBits(), bank.getFrequency(), 1, "bank1"));
        LinkedList<Integer> numBanks = new LinkedList<>();
        numBanks.add(1);
        IP ip = new IP(algo, pc.toString(), cutWords, cutBits, ck.latency, ck.freq, types, numBanks, 0.0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, ErrorCorrection.NONE);
        // The IP comes first, then the bank it is built from.
        BankLike [] arr = {ip, bank};
        return new IpgenInput (emitConfig, arr, cutInfo, cutResult, ck.toString(), ck.getName(uniqIdx, batchId), "off");
    }

    private static HashMap<CellKey, List<Cell>> getCellMap (List<Cell> cells) {
        HashMap<CellKey, List<Cell>> cellMap = new HashMap<>();
        int pdAbsent = 0;
        for (Cell c: cells) {
            // Cells lacking physical design data are counted for the log and left out of every
            // group.
            if (!c.getPhysicalDesignPresent()) {
                pdAbsent++;
                continue;
            }
            CellKey ck = new CellKey(c);
            if (cellMap.containsKey(ck)) {
                cellMap.get(ck).add(c);
            } else {
                cellMap.put(ck, Utils.asListNonNull(c));
            }
        }
        L.info("Total Cells  = " + cells.size() +  " PD ABSENT Cells = "  + pdAbsent);
        return cellMap;
    }

    /**
     * Throws when the first cell's capability is unsupported, when any cell's capability differs
     * from it, or when any cell has more than one subcell; callers pass a non-empty list.
     */
    private static void DoSanity (List<Cell> cells, String libName) {
        PortCapability pc = cells.get(0).getPortCapability();
        if (!portAlgoMap.containsKey(pc)) {
            throw new RuntimeException("PortCap not supported.");
        }
        for (Cell c: cells) {
            if (!c.getPortCapability().equals(pc))
                throw new RuntimeException("Multiple port caps detected in single lib: libName = " + libName + " " +  pc + " " +  c.getPortCapability());
            if (c.getSubCellCount().intValue() > 1)
                throw new RuntimeException("Subcells not supported."); // TODO Support this.
        }
    }

}

/*
 * Keeps a table, keyed by port capability, of options that each pair a pumping factor with an fmul
 * port capability and a cell port capability. The static initializer reads the table once from a
 * comma-separated classpath resource. In that file the first field of each data line picks the key
 * and the other three form one FMulInp. getAllFMulInps returns the options for a capability plus a
 * pass-through option with factor ONE that uses that capability for both ports.
 */
package com.lorravik.estimator.algo.common;

import com.lorravik.common.util.Utils;
import com.lorravik.estimator.common.CompoundLibraryMacro.PumpingFactor;
import com.lorravik.estimator.common.EstimatorRuntimeException;
import com.lorravik.estimator.common.PortCapability;

import java.beans.ConstructorProperties;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@EqualsAndHashCode
@ToString
public class FMulInp {
    private static final Logger L = LoggerFactory.getLogger(FMulInp.class);

    /**
     * Filled only by the static initializer; each key's set keeps insertion order, so options stay
     * in file order.
     */
    private static final Map<PortCapability, Set<FMulInp>> fmulinps = Utils.newHashMap();

    static {
        try {
            // A missing resource, an I/O error or a bad field is rethrown as
            // EstimatorRuntimeException, so class initialization fails rather than leaving a
            // partial table.
            BufferedReader br = new BufferedReader(new InputStreamReader(FMulInp.class.getResourceAsStream("/com/lorravik/estimator/algo/fmul.txt")));
            try {
                String line = br.readLine(); // read and ignore the header line
                while ((line = br.readLine()) != null) {

                    if (line.trim().isEmpty()) {
                        continue;
                    }

                    // Trimming and the split pattern allow spaces around commas, so "A , B,C, D"
                    // yields four fields.
                    String[] fields = line.trim().split("\\s*,\\s*");
                    // A wrong field count is only logged and the line skipped, unlike a bad enum
                    // name below, which aborts the load.
                    if (fields.length != 4) {
                        L.warn("Invalid fmulinp string found: " + line);
                        continue;
                    }

                    PortCapability portCap = PortCapability.portCap(fields[0]);
                    PumpingFactor pf = PumpingFactor.valueOf(fields[1]);
                    PortCapability fmulPC = PortCapability.portCap(fields[2]);
                    PortCapability cellPC = PortCapability.portCap(fields[3]);

                    FMulInp fmulinp = new FMulInp(pf, fmulPC, cellPC);

                    if (!fmulinps.containsKey(portCap)) {
                        fmulinps.put(portCap, new LinkedHashSet<FMulInp>());
                    }

                    fmulinps.get(portCap).add(fmulinp);

                }
            } catch (Exception e) {
                throw new EstimatorRuntimeException(e);
            } finally {
                br.close();
            }
        } catch (Exception e) {
            throw new EstimatorRuntimeException(e);
        }
    }

    public static Set<FMulInp> getAllFMulInps(PortCapability pc) {
        // When the key is present, this is the stored set itself, so the add below also writes
        // into the table and the caller gets a live reference.
        Set<FMulInp> inps = fmulinps.get(pc);
        if (inps == null) {
            inps = new LinkedHashSet<>();
        }
        // Equal values collapse in the set, so repeated calls do not add this pass-through entry
        // twice.
        inps.add(new FMulInp(PumpingFactor.ONE, pc, pc));
        return inps;
    }

    private final PumpingFactor pf;
    private final PortCapability fmulPC;
    private final PortCapability cellPC;

    @ConstructorProperties({"pf", "fmulPC", "cellPC"})
    public FMulInp(PumpingFactor pf, PortCapability fmulPC, PortCapability cellPC) {
        this.pf = pf;
        this.fmulPC = fmulPC;
        this.cellPC = cellPC;
    }

    public PumpingFactor getPf() { return pf; }
    public PortCapability getFmulPC() { return fmulPC; }
    public PortCapability getCellPC() { return cellPC; }
}

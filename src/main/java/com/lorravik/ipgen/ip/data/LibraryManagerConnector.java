/*
 * Process-wide access point to one library manager, used to look up physical memory cells by
 * memoir name and to list library families. The first call of a factory method fixes the single
 * instance, either by wrapping a given manager or by loading one from the vendor/tech config;
 * every later call returns that same object and ignores its arguments. Names starting "Smurf_" are
 * not looked up but turned into synthetic cells built from fields encoded in the name.
 */
package com.lorravik.ipgen.ip.data;

import com.lorravik.common.filter.CellFilterUtil;
import com.lorravik.common.filter.Filter;
import com.lorravik.common.filter.FilterUtils;
import com.lorravik.common.filter.RelationalData;
import com.lorravik.common.libmgr.LibContext;
import com.lorravik.common.libmgr.LibraryManager;
import com.lorravik.common.libmgr.ReadVendorTechConfigFile;
import com.lorravik.common.util.Utils;
import com.lorravik.estimator.common.Bits;
import com.lorravik.estimator.common.Latency;
import com.lorravik.estimator.common.Library;
import com.lorravik.estimator.common.PortCapability;
import com.lorravik.estimator.common.SmurfCell;
import com.lorravik.estimator.common.Words;
import com.lorravik.ipgen.run.IpgenRuntimeException;

import java.util.HashSet;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LibraryManagerConnector {

    private LibraryManager libmgr;
    private static final Logger LOG = LoggerFactory.getLogger(LibraryManagerConnector.class);
    
    /**
     * Shared by all callers; set once and never replaced.
     */
    private static LibraryManagerConnector instance;
    /**
     * Works only after a first initialization, since passing null vendor and tech throws while no
     * instance exists.
     */
    public synchronized static LibraryManagerConnector instance() {
        return instance(null,null);
    }
    /**
     * A manager passed after the first initialization is ignored.
     */
    public synchronized static LibraryManagerConnector instance(LibraryManager libmgr) {
        if(instance == null) {
            instance = new LibraryManagerConnector(libmgr);
        }
        return instance;
    }
    /**
     * Vendor and tech are checked only on the first call; library loading happens inside, between
     * the two log lines.
     */
    public synchronized static LibraryManagerConnector instance(String vendor, String tech) {
        if(instance == null) {
            if(vendor == null || tech == null) {
                throw new IpgenRuntimeException("First time initialization must happen with valid, vendor and tech");
            }
            LOG.info("Starting library load for "+vendor+" "+tech);
            instance = new LibraryManagerConnector(vendor, tech);
            LOG.info("Library loaded for "+vendor+" "+tech);
        }
        return instance;
    }
    
    private LibraryManagerConnector(LibraryManager libmgr) {
        this.libmgr = libmgr;
    }
    
    /**
     * Reads the vendor/tech config file, builds a provider from that context and obtains a fresh
     * library manager from it.
     */
    private LibraryManagerConnector(String vendor, String tech) {
        LibContext libcontext = ReadVendorTechConfigFile.getConfig(vendor, tech);
        this.libmgr = LibraryManager.newProviderfromLibContext(libcontext).newLibMgr();
    }
    
    /**
     * Requires exactly one library cell with this memoir name; zero matches and several matches
     * each throw.
     */
    public com.lorravik.estimator.common.Cell retrieveCell(String memoirName) {
        /*
         * deal with Smurf Cells
         */
        if (memoirName.startsWith("Smurf_")) {
            // Flop-based names are decoded rather than searched for in the library.
            return retrieveSmurfCell(memoirName);
        }
        Filter filter = CellFilterUtil.createMemoirNameFilter(RelationalData.RelationalOP.EQUALS,
                memoirName);
        // Filters the full cell list on every call; no lookup result is cached.
        List<com.lorravik.estimator.common.Cell> celllist = FilterUtils.filterList(libmgr.getAllCells(), filter);
        if(celllist.size() > 1) throw new RuntimeException("MemoirName is not unique:"+memoirName);
        if(celllist.size() < 1) throw new RuntimeException("MemoirName doesn't exist in library:"+memoirName);
        return celllist.get(0);
    }
    /**
     * Splits the name on underscores: parts[1] is the port capability, parts[2] is words and bits
     * joined by "x", parts[3] the latency.
     */
    private com.lorravik.estimator.common.Cell retrieveSmurfCell(String memoirName) {
        /*
         * Name format: Smurf_[portcap]_[WORDSxBITS]_[latency]_..., 
         * the remaining fields depend on the variant matched below.
         */
        String[] parts = memoirName.split("_");
        String[] wb = parts[2].split("x");

        // The long form ends in six underscore-separated numbers and uses parts[4] to parts[8],
        // with parts[8] equal to "0" giving the boolean; any other name takes the short form.
        if(memoirName.matches("Smurf.*_\\d+_\\d+_\\d+_\\d+_\\d+_\\d+")) {
            return SmurfCell.generateCell(
                PortCapability.portCap(parts[1]),
                new Words(wb[0]),
                new Bits(wb[1]),
                new Latency(parts[3]),
                Integer.parseInt(parts[4]),
                Integer.parseInt(parts[5]),
                parts[6],
                parts[7],
                parts[8].equals("0"),
                libmgr.getUnitArea(), false, false);
        } else {
            // Short form: zeros fill the extra fields, parts[4] equal to "0" sets the boolean, and
            // the last flag is true only for exactly six parts whose sixth ends in "sfa".
            return SmurfCell.generateCell(
                PortCapability.portCap(parts[1]),
                new Words(wb[0]),
                new Bits(wb[1]),
                new Latency(parts[3]),
                0,
                0,
                "0",
                "0",
                parts[4].equals("0"),
                libmgr.getUnitArea(), true, parts.length == 6 && parts[5].endsWith("sfa"));
        }
        
    }
    /**
     * Lowercases each library name, so names differing only in case count once.
     */
    public HashSet<String> getAllLibFamilies() {
        HashSet<String> ret = Utils.newHashSet();
        for(Library library : libmgr.getGlobalLibraryList()) {
            ret.add(library.getProperties().getLibraryName().toLowerCase());
        }
        return ret;
    }
}

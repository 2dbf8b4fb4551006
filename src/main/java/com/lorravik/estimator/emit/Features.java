/*
 * Gathers what the estimator offers for one build mode (version, algorithms or port capabilities,
 * command-line arguments, vendor and technology libraries with their limits, cost functions, flop
 * stages and error correction choices) and renders it either as ASCII tables or as pretty-printed
 * JSON. getFeatures pulls everything from static listings and the vendor/tech config reader, and
 * turns enums and config objects into small descriptor classes. listOutput and
 * dumpJsonFeaturesToFile both work from the instance getFeatures returns. INTERNAL mode fills
 * algorithms, algo groups and filter property maps and leaves portCaps null; every other mode does
 * the reverse.
 */
package com.lorravik.estimator.emit;

import static com.lorravik.common.util.Utils.asList;
import static com.lorravik.common.util.Utils.map;

import com.google.common.base.Throwables;
import com.lorravik.common.build.Mode;
import com.lorravik.common.emit.formatter.ASCIIFormatter;
import com.lorravik.common.emit.formatter.TextTable;
import com.lorravik.common.filter.FilterUtils;
import com.lorravik.common.libmgr.LibContext;
import com.lorravik.common.libmgr.ReadVendorTechConfigFile;
import com.lorravik.common.util.Utils;
import com.lorravik.common.util.Utils.Pair;
import com.lorravik.common.util.Utils.fn1;
import com.lorravik.common.version.Version;
import com.lorravik.estimator.algo.AlgoGroup;
import com.lorravik.estimator.algo.AlgoListing;
import com.lorravik.estimator.common.Cell;
import com.lorravik.estimator.common.CostFunction;
import com.lorravik.estimator.common.ErrorCorrection;
import com.lorravik.estimator.common.FlopStage;
import com.lorravik.estimator.common.FlopStage.FlopKey;
import com.lorravik.estimator.common.LibraryProperties;
import com.lorravik.estimator.run.ArgUtils;
import com.lorravik.estimator.run.EstimatorCmdLineArgsProcessor;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.Getter;

import org.codehaus.jackson.annotate.JsonPropertyOrder;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.ObjectWriter;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.codehaus.jackson.map.annotate.JsonSerialize.Inclusion;
import org.codehaus.jackson.util.DefaultPrettyPrinter;

/**
 * NON_NULL inclusion drops the fields that getFeatures leaves null for the current mode, so an
 * external dump carries no algorithms or algogroups keys and an internal dump carries no portCaps
 * key.
 */
@JsonSerialize(include = Inclusion.NON_NULL)
@JsonPropertyOrder({"version", "mode", "algorithms", "portCaps"}) // specifies order of JSOn output (keys at its top)
@AllArgsConstructor()
@Data
public class Features {
	
	    private final String version;
	    private final Mode mode;
	    // Keyed by port capability, each value being the algorithm names for it; set only in
	    // INTERNAL mode.
	    private final Map<String, List<String>> algorithms;
	    // Only the port capability names from the external algorithm map; set only outside
	    // INTERNAL mode.
	    private final Set<String> portCaps;
	    // Not printed by listOutput, so this reaches users only through the JSON dump.
	    private final List<ArgUtils.IArg> supportedArgs;
	    private final Collection<String> algogroups; 
	    // Vendor to technology to properties, in the order the config reader returned them.
	    private final Map<String, Map<String, TechProperties>> vendortechs;
	    private final List<CostFunctionDesc> costfunctions;
	    private final List<FlopDesc> flops;
	    private final List<ErrorCheckDesc> errorchecks;
	    // Property name mapped to a (type, description) pair, which filterPropToString prints as
	    // its second and third columns; INTERNAL only, like libProperties.
	    private final Map<String, Pair<String, String>> cellProperties; 
	    private final Map<String, Pair<String, String>> libProperties;
	    
	    // Picks sections by mode, so it must be called on a Features built for that same mode or
	    // the null fields of the other mode would reach the formatters. Cost functions, flops and
	    // error checks print through List.toString, and each descriptor's toString gives only its
	    // short name, so those lines read as bracketed, comma-separated names.
	    public String listOutput() {
	        String s = "";
	        if (mode == Mode.INTERNAL) {
	            s += "Available algorithms:\n" + algoListToString(algorithms);
	            s += "\nAvailable algo groups: " + Utils.join(", ", algogroups) + "\n";
	            s += "\nAvailable vendor, tech, libraries:\n" + vendorTechLibListAsString(vendortechs);
	            s += "\nAvailable cost functions: " + costfunctions;
	            s += "\nAvailable flops: " + flops;
	            s += "\nAvailable Error Correction: " + errorchecks;
	            s += "\n\nCell Properties Details for Filtering:\n" + filterPropToString(cellProperties);
	            s += "Library Properties Details for Filtering:\n" + filterPropToString(libProperties);
	        } else {
	            s += "Available Memory Types:\n" + portCapListToString(portCaps);
	            s += "\nAvailable vendor, tech, libraries:\n" + vendorTechLibListAsString(vendortechs);
	            s += "\nAvailable cost functions: " + costfunctions;
	            s += "\nAvailable flops: " + flops;
	            s += "\nAvailable Error Correction: " + errorchecks;
	        }
	        return s;
	    }

	    // Both branches read the vendor/tech config, flop stages and error corrections the same
	    // way; they differ in the algorithm view, the cost function list and which fields stay
	    // null.
	    public static Features getFeatures(Mode mode) {
	        String version = Version.getVersionString();
	        if (mode == Mode.INTERNAL) {
	            Map<String, List<String>> algorithms = AlgoListing.getAlgoListAsStringMap();
	            List<ArgUtils.IArg> supportedArgs = EstimatorCmdLineArgsProcessor.formArgSpecForMode(mode, false);
	            Collection<String> algogroups = AlgoGroup.availableAlgoGroups();
	            Map<String, Map<String, TechProperties>> vendortechs = addTechProperties(ReadVendorTechConfigFile.getAllVendorTechCombos());
	            List<CostFunctionDesc> costfunctions = costFnsToDescs(CostFunction.allCostFunctions);
	            List<FlopDesc> flops = flopStageToDescs();
	            List<ErrorCheckDesc> errorchecks = ErrorCorrectionToDescs();
	            Map<String, Pair<String, String>> cellProperties = FilterUtils.filterProp(Cell.class);
	            Map<String, Pair<String, String>> libProperties  = FilterUtils.filterProp(LibraryProperties.class);
	            return new Features(version, mode, algorithms, null, supportedArgs, algogroups, vendortechs, costfunctions, flops, 
	            	errorchecks, cellProperties, libProperties);
	        } else {
	            // Only the keys of the external algorithm map are kept; the algorithm names under
	            // each key are discarded.
	            Set<String> portCaps = AlgoListing.getAlgoListForExternalAsStringMap().keySet();
	            List<ArgUtils.IArg> supportedArgs =  EstimatorCmdLineArgsProcessor.formArgSpecForMode(mode, false);
	            Map<String, Map<String, TechProperties>> vendortechs = addTechProperties(ReadVendorTechConfigFile.getAllVendorTechCombos());
	            // External mode exposes a narrower cost function list than the internal
	            // allCostFunctions.
	            List<CostFunctionDesc> costfunctions = costFnsToDescs(CostFunction.externalCostFunctions);
	            List<FlopDesc> flops = flopStageToDescs();
	            List<ErrorCheckDesc> errorchecks = ErrorCorrectionToDescs();
	            return new Features(version, mode, null, portCaps, supportedArgs, null, vendortechs, costfunctions, flops, 
	            	errorchecks, null, null);
	        }
	    }
	    
	    // Builds a fresh Features and serializes it with Jackson's pretty printer; any failure,
	    // including file I/O errors, is rethrown unchecked.
	    public static void dumpJsonFeaturesToFile(Mode mode, String fileName) {
	        Features feat = Features.getFeatures(mode);
	        final ObjectWriter writer = new ObjectMapper().prettyPrintingWriter(new DefaultPrettyPrinter());
	        try {
	        	writer.writeValue(new File(fileName), feat);
	        } catch (Exception e) {
	        	throw Throwables.propagate(e);
	        }
	    }

	    // Builds a LinkedHashMap at both levels so vendors and technologies keep the input map's
	    // iteration order. Each (vendor, tech) pair costs one getConfig call.
	    public static Map<String, Map<String, TechProperties>> addTechProperties(Map<String, List<String>> vts) {
	        Map<String, Map<String, TechProperties>> vtt = Utils.<String, Map<String, TechProperties>>newLinkedHashMap();
	        for(String vendor : vts.keySet()) {
	            vtt.put(vendor, new LinkedHashMap<String, TechProperties>());
	            for(String tech : vts.get(vendor)) {
	                LibContext lctx = ReadVendorTechConfigFile.getConfig(vendor, tech);
	                List<String> libs = lctx.libList();
	                // Each limit becomes a two-element [min, max] array, or null when the config
	                // has none; a frequency range of 100 MHz to 1500 MHz becomes [100, 1500].
	                Long[] frequencyLimit = (lctx.getFrequencyLimit() == null) ? null : new Long[] 
	                        {lctx.getFrequencyLimit().getMin().valueInMHz(), lctx.getFrequencyLimit().getMax().valueInMHz()};
	                Long[] wordsLimit = (lctx.getWordsLimit() == null) ? null : new Long[]
	                        {(long) lctx.getWordsLimit().getMin().getValue(), (long) lctx.getWordsLimit().getMax().getValue()};
	                Long[] bitsLimit = (lctx.getBitsLimit() == null) ? null : new Long[]
	                        {(long) lctx.getBitsLimit().getMin().getValue(), (long) lctx.getBitsLimit().getMax().getValue()};
	                // Filter property collections are copied into arrays sized to the collection.
	                String[] validCellFilterProps = lctx.getValidCellFilterProps()
	                		.toArray(new String[lctx.getValidCellFilterProps().size()]);
	                String[] validLibFilterProps = lctx.getValidLibFilterProps()
	                		.toArray(new String[lctx.getValidLibFilterProps().size()]);
	                vtt.get(vendor).put(tech, new TechProperties(
	                		libs, frequencyLimit, wordsLimit, bitsLimit, validCellFilterProps, validLibFilterProps));
	            }
	        }
	        return vtt;
	    }
	    
	    // One descriptor per FlopKey constant, in declaration order, named by the constant's
	    // toString.
	    public static List<FlopDesc> flopStageToDescs() {
	        return Utils.map(new fn1<FlopDesc, FlopStage.FlopKey>(){
				@Override
				public FlopDesc invoke(FlopKey flop) {
					return new FlopDesc(flop.toString(), flop.getDesc());
				}}, Arrays.asList(FlopStage.FlopKey.values()));
	    }
	    
	    // Matches each ErrorCorrection constant by its value string against five known names; any
	    // other value is listed as a "none" entry.
	    public static List<ErrorCheckDesc> ErrorCorrectionToDescs() {
	    				List<ErrorCheckDesc> ret = new LinkedList<>();
	    				for (ErrorCorrection e : ErrorCorrection.values()) {
	    					if (e.getValue().equals("parity")) ret.add(new ErrorCheckDesc("parity","Add Parity bit to the Algo"));
	    					else if (e.getValue().equals("ecc")) ret.add(new ErrorCheckDesc("ecc","Add ECC bits to the algo"));	
	    					else if (e.getValue().equals("hec")) ret.add(new ErrorCheckDesc("hec","Add HEC bits to the algo"));
	    					else if (e.getValue().equals("qec")) ret.add(new ErrorCheckDesc("qec","Add QEC bits to the algo"));
	    					else if (e.getValue().equals("oec")) ret.add(new ErrorCheckDesc("oec","Add OEC bits to the algo"));
	    					else ret.add(new ErrorCheckDesc("none","No Error Correction Bits added"));
	    				}
	    				return ret;
	    }

    // Checks the single-objective predicates in order (area, power, cell area, static power) and
    // the first match picks a fixed nice name and message. A combined cost function falls through
    // and uses its summary for all three fields.
    public static List<CostFunctionDesc> costFnsToDescs(List<CostFunction> cs) {
        return map(new fn1<CostFunctionDesc, CostFunction>() {
            @Override public CostFunctionDesc invoke(CostFunction c) {
                if      (c.justArea())        return new CostFunctionDesc(c.summary(), "AREA", "Optimized for Area");
                else if (c.justPower())       return new CostFunctionDesc(c.summary(), "POWER", "Optimized for Total Power");
                else if (c.justCellArea())    return new CostFunctionDesc(c.summary(), "CELL_AREA", "Optimized for Cell Area (Area w/o gates)");
                else if (c.justStaticPower()) return new CostFunctionDesc(c.summary(), "STATIC_POWER", "Optimized for Static Power");
                else 						  return new CostFunctionDesc(c.summary(), c.summary(), c.summary());     
            }
        }, cs);
    }
    
    //======================================================
    // Helper methods
    //======================================================
    public static String algoListToString(Map<String, List<String>> algoList) {
        // One row per port capability with its algorithms comma-joined; the newline in each header
        // splits it over two lines in columns 15 and 80 wide.
        TextTable tt = new TextTable(asList("Port \nCapability","Available \nAlgos"));
        for(String pc : algoList.keySet())
            tt.addrow(asList(pc, Utils.join(",", algoList.get(pc))));
        ASCIIFormatter formatter = new ASCIIFormatter(tt).setColWidths(asList(15, 80));
        return formatter.displayString();
    }

    // Pulls two capabilities per loop pass, so an odd count leaves the last row's second cell
    // empty: five capabilities give three rows.
    public static String portCapListToString(Set<String> portCaps) {
        TextTable tt = new TextTable(asList("Port\nCapability",""));
        Iterator<String> it = portCaps.iterator();
        // two port capabilities per row
        while(it.hasNext())
        	tt.addrow(asList(it.next(),it.hasNext() ? it.next() : ""));
        ASCIIFormatter formatter = new ASCIIFormatter(tt).setColWidths(asList(10,10));
        // The placeholder header is built only because TextTable needs one; it is not displayed.
        return formatter.displayStringWithoutHeaderRow();   
    }
    
    // One row per vendor and technology pair, so a vendor with three technologies appears on three
    // rows.
    public static String vendorTechLibListAsString(Map<String, Map<String, TechProperties>> vtt) {
        TextTable tt = new TextTable(asList("Vendor", "Technology","Libraries"));
        for(String vendor : vtt.keySet()) {
            for(String tech : vtt.get(vendor).keySet()) {
                List<String> libs = vtt.get(vendor).get(tech).libs;
                tt.addrow(asList(vendor, tech, Utils.join(",", libs)));
            }
        }
        ASCIIFormatter f = new ASCIIFormatter(tt).setColWidths(asList(10, 15, 75));
        return f.displayString();
    }
    
    // Row separators are turned off so the property rows print as one compact block.
    public static String filterPropToString(Map<String, Pair<String, String>> filterProp) {
        TextTable t = new TextTable(asList("Property Name", "Property Type", "Description"));
        for(String prop : filterProp.keySet()) 
        	t.addrow(asList(prop, filterProp.get(prop).first(), filterProp.get(prop).second()));
        ASCIIFormatter f = new ASCIIFormatter(t).setColWidths(asList(25, 15, 50))
        		.setRowSeparator(false);
        return f.displayString();
    }
    

    //======================================================
    // Nested classes, for formatting conveniences.
    //====================================================== 	
	@AllArgsConstructor
    @Getter
    public static class FlopDesc {
	    private final String flopType;
	    private final String flopTypeDescription;
	    
	    /**
	     * Returns only the type so that a list of these prints as plain names in listOutput.
	     */
	    @Override public String toString() { return flopType; }
    }
	@AllArgsConstructor
    public static class CostFunctionDesc {
    	/**
    	 * Holds the cost function's summary; niceName and niceMessage are the fixed labels or, for
    	 * combined functions, the same summary again.
    	 */
    	public final String name;
        public final String niceName;
        public final String niceMessage;
        @Override public String toString() { return name; }
    }
    
	@AllArgsConstructor
	public static class ErrorCheckDesc {
		public final String checkType;
		public final String description;
		
		/**
		 * Returns only the check type, matching the other descriptors' list printing.
		 */
		@Override public String toString() { return checkType; }
	}
	
	// Public fields let Jackson serialize these without getters; each limit array is [min, max] or
	// null, as filled by addTechProperties.
	@AllArgsConstructor
    public static class TechProperties {
            public List<String> libs;
            public Long[] frequencyLimit;
            public Long[] wordsLimit;
            public Long[] bitsLimit;
            public String[] validCellFilterProps;
            public String[] validLibFilterProps;
    }

}

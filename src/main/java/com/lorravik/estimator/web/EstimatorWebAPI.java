/*
 * Static entry points used by a web layer to query and drive the estimator. They turn
 * cost-function text into display labels, validate command-line-style arguments into a session,
 * and list algorithms grouped by port capability. They also list vendor/technology combinations
 * and each combination's libraries grouped by memory family, and render stored JSON results as
 * Excel workbooks. getOptionsForMode combines per-technology numeric limits, merged by collapse,
 * with the mode's argument list into a hand-built JSON description of the form fields.
 */
package com.lorravik.estimator.web;

import com.lorravik.common.build.Mode;
import com.lorravik.common.libmgr.LibContext;
import com.lorravik.common.libmgr.ReadVendorTechConfigFile;
import com.lorravik.common.serialization.DataFetcher;
import com.lorravik.common.util.Utils;
import com.lorravik.estimator.algo.AlgoBase;
import com.lorravik.estimator.algo.AlgoListing;
import com.lorravik.estimator.common.Cell1;
import com.lorravik.estimator.common.CellEquation;
import com.lorravik.estimator.common.CostFunction;
import com.lorravik.estimator.common.EstimatorRuntimeException;
import com.lorravik.estimator.common.LibFiles;
import com.lorravik.estimator.common.Library;
import com.lorravik.estimator.common.PortCapability;
import com.lorravik.estimator.db.DBPersistor;
import com.lorravik.estimator.emit.EmitExcel;
import com.lorravik.estimator.run.ArgUtils;
import com.lorravik.estimator.run.EstimatorCmdLineArgsProcessor;
import com.lorravik.estimator.run.EstimatorSession;

import lombok.Data;

import java.beans.ConstructorProperties;
import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EstimatorWebAPI {
  
  /**
   * Checks the single-objective predicates in a fixed order and returns the label of the first
   * match; any other cost function is returned as the raw text.
   */
  public static String niceNameForCostFunction(String costFunctionText) {
    CostFunction cf = new CostFunction(costFunctionText);
    if (cf.justArea())
      return "AREA";
    else if (cf.justPower())
      return "POWER";
    else if (cf.justCellArea())
      return "CELL_AREA";
    else if (cf.justStaticPower())
      return "STATIC POWER";
    else
      return costFunctionText;
  }

  /**
   * Same matching order as niceNameForCostFunction, returning a sentence instead of a short label.
   */
  public static String niceMessageForCostFunction(String costFunctionText) {
    CostFunction cf = new CostFunction(costFunctionText);
    if (cf.justArea())
      return "Optimized for Area";
    else if (cf.justPower())
      return "Optimized for Power";
    else if (cf.justCellArea())
      return "Optimized for Cell Area";
    else if (cf.justStaticPower())
      return "Optimized for Static Power";
    else
      return costFunctionText;
  }

  /**
   * Try to validate the given arguments to the Estiator. This method will return
   * the {@link EstimatorSession} that would have been initialized had the run begun 
   * with the given arguments.
   * 
   * If the arguments aren't valid or if other errors happen in the process of 
   * processing these arguments, an exception will be thrown.
   * 
   * @param args in the format {arg:value} with each arg prepended with a dash and
   *    seperated from the value with a space 
   *    (ex: '-arg value') same as the format expected from command line
   * @return the {@link EstimatorSession} if arguments are all valid
   * @throws Exception if the arguments aren't all valid
   */
  public static EstimatorSession validateArgs(Mode mode, String[] args) throws Exception {
    return new EstimatorCmdLineArgsProcessor(mode,args)
                 .createNewEstimatorSession();
  }
  
  /**
   * Get the Algorithms available to do estimation.
   * 
   * The return maps the name of each port capability to the list of algo
   * names with that PC
   */
  public static Map<String,List<String>> getAlgoList() {
    return AlgoListing.getAlgoListForExternalAsStringMap();
  }
  
  /**
   * The fixed names go through getAlgoListFromAlgos, so any name not currently registered is
   * dropped from the result.
   */
  public static Map<String,List<String>> get2XAlgoList() {
    List<String> a2xAlgos = Arrays.asList(
        "1R1W_A1",
        "2Ror1W_A2",
        "2RW_A4",
        "1RW1W_A6",
        "1RW_B1",
        "1R1W_B10",
        "2Ror1W_B20",
        "1RW1W_B30",
        "2RW_B40");
    return getAlgoListFromAlgos(a2xAlgos);
  }

  /**
   * Holds every name from the 2X list plus the additional algorithms, filtered the same way.
   */
  public static Map<String,List<String>> get4XAlgoList() {
    List<String> a4xAlgos = Arrays.asList(
        "1R1W_A1",
        "2Ror1W_A2",
        "2RW_A4",
        "1RW1W_A6",
        "1RW_B1",
        "1R1W_B10",
        "2Ror1W_B20",
        "1RW1W_B30",
        "2RW_B40",
        "4Ror1W_A3",
        "2R2W_A5",
        "1R2W_A7",
        "3Ror1W_A8",
        "2R2W_B50",
        "3Ror1W_B60",
        "4Ror1W_B70",
        "1R2W_B90");
    return getAlgoListFromAlgos(a4xAlgos);
  }
  
  /**
   * Keeps only names known to AlgoListing and groups them under the port-capability key from
   * AlgoBase.extractPC. The linked map keeps keys in order of first appearance, and each list
   * keeps input order. Empty input, or no registered names, yields an empty map.
   */
  private static Map<String,List<String>> getAlgoListFromAlgos(Collection<String> algos) {
    Map<String,List<String>> ret = Utils.newLinkedHashMap();
    Set<String> allAvailableAlgos = AlgoListing.getAllAlgos();
    for (String algo : algos) {
      if (allAvailableAlgos.contains(algo)) {
        String pc = AlgoBase.extractPC(algo);
        List<String> apc = ret.get(pc);
        if (apc == null) {
          apc = Utils.newArrList();
          ret.put(pc, apc);
        }
        apc.add(algo);
      }
    }
    return ret;
  }
  
  /**
   * Get the Vendor Technology combinations. 
   */
  public static Map<String,List<String>> getAllVendorTechCombos() {
    return ReadVendorTechConfigFile.getAllVendorTechCombos();
  }
  
  @Data
  public static class LibFileProperties {
    private final String name;
    private final String libName;
    private final String desc;
    @ConstructorProperties({"name", "libName", "desc"})
    public LibFileProperties(String name, String libName, String desc) {
      this.name = name;
      this.libName = libName;
      this.desc = desc;
    }
  }
  @Data
  public static class MemoryFamily {
    private final String name;
    private final String desc;
    @ConstructorProperties({"name", "desc"})
    public MemoryFamily(String name, String desc) {
      this.name = name;
      this.desc = desc;
    }
  }
  
  /**
   * Get the list of Library files available for the given vendor and technology.
   * @return a Map from each {@link MemoryFamily} to the list of
   *    {@link LibFileProperties} of the libraries in that family.
   */
  public static Map<MemoryFamily,List<LibFileProperties>> getLibsForVendorTech(String vendor, String tech) {
    // The context decides the source. Non-generic contexts load each library file and name it by
    // its unique file name. Generic ones read library properties from each cell equation and name
    // the entry vendor_library. The result is a HashMap, so family order is not fixed.
    LibContext libctx = ReadVendorTechConfigFile.getConfig(vendor, tech);
    Map<MemoryFamily,List<LibFileProperties>> ret = Utils.newHashMap();
    if (!libctx.isGeneric()) {
      for (File libFile : libctx.allLibFiles()) {
        Library lib = DataFetcher.<Cell1>loadLibraryFromKryo(libFile, Cell1.class);
        String memfamilyname = lib.getProperties().getMemoryFamily();
        String memfamilydesc = lib.getProperties().getMemoryFamilyDescription();
        String libname = libFile.getName();
        String libuniqname = LibFiles.getUniqueLibFileName(libFile);
        String libdesc = lib.getProperties().getLibraryDescription();
        MemoryFamily memf = new MemoryFamily(memfamilyname, memfamilydesc);
        LibFileProperties libProp = new LibFileProperties(libuniqname, libname, libdesc);
        // Creates the family's list on first sight so later libraries of the same family append to
        // it.
        if (!ret.containsKey(memf))
          ret.put(memf, new ArrayList<>());
        ret.get(memf).add(libProp);
      }
    }
    else {
      // The outer string key is not used; each port-capability entry adds its own
      // LibFileProperties, so one library appears once per cell equation it defines.
      for (Map.Entry<String, LinkedHashMap<PortCapability, CellEquation>> entry1 : 
          libctx.getGcc().config().entrySet()) {
        for (Map.Entry<PortCapability, CellEquation> entry2 : 
          entry1.getValue().entrySet()) {
          CellEquation ce = entry2.getValue();
          String memfamily = ce.getLibProperties().getMemoryFamily();
          String memfamilydesc = ce.getLibProperties().getMemoryFamilyDescription();
          String libname = ce.getLibProperties().getLibraryName();
          String name = ce.getLibProperties().getVendorName() + "_" + 
                          ce.getLibProperties().getLibraryName();
          String libdesc = ce.getLibProperties().getLibraryDescription();
          MemoryFamily memf = new MemoryFamily(memfamily, memfamilydesc);
          LibFileProperties libProp = new LibFileProperties(name, libname, libdesc);
          if (!ret.containsKey(memf))
            ret.put(memf, new ArrayList<>());
          ret.get(memf).add(libProp);
        }
      }
    }
    return ret;
  }
  
  /**
   * A null blob means no stored result for jobId and returns false; otherwise the JSON is rendered
   * to a workbook and written to xlsxFile. Any failure, including database access, is rethrown
   * unchecked as EstimatorRuntimeException.
   */
  public static boolean dumpExcelIn(String dbOpts,
                                    long jobId, 
                                    File xlsxFile,
                                    Mode mode,
                                    String webappver) {
    try {
      DBPersistor dbP = DBPersistor.consDBPersistor(dbOpts);
      String jsnBlob = dbP.getJsnTxtBlobForJob(jobId);
      if (jsnBlob == null)
        return false;
      Utils.writeWorkbookToFile(
          xlsxFile,
          EmitExcel.xlsxDumpofEstimatorSession(
              new StringReader(jsnBlob), 
              mode, 
              webappver));
      return true;
    }
    catch (Exception e) {
      throw new EstimatorRuntimeException(e);
    }
  }
  
  /**
   * Same rendering as the job-based overload, but from JSON text the caller already holds; null
   * text returns false.
   */
  public static boolean dumpExcelIn(String jsnDump,
                                    File xlsxFile,
                                    Mode mode,
                                    String webappver) {
    try {
      if (jsnDump == null)
        return false;
      Utils.writeWorkbookToFile(
          xlsxFile,
          EmitExcel.xlsxDumpofEstimatorSession(
              new StringReader(jsnDump), 
              mode, 
              webappver));
      return true;
    }
    catch (Exception e) {
      throw new EstimatorRuntimeException(e);
    }
  }
  
  /**
   * Manual check that prints the limits for one vendor/technology pair and the options JSON for
   * the mode of another.
   */
  public static void main(String args[]) {
    Map<String,Integer[]> limits;
    limits = getLimitsForVT("marvell", "tsmc28hpm");
    for (String s : limits.keySet()) {
      System.out.println(s + " " + limits.get(s)[0] + " " + limits.get(s)[1]);
    }
    System.out.println(EstimatorWebAPI.getOptionsForMode(getModeForVT("marvell", "tsmc28hpmdft")));
  }
  
  public static String getVersion()
  {
    return com.lorravik.common.version.Version.getVersionString();
  }
  
  public static Mode getModeForVT(String vendor, String tech) {
    return Mode.getModeFor(vendor, tech);
  }
  
  /**
   * Values are [min, max] keyed by the frequency, words and bits argument strings; frequency is in
   * MHz and the int cast truncates, so 1999.9 becomes 1999. A null context yields an empty map.
   */
  public static Map<String,Integer[]> getLimitsForVT(String vendor, String tech)
  {
    LibContext lctx = ReadVendorTechConfigFile.getConfig(vendor, tech);
    Map<String,Integer[]> limits = new HashMap<>();
    if (lctx != null)
    {
      limits.put(EstimatorCmdLineArgsProcessor.Arg.FREQUENCY.arg,
                        new Integer[] {
                            (int)lctx.getFrequencyLimit().getMin().valueInMHz(),
                            (int)lctx.getFrequencyLimit().getMax().valueInMHz()});
      limits.put(EstimatorCmdLineArgsProcessor.Arg.WORDS.arg,
                       new Integer[] {
                           lctx.getWordsLimit().getMin().getValue(),
                           lctx.getWordsLimit().getMax().getValue()});
      limits.put(EstimatorCmdLineArgsProcessor.Arg.BITS.arg,
                       new Integer[] {
                           lctx.getBitsLimit().getMin().getValue(),
                           lctx.getBitsLimit().getMax().getValue()});
    }
    return limits;
  }
  
  /**
   * The list must be non-empty. The first map is used as the result and its arrays are widened in
   * place to the smallest min and largest max. For example, [100,800] merged with [50,600] gives
   * [50,800]. Keys absent from the first map are ignored.
   */
  private static Map<String,Integer[]> collapse(List<Map<String,Integer[]>> limitss) {
    // populate values of first limit as are
    Map<String,Integer[]> ret = limitss.get(0);
    for (int i = 1; i < limitss.size(); i++) {
      Map<String,Integer[]> limit = limitss.get(i);
      for (Map.Entry<String, Integer[]> e : ret.entrySet()) {
        if (limit.containsKey(e.getKey())) {
          Integer[] lim = limit.get(e.getKey());
          if (lim[0] < e.getValue()[0])
            e.getValue()[0] = lim[0];
          if (lim[1] > e.getValue()[1])
            e.getValue()[1] = lim[1];
        }
      }
    }
    return ret;
  }
  
  /**
   * Gathers limits for every technology of the mode's vendor and merges them into one range per
   * argument. Each argument allowed for the mode becomes a JSON object with arg, name, desc and,
   * when known, range.
   */
  public static String getOptionsForMode(Mode mode) {
    StringBuilder opts = new StringBuilder();
    List<Map<String,Integer[]>> limitss = new ArrayList<>();
    for (String tech : mode.getTechs()) {
      limitss.add(getLimitsForVT(mode.getVendor(), tech));
    }
    Map<String,Integer[]> limits = collapse(limitss);
    List<ArgUtils.IArg> argsList = ArgUtils.filterArgsForMode(EstimatorCmdLineArgsProcessor.Arg.values(), mode, false);
    for (ArgUtils.IArg ia : argsList) {
      // {"arg":"-bits","name":"Bits","desc":"Number of bits"}
      String arg = ia.getArg();
      // Separator goes before every object except the first, so the array has no trailing comma.
      if (opts.length() != 0)
        opts.append(",");
      opts.append("{");
      opts.append("\"arg\":\"").append(arg).append("\",");
      opts.append("\"name\":\"").append(ia.getName()).append("\",");
      String desc = ia.getDesc();
      // Escaping quotes and flattening newlines keeps the description a single-line JSON string
      // literal.
      desc = desc.replace("\"", "\\\"");
      desc = desc.replace("\n", " ");
      opts.append("\"desc\":\"").append(desc).append("\"");
      // Range is added only when the merged limits have a two-element [min, max] for this
      // argument.
      if (limits != null && limits.containsKey(arg) && limits.get(arg).length == 2)
        opts.append(",\"range\":[")
            .append(limits.get(arg)[0])
            .append(",")
            .append(limits.get(arg)[1]).append("]");
      opts.append("}");
    }
    // Example shape: {"features":[{"arg":"-bits","name":"Bits","desc":"Number of
    // bits","range":[4,144]}]}.
    return "{\"features\":[" + opts.toString() + "]}";
  }
  
}

/*
 * Converts the estimator's JSON tree into emit sessions, one per cut with at least one result.
 * Translate binds the tree to EstimatorOut, initialises LibraryManagerConnector from its library
 * context, then TranslateCuts builds one IpgenInput per macro result through TranslateCutResult.
 * CreateBankArray creates the result's own bank and then drains a MacroRegistry, which hands out
 * bank ids and tracks which registered macros still need banks. A fresh registry is made per
 * result, so ids restart at bank0 for each.
 */
package com.lorravik.ipgen.translation.estimator;

import com.lorravik.ipgen.emit.session.CutEmitSession;
import com.lorravik.ipgen.emit.session.IEmitSession;
import com.lorravik.ipgen.emit.session.SessionRunHolder;
import com.lorravik.ipgen.ip.data.BankLike;
import com.lorravik.ipgen.ip.data.EmitConfig;
import com.lorravik.ipgen.ip.data.IpgenInput;
import com.lorravik.ipgen.ip.data.LibraryManagerConnector;
import com.lorravik.ipgen.run.ITranslator;
import com.lorravik.ipgen.run.TranslationException;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EstimatorJsonTranslator implements ITranslator {
  /**
   * Keyed on ITranslator.class, so these messages appear under that interface's logger name.
   */
  private static final Logger L = LoggerFactory.getLogger(ITranslator.class);

  private final JsonNode root;
  private final SessionRunHolder runConfig;

  public EstimatorJsonTranslator(JsonNode rootNode, SessionRunHolder runConfig) {
    this.root = rootNode;
    this.runConfig = runConfig;
  }


  public static final String ssCuts = "cuts";

  @Override
  public List<IEmitSession> Translate() throws TranslationException {
    L.debug("Translating estimator JSON.");
    ObjectMapper mapper = new ObjectMapper();
    // Unknown JSON properties are ignored rather than failing the read.
    mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    EstimatorOut estimatorResult;
    try {
      estimatorResult = mapper.readValue(root, EstimatorOut.class);
    } catch (Throwable t) {
      throw new TranslationException("Error Reading estimator JSON format. ", t);
    }
    L.debug("Successfully read in estimator json.");
    List<IEmitSession> ret = new LinkedList<>();
    L.debug("Getting lib manager instance.");
    LibraryManagerConnector.instance(estimatorResult.libctx.v, estimatorResult.libctx.t);

    boolean multipleCuts = estimatorResult.cuts.length > 1;
    for (int i = 0; i < estimatorResult.cuts.length; i++) {
      L.debug("Translating Cut " + i);
      // Parsed as (multipleCuts || isExcelIn) ? cid : "", so a lone cut from non-Excel input gets
      // an empty id and its names carry no cut suffix.
      IEmitSession cutSession = TranslateCuts(estimatorResult.cuts[i], estimatorResult, multipleCuts || runConfig.isExcelIn() ? estimatorResult.cuts[i].cut.cid : "");
      // Null comes back for a cut with no macros; such cuts produce no session.
      if (cutSession != null)
        ret.add(cutSession);
    }

    return ret;
  }

  private IEmitSession TranslateCuts(CutData cutData, EstimatorOut estimatorResult, String cutId) {
    List<IpgenInput> cutRes = new LinkedList<>();
    boolean multipleResults = cutData.macros.length > 1;

    for (int i = 0; i < cutData.macros.length; i++) {
      L.debug("Translating result " + i + " for above cut.");
      // The result id is the index as text only when there are several results: three results give
      // "0", "1", "2", a single one gives "".
      cutRes.add(TranslateCutResult(cutData.cut, cutData.macros[i], estimatorResult, cutId, multipleResults ? i + "" : ""));

    }
    if (cutRes.isEmpty()) return null;
    IEmitSession ret = new CutEmitSession(cutRes, cutId);
    return ret;
  }

  private IpgenInput TranslateCutResult(CutInfo cutInfo, CutResult res, EstimatorOut estimatorResult, String cutId, String resId) {
    L.info("Translating Cut : " + cutId + " result : " + resId);
    EmitConfig config = new EmitConfig(estimatorResult.libctx.v, estimatorResult.libctx.t, runConfig.getJobDirectory().getAbsolutePath());
    BankLike[] arr = CreateBankArray(res);
    // An external command line from the run config overrides the JSON args.
    String cmdLine = runConfig.getExternalCmdLine() != null ? runConfig.getExternalCmdLine() : estimatorResult.args;
    String name = runConfig.getName();
    // Suffixes are appended in order: name "mem", cutId "c1", resId "2" gives "mem_c1_2".
    if (cutId != null && !cutId.isEmpty())
      name += "_" + cutId;
    if (resId != null && !resId.isEmpty())
      name += "_" + resId;
    return new IpgenInput(config, arr, cutInfo, res, cmdLine, name, runConfig.getDbg());
  }

  private BankLike[] CreateBankArray(CutResult res) {
    List<BankLike> ret = new LinkedList<>();
    MacroRegistry macroReg = new MacroRegistry();
    ret.add(res.CreateBankLike(macroReg));

    // Creating a bank may register further macros; keep going until no new ones appear.
    List<MacroBase> macroList = macroReg.getUnIteratedMacros();
    // Each round banks only the macros registered since the previous round; the loop ends once a
    // round registers nothing new.
    while (!macroList.isEmpty()) {
      for (MacroBase macro : macroList) {
        BankLike bank = macro.CreateBankLike(macroReg);
        // The macro is already in the registry, so this returns its existing id.
        bank.setId(macroReg.getMacroId(macro));
        ret.add(bank);
      }
      macroList = macroReg.getUnIteratedMacros();
    }

    return ret.toArray(new BankLike[0]);
  }

  static class MacroRegistry {
    /**
     * Keys are matched by equals, so equal macros share one id; insertion order decides the ids.
     */
    private final LinkedHashMap<MacroBase, String> map = new LinkedHashMap<>();
    /**
     * Number of entries already handed out by getUnIteratedMacros.
     */
    int lastIteratedIdx = 0;

    String getMacroId(MacroBase macro) {
      if (!map.containsKey(macro)) {
        // The id uses the size before insertion: the first macro gets "bank0", the second "bank1".
        map.put(macro, "bank" + map.keySet().size());
      }
      return map.get(macro);
    }

    /**
     * Returns entries at positions from lastIteratedIdx on, then advances it; with three entries
     * and lastIteratedIdx 1, entries 1 and 2 come back and lastIteratedIdx becomes 3.
     */
    List<MacroBase> getUnIteratedMacros() {
      List<MacroBase> ret = new LinkedList<>();
      int i = 0;
      for (MacroBase macro : map.keySet()) {
        if (i >= lastIteratedIdx)
          ret.add(macro);
        i++;
      }
      lastIteratedIdx = map.keySet().size();
      return ret;
    }
  }
}

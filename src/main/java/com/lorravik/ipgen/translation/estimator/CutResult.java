/*
 * Holds one estimator result for a cut, as bound from the estimator JSON, and turns it into an IP
 * bank. CreateBankLike converts each entry of types through the MacroRegistry it is given, then
 * passes the converted map, this object's counts and flags, and the inherited MacroBase fields to
 * the IP constructor. EstimatorUtils reads the same fields to build the datasheet. equals and
 * hashCode cover every field declared here plus MacroBase's own equals and hashCode, and follow
 * the canEqual pattern.
 */
package com.lorravik.ipgen.translation.estimator;

import com.lorravik.estimator.common.ErrorCorrection;
import com.lorravik.ipgen.ip.data.BankLike;
import com.lorravik.ipgen.ip.data.IP;
import com.lorravik.ipgen.ip.data.TypeGroup;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * words, bits, frequency, portCapability and latency live in MacroBase and are set through the
 * full constructor's super call.
 */
public class CutResult extends MacroBase {
  /**
   * Compared and hashed but not passed to IP; CreateBankLike uses actualAlgo instead.
   */
  public String algo;
  public String actualAlgo;
  /**
   * Handed to IP as the same list reference, not a copy.
   */
  public List<Integer> numBanks;
  /**
   * Raw JSON values: EstimatorUtils converts area through Area.fromJsonValue and the power fields
   * through Power.fromJsonValue before showing sqmm and mW.
   */
  public double area;
  public double gateCount;
  /**
   * EstimatorUtils divides this by 1000 for the Gates (k) column; gateCount is not shown there.
   */
  public double gateCountWithFlops;
  public double staticPower;
  public double refreshFrequency;
  public double maxDynamicPowerTotal;
  public double maxDynamicPowerRead;
  public double maxDynamicPowerWrite;

  /**
   * Insertion order is kept, and CreateBankLike builds its TypeGroup map in the same key order.
   */
  public LinkedHashMap<String, TypeBase> types;
  /**
   * Printed one entry per line in the datasheet's Instances column.
   */
  public LinkedHashMap<String, Integer> cellCountBreakup;

  /**
   * Boxed, so a value absent from the JSON stays null; IP receives all ten flop values unchanged,
   * and equals treats two nulls as equal.
   */
  public Integer flopin;
  public Integer flopout;
  public Integer flopecc;
  public Integer flopcrc;
  public Integer flopcmd;
  public Integer cgflopi;
  public Integer cgflopo;
  public Integer cgflope;
  public Integer cgflopm;
  public Integer cgflopc;

  public ErrorCorrection ecc;

  /**
   * Leaves every field null or zero; the JSON mapper fills the public fields after construction.
   */
  public CutResult() {

  }

  /**
   * The list and maps are stored by reference, so later changes by the caller show here. MacroBase
   * takes words, bits, frequency, portCapability, latency in that order, while IP takes
   * portCapability, words, bits, latency, frequency, so keep both argument lists in step when
   * adding fields.
   */
  public CutResult(String algo, String actualAlgo, List<Integer> numBanks, double area, double gateCount, double gateCountWithFlops, double staticPower, double refreshFrequency, double maxDynamicPowerTotal, double maxDynamicPowerRead, double maxDynamicPowerWrite, LinkedHashMap<String, TypeBase> types, LinkedHashMap<String, Integer> cellCountBreakup, int words, int bits, long frequency, String portCapability, int latency, Integer flopin, Integer flopout, Integer flopecc, Integer flopcrc, Integer flopcmd, Integer cgflopi, Integer cgflopo, Integer cgflope, Integer cgflopm, Integer cgflopc, ErrorCorrection ecc) {
    super(words, bits, frequency, portCapability, latency);
    this.algo = algo;
    this.actualAlgo = actualAlgo;
    this.numBanks = numBanks;
    this.area = area;
    this.gateCount = gateCount;
    this.gateCountWithFlops = gateCountWithFlops;
    this.staticPower = staticPower;
    this.refreshFrequency = refreshFrequency;
    this.maxDynamicPowerTotal = maxDynamicPowerTotal;
    this.maxDynamicPowerRead = maxDynamicPowerRead;
    this.maxDynamicPowerWrite = maxDynamicPowerWrite;
    this.types = types;
    this.cellCountBreakup = cellCountBreakup;

    this.flopin = flopin;
    this.flopout = flopout;
    this.ecc = ecc;
    this.flopecc = flopecc;
    this.flopcrc = flopcrc;
    this.flopcmd = flopcmd;
    this.cgflopi = cgflopi;
    this.cgflopo = cgflopo;
    this.cgflope = cgflope;
    this.cgflopm = cgflopm;
    this.cgflopc = cgflopc;
  }

  @Override
  public BankLike CreateBankLike(EstimatorJsonTranslator.MacroRegistry macroReg) {
    // A LinkedHashMap, so the TypeGroups reach IP in the order of types.
    LinkedHashMap<String, TypeGroup> typeMap = new LinkedHashMap<>();
    // types must not be null here; an empty map gives IP an empty type map. Each getTypeBase call
    // gets the shared macroReg, which is how macros referenced by a type reach CreateBankArray's
    // loop.
    for (String type : types.keySet()) {
      typeMap.put(type, types.get(type).getTypeBase(macroReg));
    }
    // Several arguments are same-typed Integers, so a swapped pair such as flopin and flopout
    // would still compile; match them by name.
    return new IP(actualAlgo, portCapability, words, bits, latency, frequency, typeMap, numBanks, refreshFrequency, flopin, flopout, flopecc, flopcrc, flopcmd, cgflopi, cgflopo, cgflope, cgflopm, cgflopc, ecc);
  }

  @Override
  public boolean equals(final Object o) {
    if (o == this) return true;
    if (!(o instanceof CutResult)) return false;
    final CutResult other = (CutResult) o;
    // Asking the other object keeps equals symmetric: if a subclass narrows canEqual to refuse
    // plain CutResults, both directions return false.
    if (!other.canEqual(this)) return false;
    if (!super.equals(o)) return false;
    final Object this$algo = this.algo;
    final Object other$algo = other.algo;
    // Null-safe pattern used for every reference field: two nulls are equal, a null and a value
    // are not.
    if (this$algo == null ? other$algo != null : !this$algo.equals(other$algo))
      return false;
    final Object this$actualAlgo = this.actualAlgo;
    final Object other$actualAlgo = other.actualAlgo;
    if (this$actualAlgo == null ? other$actualAlgo != null : !this$actualAlgo.equals(other$actualAlgo))
      return false;
    final Object this$numBanks = this.numBanks;
    final Object other$numBanks = other.numBanks;
    if (this$numBanks == null ? other$numBanks != null : !this$numBanks.equals(other$numBanks)) return false;
    // Double.compare makes NaN equal to NaN and 0.0 unequal to -0.0, matching the bit-based
    // hashing in hashCode.
    if (Double.compare(this.area, other.area) != 0) return false;
    if (Double.compare(this.gateCount, other.gateCount) != 0) return false;
    if (Double.compare(this.gateCountWithFlops, other.gateCountWithFlops) != 0) return false;
    if (Double.compare(this.staticPower, other.staticPower) != 0) return false;
    if (Double.compare(this.refreshFrequency, other.refreshFrequency) != 0) return false;
    if (Double.compare(this.maxDynamicPowerTotal, other.maxDynamicPowerTotal) != 0) return false;
    if (Double.compare(this.maxDynamicPowerRead, other.maxDynamicPowerRead) != 0) return false;
    if (Double.compare(this.maxDynamicPowerWrite, other.maxDynamicPowerWrite) != 0) return false;
    final Object this$types = this.types;
    final Object other$types = other.types;
    // LinkedHashMap equality compares entries only, so two results whose types hold the same
    // entries in a different order are equal even though CreateBankLike would order them
    // differently.
    if (this$types == null ? other$types != null : !this$types.equals(other$types)) return false;
    final Object this$cellCountBreakup = this.cellCountBreakup;
    final Object other$cellCountBreakup = other.cellCountBreakup;
    if (this$cellCountBreakup == null ? other$cellCountBreakup != null : !this$cellCountBreakup.equals(other$cellCountBreakup))
      return false;
    final Object this$flopin = this.flopin;
    final Object other$flopin = other.flopin;
    if (this$flopin == null ? other$flopin != null : !this$flopin.equals(other$flopin)) return false;
    final Object this$flopout = this.flopout;
    final Object other$flopout = other.flopout;
    if (this$flopout == null ? other$flopout != null : !this$flopout.equals(other$flopout)) return false;
    final Object this$flopecc = this.flopecc;
    final Object other$flopecc = other.flopecc;
    if (this$flopecc == null ? other$flopecc != null : !this$flopecc.equals(other$flopecc)) return false;
    final Object this$flopcrc = this.flopcrc;
    final Object other$flopcrc = other.flopcrc;
    if (this$flopcrc == null ? other$flopcrc != null : !this$flopcrc.equals(other$flopcrc)) return false;
    final Object this$flopcmd = this.flopcmd;
    final Object other$flopcmd = other.flopcmd;
    if (this$flopcmd == null ? other$flopcmd != null : !this$flopcmd.equals(other$flopcmd)) return false;
    final Object this$cgflopi = this.cgflopi;
    final Object other$cgflopi = other.cgflopi;
    if (this$cgflopi == null ? other$cgflopi != null : !this$cgflopi.equals(other$cgflopi)) return false;
    final Object this$cgflopo = this.cgflopo;
    final Object other$cgflopo = other.cgflopo;
    if (this$cgflopo == null ? other$cgflopo != null : !this$cgflopo.equals(other$cgflopo)) return false;
    final Object this$cgflope = this.cgflope;
    final Object other$cgflope = other.cgflope;
    if (this$cgflope == null ? other$cgflope != null : !this$cgflope.equals(other$cgflope)) return false;
    final Object this$cgflopm = this.cgflopm;
    final Object other$cgflopm = other.cgflopm;
    if (this$cgflopm == null ? other$cgflopm != null : !this$cgflopm.equals(other$cgflopm)) return false;
    final Object this$cgflopc = this.cgflopc;
    final Object other$cgflopc = other.cgflopc;
    if (this$cgflopc == null ? other$cgflopc != null : !this$cgflopc.equals(other$cgflopc)) return false;
    final Object this$ecc = this.ecc;
    final Object other$ecc = other.ecc;
    if (this$ecc == null ? other$ecc != null : !this$ecc.equals(other$ecc)) return false;
    return true;
  }

  @Override
  protected boolean canEqual(final Object other) {
    return other instanceof CutResult;
  }

  @Override
  public int hashCode() {
    final int PRIME = 59;
    int result = 1;
    // With result at 1, this step gives 59 plus MacroBase's hash.
    result = result * PRIME + super.hashCode();
    final Object $algo = this.algo;
    result = result * PRIME + ($algo == null ? 43 : $algo.hashCode());
    final Object $actualAlgo = this.actualAlgo;
    result = result * PRIME + ($actualAlgo == null ? 43 : $actualAlgo.hashCode());
    final Object $numBanks = this.numBanks;
    result = result * PRIME + ($numBanks == null ? 43 : $numBanks.hashCode());
    final long $area = Double.doubleToLongBits(this.area);
    // A double folds its 64 bits as high half XOR low half: area 1.0 has bits 0x3FF0000000000000,
    // the shift gives 0x3FF00000, and the XOR cast to int is 0x3FF00000, or 1072693248.
    result = result * PRIME + (int) ($area >>> 32 ^ $area);
    final long $gateCount = Double.doubleToLongBits(this.gateCount);
    result = result * PRIME + (int) ($gateCount >>> 32 ^ $gateCount);
    final long $gateCountWithFlops = Double.doubleToLongBits(this.gateCountWithFlops);
    result = result * PRIME + (int) ($gateCountWithFlops >>> 32 ^ $gateCountWithFlops);
    final long $staticPower = Double.doubleToLongBits(this.staticPower);
    result = result * PRIME + (int) ($staticPower >>> 32 ^ $staticPower);
    final long $refreshFrequency = Double.doubleToLongBits(this.refreshFrequency);
    result = result * PRIME + (int) ($refreshFrequency >>> 32 ^ $refreshFrequency);
    final long $maxDynamicPowerTotal = Double.doubleToLongBits(this.maxDynamicPowerTotal);
    result = result * PRIME + (int) ($maxDynamicPowerTotal >>> 32 ^ $maxDynamicPowerTotal);
    final long $maxDynamicPowerRead = Double.doubleToLongBits(this.maxDynamicPowerRead);
    result = result * PRIME + (int) ($maxDynamicPowerRead >>> 32 ^ $maxDynamicPowerRead);
    final long $maxDynamicPowerWrite = Double.doubleToLongBits(this.maxDynamicPowerWrite);
    result = result * PRIME + (int) ($maxDynamicPowerWrite >>> 32 ^ $maxDynamicPowerWrite);
    final Object $types = this.types;
    result = result * PRIME + ($types == null ? 43 : $types.hashCode());
    final Object $cellCountBreakup = this.cellCountBreakup;
    result = result * PRIME + ($cellCountBreakup == null ? 43 : $cellCountBreakup.hashCode());
    final Object $flopin = this.flopin;
    result = result * PRIME + ($flopin == null ? 43 : $flopin.hashCode());
    final Object $flopout = this.flopout;
    result = result * PRIME + ($flopout == null ? 43 : $flopout.hashCode());
    final Object $flopecc = this.flopecc;
    result = result * PRIME + ($flopecc == null ? 43 : $flopecc.hashCode());
    final Object $flopcrc = this.flopcrc;
    result = result * PRIME + ($flopcrc == null ? 43 : $flopcrc.hashCode());
    final Object $flopcmd = this.flopcmd;
    result = result * PRIME + ($flopcmd == null ? 43 : $flopcmd.hashCode());
    final Object $cgflopi = this.cgflopi;
    result = result * PRIME + ($cgflopi == null ? 43 : $cgflopi.hashCode());
    final Object $cgflopo = this.cgflopo;
    result = result * PRIME + ($cgflopo == null ? 43 : $cgflopo.hashCode());
    final Object $cgflope = this.cgflope;
    result = result * PRIME + ($cgflope == null ? 43 : $cgflope.hashCode());
    final Object $cgflopm = this.cgflopm;
    result = result * PRIME + ($cgflopm == null ? 43 : $cgflopm.hashCode());
    final Object $cgflopc = this.cgflopc;
    result = result * PRIME + ($cgflopc == null ? 43 : $cgflopc.hashCode());
    final Object $ecc = this.ecc;
    result = result * PRIME + ($ecc == null ? 43 : $ecc.hashCode());
    return result;
  }
}

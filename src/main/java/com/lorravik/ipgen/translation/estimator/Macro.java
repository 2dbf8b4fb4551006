/*
 * Builds a bank for one Macro from its inherited words and bits, its lpbc and subpf factors and
 * its spCell, wrapping the result in SubPackedBank when subpf is not 1.
 */
package com.lorravik.ipgen.translation.estimator;

import com.lorravik.common.util.Utils;
import com.lorravik.ipgen.ip.data.BankLike;
import com.lorravik.ipgen.ip.data.SubPackedBank;
import com.lorravik.ipgen.run.IpgenRuntimeException;
import lombok.EqualsAndHashCode;

/**
 * Lombok equals and hashCode include MacroBase, so equal macros share one MacroRegistry entry, id
 * and bank.
 */
@EqualsAndHashCode(callSuper = true)
class Macro extends MacroBase {
  //NUMBER OF WORDS, BITS Inherited from base.

  public long operatingFrequency;
  public String pf;
  public int subpf;

  public SpCell spCell;

  public int lpbc = 0;
  public int bsubpf = 0;


  @Override
  public BankLike CreateBankLike(EstimatorJsonTranslator.MacroRegistry macroReg) {
    // An lpbc of zero or below means a single sub-bank.
    int subBanks = (lpbc > 0) ? lpbc : 1;
    int wordPerBank = Utils.ceil(words, subBanks);
    // spCell receives the per-bank word count reduced by subpf and bits multiplied by subpf.
    BankLike ret = spCell.CreateBankLike(subBanks, Utils.ceil(wordPerBank, subpf), bits * subpf, frequency, portCapability);
    if (subpf != 1)
      ret = new SubPackedBank(ret, subpf, this.portCapability, wordPerBank, subBanks, this.bits, this.latency, this.frequency);

    // A bsubpf of 0 or 1 passes; anything above 1 throws IpgenRuntimeException.
    if (bsubpf > 1) {
      throw new IpgenRuntimeException("Bank subpacking is not supported.");
    }

    return ret;
  }


}

/*
 * Low-effort validator with the same frequency split at 500. 4Ror1W_A194 fails when Operators.lt
 * reports the frequency below 500, 4Ror1W_A94 fails when Operators.ge reports it at or above 500,
 * and all other algorithms are accepted.
 */
package com.lorravik.estimator.postfilter;

import com.lorravik.estimator.common.Frequency;
import com.lorravik.estimator.common.MemoirMacro;

public class MarvellTsmc28hpmLow implements MacroValidator
{

  @Override
  public boolean isValid(MemoirMacro macro)
  {
    if (macro.getActualAlgo().equals("4Ror1W_A194"))
    {
      Frequency f = macro.getFrequency();
      if (Operators.lt(f, 500))
      {
        return false;
      }
      return true;
    }
    else if (macro.getActualAlgo().equals("4Ror1W_A94"))
    {
      Frequency f = macro.getFrequency();
      if (Operators.ge(f, 500))
      {
        return false;
      }
      return true;
    }
    return true;
  }
}

/*
 * Accepts every macro unconditionally; it is the fallback validator.
 */
package com.lorravik.estimator.postfilter;

import com.lorravik.estimator.common.MemoirMacro;

public class DefaultFilter implements MacroValidator
{

  @Override
  public boolean isValid(MemoirMacro macro)
  {
    return true;
  }
}

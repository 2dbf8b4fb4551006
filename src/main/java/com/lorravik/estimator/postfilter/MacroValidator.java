/*
 * Contract for a post-filter on macros; returning true keeps the macro.
 */
package com.lorravik.estimator.postfilter;

import com.lorravik.estimator.common.MemoirMacro;

public interface MacroValidator
{
  public boolean isValid(MemoirMacro macro);
}

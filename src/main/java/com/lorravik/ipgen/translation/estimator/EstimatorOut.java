package com.lorravik.ipgen.translation.estimator;

/**
 * Root of the estimator JSON: the command line it ran with, the library context and one entry per
 * cut.
 */
class EstimatorOut {
  public String args;
  public LibContext libctx;
  /**
   * Public fields with no accessors, so the mapper binds them by field name; renaming one changes
   * the JSON key it reads.
   */
  public CutData[] cuts;
}

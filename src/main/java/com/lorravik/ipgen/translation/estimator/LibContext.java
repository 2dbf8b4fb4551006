/*
 * Library context from the estimator JSON; v and t go to LibraryManagerConnector and EmitConfig.
 */
package com.lorravik.ipgen.translation.estimator;

class LibContext {
  public LibFiles[] libFiles;
  public String v;
  public String t;
  public boolean generic;
}

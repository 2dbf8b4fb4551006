/*
 * Groups a path, file names and an extension within the library context.
 */
package com.lorravik.ipgen.translation.estimator;

class LibFiles {
  public String path;
  public String[] files;
  public String extn;

}

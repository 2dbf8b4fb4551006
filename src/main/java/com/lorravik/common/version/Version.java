package com.lorravik.common.version;

import java.util.jar.Manifest;

import com.lorravik.estimator.common.PathUtils;

/**
 * The build's version, from the VERSION and SVN-Revision attributes of the jar manifest; outside a
 * jar (or without the attributes) the parts read "unknown".
 */
public class Version {

  /**
   * VERSION-revision, e.g. "1.2-r345".
   */
  public static String getVersionString() {
    return PathUtils.getEstimatorVersion();
  }

  /**
   * VERSION alone, e.g. "1.2".
   */
  public static String getPlainVersionString() {
    Manifest m = PathUtils.readEstimatorJarManifest();
    // A missing manifest (outside a jar) and a missing VERSION attribute both end as "unknown".
    String v = m == null ? null : m.getMainAttributes().getValue("VERSION");
    return v == null ? "unknown" : v;
  }
}

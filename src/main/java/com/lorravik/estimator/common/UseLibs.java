/*
 * Turns a comma-separated list of library-name fragments into a LibFilter that matches any library
 * whose name contains any of the fragments. Equality depends only on the raw string.
 */
package com.lorravik.estimator.common;

import com.lorravik.common.filter.LibFilter;
import com.lorravik.common.util.Summarizable;
import com.lorravik.common.util.Utils;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Use libs class.
 */
@AllArgsConstructor
@EqualsAndHashCode(of = "value")
public class UseLibs implements Summarizable, Serializable {

  /**
   * The empty string yields LibFilter.EMPTY, so this instance applies no library restriction.
   */
  public static UseLibs USE_LIBS_ALL = UseLibs.of("");

  private final String value;
  private final LibFilter lf;

  private UseLibs(String value) {
    this.value = value;
    if (value == null || value.isEmpty()) {
      lf = LibFilter.EMPTY;
    } else {
      List<String> lfs = Utils.newArrList();
      // E.g. "a,b" becomes "ALL:((libraryName LIKE '%a%') OR (libraryName LIKE '%b%'))"; fragments
      // are used exactly as written.
      for (String u : value.split(",")) {
        lfs.add("(libraryName LIKE '%" + u + "%')");
      }
      lf = LibFilter.of("ALL:(" + Utils.join(" OR ", lfs) + ")");
    }
  }

  public static UseLibs of(Object o) {
    // Any argument that is not a String, null included, throws IllegalArgumentException.
    if (o instanceof String) {
      return new UseLibs((String) o);
    }
    throw new IllegalArgumentException("Cannot make use libs of " + o);
  }

  public LibFilter toLibFilter() {
    return lf;
  }

  @JsonProperty
  @Override
  public String summary() {
    return value;
  }
}

/*
 * Checks filter expressions that FilterUtils.formFilter parses against LibraryProperties. Two
 * libraries are used: SP (node 40, no compiler) and DP (node 28, compiler dpcomp). The tests cover
 * relational operators, LIKE patterns, IS NULL, AND binding tighter than OR, and rejected syntax.
 */
package com.lorravik.common.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.lorravik.estimator.common.LibraryProperties;

/**
 * Filter expressions parsed by the filterexpression lexer/parser and applied to libraries.
 */
public class FilterUtilsTest {

  private static LibraryProperties lib(String name, int node, String compiler) {
    LibraryProperties p = new LibraryProperties();
    p.setVendorName("sample");
    p.setLibraryName(name);
    p.setNode(node);
    p.setCompilerName(compiler);
    return p;
  }

  private static final LibraryProperties SP = lib("t40sp", 40, null);
  private static final LibraryProperties DP = lib("t40dp", 28, "dpcomp");

  /**
   * Parses the expression again on every call and applies it to a single library.
   */
  private static boolean passes(String expr, LibraryProperties p) throws Exception {
    return FilterUtils.formFilter(LibraryProperties.class, expr).applyFilter(p);
  }

  @Test
  public void relationalOperators() throws Exception {
    assertTrue(passes("node = 40", SP));
    assertFalse(passes("node = 40", DP));
    assertTrue(passes("node != 40", DP));
    assertTrue(passes("node > 28", SP));
    assertFalse(passes("node > 28", DP));
    assertTrue(passes("node >= 28", DP));
    assertTrue(passes("node < 40", DP));
    // SP has node 40, so 40 <= 39 is false.
    assertFalse(passes("node <= 39", SP));
  }

  @Test
  public void likeMatchesTheWholeName() throws Exception {
    // % matches any run of characters and _ matches exactly one, as in t40_p matching t40dp. A
    // pattern with no wildcard must match the whole name, so 't40' fails for t40sp.
    assertTrue(passes("libraryName LIKE 't40%'", SP));
    assertTrue(passes("libraryName LIKE 't40_p'", DP));
    assertFalse(passes("libraryName LIKE 't40'", SP));
    assertTrue(passes("libraryName NOT LIKE '%dp'", SP));
    // Two spaces between NOT and LIKE still parse as NOT LIKE.
    assertFalse(passes("libraryName NOT  LIKE '%dp'", DP));
  }

  @Test
  public void isNullTestsPresence() throws Exception {
    assertTrue(passes("compilerName IS NULL", SP));
    assertFalse(passes("compilerName IS NULL", DP));
    // node is always set in these fixtures, so IS NULL is false for it.
    assertFalse(passes("node IS NULL", SP));
  }

  @Test
  public void andBindsTighterThanOr() throws Exception {
    // node=28 OR (node=40 AND name LIKE '%dp'): SP fails the AND, DP passes the first term.
    String ungrouped = "node = 28 OR node = 40 AND libraryName LIKE '%dp'";
    assertFalse(passes(ungrouped, SP));
    assertTrue(passes(ungrouped, DP));
    String grouped = "(node = 28 OR node = 40) AND libraryName LIKE '%sp'";
    assertTrue(passes(grouped, SP));
    assertFalse(passes(grouped, DP));
    // The printed form puts brackets around each comparison and around the AND group, which shows
    // how the expression was grouped.
    assertEquals("[ node EQUALS 28 ] OR [ [ node EQUALS 40 ] AND [ libraryName LIKE %dp ] ]",
        FilterUtils.formFilter(LibraryProperties.class, ungrouped).toString().trim());
  }

  @Test(expected = RuntimeException.class)
  public void missingValueIsRejected() throws Exception {
    // An operator with no value after it fails while the expression is being parsed.
    FilterUtils.formFilter(LibraryProperties.class, "node >= ");
  }

  @Test(expected = IllegalStateException.class)
  public void nullNeedsIs() throws Exception {
    // A comparison against NULL with = must be written with IS instead, so it is rejected.
    passes("libraryName = NULL", SP);
  }
}

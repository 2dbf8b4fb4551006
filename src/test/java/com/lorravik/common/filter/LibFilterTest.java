/*
 * Checks LibFilter strings of the form ROLE:expr joined by commas. For a given role,
 * joinMatchingFiltersByAnd combines that role's own filters with the ALL filters using AND, and
 * FilterUtils.filterList keeps the libraries that pass. It also checks field validation, the empty
 * filter, and unknown roles.
 */
package com.lorravik.common.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.lorravik.estimator.common.LibraryProperties;
import com.lorravik.estimator.common.Roles;

/**
 * Role-scoped library filters, as given on the command line: "ROLE:expr,ROLE:expr".
 */
public class LibFilterTest {

  private static LibraryProperties lib(String name, int node) {
    LibraryProperties p = new LibraryProperties();
    p.setLibraryName(name);
    p.setNode(node);
    return p;
  }

  /**
   * Index 0 is t40sp at node 40, index 1 is t28sp at node 28, and index 2 is t40dp at node 40.
   */
  private static final List<LibraryProperties> LIBS = Arrays.asList(lib("t40sp", 40), lib("t28sp", 28), lib("t40dp", 40));

  private static List<LibraryProperties> kept(LibFilter lf, String role) {
    return FilterUtils.filterList(LIBS, AbstractClassFilter.joinMatchingFiltersByAnd(new Roles(role), lf));
  }

  @Test
  public void eachRoleGetsItsOwnFiltersAndThoseOfAll() {
    // BASE requires node >= 40 and a name ending in sp, which leaves t40sp. SPARE requires node <
    // 40 and the sp ending, which leaves t28sp. CACHE has only the ALL filter, which keeps both sp
    // libraries.
    LibFilter lf = LibFilter.of("BASE:node>=40,SPARE:node<40,ALL:libraryName LIKE '%sp'");
    assertEquals(Arrays.asList(LIBS.get(0)), kept(lf, "BASE"));
    assertEquals(Arrays.asList(LIBS.get(1)), kept(lf, "SPARE"));
    assertEquals(Arrays.asList(LIBS.get(0), LIBS.get(1)), kept(lf, "CACHE"));
    // validate is true only when every field used by the filters is in the given list. Leaving out
    // libraryName makes it false.
    assertTrue(lf.validate(Arrays.asList("node", "libraryName")));
    assertFalse(lf.validate(Arrays.asList("node")));
  }

  @Test
  public void anEmptyFilterKeepsEverything() {
    // With no filters the join returns null, and filterList then keeps every library in its
    // original order.
    assertNull(AbstractClassFilter.joinMatchingFiltersByAnd(new Roles("BASE"), LibFilter.EMPTY));
    assertEquals(LIBS, kept(LibFilter.EMPTY, "BASE"));
  }

  @Test(expected = IllegalArgumentException.class)
  public void anUnknownRoleIsRejected() {
    // BOSS is not a known role, so the parse throws IllegalArgumentException.
    LibFilter.of("BOSS:node=40");
  }
}

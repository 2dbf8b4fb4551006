/*
 * Checks how cost-function strings are parsed, ordered, summarized and refused.
 */
package com.lorravik.estimator.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;

import org.junit.Test;

public class CostFunctionTest {

  @Test
  public void parsesGroupsAndOrdersByTheListOfAllCostFunctions() {
    // Commas separate cost functions and colons join terms inside one, so four cost functions come
    // back here.
    List<CostFunction> cfs = CostFunction.parseCostFunctions("p=1,a=1,sp=1,ca=1");
    assertEquals(CostFunction.POWER_ONLY, cfs.get(0));
    assertTrue(cfs.get(1).justArea());
    // Sorting the four parsed ones must give the canonical list, so the order is fixed and not
    // taken from the input.
    java.util.Collections.sort(cfs);
    assertEquals(CostFunction.allCostFunctions, cfs);
    assertEquals("a=2:p=1", new CostFunction("p=1:a=2").summary());
    try {
      new CostFunction("a=1:p=1").compareTo(CostFunction.AREA_ONLY);
      fail("mixed cost function compared");
    } catch (EstimatorRuntimeException expected) {
    }
    try {
      new CostFunction("x=1");
      fail("unknown cost key accepted");
    } catch (IllegalArgumentException expected) {
    }
  }
}

package com.lorravik.estimator.algo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.junit.Test;

import com.lorravik.common.util.Utils;
import com.lorravik.estimator.common.AlgorithmIP;
import com.lorravik.estimator.common.PortCapability;

public class AlgoListingTest {

  /** Every name in algos.list, read by AlgoListing, loads by name and reports the port capability of its line. */
  @Test
  public void everyListedAlgoLoadsUnderItsPortCapability() throws Exception {
    Map<PortCapability, List<AlgorithmIP>> list = AlgoListing.getAlgoList();
    // One entry per port capability line; adding or removing a line in algos.list changes this
    // count.
    assertEquals(109, list.size());
    for (Map.Entry<PortCapability, List<AlgorithmIP>> e : list.entrySet()) {
      for (AlgorithmIP ip : e.getValue()) {
        // A listed name must have a class named A_MM_ plus that name in AlgoBase's package, or
        // loading fails here.
        Class<?> c = Class.forName(AlgoBase.class.getPackage().getName() + ".A_MM_" + ip.name());
        assertTrue(c.getName(), AlgoBase.class.isAssignableFrom(c));
        AlgoProps props = AlgoBase.getAlgoProps(ip.name());
        assertEquals(ip.name(), props.getShortName());
        assertEquals(ip.name(), e.getKey(), props.getPortCap());
      }
    }
  }

  /** The wrappers run their dependencies by name: each one is listed under the wrapper's own port capability. */
  @Test
  public void everyWrapperDependencyIsListedWithItsWrapper() {
    for (Map.Entry<String, List<String>> e : AlgoListing.getAlgoListAsStringMap().entrySet()) {
      // The port capability's own name is the last entry on its line (see the algos.list line
      // AlgoSrcGenTest expects).
      String pc = e.getValue().get(e.getValue().size() - 1);
      for (String wrapper : Utils.arrList(pc, pc + "_BASE", pc + "_MEMOIR")) {
        if (!e.getValue().contains(wrapper)) continue;
        AlgoProps props = AlgoBase.getAlgoProps(wrapper);
        // Wrappers only group other algorithms, so none of them is concrete.
        assertFalse(wrapper, props.isConcrete());
        for (String dep : props.getAllDepAlgos()) {
          assertTrue(wrapper + " -> " + dep, e.getValue().contains(dep));
        }
      }
    }
  }

  /** A filter passes a name only when it passes every criterion given; the regex must match the whole name. */
  @Test
  public void filterNeedsEveryCriterionAndAWholeMatch() {
    // The null leaves the second criterion out; the port capability set and the regex both still
    // apply.
    AlgoListing.AlgoFilter f = new AlgoListing.AlgoFilter(Utils.hashSet("3Ror1W"), null, Pattern.compile("3Ror1W_A\\d+"));
    assertTrue(f.allowed("3Ror1W_A93"));
    // B60 has the right port capability but fails the regex.
    assertFalse(f.allowed("3Ror1W_B60"));
    // Matches the pattern's shape but not the port capability 3Ror1W.
    assertFalse(f.allowed("4Ror1W_A94"));
    // Kept names stay in input order; 2Ror1W_B20 fails both criteria.
    assertEquals(Utils.arrList("3Ror1W_A293", "3Ror1W_A93"), f.filterAlgos(Utils.arrList("3Ror1W_A293", "3Ror1W_A93", "3Ror1W_B60", "2Ror1W_B20")));
  }
}

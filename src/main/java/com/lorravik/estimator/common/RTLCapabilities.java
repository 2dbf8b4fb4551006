/*
 * Loads a JSON table of per-algorithm RTL capabilities once, when the class is initialized, and
 * answers lookups from it by algorithm name, ignoring case. Each raw entry is bound into
 * UnNormalized and converted into an RTLCap. That conversion turns missing name arrays into empty
 * lists and lower-cases flop and clock-gate names, so the membership checks compare lower-case
 * text. getDefaultRTLCap builds a fixed capability set that does not come from the file.
 */
package com.lorravik.estimator.common;

import com.lorravik.common.util.JsonUtils;

import java.beans.ConstructorProperties;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;
import lombok.Value;
import lombok.experimental.NonFinal;

import org.codehaus.jackson.type.TypeReference;

public class RTLCapabilities {
  /**
   * Keys are upper-cased algorithm names. Only the static block fills this map, so every lookup
   * sees the complete table.
   */
  private static HashMap<String, RTLCap> algoMap = new HashMap<String, RTLCap>();
  static {
    HashMap<String, UnNormalized> temp=JsonUtils.ReadJson(new TypeReference<HashMap<String,UnNormalized>>(){},getRTLCapabilityStream(), false);
    for(Map.Entry<String, UnNormalized> e : temp.entrySet()) {
      // Keys that differ only in case, such as "abc" and "ABC", map to the same upper-cased key.
      // The second one is rejected here rather than silently replacing the first.
      if (algoMap.containsKey(e.getKey().toUpperCase())) {
        throw new RuntimeException("Duplicate entry for " + e.getKey() + " in RTL capabilities");
      }
      algoMap.put(e.getKey().toUpperCase(), new RTLCap(e.getValue()));
    }
  }
  
  public static RTLCap getRTLCap(String algoName) {
    // Lookup ignores case: "abc" and "Abc" both resolve to the "ABC" entry. An unknown name throws
    // instead of returning null.
    if (!algoMap.containsKey(algoName.toUpperCase())) {
      throw new RuntimeException("Algo " + algoName + " not supported in RTL capabilities");
    }
    return algoMap.get(algoName.toUpperCase());
  }

  private static InputStream getRTLCapabilityStream() {
    // The absolute path is resolved from the classpath root through ModeConfig's class.
    return ModeConfig.class.getResourceAsStream("/algo_configs/rtl_capabilities.jsn");
  }
  
  /**
   * Mirrors the JSON layout. Public fields and the no-argument constructor let Jackson bind it,
   * and RTLCap then copies it.
   */
  @AllArgsConstructor @NoArgsConstructor
  public static class UnNormalized {
    public boolean subpacking;
    public boolean parity;
    public boolean ecc;
    public boolean hec;
    public boolean qec;
    public boolean oec;
    public boolean refresh;
    public boolean serrport;
    public boolean writegroup;
    public boolean customverif;
    public boolean ramwrap;
    public boolean sepclock;
    public boolean pseudobank;
    public String[] flops;
    public String[] clockgates;
    public String[] unmanagedRtl;
    public RTLConfig config;
    public AlgoParamConfig algoparams;
    public String refmodule;
    public String smurfstitcher;
    public String smurftype;
  }
  
  public static class RTLConfig {
    public HashMap<String, String> tbparams;
    /**
     * LinkedHashMap keeps the wires in the order they were read from the JSON.
     */
    public LinkedHashMap<String, WireConfig> ptwires; 
  }
  
  public static class AlgoParamConfig {
    public List<String> rtlparams;
    public List<String> tbparams;
    public HashMap<String, String> defaults;
  }
  
  public static class WireConfig {
    public int len;
    public String def;
    public boolean input;
  }
  
  @Value @NonFinal @AllArgsConstructor
  public static class RTLCap {
    boolean subpacking;
    boolean parity;
    boolean ecc;
    boolean hec;
    boolean qec;
    boolean oec;
    boolean refresh;
    boolean serrport;
    boolean writegroup;
    boolean customverif;
    boolean ramwrap;
    boolean sepclock;
    boolean pseudobank;
    List<String> flops;
    List<String> clockgates;
    List<String> unmanagedRtl;
    RTLConfig config;
    AlgoParamConfig algoparams;
    String refmodule;
    String smurfstitcher;
    String smurftype;
    
    public RTLCap(UnNormalized un) {
      this.subpacking = un.subpacking;
      this.parity = un.parity;
      this.ecc = un.ecc;
      this.hec = un.hec;
      this.qec = un.qec;
      this.oec = un.oec;
      this.refresh = un.refresh;
      this.serrport = un.serrport;
      this.writegroup = un.writegroup;
      this.customverif = un.customverif;
      this.ramwrap = un.ramwrap;
      this.sepclock = un.sepclock;
      this.pseudobank = un.pseudobank;
      this.config = un.config;
      this.algoparams = un.algoparams;
      this.refmodule = un.refmodule;
      this.smurfstitcher = un.smurfstitcher;
      this.smurftype = un.smurftype;
      // A null array becomes an empty list, so the support checks never meet null. Names are
      // lower-cased to match the lower-cased key text those checks compare against.
      flops = new LinkedList<String>();
      if (un.flops != null) {
        for (String f : un.flops) {
          flops.add(f.toLowerCase());
        }
      }
      clockgates = new LinkedList<String>();
      if (un.clockgates != null) {
        for (String f : un.clockgates) {
          clockgates.add(f.toLowerCase());
        }
      }
      unmanagedRtl = new LinkedList<String>();
      if (un.unmanagedRtl != null) {
        for (String f : un.unmanagedRtl) {
          // Unlike flops and clockgates, these entries keep their original case.
          unmanagedRtl.add(f);
        }
      }
    }

    public boolean supportFlop(FlopStage.FlopKey flop) {
      // Compares the key's toString text, lower-cased, so a key that prints as "X" matches a
      // stored "x".
      return flops.contains(flop.toString().toLowerCase());
    }
    public  boolean supportClockGate(ClockGateStage.ClockGateKey clockGate) {
      return clockgates.contains(clockGate.toString().toLowerCase());
    }
    public boolean isSomeECC() {
      return ecc || hec || qec || oec;
    }
  }
  @SuppressWarnings("squid:S00107")
  public static RTLCap getDefaultRTLCap() {
    // The arguments are positional: subpacking, parity, ecc, refresh and serrport are true, and
    // the other flags are false. The three lists are empty, while config, algoparams and the
    // strings are null.
    return new RTLCap(true, true, true, false, false, false, true, true, false, false, false, false, false, new LinkedList<String>(), new LinkedList<String>(), new LinkedList<String>(), null, null, null, null, null);
  }

}

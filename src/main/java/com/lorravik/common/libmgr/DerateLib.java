/*
 * Parses a derate specification into a map from library name to per-property scaling factors.
 * Entries split on commas, each entry splits into a name and its derates at a colon, derates split
 * on plus signs, and each derate is a short property code, an equals sign and a number. The sample
 * in main gives sram → {AREA 0.5, POWER 1.1}, dram → {POWER 0.77} and * → {FREQUENCY 1.1}.
 */
package com.lorravik.common.libmgr;

import com.lorravik.common.util.Summarizable;
import com.lorravik.common.util.Utils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

public class DerateLib implements Summarizable,Serializable{
  private HashMap<String, HashMap<DerateProperty, Double>> deratelib = new HashMap<String, HashMap<DerateProperty, Double>>();
  public static final DerateLib EMPTY = DerateLib.of("");

  public DerateLib(String derateLibs) {
    List<String> libs = Utils.getGroups(derateLibs,",");
    for(String lib: libs) {
      Utils.Pair<String, String> onepart = Utils.splitInTwo(lib,":");
      List<String> derateString = Utils.getGroups(new String(onepart.second()),"\\+");
      for(String deratevals: derateString){ 
        Utils.Pair<String,String> deratepattern = Utils.splitInTwo(deratevals,"=");
        // An unknown code throws here, and a non-numeric factor makes Double.parseDouble throw
        // NumberFormatException, so one bad derate aborts the whole parse.
        DerateProperty derateproperty = DerateProperty.fromString(deratepattern.first());
        Double derateFactor = Double.parseDouble(deratepattern.second());
        // A repeated library name merges into its existing map, and a repeated property keeps the
        // last factor read.
        if(!deratelib.containsKey(onepart.first())) {
          deratelib.put(onepart.first(), new HashMap<DerateProperty,Double>());
        }
        deratelib.get(onepart.first()).put(derateproperty,derateFactor);
      }
    }
  }
  
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    for(String libs : deratelib.keySet()) {
      sb.append(libs + "\n");
      for (DerateProperty lp: deratelib.get(libs).keySet()) {
        sb.append("\t" + lp);
        sb.append("=" + deratelib.get(libs).get(lp) + "\n");
      }
      sb.append("\n");
    }
    return sb.toString();
  }
  

  public enum DerateProperty {
    AREA("a"),
    POWER("p"),
    STATICPOWER("sp"),
    DYNAMICPOWER("dp"),
    FREQUENCY("mf");
    
    private final String name;
    
    private DerateProperty(String name) {this.name = name;}
    public String getName() {return name;}
    /**
     * Matches the short code exactly and case-sensitively, so "a" gives AREA, but "A" or null
     * throws.
     */
    public static DerateProperty fromString(String text) {
      if(text != null) {
        for(DerateProperty b: DerateProperty.values()) {
          if(text.compareTo(b.name) == 0) {
            return b;
          }
        }
      }
      throw new RuntimeException("Invalid String");
    }
  }

  @Override
  public String summary() {
    return Utils.summaries(deratelib.entrySet()).toString();
  }
  
  /**
   * Accepts only a String; any other object, null included, throws.
   */
  public static DerateLib of(Object o) {
    if(o instanceof String) {
      return new DerateLib((String)o);
    } else {
      throw new RuntimeException("Can't make Clock Gate Stages of " + o);
    }
  }

  public static void main(String[] args) {
    DerateLib dr = new DerateLib("sram:a=0.5+p=1.1,dram:p=0.77,*:mf=1.1");
    System.out.println(Utils.summaries(dr.deratelib.entrySet()));
  }
  
  /**
   * Returns the live map, so edits through it change this derate library.
   */
  public HashMap<String, HashMap<DerateProperty, Double>> getDeratelib() {
    return deratelib;
  }

}

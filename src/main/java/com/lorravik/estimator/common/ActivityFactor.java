/*
 * Parses and holds a read:write activity factor pair of non-negative integers. For example "3:1"
 * gives readAF 3 and writeAF 1, while the empty string gives 0 and 0. Probability maps and
 * validity checks for a port capability are handed to Prob.doCalc with both factors. Equality and
 * hashing ignore the original text, so "03:1" equals "3:1", while summary returns the text exactly
 * as given.
 */
package com.lorravik.estimator.common;

import com.lorravik.common.util.Summarizable;

import java.io.Serializable;
import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.codehaus.jackson.annotate.JsonProperty;

@ToString
@EqualsAndHashCode(exclude = "stringified")
public class ActivityFactor implements Summarizable, Serializable{
  private static final long serialVersionUID = 1L;
  private static final String sep = ":";
  public static final ActivityFactor NONE = new ActivityFactor("");

  private final String stringified;
  private	 int readAF;
  private	 int writeAF;

  public int readAF() {
    return readAF;
  }

  public int writeAF() {
    return writeAF;
  }

  public Map<PortCapability,Double> getProbs(PortCapability pc) {
	    return Prob.doCalc(pc,readAF,writeAF).map();
  }
 
  /**
   * For a pseudo port capability, factors where both read and write are positive throw instead of
   * returning false; every other case uses Prob's verdict.
   */
  public boolean isValidFor(PortCapability pc) {
	if (pc.pseudo() && (readAF > 0) && (writeAF > 0))
	  throw new RuntimeException("Does not look like a valid ActivityFactor for pseudo port capability, " + pc);
	else
  	    return Prob.doCalc(pc,readAF,writeAF).valid();
  }
  
  public ActivityFactor(String stringified) {
    this.stringified = stringified;

    if ("".equals(stringified)) {
      this.readAF = 0;
      this.writeAF = 0;
    }
    else {
      // Exactly one colon is required. Non-numeric parts throw NumberFormatException from
      // parseInt, and negative values are rejected below.
      String[] parts = stringified.split(sep);
      if (parts.length != 2)                    
        throw new RuntimeException(stringified + " does not look like a valid ActivityFactor");

      readAF = Integer.parseInt(parts[0]);
      writeAF = Integer.parseInt(parts[1]);

      if ((readAF < 0) || (writeAF < 0)) throw new RuntimeException(stringified + " does not look like a valid ActivityFactor");

    }
  }

  /**
   * Only the exact lowercase strings r and w count as valid.
   */
  public static boolean isValidPortStr(String portStr) {                                                                                                    
	  if ("r".equals(portStr) || "w".equals(portStr))                                                                                                       
		  return true;                                                                                                                                    
	  else                                                                                                                                                  
		  return false;                                                                                                                                   
  }


 
  /**
   * Only String input is accepted, and fromJsonValue uses this same path.
   */
  public static ActivityFactor of(Object o) {
	    if (o instanceof String)
	      return new ActivityFactor((String)o);
	    else
	      throw new RuntimeException("Can't make ActivityFactor of " + o);
	  }

	  public static ActivityFactor fromJsonValue(Object o) {
	    return of(o);
	  }
	  
  @Override @JsonProperty public String summary() {
    return stringified;
  }

}

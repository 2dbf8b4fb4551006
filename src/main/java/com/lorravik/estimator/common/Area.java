/*
 * Immutable non-negative area, kept both as the value and unit it was built with and as
 * normalizedValue in square micrometres. Arithmetic works on normalizedValue and mostly returns
 * squm results, while mult keeps the original unit. equals, hashCode and compareTo look only at
 * normalizedValue, so 1 sqmm equals 1000000 squm. summary reports square millimetres rounded to
 * four places.
 */
package com.lorravik.estimator.common;

import com.lorravik.common.util.Summarizable;
import com.lorravik.common.util.Utils;

import java.beans.ConstructorProperties;
import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

public final class Area
implements Comparable<Area>, Summarizable, Serializable
{

 /**
  * multiplier converts one unit into square micrometres: 1 sqmm is 1000000 squm.
  */
 public static enum AreaUnit {sqmm(1000000l),
                              squm(1l);

   public final long multiplier;
   private AreaUnit(long multiplier) {
     this.multiplier = multiplier;
   }
 }

  private static final long serialVersionUID = -4837905844063261205L;
  private static final AreaUnit defaultUnit = AreaUnit.squm;
  public static final Area ZERO = new Area(0.0);
  public static final Area MAX = new Area(Double.MAX_VALUE);

  private final double value;
  private final AreaUnit unit;
  private final double normalizedValue;

    private static final Pattern P = Pattern.compile("([0-9\\.]+)\\s*(.*)");

    /**
     * For example, 2500000 squm is shown as 2.5 followed by the sqmm unit name.
     */
    @Override public String summary() {
    	Area ret=tosqmm();
    	return Utils.roundup(ret.value,4) + "" + ret.unit; 
  }
  
  /**
   * Carries the raw value and unit without normalisation, so the constructor below can rebuild an
   * Area in its original unit.
   */
  @EqualsAndHashCode
  @NoArgsConstructor
  @AllArgsConstructor(onConstructor=@__({@ConstructorProperties({"value", "unit"})}))
  public static class UnNormalized {
    public double value;
    public AreaUnit unit;
    public UnNormalized(Area area) {
      this.value = area.value;
      this.unit = area.unit;
    }
  }
  
  	public Area(UnNormalized un) {
  		this(un.value, un.unit);
  	}
  
  public Area(double value) {
    this(value, defaultUnit);
  }
  
  /**
   * Negative values throw IllegalStateException, including those produced by mult or derate with a
   * negative factor.
   */
  public Area(double value, AreaUnit unit) {
    if (value < 0)
       throw new IllegalStateException("Negative value for Area is not permitted.");
    this.value = value; this.unit = unit; this.normalizedValue = value * unit.multiplier;
  }

  public Area(double value, String unit) {
    this(value,AreaUnit.valueOf(unit));
  }
  
  /**
   * Parsed text with no unit defaults to sqmm, unlike the numeric constructors, which default to
   * squm: "2.5" and "2.5 sqmm" both normalise to 2500000. The pattern has no minus sign, so
   * negative text fails to match and throws. An unknown unit name throws from valueOf.
   */
  public Area(String input) {
      Matcher m = P.matcher(input);
      if (m.matches()) {
        this.value = Double.parseDouble(m.group(1));
        this.unit = m.group(2).isEmpty() ? AreaUnit.sqmm : AreaUnit.valueOf(m.group(2));
        this.normalizedValue = value * unit.multiplier;                              
      }
      else throw new RuntimeException("Can't construct Area object from " + input);
  }

 	/**
 	 * JSON numbers are always read as square micrometres.
 	 */
 	public static Area fromJsonValue(double value){
	  return new Area(value, AreaUnit.squm);
  }
  
  // multiply by an integer: another area
  public Area mult(int k) {
    return new Area(this.value * k, this.unit);
  }

  public Area mult(double k) {
    return new Area(this.value * k, this.unit);
  }
  
  // divide area by another (i.e. double)
  public double divAndCancelUnit(Area a) {
      return (this.normalizedValue/a.normalizedValue);
  }
  
  /**
   * The sum is expressed in squm whatever units the two operands used.
   */
  public Area add(Area a) {
    return new Area(this.normalizedValue + a.normalizedValue, AreaUnit.squm);
  }

  public Area tosqmm() {
    return new Area(normalizedValue/1000000.0, AreaUnit.sqmm);
  }

  public Double valueInSqmm() {
    return tosqmm().value;
  }  

  public Double valueInSqum() {
      return normalizedValue;
    }  

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    long temp;
    temp = Double.doubleToLongBits(normalizedValue);
    result = prime * result + (int) (temp ^ (temp >>> 32));
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    Area other = (Area) obj;
    if (Double.doubleToLongBits(normalizedValue) != Double
        .doubleToLongBits(other.normalizedValue))
      return false;
    return true;
  }

  /**
   * Equal normalized values return 0 first. The exception is reached only when neither value is
   * smaller, as when a value is NaN.
   */
  @Override
  public int compareTo(Area o) {
      if (this.equals(o)) return 0;
         else if (this.normalizedValue < o.normalizedValue) return -1;
           else if (this.normalizedValue > o.normalizedValue) return 1;
      else
        throw new RuntimeException("Area Comparison is not proper:" + this.normalizedValue + " and " + o.normalizedValue);
  }

  // multiply with Double to account for derating
  public Area derate(Double value) {
    return new Area( this.normalizedValue * value, AreaUnit.squm);
  }

@Override
public String toString() {
	return "Area(value=" + value + ", unit=" + unit + ", normalizedValue="
			+ getNormalizedValue() + ")";
}

public double getNormalizedValue() {
	return normalizedValue;
}
  
}

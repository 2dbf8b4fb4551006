/*
 * Turns a weight string such as "a=2:p=1" into a weighting over area, cell area, static power and
 * power. From that weighting it picks the values and orderings that other code uses to rank
 * candidates. The constructor fills every weight, then caches the hash and four "just" flags,
 * which record whether exactly one weight is nonzero. Those flags alone decide which zero and
 * maximum values, property accumulator, extractor and comparators are handed out. Functions with
 * several nonzero weights get null accumulator, zero and maximum values, and the comparator and
 * extractor factories throw for them in greedy mode. parseCostFunctions reads comma-separated
 * groups, and summary writes a function back in the same syntax.
 */
package com.lorravik.estimator.common;

import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.ImmutableList;
import com.lorravik.common.util.Summarizable;
import com.lorravik.common.util.Utils;
import com.lorravik.estimator.algo.common.Macro2DArray;
import com.lorravik.estimator.algo.common.MacroArray;
import com.lorravik.estimator.algo.common.MacroCollection;

import java.io.Serializable;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Scanner;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Instances do not change after construction. Equality rests on the weight map, while ordering is
 * fixed by position in allCostFunctions rather than by weight values.
 */
public class CostFunction implements Summarizable, Serializable,
    Comparable<CostFunction> {
  @Override
  public int compareTo(CostFunction o) {
    // Equal weights return 0 before any lookup, so a freshly parsed "a=1" compares equal to
    // AREA_ONLY.
    if (this.equals(o)) return 0;
    // indexOf uses equals, so any instance whose weights match a constant is found at that
    // constant's position: AREA_ONLY 0, CELL_AREA_ONLY 1, STATIC_POWER_ONLY 2, POWER_ONLY 3.
    int thisIndex = allCostFunctions.indexOf(this);
    int otherIndex = allCostFunctions.indexOf(o);
    
    // Functions that match none of the four constants, such as "a=2" or "a=1:p=1", have no
    // position, so comparing them throws instead of ordering.
    if (thisIndex == -1 || otherIndex == -1)
      throw new EstimatorRuntimeException("CostFunction " + this + " or " + o + " not found in all list");
    
    // For POWER_ONLY against AREA_ONLY this is 3 - 0 = 3, so POWER_ONLY sorts after. Indices
    // differ by at most 3, so the subtraction cannot overflow.
    int k = thisIndex - otherIndex;
    
    if (k == 0) //just a double check
      throw new EstimatorRuntimeException("CostFunctions " + this + " and " + o + " not equal but compareTo returns 0");
    
    return k;
  }



  /**
   * Cached once from the weight map, which is not modified after the constructor, so it stays
   * consistent with equals.
   */
  private final int _hashCode;
  /**
   * Each flag is true only when that weight is nonzero and all three others are zero, so at most
   * one of the four can be true.
   */
  private final boolean justArea;
  private final boolean justCellArea;
  private final boolean justStaticPower;
  private final boolean justPower;

  private static final long serialVersionUID = -2987353359363899021L;

  /**
   * "=" separates a short code from its integer weight, ":" separates weights within one function,
   * and "," separates functions in the list read by parseCostFunctions. For example,
   * "a=1,p=2:sp=1" gives two functions.
   */
  public static final String NAME_VALUE_PAIR_SEPARATOR = "=";
  public static final String WEIGHT_SEPARATOR = ":";
  public static final String GROUP_SEPARATOR = ",";
  /**
   * Short codes accepted by the constructor. It is a bimap so summary can map a key back to its
   * code through inverse(). It must be declared before the constants below, because static fields
   * initialize in textual order and their constructors read this map.
   */
  public static final ImmutableBiMap<String, CostKey> cmdMap = ImmutableBiMap.of("a", CostKey.AREA, "p",
      CostKey.POWER, "ca", CostKey.CELL_AREA, "sp", CostKey.STATIC_POWER);

  /**
   * Each constant is built through the normal parser, so it gets weight 1 on one metric plus the
   * matching flag, zero, maximum and accumulator.
   */
  public final static CostFunction AREA_ONLY = new CostFunction("a=1");
  public final static CostFunction POWER_ONLY = new CostFunction("p=1");
  public final static CostFunction CELL_AREA_ONLY = new CostFunction("ca=1");
  public final static CostFunction STATIC_POWER_ONLY = new CostFunction("sp=1");

  
  /**
   * Order here defines compareTo: AREA_ONLY < CELL_AREA_ONLY < STATIC_POWER_ONLY < POWER_ONLY.
   * This list must come after the four constants so they are non-null when it is built.
   */
  public static final List<CostFunction> allCostFunctions = ImmutableList.of(
        AREA_ONLY, CELL_AREA_ONLY, STATIC_POWER_ONLY, POWER_ONLY
      );
  
  /**
   * Same order as allCostFunctions, but without CELL_AREA_ONLY.
   */
  public static final List<CostFunction> externalCostFunctions = ImmutableList.of(
      AREA_ONLY, STATIC_POWER_ONLY, POWER_ONLY
    );
  
  // TODO: make sure that weights are only positive
  private transient final EnumMap<CostKey, Integer> weights = new EnumMap<>(CostKey.class);

  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (obj == null) return false;
    if (this.getClass() != obj.getClass()) return false;
    // Only the weights are compared. The flags, zero and maximum values and accumulator are all
    // derived from them, so equal weights imply equal behaviour.
    CostFunction other = (CostFunction) obj;
    if (this.weights == null) {
      if (other.weights != null) return false;
    } else if (!weights.equals(other.weights)) return false;
    return true;
  }

  @Override
  public int hashCode() {
    return _hashCode;
  }

  /**
   * Trace of "a=2:p=1": the outer scanner yields "a=2" and "p=1", giving AREA 2 and POWER 1 with
   * the others left at 0. Two weights are nonzero, so no flag is set and the accumulator is null.
   * A repeated code keeps its last value, an empty string leaves all weights and flags at zero or
   * false, and tokens after a second "=" in one pair are ignored, so "a=1=5" reads as a=1.
   */
  public CostFunction(String x) {
    // The zeros must be set before parsing so that unlisted metrics read as 0 and later lookups
    // never meet a missing key.
    weights.put(CostKey.AREA, 0);
    weights.put(CostKey.POWER, 0);
    weights.put(CostKey.CELL_AREA, 0);
    weights.put(CostKey.STATIC_POWER, 0);

    Scanner sc1 = new Scanner(x).useDelimiter(WEIGHT_SEPARATOR);

    while (sc1.hasNext()) {
      Scanner sc2 = new Scanner(sc1.next()).useDelimiter(NAME_VALUE_PAIR_SEPARATOR);

      if (!sc2.hasNext()) throw new IllegalArgumentException("malformed string: " + x);
      String k = sc2.next();
      // A pair without a value, such as "a", fails here.
      if (!sc2.hasNext()) throw new IllegalArgumentException("malformed string: " + x);
      // Whitespace is not a delimiter here, so " 1" reaches parseInt unchanged. parseInt throws
      // NumberFormatException for it and for non-integers such as "x".
      int v = Integer.parseInt(sc2.next());

      // The check uses the raw token, so codes are case-sensitive and unknown ones throw.
      if (!cmdMap.containsKey(k))
        throw new IllegalArgumentException("Cannot map cost parameter to valid cost: " + k);

      weights.put(cmdMap.get(k), v);
    }

    // The hash is taken only after parsing, once the weights have their final values.
    _hashCode = weights.hashCode();

    justArea = just(CostKey.AREA);
    justCellArea = just(CostKey.CELL_AREA);
    justStaticPower = just(CostKey.STATIC_POWER);
    justPower = just(CostKey.POWER);

    // Chooses the unit-specific zero, maximum and accumulator from the single nonzero metric. Area
    // and cell area use Area values; static power uses Power values.
    if (justArea) {
      propZeroVal = Area.ZERO;
      propMaxVal = Area.MAX;
      // The accumulator reads the metric from either a MacroLike or a MacroCollection, scales it
      // by typeCount and adds toAdd. For example, area 5 with count 3 and toAdd 2 gives 17. Any
      // other type throws.
      propValCalculator = new Utils.fn3<Object, Object, Integer, Object>() {

        @Override
        public Object invoke(Object type, Integer typeCount, Object toAdd) {
          Area a = null;
          if (type instanceof MacroLike) a = ((MacroLike) type).getArea();
          else if (type instanceof MacroCollection) a = ((MacroCollection) type).area();
          else throw new IllegalArgumentException("Dont understand type of object: " + type);
          // toAdd must already be an Area, such as propZeroVal on a first call, or the cast fails.
          return a.mult(typeCount).add((Area) toAdd);
        }
      };
    } else if (justCellArea) {
      propZeroVal = Area.ZERO;
      propMaxVal = Area.MAX;
      propValCalculator = new Utils.fn3<Object, Object, Integer, Object>() {

        @Override
        public Object invoke(Object type, Integer typeCount, Object toAdd) {
          Area a = null;
          if (type instanceof MacroLike) a = ((MacroLike) type).getCellArea();
          else if (type instanceof MacroCollection) a = ((MacroCollection) type).cellArea();
          else throw new IllegalArgumentException("Dont understand type of object: " + type);
          return a.mult(typeCount).add((Area) toAdd);
        }
      };
    } else if (justStaticPower) {
      propZeroVal = Power.ZERO;
      propMaxVal = Power.MAX;
      propValCalculator = new Utils.fn3<Object, Object, Integer, Object>() {

        @Override
        public Object invoke(Object type, Integer typeCount, Object toAdd) {
          Power sp = null;
          if (type instanceof MacroLike) sp = ((MacroLike) type).getStaticPower();
          else if (type instanceof MacroCollection) sp = ((MacroCollection) type).staticPower();
          else throw new IllegalArgumentException("Dont understand type of object: " + type);
          return sp.mult(typeCount).add((Power) toAdd);
        }
      };
    } else if (justPower) {
      propZeroVal = Power.ZERO;
      propMaxVal = Power.MAX;
      propValCalculator = new Utils.fn3<Object, Object, Integer, Object>() {

        @Override
        public Object invoke(Object type, Integer typeCount, Object toAdd) {
          Power p = null;
          if (type instanceof MacroLike) p = ((MacroLike) type).getStaticPower();
          else if (type instanceof MacroCollection) p = ((MacroCollection) type).staticPower();
          else throw new IllegalArgumentException("Dont understand type of object: " + type);
          return p.mult(typeCount).add((Power) toAdd);
        }
      };

    } else {
      // With several nonzero weights, or none, there is no single metric, so these stay null and
      // calcProp cannot be used.
      propZeroVal = null;
      propMaxVal = null;
      propValCalculator = null;
    }
  }

  /**
   * Accepts only a String; any other object, null included, throws the estimator's runtime
   * exception.
   */
  public static CostFunction of(Object s) {
    if (s instanceof String)
      return new CostFunction((String) s);
    else
      throw new EstimatorRuntimeException("Can't make CostFunction of " + s);
  }

  /**
   * Skips ex itself, so the result ignores ex's own weight.
   */
  private boolean allOtherKeysZero(final CostKey ex) {
    for (CostKey k : weights.keySet())
      if (!k.equals(ex) && weights.get(k) != 0) return false;
    return true;
  }

  private boolean just(CostKey k) {
    // With a=1 and the others 0, just(AREA) is true, while just(POWER) is false because POWER's
    // own weight is 0.
    return weights.get(k) != 0 && allOtherKeysZero(k);
  }

  public boolean justArea() {
    return justArea;
  }

  public boolean justCellArea() {
    return justCellArea;
  }

  public boolean justPower() {
    return justPower;
  }

  public boolean justStaticPower() {
    return justStaticPower;
  }

  /**
   * Area.ZERO or Power.ZERO for single-metric functions, null otherwise. It can serve as the
   * starting toAdd for calcProp.
   */
  public Object propZeroVal() {
    return propZeroVal;
  }

  /**
   * The matching maximum in the same unit, or null.
   */
  public Object propMaxVal() {
    return propMaxVal;
  }

  private final transient Utils.fn3<Object, Object, Integer, Object> propValCalculator;

  /**
   * In greedy mode this returns an extractor that reads the single metric from a macro, with power
   * read through getMaxPower. Non-greedy mode returns null, and mixed weights throw. dummy is
   * never read; it only fixes M for the caller.
   */
  public <M extends MacroLike> Utils.fn1<Object, M> getPropFn(M dummy, boolean isGreedy) {
    if (isGreedy) {
      if (justArea) return new Utils.fn1<Object, M>() {
        @Override
        public Object invoke(M m) {
          return m.getArea();
        }
      };
      if (justCellArea) return new Utils.fn1<Object, M>() {
        @Override
        public Object invoke(M m) {
          return m.getCellArea();
        }
      };
      if (justStaticPower) return new Utils.fn1<Object, M>() {
        @Override
        public Object invoke(M m) {
          return m.getStaticPower();
        }
      };
      if (justPower) return new Utils.fn1<Object, M>() {
        @Override
        public Object invoke(M m) {
          return m.getMaxPower();
        }
      };
      throw new UnsupportedOperationException("Not yet implemented");
    } else return null;
  }

  /**
   * Delegates to the accumulator chosen in the constructor, so type and toAdd must fit that
   * metric's unit. A collection can be folded by passing each result back as toAdd, starting from
   * propZeroVal.
   */
  public Object calcProp(final Object type, final Integer typeCount, final Object toAdd) {
    return propValCalculator.invoke(type, typeCount, toAdd);
   
  }

  private final Object propZeroVal;

  private final Object propMaxVal;

  @Override
  @JsonProperty()
  public String summary() {
    // Walks keys in allCostKeys order rather than declaration order, drops zero weights and joins
    // the rest with ":". For example, weights p=3 and a=2 give "a=2:p=3", which the constructor
    // parses back to equal weights.
    return Utils.join(WEIGHT_SEPARATOR,
        Utils.filterNotNull(Utils.map(new Utils.fn1<String, CostKey>() {

      @Override
      public String invoke(final CostKey k) {
        return (weights.get(k) == 0) ? null : cmdMap.inverse().get(k) + NAME_VALUE_PAIR_SEPARATOR + weights.get(k);
      }

    }, CostKey.getAllCostKeys())));
  }
  
  /**
   * Each comma-separated group becomes one function, so an empty input gives an empty list. A
   * malformed group throws from the constructor and no list is returned.
   */
  public static List<CostFunction> parseCostFunctions(final String cstr) {
    List<CostFunction> costFunctions = Utils.newArrList();
    Scanner sc = new Scanner(cstr).useDelimiter(GROUP_SEPARATOR);

    while (sc.hasNext()) {
      costFunctions.add(new CostFunction(sc.next()));
    }
    return costFunctions;
  }

  // Comparisons are negated so that cells are ordered by decreasing value
  public Comparator<Cell> comparatorCellsOfEqualPCAndFreq() {
    // Area and cell-area functions share one ordering. It compares cell area first, then static
    // power, then dynamic power of one read and then one write at 1 MHz.
    if (justArea() || justCellArea()) {
      return new Comparator<Cell>() {
        @Override
        public int compare(final Cell o, final Cell n) {
          int c = -o.getArea().compareTo(n.getArea());
          if (c == 0) {
            c = -o.getStaticPower().compareTo(n.getStaticPower());
            if (c == 0) {
              c = -o.getDynamicPowerForOp(PortCapability.PC_1R, Frequency.ONE_MHZ)
                  .compareTo(n.getDynamicPowerForOp(PortCapability.PC_1R, Frequency.ONE_MHZ));
              if (c == 0) {
                c = -o.getDynamicPowerForOp(PortCapability.PC_1W, Frequency.ONE_MHZ)
                    .compareTo(n.getDynamicPowerForOp(PortCapability.PC_1W, Frequency.ONE_MHZ));
              }
            }
          }
          return c < 0 ? -1 : 1;
        }
      };
    } else if (justStaticPower()) {
      return new Comparator<Cell>() {
        @Override
        public int compare(final Cell o, final Cell n) {
          int c = -o.getStaticPower().compareTo(n.getStaticPower());
          if (c == 0) {
            c = -o.getArea().compareTo(n.getArea());
            if (c == 0) {
              c = -o.getDynamicPowerForOp(PortCapability.PC_1R, Frequency.ONE_MHZ)
                  .compareTo(n.getDynamicPowerForOp(PortCapability.PC_1R, Frequency.ONE_MHZ));
              if (c == 0) {
                c = -o.getDynamicPowerForOp(PortCapability.PC_1W, Frequency.ONE_MHZ)
                    .compareTo(n.getDynamicPowerForOp(PortCapability.PC_1W, Frequency.ONE_MHZ));
              }
            }
          }
          return c < 0 ? -1 : 1;
        }
      };
    } else if (justPower()) {
      return new Comparator<Cell>() {
        @Override
        public int compare(final Cell o, final Cell n) {
          int c1 = -o.getStaticPower().compareTo(n.getStaticPower());
          int c2 = -o.getDynamicPowerForOp(PortCapability.PC_1R, Frequency.ONE_MHZ)
              .compareTo(n.getDynamicPowerForOp(PortCapability.PC_1R, Frequency.ONE_MHZ));
          int c3 = -o.getDynamicPowerForOp(PortCapability.PC_1W, Frequency.ONE_MHZ)
              .compareTo(n.getDynamicPowerForOp(PortCapability.PC_1W, Frequency.ONE_MHZ));
          if (c1 == 0 && c2 == 0 && c3 == 0) {
            return -o.getArea().compareTo(n.getArea()) <= 0 ? -1 : 1;
          } else if (c1 <= 0 && c2 <= 0 && c3 <= 0) {
            return -1;
          } else if (c1 >= 0 && c2 >= 0 && c3 >= 0) {
            return 1;
          } else {
            return 0;
          }
        }
      };
    } else throw new UnsupportedOperationException("Not yet implemented");
 
  }
  
  /**
   * Greedy only: returns null when not greedy, and mixed weights throw. Negating compareTo puts
   * the largest value of the chosen metric first, with the other metrics as tie-breakers. dummy
   * only selects this overload.
   */
  public Comparator<GeneralSuperPackedCell> getComparator(GeneralSuperPackedCell dummy, boolean isGreedy) {
    if (isGreedy) {
      if (justArea()) {
        return new Comparator<GeneralSuperPackedCell>() {
          @Override
          public int compare(final GeneralSuperPackedCell o1, final GeneralSuperPackedCell o2) {
            // With areas 10 and 8, compareTo is positive and its negation is negative, so the 10
            // sorts first.
            int c = -o1.area().compareTo(o2.area());
            if (c == 0) {
              c = -o1.cellArea().compareTo(o2.cellArea());
              if (c == 0) {
                c = -o1.staticPower().compareTo(o2.staticPower());
              }
            }
            return c;
          }
        };
      } else if (justCellArea()) {
        return new Comparator<GeneralSuperPackedCell>() {
          @Override
          public int compare(final GeneralSuperPackedCell o1, final GeneralSuperPackedCell o2) {
            int c = -o1.cellArea().compareTo(o2.cellArea());
            if (c == 0) {
              c = -o1.area().compareTo(o2.area());
              if (c == 0) {
                c = -o1.staticPower().compareTo(o2.staticPower());
              }
            }
            return c;
          }
        };
      } else if (justStaticPower()) {
        return new Comparator<GeneralSuperPackedCell>() {
          @Override
          public int compare(final GeneralSuperPackedCell o1, final GeneralSuperPackedCell o2) {
            int c = -o1.staticPower().compareTo(o2.staticPower());
            if (c == 0) {
              c = -o1.area().compareTo(o2.area());
              if (c == 0) {
                c = -o1.cellArea().compareTo(o2.cellArea());
              }
            }
            return c;
          }
        };
      } else if (justPower()) {
        return new Comparator<GeneralSuperPackedCell>() {
          @Override 
          public int compare(final GeneralSuperPackedCell o1, final GeneralSuperPackedCell o2) {
            // Power here means maxPower, with static power breaking ties.
            int c = -o1.maxPower().compareTo(o2.maxPower());
            if (c == 0) {
              c = -o1.staticPower().compareTo(o2.staticPower());
              if (c == 0) {
                c = -o1.area().compareTo(o2.area());
                if (c == 0) {
                  c = -o1.cellArea().compareTo(o2.cellArea());
                }
              }
            }
            return c;
          }
        };
      } else throw new UnsupportedOperationException("Not yet implemented");
    } else return null;

  }
  
  /**
   * Same scheme for single macros, with a last tie-break on compareVariability. That step is also
   * negated, so the item ranking higher there comes first.
   */
  public <M extends MacroLike> Comparator<M> getComparator(M dummy, boolean isGreedy) {
    if (isGreedy) {
      if (justArea()) {
        return new Comparator<M>() {
          @Override
          public int compare(final M o1, final M o2) {
            int c = -o1.getArea().compareTo(o2.getArea());
            if (c == 0) {
              c = -o1.getCellArea().compareTo(o2.getCellArea());
              if (c == 0) {
                c = -o1.getMaxPower().compareTo(o2.getMaxPower());
                if (c == 0) {
                  c = -o1.getStaticPower().compareTo(o2.getStaticPower());
                  if (c == 0) {
                    c = -o1.compareVariability(o2);
                  }
                }
              }
            }
            return c;
          }
        };
      } else if (justCellArea()) {
        return new Comparator<M>() {
          @Override
          public int compare(final M o1, final M o2) {
            int c = -o1.getCellArea().compareTo(o2.getCellArea());
            if (c == 0) {
              c = -o1.getArea().compareTo(o2.getArea());
              if (c == 0) {
                c = -o1.getMaxPower().compareTo(o2.getMaxPower());
                if (c == 0) {
                  c = -o1.getStaticPower().compareTo(o2.getStaticPower());
                  if (c == 0)
                    c = -o1.compareVariability(o2);
                }
              }
            }
            return c;
          }
        };
      } else if (justPower()) {
        return new Comparator<M>() {
          @Override
          public int compare(final M o1, final M o2) {
            int c = -o1.getMaxPower().compareTo(o2.getMaxPower());
            if (c == 0) {
              c = -o1.getStaticPower().compareTo(o2.getStaticPower());
              if (c == 0) {
                c = -o1.getArea().compareTo(o2.getArea());
                if (c == 0) {
                  c = -o1.getCellArea().compareTo(o2.getCellArea());
                  if (c == 0)
                    c = -o1.compareVariability(o2);
                }
              }
            }
            return c;
          }
        };
      } else if (justStaticPower()) {
        return new Comparator<M>() {
          @Override
          public int compare(final M o1, final M o2) {
            int c = -o1.getStaticPower().compareTo(o2.getStaticPower());
            if (c == 0) {
              c = -o1.getMaxPower().compareTo(o2.getMaxPower());
              if (c == 0) {
                c = -o1.getArea().compareTo(o2.getArea());
                if (c == 0) {
                  c = -o1.getCellArea().compareTo(o2.getCellArea());
                  if (c == 0)
                    c = -o1.compareVariability(o2);
                }
              }
            }
            return c;
          }
        };
      } else throw new UnsupportedOperationException("Not yet implemented");
    } else return null;
  }

  /**
   * For one-dimensional macro arrays, this uses the same key orders as the single-macro
   * comparator, applied to the array's area, cell area, max power and static power.
   */
  public <M extends MacroLike> Comparator<MacroArray<M>> getComparator(MacroArray<M> dummy, boolean isGreedy) {
    if (isGreedy) {
      if (justArea()) {
        return new Comparator<MacroArray<M>>() {
          @Override
          public int compare(final MacroArray<M> o1, final MacroArray<M> o2) {
            int c = -o1.area().compareTo(o2.area());
            if (c == 0) {
              c = -o1.cellArea().compareTo(o2.cellArea());
              if (c == 0) {
                c = -o1.maxPower().compareTo(o2.maxPower());
                if (c == 0) {
                  c = -o1.staticPower().compareTo(o2.staticPower());
                  if (c == 0)
                    c = -o1.compareVariability(o2);
                }
              }
            }
            return c;
          }
        };
      } else if (justCellArea()) {
        return new Comparator<MacroArray<M>>() {
          @Override
          public int compare(final MacroArray<M> o1, final MacroArray<M> o2) {
            int c = -o1.cellArea().compareTo(o2.cellArea());
            if (c == 0) {
              c = -o1.area().compareTo(o2.area());
              if (c == 0) {
                c = -o1.maxPower().compareTo(o2.maxPower());
                if (c == 0) {
                  c = -o1.staticPower().compareTo(o2.staticPower());
                  if (c == 0)
                    c = -o1.compareVariability(o2);
                }
              }
            }
            return c;
          }
        };
      } else if (justPower()) {
        return new Comparator<MacroArray<M>>() {
          @Override
          public int compare(final MacroArray<M> o1, final MacroArray<M> o2) {
            int c = -o1.maxPower().compareTo(o2.maxPower());
            if (c == 0) {
              c = -o1.staticPower().compareTo(o2.staticPower());
              if (c == 0) {
                c = -o1.area().compareTo(o2.area());
                if (c == 0) {
                  c = -o1.cellArea().compareTo(o2.cellArea());
                  if (c == 0)
                    c = -o1.compareVariability(o2);
                }
              }
            }
            return c;

          }

        };
      } else if (justStaticPower()) {
        return new Comparator<MacroArray<M>>() {
          @Override
          public int compare(final MacroArray<M> o1, final MacroArray<M> o2) {
            int c = -o1.staticPower().compareTo(o2.staticPower());
            if (c == 0) {
              c = -o1.maxPower().compareTo(o2.maxPower());
              if (c == 0) {
                c = -o1.area().compareTo(o2.area());
                if (c == 0) {
                  c = -o1.cellArea().compareTo(o2.cellArea());
                  if (c == 0)
                    c = -o1.compareVariability(o2);
                }
              }
            }
            return c;

          }

        };
      } else throw new UnsupportedOperationException("Not yet implemented");
    } else return null;
  }

  /**
   * Two-dimensional arrays use the same key orders again, read through the array's own area,
   * cellArea, maxPower and staticPower.
   */
  public <M extends MacroLike> Comparator<Macro2DArray<M>> getComparator(Macro2DArray<M> dummy, boolean isGreedy) {
    if (isGreedy) {
      if (justArea()) {
        return new Comparator<Macro2DArray<M>>() {
          @Override
          public int compare(final Macro2DArray<M> o1, final Macro2DArray<M> o2) {
            int c = -o1.area().compareTo(o2.area());
            if (c == 0) {
              c = -o1.cellArea().compareTo(o2.cellArea());
              if (c == 0) {
                c = -o1.maxPower().compareTo(o2.maxPower());
                if (c == 0) {
                  c = -o1.staticPower().compareTo(o2.staticPower());
                  if (c == 0)
                    c = -o1.compareVariability(o2);
                }
              }
            }
            return c;
          }
        };
      } else if (justCellArea()) {
        return new Comparator<Macro2DArray<M>>() {
          @Override
          public int compare(final Macro2DArray<M> o1, final Macro2DArray<M> o2) {
            int c = -o1.cellArea().compareTo(o2.cellArea());
            if (c == 0) {
              c = -o1.area().compareTo(o2.area());
              if (c == 0) {
                c = -o1.maxPower().compareTo(o2.maxPower());
                if (c == 0) {
                  c = -o1.staticPower().compareTo(o2.staticPower());
                  if (c == 0)
                    c = -o1.compareVariability(o2);
                }
              }
            }
            return c;
          }
        };
      } else if (justPower()) {
        return new Comparator<Macro2DArray<M>>() {
          @Override
          public int compare(final Macro2DArray<M> o1, final Macro2DArray<M> o2) {
            int c = -o1.maxPower().compareTo(o2.maxPower());
            if (c == 0) {
              c = -o1.staticPower().compareTo(o2.staticPower());
              if (c == 0) {
                c = -o1.area().compareTo(o2.area());
                if (c == 0) {
                  c = -o1.cellArea().compareTo(o2.cellArea());
                  if (c == 0)
                    c = -o1.compareVariability(o2);
                }
              }
            }
            return c;
          }
        };
      } else if (justStaticPower()) {
        return new Comparator<Macro2DArray<M>>() {
          @Override
          public int compare(final Macro2DArray<M> o1, final Macro2DArray<M> o2) {
            int c = -o1.staticPower().compareTo(o2.staticPower());
            if (c == 0) {
              c = -o1.maxPower().compareTo(o2.maxPower());
              if (c == 0) {
                c = -o1.area().compareTo(o2.area());
                if (c == 0) {
                  c = -o1.cellArea().compareTo(o2.cellArea());
                  if (c == 0)
                    c = -o1.compareVariability(o2);
                }
              }
            }
            return c;
          }
        };
      } else throw new UnsupportedOperationException("Not yet implemented");
    } else return null;
  }

  @Override
  public String toString() {
    // Includes the cached flags and derived values, so two equal functions print the same weights,
    // hash and flags.
    return "CostFunction(weights=" + weights + ", _hashCode=" + _hashCode + ", justArea=" + justArea
        + ", justCellArea=" + justCellArea + ", justStaticPower=" + justStaticPower + ", justPower=" + justPower
        + ", propValCalculator=" + propValCalculator + ", propZeroVal=" + propZeroVal + ", propMaxVal="
        + propMaxVal + ")";
  }

  /**
   * Metrics a weight can apply to; cmdMap gives each one its short code.
   */
  public enum CostKey {

    AREA("AREA"), POWER("POWER"), CELL_AREA("CELL_AREA"), STATIC_POWER("STATIC_POWER");

    private final String value;

    CostKey(String value) {
      this.value = value;
    }

    public String getValue() {
      return this.value;
    }

    /**
     * This order differs from declaration order and fixes the order of terms in summary.
     */
    public static final List<CostKey> allCostKeys = ImmutableList.of(AREA, CELL_AREA, STATIC_POWER, POWER);

    public static List<CostKey> getAllCostKeys() {
      return allCostKeys;
    }
  }

}

/*
 * Expands a macro into the set of compound library macros it is built from, and from those into
 * their cells. flatten walks the macro's types map: each MacroTally or MacroArrayTally entry adds
 * its compound macros directly and recurses into nested memoir macros, while other values are
 * skipped. The Roles variant keeps only entries whose type declares all the requested roles. Those
 * roles come from a public static field named after the type and are cached per type name and
 * macro class. Results are LinkedHashSets, so the order of first appearance is kept and repeats
 * are dropped.
 */
package com.lorravik.estimator.postfilter;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.lorravik.estimator.algo.common.MacroArray;
import com.lorravik.estimator.algo.common.MacroArrayTally;
import com.lorravik.estimator.algo.common.MacroTally;
import com.lorravik.estimator.common.Cell;
import com.lorravik.estimator.common.CellCountBreakup;
import com.lorravik.estimator.common.CompoundLibraryMacro;
import com.lorravik.estimator.common.MacroLike;
import com.lorravik.estimator.common.MemoirMacro;
import com.lorravik.estimator.common.Roles;
import com.lorravik.estimator.common.SuperPackedCell;

import java.beans.ConstructorProperties;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import lombok.Data;

public class MacroFlattener
{
  public static void b(MemoirMacro macro)
  {
  }
  
  /**
   * Returns the cells of every compound macro reachable from macro, in first-seen order with no
   * duplicates.
   */
  public static Set<Cell> flattenCells(MemoirMacro macro)
  {
    Set<CompoundLibraryMacro> macros = flatten(macro);
    return getCellsFromMacros(macros);
  }
  
  /**
   * Like flattenCells(macro), but starts only from the entries whose type carries all the given
   * roles.
   */
  public static Set<Cell> flattenCells(MemoirMacro macro, Roles roles)
  {
    Set<CompoundLibraryMacro> macros = flatten(macro, roles);
    
    return getCellsFromMacros(macros);
  }
  
  /**
   * Takes the cell of each key in each macro's cell-count breakup and ignores the counts, so a
   * cell shared by several macros appears once.
   */
  private static Set<Cell> getCellsFromMacros(Set<CompoundLibraryMacro> cms)
  {
    Set<Cell> ret = new LinkedHashSet<>();
    
    for (CompoundLibraryMacro cm: cms)
    {
      CellCountBreakup ccb = cm.getCellCountBreakup();
      for (CellCountBreakup.CellKey ck: ccb.getValue().keySet())
      {
        ret.add(ck.cell());
      }
    }
    return ret;
  }
  
  /**
   * Works depth-first: a nested memoir macro's results are added where it is met, so the order
   * follows the iteration order of the types map.
   */
  public static Set<CompoundLibraryMacro> flatten(MemoirMacro macro)
  {
    Set<CompoundLibraryMacro> ret = new LinkedHashSet<>();

    for (Map.Entry<String, Object> entry: macro.getTypes().entrySet())
    {
      // A tally holds one macro; only compound and memoir macros are used, and any other MacroLike
      // is ignored.
      if (entry.getValue() instanceof MacroTally)
      {
        @SuppressWarnings("unchecked")
        MacroTally<MacroLike> mt = (MacroTally<MacroLike>) entry.getValue();
        if (mt.macro instanceof CompoundLibraryMacro)
        {
          ret.add((CompoundLibraryMacro)mt.macro);
        }
        else if (mt.macro instanceof MemoirMacro)
        {
          ret.addAll(flatten((MemoirMacro)mt.macro));
        }
      }
      else if (entry.getValue() instanceof MacroArrayTally)
      {
        @SuppressWarnings("unchecked")
        MacroArrayTally<MacroLike> mat = (MacroArrayTally<MacroLike>) entry.getValue();
        // An array tally is expanded one tally at a time, with the same rule as a single tally.
        MacroArray<MacroLike> ma = mat.getMacroArray();
        for (MacroTally<MacroLike> matmt: ma.getMacroTallies())
        {
          if (matmt.macro instanceof CompoundLibraryMacro)
          {
            ret.add((CompoundLibraryMacro)matmt.macro);
          }
          else if (matmt.macro instanceof MemoirMacro)
          {
            ret.addAll(flatten((MemoirMacro)matmt.macro));            
          }
        }
      }
    }
    return ret;
  }

  /**
   * Role filtering applies only to the top-level entries. Once an entry matches, its nested memoir
   * macros are expanded by the unfiltered flatten.
   */
  public static Set<CompoundLibraryMacro> flatten(MemoirMacro macro, Roles roles)
  {
    Set<CompoundLibraryMacro> ret = new LinkedHashSet<>();

    for (Map.Entry<String, Object> entry: macro.getTypes().entrySet())
    {
      if (isProperRole(entry.getKey(), macro, roles))
      {
        System.out.println(entry.getKey() + "matches");
        if (entry.getValue() instanceof MacroTally)
        {
          @SuppressWarnings("unchecked")
          MacroTally<MacroLike> mt = (MacroTally<MacroLike>) entry.getValue();
          if (mt.macro instanceof CompoundLibraryMacro)
          {
            ret.add((CompoundLibraryMacro)mt.macro);
          }
          else if (mt.macro instanceof MemoirMacro)
          {
            ret.addAll(flatten((MemoirMacro)mt.macro));
          }
        }
        else if (entry.getValue() instanceof MacroArrayTally)
        {
          @SuppressWarnings("unchecked")
          MacroArrayTally<MacroLike> mat = (MacroArrayTally<MacroLike>) entry.getValue();
          MacroArray<MacroLike> ma = mat.getMacroArray();
          for (MacroTally<MacroLike> matmt: ma.getMacroTallies())
          {
            if (matmt.macro instanceof CompoundLibraryMacro)
            {
              ret.add((CompoundLibraryMacro)matmt.macro);
            }
            else if (matmt.macro instanceof MemoirMacro)
            {
              ret.addAll(flatten((MemoirMacro)matmt.macro));            
            }
          }
        }
      }
    }
    return ret;
  }

  // Roles per (type name, macro class), resolved by reflection on "<type>_roles" fields
  private static Cache<cacheKey, Roles> cache =
      CacheBuilder.newBuilder()
        .build(new CacheLoader<cacheKey, Roles>()
        {
          @Override
          public Roles load(cacheKey key) throws Exception
          {
            return roleFor(key.getTypeName(), key.getClazz());
          }
        });
  
  /**
   * Returns true when the type's Roles, looked up through the cache, containsAll the given roles.
   * A checked failure during the lookup, such as an IllegalAccessException from reflection, is
   * printed and treated as no match. The RuntimeException for a missing field is rethrown by Guava
   * unchecked and is not caught here.
   */
  public static boolean isProperRole(String typename, MemoirMacro macro, Roles role)
  {
    try
    {
      Roles typeroles = cache.get(new cacheKey(typename, macro.getClass()));
      if (!typeroles.containsAll(role))
        return false;
      return true;
    }
    catch (ExecutionException e)
    {
      e.printStackTrace();
      return false;
    }
  }
  
  @Data
  private static class cacheKey
  {
    String typeName;
    Class<? extends MemoirMacro> clazz;
    
    @ConstructorProperties({"typeName", "clazz"})
    public cacheKey(String typeName, Class<? extends MemoirMacro> clazz)
    {
      this.typeName = typeName;
      this.clazz = clazz;
    }
    
  }
  
  /**
   * Returns the value of the field named type + "_roles"; for example, type "read" looks for
   * "read_roles". field.get(null) works because only static fields are searched, and the value
   * must be a Roles or the cast throws.
   */
  private static Roles roleFor(String type, Class<? extends MemoirMacro> clazz)
      throws IllegalArgumentException, IllegalAccessException
  {
    for (Field field: getAllPublicStaticFields(clazz))
    {
      if (field.getName().equals(type + "_roles"))
        return (Roles)field.get(null);
    }
    throw new RuntimeException("Roles not found for " + type + " in "
        + clazz.getName());
  }
  
  /**
   * getFields returns public members only, including those inherited from superclasses and
   * interfaces, so a roles field declared on a parent class is also found.
   */
  private static List<Field> getAllPublicStaticFields(Class<?> clazz)
  {
    List<Field> ret = new ArrayList<>();
    for (Field field: clazz.getFields())
    {
      if (Modifier.isStatic(field.getModifiers()) &&
          Modifier.isPublic(field.getModifiers()))
      {
        ret.add(field);
      }
    }
    return ret;
  }
  
  /**
   * Appends each macro's super-packed cell name followed by a comma; for example, cells a and b
   * give "a,b,", and an empty set gives an empty string. Every getSpCell result must be a
   * SuperPackedCell, or the cast throws.
   */
  public static String summary(Set<CompoundLibraryMacro> macros)
  {
    StringBuilder sb = new StringBuilder();
    for (CompoundLibraryMacro cm: macros)
    {
      SuperPackedCell spc = (SuperPackedCell)cm.getSpCell();
      sb.append(spc.getCell().getName() + ",");
    }
    return sb.toString();
  }
}

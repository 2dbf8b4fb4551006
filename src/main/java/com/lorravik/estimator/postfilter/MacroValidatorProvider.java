/*
 * Picks the MacroValidator for an algorithm context by class name, loads it reflectively and
 * caches it per context. The name joins this package with the capitalized vendor, the
 * reverse-mapped tech and the effort value. A validator is therefore found only if its class
 * follows that naming; otherwise DefaultFilter accepts everything.
 */
package com.lorravik.estimator.postfilter;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.lorravik.common.util.Utils;
import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.common.EffortLevel;
import com.lorravik.estimator.postfilter.antlr.VendorTechMapper;

import java.lang.reflect.Constructor;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MacroValidatorProvider
{
  public static final Logger L =
      LoggerFactory.getLogger(MacroValidatorProvider.class);
  /**
   * Synchronized, so cache loads build validators one at a time. A missing class yields
   * DefaultFilter, while a class lacking a public no-argument constructor, or one whose
   * construction fails, throws.
   */
  private static synchronized MacroValidator getValidator(String vendor, String tech, EffortLevel ef) throws Exception
  {
    Class<?> validator;
    try
    {
      String className = MacroValidator.class.getPackage().getName() +
          "." + Utils.capitalizeFirst(vendor) +
          Utils.capitalizeFirst(VendorTechMapper.revTechMapper(tech)) +
          Utils.capitalizeFirst(ef.getValue());
          
      L.debug(className);
      validator = Class.forName(className);
    }
    catch (ClassNotFoundException e)
    {
      L.debug("Couldn't fetch proper Validator, Fall Back to Default");
      return new DefaultFilter();
    }
    Constructor<?> cons = validator.getConstructor();
    MacroValidator ret = (MacroValidator)cons.newInstance();
    return ret;
  }
  
  /**
   * Stores the chosen validator, fallback included, per AlgoContext, so the name lookup and
   * reflection run once per context; hits rely on AlgoContext's equals and hashCode.
   */
  private static Cache<AlgoContext, MacroValidator> cache =
      CacheBuilder.newBuilder()
          .build(new CacheLoader<AlgoContext, MacroValidator>()
          {
            @Override
            public MacroValidator load(AlgoContext ax) throws Exception
            {
              return getValidator(ax.vendor, ax.tech, ax.ef);
            }
          });
  
  public static MacroValidator provideFor(AlgoContext ax)
  {
    L.debug(ax.ef.getValue());
    // Effort NONE skips the cache and accepts every macro.
    if (ax.ef == EffortLevel.NONE)
      return new DefaultFilter();
    try
    {
      return cache.get(ax);
    }
    catch (ExecutionException e)
    {
      // Checked failures from getValidator arrive wrapped in an ExecutionException, and the caller
      // then gets a validator that accepts everything.
      L.debug("Some error occured during determining Validator.");
      return new DefaultFilter();
    }
  }
}

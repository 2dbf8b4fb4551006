/*
 * Static wrappers over the Utils memory reports, plus helpers that log them at debug level behind
 * a bracketed prefix.
 */
package com.lorravik.estimator.common;

import com.lorravik.common.util.Utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MemoryUsage {
    private static final Logger L = LoggerFactory.getLogger(MemoryUsage.class);
    /**
     * Read once, at class load, so turning debug on later does not start logging. While it is off,
     * the report string is never built.
     */
    private static final  boolean debug = L.isDebugEnabled();

    public static String memoryUsageAfterGC() {
        return Utils.memoryUsageAfterGC();
    }

    public static String memoryUsage() {
        return Utils.memoryUsage();
    }

    public static void logMemoryUsageAfterGC(String prefix) {
        if (debug) {
            L.debug("[" + prefix + "]\t" + memoryUsageAfterGC());
        }
    }

    public static void logMemoryUsage(String prefix) {
        if (debug) {
            L.debug("[" + prefix + "]\t" + memoryUsage());
        }
    }
}

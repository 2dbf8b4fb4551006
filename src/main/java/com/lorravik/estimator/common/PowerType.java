/*
 * Lists the power categories: static, dynamic, read and write.
 */
package com.lorravik.estimator.common;

public enum PowerType {
    STATIC_POWER, DYNAMIC_POWER, READ_POWER, WRITE_POWER;
}

/*
 * Picks a banking mode from two optional flags: a true fb beats ubr, and null counts as false.
 */
package com.lorravik.estimator.common;

public enum BankingType {
    UB, UBR, FREEFORM;
    
    public static BankingType fromUserInp(Boolean fb, Boolean ubr) {
        if (fb != null && fb) {
            return FREEFORM;
        } else if (ubr != null && ubr) {
            return UBR;
        } else {
            return UB;
        }
    }
}

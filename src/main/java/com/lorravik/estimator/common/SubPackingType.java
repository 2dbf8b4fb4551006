/*
 * Chooses the packing mode from two nullable flags: a true user flag gives FREEFORM, else a true
 * nsnb gives NSNB, else NS.
 */
package com.lorravik.estimator.common;

public enum SubPackingType {
    NS, NSNB, FREEFORM;
    public static SubPackingType fromUserInp(final Boolean userInp, final Boolean nsnb) {
        if(userInp != null && userInp)
            return FREEFORM;
        else if (nsnb != null && nsnb)
            return NSNB;
        else
            return NS;
	}
}

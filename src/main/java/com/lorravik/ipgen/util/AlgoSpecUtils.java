/*
 * Computes an IP's address width from its algorithm spec in two variants that differ only in where
 * one extra bit is added. When the IP's unique bank is itself an IP, that bank's own PADRW is
 * reused. Otherwise the width is built from Utils.lg of the sub-packing factor and of the
 * sub-packed row count.
 */
package com.lorravik.ipgen.util;

import com.lorravik.common.util.Utils;
import com.lorravik.ipgen.ip.data.AlgoSpec;
import com.lorravik.ipgen.ip.data.BankLike;
import com.lorravik.ipgen.ip.data.IP;

public class AlgoSpecUtils {

    /**
     * Only the leaf-bank branch adds the extra bit here; the IP-bank branch adds none.
     */
    public static Number getPADRW_NOARMAL(IP ip, AlgoSpec as) {
        BankLike ub = ip.getTypeOne().getUniqueBank();
        if (ub instanceof IP)
            return ((IP) ub).getPADRW().intValue() + as.getBitPBnk(ip).intValue(); // bits per bank
        else
            return as.getBitPBnk(ip).intValue() + Utils.lg(ub.getSubPackingFactor()) + Utils.lg(ub.numSubPackedRows()) + 1; // bits per
                                                                                                          // assoc + bits
                                                                                                          // per row
    }

    public static Number getPADRW_LESSER(IP ip, AlgoSpec as) {
        BankLike ub = ip.getTypeOne().getUniqueBank();
        Number padrWdth = ub instanceof IP ? (((IP) ub).getPADRW().intValue() + as.getBitPBnk(ip).intValue()) :
                (as.getBitPBnk(ip).intValue() + Utils.lg(ub.getSubPackingFactor()) + Utils.lg(ub.numSubPackedRows()));
        // Only a top-level IP gets the extra bit, whichever branch computed the width.
        return ip.isTop() ? padrWdth.intValue() + 1 : padrWdth;
    }
}

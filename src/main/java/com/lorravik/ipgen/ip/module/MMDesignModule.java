/*
 * Names the top design module from the IP's RTL algorithm in lower case, so an algorithm named
 * 2RW1 gives algo_2rw1_top, and leaves all construction to MMWrapBase.
 */
package com.lorravik.ipgen.ip.module;

import com.lorravik.ipgen.ip.data.EmitType;
import com.lorravik.ipgen.ip.data.IP;

public class MMDesignModule extends MMWrapBase {
    public MMDesignModule(String path, String prefix, IP ip, EmitType emitType) {
        super(path, "algo_" + ip.getRtlAlgo().toLowerCase() + "_top", ip, emitType);
    }

}

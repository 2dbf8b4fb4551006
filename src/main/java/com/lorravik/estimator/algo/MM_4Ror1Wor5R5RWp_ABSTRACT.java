/*
 * Base shared by the concrete 4Ror1Wor5R5RWp macro and its wrapper. The constructor passes the
 * fixed PORTCAP to MemoirMacro together with frequency, words and bits, so each subclass reports
 * the same port capability.
 */
package com.lorravik.estimator.algo;

import static com.lorravik.estimator.common.PortCapability.portCap;

import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.common.Bits;
import com.lorravik.estimator.common.Frequency;
import com.lorravik.estimator.common.MacroLike;
import com.lorravik.estimator.common.MemoirMacro;
import com.lorravik.estimator.common.PortCapability;
import com.lorravik.estimator.common.Words;

import lombok.Data;

@Data
public abstract class MM_4Ror1Wor5R5RWp_ABSTRACT extends MemoirMacro implements MacroLike {

    /**
     * Created once when the class loads and shared by every instance.
     */
    public static final PortCapability PORTCAP = portCap("4Ror1Wor5R5RWp");

    public MM_4Ror1Wor5R5RWp_ABSTRACT(AlgoRunner ar, AlgoContext ax, Frequency frequency, Words words, Bits bits) {
        super(ar, ax, PORTCAP, frequency, words, bits);
    }
}

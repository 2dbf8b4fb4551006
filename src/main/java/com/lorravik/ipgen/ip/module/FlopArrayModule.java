/*
 * Describes a flop-based memory module that is emitted by name rather than expanded. It carries
 * five parameters, each initialised to zero.
 */
package com.lorravik.ipgen.ip.module;

import com.lorravik.common.util.Utils;
import com.lorravik.ipgen.ip.data.BankLike;
import com.lorravik.ipgen.ip.data.Cell;
import com.lorravik.ipgen.verilog.base.Parameter;

import java.util.List;

@SuppressWarnings("DuplicateExpressions")
public class FlopArrayModule extends AbstractPackedMemoryModule {

    public final Parameter NUMWPRT = new Parameter("NUMWPRT", 0);
    public final Parameter NUMRPRT = new Parameter("NUMRPRT", 0);
    public final Parameter BITADDR = new Parameter("BITADDR", 0);
    public final Parameter NUMADDR = new Parameter("NUMADDR", 0);
    public final Parameter WIDTH = new Parameter("WIDTH", 0);

    @Override
    public List<Parameter> getParameters() {
        return Utils.asListNonNull(NUMWPRT, NUMRPRT, BITADDR, NUMADDR, WIDTH);
    }

    public FlopArrayModule(BankLike bank) {
        // The name is chosen in order: a separate clock gives the async wrap, then a cell name
        // ending in sfa gives ff_m_nrmbw_wrap, then bit-writable banks get the bw variant. After
        // the first test the bank is cast to Cell, so a non-Cell bank without a separate clock
        // throws ClassCastException.
        super(null,
                bank.getRtlcap().isSepclock() ? "ff_m_nrmbw_async_wrap" :
                        (((Cell) bank).getCell().getName().endsWith("sfa") ? "ff_m_nrmbw_wrap" :
                                bank.hasBitWritable() ? "memoir_ff_mem_bw" : "memoir_ff_mem"),
                bank, false, false);
    }

    @Override
    public boolean canExpand() {
        return false;
    }
}

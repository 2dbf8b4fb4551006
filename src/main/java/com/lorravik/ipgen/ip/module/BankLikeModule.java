/*
 * Memory module tied to a BankLike. Its output goes into a subdirectory chosen by the emit type,
 * its name gets that type's bank suffix, and its WORDS and LATENCY come from the bank's own word
 * count and latency.
 */
package com.lorravik.ipgen.ip.module;

import com.lorravik.ipgen.ip.data.BankLike;
import com.lorravik.ipgen.ip.data.EmitType;
import com.lorravik.ipgen.ip.data.PortSpec;
import com.lorravik.ipgen.verilog.port.AbstractPortBus;

public abstract class BankLikeModule extends BaseMemoryModule {

    public final BankLike bank;
    protected final EmitType emitType;

    /**
     * The two shorter constructors build specs that differ only in the last flag: false here, the
     * caller's pseudobank value in the next one.
     */
    public BankLikeModule(AbstractPortBus.PD pd, String path, String name, BankLike bank, boolean useExpected, EmitType emitType) {
        this(pd, path, name, bank, new PortSpec(pd, bank, false, useExpected, false, false), emitType);
    }

    public BankLikeModule(AbstractPortBus.PD pd, String path, String name, BankLike bank, boolean useExpected, EmitType emitType, boolean pseudobank) {
        this(pd, path, name, bank, new PortSpec(pd, bank, false, useExpected, false, pseudobank), emitType);
    }

    public BankLikeModule(AbstractPortBus.PD pd, String path, String name, BankLike bank, PortSpec ps, EmitType emitType) {
        super(emitType.getSubDirPath(path), name + emitType.getBankSuffix(), ps, bank.getWords(), bank.getLatency());
        this.bank = bank;
        this.emitType = emitType;
    }

    protected void setTimeScale() {
        // Requires the bank config's custom parameters to hold a "timescale" entry; if it is
        // missing, toString is called on null and throws.
        setTimescale(bank.getBankConfig().getCustomParams().get("timescale").toString());
    }
}

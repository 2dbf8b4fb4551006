/*
 * Wraps a bank's own module in an outer module whose name gets an _mmwrap suffix, instantiating
 * the inner module as cell. It connects the common bus, the first port group and, when the bank
 * has one, the single debug port. Emitting the wrapper also emits the inner module.
 */
package com.lorravik.ipgen.ip.module;

import com.lorravik.ipgen.ip.data.BankLike;
import com.lorravik.ipgen.ip.data.EmitInput;
import com.lorravik.ipgen.ip.data.EmitType;
import com.lorravik.ipgen.util.ModuleUtils;
import com.lorravik.ipgen.verilog.base.Parameter;
import com.lorravik.ipgen.verilog.base.StitchNode;
import com.lorravik.ipgen.verilog.port.AbstractPortBus;

import java.util.LinkedList;
import java.util.List;

public class MMBankWrapper extends MemLikeModule {

    private final BaseMemoryModule blm;
    private static final String instName = "cell";
    private final BankLike bank;

    public MMBankWrapper(String path, String name, EmitInput emitInput, BankLike bank) {
        super(emitInput.getEmitType().getSubDirPath(path),
                name + "_mmwrap",
                AbstractPortBus.PD.Mem, bank);

        // A new EmitInput with the same emit type and debug flag is passed to the bank, so the
        // inner module is built without this wrapper.
        blm = bank.getBankModuleNoWrap(new EmitInput(emitInput.getEmitType(), emitInput.getIsDbg()));
        var sn = new StitchNode(blm, instName)
                .add(blm.ports.common, common)
                .add(blm.ports, ports.getFirst(), null);
        this.bank = bank;

        // At most one debug port is supported; a second one aborts construction with a
        // RuntimeException.
        if (ports.dbgports.size() > 1)
            throw new RuntimeException("Something wrong with count of dbg ports");
        if (bank.hasDbgPort())
            sn.add(blm.ports.dbgport, ports.dbgports.get(0));

        add(sn);

        if (emitInput.getEmitType() == EmitType.ExternReal && bank.getBankConfig().isFastInit()) {
            ModuleUtils.AddRWTasks(this, bank, instName);
        }
    }

    @Override
    public List<Parameter> getParameters() {
        return new LinkedList<>();
    }

    @Override
    public boolean canExpand() {
        // High banks are never expanded.
        return !bank.getBankConfig().isHiBank();
    }


    /**
     * Emits the wrapper first, then the inner module.
     */
    @Override
    public void Emit() {
        super.Emit();
        blm.Emit();
    }

    /**
     * Reports only this module's own parameter list, which is empty.
     */
    @Override
    public List<Parameter> getAllParameters() {
        return getParameters();
    }

}

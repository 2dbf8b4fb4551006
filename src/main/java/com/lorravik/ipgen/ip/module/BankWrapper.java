/*
 * Wraps another BaseMemoryModule in an IpLike module named after it with "_wrap". Its words and
 * latency are the bank's expected values, and its body is a single instance "wrap" of the wrapped
 * module, wired to this module's common, debug and data ports.
 */
package com.lorravik.ipgen.ip.module;

import com.lorravik.ipgen.ip.data.BankLike;
import com.lorravik.ipgen.ip.data.EmitType;
import com.lorravik.ipgen.ip.data.PortSpec;
import com.lorravik.ipgen.util.ModuleUtils;
import com.lorravik.ipgen.verilog.base.Parameter;
import com.lorravik.ipgen.verilog.port.AbstractPortBus;

import java.util.LinkedList;
import java.util.List;

public class BankWrapper extends BaseMemoryModule{
    
    private final BaseMemoryModule wrapped;
    private static final String instName = "wrap";
    public BankWrapper(BaseMemoryModule wrapped, EmitType emitType, BankLike bank) {
        super(wrapped.getPath(), wrapped.getName() + "_wrap", new PortSpec(AbstractPortBus.PD.IpLike, bank, false, true, false, false), bank.getExpectedWords(), bank.getExpectedLatency());
        this.wrapped = wrapped;
        add(wrapped.Stitch(instName, ports.common, ports.dbgport, ports, null));
        // Read/write tasks on the "wrap" instance are added only for ExternReal output of a bank
        // configured for fast init.
        if (emitType == EmitType.ExternReal && bank.getBankConfig().isFastInit()) {
            ModuleUtils.AddRWTasks(this, bank, instName);
        }
    }

    @Override
    public void Emit() {
        // Emitting the wrapper also emits the wrapped module, the wrapper first.
        super.Emit();
        wrapped.Emit();
    }

    @Override
    public boolean canExpand() {
       return true;
    }

    @Override
    public List<Parameter> getParameters() {
       return new LinkedList<>();
    }
   
}

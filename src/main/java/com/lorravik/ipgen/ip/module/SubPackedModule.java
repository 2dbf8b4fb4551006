/*
 * Emits a memory module for a bank whose rows each hold several words side by side. For ExternReal
 * emission with fast init enabled, it also adds read and write tasks that reach a single word
 * inside a row. Each task first calls a task registered on the bank config, which splits the word
 * address into a slot index baddr and a row raddr. It then calls the row-level task of instance
 * b0.
 */
package com.lorravik.ipgen.ip.module;

import com.lorravik.common.util.Utils;
import com.lorravik.ipgen.ip.data.EmitType;
import com.lorravik.ipgen.ip.data.SubPackedBank;
import com.lorravik.ipgen.verilog.base.Ops;
import com.lorravik.ipgen.verilog.base.Reg;
import com.lorravik.ipgen.verilog.base.Task;
import com.lorravik.ipgen.verilog.base.Wire;
import com.lorravik.ipgen.verilog.port.AbstractPortBus;

public class SubPackedModule extends BankMMModule {
    /**
     * Instance name used to call the row-level read and write tasks.
     */
    private static final String instName="b0";

    public SubPackedModule(String path, String name, EmitType emitType, AbstractPortBus.PD pd, SubPackedBank bank) {
        super(path,  name, emitType, pd, bank);
        if((emitType  == EmitType.ExternReal)  && bank.getBankConfig().isFastInit()) {
            AddRWTasks(bank);
        }
    }

    private void AddRWTasks(SubPackedBank bank) {
        final int NUMADDR=bank.getWords();
        final int NUMVBNK=bank.getSubPackingFactor();
        final int NUMVROW=bank.numSubPackedRows();
        // Slot and row index widths come from Utils.lg_nz of the slot and row counts.
        final int BITVBNK=Utils.lg_nz(NUMVBNK);
        final int BITVROW=Utils.lg_nz(NUMVROW);
        String  np2Task=bank.getBankConfig().registerNp2Task(NUMADDR, NUMVBNK, NUMVROW);
        Task.ReadTask readTask=new Task.ReadTask(bank.getAW(), bank.getBits());
        Reg baddr=new Reg("baddr", BITVBNK).declare(readTask);
        Reg raddr=new Reg("raddr", BITVROW).declare(readTask);
        Reg rdout=new Reg("rdout", NUMVBNK*bank.getBits()).declare(readTask);
        readTask.add(new Task.TaskStitch(np2Task, false).add(readTask.addr).add(baddr).add(raddr));
        readTask.add(new Task.TaskStitch(instName + "_ReadTask").add(raddr).add(rdout));
        // rdout holds a whole row, and shifting it right by baddr times the word width moves the
        // wanted slot to the low bits. For example, 8-bit words with baddr 2 give a shift of 16.
        readTask.add(readTask.dout.assign(Ops.RightShift(rdout, Ops.MULT(baddr, new Wire.TieConst(bank.getBits())))));
        add(readTask);
        
        Task.WriteTask   writeTask=new Task.WriteTask(bank.getAW(), bank.getBits());
        Reg baddr1=new Reg("baddr", BITVBNK).declare(writeTask);
        Reg raddr1=new Reg("raddr", BITVROW).declare(writeTask);
        writeTask.add(new Task.TaskStitch(np2Task, false).add(writeTask.addr).add(baddr1).add(raddr1));
        // ORing with a zero of full row width widens din and bw to the row before the shift. The
        // word and its bit mask then land in slot baddr, and the mask bits of the other slots stay
        // zero.
        writeTask.add(
                new Task.TaskStitch(instName +"_WriteTask")
                    .add(raddr1)
                    .add(Ops.LeftShift(Ops.OR(writeTask.din, new Wire.TieLow(bank.getBits()*bank.getSubPackingFactor())), Ops.MULT(baddr1, new Wire.TieConst(bank.getBits()))))
                    .add(Ops.LeftShift(Ops.OR(writeTask.bw, new Wire.TieLow(bank.getBits()*bank.getSubPackingFactor())), Ops.MULT(baddr1, new Wire.TieConst(bank.getBits())))));
        add(writeTask);
    }
}

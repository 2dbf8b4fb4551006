/*
 * A behavioural memory module whose module name is the storage prefix plus the lower-cased port
 * capability of its source. The source is either a bank or a cell with its bank config, and one
 * constructor is used for each. Both Stitch overloads bind the common port and the port collection
 * to an instance. They then hand the node to StitchParams, which sets the geometry and latency
 * parameters from whichever source is set. The module reports no parameters of its own and cannot
 * be expanded.
 */
package com.lorravik.ipgen.ip.module;

import com.lorravik.common.util.Utils;
import com.lorravik.estimator.common.CompoundLibraryMacro;
import com.lorravik.estimator.common.MacroLike;
import com.lorravik.estimator.common.PortCapability;
import com.lorravik.estimator.common.SuperPackedCell;
import com.lorravik.ipgen.emit.session.SessionRunHolder;
import com.lorravik.ipgen.ip.data.BankLike;
import com.lorravik.ipgen.ip.data.Cell;
import com.lorravik.ipgen.ip.data.PortSpec;
import com.lorravik.ipgen.run.IpgenRuntimeException;
import com.lorravik.ipgen.util.CellUtils;
import com.lorravik.ipgen.verilog.base.Parameter;
import com.lorravik.ipgen.verilog.base.StitchNode;
import com.lorravik.ipgen.verilog.port.AbstractPortBus;
import com.lorravik.ipgen.verilog.port.CommonPort;
import com.lorravik.ipgen.verilog.port.PackedPortCollection;
import com.lorravik.ipgen.verilog.port.PortCollection;

import java.util.LinkedList;
import java.util.List;

public class BehMem extends AbstractMemoryModule {
   private static final String storagePrefix = "mem_beh_";
   /**
    * Declared defaults are AW 10, DW 32, WORDS 1024, LATENCY 2, BAW 0 and BANKS 1. StitchParams
    * overrides them on each stitch node.
    */
   public final Parameter AW;
   public final Parameter DW;
   public final Parameter WORDS;
   public final Parameter LATENCY;
   public final Parameter BAW;
   public final Parameter BANKS;
   /**
    * Each constructor sets exactly one of bank and cell and nulls the other. StitchParams takes
    * its source from whichever is non-null, checking bank first.
    */
   public final BankLike bank;
   public final Cell cell;
   /**
    * Stored only by the cell constructor and null when the module is built from a bank.
    */
   public final SessionRunHolder.BankConfig bankConfig;

   @Override
   public boolean canExpand() {
      return false;
   }
   
   public BehMem(final BankLike bank) {
      // The port spec comes straight from the bank, with its pseudobank flag read from the bank's
      // rtlcap. Error ports are enabled on it.
      super(null, storagePrefix + bank.getPortCapability().toLowerCase(), new PortSpec(AbstractPortBus.PD.IpLike, bank, false, false, false, bank.getRtlcap().isPseudobank()).enableErrPorts());
      AW = new Parameter("AW", Integer.valueOf(10));
      DW = new Parameter("DW", Integer.valueOf(32));
      WORDS = new Parameter("WORDS", Integer.valueOf(1024));
      LATENCY = new Parameter("LATENCY", Integer.valueOf(2));
      BAW = new Parameter("BAW", Integer.valueOf(0));
      BANKS = new Parameter("BANKS", Integer.valueOf(1));
      this.bank = bank;
      cell = null;
      bankConfig = null;
   }

   public BehMem(final Cell cell, final SessionRunHolder.BankConfig bankConfig) {
      // The name uses the summary of the cell's port capability, where the bank constructor uses
      // the bank's capability string.
      super(null, storagePrefix + cell.getCell().getPortCapability().summary().toLowerCase(), getPortSpec(cell).enableErrPorts());
      AW = new Parameter("AW", Integer.valueOf(10));
      DW = new Parameter("DW", Integer.valueOf(32));
      WORDS = new Parameter("WORDS", Integer.valueOf(1024));
      LATENCY = new Parameter("LATENCY", Integer.valueOf(2));
      BAW = new Parameter("BAW", Integer.valueOf(0));
      BANKS = new Parameter("BANKS", Integer.valueOf(1));
      this.cell = cell;
      bank = null;
      this.bankConfig = bankConfig;
   }

   /**
    * Builds a cell-level spec, then wraps it in a second IpLike spec built from it. The wrapper is
    * returned as the module's spec.
    */
   private static PortSpec getPortSpec(final Cell cell) {
      final PortSpec bot = new PortSpec(cell, AbstractPortBus.PD.IpLike, false, false);
      final PortSpec overall = new PortSpec(bot, AbstractPortBus.PD.IpLike, true, false, false, false);
      return overall;
   }

   /**
    * Casts without checking, so a ClassCastException is thrown if the macro is not a
    * CompoundLibraryMacro or its sp cell is not a SuperPackedCell.
    */
   public static PortCapability getCellPortCap(final MacroLike bank) {
      final SuperPackedCell sp = (SuperPackedCell)((CompoundLibraryMacro)bank).getSpCell();
      return sp.getCell().getPortCapability();
   }

   /**
    * Binds the module's common port to the given common port and its ports to the given collection
    * at iterationIdx, then appends the parameter overrides.
    */
   public StitchNode Stitch(final String instanceName, final CommonPort common, final PortCollection ports, final Integer iterationIdx) {
      final StitchNode sn = new StitchNode(this, instanceName).add(this.ports.common, common).add(this.ports, ports, iterationIdx);
      return StitchParams(sn);
   }

   public StitchNode Stitch(final String instanceName, final CommonPort common, final PackedPortCollection ports, final Integer iterationIdx) {
      final StitchNode sn = new StitchNode(this, instanceName).add(this.ports.common, common).add(this.ports, ports, iterationIdx);
      return StitchParams(sn);
   }

   private StitchNode StitchParams(final StitchNode sn) {
      if (bank != null) {
         // AW is Utils.lg_nz of the bank's word count, while WORDS, DW and LATENCY are copied
         // directly from the bank.
         sn.add(AW, Integer.valueOf(Utils.lg_nz(bank.getWords()))).add(DW, Integer.valueOf(bank.getBits())).add(WORDS, Integer.valueOf(bank.getWords())).add(LATENCY, Integer.valueOf(bank.getLatency()));
         // BAW and BANKS are only overridden for pseudo port capabilities. Otherwise the instance
         // keeps the defaults of 0 and 1.
         if (bank.getPortCap().pseudo()) {
            sn.add(BAW, Integer.valueOf(bank.getBankAW())).add(BANKS, Integer.valueOf(bank.getBanks()));
         }
         return sn;
      }
      if (cell != null) {
         final com.lorravik.estimator.common.Cell c = cell.getCell();
         // For a cell, the address width and words come from the CellUtils physical per-bank
         // figures, not the cell's logical size.
         sn.add(AW, CellUtils.getPhysicalAW(c)).add(DW, Integer.valueOf(c.getBits().intValue())).add(WORDS, Integer.valueOf(CellUtils.getPhysicalWordsPerBank(c))).add(LATENCY, Integer.valueOf(cell.getLatency()));
         if (c.getPortCapability().pseudo()) {
            sn.add(BAW, CellUtils.getPhysicalBankAW(c)).add(BANKS, Integer.valueOf(CellUtils.getPhysicalBanks(c)));
         }
         return sn;
      }
      // Reached only when neither a bank nor a cell was stored.
      throw new IpgenRuntimeException("Both cell and banklike are null");
   }

   /**
    * Returns a new empty list on every call.
    */
   @Override
   public List<Parameter> getParameters() {
      return new LinkedList<Parameter>();
   }
}

/*
 * Builds simulation-only Verilog assertions that check how a memory IP's ports are driven, and
 * appends them as nodes under a given Verilog tree node. EmitCheckers is the public entry point.
 * It opens a translate_off/translate_on block and then calls, in turn, the reset, refresh, debug,
 * port-capability, per-port and per-type checkers. Each checker appends AssertNode objects made by
 * the Assert helper and reports failures through a $display node built by error or info. Nearly
 * every assertion is clocked by the common clk and many are disabled while rst is high or ready is
 * low. Apart from three static cycle and width settings, the methods keep no state; they read clk,
 * rst, ready and sizes from MemoryPorts, IP and PortSpec.
 */
package com.lorravik.ipgen.ip.intf;

import com.lorravik.common.util.Utils;
import com.lorravik.estimator.common.PortCapability;
import com.lorravik.ipgen.emit.session.TreeSession;
import com.lorravik.ipgen.ip.data.IP;
import com.lorravik.ipgen.ip.data.IpgenInput;
import com.lorravik.ipgen.ip.data.PortSpec;
import com.lorravik.ipgen.ip.module.MMPorts;
import com.lorravik.ipgen.run.IpgenRuntimeException;
import com.lorravik.ipgen.verilog.base.Argument;
import com.lorravik.ipgen.verilog.base.AssertNode;
import com.lorravik.ipgen.verilog.base.BaseVerilogNode;
import com.lorravik.ipgen.verilog.base.Blocks;
import com.lorravik.ipgen.verilog.base.Conditions.Condition;
import com.lorravik.ipgen.verilog.base.IfNode;
import com.lorravik.ipgen.verilog.base.MacroHold;
import com.lorravik.ipgen.verilog.base.Parameter;
import com.lorravik.ipgen.verilog.base.Reg;
import com.lorravik.ipgen.verilog.base.VLeafNode;
import com.lorravik.ipgen.verilog.base.VNode;
import com.lorravik.ipgen.verilog.base.Wire;
import com.lorravik.ipgen.verilog.port.AbstractPortBus;
import com.lorravik.ipgen.verilog.port.Addressible;
import com.lorravik.ipgen.verilog.port.CommonPort;
import com.lorravik.ipgen.verilog.port.DebugPort;
import com.lorravik.ipgen.verilog.port.IControlledPort;
import com.lorravik.ipgen.verilog.port.MemoryPorts;
import com.lorravik.ipgen.verilog.port.PortCollection;
import com.lorravik.ipgen.verilog.port.PortCollection.OtherPortType;
import com.lorravik.ipgen.verilog.port.ReadLikePort;
import com.lorravik.ipgen.verilog.port.WriteLikePort;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import static com.lorravik.ipgen.verilog.base.Conditions.AND;
import static com.lorravik.ipgen.verilog.base.Conditions.AddressBit;
import static com.lorravik.ipgen.verilog.base.Conditions.CaseEQ;
import static com.lorravik.ipgen.verilog.base.Conditions.CaseNQ;
import static com.lorravik.ipgen.verilog.base.Conditions.GTE;
import static com.lorravik.ipgen.verilog.base.Conditions.IfTrue;
import static com.lorravik.ipgen.verilog.base.Conditions.Implies;
import static com.lorravik.ipgen.verilog.base.Conditions.ImpliesSeq;
import static com.lorravik.ipgen.verilog.base.Conditions.LT;
import static com.lorravik.ipgen.verilog.base.Conditions.LTE;
import static com.lorravik.ipgen.verilog.base.Conditions.NOT;
import static com.lorravik.ipgen.verilog.base.Conditions.OR;
import static com.lorravik.ipgen.verilog.base.Conditions.Past;
import static com.lorravik.ipgen.verilog.base.Conditions.RangeSeq;
import static com.lorravik.ipgen.verilog.base.Conditions.RepeatSeq;
import static com.lorravik.ipgen.verilog.base.Conditions.XOR;
import static com.lorravik.ipgen.verilog.base.Conditions.range;
import static com.lorravik.ipgen.verilog.base.Ops.ADD;
import static com.lorravik.ipgen.verilog.base.Ops.UOR;
import static com.lorravik.ipgen.verilog.base.Ops.UXOR;

/**
 * All members are static, and every checker receives the node to append into as its v argument.
 */
public class InterfaceAssertChecker {

  // Style:
  // declare variables - final with meaningful name.
  // then define expressions for conditions with some sort of indentation
  // use spaces instead of tabs
  // Long comments to be inline with code

  private static int controlDebugWindow = 10; // in cycles
  /**
   * Cycle window for the reset checks: rst must hold each new level for this many cycles, and
   * ready must drop within 0 to this many cycles of rst rising.
   */
  private static int resetStableWindow = 10; // in cycles
  /**
   * Bit width of the refresh interval counter that CheckRefresh declares, and of the zero it is
   * cleared to.
   */
  private static int counterLenght = 32;

  /**
   * params is passed on only to the port template checkers, and mmports may be null, in which case
   * CheckTypePorts adds nothing.
   */
  public static void EmitCheckers(VNode v, PortSpec ps, MemoryPorts ports, IP ip, MMPorts mmports,
      List<Parameter> params) {
    // Ram-wrapper IPs get no interface checks, and nothing is added to v for them.
    if (!ip.getRtlcap().isRamwrap()) {
      MacroHold nonSyn = new MacroHold(new StringBuilder("synopsys translate_off"),
          new StringBuilder("synopsys translate_on"));
      v.add(nonSyn);
      // Reset and ready checks are always emitted; refresh and debug checks are added only when
      // the port spec has a blocking refresh or a debug port, since they read ports.common.refr
      // and ports.dbgport.
      CheckResetReady(nonSyn, ports);
      if (ps.hasBlockingRefresh())
        CheckRefresh(nonSyn, ps, ports, ip);
      if (ps.hasDbgPort())
        CheckDbg(nonSyn, ps, ports, ip);
      CheckPortCap(nonSyn, ps, ports, ip);
      CheckAllPorts(nonSyn, ps, ports, ip, params);
      CheckTypePorts(nonSyn, ports.common, mmports);
    }
  }

  /**
   * Checks the reset and ready handshake: both signals must be known, rst must hold each level for
   * resetStableWindow cycles, ready must fall after reset starts, and ready may only fall again
   * when rst is asserted.
   */
  private static void CheckResetReady(VNode v, MemoryPorts ports) {
    final Argument ready = ports.common.ready;
    final Argument clk = ports.common.clk;
    final Argument rst = ports.common.rst;

    // TODO: rst and refr was unknown check
    // check ready stability to refresh, if refresh not active

    v.add(Assert("unknown_check", rst, null, clk).setCondition(CaseNQ(rst, new Wire.TieX(1)))
        .setFailStatement(error(new StringBuilder().append(rst).append(" signal is unknown."))));

    // ready is checked for X only while rst is low, because IfTrue(rst) is the disable condition;
    // the rst check above has no disable and runs every cycle.
    v.add(Assert("unknown_check", ready, IfTrue(rst), clk).setCondition(CaseNQ(ready, new Wire.TieX(1)))
        .setFailStatement(error(new StringBuilder().append(ready).append(" signal is unknown."))));

    // A rising edge of rst, meaning 1 now and 0 one cycle earlier, must be followed by rst
    // repeated over range(resetStableWindow). With the default of 10, a 3-cycle reset pulse fails.
    v.add(Assert("rst_stable_check_0", rst, null, clk)
        .setCondition(ImpliesSeq(AND(CaseEQ(rst, new Wire.TieHigh(1)), CaseEQ(Past(rst, 1), new Wire.TieLow(1))),
            RepeatSeq(rst, range(resetStableWindow))))
        .setFailStatement(error(new StringBuilder().append(rst).append(" should be asserted for at least ")
            .append(resetStableWindow).append(" cycles."))));

    // Mirror of the check above for a falling edge, which requires rst to stay low for the same
    // window before it may rise again.
    v.add(Assert("rst_stable_check_1", rst, null, clk)
        .setCondition(ImpliesSeq(AND(CaseEQ(rst, new Wire.TieLow(1)), CaseEQ(Past(rst, 1), new Wire.TieHigh(1))),
            RepeatSeq(NOT(rst), range(resetStableWindow))))
        .setFailStatement(error(new StringBuilder().append(rst).append(" should be deasserted for at least ")
            .append(resetStableWindow).append(" cycles."))));

    // ready low within a reset pulse.

    v.add(Assert("ready_low_check", ready, null, clk)
        .setCondition(ImpliesSeq(AND(CaseEQ(rst, new Wire.TieHigh(1)), CaseEQ(Past(rst, 1), new Wire.TieLow(1))),
            RangeSeq(range(0, resetStableWindow), NOT(ready))))
        .setFailStatement(error(new StringBuilder().append(ready).append(" should be de-asserted within ")
            .append(resetStableWindow).append(" cycles."))));

    // once ready is high it stays high until reset is asserted -> OR(ready, reset)

    v.add(Assert("ready_stable_check", ready, null, clk)
        .setCondition(Implies(CaseEQ(Past(ready, 1), new Wire.TieHigh(1)), OR(ready, rst)))
        .setFailStatement(error(new StringBuilder().append(ready).append(" should be stable until next ").append(rst)
            .append(" is asserted."))));

    // TODO: stable signal check -> hold current value util change. -> todo for
    // multi_ported , name -> pname, value, bit selects.
  }

  /**
   * Adds two checks per port collection in mmports: no command during reset, and no unknown
   * control bit outside reset.
   */
  private static void CheckTypePorts(VNode v, CommonPort common, MMPorts mmports) {
    // Without MMPorts there are no type collections to check.
    if (mmports == null)
      return;
    Argument rst = common.rst;
    Argument clk = common.clk;
    // Collections are numbered from 1, so the first is labelled T1 and the second T2. The label
    // serves as both the assertion name suffix and the message prefix.
    int type = 1;
    for (PortCollection pc : mmports.portList) {
      String typeId = "T" + type;
      // Each control wire is folded two ways. UOR is 1 when any bit is 1, and UXOR becomes X when
      // any bit is X.
      List<Wire> uored = new LinkedList<>();
      List<Wire> uxored = new LinkedList<>();
      for (Addressible addresible : pc.getAllAddressible()) {
        for (Wire w : addresible.getControlPorts()) {
          uored.add(UOR(w));
          uxored.add(UXOR(w));
        }
      }
      // While rst is high, the OR of all folded controls must not be 1, so no command of this type
      // may start during reset. The check has no disable; rst is tested inside the implication
      // instead.
      v.add(Assert("type_rst_check", typeId, null, clk)
          .setCondition(Implies(rst,
              CaseNQ(OR(uored.toArray()), new Wire.TieHigh(1))))
          .setFailStatement(error(new StringBuilder().append(typeId).append(" command invalidated, as ").append(rst)
              .append(" is asserted."))));

      // Outside reset, the XOR of all UXOR folds is X whenever any control bit in the collection
      // is X, so one assertion covers every control of the type.
      v.add(Assert("type_unknown_check", typeId, null, clk)
          .setCondition(Implies(NOT(rst),
              CaseNQ(XOR(uxored.toArray()), new Wire.TieX(1))))
          .setFailStatement(error(new StringBuilder().append(typeId).append(" command invalidated, as ").append("control signals are unknwon."))));

      type++;
    }
  }

  /**
   * Only a port capability with exactly two PCs in one of the three listed forms gets a check. A
   * single PC returns silently, and any other case, including a two-PC form not listed here,
   * reaches the warn call at the end.
   */
  private static void CheckPortCap(VNode v, PortSpec ps, MemoryPorts ports, IP ip) {
    PortCapability pc = ps.pc;
    if (pc.getPCs().size() == 1)
      return;
    else if (pc.getPCs().size() == 2) {
      // Each form pairs two groups of ports that must not be used together: read and write, count
      // and access, or BCam and hash update.
      if (pc.form().equals(PortCapability.PC_FORM.nRormW)) {
        CheckPortCap_nXormY(ports.rports, ports.wports, v, ports);
        return;
      } else if (pc.form().equals(PortCapability.PC_FORM.nCormA)) {
        CheckPortCap_nXormY(ports.getCountPorts(), ports.getAccessPorts(), v, ports);
        return;
      } else if (pc.form().equals(PortCapability.PC_FORM.nBormHU)) {
        CheckPortCap_nXormY(ports.getBCamPorts(), ports.getHashUpdatePorts(), v, ports);
        return;
      }
    }

    //TODO: TernOps,ports
    TreeSession.L.warn("Portcap not supported for interface check.");
  }

  /**
   * Adds one assertion per control of each x port: when any control of any y port is high, that x
   * control must be low. For example, with one read port and one write port, the read control must
   * be low whenever the write port's controls OR to 1.
   */
  private static void CheckPortCap_nXormY(Addressible[] xports, Addressible[] yports, VNode v, MemoryPorts ports) {
    // Empty groups are rejected with IpgenRuntimeException, because xports[0] and yports[0] are
    // read for the message and the OR needs operands.
    if (xports.length == 0 || yports.length == 0) {
      throw new IpgenRuntimeException("Expected non empty array.");
    }
    final Argument ready = ports.common.ready;
    final Argument clk = ports.common.clk;
    final Argument rst = ports.common.rst;

    List<Condition> yconds = new LinkedList<>();
    for (Addressible a : yports) {
      // A y port counts as accessed when any one of its controls is high, and the y conditions are
      // ORed together again below.
      yconds.add(OR(a.getControlPorts().toArray()));
    }
    //  x controls can not be high when y is being accessed -> Form: (y -> !x), disabled on OR(rst, !ready)
    for (Addressible a : xports) {
      for (Argument c : a.getControlPorts()) {
        // The check is disabled while rst is high or ready is low, so cycles during reset or
        // before ready are not judged.
        v.add(Assert("pc_check", c, OR(rst, NOT(ready)), clk)
            .setCondition(Implies(OR(yconds.toArray()), NOT(c)))
            .setFailStatement(error(new StringBuilder().append(xports[0].getPortName())
                .append(" command invalidated, ").append(c).append(" signal high when ")
                .append(yports[0].getPortName().toLowerCase()).append(" is asserted"))));
      }
    }
  }

  // TODO: support generic(MBIST portCap) check. Multi pc check
  // (Reads<=r) && (Wrts<=r) && (UPds<=r) && (Cams<=r) ->
  // CmdinvAelidated.
  @SuppressWarnings("unused")
  private static void CheckPortCapGeneric(VNode v, PortSpec ps, MemoryPorts ports, IP ip) {
    // Counts how many ports of each kind are active in a cycle, then raises an error when ready is
    // high and those counts fit none of the IP's port capabilities.
    final Argument ready = ports.common.ready;
    final Argument clk = ports.common.clk;

    PortCapability portCap = ip.getPortCap();

    // In this posedge block, each counter is first assigned zero and then, for each port whose
    // controls are active, assigned itself plus one.
    Blocks.AlwaysAtPosedge aap = new Blocks.AlwaysAtPosedge(clk);
    v.add(aap);
    // Every counter is 32 bits wide, whatever the port count.
    int regSize = 32;
    Reg readReg = new Reg("readCnt", regSize);
    Reg writeReg = new Reg("writeCnt", regSize);
    Reg rwReg = new Reg("rwCnt", regSize);
    // A counter is declared and cleared only when the IP has ports of that kind; the comparisons
    // below use the same tests, so an undeclared counter is never compared.
    if (portCap.numReadPorts() > 0) {
      readReg.declare(v);
      aap.add(readReg.assign(new Wire.TieLow(regSize)));
    }
    if (portCap.numWritePorts() > 0) {
      writeReg.declare(v);
      aap.add(writeReg.assign(new Wire.TieLow(regSize)));
    }
    if (portCap.numReadWritePorts() > 0) {
      rwReg.declare(v);
      aap.add(rwReg.assign(new Wire.TieLow(regSize)));
    }
    //TODO: portCap.numReadPorts(). If ports.xports is instance of ReadLike - this might help
    // -> also if port is read like -> its just one-sided port in oot of single wideport 
    for (Addressible a : ports.rports) {
      // A port counts once per cycle when any of its controls is high, however many of its
      // controls are high.
      aap.add(new IfNode(OR(a.getControlPorts().toArray()))
          .add(readReg.assign(ADD(readReg, new Wire.TieHigh(1)))));
    }
    //TODO: portCap.numWritePorts()
    for (Addressible a : ports.wports) {
      aap.add(new IfNode(OR(a.getControlPorts().toArray()))
          .add(writeReg.assign(ADD(writeReg, new Wire.TieHigh(1)))));
    }
    //TODO: portCap.numReadWritePorts()
    for (Addressible a : ports.rwports) {
      aap.add(new IfNode(OR(a.getControlPorts().toArray()))
          .add(rwReg.assign(ADD(rwReg, new Wire.TieHigh(1)))));
    }

    // Other port kinds each get a cnt_<name> register, but only when the spec has such ports and
    // the kind is addressable, because each bus is cast to Addressible to read its controls.
    EnumMap<OtherPortType, Reg> regMap = new EnumMap<>(OtherPortType.class);
    for (OtherPortType opt : OtherPortType.values()) {
      if (opt.getNumPorts(ps) > 0 && opt.isAddresible()) {
        Reg r = new Reg("cnt_" + opt.name(), regSize);
        r.declare(v);
        aap.add(r.assign(new Wire.TieLow(regSize)));
        regMap.put(opt, r);
        for (AbstractPortBus apb : ports.portMap.get(opt)) {
          Addressible a = (Addressible) apb;
          aap.add(new IfNode(OR(a.getControlPorts().toArray()))
              .add(r.assign(ADD(r, new Wire.TieHigh(1)))));
        }
      }
    }

    // Collects one condition per capability, each true when the counts break that capability.
    List<Condition> pcConds = new LinkedList<>();
    // error when the access counts fit none of the port capabilities
    for (PortCapability.PC pc : ip.getPortCap().getPCs()) {
      List<Condition> portConds = new LinkedList<Condition>();
      if (portCap.numReadPorts() > 0)
        portConds.add(LTE(readReg, pc.getR()));

      if (portCap.numWritePorts() > 0)
        portConds.add(LTE(writeReg, pc.getW()));

      if (portCap.numReadWritePorts() > 0)
        portConds.add(LTE(rwReg, pc.getRw()));

      for (OtherPortType opt : OtherPortType.values()) {
        if (opt.getNumPorts(ps) > 0 && opt.isAddresible()) {
          portConds.add(LTE(regMap.get(opt), opt.getNumPorts(pc)));
        }
      }
      // NOT of the AND of limits is true when at least one count exceeds its limit. With
      // capabilities {r<=2, w<=0} and {r<=0, w<=1}, one read and one write break the first on w
      // and the second on r, so both entries are true.
      pcConds.add(NOT(AND(portConds.toArray())));
    }

    // The error fires only when ready is high and every capability is broken; any single
    // capability the counts fit keeps it quiet.
    v.add(new IfNode(AND(ready, AND(pcConds.toArray())))
        .add(error(new StringBuilder().append("Port Ops invalidated. Port access can not be satisfied for "
            + portCap.summary()))));

  }

  /**
   * Runs the checks for every port bus, plus the per-name common checks and the debug port address
   * checks.
   */
  private static void CheckAllPorts(VNode v, PortSpec ps, MemoryPorts ports, IP ip, List<Parameter> params) {
    // Common checkers run once per distinct port name, because the HashSet removes names shared by
    // several buses. Names for which getCommonChecker returns null get nothing.
    for (String pname : getPortNameSet(ports)) {
      PortTemplateInfChecker ptcheck = PortTemplateInfChecker.getCommonChecker(pname);
      if (ptcheck != null) {
        v.add(ptcheck.CheckPort(null, ports.common, ip, params));
      }
    }
    // The instanceof tests are independent, so a bus that is both read-like and write-like gets
    // both read and write checks, and then any template checker.
    for (AbstractPortBus p : ports.getAllPortBuses()) {
      // A plain comment line is emitted ahead of each bus's checks to mark where they start in the
      // output.
      v.add(new VLeafNode.StringNode(new StringBuilder("//Interface Check for ").append(p.getPortName()).append(" port.")));
      if (p instanceof IControlledPort) {
        InvalidateControl((IControlledPort) p, v, ip, ports);
      }
      if (p instanceof Addressible) {
        InvalidateAddress((Addressible) p, v, ip, ports, ps);
      }
      if (p instanceof ReadLikePort) {
        EmitReadChecker(v, ports, ip, (ReadLikePort) p);
      }
      if (p instanceof WriteLikePort) {
        EmitWriteChecker(v, ports, ip, (WriteLikePort) p);
      }
      PortTemplateInfChecker ptcheck = PortTemplateInfChecker.getTemplateChecker(p);
      if (ptcheck != null) {
        v.add(ptcheck.CheckPort(p, ports.common, ip, params));
      }
    }
    // Debug port address checks come after all buses and only when the spec has a debug port.
    if (ps.hasDbgPort()) {
      CheckDbgPortAddress(ports.dbgport, v, ip, ports);
    }
  }

  //Return set of port names from this portlist
  private static HashSet<String> getPortNameSet(MemoryPorts ports) {
    HashSet<String> ret = new HashSet<String>();
    for (AbstractPortBus p : ports.getAllPortBuses()) {
      ret.add(p.getPortName());
    }
    return ret;
  }

  /**
   * For each control of the port: the control must never be X outside reset, and it must not be 1
   * while ready is not 1.
   */
  private static void InvalidateControl(IControlledPort controlled, VNode v, IP ip, MemoryPorts ports) {
    final Argument ready = ports.common.ready;
    final Argument clk = ports.common.clk;
    final Argument rst = ports.common.rst;

    for (Argument control : controlled.getControlPorts()) {
      // The X check is disabled only while rst is high, so it also runs while ready is still low.
      v.add(Assert("unknown_check", control, IfTrue(rst), clk).setCondition(CaseNQ(control, new Wire.TieX(1)))
          .setFailStatement(error(new StringBuilder().append(controlled.getPortName())
              .append(" command invalidated, ").append(control).append(" signal is unknown"))));

      // The condition is written as ready not case-equal to 1, so a ready at X also counts as not
      // ready and forbids a control at 1.
      v.add(Assert("not_ready_check", control, IfTrue(rst), clk)
          .setCondition(Implies(CaseNQ(ready, new Wire.TieHigh(1)), CaseNQ(control, new Wire.TieHigh(1))))
          .setFailStatement(error(new StringBuilder().append(controlled.getPortName()).append(" command invalidated, ")
              .append(ready).append(" signal is not asserted."))));

      // TODO: datain timing check -> writes only (with mask as well ) -> x only valid
      // for last write.
    }
  }

  /**
   * Adds X and range checks on the address buses, plus a two-control conflict check.
   */
  private static void InvalidateAddress(Addressible addresible, VNode v, IP ip, MemoryPorts ports, PortSpec ps) {
    final Argument ready = ports.common.ready;
    final Argument clk = ports.common.clk;
    final Argument rst = ports.common.rst;

    // Non-pseudobank IPs check one address bus against the word count. Pseudobank IPs check bank
    // and row address buses separately.
    if (!ip.getRtlcap().isPseudobank()) {
      // The address must have no X bit whenever any address-qualifying control is high; with none
      // of them high, the address may be X.
      v.add(Assert("unknown_check", addresible.getAddrPort(), OR(rst, NOT(ready)), clk)
          .setCondition(Implies(OR(addresible.getAddrControlPorts().toArray()),
              CaseNQ(UXOR(addresible.getAddrPort()), new Wire.TieX(1))))
          .setFailStatement(error(new StringBuilder().append(addresible.getPortName()).append(" command invalidated, ")
              .append(addresible.getAddrPort()).append(" is unknown"))));
      // Range-bound ports must address below ip.getWords(). With 1000 words, 0 to 999 pass, even
      // though a 10-bit bus could carry up to 1023.
      if (addresible.isRangeBound())
        v.add(Assert("range_check", addresible.getAddrPort(), OR(rst, NOT(ready)), clk)
            .setCondition(Implies(OR(addresible.getAddrControlPorts().toArray()),
                LT(addresible.getAddrPort(), ip.getWords())))
            .setFailStatement(error(new StringBuilder().append(addresible.getPortName())
                .append(" command invalidated, ").append(addresible.getAddrPort()).append(" is out of range"))));
    } else {
      v.add(Assert("unknown_check", addresible.getBankAddrPort(), OR(rst, NOT(ready)), clk)
          .setCondition(Implies(OR(addresible.getAddrControlPorts().toArray()),
              CaseNQ(UXOR(addresible.getBankAddrPort()), new Wire.TieX(1))))
          .setFailStatement(
              error(new StringBuilder().append(addresible.getPortName()).append(" command invalidated, ")
                  .append(addresible.getBankAddrPort()).append(" is unknown"))));

      v.add(Assert("unknown_check", addresible.getRowAddrPort(), OR(rst, NOT(ready)), clk)
          .setCondition(Implies(OR(addresible.getAddrControlPorts().toArray()),
              CaseNQ(UXOR(addresible.getRowAddrPort()), new Wire.TieX(1))))
          .setFailStatement(error(new StringBuilder().append(addresible.getPortName()).append(" command invalidated, ")
              .append(addresible.getRowAddrPort()).append(" is unknown"))));

      if (addresible.isRangeBound()) {
        // The bank address must be below the first bank count in the port spec.
        v.add(Assert("range_check", addresible.getBankAddrPort(), OR(rst, NOT(ready)), clk)
            .setCondition(Implies(OR(addresible.getAddrControlPorts().toArray()),
                LT(addresible.getBankAddrPort(), ps.getBankCount().get(0))))
            .setFailStatement(
                error(new StringBuilder().append(addresible.getPortName()).append(" command invalidated, ")
                    .append(addresible.getBankAddrPort()).append(" is out of range"))));

        // The row limit is the word count divided by that bank count, using integer division: 1024
        // words in 4 banks allows rows 0 to 255.
        v.add(Assert("range_check", addresible.getRowAddrPort(), OR(rst, NOT(ready)), clk)
            .setCondition(Implies(OR(addresible.getAddrControlPorts().toArray()),
                LT(addresible.getRowAddrPort(), ip.getWords() / ps.getBankCount().get(0))))
            .setFailStatement(error(new StringBuilder().append(addresible.getPortName()).append(" command invalidated, ")
                .append(addresible.getRowAddrPort()).append(" is out of range"))));
      }
    }

    // Only ports not marked multi-controlled get the conflict check. Exactly two controls may
    // never both be high, more than two throw, and one or none adds nothing.
    if (!addresible.multiControlled()) {
      List<Argument> controls = addresible.getControlPorts();
      if (controls.size() == 2) {
        Argument c1 = controls.get(0);
        Argument c2 = controls.get(1);
        // OR(NOT c1, NOT c2) is false only when c1 and c2 are both 1 in the same cycle.
        v.add(Assert("conflict_check", addresible.getAddrPort(), OR(rst, NOT(ready)), clk)
            .setCondition(OR(NOT(c1), NOT(c2)))
            .setFailStatement(error(new StringBuilder().append(addresible.getPortName()).append(" command invalidated, ")
                .append(c1).append(" signal high when ").append(c2).append(" is asserted"))));
      } else {
        if (controls.size() > 2) {
          throw new IpgenRuntimeException("Too many control signals. Not supported yet.");
          // TODO: forms : 222 -> rd,wr,rd/wr ->indicate rd/wr just for readwrite port
          // and for rds/wrs as well.

          // 11 -> non-binary relationship ->counters.
        }
      }
    }
  }

  /**
   * Builds the name as ifc_<prefix>_<name> from the name's string form, so
   * Assert("refresh_period_check", "1", ...) gives ifc_refresh_period_check_1. clk sets the
   * trigger, and a null disable leaves the assertion active every cycle.
   */
  static AssertNode Assert(String prefix, Object name, Condition disable, Argument clk) {
    AssertNode ret = new AssertNode(new StringBuilder("ifc_").append(prefix).append("_").append(name))
        .setTrigger(clk);
    if (disable != null)
      ret.setDisable(disable);
    return ret;
  }

  /**
   * Checks the debug port controls, its address, and its optional refresh fields, bank run by bank
   * run across the IP's cell debug info.
   */
  private static void CheckDbgPortAddress(DebugPort dp, VNode v, IP ip, MemoryPorts ports) {
    final Argument ready = ports.common.ready;
    final Argument clk = ports.common.clk;
    final Argument rst = ports.common.rst;

    for (Argument control : dp.getAllControlPorts()) {

      // dbg_en is checked like an ordinary control, while the other debug controls only have to be
      // known while dbg_en is 1.
      if (control == dp.dbg_en) {
        v.add(Assert("unknown_check", control, IfTrue(rst), clk).setCondition(CaseNQ(control, new Wire.TieX(1)))
            .setFailStatement(error(new StringBuilder().append(dp.getPortName()).append(" command invalidated, ")
                .append(control).append(" signal is unknown"))));

        // Unlike the same check in InvalidateControl, this one has no disable, so it also applies
        // while rst is high.
        v.add(Assert("not_ready_check", control, null, clk)
            .setCondition(Implies(CaseNQ(ready, new Wire.TieHigh(1)), CaseNQ(control, new Wire.TieHigh(1))))
            .setFailStatement(error(new StringBuilder().append(dp.getPortName()).append(" command invalidated, ")
                .append(ready).append(" signal is not asserted."))));

      } else {
        // These controls may be X while dbg_en is low; they are checked only while it is
        // case-equal to 1.
        v.add(Assert("unknown_check", control, OR(rst, NOT(ready)), clk)
            .setCondition(Implies(CaseEQ(dp.dbg_en, new Wire.TieHigh(1)),
                CaseNQ(control, new Wire.TieX(1))))
            .setFailStatement(error(new StringBuilder().append(dp.getPortName()).append(" command invalidated, ")
                .append(control).append(" signal is unknown"))));
      }
    }

    // While the debug port is enabled, dbg_read and dbg_write may not both be high.
    v.add(Assert("conflict_check", dp.dbg_en, OR(rst, NOT(ready)), clk)
        .setCondition(
            Implies(dp.dbg_en, OR(NOT(dp.dbg_read), NOT(dp.dbg_write))))
        .setFailStatement(error(new StringBuilder().append(dp.getPortName()).append(" command invalidated, ")
            .append(dp.dbg_read).append(" signal high when ").append(dp.dbg_write).append(" is asserted"))));
    // The debug address must be fully known only when the port is enabled and an
    // address-qualifying control is high.
    v.add(Assert("unknown_check", dp.getAddrPort(), OR(rst, NOT(ready)), clk)
        .setCondition(Implies(AND(dp.dbg_en, OR(dp.getAddrControlPorts().toArray())),
            CaseNQ(UXOR(dp.getAddrPort()), new Wire.TieX(1))))
        .setFailStatement(error(new StringBuilder().append(dp.getPortName()).append(" command invalidated, ")
            .append(dp.getAddrPort()).append(" is unknown"))));
    // Refresh-related debug checks exist only when dbg_refr is non-null, and then dbg_rbnk must be
    // known while a debug refresh is requested.
    if (dp.dbg_refr != null) {
      v.add(Assert("unknown_check", dp.dbg_refr, OR(rst, NOT(ready)), clk)
          .setCondition(Implies(CaseEQ(dp.dbg_en, new Wire.TieHigh(1)),
              CaseNQ(dp.dbg_refr, new Wire.TieX(1))))
          .setFailStatement(error(new StringBuilder().append(dp.getPortName()).append(" command invalidated, ")
              .append(dp.dbg_refr).append(" signal is unknown"))));

      v.add(Assert("unknown_check", dp.dbg_rbnk, OR(rst, NOT(ready)), clk)
          .setCondition(Implies(AND(dp.dbg_en, dp.dbg_refr),
              CaseNQ(UXOR(dp.dbg_rbnk), new Wire.TieX(1))))
          .setFailStatement(error(new StringBuilder().append(dp.getPortName()).append(" refresh command invalidated, ")
              .append(dp.dbg_rbnk).append(" signal is unknown"))));
    }

    // Each CellDBGInfo covers a contiguous run of dbg_bank values of length count, starting where
    // the previous run ended. Counts of 4 and 2 give runs 0-3 and 4-5, leaving cellCountMin at 6.
    int cellCountMin = 0;
    for (IpgenInput.CellDBGInfo dbgInfo : ip.getMgi().getCellDbgInfo()) {
      // cellCountMax is inclusive, hence the minus one.
      int cellCountMax = cellCountMin + dbgInfo.count - 1;
      // The name carries the run's first bank, giving range_check_0, range_check_4 and so on.
      // Within a run, dbg_addr must be below that cell's word count.
      v.add(Assert("range_check" + "_" + cellCountMin, dp.getAddrPort(), OR(rst, NOT(ready)), clk)
          .setCondition(Implies(
              AND(dp.dbg_en, OR(dp.getAddrControlPorts().toArray()), GTE(dp.dbg_bank, cellCountMin),
                  LTE(dp.dbg_bank, cellCountMax)),

              LT(dp.dbg_addr, dbgInfo.getWords())))
          .setFailStatement(error(new StringBuilder().append(dp.getPortName()).append(" command invalidated, ")
              .append(dp.getAddrPort()).append(" is out of range. Expected value less than " + dbgInfo.getWords()
                  + " for bank range " + cellCountMin + "-" + cellCountMax))));

      // cant refresh and use defaults - meta refresh -> Todo. fix me
      if (dp.dbg_refr != null) {
        // Cells with refresh banks must select a refresh bank below that count. Cells without them
        // may not have dbg_refr high at all while their banks are selected.
        if (dbgInfo.getRefreshBanks().intValue() > 0) // if normal dram -> any additional banks - cell.refresh
          v.add(Assert("range_check" + "_" + cellCountMin, dp.dbg_refr, OR(rst, NOT(ready)), clk)
              .setCondition(Implies(
                  AND(dp.dbg_en, dp.dbg_refr, GTE(dp.dbg_bank, cellCountMin), LTE(dp.dbg_bank, cellCountMax)),
                  LT(dp.dbg_rbnk, dbgInfo.getRefreshBanks())))
              .setFailStatement(error(new StringBuilder().append(dp.getPortName())
                  .append(" refresh command invalidated, ").append(dp.dbg_rbnk).append(" is out of range. Expected value less than "
                      + dbgInfo.getRefreshBanks() + " for bank range " + cellCountMin + "-" + cellCountMax))));
        else
          v.add(Assert("range_check" + "_" + cellCountMin, dp.dbg_refr, OR(rst, NOT(ready)), clk)
              .setCondition(Implies(AND(dp.dbg_en, GTE(dp.dbg_bank, cellCountMin), LTE(dp.dbg_bank, cellCountMax)),
                  CaseEQ(dp.dbg_refr, new Wire.TieLow(1))))
              .setFailStatement(error(new StringBuilder().append(dp.getPortName())
                  .append(" refresh command invalidated, ")
                  .append(" Refresh is not supported for bank range " + cellCountMin + "-" + cellCountMax))));

      }

      // The next run starts one past this run's last bank.
      cellCountMin = cellCountMax + 1;
    }

    // After the loop, cellCountMin is the sum of all counts, so any dbg_bank at or above it fails;
    // with runs 0-3 and 4-5 this requires dbg_bank < 6. With an empty list, the bound stays
    // dbg_bank < 0.
    v.add(Assert("range_check" + "_" + cellCountMin, dp.getAddrPort(), OR(rst, NOT(ready)), clk)
        .setCondition(
            Implies(AND(dp.dbg_en, OR(dp.getAddrControlPorts().toArray())), LT(dp.dbg_bank, cellCountMin)))
        .setFailStatement(error(new StringBuilder().append(dp.getPortName()).append(" command invalidated, ")
            .append(dp.dbg_bank).append(" is out of range"))));

    // The same bank bound applies to debug refresh requests.
    if (dp.dbg_refr != null) {
      v.add(Assert("range_check" + "_" + cellCountMin, dp.dbg_refr, OR(rst, NOT(ready)), clk)
          .setCondition(Implies(AND(dp.dbg_en, dp.dbg_refr),
              LT(dp.dbg_bank, cellCountMin)))
          .setFailStatement(error(new StringBuilder().append(dp.getPortName()).append(" refresh command invalidated, ")
              .append(dp.dbg_bank).append(" is out of range"))));
    }

    // TODO: Row and back addressing - Independant modes if single bank and symmetric
    // banks.

  }

  /**
   * Adds the two debug-window checks against dbg_en for each control of each controllable port.
   * The window length is controlDebugWindow, 10 cycles by default.
   */
  private static void CheckDbg(MacroHold v, PortSpec ps, MemoryPorts ports, IP ip) {
    final Argument ready = ports.common.ready;
    final Argument clk = ports.common.clk;
    final Argument rst = ports.common.rst;
    for (IControlledPort a : ports.getAllControllable())
      for (Argument control : a.getControlPorts())
        InvalidateDbgForControl(v, ready, rst, control, clk, ports.dbgport.dbg_en);
    // TODO: trim values - check trim range - check if enabled.
  }

  /**
   * Both assertions are symmetric. After dbg_en goes high, the port control must stay low for the
   * window; after the port control goes high, dbg_en must stay low for the window.
   */
  private static void InvalidateDbgForControl(VNode v, Argument ready, Argument rst, Argument control, Argument clk,
      Argument dbg_en) {
    v.add(Assert("dbg_port_bad_access_1", control, OR(rst, NOT(ready)), clk)
        .setCondition(ImpliesSeq(dbg_en, RepeatSeq(NOT(control), range(controlDebugWindow))))
        .setFailStatement(error(new StringBuilder().append(control).append(" access within ").append(controlDebugWindow)
            .append(" cycles of ").append(dbg_en).append(" active"))));

    v.add(Assert("dbg_port_bad_access_2", control, OR(rst, NOT(ready)), clk)
        .setCondition(ImpliesSeq(control, RepeatSeq(NOT(dbg_en), range(controlDebugWindow))))
        .setFailStatement(error(new StringBuilder().append(dbg_en).append(" access within ").append(controlDebugWindow)
            .append(" cycles of ").append(control).append(" active"))));
  }

  /**
   * Emits a counter of cycles since the last refresh and asserts that it stays below the refresh
   * frequency, then adds the refresh conflict checks.
   */
  private static void CheckRefresh(VNode v, PortSpec ps, MemoryPorts ports, IP ip) {
    // A fractional frequency is floored here: 10.5 gives refrFreq 10. The half-refresh branch
    // below adds back the extra half by alternating limits.
    int refrFreq = (int) Math.floor(ip.getRefreshFrequency());
    final Argument refr = ports.common.refr;
    final Argument ready = ports.common.ready;
    final Argument clk = ports.common.clk;
    final Argument rst = ports.common.rst;
    // The counter is declared at once, while refrHf is declared only when the IP has half refresh.
    Reg refrCounter = new Reg(refr.getName() + "_cnt", counterLenght).declare(v);
    Reg refrHf = new Reg(refr.getName() + "_hf", 1);
    Blocks.AlwaysAtPosedge aap = new Blocks.AlwaysAtPosedge(clk);
    // The counter is cleared during reset or while not ready, cleared again on refr, and
    // incremented otherwise, so it counts cycles since the last refresh or reset.
    IfNode ifNode = new IfNode(OR(rst, NOT(ready)));
    ifNode.add(refrCounter.assignNonBlocking(new Wire.TieLow(counterLenght)));
    IfNode.ElseNode elseIf = ifNode.elseNode(IfTrue(refr));
    elseIf.add(refrCounter.assignNonBlocking(new Wire.TieLow(counterLenght)));
    IfNode.ElseNode elseNode = ifNode.elseNode();
    elseNode.add(refrCounter.assignNonBlocking(ADD(refrCounter, new Wire.TieHigh(1))));
    if (ip.hasHalfRefresh()) {
      refrHf.declare(v);
      // refrHf is set to 1 on reset. At each refresh it takes whether the interval just ended was
      // shorter than refrFreq, because the nonblocking assignment reads the counter's old value.
      ifNode.add(refrHf.assignNonBlocking(new Wire.TieHigh(1)));
      elseIf.add(refrHf.assignNonBlocking(new Wire.Condn(LT(refrCounter, refrFreq))));
    }
    // The if/else chain lives in one posedge block, which is added to v only after both branches
    // are filled.
    v.add(aap.add(ifNode));
    if (ip.hasHalfRefresh()) {
      // When refrHf is 1, the counter may reach refrFreq itself (bound refrFreq+1); otherwise it
      // must stay below refrFreq. At 10.5, a short interval lets the next one run one cycle
      // longer, and the messages quote the ceiling 11 and the floor 10.
      v.add(Assert("refresh_period_check", "1", OR(rst, NOT(ready)), clk)
          .setCondition(Implies(CaseEQ(refrHf, new Wire.TieHigh(1)),
              LT(refrCounter, new StringBuilder().append(refrFreq).append("+1"))))
          .setFailStatement(NotEnufRefresh((int) Math.ceil(ip.getRefreshFrequency()))));

      v.add(Assert("refresh_period_check", "2", OR(rst, NOT(ready)), clk)
          .setCondition(Implies(NOT(refrHf),
              LT(refrCounter, refrFreq)))
          .setFailStatement(NotEnufRefresh((int) Math.floor(ip.getRefreshFrequency()))));
    } else {
      // Without half refresh, the counter must stay below the truncated frequency; a frequency of
      // 12 allows counts 0 to 11.
      v.add(Assert("refresh_period_check", "1", OR(rst, NOT(ready)), clk)
          .setCondition(LT(refrCounter, refrFreq))
          .setFailStatement(NotEnufRefresh((int) ip.getRefreshFrequency())));
    }

    // Refresh conflict checks are added after the counter logic and its assertions.
    HandlePortsForRefresh(v, ps, ports, ip);
  }

  private static BaseVerilogNode NotEnufRefresh(int refrCount) {
    return error(new StringBuilder().append("No refresh in the last ").append(refrCount).append(" cycles"));
  }

  /**
   * Each address-qualifying control of each addressed port must be low while refr is high.
   */
  private static void HandlePortsForRefresh(VNode v, PortSpec ps, MemoryPorts ports, IP ip) {
    final Argument refr = ports.common.refr;
    final Argument ready = ports.common.ready;
    final Argument clk = ports.common.clk;
    final Argument rst = ports.common.rst;

    for (Addressible addresible : ports.getAllAddressible()) {
      for (Argument control : addresible.getAddrControlPorts())
        InvalidateForRefresh(addresible.getPortName(), v, control, ready, rst, refr, clk);
    }
  }

  private static void InvalidateForRefresh(String cmdName, VNode v, Argument control, Argument ready, Argument rst,
      Argument refr, Argument clk) {

    v.add(Assert("refresh_conflict_check", control, OR(rst, NOT(ready)), clk)
        .setCondition(Implies(refr, NOT(control)))
        .setFailStatement(error(new StringBuilder().append(cmdName).append(" command invalidated, ").append(control)
            .append(" signal high when refresh is asserted"))));

  }

  /**
   * Reports at ERROR level. Any extra objects follow $time as $display arguments and fill the
   * message's %0x placeholders in order.
   */
  public static BaseVerilogNode error(StringBuilder str, Object... objs) {
    return display(str, "ERROR", objs);
  }

  public static BaseVerilogNode error(String str, Object... objs) {
    return error(new StringBuilder(str), objs);
  }

  /**
   * INFO level is used only for the serr and derr asserted checks.
   */
  private static BaseVerilogNode info(StringBuilder str, Object... objs) {
    return display(str, "INFO", objs);
  }

  /**
   * The output takes the form $display("[LEVEL:...:%m:%0t] message", $time, args...), where %m
   * prints the instance path and %0t the time. For example, level ERROR with one object a ends in
   * ", $time, a);".
   */
  private static BaseVerilogNode display(StringBuilder err, String level, Object[] objs) {
    return new VLeafNode(BaseVerilogNode.VNType.Block) {

      @Override
      public List<BaseVerilogNode> Expand(String prefix) {
        // The leaf expands to itself alone, so the rendered text is emitted as one block.
        return Utils.asList(this);
      }

      @Override
      protected StringBuilder ToString() {
        StringBuilder ret = new StringBuilder().append("$display(\"[").append(level).append(":memoir:%m:%0t] ")
            .append(err).append("\", $time");
        for (Object obj : objs)
          ret.append(", ").append(obj);
        ret.append(");");
        return ret;
      }
    };

  }

  /**
   * Write data must have no X bit whenever write enable is high.
   */
  private static void EmitWriteChecker(VNode v, MemoryPorts ports, IP ip, WriteLikePort w) {
    final Argument ready = ports.common.ready;
    final Argument clk = ports.common.clk;
    final Argument rst = ports.common.rst;

    if (!ip.getRtlcap().isPseudobank()) {
      // The message prints the write address in hex through its single %0x placeholder.
      v.add(Assert("unknown_check", w.getDinPort(), OR(rst, NOT(ready)), clk)
          .setCondition(Implies(w.getWenPort(),
              CaseNQ(UXOR(w.getDinPort()), new Wire.TieX(1))))
          .setFailStatement(error(new StringBuilder().append(w.getDinPort()).append(" unknown for logical location 0x%0x."),
              w.getAddrPort())));
    } else {
      // The bank and row addresses are passed in the same order as the two %0x placeholders.
      v.add(Assert("unknown_check", w.getDinPort(), OR(rst, NOT(ready)), clk)
          .setCondition(Implies(w.getWenPort(),
              CaseNQ(UXOR(w.getDinPort()), new Wire.TieX(1))))
          .setFailStatement(error(new StringBuilder().append(w.getDinPort()).append(" unknown for ").append(w.getBankAddrPort())
              .append(" = 0x%0x and ").append(w.getRowAddrPort()).append(" = 0x%0x"), w.getBankAddrPort(), w.getRowAddrPort())));

    }
  }

  /**
   * Read valid must always be known outside reset, and paddr, dout, serr and derr must be known
   * when valid. With no mask, serr and derr must also be low when valid.
   */
  private static void EmitReadChecker(VNode v, MemoryPorts ports, IP ip, ReadLikePort r) {
    final Argument ready = ports.common.ready;
    final Argument clk = ports.common.clk;
    final Argument rst = ports.common.rst;
    // maskSerrDerr defaults to false when the custom params lack the key, and only the serr and
    // derr checks receive it.
    Boolean mask = ip.getBankConfig().getCustomParams().containsKey("maskSerrDerr") ? (Boolean) ip.getBankConfig().getCustomParams().get("maskSerrDerr") : false;
    if (!ip.getRtlcap().isPseudobank()) {
      // The message shows the address from ip.getLatency() cycles earlier through Past; with
      // latency 2 it prints the address presented two cycles back.
      v.add(Assert("unknown_check", r.getValidPort(), IfTrue(rst), clk)
          .setCondition(CaseNQ(r.getValidPort(), new Wire.TieX(1)))
          .setFailStatement(error(new StringBuilder().append(r.getValidPort())
              .append(" unknown for logical location 0x%0x; with ").append(r.getPaddrPort()).append(" being 0x%0x"),
              Past(r.getAddrPort(), ip.getLatency()), r.getPaddrPort())));
    } else {
      v.add(Assert("unknown_check", r.getValidPort(), IfTrue(rst), clk)
          .setCondition(CaseNQ(r.getValidPort(), new Wire.TieX(1)))
          .setFailStatement(error(new StringBuilder().append(r.getValidPort()).append(" unknown for ")
              .append(r.getBankAddrPort()).append(" = 0x%0x, ").append(r.getRowAddrPort()).append(" = 0x%0x and ")
              .append(r.getPaddrPort()).append(" being 0x%0x"),
              Past(r.getBankAddrPort(), ip.getLatency()), Past(r.getRowAddrPort(), ip.getLatency()), r.getPaddrPort())));
    }

    // paddr and dout are always checked with mask false.
    v.add(CheckForReadUnknown(ip, ready, rst, clk, r, ip.getLatency(), r.getPaddrPort(), false));
    v.add(CheckForReadUnknown(ip, ready, rst, clk, r, ip.getLatency(), r.getDoutPort(), false));

    // serr and derr are optional and get both the unknown check and the low check only when
    // present.
    if (r.getSerrPort() != null)
      v.add(CheckForReadUnknown(ip, ready, rst, clk, r, ip.getLatency(), r.getSerrPort(), mask));
    if (r.getDerrPort() != null)
      v.add(CheckForReadUnknown(ip, ready, rst, clk, r, ip.getLatency(), r.getDerrPort(), mask));

    if (r.getSerrPort() != null)
      v.add(CheckForReadLow(ip, ready, rst, clk, r, ip.getLatency(), r.getSerrPort(), mask));
    if (r.getDerrPort() != null)
      v.add(CheckForReadLow(ip, ready, rst, clk, r, ip.getLatency(), r.getDerrPort(), mask));
  }

  /**
   * When valid is high, the error flag must be low. A true mask also lets the check pass whenever
   * paddr's bit at index size-1 is set, bit 7 for an 8-bit paddr, and a null or false mask gives
   * the plain form. Failure is reported as INFO.
   */
  private static AssertNode CheckForReadLow(IP ip, final Argument ready, final Argument rst, final Argument clk, ReadLikePort r, int lat, Argument signal, Boolean mask) {
    if (!ip.getRtlcap().isPseudobank()) {
      return Assert("assert_check", signal, OR(rst, NOT(ready)), clk)
          .setCondition(mask == null ? Implies(r.getValidPort(), NOT(signal)) :
              mask == true ?OR(Implies(r.getValidPort(), NOT(signal)),AddressBit(r.getPaddrPort(),range(r.getPaddrPort().size() - 1))) : Implies(r.getValidPort(), NOT(signal)))
          .setFailStatement(info(new StringBuilder().append(signal)
              .append(" asserted for logical location 0x%0x; with ").append(r.getPaddrPort()).append(" being 0x%0x"),
              Past(r.getAddrPort(), lat), r.getPaddrPort()));
    } else {
      return Assert("assert_check", signal, OR(rst, NOT(ready)), clk)
          .setCondition(mask == null ? Implies(r.getValidPort(), NOT(signal)) :
              mask == true ?OR(Implies(r.getValidPort(), NOT(signal)),AddressBit(r.getPaddrPort(),range(r.getPaddrPort().size() - 1))) : Implies(r.getValidPort(), NOT(signal)))
          .setFailStatement(info(new StringBuilder().append(signal).append(" asserted for ").append(r.getBankAddrPort())
              .append(" = 0x%0x, ").append(r.getRowAddrPort()).append(" = 0x%0x and ").append(r.getPaddrPort())
              .append(" being 0x%0x"), Past(r.getBankAddrPort(), ip.getLatency()), Past(r.getRowAddrPort(), ip.getLatency()),
              r.getPaddrPort()));
    }
  }

  /**
   * Same structure as CheckForReadLow, but it requires the UXOR fold of the signal to be non-X
   * when valid is high, and it reports failure at ERROR level.
   */
  private static AssertNode CheckForReadUnknown(IP ip, final Argument ready, final Argument rst, final Argument clk, ReadLikePort r, int lat, Argument signal, Boolean mask) {
    if (!ip.getRtlcap().isPseudobank()) {
      return Assert("unknown_check", signal, OR(rst, NOT(ready)), clk)
          .setCondition(mask == null ? Implies(r.getValidPort(), CaseNQ(UXOR(signal), new Wire.TieX(1))) :
              mask == true ?OR(Implies(r.getValidPort(), CaseNQ(UXOR(signal), new Wire.TieX(1))),AddressBit(r.getPaddrPort(),range(r.getPaddrPort().size() - 1))) : Implies(r.getValidPort(), CaseNQ(UXOR(signal), new Wire.TieX(1))))
              // todo: r.getPaddrPort applies to all these conditions.
          .setFailStatement(error(new StringBuilder().append(signal).append(" unknown for logical location 0x%0x; with ")
              .append(r.getPaddrPort()).append(" being 0x%0x"), Past(r.getAddrPort(), lat), r.getPaddrPort()));
    } else {
      return Assert("unknown_check", signal, OR(rst, NOT(ready)), clk)
          .setCondition(mask == null ? Implies(r.getValidPort(), CaseNQ(UXOR(signal), new Wire.TieX(1))) :
              mask == true ?OR(Implies(r.getValidPort(), CaseNQ(UXOR(signal), new Wire.TieX(1))),AddressBit(r.getPaddrPort(),range(r.getPaddrPort().size() - 1))) : Implies(r.getValidPort(), CaseNQ(UXOR(signal), new Wire.TieX(1))))
          .setFailStatement(error(new StringBuilder().append(signal)
              .append(" unknown for ").append(r.getBankAddrPort()).append(" = 0x%0x, ").append(r.getRowAddrPort())
              .append(" = 0x%0x and ").append(r.getPaddrPort()).append(" being 0x%0x"),
              Past(r.getBankAddrPort(), lat), Past(r.getRowAddrPort(), lat), r.getPaddrPort()));
    }
  }

}

/*
 * Describes one malloc port of a generated memory as a bus of Argument signals, each built from an
 * enum entry that supplies a plain name, a packed-style name, a default direction and a port type.
 * The constructor sizes each signal from the PortSpec and gives the base class a suffix numbered
 * after all read, write, read-write and RU ports. StitchNull connects the port when nothing drives
 * it, tying the write enable low, and getControlPorts reports wen as the single control.
 */
package com.lorravik.ipgen.verilog.port;

import com.lorravik.common.util.Utils;
import com.lorravik.ipgen.ip.data.PortSpec;
import com.lorravik.ipgen.verilog.base.Argument;
import com.lorravik.ipgen.verilog.base.StitchNode;
import com.lorravik.ipgen.verilog.base.Wire;

import java.beans.ConstructorProperties;
import java.util.List;

public class MallocPort extends AbstractPortBus implements IControlledPort {

  /**
   * wen's initializer runs after the super(...) call and before the constructor body, so it is
   * created before the other arguments, which need PortSpec widths and are assigned in the
   * constructor.
   */
  public final Argument wen = NewArg(1, WritePortEnum.WRITE),
    addr, din, bp, vld, serr, derr, padr, grpmsk, grpbp, grpcnt;

  /**
   * Each entry pairs a plain name with a packed-style name; getName returns one or the other
   * depending on the PD, so WRITE yields "write" or "ma_write".
   */
  enum WritePortEnum implements ArgInitIfc {
    WRITE("write",	"ma_write",	Argument.ArgType.input,	Argument.ControlType.WriteEn),
    ADDR("addr", 	"ma_adr",	Argument.ArgType.output,	Argument.AddressType.Address),
    DIN("din", 		"ma_din",	Argument.ArgType.input,	Argument.DataType.din),
    VLD("wr_vld", 	"ma_vld", 	Argument.ArgType.output, Argument.DataType.rdvld),
    SERR("wr_serr", "ma_serr",	Argument.ArgType.output, Argument.DataType.rdserr),
    DERR("wr_derr", "ma_derr",	Argument.ArgType.output, Argument.DataType.rdderr),
    PADR("wr_padr", "ma_padr",	Argument.ArgType.output, Argument.DataType.rdpadr),
    BP("wr_bp", "ma_bp", Argument.ArgType.output, Argument.MallocType.WrBP),
    GRPMSK("grpmsk", "grpmsk", Argument.ArgType.input, Argument.MallocType.GRPMSK),
    GRPBP("grpbp", "grpbp", Argument.ArgType.input, Argument.MallocType.GRPBP),
    GRPCNT("grpcnt", "grpcnt", Argument.ArgType.input, Argument.MallocType.GRPCNT),
    PWRITE("pwrite", "pwrite", Argument.ArgType.input, Argument.MallocType.PWRITE),
    PWRBADR("pwrbadr", "pwrbadr", Argument.ArgType.input, Argument.MallocType.PWRBADR),
    PWRRADR("pwrradr", "pwrradr", Argument.ArgType.input, Argument.MallocType.PWRRADR);

    private final String name, pkdName;
    private final Argument.ArgType direction;
    private final Argument.IWireType portType;
    @Override
    public String getName(PD pd) {
      return pd.isPkdStyle() ? pkdName : name;
    }
    @Override
    public Argument.IWireType getPortType() {
      return portType;
    }
    @Override
    public Argument.ArgType getDefaultDirection() {
      return direction;
    }
    @ConstructorProperties({"name", "pkdName", "direction", "portType"})
    private WritePortEnum(String name, String pkdName,
        Argument.ArgType direction, Argument.IWireType portType) {
      this.name = name;
      this.pkdName = pkdName;
      this.direction = direction;
      this.portType = portType;
    }
  }

  public MallocPort(String prefix, int index,
      PortSpec ps) {
    // getPortSuffix is static so it can be evaluated inside the super(...) argument list before
    // the instance exists.
    super(prefix, getPortSuffix(ps, index), ps, ps.numMallocPorts());
    this.addr		= NewArg(ps.AW(), WritePortEnum.ADDR);
    this.din		= NewArg(ps.DW(), WritePortEnum.DIN);
    this.bp			= NewArg(1, WritePortEnum.BP);
    this.vld		= NewArgNull(1, WritePortEnum.VLD);
    this.serr		= NewArgNull(1, WritePortEnum.SERR);
    this.derr		= NewArgNull(1, WritePortEnum.DERR);
    // padr, vld, serr and derr are created through NewArgNull, unlike wen, addr, din and bp, which
    // use NewArg.
    this.padr		= NewArgNull(ps.PADRW(), WritePortEnum.PADR);
    // The group mask and group backpressure take one bit for each bank in the first entry of the
    // bank-count list.
    this.grpmsk	= NewArgNull(ps.getBankCount().get(0),  WritePortEnum.GRPMSK);
    this.grpbp	= NewArgNull(ps.getBankCount().get(0),  WritePortEnum.GRPBP);
    // If Utils.lg returns the base-2 log, a first bank count of 8 gives 1 + 3 = 4 bits, enough to
    // hold any count from 0 to 8.
    this.grpcnt	= NewArgNull(1 + Utils.lg(ps.getBankCount().get(0)),  WritePortEnum.GRPCNT);
  }
  @Override
  public List<Argument> getArguments() {
    // The order here puts vld before bp, unlike the field order.
    return Utils.asListNonNull(wen, addr, din, vld, bp, serr, derr, padr, grpmsk, grpbp, grpcnt);
  }
  @Override
  public StitchNode StitchNull(StitchNode sn) {
    // The port is marked stitched before its signals are added to the node.
    setStitched();
    // wen gets a tie-low as wide as getTotalLen(1) so the write enable stays inactive, while addr
    // and bp are added with a null connection; each add returns the node, so the calls chain and
    // the same node is returned.
    sn.add(wen, new Wire.TieLow(getTotalLen(1)))
    .add(addr, null).add(bp, null);
    return sn;
  }
  @Override
  public List<Argument> getControlPorts() {
    return Utils.asList(wen);
  }
  @Override
  public boolean multiControlled() {
    // False because wen is the only control port.
    return false;
  }
  @Override
  public String getPortName() {
    return "Malloc";
  }
  public static String getPortSuffix(PortSpec ps, int i) {
    // Malloc suffixes follow every other port kind: with 2 read, 1 write, 0 read-write and 1 RU
    // port, malloc index 0 gets suffix index 4.
    return ps.pd.getSuffix(ps.numReadPorts() + ps.numWritePorts() + ps.numRWPorts() + ps.numRUPorts() + i);
  }
}

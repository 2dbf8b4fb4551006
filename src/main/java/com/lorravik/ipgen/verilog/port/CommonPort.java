/*
 * Builds the shared control wires of a generated block from a PortSpec and connects them to
 * another block's matching wires. The constructor decides which wires exist. With a null spec it
 * creates only clk, rst and the generic ports. It also records the spec's feature flags in final
 * booleans, so later calls never read the spec again. getArguments gathers the wires for
 * declaration, and Stitch pairs each wire with its partner only when both ports have that feature.
 */
package com.lorravik.ipgen.verilog.port;

import com.lorravik.common.util.Utils;
import com.lorravik.ipgen.ip.data.PortSpec;
import com.lorravik.ipgen.run.IpgenRuntimeException;
import com.lorravik.ipgen.verilog.base.Argument;
import com.lorravik.ipgen.verilog.base.InputWire;
import com.lorravik.ipgen.verilog.base.OutputWire;
import com.lorravik.ipgen.verilog.base.StitchNode;

import java.util.List;

public class CommonPort extends AbstractPort {

	public final InputWire clk;
	public final InputWire lclk;
	public final InputWire rst;
	public final InputWire flopout_en;
	/**
	 * Not final, because setReady can replace the wire after construction.
	 */
	public Argument ready; 
	public final InputWire  refr;
	public final GenericPorts gports;

	public final boolean hasReadyPort, hasBlockingRefresh, hasDeclareAllPorts, hasCommonClocks, hasRamWrapper;


	public CommonPort(String prefix,  PortSpec ps) {
		super(prefix,null);
		// separate clocks mean no shared clk/rst wires
		clk = (ps!=null && ps.hasSepClk()) ? null : new InputWire(fixW("clk"), "clk", Argument.CommonType.clk);
		rst = (ps!=null && ps.hasSepClk()) ? null : new InputWire(fixW("rst"), "rst", Argument.CommonType.reset);
		hasReadyPort = (ps!=null) && ps.hasReadyPort(); 
		hasBlockingRefresh = (ps!=null) && ps.hasBlockingRefresh();
		hasDeclareAllPorts = (ps!=null) && ps.hasAllPortsDeclared(); 
		// True for a null spec, matching the constructor creating clk and rst in that case; Stitch
		// uses it to decide whether those two are paired.
		hasCommonClocks = (ps==null) || !ps.hasSepClk();
		gports = new GenericPorts(prefix);
		if (hasReadyPort || hasDeclareAllPorts)
			ready = new OutputWire(fixW("ready"), "ready",Argument.CommonType.ready);
		else 
			ready = null;
		if (hasBlockingRefresh || hasDeclareAllPorts)
			refr = new InputWire(fixW("refr"), "refr", Argument.CommonType.refresh);
		else 
			refr = null;

		// Unlike the other wires, this name is passed as the literal "lclk" rather than through
		// fixW.
		lclk = (ps!=null && ps.isHasLCLK() ) ? new InputWire("lclk", "lclk", Argument.CommonType.lclk) : null ;

		// The spec's rtlcap is read only after the null check, so a null spec gives no ramwrap
		// features.
		hasRamWrapper = (ps!=null) && ps.rtlcap.isRamwrap();
		flopout_en = (ps!=null && ps.rtlcap.isRamwrap()) ?
				new InputWire(fixW("flopout_en"), "flopout_en", Argument.ControlType.FlopOutEn) : null;
	}

	public CommonPort(PortSpec ps) {
		this(null,ps);
	}

	public CommonPort() {
		this(null);
	}

	@Override
	public List<Argument> getArguments() {
		// Order is clk, lclk, rst, ready, refr, flopout_en, followed by every generic port
		// argument.
		List<Argument> ret = Utils.<Argument>asListNonNull(clk,lclk,rst,ready,refr,flopout_en);
		ret.addAll(gports.getArguments());
		return ret;
	}

	/**
	 * Pairs are chosen from the stored flags, not from which wires exist. A ready or refr wire
	 * created only because all ports are declared is not stitched unless both sides also have the
	 * ready or blocking-refresh flag.
	 */
	public StitchNode Stitch(StitchNode sn, CommonPort cport) {
		setStitched();
		if (hasCommonClocks && cport.hasCommonClocks)
			sn.add(rst, cport.rst); 
		if (hasCommonClocks && cport.hasCommonClocks)
			sn.add(clk, cport.clk); 
		if (hasRamWrapper && cport.hasRamWrapper) {
			sn.add(flopout_en, cport.flopout_en);
		}
		if (hasBlockingRefresh && cport.hasBlockingRefresh)
			sn.add(refr, cport.refr);
		if (hasReadyPort && cport.hasReadyPort)
			sn.add(ready, cport.ready);
		sn.add(gports, cport.gports, null);
		
		return sn;
	}

	@Override
	public StitchNode StitchNull(StitchNode stitchNode) {
		// Always throws, because a common port must always have a partner.
		throw new IpgenRuntimeException("Cannot stitch common port to null");
	}
	public void setReady(Argument ready_wire) {
		ready= ready_wire;
	}


	@Override
	public String getPortName() {
		return "Common";
	}



}

/*
 * Interface for controlled ports exposing flat, bank and row address arguments, address-control
 * arguments and range binding.
 */
package com.lorravik.ipgen.verilog.port;

import com.lorravik.ipgen.verilog.base.Argument;

import java.util.List;

public interface Addressible  extends IControlledPort {
	public Argument getAddrPort();
	public Argument getBankAddrPort();
	public Argument getRowAddrPort();
	public List<Argument> getAddrControlPorts();
	public boolean isRangeBound();
}

/*
 * Contract for ports that report their control arguments, multi-control status and name.
 */
package com.lorravik.ipgen.verilog.port;

import com.lorravik.ipgen.verilog.base.Argument;

import java.util.List;

public interface IControlledPort{
	public List<Argument> getControlPorts();
	public boolean multiControlled();
	public String getPortName();
}

#!/bin/csh -f
# Gate-level simulation of the DC netlist; gsim_dc.f lists the testbench, netlist and std-cell models.
\rm -fr INCA_libs gsim_dc.log
ncverilog -l gsim_dc.log +define+MEMOIR_GATE_SIM -F gsim_dc.f $argv
\rm -fr INCA_libs

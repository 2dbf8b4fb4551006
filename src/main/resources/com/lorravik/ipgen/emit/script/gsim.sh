#!/bin/csh -f
# Gate-level simulation of the rc netlist; gsim.f lists the testbench, netlist and std-cell models.
\rm -fr INCA_libs gsim.log
ncverilog -l gsim.log +define+MEMOIR_GATE_SIM -F gsim.f $argv
\rm -fr INCA_libs

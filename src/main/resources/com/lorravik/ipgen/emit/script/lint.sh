#!/bin/csh -f
# RTL lint of the cut; lint.f lists the design files.
\rm -fr INCA_libs lint.log
ncverilog -c -l lint.log +lint -F lint.f $argv
\rm -fr INCA_libs

// RTL to netlist equivalence; TOP_MODULE, ATTR_LIB and READ_HDL_ARGS come from the environment.
set log file lec.rpt -replace
read library -liberty -both $env(ATTR_LIB)
read design -golden -verilog2k $env(READ_HDL_ARGS)
read design -revised -verilog outputs/$env(TOP_MODULE).flat.vg
set root module $env(TOP_MODULE) -both
set system mode lec
add compared points -all
compare
report compare data -class nonequivalent
exit

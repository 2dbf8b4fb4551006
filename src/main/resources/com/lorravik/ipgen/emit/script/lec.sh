#!/bin/csh -f
# Logic equivalence of the RTL against the rc netlist (outputs/<top>.v); run after syn.sh.
# The design settings are taken from the setenv lines of syn.sh.
grep '^setenv' syn.sh > lec_env.csh
source lec_env.csh
cat > rtl2final.lec.do << EOD
set log file lec.rpt -replace
read library -liberty -both $ATTR_LIB
read design -golden -verilog2k $READ_HDL_ARGS
read design -revised -verilog outputs/$TOP_MODULE.v
set root module $TOP_MODULE -both
set system mode lec
add compared points -all
compare
exit
EOD
lec -nogui -xl -dofile rtl2final.lec.do -log lec_log |& tee lec.log

# Formality: RTL against the DC netlist. Environment: TOP_MODULE, ATTR_LIB, VT_SETTINGS, READ_HDL_ARGS.
read_db $env(ATTR_LIB)
read_verilog -r $env(READ_HDL_ARGS)
set_top r:/WORK/$env(TOP_MODULE)
read_verilog -i outputs/$env(TOP_MODULE).flat.vg
set_top i:/WORK/$env(TOP_MODULE)
match
verify
report_failing_points
exit

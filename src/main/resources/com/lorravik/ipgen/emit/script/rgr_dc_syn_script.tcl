# DC synthesis. Environment: TOP_MODULE, FREQ (MHz), ATTR_LIB, VT_SETTINGS, READ_HDL_ARGS.
set target_library [split $env(ATTR_LIB)]
set link_library [concat "*" $target_library]
eval $env(VT_SETTINGS)
analyze -format verilog [split $env(READ_HDL_ARGS)]
elaborate $env(TOP_MODULE)
create_clock -name clk -period [expr 1000.0 / $env(FREQ)] [get_ports clk]
compile
file mkdir outputs
write -format verilog -hierarchy -output outputs/$env(TOP_MODULE).flat.vg
report_area > outputs/$env(TOP_MODULE).area.rpt
report_timing > outputs/$env(TOP_MODULE).timing.rpt
exit

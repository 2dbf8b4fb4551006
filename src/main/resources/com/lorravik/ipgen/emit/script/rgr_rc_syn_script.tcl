# rc synthesis. Environment: TOP_MODULE, FREQ (MHz), ATTR_LIB, VT_SETTINGS, OPT_EAT_GATES, READ_HDL_ARGS.
set_attribute lib_search_path .
set_attribute library $env(ATTR_LIB)
eval $env(VT_SETTINGS)
read_hdl -v2001 $env(READ_HDL_ARGS)
elaborate $env(TOP_MODULE)
define_clock -name clk -period [expr 1000000 / $env(FREQ)] [find / -port clk]
synthesize -to_mapped -effort medium
file mkdir outputs
write_hdl > outputs/$env(TOP_MODULE).v
report area > outputs/$env(TOP_MODULE).area.rpt
report timing > outputs/$env(TOP_MODULE).timing.rpt
exit

# DC lint: read and elaborate the RTL and report its checks. Environment: TOP_MODULE, READ_HDL_ARGS.
set target_library [split $env(ATTR_LIB)]
set link_library [concat "*" $target_library]
analyze -format verilog [split $env(READ_HDL_ARGS)]
elaborate $env(TOP_MODULE)
check_design > dc_lint.rpt
exit

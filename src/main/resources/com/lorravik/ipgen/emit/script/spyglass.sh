#!/bin/csh -f
# Spyglass lint of <cut>_core; the waivers are in spyglass_waivers.swl.

spyglass -batch -verilog -f */*_core.vf -waiver spyglass_waivers.swl -goals lint/lint_rtl $argv |& tee spyglass.log

// Ram wrapper access log (1R1W): one line per read and write command.
// synopsys translate_off
always @(posedge clk)
  if (read_0 === 1'b1) $display("[INFO:memoir:\%m:\%0t] read_0  addr=0x\%0h", $time, addr_0);
always @(posedge clk)
  if (write_1 === 1'b1) $display("[INFO:memoir:\%m:\%0t] write_1 addr=0x\%0h data=0x\%0h", $time, addr_1, din_1);
// synopsys translate_on

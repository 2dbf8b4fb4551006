// Ram wrapper access log (2R2W): one line per read and write command.
// synopsys translate_off
always @(posedge clk)
  if (read_0 === 1'b1) $display("[INFO:memoir:\%m:\%0t] read_0  addr=0x\%0h", $time, addr_0);
always @(posedge clk)
  if (read_1 === 1'b1) $display("[INFO:memoir:\%m:\%0t] read_1  addr=0x\%0h", $time, addr_1);
always @(posedge clk)
  if (write_2 === 1'b1) $display("[INFO:memoir:\%m:\%0t] write_2 addr=0x\%0h data=0x\%0h", $time, addr_2, din_2);
always @(posedge clk)
  if (write_3 === 1'b1) $display("[INFO:memoir:\%m:\%0t] write_3 addr=0x\%0h data=0x\%0h", $time, addr_3, din_3);
// synopsys translate_on

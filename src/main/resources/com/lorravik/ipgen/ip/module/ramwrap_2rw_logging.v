// Ram wrapper access log (2RW): one line per read and write command.
// synopsys translate_off
always @(posedge clk) begin
  if (read_0 === 1'b1) $display("[INFO:memoir:\%m:\%0t] read_0  addr=0x\%0h", $time, addr_0);
  if (write_0 === 1'b1) $display("[INFO:memoir:\%m:\%0t] write_0 addr=0x\%0h data=0x\%0h", $time, addr_0, din_0);
end
always @(posedge clk) begin
  if (read_1 === 1'b1) $display("[INFO:memoir:\%m:\%0t] read_1  addr=0x\%0h", $time, addr_1);
  if (write_1 === 1'b1) $display("[INFO:memoir:\%m:\%0t] write_1 addr=0x\%0h data=0x\%0h", $time, addr_1, din_1);
end
// synopsys translate_on

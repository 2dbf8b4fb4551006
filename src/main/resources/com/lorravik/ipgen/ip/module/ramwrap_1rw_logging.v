// Ram wrapper access log (1RW): one line per read and write command.
// synopsys translate_off
always @(posedge clk) begin
  if (read_0 === 1'b1) $display("[INFO:memoir:\%m:\%0t] read_0  addr=0x\%0h", $time, addr_0);
  if (write_0 === 1'b1) $display("[INFO:memoir:\%m:\%0t] write_0 addr=0x\%0h data=0x\%0h", $time, addr_0, din_0);
end
// synopsys translate_on

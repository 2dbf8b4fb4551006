// Access port: read and write may not both be enabled, and the address must be in range.
always @(posedge %clk%) begin
  if (!%rst% && %ready%) begin
    if ((%ac_read% === 1'b1) && (%ac_write% === 1'b1))
      $display("[ERROR:memoir:\%m:\%0t] Access command invalidated, %ac_read% and %ac_write% both high", $time);
    if (((%ac_read% === 1'b1) || (%ac_write% === 1'b1)) && (%ac_addr% >= %WORDS%))
      $display("[ERROR:memoir:\%m:\%0t] Access command invalidated, %ac_addr% = \%0d is out of range (%WORDS% words)", $time, %ac_addr%);
  end
end

// Write port %write%: the address must be in range and the data known while the write is enabled.
always @(posedge %clk%) begin
  if (!%rst% && %ready% && (%write% === 1'b1)) begin
    if (%addr% >= %WORDS%)
      $display("[ERROR:memoir:\%m:\%0t] Write command invalidated, %addr% = \%0d is out of range (%WORDS% words)", $time, %addr%);
    if (^%din% === 1'bx)
      $display("[WARNING:memoir:\%m:\%0t] Write data %din% is unknown", $time);
  end
end

// Read/write port: read and write may not both be enabled, and the address must be in range.
always @(posedge %clk%) begin
  if (!%rst% && %ready%) begin
    if ((%read% === 1'b1) && (%write% === 1'b1))
      $display("[ERROR:memoir:\%m:\%0t] Read/Write command invalidated, %read% and %write% both high", $time);
    if (((%read% === 1'b1) || (%write% === 1'b1)) && (%addr% >= %WORDS%))
      $display("[ERROR:memoir:\%m:\%0t] Read/Write command invalidated, %addr% = \%0d is out of range (%WORDS% words)", $time, %addr%);
  end
end

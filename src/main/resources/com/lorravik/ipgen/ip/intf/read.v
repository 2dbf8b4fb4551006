// Read port %read%: the address must be in range while the read is enabled.
always @(posedge %clk%) begin
  if (!%rst% && %ready% && (%read% === 1'b1) && (%addr% >= %WORDS%))
    $display("[ERROR:memoir:\%m:\%0t] Read command invalidated, %addr% = \%0d is out of range (%WORDS% words)", $time, %addr%);
end

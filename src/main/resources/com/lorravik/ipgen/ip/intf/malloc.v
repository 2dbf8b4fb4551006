// Malloc port: the address must be in range while writing.
always @(posedge %clk%) begin
  if (!%rst% && %ready% && (%write% === 1'b1) && (%addr% >= %WORDS%))
    $display("[ERROR:memoir:\%m:\%0t] Malloc command invalidated, %addr% = \%0d is out of range (%WORDS% words)", $time, %addr%);
end

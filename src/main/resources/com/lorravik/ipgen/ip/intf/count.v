// Count port: the counter address must be in range while counting.
always @(posedge %clk%) begin
  if (!%rst% && %ready% && (%cnt% === 1'b1) && (%ct_adr% >= %WORDS%))
    $display("[ERROR:memoir:\%m:\%0t] Count command invalidated, %ct_adr% = \%0d is out of range (%WORDS% words)", $time, %ct_adr%);
end

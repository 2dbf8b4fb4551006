// Push port: the list address must be in range while pushing.
always @(posedge %clk%) begin
  if (!%rst% && %ready% && (%push% === 1'b1) && (%pu_adr% >= %WORDS%))
    $display("[ERROR:memoir:\%m:\%0t] Push command invalidated, %pu_adr% = \%0d is out of range (%WORDS% words)", $time, %pu_adr%);
end

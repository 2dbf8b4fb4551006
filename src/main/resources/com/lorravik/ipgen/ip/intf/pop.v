// Pop port: the list address must be in range while popping.
always @(posedge %clk%) begin
  if (!%rst% && %ready% && (%pop% === 1'b1) && (%po_adr% >= %WORDS%))
    $display("[ERROR:memoir:\%m:\%0t] Pop command invalidated, %po_adr% = \%0d is out of range (%WORDS% words)", $time, %po_adr%);
end

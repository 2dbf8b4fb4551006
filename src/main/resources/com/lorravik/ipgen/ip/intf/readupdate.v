// Read/update port: the address must be in range while a read or update is enabled.
always @(posedge %clk%) begin
  if (!%rst% && %ready% && ((%ru_read% === 1'b1) || (%ru_write% === 1'b1)) && (%ru_addr% >= %WORDS%))
    $display("[ERROR:memoir:\%m:\%0t] Read/Update command invalidated, %ru_addr% = \%0d is out of range (%WORDS% words)", $time, %ru_addr%);
end

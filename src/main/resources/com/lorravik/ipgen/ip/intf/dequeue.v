// Dequeue port: the address must be in range while dequeuing.
always @(posedge %clk%) begin
  if (!%rst% && %ready% && (%dq_vld% === 1'b1) && (%dq_adr% >= %WORDS%))
    $display("[ERROR:memoir:\%m:\%0t] Dequeue command invalidated, %dq_adr% = \%0d is out of range (%WORDS% words)", $time, %dq_adr%);
end

// Malloc memories: ready must be known once reset is released.
always @(posedge %clk%) begin
  if (!%rst% && (%ready% === 1'bx))
    $display("[ERROR:memoir:\%m:\%0t] %ready% is unknown after reset", $time);
end

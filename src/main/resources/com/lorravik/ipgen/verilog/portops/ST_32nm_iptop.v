// ST 32nm power-up sequence %Idx%: initn_delayed rises 15 cycles after %rst% is released.
reg [3:0] iptop_init_cnt_%Idx%;
always @(posedge %clk%) begin
  if (%rst%) iptop_init_cnt_%Idx% <= 4'd0;
  else if (iptop_init_cnt_%Idx% != 4'hf) iptop_init_cnt_%Idx% <= iptop_init_cnt_%Idx% + 4'd1;
end
assign initn_delayed = (iptop_init_cnt_%Idx% == 4'hf);

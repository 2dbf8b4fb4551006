// ARM_TSMC40G_rf_sp_hsd cell %name%: %WORDS% x %DW% single-port (1RW) memory, read data %LATENCY% cycle(s) after the read.
// Behavioural model; MEMCORE holds the words (the back-door tasks address %cell%.MEMCORE).
if (1) begin : %cell%
  reg [%DW%-1:0] MEMCORE [0:%WORDS%-1];
  reg [%DW%-1:0] rd0_q [1:%LATENCY%];
  integer i;
  always @(posedge %clk%) begin
    if (%write_0%) MEMCORE[%addr_0%] <= %if(BitWritable)%(MEMCORE[%addr_0%] & ~%bw_0%) | (%din_0% & %bw_0%)%else%%din_0%%endif%;
    if (%read_0%) rd0_q[1] <= MEMCORE[%addr_0%];
    for (i = 2; i <= %LATENCY%; i = i + 1) begin
      rd0_q[i] <= rd0_q[i-1];
    end
  end
  assign %dout_0% = rd0_q[%LATENCY%];
end
%if(fastInit)%
task %prefix%ReadTask;
  input [%AW%-1:0] addr;
  output [%DW%-1:0] data;
  data = %cell%.MEMCORE[addr];
endtask
task %prefix%WriteTask;
  input [%AW%-1:0] addr;
  input [%DW%-1:0] data;
  input [%DW%-1:0] bw;
  %cell%.MEMCORE[addr] = (%cell%.MEMCORE[addr] & ~bw) | (data & bw);
endtask
%endif%

// AVAGO_28nm_rf4p22h cell %name%: %WORDS% x %DW% four-port (2R2W: ports 0-1 read, ports 2-3 write) memory, read data %LATENCY% cycle(s) after the read.
// Behavioural model; MEMCORE holds the words (the back-door tasks address %cell%.MEMCORE).
if (1) begin : %cell%
  reg [%DW%-1:0] MEMCORE [0:%WORDS%-1];
  reg [%DW%-1:0] rd0_q [1:%LATENCY%];
  reg [%DW%-1:0] rd1_q [1:%LATENCY%];
  integer i;
  always @(posedge %clk%) begin
    if (%write_2%) MEMCORE[%addr_2%] <= %if(BitWritable)%(MEMCORE[%addr_2%] & ~%bw_2%) | (%din_2% & %bw_2%)%else%%din_2%%endif%;
    if (%write_3%) MEMCORE[%addr_3%] <= %if(BitWritable)%(MEMCORE[%addr_3%] & ~%bw_3%) | (%din_3% & %bw_3%)%else%%din_3%%endif%;
    if (%read_0%) rd0_q[1] <= MEMCORE[%addr_0%];
    if (%read_1%) rd1_q[1] <= MEMCORE[%addr_1%];
    for (i = 2; i <= %LATENCY%; i = i + 1) begin
      rd0_q[i] <= rd0_q[i-1];
      rd1_q[i] <= rd1_q[i-1];
    end
  end
  assign %dout_0% = rd0_q[%LATENCY%];
  assign %dout_1% = rd1_q[%LATENCY%];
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

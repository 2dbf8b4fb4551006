// SYNOPSYS_TSMC40G_rf2ps cell %name%: %WORDS% x %DW% two-port (1R1W: port 0 reads, port 1 writes) memory, read data %LATENCY% cycle(s) after the read.
// Behavioural model; MEMCORE holds the words (the back-door tasks address %cell%.MEMCORE).
if (1) begin : %cell%
  reg [%DW%-1:0] MEMCORE [0:%WORDS%-1];
  reg [%DW%-1:0] rd0_q [1:%LATENCY%];
  integer i;
  always @(posedge %clk%) begin
    if (%write_1%) MEMCORE[%addr_1%] <= %if(BitWritable)%(MEMCORE[%addr_1%] & ~%bw_1%) | (%din_1% & %bw_1%)%else%%din_1%%endif%;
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

%if(fastInit)%
// Fast-init access to the flop array %cell% (%AW%-bit address, %DW%-bit data).
task ReadTask;
  input [%AW%-1:0] addr;
  output [%DW%-1:0] data;
  data = %cell%.MEMCORE[addr];
endtask
task WriteTask;
  input [%AW%-1:0] addr;
  input [%DW%-1:0] data;
  input [%DW%-1:0] bw;
  %cell%.MEMCORE[addr] = (%cell%.MEMCORE[addr] & ~bw) | (data & bw);
endtask
%endif%

// Splits a logical address of %NUMADDR% words into a virtual bank (%NUMVBNK% banks) and a row (%NUMVROW% rows each).
task np2Task_%NUMADDR%_%NUMVBNK%_%NUMVROW%;
  input [%BITADDR%-1:0] addr;
  output [%BITVBNK%-1:0] baddr;
  output [%BITVROW%-1:0] raddr;
  begin
    baddr = addr / %NUMVROW%;
    raddr = addr - baddr * %NUMVROW%;
  end
endtask

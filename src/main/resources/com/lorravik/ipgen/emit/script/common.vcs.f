+define+MEMOIR_SIM
-timescale=1ns/1ps
+v2k

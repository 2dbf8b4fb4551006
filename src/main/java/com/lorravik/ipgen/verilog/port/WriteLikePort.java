/*
 * Contract for write ports exposing their write-enable and data-input wires.
 */
package com.lorravik.ipgen.verilog.port;

import com.lorravik.ipgen.verilog.base.Wire;

public interface WriteLikePort extends Addressible {

    Wire getWenPort();
    Wire getDinPort();
}

/*
 * Builds a cell for a macro, then wraps it in bit-side and word-side packing layers.
 */
package com.lorravik.ipgen.translation.estimator;

import com.lorravik.common.util.Utils;
import com.lorravik.ipgen.ip.data.BankLike;
import com.lorravik.ipgen.ip.data.BitSidePacked;
import com.lorravik.ipgen.ip.data.Cell;
import com.lorravik.ipgen.ip.data.WordSidePacked;
import com.lorravik.ipgen.run.IpgenRuntimeException;

import lombok.EqualsAndHashCode;

@EqualsAndHashCode
class SpCell
{
    public int wspf, bspf;
    public int mspf = 0;
    public String cell;
    public int latency;
    public int flopmem, flopcmd;

    public BankLike CreateBankLike(int banks, int words, int bits, long frequency, String portCapability) {

        // Rounding to a power of two happens only when both wspf and cellWords fail the test, e.g.
        // wspf 3 with cellWords 334, not wspf 4.
        int cellWords = Utils.ceil(words, wspf);
        if (!Utils.isPowerOf2(wspf) && !Utils.isPowerOf2(cellWords)) {
            cellWords = Utils.nextPowerOf2(cellWords);
        }

        BankLike ret = new Cell(cell, portCapability, cellWords, banks, Utils.ceil(bits, bspf), latency, frequency, flopmem, flopcmd);
        // Wrapping order matters: the Cell is innermost, BitSidePacked wraps it, and
        // WordSidePacked wraps whatever came before.
        if (bspf > 1) {
            ret = new BitSidePacked(ret, bspf, portCapability, cellWords, banks, Utils.ceil(bits, bspf) * bspf, bits, latency, frequency);
        }

        if (wspf > 1) {
            ret = new WordSidePacked(ret, wspf, portCapability, Utils.ceil(words, wspf) * wspf, banks, bits, latency, frequency);
        }

        // Any mspf above 1 fails the whole call.
        if (mspf > 1) {
            throw new IpgenRuntimeException("Bank superpacking not supported yet.");
        }

        return ret;
    }
}

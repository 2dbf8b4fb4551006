/*
 * Turns tallies of macros into a compressed row-by-column layout of bank ids. getBank2DArray
 * expands every tally into a queue with one entry per copy and cuts that queue into rows of
 * numCols entries. It run-length encodes each row by registry id into BankCount runs, and merges
 * consecutive identical rows into one BankArrayCount with a repeat count. getTotalWords sums words
 * times count over all tallies.
 */
package com.lorravik.ipgen.translation.estimator;

import com.lorravik.ipgen.ip.data.BankArrayCount;
import com.lorravik.ipgen.ip.data.BankCount;
import com.lorravik.ipgen.run.IpgenRuntimeException;
import com.lorravik.ipgen.translation.estimator.EstimatorJsonTranslator.MacroRegistry;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

class Macro2DArray
{
    public MacroCount[]   macroTallies;
    public int            numRows;
    public int            numCols;
    public int            numBanks;


    /**
     * Counts copies, so a tally of 4 macros of 512 words adds 2048.
     */
    public int getTotalWords() {
        int ret = 0;
        for (MacroCount mc : macroTallies) {
            ret += mc.macro.words * mc.count;
        }
        return ret;
    }

    /**
     * Example with numCols 2: tallies A×3 and B×1 flatten to A A A B, giving rows [A×2] and [A×1,
     * B×1], so cnt is 2 and must equal numRows or the call throws; a final row may hold fewer than
     * numCols entries.
     */
    public BankArrayCount[] getBank2DArray(MacroRegistry macroReg) {
        List<BankArrayCount> bac = new LinkedList<BankArrayCount>();
        Queue<MacroBase> allMacros = getFlattened();
        int cnt = 0;

        while (!allMacros.isEmpty()) {
            InsertBankArray(bac, extractArray(allMacros, numCols, macroReg));
            cnt++;
        }

        if (cnt != numRows) {
            throw new IpgenRuntimeException("Could not construct 2D bank array. Row Count Mismatch. " + cnt + " " + numRows);
        }

        return bac.toArray(new BankArrayCount[0]);
    }

    private void InsertBankArray(List<BankArrayCount> bacList, BankCount[] arr) {
        if (bacList.isEmpty()) {
            bacList.add(new BankArrayCount(arr, 1));
        }
        else {
            BankArrayCount last = bacList.get(bacList.size() - 1);
            // Only the most recent row is compared, so equal rows separated by a different row
            // stay separate entries.
            if (Arrays.equals(arr, last.getBanks())) {
                last.incCount();
            }
            else {
                bacList.add(new BankArrayCount(arr, 1));
            }
        }
    }

    private BankCount[] extractArray(Queue<MacroBase> allMacros, int length, MacroRegistry macroReg) {
        List<BankCount> ret = new LinkedList<BankCount>();

        for (int len = 0; !allMacros.isEmpty() && len < length; len++) {
            InsertBank(ret, macroReg.getMacroId(allMacros.poll()));
        }
        return ret.toArray(new BankCount[0]);
    }

    private void InsertBank(List<BankCount> bcList, String bankId) {
        if (bcList.isEmpty()) {
            bcList.add(new BankCount(bankId, (Integer) 1));
        }
        else {
            BankCount last = bcList.get(bcList.size() - 1);
            if (last.getBankId().equals(bankId)) {
                last.incCount();
            }
            else {
                bcList.add(new BankCount(bankId, (Integer) 1));
            }
        }
    }


    private Queue<MacroBase> getFlattened() {
        Queue<MacroBase> ret = new LinkedList<MacroBase>();
        for (MacroCount mc : macroTallies) {
            for (int i = 0; i < mc.count; i++) {
                ret.add(mc.macro);
            }
        }
        return ret;
    }

}

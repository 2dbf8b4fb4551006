/*
 * Static predicates and field extractors for writing filters over a MemoirMacro. banks and cells
 * flatten a macro into fresh lists of banks or cells. The extractor methods map such a list to a
 * list holding one field value per element. The list comparators then test every element of that
 * list against a single value, while the scalar overloads compare one Frequency, bank count, int
 * or double. A typical chain is le(bankcc(banks(macro)), 4), which holds when each bank has at
 * most four cells.
 */
package com.lorravik.estimator.postfilter;

import com.lorravik.estimator.algo.common.NumBanks;
import com.lorravik.estimator.common.Cell;
import com.lorravik.estimator.common.CompoundLibraryMacro;
import com.lorravik.estimator.common.Frequency;
import com.lorravik.estimator.common.MemoirMacro;
import com.lorravik.estimator.common.Roles;
import com.lorravik.estimator.common.SuperPackedCell;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper methods containing operators and selectors to be exposed to PDK for
 * generating filters on Cells.
 */
public class Operators {

    // Frequency Comparison

    /**
     * @param f  Frequency value
     * @param value Frequency value in MHz
     * @return true if f > given frequency in MHz
     */
    public static boolean gt(Frequency f, int value) {
        // The int threshold is wrapped as a Frequency in MHz so the test goes through
        // Frequency.compareTo instead of comparing raw numbers; e.g. gt(f, 500) is true for a 600
        // MHz f and false for exactly 500 MHz.
        return (f.compareTo(new Frequency(value, Frequency.FrequencyUnit.MHz)) > 0);
    }

    /**
     * Strict counterpart of gt: an f equal to value MHz gives false here and in gt, but true in le
     * and ge.
     */
    public static boolean lt(Frequency f, int value) {

        return (f.compareTo(new Frequency(value, Frequency.FrequencyUnit.MHz)) < 0);
    }

    public static boolean le(Frequency f, int value) {

        return (f.compareTo(new Frequency(value, Frequency.FrequencyUnit.MHz)) <= 0);
    }

    public static boolean ge(Frequency f, int value) {

        return (f.compareTo(new Frequency(value, Frequency.FrequencyUnit.MHz)) >= 0);
    }

    // Bank Count

    /**
     *
     * @param numBanks Number of banks implementation
     * @param value Number of banks
     * @return true if number of banks < given number of banks
     */
    public static boolean lt(NumBanks numBanks, int value) {
        // Only the total from totalBanks() is compared; e.g. a total of 4 against value 4 gives
        // false here and in gt, but true in le, ge and equalTo.
        return (numBanks.totalBanks() < value);
    }

    public static boolean gt(NumBanks numBanks, int value) {
        return (numBanks.totalBanks() > value);
    }

    /**
     *
     * @param numBanks Number of banks implementation
     * @param value Number of banks
     * @return true if number of banks <= given number of banks
     */
    public static boolean le(NumBanks numBanks, int value) {
        return (numBanks.totalBanks() <= value);
    }

    public static boolean ge(NumBanks numBanks, int value) {
        return (numBanks.totalBanks() >= value);
    }

    public static boolean equalTo(NumBanks numBanks, int value) {
        return (numBanks.totalBanks() == value);
    }

    public static boolean ne(NumBanks numBanks, int value) {
        return (numBanks.totalBanks() != value);
    }

    /**
     *
     * @param macro  Top level MemoirMacro object
     * @return List of banks constituting this MemoirMacro object
     */
    public static List<CompoundLibraryMacro> banks(MemoirMacro macro) {
        // The flattened banks are copied into a new ArrayList, so the caller can add or remove
        // entries without altering the collection flatten returned.
        return new ArrayList<CompoundLibraryMacro>(MacroFlattener.flatten(macro));
    }

    public static List<CompoundLibraryMacro> banks(MemoirMacro macro, String... roleStrings) {
        // The role names are wrapped in a Roles object and handed to MacroFlattener.flatten along
        // with the macro; cells, by contrast, takes a Roles object directly.
        Roles roles = new Roles(roleStrings);
        return new ArrayList<CompoundLibraryMacro>(MacroFlattener.flatten(macro, roles));
    }

    // Bank fields
    public static List<Integer> subpf(final List<CompoundLibraryMacro> banks) {

        // Produces one subpf value per bank, in the same order as the input list.
        List<Integer> ret = new ArrayList<Integer>();
        for (CompoundLibraryMacro cm : banks) {
            ret.add(cm.getSubpf());
        }
        return ret;
    }

    // List Methods

    public static <C extends Comparable<C>> boolean equalTo(final List<C> list, C item) {
        // Every element must compare equal to item, and the scan stops at the first mismatch. An
        // empty list returns true because the loop never runs, and all the list comparators below
        // share this behaviour.
        for (C element : list) {
            if (element.compareTo(item) != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * This is true only if no element equals item, not merely if some element differs; e.g. [2, 3]
     * against 3 gives false.
     */
    public static <C extends Comparable<C>> boolean ne(final List<C> list, C item) {
        for (C element : list) {
            if (element.compareTo(item) == 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Every element must be strictly above item; e.g. [5, 7] against 5 gives false because 5 is
     * not above 5, while ge would accept it.
     */
    public static <C extends Comparable<C>> boolean gt(final List<C> list, C item) {
        for (C element : list) {
            if (element.compareTo(item) <= 0) {
                return false;
            }
        }
        return true;
    }

    public static <C extends Comparable<C>> boolean lt(final List<C> list, C item) {
        for (C element : list) {
            if (element.compareTo(item) >= 0) {
                return false;
            }
        }
        return true;
    }

    public static <C extends Comparable<C>> boolean ge(final List<C> list, C item) {
        for (C element : list) {
            if (element.compareTo(item) < 0) {
                return false;
            }
        }
        return true;
    }

    public static <C extends Comparable<C>> boolean le(final List<C> list, C item) {
        for (C element : list) {
            if (element.compareTo(item) > 0) {
                return false;
            }
        }
        return true;
    }

    // Integer methods

    public static boolean equalTo(int item1, int item2) {
        return item1 == item2;
    }

    public static boolean ne(int item1, int item2) {
        return item1 != item2;
    }

    public static boolean gt(int item1, int item2) {
        return item1 > item2;
    }

    public static boolean ge(int item1, int item2) {
        return item1 >= item2;
    }

    public static boolean lt(int item1, int item2) {
        return item1 < item2;
    }

    public static boolean le(int item1, int item2) {
        return item1 <= item2;
    }

    // Double methods

    public static boolean equalTo(double item1, double item2) {
        // The primitive == is used, so a NaN argument never compares equal, not even to NaN, and
        // ne returns true for it.
        return item1 == item2;
    }

    public static boolean ne(double item1, double item2) {
        return item1 != item2;
    }

    public static boolean gt(double item1, double item2) {
        // Any comparison involving NaN is false here and in ge, lt and le.
        return item1 > item2;
    }

    public static boolean ge(double item1, double item2) {
        return item1 >= item2;
    }

    public static boolean lt(double item1, double item2) {
        return item1 < item2;
    }

    public static boolean le(double item1, double item2) {
        return item1 <= item2;
    }

    // Cell methods

    public static List<Cell> cells(MemoirMacro macro) {
        // The flattened cells are copied into a new list the caller may modify, as in banks.
        return new ArrayList<Cell>(MacroFlattener.flattenCells(macro));
    }

    public static List<Cell> cells(MemoirMacro macro, Roles roles) {
        return new ArrayList<Cell>(MacroFlattener.flattenCells(macro, roles));
    }

    public static List<String> type(final List<Cell> cells) {

        List<String> ret = new ArrayList<String>();
        for (Cell cell : cells) {
            // Each entry is the library name taken from the cell's library properties, not the
            // cell's own name; name() below returns that instead.
            ret.add(cell.getLibraryProperties().getLibraryName());
        }
        return ret;
    }

    public static List<Integer> bankcc(final List<CompoundLibraryMacro> banks) {

        List<Integer> ret = new ArrayList<Integer>();
        for (CompoundLibraryMacro bank : banks) {
            ret.add(bank.getCellCount());
        }
        return ret;
    }

    public static List<Integer> bankwspf(final List<CompoundLibraryMacro> banks) {

        List<Integer> ret = new ArrayList<Integer>();
        for (CompoundLibraryMacro bank : banks) {
            // Banks whose sp cell is not a SuperPackedCell, including a null one, add nothing. The
            // result can therefore be shorter than banks, and its positions need not match the
            // banks'.
            if (bank.getSpCell() instanceof SuperPackedCell) {
                SuperPackedCell spc = (SuperPackedCell) bank.getSpCell();
                ret.add(spc.getWspf());
            }
        }
        return ret;
    }

    public static List<Integer> bankbspf(final List<CompoundLibraryMacro> banks) {

        List<Integer> ret = new ArrayList<Integer>();
        for (CompoundLibraryMacro bank : banks) {
            if (bank.getSpCell() instanceof SuperPackedCell) {
                // The same filtering as bankwspf applies, so only SuperPackedCell banks contribute
                // a bspf value.
                SuperPackedCell spc = (SuperPackedCell) bank.getSpCell();
                ret.add(spc.getBspf());
            }
        }
        return ret;
    }

    public static List<Integer> banklatency(final List<CompoundLibraryMacro> banks) {

        List<Integer> ret = new ArrayList<Integer>();

        for (CompoundLibraryMacro bank : banks) {
            ret.add(bank.getLatency().getValue());
        }

        return ret;
    }

    public static List<Integer> bankwords(final List<CompoundLibraryMacro> banks) {

        List<Integer> ret = new ArrayList<Integer>();

        for (CompoundLibraryMacro bank : banks) {
            ret.add(bank.getWords().getValue());
        }

        return ret;
    }

    public static List<Integer> bankbits(final List<CompoundLibraryMacro> banks) {

        List<Integer> ret = new ArrayList<Integer>();

        for (CompoundLibraryMacro bank : banks) {
            ret.add(bank.getBits().getValue());
        }

        return ret;
    }

    public static List<Integer> bankpf(final List<CompoundLibraryMacro> banks) {

        List<Integer> ret = new ArrayList<Integer>();

        for (CompoundLibraryMacro bank : banks) {
            // Each entry stores the enum ordinal, i.e. the constant's position in its declaration,
            // so reordering that enum changes the numbers that filters compare against.
            ret.add(bank.getPf().ordinal());
        }

        return ret;
    }

    public static List<String> bankpc(final List<CompoundLibraryMacro> banks) {

        List<String> ret = new ArrayList<String>();

        for (CompoundLibraryMacro bank : banks) {
            // Port capability is reported as its toString text, so filters compare it with the
            // String overloads of the list comparators.
            ret.add(bank.getPortCapability().toString());
        }

        return ret;
    }

    public static List<String> name(final List<Cell> cells) {

        List<String> ret = new ArrayList<String>();
        for (Cell cell : cells) {
            ret.add(cell.getName());
        }
        return ret;
    }

    // cell words
    public static List<Integer> cellwords(final List<Cell> cells) {

        List<Integer> ret = new ArrayList<Integer>();
        for (Cell cell : cells) {
            ret.add(cell.getWords().getValue());
        }
        return ret;
    }

    // cell bits
    public static List<Integer> cellbits(final List<Cell> cells) {

        List<Integer> ret = new ArrayList<Integer>();
        for (Cell cell : cells) {
            ret.add(cell.getBits().getValue());
        }
        return ret;
    }

    public static List<Integer> colmux(final List<Cell> cells) {

        List<Integer> ret = new ArrayList<Integer>();
        for (Cell cell : cells) {
            ret.add(cell.getColumnMuxDecode());
        }
        return ret;
    }

    public static List<Integer> maxf(final List<Cell> cells) {

        List<Integer> ret = new ArrayList<Integer>();
        for (Cell cell : cells) {
            // The (int) cast drops any fractional MHz; e.g. 799.9 becomes 799, which then counts
            // as below 800 in lt.
            ret.add((int) cell.getMaxFrequency().valueInMHz());
        }
        return ret;
    }

    public static List<Integer> minf(final List<Cell> cells) {

        List<Integer> ret = new ArrayList<Integer>();
        for (Cell cell : cells) {
            // Truncated to whole MHz in the same way as maxf.
            ret.add((int) cell.getMinFrequency().valueInMHz());
        }
        return ret;
    }

    public static List<String> cellpc(final List<Cell> cells) {

        List<String> ret = new ArrayList<String>();
        for (Cell cell : cells) {
            ret.add(cell.getPortCapability().toString());
        }
        return ret;
    }

    // power gate
    public static List<Boolean> pg(final List<Cell> cells) {

        List<Boolean> ret = new ArrayList<Boolean>();
        for (Cell cell : cells) {
            // The flags are stored as Boolean, which the list comparators accept because Boolean
            // is Comparable, with false ordered before true.
            ret.add(cell.getPowerGated());
        }
        return ret;
    }

    // ECC
    public static List<Boolean> eccpresent(final List<Cell> cells) {

        List<Boolean> ret = new ArrayList<Boolean>();
        for (Cell cell : cells) {
            ret.add(cell.getEccBitsPresent());
        }
        return ret;
    }

    public static List<Boolean> bistpresent(final List<Cell> cells) {

        List<Boolean> ret = new ArrayList<Boolean>();
        for (Cell cell : cells) {
            ret.add(cell.getBistPresent());
        }
        return ret;
    }

    public static List<Boolean> pdpresent(final List<Cell> cells) {

        List<Boolean> ret = new ArrayList<Boolean>();
        for (Cell cell : cells) {
            ret.add(cell.getPhysicalDesignPresent());
        }
        return ret;
    }

    public static List<Integer> celllatency(final List<Cell> cells) {

        List<Integer> ret = new ArrayList<Integer>();
        for (Cell cell : cells) {
            ret.add(cell.getLatency().getValue());
        }
        return ret;
    }

    public static List<Integer> writegran(final List<Cell> cells) {

        List<Integer> ret = new ArrayList<Integer>();
        for (Cell cell : cells) {
            ret.add(cell.getWriteGranularity().getValue());
        }
        return ret;
    }

    public static List<Integer> readgran(final List<Cell> cells) {

        List<Integer> ret = new ArrayList<Integer>();
        for (Cell cell : cells) {
            ret.add(cell.getReadGranularity().getValue());
        }
        return ret;
    }

    // subCell stuff
    public static List<Integer> subcellcount(final List<Cell> cells) {

        List<Integer> ret = new ArrayList<Integer>();
        for (Cell cell : cells) {
            ret.add(cell.getSubCellCount().getValue());
        }
        return ret;

    }

    public static List<Integer> subcellwords(final List<Cell> cells) {

        List<Integer> ret = new ArrayList<Integer>();
        for (Cell cell : cells) {
            ret.add(cell.getSubCellWords().getValue());
        }
        return ret;
    }

    public static List<Integer> numcrefresh(final List<Cell> cells) {

        List<Integer> ret = new ArrayList<Integer>();
        for (Cell cell : cells) {
            ret.add(cell.getNumConcurrentRefresh());
        }
        return ret;
    }

    public static List<Integer> tco(final List<Cell> cells) {

        List<Integer> ret = new ArrayList<Integer>();
        for (Cell cell : cells) {
            // The value is truncated to whole nanoseconds, so a clock-to-output time of 0.8 ns is
            // stored as 0 and 2.7 ns as 2.
            ret.add((int) cell.getTco().valueInNs());
        }
        return ret;
    }

    public static List<Integer> tsetup(final List<Cell> cells) {

        List<Integer> ret = new ArrayList<Integer>();
        for (Cell cell : cells) {
            // Setup time is truncated to whole nanoseconds in the same way as tco.
            ret.add((int) cell.getTsetup().valueInNs());
        }
        return ret;
    }

}

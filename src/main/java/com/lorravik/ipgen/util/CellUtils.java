/*
 * Maps a requested data width to a list of per-group column widths taken from a fixed table, and
 * derives physical bank counts, address widths and capability flags from a Cell. getDWSNMap picks
 * the smallest table entry whose total is at least the width, and CropDwsnMap trims that entry's
 * trailing groups to fit exactly. The bank helpers chain together: getPhysicalBanks feeds the bank
 * address width and the words per bank, and the words per bank feed the physical address width.
 */
package com.lorravik.ipgen.util;

import com.lorravik.common.util.Utils;
import com.lorravik.estimator.common.Cell;
import com.lorravik.estimator.common.PortCapability;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

public class CellUtils {

    /**
     * Keyed by total width, with each value listing group widths that sum to the key;
     * LinkedHashMap keeps insertion order, which getDWSNMap relies on to find the smallest fitting
     * key.
     */
    private static LinkedHashMap<Integer, List<Integer>> dwsnMap = new LinkedHashMap<>();

    static {
        // Entries must stay in ascending key order and each group list must sum to its key, or
        // lookups pick a larger entry than needed or cropping throws.
        addDWSNMap(80, 40, 40);
        addDWSNMap(96, 48, 48);
        addDWSNMap(112, 56, 56);
        addDWSNMap(128, 64, 64);
        addDWSNMap(144, 72, 72);

        addDWSNMap(160, 40, 40, 40, 40);
        addDWSNMap(176, 48, 48, 40, 40);
        addDWSNMap(192, 48, 48, 48, 48);
        addDWSNMap(208, 56, 56, 48, 48);
        addDWSNMap(224, 56, 56, 56, 56);
        addDWSNMap(240, 64, 64, 56, 56);
        addDWSNMap(256, 64, 64, 64, 64);
        addDWSNMap(272, 72, 72, 64, 64);
        addDWSNMap(288, 72, 72, 72, 72);

        addDWSNMap(304, 56, 56, 48, 48, 48, 48);
        addDWSNMap(320, 56, 56, 48, 48, 56, 56);
        addDWSNMap(336, 56, 56, 56, 56, 56, 56);
        addDWSNMap(352, 64, 64, 56, 56, 56, 56);
        addDWSNMap(368, 64, 64, 56, 56, 64, 64);
        addDWSNMap(384, 64, 64, 64, 64, 64, 64);
        addDWSNMap(400, 72, 72, 64, 64, 64, 64);
        addDWSNMap(416, 72, 72, 64, 64, 72, 72);
        addDWSNMap(432, 72, 72, 72, 72, 72, 72);

        addDWSNMap(448, 56, 56, 56, 56, 56, 56, 56, 56);
        addDWSNMap(464, 64, 64, 56, 56, 56, 56, 56, 56);
        addDWSNMap(480, 64, 64, 56, 56, 64, 64, 56, 56);
        addDWSNMap(496, 64, 64, 64, 64, 64, 64, 56, 56);
        addDWSNMap(512, 64, 64, 64, 64, 64, 64, 64, 64);
        addDWSNMap(528, 72, 72, 64, 64, 64, 64, 64, 64);
        addDWSNMap(544, 72, 72, 64, 64, 72, 72, 64, 64);
        addDWSNMap(560, 72, 72, 72, 72, 72, 72, 64, 64);
        addDWSNMap(576, 72, 72, 72, 72, 72, 72, 72, 72);
    }

    /**
     * Scans keys in insertion order and takes the first one at least as large as width; e.g. 430
     * picks 432, while 590 exceeds every key and throws.
     */
    public static List<Integer> getDWSNMap(int width) {
        int phyWidth = -1;
        for (Integer w : dwsnMap.keySet()) {
            if (w >= width) {
                phyWidth = w;
                break;
            }
        }
        if (phyWidth < 0) {
            throw new RuntimeException("Width not supported for DWSN map -- " + width);
        }
        return CropDwsnMap(width, dwsnMap.get(phyWidth));
    }

    /**
     * Crops the dwsn map to the requested width, cutting the extra parts
     * from the trailing dwsn groups.
     *
     * @param width
     * @param map
     * @return
     */
    public static List<Integer> CropDwsnMap(int width, List<Integer> map) {
        List<Integer> ret = new LinkedList<>();
        int sum = 0;
        for (Integer colWidth : map) {
            // Trims the group that crosses the width; every later group shrinks to 0 because sum
            // already equals width. For width 430 on the 432 entry, five 72s reach 360 and the
            // sixth becomes 70, giving 72,72,72,72,72,70; width 23 on the 80 entry gives 23,0.
            if (sum + colWidth > width) {
                int subtract = sum + colWidth - width;
                colWidth = colWidth - subtract;
            }
            sum += colWidth;
            ret.add(colWidth);
        }
        // Any group that crosses the width is trimmed, so this fires only when the whole list
        // totals less than width.
        if (sum != width)
            throw new RuntimeException("Problem in DWSN calculation.");
        return ret;
    }

    public static int getDWSNWidth(Cell cell) {
        String libName = cell.getLibraryProperties().getLibraryName();
        if (cell.getLibraryProperties().getVendorName().equalsIgnoreCase("ibm")) {
            if (libName.equalsIgnoreCase("dramar") || libName.equalsIgnoreCase("dramfr") ||
                    libName.equalsIgnoreCase("dramtr") || libName.equalsIgnoreCase("dramqr")) {
                // Only the four listed library names under that vendor, compared
                // case-insensitively, get a nonzero result: twice Utils.ceil of the bit count and
                // 144.
                return Utils.ceil(cell.getBits().intValue(), 144) * 2;
            }
        }
        return 0;
    }

    /**
     * The first argument is the key and the rest are its groups, so between 1 and 8 groups are
     * accepted.
     */
    private static void addDWSNMap(int... sizes) {
        if (sizes.length < 2) {
            throw new RuntimeException("Not enuf element in dwsn map.");
        }
        if (sizes.length > 9) {
            throw new RuntimeException("Too many elements in dwsn map.");
        }
        List<Integer> val = new LinkedList<>();
        for (int i = 1; i < sizes.length; i++) {
            val.add(sizes[i]);
        }
        dwsnMap.put(sizes[0], val);
    }

    /**
     * Sample calls; the last one throws because 590 exceeds the largest key.
     */
    public static void main(String[] args) {
        System.out.println(getDWSNMap(23));
        System.out.println(getDWSNMap(80));
        System.out.println(getDWSNMap(430));
        System.out.println(getDWSNMap(526));
        System.out.println(getDWSNMap(70));
        System.out.println(getDWSNMap(590));
    }

    public static int getPhysicalBanks(Cell cell) {
        // A pseudo-port cell splits its sub-cells into banks, halved with integer division for a
        // 1RW2P cell with two concurrent refreshes, e.g. 4 sub-cells give 2 banks; any non-pseudo
        // cell counts as one bank.
        int div = isDCR_1RW2P(cell) ? 2 : 1;
        return cell.getPortCapability().pseudo() ? (cell.getSubCellCount().intValue() / div) : 1;
    }

    public static Number getPhysicalBankAW(Cell cell) {
        // A single bank needs no bank address bits, so 0 is returned instead of calling
        // Utils.lg_nz.
        return (getPhysicalBanks(cell) > 1) ? Utils.lg_nz(getPhysicalBanks(cell)) : 0;
    }

    public static Number getPhysicalAW(Cell cell) {
        return Utils.lg_nz(getPhysicalWordsPerBank(cell));
    }

    public static int getPhysicalWordsPerBank(Cell cell) {
        return Utils.ceil(cell.getWords().intValue(), getPhysicalBanks(cell));
    }

    public static boolean hasBitWritable(Cell cell) {
        // Cells whose name has this prefix count as bit-writable at write granularity 1 even with
        // a single bit; all other cells also need more than one bit.
        if (cell.getName().startsWith("Smurf")) {
            return cell.getWriteGranularity().intValue() == 1;
        } else {
            return (cell.getWriteGranularity().intValue() == 1) && cell.getBits().intValue() != 1;
        }
    }

    public static boolean hasBankRefresh(Cell cell) {
        return cell.getNumConcurrentRefresh().intValue() > 0;
    }

    /**
     * assuming to be true for 2P 1RW dcrs
     * in many cases, this is true.
     */
    public static boolean isDCR_1RW2P(Cell cell) {
        // Both the port capability and a concurrent refresh count of exactly two must match.
        return cell.getPortCapability().equals(PortCapability.PC_1RW2p) &&
                cell.getNumConcurrentRefresh().intValue() == 2;
    }

}

/*
 * Renders a TextTable as a bordered plain-text grid, one character per slot. displayString draws a
 * top rule and the header row, then calls displayStringWithoutHeaderRow for a second rule and the
 * body rows. For each row, rowHeight wraps every cell into a WrapText sized to its column width
 * minus both margins and caches it in transformedMap. rowRepresentation then paints a char block
 * and copies those cached cells in, so rowHeight must run first for that row. Widths start at ten
 * per column and can be replaced by setColWidths or autoSizeColumns.
 */
package com.lorravik.common.emit.formatter;

import com.lorravik.common.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ASCIIFormatter extends BaseFormatter {
    private static int DEFWIDTH = 10;

    private char cornerborder;
    private char rowborder;
    private char colborder;
    private boolean rowseparator;
    /**
     * One width per table column, counted between borders and including both margins.
     */
    private List<Integer> colWidths;
    private static final int Left_Margin = 1;
    private static final int Right_Margin = 1;
    private Map<Utils.Pair<String,Integer>,WrapText> transformedMap;


    public ASCIIFormatter(TextTable table) {
        super(table);
        cornerborder = '+';
        rowborder = '-';
        colborder = '|';
        rowseparator = true;
        transformedMap = Utils.newHashMap();
        colWidths = defaultColWidths(table);
    }


    @SuppressWarnings("unused")
    public ASCIIFormatter setBorder(char border) {
        rowborder = border;
        colborder = border;
        cornerborder = border;
        return this;
    }

    @SuppressWarnings("unused")
    public ASCIIFormatter setRowBorder(char border) {
        rowborder = border;
        return this;
    }

    @SuppressWarnings("unused")
    public ASCIIFormatter setColBorder(char border) {
        colborder = border;
        return this;
    }

    @SuppressWarnings("unused")
    public ASCIIFormatter setCornerBorder(char border) {
        cornerborder = border;
        return this;
    }

    @SuppressWarnings("unused")
    public ASCIIFormatter setRowSeparator(boolean val) {
        rowseparator = val;
        return this;
    }


    /**
     * Rejects a list whose size differs from the table's column count or that holds a negative
     * entry; zero passes, and the list is kept as given.
     */
    public ASCIIFormatter setColWidths(List<Integer> colWidths) {
        if (!isValidwidths(colWidths)) {
            throw new IllegalArgumentException("Col Widths not valid with respect to Table");
        }
        this.colWidths = colWidths;
        return this;
    }

    /**
     * Length of the longest line, so "a\nbcd" gives 3; an empty string splits into one empty piece
     * and gives 0.
     */
    private int stringWidth(String s) {
        int max = -1;
        for (String s1 : s.split("\n")) {
            max = Math.max(max, s1.length());
        }
        return max;
    }


    /**
     * Each width becomes the longest line in that column's header or rows, plus one margin on each
     * side: a longest line of "Robin Carter" gives 12 + 1 + 1 = 14.
     */
    @SuppressWarnings("unused")
    public ASCIIFormatter autoSizeColumns() {
        TextTable tt = getTable();
        int numCols = tt.getHeader().size();
        int c;
        colWidths = new ArrayList<Integer>(numCols);

        for (c = 0; c < numCols; c++) {
            colWidths.add(0);
        }

        for (c = 0; c < numCols; c++) {
            int maxColWidth = stringWidth(tt.getHeader().get(c));
            for (List<String> row : tt.getTable()) {
                maxColWidth = Math.max(maxColWidth, stringWidth(row.get(c)));
            }
            colWidths.set(c, maxColWidth);
        }

        for (c = 0; c < numCols; c++) {
            colWidths.set(c, Left_Margin + colWidths.get(c) + Right_Margin);
        }

        return this;
    }

    /**
     * The header ends up between two rules because the body method opens with its own rule.
     */
    @Override
    public String displayString() {
        if (colWidths == null) {
            throw new IllegalStateException("Must set col Widths");
        }
        StringBuilder sb = new StringBuilder();
        sb.append(horizontalLine());
        sb.append(displayHeader());
        sb.append(displayStringWithoutHeaderRow());
        return sb.toString();
    }

    @Override
    public String displayStringWithoutHeaderRow() {
        if (colWidths == null) {
            throw new IllegalStateException("Must set col Widths");
        }
        StringBuilder sb = new StringBuilder();
        sb.append(horizontalLine());
        for (List<String> row : getTable().getTable()) {
            sb.append(rowRepresentation(row));
            // With separators on, a rule follows every row and the last one closes the table;
            // otherwise one rule is added after all rows.
            if (rowseparator) {
                sb.append(horizontalLine());
            }
        }
        if (!rowseparator) {
            sb.append(horizontalLine());
        }
        return sb.toString();

    }

    private String displayHeader() {
        return rowRepresentation(getTable().getHeader());
    }

    /**
     * The block is as tall as the tallest wrapped cell, and shorter cells leave blank lines. In
     * the first column the border is at index 0, the margin at 1 and the text starts at 2. offset
     * then moves by the column width plus one border slot.
     */
    private String rowRepresentation(List<String> row) {
        int height = rowHeight(row);
        char[][] block = new char[height][tablewidth()];
        fill(block, ' ');
        fillcolborder(block, colborder, colWidths);
        int offset = Left_Margin;

        for (int i = 0; i < row.size(); i++) {
            char[][] source = transformedMap.get(Utils.Pair.of(row.get(i), colWidths.get(i))).getOut();
            for (int j = 0; j < source.length; j++) {
                for (int k = 0; k < source[j].length; k++) {
                    block[j][offset + 1 + k] = source[j][k];
                }
            }
            offset += colWidths.get(i) + 1;
        }
        return blockAsString(block);
    }

    private String blockAsString(char[][] block) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < block.length; i++) {
            sb.append(block[i]);
            sb.append("\n");
        }
        return sb.toString();
    }

    /**
     * Puts a border at index 0 and after each column at the running sum of widths and borders:
     * widths [20,5,30] give borders at 0, 21, 27 and 58.
     */
    private static void fillcolborder(char[][] block, char colborder, List<Integer> colWidths) {
        for (int i = 0; i < block.length; i++) {
            block[i][0] = colborder;
            int start = 0;
            for (Integer j : colWidths) {
                block[i][start + j + 1] = colborder;
                start += j + 1;
            }
        }
    }

    private static void fill(char[][] block, char x) {
        for (int i = 0; i < block.length; i++) {
            for (int j = 0; j < block[i].length; j++) {
                block[i][j] = x;
            }
        }
    }

    /**
     * A corner, then per column that many row-border characters and another corner; widths
     * [20,5,30] give 59 characters, and no columns gives only the newline.
     */
    private String horizontalLine() {
        StringBuilder sb = new StringBuilder();
        if (colWidths.size() > 0) {
            sb.append(cornerborder);
            for (Integer i : colWidths) {
                sb.append(Utils.repeat(rowborder + "", i));
                sb.append(cornerborder);
            }
        }
        sb.append("\n");
        return sb.toString();
    }

    /**
     * Counts what horizontalLine draws plus one slot for the newline, which stays a space in the
     * block; widths [20,5,30] give 60.
     */
    private int tablewidth() {
        int sum = 0;
        if (colWidths.size() > 0) {
            sum += size(cornerborder);
            for (Integer i : colWidths) {
                sum += (i * size(rowborder));
                sum += size(cornerborder);
            }
        }
        sum += size("\n");
        return sum;
    }

    private static List<Integer> defaultColWidths(TextTable table) {
        List<Integer> def = Utils.newArrList();
        for (int i = 0; i < table.getHeader().size(); i++) {
            def.add(DEFWIDTH);
        }
        return def;
    }

    @SuppressWarnings("unused")
    public static void main(String[] args) {
        List<String> header = Utils.asList("Name", "Age", "SuperPower");
        List<String> row1 = Utils.asList("Robin Carter", "28", "None");
        List<String> row2 = Utils.asList("Bruce Wayne", "40", "Filty\n \t\t\tRich");
        List<String> row3 = Utils.asList("Cyrus Gold", "500", "UNDEAD");
        List<String> row4 = Utils.asList("Clark Kent", "40", "Lots and Lots of them");
        List<Integer> colwidths = Utils.asList(20, 5, 30);
        TextTable table = new TextTable(header);
        table.addrow(row1);
        table.addrow(row2);
        table.addrow(row3);
        table.addrow(row4);
        ASCIIFormatter formatter = new ASCIIFormatter(table).setColWidths(colwidths);
        System.out.println(formatter.displayString());
    }

    /**
     * Returns the largest wrapped line count in the row, or 0 for an empty row, caching each
     * cell's wrap under (text, width) for rowRepresentation.
     */
    private int rowHeight(List<String> list) {
        int max = 0;
        for (int i = 0; i < list.size(); i++) {
            WrapText w = new WrapText(list.get(i), colWidths.get(i) - Left_Margin - Right_Margin);
            int wrap = w.getOut().length;
            transformedMap.put(Utils.Pair.of(list.get(i), colWidths.get(i)), w);
            if (wrap > max) {
                max = wrap;
            }
        }
        return max;
    }

    @SuppressWarnings("unused")
    public char getCornerborder() {
        return cornerborder;
    }

    @SuppressWarnings("unused")
    public char getRowborder() {
        return rowborder;
    }

    @SuppressWarnings("unused")
    public char getColborder() {
        return colborder;
    }


    @SuppressWarnings("unused")
    public boolean isRowseparator() {
        return rowseparator;
    }

    @SuppressWarnings("unused")
    public List<Integer> getColWidths() {
        return colWidths;
    }


}

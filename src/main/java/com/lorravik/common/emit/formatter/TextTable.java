/*
 * Stores a fixed header and a growing list of rows, with the column count taken from the header.
 * addrow ignores null, throws for a row of any other length, and is synchronized.
 */
package com.lorravik.common.emit.formatter;

import com.lorravik.common.util.Utils;
import lombok.Getter;

import java.util.List;

@Getter
public class TextTable {
    private final int cols;
    private final List<String> header;
    private List<List<String>> table;

    public TextTable(List<String> header) {
        table = Utils.newArrList();
        this.header = header;
        this.cols = header.size();
    }

    public synchronized void addrow(List<String> row) {
        if (row == null) {
            return;
        }
        if (row.size() != cols) {
            throw new IllegalArgumentException("Row doesn't match number of columns allowed in table");
        }
        table.add(row);
    }


}

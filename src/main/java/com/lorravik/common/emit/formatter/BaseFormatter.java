/*
 * Base for table formatters that keeps the table passed in, with Lombok @Data supplying getTable.
 * isValidwidths accepts a list only when its length equals the table's column count and no entry
 * is negative; zero is allowed.
 */
package com.lorravik.common.emit.formatter;

import lombok.Data;

import java.util.List;

@Data
public abstract class BaseFormatter {
    private final TextTable table;

    public BaseFormatter(TextTable table) {
        this.table = table;
    }

    public abstract String displayString();

    public abstract String displayStringWithoutHeaderRow();

    protected boolean isValidwidths(List<Integer> colWidths) {
        if (table.getCols() != colWidths.size()) {
            return false;
        }
        for (Integer i : colWidths) {
            if (i < 0) {
                return false;
            }
        }
        return true;
    }

    protected static int size(char c) {
        return 1;
    }

    protected static int size(String s) {
        return s.length();
    }

}

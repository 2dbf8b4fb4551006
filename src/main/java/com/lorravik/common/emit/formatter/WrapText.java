/*
 * Turns a string into rows of exactly width characters. Tabs become four spaces, and each newline
 * is replaced by enough spaces to reach the next multiple of width. The flat result is then cut
 * into width-sized slices, with the last one padded with spaces. The constructor does all the
 * work, and getOut returns the rows.
 */
package com.lorravik.common.emit.formatter;

import com.lorravik.common.util.Utils;
import lombok.Data;

@Data
public class WrapText {
    private char out[][];
    private static int TABWIDTH = 4;
    private String in;
    private final int width;

    public WrapText(String in, int width) {
        assert width > 0;
        this.in = in;
        this.width = width;
        this.sanitize();
        this.transform();
    }

    private void transform() {
        while (in.contains("\n")) {
            int fo = in.indexOf("\n");
            // For "Robin\n\n\tCarter" at width 10, the first newline at index 5 gets 5 spaces; the
            // second then sits at index 10, a multiple, and is simply removed, leaving "Robin
            // " then "    Carter".
            int rep = (fo % width) == 0 ? 0 : width - (fo % width);
            in = in.replaceFirst("\n", Utils.repeat(" ", rep));
        }
        out = new char[Utils.ceil(in.length(), width)][];
        for (int i = 0; i < Utils.ceil(in.length(), width); i++) {
            int first = i * width;
            int last = ((((i + 1) * width) - 1) >= in.length()) ? in.length() : (i + 1) * width;
            out[i] = pad(in.substring(first, last).toCharArray(), width, ' ');
        }
    }

    private char[] pad(char[] charArray, int width, char c) {
        if (charArray.length == width) {
            return charArray;
        }
        if (charArray.length > width) {
            throw new RuntimeException("WHAT THE H?? ");
        }
        char[] ret = Utils.repeat("" + c, width).toCharArray();

        for (int i = 0; i < charArray.length; i++) {
            ret[i] = charArray[i];
        }
        return ret;
    }


    private void sanitize() {
        this.in = in.replaceAll("\\t", Utils.repeat(" ", TABWIDTH));

    }


    public static void main(String args[]) {
        WrapText wt = new WrapText("Robin\n\n\tCarter", 10);
        char[][] out = wt.getOut();
        for (char[] line : out) {
            System.out.println("---" + String.valueOf(line) + "---");
        }
    }

}

/*
 * Parses a stride spec "first:last:incr", or a lone "first", into an inclusive integer range and
 * iterates over it. Each number may end in k, K, m or M for multiples of 1000, 1024, a million or
 * 1024·1024. getGroups turns a delimited list of specs into StrideGen objects.
 */
package com.lorravik.estimator.common;

import com.lorravik.common.util.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@EqualsAndHashCode
@ToString
public class StrideGen implements Iterable<Integer> {

    private static final String STRIDE_DELIMITER = ":";

    private final int first;
    private final int last;
    private final int incr;
    /**
     * A lone value gives a one-element range with incr 0, and two fields are rejected; with three,
     * incr must be non-negative and last at least first, so incr 0 is accepted only when first
     * equals last.
     */
    public StrideGen(final String spec) {
        final Scanner sc=new Scanner(spec).useDelimiter(StrideGen.STRIDE_DELIMITER);
        if( sc.hasNext()) {
            this.first = getIntValue(sc.next());
            if( sc.hasNext()) {
                this.last = getIntValue(sc.next());
                if( sc.hasNext()) {
                    this.incr = getIntValue(sc.next());
                    if( this.incr < 0 || (this.incr == 0 && this.last > this.first) )
                        throw new IllegalArgumentException("Expecting positive increment value");
                    if( this.last < this.first)
                        throw new IllegalArgumentException("Expecting string first <= last");
                } else 
                    throw new IllegalArgumentException("Expecting string first:last:incr");
            } else {
                this.last = this.first;
                this.incr = 0;
            }
        } else 
            throw new IllegalArgumentException("Expecting string first:last:incr or first");
    }

    @Override
    public Iterator<Integer> iterator() {
        return new java.util.Iterator<Integer>() {
            private boolean hasNext=true;
            private int rv=first;
            @Override
            public boolean hasNext() {
                return hasNext;
            }
            @Override
            public Integer next() {
                final int r=rv;
                if( rv == last )
                    hasNext=false;
                else if( rv + incr > last)
                    hasNext=false;
                else
                    rv+=incr;

                return r;
            }

            @Override
            public void remove() {
            }
        };
    }

    /**
     * Only the last character is checked for a suffix, e.g. "2K" gives 2048 and "3m" gives
     * 3000000; other text goes straight to Integer.parseInt, which throws NumberFormatException on
     * non-integers.
     */
    private static int getIntValue(String text) {
        int rv=0;
        if(text.charAt(text.length()-1) == 'k')
            rv=Integer.parseInt(text.substring(0,text.length()-1))*1000;
        else if(text.charAt(text.length()-1) == 'K')
            rv=Integer.parseInt(text.substring(0,text.length()-1))*1024;
        else  if(text.charAt(text.length()-1) == 'm')
            rv=Integer.parseInt(text.substring(0,text.length()-1))*1000*1000;
        else if(text.charAt(text.length()-1) == 'M')
            rv=Integer.parseInt(text.substring(0,text.length()-1))*1024*1024;
        else
            rv=Integer.parseInt(text);
        return rv;
    }

    /**
     * Each group string from Utils.getGroups must be a valid spec, or the constructor's
     * IllegalArgumentException propagates.
     */
    public static List<StrideGen> getGroups(String input, String delim) {
        List<StrideGen> retlist = new ArrayList<>();
        List<String> groups = Utils.getGroups(input, delim);
        for (String group: groups) {
            retlist.add(new StrideGen(group));
        }
        return retlist;
    }
}

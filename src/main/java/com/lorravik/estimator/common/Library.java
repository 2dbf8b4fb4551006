/*
 * Holds a memory library as one LibraryProperties object plus a list of Cell objects, and converts
 * to and from the public-field UnNormalized form. The normalizing constructor builds each cell by
 * reflection through the chosen Cell subclass and gives every cell the same properties instance.
 * derate builds a new Library from each cell's derate result and reuses the same properties
 * reference. Filter lookups go to the properties object.
 */
package com.lorravik.estimator.common;

import com.lorravik.common.filter.IFilterable;
import com.lorravik.common.libmgr.DerateLib;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@Getter
@AllArgsConstructor
@EqualsAndHashCode
@ToString
public class Library implements IFilterable {

    private final LibraryProperties properties;
    private final List<Cell> cells;
    
    public int size() { return cells.size(); }
    
    /**
     * cellImpl must declare a public constructor that takes Cell.UnNormalized. If it lacks one, or
     * any construction throws, the exception is wrapped in a RuntimeException. A null un.cells
     * gives an empty list. A null un.properties leaves properties null, and each cell then
     * receives null.
     */
    public Library(Library.UnNormalized un, Class<? extends Cell> cellImpl) {
        
        // Create a new LibProperty from unnormalized LibProperty
        properties = (un.properties == null) ? null : new LibraryProperties(un.properties);
        cells = new ArrayList<>();
        if (un.cells != null) { 
            try {
                Constructor<? extends Cell> cons = cellImpl.getConstructor(Cell.UnNormalized.class);
                for (Cell.UnNormalized c : un.cells) {
                    Cell cell = cons.newInstance(c);
                    cell.setLibraryProperties(properties);
                    cells.add(cell);
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    public Library derate(HashMap<DerateLib.DerateProperty, Double> drprops) {

        final List<Cell> cellsDr = new ArrayList<>(cells.size());
        for (final Cell cell : cells) {
            cellsDr.add(cell.derate(drprops));
        }
        return new Library(properties, cellsDr);
    }

    @Override
    public Comparable<?> extractProperty(String propName) {
        return properties.extractProperty(propName);
    }

    @AllArgsConstructor
    @NoArgsConstructor
    @EqualsAndHashCode
    public static class UnNormalized {

        public LibraryProperties.UnNormalized properties;
        public List<Cell.UnNormalized> cells;

        /**
         * library.properties must be non-null here, because it goes straight to the
         * LibraryProperties.UnNormalized constructor, which reads its fields.
         */
        public UnNormalized(Library library) {

            properties = new LibraryProperties.UnNormalized(library.properties);

            cells = new ArrayList<>();
            for (Cell c : library.cells) {
                Cell.UnNormalized temp = new Cell.UnNormalized(c);
                cells.add(temp);
            }
        }
    }


}

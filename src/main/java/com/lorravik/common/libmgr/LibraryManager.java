/*
 * Holds a vendor, a technology and a list of cell libraries, and derives from them a unit area, a
 * total cell count and a flat list of every cell. A provider built from a library context loads
 * libraries of one of two cell classes each time it is asked. Derating returns a new manager over
 * the derated libraries, since all fields here are final.
 */
package com.lorravik.common.libmgr;

import com.lorravik.common.serialization.DataFetcher;
import com.lorravik.estimator.common.Cell;
import com.lorravik.estimator.common.Cell1;
import com.lorravik.estimator.common.Cell2;
import com.lorravik.estimator.common.Library;
import com.lorravik.estimator.common.UnitArea;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LibraryManager {

  private static final Logger LOGGER = LoggerFactory.getLogger(LibraryManager.class);
  private final String vendor;
  private final String tech;
  private final List<Library> globalLibraryList;
  private final UnitArea unitArea;

  public LibraryManager(String vendor, String tech, List<Library> globalLibraryList) {
    this.vendor = vendor;
    this.tech = tech;
    this.globalLibraryList = globalLibraryList;
    // The unit area comes from the first library only, and an empty list leaves it null.
    this.unitArea = globalLibraryList.size()>0?globalLibraryList.get(0).getProperties().getUnitArea():null;
  }

  public static LibraryManagerProvider newProviderfromLibContext(final LibContext libctx) {

    return new LibraryManagerProvider() {
      @Override
      public LibraryManager newLibMgr() {
        // Each call reloads libraries from the context, here as Cell1 and in the estimator variant
        // as Cell2.
        return new LibraryManager(libctx.getV(), libctx.getT(),
                                  DataFetcher.loadLibraries(libctx, Cell1.class));
      }

      @Override
      public LibraryManager newEstimatorLibMgr() {
        return new LibraryManager(libctx.getV(), libctx.getT(),
                                  DataFetcher.loadLibraries(libctx, Cell2.class));
      }
    };
  }

  public LibraryManager derate(DerateLib drLib) {
    // A null derating table hands back this same manager.
    if(drLib == null)
      return this;
    List<Library> globalLibraryListDr = new LinkedList<>();
    for(Library library: globalLibraryList) {
      // Each library is appended once, derated in turn by every key whose name it contains; a
      // library no key matches is kept as is.
      Library libdr=library;
      for (String libname : drLib.getDeratelib().keySet()) {
        // "*" applies the derating to every library
        if(library.getProperties().getLibraryName().contains(libname) || libname.contentEquals("*")) {
            // Matches chain: a library matched by two keys is derated by the second key on top of
            // the first key's result, in the key set's iteration order.
            libdr = libdr.derate((HashMap) drLib.getDeratelib().get(libname));
        }
      }
      globalLibraryListDr.add(libdr);
    }
    return new LibraryManager(this.vendor,this.tech,globalLibraryListDr);
  }


  public int numCellsInGlobalList() {
    int count = 0;
    for (Library library : globalLibraryList) {
      count += library.getCells().size();
    }
    return count;
  }

  public ArrayList<Cell> getAllCells() {
    // Presizing to the total cell count lets every library's cells be added without the list
    // regrowing.
    ArrayList<Cell> allCells = new ArrayList<>(numCellsInGlobalList());
    for (Library library : globalLibraryList) {
      allCells.addAll(library.getCells());
    }
    return allCells;
  }

  public String getVendor() {
    return vendor;
  }

  public String getTech() {
    return tech;
  }

  public List<Library> getGlobalLibraryList() {
    // The field itself is returned, so a caller's changes to it reach this manager.
    return globalLibraryList;
  }

  public UnitArea getUnitArea() {return unitArea;}
}

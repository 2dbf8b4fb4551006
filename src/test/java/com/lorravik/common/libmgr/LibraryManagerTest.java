package com.lorravik.common.libmgr;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

import com.lorravik.estimator.common.Library;

/**
 * Derating the sample libraries (sample/t40) with a derate string as the estimator passes it, where
 * two keys match the same library.
 */
public class LibraryManagerTest {

  @Test
  public void everyMatchingKeyDeratesTheOneCopyOfALibrary() {
    // Key t40 derates by 2 and key sp by 3; a library that matches both gets both, so t40sp is
    // scaled by 2 * 3 = 6.
    LibContext ctx = ReadVendorTechConfigFile.getConfig("sample", "t40", null, "t40:a=2,sp:a=3");
    LibraryManager plain = LibraryManager.newProviderfromLibContext(ctx).newEstimatorLibMgr();
    // derate returns a new manager, and plain keeps the values before derating.
    LibraryManager dr = plain.derate(ctx.getDrLib());
    List<Library> before = plain.getGlobalLibraryList();
    List<Library> after = dr.getGlobalLibraryList();
    // Each library once, in the same order; every name has "t40", only t40sp has "sp".
    assertEquals(3, before.size());
    assertEquals(before.size(), after.size());
    assertEquals(plain.numCellsInGlobalList(), dr.numCellsInGlobalList());
    for (int i = 0; i < before.size(); i++) {
      String name = before.get(i).getProperties().getLibraryName();
      assertEquals(name, after.get(i).getProperties().getLibraryName());
      // Area is checked on the first cell of each library only.
      double factor = name.contains("sp") ? 6 : 2;
      assertEquals(name, factor * before.get(i).getCells().get(0).getArea().getNormalizedValue(),
          after.get(i).getCells().get(0).getArea().getNormalizedValue(), 1e-6);
    }
  }
}

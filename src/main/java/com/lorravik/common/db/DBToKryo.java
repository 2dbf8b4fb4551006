/*
 * Command-line tool that converts one vendor/tech's SQLite cell databases into Kryo files, one per
 * library. main checks for two arguments and times genKryo, which fetches every library through
 * DBDataFetcher with the word and bit grids built at class load, then writes each to
 * ../libs/<vendor>/<tech>/<libraryName>.<KRYOEXTENSTION>.
 */
package com.lorravik.common.db;

import com.lorravik.common.serialization.DumpKryo;
import com.lorravik.common.util.Utils;
import com.lorravik.estimator.common.Library;
import com.lorravik.estimator.common.PathUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DBToKryo {
  private static final Logger L = LoggerFactory.getLogger(DBToKryo.class);
  public static final String DBPATH = "../libgen/db/";
  public static final String LIBPATH = "../libs/";

  public static void main(String args[]) {
    String ll = "info";
    Utils.setRootLogLevel(ll);
    L.info("Starting ....");
    // Any argument count other than two logs the usage and exits with status 1.
    if (args.length != 2) {
      L.error("Required args : <vendor> <tech>");
      System.exit(1);
    }
    try {
      // Dividing nanoseconds by 1,000,000 gives ms, e.g. 2,500,000,000 ns logs 2500ms.
      long starttime = System.nanoTime();
      genKryo(args[0], args[1]);
      L.info("Total time to dump kryo  = " + ((System.nanoTime() - starttime) / 1000000L) + "ms");
    }
    catch (Exception e) {
      L.error(e.getMessage());
    }
  }

  private static void genKryo(String vendor, String tech) {

    int numCells = 0;


    try {
      // The config JSON sits in the same directory that DBDataFetcher uses for the .db files.
      String cfgFilePath = PathUtils.getRelativeCWD("../libgen/db/" + vendor + "/" + tech).toString();

      List<Library.UnNormalized> unlibraryList = DBDataFetcher.getUnNormalizedLibraryFromDB(cfgFilePath, vendor, tech, words, bits);

      for (Library.UnNormalized unlibrary : unlibraryList) {
        L.info("Processing Library .. " + unlibrary.properties.libraryName);
        numCells += unlibrary.cells.size();
        String kryofile = PathUtils.getRelativeCWD(LIBPATH + vendor + "/" + tech).toString() + "/" + unlibrary.properties.libraryName + "." + DumpKryo.KRYOEXTENSTION;
        DumpKryo.UnNormalizedLibToKryo(new Library.UnNormalized(unlibrary.properties, unlibrary.cells), kryofile);
      }
    }
    catch (Exception e) {
      // Errors are logged at info, and the cell total below still prints, counting only the
      // libraries reached.
      L.info(e.getMessage());
    }
    L.info("Total number of cells .. " + numCells);
  }

  /**
   * Filled and sorted by the static block, which runs before main.
   */
  private static List<Integer> words = new ArrayList<Integer>();
  private static List<Integer> bits = new ArrayList<Integer>();

  static {
    words.addAll(getRange(4, 64, 2));
    words.addAll(getRange(64, 128, 4));
    words.addAll(getRange(128, 256, 8));
    words.addAll(getRange(256, 1024, 16));
    words.addAll(getRange(1024, 2048, 32));
    words.addAll(getRange(2048, 4096, 64));
    words.addAll(getRange(4096, 8192, 128));
    words.addAll(getRange(8192, 16384, 256));
    words.addAll(getRange(16384, 32768, 512));
    // Ends at 1047552, the last multiple of 1024 below 1024 * 1024.
    words.addAll(getRange(32768, 1024 * 1024, 1024));

    bits.addAll(getRange(1, 50, 1));
    bits.addAll(getRange(50, 290, 2));
    bits.addAll(getRange(290, 512, 4));
    bits.addAll(getRange(512, 1024, 8));
    bits.addAll(getRange(1024, 2048, 16));

    Collections.sort(words);
    Collections.sort(bits);
  }

  /**
   * The upper bound is excluded: getRange(4, 64, 2) gives 4, 6, ..., 62, which is 30 values, so
   * the next range starting at 64 adds no duplicate.
   */
  private static Collection<? extends Integer> getRange(int i, int j, int k) {
    List<Integer> ret = new LinkedList<Integer>();
    for (int r = i; r < j; r += k) {
      ret.add(r);
    }
    return ret;
  }

}

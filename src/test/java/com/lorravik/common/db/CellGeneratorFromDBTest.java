/*
 * Builds two identical in-memory SQLite databases that hold a 2×2 grid of memories (rows 64/128 by
 * columns 64/128, mux 4). It then asks CellGeneratorFromDB for a library over requested word and
 * bit counts. Each requested size maps to rows = words / 4 and columns = bits × 4. The first test
 * checks the interpolated width, depth and frequency at the grid midpoint. The second test checks
 * that sizes outside the grid yield no cell.
 */
package com.lorravik.common.db;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.lorravik.common.configs.CompilerConfig;
import com.lorravik.common.configs.ConfigProps;
import com.lorravik.estimator.common.Cell;
import com.lorravik.estimator.common.Library;

/**
 * Cells built from a timing and a power database (the SQLite schema that QueryAPI reads), on a
 * 2x2 grid of rows 64,128 and columns 64,128 at mux 4.
 */
public class CellGeneratorFromDBTest {

  /**
   * Each call opens a fresh jdbc:sqlite::memory: connection, which in SQLite is its own separate
   * database. The timing and power inputs are therefore two independent copies with the same
   * content.
   */
  private static Connection db() throws Exception {
    Connection con = DriverManager.getConnection("jdbc:sqlite::memory:");
    Statement s = con.createStatement();
    s.execute("create table general_info (Category, mem_type, process, vdd, temp, corner, foundry)");
    s.execute("insert into general_info values ('SRAM','sp','ab40_lp_std','1.0','25','tt','fab_x')");
    s.execute("create table memory_id (id, row, col, mux)");
    s.execute("create table clock (memid, rtc, wtc, value, tog_slew)");
    s.execute("create table leak_pwr (memid, vdd, vddmc, pdwn, value)");
    s.execute("create table ac_pwr (memid, vdd, vddmc, mode, value)");
    s.execute("create table setup_rising (memid, value)");
    s.execute("create table access (memid, rtc, value)");
    s.execute("create table area (memid, x, y)");
    // The templates fix every column except the memory id and the varying keys. So every memory
    // has mux 4, clock value 2.0, access 0.5, leakage 10 and one row per ac mode.
    PreparedStatement memoryId = con.prepareStatement("insert into memory_id values (?,?,?,4)");
    PreparedStatement clock = con.prepareStatement("insert into clock values (?,'1','1',2.0,?)");
    PreparedStatement access = con.prepareStatement("insert into access values (?,'1',0.5)");
    PreparedStatement leak = con.prepareStatement("insert into leak_pwr values (?,1,1,0,10)");
    PreparedStatement ac = con.prepareStatement("insert into ac_pwr values (?,1,1,?,1)");
    PreparedStatement setup = con.prepareStatement("insert into setup_rising values (?,0.1)");
    PreparedStatement area = con.prepareStatement("insert into area values (?,?,?)");
    // The ids run from 1 to 4 in the order (64,64), (64,128), (128,64), (128,128), and the other
    // tables link to them through memid.
    int id = 0;
    for (int row : new int[] { 64, 128 }) {
      for (int col : new int[] { 64, 128 }) {
        id++;
        insert(memoryId, id, row, col);
        // Four clock rows go in per memory, with tog_slew set to 0 through 3.
        for (int k = 0; k < 4; k++)
          insert(clock, id, k);
        insert(access, id);
        insert(leak, id);
        for (String mode : new String[] { "read", "write", "deselect" })
          insert(ac, id, mode);
        insert(setup, id);
        // Width grows with the columns, depth with the rows (mm).
        insert(area, id, col / 64 * 0.02, row / 64 * 0.03);
      }
    }
    return con;
  }

  /**
   * Binds the values to parameters 1..n in the given order and runs the statement. This lets the
   * same prepared statement be reused for every row.
   */
  private static void insert(PreparedStatement ps, Object... values) throws Exception {
    for (int i = 0; i < values.length; i++)
      ps.setObject(i + 1, values[i]);
    ps.execute();
  }

  /**
   * Builds a one-library compiler config under the key t40dbsp, whose rows and columns match the
   * database grid. wordsEnd is the second entry of the words range, and the tests set it to their
   * largest requested word count.
   */
  private static CompilerConfig config(int wordsEnd) {
    ConfigProps.UnNormalized un = new ConfigProps.UnNormalized();
    un.compilerName = "spcomp";
    un.nOfW = new HashMap<String, Integer[]>();
    un.nOfW.put("nOfW4", new Integer[] { 256, wordsEnd, 128 });
    un.bitsInW = new HashMap<String, Integer[]>();
    un.bitsInW.put("bitsInW4", new Integer[] { 16, 32, 8 });
    un.rows = new HashMap<String, Integer[]>();
    un.rows.put("rows4", new Integer[] { 64, 128 });
    un.cols = new HashMap<String, Integer[]>();
    un.cols.put("cols4", new Integer[] { 64, 128 });
    un.rtc = new String[] { "1" };
    un.wtc = new String[] { "1" };
    un.cMux = new Integer[] { 4 };
    // The chained assignment makes the three options share one single-element array.
    un.writeDataMask = un.tristateOutput = un.dualPowerSupply = new Boolean[] { false };
    un.microBanking = false;
    un.portCapability = "1RW";
    un.unitGateArea = 0.564;
    Map<String, ConfigProps> configs = new HashMap<String, ConfigProps>();
    configs.put("t40dbsp", new ConfigProps(un));
    return new CompilerConfig("sample", "t40", configs);
  }

  @Test
  public void interpolatesBetweenGridPoints() throws Exception {
    // The requested sizes map exactly onto the grid. 256 and 512 words give 64 and 128 rows. 16
    // and 32 bits give 64 and 128 columns.
    Library.UnNormalized lib = CellGeneratorFromDB.getLibraries(db(), db(), config(512), "t40dbsp",
        Arrays.asList(256, 384, 512), Arrays.asList(16, 24, 32));
    // 3 sizes of words x 3 of bits
    assertEquals(9, lib.cells.size());
    assertEquals("t40dbsp", lib.properties.libraryName);
    for (Cell.UnNormalized c : lib.cells) {
      if (c.name.equals("sample4t40_t40dbsp384x24mx4")) {
        // 384 words / mux 4 = 96 rows, 24 bits * 4 = 96 columns: halfway on both axes.
        assertEquals(30.0, c.width.value, 1e-9);
        assertEquals(45.0, c.depth.value, 1e-9);
        assertEquals(500L, c.maxFrequency.value);
        return;
      }
    }
    // Reached only when no cell has the expected name.
    throw new AssertionError("no 384x24 cell");
  }

  /**
   * Four word counts by three bit widths make 12 requested sizes. The three 640-word sizes fall
   * outside the grid and are dropped, which leaves 9.
   */
  @Test
  public void aSizeOutsideTheGridIsSkipped() throws Exception {
    // 640 words / mux 4 = 160 rows is past the last grid row.
    Library.UnNormalized lib = CellGeneratorFromDB.getLibraries(db(), db(), config(640), "t40dbsp",
        Arrays.asList(256, 384, 512, 640), Arrays.asList(16, 24, 32));
    // the 3 sizes of words inside the grid x 3 of bits
    assertEquals(9, lib.cells.size());
  }
}

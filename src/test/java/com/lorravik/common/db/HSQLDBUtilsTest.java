/*
 * Runs an in-process HSQLDB server for a temporary database named celldb and connects to it
 * through HSQLDBUtils.getSQLConn. loadLibs writes a CSV file, recreates a text table backed by
 * that file, and counts the rows whose unitGateArea is over 0.5. The tests check that the CSV rows
 * are served, and that a duplicate primary key makes the load fail.
 */
package com.lorravik.common.db;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;

import org.hsqldb.server.Server;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lorravik.common.util.FileUtils;

/**
 * The cell database: a CSV bound to an HSQLDB text table on the celldb server (run in-process
 * here, as CellDB's StartDB runs it in its own JVM).
 */
public class HSQLDBUtilsTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private Server server;
  private Connection conn;

  /**
   * The server runs quietly, and setNoSystemExit stops its shutdown from ending the test JVM. It
   * must be started before getSQLConn is called, so that the connection has a server to reach.
   */
  @Before
  public void startServer() throws Exception {
    server = new Server();
    server.setLogWriter(null);
    server.setErrWriter(null);
    server.setSilent(true);
    server.setDatabaseName(0, "celldb");
    server.setDatabasePath(0, "file:" + new File(tmp.getRoot(), "celldb").getPath());
    server.setNoSystemExit(true);
    server.start();
    conn = HSQLDBUtils.getSQLConn();
  }

  /**
   * The connection is closed before the server shuts down.
   */
  @After
  public void stopServer() throws Exception {
    conn.close();
    server.shutdown();
  }

  /**
   * The database files live in the temporary root, so the relative source name libs.csv resolves
   * to the file written here. The table is dropped first so that every call starts from the new
   * CSV only.
   */
  private int loadLibs(String csv) throws Exception {
    FileUtils.WriteFile(new File(tmp.getRoot(), "libs.csv"), csv);
    HSQLDBUtils.dropTable(conn, "libs");
    HSQLDBUtils.exec(conn, "CREATE TEXT TABLE libs (vendor varchar(64) NOT NULL, tech varchar(64) NOT NULL,"
        + " lib varchar(64) NOT NULL, unitGateArea float NULL, PRIMARY KEY (vendor, tech, lib))");
    HSQLDBUtils.setSource(conn, "libs", "libs.csv");
    ResultSet rs = conn.createStatement().executeQuery("SELECT COUNT(*) FROM libs WHERE unitGateArea > 0.5");
    rs.next();
    return rs.getInt(1);
  }

  @Test
  public void textTableServesTheCsvRows() throws Exception {
    // The rows with 0.564 and 0.6 pass the > 0.5 test, and the row with 0.4 does not, which gives
    // 2.
    assertEquals(2, loadLibs("sample,t40,t40sp,0.564\r\nsample,t40,t40dp,0.6\r\nsample,t40,t40rf,0.4\r\n"));
  }

  @Test(expected = RuntimeException.class)
  public void aLibraryListedTwiceDoesNotLoad() throws Exception {
    // Both rows carry the same (vendor, tech, lib) primary key, so loading them must throw.
    loadLibs("sample,t40,t40sp,0.564\r\nsample,t40,t40sp,0.564\r\n");
  }
}

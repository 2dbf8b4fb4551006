/*
 * Runs a full estimate with database output, then checks through plain JDBC the rows left for one
 * job. The schema script is applied first, two cuts are estimated under a fresh job id, and
 * queries keyed on that id check the status, the JSON dump, the cuts, the macros and the library
 * context.
 */
package com.lorravik.estimator.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorravik.common.build.Mode;
import com.lorravik.estimator.run.EstimatorCmdLineRunner;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Scanner;

import org.junit.Test;

/**
 * -db postgresql:... -job N against PostgreSQL on localhost:5432, database memodb, user memo,
 * password memo (.ci/run makes them); the schema is the one shipped in /sql/memodb_postgresql.sql.
 */
public class PostgreSQLDBPersistorTest {
  private static final String URL = "jdbc:postgresql://localhost:5432/memodb";

  @Test
  public void persistsTheJobItsCutsAndTheirMacros() throws Exception {
    try (Connection conn = DriverManager.getConnection(URL, "memo", "memo");
         InputStream in = getClass().getResourceAsStream("/sql/memodb_postgresql.sql");
         Statement st = conn.createStatement()) {
      // The \A delimiter makes the whole script a single token, so it is sent in one execute call.
      st.execute(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
    }
    // Seconds modulo 10^9 stay below Integer.MAX_VALUE (2,147,483,647), so the cast is exact and
    // runs started in different seconds get different ids.
    int job = (int) (System.currentTimeMillis() / 1000 % 1000000000);
    // Two algorithms at one word size give two cuts, and -nr 2 keeps two macros for each, hence
    // the counts 2 and 4 below.
    EstimatorCmdLineRunner.runEstimator(Mode.INTERNAL, ("-v sample -t t40 -a 1R1W,2R2W -w 4K -b 32 -f 400 -nr 2"
        + " -db postgresql:localhost:5432:memodb:memo:memo -job " + job).split(" "), false);

    try (Connection conn = DriverManager.getConnection(URL, "memo", "memo")) {
      assertEquals("true", one(conn, "SELECT success FROM memodb.job_status WHERE job_id=?", job));
      assertTrue(one(conn, "SELECT jsn_txt FROM memodb.job_jsn_dump WHERE job_id=?", job).contains("\"cuts\""));
      assertEquals("2", one(conn, "SELECT count(*) FROM memodb.job_cuts WHERE job_id=?", job));
      assertEquals("1R1W,2R2W", one(conn, "SELECT string_agg(c.a, ',' ORDER BY c.a) FROM memodb.cut c"
          + " JOIN memodb.job_cuts j ON j.cut_id=c.id WHERE j.job_id=?", job));
      assertEquals("4", one(conn, "SELECT count(*) FROM memodb.cut_macros m JOIN memodb.job_cuts j"
          + " ON j.cut_id=m.cut_id WHERE j.job_id=?", job));
      assertEquals("sample/t40", one(conn, "SELECT DISTINCT l.v || '/' || l.t FROM memodb.libctx l JOIN memodb.cut c"
          + " ON c.libctx_id=l.id JOIN memodb.job_cuts j ON j.cut_id=c.id WHERE j.job_id=?", job));
    }
  }

  /**
   * Binds the job id to the query's one parameter and returns the first column of the first row as
   * text; a query that returns no rows fails the test.
   */
  private static String one(Connection conn, String sql, int job) throws Exception {
    try (PreparedStatement ps = conn.prepareStatement(sql)) {
      ps.setInt(1, job);
      try (ResultSet rs = ps.executeQuery()) {
        assertTrue(sql, rs.next());
        return String.valueOf(rs.getObject(1));
      }
    }
  }
}

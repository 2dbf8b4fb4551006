package com.lorravik.common.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.sqlite.SQLiteConfig;

/**
 * Access to the per-compiler SQLite databases (sqlite-jdbc).
 */
public class SQLiteServerUtils {

   /**
    * Opens the database file read-only, so a missing file fails instead of being created empty.
    */
   public static Connection getSQLiteConnection(String dbFile) throws SQLException {
      SQLiteConfig config = new SQLiteConfig();
      config.setReadOnly(true);
      return config.createConnection("jdbc:sqlite:" + dbFile);
   }

   /**
    * Runs the query; null when it gives no result set.
    */
   public static ResultSet ExecuteQuery(Connection con, String query) throws SQLException {
      Statement stmt = con.createStatement();
      // The Statement is left open because closing it would also close the result set returned
      // here.
      return stmt.execute(query) ? stmt.getResultSet() : null;
   }
}

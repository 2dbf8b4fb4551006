/*
 * Loads comma separated lines from a file into a MariaDB table. getSQLConn opens the connection.
 * bulkInsert reads the file through FileUtils, builds one INSERT sized to the first non-empty
 * line, and sends every row in a single batch.
 */
package com.lorravik.common.db;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import com.lorravik.common.util.FileUtils;

/**
 * MySQL/MariaDB backend of BulkInsertLibs: database celldb on localhost.
 */
public class MySQLUtils {

   public static Connection getSQLConn() throws SQLException
   {
      return DriverManager.getConnection("jdbc:mariadb://localhost/celldb", "root", "");
   }

   /**
    * Inserts each line of the comma separated file as one row of table, in one batch.
    */
   public static void bulkInsert(Connection conn, String table, File libsFile) throws IOException, SQLException {
      PreparedStatement stmt = null;
      try {
         for (String line : FileUtils.ReadLines(libsFile)) {
            if (line.isEmpty())
               continue;
            // A limit of -1 keeps trailing empty fields, so "a,b," gives three values.
            String[] values = line.split(",", -1);
            // The statement is prepared once, from the first non-empty line. Its placeholder count
            // then holds for every later line, so all lines should have the same number of fields.
            if (stmt == null) {
               StringBuilder sql = new StringBuilder("INSERT INTO " + table + " VALUES (?");
               for (int i = 1; i < values.length; i++)
                  sql.append(",?");
               stmt = conn.prepareStatement(sql.append(")").toString());
            }
            for (int i = 0; i < values.length; i++)
               stmt.setString(i + 1, values[i]);
            stmt.addBatch();
         }
         // A file with only empty lines leaves stmt null, so nothing is executed.
         if (stmt != null)
            System.out.println("ROWS AFFECTED: " + stmt.executeBatch().length);
      } finally {
         // The statement is closed even when reading or batching fails. The connection stays open
         // and belongs to the caller.
         if (stmt != null)
            stmt.close();
      }
   }
}

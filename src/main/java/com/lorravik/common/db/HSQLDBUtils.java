/*
 * Helpers for a local HSQLDB database named celldb. StartDB launches its server as a child JVM and
 * StartDBManager launches a Swing browser on it, and a shutdown hook destroys each. getSQLConn
 * needs a running server, such as the one StartDB starts. The statement helpers run through exec,
 * except bulkInsert.
 */
package com.lorravik.common.db;

import com.lorravik.common.util.ProcessUtil;
import com.lorravik.common.util.Utils;
import com.lorravik.estimator.common.PathUtils;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

public class HSQLDBUtils {
   // Path in jar
   public static final String dbDir = "classes";

   public static Connection getSQLConn()
   {
      try {
         String connectionUrl = "jdbc:hsqldb:hsql://localhost/celldb";
         Connection conn = DriverManager.getConnection(connectionUrl, "SA", "");
         return conn;
      } catch (Exception e) {
         // Connection failures are rethrown unchecked.
         throw new RuntimeException (e);
      }
   }

   public static void bulkInsert(Connection conn, String table, File libsFile) throws IOException, SQLException {
      // Reads comma-separated character data from the file's canonical path, then prints the SQL
      // and the affected row count.
      String SQL = "BULK INSERT " + table + "\n" +
      "FROM '" + libsFile.getCanonicalPath() + "'\n" +
      "WITH (DATAFILETYPE='char', FIELDTERMINATOR=',')";
      System.out.println(SQL);
      Statement stmt = conn.createStatement(); 
      int count = stmt.executeUpdate(SQL); 
      System.out.println("ROWS AFFECTED: " + count); 
      stmt.close(); 
   }

   public static void dropTable(Connection conn, String table) {
      // IF EXISTS makes dropping an absent table a no-op.
      exec(conn, "DROP TABLE " + table + " IF EXISTS");
   }

   public static void setSource(Connection conn, String table, String file) {
      // Backs the table with a text file, using a comma as the field separator: table T and file
      // c.csv give SET TABLE T SOURCE "c.csv;fs=,".
      String query = "SET TABLE " + table + " SOURCE \"" + file + ";fs=,\"";
      exec(conn, query);
   }

   public static void exec(Connection conn, String query) {
      try {
         System.out.println("[Exec] " + query);
         Statement stmt = conn.createStatement(); 
         int count = stmt.executeUpdate(query); 
         System.out.println("ROWS AFFECTED: " + count); 
         stmt.close(); 
      } catch (Exception e) {
         // Every failure, including SQLException, surfaces as an unchecked RuntimeException.
         throw new RuntimeException (e);
      }
   }

   public static void StartDB() {
      System.out.println("Starting Database server.");
      // The server's alias celldb is the name in getSQLConn's URL.
      final ProcessUtil.ProcessGroup db = ProcessUtil.executeProcessNonBlocking(Utils.linkedList(
            "java",
            "-cp",
            "../lib/manual/jar/hsqldb.jar",
            "org.hsqldb.server.Server",
            "--database.0", "file:celldb", "--dbname.0", "celldb"
            ),
            PathUtils.getRelativeToJar(dbDir).getAbsolutePath());
      // Destroys the server process when this JVM exits.
      Runtime.getRuntime().addShutdownHook(new Thread()
            {
      @Override
               public void run()
               {
                  db.getProcess().destroy();
               }
            });
      // There is no readiness check, only a fixed 5 s sleep; an interrupt just prints a stack
      // trace and returns early.
      System.out.println("Waiting for 5 sec for DB to come up....");
      try {
         Thread.sleep(5000);
      } catch (InterruptedException e) {
         e.printStackTrace();
      }
   }

   public static void StartDBManager() {
      System.out.println("Initializing DB Manager.");
      final ProcessUtil.ProcessGroup db = ProcessUtil.executeProcessNonBlocking(Utils.linkedList(
            "java", "-cp",
            "../lib/manual/jar/hsqldb.jar",
            "org.hsqldb.util.DatabaseManagerSwing",
            "-url", "jdbc:hsqldb:hsql://localhost/celldb"),
      PathUtils.getRelativeToJar(dbDir).getAbsolutePath());
      // The manager is started without waiting and is destroyed on exit like the server.
      Runtime.getRuntime().addShutdownHook(new Thread()
            {
      @Override
               public void run()
               {
                  db.getProcess().destroy();
               }
            });
   }
}

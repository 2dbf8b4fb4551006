/*
 * Offers the HSQLDBUtils connection and bulk-insert signatures, but each method only throws
 * RuntimeException "Not supported".
 */
package com.lorravik.common.db;

import java.io.File;
import java.sql.Connection;

public class SQLServerUtils {
   public static Connection getSQLConn()
   {
      throw new RuntimeException ("Not supported");
   }

   public static void bulkInsert(Connection conn, String table, File libsFile) {
      throw new RuntimeException ("Not supported");
   }
}

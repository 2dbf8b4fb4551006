/*
 * Writes the results of an estimator session, and job status records, into SQL tables over JDBC,
 * with subclasses supplying only the connection URL. persist inserts a raw text dump for the job
 * and one library context row, then for each cut a cut row, its diagnostics, a job-to-cut link,
 * and a macro row plus a cut-to-macro link for every macro in that cut's result. Generated keys
 * from the libctx, cut and macro inserts are carried into the rows that reference them, which
 * fixes the insert order. Each prepared-statement builder pairs with a filler method whose setter
 * order must match its column list. The schema name comes from the static DEFAULT_DB, which the
 * factory methods may overwrite.
 */
package com.lorravik.estimator.db;

import com.lorravik.common.libmgr.LibContext;
import com.lorravik.common.util.Utils;
import com.lorravik.estimator.common.Cut;
import com.lorravik.estimator.common.MacroLike;
import com.lorravik.estimator.common.PathUtils;
import com.lorravik.estimator.common.RV;
import com.lorravik.estimator.run.EstimatorSession;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DBPersistor {

  /**
   * Every connection in this class is opened from this URL through DriverManager, once per public
   * call.
   */
  public abstract String getConnectionURL();

  /**
   * Static and mutable: consDBPersistor replaces it with any non-empty database name, and since
   * SQL strings are built on each call, the change applies to every persistor, including ones
   * created earlier.
   */
  private static String DEFAULT_DB = "memodb";
  private static final Logger L = LoggerFactory.getLogger(DBPersistor.class);

  /* Persist the Estimator Session
     This is done using a bunch of prepared statements. */
  public void persist(int jobId, long jtimeMillis, String jsnTxtBlob, EstimatorSession session)
      throws SQLException {
    L.info("Persisting to database ..");
    Connection conn = null;
    PreparedStatement insertLibctx = null;
    PreparedStatement insertCut = null;
    PreparedStatement insertCutDiag = null;
    PreparedStatement insertJobCut = null;
    PreparedStatement insertMacro = null;
    PreparedStatement insertCutMacro = null;
    PreparedStatement insertJobJsnDump = null;
    try {
      // open the connection
      conn = DriverManager.getConnection(getConnectionURL());
      // prepare the insert statements
      insertLibctx = insertLibctx(conn);
      insertCut = insertCut(conn);
      insertCutDiag = insertCutDiag(conn);
      insertJobCut = insertJobCut(conn);
      insertMacro = insertMacro(conn);
      insertCutMacro = insertCutMacro(conn);
      insertJobJsnDump = insertJobJsnDump(conn);
      final Timestamp jtime = new Timestamp(jtimeMillis);
      insertNewJobJsnDump(insertJobJsnDump, jobId, jtime, jsnTxtBlob);
      // The libctx row is written once per session and its generated id goes into every cut row.
      final int libctxId = insertNewLibctx(insertLibctx, session.getLibctx());
      for (Cut cut : session.getCuts()) {
        final int cutId = insertNewCut(insertCut, cut, libctxId);
        final RV<List<MacroLike>> result = session.getCutResult(cut);
        // An empty diagnostics set is stored as SQL NULL rather than an empty string; otherwise
        // the messages are joined one per line.
        final String diag =
            result.diag().hasNothing() ? null : Utils.join("\n", result.diag().diagnostics());
        insertCutDiag(insertCutDiag, cutId, diag);
        insertJobCut(insertJobCut, jobId, jtime, cutId);
        for (MacroLike m : result.rv()) {
          // Each macro gets a new row unconditionally, then the link row ties that row's generated
          // id to this cut.
          final int macroId = insertNewMacro(insertMacro, m);
          insertCutMacro(insertCutMacro, cutId, macroId);
        }
      }
    } finally {
      // Closed in reverse order of preparation with the connection last; the null checks cover a
      // failure partway through setup.
      if (insertJobJsnDump != null)
        insertJobJsnDump.close();
      if (insertCutMacro != null)
        insertCutMacro.close();
      if (insertMacro != null)
        insertMacro.close();
      if (insertJobCut != null)
        insertJobCut.close();
      if (insertCutDiag != null)
        insertCutDiag.close();
      if (insertCut != null)
        insertCut.close();
      if (insertLibctx != null)
        insertLibctx.close();
      if (conn != null)
        conn.close();
    }
  }

  public void persistJobStatus(int jobId, long jtimeMillis, String[] args, int timeTaken,
      boolean success, String externalError, String internalError) throws SQLException {
    // Opened before the try, so a failed connection never reaches the finally; once open, it is
    // closed there.
    Connection conn = DriverManager.getConnection(getConnectionURL());
    PreparedStatement insertJobStatus = null;
    try {
      insertJobStatus = insertJobStatus(conn);
      final Timestamp jtime = new Timestamp(jtimeMillis);
      insertNewJobStatus(insertJobStatus, jobId, jtime, args, timeTaken, success, externalError,
          internalError);
    } finally {
      if (insertJobStatus != null)
        insertJobStatus.close();
      conn.close();
    }
  }


  private PreparedStatement insertJobStatus(Connection conn) throws SQLException {
    final String sql =
        "INSERT INTO " + DEFAULT_DB
            + ".job_status(job_id,jtime,version,args,time_taken,success,external_error,internal_error) VALUES(?,?,?,?,?,?,?,?)";
    return conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
  }


  private void insertNewJobStatus(PreparedStatement insertJobStatus, int jobId, Timestamp jtime,
      String[] args, int timeTaken, boolean success, String externalError, String internalError)
      throws SQLException {
    int col = 0;
    // Setter order must follow the column list in insertJobStatus: job_id, jtime, version, args,
    // time_taken, success, then the two error texts.
    insertJobStatus.setInt(++col, jobId);
    insertJobStatus.setTimestamp(++col, jtime);
    insertJobStatus.setString(++col, PathUtils.getEstimatorVersion());
    // Arguments are joined with single spaces, so ["-a", "b c"] and ["-a", "b", "c"] both store
    // "-a b c".
    insertJobStatus.setString(++col, Utils.join(" ", Arrays.asList(args)));
    insertJobStatus.setInt(++col, timeTaken);
    insertJobStatus.setBoolean(++col, success);
    insertJobStatus.setString(++col, externalError);
    insertJobStatus.setString(++col, internalError);
    insertJobStatus.execute();
  }


  private PreparedStatement insertJobJsnDump(Connection conn) throws SQLException {
    final String sql =
        "INSERT INTO " + DEFAULT_DB + ".job_jsn_dump(job_id,jtime,jsn_txt) VALUES(?,?,?)";
    return conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
  }

  private void insertNewJobJsnDump(PreparedStatement insertJobJsnDump, int jobId, Timestamp jtime,
      String jsnTxtBlob) throws SQLException {
    int col = 0;
    insertJobJsnDump.setInt(++col, jobId);
    insertJobJsnDump.setTimestamp(++col, jtime);
    insertJobJsnDump.setString(++col, jsnTxtBlob);
    insertJobJsnDump.execute();
  }

  /*
   * This method retrieves the jsn_txt blob associated with a particular jobId
   * We pick the row with the latest jtime.
   */
  public String getJsnTxtBlobForJob(long jobId) throws SQLException {
    Connection conn = null;
    Statement stmt = null;
    ResultSet rs = null;
    String jsnTxt = null;
    try {
      conn = DriverManager.getConnection(getConnectionURL());
      // A scroll-insensitive result set lets rs.first() jump to the first row, which after ORDER
      // BY jtime DESC is the newest dump.
      stmt =
          conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
      // jobId is a long concatenated into the text, so only a number can end up in the query.
      final String sql =
          "SELECT jsn_txt FROM " + DEFAULT_DB + ".job_jsn_dump WHERE job_id=" + jobId
              + " ORDER BY jtime DESC";
      rs = stmt.executeQuery(sql);
      // With no rows for the job, jsnTxt stays null and null is returned.
      if (rs.first())
        jsnTxt = rs.getString(1);
    } finally {
      if (rs != null)
        rs.close();
      if (stmt != null)
        stmt.close();
      if (conn != null)
        conn.close();
    }
    return jsnTxt;
  }

  private PreparedStatement insertJobCut(Connection conn) throws SQLException {
    final String sql = "INSERT INTO " + DEFAULT_DB + ".job_cuts(job_id,jtime,cut_id) VALUES(?,?,?)";
    return conn.prepareStatement(sql);
  }

  private void insertJobCut(PreparedStatement insertJobCut, int jobId, Timestamp jtime, int cutId)
      throws SQLException {
    int col = 0;
    insertJobCut.setInt(++col, jobId);
    insertJobCut.setTimestamp(++col, jtime);
    insertJobCut.setInt(++col, cutId);
    insertJobCut.execute();
  }

  private PreparedStatement insertCut(Connection conn) throws SQLException {
    final String sql =
        "INSERT INTO " + DEFAULT_DB + ".cut"
            + "(cid,a,w,b,f,c,nr,ns,fm,lat,bcl,ccl,af,ul,el,lf,cf,libctx_id)"
            + " VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    return conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
  }

  private int insertNewCut(PreparedStatement insertCut, Cut cut, int libctxId) throws SQLException {
    // The 18 setters must keep the order of the column list in insertCut; changing one without the
    // other shifts every later value into the wrong column.
    int col = 0;
    insertCut.setString(++col, cut.cid);
    insertCut.setString(++col, cut.a.summary());
    insertCut.setInt(++col, cut.w.intValue());
    insertCut.setInt(++col, cut.b.intValue());
    // Frequency is stored as whole MHz via valueInMHz().
    insertCut.setLong(++col, cut.f.valueInMHz());
    insertCut.setString(++col, cut.c.summary());
    insertCut.setInt(++col, cut.nr);
    // The ns column receives the negation of cut.us.
    insertCut.setBoolean(++col, !cut.us);
    insertCut.setBoolean(++col, cut.fm);
    insertCut.setInt(++col, cut.tl.intValue());
    // NOTE: bcl, ccl etc. are stored in their summary() form
    insertCut.setString(++col, cut.bcl.summary());
    insertCut.setString(++col, cut.ccl.summary());
    insertCut.setString(++col, cut.af.summary());
    insertCut.setString(++col, cut.ul.summary());
    insertCut.setString(++col, cut.el.summary());
    insertCut.setString(++col, cut.lf.summary());
    insertCut.setString(++col, cut.cf.summary());
    insertCut.setInt(++col, libctxId);
    insertCut.execute();
    // Reads the first generated key; rs.next() is not checked, so the driver must return a key for
    // getInt to succeed.
    final ResultSet rs = insertCut.getGeneratedKeys();
    rs.next();
    // get the generated cut.id
    int cutId = rs.getInt(1);
    rs.close();
    return cutId;
  }

  private PreparedStatement insertCutDiag(Connection conn) throws SQLException {
    final String sql = "INSERT INTO " + DEFAULT_DB + ".cut_diag(cut_id,diag) VALUES (?,?)";
    return conn.prepareStatement(sql);
  }

  private void insertCutDiag(PreparedStatement insertCutDiag, int cutId, String diag)
      throws SQLException {
    int col = 0;
    insertCutDiag.setInt(++col, cutId);
    insertCutDiag.setString(++col, diag);
    insertCutDiag.execute();
  }

  private PreparedStatement insertCutMacro(Connection conn) throws SQLException {
    final String sql =
        "INSERT INTO " + DEFAULT_DB + ".cut_macros(cut_id,macro_id) VALUES(?,?)";
    return conn.prepareStatement(sql);
  }

  private void insertCutMacro(PreparedStatement insertCutMacro, int cutId, int macroId)
      throws SQLException {
    int col = 0;
    insertCutMacro.setInt(++col, cutId);
    insertCutMacro.setInt(++col, macroId);
    insertCutMacro.execute();
  }

  private PreparedStatement insertMacro(Connection conn) throws SQLException {
    final String sql =
        "INSERT INTO " + DEFAULT_DB + ".macro(rid,area_mm,cell_area_mm,"
            + "max_power_mw,static_power_mw,read_access_power_mw,write_access_power_mw,"
            + "amp,gate_count,latency,cell_count_breakup,macro_summary) VALUES(?,?,?,?,?,?,?,?,?,?,?,?)";

    return conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
  }

  private int insertNewMacro(PreparedStatement insertMacro, MacroLike m) throws SQLException {
    int col = 0;
    insertMacro.setInt(++col, m.getResultId());
    insertMacro.setDouble(++col, m.getArea().valueInSqmm());
    insertMacro.setDouble(++col, m.getCellArea().valueInSqmm());
    insertMacro.setDouble(++col, m.getMaxPower().valueInMW());
    insertMacro.setDouble(++col, m.getStaticPower().valueInMW());
    insertMacro.setDouble(++col, m.getMaxDynamicPowerRead().valueInMW());
    insertMacro.setDouble(++col, m.getMaxDynamicPowerWrite().valueInMW());
    // Stores 1 when the memory type's toString() is exactly "AMC", otherwise 0.
    insertMacro.setInt(++col, (m.getMemoryType().toString().equals("AMC") ? 1 : 0));
    insertMacro.setDouble(++col, m.getGateCountWithFlops());
    insertMacro.setInt(++col, m.getLatency().getValue());
    insertMacro.setString(++col, m.getCellCountBreakup().summary());
    insertMacro.setString(++col, m.summary());
    insertMacro.execute();
    final ResultSet rs = insertMacro.getGeneratedKeys();
    rs.next();
    // The returned id is the new macro row's generated key, not m.getResultId(), which was written
    // into rid.
    int resultId = rs.getInt(1);
    rs.close();
    return resultId;
  }

  private PreparedStatement insertLibctx(Connection conn) throws SQLException {
    final String sql = "INSERT INTO " + DEFAULT_DB + ".libctx(v,t,dr,ue,libs) VALUES(?,?,?,?,?)";
    return conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
  }

  private int insertNewLibctx(PreparedStatement insertLibctx, LibContext libctx)
      throws SQLException {
    int col = 0;
    insertLibctx.setString(++col, libctx.getV());
    insertLibctx.setString(++col, libctx.getT());
    insertLibctx.setString(++col, libctx.getDr());
    insertLibctx.setString(++col, libctx.getUe());
    // The library list is stored as the single string from libListAsString().
    insertLibctx.setString(++col, libctx.libListAsString());
    insertLibctx.execute();
    final ResultSet rs = insertLibctx.getGeneratedKeys();
    rs.next();
    int libctxId = rs.getInt(1);
    rs.close();
    return libctxId;
  }


  /* ================================================================================================
   * Persistor Factory.
   */

  public static DBPersistor consDBPersistor(String dbType, String server, int port, String database,
      String username, String password) throws ClassNotFoundException, SQLException {
    // A null or empty database keeps the current schema name, while the subclass still receives
    // the original argument.
    if (database != null && !database.isEmpty())
      DEFAULT_DB = database;
    // Matching is case-sensitive: "MySQL" or any other name falls through to
    // UnsupportedOperationException, and a null dbType throws NullPointerException.
    if (dbType.equals("mysql"))
      return new MySQLDBPersistor(server, port, database, username, password);
    else if (dbType.equals("postgresql"))
      return new PostgreSQLDBPersistor(server, port, database, username, password);
    else
      throw new UnsupportedOperationException(dbType + " not supported");
  }

  // dbOpts has the form dbType:server:port:database:username:password
  public static DBPersistor consDBPersistor(String dbOpts)
      throws ClassNotFoundException, SQLException {
    // Needs at least six colon-separated parts or indexing throws ArrayIndexOutOfBoundsException;
    // split drops trailing empty strings, so an empty password also fails, and a colon inside the
    // password keeps only the text before it. Example: "postgresql:dbhost:5432:stats:u:p" gives
    // port 5432 and database stats.
    final String[] opts = dbOpts.split(":");
    final String dbType = opts[0];
    final String server = opts[1];
    // A non-numeric port throws NumberFormatException.
    final int port = Integer.parseInt(opts[2]);
    final String database = opts[3];
    final String username = opts[4];
    final String password = opts[5];
    return consDBPersistor(dbType, server, port, database, username, password);
  }
}

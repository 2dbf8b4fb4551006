package com.lorravik.common.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads cell properties from one per-memory SQLite database; null results mean the query returned
 * no result set.
 */
public class QueryAPI {
  public static final String categoryInfo = "Category";
  public static final String memoryTypeInfo = "mem_type";
  public static final String processInfo = "process";
  public static final String vddInfo = "vdd";
  public static final String temperatureInfo = "temp";
  public static final String cornerInfo = "corner";
  public static final String foundryInfo = "foundry";

  /**
   * Used in place of a dynamic power that computes to exactly zero, in microwatts.
   */
  public static final Double defaultDynPower = 0.001;



  public static Map<String, String> getGeneralInfo(Connection con) throws Exception {
    String query = "select * from " + "general_info";

    ResultSet result = SQLiteServerUtils.ExecuteQuery(con, query);

    if (result!=null) {
      Map<String, String> genInfo = new HashMap<String, String>();
      // Reads columns without calling next, which relies on the result set already being on its
      // first row.
      String category = result.getString(categoryInfo);
      String mem_type = result.getString(memoryTypeInfo);
      String process = result.getString(processInfo);
      String vdd = result.getString(vddInfo);
      String temp = result.getString(temperatureInfo);
      String corner = result.getString(cornerInfo);
      String foundry = result.getString(foundryInfo);

      genInfo.put(categoryInfo, category);
      genInfo.put(memoryTypeInfo, mem_type);
      genInfo.put(processInfo, process);
      genInfo.put(vddInfo, vdd);
      genInfo.put(temperatureInfo, temp);
      genInfo.put(cornerInfo, corner);
      genInfo.put(foundryInfo, foundry);

      return genInfo;
    }
    else return null;
  }

  /**
   * Returns the id of the first row matching words/bits/mux, or 0 when none matches.
   */
  public static int getMemoryId (Connection con,int mux,int words, int bits) throws Exception {
    String query = "select id from memory_id where row=" + words + " and col=" + bits + " and mux=" + mux;

    ResultSet result = SQLiteServerUtils.ExecuteQuery(con, query);

    if (result!=null) {
      while (result.next()) {
        return result.getInt("id");
      }
    }
    return 0;
  }



  public static Map<String, Integer> getMemIds(Connection con) throws Exception {
    String query = "select id,row,col,mux from memory_id";
    ResultSet result = SQLiteServerUtils.ExecuteQuery(con, query);

    Map<String, Integer> memIds = new HashMap<String, Integer>();

    if (result!=null) {
      while (result.next()) {
        // Keys take the form "row_col_mux", e.g. "1024_32_4".
        memIds.put(result.getString("row") + "_" + result.getString("col") + "_" + result.getString("mux"), result.getInt("id"));
      }
    }
    return memIds;
  }

  public static Double getTcycMin(Connection con, int memId, String rtc, String wtc) throws Exception {
    String query = "select value,tog_slew from clock where memid=? and rtc=? and wtc=? order by tog_slew";

    PreparedStatement stmt = con.prepareStatement(query);
    stmt.setInt(1, memId);
    stmt.setString(2, rtc);
    stmt.setString(3, wtc);
    ResultSet result = stmt.executeQuery();
    if (result!=null) {
      List<Double> tcycSet = new ArrayList<Double>();
      while (result.next()) {
        tcycSet.add(result.getDouble("value"));
      }

      // Takes the larger of the two values just past the middle of the slew-sorted list; with 5
      // values that is max(v[2], v[3]). The list needs at least two entries.
      return Math.max(tcycSet.get(tcycSet.size() / 2), tcycSet.get((tcycSet.size() / 2) + 1));
    }
    else return null;
  }

  public static Double getStaticPower(Connection con, int memId, Double volt) throws Exception {

    //for now only cosidering the worst case static power
    //for vdd=1, vddmc=1 and non- power down mode
    double sPInuW;

    String query = "select value from leak_pwr where memid=" + memId + " and vdd=1 and vddmc=1 and pdwn=0";

    ResultSet result = SQLiteServerUtils.ExecuteQuery(con, query);
    if (result!=null) {
      //values present here are in nW so multiplying it with 10^-3 to get uW
      sPInuW = result.getDouble("value") * 1e-3 * volt * 1e6;
      return sPInuW;
    }
    else return null;


  }

  public static Double getDynamicPower_1R(Connection con, int memId, Double volt) throws Exception {

    //for now only cosidering the worst case dynamic power
    //for vdd=1, vddmc=1 and read
    double dP1RInuW;

    String query = "select value from ac_pwr where memid=" + memId + " and vdd=1 and vddmc=1 and mode=\"read\"";

    ResultSet result = SQLiteServerUtils.ExecuteQuery(con, query);
    if (result!=null) {
      //values present here are in nW so multiplying it with 10^-3 to get uW
      //values are given per MHz, multiplying it by 1 MHz and further multiplying it with 10^-3 to get uW
      dP1RInuW = result.getDouble("value") * 1e-3 * 1 * volt * 1e6;
      //a zero reading falls back to the default value
      return dP1RInuW == 0 ? defaultDynPower: dP1RInuW;
    }
    else return null;


  }


  public static Double getDynamicPower_1W(Connection con, int memId, Double volt) throws Exception {

    //for now only cosidering the worst case dynamic power
    //for vdd=1, vddmc=1 and write
    double dP1WInuW;

    String query = "select value from ac_pwr where memid=" + memId + " and vdd=1 and vddmc=1 and mode=\"write\"";

    ResultSet result = SQLiteServerUtils.ExecuteQuery(con, query);
    if (result!=null) {
      //values present here are in nW so multiplying it with 10^-3 to get uW
      //values are given per MHz, multiplying it by 1 MHz and further multiplying it with 10^-3 to get uW
      dP1WInuW = result.getDouble("value") * 1e-3 * 1 * volt * 1e6;
      // Like the read case, a zero result is replaced by defaultDynPower.
      return dP1WInuW == 0 ? defaultDynPower: dP1WInuW;
    }
    else return null;


  }

  public static Double getDynamicPower_noop(Connection con, int memId, Double volt) throws Exception {


    //for now only cosidering the worst case dynamic power
    //for vdd=1, vddmc=1 and deselect
    double dPNoopInuW;

    String query = "select value from ac_pwr where memid=" + memId + " and vdd=1 and vddmc=1 and mode=\"deselect\"";


    ResultSet result = SQLiteServerUtils.ExecuteQuery(con, query);
    if (result!=null) {
      //values present here are in nW so multiplying it with 10^-3 to get uW
      //values are given per MHz, multiplying it by 1 MHz and further multiplying it with 10^-3 to get uW
      dPNoopInuW = result.getDouble("value") * 1e-3 * 1 * volt * 1e6;
      // Unlike read and write, a zero deselect power is returned as is.
      return dPNoopInuW;
    }
    else return null;
  }


  public static Double getSetupTime(Connection con, int memId) throws Exception {

    //for now only cosidering the worst case
    String query = "select value from setup_rising where memid=" + memId + " order by value desc limit 1";

    ResultSet result = SQLiteServerUtils.ExecuteQuery(con, query);
    if (result!=null) {
      return result.getDouble("value");
    }
    else return null;


  }

  public static Double getTco(Connection con, int memId, String rtc, String wtc) throws Exception {

    // wtc is accepted but not used; only memid and rtc filter the rows.
    String query = "select value from access where memid=? and rtc=? order by value desc limit 1";

    PreparedStatement stmt = con.prepareStatement(query);
    stmt.setInt(1, memId);
    stmt.setString(2, rtc);
    ResultSet result = stmt.executeQuery();
    if (result!=null) {
      return result.getDouble("value");
    }
    else return null;

  }

  public static Double[] getArea(Connection con, int memId) throws Exception {
    String query = "select x,y from area where memid=" + memId;

    ResultSet result = SQLiteServerUtils.ExecuteQuery(con, query);

    if (result!=null) {
      // Both dimensions are scaled by 1000, e.g. 0.25 becomes 250.
      double x = result.getDouble("x") * 1000;
      double y = result.getDouble("y") * 1000;
      return new Double[] {x, y};
    }
    else return null;


  }
}

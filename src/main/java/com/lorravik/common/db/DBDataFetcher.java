/*
 * Reads a vendor/tech compiler config JSON and, for each configured entry, opens its power and
 * timing SQLite databases and builds one unnormalized library limited to the given word and bit
 * lists. Any exception ends the loop and returns the libraries built so far.
 */
package com.lorravik.common.db;

import com.lorravik.common.configs.CompilerConfig;
import com.lorravik.common.configs.ConfigProps;
import com.lorravik.estimator.common.Library;
import com.lorravik.estimator.common.PathUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.util.LinkedList;
import java.util.List;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DBDataFetcher {
  private static final Logger L = LoggerFactory.getLogger(DBDataFetcher.class);

  public static List<Library.UnNormalized> getUnNormalizedLibraryFromDB(String cfgRelPath, String vendor, String tech, List<Integer> words, List<Integer> bits) {
    List<Library.UnNormalized> libList = new LinkedList<Library.UnNormalized>();
    // For vendor v and tech t this reads <cfgRelPath>/v_t.json.
    String cfgFile = cfgRelPath + "/" + vendor + "_" + tech + ".json";
    try {
      InputStream inStr = new FileInputStream(new File(cfgFile));
      if (inStr != null) {
        ObjectMapper mapper = new ObjectMapper();
        // Unknown JSON properties make readValue throw, which aborts the fetch.
        mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, true);
        CompilerConfig CC = new CompilerConfig(mapper.readValue(inStr, CompilerConfig.UnNormalized.class));
        for (String s : CC.getConfigs().keySet()) {
          // Paths are ../libgen/db/<vendor>/<tech> from the working directory, then
          // <compilerName>/<name>.db; the power path differs only by using getPowerDB.
          String timingDB = PathUtils.getRelativeCWD("../libgen/db/" + vendor + "/" + tech).toString() + "/" + CC.getConfigs().get(s).getCompilerName() + "/" + CC.getConfigs().get(s).getTimingDB() + ".db";
          String powerDB = PathUtils.getRelativeCWD("../libgen/db/" + vendor + "/" + tech).toString() + "/" + CC.getConfigs().get(s).getCompilerName() + "/" + CC.getConfigs().get(s).getPowerDB() + ".db";
          L.info("Processing library... " + s);
          Connection conPower = SQLiteServerUtils.getSQLiteConnection(powerDB);
          Connection conTiming = SQLiteServerUtils.getSQLiteConnection(timingDB);
          libList.add(CellGeneratorFromDB.getLibraries(conPower, conTiming, CC, s, words, bits));
        }
      }
    } catch (Exception e) {
      // Errors, including a missing config file, are printed to stdout and not rethrown, so the
      // caller gets the partial, possibly empty, list.
      System.out.println(e.getMessage());
    }
    return libList;
  }
}

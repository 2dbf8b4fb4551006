/*
 * Emits results for internal mode: logs the internal text dump and then, depending on session
 * flags, writes text, JSON, Kryo and Excel files and stores the JSON in a database. The file
 * branch and the database branch share one JSON dump, built by whichever branch runs first.
 */
package com.lorravik.estimator.emit;

import com.lorravik.common.build.Mode;
import com.lorravik.common.util.FileUtils;
import com.lorravik.common.util.KryoUtils;
import com.lorravik.common.util.Utils;
import com.lorravik.common.version.Version;
import com.lorravik.estimator.common.EstimatorRuntimeException;
import com.lorravik.estimator.run.EstimatorCmdLineRunner;
import com.lorravik.estimator.run.EstimatorSession;

import java.io.File;
import java.io.StringReader;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmitterInternal extends Emitter {

  private static final Logger L = LoggerFactory.getLogger(EmitterInternal.class);

  @Override
  public void emitResults(final EstimatorSession session) {

    String txtBlob = EmitText.
        txtDumpOfEstimatorSessionInternal(session);

    EstimatorCmdLineRunner.L.info("\n" + txtBlob);

    // jsnDone guards the dump, so when both file and database output are on, the JSON is generated
    // once and reused.
    String jsnBlob = "";
    boolean jsnDone = false;

    if (session.isPersistToOutFile()) {

      if (! L.isDebugEnabled()) {
        L.info("Persisting .....");
      }

      // Txt and Kryo for Internal
      File outTxtFile  = session.getOutTxtFile();
      File outJsnFile  = session.getOutJsnFile();
      File outKryoFile = session.getOutKryoFile();
      
      File outXlsxFile = session.getOutXlsxFile();
      
      // persist to session Txt
      L.debug("Persisting results to : " + outTxtFile.getAbsolutePath());
      FileUtils.writeToFile(outTxtFile, false, txtBlob);
      
      // json
      if (! jsnDone) {
        jsnBlob = EmitJson.jsnDumpOfEstimatorSession(session);
        jsnDone = true;
      }
      L.debug("Persisting results to : " + outJsnFile.getAbsolutePath());
      FileUtils.writeToFile(outJsnFile,  false, jsnBlob);

      // kryo persisted by EmitterInternal too
      L.debug("Persisting results to : " + outKryoFile.getAbsolutePath());
      // Any Kryo failure, including Errors since Throwable is caught, is only logged, so the Excel
      // and database steps still run.
      try {
        KryoUtils.WriteKryo(session, outKryoFile.getAbsolutePath());
      } catch(Throwable t) {
        // serious but don't die
        L.error("Error persisting kryo to " + outKryoFile.getAbsolutePath());
      }
      
      // Xlsx persisted by EmitterInternal too
      L.debug("Persisting results to: " + outXlsxFile.getAbsolutePath());
      
      // The workbook is built from the same JSON text written to outJsnFile, and always with
      // Mode.INTERNAL.
      Utils.writeWorkbookToFile(
          outXlsxFile, 
          EmitExcel.
            xlsxDumpofEstimatorSession(new StringReader(jsnBlob), Mode.INTERNAL, Version.getVersionString()));
    }

    if (session.isPersistToDB()) {
      // json
      if (! jsnDone) {
        jsnBlob = EmitJson.jsnDumpOfEstimatorSession(session);
        jsnDone = true;
      }
      L.debug("Persisting results to : " + session.getDbPersistor().getConnectionURL());
      
      // and to DB
      try {
        // A SQLException is rethrown as EstimatorRuntimeException; by then any file output has
        // already been written.
        session.getDbPersistor().persist(
            session.getJobId(),
            session.getJtime(),
            jsnBlob, session);
      } catch (SQLException e) {
        throw new EstimatorRuntimeException(e);
      }
    }
  }
}

/*
 * Emits results for non-internal modes: logs the external text table and, when the session
 * persists to a file, writes only an Excel workbook built from the JSON dump.
 */
package com.lorravik.estimator.emit;

import com.lorravik.common.build.Mode;
import com.lorravik.common.util.Utils;
import com.lorravik.common.version.Version;
import com.lorravik.estimator.run.EstimatorCmdLineRunner;
import com.lorravik.estimator.run.EstimatorSession;

import java.beans.ConstructorProperties;
import java.io.File;
import java.io.StringReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class EmitterExternal extends Emitter {
  
  private static final Logger L = LoggerFactory.getLogger(EmitterInternal.class);

  private final Mode mode;
  
  @Override
  public void emitResults(final EstimatorSession session) {

    // Text blob
    String txtBlob = EmitText.
        txtDumpOfEstimatorSessionExternal(session, mode);    
    EstimatorCmdLineRunner.L.info("\n" + txtBlob);


    if (session.isPersistToOutFile()) {
      
      // The "Persisting" info line appears only when debug logging is off; with debug on, the line
      // below logs the exact file path instead.
      if (! L.isDebugEnabled()) {
        L.info("Persisting .....");
      }

      // Xlsx persisted by EmitterExternal
      File outXlsxFile = session.getOutXlsxFile();

      L.debug("Persisting results to : " + outXlsxFile.getAbsolutePath());

    
      // The workbook is read back from the JSON dump, so the spreadsheet holds the same data as
      // jsnDumpOfEstimatorSession.
      String jsnBlob = EmitJson.jsnDumpOfEstimatorSession(session);
      Utils.writeWorkbookToFile(outXlsxFile, 
          EmitExcel.
          xlsxDumpofEstimatorSession(
              new StringReader(jsnBlob), mode, Version.getVersionString()));
    }
  }

  /**
   * Names the constructor parameter "mode" for bean tools that build objects through their
   * constructors.
   */
  @ConstructorProperties("mode")
  public EmitterExternal(final Mode mode) {
    this.mode = mode;
  }

}

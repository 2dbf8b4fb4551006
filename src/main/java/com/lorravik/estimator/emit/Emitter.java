package com.lorravik.estimator.emit;

import com.lorravik.common.build.Mode;
import com.lorravik.estimator.run.EstimatorSession;

import org.codehaus.jackson.JsonNode;

public abstract class Emitter {
  
  public abstract void emitResults(final EstimatorSession session);

  public JsonNode getResultsJsonRoot(final EstimatorSession session) {
    return EmitJson.jsnNodeOfEstimatorSession(session);
  }

  /**
   * Unencrypted mode always gets the internal emitter, whatever the mode is.
   */
  public static Emitter newInstance(Mode mode, boolean isUnencMode) {
    
    // check condition for unencrypted mode first, otherwise it will try to access mode,
    // which will not be available in case of unencrypted flow.
    if (isUnencMode)
    {
       Emitter e = new EmitterInternal();
       return e; 
       
    }
    
    
    switch (mode) {
    case INTERNAL:
      return new EmitterInternal();
    default:
      // EmitterExternal is abstract, so an empty anonymous subclass is created here.
      return new EmitterExternal(mode) {};
    }
  }

}

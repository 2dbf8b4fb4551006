/*
 * Implements the translator contract, which yields a list of emit sessions, with a constructor
 * taking a Jackson JSON root node.
 */
package com.lorravik.ipgen.run;

import com.lorravik.ipgen.emit.session.IEmitSession;

import java.util.List;

import org.codehaus.jackson.JsonNode;

public class IpgenJsonTranslator implements ITranslator {
  public IpgenJsonTranslator(JsonNode rootNode) {

  }

  @Override
  public List<IEmitSession> Translate() {
    return null;
  }
}

/*
 * Contract for producing the list of emit sessions, possibly failing with TranslationException.
 */
package com.lorravik.ipgen.run;

import com.lorravik.ipgen.emit.session.IEmitSession;

import java.util.List;

public interface ITranslator {
  List<IEmitSession> Translate() throws TranslationException;
}

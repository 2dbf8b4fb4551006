/*
 * Enumerates an inclusive sequence of Words values from min up to max, stepping by inc, and
 * returns it wrapped in an RV together with a Diag. The constructors that take Integer arguments
 * only convert each Integer into Words and delegate to the Lombok all-fields constructor.
 */
package com.lorravik.estimator.algo.common;

import com.lorravik.estimator.common.Diag;
import com.lorravik.estimator.common.RV;
import com.lorravik.estimator.common.Words;

import java.util.LinkedList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@AllArgsConstructor
@EqualsAndHashCode
@ToString
public class WordsStrider  implements Stridable<Words> {
	  /**
	   * Both Diag instances are static, so every call returns one of these same two objects.
	   */
	  private static final Diag diagMinMax = Diag.of(Diag.Msg.WORDS_STRIDER1);
	  private static final Diag diagEmpty = Diag.NEW_EMPTY();

	  private final Words min, max, inc;

	  public WordsStrider(Words min, Integer max, Integer inc) {
	    this(min, new Words(max), new Words(inc));
	  }
	  public WordsStrider(Words min, Words max, Integer inc) {
	    this(min, max, new Words(inc));
	  }
	  public WordsStrider(Words min, Integer max, Words inc) {
	    this(min, new Words(max), inc);
	  }
	  public WordsStrider(Integer min, Integer max, Integer inc) {
	    this(new Words(min), new Words(max), new Words(inc));
	  }
	  public WordsStrider(Integer min, Integer max, Words inc) {
	    this(new Words(min), new Words(max), inc);
	  }
	  public WordsStrider(Integer min, Words max, Integer inc) {
	    this(new Words(min), max, new Words(inc));
	  }
	  public WordsStrider(Integer min, Words max, Words inc) {
	    this(new Words(min), max, inc);
	  }

	  @Override public RV<List<Words>> getAllStrides() {
	    List<Words> l = new LinkedList<>();
	    Diag diag = diagEmpty;
	    // When min exceeds max the list stays empty and the min/max diagnostic is attached;
	    // otherwise the shared empty Diag goes back with the list. max itself is included whenever
	    // a step lands exactly on it, because the loop test is <= 0.
	    if (min.compareTo(max) > 0)
	      diag = diagMinMax;
	    else
	      for (Words curr=min; (curr.compareTo(max) <= 0); curr=curr.add(inc)) {
	        l.add(curr);
	      }
	    return RV.of(l,diag);
	  }
}

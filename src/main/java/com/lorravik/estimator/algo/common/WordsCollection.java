/*
 * Static helpers that fold maps into totals: one sums each Words key multiplied by its BankCount,
 * the other sums only the BankCount values whatever the key type. Both start from the ZERO
 * constants, so an empty map yields ZERO.
 */
package com.lorravik.estimator.algo.common;

import com.lorravik.common.util.Summarizable;
import com.lorravik.estimator.common.BankCount;
import com.lorravik.estimator.common.Words;

import java.io.Serializable;
import java.util.Map;

public abstract class WordsCollection  implements Summarizable, Serializable {

	  public static Words calcTotalWords(Map<Words,BankCount> countsByWords) {
		    Words totalWords = Words.ZERO;
		    for (Map.Entry<Words,BankCount> e : countsByWords.entrySet()) {
		      totalWords = totalWords.add(e.getKey().mult(e.getValue()));
		    }
		    return totalWords;
	  }
	  
	  public static <K> BankCount calcTotalBanks(Map<K,BankCount> banksByKey) {
		    BankCount totalBanks = BankCount.ZERO;
		    for (BankCount b : banksByKey.values())
		      totalBanks = totalBanks.add(b);
		    return totalBanks;
  }

}

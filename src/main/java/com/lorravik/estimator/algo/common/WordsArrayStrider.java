/*
 * Enumerates ways to spread a number of words over a fixed number of banks, each way an ordered
 * map from bank width to how many banks have that width. getAllStrides guards against too many
 * banks or too few words per bank, then wraps each candidate in a WordsArray; the public
 * bankStrides overloads convert between Words/BankCount and ints and choose candidates by banking
 * type. The private generator proposes near-uniform and power-of-2-aligned layouts and passes each
 * through addStride, which rejects layouts that fall short and lets the set drop duplicates. A
 * separate enumerator lists integer partitions, memoized in a static cache keyed by value and
 * largest part.
 */
package com.lorravik.estimator.algo.common;

import com.lorravik.common.util.Utils;
import com.lorravik.common.util.Utils.fn1;
import com.lorravik.estimator.algo.AlgoRunnerUtils;
import com.lorravik.estimator.common.BankCount;
import com.lorravik.estimator.common.BankingType;
import com.lorravik.estimator.common.Diag;
import com.lorravik.estimator.common.RV;
import com.lorravik.estimator.common.Words;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;

import lombok.EqualsAndHashCode;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ToString
@EqualsAndHashCode
@RequiredArgsConstructor
public class WordsArrayStrider implements Stridable<WordsArray> {

    private static final Logger L = LoggerFactory.getLogger(WordsArrayStrider.class);

    private static final Diag diagNumBanks = Diag.of(Diag.Msg.WORDS_ARRAY_STRIDER_NUMBANKS);
    private static final Diag diagWords    = Diag.of(Diag.Msg.WORDS_ARRAY_STRIDER_WORDS);
    private static final Diag diagEmpty    = Diag.NEW_EMPTY();

    private final BankCount numBanks;
    private final Words  wordsSum;
    private final BankingType bnkt;

    @Override
    public RV<List<WordsArray>> getAllStrides() {

        List<WordsArray> was = new LinkedList<WordsArray>();

        if (numBanks.intValue() > AlgoRunnerUtils.MAX_BANK_COUNT_FOR_WORDS_ARRAY_STRIDER) return RV.of(was, diagNumBanks);
        Words w = wordsSum.floor(numBanks);
        if (w.compareTo(Words.MIN_WORDS) <0) return RV.of(was,diagWords);

        Collection<LinkedHashMap<Words, BankCount>> strides = bankStrides(numBanks, wordsSum, bnkt);

        for (LinkedHashMap<Words, BankCount> stride : strides) {
            WordsArray wa = new WordsArray(numBanks, stride);
            was.add(wa);
        }

        return RV.of(was,diagEmpty);
    }

    public static Collection<LinkedHashMap<Words, BankCount>> bankStrides (BankCount numBanks, Words numWords, BankingType bnkt){
        Collection<LinkedHashMap<Integer, Integer>> strides = bankStrides(numBanks.intValue(), numWords.intValue(),
                bnkt);

        List<LinkedHashMap<Words, BankCount>> ret = Utils.newArrList(strides.size());
        // Both the result list and each LinkedHashMap keep insertion order, so stride order and
        // width order within a stride survive the conversion.
        for(LinkedHashMap<Integer,Integer> m: strides) {
            LinkedHashMap<Words, BankCount> m1 = Utils.newLinkedHashMap();
            for(Entry<Integer,Integer> e: m.entrySet()) {
                m1.put(new Words(e.getKey()), new BankCount(e.getValue()));
            }
            ret.add(m1);
        }
        return ret;
    }


    public static Collection<LinkedHashMap<Integer,Integer>> bankStrides(int numBanks, int numWords, BankingType bnkt){
        Collection<LinkedHashMap<Integer, Integer>> strides;
        switch(bnkt) {
            case UB:
            {
                strides = Utils.newArrList();
                // UB yields exactly one stride where every bank gets the rounded-up average, e.g.
                // 10 words over 4 banks gives {3:4}, holding 12 words.
                LinkedHashMap<Integer, Integer> stride = Utils.linkedHashMap(Utils.ceil(numWords, numBanks),numBanks);
                strides.add(stride);
                break;
            }
            case FREEFORM:
            {
                strides = bankStrides(numBanks, numWords);
                break;
            }
            case UBR:
            {
                strides = bankStrides(numBanks, numWords);
                // UBR keeps single-width strides and two-width strides in which a width used by
                // one bank is no larger than the other width; e.g. for 10 words over 4 banks {3:3,
                // 1:1} stays, while {2:3, 4:1} and {2:2, 3:2} are dropped.
                strides = Utils.filter(new fn1<Boolean, LinkedHashMap<Integer, Integer>>() {
                    @Override
                    public Boolean invoke(LinkedHashMap<Integer, Integer> m) {
                        if (m.size() <=1) return true;
                        else if (m.size() == 2) {
                            Iterator<Entry<Integer,Integer>> itr = m.entrySet().iterator();
                            Entry<Integer, Integer> e1 = itr.next();
                            Entry<Integer, Integer> e2 = itr.next();
                            return (e1.getValue() == 1 && e1.getKey() <= e2.getKey())   ||
                                    (e2.getValue() == 1 && e2.getKey() <= e1.getKey());
                        }
                        else {
                            return false;
                        }
                    }
                },strides);
                break;
            }
            default:
                // Any banking type other than the three handled ones is rejected with an
                // exception.
                throw new RuntimeException();
        }
        return strides;
    }


    //key: width, value: numberOfBanks of this width (multiplicty)
    private static void addStride(String id, int expectedSumWords, int expectedNumBanks, LinkedHashSet<LinkedHashMap<Integer, Integer>> strides, Integer... is) {
        // is holds width, count pairs and id only labels warnings; a layout is dropped on any
        // negative value or when its words or banks fall below the expectation, but overshoot is
        // accepted and zero counts are skipped.
        LinkedHashMap<Integer, Integer> stride = Utils.newLinkedHashMap();
        int sumWords = 0;
        int numBanks = 0;
        for (int i = 0; i < is.length; i = i + 2) {
            int w = is[i];
            int n = is[i + 1];
            if (w < 0 || n < 0 ) {
                L.warn("Produced incorrect stride - negative numbers !!! "+id+": "+Arrays.toString(is) + " " + expectedSumWords + " "+ expectedNumBanks);
                return;
            }
            else if(n == 0) {
                //do nothing
            }
            else {
                sumWords += (n * w);
                numBanks += n;
                // A width repeated in the pairs is merged by summing its counts, so e.g. (2,3,
                // 2,1) becomes {2:4}.
                stride.put(w, n + (stride.containsKey(w) ? stride.get(w) : 0));
            }
        }
        if (sumWords < expectedSumWords) {
            L.warn("Produced incorrect stride - sumWords lower than expected !!! "+id+": "+Arrays.toString(is) + " " + expectedSumWords + " "+ expectedNumBanks);
            return;
        }
        if (numBanks < expectedNumBanks) {
            L.warn("Produced incorrect stride - numBanks lower than expected !!! "+id+": "+Arrays.toString(is) + " " + expectedSumWords + " "+ expectedNumBanks);
            return;
        }
        // strides is a set of maps, so a layout equal to one produced earlier by another rule is
        // silently ignored while first-produced order is kept.
        strides.add(stride);
    }



    //key: word, value->count
    private static Collection<LinkedHashMap<Integer, Integer>> bankStrides(int numBanks, int numWords) {

        LinkedHashSet<LinkedHashMap<Integer,Integer>> strides = Utils.newLinkedHashSet();

        if (numBanks == 1) {
            addStride("0",numWords, numBanks, strides, numWords,1);
            return strides;
        }
        int rem = numWords % numBanks;
        int avg = numWords / numBanks;
        if(rem == 0) {
            addStride("1",numWords, numBanks, strides, avg, numBanks);
            // An even split whose width is already a power of 2 gets no alternatives, so only the
            // uniform stride is returned.
            if (Utils.isPowerOf2(avg)) {
                return strides;
            }
        }
        else {
            int last = avg + 1 - (numBanks - rem); //last bank size when all other banks get avg + 1 words
            if (last > 0) {
                // Example: 10 words over 4 banks gives avg 2, rem 2 and last 1, so rule 2 yields
                // {3:3, 1:1}, rule 3 {2:2, 3:2} and rule 4 {2:3, 4:1}, each holding 10 words.
                addStride("2",numWords, numBanks, strides, avg + 1, numBanks - 1, last, 1);
            }
            addStride("3",numWords, numBanks, strides, avg, numBanks - rem, avg + 1, rem);
            addStride("4",numWords, numBanks, strides, avg, numBanks - 1, avg + rem, 1);
        }

        int avgTp = Utils.ceil(numWords, numBanks);
        int MAX_POWER_OF_2 = Utils.nextPowerOf2(numWords) / 2;

        // For each power of 2 tp, avgB is avgTp rounded down to a multiple of tp; the loop stops
        // once tp exceeds avgTp and avgB becomes 0.
        for (int tp = 2; tp <= MAX_POWER_OF_2; tp = tp * 2) {
            int remB = avgTp % tp;
            int avgB = avgTp - remB;
            if (avgB == 0) break;
            int totalRemtp = numWords - numBanks * avgB;
            // totalRemtp is what is left after every bank gets avgB, and extraDist is how many
            // banks need extra words in steps of tp; a negative remainder means avgB already
            // over-covers the words.
            int extraDist = totalRemtp <= 0 ? 0 : Utils.ceil(totalRemtp, tp);

            int butlast = avgB + tp;
            int last = numWords - butlast * (numBanks - 1);
            if (last > 0) {
                addStride(tp+" 5",numWords, numBanks, strides, butlast, numBanks-1, last,1 );
            }
            if (extraDist == 0) {
                // When avgB covers all words, e.g. 22 words over 4 banks at tp 2 with avgB 6, the
                // uniform {6:4} is accepted although it holds 24 words.
                addStride(tp+ " 6.1", numWords, numBanks, strides, avgB, numBanks);
            }
            else if(extraDist == 1) {
                addStride( tp +  " 6.2" , numWords, numBanks, strides, avgB, numBanks - 1, avgB + totalRemtp, 1);
            }
            else {
                // Rule 6.3 keeps numBanks - extraDist banks at avgB, raises extraDist - 1 banks by
                // tp and puts the leftover on one bank; e.g. 22 words over 4 banks at tp 4 has
                // avgTp 6, avgB 4, totalRemtp 6 and extraDist 2, giving {4:2, 8:1, 6:1}.
                addStride( tp + " 6.3" , numWords, numBanks, strides, avgB, numBanks - extraDist, avgB + tp, extraDist - 1,
                        avgB + tp + totalRemtp - tp * extraDist, 1);
            }
            int butlastB = avgB;
            // Rule 7 keeps all but one bank at avgB and gives the last bank the rest, e.g. {4:3,
            // 10:1} for 22 words over 4 banks at tp 4.
            int lastB = numWords - butlastB * (numBanks - 1);

            if (lastB > 0) {
                addStride(tp + " 7",numWords, numBanks, strides, butlastB, numBanks - 1, lastB,1 );
            }
        }

        //uniform over the next power of 2 of the rounded-up average
        int avgTpNextPowerOf2 = Utils.nextPowerOf2(avgTp);
        int last = numWords - (numBanks-1) * avgTpNextPowerOf2;
        if (last > 0){
            addStride("8",numWords,numBanks,strides,avgTpNextPowerOf2,numBanks-1, last,1);
        }


        return strides;
    }


    //integer partitions of m (part -> multiplicity), at most r of them; results are memoized
    public static List<LinkedHashMap<Integer,Integer>> allPossibleDistributions(int m, int r){
    	return D(m,m,r);
    }

    public static List<LinkedHashMap<Integer,Integer>> allPossibleDistributions(int m){
    	return allPossibleDistributions(m,Integer.MAX_VALUE);
    }

    private static final LinkedHashMap<Integer,Integer> E0 = new LinkedHashMap<Integer, Integer>();
    private static final List<LinkedHashMap<Integer,Integer>> E1 = Collections.emptyList();
    /**
     * L1 holds one empty partition, the result for m == 0; E0 inside it is never mutated because D
     * copies each partial partition before adding a part.
     */
    private static final List<LinkedHashMap<Integer,Integer>> L1 = Collections.singletonList(E0);

    /**
     * Cache from m to a map from largest part k to partitions; r is not part of the key, so a full
     * list cached earlier is returned whatever limit is asked for.
     */
    private static final ConcurrentHashMap<Integer, LinkedHashMap<Integer, List<LinkedHashMap<Integer, Integer>>>> mem = new ConcurrentHashMap<Integer, LinkedHashMap<Integer, List<LinkedHashMap<Integer, Integer>>>>();

    private static List<LinkedHashMap<Integer,Integer>> D(int m, int k, int r) {

        if(checkInMem(m,k)) return getFromMem(m,k);
    	if(m<0) return E1;
    	if(m==0) return L1;
    	List<LinkedHashMap<Integer,Integer>> ret = Utils.newArrList();
    	int rgot = r;
    	for(int i=1; i<=Math.min(k, m); i++){
    		// Partitions of m - i with parts no larger than i, extended by part i, give each
    		// partition of m with largest part i once; e.g. D(3,3) yields {1:3}, {1:1, 2:1} and
    		// {3:1}.
    		List<LinkedHashMap<Integer,Integer>> sr = D(m-i, i, r);
    		for(LinkedHashMap<Integer,Integer> s: sr){
    			// The copy is needed because sr may be a cached list shared with later callers.
    			LinkedHashMap<Integer,Integer> sc = new LinkedHashMap<Integer,Integer>(s);
    			// add i to sc
    			sc.put(i, 1 + (sc.containsKey(i) ? sc.get(i) : 0 ));
    			ret.add(sc);
                // The stop after r results is applied here, and the partial list is not cached.
                if(--rgot == 0) return ret;
    		}
    	}
        return putInMem(m, k, ret);
    }

    public static void clearDistsMem(){
        mem.clear();
    }

    private static boolean checkInMem(int m, int k) {
        // Creates the inner map for m on first use so putInMem can rely on it existing.
        mem.putIfAbsent(m, new LinkedHashMap<Integer, List<LinkedHashMap<Integer, Integer>>>());
        return mem.get(m).containsKey(k);
    }
    
    private static List<LinkedHashMap<Integer,Integer>> getFromMem(int m, int k) {
        return mem.get(m).get(k);
    }

    private static List<LinkedHashMap<Integer,Integer>> putInMem(int m, int k, List<LinkedHashMap<Integer,Integer>> l) {
        mem.get(m).put(k, l);
        return l;
    }

}

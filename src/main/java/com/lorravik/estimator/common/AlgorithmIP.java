/*
 * Wraps an algorithm name and turns user text into sets of names, checking each one against the
 * algorithms AlgoListing knows. parseIPs treats each group in one of two ways: as an anchored
 * regex that may expand to several names, or as a plus-joined combination that getProperAlgosSet
 * checks. of returns the first result of a comma-separated input. Instances compare and sort by
 * name only.
 */
package com.lorravik.estimator.common;

import com.lorravik.common.util.Summarizable;
import com.lorravik.common.util.Utils;
import com.lorravik.estimator.algo.AlgoBase;
import com.lorravik.estimator.algo.AlgoListing;

import java.beans.ConstructorProperties;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.codehaus.jackson.annotate.JsonProperty;

@ToString
@EqualsAndHashCode
@AllArgsConstructor(onConstructor=@__(@ConstructorProperties("name")))
public class AlgorithmIP implements Summarizable, Comparable<AlgorithmIP> {
	  public static final String ALGO_DELIMITER = "\\+";
	    
	    private final String name;

	  public String name() {
	    return name;
	  }

	  @Override @JsonProperty public String summary() {
	    return name;
	  }
	  
	  // Any failure while parsing, including the empty-result case, is rethrown as
	  // IllegalArgumentException that keeps only the message. Non-String input raises
	  // EstimatorRuntimeException instead.
	  public static AlgorithmIP of(Object o) {
	    if (o instanceof String) {
	      try {
	        LinkedHashSet<AlgorithmIP> ret = parseIPs((String)o,",");
	        if (ret.size() == 0)
	          throw new RuntimeException("No such IP: " + o );
	        else
	          return ret.iterator().next();
	      } catch (Throwable t) {
	        throw new IllegalArgumentException(t.getMessage());
	      }
	    }
	    else throw new EstimatorRuntimeException("Can't make AlgorithmIP of " + o);
	  }

	  public static LinkedHashSet<AlgorithmIP> parseIPs(String input, String delim) {

	    // LinkedHashSet keeps names in the order they are found and drops repeats across groups,
	    // so of returns the first match of the first group.
	    LinkedHashSet<AlgorithmIP> ret = new LinkedHashSet<AlgorithmIP>();

	    List<String> groups = Utils.getGroups(input,delim);

	    for (String group : groups) {
	      Set<String> algos = Utils.newHashSet();
	      
	      // A combination is stored as the group text itself, not as the string getProperAlgosSet
	      // builds. That method runs for its checks, which throw on failure.
	      if (group.split(ALGO_DELIMITER).length > 1){
	    	  if(getProperAlgosSet(group) != null)
	    		  algos.add(group);
	      }
	      else {
		      // A single group is used as a regex anchored at both ends, so a pattern such as ab.*
		      // can add many names, and a group that matches nothing throws.
		      Pattern p = Pattern.compile("^" + group + "$");
		      algos = AlgoListing.getMatchingAlgos(p);
		      if(algos.isEmpty()) {
		    	  throw new RuntimeException("No matching ip found for " + group);
		      }
	      }
	      for (String algo : algos) {
	        ret.add(new AlgorithmIP(algo));
	      }

	    }
	    return ret;
	  }
	  
		// Each plus-separated part must match a known algorithm and be concrete. Every distinct
		// part must share the port capability that AlgoBase.extractPC reports for the first one. A
		// repeated part is still checked for a match and for concreteness but is added only once.
		private static String getProperAlgosSet(String algoComb) {
	        List<String> specificAlgos = Utils.splitIntoStringList(algoComb, ALGO_DELIMITER);
	        Set<String> algos = Utils.newHashSet();
	        String portCap = "";
	        for (String algo : specificAlgos) {
	            Pattern p = Pattern.compile("^" + algo + "$");
	            Set<String> matchingAlgos = AlgoListing.getMatchingAlgos(p);
	            if(matchingAlgos.isEmpty()) {
	                  throw new RuntimeException("No matching ip found for " + algo);
	            }
	            if (!(AlgoBase.getAlgoProps(algo).isConcrete())) {
	                  throw new RuntimeException("Algorithm has to be specified. Cannot use only port capability " + algo);
	            }
	            if (!algos.contains(algo)) {
	            	String pc = AlgoBase.extractPC(algo);
	            	if(portCap.isEmpty()) {
	            		portCap = pc;
	            	}
	            	else {
	            		if(!portCap.equals(pc)) {
	            			throw new RuntimeException("Cannot combine algos of different port capabilities");
	            		}
	            	}
	                  algos.add(algo);
	            }
	        }
	        return Utils.join(ALGO_DELIMITER,algos);
	  }
		
	  // Returns the port capability of the first plus-separated name only. null is reached only
	  // when the split yields no pieces.
	  public static String pcOfAlgos(String algos) {
		  String[] ss = algos.split(ALGO_DELIMITER);
		  for(String algo : ss) {
			  return AlgoBase.extractPC(algo);
		  }
		  return null;
	  }

	  @Override public int compareTo(AlgorithmIP o) {
	    return this.name.compareTo(o.name);
	  }
}

/*
 * Parses a colon-separated list of name=value pairs into a stage count for each ClockGateKey. Each
 * key starts at 0, and only the keys named in the string are overwritten. Names must match an enum
 * constant exactly, because valueOf is case-sensitive, and values must be non-negative integers.
 * After construction the counts are only read, through the get methods and summary.
 */
package com.lorravik.estimator.common;

import com.lorravik.common.util.Summarizable;
import com.lorravik.common.util.Utils;

import java.beans.ConstructorProperties;
import java.io.Serializable;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.Scanner;

import lombok.Getter;

/*
 * This class parses a string of name=value pairs separated by ':' with "flopin", "flopout", "flopmem", "flopecc"
 * and "flopcmd" as attributes, and stores the clock gate stage counts.
 */
public class ClockGateStage implements Summarizable, Serializable {

	private static final long serialVersionUID = 1L;
	public static final String NAME_VALUE_PAIR_SEPARATOR = "=";
	public static final String FIELD_SEPARATOR = ":";
	
	public enum ClockGateKey {
		flopin("Add Clockgate at IP level for inputs"),
		flopout("Add Clockgate at IP level for outputs"),
		flopmem("Add Clockgate at the Cell Level"),
		flopecc("Add Extra Clock Stage for ECC"),
		flopcmd("All the inputs of the Physical Memory are clock gated");
		
		@Getter
		private final String desc;
		
		@ConstructorProperties("desc")
		private ClockGateKey(String desc) {
			this.desc=desc;
		}
	};
	
	/**
	 * Shared instance; the map is filled only in the constructor, so callers can reuse it.
	 */
	public static final ClockGateStage DEFAULT_CGSTAGE = new ClockGateStage("");

	private final EnumMap<ClockGateKey, Integer> clockGateStages = new EnumMap<>(ClockGateKey.class);

	/**
	 * Example: "flopin=1:flopcmd=5" gives flopin 1 and flopcmd 5, and the other three stay 0. A
	 * repeated key keeps its last value. "flopin=1=2" reads as 1 because only two tokens are
	 * taken.
	 */
	public ClockGateStage(String str) {
		// The pre-fill means the int getters never unbox a null for keys missing from the string.
		for(final ClockGateKey cgk : ClockGateKey.values()) {
			this.clockGateStages.put(cgk, 0);
		}	
		Scanner sc1 = null, sc2 = null;
		try {
			sc1 = new Scanner(str).useDelimiter(FIELD_SEPARATOR);
			while (sc1.hasNext()) {
				sc2 = new Scanner(sc1.next()).useDelimiter(NAME_VALUE_PAIR_SEPARATOR);
				if (! sc2.hasNext()) {
					throw new IllegalArgumentException("malformed string: " + str);
				}
				String k = sc2.next();
				if (! sc2.hasNext()) {
					throw new IllegalArgumentException("malformed string: " + str);
				}
				// A non-numeric value fails here with NumberFormatException, not with the messages
				// below.
				int v = Integer.parseInt(sc2.next());
				// The sign is checked before the name, so "bogus=-1" reports a negative value, not
				// an unknown key.
				if(v < 0) {
					throw new IllegalArgumentException("Clock gates, flopin/flopout/flopmem/flopecc/flopcmd values cannot be negative");
				}
				if(ClockGateValueOf(k) == null) {
					 throw new IllegalArgumentException("Cannot map clock gate stage parameter: " + k);
				}
				this.clockGateStages.put(ClockGateValueOf(k),v);
			}	
		} finally {
			if (sc2 != null) {
				sc2.close();
			}
			if (sc1 != null) {
				sc1.close();
			}
		}
	}
	/**
	 * Turns the IllegalArgumentException from valueOf into null, so the constructor can throw its
	 * own message naming the key.
	 */
	private ClockGateKey ClockGateValueOf(String k){
		try {
			return ClockGateKey.valueOf(k);
		}catch(Exception e) {
		}
		return null;
	}
	
	/**
	 * Only a String is accepted; any other object, and null, throws EstimatorRuntimeException.
	 */
	public static ClockGateStage of(final Object o) {
		if (o instanceof String) {
			return new ClockGateStage((String)o);
		} else {
			throw new EstimatorRuntimeException("Can't make Clock Gate Stages of " + o);
		}
	}
	
	public static ClockGateStage parseClockGateStage(String str) {
		return new ClockGateStage(str);
	}
	

	/**
	 * Lists all five keys in enum order, e.g. "flopin=1 | flopout=2 | flopmem=3 | flopecc=4 |
	 * flopcmd=5".
	 */
	@Override
	public String summary() {
		return Utils.join(" | ", Utils.filterNotNull(Utils.map(new Utils.fn1<String, ClockGateKey>() {

			@Override
			public String invoke(final ClockGateKey k) {
				return k + "=" + clockGateStages.get(k);
			}
		}, Arrays.asList(ClockGateKey.values()))));
	}

	public int getflopin() {
		return clockGateStages.get(ClockGateKey.flopin);
	}
	public int getflopout() {
		return clockGateStages.get(ClockGateKey.flopout);
	}
	public int getflopmem() {
		return clockGateStages.get(ClockGateKey.flopmem);
	}
	public int getflopecc() {
		return clockGateStages.get(ClockGateKey.flopecc);
	}
	public int getflopcmd() {
		return clockGateStages.get(ClockGateKey.flopcmd);
	}

	public static void main (String args[]) {
		String input = "flopin=1:flopout=2:flopmem=3:flopecc=4:flopcmd=5";
		ClockGateStage flopStageObj=of(input);
		System.out.println(flopStageObj.summary());
	}

	/**
	 * Copies only flopmem and flopcmd, so flopin, flopout and flopecc become 0. Example: a parent
	 * with flopin=1, flopmem=3 and flopcmd=5 yields "flopmem=3:flopcmd=5".
	 */
	public static ClockGateStage createCellSpecificClockGateStage (ClockGateStage parentClockGateStage) {
		String flopMemArg = 
			"flopmem=" + parentClockGateStage.getflopmem()  + 
			":flopcmd=" + parentClockGateStage.getflopcmd() ;
		return new ClockGateStage(flopMemArg);
	}
}

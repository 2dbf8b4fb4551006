/*
 * Parses a flop-stage spec into an EnumMap in which every key starts at zero, so the getters
 * always find a value. summary prints every key in declaration order, and
 * createCellSpecificFlopStage keeps only flopmem and flopcmd from a parent.
 */
package com.lorravik.estimator.common;

import static com.lorravik.common.util.Utils.filterNotNull;
import static com.lorravik.common.util.Utils.join;
import static com.lorravik.common.util.Utils.map;
import static java.util.Arrays.asList;

import com.lorravik.common.util.Summarizable;
import com.lorravik.common.util.Utils.fn1;

import java.beans.ConstructorProperties;
import java.io.Serializable;
import java.util.EnumMap;
import java.util.Scanner;

/**
 * Parsed from name=value pairs separated by ':', e.g. flopin=1:flopmem=2.
 * Every flop stage that is not given defaults to 0.
 */
public class FlopStage implements Summarizable, Serializable {
	public final static String NAME_VALUE_PAIR_SEPARATOR = "=";
	public final static String FIELD_SEPARATOR = ":";

	public enum FlopKey {
		flopin("Add Flops at IP level for inputs"), flopout(
				"Add Flops at IP level for outputs"), flopmem(
				"Add Flops at the Cell Level"), flopecc(
				"Add Extra Flop Stage for ECC"), flopcmd(
				"All the inputs of the Physical Memory are flopped"), flopcrc(
				"Add Extra Flop Stage for CRC");

		private final String desc;

		@ConstructorProperties("desc")
		FlopKey(String desc) {
			this.desc = desc;
		}

		public String getDesc() {
			return desc;
		}
	}

	/**
	 * An empty spec has no fields, so every stage stays 0.
	 */
	public static final FlopStage DEFAULT_FLOPSTAGE = new FlopStage("");
	private final EnumMap<FlopKey, Integer> flopStages = new EnumMap<FlopKey, Integer>(
			FlopKey.class);

	/**
	 * Keys are the lowercase enum names and are case-sensitive; a repeated key keeps its last
	 * value, and tokens after the value, as in "flopin=1=2", are ignored.
	 */
	public FlopStage(final String spec) {
		for (FlopKey key : FlopKey.values()) {
			flopStages.put(key, 0);
		}

		Scanner sc1 = null;
		Scanner sc2 = null;
		try {
			sc1 = new Scanner(spec).useDelimiter(FIELD_SEPARATOR);
			while (sc1.hasNext()) {
				sc2 = new Scanner(sc1.next()).useDelimiter(NAME_VALUE_PAIR_SEPARATOR);
				// A field with no name or no value throws.
				if (!sc2.hasNext())
					throw new IllegalArgumentException("malformed string: "
							+ spec);
				String k = sc2.next();
				if (!sc2.hasNext())
					throw new IllegalArgumentException("malformed string: "
							+ spec);
				// A non-numeric value throws NumberFormatException.
				int v = Integer.parseInt(sc2.next());
				if (v < 0) {
					throw new IllegalArgumentException(
							"Flop values cannot be negative");
				}
				// Unknown names are turned into null by FlopValueOf, so they fail here with a
				// clear message rather than inside Enum.valueOf.
				if (FlopValueOf(k) == null) {
					throw new IllegalArgumentException(
							"Cannot map flop stage parameter: " + k);
				}

				flopStages.put(FlopValueOf(k), v);
			}
		} finally {
			if (sc2 != null)
				sc2.close();
			if (sc1 != null)
				sc1.close();
		}
	}

	/**
	 * Any exception from the lookup yields null.
	 */
	private FlopKey FlopValueOf(String k) {
		try {
			return FlopKey.valueOf(k);
		} catch (Exception e) {
			return null;
		}
	}

	public static FlopStage of(Object o) {
		if (o instanceof String)
			return new FlopStage((String) o);
		throw new EstimatorRuntimeException("Can't make Flop Stages of " + o);
	}

	public static FlopStage parseFlopStage(String str) {
		return new FlopStage(str);
	}

	public String summary() {
		// Gives e.g. "flopin=1 | flopout=0 | ..." with all six keys.
		return join(" | ", filterNotNull(map(new fn1<String, FlopKey>() {
			public String invoke(FlopKey k) {
				return k + NAME_VALUE_PAIR_SEPARATOR + flopStages.get(k);
			}
		}, asList(FlopKey.values()))));
	}

	public int getflopin() {
		return flopStages.get(FlopKey.flopin);
	}

	public int getflopout() {
		return flopStages.get(FlopKey.flopout);
	}

	public int getflopmem() {
		return flopStages.get(FlopKey.flopmem);
	}

	public int getflopecc() {
		return flopStages.get(FlopKey.flopecc);
	}

	public int getflopcmd() {
		return flopStages.get(FlopKey.flopcmd);
	}

	public int getflopcrc() {
		return flopStages.get(FlopKey.flopcrc);
	}

	/**
	 * test
	 */
	public static void main(String[] args) {
		// Builds a spec setting the six stages to 1 through 6.
		String input = FlopKey.flopin + NAME_VALUE_PAIR_SEPARATOR
				+ "1:" + FlopKey.flopout + NAME_VALUE_PAIR_SEPARATOR + "2:"
				+ FlopKey.flopmem + NAME_VALUE_PAIR_SEPARATOR + "3:"
				+ FlopKey.flopecc + NAME_VALUE_PAIR_SEPARATOR + "4:"
				+ FlopKey.flopcmd + NAME_VALUE_PAIR_SEPARATOR + "5:"
				+ FlopKey.flopcrc + NAME_VALUE_PAIR_SEPARATOR + "6";
		FlopStage flopStageObj = FlopStage.of(input);
		System.out.println(flopStageObj.summary());
		System.out.println(DEFAULT_FLOPSTAGE.summary());
	}

	/**
	 * A parent with flopmem=3 and flopcmd=5 yields "flopmem=3:flopcmd=5"; the other stages drop to
	 * 0.
	 */
	public static FlopStage createCellSpecificFlopStage(
			FlopStage parentFlopStage) {
		String flopMemArg = FlopKey.flopmem + NAME_VALUE_PAIR_SEPARATOR
				+ parentFlopStage.getflopmem() + FIELD_SEPARATOR
				+ FlopKey.flopcmd + NAME_VALUE_PAIR_SEPARATOR
				+ parentFlopStage.getflopcmd();
		return new FlopStage(flopMemArg);
	}
}

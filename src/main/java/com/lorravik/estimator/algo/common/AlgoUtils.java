/*
 * Gives algorithm code flat static helpers for converting integers between the BankCount, Words
 * and Bits unit types, for ECC and log sizing, for latency arithmetic, and for building
 * DynamicPowerBreakup values from macros or macro arrays. Most methods are a single delegation to
 * the argument or to Utils. The power helpers resolve a port-capability name through
 * PortCapability.portCap and pass the caller's CellCountBreakup into each breakup they build or
 * combine.
 */
package com.lorravik.estimator.algo.common;

import com.lorravik.common.util.Utils;
import com.lorravik.estimator.common.BankCount;
import com.lorravik.estimator.common.Bits;
import com.lorravik.estimator.common.CellCountBreakup;
import com.lorravik.estimator.common.DynamicPowerBreakup;
import com.lorravik.estimator.common.Frequency;
import com.lorravik.estimator.common.Latency;
import com.lorravik.estimator.common.MacroLike;
import com.lorravik.estimator.common.PortCapability;
import com.lorravik.estimator.common.Words;

public class AlgoUtils {
	
	/**
	 * These overloads let callers write bank_count(x), words(x) or bits(x) whatever unit x already
	 * has; a conversion carries the raw integer over unchanged, so words(Bits.of(64)) is a Words
	 * of 64, not scaled by any word width.
	 */
	public static BankCount bank_count(BankCount o) { return o; }

	public static BankCount bank_count(Integer o) { return BankCount.of(o); }

	public static BankCount bank_count(Words o) { return BankCount.of(o.intValue()); }

	public static BankCount bank_count(Bits o) { return BankCount.of(o.intValue()); }
	
	public static Words words(BankCount o) { return Words.of(o.intValue()); }

	public static Words words(Integer o) { return Words.of(o); }

	public static Words words(Words o) { return o; }

	public static Words words(Bits o) { return Words.of(o.intValue()); }

	public static Bits bits(BankCount o) { return Bits.of(o.intValue()); }

	public static Bits bits(Integer o) { return Bits.of(o); }

	public static Bits bits(Words o) { return Bits.of(o.intValue()); }

	public static Bits bits(Bits o) { return o; }
	
	// Helper functions...
	public static Bits MT_BITS(BankCount b) { return b.MT_BITS(); }
	public static Bits MT2_BITS(BankCount b) { return b.MT2_BITS(); }
	public static Bits TAG_BITS(BankCount b) { return b.TAG_BITS(); }
	public static Bits ECC_BITS(BankCount b) { return b.ECC_BITS(); }
	/**
	 * Unlike the BankCount overload above, this returns a plain Integer computed from the bit
	 * width by Utils.EccBits.
	 */
	public static Integer ECC_BITS(Bits b) {return Utils.EccBits(b.intValue());}
	/**
	 * Splits the width into two parts rounded up and counts ECC bits per part: for 9 bits, (9+1)/2
	 * = 5, giving 2 × EccBits(5). QEC and OEC do the same with four and eight parts, so 9 bits
	 * gives 4 × EccBits(3) and 8 × EccBits(2).
	 */
	public static Integer HEC_BITS(Bits b) {return 2*Utils.EccBits((b.intValue()+1)/2);}
	public static Integer QEC_BITS(Bits b) {return 4*Utils.EccBits((b.intValue()+3)/4);}
	public static Integer OEC_BITS(Bits b) {return 8*Utils.EccBits((b.intValue()+7)/8);}
	public static Integer lg(Integer o) {return Utils.lg(o);}

	public static BankCount lg(BankCount o) { return BankCount.of(Utils.lg(o.intValue())); }
	public static Words lg(Words o) { return Words.of(Utils.lg(o.intValue())); }
	public static Bits lg(Bits o) { return Bits.of(Utils.lg(o.intValue())); }

	public static Latency lat(Integer o) {return Latency.of(o);}
	public static Latency lat(Latency o) {return o;}

	public static Latency max(Latency... lat) { return Utils.max(lat); }
	public static Latency min(Latency... lat) { return Utils.min(lat); }
	
	public static Latency add(Latency l1, Latency l2) { return l1.add(l2); }
	public static Latency add(Latency l1, Integer l2) { return add(l1, new Latency(l2)); }
	
	public static Latency latencyof(MacroLike type_i){ return type_i.getLatency(); }
			
	public static DynamicPowerBreakup add(DynamicPowerBreakup d1, DynamicPowerBreakup d2, CellCountBreakup ccb) { return d1.add(d2, ccb); }
	public static DynamicPowerBreakup mult(DynamicPowerBreakup d1, Integer k, CellCountBreakup ccb) { return d1.mult(k, ccb); }
	/**
	 * Both operand orders are accepted, and BankCount factors are unwrapped with intValue before
	 * DynamicPowerBreakup.mult.
	 */
	public static DynamicPowerBreakup mult(Integer k, DynamicPowerBreakup d1, CellCountBreakup ccb) { return d1.mult(k, ccb); }
	public static DynamicPowerBreakup mult(DynamicPowerBreakup d1, BankCount k, CellCountBreakup ccb) { return d1.mult(k.intValue(), ccb); }
	public static DynamicPowerBreakup mult(BankCount k, DynamicPowerBreakup d1, CellCountBreakup ccb) { return d1.mult(k.intValue(), ccb); }

	public static DynamicPowerBreakup max(DynamicPowerBreakup... ds) {return Utils.max(ds);}
	public static DynamicPowerBreakup min(DynamicPowerBreakup... ds) {return Utils.min(ds);}

	/**
	 * A null macro yields null instead of a breakup; otherwise the total for the named port
	 * capability is wrapped together with the given cell counts.
	 */
	public static DynamicPowerBreakup dpb(MacroLike type, String _pc, CellCountBreakup ccb) {
		return type == null ? null : new DynamicPowerBreakup(ccb, type.getDynamicPowerBreakupTotal(PortCapability.portCap(_pc)));
	}

	public static DynamicPowerBreakup dpb(MacroArray<?> type, String _pc, CellCountBreakup ccb) {
		return type == null ? null : new DynamicPowerBreakup(ccb, type.dynamicPowerBreakupTotal(PortCapability.portCap(_pc)));
	}

	public static DynamicPowerBreakup dpb(Macro2DArray<?> type, String _pc, CellCountBreakup ccb) {
		return type == null ? null : new DynamicPowerBreakup(ccb, type.dynamicPowerBreakupTotal(PortCapability.portCap(_pc)));
	}
	
	// os holds (port capability, count) pairs; names and bank counts are normalized in place
	public static DynamicPowerBreakup dpb_custom(MacroArray<?> type, Object[] os, CellCountBreakup ccb) {
		
		if(type == null) {
			return null;
		}
		int i = 0;
		// os must have even length because each step reads os[i+1], and every count must be an
		// Integer or a BankCount or the cast fails.
		while(i< os.length) {
			os[i] = os[i] instanceof PortCapability ? os[i] : PortCapability.portCap((String)os[i]);
			os[i+1] = os[i+1] instanceof Integer ? os[i+1] : ((BankCount)os[i+1]).intValue();
			i += 2;
		}
		return new DynamicPowerBreakup(ccb, type.dynamicPowerBreakupTotal_Custom(os));
	}

	public static Double D(BankCount bc) {
		return (double) bc.getValue();
	}
	public static Double D(Frequency f) {
		// The cast makes the division floating point, so the normalized value divided by the MHz
		// multiplier keeps its fraction instead of being truncated.
		return (double) new Long(f.getNormalizedValue())/Frequency.FrequencyUnit.MHz.multiplier;
	}
	public static Double D(Bits   b)  {
		return (double) b.getValue();
	}
	public static Double D(Words   w) {
		return (double) w.getValue();
	}
}

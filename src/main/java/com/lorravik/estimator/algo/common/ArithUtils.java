/*
 * Defines overloaded static add, sub, mult, floor, ceil, rem, div, compare, min and max so
 * algorithm expressions can combine BankCount, Words, Bits, Frequency and Power with each other
 * and with plain Integer or Double values, letting overload resolution pick the result type. Every
 * typed overload delegates to a method on one of its operands or to the shared Utils class, and
 * the class holds no state. Plain Integer operands are either wrapped with the type's of factory
 * or, for commutative operations, swapped so the typed operand handles them. The pairings offered
 * differ per operation, and a pairing with no overload does not compile.
 */
package com.lorravik.estimator.algo.common;

import com.lorravik.common.util.Utils;
import com.lorravik.estimator.common.BankCount;
import com.lorravik.estimator.common.Bits;
import com.lorravik.estimator.common.Frequency;
import com.lorravik.estimator.common.Power;
import com.lorravik.estimator.common.Words;

public final class ArithUtils {

	/**
	 * Integer and Double overloads use Java operators on unboxed values, so a null argument throws
	 * NullPointerException and an Integer sum wraps on int overflow.
	 */
	public static Integer add(Integer o1, Integer o2) { return o1 + o2; }
	public static BankCount add(BankCount o1, BankCount o2) { return o1.add(o2); }
	public static BankCount add(BankCount o1, Integer o2) { return o1.add(o2); }
	/**
	 * With an Integer on the left the operands are swapped so the typed value's add does the work,
	 * which is sound only because addition is commutative; the Words and Bits versions and the
	 * mult overloads swap the same way.
	 */
	public static BankCount add(Integer o1, BankCount o2) { return o2.add(o1); }
	public static Words add(Words o1, Words o2) { return o1.add(o2); }
	public static Words add(Words o1, Integer o2) { return o1.add(o2); }
	public static Words add(Integer o1, Words o2) { return o2.add(o1); }
	public static Bits add(Bits o1, Bits o2) { return o1.add(o2); }
	public static Bits add(Bits o1, Integer o2) { return o1.add(o2); }
	public static Bits add(Integer o1, Bits o2) { return o2.add(o1); }
	/**
	 * Frequency and Power can be added here only to their own type, not to a plain Integer.
	 */
	public static Frequency add(Frequency o1, Frequency o2) { return o1.add(o2); }
	public static Power add(Power o1, Power o2) { return o1.add(o2); }
	public static Double add(Double o1, Double o2) { return o1 + o2; }
	
	public static Integer sub(Integer o1, Integer o2) { return o1 - o2; }
	public static BankCount sub(BankCount o1, BankCount o2) { return o1.sub(o2); }
	public static BankCount sub(BankCount o1, Integer o2) { return o1.sub(o2); }
	/**
	 * Subtraction is not commutative, so an Integer on the left is wrapped with BankCount.of and
	 * the typed sub keeps the order: sub(10, bc) is 10 minus bc, not bc minus 10. The
	 * Integer-first floor, ceil and rem overloads wrap the same way.
	 */
	public static BankCount sub(Integer o1, BankCount o2) { return BankCount.of(o1).sub(o2); }
	public static Words sub(Words o1, Words o2) { return o1.sub(o2); }
	public static Words sub(Words o1, Integer o2) { return o1.sub(o2); }
	public static Words sub(Integer o1, Words o2) { return Words.of(o1).sub(o2); }
	public static Bits sub(Bits o1, Bits o2) { return o1.sub(o2); }
	public static Bits sub(Bits o1, Integer o2) { return o1.sub(o2); }
	public static Bits sub(Integer o1, Bits o2) { return Bits.of(o1).sub(o2); }
	public static Frequency sub(Frequency o1, Frequency o2) { return o1.sub(o2); }
	public static Power sub(Power o1, Power o2) { return o1.sub(o2); }
	public static Double sub(Double o1, Double o2) { return o1 - o2; }
	
	/**
	 * The Integer product wraps silently on overflow, e.g. 65536 × 65536 gives 0.
	 */
	public static Integer mult(Integer o1, Integer o2) { return o1 * o2; }
	public static Double mult(Double o1, Double o2) { return o1 * o2; }
	public static BankCount mult(BankCount o1, BankCount o2) { return o1.mult(o2); }
	public static BankCount mult(BankCount o1, Integer o2) { return o1.mult(o2); }
	public static BankCount mult(Integer o1, BankCount o2) { return o2.mult(o1); }
	public static Words mult(Words o1, Words o2) { return o1.mult(o2); }
	public static Words mult(Words o1, Integer o2) { return o1.mult(o2); }
	public static Words mult(Integer o1, Words o2) { return o2.mult(o1); }
	/**
	 * Mixing Words or Bits with a BankCount yields the Words or Bits type; when the BankCount
	 * comes first, the call goes to BankCount's own mult overload for that type, and the Frequency
	 * and Power versions below do the same.
	 */
	public static Words mult(Words o1, BankCount o2) { return o1.mult(o2); }
	public static Words mult(BankCount o1, Words o2) { return o1.mult(o2); }
	public static Bits mult(Bits o1, Bits o2) { return o1.mult(o2); }
	public static Bits mult(Bits o1, Integer o2) { return o1.mult(o2); }
	public static Bits mult(Integer o1, Bits o2) { return o2.mult(o1); }
	public static Bits mult(Bits o1, BankCount o2) { return o1.mult(o2); }
	public static Bits mult(BankCount o1, Bits o2) { return o1.mult(o2); }
	/**
	 * Frequency and Power are scaled only by an Integer or a BankCount; there is no product of two
	 * Frequency or two Power values.
	 */
	public static Frequency mult(Frequency o1, Integer o2) { return o1.mult(o2); }
	public static Frequency mult(Integer o1, Frequency o2) { return o2.mult(o1); }
	public static Frequency mult(Frequency o1, BankCount o2) { return o1.mult(o2); }
	public static Frequency mult(BankCount o1, Frequency o2) { return o1.mult(o2); }
	public static Power mult(Power o1, Integer o2) { return o1.mult(o2); }
	public static Power mult(Integer o1, Power o2) { return o2.mult(o1); }
	public static Power mult(Power o1, BankCount o2) { return o1.mult(o2); }
	public static Power mult(BankCount o1, Power o2) { return o1.mult(o2); }

	/**
	 * The second argument is the divisor in floor, ceil and rem; a BankCount divisor is accepted
	 * for Words, Bits and Frequency and the result keeps the left operand's type, and Frequency
	 * has no Frequency divisor and Power has none of these operations.
	 */
	public static Integer floor(Integer o1, Integer o2) { return Utils.floor(o1, o2); }
	public static BankCount floor(BankCount o1, BankCount o2) { return o1.floor(o2); }
	public static BankCount floor(BankCount o1, Integer o2) { return o1.floor(o2); }
	public static BankCount floor(Integer o1, BankCount o2) { return BankCount.of(o1).floor(o2); }
	public static Words floor(Words o1, Words o2) { return o1.floor(o2); }
	public static Words floor(Words o1, Integer o2) { return o1.floor(o2); }
	public static Words floor(Integer o1, Words o2) { return Words.of(o1).floor(o2); }
	public static Words floor(Words o1, BankCount o2) { return o1.floor(o2); }
	public static Bits floor(Bits o1, Bits o2) { return o1.floor(o2); }
	public static Bits floor(Bits o1, Integer o2) { return o1.floor(o2); }
	public static Bits floor(Integer o1, Bits o2) { return Bits.of(o1).floor(o2); }
	public static Bits floor(Bits o1, BankCount o2) { return o1.floor(o2); }
	public static Frequency floor(Frequency o1, Integer o2) { return o1.floor(o2); }
	public static Frequency floor(Frequency o1, BankCount o2) { return o1.floor(o2); }
	
	public static Integer ceil(Integer o1, Integer o2) { return Utils.ceil(o1, o2); }
	public static BankCount ceil(BankCount o1, BankCount o2) { return o1.ceil(o2); }
	public static BankCount ceil(BankCount o1, Integer o2) { return o1.ceil(o2); }
	public static BankCount ceil(Integer o1, BankCount o2) { return BankCount.of(o1).ceil(o2); }
	public static Words ceil(Words o1, Words o2) { return o1.ceil(o2); }
	public static Words ceil(Words o1, Integer o2) { return o1.ceil(o2); }
	public static Words ceil(Integer o1, Words o2) { return Words.of(o1).ceil(o2); }
	public static Words ceil(Words o1, BankCount o2) { return o1.ceil(o2); }
	public static Bits ceil(Bits o1, Bits o2) { return o1.ceil(o2); }
	public static Bits ceil(Bits o1, Integer o2) { return o1.ceil(o2); }
	public static Bits ceil(Integer o1, Bits o2) { return Bits.of(o1).ceil(o2); }
	public static Bits ceil(Bits o1, BankCount o2) { return o1.ceil(o2); }
	public static Frequency ceil(Frequency o1, Integer o2) { return o1.ceil(o2); }
	public static Frequency ceil(Frequency o1, BankCount o2) { return o1.ceil(o2); }
	
	public static Integer rem(Integer o1, Integer o2) { return Utils.rem(o1, o2); }
	public static BankCount rem(BankCount o1, BankCount o2) { return o1.rem(o2); }
	public static BankCount rem(BankCount o1, Integer o2) { return o1.rem(o2); }
	public static BankCount rem(Integer o1, BankCount o2) { return BankCount.of(o1).rem(o2); }
	public static Words rem(Words o1, Words o2) { return o1.rem(o2); }
	public static Words rem(Words o1, Integer o2) { return o1.rem(o2); }
	public static Words rem(Integer o1, Words o2) { return Words.of(o1).rem(o2); }
	public static Words rem(Words o1, BankCount o2) { return o1.rem(o2); }
	public static Bits rem(Bits o1, Bits o2) { return o1.rem(o2); }
	public static Bits rem(Bits o1, Integer o2) { return o1.rem(o2); }
	public static Bits rem(Integer o1, Bits o2) { return Bits.of(o1).rem(o2); }
	public static Bits rem(Bits o1, BankCount o2) { return o1.rem(o2); }
	public static Frequency rem(Frequency o1, Integer o2) { return o1.rem(o2); }
	public static Frequency rem(Frequency o1, BankCount o2) { return o1.rem(o2); }
	
	/**
	 * Integer division truncates toward zero, so div(7, 2) is 3 and div(-7, 2) is -3, and a zero
	 * divisor throws ArithmeticException, while the Double version yields infinity or NaN instead.
	 */
	public static Integer div(Integer o1, Integer o2) { return o1 / o2; }
	public static Power div(Power o1, Integer o2) { return o1.div(o2); }
	public static Power div(Power o1, BankCount o2) { return o1.div(o2); }
	public static Double div(Double o1, Double o2) { return o1 / o2; }
	/**
	 * Words is the only unit type with div here; Bits and BankCount have only floor, ceil and rem.
	 */
	public static Words div(Words o1, Integer o2) { return o1.div(o2); }
	
	/**
	 * The raw compareTo result is returned, so for the typed overloads only its sign is meaningful
	 * under the Comparable contract.
	 */
	public static Integer compare(Integer o1, Integer o2) { return o1.compareTo(o2); }
	public static Integer compare(BankCount o1, BankCount o2) { return o1.compareTo(o2); }
	/**
	 * A mixed comparison wraps the Integer in the other operand's type through of, so compare(bc,
	 * 4) compares bc with BankCount.of(4) by BankCount ordering.
	 */
	public static Integer compare(BankCount o1, Integer o2) { return o1.compareTo(BankCount.of(o2)); }
	public static Integer compare(Integer o1, BankCount o2) { return BankCount.of(o1).compareTo(o2); }
	public static Integer compare(Words o1, Words o2) { return o1.compareTo(o2); }
	public static Integer compare(Words o1, Integer o2) { return o1.compareTo(Words.of(o2)); }
	public static Integer compare(Integer o1, Words o2) { return Words.of(o1).compareTo(o2); }
	public static Integer compare(Bits o1, Bits o2) { return o1.compareTo(o2); }
	public static Integer compare(Bits o1, Integer o2) { return o1.compareTo(Bits.of(o2)); }
	public static Integer compare(Integer o1, Bits o2) { return Bits.of(o1).compareTo(o2); }
	public static Integer compare(Frequency o1, Frequency o2) { return o1.compareTo(o2); }
	public static Integer compare(Frequency o1, Integer o2) { return o1.compareTo(Frequency.of(o2)); }
	public static Integer compare(Integer o1, Frequency o2) { return Frequency.of(o1).compareTo(o2); }
	
	/**
	 * Integer min and max go to Math, while the typed versions pass Utils two operands of the same
	 * type, wrapping any Integer with of first.
	 */
	public static Integer min(Integer o1, Integer o2) { return Math.min(o1,o2); }
	public static BankCount min(BankCount o1, BankCount o2) { return Utils.min(o1, o2); }
	public static BankCount min(BankCount o1, Integer o2) { return Utils.min(o1, BankCount.of(o2)); }
	public static BankCount min(Integer o1, BankCount o2) { return Utils.min(BankCount.of(o1), o2); }
	public static Words min(Words o1, Words o2) { return Utils.min(o1, o2); }
	public static Words min(Words o1, Integer o2) { return Utils.min(o1, Words.of(o2)); }
	public static Words min(Integer o1, Words o2) { return Utils.min(Words.of(o1), o2); }
	public static Bits min(Bits o1, Bits o2) { return Utils.min(o1, o2); }
	public static Bits min(Bits o1, Integer o2) { return Utils.min(o1, Bits.of(o2)); }
	public static Bits min(Integer o1, Bits o2) { return Utils.min(Bits.of(o1), o2); }
	public static Frequency min(Frequency o1, Frequency o2) { return Utils.min(o1, o2); }
	public static Frequency min(Frequency o1, Integer o2) { return Utils.min(o1, Frequency.of(o2)); }
	public static Frequency min(Integer o1, Frequency o2) { return Utils.min(Frequency.of(o1), o2); }
	/**
	 * Power has min and max only against another Power, with no Integer form.
	 */
	public static Power min(Power o1, Power o2) { return Utils.min(o1, o2); }
	
	public static Integer max(Integer o1, Integer o2) { return Math.max(o1,o2); }
	public static BankCount max(BankCount o1, BankCount o2) { return Utils.max(o1, o2); }
	public static BankCount max(BankCount o1, Integer o2) { return Utils.max(o1, BankCount.of(o2)); }
	public static BankCount max(Integer o1, BankCount o2) { return Utils.max(BankCount.of(o1), o2); }
	public static Words max(Words o1, Words o2) { return Utils.max(o1, o2); }
	public static Words max(Words o1, Integer o2) { return Utils.max(o1, Words.of(o2)); }
	/**
	 * Mixed max overloads mirror min: max(5, w) is Utils.max(Words.of(5), w), so the result is
	 * always a Words.
	 */
	public static Words max(Integer o1, Words o2) { return Utils.max(Words.of(o1), o2); }
	public static Bits max(Bits o1, Bits o2) { return Utils.max(o1, o2); }
	public static Bits max(Bits o1, Integer o2) { return Utils.max(o1, Bits.of(o2)); }
	public static Bits max(Integer o1, Bits o2) { return Utils.max(Bits.of(o1), o2); }
	public static Frequency max(Frequency o1, Frequency o2) { return Utils.max(o1, o2); }
	public static Frequency max(Frequency o1, Integer o2) { return Utils.max(o1, Frequency.of(o2)); }
	public static Frequency max(Integer o1, Frequency o2) { return Utils.max(Frequency.of(o1), o2); }
	public static Power max(Power o1, Power o2) { return Utils.max(o1, o2); }
}

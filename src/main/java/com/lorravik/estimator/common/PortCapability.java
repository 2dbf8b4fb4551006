/*
 * Parses a port-capability string such as "1R1W" or "1RW2p" into a list of alternative port-count
 * tuples (PC) and an optional PR qualifier. It then answers questions about them: per-kind port
 * maxima, a PC_FORM classification, worst-case power, random activity factors and flop counts.
 * portCap hands out instances from a concurrent cache keyed by the raw string. equals, hashCode
 * and compareTo use the qualifier plus the set of expanded "type1" tuples, not the string.
 * Serialization writes only the string through UnNormalized, and reading it back rebuilds the
 * object through portCap.
 */
package com.lorravik.estimator.common;

import com.lorravik.common.util.Summarizable;
import com.lorravik.common.util.Utils;

import java.beans.ConstructorProperties;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Data;

import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.CommonTokenStream;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

public final class PortCapability implements Comparable<PortCapability>, Summarizable, Serializable
{
	/**
	 * Suffix appended to every upper-cased input before it reaches the lexer.
	 */
	private static final String EOP = "###"; 
	
	/**
	 * The string exactly as passed in; toString and summary return it, and it is the only state
	 * that survives serialization.
	 */
	private final String originalS;
	/**
	 * Alternatives in parser order; form and the flop-count methods look at them by index, so
	 * their order matters.
	 */
	private final List<PC> pcs;
	/**
	 * Union of toType1s over every alternative; equals, hashCode, compareTo and the sub-capability
	 * methods all work from this set.
	 */
	private final Set<PC> type1s;

	/**
	 * Null when the string has no qualifier; pseudo, sequential and writeGrouping then all return
	 * false.
	 */
	private final PR pr;

	/**
	 * Computed once in the constructor from pr and type1s; equals uses it as a fast reject.
	 */
	private final int _hashCode;

	/**
	 * Qualifier flags per constant. Declaration order matters, because compareTo compares two
	 * qualifiers by ordinal, so S ranks lowest and P highest.
	 */
	public enum PR 
	{
		S("s", false, true,  false),
		T("t", false, false, false),
		G("g", false, false, true),
		C("c", false, false, false),
		
		NADJP4 ("4pNADJ", true, false, false),
		NADJP2 ("2pNADJ", true, false, false),
		NADJP1 ("1pNADJ", true, false, false),
		
		P4 ("4p", true, false, false),
		P2 ("2p", true, false, false),
		P1 ("1p", true, false, false),
		P  ("p",  true, false, false);

		private final String id;
		private final boolean pseudo;
		private final boolean sequential;
		private final boolean grouping;
		
		/**
		 * Compares the upper-cased id against the argument as given, so callers must pass upper
		 * case: "4PNADJ" finds NADJP4, but "4pNADJ" matches nothing.
		 */
		public static PR fromId(String id)
		{
			for (PR pr : values())
			{
				if (pr.id.toUpperCase().equals(id))
					return pr;
			}

			// Unknown ids end in an unchecked exception rather than a null result.
			throw new RuntimeException("Don't understand PR: " + id);
		}
		
		@ConstructorProperties({"id", "pseudo", "sequential","grouping"})
		private PR(String id, boolean pseudo, boolean sequential, boolean grouping)
		{
			this.id = id;
			this.pseudo = pseudo;
			this.sequential = sequential;
			this.grouping = grouping;
		}
	}
	
	
	@Data
	public static class PC implements Serializable
	{
		/**
		 * Per-kind port counts; the outer numXxxPorts methods read them, for example k through
		 * numPopPorts and l through numPushPorts.
		 */
		private final int xm, xs, 
		                  r, rw, w, 
		                  ru, 
		                  m, d,
		                  k, l,
		                  c,
		                  a,
		                  j,
		                  b, hu, 
		                  rwj;

		/**
		 * Appends each non-zero count with its suffix in the fixed order shown, so r=1,w=1 gives
		 * "1R1W" and rw=2 gives "2RW"; all zeros give "NOOP". subPortCaps feeds these strings back
		 * into portCap.
		 */
		public String toPortCapString()
		{
			String portCap = ( xm == 0 ? "" : (xm + "XM") )
		                   + ( xs == 0 ? "" : (xs + "XS") )
		                   + ( r == 0 ? "" : (r + "R") ) 
					       + (rw == 0 ? "" : (rw + "RW"))
					       + ( w == 0 ? "" : (w + "W")) 
					       + (ru == 0 ? "" : (ru + "RU")) 
					       + ( m == 0 ? "" : (m + "M")) 
					       + ( d == 0 ? "" : (d + "D")) 
					       + ( k == 0 ? "" : (k + "K")) 
					       + ( l == 0 ? "" : (l + "L")) 
					       + ( c == 0 ? "" : (c + "C")) 
					       + ( a == 0 ? "" : (a + "A")) 
					       + ( j == 0 ? "" : (j + "J"))
					       + ( b == 0 ? "" : (b + "B"))
					       + (hu == 0 ? "" : (hu + "HU"))
					       + ( rwj == 0 ? "" : rwj + "RWJ");
			return portCap.equals("") ? "NOOP" : portCap;
		}
		

		/**
		 * rwj is the fifth parameter, right after rw, unlike the field order, so positional calls
		 * such as the one in toType1s must follow this order. The assert only runs with assertions
		 * enabled.
		 */
		public PC(int xm, int xs, int r, int rw, int rwj, int w, int ru, int m, int d,
				  int k, int l, int c, int a, int j, int b, int hu) {
			assert(xm >= 0 &&
			       xs >= 0 &&
			       r  >= 0 && 
			       rw >= 0 && 
			       w  >= 0 && 
			       ru >= 0 && 
			       m  >= 0 &&
			       d  >= 0 &&
			       k  >= 0 &&
			       l  >= 0 &&
			       c  >= 0 &&
			       a  >= 0 &&
			       hu >= 0 );
			
			this.xm = xm;
			this.xs = xs;
			this.r = r;
			this.rw = rw;
			this.rwj = rwj;
			this.w = w;
			this.ru = ru;
			this.m = m;
			this.d = d;
			this.l = l;
			this.k = k;
			this.c = c;
			this.a = a;
			this.j = j;
			this.b = b;
			this.hu = hu;
		}

		/**
		 * Total of all counts; it bounds the hu loop in toType1s and lets form test whether an
		 * alternative holds a single kind.
		 */
		private int numLines() 
		{ 
			return xm + xs + r + rw + w + ru + m + d + k + l + c + a + j + b + hu + rwj;
		}
		
		/**
		 * Enumerates every tuple whose counts fit under this one, with RW ports folded into plain
		 * R and W. For 1RW, lines=1, rmax=wmax=1 and r1+w1<=1, which gives NOOP, 1R and 1W. For
		 * 1R1W, r1+w1<=2 adds 1R1W, so the 1RW set is a subset of the 1R1W set.
		 */
		private Set<PC> toType1s()
		{
			Set<PC> type1s = new HashSet<PC>();

			final int lines = this.numLines();
			
			// Each RW port may act as either a read or a write, so it raises both ceilings; the w1
			// loop keeps r1+w1 within r+w+rw.
			int rmax  = this.r + this.rw;
			int wmax =  this.w + this.rw;
			
			//create all combinations of xm,xs,r,w,ru
			// i.e., split the RW ports among R/W/RW in all
			// possible combination while the rest are
			// fixed.
			for (int xm1=0; xm1<=this.xm; xm1++)
			for (int xs1=0; xs1<=this.xs; xs1++)
			for (int r1=0; r1<=rmax; r1++) 
			for (int w1=0; w1<=wmax && r1+w1 <= this.r+this.w+this.rw; w1++) 
			for (int ru1=0; ru1<=this.ru; ru1++) 
			for (int m1=0; m1<=this.m; m1++) 
			for (int d1=0; d1<=this.d; d1++) 
			for (int k1=0; k1<=this.k; k1++)
			for (int l1=0; l1<=this.l; l1++)
			for (int c1=0; c1<=this.c; c1++) 
			for (int a1=0; a1<=this.a; a1++)
			for (int t1=0; t1<=this.j; t1++)
			for (int b1=0; b1<=this.b; b1++)
				for (int hu1=0; hu1<=this.hu
					    && r1+w1+ru1+c1+a1+t1+b1+hu1 <= lines; hu1++)
							type1s.add(new PC(xm1, xs1, r1, 0, 0, w1, ru1, m1, d1, k1, l1, c1, a1, t1, b1, hu1));
			
			// Every produced tuple has rw and rwj set to zero.
			return type1s;
		}
	}
	
	/**
	 * Serialization proxy that carries only the original string.
	 */
	public static class UnNormalized implements Serializable {
		private static final long serialVersionUID = 8413741921494628262L;
		public String originalS;
		
		public UnNormalized(PortCapability pc) {
			this.originalS = pc.originalS;
		}
		
        /**
         * Deserialization resolves to the cached instance for that string, so derived fields are
         * rebuilt by parsing rather than read from the stream.
         */
        private Object readResolve() throws ObjectStreamException {
    		return portCap(originalS);
        }

		public UnNormalized() {}

		/**
		 * Lets bean-aware deserializers map a property named originalS onto this argument.
		 */
		@ConstructorProperties("originalS")
		public UnNormalized(String originalS) {
			this.originalS = originalS;
		}

		/**
		 * Compares only the raw strings, so two proxies that rebuild into equal capabilities can
		 * still be unequal here.
		 */
		@Override
		public boolean equals(Object o) {
			if (o == this)
				return true;
			if (!(o instanceof UnNormalized))
				return false;
			UnNormalized other = (UnNormalized) o;
			if (!other.canEqual(this))
				return false;
			if (this.originalS == null ? other.originalS != null : !this.originalS.equals(other.originalS))
				return false;
			return true;
		}

		/**
		 * Lets a subclass refuse equality, which keeps equals symmetric.
		 */
		protected boolean canEqual(Object other) {
			return other instanceof UnNormalized;
		}

		@Override
		public int hashCode() {
			// A null string hashes to the constant 43, which is consistent with equals treating
			// two nulls as equal.
			final int PRIME = 59;
			int result = 1;
			result = result * PRIME + (this.originalS == null ? 43 : this.originalS.hashCode());
			return result;
		}
	}
	
	/**
	 * The serialization stream holds an UnNormalized instead of this object's lists and sets; its
	 * readResolve turns it back into a cached PortCapability.
	 */
	private Object writeReplace() throws ObjectStreamException {
		return new UnNormalized(this.originalS);
	}
	
	/**
	 * Kept out of Jackson output; summary is the property that gets written.
	 */
	@JsonIgnore
	public List<PC> getPCs() 
	{
		return pcs;
	}

	/**
	 * True for the NADJP* and P* qualifiers.
	 */
	public boolean pseudo()
	{
		return pr != null && pr.pseudo;
	}

	/**
	 * Only S sets this flag.
	 */
	public boolean sequential()
	{
		return pr != null && pr.sequential;
	}
	
	/**
	 * Only G sets this flag.
	 */
	public boolean writeGrouping()
	{
		return pr != null && pr.grouping;
	}
	
	// calculate power used by a port in terms of read and write power
	public Power calcPortPowerInTermsOfRW(Power r, Power w)
	{
		// Each alternative costs reads at r, writes at w and each RW port at the larger of r and
		// w; the result is the costliest alternative. With no alternatives it stays Power.ZERO.
		Power p = Power.ZERO;
		for (PC pc : this.pcs)
		{
			Power p1 = ((r.mult(pc.r)).add(w.mult(pc.w))).add(Utils.max(new Power[] { r, w }).mult(pc.rw));
			p = Utils.max(new Power[] { p, p1 });
		}

		return p;
	}
	
	/**
	 * Orders shorter strings first and breaks ties lexicographically. "NOOP" counts as empty, so
	 * it sorts before everything; "2R" comes before "1RW", and "1R" before "1W".
	 */
	public static final Comparator<String> printingComparatorString = new Comparator<String>() {
		@Override
		public int compare(String p1, String p2) {
			if ("NOOP".equals(p1)) p1 = "";
			if ("NOOP".equals(p2)) p2 = "";
			
			int c = p1.length() - p2.length();
			return c == 0 ? p1.compareTo(p2) : c;
		}
	};
	
	/**
	 * Applies the string ordering to summary(), that is the original strings.
	 */
	public static final Comparator<PortCapability> printingComparator = new Comparator<PortCapability>() {
		@Override
		public int compare(PortCapability pc1, PortCapability pc2) {
			return printingComparatorString.compare(pc1.summary(), pc2.summary());
		}
	};
	
	/**
	 * Takes the maximum over alternatives, not the sum: alternatives 2R and 1W give 2. With no
	 * alternatives the result is 0. Every numXxxPorts method below follows this pattern for its
	 * own field.
	 */
	public int numReadPorts()
	{
		int rp = 0;
		for (PC pc : this.pcs)
			rp = Math.max(rp, pc.r);

		return rp;
	}

	public int numWritePorts()
	{
		int wp = 0;
		for (PC pc : this.pcs)
			wp = Math.max(wp, pc.w);

		return wp;
	}
	
	public int numReadWritePorts()
	{
		int rwp = 0;
		for (PC pc : this.pcs)
			rwp = Math.max(rwp, pc.rw);

		return rwp;
	}

	public int numReadUpdatePorts()
	{
		int ru = 0;
		for (PC pc : this.pcs)
			ru = Math.max(ru, pc.ru);

		return ru;
	}
	
	public int numMallocPorts()
	{
		int m = 0;
		for (PC pc : this.pcs)
			m = Math.max(m, pc.m);

		return m;
	}
	
	public int numDequeuePorts()
	{
		int d = 0;
		for (PC pc : this.pcs)
			d = Math.max(d, pc.d);

		return d;
	}
	
	public int numPushPorts()
	{
		int l = 0;
		for (PC pc : this.pcs)
			l = Math.max(l, pc.l); 

		return l;
	}
	
	public int numPopPorts()
	{
		int k = 0;
		for (PC pc : this.pcs)
			k = Math.max(k, pc.k); 

		return k;
	}
	
	public int numCountPorts()
	{
		int c = 0;
		for (PC pc : this.pcs)
			c = Math.max(c, pc.c);
		
		return c;
	}
	
	public int numAccessPorts()
	{
		int a = 0;
		for (PC pc : this.pcs)
			a = Math.max(a, pc.a);
		
		return a;
	}
	
	/**
	 * TCAM count comes from field j.
	 */
	public int numTcamPorts() {
		int j = 0;
		for (PC pc : this.pcs)
			j = Math.max(j, pc.j);
		
		return j;
	}
	
	public int numRWJPorts() {
		int rwj = 0;
		for (PC pc : this.pcs)
			rwj = Math.max(rwj, pc.rwj);
		
		return rwj;
	}
	
	public int numBcamPorts() {
		int i = 0;
		for (PC pc : this.pcs)
			i = Math.max(i,  pc.b);
		
		return i;
	}
	
	public int numHashUpdatePorts() {
		int hu = 0;
		for (PC pc : this.pcs) 
			hu = Math.max(hu, pc.hu);
		
		return hu;
	}
	
	public int numNaxiMasterPorts() {
		int xm = 0;
		for (PC pc : this.pcs) 
			xm = Math.max(xm, pc.xm);
		
		return xm;
	}
	
	public int numNaxiSlavePorts() {
		int xs = 0;
		for (PC pc : this.pcs) 
			xs = Math.max(xs, pc.xs);
		
		return xs;
	}
	
	/**
	 * Sums the per-kind maxima, so it can exceed the line count of any single alternative:
	 * alternatives 2R and 2W give 4. form relies on this total.
	 */
	public int numPorts()
	{
		return numNaxiMasterPorts() + numNaxiSlavePorts() + numReadPorts() + numWritePorts() + numReadWritePorts() + numReadUpdatePorts() + 
		       numMallocPorts() + numDequeuePorts() + numPushPorts() + numPopPorts() + numCountPorts() + numAccessPorts() + 
			   numTcamPorts() + numBcamPorts() + numHashUpdatePorts() + numRWJPorts();
	}
	
	/**
	 * Shapes recognized by form; OTHER covers everything else.
	 */
	public static enum PC_FORM { 
		NOOP,pXMqXS,
		nR,nW,nRW,nRmW,nRmRWpW,nRormW,
		nM, nRmM, 
		nK, nL, nKmL,
		nRormM,
		nRmMpD, nD,
		nC, nA, nCormA,
		nRU, nWmRU, nRmRU, nRmWkMpD,
		nRs, nWs, nRmWs,nRp, nWp, nRmWp, nRmWt, nRmWc, nRmWg, nRWs,
		nB, nBmHU, nBormHU, 
		OTHER
	};

	/**
	 * The checks run in order and the first match wins. For example, 2R1W has t=3, r=2 and w=1:
	 * the XM+XS, R, W and RW tests fail, and t==r+w returns nRmW.
	 */
	public PC_FORM form()
	{
		// treat NOOP as a special pc
		if (this.equals(PC_NOOP))
			return PC_FORM.NOOP;

		// With a qualifier, only that qualifier's branch is tried, and a miss returns OTHER
		// without reaching the unqualified checks below.
		if (pr != null)
		{
			if (pr.sequential)
			{
				int t = numPorts();
				int r = numReadPorts();
				int w = numWritePorts();
				int rw = numReadWritePorts();
				// For 4RWs, t=4, r=0, w=0 and rw=4, so the third test returns nRWs.
				if (t == r)
					return PC_FORM.nRs;
				else if (t == w)
					return PC_FORM.nWs;
				else if (t == rw)
					return PC_FORM.nRWs;
				else if (t == (r + w))
					return PC_FORM.nRmWs;
			}
			else if (pr.pseudo)
			{
				int t = numPorts();
				int r = numReadPorts();
				int w = numWritePorts();
				if (t == r)
					return PC_FORM.nRp;
				else if (t == w)
					return PC_FORM.nWp;
				else if (t == (r+w))
					return PC_FORM.nRmWp;
			}
			else if (pr == PR.T)
			{
				int t = numPorts();
				int r = numReadPorts();
				int w = numWritePorts();
				if (t == (r+w))
					return PC_FORM.nRmWt;
			}
			else if (pr == PR.C)
			{
				int t = numPorts();
				int r = numReadPorts();
				int w = numWritePorts();
				if (t == (r+w))
					return PC_FORM.nRmWc;
			}
			else if (pr == PR.G)
			{
				int t = numPorts();
				int r = numReadPorts();
				int w = numWritePorts();
				if (t == (r+w))
					return PC_FORM.nRmWg;
			}
			
			
			return PC_FORM.OTHER;
		}

		// With one alternative, the maxima are exactly its counts. For 1R1RW, t=2: r+w=1 fails and
		// r+w+rw=2 matches, giving nRmRWpW. For 2R1W6M2D, t=11: r+m=8 and r+m+d=10 fail, and
		// r+w+m+d=11 gives nRmWkMpD.
		if (pcs.size() == 1)
		{

			int t = numPorts();
			int xm = numNaxiMasterPorts();
			int xs = numNaxiSlavePorts();
			int r = numReadPorts();
			int w = numWritePorts();
			int rw = numReadWritePorts();
			int m = numMallocPorts();
			int d = numDequeuePorts();
			int l = numPushPorts();
			int k = numPopPorts();
			int c = numCountPorts();
			int a = numAccessPorts();
			int ru = numReadUpdatePorts();
			int b = numBcamPorts();
			int hu = numHashUpdatePorts();
			
			// Order decides overlaps; for example, a pure read string stops at nR before any sum
			// test is reached.
			if (t == xm+xs)
				return PC_FORM.pXMqXS;
			else if (t == r)
				return PC_FORM.nR;
			else if (t == w)
				return PC_FORM.nW;
			else if (t == rw)
				return PC_FORM.nRW;
			else if (t == r+w)
				return PC_FORM.nRmW;
			else if (t == r+w+rw)
				return PC_FORM.nRmRWpW;
			else if (t == c)
				return PC_FORM.nC;
			else if (t == a)
				return PC_FORM.nA;
			else if (t == m)
				return PC_FORM.nM;
			else if (t == d)
				return PC_FORM.nD;
			else if (t == r+m)
				return PC_FORM.nRmM;	
			else if (t == r+m+d)
				return PC_FORM.nRmMpD;	
			else if (t == k)
				return PC_FORM.nK;
			else if (t == l)
				return PC_FORM.nL;
			else if (t == k+l)
				return PC_FORM.nKmL;
			else if (t == ru)
				return PC_FORM.nRU;
			else if (t == w+ru)
				return PC_FORM.nWmRU;
			else if (t == r+ru)
				return PC_FORM.nRmRU;	
			else if (t == r+w+m+d)
				return PC_FORM.nRmWkMpD;	
			else if (t == b)
				return PC_FORM.nB;
			else if (t == b + hu)
				return PC_FORM.nBmHU;
		}

		else if (pcs.size() == 2)
		{
			// The two alternatives are checked by position: the first must hold only R lines and
			// the second only W lines for nRormW, so the reverse order falls through to OTHER.
			PC pc1 = pcs.get(0);
			PC pc2 = pcs.get(1);
			
			if (pc1.numLines() == pc1.r && pc2.numLines() == pc2.w)
				return PC_FORM.nRormW;
			else if (pc1.numLines() == pc1.c && pc2.numLines() == pc2.a)
				return PC_FORM.nCormA;
			else if (pc1.numLines() == pc1.r && pc2.numLines() == pc2.m)
				return PC_FORM.nRormM;	
			else if (pc1.numLines() == pc1.b && pc2.numLines() == pc2.hu)
				return PC_FORM.nBormHU;
		}
		// Three or more alternatives, or no matching pattern, give OTHER.
		return PC_FORM.OTHER;
	}

	/**
	 * Parses first, then builds type1s from the parsed alternatives, then reads pr; the hash comes
	 * last because it needs both. Any parser exception is rethrown unchecked with the input in the
	 * message.
	 */
	private PortCapability(String originalS)
	{
		this.originalS = originalS;
		// Upper-casing makes "1rw" and "1RW" parse alike; they are still separate cache keys in
		// portCap, but the resulting objects are equal.
		PortCapabilityLexer lex = new PortCapabilityLexer(new ANTLRStringStream(originalS.toUpperCase() + EOP));
		CommonTokenStream tokens = new CommonTokenStream(lex);
		PortCapabilityParser parser = new PortCapabilityParser(tokens);

		try
		{
			parser.expr();
		}
		catch(Exception e)
		{
			throw new RuntimeException("Could not construct portcapability object for " + originalS, e);
		}

		this.pcs = parser.getPcs();

		// Duplicate tuples produced by different alternatives merge here through PC equality.
		final Set<PC> type1s = new HashSet<PC>();
		for (PC pc : this.pcs)
			type1s.addAll(pc.toType1s());
		this.type1s = type1s;

		this.pr = parser.getPr();

		this._hashCode = _hashCode(this.pr, this.type1s);
	}

	/**
	 * Turns each expanded tuple back into a cached capability through its string. The
	 * LinkedHashSet keeps the type1s iteration order and drops repeats, so 1RW yields NOOP, 1R and
	 * 1W.
	 */
	public Set<PortCapability> subPortCaps() 
	{
		return Utils.reduce(new Utils.fn2<Set<PortCapability>, Set<PortCapability>, PC>() { public Set<PortCapability> invoke(Set<PortCapability> p1, PC p2) { p1.add(portCap(p2.toPortCapString())); return p1; }}, 
			new LinkedHashSet<PortCapability>(), type1s);
	}
	
	/**
	 * Same as subPortCaps, but tuples with any RU ports are skipped.
	 */
	public Set<PortCapability> subAFPortCaps()
	{
		return Utils.reduce(new Utils.fn2<Set<PortCapability>, Set<PortCapability>, PC>() { public Set<PortCapability> invoke(Set<PortCapability> p1, PC p2) { if (p2.ru ==0) p1.add(portCap(p2.toPortCapString())); return p1; }}, 
			new LinkedHashSet<PortCapability>(), type1s);
	}
	
	/**
	 * Keyed by the exact input string and shared by all threads.
	 */
	private static final ConcurrentHashMap<String, PortCapability> L1Cache = new ConcurrentHashMap<String, PortCapability>();

	/**
	 * Static initializers run in text order, so L1Cache must stay declared above these constants;
	 * otherwise portCap would find it still null.
	 */
	public final static PortCapability PC_1R = portCap("1R");
	public final static PortCapability PC_1W = portCap("1W");
	public final static PortCapability PC_2R = portCap("2R");
	public final static PortCapability PC_2W = portCap("2W");
	public final static PortCapability PC_1RW = portCap("1RW");
	public final static PortCapability PC_1R1W = portCap("1R1W");
	public final static PortCapability PC_2RW = portCap("2RW");
	public final static PortCapability PC_1R2W = portCap("1R2W");
	public final static PortCapability PC_1R3W = portCap("1R3W");
	public final static PortCapability PC_2R1W = portCap("2R1W");
	public final static PortCapability PC_2R2W = portCap("2R2W");
	public final static PortCapability PC_3R2W = portCap("3R2W");
	public final static PortCapability PC_4R2W = portCap("4R2W");
	public final static PortCapability PC_1R1W1J = portCap("1R1W1J");
	public final static PortCapability PC_1RWJ = portCap("1RWJ");
	// pseudo ports
	public final static PortCapability PC_1R1W1p = portCap("1R1W1p");
	public final static PortCapability PC_1R1W2p = portCap("1R1W2p");
	public final static PortCapability PC_1RW2p  = portCap("1RW2p");
	public final static PortCapability PC_1RW4p  = portCap("1RW4p");
	/**
	 * form, compareTo and getRandomAf test against this instance with equals.
	 */
	public final static PortCapability PC_NOOP  = portCap("NOOP");
	public final static PortCapability PC_1R1W1pNADJ = portCap("1R1W1pNADJ");
	public final static PortCapability PC_1RW2pNADJ = portCap("1RW2pNADJ");

	/**
	 * externalUserString indexes this by RW count minus one, so only 1 to 4 RW ports get a name.
	 */
	private final static String [] rwOnlyNames = new String[] {"single", "dual", "triple", "quad"};
	/**
	 * If two threads miss on the same key, both parse it, but putIfAbsent makes both return the
	 * first stored instance, so each key maps to one object.
	 */
	public static PortCapability portCap(String pcStr)
	{
		PortCapability pc = L1Cache.get(pcStr);
		if (pc == null)
		{
			pc = new PortCapability(pcStr);
			PortCapability pc1 = L1Cache.putIfAbsent(pcStr, pc);
			if (pc1 != null)
				pc = pc1;
		}
		
		return pc;
	}

	/**
	 * Rebuilds the capability from the proxy's string, just as readResolve does.
	 */
	public static PortCapability portCap(final UnNormalized un) {
		return portCap(un.originalS);
	}

	@Override
	public int hashCode()
	{
		return this._hashCode;
	}

	/**
	 * Uses exactly the fields equals compares, so equal objects always share a hash.
	 */
	private static int _hashCode(PR pr, Set<PC> type1s)
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((pr == null) ? 0 : pr.hashCode());
		result = prime * result + ((type1s == null) ? 0 : type1s.hashCode());
		return result;
	}

	/**
	 * Compares only class, pr and type1s; originalS and the alternatives list are ignored.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		PortCapability other = (PortCapability) obj;
		// The hash is derived from pr and type1s, so a mismatch already proves the objects differ.
		if (this._hashCode != other._hashCode)
			return false;
		if (pr == null) {
			if (other.pr != null)
				return false;
		} else if (!pr.equals(other.pr))
			return false;
		if (type1s == null) {
			if (other.type1s != null)
				return false;
		} else if (!type1s.equals(other.type1s))
			return false;
		return true;
	}

	/**
	 * Returns 0 only for equal objects. Otherwise it returns 1 when the Utils subset tests pass
	 * under the qualifier rules below, and -1 in every remaining case, including pairs with no
	 * subset relation. Qualifiers are compared by PR ordinal.
	 */
	@Override
	public int compareTo(PortCapability o)
	{
		if (this.equals(o)) return 0;

		if ((this.pr == null && o.pr == null && Utils.isProperSubset(type1s, o.type1s)) || 
		    (this.pr != null && o.pr != null && Utils.isProperSubset(type1s, o.type1s) && this.pr.compareTo(o.pr) >= 0) ||
			(this.pr != null && o.pr != null && Utils.isSubset(type1s, o.type1s) && this.pr.compareTo(o.pr) > 0))
			return 1;

		// we have a pseudo port. it cannot be compared
		if (this.pr != null)
		{
			// A qualified capability ranks above only NOOP, with one named exception: 1R1W1p ranks
			// above 1RW.
			if (o.equals(PC_NOOP) || (this.equals(PC_1R1W1p) && o.equals(PC_1RW)))
				return 1;
			else
				return -1;
		}

		// Reached only without a qualifier, when o has one or the earlier proper-subset test
		// failed.
		if (this.pr == null && Utils.isSubset(type1s, o.type1s))
			return 1;
		else
			return -1;		
	}
	
	/**
	 * 2RW gives "dual port", 1RW2p gives "single port (pseudo)" and a single-alternative 5RW gives
	 * "5 port". Several alternatives that are not all RW fall back to the raw string, without the
	 * " port" suffix.
	 */
	public String externalUserString()
	{
		String ret = "";
		if (this.numReadWritePorts() == this.numPorts() && this.numReadWritePorts() > 0 && this.numReadWritePorts() <= rwOnlyNames.length)
			ret += rwOnlyNames[this.numReadWritePorts() - 1];
		else if (this.pcs.size() == 1)
			ret += this.numPorts();

		if ("".equals(ret))
			ret = this.summary();
		else
			ret += " port";

		// sequential is tested first, although no PR constant sets both flags.
		if (this.sequential())
			ret += " (sequential)";
		else if (this.pseudo())
			ret += " (pseudo)";

		return ret;
	}

	/**
	 * Returns the input string as given, without normalization.
	 */
	public String toString()
	{
		return this.originalS;
	}

	/**
	 * Joins the expanded tuples with "|" in HashSet iteration order; 1RW gives NOOP, 1R and 1W in
	 * some order.
	 */
	public String detailedToString()
	{
		String ret = "";
		if (this.type1s.size() > 0)
		{
			Iterator<PC> it = this.type1s.iterator();
			ret += it.next().toPortCapString();
			while (it.hasNext())
				ret += "|" + it.next().toPortCapString();
		}

		return ret;
	}

	/**
	 * Jackson writes this raw string as the capability's JSON form.
	 */
	@Override
	@JsonProperty
	public String summary() 
	{
		return this.originalS;
	}
	
	/**
	 * Gives each alternative a random weight and random read and write activity, normalizes the
	 * weights to sum to 1, and adds the weighted pairs. The result is formatted as "read:write" in
	 * hundredths. For a single 1R1W with draws 0.37 and 0.50, the result is "37:50".
	 */
	public ActivityFactor getRandomAf(Random rnd)
	{
		if (this.equals(PC_NOOP)) return new ActivityFactor("0:0");
		
		double[] weights = new double[this.pcs.size()];
		double[][] fs = new double[this.pcs.size()][];
		
		for (int i = 0; i < this.pcs.size(); i++)
		{
			PC pc = this.pcs.get(i);
			
			weights[i] = random_uniform(rnd);
			double[] raf = getRandomAfNR(pc.r, rnd);
			double[] waf = getRandomAfNW(pc.w, rnd);
			double[] rwaf = getRandomAfNRW(pc.rw, rnd);
			fs[i] = sum_afs(raf, waf, rwaf);
		}
		
		// If every weight draw is 0, the weights stay 0 and the result is "0:0".
		normalize_weights(weights);
		
		for (int i = 0; i < fs.length; i++)
		{
			fs[i][0] *= weights[i];
			fs[i][1] *= weights[i];
		}
			
		final double[] af = sum_afs(fs);

		// The cast truncates, and values can pass 100 when counts exceed 1: 2R with a draw of 0.8
		// gives 160.
		return new ActivityFactor((int)(af[0] * 100.0) + ":" + (int)(af[1] * 100.0));
	}
	
	/**
	 * Adds the pairs element-wise, starting from {0,0}; each step builds a new array rather than
	 * writing into an input.
	 */
	private double[] sum_afs(double[]... iss)
	{
		return Utils.reduce(new Utils.fn2<double[],double[],double[]>() { public double[]invoke(double[]sum,double[]is){ return 
			new double[]{sum[0] + is[0],sum[1] + is[1]}; } }, 
			new double[2], 
			Arrays.<double[]>asList(iss));
	}
	
	/**
	 * Works in place; a zero total leaves the weights unchanged instead of dividing by zero.
	 */
	private void normalize_weights(double[] weights)
	{
		double sum = 0;
		for (int i = 0; i < weights.length; i++)
			sum += weights[i];
		
		if (sum == 0) return;
		
		for (int i = 0; i < weights.length; i++)
			weights[i] /= sum;
	}
	
	private double[] getRandomAfNR(int r, Random rnd)
	{
		double[] af = new double[] {r * random_uniform(rnd), 0};
		return af;
	}
	
	private double[] getRandomAfNW(int w, Random rnd)
	{
		return new double[] {0, w * random_uniform(rnd)};
	}
	
	/**
	 * A second draw splits the RW activity between read and write: f=0.6 with a draw of 0.25 gives
	 * {0.15, 0.45}.
	 */
	private double[] getRandomAfNRW(int rw, Random rnd)
	{
		double f = rw * random_uniform(rnd);
		double r = random_uniform(rnd);
		return new double[] {f * r, f * (1.0 - r)};
	}
	
	/**
	 * One of 101 evenly spaced values from 0.00 to 1.00 inclusive.
	 */
	private double random_uniform(Random rnd)
	{
		return (double)(rnd.nextInt(101))/100.0;
	}
	
	/**
	 * Prints form() for several sample strings, building each with the constructor directly
	 * instead of through portCap.
	 */
	public static void main(String[] arg){
		System.out.println("pc : 4RU - "+new PortCapability("4RWs").form().name());
		System.out.println("pc : 4RU - "+new PortCapability("4RU").form().name());
		System.out.println("pc : 1R1RW - "+new PortCapability("1R1RW").form().name());
		System.out.println("pc : 1RW1W - "+new PortCapability("1RW1W").form().name());
		System.out.println("pc : 2R1RU - "+new PortCapability("2R1RU").form().name());
		System.out.println("pc : 2R1W6M2D - "+new PortCapability("2R1W6M2D").form().name());
		System.out.println("pc : 1R1W1pNADJ - "+new PortCapability("1R1W1pNADJ").form().name());

	}

	// number of flops needed to register the inputs (flop-in) or
	// outputs (flop-out) of a port capability, based on its form.
	
	public static Integer getNumFlopsForFlopIn(final PortCapability portCapability,
            final Integer addressWidth,
            final Integer dataWidth) {
		// Counts registers on the port's inputs.
		return getNumFlopsForFlopInOrFlopOut(portCapability, addressWidth, dataWidth, true);
	}
	
	public static Integer getNumFlopsForFlopOut(final PortCapability portCapability,
            final Integer addressWidth,
            final Integer dataWidth) {
		// Counts registers on the port's outputs.
		return getNumFlopsForFlopInOrFlopOut(portCapability, addressWidth, dataWidth, false);
	}

	/**
	 * The first alternative's counts enter the formulas, except the DPRAM write count, which is the
	 * maximum across alternatives. The form picks the formula, and any
	 * form not listed, or a capability with no alternatives, gives 0. Example for nRmW 1R1W with
	 * address width 10 and data width 32: flop-in = 1*(10+1) + 1*(10+32+2) = 55, and flop-out =
	 * 1*(32+3) = 35.
	 */
	public static Integer getNumFlopsForFlopInOrFlopOut(final PortCapability portCapability,
												final Integer addressWidth,
												final Integer dataWidth,
												final Boolean isFlopIn) {
		// A capability with no alternatives leaves pc null, and the method then returns 0.
		PortCapability.PC pc =
				(portCapability.getPCs().size() != 0) ?
				portCapability.getPCs().get(0) : null;

		if (pc != null) {
			// form() is recomputed in each test but depends only on fixed state, so every call
			// agrees. For nRW 2RW with address width 8 and data width 16, flop-in is 2*(8+16+2)=52
			// and flop-out is 2*(16+3)=38.
			if (portCapability.form().equals(PortCapability.PC_FORM.nRmW) 
				|| portCapability.form().equals(PortCapability.PC_FORM.nRormW)) {
				// DPRAM
				return (isFlopIn ? 
						(pc.r * (addressWidth + 1) + 
						portCapability.numWritePorts() * (addressWidth + dataWidth + 2)) 
						: pc.r * (dataWidth + 3));
			} 
			else if (portCapability.form().equals(PortCapability.PC_FORM.nRmM)) {
				// Malloc Free interface
				return (isFlopIn ? 
						(pc.r * (addressWidth + 1) + 
						pc.m * (dataWidth + 1)) 
						: pc.r * (dataWidth + 3) + pc.m * (addressWidth + 1));
			} 
			else  if (portCapability.form().equals(PortCapability.PC_FORM.nRW)) {
				// SPRAM
				return (isFlopIn ? 
						(pc.rw * (addressWidth + dataWidth + 2))
						: pc.rw * (dataWidth + 3));
			} 
			else  if (portCapability.form().equals(PortCapability.PC_FORM.nRU)) {
				// nRU
				return (isFlopIn ? 
						(pc.ru * (addressWidth + dataWidth + 2))
						: pc.ru * (dataWidth + 3));
			} 
			else  if (portCapability.form().equals(PortCapability.PC_FORM.nRmRWpW)) {
				 
				// nR + nRWpW
				if (pc.r == 0) {
					// Applies to strings such as 1RW1W; with widths 10 and 32, flop-in is 44+44=88
					// and flop-out is 35.
					return (isFlopIn ? 
							(pc.rw * (addressWidth + dataWidth + 2) + pc.w * (addressWidth + dataWidth + 2)) 
							: pc.rw * (dataWidth + 3));
				} else {
					// For 1R1RW with widths 10 and 32, flop-in is 11+44=55 and flop-out is
					// 35+35=70.
					return (isFlopIn ? 
							(pc.r * (addressWidth + 1) + pc.rw * (addressWidth + dataWidth + 2)) 
							: pc.r * (dataWidth + 3) + pc.rw * (dataWidth + 3));
				}
			} 
			else  if (portCapability.form().equals(PortCapability.PC_FORM.nWmRU)) {
				// nW + nRU
				return (isFlopIn ? 
						(pc.w * (addressWidth + dataWidth + 2) + pc.ru * (addressWidth + dataWidth + 2)) 
						: pc.ru * (dataWidth + 3));
			} 
			else  if (portCapability.form().equals(PortCapability.PC_FORM.nRmMpD)) {
				// mRdFIFO
				return (isFlopIn ? 
						(pc.r * (addressWidth + 1) + 
						pc.m * (dataWidth + 1) + 
						pc.d * (addressWidth + 1)) 
						: pc.r * (dataWidth + 3) + pc.m * (addressWidth + 1));
			} 
			else  if (portCapability.form().equals(PortCapability.PC_FORM.nCormA)) {
				// nC and nA
				return (isFlopIn ? 
						(pc.c * (addressWidth + dataWidth + 2) + 
						pc.a * (addressWidth + dataWidth + 2)) 
						: 
						(pc.c * 2 + 
						 pc.a * (dataWidth + 3)));
			} 
			else  if (portCapability.form().equals(PortCapability.PC_FORM.nRmWkMpD)) {
				// PIFO
				return (isFlopIn ? 
						(pc.r * (addressWidth + 1) + 
						pc.w * (addressWidth + dataWidth + 2) +
						pc.m * (dataWidth + 1) +
						pc.d * (addressWidth + 1))
						: 
						(pc.r * (dataWidth + 3) + 
						 pc.m * (addressWidth + 1)));
			} 
			else  if (portCapability.form().equals(PortCapability.PC_FORM.nKmL)) {
				// nK + nL
				return (isFlopIn ? 
						(pc.k * (addressWidth + 1) + 
						pc.l * (addressWidth + dataWidth + 2))
						: 
						(pc.k * (dataWidth + 3)));
			}
		}

		// Any form without a formula above also ends here with 0.
		return 0;
	}
	
}

package com.lorravik.estimator.algo;

import com.lorravik.common.util.Utils;
import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.algo.common.AlgoUtils;
import com.lorravik.estimator.algo.common.MacroArray;
import com.lorravik.estimator.algo.common.NumBanks;
import com.lorravik.estimator.algo.common.WordsArray;
import com.lorravik.estimator.common.BankCount;
import com.lorravik.estimator.common.Bits;
import com.lorravik.estimator.common.CellCountBreakup;
import com.lorravik.estimator.common.DynamicPowerBreakup;
import com.lorravik.estimator.common.Frequency;
import com.lorravik.estimator.common.Latency;
import com.lorravik.estimator.common.MacroDynamicPower;
import com.lorravik.estimator.common.MacroLike;
import com.lorravik.estimator.common.PortCapability;
import com.lorravik.estimator.common.Roles;
import com.lorravik.estimator.common.Words;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * - type1 : array of base macros
 * - type2 : base macro
 * - type3 : macro read and written on every access
 */
public class MM_2R4W_dp_MT extends MM_2R4W_ABSTRACT implements MacroLike { 
      /**
       * type1, type2 and type3 hold the sub-macros; each paired count records how many times that
       * sub-macro is used, and the pairs are what _types keys on for equality and hashing.
       */
      private final MacroArray<MacroLike> type1;
      private final int type1_n;
	  public static final Roles type1_roles = new Roles("BASE");               
	  public String getAlgo(){return "2R4W_dp_MT";}
      private final MacroLike type2; 
	  private final int type2_n;
	  public static final Roles type2_roles = new Roles("BASE");
	  private final MacroLike type3;
	  private final int type3_n;
	  public static final Roles type3_roles = new Roles("UNDEFINED");
      private final BankCount n;
      private final WordsArray ws;
      private final Bits bP;
      private final Bits p;
      private final Words wP;
      private final NumBanks numBanks; 
      
        public String getActualAlgo() {
          return "2R4W_dp_MT";
        }
             
          @Override
          public List<AtomicReference<?>> allRefsToCleanupBeforeReporting() {
            List<AtomicReference<?>> ret = Utils.newArrList(super.allRefsToCleanupBeforeReporting());     
            ret.add(_dpRef);   
            return ret;
          }

          /**
           * Caches the hash of _types after the first call, so _types must not be changed after
           * construction or the cached value goes stale.
           */
          private final AtomicReference<Integer> _hashCodeRef = new AtomicReference<Integer>();
          @Override
          public int hashCode() {
            Integer hashCode = _hashCodeRef.get();
            if (hashCode == null) {
              hashCode = _types.hashCode();
              _hashCodeRef.set(hashCode);
            }
            return hashCode;
          }
          
          @Override
          public boolean equals(Object obj) {
            if (this == obj)
              return true;
            if (obj == null)
              return false;
            if (getClass() != obj.getClass())
              return false;
            MM_2R4W_dp_MT other = (MM_2R4W_dp_MT) obj;
            // Equality depends only on _types; the n, ws, bP, p, wP and numBanks fields play no
            // part in it.
            return _types.equals(other._types);
          }
          public MM_2R4W_dp_MT(
                  final AlgoRunner _ar, 
                  final AlgoContext _ax, 
                  final Frequency f, 
                  final Words w, 
                  final Bits b,  
                  final BankCount n, 
                  final WordsArray ws,
                  final Bits bP,
                  final Bits p,
                  final Words wP,
                  final NumBanks numBanks,
              	  final MacroArray<MacroLike> type1, 
              	  final int type1_n, 
            	  final MacroLike type2, 
            	  final int type2_n, 
            	  final MacroLike type3,
            	  final int type3_n) {
        		// The "type1", "type2" and "type3" keys keep this insertion order in the
        		// LinkedHashMap, so anything that iterates types() sees them in this order.
        		super(_ar, _ax, f, w, b);
        		this.type1 = type1;
        		this.type1_n = type1_n;
        		this.type2 = type2;
        		this.type2_n = type2_n;
        		this.type3 = type3;
        		this.type3_n = type3_n;
        		this.n = n;
        		this.ws = ws;
        		this.bP = bP;
        		this.p = p;
        		this.wP = wP;
        		this.numBanks = numBanks;
          /*
           * We're storing our sub-macros in a LinkedHashMap, the key being the name
           * for the kind of type, and the value being a Pair of the Macro object 
           * itself and an integer, which is the number of times the particular macro
           * is used in this case.
        		 */
        _types = Utils.newLinkedHashMap();
        _types.put("type1", new Utils.Pair<Object,Integer>(type1, type1_n));
        _types.put("type2", new Utils.Pair<Object,Integer>(type2, type2_n));
        _types.put("type3", new Utils.Pair<Object,Integer>(type3, type3_n));
        }

        @Override
        public LinkedHashMap<String,Utils.Pair<Object,Integer>> types() {
          return _types;
        }

        private final LinkedHashMap<String,Utils.Pair<Object,Integer>> _types;  
        
        /**
         * The "macro dynamic power" describes the relationship between
         * every port capability offered by this macro and the dynamic 
         * power associated with performing that port capability on the
         * macro. A port capability may be nothing more than a single 
         * read (1R) or write (1W), or it may be any discrete combination
         * of reads and writes (xRyW)
         */
        private final AtomicReference<MacroDynamicPower> _dpRef = new AtomicReference<MacroDynamicPower>();
        
        /**
         * See {@link #_dpRef}.
         */
        public MacroDynamicPower getMacroDynamicPower() {
          // The power table is built once and cached in _dpRef. It is rebuilt only after a caller
          // clears that reference, which is why _dpRef is listed in
          // allRefsToCleanupBeforeReporting.
          MacroDynamicPower mdyn = _dpRef.get();
          if (mdyn == null) {
            mdyn = new MacroDynamicPower();
            CellCountBreakup _c = getCellCountBreakup();
            mdyn.addForTotal(PortCapability.portCap("NOOP"), new DynamicPowerBreakup(_c));
            
            //
            // reads and writes to type3
            //
            final DynamicPowerBreakup RS = AlgoUtils.dpb(type3, "1R", _c);
            final DynamicPowerBreakup WS = AlgoUtils.dpb(type3, "1W", _c);

            //
            // reads and writes to type1 / type2
            //
            final DynamicPowerBreakup RB = AlgoUtils.max(
            		AlgoUtils.dpb(type1, "1R", _c),
            		AlgoUtils.dpb(type2, "1R", _c)
            );
            final DynamicPowerBreakup WB = AlgoUtils.max(
            		AlgoUtils.dpb(type1, "1W", _c),
            		AlgoUtils.dpb(type2, "1W", _c)
            );

            //
            // reads and writes to MEMOIR memory
            //
            final DynamicPowerBreakup t1R = AlgoUtils.add(RS,RB, _c);
            final DynamicPowerBreakup t1W = AlgoUtils.add(AlgoUtils.add(RS,WS, _c),WB, _c);

            // port capabilities considered:
            // 1R, 1W, 2W, 3W, 4W, {1R,2R}, {1R,2R}+{1W,2W,3W,4W}
            mdyn = mdyn.addForTotal(PortCapability.portCap("1R"), t1R);
            mdyn = mdyn.addForTotal(PortCapability.portCap("1W"), t1W);
            // A multiport cost is the per-port cost times the number of ports. With t1W=7, 4W
            // comes to 28, and 2R4W comes to 4+4+28=36 when t1R=4.
            mdyn = mdyn.addForTotal(PortCapability.portCap("2W"), AlgoUtils.mult(2,t1W, _c)); 
            mdyn = mdyn.addForTotal(PortCapability.portCap("3W"), AlgoUtils.mult(3,t1W, _c));
            mdyn = mdyn.addForTotal(PortCapability.portCap("4W"), AlgoUtils.mult(4,t1W, _c));
            mdyn = mdyn.addForTotal(PortCapability.portCap("1R1W"),  AlgoUtils.add(t1R,t1W, _c));
            mdyn = mdyn.addForTotal(PortCapability.portCap("1R2W"), AlgoUtils.add(t1R,AlgoUtils.mult(2,t1W, _c), _c));
            mdyn = mdyn.addForTotal(PortCapability.portCap("1R3W"), AlgoUtils.add(t1R,AlgoUtils.mult(3,t1W, _c), _c));
            mdyn = mdyn.addForTotal(PortCapability.portCap("1R4W"), AlgoUtils.add(t1R,AlgoUtils.mult(4,t1W, _c), _c));
            // 2R is summed as t1R+t1R rather than mult(2,t1R). In this example both come to 8.
            mdyn = mdyn.addForTotal(PortCapability.portCap("2R"),  AlgoUtils.add(t1R,t1R, _c)); 
            mdyn = mdyn.addForTotal(PortCapability.portCap("2R1W"), AlgoUtils.add(AlgoUtils.add(t1R,t1R, _c),t1W, _c));
            mdyn = mdyn.addForTotal(PortCapability.portCap("2R2W"), AlgoUtils.add(AlgoUtils.add(t1R,t1R, _c),AlgoUtils.mult(2,t1W, _c), _c));
            mdyn = mdyn.addForTotal(PortCapability.portCap("2R3W"), AlgoUtils.add(AlgoUtils.add(t1R,t1R, _c),AlgoUtils.mult(3,t1W, _c), _c));
            mdyn = mdyn.addForTotal(PortCapability.portCap("2R4W"), AlgoUtils.add(AlgoUtils.add(t1R,t1R, _c),AlgoUtils.mult(4,t1W, _c), _c));

            /*
             * Workaround for the case when the total is not defined for a
             * particular pc but either the write breakup itself or the read
             * breakup itself is defined: the total is filled in from the
             * read and write breakups.
             */
            for (PortCapability pc : mdyn.portCapSet()) {
              if (mdyn.getForTotal(pc) == null) {
                final DynamicPowerBreakup r = mdyn.getForRead(pc);
                final DynamicPowerBreakup w = mdyn.getForWrite(pc);
                // If only one of the read and write breakups exists, that one is used as the
                // total. If both are null, the total stays null.
                mdyn = mdyn.addForTotal(pc, r == null ? w : w ==null ? r : r.add(w, _c));
              }
            }
          
            _dpRef.set(mdyn);
          }
          return mdyn;
        }

        @Override
        public com.lorravik.estimator.common.Latency getNonFloppedLatency() {
          // Latency is one type3 access followed by the slower of type1 and type2, matching the
          // serial order used in the power model.
          return AlgoUtils.add(type3.getLatency(), AlgoUtils.max(type1.getLatency(), type2.getLatency()));
        }

      @Override
      public String toString() {
        // The cached hash and power references are printed as their AtomicReference form, so their
        // output changes depending on whether they have been computed yet.
        return "MM_2R4W_dp_MT(type1=" + type1 + ", type1_n=" + type1_n + ", type2=" + type2 + ", type2_n=" + type2_n
            + ", type3=" + type3 + ", type3_n=" + type3_n + ", n=" + n + ", ws=" + ws + ", bP=" + bP + ", p=" + p
            + ", wP=" + wP + ", numBanks=" + getNumBanks() + ", _types=" + _types + ", _hashCodeRef=" + _hashCodeRef
            + ", _dpRef=" + _dpRef + ")";
      }

	@Override
	public NumBanks getNumBanks() {
      return numBanks;
	}

}

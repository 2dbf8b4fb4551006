/*
 * Models a macro composed of four sub-macros with instance counts and derives its per-port dynamic
 * power and latency from them. The constructor records the geometry values, including an extra nP
 * count, and builds an insertion-ordered map of the four (macro, count) pairs. Only that map
 * decides equals and the lazily cached hash. getMacroDynamicPower combines the sub-macros' read
 * and write power once and caches the result in an AtomicReference exposed through
 * allRefsToCleanupBeforeReporting. Latency is the first sub-macro's latency plus a fixed 4.
 */
package com.lorravik.estimator.algo;

import com.lorravik.common.util.Utils;
import com.lorravik.common.util.Utils.Pair;
import com.lorravik.estimator.algo.common.AlgoContext;
import com.lorravik.estimator.algo.common.AlgoUtils;
import com.lorravik.estimator.algo.common.ArithUtils;
import com.lorravik.estimator.algo.common.NumBanks;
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

import static com.lorravik.estimator.common.PortCapability.portCap;

public class MM_1RW_A27 extends MM_1RW_ABSTRACT implements MacroLike
{
    /**
     * First slot; its power and its latency are read below, so it must not be null.
     */
    private final MacroLike  type1;
    private final int        type1_n;
    /**
     * Role labels common to all instances: slots one and two are BASE, and slots three and four
     * UNDEFINED.
     */
    public static final Roles type1_roles = new Roles( "BASE" );

    private final MacroLike  type2;
    private final int        type2_n;
    public static final Roles type2_roles = new Roles( "BASE" );

    private final MacroLike  type3;
    private final int        type3_n;
    public static final Roles type3_roles = new Roles( "UNDEFINED" );

    private final MacroLike  type4;
    private final int        type4_n;
    public static final Roles type4_roles = new Roles( "UNDEFINED" );

    /**
     * The same fixed name is returned by getActualAlgo, so both report one value.
     */
    @Override
    public String getAlgo()
    {
        return "1RW_A27";
    }

    @Override
    public String getActualAlgo()
    {
        return "1RW_A27";
    }

    /**
     * Appends the power cache to a copy of the parent's list; the hash cache is not included.
     */
    @Override
    public List<AtomicReference<?>> allRefsToCleanupBeforeReporting()
    {
        List<AtomicReference<?>> ret = Utils.newArrList( super.allRefsToCleanupBeforeReporting() );
        ret.add( _dpRef );
        return ret;
    }

    /**
     * Only m enters a calculation, as the m - 1 multiplier on base read power; n, nP and the bit
     * and word values are only printed by toString.
     */
    private final BankCount m;
    private final BankCount  n;
    private final Bits       bP;
    private final Bits       bPP;
    private final BankCount  nP;
    private final Words      wP;
    private final Words      wPP;
    private final Words      wPPP;
    private final Words      wPPPP;
    private final Bits       p;
    private final NumBanks numBanks;
    private final Double gateCount;

    /**
     * Ordered slot name to (macro, count) pairs; the sole basis of equals and hashCode.
     */
    private final LinkedHashMap<String, Pair<Object, Integer>> _types;

    /**
     * Null until the first hashCode call, then the stored hash.
     */
    private final AtomicReference<Integer>        _hashCodeRef  = new AtomicReference<Integer>();
    /**
     * Null until the first getMacroDynamicPower call, then the stored result.
     */
    private final AtomicReference<MacroDynamicPower>         _dpRef        = new AtomicReference<MacroDynamicPower>();

    /**
     * Hashes the map on first call and returns the stored value after that; racing threads store
     * identical values, so the unlocked check is harmless.
     */
    @Override
    public int hashCode()
    {
        Integer hashCode = _hashCodeRef.get();
        if( hashCode == null )
        {
          hashCode = _types.hashCode();
          _hashCodeRef.set( hashCode );
        }
        return hashCode;
    }

    @Override
    public boolean equals( Object obj )
    {
        if( this == obj ) return true;

        if( obj == null ) return false;
        // Requires the exact same class, so subclasses and other algorithms never compare equal;
        // nP and the other geometry values do not count.
        if( getClass() != obj.getClass() ) return false;
        MM_1RW_A27 other = (MM_1RW_A27)obj;
        return _types.equals( other._types );
    }

    /**
     * Passes frequency, words and bits to the parent and stores every other argument unchanged,
     * without checks.
     */
    public MM_1RW_A27( AlgoRunner _ar, AlgoContext _ax
                     , Frequency f, Words w, Bits b
                     , BankCount m, BankCount n, Bits bP, Bits bPP, BankCount nP, Words wP, Words wPP, Words wPPP, Words wPPPP, Bits p
                     , NumBanks numBanks, Double gateCount
                     , MacroLike  type1, int type1_n
                     , MacroLike  type2, int type2_n
                     , MacroLike  type3, int type3_n
                     , MacroLike  type4, int type4_n
                     )
    {
        super( _ar, _ax, f, w, b );

        this.type1   = type1;
        this.type1_n = type1_n;

        this.type2   = type2;
        this.type2_n = type2_n;

        this.type3   = type3;
        this.type3_n = type3_n;

        this.type4   = type4;
        this.type4_n = type4_n;

        this.m        = m;
        this.n        = n;
        this.bP       = bP;
        this.bPP      = bPP;
        this.nP       = nP;
        this.wP       = wP;
        this.wPP      = wPP;
        this.wPPP     = wPPP;
        this.wPPPP    = wPPPP;
        this.p        = p;
        this.numBanks = numBanks;
        this.gateCount = gateCount;

        // Slots are inserted type1 to type4, which fixes iteration order for types() and the map's
        // printed form.
        this._types = Utils.newLinkedHashMap();
        this._types.put( "type1", new Pair<Object,Integer>( type1, type1_n ) );
        this._types.put( "type2", new Pair<Object,Integer>( type2, type2_n ) );
        this._types.put( "type3", new Pair<Object,Integer>( type3, type3_n ) );
        this._types.put( "type4", new Pair<Object,Integer>( type4, type4_n ) );
    }

    /**
     * Returns the internal map, not a copy; changes made after hashCode has cached its value break
     * agreement with equals.
     */
    @Override
    public LinkedHashMap<String, Pair<Object,Integer>> types()
    {
        return _types;
    }

    @Override
    public MacroDynamicPower getMacroDynamicPower()
    {
        // Cached result is reused; simultaneous first calls may each compute one, and the last
        // stored wins.
        MacroDynamicPower mdyn = _dpRef.get();
        if( mdyn == null )
        {
            mdyn = new MacroDynamicPower();

            // Every combining step below is given this one cell-count breakdown.
            CellCountBreakup _c = getCellCountBreakup();
            // The idle port is given an empty breakdown built from the cell counts alone.
            mdyn.addForTotal( portCap( "NOOP"), new DynamicPowerBreakup( _c ) );

            // From type3: RS is one read, WS is double its one-write power.
            DynamicPowerBreakup RS = AlgoUtils.dpb( type3, "1R", _c );
            DynamicPowerBreakup WS = AlgoUtils.mult( 2, AlgoUtils.dpb( type3, "1W", _c ), _c );

            // Same pattern for type4, giving RC and WC.
            DynamicPowerBreakup RC = AlgoUtils.dpb( type4, "1R", _c );
            DynamicPowerBreakup WC = AlgoUtils.mult( 2, AlgoUtils.dpb( type4, "1W", _c ), _c );

            // RB is type1's read; WB is type1's write plus type2's write plus (m - 1) × RB: m = 2,
            // RB = 5 and writes of 3 give WB = 3 + 3 + 5 = 11.
            DynamicPowerBreakup RB = AlgoUtils.dpb( type1, "1R", _c );
            DynamicPowerBreakup WB = AlgoUtils.add( AlgoUtils.add( AlgoUtils.dpb( type1, "1W", _c )
                                                                 , AlgoUtils.dpb( type2, "1W", _c ),  _c )
                                                  , AlgoUtils.mult( ArithUtils.sub( m, 1 ), RB,  _c )
                                                  , _c );

            // Read port sums one read of type3, type4 and type1.
            DynamicPowerBreakup g1R_G  = AlgoUtils.add( AlgoUtils.add( RS, RC, _c ), RB, _c );

            // Write port is RS + WS + RC + max(WC, WB); for RS = 2, WS = 6, RC = 1, WC = 4 and WB
            // = 11 that is 2 + 6 + 1 + 11 = 20.
            DynamicPowerBreakup g1W_G = AlgoUtils.add( AlgoUtils.add( AlgoUtils.add( RS, WS, _c )
                                                                                ,    RC
                                                                                , _c )
                                                     , AlgoUtils.max( WC, WB )
                                                     , _c );

            // Read-only and write-only ports: the unused direction is stored as null so the loop
            // below totals just the other side.
            mdyn = mdyn.addForRead  ( portCap( "1R"), g1R_G );
            mdyn = mdyn.addForWrite ( portCap( "1R"), null  );

            mdyn = mdyn.addForRead  ( portCap( "1W"), null   );
            mdyn = mdyn.addForWrite ( portCap( "1W"), g1W_G  );


            // For each port lacking a total, uses read plus write, or the single non-null side, so
            // the 1R total is g1R_G and the 1W total is g1W_G.
            for( PortCapability pc : mdyn.portCapSet() )
            {
                if( mdyn.getForTotal( pc ) == null )
                {
                    DynamicPowerBreakup r = mdyn.getForRead( pc );
                    DynamicPowerBreakup w = mdyn.getForWrite( pc );
                    mdyn = mdyn.addForTotal( pc, r == null ? w : ( w == null ? r : r.add( w, _c ) ) );
                }
            }
            // Keeps the result; later calls return it without recomputing.
            _dpRef.set( mdyn );
        }
        return mdyn;
    }

    /**
     * Type1's latency plus 4; a null type1 throws NullPointerException here.
     */
    @Override
    public Latency getNonFloppedLatency()
    {
        return AlgoUtils.add( type1.getLatency(), 4 );
    }

    /**
     * Lists every field, nP included, and both caches; AtomicReference prints the held value, null
     * before first use.
     */
    @Override
    public String toString()
    {
        return "MM_1RW_A27(type1=" + type1 + ", type1_n=" + type1_n +", type2=" + type2
               + ", type2_n=" + type2_n + ", type3=" + type3 + ", type3_n=" + type3_n +
               ", type4=" + type4 + ", type4_n=" + type4_n + ", m=" + m + ", n=" + n + ", bP=" + bP +
               ", bPP=" + bPP + ", nP=" + nP + ", wP=" + wP + ", wPP=" + wPP + ", wPPP=" + wPPP +
               ", wPPPP=" + wPPPP + ", p=" + p + ", numBanks=" + getNumBanks() + ", gateCount="
               + getGateCount() + ", _types=" + _types + ", _hashCodeRef=" + _hashCodeRef + ", _dpRef="
               + _dpRef + ")";
    }

    @Override
    public NumBanks getNumBanks()
    {
        return numBanks;
    }

    @Override
    public Double getGateCount()
    {
        return gateCount;
    }
}

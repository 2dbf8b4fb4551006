/*
 * Enumerates fixed vendor/tech/name combinations and resolves a vendor and tech, or lists of them,
 * to one constant. ALL has null fields and is left out of allModes, so every lookup skips it.
 * getModeForVTList pairs comma-separated vendors and techs by position and requires a single
 * vendor. It returns the first constant whose techs contain all the given techs.
 * getModeFor(vendor, tech) instead requires exactly one match.
 */
package com.lorravik.common.build;

import com.google.common.base.Objects;
import com.lorravik.common.util.Utils;

import java.beans.ConstructorProperties;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What mode do you use to run our flow.
 * 
 * A mode is a vendor with its list of techs, and has a
 * String mode name.
 */

public enum Mode  {
	
	/**
	 * Vendor, techs and name are all null here; allModes removes this constant, so the lookups
	 * that call getVendor().equals never reach its null vendor.
	 */
	ALL(null,null,null) ,

	INTERNAL("all",Utils.arrList("all"),"all_all"),
	ARM40    ("arm",   Utils.arrList("tsmc40g"),"arm_tsmc40g"),
	
	IBM32OLD ("ibm",   Utils.arrList("cu-32hp"), "ibm_cu-32hp"), 
	/**
	 * Listing two techs lets this constant match either tech alone or both together.
	 */
	IBM32    ("ibm",   Utils.arrList("cu32hp","fx14"),  "ibm_cu32hp"),
	IBM32AS22("ibm",   Utils.arrList("cu-32hp_as22"), "ibm_cu-32hp_as22"),

	AVAGO16  ("avago", Utils.arrList("16nm") , "avago_16nm"),
	AVAGO16OD("avago", Utils.arrList("16nm_od"), "avago_16nm_od"),
	AVAGO28  ("avago", Utils.arrList("28nm"), "avago_28nm"),
	LSITSMC16FF("lsi", Utils.arrList("tsmc16ff"), "lsi_tsmc16ff"),

	DOLPHIN28   ("dolphin", Utils.arrList("tsmc28nm"), "dolphin_tsmc28nm"),
	DOLPHIN16GLP("dolphin", Utils.arrList("tsmc16glp") , "dolphin_tsmc16glp"),	
	ST32      ("st",     Utils.arrList("32lph") , "st_32lph"),
	ST14SOI    ("st",     Utils.arrList("14soi"), "st_14soi"),
	TSMC28HPM ("tsmc",   Utils.arrList("28hpm"), "tsmc_28hpm"),
	TSMC16FF  ("tsmc",   Utils.arrList("16ff"), "tsmc_16ff"),
	SYNOPSYS40G  ("synopsys", Utils.arrList("tsmc40g"), "synopsys_tsmc40g"),
	
	ARM28HPM    ("arm",   Utils.arrList("tsmc28hpm"), "arm_tsmc28hpm"),
	ARM16FF    ("arm",   Utils.arrList("tsmc16ff"), "arm_tsmc16ff"),
	ARM40LP ("arm", Utils.arrList("tsmc40lp"), "arm_tsmc40lp"),

	MARVELL28HPM ("marvell", Utils.arrList("tsmc28hpm") , "marvell_tsmc28hpm"),
	MARVELL28HPMDFT ("marvell", Utils.arrList("tsmc28hpmdft") , "marvell_tsmc28hpmdft"),
	STCMOSM40    ("st",     Utils.arrList("cmosm40"), "st_cmosm40"),
	MTK28HPM ("mtk", Utils.arrList("28hpm"), "mtk_28hpm"),
	MTKTSMC28HPM ("mtk", Utils.arrList("tsmc28hpm"), "mtk_tsmc28hpm"),
	MEMOIR28   ("memoir",   Utils.arrList("generic28"), "memoir_generic28"),
	MEMOIRXL28   ("memoir",   Utils.arrList("xl28"), "memoir_xl28");


	public boolean isInternalOrIBM() {
		return isInternal() || isIBM();
	}
	public boolean isIBM() {
		return "ibm".equals(vendor);
	}

	public boolean isInternal() {
		return this == INTERNAL;
	}
	
	/**
	 * Every constant except ALL; getModeFor(Map) relies on this order when several constants could
	 * match.
	 */
	public static List<Mode> allModes() {
		List<Mode> allm = Utils.newArrList(Arrays.asList(Mode.values()));
		allm.remove(ALL); //ALL has no vendor or techs of its own
		return allm;
	}

	/**
	 * Example: vendors [a, a] and techs [x, y] give {a=[x, y]}. Vendors [a, b] fail as more than
	 * one vendor, and lists of different length fail before any grouping.
	 */
	protected static Map<String, List<String>> combineIntoVTList(List<String> vs, List<String> Ts) {
		Map<String,List<String>> ret = new LinkedHashMap<String,List<String>>();
		
		if(vs.size() != Ts.size())
			throw new IllegalArgumentException("unequal number of vendors and techs:"+Utils.summary(vs)+"  ,"+Utils.summary(Ts));
		for(int i=0;i < vs.size(); i++){
			if(!ret.containsKey(vs.get(i))){
				ret.put(vs.get(i),new ArrayList<String>());
			}
			ret.get(vs.get(i)).add(Ts.get(i));
		}
			if(ret.size() != 1)
				throw new IllegalArgumentException("More than one vendor specified:"+Utils.summary(vs));
		return ret;
	}
	
	/**
	 * Returns the first mode in allModes order whose vendor equals the key and whose techs include
	 * every requested tech, so a subset of a multi-tech mode resolves to that mode.
	 */
	protected static Mode getModeFor (Map<String, List<String>> map) {
		if(map.size() != 1)
			throw new IllegalArgumentException("More than one vendor specified:");

			for ( Map.Entry<String, List<String>> e : map.entrySet()){
				String vendor = e.getKey();	
				for(Mode m : allModes()){
					if(m.getVendor().equals(vendor) && m.getTechs().containsAll(e.getValue())){
						return  m;
					}
				}
		   }
		throw new IllegalStateException("No matching Mode found");
	}

	public static Mode getModeForVTList(String vendor, String tech){
		List<String> vendors = Utils.splitIntoStringList(vendor, ",");
		List<String> techs = Utils.splitIntoStringList(tech, ",");
		Map<String, List<String>> map = combineIntoVTList(vendors,techs);
		return getModeFor(map);
	}

	public static Mode getModeFor(final String vendor, final String tech) {
		// Matches on a single tech. Objects.equal tolerates a null vendor argument, which then
		// matches nothing because ALL is excluded.
		List<Mode> matching = Utils.filter (new Utils.fn1<Boolean,Mode>() {
				@Override public Boolean invoke(Mode m) {
					return Objects.equal(m.getVendor(), vendor) && m.techs.contains(tech);
				}
		}, allModes());
		if(matching.size() == 0)
			throw new IllegalArgumentException("No mode found for vendor: " + vendor + " and tech: " + tech);
		// Two constants that share a vendor and both list this tech would both match and cause
		// this exception.
		if(matching.size() > 1)
			throw new IllegalArgumentException(
					"Too many modes found for vendor: " + vendor + " and tech: " + tech + " => "+matching);
		return matching.get(0);
	}
	
	private final String vendor;
	private final List<String> techs;

	private final String name;

	public String getVendor() {
		return vendor;
	}
	
	public List<String> getTechs() {
		return techs;
	}
	
	public String getName() {
		return name;
	}
	
	@ConstructorProperties({ "vendor", "techs", "name"})
	Mode (String vendor,
			List<String> techs, String name) {
		this.vendor = vendor;
		this.techs = techs;
		this.name = name;
	}
}

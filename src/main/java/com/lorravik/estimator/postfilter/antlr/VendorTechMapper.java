/*
 * Maps in both directions between the technology labels written in filter files and the forms
 * checked against the vendor and technology config. Pairs are scanned in list order, and the first
 * match wins.
 */
package com.lorravik.estimator.postfilter.antlr;

import com.lorravik.common.util.Utils;
import com.lorravik.common.util.Utils.Pair;

import java.util.List;

public class VendorTechMapper {

	private static List<Pair<String, String>> maps = Utils.arrList(
				Pair.of("cu_32hp_eqn", "cu-32hp-eqn"),
				Pair.of("cu_32hp", "cu-32hp"),
				Pair.of("cu_32hp_all", "cu-32hp_all"),
				Pair.of("cu_32hp_as22", "cu-32hp_as22")
			) ;
	
	
	public static String techMapper(String tech){
		for (Pair<String, String> p:maps){
			if (p.first().equals(tech)) return p.second() ;
		}
		// A name missing from the table is returned unchanged, here and in revTechMapper.
		return tech ;
	}
	
	public static String revTechMapper(String tech){
		for (Pair<String, String> p:maps){
			if (p.second().equals(tech)) return p.first() ;
		}
		return tech ;
	}
	
}

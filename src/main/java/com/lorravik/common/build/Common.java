/*
 * Parses command lines made of "-option value" pairs into an option map and derives a
 * vendor-to-techs map from them. The map comes from a "vtlist" option such as "a,x:a,y:b,z",
 * grouped by vendor in first-seen order. Without vtlist it comes from the single "v" and "t"
 * options. Getters read the options back, and absent options give null or false.
 */
package com.lorravik.common.build;

import com.lorravik.common.util.Utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Common {
	private final String CLASSTOP = "classdir";
	private final String VENDOR = "v";
	private final String TECH = "t";
	private final String VTLIST = "vtlist";
	private final String USELIBS = "ul";
	private final String COPYLIBS = "cl";
	private final String PACKTOP = "topdir";
	private final String INTERNAL = "internal";
	private final String ARGS = "args";
	
	private final Map<String,String> options = Utils.newHashMap();
	private final Map<String, List<String>> inputsVts = new LinkedHashMap<String,List<String>>();
	public	Common(String[] args)  {
		try {
			int numArgs = args.length;
			// An odd count means some option lacks its value.
			if(numArgs %2 != 0) throw new RuntimeException("Improper command line, please check the number of args");
			for(int idx=0;idx < numArgs; idx+=2) {
				String opt = args[idx];
				if(!opt.startsWith("-")) throw new RuntimeException("Wrong specification of option, "+opt+". Option must begin with -");
				// The leading dash is stripped, so "-classdir out" is stored under "classdir"; a
				// repeated option keeps its last value.
				options.put(opt.substring(1), args[idx+1]);
			}
			if(options.containsKey(VTLIST)){
				for(String vts : Utils.splitIntoStringList(options.get(VTLIST), ":")){
					List<String> vt = Utils.splitIntoStringList(vts, ",");
					// Each vtlist entry is "vendor,tech": the first piece is the key and the
					// second is appended, so "a,x:a,y" gives a -> [x, y].
					if(!inputsVts.containsKey(vt.get(0)))
						inputsVts.put(vt.get(0),new ArrayList<String>());
					inputsVts.get(vt.get(0)).add(vt.get(1));
				}
			}else{
				// Without vtlist, a missing v or t option puts a null key or null tech into the
				// map.
				inputsVts.put(options.get(VENDOR),new ArrayList<String>());
				inputsVts.get(options.get(VENDOR)).add(options.get(TECH));
			}
		}catch(Throwable t) {
			System.out.println(t.getMessage());
			throw new RuntimeException(t.getMessage());
		}
	}

		
	public Map<String, List<String>> getVTList(){
		return inputsVts;
	}
		
	public String getClassDir(){
		return options.get(CLASSTOP);
	}
		
	public String getPackageTopDir(){
		return options.get(PACKTOP);
	}
		
		
	public boolean isCopyLibs(){
		return options.containsKey(COPYLIBS) && options.get(COPYLIBS).equalsIgnoreCase("true");
	}
	
	public String getUseLibs(){
		return options.get(USELIBS);
	}

	public boolean isArgsRestricted(){
		return options.containsKey(ARGS);
	}
	
	public String getArgs(){
		return options.get(ARGS);
	}
	
	public boolean isAllAll(){
		return options.get(VENDOR) != null && options.get(TECH) != null
				&& options.get(VENDOR).equalsIgnoreCase("all") && options.get(TECH).equalsIgnoreCase("all");
	}

	public boolean isInternal(){
		return options.get(INTERNAL)!= null && options.get(INTERNAL).equalsIgnoreCase("true");
	}
}

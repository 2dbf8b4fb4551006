/*
 * Parses comma-separated name=value strings into lists of name/value pairs. The untyped paths keep
 * values as strings, or infer Boolean, Integer, Double or String by trying each parse in turn. The
 * NVConfig path does more for each name. It looks the name up ignoring case, converts the value to
 * the declared ValType and runs the configured validator. It then renames the pair to the spelling
 * used at registration, and can append defaults for names that were not given. All parsing goes
 * through parseNameValue, which needs the split to give exactly two pieces, and every failure is
 * thrown as a RuntimeException.
 */
package com.lorravik.common.arg;

import com.lorravik.common.util.EmitUtils;
import com.lorravik.common.util.Utils;

import java.beans.ConstructorProperties;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class NameValueParser {

	/**
	 * Both defaults are passed to String.split, so they act as regular expressions; ',' and '='
	 * have no special meaning there.
	 */
	private static String defaultListDel = ",";
	private static String defaultNVDel ="=";
	

	/**
	 * A Name-Value list can be specified as
	 * "name1=val1,name2=val2"
	 * 
	 * The expected types of values are given by the NVConfig
	 */
	public static List<Utils.Pair<String,Object>> parseNVObjects(String nvl, NVConfig nvConfig){
		List<Utils.Pair<String,Object>> ret = new LinkedList<Utils.Pair<String,Object>>();
		// Example: "Depth=4,,verbose=true" splits into three pieces, and the empty middle one is
		// skipped below, so doubled commas are tolerated.
		String[] nvlist = nvl.split(defaultListDel);
		for(String nvp : nvlist){
			if(!nvp.isEmpty()){
				Utils.Pair<String, Object> nv = parseNameObject(nvp, nvConfig);
				//replace the name with the canonical name
				ret.add(Utils.Pair.of(nvConfig.getName(nv.first()), nv.second()));
			}
		}
		// When listUndefined is set, each registered name not already present is appended with its
		// default value. Presence is checked ignoring case against the canonical names in ret. A
		// name the user supplied twice stays twice.
		if(nvConfig.listUndefined){
			for(String name : nvConfig.keySet()){
				if(!contains(name,ret)){
					ret.add(Utils.Pair.of(nvConfig.getName(name), nvConfig.get(name).defualtValue));
				}
			}
		}
		return ret;
	}
	
	/**
	 * The match ignores case because keySet yields lower-cased keys while ret holds the canonical
	 * spellings.
	 */
	private static boolean contains(String name, List<Utils.Pair<String, Object>> list) {
		for(Utils.Pair<String, Object> nv : list){
			if(nv.first().equalsIgnoreCase(name)){
				return true;
			}
		}
		return false;
	}

	/**
	 * Unlike the NVConfig overload, empty pieces are not skipped here, so "a=1,,b=2" fails in
	 * parseNameValue on the empty piece, as does an empty input string.
	 */
	public static List<Utils.Pair<String,Object>> parseNVObjects(String nvl){
		List<Utils.Pair<String,Object>> ret = new LinkedList<Utils.Pair<String,Object>>();
		String[] nvlist = nvl.split(defaultListDel);
		for(String nvp : nvlist){
			ret.add(parseNameObject(nvp));
		}
		return ret;
	}
	
	/**
	 * A Name-Value list can be specified as
	 * "name1=val1,name2=val2"
	 * The ',' and '=' delimters can be overriden
	 */
	public static List<Utils.Pair<String,String>> parseNVList(String nvl){
		
		return parseNVList(nvl,defaultListDel, defaultNVDel);
	}

	/**
	 * listdel and nvdel are handed to String.split as regular expressions, so a delimiter such as
	 * "|" or "." must be escaped by the caller.
	 */
	public static List<Utils.Pair<String,String>> parseNVList(String nvl, String listdel, String nvdel){
		
		List<Utils.Pair<String,String>> ret = new LinkedList<Utils.Pair<String,String>>();
		String[] nvlist = nvl.split(listdel);
		for(String nvp : nvlist){
			ret.add(parseNameValue(nvp,nvdel));
		}
		return ret;
	}
	
	/**
	 * The lookup ignores case, and the returned name keeps the user's spelling; parseNVObjects
	 * swaps in the canonical one afterwards.
	 */
	private static Utils.Pair<String,Object> parseNameObject(String nvp, NVConfig nvConfig) {
		Utils.Pair<String,String> nv = parseNameValue(nvp);
		String name = nv.first();
		String val = nv.second();
		
		if(!nvConfig.containsKey(name)){
			throw new RuntimeException(name + " is Not a valid name in ["+nvp +"]." +
			"\nAllowed values are " + EmitUtils.Brackets(EmitUtils.insertDelim(",", nvConfig.keySet())));
		}
		NVConfig.ValueConfig vConfig = nvConfig.get(name);
		// containsKey passes for a name registered with a null ValueConfig, so that case is caught
		// separately here.
		if(vConfig == null){
			throw new RuntimeException(" Value config null. ");
		}
		Object ret ;
		// Converts by the declared type, so an Int config rejects "1.5", while a Boolean config
		// also accepts integers through ExtractBoolean.
		switch(vConfig.valType){
		case Boolean:
			ret = ExtractBoolean(val);
			break;
		case Int:
			ret = ExtractInt(val);
			break;
		case Double:
			ret = ExtractDouble(val);
			break;
		case String:
			ret = val;
			break;
		default:
			throw new RuntimeException("Value type " + vConfig.valType +" not supported.");
		}
		// The validator signals failure by returning a non-null message; null means the value is
		// accepted.
		String err = vConfig.validator.validate(ret);
		if(err != null){
			throw new RuntimeException("Error validating value for [" + name + "=" + ret +"]");
		}
		return Utils.Pair.of(name,ret);
	}

	public static Utils.Pair<String,Object> parseNameObject(String nvp){
		Utils.Pair<String,String> nv = parseNameValue(nvp);
		String val = nv.second();
		
		Object ret; 
		// Order matters. Booleans go first because they parse as neither number. Int is tried
		// before double, so "1" becomes Integer 1 while "1.0" fails the int parse and becomes
		// Double. Anything else stays a String.
		if(canParseBoolean(val))
			ret = Boolean.parseBoolean(val);
		else if(canParseInt(val))
			ret = Integer.parseInt(val);
		else if(canParseDouble(val))
			ret = Double.parseDouble(val);
		else ret = val;
		
		return Utils.Pair.of(nv.first(), ret);
	}

	public static Utils.Pair<String,Boolean> parseNameBoolean(String nvp){
		Utils.Pair<String,String> nv = parseNameValue(nvp);
		String val = nv.second();
		
		Boolean ret = ExtractBoolean(val);
		return Utils.Pair.of(nv.first(), ret);
	}
	
	/**
	 * Besides true/false in any case, accepts integers: "3" gives true, while "0" and "-2" give
	 * false.
	 */
	private static Boolean ExtractBoolean(String val) {
		if(canParseBoolean(val)){
			return Boolean.parseBoolean(val);
		}else if(canParseInt(val)){
			return Integer.parseInt(val) > 0;
		}else {
			throw new RuntimeException("Could not parse boolean from -- " + val);
		}
	}

	public static Utils.Pair<String,Integer> parseNameInt(String nvp){
		Utils.Pair<String,String> nv = parseNameValue(nvp);
		String val = nv.second();
		Integer ret = ExtractInt(val);
		return Utils.Pair.of(nv.first(), ret);
	}

	private static Integer ExtractInt(String val) {
		if(canParseInt(val)){
			return Integer.parseInt(val);
		}else{
			throw new RuntimeException("Could not parse integer from -- " + val);
		}
	}
	
	public static Utils.Pair<String,Double> parseNameDouble(String nvp){
		Utils.Pair<String,String> nv = parseNameValue(nvp);
		String val = nv.second();
		Double ret = ExtractDouble(val); 
		return Utils.Pair.of(nv.first(), ret);
	}
	
	/**
	 * Double.parseDouble also accepts forms such as "1e3" and "NaN", so those pass.
	 */
	private static Double ExtractDouble(String val) {
		if(canParseDouble(val)){
			return Double.parseDouble(val);
		}else{
			throw new RuntimeException("Could not parse integer from -- " + val);
		}
	}
	
	public static Utils.Pair<String,String> parseNameValue(String nvp){
		return parseNameValue(nvp, "=");
	}

	/**
	 * The contains check is literal but split treats del as a regex. Because String.split drops
	 * trailing empty strings, "a=" gives one piece and is rejected as missing a value. "=b" gives
	 * an empty name and is accepted, and "a=b=c" gives three pieces and is rejected.
	 */
	public static Utils.Pair<String,String> parseNameValue(String nvp, String del){
		String error = "Could not extract name-value from [" + nvp+"].";
		if(!nvp.contains(del)){
			throw new RuntimeException(error + " Expecting delimeter [" + del + "].");
		}
		String[] nv = nvp.split(del);
		if(nv.length > 2){
			throw new RuntimeException(error + " Multiple dlimeters [" + del + "] detected.");			
		}
		if(nv.length < 2){
			throw new RuntimeException(error + " Name or value not specified.");			
		}
		return Utils.Pair.of(nv[0], nv[1]);
	}
	
	private static boolean canParseDouble(String val) {
		try{
			Double.parseDouble(val);
		}catch(NumberFormatException e){
			return false;
		}
		return true;
	}

	private static boolean canParseInt(String val) {
		try{
			Integer.parseInt(val);
		}catch(NumberFormatException e){
			return false;
		}
		return true;
	}

	/**
	 * Matches only the words true and false, ignoring case; Boolean.parseBoolean alone would turn
	 * any other text into false.
	 */
	private static boolean canParseBoolean(String val) {
		return val.equalsIgnoreCase("true") || val.equalsIgnoreCase("false");
	}
	
	/**
	 * Registry of allowed names keyed by lower-cased name, each mapped to the spelling given at
	 * registration and its ValueConfig. listUndefined tells parseNVObjects to add defaults for
	 * absent names.
	 */
	public static class NVConfig {
	
		private final HashMap<String,Utils.Pair<String,ValueConfig>> m = new HashMap<String,Utils.Pair<String,ValueConfig>>();
		private final boolean listUndefined;
		
		public NVConfig put(String name, ValueConfig vc){
			// Registering the same name again, in any case, replaces the earlier entry and its
			// canonical spelling. Returning this lets registrations be chained.
			m.put(name.toLowerCase(), Utils.Pair.of(name,vc));
			return this;
		}

		public boolean containsKey(String name) {
			return m.containsKey(name.toLowerCase());
		}

		/**
		 * getName and get assume the name is registered: for an unknown name m.get returns null,
		 * and dereferencing it throws NullPointerException.
		 */
		public String getName(String name){
			return m.get(name.toLowerCase()).first();
		}
		
		public ValueConfig get(String name) {
			return m.get(name.toLowerCase()).second();
		}

		/**
		 * These are the lower-cased keys, not the registered spellings.
		 */
		public Set<String> keySet() {
			return m.keySet();
		}
		
		@ConstructorProperties({ "listUndefined"})
		public NVConfig(boolean listUndefined) {
			super();
			this.listUndefined = listUndefined;
		}

		public boolean isListUndefined() {
			return listUndefined;
		}

		/**
		 * Describes one allowed name: its target type, the default used when listUndefined
		 * applies, a description, and a validator.
		 */
		public static class ValueConfig {
			public enum ValType {
				Int, Boolean, Double, String
			};

			private final ValType valType;
			private final Object defualtValue;
			private final String desc;
			private final IValidator validator ;
			
			public ValueConfig(ValType valType, Object defaultValue, String desc) {
				// With this validator every value is accepted.
				this(valType, defaultValue, desc, new IValidator(){
					@Override
					public String validate(Object val) {
						return null;
					}
				});
			}
			
			@ConstructorProperties({ "valType", "defualtValue", "desc", "validator" })
			public ValueConfig(ValType valType, Object defualtValue, String desc,
					IValidator validator) {
				super();
				this.valType = valType;
				this.defualtValue = defualtValue;
				this.desc = desc;
				this.validator = validator;
			}

			public ValType getValType() {
				return valType;
			}

			public Object getDefualtValue() {
				return defualtValue;
			}

			public String getDesc() {
				return desc;
			}

			public IValidator getValidator() {
				return validator;
			}

		}
		
		/**
		 * Returns null to accept a value, or any non-null message to reject it.
		 */
		public interface IValidator{
			public String validate(Object val);
		}
	}
	
}

/*
 * Writes the chosen vendor/tech combinations with Jackson's ObjectMapper to the file named by
 * ConfigReader.getVTListFile(). When v and t are both "all", it writes every combination from
 * ReadVendorTechConfigFile; otherwise it writes Common's vtlist map. Errors end the process with
 * status 1.
 */
package com.lorravik.common.build;

import com.lorravik.common.libmgr.ReadVendorTechConfigFile;
import com.lorravik.common.util.ConfigReader;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Writes the vendor/tech list as JSON into the class dir.
 */
public class ConfigPackage {

	public static void main(String[] args){
		try {
			Common common = new Common(args);
			if(common.isAllAll()){
				ListAllVT(common.getClassDir());
			}else{
				ListVT(common.getClassDir(), common.getVTList());
			}
		}catch(Exception e){
			e.printStackTrace();
			System.exit(1);
		}
		
	}
		
	/**
	 * Although the parameter is named packageTopDir, main passes the class directory.
	 */
	private static void ListVT(String packageTopDir, Map<String, List<String>> vts){
		try {
			String vtFileDest = packageTopDir +File.separator+ ConfigReader.getVTListFile() ;
			new ObjectMapper().writeValue(new File(vtFileDest), vts);
		}catch(Exception e){
			throw new RuntimeException(e);
		}
	}
	
	private static void ListAllVT(String packageTopDir){
		try {
			String vtFileDest = packageTopDir + File.separator + ConfigReader.getVTListFile();
			new ObjectMapper().writeValue(new File(vtFileDest), ReadVendorTechConfigFile.getAllVendorTechCombosFromDir());
		}catch(Exception e){
			throw new RuntimeException(e);
		}
	}

}

/*
 * For each vendor and tech in Common's map, copies vendor/tech.jsn from ConfigReader's config
 * directory to configs/vendor/tech.jsn under the class directory.
 */
package com.lorravik.common.build;

import com.lorravik.common.util.ConfigReader;
import com.lorravik.common.util.FileUtils;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Copies the vendor/tech config files into the class dir.
 */
public class CopyConfigs {

	public static void main(String[] args){
		try {
			Common common = new Common(args);
			copyConfigFiles(common.getVTList(), common.getClassDir());
		}catch(Exception e){
			e.printStackTrace();
			System.exit(1);
		}
		
	}
		
	private static void copyConfigFiles(Map<String,List<String>> vts,String classesTopDir){
		
		File configDir = new File(classesTopDir+File.separator+"configs");
		// mkdir creates only one level and its result is ignored, so the class directory must
		// already exist. A configs directory that already exists is fine.
		configDir.mkdir();
		
		for(Map.Entry<String, List<String>> e : vts.entrySet()){
			String vendor = e.getKey();
			File vendorDir = new File(configDir.getAbsolutePath()+File.separator+vendor);
			vendorDir.mkdir();
			for(String tech : e.getValue()){
				System.out.println("tech : " + tech);
				FileUtils.Copy(new File(ConfigReader.getConfigDir().getAbsolutePath()  + File.separator + vendor + File.separator + tech + ".jsn")
							  ,new File(vendorDir.getAbsolutePath()  + File.separator + tech + ".jsn"));
			}
		}
	}

}

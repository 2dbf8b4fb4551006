/*
 * Copies library files into the package top directory, under a folder named like ConfigReader's
 * libs directory. When v and t are both "all", the whole libs tree is copied and the ul option is
 * refused. Otherwise files are copied only if cl is "true": each vendor/tech's LibContext supplies
 * them, optionally filtered by the comma-separated ul names. Each file keeps its path relative to
 * the libs directory.
 */
package com.lorravik.common.build;

import com.lorravik.common.libmgr.LibContext;
import com.lorravik.common.libmgr.ReadVendorTechConfigFile;
import com.lorravik.common.util.ConfigReader;
import com.lorravik.common.util.FileUtils;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Copies the library files into the package top dir.
 */
public class LibPackage {

	public static void main(String[] args){
		try {
			Common common = new Common(args);
			if(common.isAllAll()){
				if(common.getUseLibs() != null){
					throw new RuntimeException("Cant use ul option for vt = all all");
				}
				CopyAllLibs(common.getPackageTopDir());
			}else{
				CopyLibs(common.getPackageTopDir(), common.getVTList(), common.isCopyLibs(), common.getUseLibs());	
			}
		}catch(Exception e){
			e.printStackTrace();
			System.exit(1);
		}
		
	}
		
	private static void CopyLibs(String packageTopDir,
								 Map<String,List<String>> vts,
								 boolean copyLibs,
								 String useLibs){

		if(copyLibs){
			for(Map.Entry<String, List<String>> e : vts.entrySet()){
				String vendor = e.getKey();
				for(String tech : e.getValue()){
					LibContext libctx = ReadVendorTechConfigFile.getConfig(vendor,tech);
					File libTopDir = ConfigReader.getLibsDir();
					File libDestTopDir = new File(packageTopDir+File.separator+ConfigReader.getLibsDir().getName());
					for(File src : libctx.allLibFiles()){
						// Gives the folder's path under the libs directory: a file at
						// libs/a/b/x.lib yields "a/b/", which is recreated under the destination
						// libs folder.
						String relPath =  libTopDir.toURI().relativize(src.getParentFile().toURI()).getPath();
						// Strips everything from the first dot, so "core.v2.lib" becomes "core".
						// ul names are compared against this exactly, with case counted.
						String libName = src.getName().replaceAll("\\..*$", "");
						boolean copyLib = false;
						if(useLibs != null){
							for(String useLib : useLibs.split(",")){
								System.out.println(libName + " "+useLib);
								if(libName.equals(useLib)){
									copyLib = true;
									break;
								}
							}
						}else{
							copyLib = true;
						}
						if(copyLib){
							File destDir = new File(libDestTopDir,relPath);
							destDir.mkdirs();
							File dest = new File(destDir,src.getName());
							FileUtils.Copy(src, dest);
						}
					}
				}
			}
		}
	}
	
	
	private static void CopyAllLibs(String packageTopDir){
		try {
			File libsDir = ConfigReader.getLibsDir();
			String libsDest = packageTopDir+File.separator+libsDir.getName();
			FileUtils.CopyDir(libsDir.getAbsolutePath(),libsDest,false);
		}catch(Exception e){
			throw new RuntimeException(e);
		}
	}

}

/*
 * Holds vendor, tech and output directory for emitting. Vendor and tech can be set only through
 * the constructor, while dirPath can be changed later. getVT passes the whole config to VT.of.
 */
package com.lorravik.ipgen.ip.data;

import com.lorravik.ipgen.util.VT;

public class EmitConfig
{
	private String vendor;
	private String tech;
	private String dirPath;
	private EmitConfig() {}
	public EmitConfig(String vendor, String tech, String dirPath)
	{
		this();
		setVendor(vendor);
		setTech(tech);
		setDirPath(dirPath);
	}
	public String getVendor()
	{
		return vendor;
	}
	public String getTech()
	{
		return tech;
	}
	public String getDirPath()
	{
		return dirPath;
	}
	private void setVendor(String vendor)
	{
		this.vendor = vendor;
	}
	private void setTech(String tech)
	{
		this.tech = tech;
	}
	public void setDirPath(String dirPath)
	{
		this.dirPath = dirPath;
	}
	public VT getVT()
	{
		return VT.of(this);
	}
}

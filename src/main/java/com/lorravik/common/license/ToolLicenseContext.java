/*
 * Holds one process-wide license scope that can be set only once. setLicenseScope stores the first
 * value, accepts the same value again and throws on a different one. getScope throws until a scope
 * has been set, and both methods synchronize on the class.
 */
package com.lorravik.common.license;

import lombok.Getter;

public class ToolLicenseContext {
	public enum ToolLicScope {
		ESTIMATOR("ESTIMATOR_","estimator"),
		MEMOGEN("MEMOGEN_","memogen"),
		MEMOFUN("MEMOFUN_","memofun"); 
		@Getter
		private final String prefix;
		@Getter
		private final String binaryName;
		private ToolLicScope(String prefix, String binaryName) {
			this.prefix = prefix;
			this.binaryName = binaryName;
		}
	}
	
	private static ToolLicScope scope = null;
	
	public static synchronized ToolLicScope getScope() {
		if (scope == null) {
			throw new RuntimeException("Tool License Context not set.");
		}
		return scope;
	}
	
	public static synchronized void setLicenseScope(ToolLicScope sc)
	{
		if (scope==null) {
			scope=sc;
		}
		else if (scope != sc){
			throw new RuntimeException("Cannot set license scope twice.");
		}
	}
}

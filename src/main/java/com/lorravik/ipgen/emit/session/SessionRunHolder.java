/*
 * Holds the settings of one generation run, copied once from the argument processor, and maps them
 * onto a directory layout under the job directory (rtl, doc, scripts, src and run_sample) and
 * under the install path. Before emitting, DoArgSanity checks the version stamp and refuses to
 * overwrite existing cuts unless overwrite is set, and cleanOldFiles removes stale outputs.
 * getEmitSet combines the requested emit types with those the license scope allows. The inner
 * IpgenSessionResult collects cuts under unique names, and BankConfig gives generators the run's
 * debug flags, a shared cell-instance list and a deduplicated set of Np2Config tasks.
 */
package com.lorravik.ipgen.emit.session;

import static com.lorravik.estimator.common.PathUtils.concat;
import static com.lorravik.estimator.common.PathUtils.getRelativeCWD;
import static com.lorravik.estimator.common.PathUtils.getRelativeToJar;

import com.lorravik.common.license.ToolLicenseContext;
import com.lorravik.common.util.FileUtils;
import com.lorravik.common.util.Utils;
import com.lorravik.common.version.Version;
import com.lorravik.estimator.common.PathUtils;
import com.lorravik.ipgen.ip.data.EmitType;
import com.lorravik.ipgen.ip.data.IpgenInput;
import com.lorravik.ipgen.run.IpgenArgProcessor;
import com.lorravik.ipgen.run.IpgenRuntimeException;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import lombok.EqualsAndHashCode;

public class SessionRunHolder {
	private final String name;
	private final boolean overwrite, bda, fastInit, hibank;
	private final String topDir;
	private final EnumSet<EmitType> inputEmitSet, allowedEmitSet;
	private final BankConfig bankConfig;
	
	// Input File data
	private final File inputFile;

	// Customization Data
	private final boolean regress, experiment, unroll, noob;
	private boolean delivery;
	private final boolean isExcelIn;
	private String externalCmdLine;
	private final HashMap<String, Object> customParams;
	private final HashMap<String, Object> rawAlgoParams;
	private final List<String> dirList = new LinkedList<String>();
	/**
	 * Resolved once when the class loads, as the parent of the jar location; every static
	 * install-relative getter builds on it.
	 */
	private final static String installPath = getRelativeToJar("..").getAbsolutePath();
	private final IpgenSessionResult sessionResult;
	
	// Data records
	private final List<String> cutNames;
	
	
	// Dbg Flags
	private final boolean flopDbgMem,flopDbgOut,flopDbgType,
	memConflict,flopDbgIn,flopDbgCmd;
	private final String dbg;
	/**
	 * Shared with BankConfig.setCells, which replaces its contents while holding this list's lock.
	 */
	private final List<String> cellInstNames = new ArrayList<>();
	
	public SessionRunHolder (IpgenArgProcessor margs) {
		this.name = margs.getName();
		this.overwrite = margs.isOverwrite();
		this.inputEmitSet = margs.getInputEmitSet();
		// Depends on the license scope: MEMOGEN allows every emit type and MEMOFUN only
		// ExternFunc; any other scope throws, so the holder cannot be built.
		this.allowedEmitSet = getAllowedEnumSet();
		this.regress = margs.isRegress();
		this.experiment = margs.isExperiment();
		this.unroll = margs.isUnroll();
		this.isExcelIn = margs.isExcelIn();
		this.noob = margs.isNoObfuscation();
		this.delivery = margs.isDelivery();
		this.cutNames = margs.getCutNames();
		this.customParams = margs.getCustomParams();
		this.rawAlgoParams = margs.getAlgoParams();
		// With no top directory given, the absolute path of the working directory is used.
		this.topDir = margs.getTopDir()!=null?margs.getTopDir():new File(".").getAbsolutePath();
		this.dbg = margs.getDbg();
		this.flopDbgMem = margs.isFlopDbgMem();
		this.flopDbgOut = margs.isFlopDbgOut();
		this.flopDbgType = margs.isFlopDbgType();
		this.flopDbgIn = margs.isFlopDbgIn();
		this.flopDbgCmd = margs.isFlopDbgCmd();
		this.memConflict = margs.isMemConflict();
		this.bda =  margs.isBda();
		this.fastInit = margs.isFastInit();
		this.hibank = margs.isHibank();
		
		// The input file is optional and stays null without a path; a path that is given must
		// exist, or construction fails.
		File temp = null;
		if(margs.getJsonFile()!=null) {
			temp = new File(margs.getJsonFile());
			if(temp.exists()==false) throw new IpgenRuntimeException("Input file does not exist.");
		}
		this.inputFile=temp;
		
		sessionResult=new IpgenSessionResult();
		bankConfig = new BankConfig(margs.getName(), margs.isNoFlat());
		// Adds ExternReal to the set the argument processor returned, so it is always requested;
		// getEmitSet still drops it when the scope disallows it.
		inputEmitSet.add(EmitType.ExternReal);
	}
	
	private static EnumSet<EmitType> getAllowedEnumSet(){
		switch(ToolLicenseContext.getScope()){
			case MEMOGEN:
				return EnumSet.allOf(EmitType.class);
			case MEMOFUN:
				return EnumSet.of(EmitType.ExternFunc);
			default:
				throw new RuntimeException("Tool not supported for Emit.");
		}
	}
	
	public boolean isNoob () {
		return noob;
	}
	
	public boolean isRegress() {
		return regress;
	}

	public boolean isExperiment() {
		return experiment;
	}
	
	public boolean isUnroll() {
		return unroll;
	}
	
	public boolean isDelivery(){
		return delivery;
	}
	
    /**
     * Resolves topDir against the working directory and creates it on every call, so each
     * job-relative getter below also creates the job directory.
     */
    public File getJobDirectory(){
    	File ret = null;
		ret = PathUtils.getRelativeCWD(topDir);
		
		ret.mkdirs();
		return ret;
    }
    
    public void addCutDir (String cutDir) {
    	this.dirList.add(cutDir);
    }
    
    public File getRunSampleDir() {
    	final File ret = new File(getJobDirectory(),"run_sample");
    	ret.mkdirs();
    	return ret;
    }
    
    /**
     * Creates the directory only when asked, so getGeneratedFiles can build paths for the
     * existence check without creating rtl.
     */
    public File getRtlDir(boolean mkdir) {
    	final File ret = new File(getJobDirectory(),"rtl");if(mkdir)ret.mkdirs();
    	return ret;
    }
    public File getScriptsDir() {
    	final File ret = new File(getJobDirectory(),"scripts");
    	ret.mkdirs();
    	return ret;
    }
    
    public File getDocDir() {
    	final File ret = new File(getJobDirectory(),"doc");
    	ret.mkdirs();
    	return ret;
    }
    
    public File getSrcDir() {
    	final File ret = new File(getJobDirectory(),"src");
    	ret.mkdirs();
    	return ret;
    }
    
    public File getTestTopDir() {
    	// Only run_sample is created here; testbench, like tmp and lib below, is left for the
    	// caller to create.
    	final File ret = new File(concat(getRunSampleDir().getAbsolutePath(),"testbench"));
    	return ret;
    }
    
    public File getTCLDir() {
    	final File ret = new File(concat(getRunSampleDir().getAbsolutePath(),"tcl"));
    	ret.mkdirs();
    	return ret;
    }
    
    public File getTmpTopDir() {
    	final File ret = new File(concat(getRunSampleDir().getAbsolutePath(),"tmp"));
    	return ret;
    }
    
    public File getLibDir() {
    	final File ret = new File(concat(getRunSampleDir().getAbsolutePath(),"lib"));
    	return ret;
    }
    
    /**
     * Delivery runs put regression output under run_sample/tmp, others under run_sample/testbench.
     */
    public File getRegressTopDir() {
    	final File ret = 
    			isDelivery()?getTmpTopDir():getTestTopDir();
    	return ret;
    }
    
    public File getTestDir(String cutName) {
    	final File ret = new File(concat(getRunSampleDir().getAbsolutePath(),"testbench",cutName));
    	return ret;
    }
    public File getTmpDir(String cutName) {
    	final File ret = new File(concat(getRunSampleDir().getAbsolutePath(),"tmp",cutName));
    	return ret;
    }
    
    /**
     * Builds and creates run_sample/testbench/<cutName>/<test directory name of the emit type>.
     */
    public File getTestDir(EmitType emitType,String cutName) {
    	final File ret = new File(getTestDir(cutName),emitType.getTestDirName());
    	ret.mkdirs();
    	return ret;
    }
    
    public File getRegressDir(EmitType emitType,String cutName) {
    	// Same layout as getTestDir, but rooted at run_sample/tmp/<cutName> for delivery runs.
    	final File ret = new File(isDelivery()?getTmpDir(cutName):getTestDir(cutName),emitType.getTestDirName());
    	ret.mkdirs();
    	return ret;
    }
    
    public File getDataSheetFile(String cutName) {
    	return new File(getDocDir(),cutName+"_datasheet.txt");
    }
    
    public File getVersionFile() {
    	// Stamps the job directory with the current version string on first use; an existing stamp
    	// is left untouched so VersionCheck can compare it.
    	File ret = new File(this.getJobDirectory(),".memoir.version");
    	if(!ret.exists())
    		FileUtils.WriteFile(ret, Version.getVersionString());
    	return ret;
    }
    
    public static File getScriptsInstallDir() {
    	return new File(installPath,concat("src","scripts"));
    }
    
    public static File getSrcInstallDir(String jobDir) {
    	// Unlike the install getters, these resolve jobDir against the working directory.
    	return new File(getRelativeCWD("./"+jobDir).getAbsolutePath(),concat("src"));
    }
    
    public static File getSrcVerifDir() {
    	return new File(installPath,concat("src","rtl","infra","verif"));
    }
    
    public static File getSrcRtlDir() {
    	return new File(installPath,concat("src","rtl","common","rtl"));
    }
    
    public static File getPackageRtlDir(String jobDir) {
    	return new File(getRelativeCWD("./"+jobDir).getAbsolutePath(),concat("src","rtl"));
    }
    
    public static File getPackageVerifDir(String jobDir) {
    	return new File(getRelativeCWD("./"+jobDir).getAbsolutePath(),concat("src","verif"));
    }
    
    
    public static File getAlgoDocDir(String algo) {
    	return new File(installPath,concat("src","rtl",algo.toLowerCase(),"doc"));
    }
    
    public static File getCommonDocDir() {
    	return new File(installPath,concat("src","rtl","common","doc"));
    }
    
    /**
     * Returns true at the first expected output that exists; throws if any expected output path is
     * a directory.
     */
    private boolean cutExists(String cutName) {
    	for(File f:getGeneratedFiles(cutName)) {
    		if(f.isDirectory())throw new IpgenRuntimeException("Not expecting directory. Please delete following directory -- " + f.getAbsolutePath());
    		if(f.exists())return true;
    	}
    	return false;
    }
    
    /**
     * Lists every output path a cut can produce, whichever emit types were requested.
     */
    public List<File> getGeneratedFiles(String cutName) {
    	final List<File> ret = new LinkedList<File>();
    	
    	for(EmitType et:EmitType.values()) {
    		ret.add(new File(getRtlDir(false),cutName+et.getSuffix()+".v")); 
    	    // For cut "foo" and ExternReal with suffix S this yields fooS.v, foo_coreS.v and
    	    // foo_core_donutS.v; ExternFunc gets only the first two, other types only the first.
    	    if(et==EmitType.ExternReal||et==EmitType.ExternBeh|| et==EmitType.ExternFunc)ret.add(new File(getRtlDir(false),cutName+"_core"+et.getSuffix()+".v"));
    	    if(et==EmitType.ExternReal||et==EmitType.ExternBeh)ret.add(new File(getRtlDir(false),cutName+"_core_donut"+et.getSuffix()+".v"));
    	}
    	// Calling getDocDir here creates the doc directory as a side effect.
    	ret.add (this.getDataSheetFile(cutName));
    	
    	ret.add (this.getCellListFile(cutName));
    	
    	return ret;
    }
    
    public void DoArgSanity(){
    	// The version check runs even when overwrite is set, so a directory from another version
    	// is never reused.
    	VersionCheck();
    	if(isOverwrite()) return;
    	for(String cutName:cutNames) {
    		if(cutExists(cutName)) 
    			throw new IllegalStateException("Cut with the name \""+ cutName + "\" exists. Use -fr to force overwrite." );
    	}
    }
    
    /**
     * A fresh directory passes because getVersionFile writes the current version before it is
     * read; an existing stamp must start with the current version string.
     */
    private void VersionCheck () {
    	final File versionFile= this.getVersionFile();
    	if(FileUtils.ReadFromFile(versionFile).startsWith(Version.getVersionString())==false){
    		throw new IllegalStateException("\nDirectory "+this.getJobDirectory().getAbsolutePath()+" contains output from different tool version." +
    				"\nThis version cannot be run with same output directory.");
    	}
    }

    public final void addCut (IpgenInput mgi) {
    	// A name already added in this session throws IpgenRuntimeException.
    	sessionResult.addCut(mgi.getName(),mgi);
    }
    
	/**
	 * An empty requested set counts as requesting every type.
	 */
	private final boolean inInputEmitSet (EmitType et){
		if(inputEmitSet.isEmpty() || inputEmitSet.contains(et))
			return true;
		return false;
	}

	private final boolean inAllowedEmitSet (EmitType et){
		if(allowedEmitSet.contains(et))
			return true;
		return false;
	}

	private final void putEmitType (EnumSet<EmitType> es, EmitType et){
		if(inAllowedEmitSet(et) && inInputEmitSet(et)){
			es.add(et);
		}				
	}
	/**
	 * Returns the requested types that the license scope allows; for example, under MEMOFUN a
	 * request of {ExternReal, ExternFunc} gives {ExternFunc}.
	 */
	public EnumSet<EmitType> getEmitSet (IpgenInput mgi){
		final EnumSet<EmitType> es = EnumSet.noneOf(EmitType.class);
		for(EmitType et: inputEmitSet){
			putEmitType(es, et);
		}
		return es;
	}
	public File getCellListFile (String cutName) {
		return new File(getDocDir(), cutName+".inst");
	}

	public File getCellInstFile(String cutName) {
		return new File(getDocDir(), cutName + ".cells.json");
	}
	
	public void cleanOldFiles () {
		// Previous outputs are deleted only when overwriting; otherwise DoArgSanity has already
		// rejected any cut that exists.
		if(isOverwrite()){
			for (String cutName : getCutNames()) {
    	      for(File f:getGeneratedFiles(cutName)){
    	    	  f.delete();
    	      }
			}
		}
		
        // The tmp tree under run_sample is removed on every run; getTmpTopDir creates run_sample
        // on the way.
        File tmpdir = this.getTmpTopDir();
        if(tmpdir.exists() && tmpdir.isDirectory()){
        	FileUtils.Delete(tmpdir, false);
        }
	}


	public String getName() {
		return name;
	}

	public boolean isOverwrite() {
		return overwrite;
	}

	public boolean isBda() {
		return bda;
	}
	
	public boolean isFastInit() {
		return fastInit;
	}

	public boolean isHibank() {
		return hibank;
	}


	public BankConfig getBankConfig() {
		return bankConfig;
	}

	
	public File getInputFile() {
		return inputFile;
	}
	
	public boolean isExcelIn() {
		return isExcelIn;
	}


	public String getExternalCmdLine() {
		return externalCmdLine;
	}


	public void setExternalCmdLine(String externalCmdLine) {
		this.externalCmdLine = externalCmdLine;
	}

	public HashMap<String, Object> getCustomParams() {
		return customParams;
	}

	public HashMap<String, Object> getRawAlgoParams() {
		return rawAlgoParams;
	}
	

	public List<String> getDirList() {
		return dirList;
	}
	
	

	public static String getInstallPath() {
		return installPath;
	}


	public IpgenSessionResult getSessionResult() {
		return sessionResult;
	}

	public List<String> getCutNames() {
		return cutNames;
	}
	
	public String getDbg() {
		return dbg;
	}
	
	public List<String> getCellInstNames() {
		return cellInstNames;
	}




	/**
	 * Being an inner class, it reports the enclosing run's job directory as its output directory;
	 * the LinkedHashMap keeps cuts in the order they were added.
	 */
	public class IpgenSessionResult {
		private final LinkedHashMap<String,IpgenInput> cutMap = new LinkedHashMap<>();
		
		public void addCut (String name, IpgenInput mgi) {
			if(cutMap.containsKey(name)) throw new IpgenRuntimeException("Cut name exist in same session.");
			cutMap.put(name, mgi);
		}
		
		public File getOutDir() {
			return getJobDirectory();
		}

		public LinkedHashMap<String,IpgenInput> getCutMap() {
			return cutMap;
		}
	
	}
	
	/**
	 * Lombok equals and hashCode over all six fields make equal triples one key in BankConfig's
	 * task map; each BIT* value is derived from its count through Utils.lg_nz.
	 */
	@EqualsAndHashCode
	public static class Np2Config {
		public final int NUMADDR;
		public final int NUMVBNK;
		public final int NUMVROW;
		
		public final int BITADDR;
		public final int BITVBNK;
		public final int BITVROW;
		
		public Np2Config (int NUMADDR, int NUMVBNK, int NUMVROW) {
			this.NUMADDR=NUMADDR;this.BITADDR = Utils.lg_nz(NUMADDR);
			this.NUMVBNK=NUMVBNK;this.BITVBNK = Utils.lg_nz(NUMVBNK);;
			this.NUMVROW=NUMVROW;this.BITVROW = Utils.lg_nz(NUMVROW);;
		}
	}
	
	
	/**
	 * Inner class, so each accessor reads the enclosing run's fields directly.
	 */
	public class BankConfig {
		private final String jobName;
		private final boolean noFlat;
		private final ConcurrentHashMap<Np2Config,Boolean> np2TaskList = new ConcurrentHashMap<Np2Config,Boolean>();
		
		public BankConfig(String jobName, boolean noFlat){
			this.jobName = jobName;
			this.noFlat = noFlat;
		}
		
		public boolean isObfuscate() {
			return false;
		}
		
		public String getTestDirPath(EmitType emitType, IpgenInput mgi) {
			return getTestDir(emitType,mgi.getName()).getAbsolutePath();
		}
		
		public HashMap<String, Object> getCustomParams() {
			return customParams;
		}
		
		public boolean flopDbgMem() {return flopDbgMem;}
		public boolean flopDbgOut() {return flopDbgOut;}
		public boolean flopDbgType() {return flopDbgType;}
		public boolean flopDbgIn() {return flopDbgIn;}
		public boolean flopDbgCmd() {return flopDbgCmd;}
		public boolean isExperimental() {return SessionRunHolder.this.isExperiment();}
		public boolean memConflictEnabled() {return memConflict;}
		public boolean isBda() {return bda;}
		public boolean isFastInit() {return fastInit;}
		public boolean isHiBank() {return hibank;}

		/**
		 * putIfAbsent keeps one entry per distinct triple even with concurrent callers; for
		 * example, (1024, 4, 256) registers once and returns "np2Task_1024_4_256" on every call.
		 */
		public String registerNp2Task(int NUMADDR, int NUMVBNK, int NUMVROW) {
			np2TaskList.putIfAbsent(new Np2Config(NUMADDR, NUMVBNK, NUMVROW),true);
			return "np2Task_"+NUMADDR+"_"+NUMVBNK+"_"+NUMVROW;
		}

		/**
		 * Clear and addAll run under the list's lock, so another setCells call cannot interleave
		 * with the replacement.
		 */
		public void setCells(List<String> allCellStitched) {
			synchronized(cellInstNames){
			 cellInstNames.clear();
			 cellInstNames.addAll(allCellStitched);
			}
		}
		
		public String getJobName() {
			return jobName;
		}

		public boolean isNoFlat() {
			return noFlat;
		}

		public ConcurrentHashMap<Np2Config,Boolean> getNp2TaskList() {
			return np2TaskList;
		}
	}
	
}

/*
 * Builds a Verilog simulation wrapper that puts the memory module `blm` (instance "ip_top") and a
 * `TestBenchNew` (instance "tb") in one module and joins them through one shared `MemoryPorts`
 * bus. The constructor first derives the wrapper parameters from the bank. It then declares the
 * port wires, stitches the IP instance, and finally stitches the testbench with its parameters.
 * Some testbench parameters are port-operation bitmasks. The static helpers at the bottom compute
 * them: they number every port by type, list each subset of ports that each port-capability entry
 * allows, drop duplicates, sort, keep only the maximal sets and turn each set into a bitmask.
 */
package com.lorravik.ipgen.ip.module;

import com.lorravik.common.util.Utils;
import com.lorravik.estimator.common.PortCapability;
import com.lorravik.estimator.common.RTLCapabilities;
import com.lorravik.ipgen.ip.data.BankLike;
import com.lorravik.ipgen.ip.data.IP;
import com.lorravik.ipgen.ip.data.IpgenInput;
import com.lorravik.ipgen.ip.data.PortSpec;
import com.lorravik.ipgen.run.IpgenRuntimeException;
import com.lorravik.ipgen.util.ModuleUtils;
import com.lorravik.ipgen.verilog.base.Argument;
import com.lorravik.ipgen.verilog.base.BaseVerilogNode;
import com.lorravik.ipgen.verilog.base.Module;
import com.lorravik.ipgen.verilog.base.Parameter;
import com.lorravik.ipgen.verilog.base.StitchNode;
import com.lorravik.ipgen.verilog.base.Wire;
import com.lorravik.ipgen.verilog.port.AbstractPortBus;
import com.lorravik.ipgen.verilog.port.MemoryPorts;
import com.lorravik.ipgen.verilog.port.PortCollection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class Sim2Module extends Module {
	
	/**
	 * Shared bus: its arguments become local wires here, and both instances connect to it.
	 */
	public final MemoryPorts ports;

	public final BankLike bank; // This is IP or Bank
	
	private final BaseMemoryModule blm;
	 
	private final TestBenchNew newtb; 

	private final IpgenInput mgi;


	public final Parameter ipBits;
	public final Parameter ipWords;
	public final Parameter ipAW;
	public final Parameter ipLatency;
	public final Parameter totalPorts;

	// DBG params
	public final Parameter ipDbgDW			= new Parameter("DBGWDTH", 0);
	public final Parameter ipDbgAW			= new Parameter("BITDROW", 0);
	public final Parameter ipDbgWords		= new Parameter("NUMDROW", 0);
	public final Parameter ipDbgBW			= new Parameter("BITDBNK", 0);
	public final Parameter ipDbgRW			= new Parameter("BITDRBNK", 0);
	public final Parameter ipDbgBnks		= new Parameter("NUMDBNK", 0);

	/**
	 * These four flags default to 1, but the constructor always overwrites them from whether the
	 * bank is an IP.
	 */
	public final Parameter waitForReady		= new Parameter("WAIT_FOR_READY", 1);
	public final Parameter resetNeeded		= new Parameter("RESET_NEEDED", 1);
	public final Parameter chkReadVld		= new Parameter("CHK_READ_VLD", 1);
	public final Parameter chkReadErr		= new Parameter("CHK_READ_ERR", 1);
	
	public final Parameter tbHalfClkPer;
	public final Parameter tbVpdDumpFile = new Parameter("TB_VPD_DUMP_FILE", "dump.vpd");

	public final Wire earlyRefr = new Wire("refr_e");
	public final Wire reset = new Wire("rst");
	public final Wire clk = new Wire("clk");
	
	public Sim2Module(String path, String name, BankLike bank, BaseMemoryModule blm, IpgenInput mgi) {
		super(path, name);
		this.bank = bank;
		this.blm = blm;
		newtb = new TestBenchNew(bank, mgi); 
		this.mgi = mgi;
		this.ports = new MemoryPorts(null, new PortSpec(AbstractPortBus.PD.Mem, bank, false, true, false, bank.getRtlcap().isPseudobank()));
		
		PortCapability portCap = bank.getPortCap();
		
		// Integer division, e.g. a frequency of 500000000 gives 2000 and a half period of 1000; a
		// frequency of zero throws ArithmeticException.
		long tbClkPer = 1000000000000l / bank.getFrequency();
		tbHalfClkPer = new Parameter("TB_HALF_CLK_PER", tbClkPer / 2);	
		
		ipBits = new Parameter("DW", bank.getBits());
		ipWords = new Parameter("WORDS", bank.getWords());
		ipAW = new Parameter("AW", bank.getAW());
		ipLatency = new Parameter("LATENCY", bank.getLatency());
		totalPorts = new Parameter("TOTAL_PORTS", portCap.numPorts());
		
		boolean bankIsIP = bank instanceof IP;
		resetNeeded.setValue(bankIsIP);
		chkReadVld.setValue(bankIsIP);
		chkReadErr.setValue(bankIsIP);
		waitForReady.setValue(bankIsIP);
		
		// Without a debug port the six debug parameters keep their 0 defaults, and the testbench
		// still receives them.
		if (mgi.hasDbgPort()) {
			ipDbgAW.setValue(bank.getDbgAW());
			ipDbgWords.setValue(bank.getDbgWords());
			ipDbgDW.setValue(bank.getDbgDW());
			ipDbgBW.setValue(bank.getDbgBW());
			ipDbgRW.setValue(bank.getDbgRW());
			ipDbgBnks.setValue(bank.getDbgBnks());
		}
		
		// Each port argument becomes a local declaration, so the same names can link ip_top and
		// tb.
		for(Argument arg: ports.getArguments())
			add(arg.declare());
		earlyRefr.declare(this);
		
		// With separate clocks, the local clk and rst are driven from rd_clkB and rd_rstB.
		if (bank.getRtlcap().isSepclock()) {
			
			add(clk.declare());
			add(clk.assign(new Wire("rd_clkB")));
			
			add(reset.declare());
			add(reset.assign(new Wire("rd_rstB")));
		}
		

		// Requires a "timescale" entry in the bank's custom params; a missing key makes get return
		// null, and toString then throws.
		setTimescale(bank.getBankConfig().getCustomParams().get("timescale").toString());
		// The IP instance is added before the testbench nodes, so it appears first in the module
		// body.
		StitchIpModule();
		addAll(NewTestBenchStitch());
		
		addHeaderComment(ModuleUtils.getIpHeaderComments(bank, mgi));
	}

	/**
	 * Builds the "tb" instance, binding each testbench parameter to a wrapper parameter or a
	 * computed value; the result is returned as a one-element list for addAll.
	 */
	private List<BaseVerilogNode> NewTestBenchStitch() {
		List<BaseVerilogNode> ret = new LinkedList<>();
		StitchNode sn = new StitchNode(newtb, "tb", true);
		
		// Every algorithm RTL parameter is passed through unchanged under its own name.
		for (Map.Entry<String,Integer> p : bank.getAlgoParams().getRtlParams().entrySet())
			sn.add(new Parameter(p.getKey(), p.getValue()), p.getValue());
		
		sn.add( newtb.DEPTH, ipWords)
				.add( newtb.BITADDR, ipAW)
				.add( newtb.WIDTH, ipBits)
				.add( newtb.MEM_DELAY, ipLatency)
				.add( newtb.BITPADR, bank.getPADRW());
		
		if (bank instanceof IP) {
			IP ip = (IP) bank;
			RTLCapabilities.RTLCap rtlCap = ip.getAlgoSpec().getRtlCap();

			Boolean isWriteGroupingAllowed = rtlCap.isWritegroup();
			// Read grouping needs write grouping and more than one read port, e.g. write grouping
			// on with 1 read port gives ENARDSG 0.
			Boolean isReadGroupingAllowed = isWriteGroupingAllowed && ip.getPortCap().numReadPorts() > 1;
			
			int numVRow = ip.getTypeOne().getMaxWordsPerBank();
			// NUMVBNK and NUMVROW come from the algorithm spec and the type-one bank, with BITVBNK
			// and BITVROW passed as Utils.lg of those counts.
			sn.add(newtb.NUMVBNK, ip.getAlgoSpec().getNumVBnk(ip))
				.add(newtb.BITVBNK, Utils.lg(ip.getAlgoSpec().getNumVBnk(ip)))
				.add(newtb.NUMVROW, numVRow)
				.add(newtb.BITVROW, Utils.lg(numVRow));
			
			// Defaults only; AddParams drops any default whose name also appears in the config's
			// tbparams.
			HashMap<Parameter, Object> defMap = Utils.hashMap(
					newtb.ENAWRSG, isWriteGroupingAllowed?1:0, 
					newtb.ENAWRST, 0, 
					newtb.ENARDSG, isReadGroupingAllowed?1:0, 
					newtb.ENAPSDO, ip.getPortCap().pseudo()?1:0);
			
			HashMap<String, String> configMap = 
					rtlCap.getConfig() == null ? null : rtlCap.getConfig().tbparams;
			
			AddParams(sn, defMap, configMap);
		}
		
		sn.add( newtb.tbHalfClkPer, tbHalfClkPer)
				.add( newtb.tbVpdDumpFile, tbVpdDumpFile)
				.add( newtb.refreshFreq_N, (int)bank.getRefreshFrequency())
				.add( newtb.refreshFreq_N_HF, bank.getRefreshFrequency()-Math.floor(bank.getRefreshFrequency()) > 0 ? 1 : 0)
				.add( newtb.refreshFreq_M, bank.getContinuousRefreshCycles())
				.add( newtb.ports, ports);
		
		StitchDebugParams(sn);
		StitchPCParams(sn);
		
		ret.add(sn);
		return ret;
	}

	/**
	 * Config entries override defaults by parameter name; e.g. a config holding ENAWRSG="0"
	 * suppresses the default 1 and emits the string "0" instead. With a null config every default
	 * is emitted. Emission order follows HashMap iteration.
	 */
	private void AddParams(StitchNode sn, HashMap<Parameter, Object> defMap, HashMap<String,String> configMap) {
		for (Parameter p : defMap.keySet()) {
			if (configMap != null && configMap.containsKey(p.getName()))
				continue;
			
			sn.add(p, defMap.get(p));
		}
		
		if (configMap != null)
			for (String s : configMap.keySet())
				sn.add(new Parameter(s, configMap.get(s)), configMap.get(s));
	}

	/**
	 * Binds the debug parameters, then adds six per-cell parameters for each cell debug entry,
	 * whatever hasDbgPort returned.
	 */
	private void StitchDebugParams(StitchNode sn) {
		sn.add(newtb.ipDbgDW, ipDbgDW);
		sn.add(newtb.ipDbgAW, ipDbgAW);
		sn.add(newtb.ipDbgWords, ipDbgWords);
		sn.add(newtb.ipDbgBW, ipDbgBW);
		sn.add(newtb.ipDbgRW, ipDbgRW);
		sn.add(newtb.ipDbgBnks, ipDbgBnks);
		
		// Extra debug latency: one cycle per flopped debug stage
		int dbgDelay = 0;
    	dbgDelay += bank.getBankConfig().flopDbgMem()?1:0;
    	dbgDelay += bank.getBankConfig().flopDbgOut()?1:0;
    	dbgDelay += bank.getBankConfig().flopDbgType()?1:0;
    	dbgDelay += bank.getBankConfig().flopDbgIn()?1:0;
		
		for (IpgenInput.CellDBGInfo dbgInfo : mgi.getCellDbgInfo()) {
			sn.add(new Parameter("C" + dbgInfo.ci + "_BANK", ""), dbgInfo.count);
			sn.add(new Parameter("C" + dbgInfo.ci + "_ROWS", ""), dbgInfo.getWords());
			sn.add(new Parameter("C" + dbgInfo.ci + "_WDTH", ""), dbgInfo.getBits());
			// Delay is the cell latency plus the flop stages, e.g. latency 3 with two flopped
			// stages gives C<ci>_DELY = 5.
			sn.add(new Parameter("C" + dbgInfo.ci + "_DELY", ""), dbgInfo.getLatency().intValue()+dbgDelay);
			sn.add(new Parameter("C" + dbgInfo.ci + "_RBNK", ""), dbgInfo.getRefreshBanks());
			sn.add(new Parameter("C" + dbgInfo.ci + "_RROW", ""), dbgInfo.getRefreshRows());
		
		}
		
	}

	/**
	 * Sends the port counts and up to eight port-operation masks to the testbench.
	 */
	private void StitchPCParams(StitchNode sn) {
		PortCapability pc = bank.getPortCap();
		List<Integer> pcMasks = getMaxPortMasks(pc);
		
		// More than eight maximal port operations cannot be sent and abort generation.
		if (pcMasks.size() > 8)
			throw new IpgenRuntimeException("Number of PCMasks greater than 8");
		
		sn.add(newtb.NUMRDPT, pc.numReadPorts())
			.add(newtb.NUMRWPT, pc.numReadWritePorts())
			.add(newtb.NUMWRPT, pc.numWritePorts());
		
		for (PortCollection.OtherPortType opt : PortCollection.OtherPortType.values()) {
			// Other port types are emitted when present, or always when the type asks to be
			// declared, so the testbench sees a 0 count.
			if (opt.getNumPorts(pc) > 0 || opt.declareThis())
				sn.add(newtb.numPortMap.get(opt), opt.getNumPorts(pc));
		}
		
		// Both a single mask and the empty list from a single-entry capability give NUMMASK 0;
		// every ptmasks slot is then 0. Slots beyond the mask count are also filled with 0.
		sn.add(newtb.NUMMASK, pcMasks.size() == 1 ? 0 : pcMasks.size());
		for (int i=0; i<newtb.ptmasks.size(); i++)
			sn.add(newtb.ptmasks.get(i), pcMasks.size() == 1 || i >= pcMasks.size() ? 0 : pcMasks.get(i));
	}
	
	/**
	 * Instantiates the memory module as "ip_top". Its general and common general ports are wired
	 * through their own StitchTB hooks, and its memory ports connect to the shared bus.
	 */
	private void StitchIpModule() {
		StitchNode sn = new StitchNode(blm, "ip_top");
		
		blm.ports.gports.StitchTB(sn);
		blm.ports.common.gports.StitchTB(sn);

		sn.add(blm.ports, ports);
		add(sn);
	}

	@Override
	public List<Argument> getArguments() {
		// The wrapper is a top-level module, so it exposes no ports.
		return new LinkedList<>();
	}

	@Override
	public List<Parameter> getParameters() {
		return Utils.asListNonNull(
				ipBits, ipWords, 
				ipAW, 
				ipDbgAW, ipDbgWords,
				ipDbgBW, ipDbgRW, ipDbgDW, ipDbgBnks,
				ipLatency, 
				totalPorts,
				waitForReady,
				tbHalfClkPer,
				tbVpdDumpFile,
				resetNeeded, chkReadVld, chkReadErr
		);
	}
	
	@Override
	public boolean canExpand() {
		return true;
	}
	
	// --------- Logic to get Masks from PortCapability
	
	/**
	 * Return list of Masks required for verilog code
	 */
	private static List<Integer> getMaxPortMasks(PortCapability pc){
		// A capability with only one entry needs no masks, and the caller then writes NUMMASK 0.
		if (pc.getPCs().size() == 1)
			return new LinkedList<>();
		List<Integer> ret = new LinkedList<>();
		// Uses the non-SuperTB numbering, so write ports take the lowest ids.
		List<List<Integer>> ops = getMaxPortOpList(pc,false);
		for (List<Integer> l : ops){
			int mask = 0;
			for(int i:l)
				mask += Math.pow(2, i);
			ret.add(mask);
		}
		return ret;
	}
	
	/**
	 * Return the maximal port ops - those not contained in a larger port op
	 *
	 * @param pc the Port Capability
	 * @param superTB true if the SuperTB port order is used
	 * @return list of port ops - where each port op is a list of port ids
	 */
	private static List<List<Integer>> getMaxPortOpList(PortCapability pc, boolean superTB){
		// The sorted list runs from small to large, so walking it backwards meets larger sets
		// first. Any set covered by an already kept set is dropped. E.g. from [], [0], [1], [2],
		// [1,2] only [1,2] and [0] remain, and the empty set is always covered once anything is
		// kept.
		List<List<Integer>> ret = new LinkedList<>(); 
		List<List<Integer>> allOps = getPortOpList(pc, superTB);
		for (int i=allOps.size()-1;i>=0;i--)
			if (!ContainsSuper(ret,allOps.get(i)))
				ret.add(allOps.get(i));
		return ret;
	}
	
	/**
	 * Check if list of integer ls contains an integer list which is a superset of list
	 */
	private static boolean ContainsSuper(List<List<Integer>> ls, List<Integer> list){
		// An empty list counts as covered by any entry, because the inner loop never clears
		// isSuper.
		for (List<Integer> intlist : ls){
			boolean isSuper = true;
			for (Integer i : list){
				if (!intlist.contains(i)) {
					isSuper = false;
					break;
				}
			}
			if (isSuper) return true;
		}
		return false;
	}
	
	/**
	 * Return the sequence of full port ops. each port will be given an integer id 
	 */
	private static List<List<Integer>> getPortOpList(PortCapability pc, boolean superTB) {
		// SuperTB order: R, W, RW, C, A, RU, M; otherwise: W, RW, R, RU, M, A, C
		List<Integer> readPorts=new LinkedList<Integer>(),writePorts=new LinkedList<Integer>(),rwPorts=new LinkedList<Integer>(),
					  updatePorts=new LinkedList<Integer>(), mallocPorts=new LinkedList<Integer>(),
					  countPorts=new LinkedList<Integer>(), accessPorts=new LinkedList<Integer>();
		// Ids run consecutively by port type; e.g. non-SuperTB with 1W, 1RW and 2R gives W=0, RW=1
		// and R=2,3.
		if (superTB) {
			AddPortIds(readPorts,0,pc.numReadPorts());
			AddPortIds(writePorts,pc.numReadPorts(),pc.numReadPorts()+pc.numWritePorts());
			AddPortIds(rwPorts,pc.numReadPorts()+pc.numWritePorts(),pc.numReadPorts()+pc.numWritePorts()+pc.numReadWritePorts());
			AddPortIds(countPorts,pc.numReadPorts()+pc.numWritePorts()+pc.numReadWritePorts(),
					pc.numReadPorts()+pc.numWritePorts()+pc.numReadWritePorts()+pc.numCountPorts());
			AddPortIds(accessPorts,pc.numReadPorts()+pc.numWritePorts()+pc.numReadWritePorts()+pc.numCountPorts(),
					pc.numReadPorts()+pc.numWritePorts()+pc.numReadWritePorts()+pc.numCountPorts()+pc.numAccessPorts());
			AddPortIds(updatePorts,pc.numReadPorts()+pc.numWritePorts()+pc.numReadWritePorts()+pc.numCountPorts()+pc.numAccessPorts(),
					pc.numReadPorts()+pc.numWritePorts()+pc.numReadWritePorts()+pc.numCountPorts()+pc.numAccessPorts()+pc.numReadUpdatePorts());
			AddPortIds(mallocPorts,pc.numReadPorts()+pc.numWritePorts()+pc.numReadWritePorts()+pc.numCountPorts()+pc.numAccessPorts()+pc.numReadUpdatePorts(),
					pc.numReadPorts()+pc.numWritePorts()+pc.numReadWritePorts()+pc.numCountPorts()+pc.numAccessPorts()+pc.numReadUpdatePorts()+pc.numMallocPorts());
		} else {
			AddPortIds(writePorts,0,pc.numWritePorts());
			AddPortIds(rwPorts,pc.numWritePorts(),pc.numWritePorts()+pc.numReadWritePorts());
			AddPortIds(readPorts,pc.numWritePorts()+pc.numReadWritePorts(),pc.numWritePorts()+pc.numReadWritePorts()+pc.numReadPorts());
			AddPortIds(updatePorts,pc.numWritePorts()+pc.numReadWritePorts()+pc.numReadPorts(),
					pc.numWritePorts()+pc.numReadWritePorts()+pc.numReadPorts()+pc.numReadUpdatePorts());
			AddPortIds(mallocPorts, pc.numWritePorts()+pc.numReadWritePorts()+pc.numReadPorts()+pc.numReadUpdatePorts(),
							pc.numWritePorts()+pc.numReadWritePorts()+pc.numReadPorts()+pc.numReadUpdatePorts()+pc.numMallocPorts());
			AddPortIds(accessPorts, pc.numWritePorts()+pc.numReadWritePorts()+pc.numReadPorts()+pc.numReadUpdatePorts()+pc.numMallocPorts(),
							pc.numWritePorts()+pc.numReadWritePorts()+pc.numReadPorts()+pc.numReadUpdatePorts()+pc.numMallocPorts()+pc.numAccessPorts());
			AddPortIds(countPorts, pc.numWritePorts()+pc.numReadWritePorts()+pc.numReadPorts()+pc.numReadUpdatePorts()+pc.numMallocPorts()+pc.numAccessPorts(),
							pc.numWritePorts()+pc.numReadWritePorts()+pc.numReadPorts()+pc.numReadUpdatePorts()+pc.numMallocPorts()+pc.numAccessPorts()+pc.numCountPorts());
		}
		// Each entry's subsets are concatenated, duplicates are removed and the rest sorted before
		// the maximal sets are chosen.
		return Sort(FilterUnique(DistributeByPortCap(pc, readPorts, writePorts, rwPorts, updatePorts, mallocPorts, countPorts, accessPorts)));
	}
	
	private static List<List<Integer>> DistributeByPortCap(PortCapability portCap,List<Integer> readPorts, List<Integer> writePorts,
			List<Integer> rwPorts, List<Integer> updatePorts, List<Integer> mallocPorts, List<Integer> countPorts, List<Integer> accessPorts) {
		List<List<Integer>> ret = new ArrayList<List<Integer>>();
		for (PortCapability.PC pc : portCap.getPCs()) {
			// An entry needing more ports of a type than the capability has aborts with the read,
			// write and read-write totals.
			if (pc.getR()<=readPorts.size() && pc.getW()<=writePorts.size() && pc.getRw()<=rwPorts.size() && pc.getRu() <=updatePorts.size() && pc.getC() <= countPorts.size() &&
					pc.getA() <=accessPorts.size())
				ret.addAll(DistributeByPC(pc,readPorts,writePorts,rwPorts, updatePorts, mallocPorts, countPorts, accessPorts));
			else
				throw new IpgenRuntimeException("Too many ports, somethings wrong ... :| "+readPorts.size() +" " + writePorts.size() + " " + rwPorts.size());
		}
		return ret;
	}

	private static List<List<Integer>> DistributeByPC(PortCapability.PC pc,List<Integer> readPorts, List<Integer> writePorts,
			List<Integer> rwPorts, List<Integer> updatePorts, List<Integer> mallocPorts, List<Integer> countPorts, List<Integer> accessPorts) {
		List<List<Integer>> ret = new LinkedList<>();
		LinkedList<Integer> allowedSet = new LinkedList<Integer>();
		// Each entry takes the lowest-numbered ports of each type. allowedSet holds them grouped
		// by type in a fixed order, so equal sets from different entries end up in the same
		// element order.
		for (int i=0;i<pc.getR();i++)
			allowedSet.add(readPorts.get(i));
		for (int i=0;i<pc.getW();i++)
			allowedSet.add(writePorts.get(i));
		for (int i=0;i<pc.getRw();i++)
			allowedSet.add(rwPorts.get(i));
		for (int i=0;i<pc.getRu();i++)
			allowedSet.add(updatePorts.get(i));
		for (int i=0;i<pc.getM();i++)
			allowedSet.add(mallocPorts.get(i));
		for (int i=0;i<pc.getC();i++)
			allowedSet.add(countPorts.get(i));
		for (int i=0;i<pc.getA();i++)
			allowedSet.add(accessPorts.get(i));
		AllSubSets(allowedSet, new LinkedList<>(), ret);
		return ret;
	}

	/**
	 * Enumerates all 2^n subsets of in by excluding, then including, each head element. For [a,b]
	 * it yields [], [b], [a], [a,b]. Each result is a copy of tmp, and in and tmp are restored
	 * before returning, so the caller's list is unchanged.
	 */
	private static void AllSubSets(LinkedList<Integer> in, LinkedList<Integer> tmp, List<List<Integer>> ret) {
		if (in.isEmpty()) {
			ret.add(new LinkedList<Integer>(tmp));
			return;
		}
		int t = in.removeFirst();
		AllSubSets(in, tmp, ret);
		tmp.addLast(t);
		AllSubSets(in, tmp, ret);
		tmp.removeLast();
		in.addFirst(t);
	}

	/**
	 * Sorts in place by size, then by the first differing element. Integer == compares identity,
	 * so it relies on small cached values.
	 */
	private static List<List<Integer>> Sort(List<List<Integer>> uniqueList) {
		Collections.sort(uniqueList, new Comparator<List<Integer>>() {
			@Override
			public int compare(List<Integer> o1, List<Integer> o2) {
				if (o1.size()!=o2.size())
					return o1.size()-o2.size();
				int i=0;
				while (o1.get(i)==o2.get(i)){
					if (i==o1.size()) return 0;
					i++;
				}
				return o1.get(i)-o2.get(i);
			}
		});
		return uniqueList;
	}


	/**
	 * Keeps the first occurrence of each list, using element-wise equality that depends on order.
	 */
	private static List<List<Integer>> FilterUnique(List<List<Integer>> list) {
		List<List<Integer>> ret = new LinkedList<>();
		for(List<Integer> sublist : list)
			if (!Contains(ret, sublist))
				ret.add(sublist);
		return ret;
	}

	/**
	 * 
	 * @return true if the list contains checkList - assumes all of them are sorted
	 */
	private static boolean Contains(List<List<Integer>> list, List<Integer> checkList) {
		for (List<Integer> sublist : list)
			if (Equals(sublist, checkList))
				return true;
		return false;
	}

	/**
	 * 
	 * @return true if the two lists are equal (also in sorted order)
	 */
	private static boolean Equals(List<Integer> list, List<Integer> checkList) {
		if (list.size()!=checkList.size())
			return false;
		for (int i=0;i<list.size();i++)
			if (!(list.get(i).equals(checkList.get(i))))
				return false;
		return true;
	}
	
	/**
	 * Appends start through end-1; start equal to end adds nothing.
	 */
	private static void AddPortIds(List<Integer> ports,int start, int end) {
		for (int i=start;i<end;i++)
			ports.add(i);
	}
	
	/**
	 * Prints the masks for a set of sample capability strings, one line each, with the capability
	 * first and then tab-separated masks.
	 */
	public static void main(String args[]) {
		printPortOps("1R1W");
		printPortOps("2Ror1W");
		printPortOps("2Ror2Wor1RU");
		printPortOps("4Ror1W");
		printPortOps("2RW");
		printPortOps("2R2W");
		printPortOps("1R1RW");
		printPortOps("1R2RW");
		printPortOps("4Cor1A");
		printPortOps("1R2W");
		printPortOps("1R2M");
		printPortOps("18R18W1p");
	}

	private static void printPortOps(String pc) {
		System.out.print(pc);
		for (int i : getMaxPortMasks(PortCapability.portCap(pc)))
			System.out.print("\t" + i);
		System.out.println();
	}
}

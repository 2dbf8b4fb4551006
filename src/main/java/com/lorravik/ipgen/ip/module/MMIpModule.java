/*
 * Builds the Verilog module tree for an IP. The constructor creates a memory module, a copy of it
 * with inverted ports, a core, an optional core donut and an SVA module, then connects them in a
 * fixed order. The memory is stitched first. The inverted memory's stitchable ports are then
 * copied up to this module. Next the core modules are stitched, the tree is expanded, and children
 * and siblings are updated before dangling common ports are purged. Depending on the emit type, a
 * top-level IP also gets random error injection with assertions, back-door access tasks, a
 * recorded cell instance list or fast-init read/write tasks. Emit and the parameter pass forward
 * to the child modules and skip the donut when ramwrap is set.
 */
package com.lorravik.ipgen.ip.module;

import com.lorravik.common.util.FileUtils;
import com.lorravik.common.util.JsonUtils;
import com.lorravik.common.util.Utils;
import com.lorravik.estimator.algo.AlgoBase;
import com.lorravik.estimator.common.MemType;
import com.lorravik.estimator.common.MemoirMacro;
import com.lorravik.ipgen.emit.session.SessionRunHolder;
import com.lorravik.ipgen.ip.data.Cell;
import com.lorravik.ipgen.ip.data.EmitConfig;
import com.lorravik.ipgen.ip.data.EmitType;
import com.lorravik.ipgen.ip.data.IP;
import com.lorravik.ipgen.ip.data.IpgenInput;
import com.lorravik.ipgen.ip.intf.InterfaceChecker;
import com.lorravik.ipgen.util.ModuleUtils;
import com.lorravik.ipgen.verilog.base.Argument;
import com.lorravik.ipgen.verilog.base.BaseVerilogNode;
import com.lorravik.ipgen.verilog.base.Blocks;
import com.lorravik.ipgen.verilog.base.Conditions;
import com.lorravik.ipgen.verilog.base.ForLoop;
import com.lorravik.ipgen.verilog.base.IfDefNode;
import com.lorravik.ipgen.verilog.base.IfNode;
import com.lorravik.ipgen.verilog.base.IntType;
import com.lorravik.ipgen.verilog.base.Ops;
import com.lorravik.ipgen.verilog.base.Parameter;
import com.lorravik.ipgen.verilog.base.Reg;
import com.lorravik.ipgen.verilog.base.STNode;
import com.lorravik.ipgen.verilog.base.StitchNode;
import com.lorravik.ipgen.verilog.base.Task;
import com.lorravik.ipgen.verilog.base.VLeafNode;
import com.lorravik.ipgen.verilog.base.Wire;
import com.lorravik.ipgen.verilog.cell.CellFamilyRegistry;
import com.lorravik.ipgen.verilog.cell.FileTemplateStitcher;
import com.lorravik.ipgen.verilog.cell.ICellStitcher;
import com.lorravik.ipgen.verilog.port.AbstractPortBus;
import com.lorravik.ipgen.verilog.port.DebugPort;
import com.lorravik.ipgen.verilog.port.PortCollection;
import com.lorravik.ipgen.verilog.port.ReadLikePort;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.codehaus.jackson.type.TypeReference;
import org.stringtemplate.v4.ST;
import org.stringtemplate.v4.STGroup;
import org.stringtemplate.v4.STGroupFile;

public class MMIpModule extends BankLikeModule {
	/**
	 * Stitched as the instance "mem" in StitchMemModule, with Mem port direction.
	 */
	private final MMMemModule mem;
	/**
	 * Same memory built with inverted port direction. Its ports are declared inside this module,
	 * and the core, donut and SVA stitches all connect their own mem_private ports to these ports.
	 */
	private final MMMemModule mem_private;

	private final MMIpCoreModule core;
	/**
	 * Null when ramwrap is set, and every use below is guarded by !ramwrap.
	 */
	private final MMIpCoreDonut coreDonut;

	private final MMIpCoreSVA sva;
	/**
	 * Decides whether the donut exists, whether the core stitch is wrapped in the MEMOIR_DONUT
	 * ifdef, and whether ram-wrap logging is added.
	 */
	private final boolean ramwrap;

	/**
	 * JSON-bound record for one entry of /stdlibs.jsn; this class reads only instName from it.
	 */
	private static class LibInfo{
		public String vtSettings;
                public String corner;
		public String[] libPaths;
		public String[] verilogPaths;
		public String instName;

		public String getVtSettings() {
			return vtSettings;
		}

                public String getCorner() {
                        return corner;
                }

                public String[] getLibPaths(){
                        return libPaths;
                }

                public String[] getVerilogPaths(){
                        return verilogPaths;
                }

		public String getInstName(){
			return instName;
		}
	}
	
	/**
	 * Call order matters: the memory stitch, port copy and error injection must all precede the
	 * core stitch, because the core connects to mem_private's ports as they stand at that point.
	 */
	public MMIpModule(String path, String prefix, IP ip, IpgenInput mgi,
			EmitType emitType,
			String externalCmdLine) {
		super(AbstractPortBus.PD.IpLike, path, prefix, ip, true, emitType, ip.getRtlcap().isPseudobank());
		mem = new MMMemModule(path, prefix, ip, emitType, AbstractPortBus.PD.Mem, false);
		mem_private = new MMMemModule(path, prefix, ip, emitType, AbstractPortBus.PD.Invert, false); //inverted ports
		core = new MMIpCoreModule(path, prefix, ip, mgi, emitType);
		coreDonut = ip.getAlgoSpec().rtlCap.isRamwrap() ? null : new MMIpCoreDonut(path, prefix, ip, mgi, emitType);
		sva = new MMIpCoreSVA(path, prefix, ip, mgi, emitType);

		ramwrap=ip.getAlgoSpec().rtlCap.isRamwrap();

		addHeaderComment(ModuleUtils.getIpHeaderComments(ip, mgi));

		addBlackBox("MEMOIR_BLACKBOX");
		
		// Runs before the copy loop below, which reads mem_private's port collections.
		StitchMemModule(ip);
		
		// The stitchable ports of each inverted-memory collection are copied to this module.
		// Purging the exposed ones from mem_private leaves only the unexposed ports, and those are
		// declared locally when mem_private.ports.declare() is added.
		for (PortCollection pc : mem_private.ports.portList) {
			ports.gports.copyAllStitchable(pc.gports);
			//remove it from copied mem
			pc.gports.purgeExposed();
		}
		
		// Runs before the core is stitched. Error injection redirects each read-like dout of
		// mem_private to a new "_err" argument, so the core connects to the corrupted data.
		if (emitType == EmitType.ExternBeh) {
			EmitErrorInjection(ip);
		}
		
		addAll(mem_private.ports.declare());
		
		StitchCoreModules(mgi.getConfig(), ip);
		
		ExpandAll(); //TODO - why do we need this expansion

		updateChildren();

		updateSiblings();
		
		//Remove dangling ports
		ports.common.gports.purgeUnExposed();

		//Setup timescale
		setTimeScale();

		// Back-door tasks are also limited to the top IP inside EmitBackDoorAccess.
		if ((emitType == EmitType.ExternReal) && ip.getBankConfig().isBda()) {
			EmitBackDoorAccess(ip, mgi);
		}

		if (emitType == EmitType.ExternReal) {
			SetCellInstList(ip);
		}

		//check for np2
		if ((emitType == EmitType.ExternReal) && ip.getBankConfig().isFastInit()) {
			// Fast-init tasks are only added for ExternReal, and only when the bank config enables
			// fast init.
			AddRWTasks(ip); //check if this is needed for ip_mem too..
		}

	}

	/**
	 * Reads /stdlibs.jsn on every call and looks up the key "<vendor>_<tech>". A returned null
	 * instName makes the back-door tasks use the cell instance names without a suffix.
	 */
	private String getInstName(IpgenInput mgi){
		//FIXME: model things for instance name in stdlibs.jsn
		HashMap<String, LibInfo> libs = JsonUtils.ReadJson(new TypeReference<HashMap<String, LibInfo>>() {}, MMIpModule.class.getResourceAsStream("/stdlibs.jsn"), false);
                MMIpModule.LibInfo li = libs.get(mgi.getConfig().getVendor() + "_" + mgi.getConfig().getTech());
		return li.getInstName();
	}
	
	/**
	 * Only the top IP records the instance list. ExpandAll runs first so that the node search
	 * covers the expanded tree.
	 */
	private void SetCellInstList(IP ip) {
		if (!ip.isTop())
			return;
		ExpandAll();

		ip.getBankConfig().setCells(getAllCellStitched());
	}

	/**
	 * Generates read, write and fill-range tasks that route a flat address to the right bank
	 * instance through a generated np2 address-split task.
	 */
	private void AddRWTasks(IP ip) {
		//Convert raddr and maddr to baddr and raddr
		if (!MemoirMacro.getMemoryType(AlgoBase.getAlgoProps(ip.getAlgo())).equals(MemType.AMC))
			throw new RuntimeException("Fast-Init is supported only for base algos.");

		// dupcount equals ceil(macros / banks). For example, 8 macros over 2 banks steps i through
		// 0, 2, 4, 6, giving 4. With more than one bank, a dupcount above 1 is rejected, so
		// duplication only passes with a single bank.
		int dupcount = 0;
		for (int i = 0; i < ip.getTypeOne().getNumMacros(); i += ip.getNumBanks().get(0)) {
			dupcount++;
		}
		if (ip.getNumBanks().get(0) > 1 && dupcount > 1 ) {
			throw new RuntimeException("Fast-Init for dup algo with bank count greater than one is not supported.");
		}

		int NUMADDR = ip.getWords();
		int NUMVBNK = ip.getAlgoSpec().getNumVBnk(ip);
		int NUMVROW = ip.getTypeOne().getMaxWordsPerBank();
		int BITVBNK = Utils.lg_nz(NUMVBNK);
		int BITVROW = Utils.lg_nz(NUMVROW);
		// Registers the address/bank/row split in the bank config and returns the task name used
		// by both the read and write tasks.
		String np2Task = bank.getBankConfig().registerNp2Task(NUMADDR, NUMVBNK, NUMVROW);
				
		// Bank instances are addressed as mem_t1_bank<i>, and their tasks are <instance>_ReadTask
		// or <instance>_WriteTask.
		String instName = "mem_t1_bank";
		
		IfDefNode ifNDefFormal = new IfDefNode("FORMAL", true, BaseVerilogNode.VNType.StitchNode);

		Task.ReadTask readTask = new Task.ReadTask(ip.getAW(), ip.getBits());
		Reg baddr = new Reg("baddr", BITVBNK).declare(readTask);
		Reg raddr = new Reg("raddr", BITVROW).declare(readTask);
		// The np2 task splits addr into baddr and raddr. One if per virtual bank then calls that
		// bank's ReadTask. With NUMVBNK=4, baddr==2 calls mem_t1_bank2_ReadTask(raddr, dout).
		readTask.add(new Task.TaskStitch(np2Task, false).add(readTask.addr).add(baddr).add(raddr));
		for (int i = 0; i < NUMVBNK; i++) {
			readTask.add(new IfNode(Conditions.EQ(baddr, i))
					.add(new Task.TaskStitch(instName + i + "_" + "ReadTask").add(raddr).add(readTask.dout)));
		}
		ifNDefFormal.add(readTask);

		Task.WriteTask writeTask = new Task.WriteTask(ip.getAW(), ip.getBits());
		Reg baddr1 = new Reg("baddr", BITVBNK).declare(writeTask);
		Reg raddr1 = new Reg("raddr", BITVROW).declare(writeTask);
		writeTask.add(new Task.TaskStitch(np2Task, false).add(writeTask.addr).add(baddr1).add(raddr1));
		IfNode ifnode = new IfNode(null);
		for (int i = 0; i < NUMVBNK; i++) {
			// With duplication, every bank branch writes to all dupcount instances, 0 through
			// dupcount-1, so each copy receives the same data. Otherwise only instance i is
			// written.
			if (dupcount > 1) {
				ifnode = new IfNode(Conditions.EQ(baddr1, i));
				for (int j = 0; j < dupcount; j++) {
					ifnode.add(new Task.TaskStitch(instName + j + "_" + "WriteTask").add(raddr1).add(writeTask.din)
							.add(writeTask.bw));
				}
				writeTask.add(ifnode);
			}
			else {
				writeTask.add(new IfNode(Conditions.EQ(baddr1, i))
						.add(new Task.TaskStitch(instName + i + "_" + "WriteTask").add(raddr1).add(writeTask.din)
								.add(writeTask.bw)));
			}
		}
		ifNDefFormal.add(writeTask);

		// The NP2Task.v template is rendered with % delimiters, once for each Np2Config registered
		// in the bank config.
		String template = FileUtils.ReadFromFile(getClass().getResourceAsStream("NP2Task.v"));
		for (SessionRunHolder.Np2Config np2Config : ip.getBankConfig().getNp2TaskList().keySet()) {
			ST st = new ST(template, '%', '%')
					.add("NUMADDR", np2Config.NUMADDR)
					.add("BITADDR", np2Config.BITADDR).add("NUMVBNK", np2Config.NUMVBNK).add("BITVBNK", np2Config.BITVBNK)
					.add("NUMVROW", np2Config.NUMVROW).add("BITVROW", np2Config.BITVROW);
			ifNDefFormal.add(new STNode(st));
		}

		// Writes data, with an all-ones bit-write mask, to each address from start_addr while the
		// address is below both ip words and start_addr+size. For example, words=100,
		// start_addr=90 and size=20 writes 90 through 99.
		Task.FillRangeTask fillRange = new Task.FillRangeTask(ip.getAW(), ip.getBits());
		ForLoop.ForVar addr = new ForLoop.ForVar("addr", fillRange);
		ForLoop   f = new ForLoop(addr).init("start_addr").setCondn(Conditions.AND(Conditions.LT(addr, ip.getWords()), Conditions.LT(addr, "start_addr + size"))).increment();
		f.add(new Task.TaskStitch("WriteTask").add(addr).add("data").add(new Wire.TieHigh(ip.getBits())));
		fillRange.add(f);
		ifNDefFormal.add(fillRange);
		
		add(ifNDefFormal);
	}
	
	/**
	 * For each unique cell, collects the stitched instance names of that cell and adds its tasks
	 * under a MEMOIR_BACK_DOOR_ACCESS ifdef nested inside the FORMAL guard. The cell index from
	 * mgi becomes the task suffix.
	 */
	private void EmitBackDoorAccess(IP ip, IpgenInput mgi) {
		if (!ip.isTop())
			return;

		ExpandAll();
		IfDefNode ifNDefFormal = new IfDefNode("FORMAL", true, BaseVerilogNode.VNType.StitchNode);
		IfDefNode ifdef = new IfDefNode("MEMOIR_BACK_DOOR_ACCESS");
		String instName = getInstName(mgi);
		for (Cell cell : mgi.getUniqueIpgenCells()) {
			int idx = mgi.getCellIndexOf(cell.getCell());
			AddBackdoorTasks(cell, idx, ifdef, getAllCellStitched(cell), instName);
		}
		ifNDefFormal.add(ifdef);
		add(ifNDefFormal);
	}

	private void AddBackdoorTasks(Cell cell, int idx, IfDefNode ifdef, List<String> list, String instName) {
		// A cell with no stitched instances gets no tasks.
		if (list.isEmpty())
			return;

		// The task template group is loaded from MMIpFuncModule's resource location with Cp1252
		// encoding and % delimiters, once per cell.
		STGroup stg = new STGroupFile(MMIpFuncModule.class.getResource("TaskCutFunc.stg"), "Cp1252", '%', '%');

		ifdef.add(getReadTask(stg, cell, idx, list, instName));
		ifdef.add(getWriteTask(stg, cell, idx, list, instName));
		ifdef.add(getInitTask(stg, cell, idx, list, instName));
		ifdef.add(getReadHTask(stg, idx, list, instName));
	}

	/**
	 * Builds an if/else-if chain on bank_addr in which value i selects the i-th instance name in
	 * list order. Any other value reaches the error branch. For three instances, 0, 1 and 2 read
	 * row_addr from MEMCORE, and the message reports the range (0..2).
	 */
	private BaseVerilogNode getReadTask(STGroup stg, Cell cell, int idx, List<String> list, String instName) {
		String wire = "bank_addr";
		int i = 0;
		IfNode ifNode = new IfNode(Conditions.EQ(wire, i));
		for (String s : list) {
			if (i == 0) {
				ifNode.add(new VLeafNode.StringNode("back_door_read_" + idx + " = " + s + (instName != null ? "." + instName : "") + ".MEMCORE[row_addr];"));
				i++;
				continue;
			}
			ifNode.elseNode(Conditions.EQ(wire, i++)).
			add(new VLeafNode.StringNode("back_door_read_" + idx + " = " + s + (instName != null ? "." + instName : "") + ".MEMCORE[row_addr];"));
		}
		ifNode.elseNode().add(InterfaceChecker.error("back_door_read_" + idx + " bank_addr out of range (0.." + (list.size() - 1) + ") bank_addr=0x%x", wire));

		// AW and BITBNKS are Utils.lg_nz of the cell word count and of the instance count.
		return new STNode(stg.getInstanceOf("bda_task_read")
				.add("CELLID", idx)
				.add("AW", Utils.lg_nz(cell.getCell().getWords().intValue()))
				.add("BITS", cell.getCell().getBits().intValue())
				.add("BITBNKS", Utils.lg_nz(list.size()))
				.add("CELLS_READ", ifNode.toString()));
	}

	/**
	 * Mirrors getReadTask with the same bank_addr chain, but assigns data into MEMCORE[row_addr]
	 * of the selected instance.
	 */
	private BaseVerilogNode getWriteTask(STGroup stg, Cell cell, int idx, List<String> list, String instName) {
		String wire = "bank_addr";
		int i = 0;
		IfNode ifNode = new IfNode(Conditions.EQ(wire, i));
		for (String s : list) {
			if (i == 0) {
				ifNode.add(new VLeafNode.StringNode(s + (instName != null ? "." + instName : "") + ".MEMCORE[row_addr] = data;"));
				i++;
				continue;
			}
			ifNode.elseNode(Conditions.EQ(wire, i++)).
			add(new VLeafNode.StringNode(s + (instName != null ? "." + instName : "") + ".MEMCORE[row_addr] = data;"));
		}
		ifNode.elseNode().add(InterfaceChecker.error("back_door_write_" + idx + " bank_addr out of range (0.." + (list.size() - 1) + ") bank_addr=0x%x", wire));

		return new STNode(stg.getInstanceOf("bda_task_write")
				.add("CELLID", idx)
				.add("AW", Utils.lg_nz(cell.getCell().getWords().intValue()))
				.add("BITS", cell.getCell().getBits().intValue())
				.add("BITBNKS", Utils.lg_nz(list.size()))
				.add("CELLS_WRITE", ifNode.toString()));
	}

	/**
	 * Passes the instance paths, each with the instName suffix, as CELLS, together with the cell's
	 * WORDS and BITS.
	 */
	private BaseVerilogNode getInitTask(STGroup stg, Cell cell, int idx, List<String> list, String instName) {
		List<String> newList = new LinkedList();

		if (instName != null) {
			for (String s : list) {
				newList.add(s + "." + instName);
			}
		}
		return new STNode(stg.getInstanceOf("bda_task_init")
				.add("CELLID", idx)
				.add("WORDS", cell.getCell().getWords().intValue())
				.add("BITS", cell.getCell().getBits().intValue())
				.add("CELLS", newList));
	}

	/**
	 * Same bank_addr chain, where each branch loads file_name into the selected instance's MEMCORE
	 * with $readmemh.
	 */
	private BaseVerilogNode getReadHTask(STGroup stg, int idx, List<String> list, String instName) {
		String wire = "bank_addr";
		int i = 0;
		IfNode ifNode = new IfNode(Conditions.EQ(wire, i));
		for (String s : list) {
			if (i == 0) {
				ifNode.add(new VLeafNode.StringNode("$readmemh(file_name, " + s + (instName != null ? "." + instName : "") + ".MEMCORE);"));
				i++;
				continue;
			}
			ifNode.elseNode(Conditions.EQ(wire, i++)).
			add(new VLeafNode.StringNode("$readmemh(file_name, " + s + (instName != null ? "." + instName : "") + ".MEMCORE);"));
		}
		ifNode.elseNode().add(InterfaceChecker.error("back_door_readmemh_" + idx + " bank_addr out of range (0.." + (list.size() - 1) + ") bank_addr=0x%x", wire));

		return new STNode(stg.getInstanceOf("bda_task_readmemh")
				.add("CELLID", idx)
				.add("BITBNKS", Utils.lg_nz(list.size()))
				.add("CELLS_READ_MEMH", ifNode.toString()));
	}

	/**
	 * Names of CellTemplateStitcher nodes whose cell equals the argument, in getNodes order. That
	 * order defines which bank_addr value reaches which instance.
	 */
	private List<String> getAllCellStitched(Cell cell) {
		List<String> ret = new LinkedList();
		for (BaseVerilogNode bvn : getNodes(BaseVerilogNode.VNType.CellStitch)) {
			if (bvn instanceof FileTemplateStitcher.CellTemplateStitcher) {
				if (((FileTemplateStitcher.CellTemplateStitcher)bvn).getCell().equals(cell)) {
					ret.add(((FileTemplateStitcher.CellTemplateStitcher)bvn).getName());
				}
			}
		}
		return ret;
	}
	/**
	 * Names of every CellTemplateStitcher node, whatever its cell.
	 */
	private List<String> getAllCellStitched() {
		List<String> ret = new LinkedList();
		for (BaseVerilogNode bvn : getNodes(BaseVerilogNode.VNType.CellStitch)) {
			if (bvn instanceof FileTemplateStitcher.CellTemplateStitcher) {
				ret.add(((FileTemplateStitcher.CellTemplateStitcher)bvn).getName());
			}
		}
		return ret;
	}

	
	/**
	 * For each memory type t<n>, an always_comb block runs while bit n-1 of err_mem_mask is set.
	 * It picks two distinct random bit positions inside one dw-wide ECC segment plus a random
	 * segment index, then flips those bits on every read-like dout of that type.
	 */
	private void EmitErrorInjection(IP ip) {
		if (!ip.isTop())
			return; //At top error injection is done. Lower IP and Bank do not implement it
		
		IntType errorType = new IntType("err_type").
				declare(0, this);
		IntType errorMask = new IntType("err_mem_mask").
				declare(0, this);
		int numTypes = mem_private.ports.portList.size();
		IntType num_mem_types = new IntType("num_mem_types");
		num_mem_types.declare(numTypes, this);
		
		for (int tid = 0; tid < numTypes; tid++) {
			String typeId = "t" + (tid + 1) + "_";
			int eccDiv = ip.getEcc().getEccDivisions();
			IntType errPos1 = new IntType(typeId + "err_pos_1").
					declare(0, this);
			IntType errPos2 = new IntType(typeId + "err_pos_2").
					declare(0, this);
			// Counts the ECC segments of this type. For example, 4 instances, sub-packing 1 and
			// eccDiv 2 give 8.
			int numBanks = mem_private.ports.psList.get(tid).instanceCount().intValue()
					* ip.getFlattenedTypeById(tid + 1).getUniqueBank().getSubPackingFactor() * eccDiv;
			int dw = Utils.ceil(ip.getFlattenedTypeById(tid + 1).getUniqueBank().getBits(), eccDiv);
			IntType errBank = new IntType(typeId + "err_bank").
					declare(0, this);
			
			Blocks.AlwaysComb ac = new Blocks.AlwaysComb();
			add(ac);//TODO: async initial ?

			
			IfNode ifNode = new IfNode(Conditions.IfTrue(
					Ops.AND(new Wire.ObjectWire(
							errorMask),
							Ops.LeftShift(new Wire.One(), tid))));

			
			ac.add(ifNode);
			
			// Wrapping $random in braces makes it unsigned, so the modulo yields 0 through N-1.
			String modRandom = "{$random()}%";
			errPos1.assign(modRandom + dw, ifNode);
			errPos2.assign(modRandom + dw, ifNode);
			// Redraws the second position until it differs from the first, so a double error
			// always flips two different bits.
			ifNode.add(
					new Blocks.While(Conditions.EQ(errPos1, errPos2)).
					add(errPos2.
					assign(modRandom + dw)
					));
			errBank.assign(modRandom + numBanks, ifNode);

			// Shifts both positions into the chosen segment. With dw=32 and err_bank=3, position 5
			// becomes 101.
			errPos1.assign(errPos1 + "+" + "(" + dw + "*" + errBank + ")",
					ifNode);
			errPos2.assign(errPos2 + "+" + "(" + dw + "*" + errBank + ")",
					ifNode);
			
			ifNode.elseNode().add(errPos1.assign(0)).
								  add(errPos2.assign(0));
			
			// The original dout is declared as a local wire, and the port is repointed to
			// dout_err. When the type's mask bit is set, dout_err flips bits err_pos_1 and
			// err_pos_2 for a nonzero err_type, or only err_pos_1 for zero. Otherwise it passes
			// dout unchanged.
			for (ReadLikePort rlp : mem_private.ports.portList.get(tid).getAllReadLikePorts()) {
				Wire dout = rlp.getDoutPort().declare(this);
				Argument dout_err = rlp.getDoutPort().newArg("_err");
				rlp.setDoutPort(dout_err);

				add(dout_err.assign(
						Conditions.IfTrue(Ops.AND(new Wire.ObjectWire(errorMask), Ops.LeftShift(new Wire.One(), tid))
						   ).then(
						   Conditions.IfTrue(errorType).then(
								   Ops.XOR(dout, Ops.LeftShift(new Wire.One(), errPos1), Ops.LeftShift(new Wire.One(), errPos2)),
								   Ops.XOR(dout, Ops.LeftShift(new Wire.One(), errPos1))),
								   dout
						   )
						));
			}
		}
		
		// For each read-like port of this module, adds three assertions: with err_type 0, a valid
		// read never raises derr; derr and serr are never both 1; and on a valid read neither flag
		// is x or z.
		int rpc = 0;
		for (ReadLikePort rlp : ports.getAllReadLikePorts()) {
			add(new VLeafNode.StringNode("derr_check_" + rpc + ": assert property (@(posedge "
					+ ports.common.clk + ") ("
					+ rlp.getValidPort() + " && (" + errorType + " == 0)) |-> ("
					+ rlp.getDerrPort() + " === 1'b0));"));

			add(new VLeafNode.StringNode("err_check_" + rpc + ": assert property (@(posedge "
					+ ports.common.clk + ") (" + rlp.getValidPort()
					+ ") |-> !((" + rlp.getDerrPort() +" === 1'b1) && ("
					+ rlp.getSerrPort() + " === 1'b1)));"));
			add(new VLeafNode.StringNode("err_unk_check_" + rpc + ": assert property (@(posedge "
					+ ports.common.clk + ") (" + rlp.getValidPort()
					+ ") |-> ((" + rlp.getDerrPort() +" !== 1'bx) && ("
					+ rlp.getDerrPort() + " !== 1'bz)"
							+ " && (" + rlp.getSerrPort() +" !== 1'bx) && ("
					+ rlp.getSerrPort() + " !== 1'bz)));"));
			rpc++;
		}
	}
	
    private void StitchCoreModules(EmitConfig emitConfig, IP ip) {
		StitchNode sn = new StitchNode(core, "core", true).
				add(core.ports, ports).
				add(core.mem_private.ports, mem_private.ports,
						null, null);

	if (!ramwrap){
		sn.
			addPreLine("//ATRENTA_SG_PRAGMA_100 translate_off").
			addPostLine("//ATRENTA_SG_PRAGMA_100 translate_on")
			;
	}
	if (!ramwrap) {
		StitchNode donut = new StitchNode(coreDonut, "core_donut", true).
				add(coreDonut.ports, ports).
				add(coreDonut.mem_private.ports, mem_private.ports,
						null, null);

		IfDefNode donutDef = new IfDefNode("MEMOIR_DONUT", false, BaseVerilogNode.VNType.StitchNode);
		donutDef.add(donut);
		IfDefNode.ElseDefNode elseNode = donutDef.elseNode();
		elseNode.add(sn);
		elseNode.add(EmitSVA());
		add(donutDef);
	}
	else { 
		add(sn).add(EmitSVA());
		if (ramwrap && emitType == EmitType.ExternReal) {
			stichRamWrapLogging(ip);
		}
	}

    }
    
    /**
     * Picks a logging template from the port capability and the separate-clock flag. A null
     * template adds nothing.
     */
    private void stichRamWrapLogging(IP ip) {
	    ST st =  LoggingTemplateRegistry.from(ip.getPortCap(), ip.getRtlcap().isSepclock(), false);
            if (st != null) {
                    add(new STNode(st));
            }
    }
    
    /**
     * Builds a new SVA stitch on every call, wrapped in translate_off/translate_on lines so that
     * synthesis skips it.
     */
    private StitchNode EmitSVA() {
		StitchNode sn = new StitchNode(sva, "sva", true).
				add(sva.ports, ports).
				add(sva.mem_private.ports, mem_private.ports,
						null, null).
						addPreLine("//synopsys translate_off").
						addPostLine("//synopsys translate_on");
		return sn;
	}
    
    @Override
	public List<Parameter> getParameters() {
		List<Parameter> ret = new LinkedList<Parameter>();
		ret.addAll(getPassThruParameters());
		return ret;
	}
    
    /**
     * Adds one parameter for each generic config of each unique cell, named C<cellIndex>_<name>
     * with that config's default value. For example, cell index 2 gives C2_<name>.
     */
    public List<Parameter> getPassThruParameters() {
    	if (emitType != EmitType.ExternReal) {
    		return new LinkedList(); //When not ExternReal, macro parameters are not passed up
    	}
		List<Parameter> ret = new LinkedList<Parameter>();
		for (com.lorravik.estimator.common.Cell c : bank.getMgi().getUniqueCells()) {
			for (ICellStitcher.GenericParamConfig gpc : 
					CellFamilyRegistry.getCellStitcher(c, bank.getMgi(), false).getConfigGenerator().
					getParamConfigs(c, bank.getBankConfig().getCustomParams())) {
				String cellId = "C" + bank.getMgi().getCellIndexOf(c);
				ret.add(new Parameter(
						cellId + "_" + gpc.getName(), gpc.getDefValue()));
	    	}
    	}
		return ret;
    }


    /**
     * Connects mem's common ports to this module's common ports and mem's ports to mem_private.
     * Debug ports are flopped on input or output only for the top IP with the matching bank-config
     * flag. Only type<n> debug ports listed in the IP's debug memory list are stitched, counting
     * from 1.
     */
    private void StitchMemModule(IP ip) {
		StitchNode sn = new StitchNode(mem, "mem").
				add(mem.common, ports.common).
				add(mem.ports, mem_private.ports,
						null, null);
		//Mem port stitch to dbg port
		if (bank.hasDbgPort()) {
			DebugPort flopped = (ip.isTop() && ip.getBankConfig().flopDbgIn()) ?
					ports.dbgport.flopIn(this, ports.common.clk) : ports.dbgport;

			List<Utils.Pair<StitchNode, DebugPort>> tmp = new LinkedList<>();
			int typeId = 1;
			for (DebugPort dp : mem.ports.dbgports) {
				if (ip.getDbgMemList().contains("type" + typeId)) {
					tmp.add(new Utils.Pair<StitchNode, DebugPort>(sn, dp));
				}
				typeId++;
			}

			flopped.StitchMultiple(tmp, this,
					ip.getBankConfig().flopDbgOut() && ip.isTop(), ports.common.clk);
		}

		add(sn);
	}
	
    @Override
	public void Emit() {
		if (emitType == EmitType.Unroll)
			return;
		super.Emit();
		core.Emit();
		if (!ramwrap)
			coreDonut.Emit();
		sva.Emit();
	}

    @Override
	public boolean canExpand() { 
		return false; 
	}
    
    @Override
    public List<Argument> getArguments() {
		List<Argument> ret = new LinkedList<Argument>();
		ret.addAll(super.getArguments());
		return ret;
    }

	
	@Override
	public void ObfuscateParams() {
		super.ObfuscateParams();
		core.ObfuscateParams();
		sva.ObfuscateParams();
		if (!ramwrap)
			coreDonut.ObfuscateParams();
	}
}

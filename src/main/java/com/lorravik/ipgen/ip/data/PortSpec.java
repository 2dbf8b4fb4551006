/*
 * Bundles what is needed to lay out one memory's ports: the port capability, the physical widths
 * in PortLenSpec, the optional-port flags in GenPortSpec, the debug port in DebugPortSpec, plus
 * instance, cell and bank counts. Specs are built from a BankLike or a Cell, and every constructor
 * and derived copy funnels into the full constructor, which runs CheckSanity. A spec is not
 * changed after construction: disableDbgPort, enableErrPorts and the two copy constructors return
 * new specs that share the unchanged sub-specs and bank list. Accessors flatten the sub-specs, so
 * callers rarely reach into them directly.
 */
package com.lorravik.ipgen.ip.data;

import com.lorravik.common.util.Utils;
import com.lorravik.estimator.common.PortCapability;
import com.lorravik.estimator.common.RTLCapabilities;
import com.lorravik.ipgen.run.IpgenRuntimeException;
import com.lorravik.ipgen.util.CellUtils;
import com.lorravik.ipgen.verilog.port.AbstractPortBus;

import java.beans.ConstructorProperties;
import java.util.LinkedList;
import java.util.List;

public class PortSpec {
	public final AlgoParamSpec aps;
	public final RTLCapabilities.RTLCap rtlcap;
	public final AbstractPortBus.PD pd;
	public final PortCapability pc;

	private final PortLenSpec lenSpec;
	private final GenPortSpec genSpec;
	private final DebugPortSpec dbgSpec;

	/**
	 * Compared by PortPropNCountMathc and checked against blocking refresh in CheckSanity.
	 */
	private final boolean hasBankRefresh;
	private final boolean hasBitWritable;
	private final boolean hasDWSN;
	private final boolean hasAllPortsDeclared;
	/**
	 * Kept apart from genSpec's SErr flag; hasSErr reports true if either is set.
	 */
	private final boolean hasSerrPort;
	private final boolean hasLCLK;
	private final boolean hasPseudoBank;

	/**
	 * 1 for a Cell or a non-MM bank; scaled by numMacros in the copy constructor.
	 */
	private final Number instanceCount;
	private final Number cellCount;
	/**
	 * Filled only from IP.getNumBanks; empty for a Cell or a non-IP BankLike, which makes
	 * PseudoBankAW and RowAW throw.
	 */
	private final List<Integer> bankCount;

	/**
	 * Reads genSpec, so it must run only after all fields are assigned.
	 */
	private void CheckSanity() {
		if (hasBlockingRefresh() && hasBankRefresh) {
			throw new IpgenRuntimeException("Blocking refresh and bank refresh cant coexist.");
		}
	}

	public PortSpec(AbstractPortBus.PD pd, BankLike bank, boolean useMM, boolean useExpected,
			boolean hasAllPortsDeclared, boolean hasPseudoBank) {
		// Passing bank.hasDbgPort() as canDbgPort makes DebugPortSpec's test canDbgPort &&
		// (hasAllPortsDeclared || bank.hasDbgPort()) equal to bank.hasDbgPort(), so
		// hasAllPortsDeclared cannot turn the debug port on here.
		this(pd, bank, useMM, useExpected, bank.hasDbgPort(), hasAllPortsDeclared, false, hasPseudoBank);
	}

	public PortSpec(AbstractPortBus.PD pd, BankLike bank, boolean useMM, boolean useExpected, boolean hasDbgPort,
			boolean hasAllPortsDeclared, boolean hasLCLK, boolean hasPseudoBank) {
		// With useMM the instance count comes from the bank's MM count, otherwise it is 1;
		// cellCount is the size of getCellsUsed.
		this(bank.getAlgoParams(), bank.rtlcap, pd, bank.getPortCap(), bank.getGenPortSpec(),
				new PortLenSpec(bank, useMM, useExpected),
				new DebugPortSpec(hasDbgPort, bank, hasAllPortsDeclared),
				useMM ? bank.getMMInstanceCount() : 1,
				bank.getCellsUsed().size(),
				(bank instanceof IP ? ((IP) bank).getNumBanks() : new LinkedList<Integer>()),
				bank.hasBitWritable(),
				bank.hasBankRefresh(),
				bank.hasDWSN(), hasAllPortsDeclared,
				bank.hasSerr(),
				hasLCLK,
				hasPseudoBank);

	}

	public PortSpec(AlgoParamSpec aps, RTLCapabilities.RTLCap rtlcap, AbstractPortBus.PD pd, PortCapability pc,
			GenPortSpec genSpec, PortLenSpec lenSpec, DebugPortSpec dbgSpec, Number instanceCount, Number cellCount,
			List<Integer> bankCount, boolean hasBitWritable, boolean hasBankRefresh, boolean hasDWSN,
			boolean hasAllPortsDeclared, boolean hasSerrPort, boolean hasLCLK, boolean hasPseudoBank) {
		super();
		this.aps = aps;
		this.rtlcap = rtlcap;
		this.pd = pd;
		this.pc = pc;
		this.lenSpec = lenSpec;
		this.genSpec = genSpec;
		this.dbgSpec = dbgSpec;
		this.hasBankRefresh = hasBankRefresh;
		this.hasBitWritable = hasBitWritable;
		this.instanceCount = instanceCount;
		this.cellCount = cellCount;
		this.bankCount = bankCount;
		this.hasDWSN = hasDWSN;
		this.hasAllPortsDeclared = hasAllPortsDeclared;
		this.hasSerrPort = hasSerrPort;
		this.hasLCLK = hasLCLK;
		this.hasPseudoBank = hasPseudoBank;

		// Every constructor reaches this call, so no PortSpec can hold both blocking refresh and
		// bank refresh.
		CheckSanity();
	}

	/**
	 * A single cell is one instance and one cell with no bank list; LCLK and pseudo bank are off.
	 */
	public PortSpec(Cell cell, AbstractPortBus.PD pd, boolean hasDbgPort, boolean hasAllPortsDeclared) {
		this(cell.getAlgoParams(), cell.getRtlcap(), pd, cell.getCell().getPortCapability(),
				GenPortSpec.fromCell(cell.getCell()),
				new PortLenSpec(cell),
				new DebugPortSpec(hasDbgPort, cell, hasAllPortsDeclared),
				1, 1, new LinkedList<Integer>(), cell.hasBitWritable(), cell.hasBankRefresh(), cell.hasDWSN(),
				hasAllPortsDeclared, cell.hasSerr(), false, false);
	}

	/**
	 * Throws only when this capability compares below ps's; equal capabilities pass.
	 */
	public void CheckGreaterThan(PortSpec ps) {
		if (pc.compareTo(ps.pc) < 0) {
			throw new IpgenRuntimeException("Port Cap Mismatch");
		}
	}

	public static class GenPortSpec {
		private final boolean hasReadyPort;
		private final boolean hasReadVld;
		private final boolean hasSErr;
		private final boolean hasDErr;
		private final boolean hasErrAddr;
		private final boolean hasBlockingRefresh;

		/**
		 * Every flag is false, so a cell-derived spec declares no ready, read-valid, error,
		 * error-address or blocking-refresh ports.
		 */
		public static GenPortSpec fromCell(com.lorravik.estimator.common.Cell cell) {
			return new GenPortSpec(false, false,
					false, false, false, false);
		}

		/**
		 * All six flags must agree; PortPropNCountMathc uses this as its optional-port check.
		 */
		public boolean PortPropMatch(GenPortSpec ps) {
			return (hasReadyPort == ps.hasReadyPort) &&
					(hasReadVld == ps.hasReadVld) &&
					(hasSErr == ps.hasSErr) &&
					(hasDErr == ps.hasDErr) &&
					(hasErrAddr == ps.hasErrAddr) &&
					(hasBlockingRefresh == ps.hasBlockingRefresh);

		}

		@ConstructorProperties({ "hasReadyPort", "hasReadVld", "hasSErr", "hasDErr", "hasErrAddr", "hasBlockingRefresh" })
		public GenPortSpec(boolean hasReadyPort, boolean hasReadVld, boolean hasSErr, boolean hasDErr,
				boolean hasErrAddr, boolean hasBlockingRefresh) {
			super();
			this.hasReadyPort = hasReadyPort;
			this.hasReadVld = hasReadVld;
			this.hasSErr = hasSErr;
			this.hasDErr = hasDErr;
			this.hasErrAddr = hasErrAddr;
			this.hasBlockingRefresh = hasBlockingRefresh;
		}

	}

	// This is the physical port len spec, not memory spec
	public static class PortLenSpec {
		private final Number AW;
		private final Number DW;

		private final Number BRW;
		private final Number PADRW;

		private final Number BANKAW;

		private final Number DWSNW;
		private final Number WORDS;

		/**
		 * useMM takes precedence over useExpected: with both true the MM widths are chosen, and
		 * with both false the plain ones. BRW, PADRW and WORDS come from the bank the same way in
		 * every case, and DWSNW is always the MM value.
		 */
		public PortLenSpec(BankLike bank, boolean useMM, boolean useExpected) {
			this(
					useMM ? bank.getMMAW() : useExpected ? bank.getExpectedAW() : bank.getAW(),
					useMM ? bank.getMMBits() : useExpected ? bank.getExpectedBits() : bank.getBits(),
					bank.getBRW(),
					bank.getPADRW(),
					useMM ? bank.getMMBankAW() : useExpected ? bank.getExpectedBankAW() : bank.getBankAW(),
					bank.getMMDWSNW(),
					bank.getWords());
		}

		/**
		 * Address and bank-address widths come from CellUtils' physical helpers rather than the
		 * cell wrapper.
		 */
		public PortLenSpec(Cell cell) {
			this(CellUtils.getPhysicalAW(cell.getCell()),
					cell.getCell().getBits().intValue(),
					cell.getBRW(),
					cell.getPADRW(),
					CellUtils.getPhysicalBankAW(cell.getCell()),
					cell.getMMDWSNW(), cell.getWords());
		}

		@ConstructorProperties({ "AW", "DW", "BRW", "PADRW", "BANKAW", "DWSNW", "WORDS" })
		public PortLenSpec(Number AW, Number DW, Number BRW, Number PADRW, Number BANKAW, Number DWSNW, Number WORDS) {
			super();
			this.AW = AW;
			this.DW = DW;
			this.BRW = BRW;
			this.PADRW = PADRW;
			this.BANKAW = BANKAW;
			this.DWSNW = DWSNW;
			this.WORDS = WORDS;
		}

		public Number getAW() {
			return AW;
		}

		public Number getDW() {
			return DW;
		}

		public Number getBRW() {
			return BRW;
		}

		public Number getPADRW() {
			return PADRW;
		}

		public Number getBANKAW() {
			return BANKAW;
		}

		public Number getDWSNW() {
			return DWSNW;
		}

		public Number getWORDS() {
			return WORDS;
		}

	}

	/**
	 * Counts multiply by numMacros after intValue truncation, e.g. 2 instances and 3 cells with
	 * numMacros 4 give 8 and 12; bankCount and all sub-specs are shared with ps, not copied.
	 */
	public PortSpec(PortSpec ps, int numMacros) {
		this(
				ps.aps,
				ps.rtlcap,
				ps.pd,
				ps.pc,
				ps.genSpec,
				ps.lenSpec,
				ps.dbgSpec,
				ps.instanceCount.intValue() * numMacros,
				ps.cellCount.intValue() * numMacros,
				ps.bankCount,
				ps.hasBitWritable,
				ps.hasBankRefresh,
				ps.hasDWSN,
				ps.hasAllPortsDeclared,
				ps.hasSerrPort,
				ps.hasLCLK,
				ps.hasPseudoBank);
	}

	/**
	 * Replacing hasBankRefresh can fail CheckSanity if ps's genSpec has blocking refresh.
	 */
	public PortSpec(PortSpec ps, AbstractPortBus.PD pd, boolean hasBitWritable, boolean hasBankRefresh,
			boolean hasDWSN, boolean hasAllPortsDeclared) {
		this(
				ps.aps,
				ps.rtlcap,
				pd,
				ps.pc,
				ps.genSpec,
				ps.lenSpec,
				ps.dbgSpec,
				ps.instanceCount.intValue(),
				ps.cellCount.intValue(),
				ps.bankCount,
				hasBitWritable,
				hasBankRefresh,
				hasDWSN,
				hasAllPortsDeclared,
				ps.hasSerrPort,
				ps.hasLCLK,
				ps.hasPseudoBank);
	}

	/**
	 * The no-argument DebugPortSpec turns the debug port and refresh off with all debug widths 0.
	 */
	public PortSpec disableDbgPort() {
		return new PortSpec(
				aps,
				rtlcap,
				pd,
				pc,
				genSpec,
				lenSpec,
				new DebugPortSpec(),
				instanceCount,
				cellCount,
				bankCount,
				hasBitWritable,
				hasBankRefresh,
				hasDWSN,
				hasAllPortsDeclared,
				hasSerrPort,
				hasLCLK,
				hasPseudoBank);
	}

	/**
	 * Only SErr and DErr are forced on; the other optional-port flags carry over from the current
	 * genSpec.
	 */
	public PortSpec enableErrPorts() {
		return new PortSpec(
				aps,
				rtlcap,
				pd,
				pc,
				new GenPortSpec(
						genSpec.hasReadyPort,
						genSpec.hasReadVld,
						true, // hasSErr
						true, // hasDErr
						genSpec.hasErrAddr,
						genSpec.hasBlockingRefresh),
				lenSpec,
				dbgSpec,
				instanceCount,
				cellCount,
				bankCount,
				hasBitWritable,
				hasBankRefresh,
				hasDWSN,
				hasAllPortsDeclared,
				hasSerrPort,
				hasLCLK,
				hasPseudoBank);
	}

	/////////////////////// Length Spec ///////////////////////

	public Number AW() {
		return this.lenSpec.AW;
	}

	public Number DW() {
		return this.lenSpec.DW;
	}

	public Number WORDS() {
		return this.lenSpec.WORDS;
	}

	public Number BankAW() {
		return this.lenSpec.BANKAW;
	}

	/**
	 * Throws unless bankCount has an entry; only the first entry is used.
	 */
	public Number PseudoBankAW() {
		if (bankCount.size() > 0) {
			return Utils.lg_nz(bankCount.get(0));
		} else {
			throw new RuntimeException("Empty Banks!! Can't have pseudo bank address");
		}
	}

	/**
	 * WORDS is cast to Integer and divided by the first bank count with integer division, e.g.
	 * 4096 words over 4 banks gives 1024 before Utils.lg_nz.
	 */
	public Number RowAW() {
		if (bankCount.size() > 0) {
			return Utils.lg_nz(((Integer) this.lenSpec.WORDS).intValue() / bankCount.get(0));
		} else {
			throw new RuntimeException("Empty Banks!! Can't have pseudo row address");
		}
	}

	/////////////////////// PC ///////////////////////
	public boolean hasBitWritable() {
		return this.hasBitWritable;
	}

	public boolean hasSepClk() {
		return rtlcap.isSepclock();
	}

	public boolean hasPseudobank() {
		return hasPseudoBank;
	}

	public int numReadPorts() {
		return pc.numReadPorts();
	}

	public int numRWPorts() {
		return pc.numReadWritePorts();
	}

	public int numWritePorts() {
		return pc.numWritePorts();
	}

	public int numRUPorts() {
		return pc.numReadUpdatePorts();
	}

	public int numMallocPorts() {
		return pc.numMallocPorts();
	}

	public int numDequeuePorts() {
		return pc.numDequeuePorts();
	}

	public int numPopPorts() {
		return pc.numPopPorts();
	}

	public int numPushPorts() {
		return pc.numPushPorts();
	}

	public int numCountPorts() {
		return pc.numCountPorts();
	}

	public int numAccessPorts() {
		return pc.numAccessPorts();
	}

	public int numNaxiMasterPorts() {
		return pc.numNaxiMasterPorts();
	}

	public int numNaxiSlavePorts() {
		return pc.numNaxiSlavePorts();
	}

	public int numBcamPorts() {
		return pc.numBcamPorts();
	}

	public int numHashUpdatePorts() {
		return pc.numHashUpdatePorts();
	}

	public int numTcamPorts() {
		return pc.numTcamPorts();
	}

	public int numRWJPorts() {
		return pc.numRWJPorts();
	}

	/////////////////////// Gen Port Spec ///////////////////////
	public boolean hasReadVld() {
		return genSpec.hasReadVld;
	}

	public boolean hasSErr() {
		// True when either the generated flag or the bank's separate serr flag is set, so
		// enableErrPorts is not the only way to get an SErr port.
		return genSpec.hasSErr || hasSerrPort;
	}

	public boolean hasDErr() {
		return genSpec.hasDErr;
	}

	public boolean hasErrAddr() {
		return genSpec.hasErrAddr;
	}

	public Number PADRW() {
		return this.lenSpec.PADRW;
	}

	public Number instanceCount() {
		return instanceCount;
	}

	public Number cellCount() {
		return cellCount;
	}

	public Number BRW() {
		return this.lenSpec.BRW;
	}

	public Number DWSNW() {
		return this.lenSpec.DWSNW;
	}

	/////////////////////// Debug Spec ///////////////////////
	public static class DebugPortSpec {
		public final boolean hasdbgPort;
		public final boolean hasRefresh;
		private final Number DBGAW;
		private final Number DBGDW;
		private final Number DBGBW;
		private final Number DBGRW;

		public Number getDBGAW() {
			return DBGAW;
		}

		public Number getDBGDW() {
			return DBGDW;
		}

		public Number getDBGBW() {
			return DBGBW;
		}

		public Number getDBGRW() {
			return DBGRW;
		}

		public DebugPortSpec(boolean canDbgPort, BankLike bank, boolean hasAllPortsDeclared) {
			this(
					canDbgPort && (hasAllPortsDeclared || bank.hasDbgPort()),
					bank.mgi.hasBankRefresh(), bank.getDbgAW(),
					bank.getDbgDW(),
					bank.getDbgBW(),
					bank.getDbgRW());
		}

		public DebugPortSpec() {
			this(false, false, 0, 0, 0, 0);
		}

		@ConstructorProperties({ "hasdbgPort", "hasRefresh", "DBGAW", "DBGDW", "DBGBW", "DBGRW" })
		public DebugPortSpec(boolean hasdbgPort, boolean hasRefresh, Number DBGAW, Number DBGDW, Number DBGBW,
				Number DBGRW) {
			super();
			this.hasdbgPort = hasdbgPort;
			this.hasRefresh = hasRefresh;
			this.DBGAW = DBGAW;
			this.DBGDW = DBGDW;
			this.DBGBW = DBGBW;
			this.DBGRW = DBGRW;
		}

		public boolean isHasdbgPort() {
			return hasdbgPort;
		}

		public boolean isHasRefresh() {
			return hasRefresh;
		}
	}

	public Number getDbgAW() {
		return dbgSpec.DBGAW;
	}

	public Number getDbgDW() {
		return dbgSpec.DBGDW;
	}

	public Number getDbgBW() {
		return dbgSpec.DBGBW;
	}

	public Number getDbgRW() {
		return dbgSpec.DBGRW;
	}

	public boolean hasReadyPort() {
		return genSpec.hasReadyPort;
	}

	/**
	 * Drives CheckSanity, which rejects it together with bank refresh.
	 */
	public boolean hasBlockingRefresh() {
		return genSpec.hasBlockingRefresh;
	}

	/////////////////////// Comparator ///////////////////////

	public boolean PortPropNCountMathc(PortSpec ps) {
		// Matches capability, bank refresh, bit-writable and the optional-port flags; widths,
		// counts and debug settings are not compared.
		return this.pc.equals(ps.pc) &&
				this.hasBankRefresh == ps.hasBankRefresh &&
				this.hasBitWritable() == ps.hasBitWritable() &&
				this.genSpec.PortPropMatch(ps.genSpec);
	}

	/////////////////////// Getters ///////////////////////

	public boolean hasBankAddress() {
		// Needs both a pseudo capability and a positive bank address width; a pseudo capability
		// with BankAW 0 reports false.
		return this.pc.pseudo() && BankAW().intValue() > 0;
	}

	public boolean hasDWSN() {
		return this.hasDWSN;
	}

	public boolean hasBankRefresh() {
		return this.hasBankRefresh;
	}

	// Whether the debug port is created
	public boolean hasDbgPort() {
		return this.dbgSpec.hasdbgPort;
	}

	public boolean hasDbgRefresh() {
		return dbgSpec.hasRefresh;
	}

	public boolean hasAllPortsDeclared() {
		return this.hasAllPortsDeclared;
	}

	public DebugPortSpec getDebugSpec() {
		return this.dbgSpec;
	}

	public boolean hasMallocPorts() {
		return pc.numMallocPorts() > 0;
	}

	public boolean hasDequeuePorts() {
		return pc.numDequeuePorts() > 0;
	}

	/**
	 * True for malloc ports without dequeue ports.
	 */
	public boolean hasReadDequeue() {
		return hasMallocPorts() && !hasDequeuePorts();
	}

	public PortLenSpec getLenSpec() {
		return lenSpec;
	}

	public GenPortSpec getGenSpec() {
		return genSpec;
	}

	public DebugPortSpec getDbgSpec() {
		return dbgSpec;
	}

	public boolean isHasBankRefresh() {
		return hasBankRefresh;
	}

	public boolean isHasBitWritable() {
		return hasBitWritable;
	}

	public boolean isHasDWSN() {
		return hasDWSN;
	}

	public boolean isHasAllPortsDeclared() {
		return hasAllPortsDeclared;
	}

	public boolean isHasSerrPort() {
		return hasSerrPort;
	}

	public boolean isHasLCLK() {
		return hasLCLK;
	}

	public boolean isHasPseudoBank() {
		return hasPseudoBank;
	}

	public Number getInstanceCount() {
		return instanceCount;
	}

	public Number getCellCount() {
		return cellCount;
	}

	/**
	 * The live list; it may be shared with other specs made by the copy constructors.
	 */
	public List<Integer> getBankCount() {
		return bankCount;
	}

}

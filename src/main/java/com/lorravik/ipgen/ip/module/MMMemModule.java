/*
 * Builds the memory module of an IP as a stitch of bank modules. The port list is derived from
 * each type group's bank module before the superclass runs. The constructor then fills the shared
 * params list in a fixed order: IP-wide values, per-type values (including the bank module's own
 * parameters renamed with a T<id> prefix), and RTL parameters last. For each flattened type it
 * adds one stitched bank node per macro instance, collecting the bank debug ports so they can be
 * stitched together afterwards. On a top IP the port groups are also operated on.
 */
package com.lorravik.ipgen.ip.module;

import com.lorravik.common.util.EmitUtils;
import com.lorravik.common.util.Utils;
import com.lorravik.common.util.Utils.Pair;
import com.lorravik.estimator.common.Cell;
import com.lorravik.estimator.common.ClockGateStage.ClockGateKey;
import com.lorravik.estimator.common.FlopStage;
import com.lorravik.estimator.common.PortCapability;
import com.lorravik.estimator.common.RefreshUtils;
import com.lorravik.ipgen.ip.data.AlgoSpec;
import com.lorravik.ipgen.ip.data.BankLike;
import com.lorravik.ipgen.ip.data.EmitInput;
import com.lorravik.ipgen.ip.data.EmitType;
import com.lorravik.ipgen.ip.data.IP;
import com.lorravik.ipgen.ip.data.PortSpec;
import com.lorravik.ipgen.ip.data.PortSpec.DebugPortSpec;
import com.lorravik.ipgen.ip.data.PortSpec.PortLenSpec;
import com.lorravik.ipgen.ip.data.TypeGroup;
import com.lorravik.ipgen.verilog.base.Parameter;
import com.lorravik.ipgen.verilog.base.StitchNode;
import com.lorravik.ipgen.verilog.port.AbstractPortBus;
import com.lorravik.ipgen.verilog.port.DebugPort;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class MMMemModule extends MemLikeModule {
	/**
	 * Filled only during construction. getAllParameters hands this same list out.
	 */
	List<Parameter> params = new LinkedList<Parameter>();
	private final IP ip;

	public MMMemModule(String path, String name, IP ip, EmitType emitType, AbstractPortBus.PD pd,
			boolean declareAllPorts) {
		this(path, name, null, ip, emitType, pd, declareAllPorts);

	}

	public MMMemModule(String path, String name, String suffix, IP ip, EmitType emitType, AbstractPortBus.PD pd,
			boolean declareAllPorts) {
		// The port specs are computed by a static helper because they must exist before the
		// superclass constructor runs, and the ip field is not yet set. The debug spec is enabled
		// exactly when pd is not inverted.
		super(true, "", emitType.getSubDirPath(path), name + "_mem" + emitType.getSuffix(),
				getPortSpec(pd, ip, emitType, declareAllPorts),
				new PortSpec.DebugPortSpec(!pd.isInverted(), ip, declareAllPorts));
		this.ip = ip;
		AddIpParams(ip);

		List<List<Pair<StitchNode, DebugPort>>> dbgList = new LinkedList<>();

		// Type groups are looked up by the keys type1 to typeN, so this relies on the keys being
		// numbered from 1 with no gaps.
		for (int i = 0; i < ip.getTypes().size(); i++) {
			TypeGroup t = ip.getTypes().get("type" + (i + 1));
			AddParams(i + 1, t, t.getUniqueBank(), emitType);
		}

		// Running sum of the port-spec counts of earlier flattened types. It gives the index of
		// this type's first port collection. For example, if type1 has 2 specs, type2 starts at
		// index 2.
		int typeStartId = 0;
		for (int i = 0; i < ip.getFlattenedTypes().size(); i++) {
			TypeGroup t = ip.getFlattenedTypeById(i + 1);
			dbgList.add(StitchType(i + 1, t, ip.getNumTypeInstById(i + 1), typeStartId, emitType,
					ip.isTop() && ip.getDbgMemList().contains("type" + (i + 1))));

			typeStartId += t.getPortSpecification(emitType).size();
		}

		// Debug stitching is flopped only on a top IP whose bank config asks for it, using the
		// common clock.
		if (hasDbgPort()) {
			ports.StitchMultiple(dbgList, this, ip.getBankConfig().flopDbgType() && ip.isTop(), common.clk);
		}

		if (ip.isTop())
			ports.Operate(this, common);

		// Added after the stitching, so RTL parameters come last in params.
		AddRTLParams();
	}

	private void AddRTLParams() {
		for (Map.Entry<String, Integer> p : ip.getAlgoParams().getRtlParams().entrySet()) {
			params.add(new Parameter(p.getKey(), p.getValue()));
		}
	}

	/**
	 * Flop parameters are emitted only when the RTL capability supports that flop stage.
	 * Clock-gate parameters need both clock-gate and flop support.
	 */
	private void AddIpParams(IP ip) {
		AlgoSpec as = ip.getAlgoSpec();

		params.addAll(Utils.asListNonNull(new Parameter("IP_WIDTH", ip.getBits()),
				new Parameter("IP_BITWIDTH", Utils.lg(ip.getBits())),
				new Parameter("IP_NUMADDR", ip.getWords()),
				new Parameter("IP_BITADDR", ip.getAW()),
				new Parameter("IP_NUMVBNK", as.getNumVBnk(ip)),
				new Parameter("IP_BITVBNK", Utils.lg(as.getNumVBnk(ip))),
				new Parameter("IP_SECCBITS", as.getEccStateBits(ip)),
				new Parameter("IP_SECCDWIDTH", as.getEccdStateWidth(ip)),
				new Parameter("IP_BITPBNK", as.getBitPBnk(ip))));

		if (as.getRtlCap().supportFlop(FlopStage.FlopKey.flopin))
			params.add(new Parameter("FLOPIN", ip.getFlopin()));

		if (as.getRtlCap().supportFlop(FlopStage.FlopKey.flopout))
			params.add(new Parameter("FLOPOUT", ip.getFlopout()));

		// The gate value is forced to 0 when there is no input flop; for example, flopin 0 with
		// cgflopi 1 gives CGFLOPI 0.
		if (as.getRtlCap().supportClockGate(ClockGateKey.flopin) && as.getRtlCap().supportFlop(FlopStage.FlopKey.flopin))
			params.add(new Parameter("CGFLOPI", ip.getFlopin() > 0 ? ip.getCgflopi() : 0));
		if (as.getRtlCap().supportClockGate(ClockGateKey.flopout)
				&& as.getRtlCap().supportFlop(FlopStage.FlopKey.flopout))
			params.add(new Parameter("CGFLOPO", ip.getFlopout() > 0 ? ip.getCgflopo() : 0));

		if (ip.isTop()) {
			if (ip.getBankConfig().memConflictEnabled())
				params.add(new Parameter("ENAPSDO", 1));

			if (as.getRtlCap().supportFlop(FlopStage.FlopKey.flopcrc))
				params.add(new Parameter("FLOPCRC", ip.getFlopcrc()));
			if (as.getRtlCap().supportFlop(FlopStage.FlopKey.flopecc))
				params.add(new Parameter("FLOPECC", ip.getFlopecc()));
			if (as.getRtlCap().isEcc())
				params.add(new Parameter("IP_ENAECC", ip.getEcc().hasECC()));
			if (as.getRtlCap().isHec())
				params.add(new Parameter("IP_ENAHEC", ip.getEcc().hasHEC()));
			if (as.getRtlCap().isQec())
				params.add(new Parameter("IP_ENAQEC", ip.getEcc().hasQEC()));
			if (as.getRtlCap().isOec())
				params.add(new Parameter("IP_ENAOEC", ip.getEcc().hasOEC()));
			// Starts from the plain ECC data-bit count. HEC, QEC and OEC recompute it with a
			// second argument of 2, 4 or 8, and any other ECC kind keeps the default.
			int eccDataBits = as.getEccDataBits(ip);
			switch (ip.getEcc()) {
			case ECC:
				eccDataBits = as.getEccDataBits(ip);
				break;
			case HEC:
				eccDataBits = as.getEccDataBits(ip, 2);
				break;
			case QEC:
				eccDataBits = as.getEccDataBits(ip, 4);
				break;
			case OEC:
				eccDataBits = as.getEccDataBits(ip, 8);
				break;
			default:
				break;
			}
			if (as.getRtlCap().isSomeECC())
				params.add(new Parameter("IP_DECCBITS", eccDataBits));
			if (as.getRtlCap().isParity())
				params.add(new Parameter("IP_ENAPAR", ip.getEcc().hasParity()));

			// Memory and command flop parameters, and their gates, are only emitted when the
			// memory models do not handle flops themselves.
			if (!ip.getMgi().memoryModelsHandleFlops()) {
				if (as.getRtlCap().supportFlop(FlopStage.FlopKey.flopmem))
					params.add(new Parameter("FLOPMEM", ip.getFlopmem()));
				if (as.getRtlCap().supportFlop(FlopStage.FlopKey.flopcmd))
					params.add(new Parameter("FLOPCMD", ip.getFlopcmd()));
				if (as.getRtlCap().supportClockGate(ClockGateKey.flopmem)
						&& as.getRtlCap().supportFlop(FlopStage.FlopKey.flopmem))
					params.add(new Parameter("CGFLOPM", ip.getFlopmem() > 0 ? ip.getCgflopm() : 0));
				if (as.getRtlCap().supportClockGate(ClockGateKey.flopcmd)
						&& as.getRtlCap().supportFlop(FlopStage.FlopKey.flopcmd))
					params.add(new Parameter("CGFLOPC", ip.getFlopcmd() > 0 ? ip.getCgflopc() : 0));
			}

			// Decided by the serr flag of the first type's bank, and only when the algorithm has a
			// serr port.
			if (hasSerrPortAsParity(ip)) {
				params.add(new Parameter("IP_ENAEXT", true));
			}
		}

		if (ip.getAlgoSpec().getRtlCap().isRefresh()) {
			params.add(new Parameter("IP_REFRESH", ip.needsBlockingRefresh() ? 1 : 0));
			// The refresh frequency is truncated toward negative infinity, so 12.7 becomes 12.
			params.add(new Parameter("IP_REFFREQ", (int) Math.floor(ip.getRefreshFrequency())));
			params.add(new Parameter("IP_REFFRHF", ip.hasHalfRefresh().booleanValue()));
		}

		// Algorithm-specific parameters follow the IP and refresh values.
		params.addAll(as.getAlgoParams(ip));
	}

	/**
	 * Creates numMacros times numTypeInst bank nodes, named t<typeId>_bank<i>, each wired to this
	 * module at instance i starting from port collection typeStartId. For example, 4 macros and 2
	 * instances of type 1 give t1_bank0 through t1_bank7. Each pair carries the bank's single
	 * debug port, or null when the type or bank has none.
	 */
	private List<Pair<StitchNode, DebugPort>> StitchType(int typeId, TypeGroup t, int numTypeInst, int typeStartId,
			EmitType emitType, boolean isTypeHasDbgPort) {
		List<Pair<StitchNode, DebugPort>> ret = new LinkedList<>();
		BankLike uniqueBank = t.getUniqueBank();

		for (int i = 0; i < t.getNumMacros() * numTypeInst; i++) {
			MemLikeModule m = uniqueBank.getMemLikeModule(new EmitInput(emitType, isTypeHasDbgPort));
			StitchNode sn = new StitchNode(m, "t" + typeId + "_bank" + i).add(m, this, i, typeStartId);
			// Only one debug port per bank can be paired with its node, so a bank with more is
			// rejected.
			if (m.ports.dbgports.size() > 1)
				throw new RuntimeException("Not expecting more than 1 debug ports");

			ret.add(Pair.of(sn,
					!m.ports.dbgports.isEmpty() && isTypeHasDbgPort ? m.ports.dbgports.get(0) : null));
			add(sn);
		}
		return ret;
	}

	/**
	 * Each name is prefixed with T<typeId> through fixP, so values from different types do not
	 * collide.
	 */
	private void AddParams(int typeId, TypeGroup t, BankLike uniqueBank, EmitType emitType) {

		params.addAll(Utils.asListNonNull(
				new Parameter(fixP(typeId, "WIDTH"), t.getBits()),
				new Parameter(fixP(typeId, "NUMVBNK"), t.getNumMacros()),
				new Parameter(fixP(typeId, "BITVBNK"), Utils.lg(t.getNumMacros())),
				new Parameter(fixP(typeId, "DELAY"), t.getLatency()),
				new Parameter(fixP(typeId, "NUMVROW"), t.getMaxWordsPerBank()),
				new Parameter(fixP(typeId, "BITVROW"), t.getMaxAddrWidth())));

		BankLike ub = t.getUniqueBank();

		// Stays 0 when the WSP factor is a power of two.
		int bitwspf = 0;
		if (!Utils.isPowerOf2(ub.getWSPFactor())) {
			bitwspf = Utils.lg(ub.getWSPFactor());
		}

		params.add(new Parameter(fixP(typeId, "BITWSPF"), bitwspf));
		params.add(new Parameter(fixP(typeId, "NUMWRDS"), ub.getSubPackingFactor()));
		params.add(new Parameter(fixP(typeId, "BITWRDS"), Utils.lg(ub.getSubPackingFactor())));
		params.add(new Parameter(fixP(typeId, "NUMSROW"), ub.numSubPackedRows()));
		params.add(new Parameter(fixP(typeId, "BITSROW"), Utils.lg(ub.numSubPackedRows())));
		// Physical width is the memory bit width times its instance count; for example, 32 bits
		// and 2 instances give 64.
		params.add(new Parameter(fixP(typeId, "PHYWDTH"), ub.getMMBits().intValue() * ub.getMMInstanceCount().intValue()));
		// Refresh rows come from the first cell used by the unique bank.
		if (ip.getAlgoSpec().getRtlCap().isRefresh() && t.needsBankRefresh()) {
			Cell uc = ub.getCellsUsed().get(0).getCell();
			params.add(new Parameter(fixP(typeId, "NUMRBNK"), ub.getNumRefreshBanks()));
			params.add(new Parameter(fixP(typeId, "BITRBNK"), ub.getBRW()));
			int refreshRows = RefreshUtils.getRefreshRows(uc);
			params.add(new Parameter(fixP(typeId, "NUMRROW"), refreshRows));
			params.add(new Parameter(fixP(typeId, "BITRROW"), Utils.lg(refreshRows)));
			params.add(new Parameter(fixP(typeId, "NUMPROW"), t.getMaxPhysicalWordsPerBank()));
			params.add(new Parameter(fixP(typeId, "BITPROW"), Utils.lg(t.getMaxPhysicalWordsPerBank())));
		}
		if (ub.getPortCap().pseudo()) {
			Cell uc = ub.getCellsUsed().get(0).getCell();
			// True only when the cell allows exactly two concurrent refreshes.
			params.add(new Parameter(fixP(typeId, "ISDCR"), uc.getNumConcurrentRefresh() == 2));
			params.add(new Parameter(fixP(typeId, "M_NUMVBNK"), ub.getBanks()));
			params.add(new Parameter(fixP(typeId, "M_BITVBNK"), Utils.lg(ub.getBanks())));
		}

		if (ip.getAlgoSpec().getRtlCap().isRefresh() && ub.hasDWSN()) {
			params.add(new Parameter(fixP(typeId, "BITDWSN"), ub.getMMDWSNW()));
			List<Integer> dwsnMap = ub.getDWSNMap();
			// At most 16 entries are emitted, NUMDWS0 through NUMDWS15, even if the map is longer.
			for (int i = 0; i < dwsnMap.size() && i < 16; i++)
				params.add(new Parameter(fixP(typeId, "NUMDWS" + i), dwsnMap.get(i)));
		}

		// add in the parameters of bank
		MemLikeModule m = uniqueBank.getMemLikeModule(new EmitInput(emitType, null));
		// Every bank-module parameter has PrefixName applied with T<typeId> before it is added to
		// this module's list.
		for (Parameter p : m.getAllParameters()) {
			p.PrefixName("T" + typeId);
			params.add(p);
		}
	}

	private String fixP(int typeId, String name) {
		return EmitUtils.prefix("T" + typeId, name);
	}

	/**
	 * For every type group, the bank module's port specs are scaled by the macro count and then
	 * rebuilt. The DWSN width is taken from the unique bank. The debug port is dropped when pd is
	 * inverted. When pd is inverted, bit-writability follows the subpacking capability.
	 */
	private static List<PortSpec> getPortSpec(AbstractPortBus.PD pd, IP ip, EmitType emitType, boolean declareAllPorts) {
		List<PortSpec> ret = new LinkedList<>();
		for (TypeGroup t : ip.getTypes().values()) {
			BankLike ub = t.getUniqueBank();
			List<PortSpec> bankSpec = ub.getMemLikeModule(new EmitInput(emitType, null)).ports.getPortSpecList();
			List<PortSpec> portSpecL1 = new LinkedList<>();
			for (PortSpec ps : bankSpec)
				portSpecL1.add(new PortSpec(ps, t.getNumMacros()));

			for (PortSpec ps : portSpecL1) {
				// The bank-refresh and DWSN flags are forced true only when all ports are
				// declared, pd is inverted, the port is 1RW and refresh is supported. Otherwise
				// they keep the spec's own value.
				boolean hasBankRefresh = declareAllPorts && pd.isInverted() && ps.pc.equals(PortCapability.PC_1RW)
						&& ip.getAlgoSpec().getRtlCap().isRefresh() ? true : ps.hasBankRefresh();
				boolean hasDWSN = declareAllPorts && pd.isInverted() && ps.pc.equals(PortCapability.PC_1RW)
						&& ip.getAlgoSpec().getRtlCap().isRefresh() ? true : ps.hasDWSN();
				// The serr flag is forced true when all ports are declared and the algorithm has a
				// serr port.
				boolean hasSerrPort = declareAllPorts && ip.getAlgoSpec().rtlCap.isSerrport() ? true : ps.hasSErr();

				PortLenSpec origPLSpec = ps.getLenSpec();

				PortLenSpec newPortLenSpec = new PortLenSpec(origPLSpec.getAW(), origPLSpec.getDW(),
						origPLSpec.getBRW(), origPLSpec.getPADRW(), origPLSpec.getBANKAW(), ub.getMMDWSNW(),
						origPLSpec.getWORDS());

				DebugPortSpec newDbgPortSpec = new DebugPortSpec(pd.isInverted() ? false : ps.hasDbgPort(),
						ps.hasDbgRefresh(), ps.getDbgAW(), ps.getDbgDW(), ps.getDbgBW(), ps.getDbgRW());

				PortSpec portSpec = new PortSpec(ip.getAlgoParams(), ip.getRtlcap(), pd, ps.pc,
						ps.getGenSpec(), newPortLenSpec, newDbgPortSpec,
						ps.getInstanceCount(), ps.getCellCount(), ps.getBankCount(),
						pd.isInverted() ? ip.getAlgoSpec().getRtlCap().isSubpacking() : ps.hasBitWritable(),
						hasBankRefresh, hasDWSN, false, hasSerrPort, false, false);

				ret.add(portSpec);
			}
		}
		return ret;
	}

	/**
	 * Returns a fresh empty list, while getAllParameters returns the full params list.
	 */
	@Override
	public List<Parameter> getParameters() {

		return new LinkedList<>();
	}

	@Override
	public boolean canExpand() {

		return true;
	}

	@Override
	public List<Parameter> getAllParameters() {

		// Returns the list itself, so anything a caller adds to it changes this module's
		// parameters.
		return params;
	}

	/**
	 * Returns false when the algorithm has no serr port or there are no type groups.
	 */
	private boolean hasSerrPortAsParity(IP ip) {
		if (!ip.getAlgoSpec().rtlCap.isSerrport())
			return false;
		else {
			// only the first type is consulted
			for (TypeGroup t : ip.getTypes().values()) {
				BankLike ub = t.getUniqueBank();
				return ub.hasSerr();
			}

			return false;
		}

	}
}

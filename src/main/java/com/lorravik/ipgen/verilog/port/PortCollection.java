/*
 * Holds the unpacked Verilog port buses of one memory instance and connects them to another
 * instance's ports. The constructor builds one bus per port that the PortSpec asks for: fixed
 * arrays for the read, read-write, write, refresh, TCAM and read-write-TCAM kinds, and an EnumMap
 * for the other kinds. Stitch first clears every stitched flag. It then pairs each port of the
 * other collection with the first unstitched port of the same kind here, falling back to
 * read-write ports. It ties off whatever stays unstitched. The listing, concatenation and Assign
 * helpers all walk the same arrays, so port order is array-index order throughout.
 */
package com.lorravik.ipgen.verilog.port;

import com.lorravik.estimator.common.PortCapability;
import com.lorravik.ipgen.ip.data.PortSpec;
import com.lorravik.ipgen.run.IpgenRuntimeException;
import com.lorravik.ipgen.verilog.base.Argument;
import com.lorravik.ipgen.verilog.base.BaseVerilogNode;
import com.lorravik.ipgen.verilog.base.StitchNode;
import com.lorravik.ipgen.verilog.base.Variable;
import com.lorravik.ipgen.verilog.base.Wire;

import java.beans.ConstructorProperties;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Extends Prefixable with the prefix and optional suffix given to the constructor; each port bus
 * built here receives only the prefix.
 */
public class PortCollection extends Prefixable {

/**
 * Port kinds handled generically through portMap. Each constant supplies its count from a
 * PortCapability and a factory for its bus class. It also carries flags that decide whether
 * getAllAddressible and getAllControllable include it.
 */
public enum OtherPortType {
	ReadUpdate(true, true, "RU") {
		@Override
		public int getNumPorts(PortCapability pc) {
			return pc.numReadUpdatePorts();
		}

		@Override
		public AbstractPortBus getNewPort(String prefix, int idx, PortSpec ps) {
			return new ReadUpdatePort(prefix, idx, ps);
		}

		@Override
		public boolean declareThis() {
			return true;
		}
	}, Malloc(false, true, "MA") {
		@Override
		public int getNumPorts(PortCapability pc) {
			return pc.numMallocPorts();
		}

		@Override
		public AbstractPortBus getNewPort(String prefix, int idx, PortSpec ps) {
			return new MallocPort(prefix, idx, ps);
		}

		@Override
		public boolean declareThis() {
			return true;
		}
	}, Dequeu(true, true, "DQ") {
		@Override
		public int getNumPorts(PortCapability pc) {
			return pc.numDequeuePorts();
		}

		@Override
		public AbstractPortBus getNewPort(String prefix, int idx, PortSpec ps) {
			return new DequeuePort(prefix, idx, ps);
		}

		@Override
		public boolean declareThis() {
			return true;
		}
	}, Count(true, true, "CT") {
		@Override
		public int getNumPorts(PortCapability pc) {
			return pc.numCountPorts();
		}

		@Override
		public AbstractPortBus getNewPort(String prefix, int idx, PortSpec ps) {
			return new CountPort(prefix, idx, ps);
		}

		@Override
		public boolean declareThis() {
			return true;
		}
	}, Access(true, true, "AC") {
		@Override
		public int getNumPorts(PortCapability pc) {
			return pc.numAccessPorts();
		}

		@Override
		public AbstractPortBus getNewPort(String prefix, int idx, PortSpec ps) {
			return new AccessPort(prefix, idx, ps);
		}

		@Override
		public boolean declareThis() {
			return true;
		}
	}, Pop(true, true, "PO") {
		@Override
		public int getNumPorts(PortCapability pc) {
			return pc.numPopPorts();
		}

		@Override
		public AbstractPortBus getNewPort(String prefix, int idx, PortSpec ps) {
			return new PopPort(prefix, idx, ps);
		}

		@Override
		public boolean declareThis() {
			return true;
		}
	}, Push(true, true, "PU") {
		@Override
		public int getNumPorts(PortCapability pc) {
			return pc.numPushPorts();
		}

		@Override
		public AbstractPortBus getNewPort(String prefix, int idx, PortSpec ps) {
			return new PushPort(prefix, idx, ps);
		}

		@Override
		public boolean declareThis() {
			return true;
		}
	}, NaxiMaster(false, false, "XM") {
		@Override
		public int getNumPorts(PortCapability pc) {
			return pc.numNaxiMasterPorts();
		}

		@Override
		public AbstractPortBus getNewPort(String prefix, int idx, PortSpec ps) {
			return new NaxiMasterPort(prefix, idx, ps);
		}

		@Override
		public boolean declareThis() {
			return false;
		}
	}, NaxiSlave(false, false, "XS") {
		@Override
		public int getNumPorts(PortCapability pc) {
			return pc.numNaxiSlavePorts();
		}

		@Override
		public AbstractPortBus getNewPort(String prefix, int idx, PortSpec ps) {
			return new NaxiSlavePort(prefix, idx, ps);
		}

		@Override
		public boolean declareThis() {
			return false;
		}
	}, BCamPort(true, true, "SE") {
		@Override
		public int getNumPorts(PortCapability pc) {
			return pc.numBcamPorts();
		}

		@Override
		public AbstractPortBus getNewPort(String prefix, int idx, PortSpec ps) {
			return new BCamPort(prefix, idx, ps);
		}

		@Override
		public boolean declareThis() {
			return false;
		}

	}, HashUpdatePort(true, true, "HU") {
		@Override
		public int getNumPorts(PortCapability pc) {
			return pc.numHashUpdatePorts();
		}

		@Override
		public AbstractPortBus getNewPort(String prefix, int idx, PortSpec ps) {
			return new HashUpdatePort(prefix, idx, ps);
		}

		@Override
		public boolean declareThis() {
			return false;
		}

	};
	/**
	 * When true, getAllAddressible casts every port of this kind to Addressible, so the port class
	 * must implement it or a ClassCastException follows.
	 */
	private final boolean addresible;
	/**
	 * When true, getAllControllable casts every port of this kind to IControlledPort, with the
	 * same requirement.
	 */
	private final boolean controllable;

	private final String shortName;

	/**
	 * Names the constructor parameters for java.beans introspection, in declaration order.
	 */
	@ConstructorProperties({"addresible", "controllable", "shortName"})
	OtherPortType(boolean addresible, boolean controllable, String shortName) {
		this.addresible = addresible;
		this.controllable = controllable;
		this.shortName = shortName;
	}

	public boolean isAddresible() {
		return addresible;
	}

	public boolean isControllable() {
		return controllable;
	}

	/**
	 * Number of buses of this kind to build; zero yields an empty array in portMap rather than no
	 * entry.
	 */
	public abstract int getNumPorts(PortCapability pc);

	/**
	 * Reads the count from the spec's pc field.
	 */
	public int getNumPorts(PortSpec ps) {
		return getNumPorts(ps.pc);
	}

	/**
	 * Converts the PC value through its capability string into a PortCapability, then delegates to
	 * the abstract overload.
	 */
	public int getNumPorts(PortCapability.PC pc) {
		return getNumPorts(PortCapability.portCap(pc.toPortCapString()));
	}

	/**
	 * Factory used by the constructor; idx runs from 0 to getNumPorts minus one.
	 */
	public abstract AbstractPortBus getNewPort(String prefix, int idx,
			PortSpec ps);

	/**
	 * Builds the count parameter name from the short name, for example "RU" gives "NUMRUPT" and
	 * "XS" gives "NUMXSPT".
	 */
	public String getNUMPTParam() {
		return "NUM" + shortName + "PT";
	}

	public abstract boolean declareThis();

}

public final ReadWritePort[] rwports;
public final ReadPort[] rports;
public final WritePort[] wports;
public final TCamPort[] tcamPorts;
public final ReadWriteTCamPort[] rwjPorts;
public final RefreshPort[] refrPorts;
/**
 * Holds an entry for every OtherPortType once the constructor finishes, possibly an empty array.
 * Iteration follows enum declaration order, which fixes the order of arguments, declarations and
 * stitching.
 */
public final EnumMap<OtherPortType, AbstractPortBus[]> portMap = new EnumMap<OtherPortType, AbstractPortBus[]>(
		OtherPortType.class);
public final GenericPorts gports;

public final PortSpec ps;

/**
 * Same as the three-argument constructor with a null suffix.
 */
public PortCollection(String prefix, PortSpec ps) {
	this(prefix, null, ps);
}

public PortCollection(String prefix, String suffix, PortSpec ps) {
	super(prefix, suffix);

	// Rejected before anything is built, because packed specs are handled by PackedPortCollection,
	// which the second Stitch overload accepts.
	if (ps.pd.isPkdStyle()) {
		throw new IpgenRuntimeException(
				"Unpacked port called for packed style.");
	}

	this.ps = ps;

	this.gports = new GenericPorts(prefix, ps);

	this.rports = new ReadPort[ps.numReadPorts()];
	for (Integer rportIdx = 0; rportIdx < rports.length; rportIdx++) {
		rports[rportIdx] = new ReadPort(prefix, rportIdx, ps);
	}

	this.rwports = new ReadWritePort[ps.numRWPorts()];
	for (Integer rwportIdx = 0; rwportIdx < rwports.length; rwportIdx++) {
		rwports[rwportIdx] = new ReadWritePort(prefix, rwportIdx, ps);
	}

	this.wports = new WritePort[ps.numWritePorts()];
	for (Integer wportIdx = 0; wportIdx < wports.length; wportIdx++) {
		wports[wportIdx] = new WritePort(prefix, wportIdx, ps);
	}

	// At most one refresh port: one when the spec has bank refresh, none otherwise.
	this.refrPorts = new RefreshPort[ps.hasBankRefresh() ? 1 : 0];
	for (Integer refrIdx = 0; refrIdx < refrPorts.length; refrIdx++) {
		refrPorts[refrIdx] = new RefreshPort(prefix, refrIdx, ps);
	}

	this.tcamPorts = new TCamPort[ps.numTcamPorts()];
	for (Integer tcamIdx = 0; tcamIdx < tcamPorts.length; tcamIdx++) {
		tcamPorts[tcamIdx] = new TCamPort(prefix, tcamIdx, ps);
	}

	this.rwjPorts = new ReadWriteTCamPort[ps.numRWJPorts()];
	for (Integer rwjIdx = 0; rwjIdx < rwjPorts.length; rwjIdx++) {
		rwjPorts[rwjIdx] = new ReadWriteTCamPort(prefix, rwjIdx, ps);
	}

	// Fills portMap for every kind, using the same prefix and a per-kind index starting at 0.
	for (OtherPortType opt : OtherPortType.values()) {
		AbstractPortBus[] a = new AbstractPortBus[opt.getNumPorts(ps)];
		for (int idx = 0; idx < a.length; idx++) {
			a[idx] = opt.getNewPort(prefix, idx, ps);
		}
		portMap.put(opt, a);
	}
}

/**
 * Concatenates each bus's arguments in a fixed order: read, read-write, write, refresh, TCAM,
 * read-write-TCAM, the other kinds in enum order, then the generic ports.
 */
public List<Argument> getArguments() {
	List<Argument> ret = new LinkedList<Argument>();
	for (int i = 0; i < rports.length; i++) {
		ret.addAll(rports[i].getArguments());
	}
	for (int i = 0; i < rwports.length; i++) {
		ret.addAll(rwports[i].getArguments());
	}
	for (int i = 0; i < wports.length; i++) {
		ret.addAll(wports[i].getArguments());
	}
	for (int i = 0; i < refrPorts.length; i++) {
		ret.addAll(refrPorts[i].getArguments());
	}
	for (int i = 0; i < tcamPorts.length; i++) {
		ret.addAll(tcamPorts[i].getArguments());
	}
	for (int i = 0; i < rwjPorts.length; i++) {
		ret.addAll(rwjPorts[i].getArguments());
	}

	// portMap values come back in enum order, so each kind's ports stay grouped.
	for (AbstractPortBus[] a : portMap.values()) {
		for (int i = 0; i < a.length; i++) {
			ret.addAll(a[i].getArguments());
		}
	}

	// Generic ports go last, after all per-port buses.
	ret.addAll(gports.getArguments());
	return ret;
}

/**
 * Pairs an incoming read-write port with the first free read-write port here. If none is free, it
 * uses the first free read port and first free write port together as one read-write port. Either
 * of those may be null if it too has run out.
 */
private void StitchAsRWPort(StitchNode stitchNode, ReadWritePort readWritePort,
		Integer iterationIdx, Integer portIdx) {
	ReadWritePort unstitched = getUnstitchedRWPort();

	if (unstitched != null) {
		stitchNode.add(unstitched, readWritePort, iterationIdx, portIdx);
	} else {
		stitchNode.add(getUnstitchedReadPort(), getUnstitchedWritePort(),
				readWritePort, iterationIdx, portIdx);
	}

}

/**
 * Prefers a free write port and falls back to the first free read-write port, which can be null
 * when every one is taken.
 */
private void StitchAsWritePort(StitchNode stitchNode,
		WritePort writePort, Integer iterationIdx, Integer portIdx) {
	WritePort unstitched = getUnstitchedWritePort();

	if (unstitched != null) {
		stitchNode.add(unstitched, writePort, iterationIdx, portIdx);
	} else {
		stitchNode.add(getUnstitchedRWPort(), writePort, iterationIdx, portIdx);
	}
}

/**
 * Same pattern as StitchAsWritePort, but for read ports.
 */
private void StitchAsReadPort(StitchNode stitchNode,
		ReadPort readPort, Integer iterationIdx, Integer portIdx) {
	ReadPort unstitched = getUnstitchedReadPort();

	if (unstitched != null) {
		stitchNode.add(unstitched, readPort, iterationIdx, portIdx);
	} else {
		stitchNode.add(getUnstitchedRWPort(), readPort, iterationIdx, portIdx);
	}
}

/**
 * Only TCAM and read-write ports can host an incoming TCAM port here.
 */
private void StitchAsTcamPort(StitchNode stitchNode,
		TCamPort tcamPort, Integer iterationIdx, Integer portIdx) {
	TCamPort unstitched = getUnstitchedTcamPort();

	if (unstitched != null) {
		stitchNode.add(unstitched, tcamPort, iterationIdx, portIdx);
	} else {
		stitchNode.add(getUnstitchedRWPort(), tcamPort, iterationIdx, portIdx);
	}
}

/**
 * Only read-write-TCAM and read-write ports can host an incoming read-write-TCAM port here.
 */
private void StitchAsRWJPort(StitchNode stitchNode,
		ReadWriteTCamPort readWriteTcamPort, Integer iterationIdx,
		Integer portIdx) {
	ReadWriteTCamPort unstitched = getUnstitchedRWJPort();

	if (unstitched != null) {
		stitchNode.add(unstitched, readWriteTcamPort, iterationIdx, portIdx);
	} else {
		stitchNode.add(getUnstitchedRWPort(), readWriteTcamPort, iterationIdx,
				portIdx);
	}
}

/**
 * Linear scan from index 0 returning the first port whose isStitched is false, or null when all
 * are stitched or the array is empty. The four getters below work the same way on their own
 * arrays.
 */
private WritePort getUnstitchedWritePort() {
	for (int i = 0; i < wports.length; i++) {
		if (!wports[i].isStitched())
			return wports[i];
	}
	return null;
}

private ReadPort getUnstitchedReadPort() {
	for (int i = 0; i < rports.length; i++) {
		if (!rports[i].isStitched())
			return rports[i];
	}
	return null;
}

private ReadWritePort getUnstitchedRWPort() {
	for (int i = 0; i < rwports.length; i++) {
		if (!rwports[i].isStitched())
			return rwports[i];
	}
	return null;
}

private TCamPort getUnstitchedTcamPort() {
	for (int i = 0; i < tcamPorts.length; i++) {
		if (!tcamPorts[i].isStitched())
			return tcamPorts[i];
	}
	return null;
}

private ReadWriteTCamPort getUnstitchedRWJPort() {
	for (int i = 0; i < rwjPorts.length; i++) {
		if (!rwjPorts[i].isStitched())
			return rwjPorts[i];
	}
	return null;
}

/**
 * Connects another unpacked collection into stitchNode for one iteration and returns the same node
 * for chaining. The order of kinds matters because of the fallbacks. Read ports are placed first,
 * so with two read ports there, one read port here and two read-write ports here, the second read
 * port takes a read-write port. Incoming write ports can then use only what read-write ports
 * remain.
 */
public StitchNode Stitch(StitchNode stitchNode,
		PortCollection ports, Integer iterationIdx) {
	// Called before any stitching, so a spec that fails the comparison leaves the node and flags
	// untouched.
	ps.CheckGreaterThan(ports.ps);

	// Clears the flags left by any earlier Stitch call, so the searches below see every port here
	// as free.
	PreStitch();

	// A null portIdx marks an unpacked pairing, in contrast to the lane index passed by the packed
	// overload.
	for (int i = 0; i < ports.rports.length; i++) {
		StitchAsReadPort(stitchNode, ports.rports[i], iterationIdx, null);
	}

	for (int i = 0; i < ports.rwports.length; i++) {
		StitchAsRWPort(stitchNode, ports.rwports[i], iterationIdx, null);
	}

	for (int i = 0; i < ports.wports.length; i++) {
		StitchAsWritePort(stitchNode, ports.wports[i], iterationIdx, null);
	}

	for (int i = 0; i < ports.tcamPorts.length; i++) {
		StitchAsTcamPort(stitchNode, ports.tcamPorts[i], iterationIdx, null);
	}

	for (int i = 0; i < ports.rwjPorts.length; i++) {
		StitchAsRWJPort(stitchNode, ports.rwjPorts[i], iterationIdx, null);
	}

	// Bounded by both arrays, since either side may lack the refresh port; a refresh port here
	// without a partner is tied off later.
	for (int i = 0; i < ports.refrPorts.length && i < refrPorts.length; i++) {
		stitchNode.add(refrPorts[i], ports.refrPorts[i], iterationIdx, null);
	}

	// Pairs buses of each other kind by index. The loop runs to this collection's count and
	// indexes the other collection's array with it.
	for (OtherPortType opt : OtherPortType.values()) {
		AbstractPortBus[] a1 = portMap.get(opt);
		AbstractPortBus[] a2 = ports.portMap.get(opt);
		for (int i = 0; i < a1.length; i++) {
			stitchNode.add(a1[i], a2[i], iterationIdx, null);
		}
	}

	// Generic ports use the add overload without a port index.
	stitchNode.add(gports, ports.gports, iterationIdx);

	// Runs last so that only ports left unpaired by the steps above are tied off.
	TieUnusedPorts(stitchNode);

	return stitchNode;
}

/**
 * Variant for a packed peer, which has one bus per kind with several lanes. Each loop passes the
 * lane number i as portIdx, so lane i of ports.rwport goes to the i-th free read-write host here.
 * The loop counts come from the peer's spec rather than from this collection's arrays.
 */
public StitchNode Stitch(StitchNode stitchNode,
		PackedPortCollection ports, Integer iterationIdx) {
	ps.CheckGreaterThan(ports.ps);

	PreStitch();

	// Here read-write lanes are placed before write and read lanes, unlike the unpacked overload.
	for (int i = 0; i < ports.ps.numRWPorts(); i++) {
		StitchAsRWPort(stitchNode, ports.rwport, iterationIdx, i);
	}

	for (int i = 0; i < ports.ps.numWritePorts(); i++) {
		StitchAsWritePort(stitchNode, ports.wport, iterationIdx, i);
	}

	for (int i = 0; i < ports.ps.numReadPorts(); i++) {
		StitchAsReadPort(stitchNode, ports.rport, iterationIdx, i);
	}

	// Each of this collection's buses of a kind becomes lane i of the peer's single bus for that
	// kind.
	for (OtherPortType opt : OtherPortType.values()) {
		AbstractPortBus[] a1 = portMap.get(opt);
		AbstractPortBus a2 = ports.portMap.get(opt);
		for (int i = 0; i < a1.length; i++) {
			stitchNode.add(a1[i], a2, iterationIdx, i);
		}
	}

	// Uses this side's refresh flag, so with refresh present, refrPorts[0] goes to lane 0 of the
	// peer's refresh bus.
	for (int i = 0; i < (ps.hasBankRefresh() ? 1 : 0); i++) {
		stitchNode.add(refrPorts[i], ports.refrport, iterationIdx, i);
	}

	stitchNode.add(gports, ports.gports, iterationIdx);

	TieUnusedPorts(stitchNode);

	return stitchNode;
}

/**
 * Calls StitchNull on each port still unstitched, including the generic ports, so no port is left
 * unconnected in the node.
 */
public void TieUnusedPorts(StitchNode stitchNode) {
	for (AbstractPort pt : getAllPorts()) {
		if (!pt.isStitched()) {
			pt.StitchNull(stitchNode);
		}
	}
}

/**
 * Resets the stitched flag on every port, generic ports included; Stitch depends on this before
 * its free-port searches.
 */
public void PreStitch() {
	for (AbstractPort pt : getAllPorts()) {
		pt.clearStitched();
	}
}

/**
 * Every port object, in the same order as getArguments, ending with the generic ports; PreStitch,
 * TieUnusedPorts and declare rely on it.
 */
public List<AbstractPort> getAllPorts() {
	List<AbstractPort> ret = new LinkedList<AbstractPort>();
	ret.addAll(Arrays.asList(rports));
	ret.addAll(Arrays.asList(rwports));
	ret.addAll(Arrays.asList(wports));
	ret.addAll(Arrays.asList(refrPorts));
	ret.addAll(Arrays.asList(tcamPorts));
	ret.addAll(Arrays.asList(rwjPorts));

	for (AbstractPortBus[] a : portMap.values()) {
		ret.addAll(Arrays.asList(a));
	}
	ret.add(gports);

	return ret;
}

/**
 * Same as getAllPorts but without the generic ports.
 */
public List<AbstractPortBus> getAllPortBuses() {
	List<AbstractPortBus> ret = new LinkedList<AbstractPortBus>();
	ret.addAll(Arrays.asList(rports));
	ret.addAll(Arrays.asList(rwports));
	ret.addAll(Arrays.asList(wports));
	ret.addAll(Arrays.asList(refrPorts));
	ret.addAll(Arrays.asList(tcamPorts));
	ret.addAll(Arrays.asList(rwjPorts));

	for (AbstractPortBus[] a : portMap.values()) {
		ret.addAll(Arrays.asList(a));
	}

	return ret;
}

/**
 * Leaves out refresh and generic ports, and includes other kinds only when their addresible flag
 * is set.
 */
public List<Addressible> getAllAddressible() {
	List<Addressible> ret = new LinkedList<Addressible>();
	ret.addAll(Arrays.asList(rports));
	ret.addAll(Arrays.asList(rwports));
	ret.addAll(Arrays.asList(wports));
	ret.addAll(Arrays.asList(tcamPorts));
	ret.addAll(Arrays.asList(rwjPorts));

	for (OtherPortType opt : OtherPortType.values()) {
		if (opt.isAddresible()) {
			for (AbstractPortBus a : portMap.get(opt)) {
				// Cast to Addressible, relying on the enum flag for this kind.
				ret.add((Addressible) a);
			}
		}
	}

	return ret;
}

/**
 * Same selection rule as getAllAddressible, using the controllable flag instead.
 */
public List<IControlledPort> getAllControllable() {
	List<IControlledPort> ret = new LinkedList<IControlledPort>();
	ret.addAll(Arrays.asList(rports));
	ret.addAll(Arrays.asList(rwports));
	ret.addAll(Arrays.asList(wports));
	ret.addAll(Arrays.asList(tcamPorts));
	ret.addAll(Arrays.asList(rwjPorts));

	for (OtherPortType opt : OtherPortType.values()) {
		if (opt.isControllable()) {
			for (AbstractPortBus a : portMap.get(opt)) {
				ret.add((IControlledPort) a);
			}
		}
	}

	return ret;
}

/**
 * Ports that can write: read-write, write and read-write-TCAM.
 */
public List<WriteLikePort> getAllWriteLikePorts() {
	List<WriteLikePort> ret = new LinkedList<WriteLikePort>();
	ret.addAll(Arrays.asList(rwports));
	ret.addAll(Arrays.asList(wports));
	ret.addAll(Arrays.asList(rwjPorts));
	return ret;
}

/**
 * Ports that return read data, including read-update and pop ports from portMap alongside the
 * fixed arrays.
 */
public List<ReadLikePort> getAllReadLikePorts() {
	List<ReadLikePort> ret = new LinkedList<ReadLikePort>();
	ret.addAll(Arrays.asList(rports));
	ret.addAll(Arrays.asList(rwports));
	ret.addAll(Arrays.asList(rwjPorts));
	ret.addAll(Arrays.asList(getRUPorts()));
	ret.addAll(Arrays.asList(getPopPorts()));

	return ret;
}

/**
 * Gathers each port's declarations in getAllPorts order.
 */
public List<Variable.VarDecl> declare() {
	List<Variable.VarDecl> ret = new LinkedList<Variable.VarDecl>();
	for (AbstractPort port : getAllPorts())
		ret.addAll(port.declare());
	return ret;
}

/**
 * Each Concat method joins one signal type across a port array in index order, using
 * AbstractPort.ConcatPorts.
 */
public Wire ConcatReadPorts(Argument.IWireType portType) {
	return AbstractPort.ConcatPorts(portType, rports);
}

public Wire ConcatWritePorts(Argument.IWireType portType) {
	return AbstractPort.ConcatPorts(portType, wports);
}

public Wire ConcatRWPorts(Argument.IWireType portType) {
	return AbstractPort.ConcatPorts(portType, rwports);
}

public Wire ConcatRUPorts(Argument.IWireType portType) {
	return AbstractPort.ConcatPorts(portType, getRUPorts());
}

public Wire ConcatTcamPorts(Argument.IWireType portType) {
	return AbstractPort.ConcatPorts(portType, tcamPorts);
}

public Wire ConcatRWJPorts(Argument.IWireType portType) {
	return AbstractPort.ConcatPorts(portType, rwjPorts);
}

public Wire ConcatMallocPorts(Argument.IWireType portType) {
	return AbstractPort.ConcatPorts(portType, getMallocPorts());
}

public Wire ConcatCountPorts(Argument.IWireType portType) {
	return AbstractPort.ConcatPorts(portType, getCountPorts());
}

public Wire ConcatAccessPorts(Argument.IWireType portType) {
	return AbstractPort.ConcatPorts(portType, getAccessPorts());
}

public Wire ConcatRefrPorts(Argument.IWireType portType) {
	return AbstractPort.ConcatPorts(portType, refrPorts);
}

public Wire ConcatPushPorts(Argument.IWireType portType) {
	return AbstractPort.ConcatPorts(portType, getPushPorts());
}

public Wire ConcatPopPorts(Argument.IWireType portType) {
	return AbstractPort.ConcatPorts(portType, getPopPorts());
}

/**
 * Copies the ReadUpdate entry of portMap into a typed array; the getters below do the same for
 * their own kinds. Each returns an empty array when the count is zero.
 */
public ReadUpdatePort[] getRUPorts() {
	List<ReadUpdatePort> ret = new LinkedList<ReadUpdatePort>();
	for (AbstractPortBus a : portMap.get(OtherPortType.ReadUpdate)) {
		ret.add((ReadUpdatePort) a);
	}
	return ret.toArray(new ReadUpdatePort[0]);
}

public MallocPort[] getMallocPorts() {
	List<MallocPort> ret = new LinkedList<MallocPort>();
	for (AbstractPortBus a : portMap.get(OtherPortType.Malloc)) {
		ret.add((MallocPort) a);
	}
	return ret.toArray(new MallocPort[0]);
}

public CountPort[] getCountPorts() {
	List<CountPort> ret = new LinkedList<CountPort>();
	for (AbstractPortBus a : portMap.get(OtherPortType.Count)) {
		ret.add((CountPort) a);
	}
	return ret.toArray(new CountPort[0]);
}

public AccessPort[] getAccessPorts() {
	List<AccessPort> ret = new LinkedList<AccessPort>();
	for (AbstractPortBus a : portMap.get(OtherPortType.Access)) {
		ret.add((AccessPort) a);
	}
	return ret.toArray(new AccessPort[0]);
}

public PushPort[] getPushPorts() {
	List<PushPort> ret = new LinkedList<PushPort>();
	for (AbstractPortBus a : portMap.get(OtherPortType.Push)) {
		ret.add((PushPort) a);
	}
	return ret.toArray(new PushPort[0]);
}

public PopPort[] getPopPorts() {
	List<PopPort> ret = new LinkedList<PopPort>();
	for (AbstractPortBus a : portMap.get(OtherPortType.Pop)) {
		ret.add((PopPort) a);
	}
	return ret.toArray(new PopPort[0]);
}

public BCamPort[] getBCamPorts() {
	List<BCamPort> ret = new LinkedList<BCamPort>();
	for (AbstractPortBus a : portMap.get(OtherPortType.BCamPort)) {
		ret.add((BCamPort) a);
	}
	return ret.toArray(new BCamPort[0]);
}

public HashUpdatePort[] getHashUpdatePorts() {
	List<HashUpdatePort> ret = new LinkedList<HashUpdatePort>();
	for (AbstractPortBus a : portMap.get(OtherPortType.HashUpdatePort)) {
		ret.add((HashUpdatePort) a);
	}
	return ret.toArray(new HashUpdatePort[0]);
}

/**
 * Builds assignments between this collection's argument ports and the other collection's wire
 * ports, pairing them by array index. The other collection needs at least as many ports of each
 * kind. Ports from portMap and the generic ports are not assigned here.
 */
public List<BaseVerilogNode> Assign(PortCollection port, int index) {
	List<BaseVerilogNode> ret = new LinkedList<BaseVerilogNode>();

	for (int i = 0; i < rports.length; i++) {
		Assign(ret, rports[i], port.rports[i], index);
	}
	for (int i = 0; i < rwports.length; i++) {
		Assign(ret, rwports[i], port.rwports[i], index);
	}
	for (int i = 0; i < wports.length; i++) {
		Assign(ret, wports[i], port.wports[i], index);
	}
	for (int i = 0; i < tcamPorts.length; i++) {
		Assign(ret, tcamPorts[i], port.tcamPorts[i], index);
	}
	for (int i = 0; i < rwjPorts.length; i++) {
		Assign(ret, rwjPorts[i], port.rwjPorts[i], index);
	}
	for (int i = 0; i < refrPorts.length; i++) {
		Assign(ret, refrPorts[i], port.refrPorts[i], index);
	}

	return ret;
}

/**
 * For each argument of argPort, finds the wire of the same port type on wirePort and takes a slice
 * of it selected by index with the argument's width. It then emits one assignment between that
 * slice and the argument.
 */
private void Assign(List<BaseVerilogNode> ret, AbstractPort argPort,
		AbstractPort wirePort, int index) {
	for (Argument arg : argPort.getArguments()) {
		Argument wire = wirePort.getUniquePort(arg.getPortType());
		// The argument's direction decides which operand the assignment is called on, so inputs
		// and outputs are connected in opposite directions.
		if (arg.getArgType() == Argument.ArgType.input) {
			ret.add(wire.<Wire> lsubWire(index, arg.size()).assign(arg));
		} else {
			ret.add(arg.assign(wire.<Wire> lsubWire(index, arg.size())));
		}
	}
}

}

/*
 * Holds at most one port of each kind (read-write, write, read, each other type, refresh) plus
 * generic ports, all at index 0, for the packed port style only. The constructor builds a kind
 * when the spec has ports of it, or as a placeholder when declareAllPorts is set. getArguments,
 * declare and both Stitch overloads walk these ports. Stitching clears the stitched flags,
 * connects only the kinds the spec has, then ties off whatever stayed unconnected.
 */
package com.lorravik.ipgen.verilog.port;

import com.lorravik.common.util.Utils;
import com.lorravik.ipgen.ip.data.PortSpec;
import com.lorravik.ipgen.run.IpgenRuntimeException;
import com.lorravik.ipgen.verilog.base.Argument;
import com.lorravik.ipgen.verilog.base.StitchNode;
import com.lorravik.ipgen.verilog.base.Variable;

import java.util.EnumMap;
import java.util.LinkedList;
import java.util.List;

public class PackedPortCollection extends Prefixable {



	public final ReadWritePort rwport;
	public final ReadPort rport;
	public final WritePort wport;
	public final RefreshPort refrport;
	/**
	 * Every OtherPortType gets an entry, null when no port was built; EnumMap iterates in enum
	 * declaration order.
	 */
	public final EnumMap<PortCollection.OtherPortType, AbstractPortBus> portMap = new EnumMap<>(PortCollection.OtherPortType.class);
	public final GenericPorts gports;	

	final PortSpec ps;
	private final boolean declareAllPorts;		
	
	public PackedPortCollection(String prefix, PortSpec ps, boolean declareAllPorts) {
		super(prefix, null);
		
		if(!ps.pd.isPkdStyle()){
			throw new IpgenRuntimeException("Packed port called for unpacked style.");
		}

		this.ps = ps;
		this.declareAllPorts = declareAllPorts;
		gports = new GenericPorts(prefix, ps); 		
		// The rw, write and read placeholders built for declareAllPorts get an empty prefix
		// instead of the collection prefix.
		rwport = ps.numRWPorts() > 0 ? new ReadWritePort(prefix, 0, ps): 
			declareAllPorts  ? new ReadWritePort("",0,ps) : null;
		wport = ps.numWritePorts() > 0 ? new WritePort(prefix, 0,ps) :
			declareAllPorts ? new WritePort("", 0,ps) : null;
					
		rport = ps.numReadPorts() > 0?  new ReadPort(prefix, 0,ps) :
			declareAllPorts? new ReadPort("", 0, ps) : null;

		for(PortCollection.OtherPortType opt : PortCollection.OtherPortType.values()){
			// A type with zero ports is built only when declareAllPorts is set and declareThis is
			// true for it.
			AbstractPortBus a = (opt.getNumPorts(ps) > 0 || (declareAllPorts && opt.declareThis())) 
				? opt.getNewPort(prefix, 0,ps) : null;
			portMap.put(opt, a);
		}

		// Refresh has no placeholder: it exists only when the spec has bank refresh.
		refrport = ps.hasBankRefresh() ? new RefreshPort(prefix, 0,ps) : null;
	}

	public List<Argument> getArguments() {
		List<Argument> ret = new LinkedList<Argument>();		
		// These conditions mirror the constructor, so each port is non-null whenever its branch
		// runs.
		if(ps.numRWPorts() > 0 || declareAllPorts) 
		    ret.addAll(rwport.getArguments());
		if(ps.numWritePorts() > 0 || declareAllPorts)
		    ret.addAll(wport.getArguments());
		if(ps.numReadPorts() > 0 || declareAllPorts)
		    ret.addAll(rport.getArguments());
		for(AbstractPortBus a : portMap.values()){
			if(a != null){
				ret.addAll(a.getArguments());
			}
		}
		if(ps.hasBankRefresh()){
			ret.addAll(refrport.getArguments());
		}
		ret.addAll(gports.getArguments());
		return ret;
	}
	
	public StitchNode Stitch(StitchNode sn , PackedPortCollection ports){
		// Both sides must have equal port capabilities and the same refresh setting, otherwise a
		// RuntimeException is thrown before anything is connected.
		if(!ps.pc.equals(ports.ps.pc) || ps.hasBankRefresh() != ports.ps.hasBankRefresh()){
			throw new RuntimeException("Port Cap Mismatch");		
		}
		// Clearing the flags first stops ports stitched in an earlier call from escaping the
		// tie-off at the end.
		PreStitch();
		// Placeholders built only for declareAllPorts are skipped here, so TieUnusedPorts ties
		// them off.
		if(ps.numRWPorts() > 0) sn.add(rwport, ports.rwport, null, null);
		if(ps.numWritePorts() > 0) sn.add(wport, ports.wport, null, null);
		if(ps.numReadPorts() > 0) sn.add(rport, ports.rport, null,null);
		for(PortCollection.OtherPortType opt : PortCollection.OtherPortType.values()){
			if(opt.getNumPorts(ps)> 0 ) {
				sn.add(portMap.get(opt), ports.portMap.get(opt), null, null);
			}
		}
		if(ps.hasBankRefresh()){
			sn.add(refrport, ports.refrport, null, null);			
		}
			
	    sn.add(gports, ports.gports, null);
	    TieUnusedPorts(sn);
	    return sn;
	}
	/**
	 * Pairs each packed port with the matching port list of an unpacked collection; read is
	 * stitched before read-write here.
	 */
	public StitchNode Stitch(StitchNode sn , PortCollection ports){
		if(!ps.pc.equals(ports.ps.pc) || ps.hasBankRefresh() != ports.ps.hasBankRefresh()){
			throw new RuntimeException("Port Cap Mismatch");		
		}
		PreStitch();
		if(ps.numReadPorts() > 0) sn.add(rport, ports.rports);
		if(ps.numRWPorts() > 0) sn.add(rwport, ports.rwports);
		if(ps.numWritePorts() > 0) sn.add(wport, ports.wports);
		for(PortCollection.OtherPortType opt : PortCollection.OtherPortType.values()){
			if(opt.getNumPorts(ps)> 0 ) {
				sn.add(portMap.get(opt), ports.portMap.get(opt));
			}
		}
		if(ps.hasBankRefresh()){
			sn.add(refrport, ports.refrPorts);			
		}
			
	    sn.add(gports, ports.gports, null);
	    TieUnusedPorts(sn);
	    return sn;
	}
	public void TieUnusedPorts(StitchNode stitchNode) {
		// Each port still unstitched after the connection steps gets its null stitch added to the
		// node.
		for(AbstractPort pt : getAllPorts()){
			if(!pt.isStitched()){
				pt.StitchNull(stitchNode);
			}
		}
	}
	
	public List<Variable.VarDecl> declare(){
		List<Variable.VarDecl> ret = new LinkedList<>();
		for(AbstractPort port : getAllPorts()){
			ret.addAll(port.declare());
		}
		return ret;
	}
	private List<AbstractPort> getAllPorts() {
		// Declaration order is rw, write, read, refresh, then the other types and the generic
		// ports, which differs from the getArguments order.
		List<AbstractPort> ret = Utils.asListNonNull(rwport, wport, rport, refrport);
		for(AbstractPortBus a : portMap.values()){
			if(a != null) ret.add(a);
		}
		ret.add(gports);
		return ret;
	}
	public void PreStitch() {
		for(AbstractPort pt : getAllPorts()){
			pt.clearStitched();
		}
				
	}


}

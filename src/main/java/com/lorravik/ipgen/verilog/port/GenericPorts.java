/*
 * Keeps a name-keyed, insertion-ordered table of free-form port configurations, each mapped to the
 * Verilog argument built for it, and wires them between module instances. Stitch walks another
 * instance's table and acts on each config's op: merge configs share one wire per name, bus
 * configs take a slice of a cell-wide bus, tie configs get a constant, and notie configs stay
 * open. StitchTB does the same for testbench connections through each config's operator, then
 * drops those configs. Configs count as equal when their names match, so a second config under a
 * known name reuses the first one's wire and is checked against it.
 */
package com.lorravik.ipgen.verilog.port;

import com.lorravik.ipgen.ip.data.PortSpec;
import com.lorravik.ipgen.run.IpgenRuntimeException;
import com.lorravik.ipgen.verilog.base.Argument;
import com.lorravik.ipgen.verilog.base.Ops;
import com.lorravik.ipgen.verilog.base.StitchNode;
import com.lorravik.ipgen.verilog.base.VNode;
import com.lorravik.ipgen.verilog.base.Wire;
import com.lorravik.ipgen.verilog.portops.FileTemplateOperator;

import java.beans.ConstructorProperties;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class GenericPorts extends AbstractPort{

	public enum GenericStitcherOps{
		mergeAll,
		merge,
		bus,
		tiehi,
		tielo,
		notie;
	}

	/**
	 * Describes one generic port: its direction, name, base width, stitch op, and the operator
	 * used for the testbench and Operate hooks. Equality and hashing use only the name.
	 */
	public static class GenericPortConfig{

		private final Argument.ArgType argType;
		private final String name;
		private final int baseLength;
		private final GenericStitcherOps op;
		private final IGPOperator operator;

		private GenericPortConfig(Argument.ArgType argType, String name, int baseLength, GenericStitcherOps op, IGPOperator operator){
			// Every other constructor goes through this private one, so no merge or mergeAll
			// config can ever be an output.
			if (argType == Argument.ArgType.output && (op == GenericStitcherOps.merge || op == GenericStitcherOps.mergeAll)){
				throw new IpgenRuntimeException(" Merge operation not supported for output wires.");
			}

			this.argType = argType;
			this.name = name;
			this.baseLength = baseLength;
			this.op = op;
			this.operator = operator;
		}

		public GenericPortConfig(Argument.ArgType argType, String name, int baseLength, GenericStitcherOps op) {
			this(argType, name, baseLength, op, new NullOperator());
		}

		public GenericPortConfig(Argument.ArgType argType, String name, int baseLength, GenericStitcherOps op, Wire tbDefult){
			// A null default falls back to NullOperator instead of a TBDefultOperator holding
			// null.
			this(argType, name, baseLength, op, tbDefult == null ? new NullOperator() : new TBDefultOperator(tbDefult));
		}

		public GenericPortConfig(Argument.ArgType argType, String name, int baseLength, GenericStitcherOps op, String fileName){
			this(argType, name, baseLength, op, new FileTemplateOperator(fileName));
		}

		/**
		 * Copies a config but takes the name from an existing argument, keeping direction, width,
		 * op and operator. copyAllStitchable uses it to key copied configs by argument name.
		 */
		private GenericPortConfig(GenericPortConfig key, Argument value) {
			this(key.argType, value.getName(), key.baseLength, key.op, key.operator);
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((name == null) ? 0 : name.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			GenericPortConfig other = (GenericPortConfig) obj;
			if (name == null) {
				if (other.name != null)
					return false;
			} else if (!name.equals(other.name))
				return false;
			return true;
		}

		/**
		 * Throws on the first mismatch among direction, name, base width and op. The operator is
		 * not compared.
		 */
		public void CheckSanity(GenericPortConfig cfg) {
			if(!this.argType.equals(cfg.argType)){throw new RuntimeException("ArgType Mismatch");}
			if(!this.name.equals(cfg.name)){throw new RuntimeException("Name Mismatch");}
			if(this.baseLength != cfg.baseLength){throw new RuntimeException("BaseLength Mismatch");}
			if(!this.op.equals(cfg.op)){throw new RuntimeException("GenericStitcherOps Mismatch");}
		}

		public GenericStitcherOps getOp() {
			return op;
		}
	}

	/**
	 * Declared as a HashMap but built as a LinkedHashMap, so getArguments, Stitch, StitchTB and
	 * Operate iterate in insertion order. Putting a config whose name is already present replaces
	 * the argument but keeps the original key object.
	 */
	private final HashMap<GenericPortConfig,Argument> configs = new LinkedHashMap<>();
	/**
	 * Multiplies bus widths: with baseLength 4 and cellCount 3, a bus argument is 12 bits wide.
	 */
	private final int cellCount;

	public GenericPorts(String prefix, PortSpec ps) {
		super(prefix, "");
		cellCount = ps.cellCount().intValue();
	}

	public GenericPorts(String prefix) {//without a config, no bussing is possible, only 1.
		super(prefix, "");
		cellCount = 1;
	}

	@Override
	public List<Argument> getArguments() {
		final List<Argument> ret = new LinkedList<>();
		// Returns a new list, so callers that add to or remove from it do not alter configs.
		ret.addAll(configs.values());
		return ret;
	}

	@Override
	public String getPortName() {
		return "GenericPorts";
	}

	@Override
	public StitchNode StitchNull(StitchNode stitchNode) {
		// Marks the port stitched without connecting any argument.
		setStitched();
		return stitchNode;
	}

	/**
	 * Walks the other instance's configs, builds this instance's matching argument where needed,
	 * and marks only the other instance as stitched.
	 */
	public StitchNode Stitch(StitchNode sn, GenericPorts arg, Integer iterIdx) {
		for(GenericPortConfig cfg : arg.configs.keySet()) {
			switch (cfg.op) {
			case mergeAll:
			case merge:
				HandleConcat(sn, cfg, arg.configs.get(cfg));
				break;
			case bus:
				HandleBussing(sn, cfg, arg.configs.get(cfg),iterIdx);
				break;
			case tiehi:
				// Ties are sized by baseLength, not by the argument's width.
				sn.add(arg.configs.get(cfg), new Wire.TieHigh(cfg.baseLength));
				break;
			case tielo:
				sn.add(arg.configs.get(cfg), new Wire.TieLow(cfg.baseLength));
				break;
			case notie:
				break;
			default:
				throw new UnsupportedOperationException();
			}
		}
		arg.setStitched();
		return sn;
	}

	private void HandleBussing(StitchNode sn, GenericPortConfig cfg, Argument arg, Integer iterIdx) {
		// The first bus config seen under a name creates the full baseLength*cellCount argument;
		// later configs with that name reuse it.
		if(!configs.containsKey(cfg)){
			PutWire(cfg);
		}
		CheckConfigSanity(cfg);
		// With an index, the other argument connects to a slice of the bus, given by the index and
		// the other argument's width. With null, it connects to the whole bus.
		if(iterIdx != null){
			sn.add(arg, configs.get(cfg).lsubWire(iterIdx,arg.size()));
		}else{
			sn.add(arg, configs.get(cfg));
		}
	}

	/**
	 * Both merge and mergeAll land here, so every instance's config with the same name connects to
	 * the one argument stored here.
	 */
	private void HandleConcat(StitchNode sn, GenericPortConfig cfg, Argument arg) {
		if(!configs.containsKey(cfg)){
			PutWire(cfg);
		}
		CheckConfigSanity(cfg);
		sn.add(arg, configs.get(cfg));
	}

	/**
	 * The loop finds the stored key that shares cfg's name and compares the two, so a reused name
	 * with a different direction, width or op throws. The presence check cannot fail after the
	 * handlers' PutWire calls.
	 */
	private void CheckConfigSanity(GenericPortConfig cfg) {
		if(!configs.containsKey(cfg)){throw new RuntimeException("Generic config not present.");}
		for(GenericPortConfig my : configs.keySet()){
			if(my.name.equals(cfg.name)){my.CheckSanity(cfg);}
		}
	}

	/**
	 * Skips the sanity check, so injecting an existing name replaces its argument but keeps the
	 * old key.
	 */
	public void Inject(GenericPortConfig portConfigs) {
		PutWire(portConfigs);
	}

	private void PutWire(GenericPortConfig cfg) {
		// Bus arguments span all cells; every other op uses baseLength as is.
		configs.put(cfg,
				new Argument(
						cfg.argType,
						cfg.op == GenericStitcherOps.bus ? cfg.baseLength*cellCount : cfg.baseLength,
						fix(cfg.name),
						cfg.name,
						Argument.PortGroups.Generic));
	}

	public void copyAllStitchable(GenericPorts gports) {
		for(Map.Entry<GenericPortConfig, Argument> e : gports.configs.entrySet()){
			// Configs whose operator does not expose are left out.
			if (!e.getKey().operator.expose()){
				continue;
			}
			// The copied key is renamed to the argument's name, while the Argument object itself
			// is shared with the source.
			this.configs.put(new GenericPortConfig(e.getKey(),e.getValue()),e.getValue());
		}
	}

	private void purge(boolean exposed) {
		// Removes through the iterator so the key set can shrink during the walk.
		Iterator<GenericPortConfig> iter = configs.keySet().iterator();
		while(iter.hasNext()){
			if(iter.next().operator.expose() == exposed){
				iter.remove();
			}
		}
	}

	public void purgeExposed() {
		purge(true);
	}

	public void purgeUnExposed() {
		purge(false);
	}

	public void purgeAll() {
		configs.clear();
	}

	public int size(){
		return this.configs.size();
	}

	// Stitches the exposed configs for the testbench, then drops them.
	public void StitchTB(StitchNode sn) {
		// Only exposed configs are handled here: merge, mergeAll and bus defer to the operator,
		// and ties get constants of baseLength.
		for(GenericPortConfig cfg : configs.keySet()){
			if(cfg.operator.expose()){
				switch (cfg.op) {
				case mergeAll:
				case merge:
				case bus:
					cfg.operator.StitchTB(sn, cfg, configs.get(cfg));
					break;
				case tiehi:
					sn.add(configs.get(cfg), new Wire.TieHigh(cfg.baseLength));
					break;
				case tielo:
					sn.add(configs.get(cfg), new Wire.TieLow(cfg.baseLength));
					break;
				case notie:
					break;
				default:
					throw new UnsupportedOperationException();
				}
			}
		}
		// A second call finds no exposed config left to stitch.
		purgeExposed();
	}

	public void Operate(VNode v, PortCollection p, CommonPort c) {
		// Every config's operator runs, whether exposed or not.
		for(GenericPortConfig cfg : configs.keySet()){
			cfg.operator.Operate(v, cfg, configs.get(cfg), p, c);
		}
	}

	/**
	 * The expose result decides whether copyAllStitchable copies a config, whether StitchTB
	 * handles it, and which purge removes it.
	 */
	public static interface IGPOperator{
		public boolean expose();
		public void StitchTB(StitchNode sn, GenericPortConfig cfg, Argument arg);
		public void Operate(VNode v, GenericPortConfig cfg, Argument arg, PortCollection p, CommonPort c);
	}

	public static class TBDefultOperator implements IGPOperator{
		@Override
		public boolean expose(){return true;}

		private final Wire tbDefult;

		@ConstructorProperties({"tbDefult"})
		public TBDefultOperator(Wire tbDefult) {
			this.tbDefult = tbDefult;
		}

		@Override
		public void StitchTB(StitchNode sn, GenericPortConfig cfg, Argument arg) {
			switch (cfg.op) {
				case mergeAll:
				case merge:
					sn.add(arg, tbDefult);
					break;
				case bus:
					// A bus argument must hold a whole number of base-width lanes, and the default
					// is replicated once per lane. For example, a 12-bit argument with baseLength
					// 4 gets three copies, while a 10-bit one throws.
					if(arg.size() % cfg.baseLength != 0){throw new IpgenRuntimeException("Something wrong with bussing port. Unexpected length.");}
					sn.add(arg, Ops.REPLICATE(tbDefult, arg.size() / cfg.baseLength));
					break;
				case tiehi:
					sn.add(arg, new Wire.TieHigh(cfg.baseLength));
					break;
				case tielo:
					sn.add(arg, new Wire.TieLow(cfg.baseLength));
					break;
				case notie:
					break;
				default:
					throw new UnsupportedOperationException();
			}
		}


		@Override
		public void Operate(VNode v, GenericPortConfig cfg, Argument arg, PortCollection p, CommonPort c) {
			// Do Nothing.
		}
	}

	/**
	 * Exposed like TBDefultOperator, but its testbench stitch passes null as the wire for the
	 * merge, mergeAll and bus configs it receives.
	 */
	public static class NullOperator implements IGPOperator{
		@Override
		public boolean expose(){return true;}

		@Override
		public void StitchTB(StitchNode sn, GenericPortConfig cfg, Argument arg) {
			sn.add(arg, null);
		}

		@Override
		public void Operate(VNode v, GenericPortConfig cfg, Argument arg, PortCollection p, CommonPort c) {
			// Do Nothing.
		}
	}

	/**
	 * Looks up by name alone and returns null when no config with that name is stored.
	 */
	public Argument getArg(GenericPortConfig cfg) {
		return configs.get(cfg);
	}
}

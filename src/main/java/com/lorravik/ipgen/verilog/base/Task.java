package com.lorravik.ipgen.verilog.base;

import static com.lorravik.ipgen.verilog.base.Argument.AddressType.Address;
import static com.lorravik.ipgen.verilog.base.Argument.ArgType.inputBit;
import static com.lorravik.ipgen.verilog.base.Argument.ArgType.inputLogic;
import static com.lorravik.ipgen.verilog.base.Argument.ArgType.outputLogic;
import static com.lorravik.ipgen.verilog.base.Argument.BitControlType.BWriteEn;

import com.lorravik.common.util.EmitUtils;
import com.lorravik.common.util.Utils;
import com.lorravik.ipgen.verilog.base.Argument.AddressType;
import com.lorravik.ipgen.verilog.base.Argument.DataType;

import java.util.LinkedList;
import java.util.List;

public abstract class Task extends VNode 
{
	protected String name;

	public Task(final String name)
	{
		super(VNType.Task, false, false);
		this.name = name;
	}
	
	@Override
	protected StringBuilder PreString()
	{
		StringBuilder ret =  new StringBuilder()
						.append("//synopsys translate_off\n")
						.append("task ").append(name).append(";\n");
		for (Argument a : getArguments())
			ret.append("\t").append(a.toDeclaration()).append(";\n");
		return ret.append("begin");
	}

	@Override
	public List<BaseVerilogNode> Expand(String prefix)
	{
		// Renames in place: with prefix "top", ReadTask becomes top_ReadTask; a null or empty
		// prefix leaves the name unchanged.
		if (prefix != null && !prefix.isEmpty())
			name = prefix + "_" +  name;
		return super.Expand(prefix);
	}
	
	@Override
	protected StringBuilder PostString()
	{
		return new StringBuilder()
					.append ("end\nendtask\n")
					.append("//synopsys translate_on\n");
	}

	
	/**
	 * The list order is the order of the declarations in the emitted header.
	 */
	abstract public List<Argument> getArguments();
	
	
	static public class ReadTask extends Task
	{
		public final Argument	addr;
		public final Argument	dout;

		public ReadTask(final Number AW, final Number DW)
		{
			super("ReadTask");
			addr = new Argument(inputBit, AW, "addr", "addr", AddressType.Address);
			dout = new Argument(outputLogic, DW, "data", "data\t", DataType.dout);
		}

		@Override
		public List<Argument> getArguments()
		{
			return Utils.asListNonNull(addr, dout);
		}
	}
	
	static public class WriteTask extends Task 
	{

		public final Argument addr;
		public final Argument din;
		public final Argument bw;

		public WriteTask(final Number AW, final Number DW) 
		{
			super("WriteTask");
			addr = new Argument(inputBit,  	AW,	 "addr", 		"addr", Address);
			din  = new Argument(inputLogic, DW,  "data", 		"data", DataType.din);
			// The bit-write enable uses the data width, giving one enable bit per data bit.
			bw   = new Argument(inputLogic, DW,  "bw", 		"bw", BWriteEn);
		}

		@Override
		public List<Argument> getArguments() 
		{
			return Utils.asListNonNull (addr, din, bw);
		}
	}

	static public class FillRangeTask extends Task
	{

		public final Argument start_addr;
		public final Argument size;
		public final Argument data;

		public FillRangeTask(final Number AW, final Number DW)
		{
			// The emitted task is named FillTask, not FillRangeTask.
			super("FillTask");
			start_addr 	= new Argument(inputBit,  	AW,	"start_addr", 		"start_addr", Address);
			// The length argument uses the address width, like start_addr.
			size 	   	= new Argument(inputBit,  	AW,	"size", 			"size", 	  Address);
			data 	   	= new Argument(inputLogic, 	DW, "data", 			"data", 	  DataType.din);
		}

		@Override
		public List<Argument> getArguments()
		{
			return Utils.asListNonNull (start_addr, size, data);
		}
	}

	public static class TaskStitch extends VLeafNode
	{
		private String taskName;
		private final boolean expand;
		
		/**
		 * Call arguments of any type, printed comma-separated in the order added.
		 */
		private final List<Object> args = new LinkedList<Object>();
		
		public TaskStitch(final String taskName) {
			this(taskName, true);
		}
		/**
		 * With expand false, the call name is never prefixed.
		 */
		public TaskStitch(final String taskName, boolean expand) {
			super(VNType.StitchNode);
			this.taskName = taskName;
			this.expand = expand;
		}
		
		@Override
		protected StringBuilder ToString() 
		{
			return new StringBuilder()
					.append(taskName).append("(")
					.append(EmitUtils.toCommaString(args))
					.append(");")
					
					;
		}

		@Override
		public List<BaseVerilogNode> Expand(String prefix)
		{
			if (expand && prefix != null && !prefix.isEmpty()) 
				taskName = prefix + "_" +  taskName;
			return Utils.asList(this);
		}
		public TaskStitch add(Object arg) {
			this.args.add(arg);
			return this;
		}
	}
	
	
}

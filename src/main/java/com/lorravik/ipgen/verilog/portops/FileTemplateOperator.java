package com.lorravik.ipgen.verilog.portops;

import com.lorravik.common.util.FileUtils;
import com.lorravik.common.util.Utils;
import com.lorravik.ipgen.verilog.base.Argument;
import com.lorravik.ipgen.verilog.base.BaseVerilogNode;
import com.lorravik.ipgen.verilog.base.StitchNode;
import com.lorravik.ipgen.verilog.base.VLeafNode;
import com.lorravik.ipgen.verilog.base.VNode;
import com.lorravik.ipgen.verilog.port.CommonPort;
import com.lorravik.ipgen.verilog.port.GenericPorts;
import com.lorravik.ipgen.verilog.port.PortCollection;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.stringtemplate.v4.ST;

 /**
  * Operator that renders a StringTemplate file, loaded once at construction, into a logic node of
  * the target design.
  */
 public class FileTemplateOperator implements GenericPorts.IGPOperator{

    private final String template;

    public FileTemplateOperator(String fileName) {
        // The template is resolved relative to this class's package unless the name starts with a
        // slash.
        this.template = FileUtils.ReadFromFile(getClass().getResourceAsStream(fileName));
    }


    /**
     * Return true if the operator would like to expose the ports to the design, otherwise return false
     */
     public boolean expose(){
         return false;
     }

    /**
     * This method stitches the GP Node to the target node. By this time the GP node would be fully formed.
     * Most common test bench needs to drive ports and read outputs. This method is the hook for the operators author to
     * Add the structure for test benches
     *
     * @param sn              The target node
     * @param tb              The generic port configuration
     * @param gpi             The GP Node
     */
     public void StitchTB(StitchNode sn, GenericPorts.GenericPortConfig tb, Argument gpi){

     }

    /**
     * Shared across all instances and threads, so every rendered template gets a distinct index
     * for the life of the process.
     */
    private static final AtomicInteger uniqueIpTopIdx = new AtomicInteger();
    /**
     * Declares the given argument and adds a logic node rendered from the template, with the port argument
     * names and a unique index bound into it.
     */
    public void Operate(final VNode nodeManager,
                        GenericPorts.GenericPortConfig gpc,
                        Argument df,
                        PortCollection primaryDescriptor,
                        CommonPort commonPorts){

        // The argument is declared before the logic node is added, so the declaration precedes the
        // rendered text in the node list.
        nodeManager.add(df.declare());

        // Template attributes are delimited by percent signs rather than angle brackets, which
        // Verilog text uses freely.
        ST st = new ST(template, '%', '%');

        if (primaryDescriptor != null) {
            for (Argument item : primaryDescriptor.getArguments()) {
                // Each port is bound under its binding name with its actual signal name as the
                // value; a binding name added twice collects both values.
                st.add(item.getBindingName(), item.getName());
            }
        }

        if (commonPorts != null) {
            for (Argument item : commonPorts.getArguments()) {
                st.add(item.getBindingName(), item.getName());
            }
        }

        // The first rendered template gets index 1, since the counter starts at zero and is
        // incremented before use.
        st.add("Idx", uniqueIpTopIdx.incrementAndGet());
        nodeManager.add(new VLeafNode(BaseVerilogNode.VNType.Logic){
            @Override
            public List<BaseVerilogNode> Expand(String indent) {
                return Utils.asListNonNull(new BaseVerilogNode[]{this});
            }

            @Override
            protected StringBuilder ToString() {
                // Rendering happens each time the node is printed, not when it is added.
                return new StringBuilder(st.render());
            }
        });
    }

}

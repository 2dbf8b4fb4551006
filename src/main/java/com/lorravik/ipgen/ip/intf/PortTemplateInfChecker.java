/*
 * Keeps two case-insensitive registries, per-port and common, that map a name to a Verilog checker
 * template read from a classpath resource. CheckPort renders one template into an STNode, filling
 * placeholders from the bus, the common port, the module parameters and the IP's latency, words
 * and bits. Lookups return null for unregistered names, so callers must handle a missing template.
 */
package com.lorravik.ipgen.ip.intf;

import com.lorravik.common.util.FileUtils;
import com.lorravik.ipgen.ip.data.IP;
import com.lorravik.ipgen.verilog.base.Argument;
import com.lorravik.ipgen.verilog.base.Parameter;
import com.lorravik.ipgen.verilog.base.STNode;
import com.lorravik.ipgen.verilog.cell.FileTemplateStitcher;
import com.lorravik.ipgen.verilog.port.AbstractPortBus;
import com.lorravik.ipgen.verilog.port.CommonPort;

import java.util.HashMap;
import java.util.List;

import org.stringtemplate.v4.ST;

public class PortTemplateInfChecker {

    private final String template;
    /**
     * Both maps are filled once by the static block below and only read afterwards.
     */
    private static final HashMap<String, PortTemplateInfChecker> portTemplateMap = new HashMap<String, PortTemplateInfChecker>();
    private static final HashMap<String, PortTemplateInfChecker> commonTemplateMap = new HashMap<String, PortTemplateInfChecker>();
    static {
        put("read", "read.v");
        put("write", "write.v");
        put("read/write", "readwrite.v");
        put("read/update", "readupdate.v");
        put("count", "count.v");
        put("access", "access.v");
        put("push", "push.v");
        put("pop", "pop.v");
        put("malloc", "malloc.v");
        put("dequeue", "dequeue.v");

        putCommon("malloc", "malloc_common.v");
    }

    public PortTemplateInfChecker(String fileName) {
        // The resource name is resolved relative to this class's package, and the file text is
        // held as the raw template for every later CheckPort call.
        template = FileUtils.ReadFromFile(this.getClass().getResourceAsStream(fileName));
    }

    private static void put(String portName, String fileName) {
        // Keys are lower-cased here and at lookup, so "Read" and "read" find the same template.
        portTemplateMap.put(portName.toLowerCase(), new PortTemplateInfChecker(fileName));
    }

    private static void putCommon(String portName, String fileName) {
        commonTemplateMap.put(portName.toLowerCase(), new PortTemplateInfChecker(fileName));
    }

    /**
     * Returns null when the bus name has no registered template, for example a name other than the
     * ten registered above.
     */
    public static PortTemplateInfChecker getTemplateChecker(AbstractPortBus p) {
        if (portTemplateMap.containsKey(p.getPortName().toLowerCase())) {
            return portTemplateMap.get(p.getPortName().toLowerCase());
        }
        return null;
    }

    public static PortTemplateInfChecker getCommonChecker(String name) {
        if (commonTemplateMap.containsKey(name.toLowerCase())) {
            return commonTemplateMap.get(name.toLowerCase());
        }
        return null;
    }

    public STNode CheckPort(AbstractPortBus p, CommonPort c, IP ip, List<Parameter> params) {
        // A fresh ST is built on each call so values from one port never leak into another; '%'
        // delimiters mean the template files write placeholders as %name%.
        ST st = new ST(template, '%', '%');
        // Registering the renderer for Object.class applies it to values of every type.
        st.groupThatCreatedThisInstance.registerRenderer(Object.class, new FileTemplateStitcher.BasicFormatRenderer());
        // p may be null so that common-only templates are filled from the common port alone. Each
        // placeholder is keyed by an argument's simple name, and its value is the argument's full
        // signal name.
        if (p != null) {
            for (Argument a : p.getArguments()) {
                st.add(a.getSimpleName(), a.getName());
            }
        }
        for (Argument a : c.getArguments()) {
            st.add(a.getSimpleName(), a.getName());
        }

        for (Parameter param : params) {
            st.add(param.getName(), param.getValue());
        }

        // The IP's latency, word count and data width are added last under fixed upper-case names.
        st.add("LATENCY", ip.getLatency());
        st.add("WORDS", ip.getWords());
        st.add("BITS", ip.getBits());
        return new STNode(st);
    }
}

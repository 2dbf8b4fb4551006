/*
 * Describes one port of a generated Verilog module: a Wire that also carries a direction
 * (ArgType), a classification (IWireType), an EnumMap of string properties, and a binding name and
 * a simple name. The classification enums form a tree through getParentType that ends at a
 * PortGroups root whose parent is null. isTypeOf climbs that tree, so a port can be tested against
 * any enclosing category. toDeclaration puts the direction keyword in front of the Wire's own
 * declaration text. The direction can be changed after construction, while the classification and
 * names stay fixed.
 */
package com.lorravik.ipgen.verilog.base;

import com.lorravik.common.util.EmitUtils;

import java.util.EnumMap;

public class Argument extends Wire {

    /**
     * Node in the port classification tree; getParentType gives the enclosing category, or null at
     * a root, and isTypeOf follows these links upward.
     */
    public interface IWireType {

        IWireType getParentType();
    }

    /**
     * Port direction plus the Verilog keyword it emits; flip swaps input and output but keeps the
     * bit or logic kind, so inputBit.flip() is outputBit and flipping twice gives the starting
     * constant.
     */
    public enum ArgType {
        input {
            @Override
            public ArgType flip() {
                return output;
            }

            @Override
            public String getVerilogString() {
                return "input";
            }
        },
        output {
            @Override
            public ArgType flip() {
                return input;
            }

            @Override
            public String getVerilogString() {
                return "output";
            }
        },
        inputBit {
            public ArgType flip() {
                return outputBit;
            }

            @Override
            public String getVerilogString() {
                return "input bit";
            }
        },
        outputBit {
            public ArgType flip() {
                return inputBit;
            }

            @Override
            public String getVerilogString() {
                return "output bit";
            }
        },
        inputLogic {
            public ArgType flip() {
                return outputLogic;
            }

            @Override
            public String getVerilogString() {
                return "input logic";
            }
        },
        outputLogic {
            public ArgType flip() {
                return inputLogic;
            }

            @Override
            public String getVerilogString() {
                return "output logic";
            }
        };

        abstract public ArgType flip();

        abstract public String getVerilogString();
    }

    /**
     * Keys for the optional string properties held in props; put allows each key once per
     * Argument.
     */
    public enum PortProps {
        Frequency,
        Type,
        CellFamily,
        Bank
    }

    /**
     * Roots of the classification tree: getParentType returns null, which ends the walk in
     * isTypeOf.
     */
    public enum PortGroups implements IWireType {

        Functional,
        Generic,
        Test,
        Interface,
        Temp;

        @Override
        public IWireType getParentType() {
            return null;
        }
    }

    /**
     * Sits under PortGroups.Interface and is the parent of the HashType and NAXIType constants.
     */
    public enum InterfaceType implements IWireType {

        NAXI,
        HASH;

        @Override
        public IWireType getParentType() {
            return Argument.PortGroups.Interface;
        }
    }

    public enum HashType implements IWireType {

        backpressure,
        multiHitError;

        @Override
        public IWireType getParentType() {
            return Argument.InterfaceType.HASH;
        }
    }

    /**
     * From any constant here, isTypeOf climbs to InterfaceType.NAXI and then to
     * PortGroups.Interface, so testing against either category returns true.
     */
    public enum NAXIType implements IWireType {

        creq_valid,
        creq_type,
        creq_attr,
        creq_size,
        creq_id,
        creq_addr,
        creq_rdstall,
        creq_wrstall,
        dreq_valid,
        dreq_id,
        dreq_data,
        dreq_attr,
        dreq_stall,
        rreq_valid,
        rreq_id,
        rreq_data,
        rreq_attr,
        rreq_stall;

        @Override
        public IWireType getParentType() {
            return Argument.InterfaceType.NAXI;
        }
    }

    /**
     * Middle level under PortGroups.Functional; the enums below name one of these constants as
     * their parent.
     */
    public enum FunctionalType implements IWireType {

        Common,
        Control,
        Addressible,
        Data,
        BitControl,
        DWSN,
        Refresh,
        Debug,
        Malloc,
        Delete;

        @Override
        public IWireType getParentType() {
            return Argument.PortGroups.Functional;
        }
    }

    /**
     * Shares the parent FunctionalType.Addressible with AddressType, so
     * isTypeOf(FunctionalType.Addressible) holds for constants of both enums.
     */
    public enum PushPopType implements IWireType {

        po_ptr,
        po_nxt,
        po_cnt,
        po_snxt,
        po_sdout,
        pu_ptr;

        @Override
        public IWireType getParentType() {
            return FunctionalType.Addressible;
        }
    }

    public enum DebugType implements IWireType {

        dbgEn,
        dbgRead,
        dbgWrite,
        dbgdIn,
        dbgdOut,
        dbgAddr,
        dbgBank,
        dbgVld,
        dbgRefr,
        dbgRBnk;

        @Override
        public IWireType getParentType() {
            return FunctionalType.Debug;
        }
    }

    public enum CommonType implements IWireType {

        clk,
        lclk,
        reset,
        ready,
        refresh;

        @Override
        public IWireType getParentType() {
            return FunctionalType.Common;
        }
    }

    public enum RefreshType implements IWireType {

        RefreshEn,
        RefreshBank;

        @Override
        public IWireType getParentType() {
            return FunctionalType.Refresh;
        }
    }

    public enum MallocType implements IWireType {

        RdDQ,
        WrBP,
        GRPMSK,
        GRPBP,
        GRPCNT,
        PWRITE,
        PWRBADR,
        PWRRADR;

        @Override
        public IWireType getParentType() {
            return FunctionalType.Malloc;
        }
    }

    public enum BitControlType implements IWireType {

        BReadEn,
        BWriteEn,
        BMaskEn;

        @Override
        public IWireType getParentType() {
            return FunctionalType.BitControl;
        }
    }

    /**
     * Parent is FunctionalType.Control, the same as ControlType, so constants of both enums answer
     * true to isTypeOf(FunctionalType.Control).
     */
    public enum AccessPortControlType implements IWireType {

        AccessRead, AccessWrite, AccessVld, AccessSErr, AccessDErr;

        @Override
        public IWireType getParentType() {
            return Argument.FunctionalType.Control;
        }
    }

    public enum ControlType implements IWireType {

        ReadEn,
        WriteEn,
        HUEn,
        SearchEn,
        CountEn,
        FlopOutEn,
        DqEn,
        CompareEn;

        @Override
        public IWireType getParentType() {
            return FunctionalType.Control;
        }
    }

    public enum DataType implements IWireType {

        din,
        dout,
        rdvld,
        rdmatch,
        rdserr,
        rdderr,
        rdpadr,
        acpadr,
        acserr,
        acvld,
        acderr,
        count,
        cmpmatch;

        @Override
        public IWireType getParentType() {
            return FunctionalType.Data;
        }
    }

    public enum AddressType implements IWireType {

        Address,
        BankAddr,
        RowAddr,
        PseudoBankAddr;

        @Override
        public IWireType getParentType() {
            return FunctionalType.Addressible;
        }
    }

    /**
     * Not final: setArgType replaces the direction, which changes the keyword that toDeclaration
     * emits.
     */
    private ArgType argType;
    private final IWireType wireType;
    /**
     * Per-port properties; a key is never overwritten, because put throws when the key is already
     * present.
     */
    private final EnumMap<PortProps, String> props = new EnumMap<>(PortProps.class);
    private final String bindingName;
    /**
     * Defaults to bindingName when a constructor without the simpleName parameter is used.
     */
    private final String simpleName;

    /**
     * Single-bit port: delegates with length 1, and the simple name becomes bindingName.
     */
    public Argument(ArgType argType, String name, String bindingName, IWireType wireType) {
        this(argType, 1, name, bindingName, wireType);
    }

    /**
     * Uses bindingName as the simple name as well.
     */
    public Argument(ArgType argType, Number length, String name, String bindingName, IWireType wireType) {
        this(argType, length, name, bindingName, wireType, bindingName);
    }

    public Argument(ArgType argType, Number length, String name, String bindingName, IWireType wireType, String simpleName) {
        super(name, length);
        this.argType = argType;
        this.wireType = wireType;
        this.bindingName = bindingName;
        this.simpleName = simpleName;
    }

    public ArgType getArgType() {
        return argType;
    }

    /**
     * Joins the direction keyword, e.g. input logic, with the Wire declaration text through
     * EmitUtils.toSpacedString.
     */
    public StringBuilder toDeclaration() {
        return EmitUtils.toSpacedString(argType.getVerilogString(),
                                        super.toDeclaration(true));
    }

    /**
     * Starts at this port's own classification and climbs parent links until one matches pt or a
     * null parent is reached. For example, a DebugType.dbgEn port matches DebugType.dbgEn,
     * FunctionalType.Debug and PortGroups.Functional, but not FunctionalType.Data. pt must be
     * non-null, since its toString is called.
     */
    public boolean isTypeOf(IWireType pt) {
        IWireType sp = wireType;
        while (sp != null) {
            // The match is by constant name, not identity, so a constant of another IWireType enum
            // with the same name would also match.
            if (sp.toString().equals(pt.toString())) {
                return true;
            } else {
                sp = sp.getParentType();
            }
        }
        return false;
    }

    public boolean hasProp(PortProps p) {
        return props.containsKey(p);
    }

    public String getProp(PortProps p) {
        if (hasProp(p)) {
            return props.get(p);
        } else {
            return null;
        }
    }

    /**
     * Adds a property exactly once; a second put for the same key throws instead of replacing the
     * value.
     */
    public void put(PortProps p, String val) {
        if (hasProp(p)) {
            throw new RuntimeException("Property Being added twice");
        } else {
            props.put(p, val);
        }
    }

    /**
     * Equal only for the same runtime class, and only when Wire.equals also agrees.
     */
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        if (super.equals(obj)) {
            // Ports that are equal as Wires must have the same classification; a mismatch throws a
            // RuntimeException rather than returning false.
            if (!((Argument) obj).wireType.equals(this.wireType)) {
                throw new RuntimeException("PortType is diff same port name.");
            }
            return true;
        } else {
            return false;
        }
    }

    public IWireType getPortType() {
        return wireType;
    }

    /**
     * Copy with a suffixed name that keeps direction, size, binding name and classification. props
     * are not carried over, and the copy's simple name is bindingName, not this port's simpleName.
     */
    public Argument newArg(String postFix) {
        return new Argument(argType, size(), name + postFix, bindingName, wireType);
    }

    public void setArgType(ArgType newType) {
        argType = newType;
    }

    public String getBindingName() {
        return bindingName;
    }

    public String getSimpleName() {
        return simpleName;
    }

}

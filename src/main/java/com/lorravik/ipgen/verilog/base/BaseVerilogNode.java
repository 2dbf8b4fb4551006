/*
 * Abstract root for nodes that render Verilog text. Each node carries a fixed VNType and renders
 * itself through print at a given indent depth; reporting placeholders and expanding for a cell
 * name are left to subclasses. toString renders at depth 0. The static helpers prefix every line
 * of a buffer, which comment and Tabify use for line comments and indentation. A deleted flag lets
 * a node be marked without removing it.
 */
package com.lorravik.ipgen.verilog.base;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseVerilogNode {

    protected final static Logger L = LoggerFactory.getLogger(BaseVerilogNode.class);

    public enum VNType {

        Include, 
        ParamDecl, 
        VarDecl, 
        Assign, 
        IntDecl, 
        IntAssign, 
        StitchNode, 
        Module, 
        Interface, 
        Logic, 
        ModPort, 
        PlaceHolder, 
        STType, 
        CellStitch, 
        IfdefElse, 
        Block,
        Assert,
        Task
    }

    private final VNType type;

    public BaseVerilogNode(VNType type) {
        this.type = type;
    }

    public VNType getVNType() {
        return type;
    }

    @Override
    public String toString() {
        return print(0).toString();
    }

    abstract protected StringBuilder print(int tabIndex);

    abstract public List<PlaceHolder> getPlaceHolders();

    /**
     * Inserts insertStr at the start of each line, editing strBuff in place, and makes the result
     * end with a newline. For example, inserting // into "a" newline "b" yields "//a" newline
     * "//b" newline. Null or empty input returns a new empty builder.
     */
    protected static StringBuilder insertAtEveryLine(String insertStr, StringBuilder strBuff) {
        if ((strBuff == null) || (strBuff.length() == 0)) {
            return new StringBuilder();
        }
        int newLine = -1;
        do {
            newLine++;
            strBuff.insert(newLine, insertStr);
            newLine = strBuff.indexOf("\n", newLine + insertStr.length());
        }
        while (newLine > 0);

        if (strBuff.charAt(strBuff.length() - 1) != '\n') {
            strBuff.append("\n");
        }
        return strBuff;
    }

    public static StringBuilder comment(StringBuilder ret) {
        return insertAtEveryLine("//", ret);
    }

    /**
     * Single-line form: prefixes // and appends one newline without scanning str for further line
     * breaks.
     */
    public static String comment(String str) {
        return new StringBuffer().append("//").append(str).append("\n").toString();
    }

    protected static String tab = "    ";

    /**
     * Four spaces per level, e.g. tabIndex 2 gives eight spaces; zero or negative gives an empty
     * string.
     */
    protected String tab(int tabIndex) {
        String ret = "";
        for (int i = 0; i < tabIndex; i++) {
            ret = ret + tab;
        }
        return ret;
    }

    protected StringBuilder Tabify(int tabIndex, StringBuilder ret) {
        return insertAtEveryLine(tab(tabIndex), ret);
    }

    abstract public List<BaseVerilogNode> Expand(String cellName);
    
    private boolean deleted =false;
    
    public void delete(){
        deleted = true;
    }
    
    public boolean isDeleted() {
        return deleted;
    }
}

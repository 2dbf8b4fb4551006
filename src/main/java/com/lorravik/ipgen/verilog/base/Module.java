/*
 * Base for a Verilog module. PreString resolves placeholders, then writes the header comments,
 * timescale, hook text, "module name", the parameter list and the port list, and opens an optional
 * blackbox guard. PostString closes that guard, writes "endmodule" and appends any modules added
 * through addModule. Emit writes print(0) to path/name.v after creating the directories.
 */
package com.lorravik.ipgen.verilog.base;

import com.lorravik.common.util.EmitUtils;
import com.lorravik.common.util.FileUtils;
import com.lorravik.ipgen.emit.obf.ObfUtils;
import com.lorravik.ipgen.run.IpgenRuntimeException;
import com.lorravik.ipgen.util.ModuleUtils;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

public abstract class Module extends VNode implements StitchNode.Stitchable {

    private final String name;
    private final String path;
    public String timeScale = "";
    List<String> headerComment = new LinkedList<>();
    private String blackbox = null;
    private String formalmodel = null;
    List<Module> modules = new LinkedList<>();

    public Module(String path, String name) {
	super(VNType.Module, true);
	this.name = name;
	this.path = path ;
    }

    public void setTimescale(String timescale) {
	// A second call throws, because timeScale is no longer empty after the first.
	if(!this.timeScale.isEmpty()) {
	    throw new RuntimeException("Setting `timescale more than once in same module");
	}
	// The directive is wrapped in an ifdef guard so that defining the macro skips the timescale.
	this.timeScale = "`ifdef MEMOIR_IGNORE_TIMESCALE\n" + 
		"`else\n"+
		"`timescale " + timescale + "\n" + 
		"`endif\n\n" ;
    }

    public Module addHeaderComment(List<String> commentLines) {
	headerComment.addAll(commentLines);
	return this;
    }

    public Module addBlackBox(String bbName) {
	this.blackbox = bbName;
	return this;
    }

    protected String PreNode() {
	return "";
    }
    @Override
    protected StringBuilder PreString() {
	// Runs on every render, before the header is built, so DbgAutoInc numbering restarts at 0 each
	// time.
	ProcessPlaceHolders();
	StringBuilder ret = new StringBuilder();
	List<String> comments = ModuleUtils.getCopyrightComments();
	comments.addAll(headerComment);

	ret.append(ModuleUtils.getHeader(comments));
	ret.append(timeScale);
	ret.append(PreNode());
	// "#" is written whatever the parameter count, giving "module name\n#(...)".
	ret.append("module ").append(name).append("\n#");
	List<StringBuilder> params = new LinkedList<>();
	for(Parameter param : getParameters()) {
	    params.add(param.toDeclaration());
	}
	ret.append(EmitUtils.Paran(EmitUtils.toCommaLineString(params)));


	List<StringBuilder> args = new LinkedList<>();
	// Interface ports are listed before ordinary arguments in the port list.
	for(Interface.IfcPort ifcp : getIfcPorts()) {
	    args.add(ifcp.toDeclaration());
	}

	for(Argument arg : getArguments()) {
	    args.add(arg.toDeclaration());
	}

	ret.append("\n").append(EmitUtils.Paran(EmitUtils.toCommaLineString(args)));
	ret.append(";\n");
	// With a blackbox name set, the body is wrapped in "`ifndef name", which PostString closes
	// with "`endif //name".
	if(blackbox != null) {
	    ret.append("`ifndef " + blackbox + "\n\n");
	}
	return ret;
    }

    private void ProcessPlaceHolders() {
	int autoInc = 0;
	for(PlaceHolder ph : getPlaceHolders()) {
	    switch (ph.getPlaceHolderType()) {
	    case DbgAutoInc:
		// Each DbgAutoInc gets the next integer in list order; three placeholders get 0, 1 and 2.
		// Any other type throws.
		ph.setObj(autoInc ++);
		break;

	    default:
		throw new IpgenRuntimeException("Place holder type not supported -" +  ph.getPlaceHolderType());
	    }
	}
    }

    @Override
    public List<Interface.IfcPort> getIfcPorts() {
	return new LinkedList<Interface.IfcPort>();
    }

    @Override
    protected final StringBuilder PostString() {
	StringBuilder s = new StringBuilder();
	s.append(blackbox!=null?"`endif //" + blackbox + "\n\n":"")
	.append("endmodule").append(tab)
	.append(comment(name));

	// Nested modules are emitted after this module's endmodule, in the same text.
	for(Module m : modules) {
	    s.append(m);
	}
	return s;
    }

    public void Emit() {
	new File(path).mkdirs();
	FileUtils.WriteFile(new File(path, name + ".v"), print(0));
    }
    public void Emit(String model) {
	// Stores model before writing the same file as Emit().
	this.formalmodel = model;
	new File(path).mkdirs();
	FileUtils.WriteFile(new File(path, name + ".v"), print(0));
    }

    @Override
    public String getName() {
	return name;
    }

    public void ObfuscateParams() {
	for (Parameter p: getParameters()) {
	    ObfUtils.Obfuscate(p);
	}
    }

    /**
     * Checks for the file that Emit writes.
     */
    public boolean exists() {
	return new File(path, name + ".v").exists();
    }

    /**
     * Sets every argument's direction to input.
     */
    public void AllArgsAsInput() {
	for(Argument a : getArguments()) {
	    a.setArgType(Argument.ArgType.input);
	}
    }

    public void addModule(Module m) {
	modules.add(m);
    }

    public String getPath() {
	return path;
    }


}

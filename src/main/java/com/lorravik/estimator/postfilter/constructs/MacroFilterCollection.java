/*
 * Assembles the complete source of a MacroValidator class named className. Its isValid(MemoirMacro
 * macro) method runs each collected MacroFilter block in insertion order. Filters are added
 * through addMacroFilter and rendered when emitJava is called. A final return true closes the
 * method, so reaching its end accepts the macro.
 */
package com.lorravik.estimator.postfilter.constructs;

import java.beans.ConstructorProperties;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class MacroFilterCollection implements Emittable {
    /**
     * The list keeps insertion order, which is the order the blocks are tested in the generated
     * method.
     */
    private final List<MacroFilter> macrofilters = new ArrayList<MacroFilter>();
    private final String className;

    public void addMacroFilter(final MacroFilter mf, final String className) {
	macrofilters.add(mf);
    }

    public String emitJava() {
	StringBuilder sb = new StringBuilder();
	sb.append("package com.lorravik.estimator.postfilter;\n\nimport java.util.ArrayList;\nimport java.util.List;\nimport com.lorravik.estimator.algo.*;\n");
	sb.append("import com.lorravik.estimator.algo.common.*;\n");
	sb.append("import com.lorravik.estimator.common.*;\n");
	sb.append("//"+className+"\n");
	sb.append("public class "+className+" implements MacroValidator{\n");
        // The parameter name macro is what KeywordMapper's expressions and MacroFilter's algorithm
        // test refer to.
        sb.append("\t@Override\n\tpublic boolean isValid(MemoirMacro macro) {\n");
	for (MacroFilter mf: macrofilters) {
	    sb.append(mf.emitJava());
	}
	sb.append("\t\treturn true;\n\t}\n");
	sb.append("}\n");
	return sb.toString();
    }

    @ConstructorProperties({"className"})
    public MacroFilterCollection(final String className) {
	this.className = className;
    }
}

/*
 * Runs the filter pipeline end to end on one fixed expression. It lexes the expression, prints the
 * token stream's text, parses it with the line rule, validates and converts the tree against
 * LibraryProperties, and prints the resulting Filter.
 */
package com.lorravik.common.filter.antlr;

import com.lorravik.common.filter.Filter;
import com.lorravik.estimator.common.LibraryProperties;

import org.antlr.runtime.ANTLRStringStream;
import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.tree.CommonTree;

public class __Test__ {

  public static void main(String[] args) throws Exception {
    filterexpressionLexer lex = new filterexpressionLexer(
        new ANTLRStringStream("libraryName LIKE 'sram2s'")
    );
    CommonTokenStream tokens = new CommonTokenStream(lex);
    System.out.println(tokens.toString());

    filterexpressionParser parser = new filterexpressionParser(tokens);

    filterexpressionParser.line_return r = parser.line();
    CommonTree tree = (CommonTree)r.getTree();
    
    // Throws if the parse produced a tree that fails the structural checks.
    TreeTransform tt = new TreeTransform(tree);
    Filter f = tt.getFilter(LibraryProperties.class);
    System.out.println(f.toString());  
  }
}

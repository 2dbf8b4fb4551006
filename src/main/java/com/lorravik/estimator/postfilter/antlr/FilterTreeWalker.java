/*
 * Converts the parse tree of one filter file into a MacroFilterCollection. getFilter reads the
 * vendor, the technology and a third label from the root's first three children, validates the
 * vendor and technology pair, derives the class name, and builds one MacroFilter per ALGOFILTER
 * child. Each filter is built by recursive descent, in which parseStatement picks a construct from
 * the node text and recurses through IF branches and SCOPE blocks. The nesting level starts at 2
 * for a filter and rises by one for its statements and again for each nested branch or scope body.
 */
package com.lorravik.estimator.postfilter.antlr;

import com.lorravik.common.libmgr.ReadVendorTechConfigFile;
import com.lorravik.common.util.TreeUtils;
import com.lorravik.common.util.Utils;
import com.lorravik.estimator.postfilter.constructs.Assertion;
import com.lorravik.estimator.postfilter.constructs.CompundStatement;
import com.lorravik.estimator.postfilter.constructs.ConditionStatement;
import com.lorravik.estimator.postfilter.constructs.Expression;
import com.lorravik.estimator.postfilter.constructs.MacroFilter;
import com.lorravik.estimator.postfilter.constructs.MacroFilterCollection;
import com.lorravik.estimator.postfilter.constructs.Statement;
import com.lorravik.estimator.postfilter.constructs.VariableDefinition;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

import org.antlr.runtime.tree.CommonTree;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is intended to walk the Algorithm Filter parse tree and emit
 * java code correspondingly
 * 
 */
@Data
public class FilterTreeWalker {

	private static final Logger L = LoggerFactory.getLogger(FilterTreeWalker.class);

	private final CommonTree root;

	/**
	 * Returns MacroFilterCollection constructed using the parsing tree [root]
	 * 
	 * @return the filter collection built from the tree
	 */
	public MacroFilterCollection getFilter() {
		
		L.debug(this.root.getText());
		String vendor = this.root.getChild(0).toString();
		// The technology is mapped through VendorTechMapper before validation and mapped back when
		// building the class name; e.g. cu_32hp is checked as cu-32hp, while the class name is
		// built from cu_32hp.
		String tech = VendorTechMapper.techMapper(this.root.getChild(1).toString()) ;
		String el= this.root.getChild(2).toString() ;
		
		if (! ReadVendorTechConfigFile.verifyVendorNTechExist(vendor, tech))
		{
			throw new RuntimeException("*ERROR* Vendor: "+ vendor + ", Technology: " + tech+ "is invalid combination") ;
		}
		String className = Utils.capitalizeFirst(vendor) +
							Utils.capitalizeFirst(VendorTechMapper.revTechMapper(tech)) +
							Utils.capitalizeFirst(el);
		MacroFilterCollection mfc = new MacroFilterCollection(className);
		
		// Each ALGOFILTER child becomes one filter at level 2 and is added together with the class
		// name.
		for (CommonTree node : TreeUtils.getAllChildrenbyName(this.root, FilterTreeConstants.ALGOFILTER)) {
			mfc.addMacroFilter(parseTree(node, 2), className);
		}
		
		return mfc;
	}
	
	// ---------------------------------------------------------------------------
	// Helper functions to actually model MacroFilter
	// ---------------------------------------------------------------------------
	
	// ----
	// ALGOFILTER nodes
	// -----
	private static MacroFilter parseTree(CommonTree root, int level) {
		
		MacroFilter gf = new MacroFilter(level);
		
		if (root.getText() == FilterTreeConstants.ALGOFILTER) {
			
			CommonTree algoName = TreeUtils
					.getFirstChildByName(root, FilterTreeConstants.ALGO_NAME);
			// The algorithm name is the first child of the ALGO_NAME node.
			String name = algoName.getChild(0).getText();
			L.debug(name);
			gf.setAlgoName(name);
			
			List<CommonTree> statementNodes = new ArrayList<CommonTree>();
			
			// Starting at index 1 treats every later child as a statement, which relies on
			// ALGO_NAME being child 0.
			for (int i = 1; i < root.getChildCount(); i++) {
				CommonTree node = (CommonTree) root.getChild(i);
				L.info(node.getText());
				statementNodes.add(node);
			}
			
			gf.setStatements(parseStatements(statementNodes, level + 1));
			
		}
		
		// If the root is not an ALGOFILTER node, the filter is returned without a name or
		// statements.
		return gf;
		
	}
	
	// -----
	// Parse Statements
	// -----
	private static List<Statement> parseStatements(
	    List<CommonTree> nodes,
	    int level) {
		
		List<Statement> ret = new ArrayList<Statement>();
		
		for (CommonTree ct : nodes) {
			ret.add(parseStatement(ct, level));
		}
		
		return ret;
		
	}
	
	// -------
	// Parse Statement
	// ----
	private static Statement parseStatement(CommonTree ct, int level) {
		
		if (ct.getText() == FilterTreeConstants.VAR_DEF) {
			L.debug("encountered variable definition");
			VariableDefinition vd = parseVariableDefintion(ct, level);
			return vd;
			
		} else if (ct.getText() == FilterTreeConstants.IF) {
			
			ConditionStatement cs = parseConditionStatement(ct, level);
			return cs;
			
		} else if (ct.getText() == FilterTreeConstants.SCOPE) {
			
			CommonTree stnodes = TreeUtils.getFirstChildByName(ct,
			    FilterTreeConstants.STATEMENTS);
			
			CompundStatement cps = new CompundStatement(level);
			
			// The children of the STATEMENTS node are parsed one level deeper than the scope
			// itself.
			for (int i = 0; i < stnodes.getChildCount(); i++) {
				cps.addStatement(parseStatement((CommonTree) stnodes.getChild(i), level + 1));
			}
			
			return cps;
			
		} else if (ct.getText() == FilterTreeConstants.ASSERTION) {
			Assertion assertion = parseAssertion(ct, level);
			return assertion;
			
		} else {
			// Any other node text ends the walk with this exception, so each new statement kind
			// needs a branch here.
			throw new RuntimeException("Unknown Statement Node.");
		}
		
	}
	
	private static Assertion parseAssertion(CommonTree ct, int level) {
		
		assert ct.getText() == FilterTreeConstants.ASSERTION;
		// Child 0 holds the whole asserted condition, and Expression receives that raw subtree.
		Expression e = new Expression((CommonTree) ct.getChild(0));
		Assertion assertion = new Assertion(e, level);
		return assertion;
	}
	
	private static ConditionStatement parseConditionStatement(
	    CommonTree ct,
	    int level) {
		
		assert ct.getText() == FilterTreeConstants.IF;
		
		Expression e = new Expression((CommonTree) ct.getChild(0));
		// Child 1 is the then-branch, and both branches are parsed one level deeper than the IF.
		Statement trueStatement = parseStatement((CommonTree) ct.getChild(1), level + 1);
		
		Statement falseStatement = null;
		
		// An else-branch exists only as a third child; without one, falseStatement stays null when
		// passed to ConditionStatement.
		if (ct.getChildCount() > 2) {
			falseStatement = parseStatement((CommonTree) ct.getChild(2), level + 1);
		}
		
		return new ConditionStatement(e, trueStatement, falseStatement, level);
		
	}
	
	private static VariableDefinition parseVariableDefintion(CommonTree ct, int level) {
		assert ct.getText() == FilterTreeConstants.VAR_DEF;
		
		// The children are, in order, the type, the name and the initialising expression.
		String type = ct.getChild(0).getText();
		String name = ct.getChild(1).getText();
		
		Expression e = new Expression((CommonTree) ct.getChild(2));
		
		return new VariableDefinition(type, name, e, level);
	}
	
}

/*
 * Validates and converts the operator trees from filterexpressionParser into FilterNode trees for
 * a given IFilterable class. Logical operators become logical nodes converted recursively.
 * Relational operators become relational nodes whose value is built by reflection. The left and
 * right helpers take child 0 and child 1 as the operands.
 */
package com.lorravik.common.filter.antlr;

import com.google.common.base.Throwables;
import com.lorravik.common.filter.FilterNode;
import com.lorravik.common.filter.FilterUtils;
import com.lorravik.common.filter.IFilterable;
import com.lorravik.common.filter.LogicalData;
import com.lorravik.common.filter.LogicalData.LogicalOP;
import com.lorravik.common.filter.RelationalData;
import com.lorravik.common.filter.RelationalData.RelationalOP;
import com.lorravik.common.util.Utils;
import com.lorravik.estimator.common.PortCapability;

import java.lang.reflect.Constructor;

import org.antlr.runtime.tree.Tree;

public class TreeFilterUtils {

	/**
	 * A null tree fails and a leaf passes. A node passes only with exactly two children that both
	 * pass, so a node with one or three children fails the whole tree wherever it sits.
	 */
	public static boolean isFullBinaryTree(Tree tree) {
		if (tree == null) {
			return false;
		}
		boolean validnode = tree.getChildCount() == 0 || tree.getChildCount() == 2; 
		if (hasnochildren(tree)) {
			return true;
		} else if (has2children(tree)) {
			return (isFullBinaryTree(TreeFilterUtils.left(tree)) && validnode && isFullBinaryTree(TreeFilterUtils.right(tree)));
		} else {
			return false;
		}
	}

	/**
	 * A relational operator with two children passes without its operands being checked. A logical
	 * operator passes only if both subtrees pass, and any other text, including a bare leaf,
	 * fails.
	 */
	public static boolean isNodesProper(Tree tree) { 
		String nodeval = tree.getText();
		if (RelationalOP.isRelationalOP(nodeval) && has2children(tree)) {
			return true;
		} else if (LogicalOP.isLogicalOP(nodeval) && TreeFilterUtils.isNodesProper(TreeFilterUtils.left(tree)) 
				&& has2children(tree) && TreeFilterUtils.isNodesProper(TreeFilterUtils.right(tree))) {
			return true;
		} 	
		return false; 
	}


	/**
	 * Text that is neither a logical nor a relational operator yields null, so convert relies on a
	 * tree already checked by isNodesProper.
	 */
	public static FilterNode convert(Tree tree, final Class<? extends IFilterable> clazz) { 
		FilterNode node = null; 
		if (LogicalOP.isLogicalOP(tree.getText())) {
			node = FilterNode.CreateLogicalNode(new LogicalData(LogicalOP.fromString(tree.getText())));
			node.left = convert(TreeFilterUtils.left(tree), clazz);
			node.right = convert(TreeFilterUtils.right(tree), clazz);
		} 
		if (RelationalOP.isRelationalOP(tree.getText())) {
			node = createRelational(tree, clazz);
		}
		return node;
	}   


	private static FilterNode createRelational(Tree tree, final Class<? extends IFilterable> clazz) {
		RelationalOP rop = RelationalOP.fromString(tree.getText());  
		// The left child holds the field's display string, which is mapped to the identifier whose
		// type decides how the right child is parsed.
		final String identifier = FilterUtils.displayStringtoIdentifier(clazz, TreeFilterUtils.left(tree).getText());
		Comparable<?> rhs = constructObject(identifier, TreeFilterUtils.right(tree), clazz); 
		return FilterNode.CreateRelationalNode(new RelationalData(identifier, rop, rhs));
	} 

    /**
     * Builds the right-hand value of a relation: PortCapability values are parsed
     * via PortCapability.portCap, other types through their String constructor; NULL gives null.
     */
	private static Comparable<?> constructObject(String identifier, Tree tree, Class<? extends IFilterable> clazz) {
		// This compares the token type rather than the text, so a CNULL literal gives null before
		// any class lookup.
		if (tree.getType() == filterexpressionParser.CNULL)
			return null;
		String input = Utils.stripQuotes(tree.getText()); 
		Class<?> requiredclass = FilterUtils.whatreturntype(identifier, clazz);
		Constructor<?> cons = null;
        Object obj = null;
        if (requiredclass.getSimpleName().equals("PortCapability")) {
            obj = PortCapability.portCap(input);
        } else {
            try {
                cons = requiredclass.getConstructor(String.class);
                obj = cons.newInstance(input);
            } catch (Exception e) {
                // Reflection failures, such as a missing String constructor, are rethrown
                // unchecked.
                throw Throwables.propagate(e);
            }
        }
		// A constructed type that is not Comparable fails here with ClassCastException.
		return (Comparable<?>) obj;
	}

	private static boolean has2children(Tree tree) {
		return (tree.getChildCount() == 2);
	}
	

	private static boolean hasnochildren(Tree tree) {
		return (tree.getChildCount() == 0); 
	}


	private static Tree left(Tree tree) {
		return (tree.getChild(0));
	}


	private static Tree right(Tree tree) {
		return (tree.getChild(1));
	}
}

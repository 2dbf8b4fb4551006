/*
 * Wraps a parsed filter tree that must pass both structural checks of TreeFilterUtils, then
 * converts it into a Filter for a chosen IFilterable class.
 */
package com.lorravik.common.filter.antlr;

import com.lorravik.common.filter.Filter;
import com.lorravik.common.filter.IFilterable;

import org.antlr.runtime.tree.CommonTree;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TreeTransform {

	private final static Logger L = LoggerFactory.getLogger(TreeTransform.class);
	private final CommonTree tree;

	public TreeTransform(final CommonTree tree) {
		// Rejecting the tree here means getFilter never converts an unchecked tree. The failure is
		// logged and then thrown unchecked.
		if (!validateTreeStructure(tree)) {
			L.error("Invalid Tree Structure");
			throw new RuntimeException("invalid tree structure");
		}
		this.tree = tree;
	}


	private static boolean validateTreeStructure(CommonTree tree) {
		if (!TreeFilterUtils.isFullBinaryTree(tree)) {
			return false;
		} 
		if (!TreeFilterUtils.isNodesProper(tree)) {
			return false;
		}
		return true;
	}

	public CommonTree getTree() {
		return this.tree;
	}
	
	public Filter getFilter(final Class<? extends IFilterable> clazz) {
		return new Filter(TreeFilterUtils.convert(this.tree, clazz));
	}
}

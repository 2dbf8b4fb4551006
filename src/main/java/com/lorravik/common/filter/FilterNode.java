package com.lorravik.common.filter;

import lombok.EqualsAndHashCode;

/**
 * This class represents a Node of a filter and stores the data related to the
 * node.
 *
 */
@EqualsAndHashCode
public class FilterNode {

	public enum Nodetype {
		RELATIONAL, LOGICAL
	};

	public FilterNode left;

	public FilterNode right;

	public Nodetype nodeType;

	public NodeData nodeData;

	/**
	 * Constructs a node of the Filter Tree
	 * 
	 * @param nt
	 *            The type of node
	 * @param nd
	 *            Specifies the data of the node. Will be a Relational or a
	 *            Logical Node
	 */
	FilterNode(Nodetype nt, NodeData nd) {
		// Left and right start out null; the tree builder links children after construction, so a
		// fresh node is always a leaf.
		this.nodeType = nt;
		this.nodeData = nd;

	}


	public static FilterNode CreateRelationalNode(RelationalData rd) {
		FilterNode retNode = new FilterNode(Nodetype.RELATIONAL, rd);
		return retNode;
	}

	/**
	 * The node type always matches the data class: LOGICAL nodes carry LogicalData and RELATIONAL
	 * nodes carry RelationalData.
	 */
	public static FilterNode CreateLogicalNode(LogicalData ld) {
		FilterNode retNode = new FilterNode(Nodetype.LOGICAL, ld);
		return retNode;
	}

}

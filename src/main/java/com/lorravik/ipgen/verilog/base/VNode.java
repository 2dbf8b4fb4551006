/*
 * Base for composite Verilog nodes: each holds an ordered list of child nodes, printed one tab
 * deeper between its PreString and PostString, and a list of sibling VNodes printed at its own
 * indentation inside that same wrapper. Nodes built as expandable dissolve on Expand into the
 * flattened expansions of their children, while non-expandable nodes expand children and siblings
 * in place and stay in the tree. Collapse walks variable declarations to fold away plain
 * one-to-one assignments, and printing first reorders children by VNType unless sorting was turned
 * off.
 */
package com.lorravik.ipgen.verilog.base;

import com.lorravik.common.util.Utils;
import com.lorravik.ipgen.run.IpgenRuntimeException;
import com.lorravik.ipgen.verilog.cell.FileTemplateStitcher;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public abstract class VNode extends BaseVerilogNode {

	/**
	 * When true, Expand returns its children's expansions in place of this node; siblings are
	 * refused for such nodes because that path never returns them.
	 */
	private final boolean canExpand;
	/**
	 * When false, print keeps children in insertion order instead of regrouping them by VNType.
	 */
	private final boolean sort;
	
	public VNode(VNType type, boolean canExpand){
		// Sorting is on by default.
		this(type,canExpand,true);
	}

	public VNode(VNType type, boolean canExpand, boolean sort) {
		super(type);
		this.canExpand = canExpand;
		this.sort = sort;
	}

	private List<BaseVerilogNode> children = new LinkedList<BaseVerilogNode>();
	/**
	 * Siblings print at this node's own indentation, after the children and before PostString.
	 */
	private List<VNode> siblings = new LinkedList<VNode>();

	public VNode add(BaseVerilogNode child) {
		children.add(child);
		return this;
	}
	
	public VNode addSibling(VNode sibling) {
		if(canExpand) {
			throw new IpgenRuntimeException("Cant add sibling to expandable node. :" + this.getClass());
		}
		this.siblings.add(sibling);
		return this;
	}

	public <E extends BaseVerilogNode> VNode addAll(List<E> nodeList) {
		for (E node : nodeList) {
			this.add(node);
		}
		return this;
	}

	
	/**
	 * Looks only into children and siblings that are IfDefNodes: for each node inside such a
	 * wrapper, the inner node is added when its type matches, otherwise the wrapper itself is
	 * added when its own type matches, so a matching wrapper can be added once per non-matching
	 * inner node. Nodes outside an IfDefNode are not examined.
	 */
	public List<BaseVerilogNode> getNodes(VNType vnType) {
		List<BaseVerilogNode> ret = new LinkedList<BaseVerilogNode>();
		for(BaseVerilogNode bvn : children) {
			if(bvn instanceof IfDefNode) {
			for(BaseVerilogNode bvnchild : ((VNode)bvn).children) {
					if(bvnchild.getVNType() == vnType) {
						ret.add(bvnchild);
					} else if(bvn.getVNType() == vnType) {
						ret.add(bvn);
					}
			}
			}
		}
		for(BaseVerilogNode bvn : siblings) {
			if(bvn instanceof IfDefNode) {
			for(BaseVerilogNode bvnchild : ((VNode)bvn).children) {
					if(bvnchild.getVNType() == vnType) {
						ret.add(bvnchild);
					} else if(bvn.getVNType() == vnType) {
						ret.add(bvn);
					}
			}
			}
		}
		return ret;
	}
	

	/**
	 * Regroups children so that variable declarations and StitchNodes come first in their original
	 * order, followed by one IfDefNode built with "FORMAL" that holds every other child; that
	 * wrapper is appended even when there are no other children.
	 */
	public void updateChildren(){
		if(children.size()==0){return;}
		List<BaseVerilogNode> vardecl = new LinkedList<BaseVerilogNode>();
		List<BaseVerilogNode> others = new LinkedList<BaseVerilogNode>();
		List<BaseVerilogNode> newlist = new LinkedList<BaseVerilogNode>();
		for(int i =0 ; i<children.size(); i++) {
			BaseVerilogNode bvn = children.get(i);
			if(bvn instanceof Variable.VarDecl || bvn instanceof StitchNode) {
				vardecl.add(bvn);
			} else {
				others.add(bvn);
			}
		}
		for(BaseVerilogNode bvn : vardecl) {
			newlist.add(bvn);
		}
		IfDefNode ifNDefFormal = new IfDefNode("FORMAL",true, VNType.StitchNode);
		for(BaseVerilogNode bvn : others) {
			ifNDefFormal.add(bvn);
		}
		newlist.add(ifNDefFormal);
		this.children = newlist;
	}
	
	/**
	 * Counterpart of updateChildren for siblings: siblings that are not CellTemplateStitchers stay
	 * first, and all CellTemplateStitchers move into one trailing IfDefNode built with "FORMAL".
	 */
	public void updateSiblings(){
		if(siblings.size()==0){return;}
		List<VNode> celltemp = new LinkedList<VNode>();
		List<VNode> others = new LinkedList<VNode>();
		List<VNode> newlist = new LinkedList<VNode>();
		for(int i =0 ; i<siblings.size(); i++) {
			VNode bvn = siblings.get(i);
			if((Object) bvn instanceof FileTemplateStitcher.CellTemplateStitcher) {
				celltemp.add(bvn);
			} else {
				others.add(bvn);
			}
		}
		for(VNode bvn : others) {
			newlist.add(bvn);
		}
		IfDefNode ifNDefFormal = new IfDefNode("FORMAL", true, BaseVerilogNode.VNType.StitchNode);
		for(VNode bvn : celltemp) {
			ifNDefFormal.add(bvn);
		}
		newlist.add(ifNDefFormal);
		this.siblings = newlist;
	}

	@Override
	protected final StringBuilder print(int tabIndex) {
		// Sorting mutates the child list on every print. Collections.sort is stable, so SortTop
		// puts ParamDecl, IntDecl, VarDecl and Assign first in that order, and the following
		// SortBottom, which sees those types as unlisted, keeps them there while pushing Task,
		// then CellStitch, then StitchNode to the end; other nodes keep their relative order
		// between them.
		if(sort ) {
		this.SortTop(VNType.ParamDecl,VNType.IntDecl,VNType.VarDecl,VNType.Assign);
		this.SortBottom(VNType.StitchNode,VNType.CellStitch,VNType.Task);
		}
		StringBuilder ret = new StringBuilder();
		ret.append(Tabify(tabIndex, this.PreString()));
		for (BaseVerilogNode node : children) {
			// Deleted nodes, such as assignments and declarations removed by Collapse, stay in the
			// list but are not printed.
			if(!node.isDeleted())
			ret.append(node.print(tabIndex + 1));
		}
		for (BaseVerilogNode node : siblings) {
			if(!node.isDeleted())
			ret.append(node.print(tabIndex));
		}
		ret.append(Tabify(tabIndex, this.PostString()));
		return ret;
	}
	
	/**
	 * Negating Compare sends listed types after unlisted ones and reverses their order: StitchNode
	 * (index 0) against Task (index 2) gives -(0-2)=2, so StitchNode sorts after Task.
	 */
	private void SortBottom(final VNType... types) {
		final List<VNType> typeList = Arrays.asList(types);
		Collections.sort(children, new Comparator<BaseVerilogNode>(){
			public int compare(BaseVerilogNode o1, BaseVerilogNode o2) {
				int index1 = typeList.indexOf(o1.getVNType());
				int index2 = typeList.indexOf(o2.getVNType());
				return -Compare(index1, index2);
			}
		});
	}
	
	private void SortTop(final VNType... types) {
		final List<VNType> typeList = Arrays.asList(types);
		Collections.sort(children, new Comparator<BaseVerilogNode>(){
			public int compare(BaseVerilogNode o1, BaseVerilogNode o2) {
				int index1 = typeList.indexOf(o1.getVNType());
				int index2 = typeList.indexOf(o2.getVNType());
				return Compare(index1, index2);
			}
		});
	}
	/**
	 * Orders by position in the type list, with any listed type before any unlisted one and
	 * unlisted types treated as equal.
	 */
	private int Compare(int index1, int index2) {
		if(index1 >= 0 && index2 >= 0)
			return index1 - index2;
		if(index1 < 0 && index2 < 0 ) 
			return 0;
		if(index1 >= 0)
			return -1;
		if(index2 >= 0)
			return 1;
		throw new IpgenRuntimeException("Not supposed to be here");
	}

	protected abstract StringBuilder PreString();

	protected abstract StringBuilder PostString();

	@Override
	public List<BaseVerilogNode> Expand(String prefix) {
		// Expandable nodes hand back their flattened children for the parent to splice in; others
		// rewrite their own children and siblings and return themselves as a one-element list.
		if (canExpand) {
			return this.ExpandChildren(prefix);
		} else {
			this.children = this.ExpandChildren(prefix);
			this.siblings = this.ExpandSiblings(prefix);
			return Utils.asListNonNull(this);
		}

	}

	
	private List<VNode> ExpandSiblings(String prefix) {
		List<VNode> ret = new LinkedList<VNode>();
		for (VNode sib : siblings) {
			// The list the sibling returns is not used; the sibling object itself is kept, with
			// its contents expanded in place.
			sib.Expand(prefix);
			ret.add(sib);
		}
		return ret;
	}

	private List<BaseVerilogNode> ExpandChildren(String prefix) {
		List<BaseVerilogNode> ret = new LinkedList<BaseVerilogNode>();
		for (BaseVerilogNode child : children) {
			ret.addAll(child.Expand(prefix));
		}
		return ret;
	}

	/**
	 * Root entry point with an empty prefix; only an expandable root needs its children replaced,
	 * since a non-expandable one already updated them inside Expand.
	 */
	public void ExpandAll() {
		List<BaseVerilogNode> expanded = Expand("");
		if (canExpand) {
			this.children = expanded;
		}
		
	}

	/**
	 * Only VarDecls that are direct children are asked to collapse against this node; recursion
	 * goes through siblings, not through child VNodes or IfDefNode contents.
	 */
	public void Collapse() {
		for(BaseVerilogNode child : children ) {
			if(child instanceof Variable.VarDecl) {
				((Variable.VarDecl)child).Collapse(this);
			}
		}
		for(VNode sib : siblings) {
			sib.Collapse();
		}
	}
	
	/**
	 * Compares with equals against direct children and one level inside IfDefNode children;
	 * Variable's replaceIn uses this to require that an assignment sits in the node being
	 * collapsed.
	 */
	public boolean isChild(BaseVerilogNode n) {
		for(BaseVerilogNode child : children ) {
			if(child instanceof IfDefNode) {
				for(BaseVerilogNode bvnchild : ((VNode)child).children) {
					if(bvnchild.equals(n)) {
						return true;
					}
			}
			} else if(child.equals(n)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public List<PlaceHolder> getPlaceHolders() {
		List<PlaceHolder> ret = new LinkedList<PlaceHolder>();
		for(BaseVerilogNode v : this.children) {
			ret.addAll(v.getPlaceHolders());
		}
		for(VNode sib : this.siblings) {
			ret.addAll(sib.getPlaceHolders());
		}
		return ret;
	}

	protected boolean hasSibling() {
		return !siblings.isEmpty();
	}
	
	protected boolean hasChild() {
		return !children.isEmpty();
	}


}

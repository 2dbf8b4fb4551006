/*
 * Represents a boolean filter as a binary tree of FilterNodes, with relational tests at the leaves
 * and AND/OR nodes inside. A Filter only wraps the root, and a null root acts as an empty filter
 * that matches everything, prints as an empty string, validates as true and iterates nothing. The
 * factories create leaves, and the join methods build a new logical root over existing roots.
 * Evaluation extracts each leaf's property from the candidate object and compares it with the
 * stored value.
 */
package com.lorravik.common.filter;

import com.lorravik.common.filter.FilterNode.Nodetype;
import com.lorravik.common.filter.LogicalData.LogicalOP;
import com.lorravik.common.filter.RelationalData.RelationalOP;
import com.lorravik.common.util.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * Uses composite Pattern to represent filter chain
 *
 */
@EqualsAndHashCode
@NoArgsConstructor
@AllArgsConstructor
public class Filter implements Iterable<FilterNode> {
    /**
     * The join methods attach this node to new parents without copying it, so joined filters share
     * subtrees with their inputs.
     */
    @Getter
    private FilterNode root;

    public boolean Validate() {
        return Validate(root);
    }

    @Override
    public String toString() {
        return toString(root);
    }

    /**
     * A logical node prints as "[ left ] op [ right ]", using the node data's own text for op, and
     * a missing child is simply omitted.
     */
    private String toString(final FilterNode root) {
        if (root == null) {
            return "";
        }
        if (root.nodeType == Nodetype.RELATIONAL) {
            return root.nodeData.toString();
        }
        String ret = "";
        if (root.left != null) {
            ret += "[ " + toString(root.left) + " ]";
        }
        ret += " " + root.nodeData.toString() + " ";
        if (root.right != null) {
            ret += "[ " + toString(root.right) + " ]";
        }
        return ret;
    }

    /**
     * @return true if every logical node has both children and every relational node is a leaf, otherwise false
     */
    private boolean Validate(final FilterNode root) {
        // A relational node with any child, or a logical node missing either child, makes the
        // whole tree invalid.
        boolean ret = false;
        if (root == null) {
            return true;
        }
        if (root.nodeType == Nodetype.LOGICAL) {
            if (root.left != null && root.right != null) {
                ret = Validate(root.left) && Validate(root.right);
            } else if (!(root.left != null && root.right != null)) {
                ret = false;
            }
        } else {
            if (root.left == null && root.right == null) {
                ret = true;
            } else {
                ret = false;
            }
        }
        return ret;
    }

    public boolean applyFilter(final IFilterable t) {
        return applyFilter(t, root);
    }

    /**
     * Evaluates the filter tree rooted at root against t, short-circuiting AND and OR nodes.
     */
    private boolean applyFilter(final IFilterable t, final FilterNode root) {
        // A missing subtree counts as true, so a null root accepts every object.
        if (root == null) {
            return true;
        }

        if (root.nodeType == Nodetype.RELATIONAL) {
            return evaluateRelational(t, root);
        } else {
            // The left side is always evaluated first. The right side runs only when the left does
            // not already decide the result, so exceptions from the right subtree, such as a null
            // property, never surface when it is skipped.
            final boolean lhs = applyFilter(t, root.left);
            final LogicalData ld = (LogicalData) root.nodeData;
            if (ld.lop == LogicalData.LogicalOP.AND) {
                if (!lhs) {
                    return false;
                } else {
                    return applyFilter(t, root.right);
                }
            } else {

                if (lhs) {
                    return true;
                } else {
                    return applyFilter(t, root.right);
                }
            }
        }
    }

    /**
     * Uses a raw compareTo, so a property value whose type does not match the stored value's type
     * throws ClassCastException.
     */
    private boolean evaluateRelational(final IFilterable t, final FilterNode root) throws ClassCastException {
        final RelationalData rd = (RelationalData) root.nodeData;
        final String identifier = rd.identifier;
        final Comparable lhs = t.extractProperty(identifier);
        final Comparable rhs = rd.rhs;
        // Only IS may carry a null value, so a filter like name EQUALS null fails here on every
        // evaluation.
        if (rd.rop != RelationalOP.IS && rhs == null) {
            throw new IllegalStateException("Filter wasnot constructed Properly: Can't have RHS as null for Operator: "
                    + rd.rop);
        }
        switch (rd.rop) {
        case IS:
            // Tests presence: with a null value it matches objects whose property is null, and
            // with a non-null value it matches objects whose property is present, regardless of
            // what the value is.
            return (rhs == null && lhs == null) || (rhs != null && lhs != null) ? true : false;
        case EQUALS:
            if (lhs == null) {
                throw new IllegalStateException("LHS evaluated to null. Can't apply Operator: " + rd.rop + " identifier="
                        + identifier + " for " + Utils.summary(t));
            }
            return lhs.compareTo(rhs) == 0;
        case NOTEQUALS:
            if (lhs == null) {
                throw new IllegalStateException("LHS evaluated to null. Can't apply Operator: " + rd.rop + " identifier="
                        + identifier + " for " + Utils.summary(t));
            }
            return lhs.compareTo(rhs) != 0;
        case GREATER:
            if (lhs == null) {
                throw new IllegalStateException("LHS evaluated to null. Can't apply Operator: " + rd.rop + " identifier="
                        + identifier + " for " + Utils.summary(t));
            }
            return lhs.compareTo(rhs) > 0;
        case GREATEREQ:
            if (lhs == null) {
                throw new IllegalStateException("LHS evaluated to null. Can't apply Operator: " + rd.rop + " identifier="
                        + identifier + " for " + Utils.summary(t));
            }
            return lhs.compareTo(rhs) >= 0;
        case LESS:
            if (lhs == null) {
                throw new IllegalStateException("LHS evaluated to null. Can't apply Operator: " + rd.rop + " identifier="
                        + identifier + " for " + Utils.summary(t));
            }
            return lhs.compareTo(rhs) < 0;
        case LESSEQ:
            if (lhs == null) {
                throw new IllegalStateException("LHS evaluated to null. Can't apply Operator: " + rd.rop + " identifier="
                        + identifier + " for " + Utils.summary(t));
            }
            return lhs.compareTo(rhs) <= 0;
        case LIKE:
            if (lhs == null) {
                throw new IllegalStateException("LHS evaluated to null. Can't apply Operator: " + rd.rop + " identifier="
                        + identifier + " for " + Utils.summary(t));
            }
            // Matches the precompiled pattern against the whole of the property's toString, not a
            // substring.
            return rd.likePattern.matcher(lhs.toString()).matches();
        case NOTLIKE:
            if (lhs == null) {
                throw new IllegalStateException("LHS evaluated to null. Can't apply Operator: " + rd.rop + " identifier="
                        + identifier + " for " + Utils.summary(t));
            }
            return !rd.likePattern.matcher(lhs.toString()).matches();

        // Any operator without a case here matches unconditionally.
        default:
            return true;
        }
    }

    public static Filter createRelational(final String identifier, final RelationalOP rop, final Comparable<?> rhs) {
        final RelationalData rd = new RelationalData(identifier, rop, rhs);
        final FilterNode leaf = FilterNode.CreateRelationalNode(rd);
        final Filter filter = new Filter(leaf);
        return filter;
    }

    /**
     * Rejects joins where either filter has no root. For joins that tolerate empty inputs, use the
     * best-effort variants.
     */
    public static Filter joinByLogical(final Filter left, final Filter right, final LogicalOP lop) {
        if ((left.getRoot() == null || right.getRoot() == null)) {
            throw new IllegalArgumentException("Can't Join null Filters");
        }
        return joinUnchecked(left, right, lop);
    }

    /**
     * Join All the filters using And
     */
    public static Filter joinByAnd(final Filter... fs) {
        return joinBy(fs, LogicalData.LogicalOP.AND);
    }

    public static Filter joinByOr(final Filter... fs) {
        return joinBy(fs, LogicalData.LogicalOP.OR);
    }

    /**
     * Builds a left-deep chain, so [a, b, c] becomes ((a op b) op c). Every element must have a
     * root, and fewer than two elements throw.
     */
    private static Filter joinBy(final Filter[] fs, final LogicalOP op) {
        if (fs.length <= 1) {
            throw new IllegalArgumentException("Cannot join by and fewer than 2 filters");
        }
        Filter joined = fs[0];
        for (int i = 1; i < fs.length; i++) {
            joined = joinByLogical(joined, fs[i], op);
        }
        return joined;
    }

    public static Filter joinBestEffortbyAnd(final Filter... array) {
        return joinBestEffort(array, LogicalData.LogicalOP.AND);
    }

    public static Filter joinBestEffortbyOr(final Filter... array) {
        return joinBestEffort(array, LogicalData.LogicalOP.OR);
    }

    /**
     * Null entries are skipped, a single entry is returned as is, and an empty array gives null.
     * For example, [null, a, null, b] joined by AND gives a AND b.
     */
    public static Filter joinBestEffort(final Filter[] fs, final LogicalOP lop) {
        if (fs.length < 1) {
            return null;
        }
        Filter joined = fs[0];
        for (int i = 1; i < fs.length; i++) {
            joined = joinBestEffort(joined, fs[i], lop);
        }
        return joined;
    }

    private static Filter joinBestEffort(final Filter left, final Filter right, final LogicalOP lop) {
        if (left == null && right == null) {
            return null;
        } else if (left == null && right != null) {
            return right;
        } else if (left != null && right == null) {
            return left;
        } else {
            return joinUnchecked(left, right, lop);
        }
    }

    /**
     * Creates a fresh logical root whose children are the inputs' roots themselves, not copies.
     */
    private static Filter joinUnchecked(final Filter left, final Filter right, final LogicalOP lop) {
        final LogicalData ld = new LogicalData(lop);
        final FilterNode internal = FilterNode.CreateLogicalNode(ld);
        final Filter filter = new Filter(internal);
        filter.getRoot().left = left.getRoot();
        filter.getRoot().right = right.getRoot();
        return filter;
    }

    /**
     * @return iterator of the Relational Filter Nodes
     */
    @Override
    public Iterator<FilterNode> iterator() {
        // Returns an iterator over a new list on each call, so removing through the iterator
        // leaves the tree unchanged.
        return getRelationalNodes(root, new ArrayList<FilterNode>()).iterator();
    }

    /**
     * In-order walk (left, node, right), so relational leaves are collected in left-to-right
     * order.
     */
    private static List<FilterNode> getRelationalNodes(final FilterNode node, final List<FilterNode> container) {
        if (node == null) {
            return container;
        }
        if (node.left != null) {
            getRelationalNodes(node.left, container);
        }
        if (node.nodeType == Nodetype.RELATIONAL) {
            container.add(node);
        }
        if (node.right != null) {
            getRelationalNodes(node.right, container);
        }
        return container;
    }
}

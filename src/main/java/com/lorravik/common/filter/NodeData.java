package com.lorravik.common.filter;

import lombok.EqualsAndHashCode;

/**
 * The data held by a FilterNode: a LogicalData or a RelationalData.
 */
@EqualsAndHashCode
public abstract class NodeData {

}

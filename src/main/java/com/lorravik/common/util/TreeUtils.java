/*
 * Searches ANTLR CommonTree nodes by their text. The child helpers look one level down only,
 * getNodeByDFS follows a path of names by repeated first-child lookups, and search and searchAll
 * walk the whole subtree recursively.
 */
package com.lorravik.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.antlr.runtime.tree.CommonTree;

public class TreeUtils {
  
  @SuppressWarnings("rawtypes")
  public static List<CommonTree> getAllChildrenbyName(CommonTree t, String name){
    List<CommonTree> ret= new ArrayList<CommonTree>();
    // getChildren returns null for a leaf, which yields an empty list here.
    List l = t.getChildren();
    if(l != null){
      for(Object child: l){
        CommonTree child1 = (CommonTree) child;
        if (child1.getText().equals(name)){
          ret.add(child1);
        }
      }
    }
    return ret;
  }

  
  @SuppressWarnings("rawtypes")
  public static List<CommonTree> getAllChildrenbyNames(CommonTree t, List<String> names){
    List<CommonTree> ret= new ArrayList<CommonTree>();
    List l = t.getChildren();
    if(l != null){
      for(Object child: l){
        CommonTree child1 = (CommonTree) child;
        if (names.contains(child1.getText())){
          ret.add(child1);
        }
      }
    }
    return ret;
  }
  
  @SuppressWarnings("rawtypes")
  public static CommonTree getFirstChildByName(CommonTree t, String name){
    List l = t.getChildren();
    if(l==null){
      return null;
    }
    for(Object child: l){
      CommonTree child1 = (CommonTree) child;
      if (child1.getText().equals(name)){
        return child1;
      }
    }
    return null;
  }
  
  /**
   * For ["A", "B"] it takes the first child of t with text A, then that node's first child with
   * text B; a missing step gives null, and so does an empty name list.
   */
  public static CommonTree getNodeByDFS(CommonTree t, List<String> nodeNames) {
    CommonTree root = t, child = null;
    for (String nodeName : nodeNames) {
      child = getFirstChildByName(root, nodeName);
      if(child == null){
        return null;
      }
      root = child;
    }
    return child;
  }
  
  public static List<CommonTree> getNodesWithChildCount(List<CommonTree> nodes, int nos) {
    List<CommonTree> ret = new ArrayList<CommonTree>();
    for (CommonTree node : nodes) {
      if (node.getChildCount() == nos) {
        ret.add(node);
      }
    }
    return ret;
  }
  
  
  public static boolean search(CommonTree node, String search){
    if(node==null){
      return false;
    }
    // Children are checked before the node itself; Objects.equals lets a null text match a null
    // search.
    for(int i=0; i < node.getChildCount(); i++){
      if(search((CommonTree) node.getChild(i),search)){
        return true;
      }
    }
    if(Objects.equals(node.getText(), search)){
      return true;
    }
    return false;
  }
  
  public static List<CommonTree> searchAll(CommonTree t, String search) {
    List<CommonTree> ret = new ArrayList<CommonTree>();
    // Pre-order: each node is added before its descendants, so results come out in tree order; t
    // must not be null.
    if(Objects.equals(t.getText(), search)){
      ret.add(t);
    }
    for (int i = 0; i < t.getChildCount(); i++) {
      ret.addAll(searchAll((CommonTree) t.getChild(i), search));
    }

    return ret;
  }
}

/*
 * Node of the binary search trees built on BinarySearchTree: the stored value and the links to
 * the parent and the two children, all of which the tree code reads and writes directly.
 */
package com.syvoto.geom;

/**
 * A node of a binary tree.
 */
public class TreeNode {
  public Object value;
  public TreeNode left;
  public TreeNode right;
  public TreeNode parent;

  public TreeNode(Object value) {
    this.value = value;
  }

  public TreeNode leftChild() {
    return left;
  }

  public TreeNode rightChild() {
    return right;
  }
}

/*
 * Provides the lookup, minimum and traversal parts of a binary search tree ordered by the
 * comparator given to the constructor. Subclasses supply addElement and removeElement and with
 * them the shape of root, the parent links and size. Smaller values lie to the left and larger
 * ones to the right, which find, leftmost and successor all rely on. removeFirst combines leftmost
 * with the subclass's removeElement, and toList and iterator take an in-order snapshot into a
 * CoordinateList.
 */
package com.syvoto.geom;

import java.util.Comparator;

/**
 * Basic binary search tree functionality.
 */
abstract class BinarySearchTree
{
  protected TreeNode root;     //head of the tree
  private Comparator<Object> comparator;
  protected int size;

  //Constructor
  public BinarySearchTree(Comparator<Object> comparator) {
    this.comparator = comparator;
  }

  public TreeNode rootNode() {
    return root;
  }

  public void clear() {
    this.root = null;
    this.size = 0;
  }

  public boolean isEmpty() {
    // Emptiness is judged by root, not by size.
    return (root == null);
  }

  public Object first() {
    if (this.isEmpty()) return null;

    // The leftmost node holds the smallest value under the comparator.
    return leftmost(this.root).value;
  }

  public Object removeFirst() {
    if (this.isEmpty()) return null;
    else {
      // The value is read before removeElement runs, so the returned object is the one that was
      // the minimum.
      Object minimum = leftmost(this.root).value;
      removeElement(minimum);
      return minimum;
    }
  }

  public boolean contains(Object element) {
    return (this.find(element) != null);
  }

  /**
   * Returns the number of elements in the tree.
   */
  public int size() {
    return this.size;
  }

  /**
   * Removes an element from the tree, balancing if required.
   */
  abstract public void removeElement(Object element);

  /**
   * Adds an element to the tree, balancing if required.
   */
  abstract public void addElement(Object element);

  protected int compare(Object left, Object right) {
    return this.comparator.compare(left, right);
  }

  /**
   * Helper method to find a given element in tree.
   * @param element the element to look up.
   * @return TreeNode if found, null otherwise
   */
  protected TreeNode find(Object element) {
    boolean stopCalled = CoordinateList.stopRequested;

    TreeNode subTree = root;

    // Each step compares against the node's value: less goes left, greater goes right, and 0 means
    // found, so equality is decided by the comparator, not by equals().
    while (subTree != null) {
      if (this.compare(element, subTree.value) < 0)
        subTree = subTree.left;
      else if (this.compare(element, subTree.value) > 0)
        subTree = subTree.right;
      else return subTree;

      if (stopCalled) return subTree;
    }

    return subTree;
  } //-- find

  protected static final void swapValues(TreeNode tree1, TreeNode tree2) {
    Object temp = tree1.value;
    tree1.value = tree2.value;
    tree2.value = temp;
  }


  /**
   * Returns the leftmost node of the sub-tree rooted at the given node.
   */
  protected TreeNode leftmost(TreeNode startNode) {
    boolean stopCalled = CoordinateList.stopRequested;

    TreeNode x = startNode;
    // Requires a non-null start node; callers here pass root only after checking it, or an
    // existing right child.
    while (x.left != null) {
      x = x.left;
      if (stopCalled) break;
    }
    return x;
  }

  /**
   * Find and return successor of input node.
   */
  protected TreeNode successor(TreeNode treeNode) {
    boolean stopCalled = CoordinateList.stopRequested;

    // With a right subtree, the successor is that subtree's leftmost node.
    if (treeNode.right != null) {
      return leftmost(treeNode.right);
    }
    TreeNode parent = treeNode.parent;

    // Example: with root 5, its left child 3 and 3's right child 4, the successor of 4 climbs to 3
    // because 4 is a right child, then stops at 5 because 3 is a left child. The largest value
    // climbs past the root and yields null.
    while (parent != null && treeNode == parent.right) {
      treeNode = parent;
      parent = parent.parent;
      if (stopCalled) break;
    }

    return parent;
  } //--successor


  /*--------------------------------------------------------------+
  | Collection API below                                          |
  +--------------------------------------------------------------*/

  public CoordinateIterator iterator() {
    // get elements
    return toList().cursor();

  };

  public CoordinateList toList() {
    CoordinateList elements = new CoordinateList();
    // An in-order walk gives the values in ascending comparator order; the list is new, so later
    // tree changes do not show in it.
    if (rootNode() != null) collectInOrder(this.rootNode(), elements);

    return elements;
  }

  /**
   * In-order walk of the tree, collecting the values.
   */
  private void collectInOrder(TreeNode t, CoordinateList elements) {
    // Recursion depth equals the tree height, so a very unbalanced tree recurses as deep as it has
    // nodes.
    if (t.leftChild() != null) {
      collectInOrder(t.leftChild(), elements);
    }
    elements.add(t.value);
    if (t.rightChild() != null) {
      collectInOrder(t.rightChild(), elements);
    }
  }
}

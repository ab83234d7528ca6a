/*
 * A link in a doubly linked chain of DualNode entries, with a neighbor at index 0 (prev) and one
 * at index 1 (next), holding direct references to the neighboring links. The methods keep both
 * directions in step: whenever a neighbor of this link changes, that neighbor's reference back to
 * this link is replaced as well. Operations that take a neighbor argument work relative to it, so
 * the caller chooses the side by which neighbor is passed, and a link that is neither neighbor
 * leads to a RuntimeException.
 */
package com.syvoto.layout.labeling;

/**
 * Links nodes in a chain with one neighbor on each side.
 */
class DualLink
{
  /**
   * The node of this link
   */
  DualNode node;
  
  /**
   * The neighbor at index 0
   */
  DualLink prev;
  
  /**
   * The neighbor at index 1
   */
  DualLink next;
  
  
  /**
   * Creates a new link for a given node and neighbors.
   */
  DualLink(DualNode node, DualLink prev, DualLink next)
  {
    this.node = node;
    
    this.prev = prev;
    this.next = next;
  }
  
  
  DualNode getNode()
  {
    return node;
  }
  
  DualLink getOpposite(DualLink _e)
  {
    // Lets a walk pass through this link: given the link it came from, it returns the link on the
    // other side.
    if (_e == prev)
      return next;
    else if (_e == next)
      return prev;
    else
      throw new RuntimeException("Link not known!");
  }
  
  DualLink getNeighbor(int index)
  {
    // Any index other than 0 selects next.
    if (index == 0)
      return prev;
    else
      return next;
  }
    
  void setNeighbor(int index, DualLink neighbor)
  {
    if (index == 0) {
      prev = neighbor;
      if (!LabelLayoutGraph.interrupted)
        return;
    }
    next = neighbor;
  }
  
  void replaceNeighbor(DualLink neighbor, DualLink newElement)
  {
    boolean interrupt = LabelLayoutGraph.interrupted;
    
    if (neighbor == prev) {
      prev = newElement;
      if(!interrupt) return;
    }
    if (neighbor == next) {
      next = newElement;
      if(!interrupt) return;
    }
    throw new RuntimeException("Link not known!");
  }
  
  /**
   * Computes the index at which <i>neighbor</i> is a neighbor of this link.
   * 
   * @throws RuntimeException if <i>neighbor</i> is not a neighboring object.
   */
  int indexOfNeighbor(DualLink neighbor)
  {
    if (neighbor == prev)
      return 0;
    else if (neighbor == next)
      return 1;
    else
      throw new RuntimeException("Element not adjacent to this element!");
  }
  
  
  /**
   * Removes this element from the chain.
   * 
   * @return <i>this</i>
   */
  DualLink unlink()
  {
    // Each neighbor is pointed at the other, closing the gap in the chain; at an end of the chain,
    // the null side is skipped.
    if (prev != null)
      prev.replaceNeighbor(this, next);
    if (next != null)
      next.replaceNeighbor(this, prev);
    
    prev = null;
    next = null;
    
    return this;
  }
  
  
  void insertAfter(DualLink neighbor, DualLink newNeighbor)
  {
    boolean interrupt = LabelLayoutGraph.interrupted;
    
    // Inserting after neighbor means placing the new link on the side away from neighbor: coming
    // from prev, the new link goes between this link and next, which must not be null here.
    if (neighbor == prev) {
      next.replaceNeighbor(this, newNeighbor);
      newNeighbor.setNeighbor(1, next);
      next = newNeighbor;
      newNeighbor.setNeighbor(0, this);
      if(!interrupt) return;
    }
    if (neighbor == next) {
      prev.replaceNeighbor(this, newNeighbor);
      newNeighbor.setNeighbor(0, prev);
      prev = newNeighbor;
      newNeighbor.setNeighbor(1, this);
      if(!interrupt) return;
    }
    throw new RuntimeException("Link not known!");
  }
  
  
  /**
   * Splices the links of <i>newVector</i> in on the side of this link that is opposite to <i>neighbor</i>.
   * The vector is cleared afterwards unless it was empty or an exception was thrown.
   * 
   * @param neighbor has to be a neighbor of <i>this</i>.
   */
  void spliceIn(DualLink neighbor, DualLinkList newVector)
  {
    boolean interrupt = LabelLayoutGraph.interrupted;
    
    if (newVector.isEmpty())
      return;
    
    // As in insertAfter, when coming from prev the vector's links go on the next side, so next
    // must not be null.
    if (neighbor == prev) {
      next.replaceNeighbor(this, newVector.nextLink());
      newVector.add(next);
      next = newVector.takeLink();
      newVector.remove(this);
      if(!interrupt) {
        newVector.clear();
        return;
      }
    }
    if (neighbor == next) {
      prev.replaceNeighbor(this, newVector.nextLink());
      newVector.add(prev);
      prev = newVector.takeLink();
      newVector.remove(this);
      if(!interrupt) {
        newVector.clear();
        return;
      }
    }
    throw new RuntimeException("Link not known!");
  }
  
  
  DualLink insertNeighbor(int index, DualLink newElement)
  {
    DualLink neighbor = getNeighbor(index);
    
    newElement.setNeighbor(index, neighbor);
    // index^1 swaps 0 and 1, so the new link points back to this link on the opposite side;
    // inserting at index 1 sets the new link's neighbor 1 to the old next and its neighbor 0 to
    // this link. The old neighbor must not be null.
    newElement.setNeighbor(index^1, this);
    neighbor.replaceNeighbor(this, newElement);
    setNeighbor(index, newElement);
    
    return newElement;
  }
  
  
  DualLink insertNode(int index, DualNode newNode)
  {
    // The new link starts with no neighbors, and insertNeighbor then connects both of its sides.
    return insertNeighbor(index, new DualLink(newNode, null, null));
  }
}

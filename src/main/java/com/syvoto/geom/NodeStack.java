/*
 * A list of nodes built on CoordinateList, filled from cursors, iterators, arrays, a single node
 * or another stack. The typed accessors cast the stored elements to Node. cursor hands out a
 * NodeListCursor over this list, whose valid-move methods wrap around at either end so callers can
 * step through it in a cycle.
 */
package com.syvoto.geom;


import java.util.Iterator;

/**
 * List that holds Node objects.
 */
public class NodeStack extends CoordinateList implements ElementCollection<Object>
{
  /**
   * Creates a new empty instance of NodeStack.
   */
  public NodeStack()
  {
  }

  /**
   * Creates a new instance of NodeStack using the given cursor providing the elements for this data list.
   */
  public NodeStack(NodeCursor elements)
  {
    super(elements);
  }

  /**
   * Creates a new instance of NodeStack using the given cursor providing the elements for this data list
   * and the given data provider.
   */
  public NodeStack(NodeCursor elements, EdgeMap2 yCoords)
  {
    super(elements, yCoords);
  }

  NodeStack(Iterator iterator)
  {
    super(iterator);
  }

  /**
   * Creates a new instance of NodeStack containing the nodes of the given array.
   */
  public NodeStack(Node[] elements)
  {
    super();
    // Nodes are added in array order, so index 0 becomes the first element.
    for (int i = 0; i < elements.length; i++)
    {
      add(elements[i]);
    }
  }

  /**
   * Creates a new instance of NodeStack using the given node
   * providing the only element for this list. 
   */
  public NodeStack(Node singleNode)
  {
    add(singleNode);
  }

  /**
   * Creates a new instance of NodeStack using the elements of the given stack.
   */
  public NodeStack(NodeStack stack)
  {
    // Builds the new list from the other stack's cursor, so it holds the same nodes in the same
    // order.
    this(stack.cursor());
  }

  /**
   * Returns a cursor on the contents of this list.
   */
  public final NodeCursor cursor(){
    return new NodeStack.NodeListCursor(this);
  }

  /**
   * Returns the first Node in the list.
   */
  public final Node firstNode()
  {
    // The element type is Object, so a non-Node element makes these casts throw
    // ClassCastException.
    return (Node) first();
  }

  /**
   * Returns the last Node in the list.
   */
  public final Node lastNode()
  {
    return (Node) last();
  }

  /**
   * Retrieves and removes the Node at the front of this list.
   */
  public final Node pollNode(){
    // Removes the element as well as returning it, so loops that poll until the list is empty
    // consume the list.
    return (Node)poll();
  }

  /**
   * Returns an array of Nodes preserving the current ordering of the elements in this data list.
   */
  public final Node[] toNodeArray(){
    // A presized Node array lets toArray fill it directly in list order.
    return super.toArray(new Node[size()]);

  }

  static final class NodeListCursor extends AbstractNodeCursor implements NodeCursor
  {
    private final NodeStack owner;

    @Override
    public final Node node(){
      return (Node)this.current();
    }

    @Override
    public final void cyclicNext(){
      // Stepping past the last element rewinds to the first, so repeated calls cycle through the
      // list; on three nodes, the move after the third lands on the first.
      this.next();

      if(!this.ok())
        this.toFirst();
    }

    @Override
    public final void cyclicPrev (){
      // Mirror of moveNextValid: stepping before the first element rewinds to the last.
      this.prev();

      if(!this.ok())
        this.toLast();
    }

    NodeListCursor(NodeStack owner)
    {
      super(owner);
      this.owner=owner;
    }
  }
}

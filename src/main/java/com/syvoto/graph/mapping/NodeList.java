/*
 * Keeps objects in an IndexedList ordered by int values and remembers each object's list entry in
 * a map. add and the remove methods write the entry to indices, while every lookup reads it from
 * nodeMap. Lookups therefore see an object only when nodeMap reflects what indices holds. dispose
 * drops all three references.
 */
package com.syvoto.graph.mapping;

import com.syvoto.geom.EdgeMap2;
import com.syvoto.geom.IndexedList;
import com.syvoto.geom.WritableMap;

/**
 * Keeps objects together with int values in an ordered list.
 */
class NodeList
{

  /**
   * Creates a list.
   * @param capacity The capacity of the list.
   * @param nodeMap The map from which the entries of the objects are read.
   * @param indices The map in which the entries of the objects are stored.
   */
  public NodeList( int capacity, EdgeMap2 nodeMap, WritableMap indices )
  {
    this.entries = nodeMap;
    this.data = indices;
    this.list = new IndexedList( capacity );
  }

  /**
   * Adds an element to the list.
   * @param o The element to add.
   * @param index The value of the element.
   */
  public void add( Object o, int index )
  {
    // The entry returned by the list is stored so that later updates can find it without a search.
    IndexedList.Entry nodeEntry = this.list.add( index, o );
    this.data.set( o, nodeEntry );
  }

  public void setNext( Object o, int index )
  {
    // setNext, setPrevious and setIndex pass the stored entry straight to the list, which
    // repositions it by the new value.
    IndexedList.Entry nodeEntry = (IndexedList.Entry)this.entries.getObject( o );
    list.setIndex( nodeEntry, index );
  }

  public void setPrevious( Object o, int index )
  {
    IndexedList.Entry nodeEntry = (IndexedList.Entry)this.entries.getObject( o );
    list.setIndex( nodeEntry, index );
  }

  public void setIndex( Object o, int index )
  {
    IndexedList.Entry nodeEntry = (IndexedList.Entry)this.entries.getObject( o );
    list.setIndex( nodeEntry, index );
  }

  /**
   * Removes the first element from the list and returns the stored element.
   */
  public Object removeFirst()
  {
    IndexedList.Entry nodeEntry = this.list.first();
    list.remove( nodeEntry );
    // The object is read from the entry after removal, and its mapping is set to null so that
    // contains reports false from then on.
    Object userObject = nodeEntry.data;
    this.data.set( userObject, null );
    return userObject;
  }

  /**
   * Returns the first element from the list without removing it.
   */
  public Object peekFirst()
  {
    return list.first().data;
  }

  /**
   * Returns the value of the first element.
   */
  public int firstValue()
  {
    return list.first().value;
  }

  /**
   * Determines whether the list contains a specific value.
   * @param o The object to locate in the list.
   */
  public boolean contains( Object o )
  {
    // Membership is decided by the map alone, not by a search of the list.
    return this.entries.getObject( o ) != null;
  }

  /**
   * Checks whether the list is empty.
   */
  public boolean isEmpty()
  {
    return list.isEmpty();
  }

  /**
   * Returns the number of elements currently in the collection.
   */
  public int size()
  {
    return this.list.size();
  }

  /**
   * Returns the value of the object.
   * @param o The object to lookup.
   */
  public int getValue( Object o )
  {
    // When getObject returns null for o, reading value throws NullPointerException.
    return ( (IndexedList.Entry)this.entries.getObject( o ) ).value;
  }

  /**
   * Removes an element from the collection.
   * @param o The element to remove.
   */
  public void remove( Object o )
  {
    IndexedList.Entry nodeEntry = (IndexedList.Entry)this.entries.getObject( o );
    list.remove( nodeEntry );
    this.data.set( o, null );
  }

  /**
   * Removes all elements from the collection.
   */
  public void clear()
  {
    // Removing one element at a time clears each object's map entry, which a plain list.clear
    // would leave in place.
    while ( !isEmpty() ) {
      removeFirst();
    }
    list.clear();
  }
  
  /**
   * After dispose, every method dereferences a null field and throws NullPointerException.
   */
  public void dispose() {
    entries = null;
    data = null;
    list = null;
  }
  
  /////////////////////////////////////////////////////////////////////////////
  // Implementation
  /////////////////////////////////////////////////////////////////////////////

  private IndexedList list;
  
  private EdgeMap2 entries;
  
  private WritableMap data;

}

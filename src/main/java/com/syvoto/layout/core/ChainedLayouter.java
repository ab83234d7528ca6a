/*
 * A LayoutHost that holds another LayoutHost as its next step, read and set here.
 */
package com.syvoto.layout.core;

public abstract interface ChainedLayouter extends LayoutHost
{
  public abstract LayoutHost getNext();

  public abstract void setNext(LayoutHost next);
}

/*
 * Pairs a source and a target search node with an optional path state, and builds its id and text
 * from the ranks of both nodes. dispose deactivates and drops the path state and marks the pair
 * frozen until reactivate clears the flag. finishRouting finishes the inherited path and releases
 * the target's parent.
 */
package com.syvoto.layout.labeling;

/**
 * A pair of search nodes together with the path state that is active while
 * routing between them.
 */
class EdgeEndpointPair extends EdgePairBase
{
  private SearchNode sourceNode;
  private SearchNode targetNode;
  private PathState pathState;
  /**
   * Reported by isFrozen; dispose sets it and reactivate clears it.
   */
  private boolean childContext = false;


  EdgeEndpointPair( SearchNode source, SearchNode target )
  {
    this.sourceNode = source;
    this.targetNode = target;
  }


  @Override
  public String toString( )
  {
    // path is inherited. When it is set, its text follows the id: source rank 3 and target rank 7
    // give "3^7: " plus the path.
    if ( path != null )
    {
      return getSourceIndex( ) + "^" + targetNode.getRank( ) + ": "
          + path.toString( );
    }
    else
    {
      return getSourceIndex( ) + "^" + targetNode.getRank( );
    }
  }


  @Override
  String getId( )
  {
    return getSourceIndex( ) + "^" + targetNode.getRank( );
  }


  @Override
  SearchNode getSource( )
  {
    return sourceNode;
  }


  SearchNode getTarget( )
  {
    return targetNode;
  }


  void finishRouting( )
  {
    // path must be set, because finish is called on it without a check.
    path.finish( );
    if ( targetNode != null )
    {
      targetNode.getParent( ).release( );
    }
  }


  void dispose( )
  {
    childContext = true;
    // The state is deactivated before the reference is dropped, so that it does not stay active
    // after the pair lets go of it.
    if ( pathState != null )
    {
      pathState.deactivate( );
    }
    pathState = null;
  }


  void reactivate( )
  {
    childContext = false;
  }


  /**
   * Associate the given path state, which is active during routing, with this
   * pair.
   */
  void setPathState( PathState state )
  {
    pathState = state;
  }


  /**
   * Determines the rank of the source node which this pair is connected to.
   */
  @Override
  int getSourceIndex( )
  {
    return sourceNode.getRank( );
  }


  /** Checks if the target's lower bound lies before the given point */
  boolean isTargetBefore( int point )
  {
    // The comparison is strict: a lower bound equal to point does not count as before it, and
    // isTargetAt covers that case.
    return targetNode.getLowerBound( ) < point;
  }


  /** Checks if the target's lower bound lies at the given line */
  boolean isTargetAt( int line )
  {
    return targetNode.getLowerBound( ) == line;
  }


  /** @see EdgePairBase#isFrozen() */
  @Override
  boolean isFrozen( )
  {
    return childContext;
  }

}

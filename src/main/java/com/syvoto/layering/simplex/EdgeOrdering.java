/*
 * Turns a layered graph into comparators for sorting its edges. buildOrdering walks the layers in
 * order and writes each node's layer and position into caller arrays. It gives each edge end a
 * group byte from its port side constraint and, for ends on a fixed side, a positive offset rank
 * from the port coordinate, then hands all arrays to createOrdering. createOrdering wraps those
 * arrays in byte and offset comparators chosen by groupMode and offsetMode and keeps them, with
 * the layer array, in an EdgeOrdering whose getters combine them into composite edge comparators:
 * position of one end node first, then group, offset and, in the side comparators, edge index.
 * Nodes whose layer entry is negative are compared through the far end of a neighbouring edge in
 * their adjacency list, and every comparator reads the shared arrays at compare time, so later
 * writes to those arrays change later results.
 */
package com.syvoto.layering.simplex;

import com.syvoto.geom.Edge;
import com.syvoto.geom.IntMath;
import com.syvoto.geom.Node;
import com.syvoto.geom.Bounds;
import com.syvoto.geom.Point;
import com.syvoto.layout.core.GraphData;
import com.syvoto.layout.core.PortLocation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Holds the layer array and six comparators; the private constructor is reached through
 * createOrdering and createOrderingFromComparators.
 */
final class EdgeOrdering {
  /**
   * Group values buildOrdering writes per edge end: UNSET_BYTE for no constraint or any side,
   * FORWARD for a right side, REVERSED for a left side, NEUTRAL for any other side. The byte
   * comparators test the literal -2, which has to stay equal to UNSET_BYTE.
   */
  public static final byte UNSET_BYTE = -2;
  public static final byte REVERSED = -1;
  public static final byte NEUTRAL = 0;
  public static final byte FORWARD = 1;
  /**
   * In instances from createOrdering the field names do not match their contents: sourceComparator
   * holds the layer comparator, sourceOffsetComparator the node position comparator,
   * targetComparator the source group comparator and sourceGroupComparator the source offset
   * comparator; the getters depend on this arrangement.
   */
  private final Comparator<Object> sourceComparator;
  private final Comparator<Object> sourceOffsetComparator;
  private final Comparator<Object> targetComparator;
  private final Comparator<Object> targetGroupComparator;
  private final Comparator<Object> sourceGroupComparator;
  private final Comparator<Object> targetOffsetComparator;
  /**
   * The layer array from createOrdering; the side and pair comparators reach a node with a
   * negative entry through its neighbouring edge.
   */
  private final int[] indices;

  /**
   * Values for groupMode. createOrdering switches on the literal numbers: 0, 2 and 3 pick
   * zero-first, unset-last and unset-ignored, and any other value, 1 included, picks unset-first.
   */
  public static final byte ZERO_FIRST = 0;
  public static final byte UNSET_FIRST = 1;
  public static final byte UNSET_LAST = 2;
  public static final byte UNSET_IGNORED = 3;
  /**
   * Values for offsetMode. createOrdering picks positive-first for 1, positive-only for 3 and
   * positive-last for any other value, so 2 behaves like POSITIVE_LAST.
   */
  public static final byte POSITIVE_LAST = 0;
  public static final byte POSITIVE_FIRST = 1;
  public static final byte POSITIVE_ONLY = 3;

  /**
   * The group comparators keep references to sourceGroups and targetGroups, and the offset
   * comparators to sourceOffsets and targetOffsets; nothing is copied, so the EdgeOrdering sees
   * later changes to these arrays.
   */
  public static final EdgeOrdering createOrdering( int[] nodeLayers, int[] nodePositions,
      byte[] sourceGroups, int[] sourceOffsets, byte[] targetGroups, int[] targetOffsets, byte groupMode, byte offsetMode ) {
    // The mode mapping given for the constants holds when Flags.enabled is false; the labelled
    // breaks below depend on this flag.
    boolean assertionsDisabled = Flags.enabled;
    Comparator<Object> sourceGroupComparator;
    Comparator<Object> targetGroupComparator;
    // The nested labels act as jump targets around the switch: break zeroFirst goes to the
    // zero-first pair, a plain break to the unset-last pair, break unsetIgnored to the
    // unset-ignored pair, and break groups leaves past all of them.
    groups:
    {
      unsetIgnored:
      {
        zeroFirst:
        {
          // Example with groupMode 2: the plain break leaves the switch, the unset-last pair is
          // built, and break groups skips the zero-first and unset-ignored pairs.
          switch( groupMode ) {
            case 0:
              break zeroFirst;
            case 2:
              break;
            case 3:
              break unsetIgnored;
            default:
              // Any mode other than 0, 2 or 3 lands here and, with the flag false, breaks straight
              // out of groups with the unset-first pair.
              sourceGroupComparator = new EdgeOrdering.ByteUnsetFirstComparator( sourceGroups );
              targetGroupComparator = new EdgeOrdering.ByteUnsetFirstComparator( targetGroups );
              if( assertionsDisabled ) {
                break;
              }
              break groups;
          }
          sourceGroupComparator = new EdgeOrdering.ByteUnsetLastComparator( sourceGroups );
          targetGroupComparator = new EdgeOrdering.ByteUnsetLastComparator( targetGroups );
          if( !assertionsDisabled ) {
            break groups;
          }
        }
        sourceGroupComparator = new EdgeOrdering.ByteZeroFirstComparator( sourceGroups );
        targetGroupComparator = new EdgeOrdering.ByteZeroFirstComparator( targetGroups );
        if( !assertionsDisabled ) {
          break groups;
        }
      }
      sourceGroupComparator = new EdgeOrdering.ByteUnsetIgnoredComparator( sourceGroups );
      targetGroupComparator = new EdgeOrdering.ByteUnsetIgnoredComparator( targetGroups );
    }

    Comparator<Object> sourceOffsetComparator;
    Comparator<Object> targetOffsetComparator;
    offsets:
    {
      positiveOnly:
      {
        // Same layout as the group block: case 1 builds the positive-first pair and leaves
        // offsets, case 3 jumps to positive-only, and any other mode falls to positive-last.
        // Example: offsetMode 0 takes default, builds PositiveLastComparator for both ends and
        // breaks out of offsets.
        switch( offsetMode ) {
          case 1:
            sourceOffsetComparator = new EdgeOrdering.PositiveFirstComparator( sourceOffsets );
            targetOffsetComparator = new EdgeOrdering.PositiveFirstComparator( targetOffsets );
            if( assertionsDisabled ) {
              break;
            }
            break offsets;
          case 3:
            break positiveOnly;
          default:
            break;
        }
        sourceOffsetComparator = new EdgeOrdering.PositiveLastComparator( sourceOffsets );
        targetOffsetComparator = new EdgeOrdering.PositiveLastComparator( targetOffsets );
        if( !assertionsDisabled ) {
          break offsets;
        }
      }
      sourceOffsetComparator = new EdgeOrdering.PositiveOnlyComparator( sourceOffsets );
      targetOffsetComparator = new EdgeOrdering.PositiveOnlyComparator( targetOffsets );
    }

    // Argument order matters: the constructor stores NodeIndexComparator as sourceComparator,
    // EdgeIndexComparator as sourceOffsetComparator, the source group comparator as
    // targetComparator and the source offset comparator as sourceGroupComparator. The target pair
    // keeps matching names.
    return new EdgeOrdering( nodeLayers, new EdgeOrdering.NodeIndexComparator( nodeLayers ), new EdgeOrdering.EdgeIndexComparator( nodePositions ), sourceGroupComparator, sourceOffsetComparator, targetGroupComparator, targetOffsetComparator );
  }

  // Records layer and position of every node, the side group of every edge end and,
  // for ends with a fixed side, a rank that grows with the port coordinate.
  public static final EdgeOrdering buildOrdering( GraphData graph, LayoutContext layers, LayerContext sides, int[] nodeLayers, int[] nodePositions, byte[] sourceGroups, int[] sourceOffsets, byte[] targetGroups, int[] targetOffsets, byte groupMode, byte offsetMode ) {
    // With Flags.enabled false, layers are visited from 0 upward and each layer's nodes from its
    // first cell; each node handles its out-edges (source ends) and then its in-edges (target
    // ends), and the filled arrays go to createOrdering. nodeLayers and nodePositions need room
    // for every node index.
    boolean assertionsDisabled = Flags.enabled;
    // Scratch array for sorting one node's bucket. A bucket never holds more edges than the graph
    // has, so toArray fills this array in place instead of allocating a new one.
    Edge[] sourceEdges = new Edge[graph.edgeCount()];
    // Per-node buckets for ends on a fixed side: right, left and other. They are cleared before
    // each node's source pass and again before its target pass.
    ArrayList<Edge> positiveEdges = new ArrayList<>( 31 );
    ArrayList<Edge> negativeEdges = new ArrayList<>( 31 );
    ArrayList<Edge> freeEdges = new ArrayList<>( 31 );
    // The first boolean picks the source (true) or target point, the second picks x (true) or y.
    // The y orders serve the right and left buckets, the x orders the third bucket.
    EdgeOrdering.NodeDistanceComparator sourceXOrder = new EdgeOrdering.NodeDistanceComparator( graph, true, true );
    EdgeOrdering.NodeDistanceComparator sourceYOrder = new EdgeOrdering.NodeDistanceComparator( graph, true, false );
    EdgeOrdering.NodeDistanceComparator targetXOrder = new EdgeOrdering.NodeDistanceComparator( graph, false, true );
    EdgeOrdering.NodeDistanceComparator targetYOrder = new EdgeOrdering.NodeDistanceComparator( graph, false, false );
    byte[] sourceSides;
    // A supplied groups array is written in place and reaches the comparators as is; without one,
    // a fresh array sized by edgeCount is used.
    if( sourceGroups == null ) {
      sourceSides = new byte[graph.edgeCount()];
    } else {
      sourceSides = sourceGroups;
    }

    // Filling with UNSET_BYTE first means an edge end that the walk never visits keeps the unset
    // group.
    Arrays.fill( sourceSides, UNSET_BYTE );
    int[] sourceFreeOffsets;
    // Offset arrays are not cleared. Ends that get no rank keep what the array held, which is 0 in
    // a fresh one, and the Positive comparators treat 0 or less as unranked.
    if( sourceOffsets == null ) {
      sourceFreeOffsets = new int[graph.edgeCount()];
    } else {
      sourceFreeOffsets = sourceOffsets;
    }

    byte[] targetSides;
    if( targetGroups == null ) {
      targetSides = new byte[graph.edgeCount()];
    } else {
      targetSides = targetGroups;
    }

    Arrays.fill( targetSides, UNSET_BYTE );
    int[] targetFreeOffsets;
    if( targetOffsets == null ) {
      targetFreeOffsets = new int[graph.edgeCount()];
    } else {
      targetFreeOffsets = targetOffsets;
    }

    // layerIndex advances once per finished layer. current copies it at each restart of layerLoop
    // so the bound is tested against getLayerCount.
    int layerIndex = 0;
    layerLoop:
    while( true ) {
      int current = layerIndex;
      layerBody:
      while( current < layers.getLayerCount() ) {
        PlacementCallbacks layer = layers.getLayer( layerIndex );
        int positionIndex = 0;
        // A layer's nodes come as a chain of cells from the layer kind; positionIndex counts cells
        // from 0, so the first node gets position 0.
        Bounds nodeCell = layer.getKind().firstCell();
        cellLoop:
        while( true ) {
          cellBody:
          {
            if( nodeCell != null ) {
              Object value = nodeCell.value();
              nodeLoop:
              while( true ) {
                Node node = ( Node )value;
                int nodeIndex = node.index();
                // Only non-negative layers are written here. These are the values
                // NodeIndexComparator and EdgeIndexComparator later compare.
                nodeLayers[nodeIndex] = layerIndex;
                nodePositions[nodeIndex] = positionIndex;
                positiveEdges.clear();
                negativeEdges.clear();
                freeEdges.clear();
                // Rank step for this node: each new coordinate in a bucket adds degree + 1. With
                // degree 3 the step is 4, so three distinct coordinates get ranks 4, 8 and 12, and
                // k ends give at most k times the step.
                int offsetWidth = node.degree() + 1;
                if( assertionsDisabled ) {
                  break cellBody;
                }

                Edge cellEdge = node.firstOutEdge();
                while( cellEdge != null ) {
                  int edgeIndex = cellEdge.index();
                  // The source path of the edge info holds the side constraint for the end at this
                  // node.
                  PortLocation constraint = sides.getEdgeInfo( cellEdge ).getSourcePath();
                  value = constraint;
                  if( assertionsDisabled ) {
                    continue nodeLoop;
                  }

                  sourceSide:
                  {
                    // No constraint or any side: the group stays unset and the end joins no
                    // bucket, so no rank is given.
                    if( value == null || constraint.isAnySide() ) {
                      sourceSides[edgeIndex] = UNSET_BYTE;
                      if( !assertionsDisabled ) {
                        break sourceSide;
                      }
                    }

                    // Side given but not fixed: only the group byte is set (right FORWARD, left
                    // REVERSED, else NEUTRAL). The edge joins no bucket, so its offset entry is
                    // left as it was.
                    if( constraint != null ) {
                      if( !constraint.isFixed() ) {
                        if( constraint.isRight() ) {
                          sourceSides[edgeIndex] = FORWARD;
                          if( !assertionsDisabled ) {
                            break sourceSide;
                          }
                        }

                        if( constraint.isLeft() ) {
                          sourceSides[edgeIndex] = REVERSED;
                          if( !assertionsDisabled ) {
                            break sourceSide;
                          }
                        }

                        sourceSides[edgeIndex] = NEUTRAL;
                        if( !assertionsDisabled ) {
                          break sourceSide;
                        }
                      }

                      // Fixed side: same group bytes, and the edge also goes into the right, left
                      // or other bucket for ranking.
                      if( constraint.isRight() ) {
                        sourceSides[edgeIndex] = FORWARD;
                        positiveEdges.add( cellEdge );
                        if( !assertionsDisabled ) {
                          break sourceSide;
                        }
                      }

                      if( constraint.isLeft() ) {
                        sourceSides[edgeIndex] = REVERSED;
                        negativeEdges.add( cellEdge );
                        if( assertionsDisabled ) {
                          sourceSides[edgeIndex] = NEUTRAL;
                          freeEdges.add( cellEdge );
                        }
                      } else {
                        sourceSides[edgeIndex] = NEUTRAL;
                        freeEdges.add( cellEdge );
                      }
                    }
                  }

                  cellEdge = cellEdge.nextOutEdge();
                  if( assertionsDisabled ) {
                    break;
                  }
                }

                // negativeCount first holds the sign of each coordinate against the previous one,
                // then, after the loop, the size of the left bucket, which gates the next block.
                int negativeCount;
                sourcePositive:
                {
                  // Right-side source ends are sorted with sourceYOrder and ranked from the first
                  // sorted entry to the last.
                  if( positiveEdges.size() > 0 ) {
                    positiveEdges.toArray( sourceEdges );
                    IntMath.sortRange( sourceEdges, 0, positiveEdges.size(), sourceYOrder );
                    int offset = 0;
                    // Starting at -Double.MAX_VALUE makes the first edge count as a change unless
                    // its coordinate equals that value, so its rank is the step rather than 0.
                    double lastCoordinate = -Double.MAX_VALUE;
                    int k = 0;
                    do {
                      if( k >= positiveEdges.size() ) {
                        break;
                      }

                      Edge sorted = sourceEdges[k];
                      double coordinate = graph.getSourcePoint( sorted ).y;
                      negativeCount = coordinate > lastCoordinate ? 1 : coordinate == lastCoordinate ? 0 : -1;
                      if( assertionsDisabled ) {
                        break sourcePositive;
                      }

                      // Any change of coordinate, up or down, advances the rank; neighbouring ends
                      // with equal coordinates share it. Visited y values 20, 20, 5 with step 4
                      // give ranks 4, 4, 8.
                      if( negativeCount != 0 ) {
                        lastCoordinate = coordinate;
                        offset += offsetWidth;
                      }

                      // All three source buckets write into sourceFreeOffsets with ranks
                      // restarting at the step, so a right end and a left end can hold the same
                      // rank; only their group bytes tell them apart.
                      sourceFreeOffsets[sorted.index()] = offset;
                      k++;
                    } while( !assertionsDisabled );
                  }

                  negativeCount = negativeEdges.size();
                }

                int freeCount;
                sourceNegative:
                {
                  // Left-side source ends use the same y order but are ranked from the last sorted
                  // entry back to the first.
                  if( negativeCount > 0 ) {
                    negativeEdges.toArray( sourceEdges );
                    IntMath.sortRange( sourceEdges, 0, negativeEdges.size(), sourceYOrder );
                    int offset = 0;
                    double lastCoordinate = -Double.MAX_VALUE;
                    int k = negativeEdges.size() - 1;
                    do {
                      if( k < 0 ) {
                        break;
                      }

                      Edge sorted = sourceEdges[k];
                      double coordinate = graph.getSourcePoint( sorted ).y;
                      // freeCount has the same double role: sign inside the loop, size of the
                      // other bucket after it.
                      freeCount = coordinate > lastCoordinate ? 1 : coordinate == lastCoordinate ? 0 : -1;
                      if( assertionsDisabled ) {
                        break sourceNegative;
                      }

                      if( freeCount != 0 ) {
                        lastCoordinate = coordinate;
                        offset += offsetWidth;
                      }

                      sourceFreeOffsets[sorted.index()] = offset;
                      k--;
                    } while( !assertionsDisabled );
                  }

                  freeCount = freeEdges.size();
                }

                int targetNegativeCount;
                sourceFree:
                {
                  // Fixed ends on a side other than left or right are sorted with sourceXOrder and
                  // ranked by x, last entry first.
                  if( freeCount > 0 ) {
                    freeEdges.toArray( sourceEdges );
                    IntMath.sortRange( sourceEdges, 0, freeEdges.size(), sourceXOrder );
                    int offset = 0;
                    double lastCoordinate = -Double.MAX_VALUE;
                    int k = freeEdges.size() - 1;
                    do {
                      if( k < 0 ) {
                        break;
                      }

                      Edge sorted = sourceEdges[k];
                      double coordinate = graph.getSourcePoint( sorted ).x;
                      // targetNegativeCount is this sign here and later the size of the target
                      // left bucket.
                      targetNegativeCount = coordinate > lastCoordinate ? 1 : coordinate == lastCoordinate ? 0 : -1;
                      if( assertionsDisabled ) {
                        break sourceFree;
                      }

                      if( targetNegativeCount != 0 ) {
                        lastCoordinate = coordinate;
                        offset += offsetWidth;
                      }

                      sourceFreeOffsets[sorted.index()] = offset;
                      k--;
                    } while( !assertionsDisabled );
                  }

                  // The buckets are emptied so the target pass starts with only this node's
                  // in-edges.
                  positiveEdges.clear();
                  negativeEdges.clear();
                  freeEdges.clear();
                  Edge inEdge = node.firstInEdge();
                  while( inEdge != null ) {
                    int edgeIndex = inEdge.index();
                    // For in-edges the target path gives the constraint on the end at this node;
                    // the classification mirrors the source pass and fills targetSides.
                    PortLocation constraint = sides.getEdgeInfo( inEdge ).getTargetPath();
                    value = constraint;
                    if( assertionsDisabled ) {
                      continue nodeLoop;
                    }

                    targetSide:
                    {
                      if( value == null || constraint.isAnySide() ) {
                        targetSides[edgeIndex] = UNSET_BYTE;
                        if( !assertionsDisabled ) {
                          break targetSide;
                        }
                      }

                      if( constraint != null ) {
                        if( !constraint.isFixed() ) {
                          if( constraint.isRight() ) {
                            targetSides[edgeIndex] = FORWARD;
                            if( !assertionsDisabled ) {
                              break targetSide;
                            }
                          }

                          if( constraint.isLeft() ) {
                            targetSides[edgeIndex] = REVERSED;
                            if( !assertionsDisabled ) {
                              break targetSide;
                            }
                          }

                          targetSides[edgeIndex] = NEUTRAL;
                          if( !assertionsDisabled ) {
                            break targetSide;
                          }
                        }

                        if( constraint.isRight() ) {
                          targetSides[edgeIndex] = FORWARD;
                          positiveEdges.add( inEdge );
                          if( !assertionsDisabled ) {
                            break targetSide;
                          }
                        }

                        if( constraint.isLeft() ) {
                          targetSides[edgeIndex] = REVERSED;
                          negativeEdges.add( inEdge );
                          if( assertionsDisabled ) {
                            targetSides[edgeIndex] = NEUTRAL;
                            freeEdges.add( inEdge );
                          }
                        } else {
                          targetSides[edgeIndex] = NEUTRAL;
                          freeEdges.add( inEdge );
                        }
                      }
                    }

                    inEdge = inEdge.nextInEdge();
                    if( assertionsDisabled ) {
                      break;
                    }
                  }

                  targetPositive:
                  {
                    // Right-side target ends use the y order ranked from last entry to first, the
                    // opposite direction from right-side source ends.
                    if( positiveEdges.size() > 0 ) {
                      positiveEdges.toArray( sourceEdges );
                      IntMath.sortRange( sourceEdges, 0, positiveEdges.size(), targetYOrder );
                      int offset = 0;
                      double lastCoordinate = -Double.MAX_VALUE;
                      int k = positiveEdges.size() - 1;
                      do {
                        if( k < 0 ) {
                          break;
                        }

                        Edge sorted = sourceEdges[k];
                        double coordinate = graph.getTargetPoint( sorted ).y;
                        targetNegativeCount = coordinate > lastCoordinate ? 1 : coordinate == lastCoordinate ? 0 : -1;
                        if( assertionsDisabled ) {
                          break targetPositive;
                        }

                        if( targetNegativeCount != 0 ) {
                          lastCoordinate = coordinate;
                          offset += offsetWidth;
                        }

                        targetFreeOffsets[sorted.index()] = offset;
                        k--;
                      } while( !assertionsDisabled );
                    }

                    targetNegativeCount = negativeEdges.size();
                  }
                }

                int targetFreeCount;
                targetNegative:
                {
                  // Left-side target ends are ranked from first entry to last, again opposite to
                  // the source pass.
                  if( targetNegativeCount > 0 ) {
                    negativeEdges.toArray( sourceEdges );
                    IntMath.sortRange( sourceEdges, 0, negativeEdges.size(), targetYOrder );
                    int offset = 0;
                    double lastCoordinate = -Double.MAX_VALUE;
                    int k = 0;
                    do {
                      if( k >= negativeEdges.size() ) {
                        break;
                      }

                      Edge sorted = sourceEdges[k];
                      double coordinate = graph.getTargetPoint( sorted ).y;
                      targetFreeCount = coordinate > lastCoordinate ? 1 : coordinate == lastCoordinate ? 0 : -1;
                      if( assertionsDisabled ) {
                        break targetNegative;
                      }

                      if( targetFreeCount != 0 ) {
                        lastCoordinate = coordinate;
                        offset += offsetWidth;
                      }

                      targetFreeOffsets[sorted.index()] = offset;
                      k++;
                    } while( !assertionsDisabled );
                  }

                  targetFreeCount = freeEdges.size();
                }

                // Other fixed target ends are ranked by target x, starting from the last sorted
                // entry.
                if( targetFreeCount > 0 ) {
                  freeEdges.toArray( sourceEdges );
                  IntMath.sortRange( sourceEdges, 0, freeEdges.size(), targetXOrder );
                  int offset = 0;
                  double lastCoordinate = -Double.MAX_VALUE;
                  int k = freeEdges.size() - 1;
                  do {
                    if( k < 0 ) {
                      break;
                    }

                    Edge sorted = sourceEdges[k];
                    double coordinate = graph.getTargetPoint( sorted ).x;
                    // current is borrowed for the sign here; it is reloaded from layerIndex before
                    // the layer bound is tested again.
                    current = coordinate > lastCoordinate ? 1 : coordinate == lastCoordinate ? 0 : -1;
                    if( assertionsDisabled ) {
                      continue layerBody;
                    }

                    if( current != 0 ) {
                      lastCoordinate = coordinate;
                      offset += offsetWidth;
                    }

                    targetFreeOffsets[sorted.index()] = offset;
                    k--;
                  } while( !assertionsDisabled );
                }

                // Move on to the next cell and position; continue cellLoop handles the next node,
                // or ends the layer when the chain runs out.
                nodeCell = nodeCell.next();
                positionIndex++;
                if( assertionsDisabled ) {
                  break;
                }

                continue cellLoop;
              }
            }

            // Reached when the cell chain is exhausted; continue layerLoop below starts the next
            // layer.
            layerIndex++;
          }

          if( assertionsDisabled ) {
            break;
          }

          continue layerLoop;
        }

        break;
      }

      // Reached once layerIndex equals getLayerCount. When the caller supplied group or offset
      // arrays, those same arrays go to the comparators.
      return createOrdering( nodeLayers, nodePositions, sourceSides, sourceFreeOffsets, targetSides, targetFreeOffsets, groupMode, offsetMode );
    }
  }

  /**
   * Takes targetGroupComparator fifth and sourceGroupComparator sixth but passes them to the
   * constructor in the other order, so each lands in the field of the same name.
   */
  public static final EdgeOrdering createOrderingFromComparators( int[] indices, Comparator<Object> sourceComparator, Comparator<Object> sourceOffsetComparator, Comparator<Object> targetComparator, Comparator<Object> targetGroupComparator, Comparator<Object> sourceGroupComparator, Comparator<Object> targetOffsetComparator ) {
    return new EdgeOrdering( indices, sourceComparator, sourceOffsetComparator, targetComparator, sourceGroupComparator, targetGroupComparator, targetOffsetComparator );
  }

  /**
   * Stores references only; the comparators and indices are shared by every composite comparator
   * the getters build.
   */
  private EdgeOrdering( int[] indices, Comparator<Object> sourceComparator, Comparator<Object> sourceOffsetComparator, Comparator<Object> targetComparator, Comparator<Object> sourceGroupComparator, Comparator<Object> targetGroupComparator, Comparator<Object> targetOffsetComparator ) {
    this.sourceComparator = sourceComparator;
    this.indices = indices;
    this.sourceOffsetComparator = sourceOffsetComparator;
    this.targetComparator = targetComparator;
    this.targetGroupComparator = targetGroupComparator;
    this.sourceGroupComparator = sourceGroupComparator;
    this.targetOffsetComparator = targetOffsetComparator;
  }

  /**
   * For instances from createOrdering, forward orders edges by source node position via
   * SimplePairComparator and breaks ties for a shared source with the source group, then source
   * offset comparator. Backward does the same on targets via PairwiseComparator with the target
   * group and offset comparators.
   */
  public final Comparator<Object> getPairComparator( boolean forward ) {
    return ( Comparator<Object> )( forward ? new EdgeOrdering.SimplePairComparator( this.indices, this.sourceOffsetComparator, this.targetComparator, this.sourceGroupComparator ) : new EdgeOrdering.PairwiseComparator( this.indices, this.sourceOffsetComparator, this.targetGroupComparator, this.targetOffsetComparator ) );
  }

  /**
   * Forward builds TargetSideAltComparator: source group, source offset, then target node
   * position, target group, target offset and edge index. Backward builds SourceSideAltComparator
   * with source and target roles swapped; sides feeds the gate in compareEdges.
   */
  public final Comparator<Object> getSourceComparator( boolean forward, LayerContext sides ) {
    return ( Comparator<Object> )( forward ? new EdgeOrdering.TargetSideAltComparator( this.indices, this.sourceComparator, this.sourceOffsetComparator, this.targetComparator, this.sourceGroupComparator, this.targetGroupComparator, this.targetOffsetComparator, sides ) : new EdgeOrdering.SourceSideAltComparator( this.indices, this.sourceComparator, this.sourceOffsetComparator, this.targetGroupComparator, this.targetOffsetComparator, this.targetComparator, this.sourceGroupComparator, sides ) );
  }

  /**
   * Same chains as getSourceComparator without the two leading steps. The other end's group and
   * offset comparators come in only when both compared end nodes have negative entries.
   */
  public final Comparator<Object> getTargetComparator( boolean forward ) {
    return ( Comparator<Object> )( forward ? new EdgeOrdering.TargetSideComparator( this.indices, this.sourceComparator, this.sourceOffsetComparator, this.targetComparator, this.sourceGroupComparator, this.targetGroupComparator, this.targetOffsetComparator ) : new EdgeOrdering.SourceSideComparator( this.indices, this.sourceComparator, this.sourceOffsetComparator, this.targetGroupComparator, this.targetOffsetComparator, this.targetComparator, this.sourceGroupComparator ) );
  }

  // Edges touching a node with a negative index and without side constraints count as equal.
  static final int compareEdges( Edge edge1, Edge edge2, Comparator<Object> edgeComparator, int[] indices, LayerContext sides ) {
    // hasUnsetGroup returns true when an end has a concrete side. An edge passes the gate if it
    // touches no negative-index node or carries such a side, and the comparator runs only when
    // both edges pass.
    if( !hasNegativeIndex( edge1, indices ) || hasUnsetGroup( edge1, sides ) ) {
      if( !hasNegativeIndex( edge2, indices ) || hasUnsetGroup( edge2, sides ) ) {
        return edgeComparator.compare( edge1, edge2 );
      }
    }

    return 0;
  }

  /**
   * True if either end node has a negative entry in indices.
   */
  private static boolean hasNegativeIndex( Edge edge, int[] indices ) {
    return indices[edge.source().index()] < 0 || indices[edge.target().index()] < 0;
  }

  private static boolean hasUnsetGroup( Edge e, LayerContext sideMap ) {
    // A null map or missing edge info counts as no concrete side.
    if( sideMap != null && sideMap.getEdgeInfo( e ) != null ) {
      PortSideInfo sides = sideMap.getEdgeInfo( e );
      PortLocation sourceSide = sides.getSourcePath();
      PortLocation targetSide = sides.getTargetPath();
      // True when the source end or the target end has a constraint that is not any-side.
      return sourceSide != null && !sourceSide.isAnySide() || targetSide != null && !targetSide.isAnySide();
    } else {
      return false;
    }
  }

  /**
   * Orders edges by a float key from their target end, with a separate rule for edges leaving
   * group begin or group end nodes.
   */
  final static class GroupEndpointComparator implements Comparator<Object> {
    private final LayerContext sides;
    private final GraphData graph;
    private final LayoutContext layers;

    public GroupEndpointComparator( GraphData graph, LayoutContext layers, LayerContext sides ) {
      this.graph = graph;
      this.sides = sides;
      this.layers = layers;
    }

    /**
     * Key is getHeight of the target's node info plus a side term from the target point: x/10000
     * for no constraint, any side or a side other than east or west; 0.3 + y/10000 for EAST; -0.3
     * - y/10000 for WEST. Example: height 2, EAST, y 200 gives 2.32; WEST with the same y gives
     * 1.68.
     */
    final float endpointOffset( Edge e ) {
      boolean assertionsDisabled = Flags.enabled;
      PortLocation sideConstraint = this.sides.getEdgeInfo( e ).getTargetPath();
      Point offset = this.graph.getTargetPoint( e );
      float result;
      if( sideConstraint == null || sideConstraint.isAnySide() ) {
        result = ( float )( offset.x / 10000.0D );
        if( !assertionsDisabled ) {
          return this.sides.getNodeInfo( e.target() ).getHeight() + result;
        }
      }

      switch( sideConstraint.getSide() ) {
      case EAST:
        result = 0.3F + ( float )( offset.y / 10000.0D );
        if( assertionsDisabled ) {
          break;
        }
        return this.sides.getNodeInfo( e.target() ).getHeight() + result;
      case WEST:
        break;
      default: {
        float centered = ( float )( offset.x / 10000.0D );
        return this.sides.getNodeInfo( e.target() ).getHeight() + centered;
      }
      }

      // Reached from the WEST case: larger y gives a smaller key, the reverse of EAST.
      result = -0.3F - ( float )( offset.y / 10000.0D );
      if( !assertionsDisabled ) {
        return this.sides.getNodeInfo( e.target() ).getHeight() + result;
      }

      result = ( float )( offset.x / 10000.0D );
      return this.sides.getNodeInfo( e.target() ).getHeight() + result;
    }

    /**
     * Only the kind of e1's source node is tested. If it is a group begin or end node and exactly
     * one of the two targets shares that kind, the group rule decides; otherwise the endpoint keys
     * do.
     */
    public final int compare( Object o1, Object o2 ) {
      Edge e1 = ( Edge )o1;
      Edge e2 = ( Edge )o2;
      byte groupKind1 = ( byte )this.sides.getNodeInfo( e1.source() ).getKind().getValue();
      if( groupKind1 == ( byte )NodeType.GROUP_BEGIN.getValue() || groupKind1 == ( byte )NodeType.GROUP_END.getValue() ) {
        boolean isBegin = groupKind1 == ( byte )NodeType.GROUP_BEGIN.getValue();
        NodeLayerInfo target1 = this.sides.getNodeInfo( e1.target() );
        NodeLayerInfo target2 = this.sides.getNodeInfo( e2.target() );
        // The edge whose target shares the kind sorts last for GROUP_BEGIN and first for
        // GROUP_END. Example: e1 goes from a GROUP_BEGIN node to another GROUP_BEGIN node and e2
        // does not, so the result is 1.
        if( groupKind1 == ( byte )target1.getKind().getValue() && groupKind1 != ( byte )target2.getKind().getValue() ) {
          return isBegin ? 1 : -1;
        }

        if( groupKind1 != ( byte )target1.getKind().getValue() && groupKind1 == ( byte )target2.getKind().getValue() ) {
          return isBegin ? -1 : 1;
        }
      }

      float offset1 = this.endpointOffset( e1 );
      float offset2 = this.endpointOffset( e2 );
      int result = IntMath.compareDoubles( offset1, offset2 );
      return result;
    }
  }

  /**
   * Orders edges by their target ends. An end node with a negative indices entry is compared
   * through a neighbouring in-edge; getTargetComparator decides which comparators fill the slots.
   */
  final static class TargetSideComparator implements Comparator<Object>, IntMath.NaturalOrderTag {
    private final Comparator<Object> spare;
    private final Comparator<Object> nodeComparator;
    private final Comparator<Object> pairComparator;
    private final Comparator<Object> tieComparator;
    private final Comparator<Object> edgeComparator;
    private Comparator<Object> secondary;
    private final int[] indices;

    TargetSideComparator( int[] indices, Comparator<Object> spare, Comparator<Object> nodeComparator, Comparator<Object> pairComparator, Comparator<Object> tieComparator, Comparator<Object> edgeComparator, Comparator<Object> secondary ) {
      this.indices = indices;
      this.spare = spare;
      this.nodeComparator = nodeComparator;
      this.pairComparator = pairComparator;
      this.tieComparator = tieComparator;
      this.secondary = secondary;
      this.edgeComparator = edgeComparator;
    }

    /**
     * secondary is the only replaceable slot; setting it changes the step after the edge
     * comparator for later calls.
     */
    final Comparator<Object> getSecondary() {
      return this.secondary;
    }

    final void setSecondary( Comparator<Object> secondary ) {
      this.secondary = secondary;
    }

    public final int compare( Object o1, Object o2 ) {
      Edge e1 = ( Edge )o1;
      Edge e2 = ( Edge )o2;
      Node s1 = e1.source();
      Node s2 = e2.source();
      Node t1 = e1.target();
      Node t2 = e2.target();
      // t1 has a negative entry: uEdge is the in-edge after e1 in t1's in-list, wrapping to the
      // first, and u is its source. If e1 is t1's only in-edge, uEdge is e1 itself.
      if( this.indices[t1.index()] < 0 ) {
        Edge uEdge = e1.nextInEdge() == null ? e1.target().firstInEdge() : e1.nextInEdge();
        Node u = uEdge.source();
        if( this.indices[t2.index()] < 0 ) {
          Edge vEdge = e2.nextInEdge() == null ? e2.target().firstInEdge() : e2.nextInEdge();
          Node v = vEdge.source();
          // sourceCompare places e1's source against u and targetCompare places e2's source
          // against v, both with the node comparator.
          int sourceCompare = this.nodeComparator.compare( s1, u );
          int targetCompare = this.nodeComparator.compare( s2, v );
          // A negative sourceCompare with a positive targetCompare gives 1; a non-negative
          // sourceCompare with a negative targetCompare gives -1. Example: signs -1 and 1 return
          // 1, signs 0 and -1 return -1, signs 1 and 1 fall through.
          if( sourceCompare < 0 ) {
            if( targetCompare > 0 ) {
              return 1;
            }
          } else if( targetCompare < 0 ) {
            return -1;
          }

          // Otherwise the neighbours decide in reversed argument order (v against u), then their
          // pair and tie comparators, then the target indices scaled by sourceCompare, which
          // yields 0 when s1 and u compare equal.
          int result = this.nodeComparator.compare( v, u );
          if( result == 0 ) {
            result = this.pairComparator.compare( vEdge, uEdge );
            if( result == 0 ) {
              result = this.tieComparator.compare( vEdge, uEdge );
              if( result == 0 ) {
                result = sourceCompare * IntMath.compareInts( t1.index(), t2.index() );
              }
            }
          }

          return result;
        } else {
          // Only t1 is negative: the result ignores e2 and compares u with e1's own source.
          return this.nodeComparator.compare( u, s1 );
        }
      } else if( this.indices[t2.index()] < 0 ) {
        // Only t2 is negative: the result ignores e1 and compares e2's source with the source of
        // its neighbouring in-edge.
        Node v = e2.nextInEdge() == null ? e2.target().firstInEdge().source() : e2.nextInEdge().source();
        return this.nodeComparator.compare( s2, v );
      } else {
        // Both targets regular: target node, then edge comparator, then secondary, then edge index
        // as the last step.
        int result = this.nodeComparator.compare( t1, t2 );
        if( result == 0 ) {
          result = this.edgeComparator.compare( e1, e2 );
          if( result == 0 ) {
            result = this.secondary.compare( e1, e2 );
            if( result == 0 ) {
              result = IntMath.compareInts( e1.index(), e2.index() );
            }
          }
        }

        return result;
      }
    }
  }

  /**
   * Ranked ends (offset above 0) come first by offset; unranked ends (0 or less) follow and are
   * equal to each other. Example: 3 vs 0 gives -1, 0 vs -1 gives 0.
   */
  final static class PositiveFirstComparator implements Comparator<Object> {
    final int[] offsets;

    PositiveFirstComparator( int[] offsets ) {
      this.offsets = offsets;
    }

    public final int compare( Object o1, Object o2 ) {
      int ofst1 = this.offsets[( ( Edge )o1 ).index()];
      int ofst2 = this.offsets[( ( Edge )o2 ).index()];
      if( ofst1 <= 0 ) {
        return ofst2 <= 0 ? 0 : 1;
      } else {
        return ofst2 <= 0 ? -1 : IntMath.compareInts( ofst1, ofst2 );
      }
    }
  }

  /**
   * Adds two leading steps to the TargetSideComparator order: the pair comparator behind the
   * compareEdges gate, then the tie comparator. Only when both give 0 does the target-based order
   * follow.
   */
  final static class TargetSideAltComparator implements Comparator<Object>, IntMath.NaturalOrderTag {
    private final Comparator<Object> spare;
    private final Comparator<Object> nodeComparator;
    private final Comparator<Object> pairComparator;
    private final Comparator<Object> tieComparator;
    private final Comparator<Object> edgeComparator;
    private Comparator<Object> secondary;
    private final int[] indices;
    private final LayerContext sides;

    TargetSideAltComparator( int[] indices, Comparator<Object> spare, Comparator<Object> nodeComparator, Comparator<Object> pairComparator, Comparator<Object> tieComparator, Comparator<Object> edgeComparator, Comparator<Object> secondary, LayerContext sides ) {
      this.indices = indices;
      this.sides = sides;
      this.spare = spare;
      this.nodeComparator = nodeComparator;
      this.pairComparator = pairComparator;
      this.tieComparator = tieComparator;
      this.secondary = secondary;
      this.edgeComparator = edgeComparator;
    }

    public final Comparator<Object> getSecondary() {
      return this.secondary;
    }

    public final void setSecondary( Comparator<Object> secondary ) {
      this.secondary = secondary;
    }

    public final int compare( Object o1, Object o2 ) {
      Edge e1 = ( Edge )o1;
      Edge e2 = ( Edge )o2;
      Node s1 = e1.source();
      Node s2 = e2.source();
      // Only the pair comparator goes through the gate; the tie comparator at the next step
      // applies to every pair.
      int result = EdgeOrdering.compareEdges( e1, e2, this.pairComparator, this.indices, this.sides );
      if( result == 0 ) {
        result = this.tieComparator.compare( e1, e2 );
        if( result == 0 ) {
          Node t1 = e1.target();
          Node t2 = e2.target();
          // From here the steps match TargetSideComparator.compare, so the pair and tie
          // comparators are consulted again for the neighbouring edges.
          if( this.indices[t1.index()] < 0 ) {
            Edge uEdge = e1.nextInEdge() == null ? e1.target().firstInEdge() : e1.nextInEdge();
            Node u = uEdge.source();
            if( this.indices[t2.index()] < 0 ) {
              Edge vEdge = e2.nextInEdge() == null ? e2.target().firstInEdge() : e2.nextInEdge();
              Node v = vEdge.source();
              int sourceCompare = this.nodeComparator.compare( s1, u );
              int targetCompare = this.nodeComparator.compare( s2, v );
              if( sourceCompare < 0 ) {
                if( targetCompare > 0 ) {
                  return 1;
                }
              } else if( targetCompare < 0 ) {
                return -1;
              }

              result = this.nodeComparator.compare( v, u );
              if( result == 0 ) {
                result = this.pairComparator.compare( vEdge, uEdge );
                if( result == 0 ) {
                  result = this.tieComparator.compare( vEdge, uEdge );
                  if( result == 0 ) {
                    result = sourceCompare * IntMath.compareInts( t1.index(), t2.index() );
                  }
                }
              }

              return result;
            } else {
              return this.nodeComparator.compare( u, s1 );
            }
          } else if( this.indices[t2.index()] < 0 ) {
            Node v = e2.nextInEdge() == null ? e2.target().firstInEdge().source() : e2.nextInEdge().source();
            return this.nodeComparator.compare( s2, v );
          } else {
            result = this.nodeComparator.compare( t1, t2 );
            if( result == 0 ) {
              result = this.edgeComparator.compare( e1, e2 );
              if( result == 0 ) {
                result = this.secondary.compare( e1, e2 );
                if( result == 0 ) {
                  result = IntMath.compareInts( e1.index(), e2.index() );
                }
              }
            }

            return result;
          }
        } else {
          return result;
        }
      } else {
        return result;
      }
    }
  }

  /**
   * Orders group bytes with UNSET_BYTE (-2) first and the rest by compareInts. Example: -2 vs 1
   * gives -1, 1 vs -2 gives 1, -2 vs -2 gives 0.
   */
  final static class ByteUnsetFirstComparator implements Comparator<Object> {
    final byte[] bytes;

    ByteUnsetFirstComparator( byte[] groups ) {
      this.bytes = groups;
    }

    public final int compare( Object o1, Object o2 ) {
      byte b1 = this.bytes[( ( Edge )o1 ).index()];
      byte b2 = this.bytes[( ( Edge )o2 ).index()];
      if( b1 == -2 ) {
        return b2 == -2 ? 0 : -1;
      } else {
        return b2 == -2 ? 1 : IntMath.compareInts( b1, b2 );
      }
    }
  }

  /**
   * Orders edges by source node; getPairComparator builds it for forward. A source with a negative
   * entry is compared through the target of the out-edge after the edge in its out-list.
   */
  final static class SimplePairComparator implements Comparator<Object>, IntMath.NaturalOrderTag {
    final int[] indices;
    final Comparator<Object> nodeComparator;
    final Comparator<Object> pairComparator;
    final Comparator<Object> tieComparator;

    SimplePairComparator( int[] indices, Comparator<Object> nodeComparator, Comparator<Object> pairComparator, Comparator<Object> tieComparator ) {
      this.indices = indices;
      this.nodeComparator = nodeComparator;
      this.pairComparator = pairComparator;
      this.tieComparator = tieComparator;
    }

    public final int compare( Object o1, Object o2 ) {
      Edge e1 = ( Edge )o1;
      Edge e2 = ( Edge )o2;
      Node s1 = e1.source();
      Node s2 = e2.source();
      // Shared source: pair comparator, then tie comparator. The node comparator is not consulted,
      // so edges from one source are ordered by these two alone.
      if( s1 == s2 ) {
        int result = this.pairComparator.compare( e1, e2 );
        if( result == 0 ) {
          result = this.tieComparator.compare( e1, e2 );
        }

        return result;
      } else if( this.indices[s1.index()] < 0 ) {
        // The neighbour is the next out-edge, wrapping to the first; u is its target.
        Edge uEdge = e1.nextOutEdge() == null ? e1.source().firstOutEdge() : e1.nextOutEdge();
        Node u = uEdge.target();
        if( this.indices[s2.index()] < 0 ) {
          Edge vEdge = e2.nextOutEdge() == null ? e2.source().firstOutEdge() : e2.nextOutEdge();
          Node v = vEdge.target();
          Node t1 = e1.target();
          Node t2 = e2.target();
          // Same sign test as TargetSideComparator, here on the targets against the neighbours'
          // targets, with source indices scaled by sourceCompare as the last tie-break.
          int sourceCompare = this.nodeComparator.compare( t1, u );
          int targetCompare = this.nodeComparator.compare( t2, v );
          if( sourceCompare < 0 ) {
            if( targetCompare > 0 ) {
              return 1;
            }
          } else if( targetCompare < 0 ) {
            return -1;
          }

          int result = this.nodeComparator.compare( v, u );
          if( result == 0 ) {
            result = this.pairComparator.compare( vEdge, uEdge );
            if( result == 0 ) {
              result = this.tieComparator.compare( vEdge, uEdge );
              if( result == 0 ) {
                result = sourceCompare * IntMath.compareInts( s1.index(), s2.index() );
              }
            }
          }

          return result;
        } else {
          // Only s1 is negative: compares u with e1's own target, independent of e2.
          return this.nodeComparator.compare( u, e1.target() );
        }
      } else if( this.indices[s2.index()] < 0 ) {
        Node v = e2.nextOutEdge() == null ? e2.source().firstOutEdge().target() : e2.nextOutEdge().target();
        return this.nodeComparator.compare( e2.target(), v );
      } else {
        // Both sources regular and distinct: the source nodes alone decide, so two such edges with
        // equally ranked sources compare equal.
        return this.nodeComparator.compare( s1, s2 );
      }
    }
  }

  /**
   * Target-end counterpart of SimplePairComparator, built by getPairComparator for backward. A
   * shared target uses pair then tie comparator, a negative target is read through the source of
   * the next in-edge, and distinct regular targets compare by target node alone.
   */
  final static class PairwiseComparator implements Comparator<Object>, IntMath.NaturalOrderTag {
    final Comparator<Object> nodeComparator;
    final Comparator<Object> pairComparator;
    final Comparator<Object> tieComparator;
    final int[] indices;

    PairwiseComparator( int[] indices, Comparator<Object> nodeComparator, Comparator<Object> pairComparator, Comparator<Object> tieComparator ) {
      this.indices = indices;
      this.nodeComparator = nodeComparator;
      this.pairComparator = pairComparator;
      this.tieComparator = tieComparator;
    }

    public final int compare( Object o1, Object o2 ) {
      Edge e1 = ( Edge )o1;
      Edge e2 = ( Edge )o2;
      Node t1 = e1.target();
      Node t2 = e2.target();
      if( t1 == t2 ) {
        int result = this.pairComparator.compare( e1, e2 );
        if( result == 0 ) {
          return this.tieComparator.compare( e1, e2 );
        }

        return result;
      } else if( this.indices[t1.index()] < 0 ) {
        Edge uEdge = e1.nextInEdge() == null ? e1.target().firstInEdge() : e1.nextInEdge();
        Node u = uEdge.source();
        if( this.indices[t2.index()] < 0 ) {
          Edge vEdge = e2.nextInEdge() == null ? e2.target().firstInEdge() : e2.nextInEdge();
          Node v = vEdge.source();
          int sourceCompare = this.nodeComparator.compare( e1.source(), u );
          int targetCompare = this.nodeComparator.compare( e2.source(), v );
          if( sourceCompare < 0 ) {
            if( targetCompare > 0 ) {
              return 1;
            }
          } else if( targetCompare < 0 ) {
            return -1;
          }

          int result = this.nodeComparator.compare( v, u );
          if( result == 0 ) {
            result = this.pairComparator.compare( vEdge, uEdge );
            if( result == 0 ) {
              result = this.tieComparator.compare( vEdge, uEdge );
              if( result == 0 ) {
                result = IntMath.compareInts( t1.index(), t2.index() ) * sourceCompare;
              }
            }
          }

          return result;
        } else {
          return this.nodeComparator.compare( u, e1.source() );
        }
      } else if( this.indices[t2.index()] < 0 ) {
        Node v = e2.nextInEdge() == null ? e2.target().firstInEdge().source() : e2.nextInEdge().source();
        return this.nodeComparator.compare( e2.source(), v );
      } else {
        return this.nodeComparator.compare( t1, t2 );
      }
    }
  }

  /**
   * Compares group bytes only when neither is UNSET_BYTE; any unset end makes the pair equal.
   * Example: 1 vs -1 uses compareInts(1, -1), 1 vs -2 gives 0.
   */
  final static class ByteUnsetIgnoredComparator implements Comparator<Object>, IntMath.NaturalOrderTag {
    final byte[] bytes;

    ByteUnsetIgnoredComparator( byte[] groups ) {
      this.bytes = groups;
    }

    public final int compare( Object o1, Object o2 ) {
      byte b1 = this.bytes[( ( Edge )o1 ).index()];
      byte b2 = this.bytes[( ( Edge )o2 ).index()];
      return b1 != -2 && b2 != -2 ? IntMath.compareInts( b1, b2 ) : 0;
    }
  }

  /**
   * Mirror of ByteUnsetFirstComparator: UNSET_BYTE sorts after every set value. Example: -2 vs 0
   * gives 1, 0 vs -2 gives -1.
   */
  final static class ByteUnsetLastComparator implements Comparator<Object> {
    final byte[] bytes;

    ByteUnsetLastComparator( byte[] groups ) {
      this.bytes = groups;
    }

    public final int compare( Object o1, Object o2 ) {
      byte b1 = this.bytes[( ( Edge )o1 ).index()];
      byte b2 = this.bytes[( ( Edge )o2 ).index()];
      if( b1 == -2 ) {
        return b2 == -2 ? 0 : 1;
      } else {
        return b2 == -2 ? -1 : IntMath.compareInts( b1, b2 );
      }
    }
  }

  /**
   * Compares nodes by layer from nodeLayers, mapping negative entries back to a layer first, so a
   * node with a negative entry ties with regular nodes of the same layer.
   */
  final static class NodeIndexComparator implements Comparator<Object> {
    final int[] nodeLayers;

    NodeIndexComparator( int[] nodeLayers ) {
      this.nodeLayers = nodeLayers;
    }

    public final int compare( Object o1, Object o2 ) {
      int layer1 = this.nodeLayers[( ( Node )o1 ).index()];
      int layer2 = this.nodeLayers[( ( Node )o2 ).index()];
      // a negative entry stores -(layer + 1)
      if( layer1 < 0 ) {
        // Example: -3 becomes 2 and -1 becomes 0.
        layer1 = -(layer1 + 1);
      }

      if( layer2 < 0 ) {
        layer2 = -(layer2 + 1);
      }

      return IntMath.compareInts( layer1, layer2 );
    }
  }

  /**
   * Treats UNSET_BYTE as NEUTRAL (0) and otherwise compares the bytes. Example: -2 vs 1 is
   * compareInts(0, 1), -1 vs -2 is compareInts(-1, 0), -2 vs 0 is compareInts(0, 0).
   */
  final static class ByteZeroFirstComparator implements Comparator<Object> {
    final byte[] bytes;

    ByteZeroFirstComparator( byte[] groups ) {
      this.bytes = groups;
    }

    public final int compare( Object o1, Object o2 ) {
      byte b1 = this.bytes[( ( Edge )o1 ).index()];
      byte b2 = this.bytes[( ( Edge )o2 ).index()];
      if( b1 == -2 ) {
        return b2 == -2 ? 0 : IntMath.compareInts( 0, b2 );
      } else {
        return b2 == -2 ? IntMath.compareInts( b1, 0 ) : IntMath.compareInts( b1, b2 );
      }
    }
  }

  /**
   * Unranked ends (offset 0 or less) come first and are equal to each other; ranked ends follow by
   * offset. Example: 0 vs 4 gives -1, 4 vs -1 gives 1.
   */
  final static class PositiveLastComparator implements Comparator<Object> {
    final int[] offsets;

    PositiveLastComparator( int[] offsets ) {
      this.offsets = offsets;
    }

    public final int compare( Object o1, Object o2 ) {
      int ofst1 = this.offsets[( ( Edge )o1 ).index()];
      int ofst2 = this.offsets[( ( Edge )o2 ).index()];
      if( ofst1 <= 0 ) {
        return ofst2 <= 0 ? 0 : -1;
      } else {
        return ofst2 <= 0 ? 1 : IntMath.compareInts( ofst1, ofst2 );
      }
    }
  }

  /**
   * Compares nodes, not edges, by their position within a layer from nodePositions; nodes of
   * different layers are compared by position alone.
   */
  final static class EdgeIndexComparator implements Comparator<Object> {
    final int[] nodePositions;

    EdgeIndexComparator( int[] nodePositions ) {
      this.nodePositions = nodePositions;
    }

    public final int compare( Object o1, Object o2 ) {
      return IntMath.compareInts( this.nodePositions[( ( Node )o1 ).index()], this.nodePositions[( ( Node )o2 ).index()] );
    }
  }

  /**
   * Compares offsets only when both are positive; any unranked end makes the pair equal. Example:
   * 4 vs 8 uses compareInts(4, 8), 4 vs 0 gives 0.
   */
  final static class PositiveOnlyComparator implements Comparator<Object> {
    final int[] offsets;

    PositiveOnlyComparator( int[] offsets ) {
      this.offsets = offsets;
    }

    public final int compare( Object o1, Object o2 ) {
      int ofst1 = this.offsets[( ( Edge )o1 ).index()];
      int ofst2 = this.offsets[( ( Edge )o2 ).index()];
      return ofst1 > 0 && ofst2 > 0 ? IntMath.compareInts( ofst1, ofst2 ) : 0;
    }
  }

  /**
   * Source-end counterpart of GroupEndpointComparator: keys come from the source point and the
   * source's node info, and the group rule tests e1's target kind against the two sources.
   */
  final static class TargetGroupComparator implements Comparator<Object> {
    private final LayerContext sides;
    private final GraphData graph;
    private final LayoutContext layers;

    public TargetGroupComparator( GraphData graph, LayoutContext layers, LayerContext sides ) {
      this.graph = graph;
      this.sides = sides;
      this.layers = layers;
    }

    /**
     * Key is getHeight of the source's node info plus x/10000 for no constraint, any side or
     * another side; 0.3 - y/10000 for EAST; -0.3 + y/10000 for WEST. The y terms have the opposite
     * sign to the target-end version. Example: height 1, EAST, y 100 gives 1.29.
     */
    final float endpointOffset( Edge e ) {
      boolean assertionsDisabled = Flags.enabled;
      PortLocation sideConstraint = this.sides.getEdgeInfo( e ).getSourcePath();
      Point offset = this.graph.getSourcePoint( e );
      float result;
      if( sideConstraint == null || sideConstraint.isAnySide() ) {
        result = ( float )( offset.x / 10000.0D );
        if( !assertionsDisabled ) {
          return this.sides.getNodeInfo( e.source() ).getHeight() + result;
        }
      }

      switch( sideConstraint.getSide() ) {
      case EAST:
        result = 0.3F - ( float )( offset.y / 10000.0D );
        if( assertionsDisabled ) {
          break;
        }
        return this.sides.getNodeInfo( e.source() ).getHeight() + result;
      case WEST:
        break;
      default: {
        float centered = ( float )( offset.x / 10000.0D );
        return this.sides.getNodeInfo( e.source() ).getHeight() + centered;
      }
      }

      result = -0.3F + ( float )( offset.y / 10000.0D );
      if( !assertionsDisabled ) {
        return this.sides.getNodeInfo( e.source() ).getHeight() + result;
      }

      result = ( float )( offset.x / 10000.0D );
      return this.sides.getNodeInfo( e.source() ).getHeight() + result;
    }

    public final int compare( Object o1, Object o2 ) {
      Edge e1 = ( Edge )o1;
      Edge e2 = ( Edge )o2;
      // If e1's target is a group begin or end node and exactly one source shares that kind, the
      // edge whose source shares it sorts first for GROUP_BEGIN and last for GROUP_END, the
      // reverse of GroupEndpointComparator.
      byte groupKind1 = ( byte )this.sides.getNodeInfo( e1.target() ).getKind().getValue();
      if( groupKind1 == ( byte )NodeType.GROUP_BEGIN.getValue() || groupKind1 == ( byte )NodeType.GROUP_END.getValue() ) {
        boolean isBegin = groupKind1 == ( byte )NodeType.GROUP_BEGIN.getValue();
        NodeLayerInfo source1 = this.sides.getNodeInfo( e1.source() );
        NodeLayerInfo source2 = this.sides.getNodeInfo( e2.source() );
        if( groupKind1 == ( byte )source1.getKind().getValue() && groupKind1 != ( byte )source2.getKind().getValue() ) {
          return isBegin ? -1 : 1;
        }

        if( groupKind1 != ( byte )source1.getKind().getValue() && groupKind1 == ( byte )source2.getKind().getValue() ) {
          return isBegin ? 1 : -1;
        }
      }

      float offset1 = this.endpointOffset( e1 );
      float offset2 = this.endpointOffset( e2 );
      int result = IntMath.compareDoubles( offset1, offset2 );
      return result;
    }
  }

  /**
   * Source-end counterpart of TargetSideComparator, built by getTargetComparator for backward.
   * Regular sources compare by source node, then edge comparator, secondary and edge index;
   * negative-entry sources are read through the target of the next out-edge.
   */
  final static class SourceSideComparator implements Comparator<Object>, IntMath.NaturalOrderTag {
    private final Comparator<Object> primary;
    private final Comparator<Object> nodeComparator;
    private final Comparator<Object> pairComparator;
    private final Comparator<Object> tieComparator;
    private final Comparator<Object> edgeComparator;
    private Comparator<Object> secondary;
    private final int[] indices;

    SourceSideComparator( int[] indices, Comparator<Object> primary, Comparator<Object> nodeComparator, Comparator<Object> pairComparator, Comparator<Object> tieComparator, Comparator<Object> edgeComparator, Comparator<Object> secondary ) {
      this.indices = indices;
      this.primary = primary;
      this.nodeComparator = nodeComparator;
      this.pairComparator = pairComparator;
      this.tieComparator = tieComparator;
      this.secondary = secondary;
      this.edgeComparator = edgeComparator;
    }

    final Comparator<Object> getSecondary() {
      return this.secondary;
    }

    final void setSecondary( Comparator<Object> secondary ) {
      this.secondary = secondary;
    }

    public final int compare( Object o1, Object o2 ) {
      Edge e1 = ( Edge )o1;
      Edge e2 = ( Edge )o2;
      Node s1 = e1.source();
      Node s2 = e2.source();
      Node t1 = e1.target();
      Node t2 = e2.target();
      if( this.indices[s1.index()] < 0 ) {
        Edge uEdge = e1.nextOutEdge() == null ? e1.source().firstOutEdge() : e1.nextOutEdge();
        Node u = uEdge.target();
        if( this.indices[s2.index()] < 0 ) {
          Edge vEdge = e2.nextOutEdge() == null ? e2.source().firstOutEdge() : e2.nextOutEdge();
          Node v = vEdge.target();
          int sourceCompare = this.nodeComparator.compare( t1, u );
          int targetCompare = this.nodeComparator.compare( t2, v );
          if( sourceCompare < 0 ) {
            if( targetCompare > 0 ) {
              return 1;
            }
          } else if( targetCompare < 0 ) {
            return -1;
          }

          int result = this.nodeComparator.compare( v, u );
          if( result == 0 ) {
            result = this.pairComparator.compare( vEdge, uEdge );
            if( result == 0 ) {
              result = this.tieComparator.compare( vEdge, uEdge );
              if( result == 0 ) {
                result = sourceCompare * IntMath.compareInts( s1.index(), s2.index() );
              }
            }
          }

          return result;
        } else {
          // Only s1 is negative: compares u with e1's own target, independent of e2.
          return this.nodeComparator.compare( u, t1 );
        }
      } else if( this.indices[s2.index()] < 0 ) {
        Node v = e2.nextOutEdge() == null ? e2.source().firstOutEdge().target() : e2.nextOutEdge().target();
        return this.nodeComparator.compare( t2, v );
      } else {
        int result = this.nodeComparator.compare( s1, s2 );
        if( result == 0 ) {
          result = this.edgeComparator.compare( e1, e2 );
          if( result == 0 ) {
            result = this.secondary.compare( e1, e2 );
            if( result == 0 ) {
              result = IntMath.compareInts( e1.index(), e2.index() );
            }
          }
        }

        return result;
      }
    }
  }

  /**
   * Precomputes one float key per edge from its target end: the target node's position in its
   * layer plus the side term that GroupEndpointComparator uses. The keys are fixed at construction
   * and do not follow later layout changes.
   */
  final static class SourceOffsetComparator implements Comparator<Object> {
    private final float[] offsets;

    public SourceOffsetComparator( GraphData graph, LayoutContext layers, LayerContext sides ) {
      boolean assertionsDisabled = Flags.enabled;
      this.offsets = new float[graph.edgeCount()];
      int layerIndex = 0;

      // With Flags.enabled false, each layer's cells are walked in order and every in-edge of each
      // node gets a key; positionIndex restarts at 0 for each layer.
      while( layerIndex < layers.getLayerCount() ) {
        PlacementCallbacks layer = layers.getLayer( layerIndex );
        int positionIndex = 0;
        Bounds nodeCell = layer.getKind().firstCell();

        cellLoop:
        while( true ) {
          if( nodeCell != null ) {
            Object value = nodeCell.value();
            nodeLoop:
            while( true ) {
              Node node = ( Node )value;
              if( assertionsDisabled ) {
                break cellLoop;
              }

              // In-edges, so each key describes the edge's target end at this node.
              Edge cellEdge = node.firstInEdge();
              while( cellEdge != null ) {
                PortLocation targetSide = sides.getEdgeInfo( cellEdge ).getTargetPath();
                Point targetOffset = graph.getTargetPoint( cellEdge );
                value = targetSide;
                if( assertionsDisabled ) {
                  continue nodeLoop;
                }

                float offset;
                computed:
                {
                  // No constraint or any side gives x/10000; EAST adds 0.3 plus scaled y, WEST
                  // subtracts 0.3 and scaled y, and any other side falls to the x term after the
                  // block.
                  if( value == null || targetSide.isAnySide() ) {
                    offset = ( float )( targetOffset.x / 10000.0D );
                    if( !assertionsDisabled ) {
                      break computed;
                    }
                  }

                  centered:
                  {
                    switch( targetSide.getSide() ) {
                    case EAST:
                      offset = 0.3F + ( float )( targetOffset.y / 10000.0D );
                      if( assertionsDisabled ) {
                        break;
                      }
                      break computed;
                    case WEST:
                      break;
                    default:
                      break centered;
                    }

                    offset = -0.3F - ( float )( targetOffset.y / 10000.0D );
                    if( !assertionsDisabled ) {
                      break computed;
                    }
                  }

                  offset = ( float )( targetOffset.x / 10000.0D );
                }

                // Example: third node of a layer (position 2), WEST, y 100 gives 2 - 0.3 - 0.01 =
                // 1.69. Keys of neighbouring positions cannot overlap while each side term stays
                // within ±0.5, which needs |y| under 2000 on east and west ends.
                this.offsets[cellEdge.index()] = positionIndex + offset;
                cellEdge = cellEdge.nextInEdge();
                if( assertionsDisabled ) {
                  break;
                }
              }

              nodeCell = nodeCell.next();
              ++positionIndex;
              if( assertionsDisabled ) {
                break;
              }

              continue cellLoop;
            }
          }

          // The chain is exhausted: advance to the next layer and leave cellLoop; the outer while
          // rechecks getLayerCount.
          ++layerIndex;
          break;
        }

        if( assertionsDisabled ) {
          return;
        }
      }
    }

    /**
     * Compares the precomputed keys by edge index; edges the walk never reached keep 0.
     */
    public final int compare( Object o1, Object o2 ) {
      return IntMath.compareDoubles( this.offsets[( ( Edge )o1 ).index()], this.offsets[( ( Edge )o2 ).index()] );
    }
  }

  /**
   * Source-end counterpart of TargetSideAltComparator, built by getSourceComparator for backward:
   * gated pair comparator, then tie comparator, then the SourceSideComparator steps.
   */
  final static class SourceSideAltComparator implements Comparator<Object>, IntMath.NaturalOrderTag {
    private final Comparator<Object> primary;
    private final Comparator<Object> nodeComparator;
    private final Comparator<Object> pairComparator;
    private final Comparator<Object> tieComparator;
    private final Comparator<Object> edgeComparator;
    private Comparator<Object> secondary;
    private final int[] indices;
    private final LayerContext sides;

    SourceSideAltComparator( int[] indices, Comparator<Object> primary, Comparator<Object> nodeComparator, Comparator<Object> pairComparator, Comparator<Object> tieComparator, Comparator<Object> edgeComparator, Comparator<Object> secondary, LayerContext sides ) {
      this.indices = indices;
      this.sides = sides;
      this.primary = primary;
      this.nodeComparator = nodeComparator;
      this.pairComparator = pairComparator;
      this.tieComparator = tieComparator;
      this.secondary = secondary;
      this.edgeComparator = edgeComparator;
    }

    public final Comparator<Object> getSecondary() {
      return this.secondary;
    }

    public final void setSecondary( Comparator<Object> secondary ) {
      this.secondary = secondary;
    }

    public final int compare( Object o1, Object o2 ) {
      Edge e1 = ( Edge )o1;
      Edge e2 = ( Edge )o2;
      Node t1 = e1.target();
      Node t2 = e2.target();
      int result = EdgeOrdering.compareEdges( e1, e2, this.pairComparator, this.indices, this.sides );
      if( result == 0 ) {
        result = this.tieComparator.compare( e1, e2 );
        if( result == 0 ) {
          Node s1 = e1.source();
          Node s2 = e2.source();
          // From here the steps match SourceSideComparator.compare.
          if( this.indices[s1.index()] < 0 ) {
            Edge uEdge = e1.nextOutEdge() == null ? e1.source().firstOutEdge() : e1.nextOutEdge();
            Node u = uEdge.target();
            if( this.indices[s2.index()] < 0 ) {
              Edge vEdge = e2.nextOutEdge() == null ? e2.source().firstOutEdge() : e2.nextOutEdge();
              Node v = vEdge.target();
              int sourceCompare = this.nodeComparator.compare( t1, u );
              int targetCompare = this.nodeComparator.compare( t2, v );
              if( sourceCompare < 0 ) {
                if( targetCompare > 0 ) {
                  return 1;
                }
              } else if( targetCompare < 0 ) {
                return -1;
              }

              result = this.nodeComparator.compare( v, u );
              if( result == 0 ) {
                result = this.pairComparator.compare( vEdge, uEdge );
                if( result == 0 ) {
                  result = this.tieComparator.compare( vEdge, uEdge );
                  if( result == 0 ) {
                    result = sourceCompare * IntMath.compareInts( s1.index(), s2.index() );
                  }
                }
              }

              return result;
            } else {
              return this.nodeComparator.compare( u, t1 );
            }
          } else if( this.indices[s2.index()] < 0 ) {
            Node v = e2.nextOutEdge() == null ? e2.source().firstOutEdge().target() : e2.nextOutEdge().target();
            return this.nodeComparator.compare( t2, v );
          } else {
            result = this.nodeComparator.compare( s1, s2 );
            if( result == 0 ) {
              result = this.edgeComparator.compare( e1, e2 );
              if( result == 0 ) {
                result = this.secondary.compare( e1, e2 );
                if( result == 0 ) {
                  result = IntMath.compareInts( e1.index(), e2.index() );
                }
              }
            }

            return result;
          }
        } else {
          return result;
        }
      } else {
        return result;
      }
    }
  }

  /**
   * Compares edges by one coordinate of an end point: forward picks the source (true) or target
   * point, and ascending picks x (true) or y.
   */
  final static class NodeDistanceComparator implements Comparator<Object> {
    boolean forward;
    boolean ascending;
    GraphData graph;

    NodeDistanceComparator( GraphData graph, boolean forward, boolean ascending ) {
      this.forward = forward;
      this.graph = graph;
      this.ascending = ascending;
    }

    public final int compare( Object o1, Object o2 ) {
      // The arguments are swapped, so the order is the reverse of compareDoubles on the chosen
      // coordinate.
      Edge edge1 = ( Edge )o2;
      Edge edge2 = ( Edge )o1;
      if( this.forward ) {
        return this.ascending ? IntMath.compareDoubles( this.graph.getSourcePoint( edge1 ).x, this.graph.getSourcePoint( edge2 ).x ) : IntMath.compareDoubles( this.graph.getSourcePoint( edge1 ).y, this.graph.getSourcePoint( edge2 ).y );
      } else {
        return this.ascending ? IntMath.compareDoubles( this.graph.getTargetPoint( edge1 ).x, this.graph.getTargetPoint( edge2 ).x ) : IntMath.compareDoubles( this.graph.getTargetPoint( edge1 ).y, this.graph.getTargetPoint( edge2 ).y );
      }
    }
  }

  /**
   * Mirror of SourceOffsetComparator keyed on source ends: each out-edge gets its node's position
   * plus x/10000, 0.3 - y/10000 for EAST, or -0.3 + y/10000 for WEST. Example: position 0, EAST, y
   * 100 gives 0.29.
   */
  final static class TargetOffsetComparator implements Comparator<Object> {
    private final float[] offsets;

    public TargetOffsetComparator( GraphData graph, LayoutContext layers, LayerContext sides ) {
      boolean assertionsDisabled = Flags.enabled;
      this.offsets = new float[graph.edgeCount()];
      int layerIndex = 0;

      while( layerIndex < layers.getLayerCount() ) {
        PlacementCallbacks layer = layers.getLayer( layerIndex );
        int positionIndex = 0;
        Bounds nodeCell = layer.getKind().firstCell();

        cellLoop:
        while( true ) {
          if( nodeCell != null ) {
            Object value = nodeCell.value();
            nodeLoop:
            while( true ) {
              Node node = ( Node )value;
              if( assertionsDisabled ) {
                break cellLoop;
              }

              // Out-edges, so each key describes the edge's source end at this node.
              Edge cellEdge = node.firstOutEdge();
              while( cellEdge != null ) {
                PortLocation sourceSide = sides.getEdgeInfo( cellEdge ).getSourcePath();
                Point sourceOffset = graph.getSourcePoint( cellEdge );
                value = sourceSide;
                if( assertionsDisabled ) {
                  continue nodeLoop;
                }

                float offset;
                computed:
                {
                  if( value == null || sourceSide.isAnySide() ) {
                    offset = ( float )( sourceOffset.x / 10000.0D );
                    if( !assertionsDisabled ) {
                      break computed;
                    }
                  }

                  centered:
                  {
                    switch( sourceSide.getSide() ) {
                    case EAST:
                      offset = 0.3F - ( float )( sourceOffset.y / 10000.0D );
                      if( assertionsDisabled ) {
                        break;
                      }
                      break computed;
                    case WEST:
                      break;
                    default:
                      break centered;
                    }

                    offset = -0.3F + ( float )( sourceOffset.y / 10000.0D );
                    if( !assertionsDisabled ) {
                      break computed;
                    }
                  }

                  offset = ( float )( sourceOffset.x / 10000.0D );
                }

                // As with the target-end keys, ends at neighbouring positions stay ordered by
                // position while each side term is within ±0.5.
                this.offsets[cellEdge.index()] = positionIndex + offset;
                cellEdge = cellEdge.nextOutEdge();
                if( assertionsDisabled ) {
                  break;
                }
              }

              nodeCell = nodeCell.next();
              ++positionIndex;
              if( assertionsDisabled ) {
                break;
              }

              continue cellLoop;
            }
          }

          ++layerIndex;
          break;
        }

        if( assertionsDisabled ) {
          return;
        }
      }
    }

    /**
     * Reads the keys computed in the constructor; edges the walk never reached keep 0.
     */
    public final int compare( Object o1, Object o2 ) {
      return IntMath.compareDoubles( this.offsets[( ( Edge )o1 ).index()], this.offsets[( ( Edge )o2 ).index()] );
    }
  }
}

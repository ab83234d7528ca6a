/*
 * Orders the nodes of a directed graph so that edges point forward, or reports that no such order
 * exists. isAcyclic and topologicalSort use Kahn's in-degree queue over an int array indexed by
 * node index; TopologicalSorter numbers or collects nodes in iterative depth-first post-order, and
 * DfsOrdering supplies NodeStack orders. The remaining helpers convert between an order array,
 * holding a position per node index, and a NodeStack, or copy positions into a DataMap.
 */
package com.syvoto.geom;

public final class TopologicalSorting {
	private TopologicalSorting() {
	}

	public static final boolean isAcyclic(final NodeComparator graph, final int[] orderValues) {
		return checkAcyclic(graph, orderValues);
	}
	
	/**
	 * Throws IllegalArgumentException on a cycle; otherwise orderValues is a permutation of
	 * 0..n−1, which nodesByIndex inverts into a node sequence.
	 */
	public static final NodeStack topologicalSort(final NodeComparator graph) {
		final int[] orderValues = new int[graph.nodeCount()];
		try {
			if (!isAcyclic(graph, orderValues)) {
				throw new IllegalArgumentException("Graph is not acyclic");
			}
		} catch (IllegalArgumentException e) {
			throw e;
		}

		return nodesByIndex(graph, orderValues);
	}
	
	public static final void computeSortOrder(final NodeComparator source, final int[] orderValues) {
		new TopologicalSorter().assignOrder(source, orderValues);
	}
	
	public static final NodeStack sortNodes(final NodeComparator graph) {
		return new TopologicalSorter().sortByDfs(graph);
	}
	
	public static final void computeOrder(final NodeComparator source, final int[] orderValues) {
		computeOrderFiltered(source, orderValues, null);
	}
	
	/**
	 * A null hint takes DfsOrdering's plain ordering, any other hint is passed to ordering(hint);
	 * either way each node's position is stored at its index.
	 */
	public static final void computeOrderFiltered(final NodeComparator source, final int[] orderValues, final Edge hint) {
		try {
			if (hint == null) {
				storeIndices(new DfsOrdering(source).ordering(), orderValues);
				if (!CoordinateList.stopRequested) {
					return;
				}
			}
		} catch (IllegalArgumentException e) {
			throw e;
		}
		storeIndices(new DfsOrdering(source).ordering(hint), orderValues);
	}
	
	public static final NodeStack computeSort(final NodeComparator source) {
		return new DfsOrdering(source).ordering();
	}

	/**
	 * Inverse of storeIndices: the node with order value k lands in slot k, so orderValues must
	 * hold each of 0..n−1 exactly once, or slots stay null or are overwritten.
	 */
	public static final NodeStack nodesByIndex(final NodeComparator graph, final int[] orderValues) {
		final boolean stopRequested = CoordinateList.stopRequested;
		final Node[] nodes = new Node[graph.nodeCount()];
		int i = 0;
		NodeCursor nc = graph.nodes();
		while (nc.ok()) {
			nodes[orderValues[nc.node().index()]] = nc.node();
			nc.next();
			if (stopRequested) {
				break;
			}
		}
		return new NodeStack(nodes);
	}
	
	/**
	 * Pairs the i-th node of the cursor with orderValues[i], by cursor position rather than node
	 * index.
	 */
	public static final void assignIndexValues(final NodeComparator graph, final int[] orderValues, final DataMap indices) {
		final boolean stopRequested = CoordinateList.stopRequested;
		int i = 0;
		NodeCursor nc = graph.nodes();
		while (nc.ok()) {
			indices.setIndex(nc.current(), orderValues[i++]);
			nc.next();
			if (stopRequested) {
				break;
			}
		}
	}
	
	public static final void assignPositions(final NodeStack nodes, final DataMap indices) {
		final boolean stopRequested = CoordinateList.stopRequested;
		int i = 0;
		NodeCursor nc = nodes.cursor();
		while (nc.ok()) {
			indices.setIndex(nc.current(), i++);
			nc.next();
			if (stopRequested) {
				break;
			}
		}
	}
	
	private static void storeIndices(final NodeStack nodes, final int[] orderValues) {
		final boolean stopRequested = CoordinateList.stopRequested;
		int i = 0;
		NodeCursor nc = nodes.cursor();
		while (nc.ok()) {
			orderValues[nc.node().index()] = i++;
			nc.next();
			if (stopRequested) {
				break;
			}
		}
	}
	
	// Kahn's algorithm: repeatedly removes nodes without remaining predecessors
	private static boolean checkAcyclic(final NodeComparator graph, final int[] orderValues) {
		// Records each in-degree, queues nodes with none and marks every order value −1. Each
		// dequeued node takes the next position and decrements its successors, queueing any that
		// reach zero. Nodes on or behind a cycle are never queued, so fewer than nodeCount
		// positions are given out. Example: a→b→c gives 0, 1, 2; a→b, b→a queues nothing, leaves
		// both at −1 and returns false.
		final boolean stopRequested = CoordinateList.stopRequested;
		boolean acyclic = true;
		final int[] unmarkedPredecessors = new int[graph.nodeCount()];
		final RingBuffer queue = new RingBuffer(graph.nodeCount());
		int currentIndex = 0;
		Edge edge;
		int ui;
		NodeCursor nc = graph.nodes();
		while (nc.ok()) {
			final Node current = nc.node();
			try {
				ui = current.index();
				unmarkedPredecessors[ui] = current.inDegree();
				if (stopRequested) {
					break;
				}
				if (unmarkedPredecessors[ui] == 0) {
					queue.add(current);
				}
			} catch (IllegalArgumentException e) {
				throw e;
			}
			orderValues[ui] = -1;
			nc.next();
			if (stopRequested) {
				break;
			}
		}
		while(acyclic && !queue.isEmpty()) {
			Node mark = (Node) queue.take();
			orderValues[mark.index()] = currentIndex++;
			if (stopRequested) {
				return false;
			}
			for (edge = mark.firstOutEdge();edge != null;) {
				ui = edge.target().index();
				if (--unmarkedPredecessors[ui] == 0) {
					try {
						queue.add(edge.target());
					} catch (IllegalArgumentException e) {
						throw e;
					}
				}
				edge = edge.nextOutEdge();
				if (stopRequested) {
					break;
				}
			}
			if (stopRequested) {
				break;
			}
		}
		try {
			if (currentIndex != graph.nodeCount()) {
				acyclic = false;
			}
		} catch (IllegalArgumentException e) {
			throw e;
		}
		return acyclic;
	}

	/**
	 * Keeps nextIndex between visits, so each entry point uses a fresh instance. An edge stack of
	 * nodeCount slots is enough, since only nodes marked in progress get a frame.
	 */
	private static class TopologicalSorter {
		private static final byte UNVISITED = 0;
		private static final byte ON_STACK = -1;
		private static final byte FINISHED = -2;
	
		private static final int NO_INDEX = -1;
		private static final int IN_PROGRESS = -2;
		private static final int ASSIGNED = -3;
	
		private int nextIndex;
	
		/**
		 * With stopRequested clear, the first pass searches from only the first node without
		 * incoming edges; the second pass starts a search from each node still NO_INDEX, so every
		 * node ends up numbered.
		 */
		final void assignOrder(final NodeComparator source, final int[] orderValues) {
			final boolean stopRequested = CoordinateList.stopRequested;
			for (int i = source.nodeCount() - 1;i >= 0;) {
				orderValues[i] = -1;
				if (stopRequested) {
					break;
				}
				i--;
			}
			final Edge[] stack = new Edge[source.nodeCount()];
			nextIndex = 0;
			NodeCursor nc = source.nodes();
			while(nc.ok()) {
				if (nc.node().inDegree() == 0) {
					visitOrder(nc.node(), stack, orderValues);
					if (!stopRequested) {
						break;
					}
				}
				nc.next();
				if (stopRequested) {
					break;
				}
			}
			nc = source.nodes();
			while(nc.ok()) {
				if (orderValues[nc.node().index()] == NO_INDEX) {
					visitOrder(nc.node(), stack, orderValues);
				}
				nc.next();
				if (stopRequested) {
					break;
				}
			}
		}
	
		final NodeStack sortByDfs(final NodeComparator graph) {
			final boolean stopRequested = CoordinateList.stopRequested;
			final NodeStack nodeBuffer = new NodeStack();
			final byte[] marks = new byte[graph.nodeCount()];
			final Edge[] stack = new Edge[graph.nodeCount()];
			NodeCursor nc = graph.nodes();
			while(nc.ok()) {
				if (nc.node().inDegree() == 0) {
					visitSorted(nc.node(), stack, marks, nodeBuffer);
					if (!stopRequested) {
						break;
					}
				}
				nc.next();
				if (stopRequested) {
					break;
				}
			}
			nc = graph.nodes();
			while(nc.ok()) {
				if (marks[nc.node().index()] == UNVISITED) {
					visitSorted(nc.node(), stack, marks, nodeBuffer);
				}
				nc.next();
				if (stopRequested) {
					break;
				}
			}
			return nodeBuffer;
		}
	
		// iterative depth-first search that numbers nodes in post-order
		private void visitOrder(final Node node, final Edge[] stack, final int[] orderValues) {
			// Numbers a node only once its last outgoing edge is exhausted, so in an acyclic graph
			// each node outnumbers its successors; edges to nodes already in progress or numbered
			// are passed over without any cycle check. Example from a with a→b→c: b gets a frame,
			// leaf c gets 0, then b gets 1 and a gets 2.
			final boolean stopRequested = CoordinateList.stopRequested;
			if (node.outDegree() == 0) {
				orderValues[node.index()] = nextIndex++;
				if (!stopRequested) {
					return;
				}
			}
			int sp = 0;
			orderValues[node.index()] = IN_PROGRESS;
			stack[sp] = node.firstOutEdge();
	
			Edge current;
			while(sp >= 0) {
				current = stack[sp];
				final Node t = current.target();
				final int ti = t.index();
				if (orderValues[ti] == NO_INDEX) {
					// Leaves get no frame, as their firstOutEdge is null and current.target()
					// would fail on it; the loop then meets the same edge again and advances past
					// it.
					if (t.outDegree() == 0) {
						orderValues[ti] = nextIndex++;
						if (!stopRequested) {
							continue;
						}
					}
					orderValues[ti] = IN_PROGRESS;
					++sp;
					stack[sp] = t.firstOutEdge();
					if (!stopRequested) {
						continue;
					}
				}
				// advance to the next outgoing edge of the current frame
				final Edge next = current.nextOutEdge();
				if (next == null) {
					orderValues[current.source().index()] = nextIndex++;
					--sp;
					if (stopRequested) {
						stack[sp] = next;
					}
				} else {
					stack[sp] = next;
				}
				if (stopRequested) {
					break;
				}
			}
		}
	
		// iterative depth-first search that appends nodes in post-order
		private void visitSorted(final Node node, final Edge[] stack, final byte[] marks, final NodeStack result) {
			// Same traversal as visitOrder, using byte marks and appending each node to result as
			// it finishes, so sinks come first and no node is appended twice.
			final boolean stopRequested = CoordinateList.stopRequested;
			if (node.outDegree() == 0) {
				marks[node.index()] = FINISHED;
				result.add(node);
				if (!stopRequested) {
					return;
				}
			}
			int sp = 0;
			marks[node.index()] = ON_STACK;
			stack[sp] = node.firstOutEdge();
	
			Edge current;
			while(sp >= 0) {
				current = stack[sp];
				final Node t = current.target();
				final int ti = t.index();
				if (marks[ti] == UNVISITED) {
					if (t.outDegree() == 0) {
						marks[ti] = FINISHED;
						result.add(t);
						if (!stopRequested) {
							continue;
						}
					}
					marks[ti] = ON_STACK;
					++sp;
					stack[sp] = t.firstOutEdge();
					if (!stopRequested) {
						continue;
					}
				}
				// advance to the next outgoing edge of the current frame
				final Edge next = current.nextOutEdge();
				if (next == null) {
					marks[current.source().index()] = FINISHED;
					result.add(current.source());
					--sp;
					if (stopRequested) {
						stack[sp] = next;
					}
				} else {
					stack[sp] = next;
				}
				if (stopRequested) {
					break;
				}
			}
		}
	}
}

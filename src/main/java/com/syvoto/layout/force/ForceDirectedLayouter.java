/*
 * Sets up a force-directed layout on a RoutingContext. NodeRepulsion pulls each node toward its
 * edge neighbours. EdgeSpringForce pushes each node away from every other unselected node. Two
 * obstacle forces add a pull along each node's getNext chain and a pull from spanning-tree nodes
 * toward their children. ForceModels is the state these share: GroupSizeUpdater, run before the
 * main stages, builds the SpanningTree and sets spacing and radius per tree node. NodeSizeUpdater
 * and ClusterForce then read that tree, and ReleaseCache, run after the layout, releases it, so
 * the before/stage/after order registered in doLayout must be kept.
 */
package com.syvoto.layout.force;

import com.syvoto.layout.core.GraphData;
import com.syvoto.layout.core.SpanningTree;
import com.syvoto.geom.Bounds;
import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.Node;
import com.syvoto.geom.NodeCursor;
import com.syvoto.geom.NodeStack;

/**
 * Implements a simple spring embedder / force directed layout.
 * 
 */
class ForceDirectedLayouter extends Layouter {

	@Override
	public void doLayout(RoutingContext context) {
		super.doLayout(context);

		context.setActive(false);

		// Create modules that implement all force models in this layouter
		ForceModels models = new ForceModels();

		// GroupSizeUpdater goes in the before-stage because NodeSizeUpdater reads the layoutGraph
		// and currentSubset it sets; without a tree both of them, and ClusterForce, do nothing.
		context.addBeforeStage(models.getGroupSizeUpdater());
		context.addStage(models.getNodeSizeUpdater());
		// Adapter to release cached data every time a layout is done
		context.addAfterStage(models.createReleaseUpdater());

		// The edge length is passed as the last argument of both obstacles, so changing it before
		// doLayout affects the chain and cluster obstacles alike.
		double planeZ = getEdgeLength();
		context.addObstacle(new EdgeObstacle(models.getChainForce(),
				EdgeObstacle.DEFAULT_MODE, 0.0, 200.0, planeZ));
		context.addObstacle(new EdgeObstacle(models.getClusterForce(),
				EdgeObstacle.DEFAULT_MODE, 0.0, 200.0, planeZ));
	}

	@Override
	Force createNodeForce() {
		return new NodeRepulsion();
	}

	@Override
	Force createEdgeForce() {
		return new EdgeSpringForce();
	}

	@Override
	public int getEdgeExponent() {
		// Casts the current edge force to EdgeSpringForce, so a holder set to any other Force type
		// fails here with a ClassCastException; the same holds for the other exponent accessors.
		return ((EdgeSpringForce) edgeForce.getModel()).getExponent();
	}

	@Override
	public void setEdgeExponent(int edgeExponent) {
		((EdgeSpringForce) edgeForce.getModel())
				.setExponent(edgeExponent);
	}

	@Override
	public int getNodeExponent() {
		return ((NodeRepulsion) nodeForce.getModel()).getExponent();
	}

	@Override
	public void setNodeExponent(int nodeExponent) {
		((NodeRepulsion) nodeForce.getModel()).setExponent(nodeExponent);
	}

	/**
	 * Pulls a node towards the nodes it is connected to by its edges.
	 */
	static final class NodeRepulsion implements Force {
		/**
		 * exponent drives the power in the default case; strength replaces it, and stiffness
		 * scales the edge energy, whenever the two nodes have different getNext values.
		 */
		private int exponent = 1;
		private int strength = 1;
		private double stiffness = 1;

		public final int getExponent() {
			return exponent;
		}

		public final void setExponent(int newExponent) {
			this.exponent = newExponent;
		}

		public final int getStrength() {
			return strength;
		}

		public final void setStrength(int newStrength) {
			this.strength = newStrength;
		}

		public final double getStiffness() {
			return stiffness;
		}

		public final void setStiffness(double value) {
			this.stiffness = value;
		}

		@Override
		public final Vector2 computeDisplacement(ForceNode data, LayoutContext context, ForceResult result) {

			int flag = Constants.FLAG;
			Node node = data.getNode();
			Vector2 source = data.getPosition();

			ForceNode dataNext = data.getNext();

			// result is reset so only this node's edge pulls are returned; the same object is
			// handed back to the caller.
			result.reset();
			EdgeCursor ec = node.edges();
			while (ec.ok()) {
				Edge edge = ec.edge();
				Node src = edge.opposite(node);
				// getOther returns the node itself for a self-loop, which is skipped.
				if (src != node) {
					EdgeStatistics source_statistics = context.getStatistics();

					ForceNode nodeData = source_statistics.getLayoutNode(src);

					// The force starts from the edge's current energy as its divisor, so edges
					// with higher energy pull less.
					double stiff = source_statistics.getLayoutEdge(edge)
							.getLength();

					int exp = exponent;
					ForceNode otherNext = nodeData.getNext();
					ForceNode n1 = dataNext;
					ForceNode n2 = otherNext;
					// The loop body normally runs once. If both nodes share the same next node,
					// exponent and raw energy are used. Otherwise energy is scaled by stiffness,
					// strength becomes the exponent, and, when either node is fixed, the edge is
					// dropped if one node lies on the other's getNext chain.
					chain:
					while (true) {
						if (n1 != n2) {
							stiff *= stiffness;
							exp = strength;
							if (data.isFixed() || nodeData.isFixed()) {
								// no force if data is an ancestor of nodeData
								ForceNode ancestor = nodeData.getNext();
								// Walks up nodeData's getNext chain; reaching data ends this edge
								// without any force.
								while (ancestor != null) {
									n1 = ancestor;
									n2 = data;
									if (flag != 0) {
										continue chain;
									}
									if (n1 == n2) {
										break chain;
									}
									ancestor = ancestor.getNext();
									if (flag != 0) {
										break;
									}
								}
								// no force if nodeData is an ancestor of data
								ForceNode ownAncestor = dataNext;
								do {
									if (ownAncestor == null) {
										break;
									}
									n1 = ownAncestor;
									n2 = nodeData;
									if (flag != 0) {
										continue chain;
									}
									if (n1 == n2) {
										break chain;
									}
									ownAncestor = ownAncestor.getNext();
								} while (flag == 0);
							}
						}

						// The vector points from this node to its neighbour, so translating along
						// it is an attraction.
						Vector2 target = nodeData.getPosition();
						double x = target.getX() - source.getX();
						double y = target.getY() - source.getY();
						double z = target.getZ() - source.getZ();
						double norm = Math.sqrt(x * x + y * y + z * z);
						// Nodes closer than 0.001 contribute nothing, which keeps norm out of the
						// divisor.
						if (norm < 0.001) {
							// prevent division by zero
							break;
						}

						if (stiff == 0) {
							// prevent division by zero
							stiff = 0.001;
						}
						double fac;
						// cases fall through when the flag is set
						switch (exp) {
						case 1:
							fac = 1 / stiff;
							if (flag == 0) {
								break;
							}
						case 2:
							fac = norm / (stiff * stiff);
							if (flag == 0) {
								break;
							}
						default:
							fac = Power.pow(norm / stiff, exp) / norm;
						}

						result.translate(x * fac, y * fac, z * fac);
						break;
					}
				}
				// The cursor advances for skipped edges too, so self-loops and dropped edges
				// cannot stall the loop.
				ec.next();
				if (flag != 0) {
					break;
				}
			}
			return result;
		}

	}

	/**
	 * Pushes a node away from all other nodes of the graph.
	 */
	static final class EdgeSpringForce implements Force {
		/**
		 * Default exponent 2 makes the push fall off with the square of the gap.
		 */
		private int exponent = 2;

		public final int getExponent() {
			return exponent;
		}

		public final void setExponent(int newExponent) {
			this.exponent = newExponent;
		}

		@Override
		public final Vector2 computeDisplacement(ForceNode data, LayoutContext context, ForceResult result) {

			int flag = Constants.FLAG;
			Node node = data.getNode();
			Vector2 source = data.getPosition();
			EdgeStatistics stats = context.getStatistics();
			// The node's limit serves as its radius when measuring the gap to each other node.
			double dataLimit = data.getRadius();

			NodeCursor nc = stats.getGraph().nodes();
			while (nc.ok()) {
				Node tNode = nc.node();
				nextNode:
				{
					if (tNode != node) {
						ForceNode targetData = stats.getLayoutNode(tNode);
						// Selected nodes exert no push on this node.
						if (!targetData.isSelected()) {
							ForceNode ancestor = null;
							ForceNode current = null;
							ForceNode other = null;
							int mode;
							// Only fixed nodes need ancestor checks. If data is fixed and appears
							// on targetData's getNext chain, the target is skipped outright (mode
							// 0 or 1 follows). If targetData is fixed, modes 0 and 2 then walk
							// data's chain, and finding targetData there also suppresses the
							// force. With neither fixed, the force is applied directly.
							if (data.isFixed()) {
								ancestor = targetData.getNext();
								while (true) {
									if (ancestor != null) {
										current = ancestor;
										other = data;
										if (flag != 0) {
											mode = 3;
											break;
										}
										if (current == other) {
											// data is an ancestor of targetData
											break nextNode;
										}
										ancestor = ancestor.getNext();
										if (flag == 0) {
											continue;
										}
									}
									if (targetData.isFixed()) {
										ancestor = data.getNext();
										mode = 0;
										break;
									}
									mode = 1;
									break;
								}
							} else {
								mode = 2;
							}
							search:
							while (true) {
								checkAncestor:
								{
									applyForce:
									{
										// Mode 0 steps through data's chain comparing with
										// targetData, mode 1 applies the force, mode 2 starts the
										// chain walk only when targetData is fixed, and mode 3
										// compares and advances.
										switch (mode) {
										case 0:
											if (ancestor != null) {
												current = ancestor;
												other = targetData;
												if (flag == 0) {
													break checkAncestor;
												}
												mode = 3;
												continue;
											}
											mode = 1;
											continue;
										case 1:
											if (flag != 0) {
												mode = 2;
												continue;
											}
											break applyForce;
										case 2:
											if (targetData.isFixed()) {
												ancestor = data.getNext();
												break;
											}
											break applyForce;
										default:
											if (flag == 0) {
												if (current == other) {
													break search;
												}
												ancestor = ancestor.getNext();
												if (flag != 0) {
													break applyForce;
												}
												break;
											}
											break checkAncestor;
										}
										if (ancestor != null) {
											current = ancestor;
											other = targetData;
											mode = 3;
											continue;
										}
									}
									Vector2 tSource = targetData.getPosition();
									double x = source.getX() - tSource.getX();
									double y = source.getY() - tSource.getY();
									double z = source.getZ() - tSource.getZ();
									double norm = Math.sqrt(x * x + y * y + z * z);
									// Coincident nodes get no push, since the direction is
									// undefined.
									if (norm == 0) {
										// prevent division by zero
										break;
									}
									double targetLimit = targetData.getRadius();
									// stiff is the clearance between the two nodes treated as
									// spheres of their limits, floored at 0.001 so overlapping
									// nodes push hardest without a zero or negative divisor.
									double stiff = Math.max(norm - (dataLimit + targetLimit), 0.001);
									double spacing = context.getEdgeSpacing();
									double fac;
									// cases fall through when the flag is set
									switch (exponent) {
									case 1:
										fac = spacing / (stiff * norm);
										if (flag == 0) {
											break;
										}
									case 2:
										fac = spacing * spacing / (stiff * stiff * norm);
										if (flag == 0) {
											break;
										}
									default:
										fac = Power.pow(spacing / stiff, exponent) / norm;
									}
									// result is not reset in this method, so pushes add to
									// whatever it already holds.
									result.translate(x * fac, y * fac, z * fac);
									break;
								}
								if (current == other) {
									// targetData is an ancestor of data
									break;
								}
								ancestor = ancestor.getNext();
								if (flag != 0) {
									mode = 1;
									continue;
								}
								mode = 0;
							}
						}
					}
				}
				nc.next();
				if (flag != 0) {
					break;
				}

			}

			return result;
		}

	}

	/**
	 * Package-private fields let the stages and forces built from the same instance share one
	 * tree: GroupSizeUpdater writes them, NodeSizeUpdater and ClusterForce read them, ReleaseCache
	 * clears layoutGraph.
	 */
	static final class ForceModels {

		SpanningTree layoutGraph;

		NodeStack currentSubset;

		/**
		 * Each stage and force receives this instance, so they all see the same layoutGraph and
		 * currentSubset.
		 */
		LayoutStage nodeSizeUpdater = new NodeSizeUpdater(this);
		LayoutStage groupSizeUpdater = new GroupSizeUpdater(this);
		Force clusterForce = new ClusterForce(this);
		Force chainForce = new ChainForce();

		public ForceModels() {

		}

		public final LayoutStage getNodeSizeUpdater() {
			return nodeSizeUpdater;
		}

		public final LayoutStage getGroupSizeUpdater() {
			return groupSizeUpdater;
		}

		public final Force getChainForce() {
			return chainForce;
		}

		public final Force getClusterForce() {

			return clusterForce;
		}

		/**
		 * Unlike the getters, each call creates a new ReleaseCache, all bound to this same
		 * instance.
		 */
		public final LayoutStage createReleaseUpdater() {
			return new ReleaseCache(this);
		}

		/**
		 * Pulls a node towards the next node of its chain.
		 */
		static final class ChainForce implements Force {

			@Override
			public final Vector2 computeDisplacement(ForceNode data, LayoutContext context, ForceResult result) {

				int flag = Constants.FLAG;
				// Only a node whose next node exists and is unselected gets pulled.
				ForceNode n = data.getNext();
				if (n == null || n.isSelected()) {
					return result;
				}

				Vector2 source = data.getPosition();
				Vector2 target = n.getPosition();

				double x = target.getX() - source.getX();
				double y = target.getY() - source.getY();
				double z = target.getZ() - source.getZ();
				double norm = Math.sqrt(x * x + y * y + z * z);
				// stiff is how far the distance exceeds half of the next node's left value; within
				// that distance no pull applies.
				double stiff = norm - n.getLeft() * 0.5;
				if (stiff < 0.001) {
					// prevent division by zero
					return result;
				}
				double targetLimit = n.getLeft() * 0.5;
				if (targetLimit == 0) {
					// prevent division by zero
					targetLimit = 0.001;
				}
				double fac;
				// cases fall through when the flag is set
				switch (1) {
				case 1:
					fac = stiff / (targetLimit * norm);
					if (flag == 0) {
						break;
					}
				case 2:
					fac = stiff * stiff / (targetLimit * targetLimit * norm);
					if (flag == 0) {
						break;
					}
				default:
					fac = Power.pow(stiff / targetLimit, 1) / norm;
				}
				// A next node whose limit exceeds its left pulls harder by sqrt(limit/left); limit
				// 80 and left 20 double the pull.
				if (n.getRadius() > n.getLeft()) {
					fac *= Math.sqrt(n.getRadius() / n.getLeft());
				}

				result.translate(x * fac, y * fac, z * fac);
				return result;
			}

		}

		/**
		 * Builds the spanning tree and sets the initial spacing and radius of
		 * each inner tree node.
		 */
		static final class GroupSizeUpdater implements LayoutStage {
			private final ForceModels forceModels;

			@Override
			public final void process(LayoutContext context, LayoutData data) {
				int flag = Constants.FLAG;
				// Clearing both fields first means a graph that is not a tree leaves no tree from
				// an earlier run behind.
				forceModels.layoutGraph = null;
				forceModels.currentSubset = null;

				GraphData gd = data.getGraph();
				if (!SpanningTree.isGrouped(gd))
					return; // do not process

				SpanningTree tree = new SpanningTree(gd);
				forceModels.layoutGraph = tree;
				NodeCursor nc = gd.nodes();
				while (true) {
					if (nc.ok()) {
						Node node = nc.node();

						LayoutData.NodeState state = data.getState(node);
						if (flag != 0) {
							break;
						}
						// Every tree node is marked with setRoot(true). A node also gets its tree
						// parent's layout node as parent, unless that parent is the tree root.
						if (tree.isGroupNode(node)) {
							state.setFixed(true);
						}
						if (tree.getParent(node) != tree.root()) {
							state.setParent(data.getState(tree.getParent(node)));
						}
						nc.next();
						if (flag == 0) {
							continue;
						}
					}
					// The subset is taken only after every node's state is set, and it drives the
					// per-node sizing below.
					forceModels.currentSubset = tree.getDescendants(tree.root());
					break;
				}

				// f is the mean of node spacing and edge spacing.
				double f = context.getNodeDistance() * 0.5 + context.getEdgeSpacing() * 0.5;
				Bounds c = forceModels.currentSubset.firstCell();
				while (c != null) {
					Node root = (Node) c.value();
					rootCell:
					{
						if (tree.isGroupNode(root) && !data.getState(root).isSelected()) {
							double area = 0;
							NodeStack set = tree.getChildren(root);

							double minX = Double.MAX_VALUE;
							double minY = Double.MAX_VALUE;
							double minZ = Double.MAX_VALUE;
							double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
							Bounds child = set.firstCell();
							while (child != null) {
								ForceNode n = data.getState((Node) child.value());
								double l = n.getRadius();
								area += l * l * 3;
								// The x centre comes from getSourceX, y from getTargetX and z from
								// getTargetY, matching NodeSizeUpdater.
								double cX = n.getX();
								double cY = n.getY();
								double cZ = n.getZ();
								double radius = n.getRadius();
								minX = Math.min(minX, cX - radius);
								maxX = Math.max(maxX, cX + radius);

								minY = Math.min(minY, cY - radius);
								maxY = Math.max(maxY, cY + radius);

								minZ = Math.min(minZ, cZ - radius);
								maxZ = Math.max(maxZ, cZ + radius);

								child = child.next();
								if (flag != 0) {
									break rootCell;
								}
								if (flag != 0) {
									break;
								}
							}

							// Four children of limit 10 with f 20 give sqrt(1200/5) ≈ 15.49, plus
							// 18 ≈ 33.49. Squaring, times 4, root, halving and adding f gives ≈
							// 53.49, so the spacing becomes ≈ 48.14.
							area = Math.sqrt(area / (set.size() + 1));
							area += f * 0.9;
							area = area * area * set.size();
							area = Math.sqrt(area) * 0.5 + f;

							LayoutData.NodeState root_state = data.getState(root);

							root_state.setSpacing(area * 0.9);
							// Radius is half the children's largest bounding-box extent but at
							// least 50. A node with no children gets 50, since the unset bounds
							// give a negative extent.
							root_state.setRadius(Math.max(50, Math.max(Math.max((maxX - minX)
									/ 2.0, (maxY - minY) / 2.0),
									(maxZ - minZ) / 2.0)));
						}
						c = c.next();
					}
					if (flag != 0) {
						break;
					}
				}
			}

			GroupSizeUpdater(ForceModels forceModels) {
				this.forceModels = forceModels;
			}

		}

		/**
		 * Blends the radius of each inner tree node with the current extent of
		 * its children.
		 */
		static final class NodeSizeUpdater implements LayoutStage {
			private final ForceModels forceModels;

			@Override
			public final void process(LayoutContext context, LayoutData data) {
				int flag = Constants.FLAG;

				SpanningTree tree = forceModels.layoutGraph;
				// Without a tree from GroupSizeUpdater this stage does nothing.
				if (tree != null) {
					Bounds c = forceModels.currentSubset.firstCell();
					cells:
					do {
						// The walk ends at the end of the subset.
						if (c == null) {
							return;
						}
						Node root = (Node) c.value();
						if (tree.isGroupNode(root)
								&& !data.getState(root).isSelected()) {

							NodeStack set = tree.getChildren(root);
							double minX = Double.MAX_VALUE;
							double minY = Double.MAX_VALUE;
							double minZ = Double.MAX_VALUE;
							double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
							Bounds child = set.firstCell();
							while (child != null) {
								ForceNode en = data.getState((Node) child.value());
								double cX = en.getX();
								double cY = en.getY();
								double cZ = en.getZ();
								double radius = en.getRadius();
								minX = Math.min(minX, cX - radius);
								maxX = Math.max(maxX, cX + radius);

								minY = Math.min(minY, cY - radius);
								maxY = Math.max(maxY, cY + radius);

								minZ = Math.min(minZ, cZ - radius);
								maxZ = Math.max(maxZ, cZ + radius);

								child = child.next();
								if (flag != 0) {
									continue cells;
								}
								if (flag != 0) {
									break;
								}
							}

							LayoutData.NodeState root_state = data.getState(root);

							double s = Math.max(50,
									Math.max(Math.max((maxX - minX) / 2.0,
											(maxY - minY) / 2.0), (maxZ - minZ)
											/ 2.0));
							// Smooths the radius, taking 40% of the old value and 60% of the new
							// extent; old 100 and extent 50 give 70.
							root_state.setRadius(root_state.getRadius() * 0.4
									+ s * 0.6);
						}
						c = c.next();
					} while (flag == 0);
				}
			}

			NodeSizeUpdater(ForceModels forceModels) {
				this.forceModels = forceModels;
			}

		}

		/**
		 * Pulls an inner tree node towards its children.
		 */
		static final class ClusterForce implements Force {
			private final ForceModels forceModels;

			@Override
			public final Vector2 computeDisplacement(ForceNode data, LayoutContext context, ForceResult result) {
				int flag = Constants.FLAG;

				SpanningTree tree = forceModels.layoutGraph;
				Node node = data.getNode();
				// Only nodes in the tree are pulled, each toward all of its children.
				if (tree != null && tree.isGroupNode(node)) {
					Vector2 source = data.getPosition();
					EdgeStatistics stats = context.getStatistics();
					double dataLimit = data.getRadius();

					Bounds cur = tree.getChildren(node).firstCell();
					do {
						if (cur == null) {
							return result;
						}
						ForceNode targetData = stats.getLayoutNode((Node) cur.value());
						Vector2 tSource = targetData.getPosition();
						double x = tSource.getX() - source.getX();
						double y = tSource.getY() - source.getY();
						double z = tSource.getZ() - source.getZ();
						double norm = Math.sqrt(x * x + y * y + z * z);
						if (!(norm < 0.001)) {
							if (dataLimit == 0) {
								// prevent division by zero
								dataLimit = 0.001;
							}
							double fac;
							// cases fall through when the flag is set
							switch (1) {
							case 1:
								// On the normal path, fac 1/dataLimit moves the node by the child
								// offset divided by its limit. A child 40 away with limit 20 adds
								// a pull of 2, summed over all children onto result.
								fac = 1 / dataLimit;
								if (flag == 0) {
									break;
								}
							case 2:
								fac = norm / (dataLimit * dataLimit);
								if (flag == 0) {
									break;
								}
							default:
								fac = Power.pow(norm / dataLimit, 1) / norm;
							}
							result.translate(x * fac, y * fac, z * fac);
						}
						cur = cur.next();
					} while (flag == 0);
				}
				return result;
			}

			ClusterForce(ForceModels forceModels) {
				this.forceModels = forceModels;
			}

		}

		/**
		 * {@link LayoutStage} that releases the cached spanning tree.
		 */
		private static final class ReleaseCache implements LayoutStage {
			private final ForceModels forceModels;

			public ReleaseCache(ForceModels forceModels) {
				this.forceModels = forceModels;
			}

			@Override
			public final void process(LayoutContext context, LayoutData data) {
				// After release, layoutGraph is null so NodeSizeUpdater and ClusterForce skip
				// until the next GroupSizeUpdater run.
				if (forceModels.layoutGraph != null) {
					forceModels.layoutGraph.dispose();
					forceModels.layoutGraph = null;
				}
			}
		}
	}
}

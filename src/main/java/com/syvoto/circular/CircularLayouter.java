/*
 * Builds a graph of clusters over an input graph and drives a circular layout of it. Input nodes
 * are grouped into cluster nodes of this graph by one of three modes, and each cluster edge
 * carries the list of input edges it stands for, while clusterRepresentatives maps an input node
 * back to its cluster. setGroupingMode runs the whole pipeline in a fixed order: grouping, placer
 * setup, endpoint collection, helper edges in the input graph, collection of each cluster's
 * internal edges, then root choice and layout. finish must follow to remove the helper edges and
 * dispose the node maps created on the input graph.
 */
package com.syvoto.circular;

import com.syvoto.geom.Node;
import com.syvoto.geom.EdgeMap;
import com.syvoto.geom.NodeComparator;
import com.syvoto.geom.Edge;
import com.syvoto.geom.EdgeCursor;
import com.syvoto.geom.EdgeList;
import com.syvoto.geom.DataMap;
import com.syvoto.geom.NodeCursor;
import com.syvoto.geom.GraphAlgorithms;
import com.syvoto.geom.EdgeMap2;
import com.syvoto.geom.TypedKey;
import com.syvoto.geom.LayoutHelper;
import com.syvoto.geom.NodeStack;
import com.syvoto.geom.LabelMapFactory;
import com.syvoto.geom.ElementBuffer;
import com.syvoto.geom.RouteBuilder;
import com.syvoto.geom.PortCounter;
import com.syvoto.layout.core.DefaultGraph;

import java.util.HashMap;
import java.util.Map;

/**
 * Nodes and edges of this graph are clusters and cluster edges; the input graph is held in the
 * graph field.
 */
public class CircularLayouter extends DefaultGraph {
  public final static byte MODE_NONE = 0;
  public final static byte MODE_DERIVED = 1;
  public final static byte MODE_FROM_DATA = 2;

  /**
   * Key under which MODE_FROM_DATA reads a group id for each input node from the input graph.
   */
  public final static TypedKey<Object> groupsDpKey = new TypedKey<Object>(CircularLayouter.class, "CircularCustomGroupsDpKey");

  /**
   * Maps a cluster node of this graph to the NodeStack of input nodes it holds.
   */
  private DataMap nodeClusters;
  private DataMap groupEdges;

  /**
   * Maps an input node to its cluster node; created on the input graph by setGroupingMode and
   * disposed in finish.
   */
  private DataMap clusterRepresentatives;
  /**
   * Maps a cluster node to those members that are end points of some grouped edge, filled by
   * initClusters.
   */
  private DataMap clusterOfNode;
  private DataMap visitedNodes;
  /**
   * Maps a cluster edge to the input edges it stands for; initClusters, addCycleEdges and
   * computeSpanningTree read a list for every cluster edge.
   */
  private EdgeMap edgeGroups;

  private NodeComparator graph;
  private EdgeMap edgeWeights;

  /**
   * Helper edges created in the input graph by addCycleEdges, so that finish can remove them
   * again.
   */
  private Map<Object,Object> addedEdges;

  byte groupingMode;
  byte spareFlags;

  private Node root;

  private ElementBuffer spanner;
  private RouteBuilder placer;
  private EdgeList remainingEdges;

  public CircularLayouter(NodeComparator graph) {
    this.graph = graph;
    // Both maps live on this cluster graph, not on the input graph.
    this.nodeClusters = createNodeMap();

    edgeGroups = createEdgeMap();
  }

  NodeStack getCluster(Node v) {
    return (NodeStack) nodeClusters.get(v);
  }

  void setCluster(Node cluster, NodeStack v) {
    nodeClusters.set(cluster, v);
  }

  NodeStack getNodeCluster(Node v) {
    return (NodeStack) clusterOfNode.get(v);
  }

  public void collectGroupEdges() {
    //for each cluster we store the list of edges that connect two of its own nodes
    if (groupEdges == null) {
      groupEdges = createNodeMap();
    }

    // Indices start at 1, so an unmarked node reads 0 and never matches; members of earlier
    // clusters keep lower indices, so their stale marks never match either.
    int[] clustersOfNode = new int[graph.nodeCount() + 1];
    int clusterIndex = 1;

    for (NodeCursor clusterCursor = nodes(); clusterCursor.ok(); ) {
      Node cluster1       = clusterCursor.node();
      NodeStack members = getCluster(cluster1);

      // Mark the nodes of the current cluster with its index
      for (NodeCursor c2Nodes = members.cursor(); c2Nodes.ok(); ) {
        Node clusterNode    = c2Nodes.node();
        clustersOfNode [ clusterNode.index() ] = clusterIndex;
        c2Nodes.next();
      }

      clusterIndex++;
      EdgeList groupEdges1 = new EdgeList();
      for (NodeCursor c2Nodes = members.cursor(); c2Nodes.ok(); ) {
        Node node1    = c2Nodes.node();

        int cluster2Index = clustersOfNode [ node1.index() ];

        // Only out-edges are followed, so an edge between two members is listed once, from its
        // source.
        for (EdgeCursor ec = node1.outEdges(null); ec.ok(); ) {
          Edge edge = ec.edge();
          Node node2 = edge.target();
          int node2ClusterIndex = clustersOfNode [ node2.index() ];
          if (node2ClusterIndex == cluster2Index) {
            groupEdges1.addLast(edge);
          }
          ec.next();
        }

        c2Nodes.next();
      }
      // A cluster without internal edges gets an empty list, not null.
      groupEdges.set(clusterCursor.node(), groupEdges1);

      clusterCursor.next();
    }
  }

  void initClusters() {
    //for each cluster, collect the original nodes that are end points of its group edges
    clusterOfNode = createNodeMap();
    visitedNodes = graph.createNodeMap();

    for (NodeCursor c = nodes(); c.ok(); ) {
      Node cluster = c.node();
      clusterOfNode.set(cluster, new NodeStack());
      c.next();
    }

    for (EdgeCursor ec = edges(); ec.ok(); ) {
      // Relies on every cluster edge having a group list.
      EdgeList edges = getEdgeGroup(ec.edge());

      for (EdgeCursor edgeCursor = edges.cursor(); edgeCursor.ok(); ) {
        Edge edge = edgeCursor.edge();
        Node source = edge.source();
        Node target = edge.target();

        // An end point shared by several groups is added to its cluster only once.
        if (!visitedNodes.getBool(source)) {
          getNodeCluster((Node) clusterRepresentatives.get(source)).add(source);
          visitedNodes.setBool(source, true);
        }
        if (!visitedNodes.getBool(target)) {
          getNodeCluster((Node) clusterRepresentatives.get(target)).add(target);
          visitedNodes.setBool(target, true);
        }

        edgeCursor.next();
      }
      
      ec.next();
    }
  }

  EdgeList getGroupEdges(Node v) {
    return (EdgeList) groupEdges.get(v);
  }

  EdgeList getEdgeGroup(Edge e) {
    return (EdgeList) edgeGroups.get(e);
  }

  void setEdgeGroup(Edge e, EdgeList el) {
    edgeGroups.set(e, el);
  }


  public void setGroupingMode(byte mode) {
    groupingMode = mode;
    // Filled by whichever branch runs below; an unknown mode leaves it empty and creates no
    // clusters.
    clusterRepresentatives = graph.createNodeMap();
    switch (mode) {
      case MODE_NONE: {
        DataMap groupIds = graph.createNodeMap();
        // PortCounter.count fills a group id per input node for layoutCore; the map is disposed
        // right after because the clusters are built by then.
        PortCounter.count(graph, groupIds);
        layoutCore(groupIds);
        graph.disposeNodeMap(groupIds);
        break;
      }

      case MODE_DERIVED: {
        // Unlike the other two modes, this path does not run computeSpanningTree.
        groupByComponents();
        break;
      }

      case MODE_FROM_DATA: {
        layoutCore(graph.getDataProvider(groupsDpKey));
        break;
      }
    }

    // Order matters: addCycleEdges calls placer.finish, so placer must exist first; initClusters
    // needs the edge groups from grouping; collectGroupEdges runs after addCycleEdges, so helper
    // edges whose ends share a cluster are listed among its internal edges.
    placer = new RouteBuilder(graph, clusterRepresentatives);
    initClusters();
    addCycleEdges();
    collectGroupEdges();
    applyRootLayout();
  }

  void groupByComponents() {
    DataMap components = graph.createNodeMap();
    // indices is filled by computeComponents and read back by componentEdgeLists, which yields one
    // edge list per component; nodes flagged true in components are treated apart from the rest.
    EdgeMap indices = LabelMapFactory.edgeMapOf(new int[graph.edgeCount()]);

    int componentNum = PortCounter.computeComponents(graph, indices, components);
    EdgeList[] connections = PortCounter.componentEdgeLists(graph, indices, componentNum);

    // Each marked node gets a cluster of its own
    HashMap componentsToClusters = new HashMap();

    // Shared by all connections, so an unflagged node joins only the first connection's cluster
    // that reaches it.
    boolean[] visited = new boolean[graph.nodeCount()];

    Node[] componentClusters = new Node[connections.length];

    // Each flagged node becomes a singleton cluster.
    for (NodeCursor c = graph.nodes(); c.ok(); ) {
      Node component = c.node();
      if (components.getBool(component)) {
        Node cluster = createNode();
        NodeStack clusterNodes = new NodeStack();
        clusterNodes.add(component);
        nodeClusters.set(cluster, clusterNodes);
        componentsToClusters.put(component, cluster);
        clusterRepresentatives.set(component, cluster);
      }
      c.next();
    }

    for (int i = 0; i< connections.length; i++) {
      EdgeList connection = connections[i];
      int csize = connection.size();

      Node cluster;

      //a single edge between two marked nodes becomes a group edge between their clusters
      if (csize == 1) {
        Edge edge = connection.firstEdge();
        // When both ends are flagged, no cluster is made, componentClusters[i] stays null and the
        // second pass skips it; a one-edge connection with an unflagged end falls through to the
        // general case below.
        if (components.getBool(edge.source()) && components.getBool(edge.target())) {
          cluster = (Node) componentsToClusters.get(edge.source());
          Node cluster2 = (Node) componentsToClusters.get(edge.target());

          Edge groupEdge = createEdge(cluster, cluster2);

          //store the original edge for the new group edge
          EdgeList edges = new EdgeList();
          edges.add(edge);
          setEdgeGroup(groupEdge, edges);

          continue;
        }
      }

      // The new cluster takes every not yet visited, unflagged end point of the connection.
      cluster = createNode();
      NodeStack clusterNodes = new NodeStack();

      for (EdgeCursor edgeCursor = connection.cursor(); edgeCursor.ok(); ) {
        Edge edge = edgeCursor.edge();

        Node source = edge.source();
        if (!visited[source.index()] && !components.getBool(source)) {
          clusterNodes.add(source);
          visited[source.index()] = true;
          clusterRepresentatives.set(source, cluster);
        }
        Node target = edge.target();
        if (!visited[target.index()] && !components.getBool(target)) {
          clusterNodes.add(target);
          visited[target.index()] = true;
          clusterRepresentatives.set(target, cluster);
        }

        edgeCursor.next();
      }

      nodeClusters.set(cluster, clusterNodes);
      componentClusters[i] = cluster;
    }

    // Records the connection of each edge so a flagged node's edges can be restricted to one
    // connection below.
    EdgeList[] edgeToConnection = new EdgeList[graph.edgeCount()];
    Node[] clusterOfEdge = new Node[2];
    //get the connected clusters for all connection edges
    for (int i = 0; i< connections.length; i++) {
      EdgeList connection = connections[i];
      Node cluster = componentClusters[i];

      if (cluster == null) {
        continue;
      }

      for (EdgeCursor ec = connection.cursor(); ec.ok(); ) {
        edgeToConnection[ec.edge().index()] = connection;
        ec.next();
      }

      for (EdgeCursor edgeCursor = connection.cursor(); edgeCursor.ok(); ) {
        clusterOfEdge[0] = edgeCursor.edge().source();
        clusterOfEdge[1] = edgeCursor.edge().target();

        for (int j = 0; j < clusterOfEdge.length; j++) {
          Node component = clusterOfEdge[j];

          Node connectedCluster = (Node) componentsToClusters.get(component);

          // The getBool test must come first, since unflagged nodes have no entry in
          // componentsToClusters and connectedCluster would be null; the getEdge check keeps one
          // cluster edge per flagged node and connection even when many edges touch that node.
          if (components.getBool(component) && connectedCluster.getEdge(cluster) == null) {
            EdgeList edges = new EdgeList();

            //store just the corresponding edges
            for (EdgeCursor ec = component.edges(); ec.ok(); ) {
              Edge edge = ec.edge();
              // Example: flagged m with edges to unflagged u1 and u2 in this connection and to u3
              // in another keeps only m-u1 and m-u2.
              if (!components.getBool(edge.opposite(component)) && edgeToConnection[edge.index()] == connection) {
                edges.add(edge);
              }

              ec.next();
            }
            Edge groupEdge = createEdge(cluster, connectedCluster);
            setEdgeGroup(groupEdge, edges);
          }
        }

        edgeCursor.next();
      }
    }

    graph.disposeNodeMap(components);
  }

  void addCycleEdges() {
    addedEdges = new HashMap();

    if (groupingMode == MODE_DERIVED) {
      for (EdgeCursor ec = edges(); ec.ok(); ) {
        // The body runs at most once; each break is an early exit from this single pass.
        for (Edge n1e = ec.edge(); true; ) {
          EdgeList edges = getEdgeGroup(n1e);
          if (edges.size() <= 1) {
            break;
          }

          EdgeCursor c = edges.cursor();

          // The first member of the target cluster serves as the hub, and each group edge's other
          // end is a neighbour of it.
          Node cluster = getCluster(n1e.target()).firstNode();
          Node first = c.edge().opposite(cluster);
          Node last = first;

          c.next();

          while (c.ok()) {
            Node target = c.edge().opposite(cluster);

            // Consecutive neighbours are chained: group edges to a, b and c add a to b and b to c
            // in the input graph unless last already has an edge to target.
            if (last.getEdgeTo(target) == null) {
              Edge newEdge = graph.createEdge(last, target);
              addedEdges.put(newEdge, true);
            }
            last = target;
            c.next();
          }


          break;
        }

        ec.next();
      }
    }

    placer.finish();
  }

  void removeAddedEdges() {
    // Needs addCycleEdges to have run, since addedEdges is created there.
    for (EdgeCursor c = graph.edges(); c.ok(); ) {
      if (addedEdges.containsKey(c.edge())) {
        graph.removeEdge(c.edge());
      }
      c.next();
    }
  }

  /**
   * Returns the first of the longest lists, so ties keep the earlier one; an empty array gives
   * null.
   */
  EdgeList largestGroup(DataMap components, EdgeList[] connections) {
    EdgeList largestConnection = null;
    int largestSize = -1;
    for (int i = 0; i< connections.length; ++i) {
      EdgeList connection = connections[i];
      if (connection.size() > largestSize) {
        largestSize = connection.size();
        largestConnection = connection;
      }
    }
    return largestConnection;
  }



  /**
   * Call once after setGroupingMode; getRepresentative no longer works afterwards.
   */
  public void finish() {
    removeAddedEdges();
    graph.disposeNodeMap(clusterRepresentatives);
    graph.disposeNodeMap(visitedNodes);
  }

  protected void chooseRoot() {
    Node biggestCluster = null;
    int maxSize = -1;
    // Starting at -1 lets even an empty cluster win; ties go to the first cluster in node order,
    // and with no clusters root stays null.
    for (NodeCursor c = nodes(); c.ok(); ) {
      Node cluster = c.node();
      if (getCluster(cluster).size() > maxSize) {
        biggestCluster = cluster;
        maxSize = getCluster(cluster).size();
      }
      c.next();
    }
    root = biggestCluster;
  }

  public Node getRoot() {
    return root;
  }

  void applyRootLayout() {
    chooseRoot();

    LayoutHelper.apply(this, root);
  }


  /**
   * Used by MODE_NONE and MODE_FROM_DATA: builds clusters from per-node group ids, then splits the
   * cluster edges into a spanning tree and the rest.
   */
  protected void layoutCore(EdgeMap2 groupIds) {
    createGroupNodes(groupIds);
    computeSpanningTree();
  }

  void createGroupNodes(EdgeMap2 componentIds) {
    HashMap connectedToGroups = new HashMap();
    for (NodeCursor c = graph.nodes(); c.ok(); ) {
        Node component = c.node();
        Object componentId = componentIds.getObject(component);
        Node cluster;
        // Nodes sharing a non-null id share one cluster; each node with a null id gets its own.
        // Ids A, A, null give two clusters.
        if (componentId != null) {
          if (!connectedToGroups.containsKey(componentId)) {
            cluster = createNode();
            connectedToGroups.put(componentId, cluster);

            NodeStack clusterNodes = new NodeStack();
            nodeClusters.set(cluster, clusterNodes);
            clusterNodes.add(component);

            clusterRepresentatives.set(component, cluster);
          } else {
            cluster = (Node) connectedToGroups.get(componentId);
            getCluster(cluster).add(component);
            clusterRepresentatives.set(component, cluster);
          }
        } else {
          cluster = createNode();
          NodeStack clusterNodes = new NodeStack();
          nodeClusters.set(cluster, clusterNodes);
          clusterNodes.add(component);
          clusterRepresentatives.set(component, cluster);
        }

      c.next();
    }

    // Handle edges
    for (EdgeCursor ec = graph.edges(); ec.ok(); ) {
      Edge edge = ec.edge();
      Node cluster1 = (Node) clusterRepresentatives.get(edge.source());
      Node cluster2 = (Node) clusterRepresentatives.get(edge.target());

      if (cluster1 != cluster2) {
        Edge groupEdge = cluster1.getEdgeTo(cluster2);

        if (groupEdge == null) {
          groupEdge = createEdge(cluster1, cluster2);
          EdgeList edges = new EdgeList();
          edges.add(edge);
          setEdgeGroup(groupEdge, edges);
        } else {
          getEdgeGroup(groupEdge).add(edge);
        }
      }

      ec.next();
    }
  }

  protected void computeSpanningTree(){

    EdgeList spanningTree;
    EdgeMap weights;
    {
      //create edge weights, inversely proportional to the squared edge group size
      weights = createEdgeMap();
      for (EdgeCursor ec = edges(); ec.ok(); ) {
        Edge edge = ec.edge();
        EdgeList egEdges = getEdgeGroup(edge);

        int l = egEdges.size();
        // Group sizes 1, 2 and 3 give weights 1.0, 0.25 and about 0.111, so the minimum spanning
        // tree favours cluster edges that stand for many input edges.
        weights.setDouble(edge, 1.0/(l*l));

        ec.next();
      }
      spanningTree = GraphAlgorithms.minimumSpanningTree(this, weights);
    }

    // Flags indexed by edge index let the complement be found in one pass over the edges.
    boolean[] spanning = new boolean[edgeCount()];
    remainingEdges = new EdgeList();
    for (EdgeCursor ec = spanningTree.cursor(); ec.ok(); ) {
      Edge edge        = ec.edge();
      spanning [ edge.index() ] = true;
      ec.next();
    }

    for (EdgeCursor ec = edges(); ec.ok(); ) {
      Edge edge         = ec.edge();
      if (!spanning[ edge.index() ]) {
        remainingEdges.add(edge);
      }
      ec.next();
    }

    // Hand the edges outside the spanning tree to the edge buffer
    spanner = new ElementBuffer(this);
    // The buffer receives only the cluster edges left out of the spanning tree.
    spanner.add(remainingEdges);

    disposeEdgeMap(weights);
  }

  /**
   * Both beginPlacement and endPlacement flush the placer the same way.
   */
  public void beginPlacement() {
    placer.finish();
  }
  
  public void endPlacement() {
    placer.finish();
  }

  public void placeNode(Node node) {
    placer.add(node);
  }

  public void adjustNode(Node node) {
    placer.add(node);
  }

  /**
   * Valid between setGroupingMode and finish, which disposes the map.
   */
  public Node getRepresentative(Node node) {
    return (Node) clusterRepresentatives.get(node);
  }

}

/*
 * Enumerates paths from a node s to a node t in order of increasing total cost. PathCursor first
 * computes, on the reversed graph, each node's distance to t and its next edge toward t. Every
 * other edge whose target can reach t gets a reduced cost, the extra cost of taking it instead of
 * the tree edge. computePaths gives each node a TreeNode heap, which mergeTrees merges with the
 * heap of the node's successor toward t so that the two share structure. Each advance reads the
 * cheapest PathLabel from a PathHeap, rebuilds its edge list and pushes labels for the next
 * alternatives.
 */
package com.syvoto.geom;

import com.syvoto.annotations.Copyable;
import java.util.Comparator;

/**
 Computes successive shortest paths from a node <I>s</I> to a node <I>t</I> in a graph.
 */
class PathForest {
  /**
   * Heap node keyed by the reduced cost of edge; height guides mergeTrees, childHeap holds the
   * node's other filtered out-edges besides edge, and childCount is their number.
   */
  static class TreeNode implements Copyable, Cloneable {
    TreeNode leftChild;
    TreeNode rightChild;
    int height;
    Edge edge;
    PathHeap childHeap;
    int childCount;
    int nodeIndex;
    
    /**
     * Shallow copy: children, edge and childHeap stay shared, so mergeTrees copies only the nodes
     * along its merge path.
     */
    public TreeNode clone() {
      try {
       return( (TreeNode) super.clone() );
      } catch( CloneNotSupportedException e) {
          throw new RuntimeException("Class doesn't implement java.lang.Cloneable"); 
      }
    }
    
  }
  /**
   * Candidate entry; a path is a chain of labels via parent, branch -1 selects treeNode.edge and
   * branch >= 0 selects that position of treeNode.childHeap, and distance is the total reduced
   * cost used as the heap key.
   */
  static class PathLabel implements Copyable, Cloneable {
    TreeNode treeNode;
    int branch;
    PathLabel parent;
    double distance;
    
    public PathLabel clone() {
      try {
       return( (PathLabel) super.clone() );
      } catch( CloneNotSupportedException e) {
          throw new RuntimeException("Class doesn't implement java.lang.Cloneable"); 
      }
    }
  }
  
  /**
   * Per node index, the root of the node's merged heap; it is null only when neither the node nor
   * any node on its way to t has a filtered edge.
   */
  private TreeNode[] trees;
  private Node[] nodes;
  /**
   * Reduced cost per filtered edge: its cost minus the drop in distance to t across it.
   */
  private EdgeMap costs;
  /**
   * True for edges that are not their source's tree edge and whose target reaches t; only these
   * enter heaps.
   */
  private EdgeMap filter;
  
  /**
   * Growable array heap ordered by comparator c with its top at data[0], used both for a node's
   * extra edges and for the cursor's label queue.
   */
  static class PathHeap {
    Object data[];
    Comparator<Object> c;
    int size = 0;
    int capacity;

    PathHeap(int capacity, Comparator<Object> c) {
      data = new Object[capacity];
      this.c = c;
      this.capacity = capacity;
    }

    /**
     * Uses the given array in place and heapifies it bottom-up.
     */
    PathHeap(Object[] data, Comparator<Object> c) {
      this.data = data;
      this.c = c;
      size = data.length;
      for (int i = data.length / 2 - 1; i >= 0; --i) {
        siftDown(i);
      }
    }

    /**
     * Moves data[k] down: q = 2*p+1 is the first of two candidates, the smaller of data[q] and
     * data[q+1] is taken, and x stops once not larger; the check after the loop covers a q equal
     * to the last index hm, which has no partner.
     */
    void siftDown(int k) {
      Object x = data[k];
      int p = k;
      int q = 2 * k + 1;
      int hm=size-1;
      while (q < hm) {
        if (c.compare(data[q],data[q + 1]) > 0) {
          q++;
        }
        if (c.compare(x,data[q]) <= 0) {
          break;
        }
        data[p] = data[q];
        p = q;
        q = 2 * q + 1;
      }
      if( q==hm && (c.compare(x,data[q]) > 0) ){
          data[p]=data[q];
          p=q;
      }
      data[p] = x;
    }

    void push(Object x) {
      if (size == capacity) {
        // Grows by the smaller of twice the capacity and 1024, e.g. 12 becomes 36 and 2000 becomes
        // 3024.
        capacity += Math.min(2 * capacity, 1024);
        Object[] temp = new Object[capacity];
        System.arraycopy(data, 0, temp, 0, data.length);
        data = temp;
      }
      // sift up the inserted element
      int p = size;
      // Sift-up via the parent index (q - 1) / 2; the q <= 0 check ends the loop after index 0
      // was compared.
      if( p>0 ){
        int q = (p - 1) / 2;
          while ((c.compare(data[q], x) > 0))
          {
            data[p] = data[q];
            p = q;
            if (q <= 0)
            {
              break;
            }
            q = (q - 1) / 2;
          }
      }
      data[p] = x;
      ++size;
    }

    /**
     * Moves the last element to the top and sifts it down; callers check isEmpty first.
     */
    Object pop() {
      Object x = data[0];
      data[0] = data[--size];
      siftDown(0);
      return x;
    }

    boolean isEmpty() {
      return (size == 0);
    }

    int size2() {
      return size;
    }

    Object get(int index) {
      return data[index];
    }
  }

  /**
   * Orders edges by reduced cost, reading parent.costs on every call.
   */
  private static final class CostComparator implements Comparator<Object> {
      
      private final PathForest parent;
      
      public CostComparator(PathForest parent){
          this.parent=parent;
      }
      
      public final int compare(Object o, Object o1) {

        double d0=parent.costs.getWeight(o);
        double d1=parent.costs.getWeight(o1);


        return IntMath.compareDoubles(d0, d1);

    }
  }
  
  /**
   * Builds a cursor with both depth and iteration limit set to depth and hands it to the list's
   * fillFrom.
   */
  public  CoordinateList createCursors(NodeComparator g,EdgeMap2 cost,Node s,Node t,int depth){
      CoordinateList cl=new CoordinateList();
      PathCursor pc=new PathCursor(this,g,cost,s,t,depth,depth);      
      for (; pc.ok(); pc.next()) cl.add(pc.current());
      return cl;
  }
  
  /**
   * Lazy variant: storage is sized for depth 31, and maxt bounds the counter checked by each
   * advance.
   */
  public  CoordinateIterator createCursor(NodeComparator g,EdgeMap2 cost,Node s,Node t,int maxt){
      return new PathCursor(this,g,cost,s,t,31,maxt); 
  }
  
  /**
   * Builds trees[nodeIndex] from the node's filtered out-edges: the cheapest becomes edge, the
   * others go into childHeap by reduced cost, and the result is merged with trees[pidx], the
   * successor's tree (pidx -1: none). trees[pidx] must be set first, which initialize ensures by
   * working outward from t.
   */
  void computePaths(int nodeIndex,int pidx) {
        // The stop flag is read once at entry, so a stop set later is not seen by this call.
        boolean stopRequested = CoordinateList.stopRequested;
        TreeNode parent=null;
        if(pidx!=-1){
            parent=trees[pidx];
        }
        int childCount=0;
        Edge best=null;
        for(Edge e=nodes[nodeIndex].firstOutEdge();e!=null;e=e.nextOutEdge()){
            boolean flag=filter.getFlag(e);
            double weight=costs.getWeight(e);
            if(stopRequested)break;
            if(flag) {
                // The first filtered edge only seeds best and is not counted, so three filtered
                // edges give childCount 2.
                if(best==null){
                    best=e;
                    if(!stopRequested)
                    continue;
                }
                if(weight<costs.getWeight(best)){
                    best=e;
                }
                childCount++;
            }
        }
        // No filtered edge: the node shares its successor's tree unchanged, or null if there is
        // none.
        if(best==null){
            trees[nodeIndex]=parent;
            return;
        }
        trees[nodeIndex]=new TreeNode();
        trees[nodeIndex].edge=best;
        trees[nodeIndex].childCount=childCount;
        trees[nodeIndex].nodeIndex=nodeIndex;
        if(childCount>0) {
            Edge[] children=new Edge[childCount];
            int i=0;
            Edge e=nodes[nodeIndex].firstOutEdge();
            while(e!=null){
                if(stopRequested)break;
                if(filter.getFlag(e)){
                    // best is excluded by identity, so exactly childCount entries fill the array.
                    if(e!=best)children[i++]=e;
                }
                e=e.nextOutEdge();
            }
            
            CostComparator c=new CostComparator(this);
             // comparator, which compares 2 contained edges
            trees[nodeIndex].childHeap=new PathHeap(children,c);
            
            // heap of the remaining filtered out edges ordered by their cost
        }else{
            trees[nodeIndex].childHeap=null;
        }
        // The merge clones nodes along its path, so the successor's tree stays intact for the
        // other nodes sharing it.
        trees[nodeIndex]=mergeTrees(parent,trees[nodeIndex]);
    }
  
  /**
   * Appends parent edges from i onward, moving to each edge's target until t; nothing is appended
   * when i equals t. Every node passed must have a parent edge.
   */
  void collectPath(Node i,Node t, EdgeMap2 parents,EdgeList pa ){
      boolean stopRequested = CoordinateList.stopRequested;
    while(i!=t){
        Edge e=(Edge)parents.getObject(i);
        pa.add(e);
        i=e.target();
        if(stopRequested)break;
    }
  }
  
  /**
   * Merges r into heap l by reduced edge cost and returns the new root; l is cloned, so the input
   * tree is never modified, while r's own children are always overwritten.
   */
  TreeNode mergeTrees(TreeNode l,TreeNode r) {
    boolean stopRequested = CoordinateList.stopRequested;
    // Merging into an empty tree: r becomes a leaf of height 0.
    if (l == null) {
        r.rightChild = null;
        r.leftChild = null;
        r.height = 0;
        return (r);
    }
    // an empty left tree is handled simply
    boolean conditional = false;
    l = l.clone();
    l.height++;
    // Descend left when the left subtree is missing or shorter than the right one, otherwise
    // right.
    if ((l.leftChild == null) || ((l.rightChild != null) && (l.rightChild.height > l.leftChild.height))) {
        conditional = true;
    }
    // determine whether to merge into the left or the right subtree
    if (costs.getWeight(l.edge) > costs.getWeight(r.edge)) { // exchange children from l and r, as l becomes
                                // subtree
      r.leftChild = l.leftChild;
      r.rightChild = l.rightChild;
      r.height = l.height;

      if (conditional) {
        // Example: l keyed 3 and r keyed 1: r takes l's children and height, and l is pushed into
        // one of r's subtrees.
        r.leftChild = mergeTrees(r.leftChild, l);
        if(!stopRequested) return r;
      }
      r.rightChild = mergeTrees(r.rightChild, l);
      return (r);
    } else
    // l stays the root, r is merged into one of its subtrees
    {
      if (conditional) {
        // r's key is not smaller, so l keeps the root and r descends.
        l.leftChild= mergeTrees(l.leftChild,r);
        if(!stopRequested) return l;
      }
      l.rightChild = mergeTrees(l.rightChild, r);
      return (l);
    }
  }

  
  /**
 Iterates over successive shortest paths from s to t
 */
static class PathCursor implements CoordinateIterator {
  /**
   * Graph searched; its edges are reversed and restored during initialize.
   */
  NodeComparator g;
  EdgeMap2 costs;
  Node s;
  Node t;
  int depth; // maximum depth (number of shortest paths to compute)
  int maxt; //maximum number of iterations
  private final PathForest parent;
  
    /**
     * Paths produced so far, compared against maxt.
     */
    int counter = 0;
    /**
     * Scratch label refilled for each candidate and pushed as a clone.
     */
    PathLabel actual;
    /**
     * Per node, the next edge on a shortest path to t; null at t and where t is unreachable.
     */
    DataMap nodeParents;
    DataMap nodeDistances;
    /**
     * Candidate labels; stays null when only one path was asked for or s's tree is null.
     */
    PathHeap candidates;
    /**
     * Labels popped so far; actdepth is their count.
     */
    PathLabel[] paths;
    int actdepth;
    EdgeList actpath; // actual shortest path
    
    PathCursor(PathForest parent,NodeComparator g,EdgeMap2 costs,Node s,Node t,int sd,int maxT){
        this.parent=parent;
        this.g=g;
        this.costs=costs;
        this.s=s;
        this.t=t;
        this.depth=sd;
        this.maxt=maxT;
        initialize();
    }
    /**
     * Each advance first clears actpath, so this turns false once candidates or iterations run
     * out.
     */
    public boolean ok(){
        try {
            return (actpath!=null);
        } catch(UnsupportedOperationException e) {
            throw(e);
        }
    }
    /**
     * Replaces the current path with the next cheapest candidate.
     */
    public void next(){
      
        expandFrontier();
    }
    public void prev(){
      throw(new UnsupportedOperationException("prev() not supported"));
    }
    public void toFirst(){
      throw(new UnsupportedOperationException("toFirst() not supported"));
    }
    public void toLast(){
      throw(new UnsupportedOperationException("toLast() not supported"));
    }
    public int size(){
      throw(new UnsupportedOperationException("size() not supported"));
    }

    /**
     * Returns a new EdgeList per path, ordered from s to t.
     */
    public Object current(){
        return actpath;
    }


        /** performs precomputation */
    void initialize() {
        boolean stopRequested = CoordinateList.stopRequested;
        // Left null, so isValid is false, when s cannot reach t.
        actpath = null;

        // for every node the edge on a shortest path to t and its distance to t
        nodeParents = LabelMapFactory.nodeMapOf(new Edge[g.nodeCount()]);
        nodeDistances = LabelMapFactory.nodeMapOf(new double[g.nodeCount()]);
        try {
            // the distances to t are computed on the reversed graph
            for(EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
                // Toggling every edge lets the search from t follow edges backwards, yielding
                // distances to t; the second loop toggles them back.
                g.reverseEdge(ec.edge());
            }
            com.syvoto.graph.algo.ShortestPaths.dijkstraWithMaps(g,t,true,costs,nodeDistances,nodeParents);
            for(EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
                g.reverseEdge(ec.edge());
                if(stopRequested) break;
            }
        } catch(UnsupportedOperationException e) {
            throw(e);
        }
        EdgeList pt=new EdgeList();
        if(nodeParents.getObject(s)==null&&(s!=t)) return; // s is no vertex connected to t ->stop
        parent.collectPath(s,t,nodeParents,pt); // obtain initial shortest path
        actpath=pt;
        if(depth<=1) {counter++;return;} // stop, if only one path is needed
        // The forest fields are rebuilt here, replacing state from an earlier cursor on the same
        // PathForest.
        parent.nodes=g.getNodeArray();
        parent.trees=new TreeNode[g.nodeCount()];
        parent.costs=LabelMapFactory.edgeMapOf(new double[g.edgeCount()]);
        parent.filter=LabelMapFactory.edgeMapOf(new boolean[g.edgeCount()]);
        for(NodeCursor nc=g.nodes();nc.ok();nc.next()){
            Node n=nc.node();
            for(Edge e=n.firstOutEdge();e!=null;e=e.nextOutEdge()) {
                if(stopRequested) break;
                if(e!=nodeParents.getObject(n)){
                    // Only edges whose target has a distance below Double.MAX_VALUE are kept.
                    if(nodeDistances.getWeight(e.target())<Double.MAX_VALUE){
                        double d=costs.asDouble(e);
                        // Example: cost 5 from a node at distance 7 to one at distance 4 gives 5 -
                        // (7 - 4) = 2.
                        d-=nodeDistances.getWeight(n)-nodeDistances.getWeight(e.target());// computed reduced costs
                        parent.costs.setWeight(e,d);
                        parent.filter.setFlag(e,true);
                    }
                }
            }
            if(stopRequested) break;
        }
        // Depth-first walk down the shortest-path tree from t, so each node's successor tree
        // exists before computePaths runs for it.
        ObjectStack stack=new ObjectStack(g.nodeCount());
        stack.push(t);
        while(!stack.isEmpty()){
            Node n=(Node)stack.pop();
            Edge e=(Edge)nodeParents.getObject(n);
            // The body runs once per node, or not at all once stopped.
            for(;!stopRequested;) {
                // pidx is the index of the node reached by n's tree edge, -1 when n has none.
                parent.computePaths(n.index(),(e==null)?(-1):e.target().index());
                for(Edge f=n.firstInEdge();f!=null;f=f.nextInEdge()){
                    Node w=f.source();
                    e=(Edge)nodeParents.getObject(w);
                    if(stopRequested)break;
                    // Only tree children of n, whose tree edge is f, are pushed.
                    if(e==f) {
                        stack.push(w);
                    }
                }
                if(stopRequested)break;
                break;
            }
            if(stopRequested)break;
        }
        // A null tree means no alternative edge on s's way to t, so only the first path is
        // produced.
        if(parent.trees[s.index()]!=null){
            Comparator<Object> c=new LabelComparator(); //comparator, preferring paths with minimal cost
            paths=new PathLabel[depth+1];
            actdepth=0;
            actual=new PathLabel();
            actual.distance=parent.costs.getWeight(parent.trees[s.index()].edge);
            actual.branch=-1;
            actual.treeNode=parent.trees[s.index()];
            actual.parent=null;
            // Capacity 4*(depth+1): depth 31 gives 128 slots before growing.
            candidates=new PathHeap(4*(depth+1),c); 
            // A clone is pushed because actual is reused as scratch.
            candidates.push(actual.clone()); // push the first handled label
        }
        counter++;
    }

    /** expands the current path to the next ranked simple path. */
    void expandFrontier() {
        boolean stopRequested = CoordinateList.stopRequested;
        actpath = null;
        // counter already includes the first path from initialize, so with maxt 3 two advances
        // yield paths and the third stops.
        if((candidates==null)||(candidates.isEmpty())||(++counter>maxt))return;
      
        // the current path corresponds to the minimal path label
        PathLabel label = (PathLabel) candidates.get(0);
        EdgeList ap = new EdgeList();
        
        //collect the edges encoded by the chain of labels
        Edge e=(label.branch==-1)?(label.treeNode.edge):((Edge)label.treeNode.childHeap.get(label.branch));
        if(stopRequested) return;
        ap.addFirst(e);
        PathLabel p;
        while ((p = label.parent) != null) { // backwards iteration over the labels
            // A parent's edge is skipped when the label was derived from it inside the same heap;
            // otherwise the label started at that edge's target, so the edge stays on the path.
            if((p.branch==-1)&&((label.branch==0)||(label.treeNode==p.treeNode.leftChild)||(label.treeNode==p.treeNode.rightChild))){
                // label replaced the edge of p within the same tree, so that edge is not on the path
            }
            else if((p.branch>=0)&&(label.branch!=-1)){
                // label replaced the edge of p within the same child heap
            }
            else{
                e=(p.branch==-1)?(p.treeNode.edge):((Edge)p.treeNode.childHeap.get(p.branch));
                ap.addFirst(e);
            }
            label=p;   
           if(stopRequested) break;
        }
         
        EdgeList path = new EdgeList();
        Node n = s;
        //create the entire shortest path with prefix (ap) and suffix (computed using parent-map)
        for (EdgeCursor ec = ap.cursor(); ec.ok(); ec.next()) {
            e = ec.edge();
            parent.collectPath(n,e.source(),nodeParents,path); // shortest path from n to the source of e
            n = e.target();
            path.add(e);
        }
        parent.collectPath(n,t,nodeParents,path); // that row traverses the suffix
        actpath = path;

        //construct list of all shortest paths (to compute next shortest by subsequent calls)
        if(paths.length<=actdepth) {
            PathLabel[] pls=new PathLabel[paths.length+Math.min(paths.length,1024)];
            System.arraycopy(paths, 0, pls, 0, paths.length);
            paths=pls;
        }
        // The popped label becomes parent of every candidate pushed below.
        paths[actdepth++]=actual.parent=(PathLabel)candidates.pop(); // remove the label of the current shortest path from the heap

        int ac=actual.parent.branch; // compute for each shortest path labels for the alternative paths derived from it
        TreeNode b=actual.parent.treeNode;
        double d=actual.parent.distance;
        Edge be=null;
        // For a tree edge be, the alternatives are its subtree roots and the top of its child
        // heap; e.g. d 5, be costing 2 and a left child costing 3 give 6.
        if(ac==-1){
            be=b.edge;
            actual.branch=-1;
            if (b.leftChild != null) {
                actual.treeNode = b.leftChild;
                actual.distance = d + parent.costs.getWeight(actual.treeNode.edge) - parent.costs.getWeight(be);
                candidates.push(actual.clone());
            }
            if (b.rightChild != null) {
                actual.treeNode = b.rightChild;
                actual.distance = d + parent.costs.getWeight(actual.treeNode.edge) - parent.costs.getWeight(be);
                candidates.push(actual.clone());
            }
           
            if (b.childCount > 0) {
                actual.branch = 0;
                actual.treeNode = b;
                actual.distance = d+parent.costs.getWeight(actual.treeNode.childHeap.get(0)) - parent.costs.getWeight(be);
                candidates.push(actual.clone());
            }
        }else{
            // Inside a child heap, candidates sit at 2ac+1 and 2ac+2 and are pushed only if below
            // childCount.
            be=(Edge)b.childHeap.get(ac);
            actual.treeNode = b;
            if(b.childCount>2*ac+1){
                actual.branch = 2*ac+1;
                actual.distance = d + parent.costs.getWeight(actual.treeNode.childHeap.get(2*ac+1)) - parent.costs.getWeight(be);
                candidates.push(actual.clone());
                if(b.childCount>2*ac+2){
                    actual.branch = 2*ac+2;
                    actual.distance = d + parent.costs.getWeight(actual.treeNode.childHeap.get(2*ac+2)) - parent.costs.getWeight(be);
                    candidates.push(actual.clone());
                }
            }
        }
        // Continuing past be: the tree at be's target adds its cheapest edge's reduced cost to d.
        if(parent.trees[be.target().index()]!=null){ // add actual paths
            actual.branch=-1;
            actual.treeNode=parent.trees[be.target().index()];
            actual.distance=d+parent.costs.getWeight(actual.treeNode.edge);
            candidates.push(actual.clone());
        }
    }
    
    /**
     * Orders labels by total reduced cost, placing the cheapest candidate at the top of candidates.
     */
    private static final class LabelComparator implements Comparator<Object>{
      public final int compare(Object o, Object o1) {

        double d0=((PathLabel)o).distance;
        double d1=((PathLabel)o1).distance;


        return IntMath.compareDoubles(d0, d1);

    }
    }
 
  }
}

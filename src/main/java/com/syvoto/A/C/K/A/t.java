/*
 * Groups edges that hold the same port object as another edge at the same node, and keeps their
 * port handling consistent during layout. J builds the groups, marks the target-side ones in µ,
 * and installs wrapper providers and placements that swap paired values for marked edges and
 * report one offset per group; H writes every saved value back. For each layout, A(r) computes
 * each group's offset and port set once, D(r) picks the current group £ and clears the copy maps
 * when it changes, and B(r) swaps ports that fail their constraint for copies. E(r) then restores
 * the originals and splits the matched sequences. All of this runs only when A(D) set Ä, and µ
 * must stay non-null while the wrapper providers are installed.
 */
package com.syvoto.A.C.K.A;

import com.syvoto.A.B.$B;
import com.syvoto.A.B.AB;
import com.syvoto.A.B.GB;
import com.syvoto.A.B.eA;
import com.syvoto.A.B.nA;
import com.syvoto.A.C.J_2;
import com.syvoto.A.C.xA;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

class t extends a {
    /**
     * Maps each port copy made in H(r) to the port it was copied from; I() clears it whenever the
     * current group changes.
     */
    private final HashMap Ã = new HashMap();
    /**
     * Maps a port sequence to the copies found in it, so C(List) can put originals back and A(u,
     * O) can reach a copy's port data.
     */
    private final HashMap ¢ = new HashMap();
    /**
     * Read by every wrapper provider, so it is set before they are installed and nulled only after
     * H has put the saved providers back.
     */
    private AB µ;
    /**
     * £ is the group of the current layout.J(); À is the one from the previous D(r) call and
     * decides whether the copy maps may be kept.
     */
    private _H £;
    private _H À;
    /**
     * True only if the graph had a value under J_2.F or J_2.E; every hook tests it, so graphs with
     * neither key pass through unchanged.
     */
    private boolean Ä;
    /**
     * These hold the values stored under the replaced keys before J installed its wrappers: Â for
     * J_2.F, Å for J_2.E, º for J_2.A, ¥ for J_2.B, ª for M.A, Á for M.J and ¤ for CA.ھ. H writes
     * them back, or removes the key when the saved value was null.
     */
    private com.syvoto.A.B.e Â;
    private com.syvoto.A.B.e Å;
    private com.syvoto.A.B.e º;
    private com.syvoto.A.B.e ¥;
    private com.syvoto.A.B.e ª;
    private com.syvoto.A.B.e Á;
    private com.syvoto.A.B.e ¤;

    public t() {
    }

    @Override
    protected void A(D context) {
        super.A(context);
        xA graph = context.D();
        this.Ä = graph.C(J_2.F) != null || graph.C(J_2.E) != null;
        if (this.Ä) {
            this.J();
        }

    }

    @Override
    protected void C() {
        if (this.Ä) {
            this.H();
            this.I();
            this.À = null;
            this.£ = null;
        }

        super.C();
    }

    // Groups edges that share a port value with another edge at the same node.
    // Edges grouped at their target are marked in µ; the providers installed here
    // swap source and target values for marked edges.
    private void J() {
        xA graph = this.B().D();
        com.syvoto.A.B.e sourcePorts = graph.C(J_2.F);
        com.syvoto.A.B.e targetPorts = graph.C(J_2.E);
        AB groupMap = com.syvoto.A.B.a.C();
        HashMap groups = new HashMap();
        // The map is stored under CA.ڨ before it is filled, so later lookups see every edge added
        // below.
        graph.A(CA.ڨ, groupMap);
        GB targetGroupEdges = new GB();

        com.syvoto.A.B.GA ec;
        com.syvoto.A.B.FA edge;
        _H group;
        Object port;
        for(ec = graph.___2(); ec.C(); ec.B()) {
            edge = ec.K();
            group = null;
            if (sourcePorts != null && sourcePorts.D(edge) != null) {
                port = sourcePorts.D(edge);
                if (A(edge, port, sourcePorts, true)) {
                    group = new _H(edge.G(), port, false);
                }
            }

            // Tried only when sourcePorts gave no group, so each edge belongs to at most one
            // group.
            if (group == null && targetPorts != null && targetPorts.D(edge) != null) {
                port = targetPorts.D(edge);
                if (A(edge, port, targetPorts, false)) {
                    group = new _H(edge.I(), port, true);
                    targetGroupEdges.add(edge);
                }
            }

            // Equal keys (same node, port value and side) collapse to the first instance stored,
            // so all edges of a group share one _H and its edge list.
            if (group != null) {
                if (groups.containsKey(group)) {
                    group = (_H)groups.get(group);
                } else {
                    groups.put(group, group);
                }

                group.A.add(edge);
                groupMap.A(edge, group);
            }
        }

        // Created after grouping so that only target-grouped edges are marked; it must exist
        // before the wrappers below can read it.
        this.µ = com.syvoto.A.B.a.C();

        for(ec = targetGroupEdges.R(); ec.C(); ec.B()) {
            edge = ec.K();
            // H() repeats these same two calls on every marked edge.
            graph.F(edge);
            com.syvoto.A.C.Y.A(graph.J((Object)edge));
            this.µ.A(edge, true);
        }

        this.º = graph.C(J_2.A);
        this.¥ = graph.C(J_2.B);
        this.ª = graph.C(com.syvoto.A.C.M.A);
        this.Á = graph.C(com.syvoto.A.C.M.J);
        this.Â = sourcePorts;
        this.Å = targetPorts;
        // Each pair J_2.A/J_2.B, M.A/M.J and J_2.F/J_2.E gets wrappers that return the other key's
        // saved value for a marked edge and their own saved value otherwise.
        graph.A(J_2.A, new _D(this));
        graph.A(J_2.B, new _B(this));
        graph.A(com.syvoto.A.C.M.A, new _A(this));
        graph.A(com.syvoto.A.C.M.J, new _G(this));
        graph.A(J_2.F, new _F(this));
        graph.A(J_2.E, new _E(this));
        // Saved before the placements map replaces it, so A(r) computes offsets from the unwrapped
        // placements and not from the group value the wrappers report.
        this.¤ = graph.C(CA.ھ);
        AB placements = com.syvoto.A.B.a.C();

        for(ec = graph.___2(); ec.C(); ec.B()) {
            edge = ec.K();
            j placement = this.B().A().I(edge);
            if (groupMap.D(edge) != null) {
                // A grouped edge gets a wrapper that records whether it is marked; an ungrouped
                // edge keeps its placement as it is.
                placements.A(edge, new _C(this, placement, edge, this.µ.B(edge)));
            } else {
                placements.A(edge, placement);
            }
        }

        graph.A(CA.ھ, placements);
    }

    /**
     * True when another edge in the sequence from edge.G().I(null) (fromSource) or
     * edge.I().D(null) holds the same port object. The test uses ==, so an equal but distinct port
     * value does not count: two edges holding one key instance form a group, but one holding a
     * copy does not.
     */
    private static boolean A(com.syvoto.A.B.FA edge, Object portCandidate, com.syvoto.A.B.e ports, boolean fromSource) {
        com.syvoto.A.B.GA ec;
        if (fromSource) {
            ec = edge.G().I((com.syvoto.A.B.FA)null);
        } else {
            ec = edge.I().D((com.syvoto.A.B.FA)null);
        }

        while(ec.C()) {
            com.syvoto.A.B.FA candidate = ec.K();
            if (candidate != edge && ports.D(candidate) == portCandidate) {
                return true;
            }

            ec.B();
        }

        return false;
    }

    /**
     * Undoes J key by key, then repeats the per-edge calls on marked edges and drops the group
     * map. µ is still read in the loop and is nulled last, so J must have run first.
     */
    private void H() {
        xA graph = this.B().D();
        if (this.º != null) {
            graph.A(J_2.A, this.º);
            this.º = null;
        } else {
            graph.E(J_2.A);
        }

        if (this.¥ != null) {
            graph.A(J_2.B, this.¥);
            this.¥ = null;
        } else {
            graph.E(J_2.B);
        }

        if (this.ª != null) {
            graph.A(com.syvoto.A.C.M.A, this.ª);
            this.ª = null;
        } else {
            graph.E(com.syvoto.A.C.M.A);
        }

        if (this.Á != null) {
            graph.A(com.syvoto.A.C.M.J, this.Á);
            this.Á = null;
        } else {
            graph.E(com.syvoto.A.C.M.J);
        }

        if (this.Â != null) {
            graph.A(J_2.F, this.Â);
            this.Â = null;
        } else {
            graph.E(J_2.F);
        }

        if (this.Å != null) {
            graph.A(J_2.E, this.Å);
            this.Å = null;
        } else {
            graph.E(J_2.E);
        }

        if (this.¤ != null) {
            graph.A(CA.ھ, this.¤);
            this.¤ = null;
        } else {
            graph.E(CA.ھ);
        }

        com.syvoto.A.B.GA ec = graph.___2();

        while(ec.C()) {
            com.syvoto.A.B.FA edge = ec.K();
            if (this.µ.B(edge)) {
                graph.F(edge);
                com.syvoto.A.C.Y.A(graph.J((Object)edge));
            }

            ec.B();
        }

        graph.E(CA.ڨ);
        this.µ = null;
    }

    /**
     * Sets the common offset and the port set once for each group touched by this layout; G marks
     * a group as done, so later layouts that share it skip it.
     */
    @Override
    protected void A(r layout) {
        super.A(layout);
        if (this.Ä) {
            D context = this.B();
            xA graph = context.D();
            com.syvoto.A.B.e groups = graph.C(CA.ڨ);
            if (groups != null) {
                HashSet collect = new HashSet();
                ArrayList todo = new ArrayList(2);

                _H g;
                // The set drops repeats while the list keeps the order in which groups are first
                // seen.
                for(com.syvoto.A.B.GA ec = layout.C(); ec.C(); ec.B()) {
                    g = (_H)groups.D(ec.K());
                    if (g != null && collect.add(g)) {
                        todo.add(g);
                    }
                }

                j defaultPlacement = context.A().ϕ();

                for(Iterator tit = todo.iterator(); tit.hasNext(); ) {
                    g = (_H)tit.next();
                    if (g.G) {
                        continue;
                    }

                    double offset = 0.0;

                    for(int i = 0; i < g.A.size(); ++i) {
                        com.syvoto.A.B.FA edge = (com.syvoto.A.B.FA)g.A.get(i);
                        boolean reversed = this.µ.B(edge);
                        j pd;
                        // Reads the placements saved in ¤, not the _C wrappers, and falls back to
                        // the context default when ¤ is absent or has no entry for the edge.
                        if (this.¤ != null) {
                            pd = (j)this.¤.D(edge);
                            if (pd == null) {
                                pd = defaultPlacement;
                            }
                        } else {
                            pd = defaultPlacement;
                        }

                        // A marked edge contributes E() and any other edge F(), and the largest
                        // value wins. For example, F()=5 on one edge and E()=8 on a marked edge
                        // give 8, which both wrappers then return from F().
                        offset = Math.max(offset, reversed ? pd.E() : pd.F());
                    }

                    g.F = offset;

                    for(int i = 0; i < g.A.size(); ++i) {
                        com.syvoto.A.B.FA edge = (com.syvoto.A.B.FA)g.A.get(i);
                        // Only edges for which context.A().C(edge, graph) is false contribute
                        // ports.
                        if (!context.A().C(edge, graph)) {
                            $A pc = layout.K().B(edge);
                            if (pc != null && pc.O != null) {
                                ArrayList list = pc.O.C();

                                for(int k = 0; k < list.size(); ++k) {
                                    O p = (O)list.get(k);
                                    // A port whose C() node lists edge.I() under I.I or I.H is
                                    // skipped; every other port joins the group, with repeats
                                    // ignored.
                                    boolean loop = this.A(p.C(), edge.I());
                                    if (!loop) {
                                        g.B(p);
                                    }
                                }
                            }
                        }
                    }

                    g.G = true;
                }

            }
        }
    }

    @Override
    protected void D(r layout) {
        super.D(layout);
        if (this.Ä) {
            com.syvoto.A.B.e groups = this.B().D().C(CA.ڨ);
            // Relies on the group map J stored under CA.ڨ, which exists whenever Ä is true.
            this.£ = (_H)groups.D(layout.J());
            // The copy maps survive only while consecutive calls see the same non-null group,
            // compared with _H.equals; otherwise they are cleared before À is updated.
            if (this.£ == null || this.À == null || !this.À.equals(this.£)) {
                this.I();
            }

            this.À = this.£;
        }

    }

    private void I() {
        this.Ã.clear();
        this.¢.clear();
    }

    @Override
    protected void B(r layout) {
        if (this.Ä) {
            // Ports are checked only when the current layout has a group.
            if (this.£ != null) {
                this.H(layout);
            }
        }
    }

    @Override
    protected void E(r layout) {
        if (this.Ä) {
            List<Object> groups = this.G(layout);
            // Order matters: copies are swapped back to originals in their sequences, then each
            // original takes its copy's I() value, and only then are the matched sequences split.
            this.C(groups);
            this.D(groups);
            this.A(layout, groups);
        }
    }

    /**
     * Same gathering as in A(r): the distinct groups of the layout's edges in first-seen order,
     * empty when there is no group map.
     */
    private List<Object> G(r layout) {
        Collection collect = new HashSet();
        ArrayList todo = new ArrayList(2);
        com.syvoto.A.B.e groups = this.B().D().C(CA.ڨ);

        for(com.syvoto.A.B.GA ec = layout.C(); ec.C(); ec.B()) {
            com.syvoto.A.B.FA edge = ec.K();
            if (groups != null && groups.D(edge) != null && collect.add(groups.D(edge))) {
                todo.add(groups.D(edge));
            }
        }

        return todo;
    }

    // Puts the original ports back in place of their copies.
    private void C(List<Object> groups) {
        Iterator tit = groups.iterator();

        while(tit.hasNext()) {
            _H g = (_H)tit.next();

            for(int i = 0; i < g.A.size(); ++i) {
                com.syvoto.A.B.FA edge = (com.syvoto.A.B.FA)g.A.get(i);
                // Looks the sequence up through this.A() rather than a layout; sequences with no
                // recorded copies are skipped.
                u ps = this.A().F().A(edge);
                if (ps != null && this.¢.containsKey(ps)) {
                    Iterator it = ((List)this.¢.get(ps)).iterator();

                    while(it.hasNext()) {
                        O copy = (O)it.next();
                        O original = (O)this.Ã.get(copy);
                        // The original takes the copy's position idx; when another entry follows
                        // (size greater than idx + 1), that entry is also passed the original.
                        int idx = ps.A(copy);
                        ps.A(idx, original);
                        if (ps.D() > idx + 1) {
                            ps.A(idx + 1).A(original);
                        }
                    }
                }
            }
        }
    }

    private void D(List<Object> groups) {
        Iterator tit = groups.iterator();

        while(tit.hasNext()) {
            _H g = (_H)tit.next();
            if (g.D.isEmpty()) {
                continue;
            }

            Iterator it = g.D.iterator();

            while(it.hasNext()) {
                O copy = (O)it.next();
                // Only D entries that are copies, meaning keys of Ã, are handled; ports that
                // joined unchanged have nothing to hand back.
                if (this.Ã.containsKey(copy)) {
                    O original = (O)this.Ã.get(copy);
                    original.B(copy.I());
                }
            }
        }
    }

    /**
     * For each group, repeatedly takes the first port of the first sequence as the base and
     * gathers every sequence whose first port matches it. When two or more match, their port data
     * is split with a worklist of TA objects.
     */
    private void A(r layout, List<Object> groups) {
        x router = this.B().A().ϩ();
        Iterator tit = groups.iterator();

        while(tit.hasNext()) {
            _H g = (_H)tit.next();
            ArrayList psequences = new ArrayList(g.A.size());

            for(int i = 0; i < g.A.size(); ++i) {
                com.syvoto.A.B.FA edge = (com.syvoto.A.B.FA)g.A.get(i);
                u ps = layout.F().A(edge);
                // Falls back to layout.K() when layout.F() has no sequence; edges with neither are
                // left out.
                if (ps == null) {
                    ps = layout.K().A(edge);
                }

                if (ps != null) {
                    psequences.add(ps);
                }
            }

            while(!psequences.isEmpty()) {
                O base = null;
                ArrayList portData = new ArrayList(psequences.size());
                ArrayList matched = new ArrayList(psequences.size());

                for(int i = 0; i < psequences.size(); ++i) {
                    u seq = (u)psequences.get(i);
                    O p = seq.A(0);
                    if (base == null) {
                        base = p;
                        matched.add(seq);
                        portData.add(layout.K().A(seq));
                    } else if (base.equals(p) || base.C().equals(p.C()) && base.J() == p.J() && (base.J() == null || base.I().E(p.I()))) {
                        portData.add(layout.K().A(seq));
                        matched.add(seq);
                    }
                }

                // A lone sequence has nothing to split against and is simply removed.
                if (portData.size() > 1) {
                    eA split = new eA();
                    split.add(new TA(portData, 0, router));

                    while(!split.isEmpty()) {
                        // Taking from the front and appending children processes the TA objects
                        // breadth first; the loop ends once every one returns no children.
                        TA s = (TA)split.remove(0);
                        eA kids = s.A();
                        if (kids.size() > 0) {
                            split.A(kids);
                        }
                    }
                }

                // The base's own sequence is always matched, so each pass removes at least one
                // sequence. With first ports p, p2 and q, where p2 matches p, pass one splits two
                // sequences and leaves q; pass two handles q alone.
                if (psequences.size() == matched.size()) {
                    psequences.clear();
                } else {
                    psequences.removeAll(matched);
                }
            }
        }

    }

    @Override
    protected double A(O port) {
        return this.£ != null && !this.£.D.isEmpty() && !this.£.B.contains(port) ? this.A().A().B().N() : 0.0;
    }

    @Override
    protected void A(List<Object> ports) {
        // Appends the current group's ports in D order, calling B(false) on each first.
        if (this.Ä && this.£ != null) {
            Iterator it = this.£.D.iterator();

            while(it.hasNext()) {
                O port = (O)it.next();
                port.B(false);
                ports.add(port);
            }

        }
    }

    private void H(r layout) {
        // A kept port whose constraint accepts port.I() joins the group. Otherwise a fresh copy of
        // the original gets the constraint, is recorded in Ã and replaces the port in the group.
        u ps = layout.F().A(layout.J());
        if (ps != null) {
            ArrayList originals = new ArrayList(ps.D());
            HashMap current = new HashMap();
            this.A(layout, originals, current);

            for(int i = 0; i < originals.size(); ++i) {
                O original = (O)originals.get(i);
                O port = (O)current.get(original);
                // The port data comes from A(u, O), which also searches the copies recorded for
                // this sequence.
                S constraint = this.A(ps, port).P();
                if (constraint.E(port.I())) {
                    this.£.B(port);
                } else {
                    O copy = new O(original);
                    copy.B(constraint);
                    this.Ã.put(copy, original);
                    this.£.A(port);
                    this.£.B(copy);
                }
            }

        }
    }

    /**
     * Looks the port up directly in the sequence's port data. If that fails, it returns the data
     * of the first recorded copy whose original equals the port, or null if none does; this
     * fallback expects a copy list under seq.
     */
    private QA A(u seq, O original) {
        $A portData = this.A().K().A(seq);
        QA result = portData.A(original);
        if (result != null) {
            return result;
        } else {
            List<O> copies = (List<O>)this.¢.get(seq);
            Iterator<O> it = copies.iterator();

            O copy;
            do {
                if (!it.hasNext()) {
                    return null;
                }

                copy = it.next();
            } while(!this.Ã.get(copy).equals(original));

            return portData.A(copy);
        }
    }

    /**
     * Every port gets A(0.0), but ports whose node satisfies layout.A or layout.C are not
     * collected. A kept port maps to its original, itself unless it is a key of Ã; copies are also
     * listed under the sequence, and current maps each original to the port now present.
     */
    private void A(r layout, List<Object> originals, HashMap current) {
        u ps = layout.F().A(layout.J());
        if (ps != null) {
            int i = 0;

            for(int sz = ps.D(); i < sz; ++i) {
                O p = ps.A(i);
                p.A(0.0);
                P node = p.C();
                if (!layout.A(node) && !layout.C(node)) {
                    O original = this.Ã.containsKey(p) ? (O)this.Ã.get(p) : p;
                    if (p != original) {
                        List list = (List)this.¢.get(ps);
                        if (list == null) {
                            list = new ArrayList(3);
                            this.¢.put(ps, list);
                        }

                        list.add(p);
                    }

                    current.put(original, p);
                    originals.add(original);
                }
            }

        }
    }

    /**
     * True when node is in src's I.I list or, failing that, its I.H list; a missing list counts as
     * not containing it.
     */
    private boolean A(P src, $B node) {
        List first = this.L(src);
        if (first != null && first.contains(node)) {
            return true;
        } else {
            List second = this.M(src);
            return second != null && second.contains(node);
        }
    }

    private List<Object> M(P node) {
        return (List)node.A(I.H);
    }

    private List<Object> L(P node) {
        return (List)node.A(I.I);
    }

    // Placement wrapper that reports the common offset of the edge's group.
    private static class _C extends j {
        /**
         * Every call except F() and E() goes straight to M.
         */
        private final j M;
        private final boolean N;
        private final _H L;
        private final t K;

        _C(t owner, j placement, com.syvoto.A.B.FA edge, boolean reversed) {
            this.K = owner;
            this.M = placement;
            this.N = reversed;
            com.syvoto.A.B.e groups = this.K.B().D().C(CA.ڨ);
            // The group is fetched once, so F() returns whatever offset A(r) later stores on that
            // same _H.
            this.L = (_H)groups.D(edge);
        }

        @Override
        public double F() {
            return this.L.F;
        }

        @Override
        public double E() {
            // A marked edge reports the wrapped F() as its E(), the same value it fed into the
            // group offset.
            return this.N ? this.M.F() : this.M.E();
        }

        @Override
        public double D() {
            return this.M.D();
        }

        @Override
        public void A(double border) {
            this.M.A(border);
        }

        @Override
        public double G() {
            return this.M.G();
        }

        @Override
        public void B(double border) {
            this.M.B(border);
        }

        @Override
        public com.syvoto.A.C.K.H C() {
            return this.M.C();
        }

        @Override
        public void A(com.syvoto.A.C.K.H value) {
            this.M.A(value);
        }

        @Override
        public H B() {
            return this.M.B();
        }

        @Override
        public void A(H value) {
            this.M.A(value);
        }
    }

    /**
     * Equality and hash use only the node C, port value E and side flag H, so edges, ports and
     * offset never affect map lookups. A lists the edges, B and D hold the ports as a set and an
     * ordered list, G records that A(r) handled the group, and F is its offset.
     */
    static final class _H {
        private final $B C;
        private final Object E;
        private final boolean H;
        final ArrayList A;
        final HashSet B;
        final List<Object> D;
        boolean G;
        double F;

        _H($B node, Object key, boolean atTarget) {
            this.C = node;
            this.E = key;
            this.H = atTarget;
            this.A = new ArrayList(5);
            this.B = new HashSet();
            this.D = new eA();
        }

        public final boolean B(O port) {
            // The list grows only when the set accepts the port, so D never holds a port twice and
            // stays in step with B.
            boolean success = this.B.add(port);
            if (success) {
                this.D.add(port);
            }

            return success;
        }

        public final boolean A(O port) {
            boolean success = this.B.remove(port);
            if (success) {
                this.D.remove(port);
            }

            return success;
        }

        public final ArrayList A() {
            return this.A;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            } else if (o != null && this.getClass() == o.getClass()) {
                _H other = (_H)o;
                if (this.H != other.H) {
                    return false;
                } else {
                    if (this.E != null) {
                        if (!this.E.equals(other.E)) {
                            return false;
                        }
                    } else if (other.E != null) {
                        return false;
                    }

                    if (this.C != null) {
                        if (!this.C.equals(other.C)) {
                            return false;
                        }
                    } else if (other.C != null) {
                        return false;
                    }

                    return true;
                }
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            // Combines the same three fields that equals compares; a null node or value
            // contributes 0.
            int result = this.C != null ? this.C.hashCode() : 0;
            result = 31 * result + (this.E != null ? this.E.hashCode() : 0);
            result = 31 * result + (this.H ? 1 : 0);
            return result;
        }
    }

    /**
     * Answers J_2.E with Â's value for a marked edge and Å's otherwise, or null when the chosen
     * saved value was absent.
     */
    private static final class _E extends nA {
        private final t ŗ;

        public _E(t owner) {
            this.ŗ = owner;
        }

        @Override
        public Object D(Object edge) {
            if (this.ŗ.µ.B(edge)) {
                return this.ŗ.Â != null ? this.ŗ.Â.D(edge) : null;
            } else {
                return this.ŗ.Å != null ? this.ŗ.Å.D(edge) : null;
            }
        }
    }

    /**
     * Mirror of _E for J_2.F: Å for marked edges, Â otherwise.
     */
    private static final class _F extends nA {
        private final t Ř;

        public _F(t owner) {
            this.Ř = owner;
        }

        @Override
        public Object D(Object edge) {
            if (this.Ř.µ.B(edge)) {
                return this.Ř.Å != null ? this.Ř.Å.D(edge) : null;
            } else {
                return this.Ř.Â != null ? this.Ř.Â.D(edge) : null;
            }
        }
    }

    /**
     * Answers M.J with ª for marked edges and Á otherwise.
     */
    private static final class _G extends nA {
        private final t ř;

        public _G(t owner) {
            this.ř = owner;
        }

        @Override
        public Object D(Object edge) {
            if (this.ř.µ.B(edge)) {
                return this.ř.ª != null ? this.ř.ª.D(edge) : null;
            } else {
                return this.ř.Á != null ? this.ř.Á.D(edge) : null;
            }
        }
    }

    /**
     * Mirror of _G for M.A: Á for marked edges, ª otherwise.
     */
    private static final class _A extends nA {
        private final t Ŕ;

        public _A(t owner) {
            this.Ŕ = owner;
        }

        @Override
        public Object D(Object edge) {
            if (this.Ŕ.µ.B(edge)) {
                return this.Ŕ.Á != null ? this.Ŕ.Á.D(edge) : null;
            } else {
                return this.Ŕ.ª != null ? this.Ŕ.ª.D(edge) : null;
            }
        }
    }

    /**
     * Answers J_2.B with º for marked edges and ¥ otherwise.
     */
    private static final class _B extends nA {
        private final t ŕ;

        public _B(t owner) {
            this.ŕ = owner;
        }

        @Override
        public Object D(Object edge) {
            if (this.ŕ.µ.B(edge)) {
                return this.ŕ.º != null ? this.ŕ.º.D(edge) : null;
            } else {
                return this.ŕ.¥ != null ? this.ŕ.¥.D(edge) : null;
            }
        }
    }

    /**
     * Mirror of _B for J_2.A: ¥ for marked edges, º otherwise.
     */
    private static final class _D extends nA {
        private final t Ŗ;

        public _D(t owner) {
            this.Ŗ = owner;
        }

        @Override
        public Object D(Object edge) {
            if (this.Ŗ.µ.B(edge)) {
                return this.Ŗ.¥ != null ? this.Ŗ.¥.D(edge) : null;
            } else {
                return this.Ŗ.º != null ? this.Ŗ.º.D(edge) : null;
            }
        }
    }
}

/*
 * Produces candidate placements for a node label. The entry method returns only the current
 * placement (also for a label without an F_2 when no other F_2 is given), or maps candidates made
 * in another F_2 back into the label's own one, or generates them directly. Direct generation uses
 * the F_2's own generator, unless the F_2 passes a self-test on three sample placements. Then it
 * builds a grid of positions along all four sides of the node, spaced by label and node size and
 * capped in number.
 */
package com.syvoto.A.C.C;

import com.syvoto.geom.Node;
import com.syvoto.geom.Point;
import com.syvoto.geom.CoordinateIterator;
import com.syvoto.geom.PortConstraint;
import com.syvoto.geom.CoordinateList;
import com.syvoto.geom.BoxPlacement;
import com.syvoto.geom.Bounds2;
import com.syvoto.layout.core.PortCandidateProvider;
import com.syvoto.layout.core.DefaultBoundingBox;
import com.syvoto.layout.core.PortCandidateHolder;
import com.syvoto.layout.core.LabelLayoutBinding;
import com.syvoto.layout.core.Anchorable;
import com.syvoto.A.C.FreeLabelModel;
import com.syvoto.layout.core.GraphData;

/**
 * Generates candidate placements for a label.
 */
class NodeLabelCandidates {

    /**
     * Parent box and sample placements, used only by the self-test A(F_2).
     */
    private static final com.syvoto.layout.core.BoundingBox A = new DefaultBoundingBox(0.0, 0.0, 30.0, 30.0);

    private static final BoxPlacement[] B = {
            new BoxPlacement(15.0, 5.0, 30.0, 10.0, 1.0, 0.0),
            new BoxPlacement(-15.0, -15.0, 100.0, 30.0, 0.5, 0.5),
            new BoxPlacement(50.0, 90.0, 40.0, 15.0, 0.0, -1.0)
    };

    private NodeLabelCandidates() {
    }

    /**
     * Returns only the current placement if clearcurrent is set. Otherwise, if
     * another model is given, candidates are generated with that model and
     * mapped back to the label's own model; else they are generated with the
     * label's own model.
     */
    static final CoordinateList A(GraphData data, Node node, Anchorable enums,
                      PortCandidateProvider provider, boolean clearcurrent) {
        CoordinateList candidates = new CoordinateList();
        com.syvoto.layout.core.BoundingBox parent = data.getLayout(node);
        PortCandidateProvider scheme = enums.getAnchor();
        Object candidate = enums.getParameter() == null && scheme != null ? scheme.getKey() : enums.getParameter();
        // With no F_2, current is the label's stored placement; otherwise the F_2 recomputes it
        // from the label size M() and the parameter.
        BoxPlacement current = scheme == null ? enums.getBox() : scheme.createPlacement(enums.getBox().getGeometry(), parent, candidate);

        if (clearcurrent || (scheme == null && provider == null)) {
            candidates.add(new LabelLayoutBinding(current, candidate, enums, false));
            return candidates;
        }

        // This is a reference comparison, so only a distinct F_2 triggers mapping: candidates are
        // made in provider from the current placement's parameter there, then each is converted
        // back by A(_A, n, F_2, p).
        if (provider != null && provider != scheme) {
            Object dummy = provider.getKey(current, parent);
            Anchorable mirrored = A(enums.getBox(), provider, dummy);
            CoordinateIterator iter = A(data, node, mirrored, provider).cursor();
            while (iter.ok()) {
                candidates.add(A((LabelLayoutBinding) iter.current(), enums, scheme, parent));
                iter.next();
            }
            return candidates;
        }

        candidates.addAll(A(data, node, enums, scheme));
        return candidates;
    }

    private static CoordinateList A(GraphData data, Node node, Anchorable enums) {
        return A(data, node, enums, 4.0);
    }

    private static CoordinateList A(GraphData data, Node node, Anchorable enums,
                        PortCandidateProvider provider) {
        com.syvoto.layout.core.BoundingBox parent = data.getLayout(node);
        if (provider == null || A(provider)) {
            return A(data, node, enums);
        }
        return provider.createPath(enums, parent);
    }

    /**
     * Generates candidates on a grid around the node, at the given gap from
     * its border.
     */
    private static CoordinateList A(GraphData data, Node node, Anchorable enums, double gap) {
        CoordinateList generatedCandidates = new CoordinateList();
        BoxPlacement placement = enums.getBox();
        PortConstraint size = enums.getBox().getGeometry();
        PortCandidateProvider provider = enums.getAnchor();
        com.syvoto.layout.core.BoundingBox model = data.getLayout(node);
        Bounds2 box = data.getBounds(node);
        int candidateNums = A(data);
        // The number of steps along the left and right sides lies between 3 and candidateNums.
        // Example: side K of 100 and label K of 20 give 5 steps with yStep 20 at offsets R() to
        // R()+80, so the last label ends exactly at the end of the side.
        int steps = Math.min((int) Math.max(3.0, box.height / size.height), candidateNums);
        double yStep = (box.height - size.height) / (steps - 1);

        double current = box.getX() - gap - size.width;
        double dimen = box.getX() + box.width + gap;
        double offset = box.getY();
        for (int i = 0; i < steps; i++) {
            Point condition = new Point(current, offset);
            BoxPlacement box2 = new BoxPlacement(placement);
            // The copied placement is positioned by B at the corner point plus half of size.N()
            // and half of size.O().
            box2.setCenter(condition.getX() + size.getWidth() * 0.5, condition.getY() + size.getHeight() * 0.5);
            Object candidate = provider.getKey(box2, model);
            generatedCandidates.add(new LabelLayoutBinding(box2, candidate, enums, false));
            Point point = new Point(dimen, offset);
            BoxPlacement box3 = new BoxPlacement(placement);
            box3.setCenter(point.getX() + size.getWidth() * 0.5, point.getY() + size.getHeight() * 0.5);
            candidate = provider.getKey(box3, model);
            generatedCandidates.add(new LabelLayoutBinding(box3, candidate, enums, false));
            offset += yStep;
        }

        // The top and bottom rows are capped at 15 and run from one label length before P() to
        // P()+L, past both corners. Example: L of 60 and label L of 30 give 4 steps 30 apart:
        // P()-30, P(), P()+30, P()+60.
        steps = Math.min((int) Math.max(3.0, box.width / size.width + 2.0), 15);
        double xStep = (box.width + size.width) / (steps - 1);
        current = box.getY() - gap - size.height;
        dimen = box.getY() + box.height + gap;
        offset = box.getX() - size.width;
        for (int i = 0; i < steps; i++) {
            Point condition = new Point(offset, current);
            BoxPlacement box2 = new BoxPlacement(placement);
            box2.setCenter(condition.getX() + size.getWidth() * 0.5, condition.getY() + size.getHeight() * 0.5);
            Object candidate = provider.getKey(box2, model);
            generatedCandidates.add(new LabelLayoutBinding(box2, candidate, enums, false));
            Point condition2 = new Point(offset, dimen);
            BoxPlacement box3 = new BoxPlacement(placement);
            box3.setCenter(condition2.getX() + size.getWidth() * 0.5, condition2.getY() + size.getHeight() * 0.5);
            candidate = provider.getKey(box3, model);
            generatedCandidates.add(new LabelLayoutBinding(box3, candidate, enums, false));
            offset += xStep;
        }
        return generatedCandidates;
    }

    private static LabelLayoutBinding A(LabelLayoutBinding original, Anchorable enums,
                        PortCandidateProvider scheme, com.syvoto.layout.core.BoundingBox parent) {
        // Round trip through scheme: the candidate's placement yields a parameter, and recomputing
        // from that parameter gives a placement that scheme itself produces.
        Object dummy = scheme.getKey(original.getBox(), parent);
        BoxPlacement current = scheme.createPlacement(original.getBox().getGeometry(), parent, dummy);
        return new LabelLayoutBinding(current, dummy, enums, false);
    }

    private static Anchorable A(BoxPlacement placement, PortCandidateProvider provider, Object candidate) {
        // Packs provider, parameter and placement into a UA, so that they can be passed where an n
        // is expected.
        PortCandidateHolder cb = new PortCandidateHolder();
        cb.setCandidateProvider(provider);
        cb.setParameter(candidate);
        cb.setGeometry(placement);
        return cb;
    }

    /**
     * Checks whether the model reproduces each of the sample placements
     * within a tolerance of 1.
     */
    private static boolean A(PortCandidateProvider scheme) {
        // FreeLabelModel instances pass without running the samples.
        if (scheme instanceof FreeLabelModel) {
            return true;
        }

        for (int i = 0; i < B.length; i++) {
            Object candidate = scheme.getKey(B[i], A);
            BoxPlacement current = scheme.createPlacement(B[i].getGeometry(), A, candidate);
            // A model fails as soon as p.A finds one recomputed placement outside tolerance 1.0 of
            // its sample.
            if (!BoxPlacement.contains(B[i], current, 1.0)) {
                return false;
            }
        }
        return true;
    }

    private static int A(GraphData data) {
        // Bigger inputs get fewer side steps: a data.E() of 300 gives 10, and one of 600 gives 5.
        int result = 15;
        if (data.nodeCount() > 100) {
            result = 10;
        }

        if (data.nodeCount() > 500) {
            result = 5;
        }
        return result;
    }

}

/*
 * Computes one shared step from all nodes of ctx.Q(). It then stores a size pair and an offset
 * pair for each node that ctx.K accepts. A(y) must run first, because it creates and fills the
 * maps D, C and A that every node getter reads; E() later passes those three maps back to ctx.Q().
 * Rejected nodes get only a false flag in D, so the pair getters apply only to accepted nodes.
 */
package com.syvoto.layout.labeling;

import com.syvoto.A.B.$B;
import com.syvoto.A.B.JA;
import com.syvoto.A.B.JB;
import com.syvoto.A.B.e;

class m implements lB {
    private y F;
    private JA D;
    private JA C;
    private JA A;
    /**
     * Number of subdivisions of radius B, set in A(y) as ceil(B / ringCount) and returned by B().
     */
    private int E;
    private int B;

    public m(int radius) {
        this.B = radius;
    }

    @Override
    public void A(y ctx) {
        this.F = ctx;
        com.syvoto.A.C.xA data = (com.syvoto.A.C.xA)ctx.Q();
        this.D = data.Q();
        this.C = data.Q();
        this.A = data.Q();
        // Starts at the radius, and each accepted node can only lower it, so it ends as the
        // smallest candidate over all accepted nodes.
        double ringCount = this.B;
        // Either map may be null; spacing and insets then default to zero.
        e spacingMap = data.C(xA.E);
        e insetsMap = data.C(dB.C);
        JB nc = data.V();

        while(nc.C()) {
            $B node = nc.L();
            boolean isProtected = ctx.K(node);
            if (isProtected) {
                this.D.A(node, true);
                int[][] bounds = ctx.L(node);
                int[] mods = new int[4];

                // per side: the shared value if both ends agree, else the larger end reduced by the remainder
                for (int side = 0; side < 4; side++) {
                    int first = bounds[side][0];
                    int last = bounds[side][2];
                    if (first == last) {
                        mods[side] = first;
                    } else {
                        // Example: first 5, last 3 and bounds[side][1] 0 give max(0, 5 - 1) = 4;
                        // the max keeps the value from going negative.
                        mods[side] = Math.max(0, (first < last ? last : first) - (1 - bounds[side][1]));
                    }
                }

                int spacing = 0;
                if (spacingMap != null) {
                    spacing = spacingMap.A(node);
                }

                int topInset = 0;
                int bottomInset = 0;
                int leftInset = 0;
                int rightInset = 0;
                if (insetsMap != null) {
                    dB._A insets = (dB._A)insetsMap.D(node);
                    if (insets != null) {
                        topInset = insets.H();
                        bottomInset = insets.F();
                        leftInset = insets.E();
                        rightInset = insets.B();
                    }
                }

                int xRadial = mods[1] > mods[3] ? mods[1] : mods[3];
                int yRadial = mods[0] > mods[2] ? mods[0] : mods[2];
                double xMax = ((double)data.L(node) - (double)leftInset - (double)rightInset) / 2.0;
                double yMax = ((double)data.O(node) - (double)topInset - (double)bottomInset) / 2.0;
                // Spacing is clamped to half the smaller interior extent, so width 20 with left
                // and right insets of 2 gives xMax 8, and a spacing of 12 drops to at most 8.
                if ((double)spacing > Math.min(xMax, yMax)) {
                    spacing = (int)Math.floor(Math.min(xMax, yMax));
                }

                xMax -= (double)spacing;
                yMax -= (double)spacing;
                // Integer.MAX_VALUE as a double, so a step that is never computed cannot lower
                // ringCount.
                double xStep = 2.147483647E9;
                double yStep = 2.147483647E9;
                if (xRadial > 0) {
                    // As coded, the larger of sides 1 and 3 divides yMax, and the larger of sides
                    // 0 and 2 divides xMax.
                    yStep = yMax / (double)xRadial;
                }

                if (yStep < ringCount) {
                    ringCount = yStep;
                }

                if (yRadial > 0) {
                    xStep = xMax / (double)yRadial;
                }

                if (xStep < ringCount) {
                    ringCount = xStep;
                }
            } else {
                this.D.A(node, false);
            }

            nc.B();
        }

        // A zero bound would make B / ringCount below a division by zero, so it becomes 1.
        if (ringCount == 0.0) {
            ringCount = 1.0;
        }

        // Snaps to a whole number above 1 or to a unit fraction otherwise: 7.6 becomes 7, and 0.4
        // becomes 1 / ceil(2.5) = 1/3.
        if (ringCount > 1.0) {
            ringCount = Math.floor(ringCount);
        } else {
            ringCount = 1.0 / Math.ceil(1.0 / ringCount);
        }

        // Radius 10 and ringCount 3 give E = ceil(3.33) = 4 and step = 2.5. Because E is rounded
        // up, step never exceeds ringCount.
        this.E = (int)Math.ceil((double)this.B / ringCount);
        double step = (double)this.B / (double)this.E;
        nc = data.V();

        while(nc.C()) {
            $B node = nc.L();
            if (ctx.K(node)) {
                int spacing = 0;
                if (spacingMap != null) {
                    spacing = spacingMap.A(node);
                }

                int topInset = 0;
                int bottomInset = 0;
                int leftInset = 0;
                int rightInset = 0;
                if (insetsMap != null) {
                    dB._A insets = (dB._A)insetsMap.D(node);
                    if (insets != null) {
                        topInset = insets.H();
                        bottomInset = insets.F();
                        leftInset = insets.E();
                        rightInset = insets.B();
                    }
                }

                double xRadial = (double)data.L(node) / 2.0;
                double yRadial = (double)data.O(node) / 2.0;
                // Half size in radius units, rounded up and then doubled, so it is always even and
                // xSize * E / 2 is exact.
                int xSize = (int)Math.ceil(xRadial / (double)this.B);
                xSize *= 2;
                int ySize = (int)Math.ceil(yRadial / (double)this.B);
                ySize *= 2;
                // Same clamp as in the first pass, since 2 * xRadial is again the full width.
                if ((double)spacing > Math.min((2.0 * xRadial - (double)leftInset - (double)rightInset) / 2.0, (2.0 * yRadial - (double)topInset - (double)bottomInset) / 2.0)) {
                    spacing = (int)Math.floor(Math.min((2.0 * xRadial - (double)leftInset - (double)rightInset) / 2.0, (2.0 * yRadial - (double)topInset - (double)bottomInset) / 2.0));
                }

                // Width 30, radius 10, E 4, step 2.5 and spacing 0 give xSize 4, so 8 - floor(15 /
                // 2.5) = 2.
                int xTempRadial = (int)((double)(xSize * this.E / 2) - Math.floor((xRadial - (double)spacing) / step));
                int yTempRadial = (int)((double)(ySize * this.E / 2) - Math.floor((yRadial - (double)spacing) / step));
                // Offsets go to A and sizes go to C; the getters read Y() and Z() from these
                // pairs.
                this.A.A(node, new hA(xTempRadial, yTempRadial));
                this.C.A(node, new hA(xSize, ySize));
            }

            nc.B();
        }
    }

    @Override
    public boolean C() {
        return false;
    }

    @Override
    public int D($B node) {
        // Reads the offset pair stored in the second pass, which exists only for nodes accepted by
        // ctx.K.
        return ((hA)this.A.D(node)).Y();
    }

    @Override
    public int C($B node) {
        return ((hA)this.A.D(node)).Z();
    }

    @Override
    public boolean F($B node) {
        // True for nodes accepted by ctx.K in A(y) and false for the rest; B(node) returns the
        // same.
        return this.D.B(node);
    }

    @Override
    public int E($B node) {
        return ((hA)this.C.D(node)).Y();
    }

    @Override
    public int A($B node) {
        return ((hA)this.C.D(node)).Z();
    }

    @Override
    public boolean B($B node) {
        return this.F(node);
    }

    @Override
    public double B() {
        // Subdivision count from A(y), widened to a double.
        return (double)this.E;
    }

    @Override
    public int A() {
        return 1;
    }

    @Override
    public boolean D() {
        return true;
    }

    @Override
    public void E() {
        // Needs A(y) to have run, since F and the three maps are set only there.
        this.F.Q().A(this.D);
        this.F.Q().A(this.C);
        this.F.Q().A(this.A);
    }
}

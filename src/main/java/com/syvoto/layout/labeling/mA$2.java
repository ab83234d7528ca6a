/*
 * Wraps map val$B as a Function over nodes, returning val$B.B(n) boxed as a Boolean.
 */
package com.syvoto.layout.labeling;

import com.syvoto.A.B.$B;
import com.syvoto.A.B.e;
import java.util.function.Function;

class mA$2 implements Function<$B, Boolean> {
    final e val$B;
    final mA this$0;

    mA$2(mA this$0, e map) {
        this.this$0 = this$0;
        this.val$B = map;
    }

    @Override
    public Boolean apply($B n) {
        return this.val$B.B(n);
    }
}

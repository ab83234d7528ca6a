/*
 * Wraps map val$B as a Function, so apply returns val$B.B(item) boxed as a Boolean.
 */
package com.syvoto.layout.labeling;

import com.syvoto.A.B.FA;
import com.syvoto.A.B.e;
import java.util.function.Function;

class mA$1 implements Function<FA, Boolean> {
    final e val$B;
    final mA this$0;

    mA$1(mA this$0, e map) {
        this.this$0 = this$0;
        this.val$B = map;
    }

    @Override
    public Boolean apply(FA item) {
        return this.val$B.B(item);
    }
}

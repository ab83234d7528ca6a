/*
 * Looks up object lists by cell or by box, and exposes one box.
 */
package com.syvoto.A.C.K.A;

import java.util.List;

public interface __ {
   List<Object> C(P node);

   List<Object> A(com.syvoto.A.B.u bounds);

   com.syvoto.A.B.u A();
}

/*
 * Accessors for per-edge data; J reads D() and L() as the target and source paths, and A() and C()
 * as their candidate collections.
 */
package com.syvoto.A.C.E;

import java.util.Collection;

public interface LB
{
	oA J();

	com.syvoto.A.B.$B I();

	com.syvoto.A.B.FA B();

	com.syvoto.A.C.z D();

	Object Q();

	Collection<Object> A();

	com.syvoto.A.C.z L();

	Object F();

	Collection<Object> C();

	Object N();

	Object K();

	Object M();

	boolean H();

	boolean G();

	UA P();

	boolean E();

	void A(boolean value);

	double O();
}

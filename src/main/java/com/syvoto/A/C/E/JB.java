/*
 * Declares two shared TB constants, each created with JB.class and a string name.
 */
package com.syvoto.A.C.E;

import com.syvoto.geom.TypedKey;

class JB 
{
	static final TypedKey<Object> A = new TypedKey<>(JB.class, "Id2NodeDpKey");
	static final TypedKey<Object> B = new TypedKey<>(JB.class, "HeadTailDpKey");
}

/*
 * Declares two shared TB constants, each created with JB.class and a string name.
 */
package com.syvoto.A.C.E;

import com.syvoto.geom.TypedKey;

class JB 
{
	static final TypedKey<Object> ID2NODE_DP_KEY = new TypedKey<>(JB.class, "Id2NodeDpKey");
	static final TypedKey<Object> HEAD_TAIL_DP_KEY = new TypedKey<>(JB.class, "HeadTailDpKey");
}

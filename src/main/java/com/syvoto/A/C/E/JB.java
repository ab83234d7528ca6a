/*
 * Declares two shared TB constants, each created with JB.class and a string name.
 */
package com.syvoto.A.C.E;

import com.syvoto.A.B.TB;

class JB 
{
	static final TB<Object> A = new TB<>(JB.class, "Id2NodeDpKey");
	static final TB<Object> B = new TB<>(JB.class, "HeadTailDpKey");
}

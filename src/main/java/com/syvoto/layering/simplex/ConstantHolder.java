/*
 * Re-exports LayoutKeys.DEFAULT from a holder class that cannot be instantiated.
 */
package com.syvoto.layering.simplex;

import com.syvoto.geom.TypedKey3;

final class ConstantHolder
{
	public static final TypedKey3<Object> DEFAULT = LayoutKeys.DEFAULT;

	private ConstantHolder()
	{
		// private ctor
	}
}

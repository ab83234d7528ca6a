/*
 * Re-exports LayoutKeys.DEFAULT from a holder class that cannot be instantiated.
 */
package com.syvoto.layering.simplex;

import com.syvoto.geom.DataKey;

final class ConstantHolder
{
	public static final DataKey<Object> DEFAULT = LayoutKeys.DEFAULT;

	private ConstantHolder()
	{
		// private ctor
	}
}

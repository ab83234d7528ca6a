/*
 * Names a value slot by class and name, handing both to TypedKey3.
 */
package com.syvoto.geom;

public class TypedValue <TValue> extends TypedKey3<TValue> {
	public TypedValue(final Class _valueClass, final String _name) {
		super(_valueClass, _name);
	}
}

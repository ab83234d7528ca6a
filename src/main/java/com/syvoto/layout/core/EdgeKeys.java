/*
 * Holds the typed keys under which edge label, node label and ignored-label data are looked up;
 * each is built from this class and a name string, and the private constructor keeps the class
 * from being instantiated.
 */
package com.syvoto.layout.core;

import com.syvoto.geom.TypedKey;
import com.syvoto.geom.TypedKey1;
import com.syvoto.geom.TypedKey2;

/**
 * Keys to configure label layout.
 */
public final class EdgeKeys {

    /**
     * Key to obtain edge label layout constraints.
     */
    public static final TypedKey2<EdgeInfo> edgeLabelLayout = new TypedKey2<>(
            EdgeKeys.class, "EdgeLabelLayoutDpKey");

    /**
     * Key to obtain node label layout constraints.
     */
    public static final TypedKey<EdgeInfo> nodeLabelLayout = new TypedKey<>(
            EdgeKeys.class, "NodeLabelLayoutDpKey");

    /**
     * Key to mark ignored labels.
     */
    public static final TypedKey1<Boolean> ignoredLabels = new TypedKey1<>(
            EdgeKeys.class, "IgnoredLabelsDpKey");

    /** Keys of the edge label sides, label lists and kept label positions. */
    public static final TypedKey2<Object> LABEL_SIDES = new TypedKey2<>(EdgeKeys.class, "LabelSidesDpKey");
    public static final TypedKey2<Object> LABEL_LIST_KEY = new TypedKey2<>(EdgeKeys.class, "LabelListDpKey");
    public static final TypedKey2<Object> LABEL_POSITION_KEY = new TypedKey2<>(EdgeKeys.class, "LabelPositionDpKey");

    private EdgeKeys() {
    }

}

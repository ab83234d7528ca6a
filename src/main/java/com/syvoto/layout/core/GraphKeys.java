/*
 * Keys of the edge data that the layouters exchange through GraphData data providers: port
 * locations and port groups of both edge ends, the edges' port mappers and candidates, label
 * models of the ends, edge priorities and edge groups.
 */
package com.syvoto.layout.core;

import com.syvoto.geom.TypedKey2;

public final class GraphKeys {
  /** PortLocation of an edge's source end. */
  public static final TypedKey2<PortLocation> SOURCE_PORT_CONSTRAINT_KEY = new TypedKey2<>(
      PortLocation.class, "SourcePortConstraintDpKey");

  /** PortLocation of an edge's target end. */
  public static final TypedKey2<PortLocation> TARGET_PORT_CONSTRAINT_KEY = new TypedKey2<>(
      PortLocation.class, "TargetPortConstraintDpKey");

  /** Group id of an edge's source end; edges with the same id share their port. */
  public static final TypedKey2<Object> SOURCE_GROUP_KEY = new TypedKey2<>(
      Object.class, "SourceGroupIdDpKey");

  /** Group id of an edge's target end. */
  public static final TypedKey2<Object> TARGET_GROUP_KEY = new TypedKey2<>(
      Object.class, "TargetGroupIdDpKey");

  /** Object that maps an edge's source port for a stage that reroutes it. */
  public static final TypedKey2<Object> SOURCE_MAPPER = new TypedKey2<>(
      Object.class, "SourcePortMapperDpKey");

  public static final TypedKey2<Object> TARGET_MAPPER = new TypedKey2<>(
      Object.class, "TargetPortMapperDpKey");

  /** Label model of the labels at an edge's source end. */
  public static final TypedKey2<Object> SOURCE_LABEL_MODEL = new TypedKey2<>(
      Object.class, "SourceLabelModelDpKey");

  public static final TypedKey2<Object> TARGET_LABEL_MODEL = new TypedKey2<>(
      Object.class, "TargetLabelModelDpKey");

  /** Integer priority of an edge. */
  public static final TypedKey2<Integer> PRIOR_MAP = new TypedKey2<>(
      Integer.class, "EdgePriorityDpKey");

  /** Id of the group an edge belongs to. */
  public static final TypedKey2<Object> EDGE_GROUP_KEY = new TypedKey2<>(
      Object.class, "EdgeGroupDpKey");

  private GraphKeys() {
  }
}

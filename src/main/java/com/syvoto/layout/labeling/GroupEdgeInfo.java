/*
 * Holds immutable grouping data for one edge: the kind and side codes at its source and target,
 * and whether it is routed. The two typed keys name where such records are stored for an edge's
 * source group and target group. The short constants give the codes the fields hold.
 */
package com.syvoto.layout.labeling;

import com.syvoto.geom.TypedKey2;

class GroupEdgeInfo {
   public static final TypedKey2<GroupEdgeInfo> SOURCE_GROUP_DP_KEY = new TypedKey2<>(GroupEdgeInfo.class, "SourceGroupDpKey");
   public static final TypedKey2<GroupEdgeInfo> TARGET_GROUP_DP_KEY = new TypedKey2<>(GroupEdgeInfo.class, "TargetGroupDpKey");
   public static final boolean FLAG_ENABLED = true;
   public static final boolean FLAG_DISABLED = false;
   public static final short SOURCE_KIND_NONE = 0;
   public static final short SOURCE_KIND_PRIMARY = 1;
   public static final short TARGET_KIND_PRIMARY = 1;
   public static final short TARGET_KIND_SECONDARY = 2;
   public static final short SIDE_PRIMARY = 1;
   public static final short SIDE_SECONDARY = 2;
   public static final short SIDE_NONE = 0;
   public static final short SIDE_FIXED = 1;
   private short sourceKind;
   private short targetKind;
   private short sourceSide;
   private short targetSide;
   private boolean routed;

   /**
    * The routed flag sits between sourceSide and targetSide in the parameter list, so callers must
    * pass the arguments in that order.
    */
   public GroupEdgeInfo(short sourceKind, short targetKind, short sourceSide, boolean routed, short targetSide) {
      this.sourceKind = sourceKind;
      this.targetKind = targetKind;
      this.sourceSide = sourceSide;
      this.routed = routed;
      this.targetSide = targetSide;
   }

   public short getSourceKind() {
      return this.sourceKind;
   }

   public short getTargetKind() {
      return this.targetKind;
   }

   public short getSourceSide() {
      return this.sourceSide;
   }

   public boolean isRouted() {
      return this.routed;
   }

   public short getTargetSide() {
      return this.targetSide;
   }

   /**
    * Only TARGET_KIND_SECONDARY (2) counts as invalid. Every other code passes, including codes
    * not declared here.
    */
   public boolean isTargetKindValid() {
      return this.targetKind != 2;
   }

   public boolean isSourceKindPrimary() {
      return this.sourceKind == 1;
   }

   public boolean isSourceSideFixed() {
      return this.sourceSide == 1;
   }
}

package com.syvoto.layout.force;

/**
 * Interface for objects that have Euclidean force-like properties: namely, an (x, y, z) position/vector
 * and permitting intuitive operations like addition, subtraction, scaling to unit length, etc.
 */
interface ForceResult extends Vector2 {

  /**
   * Reset to the (0,0,0) vector or point.
   */
  void reset();

  /**
   * Add the given vector or point to the current one.
   *
   * @param v the vector or point to add
   */
  void add(Vector2 v);

  /**
   * Translate this point by the given amount (i.e. add the given values to x, y, and z,
   * respectively).
   *
   * @param x the x part of the translation
   * @param y the y part of the translation
   * @param z the z part of the translation
   */
  void translate(double x, double y, double z);

  /**
   * Add a vector or point scaled by a given factor to this vector or point.
   *
   * @param v the vector or point to add
   * @param k the factor to scale that vector or point by
   */
  void addScaled(Vector2 v, double k);

  /**
   * Modify this vector or point so that it has the
   * unit length, i.e. {@code length() == 1}.
   */
  void normalize();

  /**
   * Modify this vector or point so it has exactly the given length.
   */
  void scaleToLength(double length);

  /**
   * Gets the x part of this vector or point.
   */
  @Override
  double getX();

  /**
   * Sets the x part of this vector or point.
   *
   * @param x the new value
   */
  void setX(double x);

  /**
   * Gets the y part of this vector or point.
   */
  @Override
  double getY();

  /**
   * Sets the y part of this vector or point.
   *
   * @param y the new value
   */
  void setY(double y);

  /**
   * Gets the z part of this vector or point.
   */
  @Override
  double getZ();

  /**
   * Sets the z part of this vector or point.
   */
  void setZ(double z);

  /**
   * Assigns all components at once.
   * @param x the new x part
   * @param y the new y part
   * @param z the new z part
   */
  void set(double x, double y, double z);

  /**
   * Scale all components by the given factor.
   */
  void scale(double s);

  /**
   * Marks the result as one that counts (the default).
   */
  void setValid();

  /**
   * Marks the result as one to be ignored: the node is out of the force's reach.
   */
  void setInvalid();

  boolean isValid();
}

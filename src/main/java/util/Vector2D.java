package util;

/**
 * Utility class for vector math
 *
 */
public class Vector2D {

  public double x;
  public double y;

  /**
   * constructs a vector with the given x and y coordinates
   *
   * @param x x
   * @param y y
   */
  public Vector2D(double x, double y) {
    this.x = x;
    this.y = y;
  }

  /**
   * Copy ctor
   *
   * @param s the Vector2D to copy
   */
  public Vector2D(Vector2D s) {
    x = s.x;
    y = s.y;
  }

  /**
   * Construct a vector from point a to point b
   *
   * @param a starting point
   * @param b ending point
   */
  public Vector2D(Vector2D a, Vector2D b) {
    x = b.x - a.x;
    y = b.y - a.y;
  }

  /**
   * Gets the x component of the vector
   *
   * @return the x component
   */
  public double getX() {
    return x;
  }

  /**
   * Gets the y component of the vector
   *
   * @return the y component
   */
  public double getY() {
    return y;
  }

  /**
   * Gets the length of the vector
   *
   * @return the length of the vector
   */
  public double length() {
    return Math.sqrt(x * x + y * y);
  }

  /**
   * Gets the squared length of the vector, note: prefer this method over the
   * vector length method.
   *
   * @return squared length
   */
  public double lengthSquared() {
    return x * x + y * y;
  }

  /**
   * Normalizes this vector
   */
  public void normalize() {
    // Dividing by a length of 0 leaves both components NaN; callers must not normalize a zero
    // vector.
    double l = length();
    x /= l;
    y /= l;
  }

  /**
   * Sets the magnitude of this vector
   *
   * @param l the new magnitude
   */
  public void setLength(double l) {
    // A zero-length vector makes mul infinite or NaN, so both components become NaN rather than
    // taking the new length.
    double cl = length();
    double mul = l / cl;
    x *= mul;
    y *= mul;
  }

  /**
   * Gets a version of vector with magnitude set to <code>l</code> without modifying
   * the current object.
   *
   * @param l length to set the vector
   * @return the new vector
   */
  public Vector2D setLengthR(double l) {
    Vector2D ret = new Vector2D(this);
    ret.setLength(l);
    return ret;
  }

  /**
   * Multiply vector
   *
   * @param factor factor
   */
  public void mul(double factor) {
    x *= factor;
    y *= factor;
  }

  /**
   * Gets a scaled version of this vector
   *
   * @param factor scaling factor
   * @return scaled vector
   */
  public Vector2D mulR(double factor) {
    return new Vector2D(x * factor, y * factor);
  }

  /**
   * Add two vectors
   *
   * @param other other vector
   * @return the sum of this vector and the other vector
   */
  public Vector2D addR(Vector2D other) {
    return new Vector2D(x + other.x, y + other.y);
  }

  /**
   * Subtract the <code>other</code> vector from the <code>this</code> vector
   *
   * @param other the other vector
   * @return new vector
   */
  public Vector2D subR(Vector2D other) {
    return new Vector2D(x - other.x, y - other.y);
  }

  /**
   * Add given amounts to x and y
   *
   * @param xa x amount to add
   * @param ya y amount to add
   */
  public void add(double xa, double ya) {
    x += xa;
    y += ya;
  }

  /**
   * add other vector to <code>this</code> vector and store in
   * <code>this</code> vector
   *
   * @param other the vector to add
   */
  public void add(Vector2D other) {
    x += other.x;
    y += other.y;
  }

  /**
   * Utility dot product method
   *
   * @param b other vector to dot against
   * @return the dot product
   */
  public double dotProduct(Vector2D b) {
    return x * b.x + y * b.y;
  }

  /**
   * utility method for a vector of slope perpendicular to the current one.
   */
  public void perpSlope() {
    // Swapping then negating y turns (x, y) into (y, -x), a clockwise quarter turn; e.g. (3, 4)
    // becomes (4, -3), whose dot product with the input is 0.
    double temp = x;
    x = y;
    y = temp;
    x *= 1;
    y *= -1;
  }

  /**
   * utility method for a vector of slope perpendicular to the current one
   * without modifying the current one
   *
   * @return the perpendicular vector
   */
  public Vector2D perpSlopeR() {
    Vector2D ret = new Vector2D(this);
    ret.perpSlope();
    return ret;
  }

  /**
   * returns the component of this vector in the direction of vector a
   *
   * @param a the vector to find the component of this vector
   * @return the component
   */
  public double compThisInA(Vector2D a) {
    // Scalar projection a·this/|a|; e.g. this = (3, 4) on a = (1, 0) gives 3, and a zero-length a
    // gives NaN.
    return a.dotProduct(this) / a.length();
  }

  /**
   * Projects this onto a
   *
   * @param a a
   * @return the projection
   */
  public Vector2D projThisOntoA(Vector2D a) {
    Vector2D ret = new Vector2D(a);
    // A negative component makes setLength reverse a, so the projection points away from a when
    // the angle exceeds 90 degrees.
    ret.setLength(compThisInA(a));
    return ret;
  }

  /**
   * checks if this vector is equal to another vector within an epsilon
   *
   * @param other the other vector
   * @return true if the objects are equal, false otherwise, this method is
   * rounded with a small value.
   */
  public boolean equals(Vector2D other) {
    // Epsilon is compared against the squared distance, so vectors count as equal when they lie
    // within 0.001 of each other.
    double epsilon = 1e-6;
    double norm = ((other.x - x) * (other.x - x))
        + ((other.y - y) * (other.y - y));
    return (norm < epsilon);
  }

  @Override
  public String toString() {
    return "x=" + x + " y=" + y;
  }

  /**
   * Finds vector going from one line to a point
   * @param starting_point_for_vector a point on the line running along this vector
   * @param external_point the point the vector goes to
   * @return perpendicular vector
   */
  public Vector2D perpVectorFromLineToPoint(Point starting_point_for_vector, Point external_point){
      // Slope y/x is infinite or NaN when x is 0, so a vertical direction vector gives no usable
      // distance; the line is taken as y = slope*x + yint through the starting point.
      double slope = y/x;
      double yint = starting_point_for_vector.y - slope*starting_point_for_vector.x;
      double A = -slope;
      double B = 1;
      double C = -yint;
      // Signed point-to-line distance for Ax + By + C = 0; the sign says which side the point lies
      // on, and setLength with a negative value flips the perpendicular to point back toward it.
      double distance = (A*external_point.x + B*external_point.y + C) / Math.sqrt(A*A + B*B);
      // perpSlopeR maps (x, y) to (y, -x), which equals -x times the normal (A, B), so the signed
      // distance is negated when x > 0, e.g. direction (1, 0) and point (0, 2) give vector (0, 2).
      Vector2D ret = perpSlopeR();
      ret.setLength(x > 0 ? -distance : distance);
      return ret;
  }
}

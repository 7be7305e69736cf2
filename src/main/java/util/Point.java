package util;

/**
 * A point in the plane. Points are compared and hashed by identity (they are used as map keys
 * while they move), so equals(Object) and hashCode() are not overridden.
 */
public class Point extends Vector2D {

  public Point(double x, double y) {
    super(x, y);
  }

  /** Copy ctor **/
  public Point(Point p) {
    super(p);
  }

  /**
   * @return a new point, this point moved by v
   */
  public Point addRp(Vector2D v) {
    return new Point(x + v.x, y + v.y);
  }

  /**
   * @return a new point, this point moved by -v
   */
  public Point subRp(Vector2D v) {
    return new Point(x - v.x, y - v.y);
  }

  public double distance(Point p) {
    return distance(p.x, p.y);
  }

  public double distance(double px, double py) {
    double dx = px - x;
    double dy = py - y;
    return Math.sqrt(dx * dx + dy * dy);
  }

  /**
   * No square root, which is enough for comparing distances: (0,0) to (3,4) gives 25, not 5.
   */
  public double distanceSquared(Point p) {
    double dx = p.x - x;
    double dy = p.y - y;
    return dx * dx + dy * dy;
  }
}

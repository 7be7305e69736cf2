package util;

import java.util.Comparator;

public class Geom
{
   /** Gets a vector perpendicular to the line (point a) -> (point b),
    * pointing to the left.
    *
    * @param a Starting point
    * @param b Ending point
    * @return A vector perpendicular to the line, pointing to the left.
    */
   public static Vector2D getVectorPerpToLine(Point a, Point b)
   {
      // For a=(0,0), b=(1,0) this gives (0,1), which is left of the direction of travel when y
      // points up.
      return new Vector2D(-(b.y-a.y), b.x-a.x);
   }

   /** Returns the distance between a point and a line.
    *
    * @param p The point to test.
    * @param a Beginning of the line.
    * @param b End of the line.
    * @return #distance between p and the line.
    */
   public static double getPointLineDistance(Point p, Point a, Point b)
   {
      Vector2D v=getVectorPerpToLine(a, b);
      Vector2D r=new Vector2D(a.x-p.x, a.y-p.y);

      return Math.abs(r.compThisInA(v));
   }

   /** Determines whether a given point p is inside the quadrilateral
    * with the vertices p1, p2, p3, p4. The vertices must be specified in
    * clockwise or counter-clockwise order.
    *
    * If p is exactly on a line, it is considered a part
    * of the quadrilateral.
    *
    * @param p The point to test
    * @param p1 A vertex
    * @param p2 A vertex
    * @param p3 A vertex
    * @param p4 A vertex
    * @return Whether p is inside the quadrilateral p1, p2, p3, p4.
    */
   public static boolean isPointInsideQuad(Point p, Point p1, Point p2,
      Point p3, Point p4)
   {
      Point[] ps={p1, p2, p3, p4};
      for (int i=0; i<ps.length; i++)
      {
         int me=i;
         int next=(i+1)%ps.length;
         int test=(i+2)%ps.length;

         // Each edge is tested against the vertex two steps ahead, which lies off that edge, so p
         // must stay on that vertex's side of all four edges.
         if (!isSameSide(ps[me], ps[next], ps[test], p))
            return false;
      }
      return true;
   }

   /** Determines the intersection point of the two lines defined by the
    * two line segments p1->p2 and p3->p4. If no such point exists
    * (if lines are parallel or line segments don't intersect), null is
    * returned.
    *
    * @param p1 Line 1 beginning coordinate.
    * @param p2 Line 1 end coordinate.
    * @param p3 Line 2 beginning coordinate.
    * @param p4 Line 2 end coordinate.
    * @return Point of intersection, or null if none exists.
    */
   public static Point getLineSegmentIntersection(Point p1, Point p2,
      Point p3, Point p4)
   {
      // ua is the position along p1->p2 and ub the position along p3->p4, with 0..1 meaning within
      // the segment.
      double uaNum=(p4.x-p3.x)*(p1.y-p3.y)-(p4.y-p3.y)*(p1.x-p3.x);
      double ubNum=(p2.x-p1.x)*(p1.y-p3.y)-(p2.y-p1.y)*(p1.x-p3.x);
      double den=(p4.y-p3.y)*(p2.x-p1.x)-(p4.x-p3.x)*(p2.y-p1.y);

      // Zero means the lines are parallel or coincident, so there is no single crossing point.
      if (den==0) return null;  // parallel, or not intersecting

      double ua=uaNum/den;
      double ub=ubNum/den;

      // error bounding area
      double e=0.000001;
      // The 1e-6 slack lets a crossing exactly at an endpoint survive rounding.
      if (ua<-e || ua>1.0+e) return null;
      if (ub<-e || ub>1.0+e) return null;

      // ua is clamped so the point lies on the segment even inside the slack.
      if (ua<0) ua=0; if (ua>1.0) ua=1.0;

      double x=p1.x+ua*(p2.x-p1.x);
      double y=p1.y+ua*(p2.y-p1.y);

      return new Point(x, y);
   }

   /** Determines the intersection point of the two lines defined by the
    * two line p1->p2 and p3->p4. If no such point exists
    * (if lines are parallel or non-intersecting), null is
    * returned.
    *
    * @param p1 Line 1 beginning coordinate.
    * @param p2 Line 1 end coordinate.
    * @param p3 Line 2 beginning coordinate.
    * @param p4 Line 2 end coordinate.
    * @return Point of intersection, or null if none exists.
    */
   public static Point getLineIntersection(Point p1, Point p2,
      Point p3, Point p4)
   {
      double uaNum=(p4.x-p3.x)*(p1.y-p3.y)-(p4.y-p3.y)*(p1.x-p3.x);
      double ubNum=(p2.x-p1.x)*(p1.y-p3.y)-(p2.y-p1.y)*(p1.x-p3.x);
      double den=(p4.y-p3.y)*(p2.x-p1.x)-(p4.x-p3.x)*(p2.y-p1.y);

      // Unlike the segment version, any ua is accepted, so the point may lie beyond both segments.
      if (den==0) return null;  // parallel, or not intersecting

      double ua=uaNum/den;

      double x=p1.x+ua*(p2.x-p1.x);
      double y=p1.y+ua*(p2.y-p1.y);

      return new Point(x, y);
   }


   protected static class CWComparator implements Comparator
   {
      public Point center=null;

      public CWComparator(Point center)
      { this.center=center; }

      /**
       * The order compares the angular position of p1 and p2 around center.
       */
      public int compare(Object arg0, Object arg1)
      {
         Point p1=(Point)arg0;
         Point p2=(Point)arg1;

         return Geom.ccw(center, p1, p2);
      }

   }

   /** Determines whether three points are in clockwise order
    * or in counter-clockwise order.
    *
    * @return +1 if p0, p1, and p2 are in clockwise order;
    * -1 if they are in counter-clockwise order;
    * 0 if colinear.
    */
   protected static int ccw(Point p0, Point p1, Point p2)
   {
      int n=3;
      Point[] v={p0, p1, p2};
      // This is the shoelace sum, twice the signed area of the triangle. For (0,0),(1,0),(0,1) it
      // is +1, giving -1.
      double area=v[n-1].getX()*v[0].getY() - v[0].getX()*v[n-1].getY();
      for (int i=0; i<n-1; i++)
         area+=(v[i].getX()*v[i+1].getY() - v[i+1].getX()*v[i].getY());

      // A magnitude below 1e-5 counts as colinear.
      if (area<0.00001 && area>-0.00001) return 0;
      else if (area>=0) return -1;
      else return 1;
   }

   /** Returns true if "main" and "test" both points are on the
    * same side of the line formed by the points (a, b)
    */
   protected static boolean isSameSide(Point a, Point b, Point main, Point test)
   {
      int ccw1=ccw(a, b, main);
      int ccw2=ccw(a, b, test);

      // A point on the line counts as being on either side. This is why isPointInsideQuad includes
      // the boundary.
      if (ccw1==0 || ccw2==0) return true;

      if (ccw1==ccw2) return true;
      else return false;
   }

}

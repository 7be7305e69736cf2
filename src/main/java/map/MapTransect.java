package map;

import java.awt.Point;
import java.awt.Polygon;

public class MapTransect extends MapLocation
{

    MapLocation startLocation;
    MapLocation endLocation;
    Polygon transect;

    /**
     * The base location sits at (0, 0). The drawn shape comes only from the two endpoint
     * locations.
     */
    public MapTransect(MapLocation l1, MapLocation l2, String name, String note)
    {
        super(0, 0, name, note);
        startLocation = l1;
        endLocation = l2;
    }

    public MapTransect(MapLocation l1, MapLocation l2, String name)
    {
        this(l1, l2, name, "");
    }

    public Polygon getTransect()
    {
        return transect;
    }

    /**
     * Rebuilds the polygon from the endpoints' current centers, so both endpoints must have their
     * centers set before this is called.
     */
    @Override
    public void setCenter(Point p)
    {
        super.setCenter(p);
        transect = createPolygon(startLocation.getCenter(), endLocation.getCenter());
    }

    /**
     * Moves both endpoints into a width x height view centered on center. Example: center (500,
     * 400), width 200, height 100 gives an offset of (400, 350), so an endpoint at (450, 380)
     * draws at (50, 30). Integer division drops half a pixel for odd sizes.
     */
    public void scaleTransect(Point center, int width, int height)
    {
        Point tmp1 = new Point();
        Point tmp2 = new Point();
        tmp1.x = startLocation.getCenter().x;
        tmp1.y = startLocation.getCenter().y;
        tmp2.x = endLocation.getCenter().x;
        tmp2.y = endLocation.getCenter().y;

        tmp1.x = tmp1.x - (center.x - width / 2);
        tmp1.y = tmp1.y - (center.y - height / 2);
        tmp2.x = tmp2.x - (center.x - width / 2);
        tmp2.y = tmp2.y - (center.y - height / 2);

        transect = createPolygon(tmp1, tmp2);

    }

    public MapLocation getEndLocation()
    {
        return endLocation;
    }

    public MapLocation getStartLocation()
    {
        return startLocation;
    }

    /**
     * Creates Polygon object to represent Transect line
     *
     * @param start Starting point for Transect line
     * @param end End of Transect line
     * @return completed Polygon representation of line; ready for painting
     */
    private Polygon createPolygon(Point start, Point end)
    {
        return createPolygon(start.x, start.y, end.x, end.y);
    }

    /**
     * Creates Polygon object to represent Transect line
     *
     * @param x_start x coordinate for starting point of Transect line
     * @param y_start y coordinate for starting point of Transect line
     * @param x_finish x coordinate for end point of Transect line
     * @param y_finish y coordinate for end point of Transect line
     * @return completed Polygon representation of line; ready for painting
     */
    private Polygon createPolygon(int x_start, int y_start, int x_finish, int y_finish)
    {
        // Builds a closed six-point band around the line. Each shift component is -1, 0 or 1
        // before doubling.
        Polygon result = new Polygon();
        double radians;
        int x_shift;
        int y_shift;

        radians = getRadians(new Point(x_start, y_start), new Point(x_finish, y_finish));
        x_shift = getXshift(radians);
        y_shift = getYshift(radians);

        // make symmetrical
        if (x_shift == -1 && y_shift == 1)
        {
            x_shift *= -1;
            y_shift *= 1;
        } else if (x_shift == -1 && y_shift == -1)
        {
            x_shift *= -1;
            y_shift *= 1;
        } else if (x_shift == 1 && y_shift == -1)
        {
            x_shift *= -1;
            y_shift *= 1;
        } else if (x_shift == 1 && y_shift == 1)
        {
            x_shift *= 1;
            y_shift *= -1;
        }

        // make line thicker
        x_shift *= 2;
        y_shift *= 2;

        // draw polygon
        result.addPoint(x_start, y_start);
        result.addPoint(x_start - x_shift, y_start - y_shift);
        result.addPoint(x_finish - x_shift, y_finish - y_shift);
        result.addPoint(x_finish, y_finish);
        result.addPoint(x_finish + x_shift, y_finish + y_shift);
        result.addPoint(x_start + x_shift, y_start + y_shift);
        result.addPoint(x_start, y_start);

        return result;
    }

    /**
     * Angle of the line from a to b, in radians between 0 and 2 * PI.
     */
    private static double getRadians(Point a, Point b)
    {
        double dx = b.getX() - a.getX();
        double dy = b.getY() - a.getY();
        double radians = 0;

        if (dx == 0)
        {
            if (dy == 0)
            {
                radians = 0;
            } else if (dy > 0)
            {
                radians = Math.PI / 2;
            } else
            {
                radians = (3 * Math.PI) / 2;
            }
        } else if (dy == 0)
        {
            if (dx > 0)
            {
                radians = 0;
            } else
            {
                radians = Math.PI;
            }
        } else if (dx < 0)
        {
            // Covers dx < 0: atan only spans -PI/2..PI/2, so PI is added. Example: dx = -1, dy = 1
            // gives PI - PI/4 = 3*PI/4.
            radians = Math.PI + Math.atan(dy / dx);
        } else if (dy < 0)
        {
            // Covers dx > 0, dy < 0: adding 2*PI keeps the result non-negative.
            radians = 2 * Math.PI + Math.atan(dy / dx);
        } else
        {
            radians = Math.atan(dy / dx);
        }

        return radians;

    }

    /**
     * Sine of the angle, rounded away from zero.
     */
    private static int getXshift(double radians)
    {
        double x_shift_d;
        int x_shift;

        x_shift_d = Math.sin(radians);
        x_shift = (int) x_shift_d;
        if (x_shift_d < 0)
        {
            x_shift = (int) Math.floor(x_shift_d);
        } else
        {
            x_shift = (int) Math.ceil(x_shift_d);
        }

        return x_shift;
    }

    /**
     * Cosine of the angle, rounded away from zero.
     */
    private int getYshift(double radians)
    {
        double y_shift_d;
        int y_shift;
        y_shift_d = Math.cos(radians);
        y_shift = (int) y_shift_d;
        if (y_shift_d < 0)
        {
            y_shift = (int) Math.floor(y_shift_d);
        } else
        {
            y_shift = (int) Math.ceil(y_shift_d);
        }

        return y_shift;
    }

}

package map;

/**
 *  <code>MapCircle</code> extends <code>MapLocation</code> to make it a
 *  map dot, used in the map visualization.
 */

public class MapCircle extends MapLocation
{
    // Dot size information
    public static int           SIZE        = 16;
    /**
     * OFFSET is half of SIZE, 8 of 16. Both are mutable statics shared by all dots.
     */
    public static int           OFFSET      = 8;

    public MapCircle(
        double  longitude, 
        double  latitude,
        String  name
        ) 
    {
        // The three-argument form passes an empty note.
        this(longitude, latitude, name, "");
    }

    public MapCircle(
        double  longitude, 
        double  latitude, 
        String  name,
        String  note
        ) 
    {
        super( longitude, latitude, name, note);       
    }
}

/*
 * A map location that adds only the SIZE and OFFSET values, shared by every instance, to
 * MapLocation.
 */
package map;

public class MapSub extends MapLocation
{

    public static int SIZE = 14;
    public static int OFFSET = 8;

    public MapSub(double longitude, double latitude, String name)
    {
        this(longitude, latitude, name, "");
    }

    public MapSub(double longitude, double latitude, String name, String note)
    {
        super(longitude, latitude, name, note);
    }
}

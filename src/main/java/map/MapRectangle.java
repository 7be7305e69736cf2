package map;

/**
 * The box of a child map drawn on its parent map; the location name is the child map's name.
 * Width and height are in pixels at scale 1, the position is the box center in the parent's
 * longitude and latitude.
 */
public class MapRectangle extends MapLocation
{
	public int width;
	public int height;

	public MapRectangle(double longitude, double latitude, int width, int height, String childMapName)
	{
		// The child map's name is kept as the location name; the box has no name of its own.
		super(longitude, latitude, childMapName);
		this.width = width;
		this.height = height;
	}

	public int getWidth()
	{
		return width;
	}

	public int getHeight()
	{
		return height;
	}
}

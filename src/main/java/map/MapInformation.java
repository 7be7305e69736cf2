package map;

import java.util.ArrayList;
import java.util.List;

/**
 * One map of a datapack: its name, image file, coordinate system, optional parent map with the
 * box in the parent's coordinates, and its markers. The loader fills the fields.
 */
public class MapInformation
{
	public String mapName;
	/** File path of the image, read with new File(imageName). */
	public String imageName;
	/**
	 * Null for a map without a parent, and parentCoordinates is then null as well.
	 */
	public String parentName = null;
	public MapCoordinates coordinates;
	public MapCoordinates parentCoordinates = null;
	public List<MapLocation> locations = new ArrayList<MapLocation>();
}

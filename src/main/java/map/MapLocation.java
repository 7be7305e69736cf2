package map;

import java.awt.Color;
import java.awt.Point;

/**
 * One marker on a map: a geographic position, the name of the column (or child map) it stands
 * for, a note, a selected flag kept in step with that column, and its current pixel center.
 */
public class MapLocation
{
	public static final Color COLOR_INFORMATIONAL = new Color(0, 120, 255);
	public static final Color COLOR_SELECTED = new Color(0, 200, 0);
	public static final Color COLOR_AVAILABLE = new Color(255, 255, 255);
	public static final Color COLOR_NO_INTERVAL_DATA = new Color(150, 150, 150);

	public double longitude;
	public double latitude;
	public String locationName;
	String note;
	boolean selected = false;
	/**
	 * Stays at (0, 0) until setCenter; setCenter keeps the caller's Point itself, so moving that
	 * Point later moves this center.
	 */
	Point center = new Point();

	public MapLocation(double longitude, double latitude, String name, String note)
	{
		this.longitude = longitude;
		this.latitude = latitude;
		locationName = name;
		// A null note is stored as "", so a note passed in here never reads back as null.
		this.note = note == null ? "" : note;
	}

	public MapLocation(double longitude, double latitude, String name)
	{
		this(longitude, latitude, name, "");
	}

	public Point getCenter()
	{
		return center;
	}

	public void setCenter(Point p)
	{
		center = p;
	}

	public boolean isSelected()
	{
		return selected;
	}

	public void setSelected(boolean selected)
	{
		this.selected = selected;
	}

	public void changeSelected()
	{
		selected = !selected;
	}

	public String getLocationName()
	{
		return locationName;
	}

	public String getNote()
	{
		return note;
	}
}

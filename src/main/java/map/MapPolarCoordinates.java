package map;

import gui.ErrorHandler;

import java.awt.Point;
import java.util.HashMap;

/**
 * A pole-centred map image (azimuthal equidistant): the pole given by "POLE LAT" (90 or -90)
 * sits at the image center and the latitude "EDGE LAT" touches the nearer image edge. Longitude
 * 0 points down on a north polar map and up on a south polar one; east is to the right.
 */
public class MapPolarCoordinates extends MapCoordinates
{
	public double poleLatitude = 90;
	public double edgeLatitude = 0;

	public MapPolarCoordinates()
	{
	}

	@Override
	public void parseCoordinates(HashMap<String, Integer> header, String r[])
	{
		// If EDGE LAT is missing, this new pole is kept alongside the old edge.
		poleLatitude = Double.parseDouble(r[header.get("POLE LAT")]);
		edgeLatitude = Double.parseDouble(r[header.get("EDGE LAT")]);
	}

	@Override
	public void parseCoordinates(HashMap<String, Integer> header, String r[], int lineNumber, String pathUsedForInputStream)
	{
		try
		{
			// A missing header gives null from header.get, and unboxing that null throws the
			// exception caught below; a number that does not parse is not caught.
			parseCoordinates(header, r);
		} catch (NullPointerException e)
		{
			String exceptionMessage = "Expected \"POLE LAT\" and \"EDGE LAT\" on line " + (lineNumber + "\n") + "In file: " + pathUsedForInputStream;
			ErrorHandler.showError(e, exceptionMessage, "Invalid Header Error Detected", 3);
		}
	}

	/**
	 * params: Double longitude, Double latitude, Integer image width, Integer image height, as
	 * for MapRectangularCoordinates. Example: pole 90, edge 0, 200x200 image, point (90, 45)
	 * gives radius 50 and x = 150, y = 100.
	 */
	@Override
	public Point convertCoordinates(Object[] params)
	{
		// Only longitude goes to radians, for sin and cos; latitude is used only in a ratio of
		// degree differences.
		double longitude = Math.toRadians((double) params[0]);
		double latitude = (double) params[1];
		int imageWidth = (int) params[2];
		int imageHeight = (int) params[3];

		// Grows linearly from 0 at the pole to half the shorter side at edgeLatitude, which must
		// differ from poleLatitude.
		double radius = Math.min(imageWidth, imageHeight) / 2.0 * (poleLatitude - latitude) / (poleLatitude - edgeLatitude);
		// With pole -90 and longitude 0, down is -1, so the point lies above the center.
		double down = poleLatitude > 0 ? Math.cos(longitude) : -Math.cos(longitude);
		return new Point((int) Math.round(imageWidth / 2.0 + radius * Math.sin(longitude)), (int) Math.round(imageHeight / 2.0 + radius * down));
	}
}

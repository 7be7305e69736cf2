/*
 * Holds a rectangular longitude/latitude bounding box read from one row of text fields, and maps a
 * longitude/latitude pair to a pixel position in an image that spans that box. The header maps
 * column names to indexes into the row. One of the parseCoordinates overloads must run before
 * convertCoordinates, which reads both corner fields.
 */
package map;

import gui.ErrorHandler;

import java.awt.Point;
import java.awt.geom.Point2D;
import java.util.HashMap;

/**
 * Represents a rectangular grid of longitude/latitude Coordinates Provides a
 * basic map to use with the mapping section of the application.
 */
public class MapRectangularCoordinates extends MapCoordinates
{

    /**
     * Corners store longitude as x and latitude as y, and stay null until parsed.
     */
    public Point2D.Double upperLeft;
    public Point2D.Double lowerRight;

    public MapRectangularCoordinates()
    {
    }

    @Override
    public void parseCoordinates(HashMap<String, Integer> header, String r[])
    {

        // A missing header key makes get return null, and unboxing it throws NullPointerException,
        // which this overload does not catch.
        double tmpLon = Double.parseDouble(r[header.get("UPPER LEFT LON")]);
        double tmpLat = Double.parseDouble(r[header.get("UPPER LEFT LAT")]);
        upperLeft = new Point2D.Double(tmpLon, tmpLat);

        tmpLon = Double.parseDouble(r[header.get("LOWER RIGHT LON")]);
        tmpLat = Double.parseDouble(r[header.get("LOWER RIGHT LAT")]);
        lowerRight = new Point2D.Double(tmpLon, tmpLat);
    }

    @Override
    public void parseCoordinates(HashMap<String, Integer> header, String r[], int lineNumber, String pathUsedForInputStream)
    {
        try
        {
            double tmpLon = 0;

            // Either the "LONG" or the "LON" spelling is accepted; if neither key exists,
            // longitude stays 0 here.
            if ((header.get("UPPER LEFT LONG")) != null)
            {
                tmpLon = Double.parseDouble(r[header.get("UPPER LEFT LONG")]);
            } else if ((header.get("UPPER LEFT LON")) != null)
            {
                tmpLon = Double.parseDouble(r[header.get("UPPER LEFT LON")]);
            }

            double tmpLat = Double.parseDouble(r[header.get("UPPER LEFT LAT")]);
            upperLeft = new Point2D.Double(tmpLon, tmpLat);

            // If neither lower-right longitude key exists, tmpLon keeps the upper-left longitude.
            if ((header.get("LOWER RIGHT LONG")) != null)
            {
                tmpLon = Double.parseDouble(r[header.get("LOWER RIGHT LONG")]);
            } else if ((header.get("LOWER RIGHT LON")) != null)
            {
                tmpLon = Double.parseDouble(r[header.get("LOWER RIGHT LON")]);
            }
            tmpLat = Double.parseDouble(r[header.get("LOWER RIGHT LAT")]);
            lowerRight = new Point2D.Double(tmpLon, tmpLat);

        } catch (NullPointerException e)
        {
            // Only missing keys are caught here; a NumberFormatException from unparseable text
            // reaches the caller.
            String exceptionMessage = "Expected \"UPPER LEFT LON\", \"UPPER LEFT LAT\", \"LOWER RIGHT LON\" OR \"LOWER RIGHT LAT\" on line " + (lineNumber + "\n") + "In file: " + pathUsedForInputStream;
            String exceptionMessageTitle = "Invalid Header Error Detected";
            ErrorHandler.showError(e, exceptionMessage, exceptionMessageTitle, 3);
        }

    }

    @Override
    public Point convertCoordinates(Object[] params)
    {
        // The params must be longitude and latitude as Double, then image width and height as
        // Integer.
        double longitude = (double) params[0];
        double latitude = (double) params[1];
        int newLong, newLat;
        int imageWidth = (int) params[2];
        int imageHeight = (int) params[3];

        if (upperLeft.x < 0)
        {
            // The pixel is the fraction of the box span times the image size, truncated: a box
            // from -10 to 10 at width 400 puts longitude 0 at 400*10/20 = 200.
            newLong = (int) (imageWidth * (Math.abs(longitude - upperLeft.x)) / Math.abs(upperLeft.x - lowerRight.x));
        } else
        {
            newLong = (int) (imageWidth * (Math.abs(longitude - upperLeft.x)) / Math.abs(upperLeft.x - lowerRight.x));
        }

        if (upperLeft.y > 0)
        {
            // A box from latitude 50 down to 30 at height 200 puts latitude 40 at 200*10/20 = 100.
            newLat = (int) (imageHeight * (Math.abs(upperLeft.y - latitude)) / Math.abs(upperLeft.y - lowerRight.y));
        } else
        {
            newLat = (int) (imageHeight * (Math.abs(upperLeft.y - latitude)) / Math.abs(lowerRight.y - upperLeft.y));
        }
        return new Point(newLong, newLat);
    }

    public static String getMapByName()
    {
        return "RECTANGULAR";
    }
}

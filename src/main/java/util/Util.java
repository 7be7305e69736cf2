/*
 * Parses numbers leniently, copies Vectors of boxed values into primitive arrays, formats colors
 * as hex, and measures images and component positions. The lax parser is shared: parseLengthUnits
 * delegates to it, and getImageDimensions uses it to read SVG width and height attributes that
 * carry unit suffixes. All methods are static and share no state. Parse and image failures come
 * back as a caller-given default or as null rather than as an exception.
 */
package util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.MediaTracker;
import java.awt.Point;
import java.net.URL;
import java.util.Vector;

import javax.swing.ImageIcon;

import org.apache.batik.anim.dom.SAXSVGDocumentFactory;
import org.apache.batik.util.XMLResourceDescriptor;
import org.w3c.dom.svg.SVGDocument;
import org.w3c.dom.svg.SVGSVGElement;

public class Util {

    /** Parse a double, return a specified value if an exception occurs */
    public static double parseDouble(String s,double dflt) {
        // A null argument makes Double.parseDouble throw NullPointerException, so both null and
        // malformed text yield dflt.
        try {
            double d=Double.parseDouble(s);
            return d;
        }
        catch(NumberFormatException nfe) {
            return dflt;
        }
        catch(NullPointerException npe) {
            return dflt;
        }
    }

    /** Parse a double, strip any non-numeric characters: for XML bizarreness **/
    public static double parseDoubleLax(String s, double dflt) {
        try {
            // Keeps the longest leading run of digits, dots and a minus in first position, then
            // parses only that run. For example, " 10px " trims to "10px", the loop stops at 'p'
            // with i=2, and "10" parses to 10.0. When nothing numeric leads, the empty prefix
            // fails to parse and dflt is returned.
            s=s.trim();
            // strip non-numeric characters (e.g. 10px --> 10)
            // assuming double at beginning
            int i;
            for(i=0; i<s.length(); i++) {
                char c=s.charAt(i);
                if(c=='1' || c=='2' || c=='3' || c=='4' || c=='5' ||
                   c=='6' || c=='7' || c=='8' || c=='9' || c=='0' ||
                   c=='.' ||
                   (c=='-' && i==0))
                    continue;
                break;
            }
            s=s.substring(0,i);
            double d=Double.parseDouble(s);
            return d;
        }
        catch(NumberFormatException nfe) {
            return dflt;
        }
    }

    /** parse a double string which may have a "pt" or "px" appended onto it--strip it off */
    public static double parseLengthUnits(String dbl, double dflt) {
        return parseDoubleLax(dbl,dflt);
    }

    /** get a double array, returned from a vector */
    public static double[] getDoubleArray(Vector v,int start, int end) {
        // Clamps the range into the vector: with size 5, start 3 and end 10, end becomes 5 and two
        // elements are copied. Each element in the range must be a Double.
        if(start<0) start=0;
        if(end<start) end=start;
        if(end>v.size()) end=v.size();
        double[] ret=new double[end-start];
        for(int i=0; i<ret.length; i++)
            ret[i]=(Double)v.elementAt(i+start);
        return ret;
    }

    /** get an array, returned from a vector */
    public static double[] getDoubleArray(Vector v) {
        return getDoubleArray(v,0,v.size());
    }

    /** get a boolean array, returned from a vector */
    public static boolean[] getBooleanArray(Vector v,int start, int end) {
        // Uses the same clamping as getDoubleArray; each element in the range must be a Boolean.
        if(start<0) start=0;
        if(end<start) end=start;
        if(end>v.size()) end=v.size();
        boolean[] ret=new boolean[end-start];
        for(int i=0; i<ret.length; i++)
            ret[i]=(Boolean)v.elementAt(i+start);
        return ret;
    }

    /** get an array, returned from a vector */
    public static boolean[] getBooleanArray(Vector v) {
        return getBooleanArray(v,0,v.size());
    }

    public static String colorToHex(Color c) {
        // Writes two lowercase hex digits per channel with no leading '#', so red 255, green 0 and
        // blue 16 give "ff0010".
        return String.format("%02x%02x%02x", c.getRed(), c.getGreen(), c.getBlue());
    }

    public static Dimension getImageDimensions(URL filename) {

        // Returns null when the extension is missing, when the SVG lacks a parseable width or
        // height, when SVG parsing throws, or when a raster image did not finish loading.
        String ext = FileUtils.getExtension(filename);

        if(ext == null)
            return null;

        Dimension ret=new Dimension();
        if(ext.compareToIgnoreCase("svg")==0) {
            // svg
            try {
                SAXSVGDocumentFactory factory = new SAXSVGDocumentFactory(XMLResourceDescriptor.getXMLParserClassName());
                SVGDocument doc = (SVGDocument) factory.createDocument(filename.toString());
                SVGSVGElement root = doc.getRootElement();
                // Lax parsing lets unit suffixes through, so width="120pt" gives 120; -1 marks a
                // missing or unparseable value.
                ret.width=(int)Util.parseDoubleLax(root.getAttribute("width"),-1);
                ret.height=(int)Util.parseDoubleLax(root.getAttribute("height"),-1);
                if(ret.width==-1 || ret.height==-1)
                    return null;
                return ret;
            } catch (Exception e) {
                return null;
            }
        } else {
            // rasterized
            URL imgURL = filename;
            if(imgURL==null)
                    return null;
            ImageIcon icon=new ImageIcon(imgURL);
            // ImageIcon waits for the image to load, so any status other than COMPLETE means
            // loading errored or was aborted.
            if(icon.getImageLoadStatus()!=MediaTracker.COMPLETE)
                return null;
            ret.width=icon.getIconWidth();
            ret.height=icon.getIconHeight();
            return ret;
        }
    }

    public static Point getGlobalCoord(Point local, Component c) {
        Point global = new Point(local);
        // Adds the offset of c itself and then of each ancestor up to the root. A point (5,5) in c
        // at (10,20), whose parent sits at (100,0), maps to (115,25). c must not be null.
        do {
            global.translate(c.getX(),c.getY());
        } while((c = c.getParent()) != null);
        return global;
    }

}

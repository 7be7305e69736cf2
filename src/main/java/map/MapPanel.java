/*
 * Shows one map image in a pannable, zoomable Swing panel, draws its locations on top, and lets
 * the user toggle the matching Datastore columns with the mouse. loadMap must run before any
 * painting or mouse handling, since nearly every method reads currentMap. Loading first adds a
 * rectangle for each child map and then converts every location's longitude/latitude into pixel
 * centers at the panel's size. paintComponent and mouseClicked share center and scale: center is
 * the point of the scaled image shown at the panel's middle, and scale is the whole-number zoom
 * factor. Hovering reuses the click hit-testing to show a tooltip window, and in non-interactive
 * mode circles are filled with textures chosen from column data.
 */
package map;

import datastore.DataColumn;
import datastore.Datapoint;
import datastore.Datastore;

import gui.ErrorHandler;
import gui.TSCAction;
import gui.TSCreator;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.TexturePaint;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import util.Debug;
import util.FileUtils;

@SuppressWarnings("serial")
public class MapPanel extends JPanel implements MouseMotionListener, MouseListener, ActionListener{
	/**
	 * The frame most recently opened from this panel, either by clicking a child-map rectangle or
	 * by newFaciesWindow; each new frame replaces the reference.
	 */
	MapFrame mfd;
	TSCAction generateAction = null;
	Image mapImage;
	/**
	 * Position in scaled-image pixels that appears at the middle of the panel; drawing subtracts
	 * center minus half the panel size from every coordinate.
	 */
	Point center = new Point();
	/**
	 * Last pressed or dragged mouse position, so each drag event pans by the change since the
	 * previous event.
	 */
	Point mousePos = new Point();
	Point oldCenter = new Point();
	MapInformation currentMap;
	Datastore ds;
	Dimension initialSize;
	/**
	 * Last pattern image and the texture built from it; the texture is set as the Graphics paint
	 * before the next shape is filled.
	 */
	BufferedImage myPat = null;
	TexturePaint tp;
	int count = 0;
	/**
	 * Zoom factor, where 1.0 makes the image exactly fill the panel; zoom changes it in steps of
	 * 1.
	 */
	public double scale;
	/**
	 * Parallel lists of column names and selection flags for the circles under the latest click or
	 * move; the popup menu listener flips entries in meSelected by name.
	 */
	public ArrayList<String> meLocations;
	public ArrayList<Boolean> meSelected;
	/**
	 * True for the interactive panel: circles get the plain or partially-full fill and clicks can
	 * open a chooser menu; false switches circles to data-driven pattern fills and scaled dot
	 * sizes.
	 */
	public boolean adjustStuff;
	/**
	 * Age limit used in non-interactive painting; a child column's datapoints at or past this age
	 * decide a circle's pattern.
	 */
	public double myBase = 0;
	/**
	 * Enlarges non-interactive circles; each unit adds a quarter of MapCircle.SIZE to the
	 * diameter.
	 */
	public int myDotSize = 0;
	/**
	 * Smallest and largest datapoint base ages found by newFaciesWindow, passed on to the frame it
	 * opens.
	 */
	public double minAge = 0;
	public double maxAge = 0;
	
	JWindow tooltip;
	JLabel ttLabel;
	
	public void setDs(Datastore ds) { this.ds = ds; }
	
	/**
	 * Centers the view at half the given size and builds the tooltip window once; no map is loaded
	 * here, so loadMap must follow before the panel is painted.
	 */
	public MapPanel(int width, int height, Datastore ds, boolean interactive){
		addMouseListener(this);
		addMouseMotionListener(this);
		initialSize = new Dimension(width, height);
		center.x = (width/2);
		center.y = (height/2);
		setPreferredSize(new Dimension(width, height));
		scale = 1.0;
		adjustStuff = interactive;
		
		initTooltip();
		
		this.ds = ds;
	}
	
	/**
	 * Any image read failure ends the program. addChildren runs before setCenters so the child
	 * rectangles it appends also receive pixel centers. Each call appends child rectangles to
	 * currentMap.locations without removing ones added before.
	 */
	public void loadMap(String mapName){
		currentMap = ds.getMap(mapName);
		try {
			mapImage = ImageIO.read(new File(currentMap.imageName));
		} catch (IOException e) {
			System.out.println("FATAL ERROR: could not load map image \"" + currentMap.imageName + "\" in map \"" + currentMap.mapName + "\".");
			System.out.println("Exception was: " + e.toString());
			File f = new File(".");
			System.out.println("Current Directory is: " + f.getAbsolutePath());
			e.printStackTrace();
			System.exit(1);
		}
		
		addChildren();
		setCenters();
		repaint();
	}
	
	/**
	 * Reads a map's image file; shows an error message and returns null when it cannot be read.
	 */
	public static BufferedImage readMapImage(MapInformation mi) {
		try {
			BufferedImage image = ImageIO.read(new File(mi.imageName));
			// ImageIO.read returns null when no installed reader accepts the file, so that case
			// becomes an IOException and shows the same error dialog.
			if(image == null)
				throw new IOException("No image reader for this file.");
			return image;
		} catch (IOException e) {
			ErrorHandler.showError(e, "Could not load map image \"" + mi.imageName + "\" in map \"" + mi.mapName + "\".", "Map Image Error", 3);
			return null;
		}
	}
	
	/**
	 * For each map whose parent name matches the current map (ignoring case) and whose parent
	 * coordinates are rectangular, appends a MapRectangle centered on the midpoint of that box.
	 * The pixel size comes from converting both corners at the current panel size. Example:
	 * upperLeft (10,50) and lowerRight (30,40) give width 20, height -10, so the center is (30-10,
	 * 40+5) = (20,45).
	 */
	private void addChildren() {
		Iterator<MapInformation> it = ds.getMapIterator();
		while(it.hasNext()) {
			MapInformation mi = it.next();
			if(mi.parentName != null && mi.parentName.equalsIgnoreCase(currentMap.mapName)) {
				if(mi.parentCoordinates instanceof MapRectangularCoordinates) {
					MapRectangularCoordinates parentCoords = (MapRectangularCoordinates)mi.parentCoordinates;
					
					double width = parentCoords.lowerRight.x - parentCoords.upperLeft.x;
					double height = parentCoords.lowerRight.y - parentCoords.upperLeft.y;
					
					Point2D.Double centerCoordinate = new Point2D.Double();					
					centerCoordinate.x = parentCoords.lowerRight.x - (width / 2.0);
					centerCoordinate.y = parentCoords.lowerRight.y - (height / 2.0);
					
					Point upLeft = convertCoordinates(parentCoords.upperLeft.x, parentCoords.upperLeft.y);
					Point lowRight = convertCoordinates(parentCoords.lowerRight.x, parentCoords.lowerRight.y);
					
					int pixelWidth = lowRight.x - upLeft.x;
					int pixelHeight = lowRight.y - upLeft.y;
					
					MapLocation ml = new MapRectangle(centerCoordinate.x, centerCoordinate.y, pixelWidth, pixelHeight, mi.mapName);
					currentMap.locations.add(ml);
				}
			}
		}		
}

	/**
	 * Recomputes every location's pixel center from its longitude/latitude at the panel's current
	 * size, which matches scale 1. Also copies the selection flag from the column of the same
	 * name. For rectangles, the geometry is rebuilt from the child map's parent coordinates; the
	 * cast holds for rectangles added by addChildren, which only adds rectangular ones.
	 */
	private void setCenters() {
		Iterator<MapLocation> it = currentMap.locations.iterator();
		while(it.hasNext()) {
			MapLocation loc = (MapLocation)it.next();
			Point newCenter = convertCoordinates(loc.longitude, loc.latitude);
			if(ds.getColumnByName(loc.locationName) != null)
				loc.setSelected(ds.getColumnByName(loc.locationName).isSelected());
			
			int x = 0;
			if(loc instanceof MapRectangle) {				
				MapRectangle r = (MapRectangle)loc;
				MapInformation mi = ds.getMap(r.locationName);
				MapRectangularCoordinates parentCoords = (MapRectangularCoordinates)mi.parentCoordinates;
				
				double width = parentCoords.lowerRight.x - parentCoords.upperLeft.x;
				double height = parentCoords.lowerRight.y - parentCoords.upperLeft.y;
				
				Point2D.Double centerCoordinate = new Point2D.Double();					
				centerCoordinate.x = parentCoords.lowerRight.x - (width / 2.0);
				centerCoordinate.y = parentCoords.lowerRight.y - (height / 2.0);
				
				Point upLeft = convertCoordinates(parentCoords.upperLeft.x, parentCoords.upperLeft.y);
				Point lowRight = convertCoordinates(parentCoords.lowerRight.x, parentCoords.lowerRight.y);
				
				int pixelWidth = lowRight.x - upLeft.x;
				int pixelHeight = lowRight.y - upLeft.y;
				
				
				r.longitude = centerCoordinate.x;
				r.latitude = centerCoordinate.y;
				r.width = pixelWidth;
				r.height = pixelHeight;
			}
			
			loc.setCenter(newCenter);
		}
	}
	
	/**
	 * Copies column selection into each location; locations with no column of that name keep their
	 * own flag.
	 */
	public void resetSelected(){
		Iterator<MapLocation> it = currentMap.locations.iterator();
		while(it.hasNext()){
			MapLocation loc = (MapLocation)it.next();
			if(ds.getColumnByName(loc.locationName) != null)
				loc.setSelected(ds.getColumnByName(loc.locationName).isSelected());
		}
	}
	
	/**
	 * Passes longitude, latitude and the panel's pixel size to the map's coordinate system, so
	 * results are pixels at scale 1. A system of any other kind yields (0,0).
	 */
	private Point convertCoordinates(double x, double y){
		Object[] params;
		if(currentMap.coordinates instanceof MapRectangularCoordinates){
			params = new Object[4];
			params[0] = new Double(x);
			params[1] = new Double(y);
			params[2] = new Integer(getWidth());
			params[3] = new Integer(getHeight());
		}
		else if(currentMap.coordinates instanceof MapPolarCoordinates){
			params = new Object[4];
			params[0] = new Double(x);
			params[1] = new Double(y);
			params[2] = new Integer(getWidth());
			params[3] = new Integer(getHeight());
		}else{
			System.out.println("A coordinate system is being used which does not have an implementation.");
			return new Point(0,0);
		}
		
		return (Point)currentMap.coordinates.convertCoordinates(params);
	}
	
	/**
	 * Zooming in always adds 1 to the scale. Zooming out subtracts 1 only while the scale is above
	 * 1, so 3 becomes 2, and 1 stays 1.
	 */
	public void zoom(boolean b){
		if(b)
		{
			scales(scale+1);
		}
		else
		{
			if(scale > 1.0)
			scales(scale-1);
		}
	}
	
	/**
	 * Location centers are not rescaled here; because the scale is now 1, the next paint calls
	 * setCenters, which rebuilds them.
	 */
	public void resetZoom(){
		scale = 1.0;
		center.x = (initialSize.width/2);
		center.y = (initialSize.height/2);
		setPreferredSize(initialSize);
		repaint();
	}

	/**
	 * False only when ImageIO throws, for example for a missing file; a file that exists but has
	 * no reader returns null and still counts as readable.
	 */
	public boolean checkReader(String path) {
		boolean readable = true;
		try { ImageIO.read(new File(path)); } catch (IOException e1) {readable = false; }
		return readable;
	}
		
	/**
	 * Only tests whether the classpath resource with the upper-case ".PNG" suffix exists; its
	 * contents are not read.
	 */
	public boolean checkJarReader(String patternName){
		boolean readable = true;
		InputStream in = getClass().getResourceAsStream("/resources/Patterns/"+patternName+".PNG");
		if(in == null)
			readable = false;
		return readable;
	}
	
	/**
	 * Drawing order: clamp the center, clear to black, draw the image stretched to the panel size
	 * times scale, draw transects, then pick a paint and draw each remaining shape. Transects come
	 * first so circles and other shapes are drawn over them.
	 */
	public void paintComponent(Graphics screen){
		Graphics2D screen2d = (Graphics2D)screen;
		
		center = validateCenter(center);
     
		screen2d.setColor(Color.black);
		screen2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		screen2d.fillRect(0, 0, getWidth(), getHeight());
		// Example: a 400-pixel-wide panel at scale 2 with center.x 500 draws the 800-pixel image
		// at x = -(500-200) = -300, so image columns 300 to 700 are visible.
		screen.drawImage(mapImage,
						 -(center.x-getWidth()/2),
						 -(center.y-getHeight()/2),
						 (int)(getWidth()*scale),
						 (int)(getHeight()*scale),
						 null);
		
		// setCenters produces scale-1 positions, so it runs only at scale 1; at other scales the
		// centers set by resetPointsScale would be overwritten.
		if(scale == 1)
			setCenters();
		
		for(int x=0; x<currentMap.locations.size(); x++){
			MapLocation location = (MapLocation)currentMap.locations.get(x);
			if(location instanceof MapTransect){
				MapTransect mt = (MapTransect)location;
				mt.scaleTransect(center, getWidth(), getHeight());
				screen2d.setColor(getLocationColor(location));
				screen2d.fillPolygon(mt.getTransect());
				screen2d.setColor(Color.black);
				screen2d.drawPolygon(mt.getTransect());
			}
	    }
		
		
		// Second pass: for each location, choose a color or texture, then draw its shape with it.
		for(int x=0; x<currentMap.locations.size(); x++){
			MapLocation location = (MapLocation)currentMap.locations.get(x);
			DataColumn d = ds.getColumnByName(location.locationName);
			double meLat = location.latitude;
			double meLong = location.longitude;

			boolean reachedBase = false;
			ArrayList<String> locCheck = new ArrayList<String>();
			ArrayList<Boolean> selCheck = new ArrayList<Boolean>();
			
			// Gathers every circle at exactly the same longitude and latitude, including this one;
			// more than one entry means stacked sites.
			if(location instanceof MapCircle){
			    for(int y=0; y<currentMap.locations.size(); y++){
			    	MapLocation meLoc = (MapLocation)currentMap.locations.get(y);
				    	if(meLoc.longitude == meLong && meLoc.latitude == meLat && meLoc instanceof MapCircle){
				    		locCheck.add(meLoc.locationName);
				    		selCheck.add(meLoc.isSelected());
				    	}
			    }
			}
			
			if(!adjustStuff){
				if(location instanceof MapCircle) 
				{
					// A non-informational color means a column exists, so d is not null here.
					if(getLocationColor(location) != MapLocation.COLOR_INFORMATIONAL)
					{
						DataColumn d1 = null;
						Enumeration e = d.children();
						while(e.hasMoreElements()){
							d1 = (DataColumn)e.nextElement();
							Iterator iter = d1.getData();
							double topAge_selected = 0;
							double baseAge_selected = myBase;
							double baseAge = 0;
							Datapoint p = null;
							Datapoint tmp = null;
							String pattern_name = null;
							reachedBase = false;
							
							// Only datapoints with base age at or below 0 or at or past myBase
							// count. The latest value other than "top" becomes the pattern, and
							// the scan stops at the first counted point past myBase whose pattern
							// is not "lad" or "fad". Example with myBase 100: points (0,"top"),
							// (50,"sand"), (120,"shale") skip 50 as in range and stop at 120 with
							// "shale".
							while(iter.hasNext()){
								p = (Datapoint)iter.next();

								if(p.baseAge <= topAge_selected || p.baseAge >= baseAge_selected){
									if(p.value != null && !p.value.toString().toLowerCase().equals("top")) { 
										pattern_name = p.value.toString();
									}
									
									if(p.baseAge >= baseAge_selected && pattern_name != null &&
										!pattern_name.toLowerCase().equals("lad") &&
										!pattern_name.toLowerCase().equals("fad")){
										reachedBase = true;
										break;
									}
									else{
										baseAge = p.baseAge;
										tmp = p;
									}
								}
							}
							if(reachedBase){
								if(p != null){
									try {
										if(pattern_name != null && !pattern_name.toLowerCase().equals("top") &&
												!pattern_name.toLowerCase().equals("lad") &&
												!pattern_name.toLowerCase().equals("fad")){
											// Slashes in pattern names become colons so the name
											// can serve as a file name.
											pattern_name = pattern_name.replaceAll("/", ":");
											String pat_Path = "resources/Patterns/"+pattern_name+".png";
											
											// Patterns are read from the working directory when
											// "No Data.png" reads from disk. Otherwise they come
											// from the classpath if that pattern exists there,
											// else from the "No Pattern" resource. The texture
											// tiles the image in 50x50 pixel cells.
											boolean onDisk = checkReader("resources/Patterns/No Data.png");
											boolean inJar = checkJarReader(pattern_name);

											if(onDisk){
												myPat = ImageIO.read(new File(pat_Path));												
											}else if(inJar){
												myPat = ImageIO.read(MapPanel.class.getResourceAsStream("/resources/Patterns/"+pattern_name+".PNG"));
											}else{
												myPat = ImageIO.read(MapPanel.class.getResourceAsStream("/resources/Patterns/No Pattern.PNG"));
											}		
											tp = new TexturePaint(myPat, new Rectangle(0,0,50,50));
											screen2d.setPaint(tp);
										}else{
											screen2d.setColor(getLocationColor(location));
										}
									} catch (IOException e1) {System.out.println("shit happends " + pattern_name);	}
								}else
									System.out.println("What is this? " + x + " " + location.locationName);
								// When a child column reaches the base age, its pattern decides
								// the fill and later child columns are skipped.
								if(!pattern_name.toLowerCase().equals("lad") && !pattern_name.toLowerCase().equals("fad"))
									break;
							}else{
								try {
									if(pattern_name != null && !pattern_name.toLowerCase().equals("top") &&
											!pattern_name.toLowerCase().equals("lad") &&
											!pattern_name.toLowerCase().equals("fad")){
										pattern_name = pattern_name.replaceAll("/", ":");
										String pat_Path = "resources/Patterns/"+pattern_name+".png";
										boolean onDisk = checkReader("resources/Patterns/No Data.png");
										boolean inJar = checkJarReader(pattern_name);

										if(onDisk){
											myPat = ImageIO.read(new File(pat_Path));
										}else if(inJar){
											myPat = ImageIO.read(MapPanel.class.getResourceAsStream("/resources/Patterns/"+pattern_name+".PNG"));
										}else{
											myPat = ImageIO.read(MapPanel.class.getResourceAsStream("/resources/Patterns/No Pattern.PNG"));
										}
										tp = new TexturePaint(myPat, new Rectangle(0,0,50,50));
										screen2d.setPaint(tp);
									}else{
										screen2d.setColor(getLocationColor(location));
									}
								} catch (IOException e1) {
									System.out.println("D'OH! "+pattern_name);
								}
							}
						}
					}else{
						screen2d.setColor(getLocationColor(location));
					}
				}
				else{
					// selCheck is filled only for circles, so for other shapes it is empty, the
					// selected count is 0, and the location color is used.
					if(selCheck != null && selCheck.size() != 1){
						int selectedCount = 0;
						for(int alpha = 0 ; alpha < selCheck.size() ; alpha++){
							if(selCheck.get(alpha)){
								selectedCount++;
							}
						}
						if(selectedCount == 0){
							screen2d.setColor(getLocationColor(location));
						}else{
							try{
								String pat_Path = "resources/Patterns/Partially Full.png";
								boolean onDisk = checkReader(pat_Path);
								if(onDisk){
									myPat = ImageIO.read(new File(pat_Path));
								}else{
									myPat = ImageIO.read( MapPanel.class.getResourceAsStream("/resources/Patterns/Partially Full.PNG") );
								}
								tp = new TexturePaint(myPat, new Rectangle(0,0,50,50));
								screen2d.setPaint(tp);
							} catch (IOException e1) {System.out.println("shit happends");}
						}
					}else{
						screen2d.setColor(getLocationColor(location));
					}
				}
			}else{
				// Interactive mode: when some but not all stacked circles are selected (for
				// example 1 of 3), the "Partially Full" texture is used. A single circle or a
				// non-circle has a count equal to the list size or 0, so it gets its plain
				// location color.
				try {
					int selectedCount = 0;
					for(int alpha = 0 ; alpha < selCheck.size() ; alpha++)
					{
						if(selCheck.get(alpha))
							selectedCount++;
					}
					if(selectedCount == selCheck.size() || selectedCount == 0){
						screen2d.setColor(getLocationColor(location));
					}else{
						String pat_Path = "resources/Patterns/Partially Full.png";
						boolean onDisk = checkReader(pat_Path);
						if(onDisk){
							myPat = ImageIO.read(new File(pat_Path));
						}else{
							myPat = ImageIO.read( MapPanel.class.getResourceAsStream("/resources/Patterns/Partially Full.PNG") );
						}
						tp = new TexturePaint(myPat, new Rectangle(0,0,50,50));
						screen2d.setPaint(tp);
					}
				} catch (IOException e2) {System.out.println("D'OH!");}
			}
			
			if(location instanceof MapCircle)
			{
				if(!adjustStuff){
					// Diameter grows by a quarter of SIZE per dot unit, and the shape shifts up
					// and left by 2 pixels per unit. Example: myDotSize 4 gives (1+1)*SIZE = twice
					// SIZE, shifted 8 pixels.
					double myDots = (1+(myDotSize/4.0))*MapCircle.SIZE;
					int fDots = (int)myDots;
					MapCircle circle = (MapCircle)location;
					screen2d.fillOval(circle.getCenter().x-((center.x-getWidth()/2)+2*myDotSize)-MapCircle.OFFSET, circle.getCenter().y-((center.y-getHeight()/2)+2*myDotSize)-MapCircle.OFFSET, fDots, fDots);
					screen2d.setColor(Color.black);
					screen2d.drawOval(circle.getCenter().x-((center.x-getWidth()/2)+2*myDotSize)-MapCircle.OFFSET, circle.getCenter().y-((center.y-getHeight()/2)+2*myDotSize)-MapCircle.OFFSET, fDots, fDots);
				}else{
					MapCircle circle = (MapCircle)location;
					screen2d.fillOval(circle.getCenter().x-(center.x-getWidth()/2)-MapCircle.OFFSET, circle.getCenter().y-(center.y-getHeight()/2)-MapCircle.OFFSET, MapCircle.SIZE, MapCircle.SIZE);
					screen2d.setColor(Color.black);
					screen2d.drawOval(circle.getCenter().x-(center.x-getWidth()/2)-MapCircle.OFFSET, circle.getCenter().y-(center.y-getHeight()/2)-MapCircle.OFFSET, MapCircle.SIZE, MapCircle.SIZE);
					// A red quarter-area dot in the upper left marks circles that share their
					// position with others.
					if(selCheck.size() > 1)
					{
						screen2d.setColor(Color.red);
						screen2d.fillOval(circle.getCenter().x-(center.x-getWidth()/2)-MapCircle.OFFSET, circle.getCenter().y-(center.y-getHeight()/2)-MapCircle.OFFSET, MapCircle.SIZE/2, MapCircle.SIZE/2);
					}
				}
			}
			
			if(location instanceof MapSub)
			{
				// Filled with whatever paint the selection step above left on the Graphics.
				MapSub circle = (MapSub)location;
				screen2d.fillOval(circle.getCenter().x-(center.x-getWidth()/2)-MapSub.OFFSET, circle.getCenter().y-(center.y-getHeight()/2)-MapSub.OFFSET, MapSub.SIZE, MapSub.SIZE);
				screen2d.setColor(Color.black);
				screen2d.drawOval(circle.getCenter().x-(center.x-getWidth()/2)-MapSub.OFFSET, circle.getCenter().y-(center.y-getHeight()/2)-MapSub.OFFSET, MapSub.SIZE, MapSub.SIZE);
			}
			
			// Rectangle centers are already in scaled pixels, but width and height were set at
			// scale 1, so they are multiplied by scale here and placed around the center.
			if(location instanceof MapRectangle){
				MapRectangle rectangle = (MapRectangle)location;
				screen2d.setColor(Color.yellow);
				int a = rectangle.getCenter().x - (center.x - getWidth()/2);
				int b = rectangle.getCenter().y - (center.y - getHeight()/2);
				
				a = (int)(a - ((rectangle.getWidth()/2)*scale));
				b = (int)(b - ((rectangle.getHeight()/2)*scale));
				screen2d.drawRect(a, b, (int)(rectangle.getWidth()*scale), (int)(rectangle.getHeight()*scale));
			}
		}
	}
	
	
	// Prefers an svg or png next to the gif; otherwise converts the gif to a temporary png.
	public URL getPatPath(URL gif_url)
	{
		
		String gif_string = gif_url.toString();
		URL svg_url = null;
		InputStream svg_stream;
		try
		{
			// Replaces the last three characters of the URL, so ".../a.gif" is tried as
			// ".../a.svg" and then ".../a.png"; only a null stream counts as absent.
			svg_url = new URL(gif_string.substring(0,gif_string.length()-3)+"svg");
			svg_stream = FileUtils.getInputStream(svg_url.toString());
		}
		catch (Exception e) 
		{
			svg_stream = null;
		}
		if(svg_stream != null)
		{
			return svg_url;
		}
		
		URL png_url = null;
		InputStream png_stream = null;
		try
		{
			png_url = new URL(gif_string.substring(0,gif_string.length()-3)+"png");
			png_stream = FileUtils.getInputStream(png_url.toString());
		}
		catch (Exception e)
		{
			png_stream = null;
		}
		if(png_stream != null)
		{
			return png_url;
		}
		
		InputStream gif_stream = null;
		try 
		{
			gif_stream = FileUtils.getInputStream(gif_url.toString());
		}
		catch (Exception e) 
		{
			gif_stream = null;
		}
		
		if(gif_stream != null)
		{
			URL png_converted_url;
			File png_converted_file;
			try
			{  
				// The gif is first copied into a temporary file so ImageIO can read it from disk;
				// the decoded image is then written as a temporary png and its file URL returned.
				png_converted_file = File.createTempFile("converted_gif",".png");
				File temp_gif_file = File.createTempFile("copy_of_gif", ".gif");
				FileOutputStream outstream = new FileOutputStream(temp_gif_file);
				byte[] buf = new byte[1024];
				int num_bytes_read = 0;
				while((num_bytes_read = gif_stream.read(buf)) > 0)
				{
					outstream.write(buf,0,num_bytes_read);
				}
				outstream.close();

				BufferedImage image = ImageIO.read(temp_gif_file);
				ImageIO.write(image, "png", png_converted_file);
				png_converted_url = png_converted_file.toURI().toURL();
			}
			catch(Exception ex)
			{
				Debug.print("Unable to convert gif file to png.  Exception was: " + ex.toString());
				return null;
			}
			Debug.print("Converted gif " + gif_url.toString() + " to png " + png_converted_url.toString() );
			return png_converted_url;
		}
		
		Debug.print("gif_image_path " + gif_url.toString() + " does not exist!");
		return null;
	}
	
	/**
	 * No column of this name means informational, and a grayed-out column means no interval data.
	 * A selected column is shown as selected only if every ancestor up the parent chain is also
	 * selected; otherwise it shows as available, like an unselected column.
	 */
	private Color getLocationColor(MapLocation location){		
		DataColumn column = ds.getColumnByName(location.locationName);
		boolean isInformational = ds.getColumnByName(location.locationName) == null;
		
		if(isInformational)
			return MapLocation.COLOR_INFORMATIONAL;

		if(column.grayedOut)
			return MapLocation.COLOR_NO_INTERVAL_DATA;
		if(column.isSelected()){
			boolean allFlagsSelected = true;
			while(column != null){
				if(!column.isSelected()){
					allFlagsSelected = false;
				}
				
				column = column.getColParent();
			}			
			
			if(allFlagsSelected)
				return MapLocation.COLOR_SELECTED;
			else
				return MapLocation.COLOR_AVAILABLE;
		}
		
		return MapLocation.COLOR_AVAILABLE;
	}

	/**
	 * Clamps the given point in place so the view never leaves the scaled image: x stays within
	 * [w/2, w*scale - w/2]. Example: width 400 at scale 2 gives [200, 600]. At scale 1 both bounds
	 * meet and the view is pinned.
	 */
	public Point validateCenter(Point newCenter) {
		if(newCenter.x < getWidth()/2 ){
			newCenter.x = getWidth()/2;
		}
		if(newCenter.x > (getWidth()*scale)-(getWidth()/2)){
			newCenter.x = (int)((getWidth()*scale)-(getWidth()/2));
		}
		if(newCenter.y < getHeight()/2){
			newCenter.y = getHeight()/2; 
		}
		if(newCenter.y > (getHeight()*scale)-(getHeight()/2)){
			newCenter.y = (int)((getHeight()*scale)-(getHeight()/2));
		}
		return newCenter;
	}
	
	public void mouseDragged(MouseEvent e)
	{
		Point newCenter;
		oldCenter = center;
		Point offset = new Point();
		// Offset is the previous position minus the current one, so dragging right lowers center.x
		// and the image follows the cursor. Updating mousePos makes each event pan only by its own
		// movement.
		offset.x = (int)(mousePos.getX() - e.getX());
		offset.y = (int)(mousePos.getY() - e.getY());
		mousePos = (Point)e.getPoint();
		newCenter = new Point(center.x+offset.x,center.y+offset.y);
		center = validateCenter(newCenter);
		repaint();		
	}
	
	public void mousePressed(MouseEvent e) {
			// Left and right presses both record the start point for dragging; other buttons leave
			// the previous position.
			if(SwingUtilities.isLeftMouseButton(e))
			{
				mousePos = (Point)e.getPoint();
			}
			else if(SwingUtilities.isRightMouseButton(e))
			{
				mousePos = (Point)e.getPoint();
			}
	}
	
	/**
	 * resetPointsScale must run while the field still holds the old scale. The center keeps its
	 * fraction of the image: width 400, scale 1 to 2, center.x 200 gives 0.5 of 400, then 0.5 of
	 * 800 = 400.
	 */
	public void scales(double newScale)
	{
		oldCenter = center;
		resetPointsScale(newScale);
		double xproportion = oldCenter.x/(getWidth()*scale);
		double yproportion = oldCenter.y/(getHeight()*scale);	
		scale = newScale;
		Point newCenter = new Point((int)(getWidth()*newScale*xproportion),(int)(getHeight()*newScale*yproportion));
		center = validateCenter(newCenter);
		
		repaint();
	}
	
	/**
	 * Moves each location center to the same fraction of the image at the new scale, using the
	 * field scale as the old one. Example: x 100 in a 400-pixel panel at scale 1 becomes 200 at
	 * scale 2.
	 */
	public void resetPointsScale(double newScale)
	{
		for(int x=0; x<currentMap.locations.size(); x++)
		{
			double xproportion = (currentMap.locations.get(x).getCenter().x)/(getWidth()*scale);
			double yproportion = (currentMap.locations.get(x).getCenter().y)/(getHeight()*scale);
			Point newLocation = new Point((int)(getWidth()*newScale*xproportion),(int)(getHeight()*newScale*yproportion));
			currentMap.locations.get(x).setCenter(newLocation);
		}
		return;
	}
	
	/**
	 * Same proportional rescaling as resetPointsScale, applied to one point and returned as a new
	 * Point without changing any field.
	 */
	public Point scalePoint(Point p, double newScale, double oldScale)
	{
		double xproportion = (p.x)/(getWidth()*oldScale);
		double yproportion = (p.y)/(getHeight()*oldScale);
		Point newLocation = new Point((int)(getWidth()*newScale*xproportion),(int)(getHeight()*newScale*yproportion));
		return newLocation;
	}
	
	/**
	 * Chooses a pattern name like the non-interactive fill, but uses the global settings' top and
	 * base ages and does not skip "lad" or "fad". The first child column that reaches the base age
	 * decides the name; otherwise the last pattern seen is kept. A null or "top" result becomes
	 * "No Data". The location must have a column.
	 */
	public String getPattern(MapLocation location)
	{
		DataColumn d = ds.getColumnByName(location.locationName);
		String pattern_name = null;
		
		DataColumn d1 = null;
		boolean reachedBase = false;
		boolean reachTop = false;
		Enumeration e = d.children();
		while(e.hasMoreElements())
		{
			d1 = (DataColumn)e.nextElement();
			Iterator iter = d1.getData();
			double topAge_selected = TSCreator.settings1.topAge;
			double baseAge_selected = TSCreator.settings1.baseAge;
			double baseAge = 0;
			Datapoint p = null;
			
			while(iter.hasNext())
			{
				
				p = (Datapoint)iter.next();

				if(p.baseAge <= topAge_selected || p.baseAge >= baseAge_selected){
					if(p.value != null && !p.value.toString().toLowerCase().equals("top")) { 
						pattern_name = p.value.toString();
					}
					
					if(p.baseAge >= baseAge_selected){
						reachedBase = true;
						break;
					}else{
						baseAge = p.baseAge;
					}
				}
			}
			if(reachedBase)
			{
				break;
			}
		}
		if(pattern_name == null || pattern_name.toLowerCase().equals("top"))
		{
			pattern_name = "No Data";
		}
		return pattern_name;
	}
	
	/**
	 * Scans every datapoint of every child column under the map's locations to find the base-age
	 * range, then opens a frame the size of the image with that range. The frame is placed at the
	 * top of the screen, one third of the way across.
	 */
	public void newFaciesWindow(String myMap)
	{
		MapInformation newMap = ds.getMap(myMap);
		
		BufferedImage image = readMapImage(newMap);
		if(image == null)
			return;
		
		minAge = 0;
		maxAge = 0;

		for(int x=0; x<newMap.locations.size(); x++)
		{
			MapLocation location = (MapLocation)newMap.locations.get(x);
			DataColumn d = ds.getColumnByName(location.locationName);
			DataColumn d1 = null;
			if(d != null){
				Enumeration e = d.children();
				while(e.hasMoreElements())
				{
					d1 = (DataColumn)e.nextElement();
					Iterator iter = d1.getData();
					Datapoint p = null;
					while(iter.hasNext())
					{
						p = (Datapoint)iter.next();
						// The pair (0,0) is treated as nothing seen yet. Example: ages 5, 12, 3
						// give 5/5, then max 12, then min 3.
						if(maxAge == 0 && minAge == 0)
						{
							maxAge = (double)p.baseAge;
							minAge = (double)p.baseAge;
						}
						else if(p.baseAge>maxAge){
							maxAge = (double)p.baseAge;
						} else if(p.baseAge<minAge){
							minAge = (double)p.baseAge;
						}
					}
				}
			}
		}
		// The image has loaded by this point, so its size sets the frame size.
		mfd = new MapFrame(image.getWidth(), image.getHeight(), ds, newMap.mapName, minAge, maxAge);
		
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Point myCenter = new Point(screenSize.width/3, 0);
		mfd.setLocation(myCenter);
		mfd.setVisible(true);
		mfd.setMapGenerateAction(generateAction);
	}
	
	/**
	 * Handles both clicks and, through mouseMoved, mouse moves. Positions are compared in view
	 * coordinates, which are pixel centers minus the center offset. On a move, the first location
	 * hit shows a tooltip and the method returns before the state reset at its end. On a click,
	 * circles under the point are collected, while subs, transects and rectangles act at once; a
	 * second pass then toggles a single circle or offers a menu.
	 */
	public void mouseClicked(MouseEvent e)
	{
		Point clickPoint = (Point)e.getPoint();
		ArrayList<String> lcLocations = new ArrayList<String>();
		ArrayList<Boolean> lSelected = new ArrayList<Boolean>();
		ArrayList<MapLocation> mePicList = new ArrayList<MapLocation>();
		Point centerRelPoint = new Point((int)(center.x-getWidth()/2),(int)(center.y-getHeight()/2));
		boolean circleEnc = false;

			for(int x=0; x<currentMap.locations.size(); x++)
			{
				MapLocation location = (MapLocation)currentMap.locations.get(x);
				boolean isInformational = ds.getColumnByName(location.locationName) == null;
				
				if(location instanceof MapRectangle){
					MapRectangle rectangle = (MapRectangle)location;
					if(clickPoint.x <= (rectangle.getCenter().x-(center.x-getWidth()/2))-(rectangle.getWidth()/2)*scale+(rectangle.getWidth()*scale)
						&& clickPoint.x >= (rectangle.getCenter().x-(center.x-getWidth()/2))-(rectangle.getWidth()/2)*scale
							&& clickPoint.y <= (rectangle.getCenter().y-(center.y-getHeight()/2))-(rectangle.getHeight()/2)*scale+(rectangle.getHeight()*scale)
								&& clickPoint.y >= (rectangle.getCenter().y-(center.y-getHeight()/2))-(rectangle.getHeight()/2)*scale){
						
						// For rectangles, a modifier mask of 16 opens the child map in a new
						// frame, and a mask of 4 toggles the rectangle and its column.
						if(e.getID()==MouseEvent.MOUSE_MOVED)
						{
							displayTooltip(location, e.getPoint());
							return;
						}	
						
						if(e.getModifiers() == 16){
							MapInformation newMap = ds.getMap(currentMap.locations.get(x).locationName);
							
							BufferedImage image = readMapImage(newMap);
							if(image == null)
								break;
							
							mfd = new MapFrame(image.getWidth(), image.getHeight(), ds, newMap.mapName);
							mfd.setLocationRelativeTo(null);
							mfd.setVisible(true);
							mfd.setMapGenerateAction(generateAction);
							break;
						}
						
						if(e.getModifiers() == 4){
							currentMap.locations.get(x).changeSelected();
							ds.getColumnByName(currentMap.locations.get(x).locationName).checkboxClick();
						}
					}
				}
				else if(!isInformational || e.getID() != MouseEvent.MOUSE_CLICKED)
				{
					if(location instanceof MapCircle)
					{
						MapCircle circle = (MapCircle)location;
						// The hit area is a square reaching OFFSET pixels each way from the
						// circle's on-screen center.
						if(clickPoint.x <= (circle.getCenter().x-(center.x-getWidth()/2))+MapCircle.OFFSET && clickPoint.x >= (circle.getCenter().x-(center.x-getWidth()/2))-MapCircle.OFFSET && clickPoint.y <= (circle.getCenter().y-(center.y-getHeight()/2))+MapCircle.OFFSET && clickPoint.y >= (circle.getCenter().y-(center.y-getHeight()/2))-MapCircle.OFFSET){
							if(e.getID()==MouseEvent.MOUSE_MOVED)
							{
								displayTooltip(location, e.getPoint());
								return;
							}	
							
							if(ds.getColumnByName(circle.locationName) != null)
							{
								lcLocations.add(circle.locationName);
								lSelected.add(circle.isSelected());
								mePicList.add(location);
								circleEnc = true;
							}
						}
					}
					
					else if(location instanceof MapSub)
					{
						MapSub circle = (MapSub)location;
						if(clickPoint.x <= (circle.getCenter().x-(center.x-getWidth()/2))+MapSub.OFFSET && clickPoint.x >= (circle.getCenter().x-(center.x-getWidth()/2))-MapSub.OFFSET && clickPoint.y <= (circle.getCenter().y-(center.y-getHeight()/2))+MapSub.OFFSET && clickPoint.y >= (circle.getCenter().y-(center.y-getHeight()/2))-MapSub.OFFSET){
							if(e.getID()==MouseEvent.MOUSE_MOVED)
							{
								displayTooltip(location, e.getPoint());
								return;
							}	
							if(ds.getColumnByName(circle.locationName) != null)
							{
								// Only the first sub under the click is toggled; break ends the
								// scan.
								circle.changeSelected();
								ds.getColumnByName(circle.locationName).checkboxClick();
								break;
							}
						}
					}
					
					else if(location instanceof MapTransect){
						MapTransect transect = (MapTransect)location; 
						if(transect.getTransect().contains(clickPoint)){
							if(e.getID()==MouseEvent.MOUSE_MOVED)
							{
								displayTooltip(location, e.getPoint());
								return;
							}	
							// circleEnc only reflects circles earlier in the location list, so a
							// transect listed before an overlapping circle is still toggled.
							if(ds.getColumnByName(transect.locationName) != null && !circleEnc)
							{
								transect.changeSelected();
								ds.getColumnByName(transect.locationName).checkboxClick();
							}
						}
						
					}
				}
			}
			
			for(int y=0; y<currentMap.locations.size(); y++)
			{
				MapLocation location = (MapLocation)currentMap.locations.get(y);
				// Only the interactive panel acts on circle clicks; otherwise the collected
				// circles are just stored.
				if(location instanceof MapCircle && adjustStuff)
				{
					MapCircle circle = (MapCircle)location;
					if(clickPoint.x <= (circle.getCenter().x-(center.x-getWidth()/2))+MapCircle.OFFSET && clickPoint.x >= (circle.getCenter().x-(center.x-getWidth()/2))-MapCircle.OFFSET && clickPoint.y <= (circle.getCenter().y-(center.y-getHeight()/2))+MapCircle.OFFSET && clickPoint.y >= (circle.getCenter().y-(center.y-getHeight()/2))-MapCircle.OFFSET){
						JPopupMenu n = new JPopupMenu();
						
						// Menu commands look like "ON, <column name>, <pattern>"; toggles the named column.
						ActionListener menuListener = new ActionListener(){
							public void actionPerformed(ActionEvent event)
							{
								String firstWord = event.getActionCommand();
								String[] split = firstWord.split(", ");
								String secondWord = split[1];
								circle.changeSelected();
								ds.getColumnByName(secondWord).checkboxClick();
								if(meLocations.size() > 1)
								{
									for(int z = 0 ; z < meLocations.size(); z++)
									{
										if(secondWord.equals(meLocations.get(z)))
										{
											if(!meSelected.get(z)){
												meSelected.set(z, true);
											}else{
												meSelected.set(z, false);
											}
										}
									}
								}
							}
						};
						
						// Exactly one circle with a column was under the click, so it is toggled
						// directly and no menu appears.
						if(lSelected.size()==1)
						{
							circle.changeSelected();
							ds.getColumnByName(lcLocations.get(0)).checkboxClick();
							break;
						}
						
						// One menu item per collected circle, labeled ON or OFF with its pattern
						// name; selected ones are shown in green.
						for(int i = 0 ; i < lSelected.size() ; i++){
							JMenuItem item;
							String locationName = lcLocations.get(i);
							String myPats = getPattern(mePicList.get(i));
							myPats = myPats.replaceAll("/", ":");
							if(lSelected.get(i)){
								// The icon source follows the same rule as pattern fills: disk
								// when "No Data.PNG" reads from disk, otherwise the classpath or
								// the "No Pattern" image.
								boolean onDisk = checkReader("resources/Patterns/No Data.PNG");
								boolean inJar = checkJarReader(getPattern(mePicList.get(i)));
								if(onDisk){
									item = new JMenuItem("ON, " + locationName + ", " + getPattern(mePicList.get(i)),new ImageIcon("resources/Patterns/"+myPats+".PNG"));
								}else if(inJar){
									item = new JMenuItem("ON, " + locationName + ", " + getPattern(mePicList.get(i)),new ImageIcon(getClass().getResource("/resources/Patterns/"+myPats+".PNG")));
								}else{
									item = new JMenuItem("ON, " + locationName + ", " + getPattern(mePicList.get(i)),new ImageIcon("resources/Patterns/No Pattern.PNG"));
								}
								item.setForeground(new Color(0,150,50));
								n.add(item);
							}else{
								boolean onDisk = checkReader("resources/Patterns/No Data.PNG");
								boolean inJar = checkJarReader(getPattern(mePicList.get(i)));
								if(onDisk){
									item = new JMenuItem("OFF, " + locationName + ", " + getPattern(mePicList.get(i)),new ImageIcon("resources/Patterns/"+myPats+".PNG"));
								}else if(inJar){
									item = new JMenuItem("OFF, " + locationName + ", " + getPattern(mePicList.get(i)),new ImageIcon(getClass().getResource("/resources/Patterns/"+myPats+".PNG")));
								}else{
									item = new JMenuItem("OFF, " + locationName + ", " + getPattern(mePicList.get(i)),new ImageIcon("resources/Patterns/No Pattern.PNG"));
								}
								n.add(item);
							}
							item.setMnemonic(KeyEvent.VK_B);
							item.addActionListener(menuListener);
						}
						n.show(this, clickPoint.x, clickPoint.y);
					}
				}
			}
			
			
			
		// Stored for the popup listener; a later move that hits nothing runs this method again and
		// replaces both lists.
		meLocations = lcLocations;
		meSelected = lSelected;
		tooltip.setVisible(false);
		repaint();
	}
	
	
	private void doPop(MouseEvent e)
	{
	}
	
	private void Popup(Component component, int x, int y)
	{
	}
	
	private void maybeShowPopup(MouseEvent e)
	{
	}

	public void mouseReleased(MouseEvent e)
	{
		if (e.isPopupTrigger())
	    {
			doPop(e);
	    }
	}
	
	public void mouseEntered(MouseEvent e) {
		
	}

	public void mouseExited(MouseEvent e) {
		
	}

	public void actionPerformed(ActionEvent e) {
		
	}
	
	/**
	 * Passed to each MapFrame opened from this panel from now on; frames that are already open
	 * keep the action they were given.
	 */
	public void setMapGenerateAction(TSCAction a){
		generateAction = a;
	}
	
	/**
	 * A borderless window owned by a new hidden JFrame, holding a label with the look-and-feel
	 * tooltip background.
	 */
	private void initTooltip() {
		ttLabel = new JLabel(" ");
		ttLabel.setOpaque(true);
		ttLabel.setBackground(UIManager.getColor("ToolTip.background"));
		tooltip = new JWindow(new JFrame());
		tooltip.getContentPane().add(ttLabel);
	}

	public void closeTooltip() {
		tooltip.dispose();
	}
	
	/**
	 * Builds HTML with the name, longitude/latitude (left out for transects) and a note when it is
	 * not empty. The window is resized to fit and placed 5 pixels right of the cursor and just
	 * above it, in screen coordinates.
	 */
	private void displayTooltip(MapLocation loc, Point p) {
		String text = "";
		int numberOfWordsPerLine = 5;
		
		String name = separateString(loc.getLocationName(), numberOfWordsPerLine);
		text = "<html><b>Name</b>: " + name;
		
		if(!(loc instanceof MapTransect))
			text += "<br /><b>Lon/Lat</b>: " + loc.longitude + "/" + loc.latitude;
			
		if(!loc.getNote().equalsIgnoreCase("")) {
			String note = separateString(loc.getNote(), numberOfWordsPerLine);
			text += "<br /><b>Note</b>: " + note;
		}
		text += "</html>";
		
		ttLabel.setText(text);
		tooltip.pack();
		
		if(!tooltip.isVisible())
			tooltip.setVisible(true);
		
		SwingUtilities.convertPointToScreen(p, this);
		tooltip.setLocation(p.x+5, p.y-tooltip.getHeight()-5);
		
	}
	
	/**
	 * Inserts a line break and a ten-space indent after word indexes 5, 10 and so on, so the first
	 * line holds six words and later lines five. Example: "a b c d e f g h" becomes "a b c d e f",
	 * break, indent, "g h".
	 */
	private String separateString(String line, int numberOfWords) {
		String[] words = line.split(" ");
		String result = "";
		
		for(int i = 0; i < words.length; i++) {
			result = result + words[i];
			
			if(i != words.length-1) {
				if(i != 0 && i%numberOfWords == 0) {
					result = result + "<br />";
					result = result + "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;";
				}
				else
					result = result + " ";
			}
		}
		
		return result;
	}
	
	/**
	 * Not clamped here; the next paintComponent passes it through validateCenter.
	 */
	public void setCenter(Point newCenter)
	{
		center = newCenter;
	}
	
	public double getMapScale(){
		return scale;
	}
	
	/**
	 * Changes only the field; location centers and the view center are not rescaled, unlike
	 * scales().
	 */
	public void setMapScale(double mapScale){
		scale = mapScale;
	}
	
	/**
	 * Hover runs the click hit-testing; an event id of MOUSE_MOVED makes a hit show the tooltip
	 * instead of toggling.
	 */
	public void mouseMoved(MouseEvent e) 
	{
		mouseClicked(e);
	}
}

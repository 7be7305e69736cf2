/*
 * Holds a column of hand-drawn shapes, polygons and images, placed by age on the vertical axis and
 * by an x range across the column width, and writes them to a tab-separated text format. Shapes
 * enter through addPrimitive, which widens the column's age range; convertAges transforms every
 * shape and then recomputes that range from scratch. drawData clips to the column rectangle and
 * draws only shapes whose padded extent meets the visible band. When the unit is negated, ages are
 * drawn with their sign flipped and top and base swapped. The nested interpreter and steward link
 * Datapoint rows of the column's data to spreadsheet editing.
 */
package datastore;

import datastore.ages.AgeConverter;
import datastore.editor.AbstractGroupingStewardGenerator;
import datastore.editor.GroupingSteward;

import gui.ImageGenerator;
import gui.LinkProcessor;
import gui.SVGStyleParser;
import gui.Settings;
import gui.editor.SpreadSheet;

import java.awt.Color;
import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.Vector;

import util.Debug;
import util.FileUtils;

public class FreehandColumn extends DataColumn {
  
  private static final long serialVersionUID = 1L;
  /**
   * When non-null, drawData skips the superclass drawing and only sets up or clears the image
   * generator's link processor.
   */
  public DataColumn underlay;
  /**
   * Primitive objects, kept in insertion order, which is the order they are drawn and written.
   */
  public List primitives;
  /**
   * Point x values map linearly onto the column width: xLow lands on the left edge and xHigh on
   * the right edge.
   */
  public double xLow;
  public double xHigh;
  /**
   * The age extent starts inverted, with top at positive infinity and base at negative infinity,
   * so the first point added sets both bounds.
   */
  public abstract class Primitive {
    public double topAge = Double.POSITIVE_INFINITY;
    public double baseAge = Double.NEGATIVE_INFINITY;
    public double topUnitsAdd;
    public double baseUnitsAdd;
    public String popup;
    public Map style;
    public double strokeWidth = 1;
    public String stroke = "black";
    public String fill = "none";
    public String patternFill = null;
    public void draw(ImageGenerator ig, double startx, double starty, double width, double height, Settings settings) {
      Debug.print("Parent primitive class draw");
    }
    /**
     * Example: topAge 10, settings.topAge 5, unitsPerMY 2, stroke width 1 (so topUnitsAdd is 0.5),
     * starty 100 gives (10-5)*2-0.5+100 = 109.5. When negated, the negated base becomes the top so
     * the top stays above the base.
     */
    public double getTop(ImageGenerator ig, Settings settings, double starty) {
      double topUse = topAge;
      if (unit.isNegated())
        topUse = -baseAge;
      return ((topUse - settings.topAge) * settings.unitsPerMY) - topUnitsAdd + starty;
    }
    /**
     * Mirrors getTop but adds the half-stroke padding, so top and base together enclose the
     * stroke.
     */
    public double getBase(ImageGenerator ig, Settings settings, double starty) {
      double baseUse = baseAge;
      if (unit.isNegated())
        baseUse = -topAge;
      return ((baseUse - settings.topAge) * settings.unitsPerMY) + baseUnitsAdd + starty;
    }
    public Primitive() {
    }
    /**
     * The top is converted with -1 and the base with 1; Polygon passes -1 for every point.
     */
    public void convertAges(AgeConverter conv) {
      topAge = conv.convertAge(topAge, -1);
      baseAge = conv.convertAge(baseAge, 1);
    }
    /**
     * The three keys are copied into fields, keeping the current values when a key is absent, and
     * then removed from the map so getStyleString does not emit them twice. Padding is half the
     * stroke width, for example 1 unit on each side for a width of 2.
     */
    public void setStyle(String SVGStyle) {
      style = SVGStyleParser.parseSVGStyle(SVGStyle);
      strokeWidth = SVGStyleParser.getDouble(style, "stroke-width", strokeWidth);
      stroke = SVGStyleParser.getString(style, "stroke", stroke);
      fill = SVGStyleParser.getString(style, "fill", fill);
      style.remove("stroke-width");
      style.remove("stroke");
      style.remove("fill");
      topUnitsAdd = baseUnitsAdd = strokeWidth / 2;
    }
    /*separate so if style is updated after calling setStyle before getStyleString it still displays correctly */
    public String getStyleString(ImageGenerator ig) {
      // Output order is the remaining style keys, then stroke-width, stroke and fill. When a
      // pattern is set, fill is replaced by the pattern manager's fill and keeps that value
      // afterward.
      String ret = SVGStyleParser.getStyleString(style);
      ret += SVGStyleParser.getStyleString("stroke-width", "" + strokeWidth);
      ret += SVGStyleParser.getStyleString("stroke", stroke);
      if (patternFill != null)
        fill = ig.patMan.getPatternFill(patternFill);
      ret += SVGStyleParser.getStyleString("fill", fill);
      return ret;
    }
    public void write(Writer w) throws IOException {
    }
  }
  /**
   * Tracks its points in insertion order; each addPoint widens the inherited age extent with the
   * point's y.
   */
  public class Polygon extends Primitive {
    public boolean smoothed = true;
    public boolean closed = true;
    public List points;
    public Polygon() {
      super();
      points = new Vector();
    }
    public class Point {
      public double x,y;
      boolean smooth=true;
    }
    /**
     * Example: adding points with y 5, 12 and 8 leaves topAge 5 and baseAge 12.
     */
    public void addPoint(double x, double y, boolean smooth) {
      Point p = new Point();
      p.x = x;
      p.y = y;
      p.smooth = smooth;
      points.add(p);
      if (y > baseAge)
        baseAge = y;
      if (y < topAge)
        topAge = y;
    }
    public int getNumPoints() {
      return points.size();
    }
    public void setPattern(String pat) {
      patternFill = pat;
    }
    public void convertAges(AgeConverter conv) {
      super.convertAges(conv);
      Iterator iter = points.iterator();
      while (iter.hasNext()) {
        Point p = (Point)iter.next();
        p.y = conv.convertAge(p.y, -1);
      }
    }
    /**
     * Fewer than two points draws nothing. When negated, the points are taken in reverse order and
     * y is sign-flipped. For x, with xLow 0, xHigh 100, width 50 and startx 10, p.x 40 maps to
     * 40*50/100+10 = 30. A point is sharp when it is not smooth.
     */
    public void draw(ImageGenerator ig, double startx, double starty, double width, double height, Settings settings) {
      if (points.size() < 2) 
        return;
      double[] x = new double[points.size()];
      double[] y = new double[points.size()];
      boolean[] sharp = new boolean[points.size()];
      boolean negated = false;
      if (unit != null && unit.isNegated())
        negated = true;
      for (int i=0; i < points.size(); i++) {
        Point p = (Point)points.get((negated ? (points.size()-i-1) : i));
        x[i] = ((p.x - xLow) * width / (xHigh - xLow)) + startx;
        double useY = p.y;
        if (unit != null && unit.isNegated())
          useY = -p.y;
        
        y[i] = ImageGenerator.getYFromYear(useY, starty, settings);
        sharp[i] = !p.smooth;
      }
      ig.drawSmoothPolyline(x, y, sharp, getStyleString(ig), closed);
      // The popup target is a translucent red filled copy of the same outline, always closed,
      // inside its own grouping.
      if (popup != null && settings.doPopups) { 
        ig.pushGrouping();
        ig.doPopupThings(popup, fileInfo);
        ig.drawSmoothPolyline(x, y, sharp, "stroke-width: 0; opacity: 0.5; fill: red;", true);
        ig.popGrouping();
      }
    }
    /**
     * The header line holds the "polygon" tag, then the smoothed flag or an empty field, the
     * pattern name, the style and the popup, each tab-separated. Each point then takes its own
     * line with a leading tab, x, y and "smoothed" or "sharp". Fill is left out of the style when
     * a pattern is set.
     */
    public void write(Writer w) throws IOException {
      w.write("polygon\t");
      if (smoothed)
        w.write("smoothed\t");
      else
        w.write('\t');
      if (patternFill != null)
        w.write(patternFill);
      w.write('\t');
      if (style != null)
        w.write(SVGStyleParser.getStyleString(style) + SVGStyleParser.getStyleString("stroke-width", "" + strokeWidth)
            + SVGStyleParser.getStyleString("stroke", stroke) + (patternFill == null ? SVGStyleParser.getStyleString("fill", fill) : ""));
      w.write('\t');
      if (popup != null)
        writeRichText(w, popup);
      w.write("\r\n");
      Iterator iter = points.iterator();
      while (iter.hasNext()) {
        Point p = (Point)iter.next();
        w.write("\t" + Double.toString(p.x) + "\t" + Double.toString(p.y) + "\t");
        if (p.smooth)
          w.write("smoothed");
        else
          w.write("sharp");
        w.write("\r\n");
      }
    }

  }
  /**
   * FIT, START, CENTER and END choose how the image is aligned on each axis; both axes default to
   * CENTER.
   */
  public class Image extends Primitive {
    public final static int FIT=1;
    public final static int START=2;
    public final static int CENTER=3;
    public final static int END=4;
    String filename=null;
    int ageType=CENTER;
    int xType=CENTER;
    /**
     * Throws when the filename cannot be resolved to an image URL for this column's file info.
     */
    public Image(String filename, int ageType, double topAge, double baseAge, int xType) throws Exception{
      super();
      this.filename = filename;
      this.ageType = ageType;
      this.xType = xType;
      this.topAge = topAge;
      this.baseAge = baseAge;
      if (FileUtils.getAbsoluteImageURL(filename, fileInfo) == null)
        throw(new Exception("Image not found!"));
    }
    public String getImageFilename() {
      return filename;
    }
    public void convertAges(AgeConverter conv) {
      super.convertAges(conv);
    }
    /**
     * The image spans the full column width and the vertical band between its ages. It is skipped
     * when it lies wholly above or below the visible band.
     */
    public void draw(ImageGenerator ig, double startx, double starty, double width, double height, Settings settings) {
      double topAgeUse = topAge;
      double baseAgeUse = baseAge;
      if (unit != null && unit.isNegated()) {
        topAgeUse = -baseAge;
        baseAgeUse = -topAge;
      }
      System.out.println("topUse: " + topAgeUse + "  baseUse: " + baseAgeUse );
      double y = ImageGenerator.getYFromYear(topAgeUse, starty, settings);
      double h = ImageGenerator.getYFromYear(baseAgeUse, starty, settings) - y;
      if (y + h < starty || y > starty + height)
        return;
      String 
        preserveAspectRatio = "none",
        yPart = null,
        xPart = null;
      // Example: ageType START with xType END gives "xMaxYMin". FIT or any unlisted value on
      // either axis leaves "none", so the image stretches to fill the box.
      switch(ageType) {
        case START: yPart = "YMin"; break;
        case CENTER: yPart = "YMid"; break;
        case END: yPart = "YMax"; break;
        default:;
      }
      if (yPart != null) {
        switch (xType) {
          case START: xPart = "xMin"; break;
          case CENTER: xPart = "xMid"; break;
          case END: xPart = "xMax"; break;
          default:;
        }
      }
      if (xPart != null && yPart != null)
        preserveAspectRatio = xPart + yPart;
      ig.drawImage(startx, y, width, h, 
          FileUtils.getAbsoluteImageURL(filename, fileInfo), preserveAspectRatio);      
    }
    /**
     * Writes three lines: the "image" tag and filename, the age alignment with top and base ages,
     * and the x alignment. An unlisted type writes no keyword.
     */
    public void write(Writer w) throws IOException {
      w.write("image\t" + filename + "\r\n");
      w.write("\tageType\t");
      switch(ageType) {
        case FIT: w.write("fit\t"); break;
        case START: w.write("start\t"); break;
        case CENTER: w.write("center\t"); break;
        case END: w.write("end\t"); break;
        default:;
      }
      w.write(Double.toString(topAge) + '\t' + Double.toString(baseAge) + "\r\n");
      w.write("\txtype\t");
      switch (xType) {
        case FIT: w.write("fit\r\n"); break;
        case START: w.write("start\r\n"); break;
        case CENTER: w.write("center\r\n"); break;
        case END: w.write("end\r\n"); break;
        default:;
      }
    }
  }
  public FreehandColumn(String colName) {
    this(colName, null);
  }
  /**
   * The background is white. xLow and xHigh start at 0 and the current width.
   */
  public FreehandColumn(String colName, DataColumn underlayCol) {
    super(colName);
    primitives = new Vector();
    //defaults: x range spans the column width
    xLow = 0;
    xHigh = myWidth;
    setColor(new Coloring(Color.white));
    underlay = underlayCol;
  }
  /**
   * Any custom xHigh is replaced by the new width.
   */
  public void setWidth(double newWidth) {
    super.setWidth(newWidth);
    //keep xHigh at the column width, its natural bound
    xHigh = myWidth;
  }
  /**
   * Only widens the column's range; it never narrows it.
   */
  public void addPrimitive(Primitive p) {
    primitives.add(p);
    if (p.baseAge > maxAge)
      maxAge = p.baseAge;
    if (p.topAge < minAge)
      minAge = p.topAge;
  }
  public SortedSet negateAges() {
    return null;
  }
  /**
   * Bounds are rebuilt after conversion because the old min and max no longer match the converted
   * ages.
   */
  public void convertAges(AgeConverter translator) {
    Iterator iter = primitives.iterator();
    while (iter.hasNext()) {
      Primitive prim = (Primitive)iter.next();
      prim.convertAges(translator);
    }
    updateMinMaxAges();
  }
  /**
   * Example: 3 primitives spanning ages 0 to 12 give 12/12 = 1.
   */
  public double getDataDensity() {
    //approximates the number of line segments per MY as 4*#primitives over the age range
    return (4*primitives.size())/(maxAge - minAge);
  }
  /**
   * With no primitives, minAge stays at positive infinity and maxAge at negative infinity.
   */
  public void updateMinMaxAges() {
    minAge = Double.POSITIVE_INFINITY;
    maxAge = Double.NEGATIVE_INFINITY;
    Iterator iter = primitives.iterator();
    while (iter.hasNext()) {
      Primitive prim = (Primitive)iter.next();
      if (prim.topAge < minAge)
        minAge = prim.topAge;
      if (prim.baseAge > maxAge)
        maxAge = prim.baseAge;
    }
  }
  /**
   * The clip path is built from the column rectangle and then applied to the grouping that holds
   * the primitives, so shapes reaching past the column are cut at its edges. Overlays are drawn
   * afterward, outside that clipped group.
   */
  public void drawData(ImageGenerator ig, double startx, double starty, double width, double height, Settings settings) {
    if (underlay == null)
      super.drawData(ig, startx, starty, width, height, settings);
    else {
      if (fileInfo != null)
       ig.linkProc = new LinkProcessor(fileInfo);
      else
       ig.linkProc = null;
    }
    //push clip path, draw a surrounding rect, then pop it
    String cp = ig.pushClipPath();
    ig.drawRect(startx, starty, width, height, null);
    ig.popClipPath();
    ig.pushGrouping();
    ig.setClipPath(cp);
    Iterator iter = primitives.iterator();
    while (iter.hasNext()) {
      Primitive prim = (Primitive)iter.next();
      
      //need to deflate the height a tad so that the floating point error is not treated as an intersection
      if (prim.getBase(ig, settings, starty) - 1e-6 > starty && prim.getTop(ig, settings, starty) < starty + height + 1e-6) { 
        prim.draw(ig, startx, starty, width, height, settings);
      }

    }
    ig.popGrouping();
    drawOverlays(ig, startx, starty, width, height, settings);
  }
  public void writeOverlay(Writer w) throws IOException {
    write(w, "freehand-overlay");
  }
  public void writeUnderlay(Writer w) throws IOException {
    write(w, "freehand-underlay");
  }
  public void write(Writer w) throws IOException {
    write(w, "freehand");  
  }
  /**
   * Writes the header under the given name, then each primitive's own lines; the three public
   * write methods differ only in that name.
   */
  protected void write(Writer w, String colName) throws IOException {
    writeHeader(w, colName);
    Iterator iter = primitives.iterator();
    while (iter.hasNext()) {
      Primitive p = (Primitive)iter.next();
      p.write(w);
    }
  }
  /**
   * Maps Datapoint fields to spreadsheet columns: 0 is the label, 1 is baseAge, 2 is the line type
   * and 3 is the popup.
   */
  public class PolygonTableInterpreter extends TableInterpreter {
    public String[] myNames = {"X", "Y", "Smoothed"};
    public String[] myToolTips = {"Point's x coordinate", "Point's y coordinate, as a percentage of the column width",
        "Whether or not this point should be smoothed. Blank uses the polygon's setting."};
    public Class[] myClasses = {Double.class, Double.class, Boolean.class};
    public PolygonTableInterpreter() {
      super();
      names = myNames;
      classes = myClasses;
      toolTips = myToolTips;
    }
    public void registerEditorsAndRenderers(SpreadSheet spread) {
    }
    public Object getValue(Datapoint p, int col) {
      switch (col) {
        case 0: return p.label;
        case 1: return new Double(p.baseAge);
        case 2: switch (p.lineType) {
          case Datapoint.DASHED_LINE: return "dashed";
          case Datapoint.DOTTED_LINE: return "dotted";
          default: return "";
        }
        case 3: return p.popup;
        default: return null;
      }
    }
    /**
     * Null becomes an empty string. A label equal to "TOP" marks the point as a breaker. For the
     * age, "12.5" sets 12.5, while unparseable text such as "abc" yields NaN and stores 0.
     */
    public void setValue(Datapoint p, Object value, int col) {
      if (value == null)
        value = "";
      switch (col) {
        case 0: 
          p.label = value.toString(); 
          if (p.label.compareTo("TOP") == 0) {
            p.breaker = true;
          }
          else
            p.breaker = false;
          break;
        case 1:  
          double age = Double.NaN;
          if (value instanceof Double)
            age = ((Double)value).doubleValue();
          else {
            try {
              age = Double.parseDouble(value.toString());
            }
            catch (Exception e) {
              age = Double.NaN;
            }
          }
          if (!Double.isNaN(age))
            p.baseAge = age;
          else
            p.baseAge = 0;
          break;
        case 2: 
          p.lineType = parseLineType(value);
          break;
        case 3: p.popup = value.toString(); break;
      }
    }
  }
  /**
   * Edits a group of the outer column's data points. Setting the title copies it into the series
   * of every point in the group.
   */
  public class PolygonGroupingSteward extends GroupingSteward {
    public PolygonGroupingSteward (Collection group, String title) {
      super(FreehandColumn.this.data, group, new PolygonTableInterpreter(), title);
    }
    public void setTitle(String title) {
      super.setTitle(title);
      Iterator iter = iterator();
      while (iter.hasNext()) {
        Datapoint p = (Datapoint)iter.next();
        p.series = title;
      }
    }
    /**
     * Removes the group's points from the column's data, then starts an empty group.
     */
    public void delete() {
      FreehandColumn.this.data.removeAll(groupData);
      groupData = new Vector();
    }
    /**
     * New points take the group's current title as their series.
     */
    protected void callForNewDatapoints(Datapoint p) {
      //because the label is usually going to be the same for all of them...
      p.series = getTitle();
    }
  }
  public class FreehandStewardGenerator extends AbstractGroupingStewardGenerator {
    public GroupingSteward createGroupingSteward(String type) {
      if (type.compareToIgnoreCase("polygon") == 0)
        return null;
      else if (type.compareToIgnoreCase("image") == 0)
        return null;
      return null;
    }
  }
}

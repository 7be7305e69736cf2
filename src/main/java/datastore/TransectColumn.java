/*
 * Parses a transect grid of point, line and style cells into shared points, lines and polygons,
 * then checks, draws and writes them back out. setParsedGrid interpolates the x header row and the
 * age column, records each point and line cell, and flood-fills from each style cell through
 * expandPolygon. Each border segment comes from getLine, which reuses an existing Line whenever
 * two polygons share an edge. drawData first runs generatePoints on every line, then
 * preventIntersections on every pair, then draws polygons, text and popups in that order.
 * Polygon.draw fills a drawing cache that addPopup reads and then clears. write emits the same
 * grid, polygon and text layout that the parser reads.
 */
package datastore;

import datastore.ages.AgeConverter;
import datastore.loader.ParseException;

import gui.ImageGenerator;
import gui.RichText;
import gui.SVGStyleParser;
import gui.Settings;
import gui.StringWrappingInfo;
import gui.TSCFont;
import gui.transect.TemplateGen;

import java.awt.Color;
import java.io.IOException;
import java.io.Writer;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.JPanel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import util.Geom;
import util.NumberUtils;
import util.Point;
import util.Util;
import util.Vector2D;

public class TransectColumn extends DataColumn {
    /**
     * Horizontal gap used by text wrapping; a column-wide spacing constant.
     */
    public static final int LINESPACING = 10;
    /**
     * Clipping distance given to jagged and wavy lines, both by setStyle and by
     * getClippingDistance.
     */
    public static final int CLIPPINGMARGIN = 10;
    public static final int CLIPPINGMARGIN_STRAIGHT = 2;
    /**
     * The three error colours are assigned by isValid and drawn over their lines only when
     * drawErrors is set: red for crossing lines, orange for a line used by three or more polygons,
     * green for a line used by just one.
     */
    public static final Color LINE_INTERSECT_ERROR_COLOR = new Color(255,0,0);
    public static final Color THREE_SIDED_LINE_ERROR_COLOR = new Color(255,180,0);
    public static final Color ONE_SIDED_LINE_ERROR_COLOR = new Color(0,230,0);
    /**
     * The two modes for textSize, read by TextLabel.draw: keep the font as loaded, or rescale it
     * to the label's widthFrac and ageSpread box.
     */
    public static final int KEEP_ORIGINAL_FONT = 1;
    public static final int KEEP_FONT_PROPORTIONS = 2;

    public int textSize = KEEP_FONT_PROPORTIONS;
    /**
     * Holds the GridPoint objects from the parsed grid; the lines and polygons refer to these same
     * objects, and every connection test uses ==.
     */
    public Vector points = new Vector();
    /**
     * Every Line in the column, added only through getLine, so an edge shared by two polygons is
     * one object in both polygons' line lists.
     */
    public Vector lines = new Vector();
    public Vector polygons = new Vector();
    public Vector textLabels = new Vector();

    /**
     * Data x range mapped onto the drawing width by (x-xLow)*width/(xHigh-xLow)+startx. For
     * example x=50 with width 300 and startx 10 lands at 160. getXLine also uses xLow as the start
     * value for leading blank header cells and xHigh for trailing ones.
     */
    public int xLow = 0;
    public int xHigh = 100;
    protected boolean drawErrors = false;

    /**
     * When set, addPopup shows every drawn polygon's numeric id in place of its popup text, even
     * if popups are turned off in the settings.
     */
    public boolean drawPopupIDs = false;

    /**
     * A point that remembers the grid row and column of its X cell, while x and y hold its
     * interpolated x value and age.
     */
    public class GridPoint extends Point {
        public int row;
        public int col;

        public GridPoint(int x, int y, int row, int col) {
            super(x,y);
            this.row = row;
            this.col = col;
        }

        public String toString() {
            return "\tx="+x+" y="+y+" row="+row+" col="+col;
        }
    }

    /**
     * Edge between two shared points. The a, b, an and bn endpoints are set when the line is built
     * or drawn; pX, pY and perpsV are filled by generatePoints for jagged or wavy styles. Both
     * preventIntersections and the draw methods read that generated data, so generatePoints must
     * run first in each drawing pass.
     */
    public class Line {
        public Point a;
        public Point b;
        protected Point an; // endpoints in drawing coordinates
        protected Point bn;

        protected Vector pX;             // intermediate points of the jagged/wavy line, in drawing coordinates
        protected Vector pY;
        protected Vector perpsV;         // perpendicular offset of each point from the main line

        /**
         * The default STRAIGHT is kept for a null, empty or unrecognised style string.
         */
        protected int type = STRAIGHT;
        public double amplitude = 4;
        protected double amplitudePlusMin = 0; // this is like amplitude but amplitude becomes a minimum and the maximum is amplitude+plusmin
        protected double halfperiod = 6;
        protected double periodPlusMin = 0; // this is like halfperiod but halfperiod becomes a minimum and the maximum is halfperiod+plusmin
        protected boolean interfinger = false;
        protected double interfingerHeight = 0;

        protected double clipDist = 2;  // when clipping this lines with other lines, how many pixels wide should we assume that this line is

        protected Color errorColor = null;

        public static final int STRAIGHT = 1;
        public static final int JAGGED = 2;
        public static final int WAVY = 3;

        /**
         * Endpoints that are the same object, or nearly so, only produce a console warning here;
         * isValid is what rejects them, and getLine then drops such a line.
         */
        public Line(Point a, Point b) {
            this(a,b,null);
        }
        public Line(Point a, Point b, String style) {
            this.a = a;
            this.b = b;
            setStyle(style);

            if (a == b) System.out.println("Line created with identical endpoints : "+a.toString());
                else if (a.distance(b)<0.00001) System.out.println("Line created with very close endpoints : "+a.toString()+" => \t"+b.toString());
        }

        /**
         * Rejects endpoints that are the same object or lie closer than 0.00001 in data units (x
         * value and age).
         */
        public boolean isValid() {
            if (a==b) return false;
            if (a.distance(b)<0.00001) return false;

            return true;
        }
        public void setErrorColor(Color ec) {
            this.errorColor = ec;
        }

        /**
         * Returns b only when p is a by identity; for any other point, including one not on this
         * line, it returns a.
         */
        public Point getOtherPoint(Point p) {
            if (a==p) return b;
            else return a;
        }

        // only copies style settings; see constructors for copying a and b
        public void setStyle(Line copyFrom) {
            // Copies the waveform fields only; clipDist, errorColor and the endpoints stay as they
            // are.
            this.type = copyFrom.type;
            this.amplitude = copyFrom.amplitude;
            this.amplitudePlusMin = copyFrom.amplitudePlusMin;
            this.halfperiod = copyFrom.halfperiod;
            this.periodPlusMin = copyFrom.periodPlusMin;
            this.interfinger = copyFrom.interfinger;
            this.interfingerHeight = copyFrom.interfingerHeight;
        }

        public void setStyle(String style) {
            // Style names are matched by prefix after lowercasing, so "Jagged: anything" counts as
            // jagged. A non-empty unknown name keeps the current type but still sets clipDist
            // below.
            if (style == null || style.length()==0) {
                this.type = STRAIGHT;
                return;
            }

            style = style.toLowerCase();

            // Plain jagged keeps the current amplitude and halfperiod, which default to 4 and 6.
            if (style.startsWith("jagged")) { type = JAGGED; } // could parse jagged: here too
            else if (style.startsWith("lapping")) {
                this.type = JAGGED;
                this.interfinger = true;
                interfingerHeight = 0;
                this.amplitude = 9;
                this.halfperiod = 6;
            }
            else if (style.startsWith("wavylapping")) {
                // This check has to come before the "wavy" branch, since "wavylapping" also starts
                // with "wavy".
                this.type = WAVY;
                interfinger = true;
                interfingerHeight = 0;
                this.amplitude = 9;
                this.halfperiod = 6;
            }
            else if (style.startsWith("wavy")) {
                this.amplitude=3;
                this.halfperiod=6;
                this.type = WAVY;
            }

            // Every non-empty style lands here, including unknown names that stay STRAIGHT.
            // generatePoints later replaces this value with the largest generated offset.
            this.clipDist = CLIPPINGMARGIN;
        }

        /**
         * Inverse of setStyle for the data file. Only the type and the interfinger flag are
         * encoded, so after a write and reload, lapping lines return with amplitude 9 and
         * halfperiod 6, and any randomness settings are lost.
         */
        public String getDatafileStyle() {
            String ret = "";
            if (type != STRAIGHT) {
                if (type==JAGGED) {
                    if (interfinger) ret += "lapping";
                        else ret += "jagged";
                }
                else if (type==WAVY) {
                    if (interfinger) ret += "wavylapping";
                        else ret += "wavy";
                }
                // could also write amplitude and halfperiod and +/-
            }
            return ret;
        }

        /**
         * Lines that share an endpoint object never count as crossing, so polygon edges meeting at
         * a vertex are not flagged. Otherwise the answer is whether Geom finds a crossing point
         * between the two segments.
         */
        public boolean intersects(Line o) {
            // shared endpoints don't count
            if ((this.a == o.a) || (this.a==o.b) || (this.b==o.a) || (this.b==o.b)) return false;
            Point p = Geom.getLineSegmentIntersection(this.a,this.b, o.a,o.b);
            if (p==null) return false;
            else return true;
        }

        public void generatePoints(ImageGenerator ig, double startx, double starty, double width, double height, Settings settings) {
            // Converts both endpoints to drawing coordinates. These are kept in an and bn for
            // clipping and for error drawing.
            an = normalizePoint(a, ig, startx, starty, width, height, settings);
            bn = normalizePoint(b, ig, startx, starty, width, height, settings);
            // Raises the stored amplitude itself to at least 0.25, so the change persists across
            // later drawing passes.
            if (amplitude<.25) amplitude = 0.25;

            // for jagged lines, pX and pY and perpsV hold the vectors of the polyline
            if (type==JAGGED && !TemplateGen.forTemplateGen) {
                // Jagged path, skipped during template generation. In that mode the wavy branch
                // below runs for every line type, including straight lines.
                pX = new Vector();  pY = new Vector();  perpsV = new Vector();

                double ystep_million_years;
                // With fewer than 30 units per million years, the step is stretched to
                // 0.4*30/unitsPerMY MY, so each jog stays 12 drawing units tall. For example, 15
                // units/MY gives 0.8 MY, which is 12 units. At 60 units/MY the step is 0.4 MY,
                // which is 24 units.
                if (settings.unitsPerMY < 30) {
                    // at least half an inch of vertical freedom per jog -- if necessary draw jogs worth much more than 400ky;
                    ystep_million_years = 0.4 * (1/(settings.unitsPerMY/30)); // TODO - experiment with lowering to 0.3/0.2 or equivalent
                }
                else ystep_million_years = 0.4;        // the average amount of vertical track between each jog, measured in MYBP

                double min_slope_degrees = 10;        // minimum slope beyond which divots stop getting narrow
                double min_slope_rad = Math.tan( Math.toRadians(min_slope_degrees) );
                // For a 300-unit column this gives 7.5 units; the maximum on the next line is
                // twice that, 15.
                double min_interfinger_delta_x = (width * 5 / 100) / 2;            // the narrowest that the divots can be, measured in SVG units
                double max_interfinger_delta_x = 2 * min_interfinger_delta_x;            // the largest that the divots can be, measured in SVG units
                double full_interfinger_delta_x = 15;
                // In million years, 1.5 vertical steps. It is subtracted directly from the
                // drawing-space span when num_steps is computed below.
                double min_allowable_delta_y = ystep_million_years * 1.5;       // the closest that two divots can be on the y axis, measured in MYBP (must not exceed ystep)
                double column_border_horizontal_margin = (width / 100);      // horizontal passion room between edge of column and wigwag jogs

                double ystep_document = ystep_million_years * settings.unitsPerMY;
                double min_allowable_delta_y_document = min_allowable_delta_y * settings.unitsPerMY;

                // y = mx + b
                double line_slope = ((bn.y+.01)-(an.y) ) / ((bn.x+0.01)-(an.x));
                // The slope above adds 0.01 to bn on both axes, so a line whose endpoints share an
                // x value gets a steep finite slope instead of a division by zero. The intercept
                // then follows from y = mx + b at bn.
                double line_yintercept = bn.y - (line_slope * bn.x);
                // interfinger_width slope equation: delta_x = m(slope_degrees) + b
                // delta_x = max_interfinger_delta_x when slope_degrees=90
                // delta_x = min_interfinger_delta_x when slope_degrees=min_slope_degrees
                double vertical_degrees = 90;
                // Linear map from slope angle to finger width. For width 300, m = 7.5/(10-90) =
                // -0.09375 and b = 15 + 0.9375 = 15.9375, so a 10° line gives 15 and a vertical
                // line gives 7.5.
                double m = (max_interfinger_delta_x - min_interfinger_delta_x) / (min_slope_degrees - vertical_degrees);
                double b = max_interfinger_delta_x  -  ( m * (min_slope_degrees)  );

                double line_slope_degrees = Math.abs( Math.toDegrees( Math.atan(line_slope) ) );
                double interfinger_width_delta_x = ( m * line_slope_degrees) + b;

                boolean reverse_points_when_done = false;

                Point main_line_bottom;
                Point main_line_top;
                // Jogs are built walking from the endpoint with the smaller drawing y toward the
                // larger one. The flag records whether that runs against a→b, so the lists can be
                // reversed at the end.
                if (an.y < bn.y) {
                    main_line_bottom = an;
                    main_line_top = bn;
                    reverse_points_when_done = false;
                } else {
                    main_line_bottom = bn;
                    main_line_top = an;
                    reverse_points_when_done = true;
                }

                Vector2D main_line = new Vector2D(an, bn);

                Point last_vertex = main_line_bottom;
                // Number of jogs. Example: a 100-unit drawing span, a 12-unit ystep and a 0.6
                // margin give ceil(99.4/12)=9, and the loop below runs steps 1..8, adding two
                // vertices per step, so 16 points. A span shorter than one step yields no points
                // at all.
                int num_steps = (int) Math.ceil( Math.abs( (main_line_top.y-min_allowable_delta_y - main_line_bottom.y) / ystep_document  ) );
                double vertical_threshold = 45;

                double amount_overlap = 0.005 * myWidth;
            // for each slant-sized step upwards, compute two points and connect them.
            for (int cur_step=1;  cur_step < num_steps;  cur_step++ ) {
                // calculate cur_y and next_y along the main_line
                // make allowances when there's not enough room to either side
                double cur_y = main_line_bottom.y + (cur_step * ystep_document);
                // Each step works at a fixed y; the matching x on the main line is solved from y =
                // mx + b just below.
                double next_y = cur_y + ystep_document;

                double curx_on_mainline = (cur_y - line_yintercept) / line_slope;
                double nextx_on_mainline = (next_y - line_yintercept) / line_slope;

                Point central_point_on_mainline = new Point(curx_on_mainline, cur_y);
                Point nextPoint = new Point(nextx_on_mainline, next_y);
                double x0, x1;
                
                // Columns narrower than 300 units use the width-based offset (±10 at width 200);
                // wider ones use a fixed ±15.
                if (width < 300) {
                	x0 = central_point_on_mainline.x - max_interfinger_delta_x;
                    x1 = central_point_on_mainline.x + max_interfinger_delta_x;
                }
                else {
                	x0 = central_point_on_mainline.x - full_interfinger_delta_x;
                    x1 = central_point_on_mainline.x + full_interfinger_delta_x;
                }
                
                double x0_distance = last_vertex.distance(x0, cur_y);
                double x1_distance = last_vertex.distance(x1, cur_y);

                Point first_vertex_to_add;
                Point second_vertex_to_add;

                // The side farther from the previous vertex is emitted first and the nearer side
                // second. That second vertex becomes last_vertex, so the choice alternates with
                // the path.
                if (x0_distance < x1_distance) {
                    // x0 is nearer
                    first_vertex_to_add = new Point(x1, cur_y);
                    second_vertex_to_add = new Point(x0, cur_y);
                } else {
                    // x1 is nearer
                    first_vertex_to_add = new Point(x0, cur_y);
                    second_vertex_to_add = new Point(x1, cur_y);
                }

                // Offsets are measured at right angles to the whole an→bn line. They are stored in
                // step with pX and pY, so drawing and clipping can find the main-line point under
                // each vertex.
                Vector2D vector_from_mainline_to_first_vertex = main_line.perpVectorFromLineToPoint(main_line_bottom, first_vertex_to_add);
                Vector2D vector_from_mainline_to_second_vertex = main_line.perpVectorFromLineToPoint(main_line_bottom, second_vertex_to_add);

                // for line clipping, we update the CLIPDIST value
                if (vector_from_mainline_to_first_vertex.length() > clipDist) clipDist = vector_from_mainline_to_first_vertex.length();
                // clipDist only grows here, ending at the widest jog offset of this line.
                if (vector_from_mainline_to_second_vertex.length() > clipDist) clipDist = vector_from_mainline_to_second_vertex.length();

                // store the computed points and vectors
                pX.add( new Double(first_vertex_to_add.x) );
                // pX, pY and perpsV stay index-aligned; every step appends to all three together.
                pY.add( new Double(first_vertex_to_add.y) );
                perpsV.add(vector_from_mainline_to_first_vertex);

                pX.add( new Double(second_vertex_to_add.x) );
                pY.add(new Double(second_vertex_to_add.y)  );
                perpsV.add(vector_from_mainline_to_second_vertex);
                last_vertex = second_vertex_to_add;
            }

            // if the order was reversed for amin_line_top>main_line_bottom, then put back in standard order.
            if (reverse_points_when_done) {
                // After reversing, the points run from an toward bn, which is the order addToDraw
                // expects when walking a→b.
                Collections.reverse(pX);
                Collections.reverse(pY);
                Collections.reverse(perpsV);
            }

            }

            // for wavy lines, pX/pY/pPerp hold the vectors of the curve
            else if (type==WAVY || TemplateGen.forTemplateGen) {
                // Wavy path, and also the path for every line while templates are generated.
                // Points are built relative to a and then shifted by a's drawing position.
                pX = new Vector(); pY = new Vector();  perpsV = new Vector();

                double ax = an.x; double ay = an.y;
                double bx = bn.x; double by = bn.y;

                // create a vector mainLine from a to b, then normalize it to the distance between the half-peaks
                Vector2D mainLine = new Vector2D(bx-ax, by-ay);
                double mainLength = mainLine.length();
                Vector2D perp;
                Vector2D mainLinePerp = new Vector2D(mainLine); mainLinePerp.perpSlope();

                double stepLength = halfperiod;
                // The number of half-periods is rounded to the nearest whole, with a minimum of 2,
                // and the length is then split evenly. Example: length 40 with halfperiod 6 gives
                // 6.67, rounded to 7 steps of 5.714.
                double numSteps = mainLength/halfperiod;
                if (numSteps < 2) numSteps = 2;
                double frac = numSteps-Math.floor(numSteps);
                if (frac < .5) numSteps = Math.floor(numSteps);  else numSteps = Math.floor(numSteps)+1;
                stepLength = mainLength/numSteps;
                Vector2D step1 = new Vector2D(mainLine);
                step1.setLength(stepLength);
                // Without interfingering, both steps are the same vector, so the peaks come at
                // even spacing.
                Vector2D step2 = step1;
                Vector2D halfStep = new Vector2D(step1);
                halfStep.mul(0.5);
                Vector2D interfingerVect = null;
                double slope=1;
                // For interfingering, nearly horizontal lines (|dy/dx| < 0.05) get vertical
                // fingers and all others get horizontal fingers. In the horizontal case slope is
                // recomputed as dx/dy, which makes it 0 for a perfectly vertical line.
                if (interfinger) {
                    slope = mainLine.y / mainLine.x;
                    if (Math.abs(slope) < 0.05) interfingerVect = new Vector2D(0,halfperiod);
                        else {
                            interfingerVect = new Vector2D(halfperiod,0);
                            slope = mainLine.x/mainLine.y;
                        }
                }

                // depending on which way the line goes, segments will flip one of these to start with
                Vector2D perp1;
                Vector2D perp2;

                // compute these
                if (interfinger) {
                    // perp1 and perp2 take lengths amplitude and -amplitude along the finger
                    // direction. The slope sign decides which of the two comes first.
                    if (slope > 0) {
                        perp1 = interfingerVect.setLengthR(amplitude);
                        perp2 = interfingerVect.setLengthR(-amplitude);
                    }
                    else {
                        perp1 = interfingerVect.setLengthR(-amplitude);
                        perp2 = interfingerVect.setLengthR(amplitude);
                    }

                    // adjust step based on any overlap and allowed overlap
                    Vector2D interfingerPerp = new Vector2D(interfingerVect); interfingerPerp.perpSlope();
                    // The step becomes the main line's component across the finger direction,
                    // capped at twice the even step. Near-zero, very steep or NaN slopes keep the
                    // even step. step1 then covers 2*stepLength-interfingerHeight and step2 covers
                    // interfingerHeight. With the height at 0, as the lapping styles set it, each
                    // pair of points shares one main-line position and forms a finger.
                    double newStepLength = Math.abs(mainLine.compThisInA(interfingerPerp));
                    newStepLength = Math.min(stepLength*2,newStepLength);
                    if (Math.abs(slope)<0.01 || Math.abs(slope)>10 || Double.isNaN(slope)) {
                        newStepLength = stepLength;
                    }
                    stepLength = newStepLength;
                    step1 = new Vector2D(mainLine);  step1.setLength(stepLength*2 - interfingerHeight);
                    step2 = new Vector2D(mainLine);  step2.setLength(interfingerHeight);
                }
                else {
                	// Plain waves alternate between offsets of +amplitude and -amplitude at right
                	// angles to the line.
                	perp1 = new Vector2D(mainLine);  perp1.perpSlope();  perp1.setLength(amplitude);
                    perp2 = new Vector2D(perp1);     perp2.mul(-1);
                }

                boolean using1 = false;
                Vector2D cur = new Vector2D(halfStep);
                double maxPerp = 0;
                // The walk starts half a step from a and stops within a quarter step of b. With
                // length 40 and step 5.714, points fall at 2.857+5.714k, and the last one is at
                // 37.14 because 42.86 passes the 38.57 limit, giving 7 points.
                while (cur.length() < mainLength - (stepLength/4)) {
                    perp = new Vector2D(using1 ? perp1 : perp2);
                    Vector2D step = new Vector2D(using1 ? step1 : step2);
                    if (amplitudePlusMin > 0) {
                        // The amplitude jitter is uniform in [-amplitudePlusMin/2,
                        // +amplitudePlusMin/2).
                        perp.setLength(perp.length() + (Math.random()*amplitudePlusMin - amplitudePlusMin/2));
                    }

                    // cur is relative to a; shift by a's drawing coordinates
                    Vector2D p = cur.addR(perp);

                    // Stored in absolute drawing coordinates, while perpsV keeps the offset
                    // relative to the main line.
                    pX.add(new Double(p.x+ax));
                    pY.add(new Double(p.y+ay));
                    perpsV.add(perp);

                    if (periodPlusMin > 0) {
                        Vector2D stepRand = new Vector2D(step);
                        // This works out to stepLength/4 plus a uniform value in [0,
                        // periodPlusMin), never below 0.
                        double stepLengthR = Math.max(0,(stepLength/2) + (Math.random()*periodPlusMin - (stepLength/2)/2));
                        stepRand.setLength(stepLengthR);
                        cur = cur.addR(stepRand);
                    }
                    else cur = cur.addR(step);
                    using1 = ! using1;

                    // clipDist is replaced, not grown, by the largest offset measured across the
                    // line, so the value set in setStyle does not survive here.
                    double compOnPerp = perp.compThisInA(mainLinePerp);
                    if (compOnPerp > maxPerp) maxPerp = compOnPerp;
                }

                this.clipDist = maxPerp;

            }
        }

        /**
         * preventIntersections reads this fixed margin for the other line rather than that line's
         * clipDist field: 2 for straight lines and CLIPPINGMARGIN for the others.
         */
        public double getClippingDistance() {
            switch (type) {
                case STRAIGHT: return 2;
                case JAGGED:
                case WAVY:
                    return CLIPPINGMARGIN;
                default: return 0;
            }
        }

        /**
         * Debug helpers that draw a blue dot at a point, or a green stroke for a vector from a
         * start point.
         */
        public void drawPoint(Point start, ImageGenerator ig) {
            ig.drawCircle(start.x, start.y, 1, "fill: blue;");
        }

        public void drawVector(Vector2D v, Point start, ImageGenerator ig) {
            ig.drawLine(start.x,start.y, start.x+v.x, start.y+v.y, "stroke: green; stroke-width: 0.5;");
            ig.drawCircle(start.x+v.x,start.y+v.y,1,"fill: green;");
        }

        public void preventIntersections(Line other) {
            // Only wavy-style points are shortened here; jagged lines and lines with no generated
            // points keep their geometry. The other line must have drawing endpoints from
            // generatePoints.
            if (type==JAGGED) return;
            if (this==other) return;
            if (pX==null || pY==null || other.an==null || other.bn==null) return;

            double clipDist = other.getClippingDistance();

            Vector2D mainLine = new Vector2D(an,bn);

            Vector2D mainLineOther = new Vector2D(other.an, other.bn);
            if (mainLineOther.length() < 0.00001) {
                System.out.println("BAD MAINLINEOTHER LENGTH! : "+mainLineOther.length()+" line: "+other.toString());
                return;
            }
            
            // Builds a band of half-width clipDist around the other line, with corners clipA1,
            // clipB1, clipB2 and clipA2, which this line's offset points must stay out of.
            Vector2D otherPerp = new Vector2D(mainLineOther);
            otherPerp.perpSlope();
            otherPerp.setLength(clipDist);
            Point clipA1 = other.an.addRp(otherPerp);
            Point clipB1 = other.bn.addRp(otherPerp);
            otherPerp.mul(-1);
            Point clipA2 = other.an.addRp(otherPerp);
            Point clipB2 = other.bn.addRp(otherPerp);

            Vector2D mainPerp = new Vector2D(mainLine);
            mainPerp.perpSlope();

            for (int i=0; i<pX.size(); i++) {
                double x = ((Double) pX.get(i)).doubleValue();
                double y = ((Double) pY.get(i)).doubleValue();
                Point p = new Point(x,y);
                Vector2D pPerp = (Vector2D) perpsV.get(i);
                // mainP is the point on this line's main axis from which the offset perpendicular
                // starts.
                Point mainP = p.subRp(pPerp);

                boolean perpLengthChanged = false;
                double newPerpLength = pPerp.length();

                // check inside
                if (Geom.isPointInsideQuad(mainP, clipA1,clipB1, clipB2,clipA2)) {
                    // A base point inside the band removes the offset entirely; the 0.5 floor
                    // below then applies.
                    newPerpLength = 0;
                    perpLengthChanged = true;
                }
                else {
                    // check intersections
                    Point intersect =  Geom.getLineSegmentIntersection(mainP,p,  clipA1,clipB1);
                    // When the offset segment crosses a band edge, it is cut back to end at the
                    // crossing: the new length is the old length minus the distance from p to the
                    // intersection.
                    if (intersect != null) {
                        Vector2D d = new Vector2D(p,intersect);
                        newPerpLength=Math.min(pPerp.length()-d.length(), newPerpLength);
                        perpLengthChanged = true;
                    }
                    intersect =  Geom.getLineSegmentIntersection(mainP,p,  clipA2,clipB2);
                    if (intersect != null) {
                        Vector2D d = new Vector2D(p,intersect);
                        newPerpLength=Math.min(pPerp.length()-d.length(), newPerpLength);
                        perpLengthChanged = true;
                    }
                }
                
                // check proximity to endpoints
                double dist = p.distance(other.an);
                if (dist < clipDist) {
                    double l = dist-clipDist;
                    newPerpLength=Math.min(newPerpLength,l);
                    perpLengthChanged = true;
                }
                dist = p.distance(other.bn);
                if (dist < clipDist) {
                    double l = dist-clipDist;
                    newPerpLength=Math.min(newPerpLength,l);
                    perpLengthChanged = true;
                }

                // we can't violate roundoff error here - having perplength < .... maybe less than 0.5 would round down to zero
                // by mistake, causing flattened polygons at slopes.
                if (perpLengthChanged) {
                    if (newPerpLength < 0.5) newPerpLength = 0.5;
                    // pPerp is the object stored in perpsV, so the shortened offset stays in place
                    // for later clip passes against other lines.
                    pPerp.setLength(newPerpLength);
                    p = mainP.addRp(pPerp);
                    pX.set(i,new Double(p.x));
                    pY.set(i, new Double(p.y));
                }
            }
        }

        public void draw(ImageGenerator ig, double startx, double starty, double width, double height, Settings settings,
                String style) {
            double useY;
            
            switch (type) {
                case STRAIGHT:
                    // Straight lines are mapped from data coordinates at draw time; a negated unit
                    // flips the age before it becomes a y position.
                    double ax = ((a.x-xLow)*width)/(xHigh-xLow) + startx;
                    useY = a.y;
                    if (unit != null && unit.isNegated()) useY = -useY;
                    double ay = ImageGenerator.getYFromYear(useY, starty, settings);
                    double bx = ((b.x-xLow)*width)/(xHigh-xLow) + startx;
                    useY = b.y;
                    if (unit != null && unit.isNegated()) useY = -useY;
                    double by = ImageGenerator.getYFromYear(useY, starty, settings);
                    ig.drawLine(ax,ay,bx,by,style);
                    break;
                // the member points of JAGGED and WAVY lines are already in SVG coords.
                case JAGGED:
                case WAVY:
                    Vector X = new Vector();  Vector Y = new Vector();  Vector sharpV = new Vector();
                    // The start point goes in by hand because addToDraw appends only the
                    // intermediate points and the far endpoint.
                    X.add(new Double(an.x)); Y.add(new Double(an.y));  sharpV.add(new Boolean(true));
                    addToDraw(a,X,Y,sharpV, ig, startx, starty, width, height, settings);
                    double[] x = Util.getDoubleArray(X); double y[] = Util.getDoubleArray(Y);
                    boolean sh[] =  Util.getBooleanArray(sharpV);
                    // Wavy lines draw as a smooth curve through the points, jagged ones as a plain
                    // polyline.
                    if (type==WAVY) ig.drawSmoothPolyline(x,y,sh,style,false);
                        else ig.drawPolyline(x,y,style);
                    break;
            }
        }

        // for calculating polygons, where the path can either go forward or backwards.
        // a and b may actually be swapped based on whether we are drawing left to right.
        // given that we are starting at ax,ay continuing in the direction of bx,by, add the points of this line.
        // **NOTE** it does not add the starting point of the line -- this is intended
        // to be called only for joining lines
        public Point addToDraw(Point startP, Vector x, Vector y, Vector sharp, ImageGenerator ig, double startx, double starty, double width, double height, Settings settings) {
            // Appends in reverse order when the walk enters at b. If startP is neither endpoint
            // object, it returns null and appends nothing, so a caller chaining on the return
            // value adds nothing for the remaining lines. The returned far endpoint is the entry
            // point for the next line.
            Point endP;
            boolean reverse;
            if (a == startP) { endP = b; reverse = false; }
                else if (b == startP) {endP = a; reverse = true;}
                else return null;

            switch (type) {
                case JAGGED:
                case WAVY:
                    int xSize = pX.size();
                    // Jagged points are flagged sharp and wavy points soft, so the smooth polyline
                    // draws only wavy stretches as curves.
                    Boolean sh = new Boolean(type==JAGGED);
                    for (int i=0; i<pX.size(); i++) {
                        if (reverse) {
                            x.add(pX.get(xSize-i-1));
                            y.add(pY.get(xSize-i-1));
                        }
                        else {
                            x.add(pX.get(i));
                            y.add(pY.get(i));
                        }
                        sharp.add(sh);
                    }
                    break;
            }

            // The end point is always re-derived from data coordinates, so polygon corners line up
            // with the straight-line mapping whatever the line type.
            double xd = ((endP.x-xLow)*width)/(xHigh-xLow) + startx;
            double useY = endP.y;
            if (unit != null && unit.isNegated()) useY = -endP.y;
            double yd = ImageGenerator.getYFromYear(useY, starty, settings);
            x.add(new Double(xd));
            y.add(new Double(yd));
            sharp.add(new Boolean(true));

            return endP;
        }

        public String toString() {
            return a.toString()+" => "+b.toString()+"\t ("+super.toString()+")";
        }
    }

    public class GridLine {
        /**
         * Grid position of an L cell; style holds an optional line style taken after a colon.
         */
        GridPoint loc = null;
        String style = null;

        public GridLine() {}
        public GridLine(String s) {
            // "L" alone, "L:" with nothing after, or an L cell without a colon leaves the style
            // null. "L: wavy" gives "wavy".
            if (s.compareToIgnoreCase("L")==0) return;
            // style string follows
            int colon = s.indexOf(':');
            if (colon < 0 || colon == s.length()-1) {
                // error
                return;
            }
            style = s.substring(colon+1).trim();
        }
    }

    /**
     * Text placed at point, where y is an age and x is a percentage of the column width. widthFrac
     * is a fraction of the width and ageSpread an age span; either one is ignored unless positive.
     */
    public class TextLabel {
        public RichText text;
        public TSCFont font;
        public Point point;

        public double widthFrac = -1;
        public double ageSpread = -1;

        public void draw(ImageGenerator ig, double startx, double starty, double width, double height, Settings settings) {
            double y = ImageGenerator.getYFromYear(point.y, starty, settings);
            // x is read as a percentage of the width here, not through the xLow/xHigh mapping used
            // for lines.
            double x = startx + point.x/100*width;

            StringWrappingInfo swi = new StringWrappingInfo(ig.g,text,font,1);
            swi.useOriginalLineBreaks();
            switch (textSize) {
                case KEEP_ORIGINAL_FONT: break;
                case KEEP_FONT_PROPORTIONS: 
                    // Scales the text to fit a box of widthFrac of the width by ageSpread of the
                    // visible age range, using the tighter ratio. Example: 0.5 of 300 is 150
                    // against a text width of 100, giving 1.5. An age fraction of 2/10 of 500 is
                    // 100 against a text height of 40, giving 2.5. The scale used is 1.5.
                    if (widthFrac > 0 && ageSpread > 0) {
                        double scaleX = widthFrac * width / swi.getWidth();
                        double ageFrac = ageSpread/(settings.baseAge-settings.topAge); 
                        double scaleY = ageFrac * height / swi.getHeight();
                        swi.scale(Math.min(scaleX, scaleY));
                    }
                    else if (ageSpread > 0) {
                        double ageFrac = ageSpread/(settings.baseAge-settings.topAge); 
                        double scaleY = ageFrac * height / swi.getHeight();
                        swi.scale(scaleY);
                    }
                    break;
            }

            // Shrinks text that would run past the bottom or right edge. Example: y=480 with
            // height 40 and the bottom at 500 gives a factor of 1-20/40 = 0.5.
            if (y+swi.getHeight() > starty+height) {
                double scaleToFitFactor = 1-((y+swi.getHeight()-(starty+height))/swi.getHeight());
                swi.scale(scaleToFitFactor);
            }
            if (x+swi.getWidth() > startx+width) {
                double scaleToFitFactor = 1-((x+swi.getWidth()-(startx+width))/swi.getWidth());
                swi.scale(scaleToFitFactor);
            }

            // Moves y up by the first line's ascent. If that crosses the column top, the text is
            // shrunk by the overflow fraction and pinned to starty.
            y -= (swi.lineHeights[0] - swi.descents[0]);
            if (y < starty) {
                double scaleToFitFactor = 1-((starty-y)/swi.getHeight());
                swi.scale(scaleToFitFactor);
                y = starty;
            }
            // Colour comes from the column colouring at the label's age, or null when the column
            // has none.
            ig.drawString(swi, x, y, swi.getWidth(), swi.getHeight(), 9, y, 12,
                    (TransectColumn.this.color == null) ? null : TransectColumn.this.color.getColor(point.y, point.y));
        }
    }

    /**
     * Per-column counter that numbers each new Polygon from 1. Copies keep the id of the polygon
     * they were made from.
     */
    protected int lastPolygonID = 1;

    /**
     * Closed shape whose lines run as a walk from startPoint: genStart, then genLineTo calls, then
     * genClose. The Line objects are shared with neighbouring polygons and with the column's lines
     * list.
     */
    public class Polygon {
        public Vector lines = new Vector();
        public String popup = null;
        public int id = 0;

        // There should be one visible polygon in the image for each Polygon object, and it must have a filled SVG style.
        // this is what we are going to try and use. a bunch of other fields are derived from this.
        public String originalStyle;
        public Map style;
        public double strokeWidth = 1;
        public String stroke = "black";
        public String fill = "none";
        public String patternFill = null;

        protected Point startPoint=null;
        protected Point curPoint=null;

        public Polygon() {
            this.id = lastPolygonID++;
        }

        /**
         * The line list is copied, but its Line objects and the start and current points are
         * shared with the source; the style map gets its own copy.
         */
        public Polygon(Polygon copyFrom) {
            this.id = copyFrom.id;
            if (copyFrom.lines != null && copyFrom.lines.size() > 0) 
                lines.addAll(copyFrom.lines);
            this.popup = copyFrom.popup;
            this.originalStyle = copyFrom.originalStyle;
            if (copyFrom.style != null) {
                if (style == null) style = new HashMap();
                style.putAll(copyFrom.style);
            }
            this.strokeWidth = copyFrom.strokeWidth;
            this.stroke = copyFrom.stroke;
            this.fill = copyFrom.fill;
            this.patternFill = copyFrom.patternFill;
            this.startPoint = copyFrom.startPoint;
            this.curPoint = copyFrom.curPoint;
        }

        /**
         * Clears any earlier edges; startPoint is also where write and draw begin their walks.
         */
        public void genStart(Point start) {
            lines.clear();
            startPoint = start;
            curPoint = start;
        }

        public void genLineTo(Point p, String lineStyle) {
            // A lineto to the current point is ignored; the border walk relies on this when it
            // first meets its start point.
            if (curPoint == p) return;
            // An edge that already exists keeps its first style; lineStyle only matters when
            // getLine has to create the line.
            Line l = getLine(curPoint,p, lineStyle);
            if (l==null) {
                System.out.println("Invalid line (polygon lineto): "+curPoint+" => "+p);
                return;
            }
            lines.add(l);
            curPoint=p;
        }

        public void genClose(String lineStyle) {
            // curPoint becomes null either way, ending the build; closing on the start point adds
            // no edge.
            if (curPoint == startPoint) {
                curPoint=null;
                return;
            }
            Line l = getLine(curPoint,startPoint, lineStyle);
            if (l==null) {
                System.out.println("Invalid line when closing polygon: "+curPoint+" => "+startPoint);
                return;
            }
            lines.add(l);
            curPoint=null;
        }

        public void setStyle(String SVGStyle) {
            originalStyle=SVGStyle;
            // A style with no colon is taken as a bare pattern name, leaving style null.
            if (SVGStyle.indexOf(':')<0) {
                patternFill = SVGStyle;
                return;
            }

            // Stroke, fill and pattern are moved out of the map into fields with their current
            // values as defaults. For example "fill: red; pattern: sand" sets fill to red and
            // patternFill to sand. Removing the keys avoids writing them twice in getStyleString.
            style = SVGStyleParser.parseSVGStyle(SVGStyle);
            strokeWidth = SVGStyleParser.getDouble(style, "stroke-width", strokeWidth);
            stroke = SVGStyleParser.getString(style, "stroke", stroke);
            fill = SVGStyleParser.getString(style, "fill", fill);
            patternFill = SVGStyleParser.getString(style, "pattern", patternFill);
            style.remove("pattern");
            style.remove("stroke-width"); style.remove("stroke"); style.remove("fill");
        }

        public String getStyleString(ImageGenerator ig) {
            String ret = SVGStyleParser.getStyleString(style);
            ret += SVGStyleParser.getStyleString("stroke-width",""+strokeWidth);
            ret += SVGStyleParser.getStyleString("stroke",stroke);
            // A pattern overrides and overwrites the fill field with the pattern manager's fill
            // reference.
            if (patternFill != null) fill = ig.patMan.getPatternFill(patternFill);
            ret += SVGStyleParser.getStyleString("fill",fill);
            return ret;
        }
        
        public String getDatafileStyle() {
            String ret = "";
            // Only the pattern survives a write; stroke, fill and other SVG keys are not saved.
            if (patternFill != null) ret += "pattern: " + patternFill + ";";
            return ret;
        }

        /**
         * Bounds are compared against the raw ages in the lines. For a negated unit the window is
         * flipped and negated, so top 10 and base 20 become -20 and -10.
         */
        public boolean hasPointWithinAges(double top, double base) {
            if (unit != null && unit.isNegated()) {
                double top_save = top;
                top = -base;
                base = -top_save;
            }
            Iterator lineIter = lines.iterator();
            while (lineIter.hasNext()) {
                Line l = (Line) lineIter.next();
                // The bounds are exclusive, and a polygon shows as soon as any one edge's age
                // span overlaps the window.
                if (Math.max(l.a.y, l.b.y) > top && Math.min(l.a.y, l.b.y) < base) return true;
            }
            return false;
        }

        public boolean pointHitTest(Point p) {
            // Even-odd hit test: a vertical segment from p to y=-10 is crossed an odd number of
            // times only from inside. p is in data units, and the ray's fresh endpoints never
            // count as shared with an edge.
            Line hitRay = new Line(p, new Point(p.x, -10));

            int intersectCount = 0;
            Iterator lineIter = lines.iterator();
            while (lineIter.hasNext()) {
                Line l = (Line) lineIter.next();
                if (l.intersects(hitRay)) intersectCount += 1;
            }
            if (intersectCount % 2 == 0) return false;
            else return true;
        }

        public void draw(ImageGenerator ig, double startx, double starty, double width, double height, Settings settings) {
            // Fewer than two edges cannot enclose an area, so nothing is drawn and the popup cache
            // stays empty.
            if (lines.size() < 2) return;
            Vector X = new Vector();  Vector Y = new Vector();  Vector sharpV = new Vector();

            boolean negated = false;
            if (unit != null && unit.isNegated()) negated = true;
            
            // we draw the shape as a smoothPolyline of all points, with each jagged point marked as hard
            // and soft wave points marked as soft.
            
            Point startSVG = normalizePoint(startPoint, ig, startx, starty, width, height, settings);
            // The start point goes in first because addToDraw appends only what follows the entry
            // point of each edge.
            X.add(new Double(startSVG.x));
            Y.add(new Double(startSVG.y));
            sharpV.add(new Boolean(true));

            Point curP = startPoint;
            for (int li=0; li<lines.size(); li++) {
                // For negated units the edges are walked in reverse order, still chained from
                // startPoint through each returned end point.
                Line l = (Line) lines.get(negated ? lines.size()-li-1 : li);
                curP = l.addToDraw(curP,X,Y,sharpV, ig, startx, starty, width, height, settings);
            }
            // Kept so addPopup can draw the highlight with the same outline later in the same
            // pass.
            cache_x = Util.getDoubleArray(X);   cache_y = Util.getDoubleArray(Y);   cache_sharp = Util.getBooleanArray(sharpV);

            ig.drawSmoothPolyline(cache_x, cache_y, cache_sharp, getStyleString(ig), true);
        }

        protected void addPopup(ImageGenerator ig, Settings settings) {
        	// Only acts right after draw in the same pass; the cache is cleared at the end, so a
        	// second call draws nothing.
        	if (cache_x == null) return;
        	if ((popup != null && settings.doPopups) || drawPopupIDs) {
                ig.pushGrouping();
                if (!drawPopupIDs) ig.doPopupThings(popup, fileInfo);
                    else ig.doPopupThings(""+id, fileInfo);
                ig.drawSmoothPolyline(cache_x, cache_y, cache_sharp, "stroke-width: 0; opacity: 0.5; fill: red;", true);
                ig.popGrouping();
            }

            cache_x = null; cache_y = null; cache_sharp = null;
        }

        protected double[] cache_x = null;       // temporary storage for drawing popup highlighting; see addPopup
        protected double[] cache_y = null;
        protected boolean[] cache_sharp = null;

        public String toString() {
            String ret = "polygon fill: "+patternFill +"\n"+lines.size()+" lines:\n";
            Iterator i = lines.iterator();
            while (i.hasNext()) ret += ((Line)i.next()).toString()+"\n";
            return ret;
        }
        public void write(Writer w) throws java.io.IOException {
        }
    }

    // used to keep a polygonal description of points in a grid to be later expanded into a real polygon
    public static class GridPolygon {
        /**
         * Polygon given by edges between point ids rather than by grid cells; readExtraPolygons
         * turns it into a Polygon.
         */
        public Vector lines = new Vector();
        public String style = null;
        public String popup = null;

        public static class GPLine {
            public String id1;
            public String id2;
            public String style;
        }
    }

    /**
     * New columns start white and 300 units wide.
     */
    public TransectColumn(String colName) {
        super(colName);
        setColor(new Coloring(Color.white));
        setWidth(300);
    }

    /**
     * File line number of the grid's x row, added to the row index in every error message.
     */
    protected int errorStringOffset;

    /**
     * Row 0 holds x values, column 1 holds ages, and cells start at row 1, column 2. Points and
     * line cells are recorded first, and polygons are filled from style labels only after that, so
     * every border cell is already known when a fill begins.
     */
    public void setParsedGrid(Vector grid, Vector xtraPolys, int lineOfXRow) throws ParseException {
        points.clear();     polygons.clear();
        errorStringOffset = lineOfXRow;

        Object[][] polyGrid = normalizeGrid(grid);
        Map pointIds = new HashMap();
        double[] xLine = getXLine(grid);
        Vector ageCol = getAges(grid);
        Vector foundPolyLabels = new Vector();

        for (int row=1; row<grid.size(); row++) {
            Vector line = (Vector) grid.get(row);
            double curAge = ((Double) ageCol.get(row)).doubleValue();
            for (int col=2; col<line.size(); col++) {
                Object o = line.get(col);
                if (o==null) o="";
                String cell = o.toString().trim();
                String cellType="";
                if (cell.length()>0) {
                    // The cell type is its first letter, uppercased, unless the second character
                    // is also a letter. So "X7" is a point with id 7, "L:wavy" is a line cell, and
                    // "Sand" or "Lapping" are style labels.
                    cellType = ""+cell.toUpperCase().charAt(0);
                    if (cell.length()>1 && Character.isLetter(cell.charAt(1))) cellType = cell;
                }

                // The x value and age come from the interpolated header row and age column, not
                // from the cell text.
                if (cellType.equals("X")) {
                    GridPoint p = new GridPoint(0,0,row,col);
                    p.y=curAge; p.x=xLine[col];
                    if (cell.length()>1) {
                        String id = cell.substring(1).trim();
                        if (id.length()>0) pointIds.put(id, p);
                    }
                    points.add(p);  polyGrid[row][col]=p;
                }
                else if (cellType.equals("L")) {
                    GridLine l = new GridLine(cell);
                    l.loc = new GridPoint(0,0,row,col);
                    polyGrid[row][col] = l;
                }
                // any other non-empty cell is a polygon style label
                else if (cell.length()>0) {
                    // Style cells are only queued; they stay null in polyGrid, so flood fills pass
                    // through them as interior.
                    GridPoint p = new GridPoint(0,0,row,col);
                    foundPolyLabels.add(p);
                }
            }
        }

        // A label already covered by an earlier fill is skipped, so when one region has several
        // labels, only the first in row order sets its style.
        Iterator polyLabelIter = foundPolyLabels.iterator();
        while (polyLabelIter.hasNext()) {
            GridPoint labelLoc = (GridPoint) polyLabelIter.next();
            if (polyGrid[labelLoc.row][labelLoc.col]==null) {
                Polygon poly = expandPolygon(grid, polyGrid, labelLoc.row, labelLoc.col);
                if (poly != null) polygons.add(poly);
            }
        }

        if (xtraPolys != null) readExtraPolygons(xtraPolys, pointIds);
    }

    /**
     * Builds a letter suffix by repeated division by 26. For example, index 2 gives "column 3
     * (C)".
     */
    protected String getCellColString(int col) {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        int col2 = col;
        String alphaCol = "";
        while (col2 > 0) {
            int remainder = col2 % 26;
            alphaCol = alphabet.charAt(remainder) + alphaCol;
            col2 = (col2 - remainder) / 26;
        }
        return "column "+(col+1)+" ("+alphaCol+")";
    }
    protected String getCellRowString(int row) {
        return "line "+(errorStringOffset+row);
    }
    protected String getCellString(int row, int col) {
        return "line "+(errorStringOffset+row)+" "+getCellColString(col);
    }

    /**
     * Pads every row with nulls to the longest row's length, so grid and polyGrid can be indexed
     * alike.
     */
    protected Object[][] normalizeGrid(Vector grid) {
        // just expand all the line vectors to be the same length, and return some empty grid the right size
        int maxLineSize = 0;
        for (int i=0; i<grid.size(); i++) {
            Vector line = (Vector) grid.get(i);
            if (line.size() > maxLineSize) maxLineSize = line.size();
        }
        for (int i=0; i<grid.size(); i++) {
            Vector line = (Vector) grid.get(i);
            line.setSize(maxLineSize);
        }
        return new Object[grid.size()][maxLineSize];
    }

    /**
     * Two passes. First a flood fill from the label across empty cells marks the region with this
     * polygon and collects the point and line cells it touches as border. Then a walk along that
     * border from the first point found builds the edges in order.
     */
    protected Polygon expandPolygon(Vector grid, Object[][] polyGrid, int startRow, int startCol) throws ParseException {
        Polygon poly = new Polygon();
        // set the style from the styleCol cell
        String style = getStringAt(grid, startRow, startCol);
        if (style==null) { throw new ParseException("This error shouldn't happen: Empty style at "+getCellString(startRow, startCol)); }
        poly.setStyle(style);

        int rows = polyGrid.length;
        int cols = polyGrid[0].length;
        Object[][] border = new Object[rows][cols];
        GridPoint startingPoint = null;

        // The first four offsets are orthogonal and the last four diagonal; firstNonCross marks
        // the split.
        int[] rowOffsets = new int[] {0,0, 1,-1, 1,1,-1,-1};
        int[] colOffsets = new int[] {1,-1, 0,0, 1,-1,1,-1};
        int firstNonCross = 4;

        // Use worklist and recursive checks to find outer border (and border points)
        Vector worklist = new Vector();
        GridPoint p = new GridPoint(0,0, startRow, startCol);
        worklist.add(p);
        while (worklist.size()>0) {
            p = (GridPoint) worklist.remove(0);
            Object o = polyGrid[p.row][p.col];
            // Empty cells join the region. Orthogonal neighbours are always queued, diagonal ones
            // only when they hold a point, so the fill can reach corner points but cannot leak
            // diagonally between two line cells. Repeat entries are harmless because a cell
            // already marked with this polygon falls through the checks below.
            if (o==null) {
                polyGrid[p.row][p.col] = poly;
                // add neighbors to worklist; diagonal neighbors only if they are points
                for (int i=0; i<rowOffsets.length; i++) {
                    int tRow = p.row+rowOffsets[i];
                    int tCol = p.col+colOffsets[i];
                    // Row 0 and columns 0 and 1 hold axis values, so the fill stays at row 1 or
                    // below and column 2 or right.
                    if (tRow>=1 && tRow < rows && tCol >=2 && tCol < cols
                     && (
                            (rowOffsets[i]==0 || colOffsets[i]==0) || (polyGrid[tRow][tCol] != null && polyGrid[tRow][tCol] instanceof GridPoint)
                        )
                     )
                    {
                        GridPoint newp = new GridPoint(0,0, tRow, tCol);
                        worklist.add(newp);
                    }
                }
            }
            else if (o instanceof GridPoint) {
                // The first point reached in fill order becomes the start of the border walk.
                if (startingPoint==null) startingPoint=(GridPoint) o;
                border[p.row][p.col] = o;
            }
            else if (o instanceof GridLine) {
                border[p.row][p.col] = o;
            }
            else if (o instanceof Polygon && o != poly) {
                // Reaching a cell marked by another polygon means two labels ended up in one
                // connected region.
                Polygon otherPoly = (Polygon) o;
                throw new ParseException("clashing polygon styles. \""+poly.originalStyle+"\" at "+getCellString(startRow, startCol)
                    +" conflicts with \""+otherPoly.originalStyle+"\" at "
                    +getCellString(p.row,p.col));
            }

        }

        // A region that touches no point yields no polygon, though its cells stay marked with this
        // one.
        if (startingPoint == null) return null;

        // Use worklist and one-dimensional checks to construct the border
        Vector borderWorklist = new Vector();
        // The walk starts on startingPoint. The first genLineTo there is ignored because it equals
        // the current point.
        borderWorklist.add(startingPoint);
        poly.genStart(startingPoint);
        String lineStyle = null;
        while (borderWorklist.size()>0) {
            Object o = borderWorklist.remove(0);
            if (o==null) throw new ParseException("This error shouldn't happen: border worklist item null");
            if (o instanceof GridPoint || o instanceof GridLine) {
                if (o instanceof GridPoint) {
                    p = (GridPoint) o;
                    // the style collected from the line cells since the previous point applies to this segment
                    poly.genLineTo(p, lineStyle);
                    lineStyle = null;
                } else {
                    GridLine l = (GridLine) o;
                    p = l.loc;
                    // Only the first styled line cell between two points counts.
                    if (lineStyle==null && l.style != null) lineStyle = l.style;
                }

                // Clearing the cell stops the walk from stepping back onto cells it has already
                // visited.
                border[p.row][p.col]=null; // un-claim the location as part of the border
                int nextRow = -1;
                int nextCol = -1;
                int numFound = 0;
                // iterate over ways of checking; we are looking for 1 or 2 continuation border points for straight lines (in rowOffsets, these are straight if the row or col delta is zero.).
                for (int i=0; i<rowOffsets.length && (i != firstNonCross-1 || nextRow==-1); i++) {
                    // Orthogonal neighbours are tried first, and diagonals only when none of them
                    // continues the border. A later candidate replaces an earlier one, and only
                    // the chosen cell is queued, so the walk follows a single path.
                    int tRow = p.row+rowOffsets[i];
                    int tCol = p.col+colOffsets[i];

                    if (tRow>=1 && tRow < rows && tCol >= 2 && tCol < cols) {
                        if (border[tRow][tCol] != null) {
                            if (i<firstNonCross) {
                                // if we find a continuation point, but we already had one on this edge, or we're coming from a GL point coming back to the start node, give up
                                if (  ( (numFound > 1) && (o != startingPoint)) || ((numFound > 2) && (o == startingPoint)) )  {
                                    // Too many candidates means the border branches. The start
                                    // point is allowed one more, since both of its neighbours are
                                    // still unvisited.
                                    throw new ParseException("Transect grid formatting error in \""+this.getName()+"\": at polygon \""+poly.originalStyle+"\""+
                                        " border cell ("+getCellString(p.row, p.col)+") has a choice conflict between ("+getCellString(nextRow, nextCol)+") and ("
                                        +getCellString(tRow, tCol)+")");
                                }
                                if (border[tRow][tCol] instanceof GridPoint || border[tRow][tCol] instanceof GridLine) {
                                    nextRow = tRow;  nextCol = tCol;  numFound++;
                                }
                            }
                            else {
                                // if we find a continuation point, but we already had one on this edge, or we're coming from a GL point coming back to the start node, give up
                                if (  ( (numFound > 1) && (o != startingPoint)) || ((numFound > 2) && (o == startingPoint)) )  {
                                    throw new ParseException("Transect grid formatting error in \""+this.getName()+"\": at polygon \""+poly.originalStyle+"\""+
                                            " border cell ("+getCellString(p.row, p.col)+") has a choice conflict between ("+getCellString(nextRow, nextCol)+") and ("
                                            +getCellString(tRow, tCol)+")");
                                }
                                if (border[tRow][tCol] instanceof GridPoint || border[tRow][tCol] instanceof GridLine) {
                                    nextRow = tRow;  nextCol = tCol;  numFound++;
                                }
                            }
                            if (i==firstNonCross-1 && nextRow != -1) break;
                        }
                    }
                }

                // a dangling border point is not an error; the border simply ends here
                if (nextRow != -1) {
                    borderWorklist.add(border[nextRow][nextCol]);
                }
            }
            else throw new ParseException("This error shouldn't happen: border worklist item not a point or line: "+o.getClass());
        }

        // Joins the last point back to the start, using any style gathered from trailing line
        // cells.
        poly.genClose(lineStyle);
        return poly;
    }

    /**
     * Resolves GridPolygon ids through the point ids read from the X cells. The first resolvable
     * edge starts the polygon at its id1. The last listed edge closes back to that start, so its
     * id2 is not used. Edges with an unknown id are skipped with a console message, and the
     * polygon is added even if nothing resolved.
     */
    protected void readExtraPolygons(Vector xtraPolys, Map pointIds) {
        Iterator polyIter = xtraPolys.iterator();
        while (polyIter.hasNext()) {
            GridPolygon gpoly = (GridPolygon) polyIter.next();
            Polygon poly = new Polygon();
            poly.setStyle(gpoly.style);
            poly.popup = gpoly.popup;

            boolean started = false;
            Iterator lineIter = gpoly.lines.iterator();
            while (lineIter.hasNext()) {
                GridPolygon.GPLine l = (GridPolygon.GPLine) lineIter.next();
                GridPoint p1 = (GridPoint) pointIds.get(l.id1);
                GridPoint p2 = (GridPoint) pointIds.get(l.id2);
                if (p1 != null && p2 != null) {
                    if (!started) {
                        poly.genStart(p1);
                        started = true;
                    }
                    if (lineIter.hasNext()) poly.genLineTo(p2,l.style);
                        else poly.genClose(l.style);
                }
                else {
                    if (p1 == null) System.out.println("p1 is null. p2="+l.id2+" style="+l.style);
                    if (p2 == null) System.out.println("p2 is null. p1="+l.id1+" style="+l.style);
                }
            }
            polygons.add(poly);
        }
    }

    /**
     * Debug dump of a cell grid, one tab-separated row per line; a[0] must exist.
     */
    public static String arrayToString(Object[][] a) {
        String ret = "";
        int rows = a.length;
        int cols = a[0].length;
        for (int i=0; i<rows; i++) {
            for (int j=0; j<cols; j++) {
                Object o = a[i][j];
                if (o==null) ret += "\t";
                else if (o instanceof Point) ret += "X\t";
                else if (o instanceof Line) ret += "L\t";
                else if (o instanceof Polygon) ret += ((Polygon)o).originalStyle+"\t";
                else ret += o.toString()+"\t";
            }
            ret += "\n";
        }
        return ret;
    }

    // grid generation methods
    protected double[] getXLine(Vector grid) throws ParseException {
        // Index i here lines up with grid column i, including the two axis columns.
        Vector xLineS = (Vector) grid.get(0);
        Vector xLine = new Vector();

        // track the numbered values and fill it in by interpolation. note that the empties could start or end at 0 or size+1
        double lastVal=xLow;
        // Only null cells count as blank; an empty string fails to parse and raises the error
        // below. Example with xLow 0: [null, null, 0, null, 50, null] becomes 0, 0, 0, 25, 50, 75,
        // the trailing blank filled toward xHigh 100.
        int numEmpties=0;
        for (int i=0; i<xLineS.size(); i++) {
            Object o = xLineS.get(i);
            if (o==null) {
                numEmpties++;
            }
            else {
                try {
                    double d = Double.parseDouble(o.toString());
                    // fill in empties
                    if (numEmpties>0) {
                        double step = (d-lastVal)/(numEmpties+1);
                        for (int ei=1; ei<=numEmpties; ei++) xLine.add(new Double(lastVal+step*ei));
                    }
                    xLine.add(new Double(d));
                    lastVal = d;
                    numEmpties = 0;
                }
                catch (NumberFormatException e) {
                    throw new ParseException("Transect grid formatting error:\nIn \""+this.getName()+"\" there is an invalid x-value at "
                            +getCellString(0,i)+": "+o.toString());
                }
            }
        }
        // fill in trailing empties up to xHigh
        if (numEmpties>0) {
            double step = (xHigh-lastVal)/(numEmpties+1);
            // When the last value is already at or past xHigh, a tiny fixed step keeps the
            // trailing columns increasing. For example, 100 becomes 100.00001, 100.00002.
            if (step <= 0.0000001) { // keep a minimal positive step
                step = 0.00001;
            }
            for (int ei=1; ei<=numEmpties; ei++) xLine.add(new Double(lastVal+step*ei));
        }
        return Util.getDoubleArray(xLine);
    }

    protected Vector getAges(Vector grid) throws ParseException {
        Vector ages = new Vector();
        // Index 0 stands for the x row, so ages.get(row) matches grid rows.
        ages.add(null); // dummy column not used, to match x axis indices
        double lastVal = Double.NaN;
        int numEmpties=0;
        for (int i=1; i<grid.size(); i++) {
            Vector line = (Vector) grid.get(i);
            if (line.size()<2) {
                numEmpties++;
                continue;
            }
            Object o = line.get(1);
            if (o==null || o.toString().length()==0) {
                numEmpties++;
                continue;
            }
            try {
                double d = Double.parseDouble(o.toString());
                // fill in empties
                if (numEmpties>0) {
                    if (Double.isNaN(lastVal)) throw new ParseException("Transect grid formatting error:\nIn \""+this.getName()+"\" there is are blank ages before "
                        +getCellRowString(i)+": "+o.toString());
                    // Blank age cells between two values are filled evenly, so 10, blank, blank,
                    // 16 gives 12 and 14. Blanks before the first age or after the last raise a
                    // ParseException instead.
                    double step = (d-lastVal)/(numEmpties+1);
                    for (int ei=1; ei<=numEmpties; ei++) ages.add(new Double(lastVal+step*ei));
                }
                ages.add(new Double(d));
                lastVal = d;
                numEmpties = 0;
            }
            catch (NumberFormatException e) {
                throw new ParseException("Transect grid formatting error:\nIn \""+this.getName()+"\" there is an invalid age around "
                +getCellRowString(i)+": "+o.toString());
            }
        }
        if (numEmpties>0) {
            throw new ParseException("Transect grid formatting error:\nIn \""+this.getName()+"\" there is are "+numEmpties
                +" missing ages at the bottom of the column.");
        }
        return ages;
    }

    protected static String getStringAt(Vector grid, int row, int col) {
        // Row 0 and out-of-range cells give null; a padded null cell gives an empty string.
        if (row<1 || col < 0) return null;
        if (row >= grid.size()) return null;
        Vector line = (Vector) grid.get(row);
        if (col >= line.size()) return null;
        Object o = line.get(col);
        if (o==null) return "";
        return o.toString();
    }

    /**
     * Searches all lines for one joining the two point objects in either direction, so shared
     * borders reuse one Line. A new line is stored only if valid; otherwise null is returned and
     * callers skip the edge.
     */
    protected Line getLine(Point p1, Point p2, String lineStyle) {
        Iterator iter = lines.iterator();
        while (iter.hasNext()) {
            Line l = (Line) iter.next();
            if ( (l.a==p1 && l.b==p2) || (l.b==p1 && l.a==p2) ) {
                return l;
            }
        }

        Line l = new Line(p1,p2,lineStyle);
        if (!l.isValid()) return null;
        lines.add(l);
        return l;
    }

    /**
     * Counts how many polygons use each Line. One use is marked green and still passes, while
     * three or more fail. Every ordered pair of lines is then tested for crossings, with both
     * lines marked red. Colours are set but never reset here.
     */
    public boolean isValid() {
        boolean ret = true;
        Map uses = new HashMap();
        Iterator polyIter = polygons.iterator();
        while (polyIter.hasNext()) {
            Polygon poly = (Polygon) polyIter.next();
            Iterator lineIter = poly.lines.iterator();
            while (lineIter.hasNext()) {
                Line l = (Line) lineIter.next();
                Integer useNum = (Integer) uses.get(l);
                if (useNum==null) {
                    uses.put(l, new Integer(1));
                    continue;
                }
                useNum = new Integer(useNum.intValue()+1);
                uses.put(l,useNum);
            }
        }
        Iterator keys = uses.keySet().iterator();
        while (keys.hasNext()) {
            Line l = (Line) keys.next();
            int useNum = ((Integer) uses.get(l)).intValue();
            if (useNum==1) {
                l.setErrorColor(ONE_SIDED_LINE_ERROR_COLOR);
            }
            else if (useNum>=3) {
                l.setErrorColor(THREE_SIDED_LINE_ERROR_COLOR);
                ret=false;
            }
        }

        Iterator lineIter = lines.iterator();
        while (lineIter.hasNext()) {
            Line l = (Line) lineIter.next();
            Iterator lineIter2 = lines.iterator();
            while (lineIter2.hasNext()) {
                Line l2 = (Line) lineIter2.next();
                if (l==l2) continue;
                if (l.intersects(l2)) {
                    l.setErrorColor(LINE_INTERSECT_ERROR_COLOR);
                    l2.setErrorColor(LINE_INTERSECT_ERROR_COLOR);
                    ret = false;
                    continue;
                }
            }
        }
        
        return ret;
    }

    public void setDrawErrors(boolean drawErrors) {
        this.drawErrors = drawErrors;
    }

    public Point normalizePoint(Point p, ImageGenerator ig, double startx, double starty, double width, double height, Settings settings) {
        // Same data-to-drawing mapping as straight lines. Example: x=25 in a 0..100 range on width
        // 400 from startx 0 gives 100; y goes through the year-to-y conversion after negation for
        // negated units.
        double ax = (p.x-xLow)*width/(xHigh-xLow) + startx;
        double useY = p.y;
        if (unit != null && unit.isNegated()) useY = -useY;
        double ay = ImageGenerator.getYFromYear(useY, starty, settings);
        return new Point(ax,ay);
    }

    /**
     * Returns the first polygon in list order whose outline contains p; p is in data units (x
     * value, age).
     */
    public Polygon getPolygonForPoint(Point p) {
        if (p==null) return null;

        Iterator polyIter = polygons.iterator();
        while (polyIter.hasNext()) {
            Polygon poly = (Polygon) polyIter.next();
            if (poly.pointHitTest(p)) return poly;
        }
        return null;
    }

    public void drawData(ImageGenerator ig, double startx, double starty, double width, double height, Settings settings) {
        super.drawData(ig,startx,starty,width,height, settings);

        Iterator lineIter = lines.iterator();
        while (lineIter.hasNext()) {
            Line l = (Line) lineIter.next();
            // All lines get drawing points before any clipping, because preventIntersections reads
            // the other line's an and bn.
            l.generatePoints(ig, startx,starty,width,height, settings);
        }

        lineIter = lines.iterator();
        while (lineIter.hasNext()) {
            Line l = (Line) lineIter.next();
            Iterator lineIter2 = lines.iterator();
            while (lineIter2.hasNext()) {
                Line l2 = (Line) lineIter2.next();
                if (l==l2) continue;
                // Runs over every ordered pair, so each line is trimmed against every other one.
                l.preventIntersections(l2);
            }
        }

        // TODO - is "clip to my width" going to work properly?
        String cp = ig.pushClipPath();
        // Everything after this point is clipped to the column rectangle.
        ig.drawRect(startx,starty,width,height,null);
        ig.popClipPath();
        ig.pushGrouping();
        ig.setClipPath(cp);

        // Ten drawing units expressed in million years, so a shape just outside the age window is
        // still drawn. For example, 30 units/MY gives a margin of 0.333 MY.
        double ageMargin = 10/settings.unitsPerMY;

        Iterator polyIter = polygons.iterator();
        while (polyIter.hasNext()) {
            Polygon poly = (Polygon) polyIter.next();
            // Polygons are drawn before text, so the labels sit on top.
            if (!poly.hasPointWithinAges(settings.topAge-ageMargin, settings.baseAge+ageMargin)) continue;
            poly.draw(ig, startx,starty,width,height, settings);
        }

        Iterator textIter = textLabels.iterator();
        while (textIter.hasNext()) {
            TextLabel text = (TextLabel) textIter.next();
            if (!settings.isInRange(text.point.getY())) continue;
            text.draw(ig, startx, starty, width, height, settings);
        }

        polyIter = polygons.iterator();
        while (polyIter.hasNext()) {
            Polygon poly = (Polygon) polyIter.next();
            // Uses the same age filter as the drawing loop, so addPopup is called only for
            // polygons that just filled their cache.
            if (!poly.hasPointWithinAges(settings.topAge-ageMargin, settings.baseAge+ageMargin)) continue;
            poly.addPopup(ig, settings);
        }
        
        if (drawErrors) {
            lineIter = lines.iterator();
            while (lineIter.hasNext()) {
                Line l = (Line) lineIter.next();
                // Error overlays use the drawing endpoints from generatePoints and are drawn
                // straight even for wavy or jagged lines.
                if (l.errorColor == null) continue;
                ig.drawLine(l.an.x,l.an.y,l.bn.x,l.bn.y,""
                    +"stroke-width: 2; stroke: "
                    +"rgb("+l.errorColor.getRed()+","+l.errorColor.getGreen()+","+l.errorColor.getBlue()
                    +");");
            }
        }

        ig.popGrouping();
    }

    public JPanel getOptionsPanel() {
        // Created lazily and empty; there are no transect-specific options.
        if (optionsPanel==null) {
            optionsPanel = new JPanel();
        }
        return optionsPanel;
    }

    public SortedSet negateAges() {
        return super.negateAges();
    }

    public void convertAges(AgeConverter translator) {
        // Lines hold these same point objects, so their endpoints move with them.
        Iterator iter = points.iterator();
        while (iter.hasNext()) {
            Point p = (Point) iter.next();
            p.y = translator.convertAge(p.y, -1);
        }

        // don't forget to convert the text label heights too
        iter = textLabels.iterator();
        while (iter.hasNext()) {
            TextLabel text = (TextLabel) iter.next();
            text.point.y = translator.convertAge(text.point.y, -1);
        }

        // Refreshes the column's age range after the shift.
        updateMinMaxAges();
    }

    public double getDataDensity() {
        updateMinMaxAges();
        // Points and labels per million years; for example, 20 items over 10 MY gives 2.
        double density=((double)(points.size()+textLabels.size()))/(maxAge-minAge);
        return density;
    }

    public void readOneSetting(Element setting, Settings settings) {
        super.readOneSetting(setting, settings);
    }

    public void readSettings(Element element, Settings settings) {
        super.readSettings(element, settings);
    }

    public void updateMinMaxAges() {
        // With no points or labels, minAge stays at positive infinity and maxAge at negative
        // infinity.
        minAge = Double.POSITIVE_INFINITY;
        maxAge = Double.NEGATIVE_INFINITY;
        Iterator iter = points.iterator();
        while (iter.hasNext()) {
            Point p = (Point) iter.next();
            maxAge = Math.max(p.y, maxAge);
            minAge = Math.min(p.y, minAge);
        }
        iter = textLabels.iterator();
        while (iter.hasNext()) {
            TextLabel text = (TextLabel) iter.next();
            maxAge = Math.max(text.point.y, maxAge);
            minAge = Math.min(text.point.y, minAge);            
        }
     }

    /**
     * Writes the layout setParsedGrid reads: an x header row, one row per distinct age with X<id>
     * cells, then POLYGON blocks listing vertex ids, then TEXT lines. Ids are numbered from 1 in
     * the order of points.
     */
    public void write(Writer w) throws IOException {
        writeHeader(w, "transect");
        Map ids = new HashMap();
        int curId = 1;

        // grid start
        SortedMap xs = new TreeMap();
        SortedMap ages = new TreeMap();
        Iterator pointIter = points.iterator();
        while (pointIter.hasNext()) {
            Point p = (Point) pointIter.next();
            Double x = new Double(p.x);
            Double age = new Double(p.y);
            // Distinct x values and ages become sorted column and row indexes. Points with the
            // same value share a column or row, and two points at the same x and age write to the
            // same cell.
            if (!xs.containsKey(x)) xs.put(x, new Integer(-1));
            if (!ages.containsKey(age)) ages.put(age, new Integer(-1));
            ids.put(p, ""+curId);
            curId++;
        }

        // re-iterate after creating all the IDs
        w.write("\t");
        Iterator keyIter = xs.keySet().iterator();
        int i=0;
        while (keyIter.hasNext()) {
            Double key = (Double) keyIter.next();
            xs.put(key, new Integer(i));
            w.write("\t"+NumberUtils.formatDouble(key.doubleValue()));    i++;
        }
        w.write("\r\n");

        double ageArray[] = new double[ages.size()];
        keyIter = ages.keySet().iterator();
        i=0;
        while (keyIter.hasNext()) {
            Double key = (Double) keyIter.next();
            ages.put(key, new Integer(i));
            ageArray[i] = key.doubleValue();
            i++;
        }

        String[][] grid = new String[ages.size()][xs.size()];
        pointIter = points.iterator();
        while (pointIter.hasNext()) {
            Point p = (Point) pointIter.next();
            int col = ((Integer)xs.get(new Double(p.x))).intValue();
            int row = ((Integer)ages.get(new Double(p.y))).intValue();

            Object id = ids.get(p);
            if (id==null) {
                System.out.println("Writing a point without an ID! skipping : "+p.toString());
                continue;
            }
            grid[row][col] = "X"+id.toString();
        }

        for (int row=0; row<grid.length; row++) {
            String line[] = grid[row];
            // Each row starts with a blank label cell, then the age, matching column 1 as the age
            // column on reading.
            w.write("\t"+NumberUtils.formatDouble(ageArray[row]));
            for (int col=0; col<line.length; col++) {
                w.write("\t");
                if (grid[row][col] != null) w.write(grid[row][col]);
            }
            w.write("\r\n");
        }

        Iterator iter;
        iter = polygons.iterator();
        while (iter.hasNext()) {
            Polygon poly = (Polygon) iter.next();
            w.write("POLYGON\t"+poly.getDatafileStyle());
            if (poly.popup != null && poly.popup.trim().length()>0) {
                // line breaks typed in the loader's popup editor are written as <br>, so the entry stays on one line
                w.write("\t");
                // Popup text goes on the POLYGON line after the style.
                writeRichText(w, poly.popup.trim());
            }
            w.write("\r\n");

            // Walks the edges from startPoint, writing the current vertex id and then, on an
            // indented line, the style of the edge leaving it. Returning to the start ends the
            // walk.
            Point curPoint = poly.startPoint;
            int numPointsWritten = 0;
            Iterator lineIter = poly.lines.iterator();
            while (lineIter.hasNext() && curPoint != null) {
                Line l = (Line) lineIter.next();
                String id;
                id = (String) ids.get(curPoint);
                if (id==null) {
                    System.out.println("ID IS NULL WHEN WRITING");
                    continue;
                }
                w.write("\t"+id+"\r\n");       numPointsWritten++;
                String lineStyle = l.getDatafileStyle();
                if (lineStyle != null && lineStyle.length()>0) {
                    w.write("\t\t"+lineStyle+"\r\n");
                }
                curPoint = l.getOtherPoint(curPoint);
                if (curPoint==poly.startPoint) curPoint=null;
            }
            // A mismatch means the edges did not form one chain from startPoint, so some vertices
            // are missing from the output.
            if (numPointsWritten != poly.lines.size()) {
                System.out.println("Number of points written for "+name+" polygon "+poly.getDatafileStyle()+" is wrong."
                +" Expected: "+poly.lines.size()+" but only found "+numPointsWritten+" points.");
            }
        }

        Iterator textIter = textLabels.iterator();
        while (textIter.hasNext()) {
            TextLabel text = (TextLabel) textIter.next();
            w.write("TEXT\t");
            // Age first, then x as a percentage, matching TextLabel.draw.
            w.write(NumberUtils.formatDouble(text.point.y) + "\t" +  NumberUtils.formatDouble(text.point.x)  +"\t");
            writeRichText(w, text.text.getOriginalString());
            w.write("\t");
            w.write(""+text.font.getSVGStyleNoColor()+"\t");
            if (text.ageSpread > 0) w.write(NumberUtils.formatDouble(text.ageSpread));
            w.write("\t");
            // widthFrac is written as a percentage, while ageSpread is written in age units; unset
            // values leave empty fields.
            if (text.widthFrac > 0) w.write(NumberUtils.formatDouble(text.widthFrac*100));
            w.write("\r\n");
        }
    }

    public void writeSettings(Element element, Document doc) {
        super.writeSettings(element, doc);
    }
}

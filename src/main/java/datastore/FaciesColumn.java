package datastore;

import datastore.ages.AgeConverter;

import gui.ImageGenerator;
import gui.Settings;

import java.awt.Color;
import java.awt.FontMetrics;
import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.Vector;

import javax.swing.JPanel;

import path.ResPath;

import util.NumberUtils;
import util.Util;

public class FaciesColumn extends DataColumn {

    private static final long serialVersionUID = 1L;



    /** default background color */
    public static final Color defaultBackground = new Color(255, 255, 255);


    /**
       create a new facies column
    */
    public FaciesColumn(String colName)
    {
        super(colName);
        iconPath = ResPath.getPath("icons.col_icon_chron");
        setWidth(60.0);

        color = new Coloring(defaultBackground);
    }


    /**
       for use by subclasses who plan to set their own icon paths
    */
    protected FaciesColumn(String colName, boolean imAChron) { super(colName); }



    /**
       returns the options panel, creating an empty one if needed
    */

    public JPanel getOptionsPanel() {
	if (optionsPanel == null) {
	    optionsPanel = new JPanel();
	}
	return optionsPanel;
    }


    /**
       Facies column method for negating ages
    */

    public SortedSet negateAges() {
	return negateAgesBreakerBased();
    }


    // Empty column check
    public boolean grayOutIfEmpty(double topAge, double baseAge, boolean en) {
	super.grayOutIfEmpty(topAge, baseAge, en);
	getDrawingData();

        // get brand new data iterator from column
        Iterator iter = getDrawingData();

        double curTop = topAge; // local variable for TOP Age
        double curBase = baseAge; // local variable for BASE (BOTTOM) Age 
        int count = 0; // Initialize number of hits
        boolean lastGO = grayedOut; // save state 


	Datapoint p, p1 = null;
        double outBase = 0.0, outPrev = 0.0; // init outcrop base values 
        int dis1 = 0, dis2 = 0, dis3 = 0; // init distance values 
        int count_final = 0; // init final count
        if (isOutcrop) // if statement branch for outcrops
        { 
            // inverted range: keep the current state
            if (curTop < curBase) {
                return grayedOut;
            }
   
            // Outcrop ages are negated, so the range is valid only while curTop exceeds curBase;
            // the 0.000001 margin also stops the loop when the two are equal within rounding.
            while (iter.hasNext() && !(curTop + 0.000001 <= curBase))  // set count if values are within boundaries
            {
                p = (Datapoint) iter.next();
                // Outcrop points are compared on the negated base age, which puts them on the same
                // axis as curTop and curBase.
                outBase = -p.baseAge;
                if (outBase <= curTop && outBase >= curBase) {
                    count++;
                }
                if(p1 != null){ // more than one point
                        // The casts to int truncate before Math.abs, so a distance under one unit
                        // counts as zero; a base age of 12.7 against a top of 12.1 gives dis2 = 0.
                        dis1 = Math.abs((int) (outBase - curBase));// distance between point and base age
                        dis2 = Math.abs((int) (outBase - curTop)); // distance between point and top age
                        dis3 = Math.abs((int) (outBase - outPrev)); // distance between point and previous point
                        // A "TOP" point at or beyond the base, reached by a step at least as large
                        // as its distance to the top, zeroes the count, which clears any earlier
                        // hit.
                        if(dis3 >= dis2){ // if ( distance to previous point is greater than or equal to distance to top age )
                                if(curBase >= outBase) { // and if ( bottom age is greater than or equal to point ) 
					if(p.value.toString().equals("TOP")){ // and if ( value equals "TOP" )
                                			count = 0; // then count is zero
					}
				}
                        }
                        // The same case with any value other than "TOP" forces the count to one,
                        // so a point that spans the whole range counts as a hit.
                        if(dis3 >= dis2){ // if ( distance to previous point is greater than or equal to distance to top age )
                                if(curBase >= outBase) { // and if ( bottom age is greater than or equal to point ) 
					if(!p.value.toString().equals("TOP")){ // and if ( value does not equal "TOP" )
							count = 1; // then count is one
					}
				}
                        }
                }
                p1 = p; // set previous point equal to new point 
                outPrev = outBase; // remember this point's outcrop base
                if(count != 0){ // if ( count is not zero )
                        count_final = 1; // final count = 1
                }
            }
        }
        else
        { 
            // Non-outcrop ages increase downward, so the loop runs only while curTop is less than
            // curBase, with the same rounding margin.
            while (iter.hasNext() && !(curTop + 0.000001 >= curBase)) // set count if values are within boundaries
            {
                p = (Datapoint) iter.next();
                // A hit is a base age inside the closed interval from curTop to curBase.
                if (p.baseAge <= curBase && p.baseAge >= curTop) {
                    count++;
                }
                if(p1 != null){ // more than one point 
                        dis1 = Math.abs((int) (p.baseAge - curBase)); // distance between point and base age
                        dis2 = Math.abs((int) (p.baseAge - curTop)); // distance between point and top age
                        dis3 = Math.abs((int) (p.baseAge - p1.baseAge)); // distance between point and previous point
                        if(dis3 >= dis2){ // if ( distance to previous point is greater than or equal to distance to top age )
                                if(curBase <= p.baseAge) { // and if ( bottom age is less than or equal to point ) 
                                	if(p.value.toString().equals("TOP")){ // and if ( value equals "TOP" )
                                		count = 0; // then count is zero
					}
				}
                        }
                        if(dis3 >= dis2){ // if ( distance to previous point is greater than or equal to distance to top age )
                                if(curBase <= p.baseAge) { // and if ( bottom age is less than or equal to point )
                                	if(!p.value.toString().equals("TOP")){ // and if ( value does not equal "TOP" )
                                		count = 1; // then count is one
					}
				}
                        }
                }
                p1 = p; // set previous point equal to new point
                if(count != 0){ // if ( count is not zero )
                        count_final = 1; // final count = 1
                }
            }
        }
        // count_final records whether either loop ever had a hit, even if count was later reset.
        if(count_final == 0 && en) // statements to enable and disable data 
        {
                NoDataInDataColumn = true; // data does not exist
                grayedOut = true; // gray out flag is a go

                //gray out parent and siblings, when they are the rest of this column's series

                DataColumn d = (DataColumn) parent; // parent column
		// Every sibling, this column included, is marked grayed and computed, so one facies
		// column's result applies to the whole series.
		if (d instanceof BlockSeriesMetaColumn) {
		for(int i = 0; i < d.getChildCount(); i++){ 
                                DataColumn c = (DataColumn) d.getChildAt(i);
                                c.grayedOut = true;
                                c.NoDataInDataColumn = true;
                                c.grayedOutAlreadyComputed = true;

                        }
                d.NoDataInDataColumn = true; // set statements
		d.grayedOut = true;
		}

                // The show event fires only when the gray state changed.
                if (lastGO != grayedOut){ // ping that the column changed
                        fireChange(DataColumn.DEFAULT_SHOW_COL);
		}
                fireChange(3); // fire registered listeners that properties have changed
	}
	else
       {
                NoDataInDataColumn = false; // data exists
                grayedOut = false; // gray out flag is a stop


                // enable children and siblings of its series

                DataColumn d = (DataColumn) parent; // parent column
		if (d instanceof BlockSeriesMetaColumn) {
                for(int i = 0; i < d.getChildCount(); i++){
                        DataColumn c = (DataColumn) d.getChildAt(i);
                        c.grayedOut = false;
                        c.NoDataInDataColumn = false;
			c.grayedOutAlreadyComputed = true;
                }
                d.NoDataInDataColumn = false; // set statements
                d.grayedOut = false;
		}

 
                if (lastGO != grayedOut){ // ping that the column changed
                        fireChange(DataColumn.DEFAULT_SHOW_COL);
		}
                fireChange(3); // fire registered listeners that properties have changed
        }
                return grayedOut; // return grayedOut to enable/disable appropriate data
	}
    

    /** convert time model column ages for a Facies Column */
    public void convertAges(AgeConverter translator) {
	List gaps = translator.getGaps();

	if (gaps != null) {
	    // insert breakers and gap points at each gap

	    Vector addBreakers = new Vector();

	    Iterator gapIter = gaps.iterator();
	    // next() is called without a hasNext() check, so a non-null gap list must hold at least
	    // one gap.
	    AgeConverter.Gap gap = (AgeConverter.Gap) gapIter.next();

	    Datapoint p;
	    Datapoint lastP = null;
	    Datapoint topHalf;
	    Datapoint newGap;
	    Iterator iter = getData();

	    while (iter.hasNext()) {
		p = (Datapoint) iter.next();

                // no more gaps - just plain conversion
                if (gap == null) {
                    // After the last gap is used, the remaining points get a plain conversion in
                    // direction 1.
                    p.baseAge = translator.convertAge(p.baseAge, 1);
                    continue;
                }

		// A point sitting exactly on a gap key becomes the top of the gap, and a "Gap" point is
		// added at the gap's base.
		if (NumberUtils.isEqual(p.baseAge, gap.gapKey)) {
		    DataColumn d = (DataColumn) parent;
		    // Breakers on a gap key are not converted and do not advance to the next gap.
		    if (p.breaker) {
			// breakers are left as they are
		    } else if (iter.hasNext()) {
			// create a gap point, and convert it
			newGap = new Datapoint();
			newGap.value = "Gap";
			newGap.baseAge = gap.gapValueBase;
			// New points are collected in a separate list and added only after iteration, because
			// changing data during iteration would invalidate the iterator.
			addBreakers.add(newGap);

			// convert it
			p.baseAge = gap.gapValueTop;
			if (gapIter.hasNext()) {
			    gap = (AgeConverter.Gap) gapIter.next();
			} else {
			    gap = null;
			}
		    }
		} else {
		    if (lastP != null) {
			DataColumn d = (DataColumn) parent;
			// For outcrops, the gap is crossed when the negated point age passes the negated key;
			// a key of 5 and a point at -7 give a = -5 and b = 7, which crosses it.
			if (d.isOutcrop && (p.baseAge < gap.gapKey)) {
			    // outcrop ages are compared negated
			    double a = -1.0*gap.gapKey;
			    double b = -1.0*p.baseAge;
			    if (b > a) {
				// add a breaker, a gap and convert it
				topHalf = new Datapoint(p);
				topHalf.value = p.value;
				topHalf.baseAge = gap.gapValueTop;
				addBreakers.add(topHalf);

				newGap = new Datapoint();
				newGap.baseAge = gap.gapValueBase;
				newGap.value = "Gap";
				addBreakers.add(newGap);

				p.baseAge = translator.convertAge(p.baseAge, -1);
				if (gapIter.hasNext()) {
				    gap = (AgeConverter.Gap) gapIter.next();
				} else {
				    gap = null;
				}

			    } else {
				p.baseAge = translator.convertAge(p.baseAge, 1);
			    }
			} else if (p.baseAge < gap.gapKey) {
			    // convert p
			    p.baseAge = translator.convertAge(p.baseAge, 1);
			} else if (p.baseAge > gap.gapKey) {
			    // add a breaker, a gap, and a bottom, and convert it
			    topHalf = new Datapoint(p);
			    topHalf.value = p.value;
			    topHalf.baseAge = gap.gapValueTop;
			    addBreakers.add(topHalf);

			    newGap = new Datapoint();
			    newGap.baseAge = gap.gapValueBase;
			    newGap.value = "Gap";
			    addBreakers.add(newGap);

			    p.baseAge = translator.convertAge(p.baseAge, -1);
			    if (gapIter.hasNext()) {
				gap = (AgeConverter.Gap) gapIter.next();
			    } else {
				gap = null;
			    }
			} else {
			    // convert p, and get the next gap
			    p.baseAge = translator.convertAge(p.baseAge, 1);

			    if (gapIter.hasNext()) {
				gap = (AgeConverter.Gap) gapIter.next();
			    } else {
				gap = null;
			    }
			}
		    } else {
			// convert p
			p.baseAge = translator.convertAge(p.baseAge, 1);
		    }
		}

		lastP = p;
	    }

	    // add those new breakers
	    data.addAll(addBreakers);

	    // Minimum and maximum ages are recalculated because conversion and the added points change
	    // the range.
	    updateMinMaxAges();
	} else {
	    // no gaps? use the full translator
	    super.convertAges(translator);
	}
    }

    /** draw the data */
    public void drawData(ImageGenerator ig, double startx, double starty, double width, double height, Settings settings) {
	super.drawData(ig, startx, starty, width, height, settings);

	Iterator iter = getDrawingData();

	double curTop = settings.topAge;
	double curBase = settings.baseAge;
	Datapoint p;

	double waveOffset;

	// waves go 3 pixels up and down
		double amplitude = 3.0;
	boolean ceiling = false;

	// find ageLabel size
	double ageLabelHeight = 0.0;

	if (drawAgeLabel) {
	    FontMetrics fm = ig.getFontMetrics(fonts.getFont(1));
	    ageLabelHeight = fm.getAscent();
	}

	while (iter.hasNext()) {
	    // stop once below the visible range
	    if (settings.isBelow(curTop))
		break;

	    p = (Datapoint) iter.next();

	    if (settings.isAbove(p.baseAge))
		continue;

	    // handle breakers
	    if (p.breaker) {
		// A breaker closes nothing; it moves the top of the next pattern to its own age.
		curTop = p.baseAge;
		// breakers don't get ages
		continue;
	    }

	    // Each point's base age closes the interval that begins at curTop, and the base is clamped
	    // to the visible base age.
	    curBase = p.baseAge;
	    if (settings.isBelow(curBase))
		curBase = settings.baseAge;

	    String pattern = p.value.toString();
	    double patternWidthPercent;

            // unindented patterns use the full width (100%)
            if (settings.noIndentPattern) {
                patternWidthPercent = 1.0;
            } else {
                // The pattern width manager gives a percentage, so a value of 50 draws the pattern
                // across half the column.
                patternWidthPercent = (double) ds.patWidthMan.getWidth(pattern)/100.0;
            }

	    // last x offset of the bottom wave, reused for the next ceiling
	    waveOffset = 0.0;

	    Vector X = new Vector();
	    Vector Y = new Vector();
	    Vector sharpV = new Vector();

	    // This converts an age to a screen y; an age 2 units below settings.topAge at 10 units per
	    // unit of age lies 20 pixels below starty.
	    double y = (curBase - settings.topAge)*settings.unitsPerMY + starty;

	    // bottom-left corner
	    X.add(new Double(startx));
	    Y.add(new Double((curBase - settings.topAge)*settings.unitsPerMY + starty));
	    sharpV.add(new Boolean(true));

	    // bottom edge, wavy for the wavy line type
	    for (double i = 0.0; i < width*patternWidthPercent; i += Math.PI/6.0) {
		// draw wave
		if (p.lineType == Datapoint.WAVY_LINE) {
		    X.add(new Double(startx+i));
		    Y.add(new Double(y+amplitude*Math.sin(i)));
		    sharpV.add(new Boolean(true));
		}
		waveOffset = i;
	    }

	    // bottom-right corner
	    X.add(new Double(startx + width*patternWidthPercent));
	    Y.add(new Double((curBase - settings.topAge)*settings.unitsPerMY + starty));
	    sharpV.add(new Boolean(true));

	    // top-right corner
	    X.add(new Double(startx + width*patternWidthPercent));
	    Y.add(new Double((curTop - settings.topAge)*settings.unitsPerMY + starty));
	    sharpV.add(new Boolean(true));

	    // A ceiling walks back from waveOffset toward zero, so the top edge matches the previous
	    // pattern's wavy bottom with the same sine phase.
	    if (ceiling) {
		// the previous pattern had a wavy bottom, so the top follows it right to left
		while (waveOffset > 0.0) {
		    X.add(new Double(startx + waveOffset));
		    Y.add(new Double((curTop - settings.topAge)*settings.unitsPerMY + starty + amplitude * Math.sin(waveOffset)));
		    sharpV.add(new Boolean(true));
		    waveOffset -= Math.PI/6.0;
		}
	    }

	    // top-left corner
	    X.add(new Double(startx));
	    Y.add(new Double((curTop - settings.topAge)*settings.unitsPerMY + starty));
	    sharpV.add(new Boolean(true));

	    // a wavy bottom becomes the next pattern's wavy top
	    if (p.lineType == Datapoint.WAVY_LINE) {
		ceiling = true;
	    } else {
		ceiling = false;
	    }

	    // draw the polygon
	    double xs[] = Util.getDoubleArray(X);
	    double ys[] = Util.getDoubleArray(Y);
	    Util.getBooleanArray(sharpV);

	    // "Gap" is matched without regard to case and drawn as a white box with an X through it in
	    // place of a pattern.
	    if (pattern.compareToIgnoreCase("Gap") == 0) {
		ig.drawPolygon(xs, ys, "stroke: black; stroke-width: 1; fill: white;");
		ig.drawLineYear(startx, curTop, startx + width*patternWidthPercent, curBase, "stroke: black; stroke-width: 1;", starty);
		ig.drawLineYear(startx + width*patternWidthPercent, curTop, startx, curBase, "stroke: black; stroke-width: 1;", starty);
	    } else {
		/* draw normal polygon */
		String styleToUse = ig.patMan.getPatternStyle(pattern);
		ig.drawPolygon(xs, ys, styleToUse);
	    }

	    // draw any age labels
	    if (drawAgeLabel) {
		ig.drawString(ig.getSWIOneLine(getAgeLabel(p.baseAge), fonts.getFont(1), 1, fileInfo),
			      startx + 10.0,
			      (curBase - settings.topAge)*settings.unitsPerMY + starty - ageLabelHeight,
			      20.0, ageLabelHeight, 3, 0.0, 12, color.getColor(p.baseAge, p.baseAge));
	    }

	    // wrap in a group element
	    if (p.popup != null && settings.doPopups == true) {
		ig.pushGrouping();

		// also draw the popup
		ig.doPopupThings(p.popup, fileInfo);

		ig.drawRectYear(startx, curTop, width, curBase - curTop, "stroke-width: 0; opacity: 0.5; fill: red;", starty);

		ig.popGrouping();
	    }

	    // The base of this point becomes the top of the next one, so patterns join edge to edge.
	    curTop = curBase;
	}

	drawOverlays(ig, startx, starty, width, height, settings);
    }

    /** write this column */
    public void write(Writer w) throws IOException {
	// ChronColumn data is written under the "chron-only" header and all other columns under
	// "facies-only".
	if (this instanceof ChronColumn) {
	    writeHeader(w, "chron-only");
	} else {
	    writeHeader(w, "facies-only");
	}

	Datapoint p;
	Iterator chronIter = getData();
	while (chronIter.hasNext()) {
	    p = (Datapoint) chronIter.next();

	    // The tab after the value is written even when the label is null, which keeps the base age
	    // in the same column.
	    w.write("\t" +  p.value.toString() + "\t");
	    if (p.label != null)
		w.write(p.label);

	    w.write("\t" +  Double.toString(p.baseAge));

	    if (p.popup != null) {
		w.write("\t");
		writeRichText(w, p.popup);
	    }

	    // Every row ends with CRLF whatever the platform.
	    w.write("\r\n");
	}

	writeOverlaysAndUnderlays(w);
    }
}

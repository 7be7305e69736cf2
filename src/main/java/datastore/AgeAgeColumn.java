package datastore;

import gui.ImageGenerator;
import gui.Language;
import gui.LinkProcessor;
import gui.Settings;
import gui.StringWrappingInfo;
import gui.TSCFont;

import java.awt.Font;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.util.Iterator;
import java.util.SortedSet;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A data column that plots Age/Age datapoints with error bars.
 * <P>
 * An optional axis with numeric labels can be drawn on top of the
 * diagram, transposed with respect to a regular column.
 */
public class AgeAgeColumn extends DataColumn {
	private static final long serialVersionUID = 1L;
	public static final String CERTAIN_STROKE = "stroke-width: 1; stroke: black;";
	public static final String UNCERTAIN_STROKE = "stroke-width: 1; stroke: black; stroke-dasharray:3,3;";
	public static final int NONE  = 0, ARAR  = 1, UPB = 2, OTHER = 3;
	public static final String ARAR_STYLE = "stroke-width: 0.5; stroke: blue; ";
	public static final String UPB_STYLE = "stroke-width: 0; fill: red; ";
	public static final String OTHER_STYLE = "stroke-width: 0; fill: black; ";
	public static final double CENTER_RADIUS = 2.5; //half the normal size
	//Optional axis on top of column, with numerical labels, transposed.
	public boolean drawAxis = true;
	public RulerColumn axisCol = null;
	public double axisHeight = 0.0;
	
	
	public static class AgeAgeDatapoint extends Datapoint {
		public double chronAge; //y-axis that corresponds to the non-inverted column.
		public double age; //x-axis that corresponds to the age scale.
		public double xErrorLeft;
		public boolean xErrorLeftQ = false;
		public double xErrorRight;
		public boolean xErrorRightQ = false;
		public double yErrorUp;
		public boolean yErrorUpQ = false;
		public double yErrorDown;
		public boolean yErrorDownQ = false;
		public int pointType; //use constants NONE, ARAR, UPB, and OTHER.
	}
	
	/** Creates a new instance of AgeAgeColumn */
	public AgeAgeColumn(String name) {
		super(name);
		// Initial width only; getWidth replaces myWidth from the age range.
		setWidth(60);
		axisCol = new RulerColumn("");
		axisCol.drawTitle = false;
		axisCol.transposed = true;
		axisCol.fonts.setParent(fonts);
	}
	
	public JPanel getOptionsPanel() {
		if (optionsPanel == null) {
			optionsPanel = new JPanel();
			optionsPanel.setLayout(new BoxLayout(optionsPanel,BoxLayout.Y_AXIS));
			JCheckBox showAxisCB = new JCheckBox(Language.translate("Show Age scale on top", true));
			showAxisCB.setSelected(drawAxis);
			optionsPanel.add(showAxisCB);
			showAxisCB.addItemListener( new ItemListener(){
				public void itemStateChanged(ItemEvent ie) {
					
					drawAxis = ((JCheckBox)ie.getItem()).isSelected();
				}
				});
			optionsPanel.add(new JLabel("<html>"+Language.translate("Note: Column width will be the same as diagram height.", true)+"</html>"));
		}
		return optionsPanel;
	}
	
	/** Returns the nominal width in units. */
	public double getMyWidth() {
		return 100;
	}
	
	public double getWidth(Settings settings, ImageGenerator ig, double dataHeight) {
		//width follows the displayed age range
		double timeDiff = (settings.baseAge-settings.topAge) * settings.unitsPerMY;
		
		//Don't go too small
		if (timeDiff < 20) timeDiff = 20;
		
		myWidth = timeDiff;
		return timeDiff;
	}
	
	public double getHeaderHeight(Settings settings, ImageGenerator ig) {
		//OK, this column handles all its own heading stuff.
		super.getHeaderHeight(settings, ig);
		if (drawAxis) {
			//The axis is a transposed ruler, so its width is the height it needs in the header.
			axisHeight = axisCol.getWidth(settings, ig, 0.0);
			myOwnHeaderHeight += axisHeight;
		} else {
			axisHeight = 0.0;
		}
		
		
		myHeaderHeight = myOwnHeaderHeight;
		return myHeaderHeight;
	}
	
	/** Draws the column title and, if enabled, the age axis. */
	public void drawHeader(ImageGenerator ig, double startx, double starty, double width, double height, Settings settings) {
		// Negative values mean width or header height have not been computed yet.
		if (myWidth < 0) {
			myWidth = getWidth(settings, ig, height);
		}
		if (myHeaderHeight < 0) {
			myHeaderHeight = getHeaderHeight(settings, ig);
		}
		
		if (fileInfo != null) {
			ig.linkProc = new LinkProcessor(fileInfo);
		} else {
			ig.linkProc = null;
		}
		
		if (name.length() > 0 && drawTitle) {
			
			StringWrappingInfo myWrap = nameWrap;
			TSCFont titleFont=fonts.getFont(0);
			// Original font size, restored after drawing so shrinking does not persist into later
			// layouts.
			double titleFontSize = Math.floor(titleFont.getSize());
			
			double myLayer = (myWrap.getWidth() * myWrap.getNumLines());
			double myThreshold = myWidth * 2;
			
			
			double originalTitleFontSize = titleFontSize;
			String myString = name;
			String split[] = myString.split("(\\s)+");
			int myLength = 0;
			AffineTransform affinetransform = new AffineTransform();
			FontRenderContext frc = new FontRenderContext(affinetransform,true,true);
			Font font = new Font("Arial", Font.PLAIN, 14);
			int marker = 0;
			//find the widest word of the title
			for (int x = 0; x < split.length; x++){

				int textwidth = (int)(font.getStringBounds(split[x], frc).getWidth());
				if (textwidth > myLength){
					myLength = textwidth;
					marker = x;
				}
			
			}

			
			// The title is shrunk when it wraps to more than two lines or its widest word is at
			// least as wide as the wrap width.
			if((myWrap.getNumLines() > 2) || (myLength >= nameWrap.getWidth())) {
				
				//shrink the font until the title fits
				while((titleFontSize > 6) && ((myWrap.getNumLines() > 2) || (myLength >= nameWrap.getWidth()))) {
					
					titleFont.setSize(titleFontSize);
					myWrap = ig.wrapString(name, myWidth, titleFont, fileInfo);
					
					myLayer = (myWrap.getWidth() * myWrap.getNumLines());
					font = new Font("Arial", Font.PLAIN, (int)titleFontSize);
					
					myLength = (int) font.getStringBounds(split[marker], frc).getWidth();
					
					titleFontSize -= 1;
				}
					
			}
			
			
			// Height excludes the axis strip so the title sits above the axis drawn below it.
			ig.drawString(myWrap, startx, starty, width, (height-axisHeight), 3);
			titleFontSize = originalTitleFontSize;
			titleFont.setSize(titleFontSize);
		}
		
		
		//Draw the Age axis.
		if (drawAxis) {
			// The axis occupies the bottom axisHeight of the header.
			axisCol.drawData(ig, startx, starty+height-axisHeight, width, axisHeight, settings);
		}
		
		
		if (popup != null && settings.doPopups) {
			ig.pushGrouping();
			ig.doPopupThings(popup, fileInfo);
			ig.drawRect(startx, starty,width, height, "stroke-width: 0; opacity: 0.5; fill: red;");
			ig.popGrouping();
		}
	}
	
	public SortedSet negateAges() {
		return data;
	}
	
	
	//looks at the parent class's data and chooses what to draw
	public void drawData(ImageGenerator ig, double startx, double starty,
			double width, double height, Settings settings) {
		
		super.drawData(ig, startx, starty, width, height, settings);
		
		Iterator iter;
		AgeAgeDatapoint p;
		iter = getData();
		while (iter.hasNext()) {
			p = (AgeAgeDatapoint)iter.next();
			// Data is age-ordered, so points above the window are skipped and the first point
			// below ends the loop.
			if (settings.isAbove(p.baseAge)) {
				continue;
			} else if (settings.isBelow(p.baseAge)){
				break;
			}
			
			drawItem(ig, startx, starty, width, height, settings, p);
		}
		
		drawOverlays(ig,startx,starty,width,height,settings);
	}
	protected void drawItem(ImageGenerator ig, double startx2, double starty2,
			double width, double height, Settings settings, AgeAgeDatapoint item) {

		//first do the easy part, the center point:
		
		double ageX = ((item.age - settings.topAge) * settings.unitsPerMY)
			;
		// Both axes use the same scale and topAge, so chronAge maps down the column as age maps
		// across it.
		double ageY = ((item.chronAge - settings.topAge) * settings.unitsPerMY)
			;
		
		//now find the error bars
		double left, right, top, bottom;
		left = startx2 + ageX - ((item.xErrorLeft) * settings.unitsPerMY);
		right = startx2 + ageX + (item.xErrorRight * settings.unitsPerMY);
		// Vertical bounds are absolute ages, while horizontal bounds are offsets from age.
		top = starty2 + ((item.yErrorUp - settings.topAge) * settings.unitsPerMY);
		bottom = starty2 + ((item.yErrorDown - settings.topAge) * settings.unitsPerMY);
		
		//clip em if we must
		boolean showLeft = true, showRight = true, showTop = true, showBottom = true;
		
		//first, translate the coordinates back from the image drawer units
		ageX += (startx2 );
		ageY += starty2 ;
		
		
		// A clipped edge is pinned to the border and its line is not drawn, so the box stays
		// inside the column.
		if (left < startx2) {
			showLeft = false;
			left = startx2 ;
		}
		if (right > width+startx2 ) {
			showRight = false;
			right = width+startx2 ;
		}
		if (top < starty2) {
			showTop = false;
			top = starty2;
		}
		if (bottom > height+starty2) {
			showBottom = false;
			bottom = height+starty2;
		}
		
		//now draw the datapoint
		if (ageX - CENTER_RADIUS > startx2 && 
				ageX + CENTER_RADIUS < width + startx2 &&
				ageY - CENTER_RADIUS > starty2 && 
				ageY + CENTER_RADIUS < height + starty2) { 
			switch (item.pointType) {
				case ARAR:
					ig.drawLine(ageX - CENTER_RADIUS, ageY - CENTER_RADIUS, ageX + CENTER_RADIUS, ageY + CENTER_RADIUS, ARAR_STYLE);
					ig.drawLine(ageX - CENTER_RADIUS, ageY + CENTER_RADIUS, ageX + CENTER_RADIUS, ageY - CENTER_RADIUS, ARAR_STYLE);
					break;
				case UPB:
					ig.drawCircle(ageX, ageY, CENTER_RADIUS, UPB_STYLE);
					break;
				case OTHER:
					double[] x = new double[3];
					double[] y = new double[3];
					x[0] = ageX;
					// Triangle vertices at 90, 210 and 330 degrees; 0.866 approximates sin 60
					// degrees.
					x[1] = ageX + CENTER_RADIUS * .866;
					x[2] = ageX + -1 * CENTER_RADIUS * .866;
					y[0] = ageY - CENTER_RADIUS;
					y[1] = y[2] = ageY + CENTER_RADIUS / 2;
					ig.drawPolygon(x,y, OTHER_STYLE);
					break;
			}
		}//don't draw if outside of range
		
		//then draw the error bars in the correct style
		if (showLeft) {
			// A Q flag marks that error as uncertain and draws it dashed.
			ig.drawLine(left,top, left, bottom, item.xErrorLeftQ ? UNCERTAIN_STROKE : CERTAIN_STROKE);
		}
		if (showRight) {
			ig.drawLine(right,top, right, bottom, item.xErrorRightQ ? UNCERTAIN_STROKE : CERTAIN_STROKE);
		}
		if (showTop) {
			ig.drawLine(left,top, right, top, item.yErrorUpQ ? UNCERTAIN_STROKE : CERTAIN_STROKE);
		}
		if (showBottom) {
			ig.drawLine(left,bottom, right, bottom,item.yErrorDownQ ? UNCERTAIN_STROKE : CERTAIN_STROKE);
		}
		
		
		if (item.label != null) {
		}
		
		//draw popup
		if (item.popup != null && settings.doPopups) {
			ig.pushGrouping();
			ig.doPopupThings(item.popup,fileInfo);
			ig.drawRect(left, top,right-left, bottom-top, "stroke-width: 0; opacity: 0.5; fill: red;");
			ig.popGrouping();
		}
		
	}
	
	
	
	
	public void readOneSetting(Element setting, Settings settings) {
		super.readOneSetting(setting, settings);
		
		String nameAttr = setting.getAttribute("name");
		if (nameAttr != null  && nameAttr.compareToIgnoreCase("drawWidthAgeAxisLabels") == 0) {
			// Any text other than a case-insensitive "true" turns the axis off.
			drawAxis = (new Boolean(Settings.getNodeTextContent(setting))).booleanValue();
		}
	}
	public void writeSettings(Element element, Document doc) {
		super.writeSettings(element,doc);
		element.appendChild(Settings.createSimpleSetting(doc,"drawWidthAgeAxisLabels",drawAxis+""));
	}
}

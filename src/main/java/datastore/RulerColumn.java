package datastore;

import gui.ImageGenerator;
import gui.Language;
import gui.Settings;
import gui.StringWrappingInfo;

import java.awt.Color;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;
import java.io.Writer;
import java.text.NumberFormat;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import util.NumberUtils;

public class RulerColumn extends DataColumn
{
	private static final long serialVersionUID = 1L;
	
	public double minorInterval;
	public double majorInterval;
	public double labelInterval;
	
	/**
	 * the approximate number of drawing units desired between ticks
	 */
	public static double UNITS_PER_TICK = 6;

	/**
	 * {2, 5, 10};
	 * how to subdivide if minor ticks are still at less than UNITS_PER_TICK
	 */
	public static double[] SUBDIVISIONS = {2, 5, 10};
	
	/**
	 * {0.5, 0.4, 0.5};
	 * factors applied in turn when shrinking or growing the tick interval
	 */
	public static double[] SUBDIVISION_FACTOR = {0.5, 0.4, 0.5};
	
	/**
	 * If true places lines and labels on the left of the column, otherwise
	 * they are drawn on the right.
	 */
	public boolean mirrored = false;
	
	/** If true the ruler is drawn with x and y swapped. */
	public boolean transposed = false;

	public static double MINOR_TICK_LENGTH = 5;
	public static String MINOR_TICK_STYLE = "stroke-width: 1; stroke: black;";

	public static double INTERM_TICK_LENGTH = 8;
	public static String INTERM_TICK_STYLE = "stroke-width: 2; stroke: black;";

	public static double MAJOR_TICK_LENGTH = 14;
	public static String MAJOR_TICK_STYLE = "stroke-width: 3; stroke: black;";

	public static double LABEL_LEFT_SPACE = 2, LABEL_RIGHT_SPACE = 2;
	public static double LABEL_TOP_SPACE = 2, LABEL_BOTTOM_SPACE = 2;	
	double maxLabelWidth;

	public RulerColumn(String colName)
	{
		super(colName);
		color = new Coloring(Color.white);
	}
	
	public RulerColumn(String colName, boolean mirrored)
	{
		this(colName);
		this.mirrored = mirrored;
	}
	
	public RulerColumn(Unit units, boolean mirrored)
	{
		this("", mirrored);

		unit = units;
		// Ma gives "Age", m or ft (alone or before a space) gives "Depth", and any other unit
		// gives its first word.
		String unitName = units.getName().toLowerCase();
		String ageTitle = units.getFirstWord();
		if (unitName.compareToIgnoreCase("ma") == 0)
			ageTitle = "Age";
		else if (unitName.startsWith("m ") || unitName.equals("m")
		|| unitName.startsWith("ft ") || unitName.equals("ft"))
			ageTitle = "Depth";

		setName(ageTitle);
	}
	
	@Override
	public void setDS(Datastore ds)
	{
		super.setDS(ds);
	}

	@Override
	public boolean grayOutIfEmpty(double topAge, double baseAge, boolean en)
	{
		//rulers cannot be grayed out
		grayedOut = false;
		return grayedOut;
	}
	
	@Override
	public JPanel getOptionsPanel()
	{
		// Built once and reused, so the buttons keep showing the state at creation unless changed
		// through them.
		if (optionsPanel == null)
		{
			optionsPanel = new JPanel();
			optionsPanel.setLayout(new BoxLayout(optionsPanel, BoxLayout.Y_AXIS));
			
			final RulerColumn thisRC = this;
			JRadioButton leftR = new JRadioButton(Language.translate("Left Justified", true));
			JRadioButton rightR = new JRadioButton(Language.translate("Right Justified", true));
			ButtonGroup group = new ButtonGroup();
			group.add(leftR);
			group.add(rightR);
			if (thisRC.mirrored)
				leftR.setSelected(true);
			else rightR.setSelected(true);
			leftR.addItemListener(new ItemListener() {

				@Override
				public void itemStateChanged(ItemEvent ie)
				{
					// Only the selection event changes mirrored; the deselect fired for the other
					// button is ignored.
					if(((JRadioButton)ie.getItem()).isSelected())
					{
						thisRC.mirrored = true;
					}
				}
				
			});
			rightR.addItemListener(new ItemListener() {

				@Override
				public void itemStateChanged(ItemEvent ie)
				{
					if(((JRadioButton)ie.getItem()).isSelected())
					{
						thisRC.mirrored = false;
					}
				}
				
			});
	
			optionsPanel.add(leftR);
			optionsPanel.add(rightR);
		}
		return optionsPanel;
	}

	@Override
	public double getWidth(Settings settings, ImageGenerator ig, double dataHeight)
	{
		// Ten times the larger age bound, so its log10 gives the integer digits needed; baseAge
		// 542 gives 5420, about 3.7, so 4 digits.
		double biggestNum = Math.max(Math.abs(settings.baseAge) * 10, Math.abs(settings.topAge) * 10);
		// A negative minorInterval means there are no minor ticks, so the loop steps by major
		// ticks. The intervals come from the most recent drawData call.
		double scaleStep = minorInterval < 0 ? majorInterval : minorInterval;

		double tickMY = 0;
		int majorLineCount = 0;	
		int minorLineCount = 0;
		
		//calculates the top age line position
		if (0  >  settings.topAge)
			tickMY = 0 - Math.floor((0 - settings.topAge) / scaleStep) * scaleStep;
		else
			tickMY = 0 + Math.ceil((settings.topAge - 0) / scaleStep) * scaleStep;

		//counts the minor lines up to the second major line
		while(tickMY < settings.baseAge)
		{
			if(majorLineCount >= 2)
				break;
			if (NumberUtils.isMultiple(tickMY, majorInterval))
			{
				majorLineCount++;
			}
			else
			{
				minorLineCount++;
			}
			tickMY += scaleStep;
		}
		
		/*
		 * main algorithm is using logs to get the number of decimal places and number of int places
		 * safeguards make sure at least one place of each is counted
		 */
		int numFractions = (int) Math.ceil(Math.log(minorLineCount) / Math.log(10));
		// A count of 0 or 1 gives a log of minus infinity or zero; at least one fraction digit is
		// always kept.
		if(numFractions <= 0)
			numFractions = 1;
		int numChars = (int) Math.ceil(Math.log(biggestNum) / Math.log(10));
		if(numChars <= 0)
			numChars = 1;
		numChars += numFractions;

		//creates a test string to represent how wide a label will be
		String testLabel = "";
		for(int i = 0; i < numChars; i++)
		{
			testLabel += "0";
		}
		
		//calculates the maximum label width for formatting
		StringWrappingInfo testLabelSWI = ig.getSWIOneLine(testLabel, fonts.getFont(7), 1, fileInfo);
		maxLabelWidth = testLabelSWI.getWidth();
		
		// Room for a label of numChars zeros with its padding, plus the longer tick.
		myWidth =
			LABEL_LEFT_SPACE + maxLabelWidth + LABEL_RIGHT_SPACE
			+ Math.max(MINOR_TICK_LENGTH, MAJOR_TICK_LENGTH);
		if (drawTitle)
		{
			//recalculates the max width if the column has a title
			testLabelSWI = ig.getSWIOneLine(name + " ",
			fonts.getFont(0), 1, fileInfo);
			myWidth = Math.max(testLabelSWI.getWidth(), myWidth);
		}
		
		return myWidth;
	}
	
	@Override
	public void drawData(ImageGenerator ig, double startx, double starty, double width,
		double height, Settings settings)
	{
		super.drawData(ig, startx, starty, width, height, settings);

		// Reset on each draw so the search below does not start from the last draw's intervals.
		minorInterval = 0.2;
		majorInterval = 1.0;
		labelInterval = 10.0;

		// After the swap the rest of the method works with age along y; only the final draw calls
		// swap back.
		if(transposed)
		{
			double temp = startx;
			startx = starty;
			starty = temp;
			temp = width;
			width = height;
			height = temp;
		}

		//age range covered by the desired tick spacing
		double MYperTick = UNITS_PER_TICK / settings.unitsPerMY;
		System.out.println("********************************************************* " + MYperTick);

		//small ranges get subdivided minor ticks, large ranges get widened major ticks
		if (MYperTick < 0.4)
		{
			minorInterval = 1; //sets initial spacing of minor and major ticks

			// Cycling the factors 0.5, 0.4, 0.5 walks 1, 0.5, 0.2, 0.1, 0.05, 0.02 and so on. For
			// MYperTick 0.3 it stops at 0.5, since 0.5 * 0.4 = 0.2 would fall below it.
			for (int mulIndex = 0; minorInterval > MYperTick; mulIndex = 
			(mulIndex + 1) % SUBDIVISION_FACTOR.length)
			{
				//shrink the interval until the next step would be too small
				if(minorInterval * SUBDIVISION_FACTOR[mulIndex] < MYperTick)
					break;
				minorInterval *= SUBDIVISION_FACTOR[mulIndex];
			}

			if(minorInterval == 1)
				minorInterval = -1; //removes the minor ticks

			labelInterval = majorInterval * 5.0f;
		}
		else
		{
			minorInterval = -1; //removes the minor ticks

			// Dividing by the same factors walks 1, 2, 5, 10, 20, 50 until the interval reaches
			// MYperTick. For MYperTick 3 the minor interval ends at 5 and the major at 25.
			for (int mulIndex = 0; majorInterval < MYperTick; mulIndex = 
			(mulIndex + 1) % SUBDIVISION_FACTOR.length)
			{
				//increase tick range until it is above the pixel per MY range
				majorInterval /= SUBDIVISION_FACTOR[mulIndex];
			}
			minorInterval = majorInterval;
			majorInterval *= 5;
			labelInterval = majorInterval;
		}
		
		//labels only on major ticks for short ranges or widely spaced minor ticks
		if((settings.baseAge - settings.topAge) / labelInterval <= 2.0 
			|| majorInterval / minorInterval >= 10)
		{
			labelInterval = majorInterval;
		}
		
		//formats the tick labels
		NumberFormat nf = NumberFormat.getNumberInstance();
		nf.setMinimumFractionDigits(0);
		
		// Keeps track of labels drawn on major ticks to align with those of
		// minor ticks on both faces of the ruler.
		double lastLabelBottom = starty;
		
		//calculates the line offset from beginning dependent on mirroring of axis
		double majorTickX = mirrored ? startx + MAJOR_TICK_LENGTH : 
			startx + width - MAJOR_TICK_LENGTH;
		double minorTickX = mirrored ? startx + MINOR_TICK_LENGTH : 
			startx + width - MINOR_TICK_LENGTH;
		double intermTickX = mirrored ? startx + INTERM_TICK_LENGTH : 
			startx + width - INTERM_TICK_LENGTH;
		double sideX = mirrored ? startx : startx + width;

		long temptickMY = 0;
		double scaleStart = 0;
		double scaleStep = minorInterval < 0 ? majorInterval : minorInterval;
		double tickMY = 0;
		//takes the starting age and finds the range between ticks
		if (scaleStart > settings.topAge)
		{
			tickMY = scaleStart - 
				Math.floor((scaleStart - settings.topAge) / scaleStep) * scaleStep;
		}
		else
		{
			tickMY = scaleStart +
				Math.ceil((settings.topAge - scaleStart) / scaleStep)  * scaleStep;
		}
		
		//counts ticks from the rounded start up to the second major line
		int majorLineCount = 0;
		temptickMY = Math.round(tickMY);
		double minorLineCount = 0;
		while(temptickMY < settings.baseAge)
		{
			if(majorLineCount >= 2)
				break;
			if (NumberUtils.isMultiple(temptickMY, majorInterval))
			{
				majorLineCount++;
			}
			else
			{
				minorLineCount++;
			}
			// The compound += narrows the sum back to long, so any fractional part of scaleStep is
			// dropped on each step.
			temptickMY += scaleStep;
		}
		
		double intermTopAge =  Math.floor(tickMY);
		double epsilon = 0.0000001;
		int intermLineCount = 0;
		//same as before but counts to determine where the 5's will be drawn
		while(intermTopAge < settings.topAge)
		{
			if (Math.abs(settings.topAge - intermTopAge) < epsilon)
				break;	
			if (intermLineCount % 5 == 0)				
				intermLineCount++;
			else if (minorInterval > 0)
				intermLineCount++;			
			intermTopAge += scaleStep;
		}
		
		double tickX,tickY,roundedNumberLeftshift;
		
		while (tickMY < settings.baseAge)
		{
			boolean noDrawing = false;
			// The tick at topAge and the last tick before baseAge are not drawn, but they still
			// advance the counters.
			if (tickMY == settings.topAge || tickMY + scaleStep >= settings.baseAge)
				noDrawing = true;
				
			// A major tick restarts the count at 1, so the every-5 and every-10 tests are measured
			// from the last major. With 0.1 minors the half-way tick (count 5) is intermediate,
			// and with 0.05 minors count 10 gets a labeled intermediate.
			if (NumberUtils.isMultiple(tickMY, majorInterval))
			{
				intermLineCount = 1;
				tickX = majorTickX;
				tickY = (tickMY - settings.topAge) * 
					settings.unitsPerMY + starty;
				roundedNumberLeftshift = 5;
				// Set before the call, so the gap seen by drawTickLabel is zero and both spacing
				// tests there fail, giving font 7.
				lastLabelBottom = tickY;
				if (!transposed)
				{
					if (!noDrawing)
						ig.drawLineYear(sideX, tickMY, majorTickX, tickMY, MAJOR_TICK_STYLE, starty);
				}
				else
				{
					if (!noDrawing)
						ig.drawLine(tickY, sideX, tickY, majorTickX, MAJOR_TICK_STYLE);
				}
				
				if (!noDrawing)
					drawTickLabel(ig, startx, starty, width, height, settings, tickMY, nf,
					    tickX - roundedNumberLeftshift, tickY, lastLabelBottom, true);
			}				
			else if (intermLineCount % 10 ==  0)
			{	
				intermLineCount++;
				tickX = majorTickX;
				tickY = (tickMY - settings.topAge) * 
					settings.unitsPerMY + starty;
				if (!transposed)
				{
					if (!noDrawing)
						ig.drawLineYear(sideX, tickMY, intermTickX, tickMY, INTERM_TICK_STYLE, starty);
				}
				else
				{
					if (!noDrawing)
						ig.drawLine(tickY, sideX, tickY, intermTickX, INTERM_TICK_STYLE);
				}
				if (!noDrawing)
					drawTickLabel(ig, startx, starty, width, height, settings, tickMY, nf,
					    tickX, tickY, lastLabelBottom, true);
				lastLabelBottom = tickY;
			}
			else if (intermLineCount % 5 == 0)
			{	
				intermLineCount++;
				if(!transposed)
				{
					if((minorLineCount + 1.0) % 20.0 == 0 && ((minorLineCount + 1.0) / 100.0 - 1.0) % 2.0 != 0)  {
						if (!noDrawing)
							ig.drawLineYear(sideX, tickMY, intermTickX, tickMY,	INTERM_TICK_STYLE, starty);
					}
					else {
						if (!noDrawing)
							ig.drawLineYear(sideX, tickMY, intermTickX, tickMY, INTERM_TICK_STYLE, starty);						
					}
				}
				else {
					tickY = (tickMY - settings.topAge) * settings.unitsPerMY + starty;
					if((minorLineCount + 1.0) % 20.0 == 0 && ((minorLineCount + 1.0) / 100.0 - 1.0) % 2.0 != 0) {
						if (!noDrawing)
							ig.drawLine(tickY, sideX, tickY, intermTickX, INTERM_TICK_STYLE);
					}
					else {
						if (!noDrawing)
							ig.drawLine(tickY, sideX, tickY, intermTickX, INTERM_TICK_STYLE);	
					}
				}
				
				tickX = majorTickX;			
				
				// The test is true when minorLineCount + 1 is a multiple of 20 but not an odd
				// multiple of 100, e.g. 20, 40 and 200 pass, 100 and 300 fail. minorLineCount is
				// fixed once the counting loop above ends, so the outcome is the same for every
				// tick of one draw.
				if((minorLineCount + 1.0) % 20.0 == 0 && ((minorLineCount + 1.0) / 100.0 - 1.0) % 2.0 != 0) {
					;
				}
				else {
					tickY = (tickMY - settings.topAge) * settings.unitsPerMY + starty;				
					if(!transposed)
					{
						if (!noDrawing)
							ig.drawLineYear(sideX, tickMY, intermTickX, tickMY,INTERM_TICK_STYLE, starty);
					}
					else
					{
						if (!noDrawing)
							ig.drawLine(tickY, sideX, tickY, intermTickX, INTERM_TICK_STYLE);
					}
					
					lastLabelBottom = tickY;
				}
					
			}
			else if (intermLineCount % 2 ==  0 && (minorLineCount + 1.0) % 20.0 == 0 && ((minorLineCount + 1.0) / 100.0 - 1.0) % 2.0 != 0)
			{
				intermLineCount++;	
				if(!transposed)
				{
					if (!noDrawing)
						ig.drawLineYear(sideX, tickMY, intermTickX, tickMY,	INTERM_TICK_STYLE, starty);
				}
				else
				{
					tickY = (tickMY - settings.topAge) * settings.unitsPerMY + starty;				
					if (!noDrawing)
						ig.drawLine(tickY, sideX, tickY,	intermTickX, INTERM_TICK_STYLE);
				}
				tickX = majorTickX;
			}				
			else if (minorInterval > 0)
			{
				intermLineCount++;
				if (!transposed)
				{
					if (!noDrawing)
						ig.drawLineYear(sideX, tickMY, minorTickX, tickMY, MINOR_TICK_STYLE, starty);
				}
				else
				{
					tickY = (tickMY - settings.topAge) * 
						settings.unitsPerMY + starty;
					if (!noDrawing)
						ig.drawLine(tickY, sideX, tickY,	minorTickX, MINOR_TICK_STYLE);					
				}				
			}
			tickMY += scaleStep;
		}
		// Drawn after the ticks so overlays sit on top.
		drawOverlays(ig, startx, starty, width, height, settings);
	}

	/* Draws the age label beside a tick. */
	public void drawTickLabel(ImageGenerator ig, double startx, 
		double starty, double width, double height, Settings settings,
		double tickMY, NumberFormat nf, double tickX, double tickY, 
		double lastTickY, boolean majorLabelType)
	{	
		StringWrappingInfo labelSWI = null;

		String label;
		// With a non-negated unit, ages are negated only for an inverted datastore not in Ma.
		// Otherwise the sign is kept for an inverted datastore and negated for one that is not.
		if (unit != null && !unit.isNegated())
		{
			if (ds != null && ds.isInverted && !unit.name.equalsIgnoreCase("Ma"))
				label = nf.format(-tickMY);
			else	
				label = nf.format(tickMY);
		}
		else if (ds != null && ds.isInverted)
			label = nf.format(tickMY);
		else
			label = nf.format(-tickMY);
		if (majorLabelType &&  tickY - lastTickY >
				fonts.getFont(7).getSize() && starty +
				height - tickY > fonts.getFont(7).getSize())
		{				
			labelSWI = ig.getSWIOneLine(label, fonts.getFont(7),
				1, fileInfo);
		}
		else if (tickMY  !=  2 && tickY - lastTickY >
			fonts.getFont(10).getSize() && starty + height - tickY >
			fonts.getFont(10).getSize())
		{
			labelSWI = ig.getSWIOneLine(label, fonts.getFont(10),
				1, fileInfo);
		}				
		else
		{				
			labelSWI = ig.getSWIOneLine(label, fonts.getFont(7),
				1, fileInfo);
		}				

		if (labelSWI != null)
		{
			double labelAgeSideSize = labelSWI.getHeight() + LABEL_BOTTOM_SPACE + LABEL_TOP_SPACE;//rotated
			double labelPerpSize = labelSWI.getWidth();
			if(transposed)
			{
				labelAgeSideSize = labelSWI.getWidth() + LABEL_BOTTOM_SPACE + LABEL_TOP_SPACE;//rotated
				labelPerpSize = labelSWI.getHeight();
			}
			// The label is centered on the tick and sits beside it: to its right when mirrored,
			// otherwise right-aligned to its left.
			double labelTop = tickY - labelAgeSideSize / 2;
			double labelLeft = mirrored ? tickX + 3 * LABEL_LEFT_SPACE :
				tickX - LABEL_RIGHT_SPACE - labelPerpSize;
			if(!transposed)
				ig.drawString(labelSWI, labelLeft, labelTop,
					labelPerpSize, labelAgeSideSize, 2);
			else//x and y are swapped for transposed rulers
				ig.drawString(labelSWI, labelTop, labelLeft, 
					labelAgeSideSize, labelPerpSize, 2);
		}
	}

	@Override
	public void readOneSetting(Element setting, Settings settings)
	{
		super.readOneSetting(setting, settings);
		String name = setting.getAttribute("name");
    	if (name != null && name.compareToIgnoreCase("justification") == 0)
    	{
    		String t = setting.getAttribute("justification");
    		// Any value other than left, in any case, gives right justification.
    		if(t.compareToIgnoreCase("left") == 0)
    			mirrored = true;
    		else
    			mirrored = false;
    	}
    }

	@Override
	public void writeSettings(Element element, Document doc)
	{
		super.writeSettings(element, doc);
		// Writes the same left or right value that readOneSetting reads back.
		Element typeE = Settings.createSimpleSetting(doc, "justification", null);
		if(mirrored)
			typeE.setAttribute("justification", "left");
		else
			typeE.setAttribute("justification", "right");
		element.appendChild(typeE);
	}

	@Override
	public void write(Writer w) throws IOException{
	}
}

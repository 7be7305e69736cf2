/*
 * Draws a magnetic polarity column: each point closes an age interval, which is filled black for
 * "N", white for "R" and with a grey hatch for anything else. The same column can also feed a
 * rolling-window frequency calculation. PCOptionsPanel holds the window size, step size and a
 * Frequency checkbox, and readTextFieldsFromPanel copies those values into windowSize and stepSize
 * on every draw. When a value or the extra-column header name has changed, it sets
 * drawExtraColumn; the first interval drawn then runs RollApply over every point's age and clears
 * the flag. With gaps, convertAges inserts extra points at gap boundaries, and those points shape
 * the intervals drawData later draws. setupPatterns must run on the generator before drawing,
 * because CHRON_UNKNOWN_STYLE refers to the pattern id it defines.
 */
package datastore;

import datastore.ages.AgeConverter;

import gui.ImageGenerator;
import gui.Language;
import gui.Settings;
import gui.datamining.RollApply;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import path.ResPath;

import util.NumberUtils;
import util.Util;

public class ChronColumn extends FaciesColumn
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Header labels for the extra data-mining column; itemStateChanged copies frequencyColumnName
	 * into extraColumnHeaderName when Frequency is ticked.
	 */
	public final String frequencyColumnName = "Number of points per window";;
	public final String minColumnName = "Minimum value per window";;
	public final String maxColumnName = "Maximum value per window";;
	public final String averageColumnName = "Average value per window";;
	public final String rateOfChangeColumnName = "Rate of change";;
	
	
	    /** 
	 *	public ChronColumn(String colName)
	 *	Simple constructor
	 */
	public ChronColumn(String colName)
	{
	    super(colName);
	    // New columns get the point icon and a white colouring.
	    iconPath = ResPath.getPath("icons.col_icon_point");
	    setColor(new Coloring(Color.white));
	}
	
	
	
	public static double getMag(Datapoint p)
	{
	    // Precondition: the point's value must be a Double, otherwise the cast throws
	    // ClassCastException, and a null value throws NullPointerException; drawData treats values
	    // here as strings like "N" or "R".
	    return ((Double)p.value).doubleValue();
	}

	@Override
	public SortedSet negateAges()
	{
		// Intervals in this column are bounded by breaker points (see drawData), so negation uses
		// the breaker-based variant.
		return negateAgesBreakerBased();
	}
	
	//PolarityChron Paterns
	public static String CHRON_NORMAL_STYLE = "stroke-width: 0; fill: black;";
	/**
	 * drawData chooses among these three fills by the point's value; the unknown fill points at
	 * the pattern registered in setupPatterns.
	 */
	public static String CHRON_REVERSED_STYLE = "stroke-width: 0; fill: white;";
	public static String CHRON_UNKNOWN_STYLE = "stroke-width: 0; fill: url(#ChronColumn_Unknown);";
	public static String CHRON_UNKNOWN_PATTERN_LINE_STYLE = "stroke-width: 1; stroke: black; fill: none;";
	public static String CHRON_UNKNOWN_PATTERN_BACKGROUND_STYLE = "stroke-width: 0; fill: rgb(192, 192, 192);";
	/**
	 * Same grey as the hatch pattern's background.
	 */
	public static final Color defaultBackground = new Color(192, 192, 192);
	
	public static void setupPatterns(ImageGenerator ig)
	{
	    /* Unknown */
	    ig.pushPattern("ChronColumn_Unknown", 10.0, 10.0);
	    ig.drawRect(0.0, 0.0, 10.0, 10.0, CHRON_UNKNOWN_PATTERN_BACKGROUND_STYLE);
	    // Both lines have slope -1 (x+y=5 and x+y=15) and run past the 10x10 tile, so the stripe
	    // leaving one tile at (5,10) continues at (5,0) in the tile below and the hatching looks
	    // seamless.
	    ig.drawLine(10.0, -5.0, -5.0, 10.0, CHRON_UNKNOWN_PATTERN_LINE_STYLE);
	    ig.drawLine(15.0, 0.0, 0.0, 15.0, CHRON_UNKNOWN_PATTERN_LINE_STYLE);
	    ig.popPattern();
	    
	    // Two identical gradients from blue to red are registered; no id is passed with them here.
	    ig.pushGradient();
	    ig.setStop(0.0, "stop-color:" + Coloring.getStyleRGB(new Color(100, 100, 200)) + ";stop-opacity:1");
	    ig.setStop(1.0, "stop-color:" + Coloring.getStyleRGB(new Color(255, 50, 50)) + ";stop-opacity:1");
	    ig.popGradient();
	    
	    ig.pushGradient();
	    ig.setStop(0.0, "stop-color:" + Coloring.getStyleRGB(new Color(100, 100, 200)) + ";stop-opacity:1");
	    ig.setStop(1.0, "stop-color:" + Coloring.getStyleRGB(new Color(255, 50, 50)) + ";stop-opacity:1");
	    ig.popGradient();
	}
	
	/**
	 * Defaults match the text fields' initial "2" and "1"; readTextFieldsFromPanel overwrites both
	 * on every draw.
	 */
	public double windowSize = 2;
	public double stepSize = 1;
	
	/**
	 * Inner (non-static) class, so it reads and writes the enclosing column's
	 * prevDataMiningFunction, dataMiningFunction and columnName directly, while header names go
	 * through cc; getOptionsPanel passes the enclosing column as cc.
	 */
	public class PCOptionsPanel extends JPanel implements ActionListener, ItemListener, Cloneable
	{
		ChronColumn cc;
		
		public double getWindowSize()
		{
			// Parses the raw text with no comma replacement or fallback, so text like "2,5" or an
			// empty field throws NumberFormatException here, unlike readTextFieldsFromPanel.
			String windowSize = bWindowSizeTextField.getText().toString();
			double res = Double.parseDouble(windowSize);
			return res;
		}
		
		public double getWindowSlide()
		{
			// Same raw parsing as getWindowSize, applied to the step field.
			String windowSlide = bStepSizeTextField.getText().toString();
			double res = Double.parseDouble(windowSlide);
			return res;
		}
		
		
		/**
		 * Shallow clone of this JPanel.
		 * @see java.lang.Object#clone()
		 */
		protected Object clone() throws CloneNotSupportedException
		{
			return super.clone();
		}
		
		// Constructor
		public PCOptionsPanel(ChronColumn cc)
		{
			this.cc = cc;
			// initGUI must run first: the listeners are attached to components it creates, which
			// are null before it.
			initGUI();
			bFrequency.addItemListener(this);
			bWindowSizeTextField.addActionListener(this);
			bStepSizeTextField.addActionListener(this);
		}
		
		
		// Blank constructor
		public PCOptionsPanel()
		{
		}

		
		/* 
		 * Clones the given Swing component using 
		 *  Java's Serialization.
		 *  If it fails then it just returns null
		 */
		private Component cloneSwingComponent(Component c)
		{
			// A write-then-read serialization round trip copies the whole component tree. Any
			// non-serializable part raises NotSerializableException, an IOException, so the method
			// prints it and returns null.
			try{
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				ObjectOutputStream oos = new ObjectOutputStream(baos);
				oos.writeObject(c);
				ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
				ObjectInputStream ois = new ObjectInputStream(bais);
				return (Component)ois.readObject();
			}
			catch (IOException | ClassNotFoundException ex){
				ex.printStackTrace();
				return null;
			}
			
		}
		private JButton polaritySettingsButton;
		private JPanel polarityPanel;
		private JLabel bWindowSizeLabel;
		private JTextField bWindowSizeTextField;
		private JLabel bStepSizeLabel;
		private JTextField bStepSizeTextField;
		public JCheckBox bFrequency;
		private JButton bUpdateSettings;

		public boolean frequencySelected = false;		
		private void initGUI()
		{
			try
			{
				GridBagLayout thisLayout = new GridBagLayout();
				thisLayout.rowWeights = new double[] {0.1, 0.1, 0.1, 0.1, 0.1, 0.1, 0.1, 0.1};

				thisLayout.rowHeights = new int[] {4, 4, 4, 10, 10, 10, 10, 10};
				thisLayout.columnWeights = new double[] {0.0, 0.0, 0.0, 0.0, 0.1};
				thisLayout.columnWidths = new int[] {45, 60, 30, 20, 17};
				this.setPreferredSize(new java.awt.Dimension(100, 50));
				this.setLayout(thisLayout);
				{
					polarityPanel = new JPanel();
					GridBagLayout polarityPanelLayout = new GridBagLayout();
					polarityPanelLayout.rowWeights = new double[] {0.1, 0.1};
					polarityPanelLayout.rowHeights = new int[] {9, 9};
					polarityPanelLayout.columnWeights = new double[] {0.1, 0.1, 0.0, 1.0};
					polarityPanelLayout.columnWidths = new int[] {7, 7, 74, 7};
					// The inner panel spans columns 0 to 3 of the outer grid's first row. Labels
					// sit in its column 1 and fields in column 2; the checkbox goes to row 2,
					// beyond the two row heights given.
					this.add(polarityPanel, new GridBagConstraints(0, 0, 4, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
					polarityPanel.setLayout(polarityPanelLayout);
					{


						bWindowSizeLabel = new JLabel();
						polarityPanel.add(bWindowSizeLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
						bWindowSizeLabel.setText(Language.translate(" Window Size :", true));
						bWindowSizeLabel.setLayout(null);

					}
					{

						bWindowSizeTextField = new JTextField();
						polarityPanel.add(bWindowSizeTextField, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
						// Matches windowSize's default, so the first parse records no size change
						// by itself.
						bWindowSizeTextField.setText("2");
					}
					{

						bStepSizeLabel = new JLabel();
						polarityPanel.add(bStepSizeLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
						bStepSizeLabel.setText(Language.translate(" Step Size:", true));
						bStepSizeLabel.setLayout(null);
					}
					{

						bStepSizeTextField = new JTextField();
						polarityPanel.add(bStepSizeTextField, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
						bStepSizeTextField.setText("1");
					}
					{
						bFrequency = new JCheckBox();
						polarityPanel.add(bFrequency, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
						bFrequency.setText(Language.translate("Frequency", true));
						bFrequency.setLayout(null);
					}
				
				}
				
				
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		/**
		 *  readTextFieldsFromColumn()
		 *  Refreshes the column name and prepares a number format for the text fields.
		 */ 
		public void readTextFieldsFromColumn()
		{
			// Refreshes columnName from the enclosing column's name.
			getPointColName();
			NumberFormat nf = NumberFormat.getNumberInstance();      
			nf.setGroupingUsed(false);
			nf.setMinimumFractionDigits(0);
		}
		
		public void itemStateChanged(ItemEvent ie)
		{
			Object source = ie.getSource();
			// Only selection reacts; unticking the box changes nothing.
			if(source == bFrequency && bFrequency.isSelected())
			{
				// Saving the old header name lets readTextFieldsFromPanel see a different name and
				// schedule a recomputation.
				cc.prevExtraColumnHeaderName = cc.extraColumnHeaderName;
				cc.extraColumnHeaderName = frequencyColumnName;
				
				bFrequency.setSelected(true);
				System.out.println("Frequency Clicked");
				// Net effect: prevDataMiningFunction takes the current function before it is
				// replaced below.
				if(prevDataMiningFunction != dataMiningFunction)
				{
					prevDataMiningFunction = dataMiningFunction;
				}
				// 0 selects the frequency function
				dataMiningFunction = 0;
				
			}
		}
		
		public void actionPerformed(ActionEvent e)
		{
			e.getSource();
		}
	}
	
	
	// this is where we first check for window size changes, where we convert the text field contents to useful window size data
	public void readTextFieldsFromPanel()
	{
	    // If the overlay parent is also a ChronColumn, its panel's fields drive this column, so an
	    // overlay uses the parent's window settings. With no panel yet (getOptionsPanel never
	    // called), nothing is read.
	    PCOptionsPanel op = (PCOptionsPanel)optionsPanel;
	    ChronColumn occ = null;
	    PCOptionsPanel parentOP = null;
	    if(overlayParent != null && overlayParent instanceof ChronColumn)
	    {
		occ = (ChronColumn)overlayParent;
		parentOP = (PCOptionsPanel)occ.optionsPanel;
	    }
	    
	    PCOptionsPanel useOP = parentOP == null ? op : parentOP;
	    
	    if(useOP == null)
		return;
	    
	    String s = useOP.bWindowSizeTextField.getText();
	    // Accepts a decimal comma: "2,5" becomes "2.5" and parses as 2.5.
	    if(s.contains(","))
		s = s.replace(",", ".");
	    double prevWindowSize = windowSize;
	    try{
		windowSize = Double.parseDouble(s);
	    }catch(NumberFormatException nfe){	//default values here...
		// Unparsable or empty text falls back to 2.
		windowSize = 2;
	    }
	    
	    
	    s = useOP.bStepSizeTextField.getText();
	    if(s.contains(","))
		s = s.replace(",", ".");
	    double prevStepSize = stepSize;
	    
	    try{
		stepSize = Double.parseDouble(s);
	    }
	    catch(NumberFormatException nfe){	// default values here...
		// Unparsable or empty step text falls back to 2.
		stepSize = 2;
		
	    }
	    
	    // Recomputation is flagged when no previous data-mining function is recorded (-1), when a
	    // size changed, or when a new header name is set. Example: the window field goes from "2"
	    // to "5", so windowSize 5 differs from prevWindowSize 2 and drawExtraColumn becomes true.
	    if(prevDataMiningFunction == -1 || windowSize != prevWindowSize || stepSize != prevStepSize || (extraColumnHeaderName != null && extraColumnHeaderName != prevExtraColumnHeaderName))	    
	    {
		drawExtraColumn = true;
		prevExtraColumnHeaderName = extraColumnHeaderName;
	    }
	    
	    if(windowSize == 2)
		System.out.println("Window Size Not Updated");
		
	    useOP.readTextFieldsFromColumn();
	}
	   
	
	public JPanel getOptionsPanel()
	{
		// The panel is created lazily and reused on later calls.
		if(optionsPanel==null) optionsPanel = new PCOptionsPanel(this);
		return optionsPanel;
	}
	
	public void getPointColName()
	{
		String colName = super.getColName();
		// Keeps columnName in step with the name held by the superclass.
		columnName = colName;
	}

	/**
	 * Output of RollApply.frequency, filled in drawData when the extra column is recomputed.
	 */
	public double[][] polarityChronFrequencyResult;

	@Override
	public void convertAges(AgeConverter translator)
	{
		// With gaps, the points are walked in order against one current gap. A point before the
		// gap is converted forward (1). A point exactly on the gap key, not a breaker and not
		// last, gets a new unknown-style point at gapValueBase and is itself moved to gapValueTop.
		// When the previous point was below the key and this one is above, a copy goes to
		// gapValueTop and a "Gap" point to gapValueBase, and the point converts with -1. Each of
		// these last cases advances to the next gap.
		List gaps = translator.getGaps();
		if(gaps != null)
		{
			Vector addBreakers = new Vector();
			Iterator gapIter = gaps.iterator();
			// Precondition: the gap list must hold at least one gap, or next() throws
			// NoSuchElementException.
			AgeConverter.Gap gap = (AgeConverter.Gap)gapIter.next();
			Datapoint lastP = null;
			Iterator iter = getData();
			while(iter.hasNext())
			{
				Datapoint p = (Datapoint)iter.next();
				if(gap == null)
				{
					p.baseAge = translator.convertAge(p.baseAge, 1);
				}
				else
				{
					if(NumberUtils.isEqual(p.baseAge, gap.gapKey))
					{
						if(!p.breaker && iter.hasNext())
						{
							Datapoint newBreaker = new Datapoint();
							newBreaker.value = ChronColumn.CHRON_UNKNOWN_STYLE;
							newBreaker.baseAge = gap.gapValueBase;
							addBreakers.add(newBreaker);
							
							p.baseAge = gap.gapValueTop;
							
							if(gapIter.hasNext())
							{
								gap = (AgeConverter.Gap)gapIter.next();
							}
							else
							{
								gap = null;
							}
						}
						// Breakers and the last point leave the age and the current gap unchanged
					}
					else if(lastP != null)
					{
						if(p.baseAge < gap.gapKey)
						{
							p.baseAge = translator.convertAge(p.baseAge, 1);
						}
						else if( (lastP.baseAge < gap.gapKey) && (p.baseAge > gap.gapKey) )
						{
							Datapoint topHalf = new Datapoint(p);
							topHalf.value = p.value;
							topHalf.baseAge = gap.gapValueTop;
							addBreakers.add(topHalf);
							
							Datapoint newGap = new Datapoint();
							newGap.baseAge = gap.gapValueBase;
							//Give the gap a value marking it as such
							newGap.value = "Gap";
							addBreakers.add(newGap);
							
							p.baseAge = translator.convertAge(p.baseAge, -1);
							
							
							if(gapIter.hasNext())
							{
								gap = (AgeConverter.Gap)gapIter.next();
							}
							else
							{
								gap = null;
							}
						}
						else
						{
							p.baseAge = translator.convertAge(p.baseAge, 1);
							
							if(gapIter.hasNext())
							{
								gap = (AgeConverter.Gap)gapIter.next();
							}
							else
							{
								gap = null;
							}
						}
					}
					else
					{
					    // The first point has no predecessor to test for crossing, so it is simply
					    // converted forward.
					    p.baseAge = translator.convertAge(p.baseAge, 1);
					}
					lastP = p;
				}
			}
			// New points are collected and added only after the loop so the walk over data is not
			// disturbed.
			data.addAll(addBreakers);
			
			updateMinMaxAges();
		}
		else
		{
			super.convertAges(translator);
		}
	}

	@Override
	public void drawData(ImageGenerator ig, double startx, double starty, double width, double height,
							Settings settings)
	{
		super.drawData(ig, startx, starty, width, height, settings);
		// Reading the panel after the superclass draw ensures windowSize, stepSize and
		// drawExtraColumn are current before the extra column is computed below.
		readTextFieldsFromPanel();
		
		Iterator iter = getDrawingData();
		
		double curTop = settings.topAge;
		double curBase = settings.baseAge;
		
		double ageLabelHeight = 0.0;
		if(drawAgeLabel)
		{
			java.awt.FontMetrics fm = ig.getFontMetrics(fonts.getFont(1));
			ageLabelHeight = fm.getAscent();
		}
		ArrayList<Double> ta = new ArrayList<>();
		ArrayList<String> polarityValues = new ArrayList<>();

		// Drawing stops once the interval top passes below the visible range; points above it are
		// skipped.
		while(iter.hasNext() && !settings.isBelow(curTop) )
		{
			Datapoint p = (Datapoint)iter.next();
			if(settings.isAbove(p.baseAge))
				continue;
			
			ta.add(p.baseAge);
			polarityValues.add((String)p.value);
			if(p.breaker)
			{
				// A breaker draws nothing; it only moves the next interval's top to its own age.
				curTop = p.baseAge;
				continue;
			}
			else
			{
				// A non-breaker closes the interval from curTop to its age, clipped to the visible
				// base. Example: top age 0 with points "N" at 1 and "R" at 3 gives black for 0-1
				// and white for 1-3.
				curBase = p.baseAge;
				if(settings.isBelow(curBase))
					curBase = settings.baseAge;
					
					
				// Matching ignores case; any other value, including the "Gap" marker from
				// convertAges, gets the hatch.
				String styleToUse = CHRON_UNKNOWN_STYLE;
				if((p.value.toString()).compareToIgnoreCase("R") == 0){
					styleToUse = CHRON_REVERSED_STYLE;
				}else if((p.value.toString()).compareToIgnoreCase("N") == 0){
					styleToUse = CHRON_NORMAL_STYLE;
				}
				
				ig.drawRectYear(startx, curTop, width, curBase-curTop, styleToUse, starty);
				if(drawAgeLabel)
				{
					
						// The y position puts the label's baseline one ascent above the interval's
						// base.
						ig.drawString(ig.getSWIOneLine(getAgeLabel(p.baseAge), fonts.getFont(1), 1, fileInfo), startx+10.0,
										  (curBase-settings.topAge)*settings.unitsPerMY + starty - ageLabelHeight,
										  20, ageLabelHeight, 3,
										  0.0, 12, color.getColor(p.baseAge, p.baseAge));
				}
				
				if(p.popup != null && settings.doPopups)
				{
					ig.pushGrouping();
					ig.doPopupThings(p.popup, fileInfo);
					// The popup area is shaded with a half-transparent red copy of the interval.
					ig.drawRectYear(startx, curTop, width, curBase-curTop, "stroke-width: 0; opacity: 0.5; fill: red;", starty);
					
					ig.popGrouping();
				}
				
				// Runs at most once per draw: the flag is cleared afterwards. The ages of every
				// point in data are used, not only the visible ones.
				if(drawExtraColumn) 
				{
					
					ig.notifyExtraColumnToIG = true;
					SortedSet t1 = new TreeSet();
					
					Vector<Double> coordY = new Vector<>();
					Iterator<Datapoint> itr = data.iterator();

					int i=0;
					while(itr.hasNext())
					{
						Datapoint dp = itr.next();
						coordY.add(dp.baseAge);
						i++;
					}
					double[] coordY2 = Util.getDoubleArray(coordY, 1, coordY.size()-1);
					// windowSize and stepSize were parsed by readTextFieldsFromPanel, so they have
					// its comma handling and fallback values.
					int windows = RollApply.numWindows(coordY2, stepSize);
					polarityChronFrequencyResult = RollApply.frequency(coordY2, windows, windowSize, stepSize);
					dataMiningColumnDrawing = true;
					drawExtraColumn=false;
				}
				
			}
			// The next interval starts where this one ended.
			curTop = curBase;
		}
		// Overlays are drawn last so they sit on top of the intervals.
		drawOverlays(ig, startx, starty, width, height, settings);//draw overlays
	}
	
}

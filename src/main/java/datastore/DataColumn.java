package datastore;

import datastore.ages.AgeConverter;
import datastore.editor.AbstractDatapointTableInterpreter;
import datastore.editor.DataSeries;
import datastore.editor.DataSteward;
import datastore.loader.ParseException;

import gui.FontManager;
import gui.FontOptions;
import gui.ImageGenerator;
import gui.LinkProcessor;
import gui.Settings;
import gui.StringWrappingInfo;
import gui.TSCFont;
import gui.TSCreator;
import gui.editor.ComboBoxRenderer;
import gui.tree.DataColumnTreePanel;

import java.awt.Color;
import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.io.Writer;
import java.math.BigDecimal;
import java.net.URL;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.tree.DefaultMutableTreeNode;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import path.ResPath;

import util.NumberUtils;

public class DataColumn extends DefaultMutableTreeNode { // begin class DataColumn
	private static final long serialVersionUID = 1L;

	/**
	* This helper class holds information about the file this data column was read
	* from.  This information includes the file name, URL, etc. as well as the
        * flag to indicate if the file was encrypted.
	*/
	public static class FileInfo { // begin class FileInfo
		public String loadPath; // filename or URL

		public String workingDir = null; // working directory, if any; may be null

		public URL baseURL = null; // base URL of file, if any; may be null

		public boolean encrypted = false; // true if encrypted/ignore comma delimiters

		public boolean resource = false; // true if resource
		
		/**
		The goal here is to make sure that either the workingDir or the baseURL
		have trailing slashes, so that getAbsFile and getFile work as expected.
		*/
		public void ensureTrailingSlashes() {
			// The platform file separator is used for the working directory, while URLs below
			// always take a forward slash.
			String slash = System.getProperty("file.separator");
			if (workingDir != null && !workingDir.endsWith(slash))
				workingDir += slash;
			if (baseURL != null) {
				String urlS = baseURL.toString();
				// URLs always use forward slashes, whatever the platform
				if (!urlS.endsWith("/"))
					urlS += "/";
				// If the slashed string cannot be parsed as a URL, the exception is dropped and
				// the old baseURL is kept.
				try {
					baseURL = new URL(urlS);
				} catch (Exception e) {}
			}
		}
	} // end class FileInfo

        /** Indicates whether or not all the data for this column has been loaded in */    
	public void setLoaded(boolean l) {
		isLoaded = l;
	}

	public static boolean setColBG = false;

	public static boolean isIntervalCol = false;

   /** Store of all the Datapoints for this column **/
	public SortedSet<Datapoint> data;
	
	/** minimum age of data */
	public double  minAge = Double.POSITIVE_INFINITY;

    /** maximum age of data */
	public double  maxAge = Double.NEGATIVE_INFINITY;
        /** The Datastore that contains this DataColumn, if any **/
	protected Datastore ds = null;
	
	/** Assign the Datastore that contains this DataColumn instance.
	 * 
	 * @param ds
	 */
	public void setDS(Datastore ds) {
		this.ds = ds;
	}

	/** Registers a listener to be told about changes of this column **/
	public void addChangeListener(DataColumnChangeListener l) {
		changeListeners.add(l);
	}

	/** Removes a previously registered change listener **/
	public void removeChangeListener(DataColumnChangeListener l) {
		changeListeners.remove(l);
	}

	/** Notifies all listeners of a change of the given type **/
	public void fireChange(int type) {
		DataColumnChangeEvent evt = new DataColumnChangeEvent(this, type);
		fireChange(evt);
	}

	protected void fireChange(DataColumnChangeEvent evt) {
		Iterator iter = changeListeners.iterator();
		while (iter.hasNext()) {
			DataColumnChangeListener l = (DataColumnChangeListener)iter.next();
			l.DataColumnChanged(evt);
		}
	}

	/** Reads the fonts and settings of this column from the given element **/
	public void readSettings(Element element, Settings settings) {
		// Fonts are reset first so that an element without a fonts child leaves the defaults
		// rather than earlier values.
		fonts.resetFonts();
		// Dropping the cached options panel forces getOptionsPanel to build a new one that shows
		// the new settings.
		optionsPanel = null;
		NodeList nl = element.getChildNodes();
		for (int nodeIndex = 0; nodeIndex < nl.getLength(); nodeIndex++) {
			Node node = nl.item(nodeIndex);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				if (node.getNodeName().compareToIgnoreCase("fonts") == 0) {
					fonts.readSettings((Element)node);
				}
				if (node.getNodeName().compareToIgnoreCase("setting") == 0) {
					Element setting = (Element)node;
					// A setting with bad numeric text or missing content is skipped; the other
					// settings in the element are still read.
					try {
						readOneSetting(setting, settings);
					} catch (NumberFormatException | NullPointerException e) {}
				}
			}
		}
		// The column counts as loaded after settings are read, even when some settings were
		// skipped.
		isLoaded = true;
	}

	/** Reads a single named setting element into this column **/
	public void readOneSetting(Element setting, Settings settings) {
		String name = setting.getAttribute("name");
		if (name != null) {
			if (name.compareToIgnoreCase("title") == 0) {
				// Line breaks are removed and runs of spaces are collapsed, so for example " Late
				// Period\n" becomes "Late Period"; setName also fires a change event.
				setName(Settings.getNodeTextContent(setting).replaceAll("\n", "").replaceAll(" +", " ").trim());
			} else if (name.compareToIgnoreCase("backgroundColor") == 0) {
				color = Coloring.readSettings(setting, settings);
			} else if (name.compareToIgnoreCase("customColor") == 0) {
				guiColor = Coloring.readSettings(setting, settings);
			} else if (name.compareToIgnoreCase("useNamedColor") == 0) {
				useNamedColor = Boolean.valueOf(Settings.getNodeTextContent(setting));
			} else if (name.compareToIgnoreCase("placeHolder") == 0) {
				placeHolder = Boolean.valueOf(Settings.getNodeTextContent(setting));
			} else if (name.compareToIgnoreCase("drawTitle") == 0) {
				drawTitle = Boolean.valueOf(Settings.getNodeTextContent(setting));
			} else if (name.compareToIgnoreCase("drawAgeLabel") == 0) {
				drawAgeLabel = Boolean.valueOf(Settings.getNodeTextContent(setting));
			} else if (name.compareToIgnoreCase("drawUncertaintyLabel") == 0) {
				drawUncertaintyLabel = Boolean.valueOf(Settings.getNodeTextContent(setting));
			} else if (name.compareToIgnoreCase("isSelected") == 0) {
				// setSelected also fires a change event and updates the tree panel checkbox.
				setSelected(Boolean.valueOf(Settings.getNodeTextContent(setting)));
			} else if (name.compareToIgnoreCase("width") == 0) {
				myWidth = Double.parseDouble(Settings.getNodeTextContent(setting));
			} else if (name.compareToIgnoreCase("pad") == 0) {
				RangeColumnWidthPadding = Double.parseDouble(Settings.getNodeTextContent(setting));
			} else if (name.compareToIgnoreCase("age pad") == 0) {
				RangeColumnRangeAgeLabelPadding = Double.parseDouble(Settings.getNodeTextContent(setting));
			}
		}
	}

	/** Writes the settings and fonts of this column into the given element **/
	public void writeSettings(Element element, Document doc) {
		// The id is written as an attribute, while title and the other values become setting
		// children that readOneSetting reads back by name.
		element.setAttribute("id", id);
		element.appendChild(Settings.createSimpleSetting(doc, "title", getName()));
		element.appendChild(Settings.createSimpleSetting(doc, "useNamedColor", "" + useNamedColor));
		element.appendChild(Settings.createSimpleSetting(doc, "placeHolder", "" + placeHolder));
		element.appendChild(Settings.createSimpleSetting(doc, "drawTitle", "" + drawTitle));
		element.appendChild(Settings.createSimpleSetting(doc, "drawAgeLabel", "" + drawAgeLabel));
		element.appendChild(Settings.createSimpleSetting(doc, "drawUncertaintyLabel", "" + drawUncertaintyLabel));
		element.appendChild(Settings.createSimpleSetting(doc, "isSelected", "" + isSelected()));
		element.appendChild(Settings.createSimpleSetting(doc, "width", "" + myWidth));
		element.appendChild(Settings.createSimpleSetting(doc, "pad", "" + RangeColumnWidthPadding));
		element.appendChild(Settings.createSimpleSetting(doc, "age pad", "" + RangeColumnRangeAgeLabelPadding));
		// An empty backgroundColor element is still written when color is null.
		Element colorE = Settings.createSimpleSetting(doc, "backgroundColor", null);
		if (color != null)
			color.writeSettings(colorE, doc);
		element.appendChild(colorE);
		colorE = Settings.createSimpleSetting(doc, "customColor", null);
		if (guiColor != null)
			guiColor.writeSettings(colorE, doc);
		element.appendChild(colorE);
		Element fontsE = doc.createElement("fonts");
		fonts.writeSettings(fontsE, doc);
		element.appendChild(fontsE);
	}

	/**
	 * A stable ID of this column
	 * start with the class name;
	 * after that, the column name.
	 */
	public String id;

	/** Name of the column **/
	public String name;
	
	/** Color to use for this column if not overriden by Settings **/
	public Coloring color; 

	/** Position in the datastore table **/
	public int myNum;  //order in which datacolumns are appearing on the right side of the columns data open tree

        /** Default coloring for this column **/
	public Coloring defaultColor = null; // used to store the original color of the column (color is set to variable color unless flaged as custom)

	public Coloring guiColor = new Coloring(Color.white); // for custom colors

	public int maxChronostratLevel = 100; // maximum age level to which to draw a chronostratigraphic column/stack; 100 means no maximum.




//=========================================================
// specific for MetaColumn; should be moved down
//=========================================================



	public boolean useNamedColor = false; //Use alternate coloring instead of coloring.  Used My MetaColumn to switch from Unesco to usgs coloring.

	/** Whether data has been loaded for this column or not. **/
	public boolean placeHolder;

        /** Whether this Metacolumn is loaded or if it's still loading/lazy loading **/
	public boolean isLoaded = false;

        /** Whether the Metacolumn should show the title in the PS/SVG generated **/
	public boolean drawTitle = true;

	/** Whether the age labels should be drawn on the sheet **/
	public boolean drawAgeLabel = false;

	/** Whether the uncertainty labels should be drawn on the sheet **/
	public boolean drawUncertaintyLabel = false;

	public boolean selected = true;     //checkbox state

	public boolean myFlip = false;   //horizontal Flip state

	public boolean myScale = false;  //draw before drawing lines and txt on image

	public boolean NoDataInDataColumn = false;  //data missing OR data does not fall in this range

	/** This controls whether the column is grayed out or not - available in UI on tree and in printouts **/
	public boolean grayedOut = false; // whether or not this should be gray'd out

	public boolean grayedOutAlreadyComputed = false; // whether or not this should be gray'd out

	public int noofTimesResultSelected = 0;

	public boolean drawExtraColumn = false;
	
	public boolean dataMiningColumnDrawing = false;
	
	public String extraColumnHeaderName = null; // Column header name taken as inputs from user for a extra class column added by data mining techniques
	public String prevExtraColumnHeaderName = null;

	public int dataMiningFunction = -1;
	public int prevDataMiningFunction = -2;

	public boolean priorityEnable = false;
	
	public int priorityVal = 10;

	public String popup = null;



//======================================================
// end MetaColumn-specific code
//======================================================

	protected FontManager fonts;
	public Unit unit;

	// For overlays. Only a few things can be overlays, and it felt bad
	// re-implementing everything for it. So... there's some stuff that
	// certain columns don't use.

	public DataColumn overlayParent = null;

	public List underlays = null;

	public List overlays = null;

	public String noEditMessage = null; // if noEditMessage != null, we can't edit this column,
	                                    // and noEditMessage contains the reason.

	protected String iconPath = ResPath.getPath("icons.col_icon_blank");
	public static final int SHOW_COL = 1;
	public static final int HIDE_COL = 2;
	public static final int DEFAULT_SHOW_COL = 3;
	public DataColumnTreePanel panel;   // add DataColumnTreePanel to Datastore Tree


	protected double myWidth = 100;
	protected double RangeColumnWidthPadding  = 0.2;
	protected double RangeColumnRangeAgeLabelPadding  = 2;

	protected double BranchSpacing  = 0;
	protected double myHeaderHeight = -1; // total header height (title and labels)
	protected double myOwnHeaderHeight = -1; // calculated header height

	/** UI element which holds the name of the column **/
	protected StringWrappingInfo nameWrap;



	/** The unique column name of this DataColumn instance **/
	public String columnName;
	
	public boolean isOutcrop = false;

	/** A generic "flag" that is intended to be used by apps that want something stored here **/
	public int myFlag = 0;
	
	/** This datastore order of the DataColumn instance. Useful for matching
	 *  objects created by different methods
	 */
	public int order = 100000;

	/** This allows comparing hard coded chronostratigraphy columns to imported columns for data mining
	 *  which have different names
	 */
	public boolean isStdChron = false;

	/**
	*This stores all the necessary file information about
	* this data column. It should be set by a loader when it KNOWS something about
	* the source of the file. That is, if none of the data read in the file was
	* translated and some resources still point to the file, this should be created.
	* If, however, some of the data in the file has been translated, it will not try
	* to take this information at face value.
	*
	* If this is null, it is assumed that the data came from somewhere else.
	*/
	public FileInfo fileInfo = null;
	
	/** Minimum width allowed for a DataColumn **/
	public static final double MIN_COL_WIDTH = 20;
        
        public static final double COL_HEADER_BOTTOM_MARGIN  = 2;
	public static final double AGE_LABEL_WIDTH = 20;

	public static final double AGE_LABEL_MARGIN = 10;
	public static final double LABEL_GAP = 5;
	public JPanel optionsPanel = null;
	
	public DataColumnTreePanel checkboxPanel;

	/** Listeners notified about changes of this column **/
	protected Vector<DataColumnChangeListener> changeListeners = new Vector<DataColumnChangeListener>();

	/** Constructor for DataColumn taking a column name and whether the reader is a placeholder or not **/
	public DataColumn (String colName, boolean ph) {
        // The id joins the class's toString text and the column name, so two columns with one name
        // and one class share an id.
        id = this.getClass().toString() + ":"+colName;
        // The data set must exist before anything else, since addData and the min/max methods use
        // it directly.
        createDataSet(new Datapoint.Comparator());
        name = colName;
        placeHolder = ph;
        myNum = TSCreator.myOrder;
        // The panel is tied to this column before fonts exist; setToColumn should not reach for
        // fonts at this point.
        panel =  new DataColumnTreePanel();
        panel.setToColumn(this);
        fonts = new FontManager();
        // Children are not allowed for this node; overlays and underlays are kept in lists instead
        // of as tree children.
        super.setAllowsChildren(false);
	} // end constructor DataColumn

        /** Method for creating a new instance of a TreeSet of DataPoints **/
	protected void createDataSet(Comparator comp) {
		// The set is wrapped as synchronized, but iterating it still needs the caller to hold the
		// set's lock; the iterators in this class do not take it.
		data = Collections.synchronizedSortedSet(new TreeSet(comp));	
	}
	public void addCheckBoxPanel(DataColumnTreePanel p) {
		checkboxPanel = p;
	}
	
	/** Passes a checkbox click on to the checkbox panel **/
	public void checkboxClick() {
		checkboxPanel.checkboxClick();
	}
	
	public DataColumn (String colName) {
		this(colName, false);
	} // end constructor DataColumn
	
	/**setFileInfo method - This stores all the necessary file information about
        * this data column. It should be set by a loader when it KNOWS something about
        * the source of the file. That is, if none of the data read in the file was
        * translated and some resources still point to the file, this should be created.
        * If, however, some of the data in the file has been translated, it will not try
        * to take this information at face value.
        * 
        * If this is null, it is assumed that the data came from somewhere else.
	 * @param fileInfo
	*/
	public void setFileInfo (FileInfo fileInfo) {
		this.fileInfo = fileInfo;
	} // end setFileInfo method

        /** Method for setting the color of the DataColumn. First checks whether the Coloring is null, then checks
         * whether the Coloring is set to show a named chronostratigraphy scheme.  The default is to set to be equal
         * to the color passed in
         * 
         * @param colColor
         */
	public void setColor (Coloring colColor) {
		// Only the first color given is kept as defaultColor; later calls do not replace it.
		if (defaultColor == null) defaultColor = colColor;
		
		color = colColor;

		/**  If the column has a single assigned color */
		if (color != null && color.oneColor != null)
			guiColor = color;
               /**  If the column has the color scheme set to either of the named chronostratigraphy color schemes */
		if (color == Coloring.NAMED_USGS || color == Coloring.NAMED_UNESCO)
			useNamedColor = true;
		else
			useNamedColor = false;
	} // end setColor method

        /** Method for adding individual Datapoints to the column **/
	public void addData (Datapoint dp) {
		if(dp.label!=null) dp.label = dp.label.trim();
		// If the comparator treats this point as equal to one already stored, the add is ignored,
		// yet min and max are still updated from it.
		data.add(dp);
		// Min and max only widen here; removing or editing a point leaves them stale until
		// updateMinMaxAges runs.
		if (dp.baseAge > maxAge) maxAge = dp.baseAge;
		if (dp.baseAge < minAge) minAge = dp.baseAge;
	} // end addData method


    /**
     * Method for updating the minimum and maximum ages for the column
     */
	public void updateMinMaxAges() {
		// With no data, both bounds stay at their infinite start values, so minAge is greater than
		// maxAge for an empty column.
		minAge = Double.POSITIVE_INFINITY;
		maxAge = Double.NEGATIVE_INFINITY;
		Iterator iter = data.iterator();
		while (iter.hasNext()) {
			Datapoint dp = (Datapoint)iter.next();
			if (dp.baseAge > maxAge) maxAge = dp.baseAge;
			if (dp.baseAge < minAge) minAge = dp.baseAge;
		}

	}

  /**
  * Method for getting the number of datapoints per unit of age
  * over the age range of this column.
  * @return the data density
  */
	public double getDataDensity(){
		
		// For an empty column this is 0 divided by negative infinity, giving -0.0; with all points
		// at one age it divides by zero, giving infinity or NaN. For example, 10 points spread
		// from 0 to 5 give a density of 2.
		double dataDensity = data.size()/(maxAge-minAge);
		
		return dataDensity;		
		
	}
	


  /**
  * Method for determining whether the age
  * range stored here overlaps with the one
  * passed in; if it doesn't, the column
  * should be grayed out.
  * @param topAge
  * @param baseAge
  * @param en whether graying out is enabled
  * @return whether the column is grayed out
  */
	public boolean grayOutIfEmpty (double topAge, double baseAge, boolean en) { 
		// A plain DataColumn is never grayed out; only subclasses are tested against the range.
		if (this.getClass() == DataColumn.class) return grayedOut = false;
		// A NaN bound clears the gray state without firing the change that setName would send.
		if (Double.isNaN(topAge) || Double.isNaN(baseAge)) {
			return grayedOut = false;
		}
		boolean lastGO = grayedOut;
		if (!en || unit == null) {
			grayedOut = false;
		} else {
			// The last argument passes the unit's negation to the overlap test, so negated columns
			// are compared in their own sign.
			if (NumberUtils.doRangesOverlapErrNo(minAge, maxAge, topAge, baseAge, unit.isNegated()))
				grayedOut = false; // don't gray out if min/max present within topAge and baseAge
			else grayedOut = true;
		}
		// setName with the same name is used only to fire a change event so listeners redraw the
		// gray state.
		if (lastGO != grayedOut) setName(name); // if gray'd out state changes, fire event
		return grayedOut;
	}


        /** Method for getting a subset of the data between specific ages **/
	public SortedSet getData (double start, double end) {
		// The range is half-open: points at exactly start are included, points at exactly end are
		// not, as far as the Datapoint comparator places them; the result is a live view backed by
		// data.
		return data.subSet (new Datapoint(start), new Datapoint(end));
	} // end getData method

        /** Method for getting a subset of datapoints older than a specific age **/
	public SortedSet getData (double start) {
		// This is a live view from start onward; adding to data later can change what an earlier
		// caller sees.
		return data.tailSet (new Datapoint(start));
	} // end getData method

        /** Method for getting the Iterator of datapoints **/
	public Iterator getData () {
		return data.iterator();
	} // end getData method

	/**
	*
	* We might be drawing a version of our data that has changed in some way;
	* for instance, the ages are negated when the unit is negated. This is the
	* call that you use when you want to do some stuff and get some results;
	* it calls getData in a way that lets the change happen.
	*/
	public SortedSet getDrawingDataSet() {
		if (unit != null && unit.isNegated()) {
			// This builds a new set on every call; edits made to the returned set never reach this
			// column's data.
			return negateAges();
		}
		return data;
	}

        /** Method for getting the Iterator for getDrawingDataSet **/
	public Iterator getDrawingData() {
		return getDrawingDataSet().iterator();
	}
	// ================================================================
	//   Series-Related Methods
	// ================================================================

        /** Method for getting the number of series for the given DataColumn just return 1 **/
	public int getNumSeries() {
		return 1;
	} // end getNumSeries method

        /** Method for determining whether a DataColumn can have different Series or not, just return false **/
	public boolean canAlterSeries() {
		return false;
	} // end method canAlterSeries

        /** Method for getting the Series for the DataColumn: a single DataSeries over all the Datapoints **/
	public DataSeries getSeriesModel(int which) {
		if (which != 0) return null;
		DataSeries series = new DataSeries();
		series.setSingle(new DataSteward(data, createTableInterpreter()));
		return series;
	} // end getSeries method

	/** The interpreter of this column's table in the data editor; a column with a table of its own gives its own **/
	protected TableInterpreter createTableInterpreter() {
		return new TableInterpreter();
	}

        /** Method for getting the series name for the DataColumn just return the same name of the DataColumn **/
	public String getSeriesName(int which) {
		if (which != 0) return null;
		return getName();
	} // end getSeriesName method

        /** Method for determining whether this DataColumn is editable, i.e. no no-edit message is set **/
	public boolean isEditable() {
		return noEditMessage == null;
	} // end method isEditable

        /** Method for getting the current no edit message string - only really used in data columns with no ability to edit **/
	public String getNoEditMessage() {
		return noEditMessage;
	} // end getNoEditMessage

    /**
    * Allows you to specify a message to display if
     * someone tries to edit this column.
     *
     * @param message the message to display
     */
	public void setNoEdit(String message) {
		// A null message becomes an empty string, so even setNoEdit(null) makes the column
		// non-editable, because isEditable checks only for null.
		if (message == null)
			message = "";
		noEditMessage = message;
	} // end method setNoEdit

        /** Method for setting the Unit that the column is in **/
	public void setUnit (Unit u) {
		unit = u;
	} // end method setUnit

    /**
    * Return a string representation of this data column.
    * Currently just the name of this column.
    */
	public String toString (){
		return name;
	} // end method toString

       /** Method for getting the path of the Icon for the tree **/
	public String getIconPath() {
		return iconPath;
	} // end method getIconPath

        /** Method for getting the tooltip to be used in the JTree which indicates age range **/
	public String getToolTipText() {
		// This throws NullPointerException while unit is still null.
		return ("<html>" +name + "<br>data range: " + minAge + " - " + maxAge + " " + unit.getName() + "</html>");
	} // end method getToolTipText

        /** Method for getting generic Age label for a band on the stratigrpahic sheet **/
	public String getAgeLabel(double age) {
		// BigDecimal(double) takes the exact binary value, so halves that cannot be stored exactly
		// may round down; 2.675 becomes 2.67, not 2.68.
		return Double.toString((new java.math.BigDecimal(age)).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue());
	} // end method getAgeLabel

        /** Method for getting the age label on the sides of a band on the sheet **/
	public String getAgeLabel(double age, boolean isInteger) {
	  if(!isStdChron) {		
	       // Negated units store ages with their sign flipped, so they are flipped back for
	       // display; standard chronostratigraphy columns are shown as stored.
	       if(unit != null && unit.isNegated()){
		  age = -age;
               } 
          return Double.toString((new java.math.BigDecimal(age)).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue());
          } else return Double.toString((new java.math.BigDecimal(age)).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue());
	  }  // end method getAgeLabel

        /** Method for getting the uncertainty label for this DataColumn **/
	public String getUncertaintyLabel (CollisionAvoider.Node node) {
		// This gives an empty string when there is no uncertainty, so callers can append the
		// result without checking.
		return (node.dp.uncertainty != null ? "(" + node.dp.uncertainty + ")" : "");
	} // end method getUncertaintyLabel

        /** Method for setting the checkbox to checked or unchecked **/
	public void setSelected(boolean newCheck){
		selected = newCheck;
		// The change event fires before the tree panel checkbox is updated, so listeners see the
		// new selected flag while the panel may still show the old state.
		fireChange(DataColumn.DEFAULT_SHOW_COL);
		panel.setChecked(selected);
	} // end method setSelected

        /** Method for determining if the given DataColumn is checked. **/
	public boolean isSelected(){
		return selected;
	} // end method isSelected

        /** Method for determining if the DataColumn should be drawn or not - selected + grayed out ok
         *  If the item is checked, mark it to draw. If it's not checked, don't draw.
         */
	public boolean shouldDraw() {
		  // A selected column that is grayed out is still drawn when its name is one of the listed
		  // standard chronostratigraphic names; the match is exact and case-sensitive.
		  if (selected) {
		    if (!grayedOut)
			return true;
		    else if ( name.equals("Eon")||
			    name.equals("Era")||
  			    name.equals("Sub-Era")||
			    name.equals("Period")||
			    name.equals("Sub-Period")||
			    name.equals("Epoch")||
			    name.equals("Sub-Epoch")||
			    name.equals("Age/Stage")||
			    name.equals("Substage") ||
			    name.equals("Alternate Precambrian Chronostratigraphy")||
		    	    name.equals("GSSPs") )
			                return true;
		   }
             return false;
	} // end method shouldDraw

   /**
    * This returns a customization panel for this data column.
    *
    * @return The panel to display; an empty panel by default
    */
	public JPanel getOptionsPanel() {
		if (optionsPanel == null)
			optionsPanel = new JPanel();
		return optionsPanel;
	} // end method getOptionsPanel

	/**
	 * Get a font options panel for all the fonts in here. Probably should get
	 * a better title panel than that.
	 *
	 * @return the font options panel.  
	 */
	public FontOptions getFontOptionsPanel() {
		FontOptions fo = new FontOptions(fonts);
		JPanel p = fo.getAddPanel();
		p.setBorder(BorderFactory.createTitledBorder("Font Options for \"" + getName() + "\""));
		fo.addOptions(FontManager.getRelevantFonts(getClass()), true, true);
		return fo;
	} // end method getFontOptionsPanel

        /** Method for getting Fonts appropriate for a given DataColumn **/
	public int[] getRelevantFonts() {
		return FontManager.getRelevantFonts(getClass());
	} // end method getRelevantFonts

       /** Method for Getting the Metacolumn that the DataColumn is a part of **/
	public MetaColumn getColParent() {
		return (MetaColumn)getParent();
	} // end method getColParent

         // //////////////////////////////////////////////////////////
         // Drawing methods
         //////////////////////////////////////////////////////////---->
        /*
        * getWidth method (for most columns) just dictates to return the same defined width unless ovverridden.
        * The context is shown for classes that do have their own method getWidth implemented
        * It's easier than doing a bunch of checking to see whether or not there ISN'T
        * a width. If a subclass wishes to get more generic, it can.
        * Otherwise the basic rule is that the graphics thing passed in should
        * already have been used to set the state accordingly, and the thing should just return
        * the value.
        */
	public double getWidth(Settings s, ImageGenerator ig, double dataHeight) {
		return myWidth;
	}  // end method getWidth

	/** Method for getting the myWidth variable specified  **/
	public double getMyWidth() {
		return myWidth;
	}  // end method getMyWidth

	/**
	 * Set this column's width, in points. Widths below the minimum
	 * column width are raised to the minimum.
	 */
	public void setWidth (double newWidth) {
		// Widths below MIN_COL_WIDTH are raised to it; for example 5 becomes 20. readOneSetting
		// writes myWidth directly, so widths from settings skip this floor.
		if (newWidth < MIN_COL_WIDTH) newWidth = MIN_COL_WIDTH;
		myWidth = newWidth;
	}  // end method setWidth

	/** Method for setting the RangeCoumnWidthPadding variable specified **/
	public void setRangeColumnWidthPadding (double newRangeColumnWidthPadding) {
		RangeColumnWidthPadding = newRangeColumnWidthPadding;
	}  // end method setRangeColumnWidthPadding

	/** Method for getting the RangeColumnWidthPadding variable specified **/
	public double getRangeColumnWidthPadding () {
		return RangeColumnWidthPadding;
	}  // end method getRangeColumnWidthPadding

	/** Method for setting the AgeLabelPadding variable specified **/
	public void setAgeLabelPadding (double newAgeLabelPadding) {
		RangeColumnRangeAgeLabelPadding = newAgeLabelPadding;
	}  // end method setAgeLabelPadding

	/** Method for getting the AgeLabelPadding variable specified **/
	public double getAgeLabelPadding () {
		return RangeColumnRangeAgeLabelPadding;
	}  // end method getAgeLabelPadding

	/** Method for setting the BranchSpacing variable specified **/
	public void setBranchSpacing (double newBranchSpacing) {
		BranchSpacing = newBranchSpacing;
	} // end method setBranchSpacing

	/** Method for getting the BranchSpacing variable specified **/
	public double getBranchSpacing() {
		return BranchSpacing;
	} // end method getBranchSpacing

       /** Method for getting the name variable of the DataColumn **/
	public String getName() {
		return name;
	} // end method getName

    /**
     * Set our owner's font manager, so fonts not defined here
     * are taken from it.
     */
	public void setParentFontManager (FontManager parentFM) {
                fonts.setParent(parentFM);
        } // end method setParentFontManager


	/** Method for setting the name variable of the DataColumn to be equal the
	* name variable passed in and then fire off a change of the DataColumn
	* @param nt - name to be set as the DataColumn name
	*/
	public void setName(String nt) {
		name = nt;
		fireChange(DataColumn.DEFAULT_SHOW_COL);
	} // end setName method

    /*
     * Used to fill in the variableColoring
	 * values so the coloring conforms to the current defaults in the settings
     */
    public void setVariableColoring(Settings s) {
        // Named schemes must be tested before the plain ones; once color is swapped for a variable
        // coloring, the later test compares against that new object.
        if (color == null) return;
        if (color == Coloring.NAMED_USGS || color == Coloring.NAMED_UNESCO || color.setFrom == Coloring.NAMED_USGS || color.setFrom == Coloring.NAMED_UNESCO)
                color = s.variableNamedColoring;
        if (color == Coloring.USGS || color == Coloring.UNESCO || color.setFrom == Coloring.USGS || color.setFrom == Coloring.UNESCO)
                color = s.variableColoring;
    }

   /**
    * Hook that gives a column its data directly after it's loaded and before
    * it's needed for anything else; does nothing by default.
    * @throws ParseException 
    *
    */
	public void finalizeLoading () throws ParseException {} // begin method finalizeLoading


   /**
   * Whenever this is called, we assure that the header will be
   * correctly calculated. getHeaderHeight routines must be called every
   * single time otherwise, else they may not return a correct value.
   */
    public double getHeaderHeight(Settings settings, ImageGenerator ig) {
        // The wrap is stored in nameWrap, which drawHeader reuses, so this must run before each
        // header draw at the current width and font.
        nameWrap = ig.wrapString(name, myWidth, fonts.getFont(0), fileInfo); // header font
        // An empty name or a hidden title gives a header of height zero, but the wrap above is
        // still computed.
        if (name.length() == 0 || !drawTitle)
                myOwnHeaderHeight = 0;
        else
                myOwnHeaderHeight = nameWrap.getHeight() + COL_HEADER_BOTTOM_MARGIN;
        myHeaderHeight = myOwnHeaderHeight;
        return myHeaderHeight;
    }

    /**
     * Invert the directions of these ages.
     *
     * @return a new data set with negated ages.
     */
	public SortedSet negateAges() {
		return negateAgesSimple();
	} // end method negateAges

    /**
     * Invert the directions of these ages with the simple rule of "negative
     * is negative." All the rules about breakers should be handled elsewhere.
     *
     * @return a new data set with negated ages.
     */
	protected SortedSet negateAgesSimple() {
		Iterator iter = getData();
		// The copy keeps the comparator of the live set, so the result is ordered the same way;
		// with negated ages that order is reversed relative to age, and subSet/tailSet ranges on
		// it must be given in that order.
		SortedSet ret = Collections.synchronizedSortedSet(new TreeSet(data.comparator()));
		while (iter.hasNext()) {
			Datapoint p = (Datapoint)iter.next();
			// Each point is copied before its age is negated, so the stored datapoints keep their
			// original ages; only the returned set holds negated values.
			Datapoint negged = p.copy();      //don't break passed datapoints (FreehandColumn's Lines)
			negged.baseAge = - p.baseAge;
			ret.add(negged);
		}
		return ret;
	} // end method negateAgesSimple


    /**
     * Invert the directions of these ages; currently the same as
     * negateAgesSimple.
     *
     * @return a new data set with negated ages.
     */
	protected SortedSet negateAgesBreakerBased() {
		return negateAgesSimple();
	} // end method negateAgesBreakerBased

    /**
     * Convert the ages of all datapoints with the given converter. Breakers
     * and points sharing the age of the previous point are converted with
     * direction 1, all others with direction -1.
     *
     * @param translator how we change from a stratigraphic age (bigger
     *                   numbers are older) to a new age.
     */
	public void convertAges (AgeConverter translator) {
	      Datapoint lastP = null;
	      double lastAge = 0;
				 
	      Iterator iter = getData();
		 while (iter.hasNext()) {
			Datapoint p = (Datapoint)iter.next();
                        // Breakers convert with direction 1 and ordinary points with -1; a point
                        // whose age equals the previous one is forced to 1 below, so at a doubled
                        // key the second of two points at one age takes the later value.
                        int direction = p.breaker ? 1 : -1;
			
			// The comparison uses the previous point's age from before its conversion, kept in
			// lastAge, since lastP was changed in place on the prior pass.
			if ((lastP != null) && (NumberUtils.isEqual(lastAge, p.baseAge))) {
                                direction = 1;
			}
			// Ages are changed in place inside the sorted set; if the conversion can reorder
			// points, the set's order no longer matches their ages.
			lastAge = p.baseAge;
			p.baseAge = translator.convertAge(p.baseAge, direction);
                        lastP = p;
		}
		  
		// Min and max must be rebuilt after conversion, because addData only ever widens them and
		// they would still hold the old scale.
		updateMinMaxAges();
	} // end method convertAges

   /**
    * Set the new height for the header. This is usually called when we know
    * the header is taller than normal, and we want to line things up.
    *
    * @param newHeaderHeight our height after this, or at least this.
    */
	public void setHeaderHeight (double newHeaderHeight) {
		myHeaderHeight = newHeaderHeight;
	} // end method setHeaderHeight

   /**
    * return the column header -- title and all other labels that are over the
    * content; e.g.  title, range labels
    *
    * @param settings This is predominantly used for the scale constant
    * @param ig The graphics object for use in drawing strings
    * @param startx x-coordinate at which to start the drawing
    * @param starty y-coordinate at which to start the drawing
    * @param width the width of the column
    * @param height the height of the column
    */
	public void drawHeader(ImageGenerator ig,
                           double startx, double starty, double width, double height,
                           Settings settings)
    {
        TSCFont titleFont;
        StringWrappingInfo myWrap;

        // myWidth is never below MIN_COL_WIDTH through setWidth, so this only acts on a negative
        // width stored by some other path.
        if (myWidth < 0)
                myWidth = getWidth(settings, ig,height);
        if (myHeaderHeight < 0)
                myHeaderHeight = getHeaderHeight(settings, ig);

        if (fileInfo != null) {
                // The link processor is set on the shared generator, so it stays in force for
                // whatever is drawn next until it is reset.
                ig.linkProc = new LinkProcessor(fileInfo);
        } else ig.linkProc = null;
 
        if (name.length() > 0 && drawTitle) {
        	//***** THIS SECTION USES THE VARIABLES myWrap, titleFont, and myThreshold*****
        	
        	myWrap = nameWrap;
        	titleFont = fonts.getFont(0); // header font
        	// The nominal size is saved so the shrink loop below can be undone after drawing; the
        	// font object belongs to the font manager and its size is changed in place.
        	double titleFontSize = Math.floor(titleFont.getSize());
        	
          	// Capping the myWrap
        	double myLayer = myWrap.getWidth()*myWrap.getNumLines();
        	double myThreshold =  myWidth*2;
        	int myLength = 0;
        	double originalTitleFontSize = titleFontSize;
        	String myString = name;
        	String[] split = myString.split("(\\s)+");
        	AffineTransform  affinetransform = new AffineTransform();   
 		FontRenderContext frc = new FontRenderContext(affinetransform,true,true);      
 		// The widest word is measured in a fixed 14-point Arial, not in the header font, only to
 		// pick which word to test while shrinking.
 		Font font = new Font("Arial", Font.PLAIN, 14);
 		int marker = 0;
        	
 		//finds the length of the longest word
        	for (int x =0; x < split.length; x++){	
        		int textwidth = (int)(font.getStringBounds(split[x], frc).getWidth());
        		if (textwidth > myLength){
        			myLength = textwidth;
        			marker = x;
        		}        	  		
        	}
        	
 		//decreases the size of the font until it can fit without chopping off words or numbers
        	if (myWrap.getNumLines() > 2 || myLength >= nameWrap.getWidth()){
	            	// The font shrinks one point at a time until the title fits in two lines and
	            	// the widest word is narrower than the wrap width, but never below 6 points;
	            	// for example 12 can step down to 6.
	            	while (titleFontSize > 6 && (myWrap.getNumLines() > 2 || myLength >= nameWrap.getWidth())){  		
	        		titleFont.setSize(titleFontSize);
	              		myWrap = ig.wrapString(name, myWidth,titleFont,fileInfo);
	              		myLayer = myWrap.getWidth()*myWrap.getNumLines();		
	              		font = new Font("Arial", Font.PLAIN, (int)titleFontSize);
	        		// The word's width is measured at the current size before the size is reduced,
	        		// so each test lags one step behind the size just set.
	        		myLength = (int)(font.getStringBounds(split[marker], frc).getWidth());
	               		titleFontSize--;
	     	   	} 
        	}
        	ig.drawString(myWrap, startx, starty, width, height-COL_HEADER_BOTTOM_MARGIN, 3);
        	
             // HEADER REFORMAT CODE - to return fonts size to their nominal size
        	titleFontSize = originalTitleFontSize;
                // Restoring the size matters because the font is shared; without it every later
                // header and redraw would start from the shrunken size.
                titleFont.setSize(titleFontSize);
                //**** FINISH SECTION USING OVERWRITTEN VARIABLES
        }
        // The popup marker is drawn as a half-transparent red rectangle over the whole header
        // area, in its own group.
        if (popup != null && settings.doPopups) {
		ig.pushGrouping();
		ig.doPopupThings(popup, fileInfo);
		ig.drawRect(startx, starty, width, height,
			"stroke-width: 0; opacity: 0.5; fill: red;");
		ig.popGrouping();
	}
    }

   /**
    * return the column contents -- just the things in the main part of the
    * column; scale is not here, title is not here.
    *
    * This changes the states of the ImageGenerator in some ways.
    *
    * @param settings This is predominantly used for the scale constant
    * @param ig The graphics object
    * @param startx x-coordinate at which to start the drawing
    * @param starty y-coordinate at which to start the drawing
    * @param width the width of the column
    * @param height the height of the column
    */
	public void drawData (ImageGenerator ig,
                          double startx, double starty, double width, double height,
                          Settings settings) {
		if (myWidth < 0)
			myWidth = getWidth(settings, ig,height);
                if (myHeaderHeight < 0)
                        myHeaderHeight = getHeaderHeight(settings, ig);

		// Only a top-level column paints its background; overlays and underlays draw over the
		// parent's coloring.
		if (overlayParent == null) {
			if (color != null)
				color.drawColoring(ig, startx, starty, width, height, settings, maxChronostratLevel);
			else
                Coloring.drawDefaultColoring(ig, startx, starty, width, height, settings);
		}
                // Underlays are drawn after the background and before any content a subclass draws
                // after calling this method.
                drawUnderlays (ig, startx, starty, width, height, settings);

		if (fileInfo != null) {
			ig.linkProc = new LinkProcessor(fileInfo);
                } else ig.linkProc = null;
	} // end method drawData

	/**
	 * Stands for drawData in a column drawn while setColBG is on, i.e. MetaColumn has just drawn
	 * the interval column behind it: the same, but without this column's own background, so the
	 * interval column stays visible.
	 */
	protected void drawDataOverIntervalColumn(ImageGenerator ig, double startx, double starty, double width, double height,
			Settings settings) {
		if (myHeaderHeight < 0)
			myHeaderHeight = getHeaderHeight(settings, ig);
		drawUnderlays(ig, startx, starty, width, height, settings);
		if (fileInfo != null)
			ig.linkProc = new LinkProcessor(fileInfo);
		else
			ig.linkProc = null;
	}

    /**
    * Adds an overlay to this column. The overlay takes this column's font
    * manager as its parent font manager, this column as its overlayParent,
    * and this column's unit. The range of this column is widened to include
    * the range of the overlay.
    *
    * @param overlay the column to add
    */
	public void addOverlay (DataColumn overlay) {
		if (overlays == null)
			overlays = new LinkedList();
                // The list holds overlays in insertion order, and that is the order they are drawn
                // and written.
                overlays.add(overlay);
                // The overlay takes this column's font manager as parent, so fonts it does not set
                // itself come from this column.
                overlay.setParentFontManager(fonts);
        // set range to account for the range of the overlay
                if (overlay.minAge < minAge) minAge = overlay.minAge;
                if (overlay.maxAge > maxAge) maxAge = overlay.maxAge;
        // guess what our overlay would want
                overlay.overlayParent = this;
                // The overlay gets this column's current unit; a later setUnit on this column does
                // not reach it.
                overlay.unit = unit;
        } // end method addOverlay

    /**
    * Adds an underlay to this column. The underlay takes this column's font
    * manager as its parent font manager, this column as its overlayParent,
    * and this column's unit. The range of this column is widened to include
    * the range of the underlay.
    *
    * @param underlay the column to add
    */
	public void addUnderlay (DataColumn underlay) {
		if (underlays == null)
			underlays = new LinkedList();
                underlays.add(underlay);
                underlay.setParentFontManager(fonts);
        // set range to account for the range of the underlay
                if (underlay.minAge < minAge) minAge = underlay.minAge;
                if (underlay.maxAge > maxAge) maxAge = underlay.maxAge;
        // guess what our underlay would want
                underlay.overlayParent = this;
                underlay.unit = unit;
        } // end method addUnderlay

/**
	 * Draw any overlays for this column.
	 * @param ig
	 *            ImageGenerator to draw with
	 * @param startx
	 * @param starty
	 * @param width
	 * @param height
	 * @param settings
	 *            settings needed to draw graph
	 */
	public void drawOverlays (ImageGenerator ig, double startx, double starty, double width, double height, Settings settings) {
		if (overlays == null)
			return;
		Iterator iter = overlays.iterator();
		while (iter.hasNext()) {
			DataColumn col = (DataColumn)iter.next();
			col.drawData(ig, startx, starty, width, height, settings);
		}
	} // end method drawOverlays

/**
	 * Draw any underlays for this column.
	 * @param ig
	 *            ImageGenerator to draw with
	 * @param startx
	 * @param starty
	 * @param width
	 * @param height
	 * @param settings
	 *            settings needed to draw graph
	 */
	public void drawUnderlays (ImageGenerator ig, double startx, double starty, double width, double height, Settings settings) {
		if (underlays == null)
			return;
		Iterator iter = underlays.iterator();
		while (iter.hasNext()) {
			DataColumn col = (DataColumn)iter.next();
			col.drawData(ig, startx, starty, width, height, settings);
		}
	} // end method drawUnderlays


 /**
  * Method for writing the header for the given DataColumn
  * @param w - Writer to write the DataColumn to
  * @param colType - Type of the column (used for writing compared to checking the class)
  **/
	public void writeHeader (Writer w, String colType) throws IOException {
		// The fields are tab-separated, giving name, type, width, color, title flag, selection and
		// popup, and the line ends in CRLF.
		w.write(getName()+"\t"+colType+"\t"+Double.toString(getMyWidth())+"\t");
                if (color != null)
			w.write(color.toString()+"\t");
                else
			w.write("nocolor\t");
                if (drawTitle)
			w.write('\t');
                else
			w.write("notitle\t");
                if (isSelected())
			w.write("on\t");
                else
			w.write("off\t");
                if (popup != null)
			writeRichText(w, popup);
			w.write("\r\n");
	} // end method writeHeader

 /**
  * Method for writing the data from the given DataColumn
  * @param w - Writer to write the DataColumn to
  **/
	public void write (Writer w) throws IOException {
		// A plain DataColumn is a blank column; subclasses write their own type or nothing.
		if (getClass() == DataColumn.class) writeHeader(w, "blank");
	}

   /**
    * Write a piece of rich text to the file. That is, this text might have
    * stuff like XHTML in it; line breaks are replaced by &lt;br&gt; so it can
    * be put into a field of tabs and be read correctly.
    *
    * @param w the writer to write to
    * @param text the text to write
    */
	public static void writeRichText (Writer w, String text) throws IOException {
		// CRLF must be replaced before lone LF and CR; otherwise one break would become two <br>
		// tags.
		String s = text.replaceAll("\r\n", "<br>");
		s = s.replaceAll("\n", "<br>");
		s = s.replaceAll("\r", "<br>");
		w.write(s);
	} // end method writeRichText

 /*
  * Write the overlays and underlays of this column, each preceded by a
  * blank line. Freehand columns are written as overlays/underlays, all
  * other columns with their usual write method.
  */
        public void writeOverlaysAndUnderlays (Writer w) throws IOException {
        	if (overlays != null) {
			Iterator iter = overlays.iterator();
                while (iter.hasNext()) {
                    		// Each overlay and underlay is preceded by a blank line, which
                    		// separates the blocks in the output.
                    		w.write("\r\n\r\n");
                    		DataColumn col = (DataColumn)iter.next();
                    // Freehand columns write their own overlay and underlay forms; all other
                    // columns use their ordinary write.
                    if (col instanceof FreehandColumn)
                ((FreehandColumn)col).writeOverlay(w);
            else
                col.write(w);
                }
            }
           if (underlays != null) {
                        Iterator iter = underlays.iterator();
                while (iter.hasNext()) {
                                w.write("\r\n\r\n");
                                DataColumn col = (DataColumn)iter.next();
                    if (col instanceof FreehandColumn)
                ((FreehandColumn)col).writeUnderlay(w);
            else
                col.write(w);
                }
            }
        } // end method writeOverlaysAndUnderlays


    /**
     * Store the unique column reference for the given DataColumn instance
     * @param name Unique column reference to be stored for the given DataColumn
     *    
     **/    
    public void passName (String name) {
        columnName = name;
    } // end method passName

    /**
     * Get the unique column reference for the given DataColumn instance
     * @return the stored unique column reference
     *    
     **/    
    public String getColName() {
       return columnName;
    } // end method getColName
			
    
        /**
         * This is a default table interpreter that parses Datapoint's into
         * JTable values. It treats label as text and age as numerical;
         * both columns are editable.
         *************************************************************/

	public class TableInterpreter extends AbstractDatapointTableInterpreter {

		public String names[] = {"Label", "Age"};

		public String toolTips[] = {null, null};

		public Class classes[] = {String.class, Double.class};

		public TableInterpreter() {
		}

		/** A table of the given columns, for a column's own interpreter **/
		public TableInterpreter(String[] names, Class[] classes, String[] toolTips) {
			this.names = names;
			this.classes = classes;
			this.toolTips = toolTips;
		}

		public class LineType extends ComboBoxRenderer {
			private static final long serialVersionUID = 1L;

			public LineType() {
				super (new String[] { ResPath.getPath("icons.solid"),
				ResPath.getPath("icons.dashed"), ResPath.getPath("icons.dotted") },
                                new String[] { "solid", "dashed", "dotted" });
                        turnItemsToImages();
		        }
	} // end class LineType

		public Class getColumnClass (int col) {
			return classes[col];
		} // end method getColumnClass

		public int getColumnCount() {
			return names.length;
		}

		public String getColumnName (int col) {
			return names[col];
		}

		public String getColumnToolTip (int col) {
                    return toolTips[col];
		} // end method getColumnToolTip

		public Object getValue (Datapoint p, int col) {
			switch (col) {
				case 0 : return p.label;
				// Ages are returned as Double to match the Double class declared for this table
				// column.
				case 1 : return new Double(p.baseAge);
			}
			return null;
		} // end method getValue

		public boolean isCellEditable (Datapoint p, int col) {
			return isCellEditable(col);
		} // end method isCellEditable

		public boolean isCellEditable (int col) {
                   // Every existing column is editable; any index past the last is not.
                   return col < getColumnCount();
		} // end method isCellEditable

		public void setValue (Datapoint p, Object value, int col) {
			// A null value is treated as empty text: an empty label, or an age of 0, since it
			// cannot be parsed.
			if (value == null) value = "";

			switch (col) {
				case 0 :
					p.label = value.toString();
				break;

				case 1 :
					double age = Double.NaN;
					if (value instanceof Double)
                    		age = ((Double)value).doubleValue();
					 else try {
						// Text that cannot be parsed becomes NaN, which is stored as age 0 below.
						age = Double.parseDouble(value.toString());
						} catch (Exception e) {
						age = Double.NaN;
                        }
					// set successfully parsed values
					if (!Double.isNaN(age))
						p.baseAge = age;
					// or set zero if unparsable
					else
						p.baseAge = 0;
					// The whole column is scanned after each age edit, since the changed point may
					// have been the minimum or maximum.
					updateMinMaxAges();
				break;
			}
		} // end method setValue
		/**
		 * Each new blank row gets a fresh Datapoint built with the no-argument constructor.
		 */
		public Datapoint createEmptyDatapoint() { return new Datapoint(); }

		/** The line type of a Line cell's text: dashed 2, dotted 3, anything else (blank included) solid 1 **/
		protected int parseLineType(Object value) {
			String s = value.toString().trim();
			if (s.compareToIgnoreCase("dashed") == 0)
				return Datapoint.DASHED_LINE;
			if (s.compareToIgnoreCase("dotted") == 0)
				return Datapoint.DOTTED_LINE;
			return Datapoint.SOLID_LINE;
		}
	} // end class TableInterpreter

} // end class DataColumn

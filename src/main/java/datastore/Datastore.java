package datastore;

import com.google.gson.stream.JsonWriter;

import datastore.loader.JsonLoader;
import datastore.loader.Loader1;
import datastore.loader.ParseException;
import datastore.rasc.DatData;
import datastore.rasc.DictionaryData;
import datastore.rasc.Document;
import datastore.rasc.LoaderRASC;
import datastore.rasc.SecData;

import gui.AutoGenOptions;
import gui.Settings;
import gui.TSCreator;
import gui.UnicodeInputStream;
import gui.settings.SelectedTimes;
import gui.tree.DataColumnTreeNode;
import gui.tree.NodeChangeEvent;
import gui.tree.TreeNodeChangeEventListener;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

import map.MapInformation;

import util.FileUtils;

/**
 * Owns the chart data: a hidden "Chart Root" whose direct children are one RootColumn per unit,
 * and four Swing tree models kept in step through TreeNodeChanged. The data tree and models are
 * built in the constructor; clear() replaces rootColumn and gives each model a root on it.
 */
public class Datastore implements TreeNodeChangeEventListener {
	// Global Chart Configuration Information
	public Unit displayUnit = null;
	public Date oldestDataDate;

	public String	errors;

	// Roots of Data Tree
	public RootColumn rootColumn;
	public RootColumn currentSubRoot;
	
	protected DefaultTreeModel viewTreeModel;
	protected DefaultTreeModel editorTreeModel;
	protected DefaultTreeModel crossplotTreeModel;
	protected DefaultTreeModel autoplotTreeModel;

	public PatternManager		patMan;
	public PatternWidthManager	patWidthMan;
	// the widths every datapack starts with; a saved datapack holds only the ones it changed
	private Map defaultPatternWidths;
	public Coloring defaultColorScheme = Coloring.USGS;

	private HashMap<String, MapInformation> maps = null;

	public ArrayList errorList = new ArrayList();
	public boolean isInverted = false;

	/*
	 * These signal to setAutomaticGenSettings that the top/base age 
	 * should be set to the appropriate unit age, before the vertical
	 * scale is automatically set.
	 */
	public boolean setTopToUnitAge = false;
	public boolean setBaseToUnitAge = false;
	// **************************************************
	// *             Constructor
	// **************************************************

	public Datastore() {
		TreeNode node;
		TreeNode nodeCP;
		TreeNode autoplotNode;
		TreeNode nodeEd;
		maps = new HashMap<String, MapInformation>();
		// Set up dataview
		rootColumn = new RootColumn("Chart Root", null);
		rootColumn.drawTitle = false;
		rootColumn.setDS(this); // there's got to be a better way to do this

		// This is ugly -- at the very least, we should be doing a deep copy
		node = new DataColumnTreeNode(rootColumn);
		nodeCP = new DataColumnTreeNode(rootColumn);
		autoplotNode = new DataColumnTreeNode(rootColumn);
		nodeEd = new DataColumnTreeNode(rootColumn);
		
		((DataColumnTreeNode) node).createChildNodes();
		((DataColumnTreeNode) node).addChangeListener(this);

		((DataColumnTreeNode) nodeCP).createChildNodes();
		((DataColumnTreeNode) nodeCP).addChangeListener(this);

		((DataColumnTreeNode) autoplotNode).createChildNodes();
		((DataColumnTreeNode) autoplotNode).addChangeListener(this);

		((DataColumnTreeNode) nodeEd).createChildNodes();
		((DataColumnTreeNode) nodeEd).addChangeListener(this);

		editorTreeModel = new DefaultTreeModel(nodeEd);
		crossplotTreeModel = new DefaultTreeModel(nodeCP);
		autoplotTreeModel = new DefaultTreeModel(autoplotNode);
		viewTreeModel = new DefaultTreeModel(node);
		
		patMan = new PatternManager();
		patMan.loadDefaultPatterns();
		
		patWidthMan = new PatternWidthManager ();
		DataColumn.FileInfo	patternWidthFI = new DataColumn.FileInfo ();
		patternWidthFI.loadPath = PatternWidthManager.PATTERN_WIDTH_FILE;
		patternWidthFI.resource = true;
		// The pattern-width file is loaded through the normal loader, and the columns it leaves
		// under rootColumn are then removed, so a new Datastore starts with no columns. Any
		// failure here is swallowed and construction goes on.
		try { 
			load (patternWidthFI);
			while (rootColumn.getSubColumnCount() > 0) rootColumn.removeColumn(0);
		} 
		catch (Exception e) {
			// do nothing
		}
		defaultPatternWidths = new HashMap(patWidthMan.widthMap);
	}

	public void addMap (String mapName, MapInformation map) {
		if (maps.containsKey (mapName)) {
			String message = "Map \"" + mapName + "\" already exists in Datastore.  Ignored the second time";
			TSCreator.logAndShow(message, 4);
		}
		else
			maps.put (mapName, map);
	}
	
	public MapInformation getMap (String mapName) {
		return maps.get(mapName);
	}
	
	public Iterator getMapIterator () {
		return maps.values().iterator();
	}
	
	

	/*
	 * viewTreeModelStuff current, editor and autoplot
	 */
	public DefaultTreeModel getViewTreeModel() {
		return viewTreeModel;
	}

	public DefaultTreeModel getEditorTreeModel() {
		return editorTreeModel;
	}

	public DefaultTreeModel getCrossplotTreeModel() {
		return crossplotTreeModel;
	}

	public DefaultTreeModel getAutoPlotTreeModel() {
		return autoplotTreeModel;
	}

	
	// **************************************************
	// * Quick Utility Functions
	// **************************************************
	
	public int addMetaDecl(String metaName, String newColName) {
		// Needs a current unit to have been set first; currentSubRoot is null until then.
		return currentSubRoot.associate(metaName, newColName, true);
	}
	
	
	



	public void addColumn(DataColumn col) {
		// The column takes the current root's unit before it is attached to that root.
		col.setUnit(currentSubRoot.unit);
		System.out.println("----Adding column " + col.getName() + " to unit " + currentSubRoot.unit);
		currentSubRoot.addColumn(col, true);
	}



	public DataColumn getColumnByName(Unit u, String name) {
		if (u == null || name == null)
			return null;
		RootColumn rc = (RootColumn) rootColumn.getChildRoot(u);
		if (rc == null)
			return null;
		return rc.getColumnByName(name);
	}


	public DataColumn getColumnByName(String name) {
		return currentSubRoot.getColumnByName(name);
	}

	public void setDate(Date d) {
		oldestDataDate = d;
	}

	// **************************************************
	// * Clear
	// *
	// * Get everything ready for a new column
	// *
	// **************************************************
	public void clear() {
		// Set up dataview
		rootColumn = new RootColumn("Chart Root", null);
		rootColumn.drawTitle = false;
		rootColumn.setDS(this); // there's got to be a better way to do this

		// every tree model gets a root on the new data, so open editor and crossplot trees follow
		DefaultTreeModel[] models = {viewTreeModel, editorTreeModel, crossplotTreeModel, autoplotTreeModel};
		for (int i = 0; i < models.length; i++) {
			DataColumnTreeNode node = new DataColumnTreeNode(rootColumn);
			node.createChildNodes();
			node.addChangeListener(this);
			models[i].setRoot(node);
		}
		maps.clear();

		this.addBasicColumns ();

		oldestDataDate = null;
		clearErrors();
	}

	public void addBasicColumns () {
	}
	
	// **************************************************
	// * Miscellaneous Functions and Utilities
	// **************************************************

	public void clearErrors() {
		errors = null;
	}



	/**
	 * Collects messages separated by newlines; the first message starts the string because errors
	 * is null after clearErrors().
	 */
	public void error(String err) {
		if (errors == null) {
			errors = err;
		} else {
			errors = errors + "\n" + err;
		}
	}

	/**
	 * Looks up the unit with the given name among the existing root columns;
	 * if none exists, a new Unit is returned without being registered.
	 * @param u the complete unit name, like "N.A. Stage 70"
	 * @return Unit units which also has the units name
	 */
	public Unit getUnitFromString (String u) {
		// A Unit is built only for the lookup. When a matching root exists, its own Unit instance
		// is returned, so callers share that object.
		Unit units = new Unit(u);
		RootColumn rc = (RootColumn) rootColumn.getChildRoot(units);
		if (rc != null) {
			units = rc.unit;
		} 
		return units;
	}
	
	/**
	 * Just find existing unit and return the pointer to it
	 * @param u
	 * @return the existing unit, or null if there is none
	 */
	public Unit getExistingUnitFromString (String u) {
		Unit units = new Unit(u);
		RootColumn rc = (RootColumn) rootColumn.getChildRoot(units);
		if (rc != null) {
			return rc.unit;
		} 
		return null;
	}

	public RootColumn setCurrentUnits(String u) {
		Unit units = new Unit(u);
		return setCurrentUnits (units);
	}

	/**
	 * Finds the RootColumn for this unit, or creates one holding a RulerColumn titled with the
	 * unit's first word. The found or created root becomes the target of addColumn and
	 * getColumnByName(String).
	 */
	public RootColumn setCurrentUnits(Unit units) {	
		RootColumn rc = (RootColumn) rootColumn.getChildRoot(units);
		if (rc == null) {
			String unitName = units.getName().toLowerCase();
			String colTitle = units.getName();
			String ageTitle = units.getFirstWord();
			
			// change column name for Ma
			if (unitName.compareToIgnoreCase("ma") == 0) {
				colTitle = "Chart Title";
			}
			
			
			rc = new RootColumn(colTitle, units);
			rc.isOutcrop = false; // extensional subsidence is the default
			rootColumn.addColumn(rc);
			RulerColumn age = new RulerColumn(ageTitle);
			rc.addColumn(age);
		}

		currentSubRoot = rc;
		displayUnit = currentSubRoot.unit;
		
		return rc;
	}

	public RootColumn setCurrentUnits(String u, boolean meOut) {
		Unit units = new Unit(u);
		return setCurrentUnits (units, meOut);
	}
	
	/**
	 * Works like setCurrentUnits(Unit) except that a newly created root takes meOut as isOutcrop.
	 * An existing root keeps its current isOutcrop value.
	 */
	public RootColumn setCurrentUnits(Unit units, boolean meOut) {
		System.out.println ("Setting units to " + units);
		RootColumn rc = (RootColumn) rootColumn.getChildRoot(units);
		if (rc == null) {
			System.out.println ("EMPTY");
			String unitName = units.getName().toLowerCase();
			String colTitle = units.getName();
			String ageTitle = units.getFirstWord();
			
			// change column name for Ma
			if (unitName.compareToIgnoreCase("ma") == 0) {
				colTitle = "Chart Title";
			}
			
			
			rc = new RootColumn(colTitle, units);
			rc.isOutcrop = meOut;
			rootColumn.addColumn(rc);
			RulerColumn age = new RulerColumn(ageTitle);
			rc.addColumn(age);
		}

		currentSubRoot = rc;
		displayUnit = currentSubRoot.unit;
		return rc;
	}
	
	
	public Unit getCurrentUnits()	{
		return displayUnit;
	}

	public void setCurrentChartTitle(String title) {
		if (currentSubRoot == null) return;
		currentSubRoot.setName(title);
	}

	public Unit getSettingsDisplayUnits()	{
		return displayUnit;
	}
	
	/**
	 * Sets the automatic generation parameters for all units in the Datastore, 
	 * according to the user's settings.
	 * @param s The Settings object which holds user settings
	 * @param ago The AutoGenOptions object, which holds auto gen options
	 */
	public void setAutomaticGenSettings (Settings s, AutoGenOptions ago) {
		DataColumn	dc;
		SelectedTimes st;
		
		Iterator iter = this.rootColumn.getSubColumns();
		while (iter.hasNext()) {
			dc = (DataColumn) iter.next();
			if (! (dc instanceof RootColumn)) {
				System.err.println("A root, " + dc.getName() + ", column that's not a RootColumn!");
			}
			
			// Options set per unit in AutoGenOptions take priority; the user settings' selected
			// times are the fallback.
			st = ago.getSTForUnit(dc.unit);
			if (st == null) st = s.getSelectedTimes(dc.unit);

			// The cast throws ClassCastException for a child that is not a RootColumn; the message
			// above is printed first.
			setAutomaticGenSettings ((RootColumn)dc, s, st);
			
		}
	}
	
	/**
	 * Sets the top/base ages of this RootColumn 
	 * @param root The RootColumn whose units are to be updated
	 * @param s The Settings which hold settings from the user, such as units per MY contour
	 * @param st The selected times, which holds some possible values, else defaults can be used
	 */
	public void setAutomaticGenSettings (RootColumn root, Settings s, SelectedTimes st) {
		// The root's min and max ages must be refreshed from its meta columns before they are used
		// as fallbacks below. That refresh happens even when st is null.
		root.updateMinMaxAgesMetaOnly();
		
		if (st == null) return;
		
		// set the top/base age to the top/base age of the oldest/youngest column
		if (Double.isNaN(st.topAge)) {
			if (! root.unit.isNegated()) st.topAge = root.minAge;
			else st.topAge = root.maxAge;
		}
		if (Double.isNaN(st.baseAge)) {
			if (! root.unit.isNegated()) st.baseAge = root.maxAge;
			else st.baseAge = root.minAge;			
		}

		// set the vertical scale to the density of datapoints of this root
		if (st.vertScale < 0) {
			double density = root.getDataDensity();
			System.out.println ("maximum density of '" + root.unit.toString() + "' is " + density + " datapoints/" + root.unit.getFirstWord());
			density = Math.max (density, 0.01);
			st.vertScale = density / 2.0;
			s.unitsPerMY = st.vertScale * 30;

			System.out.println ("setting vertical scale to " + st.vertScale + " cm/" + root.unit.getFirstWord());
		}
		else {
			s.unitsPerMY = st.vertScale * 30;
		}
	}
	
	public void setDefaultColorScheme (Coloring scheme) {
		// Only these four schemes are accepted; any other value leaves the current default in
		// place.
		if (scheme == Coloring.USGS || scheme == Coloring.NAMED_USGS 
				|| scheme == Coloring.UNESCO || scheme == Coloring.NAMED_UNESCO) {
			defaultColorScheme = scheme;
		}
	}

	
	
	/**
	 * Event type 1 is a change to a single node, 2 and 4 are structure changes, and 3 is an insert
	 * at index getWhichNode(). Each event is forwarded to all four models because they share the
	 * same columns; unknown types are ignored.
	 */
	@Override
	public void TreeNodeChanged(NodeChangeEvent evt) {
		TreeNode source = evt.getSource();
		
		switch(evt.getType()) {
			case 1:
				this.viewTreeModel.nodeChanged(source);
				this.editorTreeModel.nodeChanged(source);
				this.crossplotTreeModel.nodeChanged(source);
				this.autoplotTreeModel.nodeChanged(source);
				break;
			case 2:
			case 4:
				this.viewTreeModel.nodeStructureChanged(source);
				this.editorTreeModel.nodeStructureChanged(source);
				this.crossplotTreeModel.nodeStructureChanged(source);
				this.autoplotTreeModel.nodeStructureChanged(source);
				break;
			case 3:   
				this.viewTreeModel.nodesWereInserted(source, new int[] {evt.getWhichNode()});
				this.editorTreeModel.nodesWereInserted(source, new int[] {evt.getWhichNode()});
				this.crossplotTreeModel.nodesWereInserted(source, new int[] {evt.getWhichNode()});
				this.autoplotTreeModel.nodesWereInserted(source, new int[] {evt.getWhichNode()});
				break;
			default:
				break;
		}
	}



	/**
	 * Loads the RASC format
	 * @param fileInfo
	 */
	public void loadRASC(DataColumn.FileInfo fileInfo) throws Exception, ParseException {
		Document rascDoc = new Document();
		LoaderRASC.load(rascDoc, fileInfo.loadPath);

		/*
		 * For each section
		 */
		for(int secI=0; secI<rascDoc.sec.getRowCount(); secI++) {
			SecData.SectionRow sec = (SecData.SectionRow)rascDoc.sec.getRow(secI);

			// Each RASC section becomes its own unit, named from the section's unit and section
			// name. The unit's root is deselected and gets one selected event column.
			Unit unit = new Unit(sec.getUnit()+" "+sec.getName());	
			setCurrentUnits(unit);
			currentSubRoot.setSelected(false);
			EventColumn event = new EventColumn("Fossils - "+sec.getName());
			event.setSelected(true);

			double lastDepth = 0;

			/*
			 * For each datum in the section
			 */
			for(int datI=0; datI<sec.datData.getRowCount(); datI++) {
				DatData.DataRow datRow = (DatData.DataRow)sec.datData.getRow(datI);
				// Incomplete rows are skipped. They also do not update lastDepth, so a following
				// buddy row takes the depth of the last complete non-buddy row.
				if(datRow.isIncomplete())
					continue;

				/*
				 * Lookup the fossil name and depth
				 */
				int id = datRow.getID();
				DictionaryData.DicRow dicRow = rascDoc.dic.getRowByID(id);
				String name = dicRow.getName();
				double depth;
				// A buddy row shares the depth of the row before it. If the first row is a buddy,
				// its depth is 0.
				if(datRow.getBuddy()) {
					depth = lastDepth;
				} else {
					depth = datRow.getDepth();
					lastDepth = depth;
				}

				/*
				 * Add the datum to the datastore
				 */
				Datapoint dp = new Datapoint();
				dp.label = name;
				// The RASC depth is stored as the event's base age.
				dp.baseAge = depth;
				dp.value = "EVENT";
				event.addData(dp);
			}

			/*
			 * Add the event to the datastore
			 */
			this.addColumn(event);
		}
	}

	
		public void loadJSON(DataColumn.FileInfo fileInfo) throws Exception {
			// The stream is closed on the IOException path and after a normal load. Other
			// exception types leave it open.
			InputStream in = FileUtils.getInputStream(fileInfo.loadPath, fileInfo.resource);
			try {
				new JsonLoader(this, in, fileInfo).loadData();
			} catch (IOException e) {
				in.close();
				throw e;
			}

			if (in != null)
				in.close();
		}
	
	/**
	 * loads the main format
	 * @param fileInfo
	 */
	public final void load(DataColumn.FileInfo fileInfo) throws Exception, ParseException {
		// Only a ParseException closes the stream before it is rethrown; other exceptions leave it
		// open.
		InputStream in = FileUtils.getInputStream(fileInfo.loadPath, fileInfo.resource);
		try {
			this.load(in, fileInfo);	
		} catch (ParseException e) {			
			in.close();	
			throw e;
		} 
		
		if(in != null)
			in.close();
	}
	
	
	
	public final void loadNexusOrNewick(DataColumn.FileInfo fileInfo, String tsc) throws ParseException {
		// getBytes() uses the platform default charset. load(InputStream, ...) then detects the
		// encoding again, or falls back to its default.
		InputStream newInStream =  new ByteArrayInputStream(tsc.getBytes());
		
		try {
			this.load(newInStream, fileInfo);
		}catch (ParseException e) {	
			try {
				newInStream.close();// close
				
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			throw e;
		}	
	}
	
	/**
	 * Load a Nexus file
	 * This will call EvTree to turn the Nexus file into a Newick stream
	 * In turn, the Newick file will be converted into a TSC.
	 * 
	 * @param fileInfo
	 * @throws Exception
	 * @throws ParseException
	 */
	public final void loadNexus(DataColumn.FileInfo fileInfo) throws Exception, ParseException {
		
		InputStream inputStream = FileUtils
				.getInputStream(fileInfo.loadPath, fileInfo.resource);
		
		
		EvTree T= new EvTree();
		// read the file into a stream
		InputStreamReader isReader = new InputStreamReader(inputStream);
		//Creating a BufferedReader object
		BufferedReader reader = new BufferedReader(isReader);
		StringBuffer sb = new StringBuffer();
		String str;
		
		// Lines are joined with "\n" whatever line endings the file used. The reader uses the
		// platform default charset.
		while((str = reader.readLine())!= null){			
			sb.append(str + "\n");			
		}
		//closing stream
		inputStream.close();
		
		String nex = sb.toString();
		
		String nwkS=T.convertNexusToNewickFormat(nex);
		
		T.print(nwkS);
		
		// Convert to a NWK stream to TSC
		String tsc = T.convertNewickToTSC(nwkS);
		
		// load the data 
		this.loadNexusOrNewick(fileInfo, tsc);
		
	}
	
	/**
	 * Load Newick
	 * @param fileInfo
	 * @throws Exception, ParseException
	 */
	public final void loadNewick(DataColumn.FileInfo fileInfo) throws Exception, ParseException {
		
		InputStream inputStream = FileUtils
				.getInputStream(fileInfo.loadPath, fileInfo.resource);
		
		
		EvTree T= new EvTree();
		// read the file into a stream
		InputStreamReader isReader = new InputStreamReader(inputStream);
		//Creating a BufferedReader object
		BufferedReader reader = new BufferedReader(isReader);
		StringBuffer sb = new StringBuffer();
		String str;
		
		while((str = reader.readLine())!= null){			
			sb.append(str + "\n");			
		}
		//closing stream
		inputStream.close();
		
		String nwkS = sb.toString();
		
		// A file that begins with "#NEXUS" is handed to loadNexus, which reopens the file from
		// fileInfo.
		if (nwkS.startsWith("#NEXUS")) {
			this.loadNexus(fileInfo);
			return;
		}
		
		// check if its newick stream
		String tsc = T.convertNewickToTSC(nwkS);

		// load the data 
		this.loadNexusOrNewick(fileInfo, tsc);
		
	}

	/**
	 * loads the main format into this datastore.
	 * This does not assume the position of any columns within this datastore.
	 * @throws ParseException 
	 */
	public void load(InputStream input, DataColumn.FileInfo fileInfo) throws ParseException {
		// With null, UnicodeInputStream reports the encoding it detects, presumably from a
		// byte-order mark. When nothing is detected, Mac OS X falls back to "macroman" and other
		// systems to "windows-1252".
		String enc = null;
		
		UnicodeInputStream uin = new UnicodeInputStream(input, enc);
		enc = uin.getEncoding ();
		
		if (enc == null) { // default situation
			if (System.getProperty("os.name").contains("Mac OS X")) enc = "macroman";
			else enc = "windows-1252"; // go with what we're used to
		}
		
		Loader1 loader = new Loader1(uin, enc);
		loader.loadData(this, fileInfo);

		// Only the unit that is current after loading gets this post-processing. A load that never
		// sets a current unit fails here with a null currentSubRoot.
		currentSubRoot.sortTreeByMyNum();
		currentSubRoot.clearPlaceholders();
	}


	public void writeHeader(Writer w) throws IOException
	{
		w.write("format version:\t1.2\r\n");
		// give a time and date
		Calendar cal = Calendar.getInstance();
		// The date is written day/month/year; Calendar months start at 0, hence the +1.
		w.write("date:\t"+cal.get(Calendar.DATE)+"/"+
				(cal.get(Calendar.MONTH)+1)+"/"+cal.get(Calendar.YEAR)+"\r\n");

		// Only the first unit root is written, so any other units are left out of the text output.
		// With no unit root yet (no datapack loaded) the current unit is written.
		DataColumn writeCol = rootColumn.getSubColumnCount() > 0 ? rootColumn.getFirstChildCol() : currentSubRoot;

		if (writeCol != null && writeCol.unit != null) {
			// This assumes that only one chart is currently visible at any time
			w.write("age units:\t" + writeCol.unit.toString());
			if (writeCol.isOutcrop) w.write("\toutcrop");
		}
		w.write("\r\n");
		// the widths the datapack gave its patterns, under the names the manager keeps
		for (Object o : patWidthMan.widthMap.entrySet()) {
			Map.Entry width = (Map.Entry)o;
			if (!width.getValue().equals(defaultPatternWidths.get(width.getKey())))
				w.write("pattern width:\t" + width.getKey() + "\t" + width.getValue() + "\r\n");
		}
		w.write("\r\n");
	}

	public void write(Writer w) throws IOException {
		writeHeader(w);
		DataColumn writeCol = (DataColumn)rootColumn.getFirstChildCol();
		// The unit root's group line names it by its title, which the loader must know first.
		w.write("chart title:\t" + writeCol.getName() + "\r\n\r\n");
		writeCol.write(w);
	}

	public void writeToJsonData(DataColumn col, JsonWriter writer) throws IOException {
		writer.name ("data");
		writer.beginArray ();
		Iterator iter = col.getData ();
		while (iter.hasNext()) {
			writer.beginObject();				
			Datapoint dp = (Datapoint)iter.next();
			writer.name ("name").value (dp.label);
			writer.name ("base-age").value (dp.baseAge);
			// The value is either a String or a Double; any other type makes the cast throw
			// ClassCastException.
			if (dp.value instanceof String) writer.name ("value").value ((String) dp.value);
			else writer.name ("value").value ((Double) dp.value);
			writer.name ("line-type").value (dp.lineType);
			writer.name ("priority").value (dp.priority);
			writer.name ("uncertainty").value (dp.uncertainty);
			writer.name ("breaker").value (dp.breaker);
			writer.name ("popup").value (dp.popup);
			writer.name ("member").value (dp.member);
			writer.endObject ();
		}					
		writer.endArray ();					
	}
	
	/**
	 * recursively visits all columns and writes them out in JSON format.
	 * @param node
	 * @param writer
	 * @throws IOException
	 */
	private void visitAllColumns(TreeNode node, JsonWriter writer) throws IOException {
		writer.beginObject ();
		DataColumn dcol = (DataColumn) node;
		writer.name ("name").value (dcol.name);
		writer.name ("width").value (dcol.myWidth);
		writer.name ("popup").value (dcol.popup);
		writer.name ("selected").value (dcol.selected);
		// Only a RootColumn records its unit name; all other columns write "inherited".
		if (dcol instanceof RootColumn) {
			writer.name ("units").value (dcol.unit.toString());
		} else {
			writer.name ("units").value ("inherited");

		}
		// A single explicit color wins over the named schemes. Every other case writes "none".
		if (dcol.color != null && dcol.color.oneColor != null) {
			writer.name ("background-color").value (Coloring.getCSScolor (dcol.color.oneColor));
		} 
		else if (dcol.color == Coloring.NAMED_USGS || dcol.color == Coloring.NAMED_UNESCO) {
			writer.name ("background-color").value (dcol.color.toString ());
		}
		else {
			writer.name ("background-color").value ("none");			
		}
		// these are the same for all types

		if (dcol instanceof EventColumn) {
			writer.name ("column-type").value("event");
			writeToJsonData (dcol, writer);
		}
		else if (dcol instanceof ZoneColumn) {
			writer.name ("column-type").value("zone");
			writeToJsonData (dcol, writer);
		}
		else if (dcol instanceof RangeColumn) {
			writer.name ("column-type").value("range");
			writeToJsonData (dcol, writer);
		}
		else if (dcol instanceof SequenceColumn) {
			SequenceColumn scol = (SequenceColumn) dcol;
			writer.name ("column-type").value("sequence");
			writer.name ("type").value(scol.type);
			writeToJsonData (dcol, writer);
		}
		else if (dcol instanceof ChronColumn) {
			writer.name ("column-type").value("chron");					
			writeToJsonData (dcol, writer);
		}
		else if (dcol instanceof FaciesColumn) {
			writer.name ("column-type").value("facies");					
			writeToJsonData (dcol, writer);
		}
		else if (dcol instanceof PointColumn) {
			writer.name ("column-type").value("point");					
			writeToJsonData (dcol, writer);
		}
		else if (dcol instanceof FreehandColumn) {
			writer.name ("column-type").value("freehand");					
			writeToJsonData (dcol, writer);
		}
		else if (dcol instanceof RulerColumn) {
			writer.name ("column-type").value("ruler");					
			writeToJsonData (dcol, writer);
		}
		else if (dcol instanceof TransectColumn) {
			writer.name ("column-type").value("transect");					
			writeToJsonData (dcol, writer);
		}
		else if (dcol instanceof AgeAgeColumn) {
			writer.name ("column-type").value("age-age");					
			writeToJsonData (dcol, writer);
		}
		else if (dcol.getClass() == DataColumn.class) {
			writer.name ("column-type").value("blank");
		}
		else if (dcol instanceof MetaColumn) {
			// RootColumn is tested before BlockSeriesMetaColumn and plain meta, so that roots get
			// the "root" type.
			if (dcol instanceof RootColumn) {
				writer.name ("column-type").value("root");										
			}
			else if (dcol instanceof BlockSeriesMetaColumn){
				BlockSeriesMetaColumn bsmCol = (BlockSeriesMetaColumn)dcol;
				writer.name ("column-type").value("block-series-meta");
				writer.name ("type").value (bsmCol.type);
				writer.name ("level").value (bsmCol.level);																		
			}
			else {
				writer.name ("column-type").value("meta");		
			}
			writer.name ("sub-columns");
			writer.beginArray ();
			for (Iterator it = ((MetaColumn)dcol).getSubColumns(); it.hasNext(); )
				visitAllColumns ((TreeNode)it.next(), writer);
			writer.endArray ();
		}
		writer.endObject();							
				
	}
	
	
	/**
	 * use this for writing new distfor data series in JSON format
	 * @param writer
	 * @throws IOException
	 */
	public void writeToJson (JsonWriter writer) throws IOException {
		writer.beginObject ();
		writer.name ("version").value ("1.3");
		writer.name ("color-scheme").value (defaultColorScheme.toString ());	
		writer.name ("root-columns");
		writer.beginArray ();
		Iterator rootIter = rootColumn.getSubColumns();						
		while (rootIter.hasNext()) {
			// Assumes every direct child of rootColumn is a RootColumn; any other child causes a
			// ClassCastException.
			RootColumn currSubRoot = (RootColumn) rootIter.next();						
			visitAllColumns (currSubRoot, writer);												
		}
		writer.endArray ();
		writer.endObject ();
	}
	
}

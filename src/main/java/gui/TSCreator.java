package gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GraphicsEnvironment;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URI;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.w3c.dom.svg.SVGDocument;

import com.google.gson.stream.JsonWriter;

import datastore.BlockSeriesMetaColumn;
import datastore.ChronColumn;
import datastore.DataColumn;
import datastore.DatafileCrypto;
import datastore.Datapoint;
import datastore.Datastore;
import datastore.EventColumn;
import datastore.FaciesColumn;
import datastore.MetaColumn;
import datastore.RangeColumn;
import datastore.RootColumn;
import datastore.SequenceColumn;
import datastore.Unit;
import datastore.ZoneColumn;
import datastore.searchresults.BlockResults;
import datastore.searchresults.ChronResults;
import datastore.searchresults.ColumnResults;
import datastore.searchresults.EventResults;
import datastore.searchresults.FacieResults;
import datastore.searchresults.RangeResults;
import datastore.searchresults.Searchpoint;
import datastore.searchresults.SeqResults;
import gui.crossplot.Crossplot;
import gui.editor.DataEditor;
import gui.settings.SelectedTimes;
import gui.settings.TimesPanel;
import gui.settings.TimesSelectChangeListener;
import gui.tree.CheckboxTreeCellEditor;
import gui.tree.CheckboxTreeCellRenderer;
import gui.tree.DataColumnTreeNode;
import gui.transect.TemplateGen;
import gui.transect.TemplateLoader;
import gui.tree.TreeExpander;
import map.MapFrame;
import map.MapInformation;
import map.MapPanel;
import path.ResPath;
import util.Dater;
import util.HTMLPreprocessor;
import util.JavaVMOptions;
import util.NumberUtils;
import util.ProgramInfo;

/**
 * The main program: its window panel, and the state the rest of the program shares.
 */
public class TSCreator extends JPanel implements TimesSelectChangeListener {
	private static final long serialVersionUID = 1L;

	/** Messages of this level or higher are also shown to the user by logAndShow **/
	private static final int SHOW_LEVEL = 3;

	/** The chart settings **/
	public static Settings settings = null;
	/** Always the same object as settings (the map window reads it) **/
	public static Settings settings1 = null;
	/** The one datastore of the program **/
	public static Datastore db = null;
	/** The panel of the main window, null while there is none **/
	public static TSCreator curCreator = null;
	/** The main window, null while there is none **/
	public static JFrame tscFrame = null;
	/** The folder a file chooser opened last, or null **/
	public static File fileChooserPath = null;
	/** The command-line chart options in batch mode; null in window mode **/
	public static AutoGenOptions autoGenOptions = null;
	/** The output file in batch mode; null in window mode **/
	public static String autoSaveFile = null;
	/** The datapacks to load in batch mode **/
	public static Vector<String> autoLoadFiles = null;
	/** The order number the next new column gets (DataColumn reads it) **/
	public static int myOrder = 0;
	/** The version sent with the trial activation check **/
	public static String activationVersionString = null;

	/**
	 * Logs the message, and shows it when the main window is open and the level is high.
	 *
	 * @param level the importance of the message (1 a note ... 4 a problem the user should see)
	 */
	public static void logAndShow(String msg, int level) {
		ErrorHandler.log(msg, level);
		if (level >= SHOW_LEVEL && tscFrame != null && tscFrame.isVisible())
			JOptionPane.showMessageDialog(tscFrame, msg, tscFrame.getTitle(), JOptionPane.WARNING_MESSAGE);
	}

	/**
	 * Opens the URL in the system's web browser.
	 */
	public static void launchBrowser(String url) {
		try {
			Desktop.getDesktop().browse(new URI(url));
		} catch (Exception e) {
			ErrorHandler.showError(e, url, "Could not open the web browser", 3);
		}
	}

	/** Draws the chart of every selected unit; the Generate button and the map viewer run it. */
	public static TSCAction generateAction = null;

	protected JTabbedPane tabs;
	protected JPanel timesHolder;
	protected Vector<TimesPanel> timesPanels = new Vector<TimesPanel>();
	protected JTree tree;
	protected JPanel optionsHolder;
	protected JPanel searchHolder;
	protected TSCSVGCanvas canvas;
	protected TSCSVGScrollPane canvasPane;
	protected SVGDocument chartDoc = null;

	public static void main(String[] args) {
		boolean alreadySpawned = false;
		// -alreadySpawned may appear anywhere, so it is found before the options are read.
		for (int i = 0; i < args.length; i++)
			if (args[i].equals("-alreadySpawned"))
				alreadySpawned = true;
		Vector<String> datapacks = new Vector<String>();
		String output = null;
		AutoGenOptions ago = new AutoGenOptions();
		for (int i = 0; i < args.length; i++) {
			// These flags are skipped so they are not taken for datapack names.
			if (args[i].equals("-alreadySpawned") || args[i].equals("-JavaVMOptions.realstart"))
				continue;
			// A trailing -oo or -o with nothing after it is taken as a datapack name.
			if (args[i].equals("-oo") && i + 1 < args.length) {
				if (!ago.parseCommandLineArgument(args[++i])) {
					System.err.println("Unknown option " + args[i] + ". Supported options (each after -oo):");
					System.err.println(AutoGenOptions.getSupportedCommandLineArgumentOptions());
					System.exit(1);
				}
			} else if (args[i].equals("-o") && i + 1 < args.length)
				output = args[++i];
			else
				datapacks.add(args[i]);
		}
		try {
			// If the restart fails, the failure is logged and the program goes on in this VM.
			JavaVMOptions.start("2048m", args, alreadySpawned);
		} catch (IOException e) {
			ErrorHandler.printException(e, "Unable to restart the Java VM");
		}
		ResPath.initializeDependentData();

		// Batch mode is entered only with -o. Without it, options given with -oo are parsed and
		// then dropped.
		if (output != null) {
			ago.finishUp();
			autoGenOptions = ago;
			autoSaveFile = output;
			autoLoadFiles = datapacks;
		}

		// the trial and expiry gate, for batch mode too: only activationSucceeded() goes on, and
		// closing the checker without it leaves no window, which ends the program
		if (Dater.doesExpire()) {
			if (!Dater.isOk(Dater.getExpireDate())) {
				JOptionPane.showMessageDialog(null, "This trial version has expired.", ProgramInfo.get("TSC_VERSION"), JOptionPane.ERROR_MESSAGE);
				System.exit(0);
			}
			activationVersionString = ProgramInfo.get("TSC_VERSION");
			new ActivationChecker(null, activationVersionString).setVisible(true);
			return;
		}
		activationSucceeded();
	}

	/** Past the trial gate: the batch run when an output was given, else the window. */
	public static void activationSucceeded() {
		if (autoSaveFile == null) {
			startTSC();
			return;
		}
		// no window from here on (a build that expires has shown its checker already)
		System.setProperty("java.awt.headless", "true");
		// A failed batch run exits with status 1. A successful one returns normally.
		if (!runBatch(autoLoadFiles))
			System.exit(1);
	}

	/** Batch mode: loads the datapacks, draws the chart and writes it to autoSaveFile with no window. */
	protected static boolean runBatch(Vector<String> datapacks) {
		db = new Datastore();
		// Both fields name the same Settings object.
		settings = settings1 = new Settings(db);
		settings.loadDefaultSettings();
		for (String path : datapacks) {
			try {
				// The first datapack that fails to load ends the batch run, and no chart is drawn.
				loadDatapack(path);
			} catch (Exception e) {
				System.err.println("Unable to load " + path + ": " + e);
				return false;
			}
		}
		db.setAutomaticGenSettings(settings, autoGenOptions);
		try {
			SVGDocument doc = drawChart(settings);
			// The raster size options are taken from the document itself.
			saveChart(doc, new File(autoSaveFile), autoGenOptions.getRasterSaveOptions(doc));
		} catch (Exception e) {
			System.err.println("Unable to draw or save the chart: " + e);
			return false;
		}
		System.out.println("Wrote " + autoSaveFile);
		return true;
	}

	/** Loads one datapack into db, in the file's folder; asks for the password of an encrypted one. */
	public static void loadDatapack(String path) throws Exception {
		DatafileCrypto.HeaderInfo header;
		InputStream in = new BufferedInputStream(new FileInputStream(path));
		try {
			header = DatafileCrypto.readEncryptedHeader(in);
		} finally {
			in.close();
		}
		// The file is read once here to decide whether to ask for a password. The second overload
		// opens it again and reads the header again.
		loadDatapack(path, header == null ? null : askPassword(header.message));
	}

	/** Asks for the password of an encrypted datapack, showing its message; null when cancelled. */
	protected static String askPassword(String message) {
		// With no screen there is no password, so an encrypted datapack then fails to load.
		if (GraphicsEnvironment.isHeadless())
			return null;
		JPasswordField field = new JPasswordField(20);
		Object[] content = message == null ? new Object[] {field} : new Object[] {message, field};
		int answer = JOptionPane.showConfirmDialog(tscFrame, content, Language.translate("Password of the encrypted datapack", true),
			JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		return answer == JOptionPane.OK_OPTION ? new String(field.getPassword()) : null;
	}

	/** Loads one datapack into db, in the file's folder; the password opens an encrypted datapack. */
	public static void loadDatapack(String path, String password) throws Exception {
		File f = new File(path);
		DataColumn.FileInfo fileInfo = new DataColumn.FileInfo();
		fileInfo.loadPath = f.getPath();
		// The absolute file is used so that a bare name such as "pack.txt" still has a parent
		// folder.
		fileInfo.workingDir = f.getAbsoluteFile().getParent();
		fileInfo.baseURL = f.getAbsoluteFile().getParentFile().toURI().toURL();
		fileInfo.ensureTrailingSlashes();
		// The order number grows with every load attempt, including ones that fail.
		myOrder++;
		InputStream in = new BufferedInputStream(new FileInputStream(f));
		try {
			// Reading the header consumes it, so decrypt continues from the same stream. Encrypted
			// datapacks always go to db.load, whatever their extension.
			DatafileCrypto.HeaderInfo header = DatafileCrypto.readEncryptedHeader(in);
			if (header != null) {
				if (password == null)
					throw new Exception("This datapack is encrypted and cannot be opened without its password.");
				fileInfo.encrypted = true;
				db.load(new ByteArrayInputStream(DatafileCrypto.decrypt(in, password, header)), fileInfo);
				return;
			}
		} finally {
			// The stream is closed before the loaders below, which work from fileInfo.
			in.close();
		}
		String name = f.getName().toLowerCase();
		// For example, "Pack.JSON" gives "json". A name with no dot gives the whole name, which
		// falls through to db.load.
		String ext = name.substring(name.lastIndexOf('.') + 1);
		if (ext.equals("json"))
			db.loadJSON(fileInfo);
		else if (ext.equals("dic") || ext.equals("inp") || ext.equals("dat") || ext.equals("dep"))
			db.loadRASC(fileInfo);
		else if (ext.equals("nwk") || ext.equals("tre") || ext.equals("newick"))
			db.loadNewick(fileInfo);
		else if (ext.equals("nex") || ext.equals("nexus"))
			db.loadNexus(fileInfo);
		else
			db.load(fileInfo);
	}

	/** Loads a datapack the program wrote (the LAS import) and shows its units. */
	public static void loadConvertedDatapack(String path) throws Exception {
		loadDatapack(path);
		// In batch mode there is no panel to update.
		if (curCreator != null)
			curCreator.rebuildTimes();
	}

	/** Draws every selected unit of db side by side. */
	protected static SVGDocument drawChart(Settings s) throws NoColumnsToDrawException {
		// The font parent must be set before drawing.
		db.rootColumn.setParentFontManager(s.fonts);
		return new ColumnImageGenerator(db.rootColumn, s, db.patMan).drawColumnImage(db.rootColumn);
	}

	/** Writes a chart as SVG, or as PNG or JPEG (by the file's extension) at the given size. */
	protected static void saveChart(SVGDocument doc, File f, RasterSave.RasterSaveOptions rso) throws Exception {
		String name = f.getName().toLowerCase();
		// Only a name ending in .svg is written as SVG. Every other name goes to RasterSave.
		if (name.endsWith(".svg")) {
			Writer w = new OutputStreamWriter(new FileOutputStream(f), "UTF-8");
			try {
				ImageGenerator.write(doc, w);
			} finally {
				w.close();
			}
		} else
			RasterSave.write(doc, f, rso);
	}

	/** Builds the data, the settings and the main window, and shows it. */
	public static void startTSC() {
		// A datastore or settings that already exist are kept.
		if (db == null)
			db = new Datastore();
		if (settings == null) {
			settings = settings1 = new Settings(db);
			settings.loadDefaultSettings();
		}
		// The panel is built before the frame because its constructor reads db and settings.
		curCreator = new TSCreator();
		tscFrame = new JFrame(ProgramInfo.get("TSC_VERSION"));
		tscFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		tscFrame.setJMenuBar(curCreator.createMenuBar());
		tscFrame.getContentPane().add(curCreator);
		tscFrame.setSize(1000, 720);
		tscFrame.setVisible(true);
	}

	public TSCreator() {
		super(new BorderLayout());
		// The static action is replaced every time a panel is built.
		generateAction = new TSCAction(Language.translate("Generate", true), () -> generate());

		tabs = new JTabbedPane();
		timesHolder = new JPanel();
		timesHolder.setLayout(new BoxLayout(timesHolder, BoxLayout.Y_AXIS));
		tabs.addTab(Language.translate("Time Interval", true), new JScrollPane(timesHolder));

		tree = new JTree(db.getViewTreeModel());
		tree.setCellRenderer(new CheckboxTreeCellRenderer());
		tree.setCellEditor(new CheckboxTreeCellEditor(tree));
		tree.setEditable(true);
		tree.setShowsRootHandles(true);
		tree.addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent e) {
				showOptions();
			}
		});
		tree.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				if (SwingUtilities.isRightMouseButton(e))
					showTreeMenu(e);
			}
		});
		optionsHolder = new JPanel(new BorderLayout());
		JSplitPane columnsPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(tree), new JScrollPane(optionsHolder));
		columnsPane.setResizeWeight(0.6);
		tabs.addTab(Language.translate("Columns", true), columnsPane);

		final JTextField searchField = new JTextField();
		TSCAction searchAction = new TSCAction(Language.translate("Search", true), () -> showSearch(searchField.getText()));
		searchField.addActionListener(searchAction);
		JPanel searchBar = new JPanel(new BorderLayout());
		searchBar.add(searchField, BorderLayout.CENTER);
		searchBar.add(new JButton(searchAction), BorderLayout.EAST);
		searchHolder = new JPanel();
		searchHolder.setLayout(new BoxLayout(searchHolder, BoxLayout.Y_AXIS));
		JPanel searchTop = new JPanel(new BorderLayout());
		searchTop.add(searchHolder, BorderLayout.NORTH);
		JPanel searchPane = new JPanel(new BorderLayout());
		searchPane.add(searchBar, BorderLayout.NORTH);
		searchPane.add(new JScrollPane(searchTop), BorderLayout.CENTER);
		tabs.addTab(Language.translate("Search", true), searchPane);

		canvas = new TSCSVGCanvas();
		canvasPane = new TSCSVGScrollPane(canvas);

		JToolBar bar = new JToolBar();
		bar.add(generateAction);
		// 0.8 is the inverse of 1.25, so zooming in and then out restores the scale.
		bar.add(new TSCAction(Language.translate("Zoom In", true), () -> zoom(1.25)));
		bar.add(new TSCAction(Language.translate("Zoom Out", true), () -> zoom(0.8)));
		bar.add(new TSCAction("1:1", () -> canvasPane.resetTransform()));

		JSplitPane main = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, tabs, canvasPane);
		main.setDividerLocation(360);
		add(bar, BorderLayout.NORTH);
		add(main, BorderLayout.CENTER);
		rebuildTimes();
	}

	protected JMenuBar createMenuBar() {
		JMenuBar menuBar = new JMenuBar();
		JMenu file = new JMenu(Language.translate("File", true));
		file.add(new TSCAction(Language.translate("Open Datapack...", true), () -> openDatapack()));
		file.add(new TSCAction(Language.translate("Save Datapack...", true), () -> saveDatapack(false)));
		file.add(new TSCAction(Language.translate("Save Datapack as JSON...", true), () -> saveDatapack(true)));
		file.add(new TSCAction(Language.translate("Save Encrypted Datapack...", true), () -> saveEncryptedDatapack()));
		file.add(new TSCAction(Language.translate("Add Patterns...", true), () -> addPatterns()));
		file.add(new TSCAction(Language.translate("Import LAS...", true), () -> importLAS()));
		file.addSeparator();
		file.add(new TSCAction(Language.translate("Save Settings...", true), () -> saveSettings()));
		file.add(new TSCAction(Language.translate("Load Settings...", true), () -> loadSettings()));
		file.addSeparator();
		file.add(new TSCAction(Language.translate("Save Chart as SVG...", true), () -> saveChartAs("svg")));
		file.add(new TSCAction(Language.translate("Save Chart as PNG/JPEG...", true), () -> saveChartAs("png")));
		file.addSeparator();
		file.add(new TSCAction(Language.translate("Exit", true), () -> System.exit(0)));
		menuBar.add(file);
		JMenu tools = new JMenu(Language.translate("Tools", true));
		tools.add(new TSCAction(Language.translate("Pattern Viewer", true), () -> new PatternViewer(db.patMan).setVisible(true)));
		// The map viewer is enabled only while db holds a map.
		final JMenuItem mapItem = tools.add(new TSCAction(Language.translate("Map Viewer", true), () -> openMapViewer(), () -> db.getMapIterator().hasNext()));
		tools.addMenuListener(new MenuListener() {
			// the map viewer's enabler fires no change
			public void menuSelected(MenuEvent e) {
				mapItem.setEnabled(mapItem.getAction().isEnabled());
			}

			public void menuDeselected(MenuEvent e) {
			}

			public void menuCanceled(MenuEvent e) {
			}
		});
		// The data editor appears only in builds that are not public.
		if (!ProgramInfo.isPublic())
			tools.add(new TSCAction(Language.translate("Data Editor", true), () -> new DataEditor(db).setVisible(true)));
		tools.add(new TSCAction(Language.translate("Crossplot", true), () -> new Crossplot(db)));
		JMenu transect = new JMenu(Language.translate("Transect", true));
		transect.add(new TSCAction(Language.translate("Template Generator...", true), () -> new TemplateGen(tscFrame).setVisible(true)));
		transect.add(new TSCAction(Language.translate("Load Template...", true), () -> loadTransectTemplate()));
		tools.add(transect);
		menuBar.add(tools);
		menuBar.add(Language.languageSelectionPanel());
		JMenu help = new JMenu(Language.translate("Help", true));
		help.add(new TSCAction(Language.translate("About", true), () -> showAbout()));
		menuBar.add(help);
		return menuBar;
	}

	/** One TimesPanel per unit of db; the tree opens on the units' columns. */
	public void rebuildTimes() {
		timesHolder.removeAll();
		timesPanels.clear();
		Iterator<DataColumn> iter = db.rootColumn.getSubColumns();
		while (iter.hasNext()) {
			DataColumn root = iter.next();
			TimesPanel tp = new TimesPanel(this, root.unit);
			tp.setBorder(BorderFactory.createTitledBorder(root.unit.toString()));
			tp.populate(db, root.unit);
			// empty number fields start at the unit's data range
			SelectedTimes range = new SelectedTimes();
			// The unit's data range fills only the number fields that are still empty.
			db.setAutomaticGenSettings((RootColumn)root, settings, range);
			if (tp.topMY.getText().length() == 0)
				tp.topMY.setText(NumberUtils.formatDouble(range.topAge));
			if (tp.baseMY.getText().length() == 0)
				tp.baseMY.setText(NumberUtils.formatDouble(range.baseAge));
			// Times loaded from a settings file overwrite the fields.
			showTimes(tp, settings.takeLoadedTimes(root.unit));
			timesPanels.add(tp);
			timesHolder.add(tp);
			// Each panel's values are stored in settings and the tree is greyed, as if the user
			// had changed them.
			timesChanged(TimesSelectChangeListener.TIME_INTERVAL_CHANGED, root.unit);
		}
		timesHolder.revalidate();
		timesHolder.repaint();
		new TreeExpander(tree).start();
	}

	/** Puts the times (as numbers) into a TimesPanel; nothing when st is null. */
	protected static void showTimes(TimesPanel tp, SelectedTimes st) {
		if (st == null)
			return;
		// Unlike the range defaults above, these values are written unformatted.
		tp.topMY.setText(Double.toString(st.topAge));
		tp.baseMY.setText(Double.toString(st.baseAge));
		tp.unitsPerMaTF.setText(Double.toString(st.vertScale));
		tp.skipEmptyColumnsCheck.setSelected(st.skipEmptyColumns);
		tp.topMYRadio.setSelected(true);
		tp.baseMYRadio.setSelected(true);
	}

	/** Stores the unit's interval from its TimesPanel, and greys out the columns with no data in it. */
	public void timesChanged(int changeType, Unit unit) {
		for (TimesPanel tp : timesPanels) {
			if (tp.unit != unit)
				continue;
			SelectedTimes st = new SelectedTimes(tp, false);
			// An invalid interval is reported and nothing is stored. The return also stops the
			// loop over the panels.
			if (!st.isValid) {
				JOptionPane.showMessageDialog(this, st.error, Language.translate("Time Interval", true), JOptionPane.WARNING_MESSAGE);
				return;
			}
			settings.setSelectedTimes(unit, st);
			DataColumn root = db.rootColumn.getChildRoot(unit);
			if (root != null)
				root.grayOutIfEmpty(st.topAge, st.baseAge, st.skipEmptyColumns);
			// a greyed row gets a longer label: every row is measured again
			DefaultTreeModel model = (DefaultTreeModel)tree.getModel();
			Enumeration<TreeNode> nodes = ((DefaultMutableTreeNode)model.getRoot()).preorderEnumeration();
			while (nodes.hasMoreElements())
				model.nodeChanged(nodes.nextElement());
		}
	}

	/**
	 * Finds, in every unit of ds, the columns whose names and the datapoints whose labels contain
	 * the text (ignoring case). The hits come grouped, in tree order: "Columns", "Blocks",
	 * "Chrons", "Facies", "Sequences", "Events", "Ranges" (each group may be empty). Every hit
	 * knows its unit and the settings, so checking it selects its column and sets the unit's
	 * interval.
	 */
	public static Map<String, ArrayList<Searchpoint>> search(Datastore ds, String text) {
		// The LinkedHashMap keeps the groups in the order they are put.
		Map<String, ArrayList<Searchpoint>> hits = new LinkedHashMap<String, ArrayList<Searchpoint>>();
		hits.put("Columns", new ColumnResults(text).column);
		hits.put("Blocks", new BlockResults(text).block);
		hits.put("Chrons", new ChronResults(text).chron);
		hits.put("Facies", new FacieResults(text).facie);
		hits.put("Sequences", new SeqResults(text).sequence);
		hits.put("Events", new EventResults(text).event);
		hits.put("Ranges", new RangeResults(text).range);
		String find = text.trim().toLowerCase();
		// Blank search text returns the groups as created, without walking the columns.
		if (find.length() == 0)
			return hits;
		Iterator<DataColumn> units = ds.rootColumn.getSubColumns();
		while (units.hasNext()) {
			DataColumn root = units.next();
			searchColumn(root, root.unit, new ArrayList<String>(), find, hits);
		}
		return hits;
	}

	/**
	 * Adds the hits of a column and its sub-columns. The hierarchy holds the names above the
	 * column, from its unit's root down. A block spans from the previous boundary to its base (the
	 * first boundary and breakers only start blocks); the columns a chron or facies series draws
	 * with are not searched again.
	 */
	protected static void searchColumn(DataColumn col, Unit unit, ArrayList<String> hierarchy, String find, Map<String, ArrayList<Searchpoint>> hits) {
		// The path is copied so that sibling columns do not share it.
		ArrayList<String> path = new ArrayList<String>(hierarchy);
		path.add(col.name);
		ArrayList<Searchpoint> found = new ArrayList<Searchpoint>();
		// Root columns are never matched by name.
		if (!(col instanceof RootColumn) && col.name.toLowerCase().contains(find)) {
			Searchpoint sp = new Searchpoint();
			sp.Hierarchy = "<html><B>Hierarchy-" + col.name + "</B><br> ";
			for (String name : path)
				sp.Hierarchy += "<br>  " + name;
			sp.Hierarchy += "</html>";
			sp.vectorHier = new Vector<String>();
			sp.vectorHier.add(col.name);
			sp.vectorHier.add(col.name);
			// Meta columns update their ages before they are read.
			if (col instanceof MetaColumn)
				((MetaColumn)col).updateMinMaxAgesMetaOnly();
			// A column whose minimum age is above its maximum gets no age.
			if (col.minAge <= col.maxAge) {
				sp.baseAge = col.minAge + " - " + col.maxAge;
				sp.lboundAge = col.minAge;
				sp.uboundAge = col.maxAge;
			}
			if (col.popup != null)
				sp.Comments = "<html><p>Comments: " + col.popup + "</html></p>";
			hits.get("Columns").add(sp);
			found.add(sp);
		}
		String group = null;
		if (col instanceof BlockSeriesMetaColumn)
			group = ((BlockSeriesMetaColumn)col).type == 1 ? "Chrons" : "Facies";
		else if (col instanceof ChronColumn)
			group = "Chrons";
		else if (col instanceof FaciesColumn)
			group = "Facies";
		else if (col instanceof ZoneColumn)
			group = "Blocks";
		else if (col instanceof SequenceColumn)
			group = "Sequences";
		else if (col instanceof EventColumn)
			group = "Events";
		else if (col instanceof RangeColumn)
			group = "Ranges";
		if (group != null) {
			boolean blocks = group.equals("Blocks");
			Datapoint prev = null;
			boolean prevTop = true;
			Iterator iter = col.getData();
			while (iter.hasNext()) {
				Datapoint p = (Datapoint)iter.next();
				// The first point and every breaker start a block. Because top is always true for
				// the first point, prev is non-null wherever a block hit is built.
				boolean top = prev == null || p.breaker;
				if (!(blocks && top) && p.label != null && p.label.toLowerCase().contains(find)) {
					Searchpoint sp;
					if (blocks)
						sp = BlockResults.getBlockpoint((ZoneColumn.ZCDatapoint)p, path, prev.baseAge, prevTop ? null : "Below " + prev.label + ". ");
					else
						sp = new Searchpoint(p, path);
					hits.get(group).add(sp);
					found.add(sp);
				}
				prev = p;
				prevTop = top;
			}
		}
		// The unit and the settings are attached to every hit of this column, whatever its group.
		for (Searchpoint sp : found) {
			sp.unit = unit;
			sp.putSettingsReference(settings);
		}
		// The sub-columns of a block series are not searched.
		if (col instanceof MetaColumn && !(col instanceof BlockSeriesMetaColumn)) {
			Iterator<DataColumn> iter = ((MetaColumn)col).getSubColumns();
			while (iter.hasNext())
				searchColumn(iter.next(), unit, path, find, hits);
		}
	}

	/**
	 * Lists the hits of a new search in the Search tab, grouped: each row has its "to chart"
	 * checkbox, its column (hover for the hierarchy), its label and age, and its info button.
	 */
	protected void showSearch(String text) {
		// The previous results are dropped from settings before the new search runs.
		settings.clearSearchResults();
		searchHolder.removeAll();
		int count = 0;
		for (Map.Entry<String, ArrayList<Searchpoint>> group : search(db, text).entrySet()) {
			if (group.getValue().isEmpty())
				continue;
			JLabel title = new JLabel("<html><b>" + Language.translate(group.getKey(), true) + " (" + group.getValue().size() + ")</b></html>");
			title.setAlignmentX(Component.LEFT_ALIGNMENT);
			searchHolder.add(title);
			for (Searchpoint sp : group.getValue()) {
				JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
				row.setAlignmentX(Component.LEFT_ALIGNMENT);
				row.add(sp.getChecktoChart());
				row.add(sp.getHierButton());
				row.add(new JLabel(": " + sp.vectorHier.lastElement() + (sp.baseAge == null ? "" : " (" + sp.baseAge + ")")));
				if (sp.Comments != null)
					row.add(sp.getCommentsButton());
				// runs after the checkbox's own listener has set the unit's interval
				sp.getChecktoChart().addActionListener(e -> showSearchTimes());
				searchHolder.add(row);
				count++;
			}
		}
		if (count == 0)
			searchHolder.add(new JLabel(Language.translate("Nothing found", true)));
		searchHolder.revalidate();
		searchHolder.repaint();
	}

	/** Shows the interval that the checked search results set in the current unit's TimesPanel. */
	protected void showSearchTimes() {
		// Only the unit of db.currentSubRoot is updated.
		Unit unit = db.currentSubRoot.unit;
		SelectedTimes st = settings.getSelectedTimes(unit);
		// A NaN end means the interval has not been set yet.
		if (Double.isNaN(st.topAge) || Double.isNaN(st.baseAge))
			return;
		for (TimesPanel tp : timesPanels) {
			if (tp.unit != unit)
				continue;
			// the panel is read once, after both ends are set
			TimesSelectChangeListener l = tp.listener;
			tp.listener = null;
			showTimes(tp, st);
			tp.listener = l;
			timesChanged(TimesSelectChangeListener.TIME_INTERVAL_CHANGED, unit);
		}
	}

	/** Shows the options of the column selected in the tree. */
	protected void showOptions() {
		optionsHolder.removeAll();
		TreePath path = tree.getSelectionPath();
		if (path != null && path.getLastPathComponent() instanceof DataColumnTreeNode) {
			DataColumn col = ((DataColumnTreeNode)path.getLastPathComponent()).col;
			JPanel p = new JPanel();
			p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
			p.add(col.getOptionsPanel());
			p.add(col.getFontOptionsPanel());
			optionsHolder.add(p, BorderLayout.NORTH);
		}
		optionsHolder.revalidate();
		optionsHolder.repaint();
	}

	/** A right-click in the tree draws just that group. */
	protected void showTreeMenu(MouseEvent e) {
		TreePath path = tree.getPathForLocation(e.getX(), e.getY());
		if (path == null || !(path.getLastPathComponent() instanceof DataColumnTreeNode))
			return;
		final DataColumn col = ((DataColumnTreeNode)path.getLastPathComponent()).col;
		JPopupMenu menu = new JPopupMenu();
		menu.add(new TSCAction(Language.translate("Draw this column", true), () -> {
			try {
				// Only this column is drawn.
				showChart(new ColumnImageGenerator(db.rootColumn, settings, db.patMan).drawColumnImage(col));
			} catch (NoColumnsToDrawException ex) {
				JOptionPane.showMessageDialog(this, ex.getMessage());
			}
		}));
		menu.show(tree, e.getX(), e.getY());
	}

	protected void zoom(double factor) {
		AffineTransform at = new AffineTransform(canvas.getRenderingTransform());
		// The scale is applied after the current transform, about the canvas's top left corner.
		// Zooming in twice gives 1.5625 times the size.
		at.preConcatenate(AffineTransform.getScaleInstance(factor, factor));
		canvas.setRenderingTransform(at, true);
	}

	protected void generate() {
		try {
			showChart(drawChart(settings));
		} catch (NoColumnsToDrawException e) {
			JOptionPane.showMessageDialog(this, e.getMessage());
		}
	}

	protected void showChart(SVGDocument doc) {
		// The document is kept so the chart can be saved without drawing it again.
		chartDoc = doc;
		canvas.setDocument(doc);
	}

	/** Empties db and drops the chart and the search results. */
	public void clearData() {
		db.clear();
		chartDoc = null;
		canvas.setDocument(null);
		settings.clearSearchResults();
		searchHolder.removeAll();
		rebuildTimes();
	}

	/**
	 * Asks for a file to open or save, starting at and remembering fileChooserPath.
	 * @return the chosen file, or null when the user cancelled
	 */
	protected File chooseFile(boolean save, String description, String... extensions) {
		JFileChooser chooser = new JFileChooser();
		if (fileChooserPath != null)
			chooser.setCurrentDirectory(fileChooserPath);
		ExtensionFileFilter filter = new ExtensionFileFilter();
		filter.setDescription(description);
		for (String ext : extensions)
			filter.addExtension(ext, true);
		chooser.setFileFilter(filter);
		int ret = save ? chooser.showSaveDialog(this) : chooser.showOpenDialog(this);
		if (ret != JFileChooser.APPROVE_OPTION)
			return null;
		// The folder is remembered only when the user approves a file.
		fileChooserPath = chooser.getCurrentDirectory();
		return chooser.getSelectedFile();
	}

	protected void openDatapack() {
		File f = chooseFile(false, Language.translate("Datapacks", true), "txt", "json", "dic", "inp", "dat", "dep", "nwk", "tre", "newick", "nex", "nexus");
		if (f == null)
			return;
		ActionDialog wait = new ActionDialog(Language.translate("Loading datapack...", true));
		wait.setVisible(true);
		// Errors are cleared first, so only this load's errors are shown afterwards.
		db.clearErrors();
		try {
			loadDatapack(f.getPath());
		} catch (Exception e) {
			ErrorHandler.showError(e, db.errors, Language.translate("Unable to load the datapack", true), 3);
			// After a failure the finally block still closes the wait dialog, and the units are
			// not rebuilt.
			return;
		} finally {
			wait.setVisible(false);
			wait.dispose();
		}
		rebuildTimes();
		// what the loader skipped or could not read, once
		if (db.errors != null)
			JOptionPane.showMessageDialog(this, db.errors, Language.translate("Loaded with warnings", true), JOptionPane.WARNING_MESSAGE);
	}

	/** Writes the datapack of db to a chosen file, as text or as JSON. */
	protected void saveDatapack(boolean json) {
		File f = json ? chooseFile(true, "JSON", "json") : chooseFile(true, Language.translate("Datapacks", true), "txt");
		if (f == null)
			return;
		try {
			Writer w = new OutputStreamWriter(new FileOutputStream(f), "UTF-8");
			try {
				if (json) {
					JsonWriter jw = new JsonWriter(w);
					jw.setIndent("  ");
					db.writeToJson(jw);
				} else {
					w.write('\uFEFF'); // a byte-order mark: the loader reads text without one as windows-1252
					db.write(w);
				}
			} finally {
				w.close();
			}
		} catch (IOException e) {
			ErrorHandler.showError(e, null, Language.translate("Unable to save the datapack", true), 3);
		}
	}

	protected void saveEncryptedDatapack() {
		File f = chooseFile(true, Language.translate("Datapacks", true), "txt");
		if (f == null)
			return;
		JPasswordField password = new JPasswordField(20);
		JTextField message = new JTextField(20);
		// The message is stored unencrypted in the header.
		Object[] content = {Language.translate("Password:", true), password, Language.translate("Message (optional, not encrypted):", true), message};
		if (JOptionPane.showConfirmDialog(this, content, Language.translate("Save Encrypted Datapack", true),
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION)
			return;
		try {
			writeEncryptedDatapack(f, new String(password.getPassword()), message.getText());
		} catch (Exception e) {
			ErrorHandler.showError(e, null, Language.translate("Unable to save the datapack", true), 3);
		}
	}

	/** Writes the datapack of db to f, encrypted with the password; the message stays readable. */
	public static void writeEncryptedDatapack(File f, String password, String message) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		Writer w = new OutputStreamWriter(bytes, "UTF-8");
		w.write('\uFEFF'); // the byte-order mark makes the loader read UTF-8
		db.write(w);
		// Closing the writer flushes it before the bytes are read.
		w.close();
		DatafileCrypto.HeaderInfo header = new DatafileCrypto.HeaderInfo();
		header.message = message;
		OutputStream out = new FileOutputStream(f);
		try {
			String error = DatafileCrypto.encrypt(out, new ByteArrayInputStream(bytes.toByteArray()), password, header);
			// A non-null string from encrypt means it failed.
			if (error != null)
				throw new Exception(error);
		} finally {
			out.close();
		}
	}

	/** Reads the patterns of an SVG file into the pattern manager. */
	protected void addPatterns() {
		File f = chooseFile(false, "SVG", "svg");
		if (f == null)
			return;
		db.patMan.readPatternsFromSVG(f.getPath(), false);
	}

	protected void importLAS() {
		File f = chooseFile(false, "LAS", "las");
		if (f == null)
			return;
		try {
			new LASConverterGUI(f.getPath(), this).setVisible(true);
		} catch (RuntimeException e) {
			ErrorHandler.showError(e, f.getPath(), Language.translate("Unable to read the LAS file", true), 3);
		}
	}

	/** Opens the map viewer on the datapack's top map. */
	protected void openMapViewer() {
		MapInformation top = null;
		// The first map that has no parent is taken. If there is none, or its image cannot be
		// read, nothing opens.
		for (Iterator iter = db.getMapIterator(); iter.hasNext() && top == null; ) {
			MapInformation map = (MapInformation)iter.next();
			if (map.parentName == null)
				top = map;
		}
		BufferedImage img = top == null ? null : MapPanel.readMapImage(top);
		if (img == null)
			return;
		MapFrame mf = new MapFrame(img.getWidth(), img.getHeight(), db, top.mapName);
		mf.setMapGenerateAction(generateAction);
		mf.setVisible(true);
	}

	protected void loadTransectTemplate() {
		File f = chooseFile(false, "SVG", "svg");
		if (f == null)
			return;
		new TemplateLoader(tscFrame, f.getPath(), db);
	}

	protected void showAbout() {
		JEditorPane pane = new JEditorPane("text/html", HTMLPreprocessor.process(ResPath.getPath("html.about")));
		pane.setEditable(false);
		pane.addHyperlinkListener(new HyperlinkListener() {
			public void hyperlinkUpdate(HyperlinkEvent e) {
				if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
					launchBrowser(e.getURL().toString());
			}
		});
		JScrollPane sp = new JScrollPane(pane);
		sp.setPreferredSize(new Dimension(480, 360));
		JOptionPane.showMessageDialog(this, sp, Language.translate("About", true), JOptionPane.PLAIN_MESSAGE);
	}


	/** Writes the chart settings and the column tree's settings to a .tsc file. */
	protected void saveSettings() {
		File f = chooseFile(true, Language.translate("Settings", true), "tsc");
		if (f == null)
			return;
		// ".tsc" is added only when the name has no dot at all.
		if (f.getName().indexOf('.') < 0)
			f = new File(f.getPath() + ".tsc");
		// The current field values are stored in settings first, so the file holds what the panels
		// show.
		for (TimesPanel tp : timesPanels)
			timesChanged(TimesSelectChangeListener.TIME_INTERVAL_CHANGED, tp.unit);
		try {
			settings.saveSettings(f);
		} catch (Exception e) {
			ErrorHandler.showError(e, f.getPath(), Language.translate("Unable to save the settings", true), 3);
		}
	}

	/** Applies a .tsc file to the loaded columns, and shows its times in the Time tab. */
	protected void loadSettings() {
		File f = chooseFile(false, Language.translate("Settings", true), "tsc");
		if (f == null)
			return;
		try {
			settings.loadSettings(f);
		} catch (Exception e) {
			ErrorHandler.showError(e, f.getPath(), Language.translate("Unable to load the settings", true), 3);
		}
		// The panels are rebuilt even when loading failed.
		rebuildTimes();
		showOptions();
	}

	protected void saveChartAs(String kind) {
		// If there is no chart yet, one is drawn. If that draws nothing, the save stops.
		if (chartDoc == null)
			generate();
		if (chartDoc == null)
			return;
		boolean svg = kind.equals("svg");
		File f = svg ? chooseFile(true, "SVG", "svg") : chooseFile(true, "PNG/JPEG", "png", "jpg", "jpeg");
		if (f == null)
			return;
		// A raster name without an extension gets ".png".
		if (f.getName().indexOf('.') < 0)
			f = new File(f.getPath() + "." + kind);
		RasterSave.RasterSaveOptions rso = null;
		if (!svg) {
			ImageSizeDialog sizeDialog = new ImageSizeDialog(tscFrame, chartDoc);
			sizeDialog.setVisible(true);
			rso = sizeDialog.getOptions();
			// A null result means the size dialog was cancelled.
			if (rso == null)
				return;
		}
		ActionDialog wait = new ActionDialog(Language.translate("Saving chart...", true));
		wait.setVisible(true);
		try {
			saveChart(chartDoc, f, rso);
		} catch (Exception e) {
			ErrorHandler.showError(e, f.getPath(), Language.translate("Unable to save the chart", true), 3);
		} finally {
			wait.setVisible(false);
			wait.dispose();
		}
	}
}

package gui;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URI;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

import org.w3c.dom.svg.SVGDocument;

import com.google.gson.stream.JsonWriter;

import datastore.DataColumn;
import datastore.Datastore;
import datastore.Unit;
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
	protected TSCSVGCanvas canvas;
	protected TSCSVGScrollPane canvasPane;
	protected SVGDocument chartDoc = null;

	public static void main(String[] args) {
		boolean alreadySpawned = false;
		for (int i = 0; i < args.length; i++)
			if (args[i].equals("-alreadySpawned"))
				alreadySpawned = true;
		Vector<String> datapacks = new Vector<String>();
		String output = null;
		AutoGenOptions ago = new AutoGenOptions();
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("-alreadySpawned") || args[i].equals("-JavaVMOptions.realstart"))
				continue;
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
		if (output != null)
			System.setProperty("java.awt.headless", "true");
		try {
			JavaVMOptions.start("2048m", args, alreadySpawned);
		} catch (IOException e) {
			ErrorHandler.printException(e, "Unable to restart the Java VM");
		}
		ResPath.initializeDependentData();

		if (output != null) {
			ago.finishUp();
			autoGenOptions = ago;
			autoSaveFile = output;
			if (!runBatch(datapacks))
				System.exit(1);
			return;
		}

		// the trial and expiry gate
		if (Dater.doesExpire()) {
			if (!Dater.isOk(Dater.getExpireDate())) {
				JOptionPane.showMessageDialog(null, "This trial version has expired.", ProgramInfo.get("TSC_VERSION"), JOptionPane.ERROR_MESSAGE);
				System.exit(0);
			}
			activationVersionString = ProgramInfo.get("TSC_VERSION");
			new ActivationChecker(null, activationVersionString).setVisible(true);
			// only activationSucceeded() goes on; closing the checker without it ends the program
			if (tscFrame == null)
				System.exit(0);
			return;
		}
		startTSC();
	}

	public static void activationSucceeded() {
		startTSC();
	}

	/** Batch mode: loads the datapacks, draws the chart and writes it to autoSaveFile with no window. */
	protected static boolean runBatch(Vector<String> datapacks) {
		db = new Datastore();
		settings = settings1 = new Settings(db);
		for (String path : datapacks) {
			try {
				loadDatapack(path);
			} catch (Exception e) {
				System.err.println("Unable to load " + path + ": " + e);
				return false;
			}
		}
		db.setAutomaticGenSettings(settings, autoGenOptions);
		try {
			SVGDocument doc = drawChart(settings);
			saveChart(doc, new File(autoSaveFile), autoGenOptions.getRasterSaveOptions(doc));
		} catch (Exception e) {
			System.err.println("Unable to draw or save the chart: " + e);
			return false;
		}
		System.out.println("Wrote " + autoSaveFile);
		return true;
	}

	/** Loads one datapack into db, in the file's folder. */
	protected static void loadDatapack(String path) throws Exception {
		File f = new File(path);
		DataColumn.FileInfo fileInfo = new DataColumn.FileInfo();
		fileInfo.loadPath = f.getPath();
		fileInfo.workingDir = f.getAbsoluteFile().getParent();
		fileInfo.baseURL = f.getAbsoluteFile().getParentFile().toURI().toURL();
		fileInfo.ensureTrailingSlashes();
		myOrder++;
		String name = f.getName().toLowerCase();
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
		if (curCreator != null)
			curCreator.rebuildTimes();
	}

	/** Draws every selected unit of db side by side. */
	protected static SVGDocument drawChart(Settings s) throws NoColumnsToDrawException {
		db.rootColumn.setParentFontManager(s.fonts);
		return new ColumnImageGenerator(db.rootColumn, s, db.patMan).drawColumnImage(db.rootColumn);
	}

	/** Writes a chart as SVG, or as PNG or JPEG (by the file's extension) at the given size. */
	protected static void saveChart(SVGDocument doc, File f, RasterSave.RasterSaveOptions rso) throws Exception {
		String name = f.getName().toLowerCase();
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
		if (db == null)
			db = new Datastore();
		if (settings == null)
			settings = settings1 = new Settings(db);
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
		generateAction = new TSCAction(Language.translate("Generate", true), () -> generate());

		tabs = new JTabbedPane();
		timesHolder = new JPanel();
		timesHolder.setLayout(new BoxLayout(timesHolder, BoxLayout.Y_AXIS));
		tabs.addTab(Language.translate("Time Interval", true), new JScrollPane(timesHolder));

		tree = new JTree(db.getViewTreeModel());
		tree.setCellRenderer(new CheckboxTreeCellRenderer());
		tree.setCellEditor(new CheckboxTreeCellEditor(tree));
		tree.setEditable(true);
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

		canvas = new TSCSVGCanvas();
		canvasPane = new TSCSVGScrollPane(canvas);

		JToolBar bar = new JToolBar();
		bar.add(generateAction);
		bar.add(new TSCAction(Language.translate("Zoom In", true), () -> zoom(1.25)));
		bar.add(new TSCAction(Language.translate("Zoom Out", true), () -> zoom(0.8)));
		bar.add(new TSCAction("1:1", () -> canvasPane.resetTransform()));

		JSplitPane main = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, tabs, canvasPane);
		main.setDividerLocation(360);
		add(bar, BorderLayout.NORTH);
		add(main, BorderLayout.CENTER);
		rebuildTimes();
		new TreeExpander(tree).start();
	}

	protected JMenuBar createMenuBar() {
		JMenuBar menuBar = new JMenuBar();
		JMenu file = new JMenu(Language.translate("File", true));
		file.add(new TSCAction(Language.translate("Open Datapack...", true), () -> openDatapack()));
		file.add(new TSCAction(Language.translate("Save Datapack...", true), () -> saveDatapack()));
		file.add(new TSCAction(Language.translate("Save Datapack as JSON...", true), () -> saveDatapackAsJSON()));
		file.add(new TSCAction(Language.translate("Add Patterns...", true), () -> addPatterns()));
		file.add(new TSCAction(Language.translate("Import LAS...", true), () -> importLAS()));
		file.addSeparator();
		file.add(new TSCAction(Language.translate("Save Chart as SVG...", true), () -> saveChartAs("svg")));
		file.add(new TSCAction(Language.translate("Save Chart as PNG/JPEG...", true), () -> saveChartAs("png")));
		file.addSeparator();
		file.add(new TSCAction(Language.translate("Exit", true), () -> System.exit(0)));
		menuBar.add(file);
		JMenu tools = new JMenu(Language.translate("Tools", true));
		tools.add(new TSCAction(Language.translate("Pattern Viewer", true), () -> new PatternViewer(db.patMan).setVisible(true)));
		tools.add(new TSCAction(Language.translate("Map Viewer", true), () -> openMapViewer(), () -> db.getMapIterator().hasNext()));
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

	/** One TimesPanel per unit of db. */
	protected void rebuildTimes() {
		timesHolder.removeAll();
		timesPanels.clear();
		Iterator<DataColumn> iter = db.rootColumn.getSubColumns();
		while (iter.hasNext()) {
			DataColumn root = iter.next();
			TimesPanel tp = new TimesPanel(this, root.unit);
			tp.setBorder(BorderFactory.createTitledBorder(root.unit.toString()));
			tp.populate(db, root.unit);
			timesPanels.add(tp);
			timesHolder.add(tp);
			timesChanged(TimesSelectChangeListener.TIME_INTERVAL_CHANGED, root.unit);
		}
		timesHolder.revalidate();
		timesHolder.repaint();
	}

	/** Stores the unit's interval from its TimesPanel, and greys out the columns with no data in it. */
	public void timesChanged(int changeType, Unit unit) {
		for (TimesPanel tp : timesPanels) {
			if (tp.unit != unit)
				continue;
			SelectedTimes st = new SelectedTimes(tp, false);
			if (!st.isValid) {
				JOptionPane.showMessageDialog(this, st.error, Language.translate("Time Interval", true), JOptionPane.WARNING_MESSAGE);
				return;
			}
			settings.setSelectedTimes(unit, st);
			DataColumn root = db.rootColumn.getChildRoot(unit);
			if (root != null)
				root.grayOutIfEmpty(st.topAge, st.baseAge, st.skipEmptyColumns);
			tree.repaint();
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
				showChart(new ColumnImageGenerator(db.rootColumn, settings, db.patMan).drawColumnImage(col));
			} catch (NoColumnsToDrawException ex) {
				JOptionPane.showMessageDialog(this, ex.getMessage());
			}
		}));
		menu.show(tree, e.getX(), e.getY());
	}

	protected void zoom(double factor) {
		AffineTransform at = new AffineTransform(canvas.getRenderingTransform());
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
		chartDoc = doc;
		canvas.setDocument(doc);
	}

	/** Empties db and drops the chart. */
	public void clearData() {
		db.clear();
		chartDoc = null;
		canvas.setDocument(null);
		rebuildTimes();
	}

	protected JFileChooser createChooser(String description, String... extensions) {
		JFileChooser chooser = new JFileChooser();
		if (fileChooserPath != null)
			chooser.setCurrentDirectory(fileChooserPath);
		ExtensionFileFilter filter = new ExtensionFileFilter();
		filter.setDescription(description);
		for (String ext : extensions)
			filter.addExtension(ext, true);
		chooser.setFileFilter(filter);
		return chooser;
	}

	protected void openDatapack() {
		JFileChooser chooser = createChooser(Language.translate("Datapacks", true), "txt", "json", "dic", "inp", "dat", "dep", "nwk", "tre", "newick", "nex", "nexus");
		if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
			return;
		fileChooserPath = chooser.getCurrentDirectory();
		ActionDialog wait = new ActionDialog(Language.translate("Loading datapack...", true));
		wait.setVisible(true);
		try {
			loadDatapack(chooser.getSelectedFile().getPath());
		} catch (Exception e) {
			ErrorHandler.showError(e, db.errors, Language.translate("Unable to load the datapack", true), 3);
		} finally {
			wait.setVisible(false);
			wait.dispose();
		}
		rebuildTimes();
	}

	protected void saveDatapack() {
		JFileChooser chooser = createChooser(Language.translate("Datapacks", true), "txt");
		if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION)
			return;
		fileChooserPath = chooser.getCurrentDirectory();
		try {
			Writer w = new OutputStreamWriter(new FileOutputStream(chooser.getSelectedFile()), "UTF-8");
			try {
				db.write(w);
			} finally {
				w.close();
			}
		} catch (IOException e) {
			ErrorHandler.showError(e, null, Language.translate("Unable to save the datapack", true), 3);
		}
	}

	protected void saveDatapackAsJSON() {
		JFileChooser chooser = createChooser("JSON", "json");
		if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION)
			return;
		fileChooserPath = chooser.getCurrentDirectory();
		try {
			JsonWriter w = new JsonWriter(new OutputStreamWriter(new FileOutputStream(chooser.getSelectedFile()), "UTF-8"));
			try {
				w.setIndent("  ");
				db.writeToJson(w);
			} finally {
				w.close();
			}
		} catch (IOException e) {
			ErrorHandler.showError(e, null, Language.translate("Unable to save the datapack", true), 3);
		}
	}

	/** Reads the patterns of an SVG file into the pattern manager. */
	protected void addPatterns() {
		JFileChooser chooser = createChooser("SVG", "svg");
		if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
			return;
		fileChooserPath = chooser.getCurrentDirectory();
		db.patMan.readPatternsFromSVG(chooser.getSelectedFile().getPath(), false);
	}

	protected void importLAS() {
		JFileChooser chooser = createChooser("LAS", "las");
		if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
			return;
		fileChooserPath = chooser.getCurrentDirectory();
		try {
			new LASConverterGUI(chooser.getSelectedFile().getPath(), this).setVisible(true);
		} catch (RuntimeException e) {
			ErrorHandler.showError(e, chooser.getSelectedFile().getPath(), Language.translate("Unable to read the LAS file", true), 3);
		}
	}

	/** Opens the map viewer on the datapack's top map. */
	protected void openMapViewer() {
		MapInformation top = null;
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
		JFileChooser chooser = createChooser("SVG", "svg");
		if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
			return;
		fileChooserPath = chooser.getCurrentDirectory();
		new TemplateLoader(tscFrame, chooser.getSelectedFile().getPath(), db);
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


	protected void saveChartAs(String kind) {
		if (chartDoc == null)
			generate();
		if (chartDoc == null)
			return;
		boolean svg = kind.equals("svg");
		JFileChooser chooser = svg ? createChooser("SVG", "svg") : createChooser("PNG/JPEG", "png", "jpg", "jpeg");
		if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION)
			return;
		fileChooserPath = chooser.getCurrentDirectory();
		File f = chooser.getSelectedFile();
		if (f.getName().indexOf('.') < 0)
			f = new File(f.getPath() + "." + kind);
		RasterSave.RasterSaveOptions rso = null;
		if (!svg) {
			ImageSizeDialog sizeDialog = new ImageSizeDialog(tscFrame, chartDoc);
			sizeDialog.setVisible(true);
			rso = sizeDialog.getOptions();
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

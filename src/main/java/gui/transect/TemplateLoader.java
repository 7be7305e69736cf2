/*
 * Converts an SVG transect template into a TransectColumn and shows a dialog for tuning and
 * previewing the result. A SAX pass (TransectHandler) collects raw data. Pattern-filled shapes
 * become polygons, the unfilled rect becomes the clipping rectangle, unfilled paths and polylines
 * become style lines, and text elements are kept as text. parseTextLabels then splits the text
 * into Top Age and Base Age fields and the labels that lie inside the clip. Each Apply Changes
 * click runs readDialog and then fillTransectCol: close points are merged, the clip is mapped onto
 * the column width and age range, points are snapped to the grids, polygons, styles and labels are
 * rebuilt, and the preview is redrawn. The parsed SVG collections are left unchanged while the
 * column is rebuilt from them, and Save and Add Column are enabled only when the rebuilt column is
 * valid.
 */
package gui.transect;

import datastore.Coloring;
import datastore.Datastore;
import datastore.TransectColumn;

import gui.ActionDialog;
import gui.ErrorHandler;
import gui.ExtensionFileFilter;
import gui.ModifyTextField;
import gui.RichText;
import gui.StringWrappingInfo;
import gui.TSCColumnPreview;
import gui.TSCFont;
import gui.TSCreator;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;

import org.apache.batik.anim.dom.SAXSVGDocumentFactory;
import org.apache.batik.anim.dom.SVGDOMImplementation;
import org.apache.batik.parser.AWTTransformProducer;
import org.apache.batik.parser.DefaultPointsHandler;
import org.apache.batik.parser.ParseException;
import org.apache.batik.parser.PointsHandler;
import org.apache.batik.parser.PointsParser;
import org.apache.batik.parser.TransformListParser;
import org.apache.batik.svggen.SVGGraphics2D;
import org.apache.batik.util.XMLResourceDescriptor;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.svg.SVGDocument;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

import util.FileUtils;
import util.Point;
import util.Util;

/**
 * Dialog that holds both the raw SVG data and the column built from it. It is the ActionListener
 * for every button, checkbox, radio button and text field that initGUI creates.
 */
public class TemplateLoader extends javax.swing.JDialog implements ActionListener
{

	/**
	 * Polygon as read from the SVG. The inherited style fields, such as patternFill and popup, are
	 * filled during parsing, while the outline is kept in SVG coordinates in pointsSVG.
	 */
	protected class TemplatePolygon extends TransectColumn.Polygon
	{
		/**
		 * Points in drawing order. Each is the same object stored in parsedPointsSVG, because
		 * fillTransectCol uses these objects as keys into pointsParsedToMerged.
		 */
		public Vector pointsSVG = new Vector();

		public TemplatePolygon()
		{
			// TransectColumn.Polygon is an inner class, so this qualified super call binds the new
			// polygon to this dialog's transCol. The field initializer has already set transCol
			// before any parsing creates one.
			TemplateLoader.this.transCol.super();
		}
	}

	protected class TemplateText extends TransectColumn.TextLabel
	{
		/**
		 * Anchor in SVG coordinates after the element's transform. It stays null for text whose x
		 * or y is zero, and parseTextLabels then treats that text as a key:value field rather than
		 * as a label.
		 */
		public Point pointSVG = null;
		/**
		 * Trimmed character content, assigned in the handler's endElement when the text element
		 * closes.
		 */
		public String s = null;
		/**
		 * Absolute x and y scale of the text element's transform, or 1.0 when there is none.
		 * fillColTextLabels multiplies the measured width fraction and age spread by these values.
		 */
		public double widthFactor = 1.0;
		public double ageFactor = 1.0;

		public TemplateText()
		{
			// Same enclosing-instance binding to transCol as in TemplatePolygon.
			TemplateLoader.this.transCol.super();
		}
	}

	private javax.swing.JButton bCancel;
	private javax.swing.JPanel buttons;
	private ModifyTextField tMergDist;
	private javax.swing.JLabel jLabel4;
	private javax.swing.JButton bSave;
	private ModifyTextField tTitle;
	private javax.swing.JButton generatePreview;
	private javax.swing.JPanel previewOptions;
	private TSCColumnPreview previewSVGPanel;
	private javax.swing.JPanel previewPanel;
	private ModifyTextField tAgeSpacing;
	private javax.swing.JCheckBox cbSnapXGrid;
	private ModifyTextField tWidth;
	private javax.swing.JLabel jLabel7;
	private javax.swing.JEditorPane lNotes;
	private ModifyTextField tXSpacing;
	private javax.swing.JCheckBox cbSnapAgeGrid;
	private ModifyTextField tBaseAge;
	private ModifyTextField tTopAge;
	private javax.swing.JLabel jLabel3;
	private javax.swing.JLabel jLabel2;
	private javax.swing.JLabel jLabel1;
	private javax.swing.JButton bAddCol;
	private javax.swing.JPanel options;
	private javax.swing.JLabel jLabel5;
	/**
	 * Starts null so that fillTransectCol can run before initGUI has built the label; it checks
	 * for null before writing the polygon count.
	 */
	private javax.swing.JLabel tNumPolys = null;
	private javax.swing.JLabel jLabel6;

	protected DOMImplementation impl;
	protected SVGDocument doc;
	protected SVGGraphics2D g; //used for measuring text labels

	/**
	 * The column being built. It is the enclosing instance for every TemplatePolygon, TemplateText
	 * and Line made here, the object the preview panel draws, and the object Add Column passes to
	 * the datastore.
	 */
	protected TransectColumn transCol = new TransectColumn("Transect");
	/**
	 * Result of transCol.isValid() from the last Apply Changes. It enables the Save and Add Column
	 * buttons and is checked again in their branches of actionPerformed.
	 */
	protected boolean isColValid = false;
	protected Datastore db;
	/**
	 * Ages that the top and bottom clip edges map to. parseTransectSVG resets both to NaN so that
	 * only values found in the template count, and readDialog keeps topAge <= baseAge by swapping
	 * them.
	 */
	protected double topAge = 0.0;
	protected double baseAge = 100.0;
	/**
	 * Distance in SVG units within which doPointMerging fuses points and snaps new clusters onto
	 * clip edges.
	 */
	protected double mergeDistance = 4.0;
	/**
	 * Grid spacing in column x units and in age units, used by applyGrid when the matching
	 * checkbox is on.
	 */
	protected double gridX = 5.0;
	protected double gridY = 0.2;
	protected boolean useXGrid = true;
	private JScrollPane jScrollPane1;
	private JEditorPane popupEditor;
	private ButtonGroup textSizeRadioGroup;
	private JRadioButton radioKeepBoth;
	private JRadioButton radioKeepOnlyY;
	private JRadioButton radioKeepFonts;
	private JLabel jLabel8;
	protected boolean useAgeGrid = true;
	/**
	 * Clipping rectangle in SVG coordinates, as a start corner and an end corner. clipSX staying
	 * NaN is how parseTransectSVG detects that no unfilled rect was found.
	 */
	protected double clipSX = Double.NaN, clipSY, clipEX, clipEY;
	private JLabel popupWarning;
	private JScrollPane jScrollPane2;
	protected Vector parsedPointsSVG = new Vector(); //all points coming from SVG before merge	(Point objects directly taken from XML)
	protected Vector mergedPointsSVG = new Vector(); //merged points, not necessarily all on an edge
	protected Map pointsParsedToMerged = new HashMap(); //maps from parsedPointSVG to mergedPointSVG object
	protected Map pointsMergedtoCol = new HashMap(); //maps from mergePointSVG object to corresponding point object in TransectColumn
	protected Vector polygonsSVG = new Vector(); //polygons parsed from the SVG template
	protected Vector textSVG = new Vector(); //all text objects from the SVG template in SVG coordinates
	protected Vector labelsSVG = new Vector(); //text objects inside the clipping rectangle (labels and popups)
	protected Vector styleLines = new Vector(); //all lines from SVG data which set style of polygon lines

	protected TransectColumn.Polygon popupEditingPoly = null; //the polygon whose popup is currently shown in the popup editor
	/**
	 * SVG-side counterpart of popupEditingPoly with the same id. The popup editor writes its text
	 * to both of them.
	 */
	protected TemplatePolygon popupEditingPolySVG = null;
	
	/**
	 * Builds the GUI over an empty column with no template and no datastore. The graphics context
	 * gets a fresh, empty SVG document.
	 */
	public TemplateLoader(JFrame frame)
	{
		super(frame);
		initGUI();
		initializeGraphicsContext(null);
	}

	/**
	 * Parses the file while a progress dialog is shown, then builds the GUI and clicks Apply
	 * Changes once so the preview opens already filled. Any exception from parsing or from that
	 * first rebuild hides the progress dialog, reports the error and disposes this dialog.
	 */
	public TemplateLoader(JFrame frame, String filename, Datastore db)
	{
		super(frame);
		this.db = db;

		// The template is loaded as a Batik document first, so that labels can later be measured
		// by g against the template's own document.
		initializeGraphicsContext(filename);

		ActionDialog ad = new ActionDialog("Loading Transect Template SVG...");

		try
		{
			ad.setVisible(true);
			parseTransectSVG(filename);
			ad.setVisible(false);

			// The GUI is built after parsing so the age fields show the values read from the
			// template instead of the defaults.
			initGUI();

			setTitle("Transect Template Loader - " + filename);
			setVisible(true);
			generatePreview.doClick();
		}
		catch (Exception e)
		{
			ad.setVisible(false);
			ErrorHandler.showError(e, null, "Error loading file!", 64);
			dispose();
		}

	}

	/**
	 * Sets doc and g, and sets impl when building an empty document. With a file, Batik builds the
	 * document from the file's external URL. An IOException falls back to the empty-document
	 * branch by calling this method again with null, so g is set in both cases.
	 */
	protected final void initializeGraphicsContext(String filename /* may be null */)
	{
		if (filename == null)
		{	//if no template file provided then use new document.
			impl = SVGDOMImplementation.getDOMImplementation();
			doc = (SVGDocument)impl.createDocument("http://www.w3.org/2000/svg", "svg", null);
			g = new SVGGraphics2D(doc);
		}
		else
		{
			try
			{
				String parser = XMLResourceDescriptor.getXMLParserClassName();
				SAXSVGDocumentFactory f = new SAXSVGDocumentFactory(parser);
				doc = f.createSVGDocument(FileUtils.getURLExternOnly(filename).toString());
				g = new SVGGraphics2D(doc);
			}
			catch (IOException e)
			{
				System.out.println("Can't build SVG Doc from actual template, using default.");
				initializeGraphicsContext(null);
			}
		}
	}

	/**
	 * Lays out the options grid on the west, the buttons on the south, and the preview with its
	 * popup editor in the center. Text fields are filled from the current values of topAge,
	 * baseAge, mergeDistance, the grid spacings, the width and the title. Any exception while
	 * building is printed and swallowed.
	 */
	private void initGUI()
	{
		try
		{
			options = new javax.swing.JPanel();
			GridBagLayout optionsLayout = new GridBagLayout();
			getContentPane().add(options, BorderLayout.WEST);
			options.setBorder(BorderFactory.createTitledBorder("Options"));
			// Components sit on even rows, except the third radio button at row 19, with spacer
			// rows between. Only rows 22 and 23 have weight, so the notes pane at row 23 takes the
			// spare height, and column 5 takes the spare width.
			optionsLayout.rowWeights = new double[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0.1, 1.0 };
			optionsLayout.rowHeights = new int[] { 7, 7, 7, 7, 7, 7, 20, 7, 62, 7, 20, 7, 20, 7, 20, 7, 20, -1, 7, 20, 7, 7, 20, 7 };
			optionsLayout.columnWeights = new double[] { 0, 0, 0, 0, 0, 1.0 };
			optionsLayout.columnWidths = new int[] { 88, 7, 39, 7, 23, 7 };
			options.setLayout(optionsLayout);
			options.setPreferredSize(new java.awt.Dimension(460, 370));
			{
				jLabel1 = new javax.swing.JLabel();
				options.add(jLabel1, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				jLabel1.setText("Top Age:");
			}
			{
				jLabel2 = new javax.swing.JLabel();
				options.add(jLabel2, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				jLabel2.setText("Base Age:");
			}
			{
				jLabel3 = new javax.swing.JLabel();
				options.add(jLabel3, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				jLabel3.setText("Title:");
			}
			{
				tTitle = new ModifyTextField(true, false);
				options.add(tTitle, new GridBagConstraints(2, 4, 4, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				tTitle.setText(transCol.getName());
				tTitle.addActionListener(this);
			}
			{
				jLabel4 = new javax.swing.JLabel();
				options.add(jLabel4, new GridBagConstraints(0, 8, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				jLabel4.setText("point merge distance:");
			}
			{
				jLabel5 = new javax.swing.JLabel();
				options.add(jLabel5, new GridBagConstraints(4, 8, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
				jLabel5.setText("<html>If two points are less than this distance apart in the original SVG file, they are assumed to be the same point.</html>");
			}
			{
				jLabel6 = new javax.swing.JLabel();
				options.add(jLabel6, new GridBagConstraints(0, 21, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				jLabel6.setText("# of polygons found:");
			}
			{
				tNumPolys = new javax.swing.JLabel();
				options.add(tNumPolys, new GridBagConstraints(2, 21, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				tNumPolys.setText("" + transCol.polygons.size());
			}
			{
				tMergDist = new ModifyTextField(true, false);
				options.add(tMergDist, new GridBagConstraints(2, 8, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				tMergDist.setText("" + mergeDistance);
				tMergDist.addActionListener(this);
			}
			{
				tTopAge = new ModifyTextField(true, false);
				options.add(tTopAge, new GridBagConstraints(2, 0, 3, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				tTopAge.setText("" + topAge);
				tTopAge.addActionListener(this);
			}
			{
				tBaseAge = new ModifyTextField(true, false);
				options.add(tBaseAge, new GridBagConstraints(2, 2, 3, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				tBaseAge.setText("" + baseAge);
				tBaseAge.addActionListener(this);
			}
			{
				cbSnapXGrid = new JCheckBox();
				options.add(cbSnapXGrid, new GridBagConstraints(0, 10, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				cbSnapXGrid.setText("Snap X to grid:");
				cbSnapXGrid.setSelected(useXGrid);
				cbSnapXGrid.addActionListener(this);
			}
			{
				cbSnapAgeGrid = new JCheckBox();
				options.add(cbSnapAgeGrid, new GridBagConstraints(0, 12, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				cbSnapAgeGrid.setSelected(useAgeGrid);
				cbSnapAgeGrid.setText("Snap Ages to grid:");
				cbSnapAgeGrid.addActionListener(this);
			}
			{
				tXSpacing = new ModifyTextField(true, false);
				options.add(tXSpacing, new GridBagConstraints(2, 10, 3, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				tXSpacing.setText("" + gridX);
				tXSpacing.setEnabled(useXGrid);
				tXSpacing.addActionListener(this);
			}
			{
				tAgeSpacing = new ModifyTextField(true, false);
				options.add(tAgeSpacing, new GridBagConstraints(2, 12, 3, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				tAgeSpacing.setText("" + gridY);
				tAgeSpacing.setEnabled(useAgeGrid);
				tAgeSpacing.addActionListener(this);
			}
			{
				generatePreview = new javax.swing.JButton();
				options.add(generatePreview, new GridBagConstraints(5, 21, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				options.add(getJScrollPane2(), new GridBagConstraints(0, 23, 6, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
				generatePreview.setText("Apply Changes");
				generatePreview.addActionListener(this);
			}
			{
				jLabel7 = new javax.swing.JLabel();
				options.add(jLabel7, new GridBagConstraints(0, 6, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				jLabel7.setText("Column Width:");
			}
			{
				tWidth = new ModifyTextField(true, false);
				options.add(tWidth, new GridBagConstraints(2, 6, 3, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				tWidth.setText("" + transCol.getMyWidth());
				tWidth.addActionListener(this);
			}
			{
				jLabel8 = new JLabel();
				options.add(jLabel8, new GridBagConstraints(0, 14, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				jLabel8.setText("Text Labels:");
			}
			{
				radioKeepFonts = new JRadioButton();
				options.add(radioKeepFonts, new GridBagConstraints(2, 14, 4, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				radioKeepFonts.setText("Keep original font size");
				getTextSizeRadioGroup().add(radioKeepFonts);
				radioKeepFonts.addActionListener(this);
			}
			{
				radioKeepOnlyY = new JRadioButton();
				options.add(radioKeepOnlyY, new GridBagConstraints(2, 16, 4, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				radioKeepOnlyY.setText("Preserve vertical size only");
				getTextSizeRadioGroup().add(radioKeepOnlyY);
				radioKeepOnlyY.addActionListener(this);
			}
			{
				radioKeepBoth = new JRadioButton();
				options.add(radioKeepBoth, new GridBagConstraints(2, 19, 4, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				radioKeepBoth.setText("Preserve both vertical and horizontal size");
				getTextSizeRadioGroup().add(radioKeepBoth);
				// Preserving both dimensions is the default, which makes fillColTextLabels compute
				// both widthFrac and ageSpread.
				radioKeepBoth.setSelected(true);
				radioKeepBoth.addActionListener(this);
			}
			{ //buttons
				buttons = new javax.swing.JPanel();
				GridBagLayout buttonsLayout = new GridBagLayout();
				getContentPane().add(buttons, BorderLayout.SOUTH);
				buttonsLayout.rowWeights = new double[] { 0, 0.1, 0 };
				buttonsLayout.rowHeights = new int[] { 7, 7, 7 };
				buttonsLayout.columnWeights = new double[] { 1.0, 0, 0, 0, 0, 0, 0 };
				buttonsLayout.columnWidths = new int[] { 7, 7, 7, 7, 7, 7, 7 };
				buttons.setLayout(buttonsLayout);
				{
					bCancel = new javax.swing.JButton();
					buttons.add(bCancel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
					bCancel.setText("Cancel");
					bCancel.addActionListener(this);
				}
				{
					bAddCol = new javax.swing.JButton();
					buttons.add(bAddCol, new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
					bAddCol.setText("Add Column");
					// Add Column and Save start disabled until an Apply Changes finds the column
					// valid.
					bAddCol.setEnabled(isColValid);
					bAddCol.addActionListener(this);
				}
				{
					bSave = new javax.swing.JButton();
					buttons.add(bSave, new GridBagConstraints(3, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
					bSave.setText("Save as Datafile...");
					bSave.setEnabled(isColValid);
					bSave.addActionListener(this);
				}
			}
			{
				previewPanel = new javax.swing.JPanel();
				BorderLayout previewPanelLayout = new BorderLayout();
				previewPanel.setLayout(previewPanelLayout);
				getContentPane().add(previewPanel, BorderLayout.CENTER);
				previewPanel.setBorder(BorderFactory.createTitledBorder("Preview"));
				{//preview
					// The preview draws the same transCol object that fillTransectCol rebuilds in
					// place, so a rebuild only needs draw() to become visible.
					previewSVGPanel = new TSCColumnPreview(transCol, new TransectLoaderSVGUserAgent(this));
					previewPanel.add(previewSVGPanel, BorderLayout.CENTER);
					// Recenters on the first draw. actionPerformed turns this off after each Apply
					// Changes and back on when the width field fires.
					previewSVGPanel.setRecenterOnRedraw(true);
				}
				{
					previewOptions = new javax.swing.JPanel();
					BorderLayout previewOptionsLayout = new java.awt.BorderLayout();
					previewOptions.setLayout(previewOptionsLayout);
					previewPanel.add(previewOptions, BorderLayout.SOUTH);
					previewOptions.setBorder(BorderFactory.createTitledBorder("Popup"));
					previewOptions.setPreferredSize(new java.awt.Dimension(320, 116));
					{
						previewOptions.add(getJScrollPane1(), BorderLayout.CENTER);
						previewOptions.add(getPopupWarning(), BorderLayout.SOUTH);
					}
				}
			}

			this.setSize(760, 760);
		}
		catch (Exception e)
		{
			e.printStackTrace(System.out);
		}
	}

	/**
	 * Copies the option fields into the dialog's fields and writes the normalised values back into
	 * the text boxes, so the user sees the values that were actually used. An empty title becomes
	 * "Transect", and width, merge distance and grid spacings take absolute values. For example,
	 * an X spacing typed as -5 becomes 5.0.
	 */
	public void readDialog()
	{
		topAge = Util.parseDoubleLax(tTopAge.getText(), topAge);
		baseAge = Util.parseDoubleLax(tBaseAge.getText(), baseAge);

		// Swapping keeps topAge <= baseAge. For example, a top of 50 and a base of 10 become a top
		// of 10 and a base of 50.
		if (topAge > baseAge)
		{
			double temp = topAge;
			topAge = baseAge;
			baseAge = temp;
		}

		tTopAge.setText("" + topAge);
		tBaseAge.setText("" + baseAge);

		String title = tTitle.getText().trim();

		if (title.length() == 0)
		{
			title = "Transect";
		}

		transCol.setName(title);

		// The current width is passed as the second argument to parseDoubleLax, and the absolute
		// value keeps a negative entry's magnitude.
		double width = Math.abs(Util.parseDoubleLax(tWidth.getText(), transCol.getMyWidth()));
		transCol.setWidth(width);
		tWidth.setText("" + width);

		mergeDistance = Math.abs(Util.parseDoubleLax(tMergDist.getText(), mergeDistance));
		tMergDist.setText("" + mergeDistance);
		gridX = Math.abs(Util.parseDoubleLax(tXSpacing.getText(), gridX));
		tXSpacing.setText("" + gridX);
		gridY = Math.abs(Util.parseDoubleLax(tAgeSpacing.getText(), gridY));
		tAgeSpacing.setText("" + gridY);
	}

	/**
	 * Dispatches on the event source. Most option changes only re-enable Apply Changes; nothing is
	 * rebuilt until that button fires.
	 */
	public void actionPerformed(ActionEvent ae)
	{
		if (ae.getSource() == bCancel)
		{
			setVisible(false);
			dispose();
		}
		else if (ae.getSource() == cbSnapXGrid)
		{
			useXGrid = cbSnapXGrid.isSelected();
			tXSpacing.setEnabled(useXGrid);
			generatePreview.setEnabled(true);
		}
		else if (ae.getSource() == cbSnapAgeGrid)
		{
			useAgeGrid = cbSnapAgeGrid.isSelected();
			tAgeSpacing.setEnabled(useAgeGrid);
			generatePreview.setEnabled(true);
		}
		else
		if (ae.getSource() == generatePreview)
		{
			// Apply Changes stays disabled until the next option change, so its enabled state
			// shows whether the preview is out of date.
			generatePreview.setEnabled(false);

			// readDialog must run first, because fillTransectCol reads mergeDistance, the grids,
			// the ages and the column width that readDialog stores.
			readDialog();

			fillTransectCol();
			previewSVGPanel.settings.topAge = topAge;
			previewSVGPanel.settings.baseAge = baseAge;
			previewSVGPanel.settings.doPopups = true;
			isColValid = transCol.isValid();
			bAddCol.setEnabled(isColValid);
			bSave.setEnabled(isColValid);
			transCol.setDrawErrors(true); //show errors on polygon borders in the preview
			transCol.drawPopupIDs = true;
			previewSVGPanel.draw();
			// Later rebuilds keep the user's current view unless the width field has fired.
			previewSVGPanel.setRecenterOnRedraw(false);
		}
		else
		if (ae.getSource() == bSave && isColValid)
		{
			JFileChooser chooser = new JFileChooser();
			ExtensionFileFilter eff = new ExtensionFileFilter();
			String ext = "txt";
			eff.setDescription("TSCreator datafiles (*.txt)");
			eff.addExtension(ext, true);
			chooser.setFileFilter(eff);

			if (TSCreator.fileChooserPath != null)
			{
				chooser.setCurrentDirectory(TSCreator.fileChooserPath);
			}

			int returnVal = chooser.showSaveDialog(this);

			if (returnVal == JFileChooser.APPROVE_OPTION)
			{
				ActionDialog ad = new ActionDialog("Saving Transect...");
				try
				{
					ad.setVisible(true);

					String absolutePath = FileUtils.appendExtension(chooser.getSelectedFile().getAbsolutePath(), ext);
					TSCreator.fileChooserPath = chooser.getCurrentDirectory();

					// The datastore header is written before the column, into the file named by
					// the chosen path with the txt extension appended.
					BufferedWriter bw = new BufferedWriter(new FileWriter(absolutePath));
					db.writeHeader(bw);
					transCol.write(bw);
					bw.close();
				}
				catch (IOException e)
				{
					ErrorHandler.showError(e, null, "Error", 3);
				}

				// The progress dialog is hidden after both success and an IOException, because the
				// catch block does not return.
				ad.setVisible(false);
			}

		}
		else
		if (ae.getSource() == bAddCol && isColValid)
		{
			// Error marks and popup ids are meant for the preview, so both are turned off before
			// the column is handed to the datastore.
			transCol.setDrawErrors(false);
			transCol.drawPopupIDs = false;
			// With no datapack loaded, the current unit's root (Ma at start) is not in the chart:
			// it is made here, and the main window gets its time panel, so Generate draws it.
			boolean newUnit = db.rootColumn.getChildRoot(db.getCurrentUnits()) == null;
			db.setCurrentUnits(db.getCurrentUnits());
			db.addColumn(transCol);
			if (newUnit && TSCreator.curCreator != null)
				TSCreator.curCreator.rebuildTimes();

			setVisible(false);
			dispose();

		}
		else
		if (ae.getSource() instanceof ModifyTextField)
		{
			generatePreview.setEnabled(true);

			if (ae.getSource() == tWidth) //if width changes we need to recenter
			{
				previewSVGPanel.setRecenterOnRedraw(true);
			}
		}
		else
		if (ae.getSource() instanceof JRadioButton)
		{
			generatePreview.setEnabled(true);
		}
	}

	/**
	 * Finds the column polygon and the SVG polygon with the given id and loads the column
	 * polygon's popup text into the editor. A negative id, or an id missing from either list,
	 * disables and clears the editor.
	 */
	public void previewPopupActivated(int id)
	{
		TransectColumn.Polygon poly = null;
		if (id >= 0)
		{
			// The loop's update step resets poly to null after each non-matching polygon, so poly
			// is non-null after the loop only when break fired on a match.
			for (Iterator iter = transCol.polygons.iterator(); iter.hasNext(); poly = null)
			{
				poly = (TransectColumn.Polygon)iter.next();
				if (poly.id == id)
				{
					break;
				}
			}
		}
		popupEditingPoly = poly;

		TemplatePolygon polySVG = null;
		if (id >= 0)
		{
			for (Iterator iter = polygonsSVG.iterator(); iter.hasNext(); polySVG = null)
			{
				polySVG = (TemplatePolygon)iter.next();
				if (polySVG.id == id)
				{
					break;
				}
			}
		}
		popupEditingPolySVG = polySVG;
		
		// Before initGUI creates the editor, only the two selections are recorded.
		if (popupEditor == null)
		{
			return;
		}
		if (popupEditingPoly != null && popupEditingPolySVG != null)
		{
			popupEditor.setEnabled(true);
			popupEditor.setContentType("text/plain");
			popupEditor.setText(popupEditingPoly.popup);
		}
		else
		{
			popupEditor.setEnabled(false);
			popupEditor.setText("");
		}
		
	}

	//Provide the filename of a transect SVG and parse it for the appropriate data.
	public final void parseTransectSVG(String filename) throws Exception
	{
		// NaN marks both ages as not found. Only Top Age or Base Age fields in the template
		// replace these values, and the checks below reject the file if either stays NaN.
		topAge = Double.NaN;
		baseAge = Double.NaN;

		XMLReader reader = XMLReaderFactory.createXMLReader();

		TransectHandler handler = new TransectHandler();
		reader.setContentHandler(handler);

		reader.setEntityResolver(new EntityResolver()
		{//don't load any external entities or DTDs
			public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException
			{
				return new InputSource(new StringReader(""));
			}
		});

		// The handler callbacks fill polygonsSVG, parsedPointsSVG, styleLines, textSVG and the
		// clip rectangle during this call.
		reader.parse(new InputSource(FileUtils.getInputStream(filename,false)));

		//sort text into polygon labels and age fields
		parseTextLabels();
		
		if (Double.isNaN(topAge))
		{
			throw new Exception("Top age not found or is invalid.");
		}

		if (Double.isNaN(baseAge))
		{
			throw new Exception("Base age not found or is invalid.");
		}

		// An inverted range read from the template is an error here, whereas readDialog swaps an
		// inverted range typed by the user.
		if (topAge > baseAge)
		{
			throw new Exception("Top Age (" + topAge + ") is bigger than base age (" + baseAge + ").");
		}

		if (Double.isNaN(clipSX))
		{
			throw new Exception("Red clipping rectangle not found.");
		}
	}

	/**
	 * Clusters parsed points greedily in parse order. Each point joins the first merged point
	 * within mergeDistance, which then moves to the midpoint of the two. Otherwise the point
	 * starts a new cluster, first snapped to any clip edge within mergeDistance. Example with
	 * mergeDistance 4: (10,10) starts a cluster, (12,11) merges it to (11,10.5), and (14,10) lies
	 * 3.04 away and moves it to (12.5,10.25).
	 */
	protected void doPointMerging() //generates mergedPointsSVG
	{
		// pointsParsedToMerged is not cleared here; every parsed point's entry is overwritten with
		// its new cluster below.
		mergedPointsSVG.clear();
		//pointsParsedToMerged will be built at same time
		
		for (Iterator pointsIter = parsedPointsSVG.iterator(); pointsIter.hasNext();)
		{
			Point pParse = (Point)pointsIter.next();
			Point pMerge = null;
			for (Iterator iter = mergedPointsSVG.iterator(); iter.hasNext();)
			{
				Point p = (Point)iter.next();
				// The test uses <=, so points exactly mergeDistance apart still merge; a distance
				// of 0 merges only identical coordinates.
				if (p.distance(pParse) <= mergeDistance)
				{
					p.x = (p.x + pParse.x) / 2.0;
					p.y = (p.y + pParse.y) / 2.0;
					pMerge = p;
					break;
				}
			}

			if (pMerge == null)
			{
				//point hasn't been found yet
				//move this point to the edge of the clipping rectangle if it is close enough
				double x = pParse.x, y = pParse.y;

				// Edge snapping happens only when a cluster is created, so averaging later members
				// into it can move it off the edge again. The checks run in order, so a point near
				// both the start and end edges ends on the end edge.
				if (Math.abs(x - clipSX) <= mergeDistance)
				{
					x = clipSX;
				}
				if (Math.abs(x - clipEX) <= mergeDistance)
				{
					x = clipEX;
				}
				if (Math.abs(y - clipSY) <= mergeDistance)
				{
					y = clipSY;
				}
				if (Math.abs(y - clipEY) <= mergeDistance)
				{
					y = clipEY;
				}

				pMerge = new Point(x, y);
				mergedPointsSVG.add(pMerge);
			}
			
			pointsParsedToMerged.put(pParse,pMerge);
		}
	}

	/**
	 * Rebuilds transCol from the SVG data kept since parsing. Each SVG polygon is traced through
	 * the parsed-to-merged and merged-to-column maps, so polygons that share a corner share one
	 * column Point. A polygon whose line list has fewer than three entries after genClose is
	 * dropped.
	 */
	protected void fillTransectCol()
	{
		// Cleared because every Apply Changes rebuilds from scratch. pointsMergedtoCol is not
		// cleared, but toColCoords puts an entry for every current merged point.
		transCol.points.clear();
		transCol.lines.clear();
		transCol.polygons.clear();
		// The order matters. toColCoords needs the fresh mergedPointsSVG, and applyGrid must see
		// every column point and redirect pointsMergedtoCol before the polygons look points up.
		doPointMerging();
		toColCoords();
		applyGrid();
		boolean polyStarted = false;
		for (Iterator polyIter = polygonsSVG.iterator(); polyIter.hasNext();)
		{
			TemplatePolygon polySVG = (TemplatePolygon)polyIter.next();
			TransectColumn.Polygon poly = transCol.new Polygon(polySVG); //take style stuff from polySVG, ignore point list.
			polyStarted = false;
			for (Iterator pointsIter = polySVG.pointsSVG.iterator(); pointsIter.hasNext();)
			{
				Point pSVG = (Point)pointsIter.next();
				Point mergedP = (Point)pointsParsedToMerged.get(pSVG);
				if (mergedP == null)
				{
					System.out.println("This error shouldn't happen: Can't find merged point corresponding to parsed point!");
					continue;
				}
				Point p = (Point)pointsMergedtoCol.get(mergedP);
				if (p == null)
				{
					System.out.println("This error shouldn't happen: Can't find transCol.point corresponding to merged point!");
					continue;
				}
				
				// The first resolved point starts the outline and later ones add lines to it.
				// Points whose lookups fail are skipped with a message.
				if (polyStarted)
				{
					poly.genLineTo(p, null);
				}
				else
				{
					poly.genStart(p);
					polyStarted = true;
				}
			}
	
			poly.genClose(null);

			if (poly.lines.size() >= 3)
			{
				transCol.polygons.add(poly);
			}
		}
		// Styles are applied once all polygons are traced, because applyStyleLines scans
		// transCol.lines, which was cleared at the start of this rebuild.
		applyStyleLines();
		if (tNumPolys != null)
		{
			tNumPolys.setText("" + transCol.polygons.size());
		}
		// Labels come last because popup text is attached to whichever polygon
		// transCol.getPolygonForPoint finds at its position, so the polygons must already exist.
		fillColTextLabels();
		// The age range (as Loader1 sets it) keeps the added column from being grayed out as empty.
		transCol.updateMinMaxAges();
	}

	/**
	 * Splits textSVG once after parsing. Text with no position, or outside the clip rectangle
	 * (bounds inclusive), is read as a key:value field, and only the keys Top Age and Base Age, in
	 * any case, change anything. All other text goes to labelsSVG. Example: for "Base Age: 65.5"
	 * outside the clip, the colon is at index 8 and " 65.5" is parsed into baseAge.
	 */
	protected void parseTextLabels()
	{
		labelsSVG.clear();

		for (Iterator textIter = textSVG.iterator(); textIter.hasNext();)
		{
			TemplateText text = (TemplateText)textIter.next();
			if (text.pointSVG == null || text.pointSVG.getX() < clipSX || text.pointSVG.getX() > clipEX || text.pointSVG.getY() < clipSY || text.pointSVG.getY() > clipEY)
			{
				//not a label for a polygon, look for "key:value" notation which marks fields
				int colon = text.s.indexOf(':');
				// colon >= 1 requires a non-empty key and colon <= length-2 a non-empty value.
				// "Top Age:" has length 8 and its colon at 7, so it is ignored.
				if (colon >= 1 && colon <= text.s.length() - 2)
				{
					String key = text.s.substring(0, colon);
					String value = text.s.substring(colon + 1);
					if (key.equalsIgnoreCase("Top Age"))
					{
						// The NaN default carries an unparsable value through to parseTransectSVG,
						// which reports the age as not found or invalid; the echoed value shows
						// what was read.
						topAge = Util.parseDouble(value, Double.NaN);
						value = "" + topAge;
					}
					else if (key.equalsIgnoreCase("Base Age"))
					{
						baseAge = Util.parseDouble(value, Double.NaN);
						value = "" + baseAge;
					}
					System.out.println("Found: " + key + " => " + value);
				}
				
				continue;
			}
			labelsSVG.add(text);
		}
	}

	/**
	 * Rebuilds the column's text labels from labelsSVG. Text starting with "popup:" is not drawn
	 * as a label; its position picks a polygon, and the text becomes that polygon's popup. Other
	 * text becomes a RichText label whose size is expressed relative to the clip rectangle, as
	 * chosen by the text-size radio buttons.
	 */
	protected void fillColTextLabels()
	{
		transCol.textLabels.clear();
		for (Iterator textIter = labelsSVG.iterator(); textIter.hasNext();)
		{
			TemplateText text = (TemplateText)textIter.next();
			if (text.s.startsWith("popup:"))
			{ 
				// 6 is the length of "popup:", so "popup: Shale" yields "Shale".
				String popup = text.s.substring(6).trim();
				// The anchor is copied so pointSVG stays in SVG coordinates for the next rebuild;
				// toColCoords then converts the copy in place.
				text.point = new Point(text.pointSVG);
				toColCoords(text.point);
				TransectColumn.Polygon poly = transCol.getPolygonForPoint(new Point(text.point));

				if (poly == null)
				{
					System.out.println("Unknown polygon for popup: " + popup);
					continue;
				}
				
				if (poly.popup == null)
					poly.popup = popup;
			}
			else
			{
				//a label for a polygon symbol
				text.point = new Point(text.pointSVG);
				toColCoords(text.point);
				text.text = new RichText(text.s, transCol.fileInfo);
				
				//Size scheme is crude. For instance a single line string bordered by large white space widths would be reported as having very low or no width, which could lead to really big text
				StringWrappingInfo swi = new StringWrappingInfo(g, text.text, text.font, 1);

				swi.useOriginalLineBreaks();
				
				// Sizes are turned into fractions. widthFrac is text width over clip width, and
				// ageSpread is text height over clip height times the age range. Example: text 30
				// high in a clip 300 high spanning ages 0 to 100 gets an ageSpread of 10.
				double clipWidth = clipEX - clipSX;
				double clipHeight = clipEY - clipSY;
				double ageRange = baseAge - topAge;

				double textWidth = 0.0, textHeight = 0.0;
				// "Keep original font size" leaves both values at 0, "Preserve vertical size only"
				// sets only ageSpread, and the default sets both.
				if (radioKeepBoth.isSelected())
				{
					textWidth = swi.getWidth();
					text.widthFrac = textWidth / clipWidth;
				}
				else
				{
					text.widthFrac = 0.0;
				}
				
				if (radioKeepBoth.isSelected() || radioKeepOnlyY.isSelected())
				{
					textHeight = swi.getHeight();
					text.ageSpread = textHeight / clipHeight * ageRange;
				}
				else
				{
					text.ageSpread = 0.0;
				}
				// The element's transform scale is applied last; for example, a vertical scale of
				// 2 doubles the age spread.
				text.ageSpread *= text.ageFactor;

				text.widthFrac *= text.widthFactor;
				
				transCol.textLabels.add(text);
			}
		}
	}
	/**
	 * Reduces each unfilled path or polyline to the segment between its end points, converts it to
	 * column coordinates, and copies its style onto every column line that segment intersects. A
	 * later style line overrides an earlier one on a line that both of them cross.
	 */
	protected void applyStyleLines()
	{
		for (Iterator styleIter = styleLines.iterator(); styleIter.hasNext();)
		{
			TransectColumn.Line style = (TransectColumn.Line)styleIter.next();
			// Copies are used so that the stored style line stays in SVG coordinates and is
			// converted again on the next rebuild.
			Point a = new Point(style.a);
			Point b = new Point(style.b);
			toColCoords(a);
			toColCoords(b);
			TransectColumn.Line styleColCoord = transCol.new Line(a, b);
			
			for (Iterator lineIter = transCol.lines.iterator(); lineIter.hasNext();)
			{
				TransectColumn.Line l = (TransectColumn.Line)lineIter.next();
				if (l.intersects(styleColCoord))
				{
					l.setStyle(style);
				}
			}
		}
	}

	
	/**
	 * Creates a point and records it in the list of parsed SVG points.
	 * @param x
	 * @param y
	 * @return new Point(x, y)
	 */
	protected Point getParsePoint(double x, double y)
	{
		Point p = new Point(x, y);
		parsedPointsSVG.add(p);
		return p;
	}

	/**
	 * Maps every merged point linearly from the clip rectangle to the column. x runs from
	 * clipSX..clipEX onto xLow..xHigh, and y runs from clipSY..clipEY onto topAge..baseAge, so the
	 * clip's top edge becomes topAge. Each merged point gets a new column Point, recorded in
	 * transCol.points and pointsMergedtoCol.
	 */
	protected void toColCoords()
	{
		double transWidth = transCol.xHigh - transCol.xLow;
		double clipWidth = clipEX - clipSX;
		double clipHeight = clipEY - clipSY;
		double ageRange = baseAge - topAge;


		for (Iterator iter = mergedPointsSVG.iterator(); iter.hasNext();)
		{
			Point pSVG = (Point)iter.next();

			// Example: with clip x 100..300 and column x 0..150, SVG x 200 maps to 75. With clip y
			// 50..450 and ages 10..50, SVG y 150 maps to 20.
			double x = (pSVG.x - clipSX) / clipWidth * transWidth + transCol.xLow;
			double y = (pSVG.y - clipSY) / clipHeight * ageRange + topAge;
			Point p = new Point(x, y);
			transCol.points.add(p);
			pointsMergedtoCol.put(pSVG, p);
		}
	}

	//Converts a point from SVG coordinates to column coordinates in place.
	public void toColCoords(Point p)
	{
		// Same mapping as the bulk version, applied to one point in place and without touching any
		// map. Callers pass copies when the original must be kept.
		double transWidth = transCol.xHigh - transCol.xLow;
		double ageRange = baseAge - topAge;

		double clipWidth = clipEX - clipSX;
		double clipHeight = clipEY - clipSY;

		p.x = (p.x - clipSX) / clipWidth * transWidth + transCol.xLow;
		p.y = (p.y - clipSY) / clipHeight * ageRange + topAge;
		
	}

	/**
	 * Rounds each column point to the nearest multiple of gridX and gridY, with halves rounding
	 * up. Values that land just outside the column edges or the age range are pulled back onto
	 * them. Example with gridY 0.2 and topAge 10.05: y 10.07 rounds to 10.0, which is less than
	 * one step below topAge, so it becomes 10.05.
	 */
	protected void applyGrid()
	{
		//round the column points to the nearest grid line
		double numGrids;
		double frac;
		Iterator pointIter = transCol.points.iterator();

		while (pointIter.hasNext())
		{
			Point p = (Point)pointIter.next();

			if (useXGrid)
			{
				// Multiples are counted from 0, not from xLow, so grid lines fall on xLow only
				// when xLow is itself a multiple of gridX.
				numGrids = p.x / gridX;
				frac = numGrids - Math.floor(numGrids);

				// Snap to the nearest grid line.
				if (frac < 0.5)
				{
					numGrids = Math.floor(numGrids);
				}
				else
				{
					numGrids = Math.ceil(numGrids);
				}

				p.x = (numGrids) * (gridX);

				// Only an overshoot of less than one grid step is pulled back; a point farther
				// outside keeps its rounded value.
				if (p.x < transCol.xLow && p.x > transCol.xLow - gridX)
				{
					p.x = transCol.xLow;
				}

				if (p.x > transCol.xHigh && p.x < transCol.xHigh + gridX)
				{
					p.x = transCol.xHigh;
				}
			}

			if (useAgeGrid)
			{
				numGrids = p.y / gridY;
				frac = numGrids - Math.floor(numGrids);

				// Snap to the nearest grid line.
				if (frac < 0.5)
				{
					numGrids = Math.floor(numGrids);
				}
				else
				{
					numGrids = Math.ceil(numGrids);
				}

				p.y = numGrids * gridY;

				if (p.y < topAge && p.y > topAge - gridY)
				{
					p.y = topAge;
				}

				if (p.y > baseAge && p.y < baseAge + gridY)
				{
					p.y = baseAge;
				}
			}
		}

		// Eliminate redundant points.

		for (int i = 0; i < transCol.points.size(); i++)
		{
			Point p = (Point)transCol.points.get(i);

			for (int j = i + 1; j < transCol.points.size(); j++)
			{
				Point p2 = (Point)transCol.points.get(j);

				if (p.distanceSquared(p2) < 0.000001)
				{

					// Points closer than 0.001 (squared distance under 1e-6) collapse into the
					// earlier one, and the map is redirected so polygons use the survivor. j--
					// revisits the index that the next point shifted into.
					transCol.points.remove(j);
					replaceMapValue(pointsMergedtoCol, p2, p);
					j--;
				}
			}
		}
	}

	/**
	 * Rewrites every entry whose value equals oldVal so it maps to newVal, scanning all keys. A
	 * put on an existing key is not a structural change to a HashMap, so the key iterator stays
	 * usable.
	 */
	public static void replaceMapValue(Map map, Object oldVal, Object newVal)
	{
		for (Iterator keys = map.keySet().iterator(); keys.hasNext();)
		{
			Object key = keys.next();
			Object v = map.get(key); 
			if (v.equals(oldVal))
				map.put(key, newVal);
		}
	}
	
	/**
	 * This method initializes textSizeRadioGroup	
	 * 	
	 * @return javax.swing.ButtonGroup	
	 */
	private ButtonGroup getTextSizeRadioGroup()
	{
		if (textSizeRadioGroup == null)
		{
			textSizeRadioGroup = new ButtonGroup();
		}
		return textSizeRadioGroup;
	}

	/**
	 * This method initializes popupEditor	
	 * 	
	 * @return javax.swing.JEditorPane	
	 */
	private JEditorPane getPopupEditor()
	{
		if (popupEditor == null)
		{
			popupEditor = new JEditorPane();
			popupEditor.setText("");
			popupEditor.setEnabled(false);
			popupEditor.setEditable(true);
			// Edits are stored only when the editor loses focus, into whichever of the two
			// selected polygons are set.
			popupEditor.addFocusListener(new FocusListener()
			{
				public void focusLost(FocusEvent e)
				{
					if (popupEditingPoly != null)
						popupEditingPoly.popup = popupEditor.getText();
					if (popupEditingPolySVG != null)
						popupEditingPolySVG.popup = popupEditor.getText();
				}
				
				public void focusGained(FocusEvent e)
				{}
				
			});
		}
		return popupEditor;
	}

	/**
	 * This method initializes jScrollPane1	
	 * 	
	 * @return javax.swing.JScrollPane	
	 */
	private JScrollPane getJScrollPane1()
	{
		if (jScrollPane1 == null)
		{
			jScrollPane1 = new JScrollPane();
			jScrollPane1.setPreferredSize(new java.awt.Dimension(310, 19));
			jScrollPane1.setViewportView(getPopupEditor());
		}
		return jScrollPane1;
	}

	/**
	 * This method initializes jScrollPane2	
	 * 	
	 * @return javax.swing.JScrollPane	
	 */
	private JScrollPane getJScrollPane2()
	{
		if (jScrollPane2 == null)
		{
			jScrollPane2 = new JScrollPane();
			lNotes = new JEditorPane();
			jScrollPane2.setViewportView(lNotes);
			lNotes.setContentType("text/html");
			lNotes.setEditable(false);
			lNotes.setBackground(null);
			// Colors come from the same TransectColumn constants that mark the errors, so the
			// notes match the preview.
			lNotes.setText("<html><strong>Notes:</strong><br><strong>If there are any errors in the template, adding and saving are disabled. Errors include:</strong><br><ul><li>Intersections. If two lines intersect they are colored <font color=" + Coloring.getHTMLColor(TransectColumn.LINE_INTERSECT_ERROR_COLOR) + ">red</font>.</li><li>Overlap. If three or more polygons use the same line it is colored <font color=" + Coloring.getHTMLColor(TransectColumn.THREE_SIDED_LINE_ERROR_COLOR) + ">orange</font>.</li></ul>If a polygon doesn't border anything, the border is colored <font color=" + Coloring.getHTMLColor(TransectColumn.ONE_SIDED_LINE_ERROR_COLOR) + ">green</font>. This is not an error, it is useful to make sure that there are no unexpected gaps between polygons. There should be a green outline only around the outer edge of the polygons. If you notice some green lines inside a region that should be solid, then there is an error in the template. This can probably be fixed by increasing the merge distance, but might require fixing the template.<br><br>If there are errors it is worth increasing the merge distance and grid options. If they do not solve the problem, the template must be drawn more accurately. This means polygon points close together, no crossing polygons, etc.<br></html>");
			lNotes.setOpaque(false);
		}
		return jScrollPane2;
	}

	/**
	 * This method initializes popupWarning	
	 * 	
	 * @return javax.swing.JLabel	
	 */
	private JLabel getPopupWarning()
	{
		if (popupWarning == null)
		{
			popupWarning = new JLabel();
			popupWarning.setText("Applying changes may lose custom popup");
		}
		return popupWarning;
	}

	/**
	 * SAX handler that turns SVG elements into this dialog's raw collections. Its own state tracks
	 * nesting inside pattern definitions, the text element being accumulated, and aliases between
	 * pattern ids.
	 */
	protected class TransectHandler implements ContentHandler
	{
		/**
		 * Character data collected for the current text element; it is trimmed and stored when the
		 * element closes.
		 */
		String tempText;
		boolean accumulateText = false;
		TemplateText accumText = null;
		/**
		 * Depth of open pattern elements. Shapes and text inside a pattern definition are skipped
		 * while this is above zero.
		 */
		int ignore = 0;
		
		/**
		 * Maps a pattern id to the pattern named by its xlink:href, so a fill that names an alias
		 * resolves to the referenced pattern.
		 */
		Map patternMap = new HashMap();

		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
		{
			if (qName.equalsIgnoreCase("pattern"))
			{
				ignore++;
				String href = attributes.getValue("xlink:href");
				
				if (href != null && href.length() > 0)
				{
					String actualPattern = null;
					
					// Strips a url(# prefix or a leading #, and a trailing ), so "url(#sand)" and
					// "#sand" both give "sand".
					actualPattern = href.replaceAll("^url\\(\\#", "").replaceAll("^\\#", "").replaceAll("\\)$", "");

					String id = attributes.getValue("id");
					String mapped = null;
					// Follows existing aliases, so the value stored for an id names a pattern that
					// was not itself an alias at the time of storing.
					while ((mapped = (String)patternMap.get(actualPattern)) != null)
					{
						System.out.println("doubly mapped pattern: " + mapped);
						actualPattern = mapped;
					}
					System.out.println("Mapped pattern: " + id + " => \t" + actualPattern);
					if (id != null)
						patternMap.put(id, actualPattern);
				}
			}
			else if (qName.equalsIgnoreCase("rect"))
			{
				if (ignore > 0)
				{
					return;
				}
				
				AffineTransform at = getTransformFromAttribs(attributes);
				
				// A missing x or y counts as 0, while a missing width or height gives NaN corners.
				double x = Util.parseDouble(attributes.getValue("x"), 0.0);
				double y = Util.parseDouble(attributes.getValue("y"), 0.0);
				double width = Util.parseDouble(attributes.getValue("width"), Double.NaN);
				double height = Util.parseDouble(attributes.getValue("height"), Double.NaN);
				
				Point p1 = new Point(x, y);
				Point p3 = new Point(x + width, y + height);
				transformPoint(at, p1);
				transformPoint(at, p3);
			
				String pattern = getPatternFromAttribs(attributes);
				// A rect with a pattern fill becomes a four-corner polygon. Any other rect is
				// taken as the clipping rectangle, and a later one replaces an earlier one.
				if (pattern != null)
				{//it's a pattern
					TemplatePolygon poly = new TemplatePolygon();
					poly.patternFill = pattern;

					//readjust for transform
					Point p2 = new Point(x, y + height);
					transformPoint(at, p2);
					Point p4 = new Point(x + width, y);
					transformPoint(at, p4);
						
					//add all four corners as parsed points, like polygon parsing does
					Point p = getParsePoint(p1.x, p1.y);
					poly.pointsSVG.add(p);
					p = getParsePoint(p2.x, p2.y);
					poly.pointsSVG.add(p);
					p = getParsePoint(p3.x, p3.y);
					poly.pointsSVG.add(p);
					p = getParsePoint(p4.x, p4.y);
					poly.pointsSVG.add(p);
					
					polygonsSVG.add(poly);
				}
				else
				{//not a pattern, it's the clipping rectangle
					// p1 is the transformed (x, y) corner and p3 the opposite corner. toColCoords
					// and parseTextLabels treat the start values as the smaller ones, which holds
					// for a rect with positive size under a transform that does not flip it.
					clipSX = p1.x;
					clipSY = p1.y;
					clipEX = p3.x;
					clipEY = p3.y;
				}
			}
			else if (qName.equalsIgnoreCase("polygon"))
			{
				if (ignore > 0)
				{
					return;
				}
				TemplatePolygon poly = new TemplatePolygon();
			
				String pattern = getPatternFromAttribs(attributes);
				// Polygons without a pattern fill are still kept with an empty patternFill,
				// whereas rects and paths without one become the clip or a style line.
				if (pattern == null)
					pattern = "";

				poly.patternFill = pattern;

				String pointStr = attributes.getValue("points");
				if (pointStr == null || pointStr.length() == 0)
				{
					System.out.println("A polygon with no points.");
					return;
				}
				// Captured by the anonymous points handler below.
				final AffineTransform at = getTransformFromAttribs(attributes);

	            PointsParser pp = new PointsParser();
                PointsHandler ph = new DefaultPointsHandler()
                {
                    public void point(float x, float y) throws ParseException
                    {
                    	// The polygon's own transform applies, as for rects and paths.
                    	Point p = getParsePoint(x, y);
                    	transformPoint(at, p);
                    	poly.pointsSVG.add(p);
                    }
                };
                pp.setPointsHandler(ph);
                // PointsParser calls point() once per coordinate pair, so pointsSVG follows the
                // order of the points attribute.
                pp.parse(pointStr);
                polygonsSVG.add(poly);
			}
			else if (qName.equalsIgnoreCase("text"))
			{
				if (ignore > 0)
				{
					return;
				}
				// Set before the element's character data arrives, so characters() appends across
				// several callbacks.
				accumulateText = true;
				double x = 0.0, y = 0.0;
				AffineTransform at = null;
				// Default size used when the element has no font-size attribute.
				String fontSize = "12";
				for (int i = 0; i < attributes.getLength(); i++)
				{
					// Attributes are matched by local or qualified name, ignoring case.
					if (attributes.getLocalName(i).compareToIgnoreCase("x") == 0 || attributes.getQName(i).compareToIgnoreCase("x") == 0)
					{
						x = Util.parseDouble(attributes.getValue(i), 0.0);
					}
					if (attributes.getLocalName(i).compareToIgnoreCase("y") == 0 || attributes.getQName(i).compareToIgnoreCase("y") == 0)
					{
						y = Util.parseDouble(attributes.getValue(i), 0.0);
					}
					// The transform lookup does not depend on i, so each pass gives the same
					// result; at stays null for a text element with no attributes.
					at = getTransformFromAttribs(attributes);

					if (attributes.getLocalName(i).compareToIgnoreCase("font-size") == 0 || attributes.getQName(i).compareToIgnoreCase("font-size") == 0)
					{
						fontSize = attributes.getValue(i);
					}
					
				}
				// The zero test below sees the transformed anchor.
				if (at != null)
				{
					Point2D pIn = new Point2D.Double(x, y);
					Point2D pOut = at.transform(pIn, null);
					x = pOut.getX();
					y = pOut.getY();
				}
				
				//text with a zero coordinate is kept without a position
				accumText = new TemplateText();
				if (x != 0.0 && y != 0.0)
				{
					accumText = new TemplateText();
					accumText.pointSVG = new Point(x, y);
					// The font is built from a "font-size: N" string; text without a position gets
					// no font here.
					accumText.font = new TSCFont("font-size: " + fontSize);
					if (at != null)
					{   //Find the scale factors; taking the scale from the AffineTransform
					    //wouldn't work in case of rotation but we can't handle that anyway.
						Point2D scaleTest = new Point2D.Double(1.0, 1.0);
						scaleTest = at.transform(scaleTest, null);
						// Absolute values make a mirrored transform still scale the text by its
						// magnitude.
						accumText.widthFactor = Math.abs(at.getScaleX());
						accumText.ageFactor = Math.abs(at.getScaleY());
					}
				}
				// Every text element is recorded, positioned or not, and endElement fills in its
				// string.
				textSVG.add(accumText);
			}
			else
			if (qName.equalsIgnoreCase("polyline") || qName.equalsIgnoreCase("path"))
			{
				if (ignore > 0)
				{
					return;
				}
				
				String pointStr;
				if (qName.equalsIgnoreCase("polyline"))
					pointStr = attributes.getValue("points");
				else
					pointStr = attributes.getValue("d");
				
				if (pointStr == null || pointStr.length() == 0)
				{
					System.out.println("A polyline/path with no points.");
					return;
				}
				
				AffineTransform at = getTransformFromAttribs(attributes);

				Vector P = new Vector();
				// parsePoints returns whether any curve command was seen, which decides the style
				// given below.
				boolean smooth = parsePoints(pointStr, P, at);
				if (P.size() < 2)
				{
					System.out.println("A polyline/path with less than 2 points.");
					return;
				}

				Point start = (Point)P.get(0);
				Point end = (Point)P.get(P.size() - 1);
				
				String pattern = getPatternFromAttribs(attributes);
				// Pattern-filled paths become polygons. Each point is re-created through
				// getParsePoint so that it is registered in parsedPointsSVG, which the points in P
				// are not.
				if (pattern != null)
				{//it's a pattern
					TemplatePolygon poly = new TemplatePolygon();
					poly.patternFill = pattern;

					for (Iterator pIter = P.iterator(); pIter.hasNext();)
					{
						Point p = (Point)pIter.next();
						p = getParsePoint(p.x, p.y);
						poly.pointsSVG.add(p);
					}
					
					polygonsSVG.add(poly);
				}
				else
				{//not a pattern, apply line/curve style to set of polygon lines in endpoint rectilinear coordinates
					// Only the start and end points matter for a style line; any corners in
					// between are ignored.
					TransectColumn.Line l = transCol.new Line(start, end);
					String style = "";
					// Curves give the style "wavy" and straight segments give "lapping".
					if (smooth)
					{
						style += "wavy";
					}
					else
					{
						style += "lapping";
					}
					l.setStyle(style);

					styleLines.add(l);
					System.out.println("Found style line: " + style + "\n" + l.toString());
				}
			}
		}

		/**
		 * Parses the element's own transform attribute with Batik into an AffineTransform. Returns
		 * null when the attribute is absent, empty or unparsable, and callers treat null as no
		 * transform.
		 */
		public AffineTransform getTransformFromAttribs(Attributes attributes)
		{
			AffineTransform at = null;
			String transform = attributes.getValue("transform"); //MAY BE NULL
			if (transform != null && transform.length() != 0)
			{
				try
				{//if transform, get it and apply it to our points
					TransformListParser p = new TransformListParser();
					AWTTransformProducer tp = new AWTTransformProducer();
					p.setTransformListHandler(tp);
					p.parse(transform);
					at = tp.getAffineTransform();
				}
				catch (ParseException pe)
				{//didn't get a valid transform
					return null;
				}
			}
			else
			{//no transform present
				return null;
			}
			return at;
		}

		/**
		 * Transforms the point in place; a null transform leaves it unchanged.
		 */
		public void transformPoint(AffineTransform at, Point p)
		{
			if (at == null)
			{
				return;
			}
			
			Point2D atp = at.transform(new Point2D.Double(p.x, p.y), null);
			p.x = atp.getX();
			p.y = atp.getY();
		}

		/**
		 * Looks for a url(#id) reference in the fill attribute, and in the style attribute only
		 * when fill is absent.
		 */
		public String getPatternFromAttribs(Attributes attributes)
		{
			String fill = attributes.getValue("fill");
			if (fill == null)
			{
				fill = attributes.getValue("style");
			}

			if (fill != null)
			{
				return getPatternFromFill(fill);
			}

			return null;
		}
		
		/**
		 * Extracts the id from the first url(#...) in the string and resolves it through
		 * patternMap. Returns null when there is no reference or the id is empty. Example:
		 * "fill:url(#clay)" gives "clay", or whatever "clay" was mapped to.
		 */
		public String getPatternFromFill(String fill)
		{
			Pattern regexPat = Pattern.compile("url\\(\\#([^\\)]*)\\)");
			Matcher matcher = regexPat.matcher(fill);
			
			if (matcher.find())
			{
				String parsed = matcher.group().replaceAll("^url\\(\\#", "").replaceAll("\\)$", "");
				String pattern = (String)patternMap.get(parsed);
				if (pattern == null)
					pattern = parsed;
				
				if (pattern == null || pattern.length() == 0)
					return null;
				else
					return pattern;
			}
			else
			{
				return null;
			}
		}
		
		/**
		 * Reads end points from SVG path data or a polyline points string into P, transformed, and
		 * returns true if any C, Q, S or T command appeared. Curves are reduced to their end
		 * points by skipping control-point tokens, and commands not handled below add no points.
		 */
		public boolean parsePoints(String pointStr, Vector P, AffineTransform transform)
		{
			boolean smooth = false;
			
			Point last = null;
			PointStrTokenizer tok = new PointStrTokenizer(pointStr);
			String s = tok.nextToken();
			
			// Starts in moveto mode, so a bare points list such as "0,0 10,10" is read as
			// coordinate pairs.
			char mode = 'M';

			while (s != null)
			{
				char c = s.charAt(0);
				
				// A letter token carries its first number, which is the rest of the token after
				// the letter. The mode persists, so implicit repeats such as "L 1 2 3 4" add both
				// pairs.
				if (Character.isLetter(c))
				{
					mode = c;
					s = s.substring(1);
				}
				
				// Lowercase commands are relative to last. When there is no previous point, they
				// are read as absolute.
				boolean relative = Character.isLowerCase(mode);
				double relX = 0, relY = 0;
				if (relative && last != null)
				{
					relX = last.x;
					relY = last.y;
				}
				
				switch (Character.toUpperCase(mode))
				{
					// s holds the first control x. Each case skips one token and advances s, so
					// after C falls through Q both control points are consumed and s holds the end
					// x.
					case 'C':    // Cubic (two control points), skip the first one here
						tok.nextToken();
						s = tok.nextToken();
						smooth = true;
						//fall through
					case 'Q':    // Quadratic (one control point)
					case 'S':    // Smooth cubic bezier
						//skip a control point
						tok.nextToken();
						s = tok.nextToken();
						smooth = true;
						//fall through
					case 'T':    // Smooth quadratic curve to (we handle this curve as a straight line)
						smooth = true;
						//fall through
					case 'L':    // Line To
					case 'M':    // Move To
						// Reads the end point as an x,y pair. A pair that fails to parse is
						// dropped and last is not moved. last stays in the element's own
						// coordinates and P gets a transformed copy, so relative commands add the
						// untransformed previous point: "l5 0" after (10, 20) gives (15, 20).
						double x = Util.parseDouble(s, Double.NaN);
						s = tok.nextToken();
						double y = Util.parseDouble(s, Double.NaN);
						if (!Double.isNaN(x) && !Double.isNaN(y))
						{
							last = new Point(x + relX, y + relY);
							Point p = new Point(last);
							transformPoint(transform, p);
							P.add(p);
						}
					break;
					
					case 'H':    // Horizontal line: a new x, the last point's y
						x = Util.parseDouble(s, Double.NaN);
						// H and V need a previous point, so as the first command they add nothing.
						if (last != null && !Double.isNaN(x))
						{
							last = new Point(x + relX, last.y);
							Point p = new Point(last);
							transformPoint(transform, p);
							P.add(p);
						}
					break;

					case 'V':    // Vertical line: the last point's x, a new y
						y = Util.parseDouble(s, Double.NaN);
						if (last != null && !Double.isNaN(y))
						{
							last = new Point(last.x, y + relY);
							Point p = new Point(last);
							transformPoint(transform, p);
							P.add(p);
						}
					break;

					default:
					break;
				}
				
				// Advances to the next token. A letter-only token such as "z" switches to a mode
				// that adds nothing.
				s = tok.nextToken();
			}
			
			return smooth;
		}

		/**
		 * Splits path or points text into tokens of digits and dots, optionally led by a minus
		 * sign or a command letter. Any other character ends a token or is skipped. Example:
		 * "M10,-20L5 5" yields "M10", "-20", "L5" and "5".
		 */
		protected class PointStrTokenizer
		{
			String str;
			/**
			 * Read position in str, kept between calls.
			 */
			int i = 0;
			
			public PointStrTokenizer(String s)
			{
				str = s;
			}
			
			public String nextToken()
			{
				String ret = "";

				if (str == null)
				{
					return null;
				}
				
				if (str.length() == 0)
				{
					return null;
				}

				boolean haveSomething = false;

				while (i < str.length())
				{
					char c = str.charAt(i);

					if (Character.isDigit(c) || c == '.')
					{
						ret += c;
						haveSomething = true;
						i++;
					}
					else if (Character.isLetter(c) || c == '-')
					{
						if (haveSomething)
						{
							break;
						}

						ret += c;
						i++;
					}
					else
					{
						if (haveSomething)
						{
							break;
						}

						i++;
					}
				}
				
				// Returns null once only separators remain, which ends parsePoints' loop.
				if (ret.length() != 0)
				{
					return ret;
				}
				else
				{
					return null;
				}
			}
		}


		/**
		 * Appends while inside a text element, so data split across several callbacks or nested
		 * child elements is joined. Otherwise each call replaces tempText.
		 */
		public void characters(char[] ch, int start, int length) throws SAXException
		{
			if (accumulateText && tempText != null)
			{
				tempText += new String(ch, start, length);
			}
			else
			{
				tempText = new String(ch, start, length);
			}
		}
		
		/**
		 * The remaining ContentHandler callbacks are not needed and do nothing.
		 */
		public void endDocument() throws SAXException
		{
		}

		/**
		 * Closing a text element stores the trimmed string in the TemplateText that startElement
		 * created, then resets both for the next element. Closing a pattern leaves one level of
		 * ignore.
		 */
		public void endElement(String uri, String localName, String qName) throws SAXException
		{ 
			if (qName.equalsIgnoreCase("pattern"))
			{
				ignore--;
			}
			else if (qName.equalsIgnoreCase("text"))
			{
				// Cleared before the ignore check, so text inside a pattern does not leave
				// accumulation switched on.
				accumulateText = false;
				if (ignore > 0)
				{
					return;
				}
				
				if (tempText == null)
				{
					return;
				}

				tempText = tempText.trim();

				if (accumText != null)
				{
					String outS = "found text: ";
					if (accumText.pointSVG != null)
					{
						outS += " at (" + accumText.pointSVG.getX() + ", " + accumText.pointSVG.getY() + "): ";
					}
					outS += tempText;
					
					accumText.s = tempText;
				}
				
				tempText = null;
				accumText = null;
			}
		}

		public void endPrefixMapping(String prefix) throws SAXException
		{
		}

		public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException
		{
		}

		public void processingInstruction(String target, String data) throws SAXException
		{
		}

		public void setDocumentLocator(Locator locator)
		{
		}

		public void skippedEntity(String name) throws SAXException
		{
		}

		public void startDocument() throws SAXException
		{
		}

		public void startPrefixMapping(String prefix, String uri) throws SAXException
		{
		}
	}

}

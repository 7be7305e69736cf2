/*
 * Edits a crossplot's age/depth points in a window with two tabs, one for markers and one for
 * models. Each tab is a grid of rows, and each row holds a select box, age, depth and comment
 * fields, a type list and a color swatch. updatePointsPanels builds the rows from the plot's
 * tempMarker and tempModel lists and keeps them in parallel ArrayLists, so index i names the same
 * row in every list. Add appends blank rows, and Remove takes checked rows off the grid and their
 * drawn elements out of the plot's SVG groups. Apply removes every drawn point of the visible tab,
 * re-adds one per remaining row through addMarker or addModel, then rebuilds both tabs from the
 * plot. Save and Load hand a chosen .txt path to the plot, and clicking a swatch opens a color
 * chooser.
 */
package gui.crossplot;

import datastore.Coloring;

import gui.ActionDialog;
import gui.ExtensionFileFilter;
import gui.ImageGenerator;
import gui.Language;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.border.EtchedBorder;

import org.w3c.dom.Element;

import util.FileUtils;

/**
 * Crossplot Settings.
 */

public class CrossplotSettings extends JFrame implements ActionListener, KeyListener, MouseListener
{
    
    /**
     * The plot whose SVG document, groups and point lists every action reads and changes.
     * updateMarkersListPanel and updateModelsListPanel add no rows while it is null.
     */
    private Crossplot plot;
    /**
     * Tab index 0 is the marker tab and index 1 the model tab; actionPerformed and keyTyped choose
     * which list to act on from the selected index.
     */
    private JTabbedPane tabpane;
    /**
     * Grid of marker rows inside a scroll pane. Row i sits at gridy i, and columns 0 to 5 hold the
     * select box, age, depth, comment, type list and color swatch.
     */
    private JPanel markersPanel;
    private JPanel modelsPanel;
    /**
     * Number of blank rows that Add appends to the visible tab; its model limits it to 1 through
     * 10.
     */
    private JSpinner numOfPoints;
    private JCheckBox selectAllMarkers;
    private JCheckBox selectAllModels;
    /**
     * Paired with column_color; selectColumn checks the marker rows whose comment matches a name
     * listed for the chosen column.
     */
    private JButton selectColumn;
    private JButton add;
    private JButton save;
    private JButton load;
    
    /**
     * Apply button; runs updateMarkers or updateModels for the visible tab.
     */
    private JButton update;
    private JButton remove;
    /**
     * Lists MARKER_COLUMN_NAMES in order, so its selected index is also an index into that list;
     * selectColumn treats index 0 as a request to clear the selection only.
     */
    private JComboBox column_color;

    /**
     * Marker row components, one entry per row in grid order. A removed row's components leave
     * markersPanel but stay in these lists, which is how updateMarkers recognises them: their age
     * field has no parent. updateMarkersListPanel replaces all of these lists with new ones.
     */
    private ArrayList<JCheckBox> pointsCB_markers = null;
    private ArrayList<JTextField> age_markers = null;
    private ArrayList<JTextField> depth_markers = null;
    private ArrayList<JTextField> comment_markers = null;
    private ArrayList<JComboBox> type_markers = null;
    private ArrayList<JComboBox> columnType_markers = null;
    /**
     * Color swatches; each panel's background is the row's fill color, and Apply reads it back as
     * a CSS color through Coloring.getCSScolor.
     */
    private ArrayList<JPanel> fill_markers = null;

    /**
     * Model row components, laid out and indexed like the marker lists above.
     */
    private ArrayList<JCheckBox> pointsCB_models = null;
    private ArrayList<JTextField> age_models = null;
    private ArrayList<JTextField> depth_models = null;
    private ArrayList<JTextField> comment_models = null;
    private ArrayList<JComboBox> type_models = null;
    /**
     * Set to null on every rebuild. It is pointed at type_models the first time a removal or Apply
     * needs it, so column-type reads come from the same combo boxes as the type.
     */
    private ArrayList<JComboBox> columnType_models = null;
    private ArrayList<JPanel> fill_models = null;

    /**
     * Builds no components and leaves plot null, so only the one-argument constructor yields a
     * usable window.
     */
    public CrossplotSettings()
    {
    }

    /**
     * Stores the plot before initGUI builds the layout; no rows appear until updatePointsPanels is
     * called.
     */
    public CrossplotSettings(Crossplot plot)
    {
	this();
	this.plot = plot;
        initGUI();
    }
    private void initGUI()
    {

        try
        {
	    // Closing disposes the window instead of hiding it, so the frame is not kept for reuse.
	    setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
	    
	    setTitle(Language.translate("Edit Age/Depth Points",true) );	

	    setSize(new Dimension(800,400));

	    JPanel main = new JPanel();
	    getContentPane().add(main, BorderLayout.CENTER);
	    // A page-axis BoxLayout stacks the tab pane, the row-edit buttons and the Apply/Save/Load
	    // buttons from top to bottom, in the order they are added.
	    main.setLayout(new BoxLayout(main,BoxLayout.PAGE_AXIS));

	    tabpane = new JTabbedPane();
	    main.add(tabpane,BorderLayout.CENTER);

	    JPanel tabmain = new JPanel();
	    tabpane.addTab(Language.translate("Age/Depth Markers",true),null,tabmain,null);
	    tabmain.setLayout(new BorderLayout());
		
	    JPanel panel = new JPanel();
	    // The column headings sit at the top of the tab, outside the scroll pane, so they stay in
	    // view while the rows scroll.
	    tabmain.add(panel, BorderLayout.PAGE_START);
		
	    panel.setLayout(new GridBagLayout());
	    GridBagConstraints c = new GridBagConstraints();

	    // Show title bar...
	    selectAllMarkers = new JCheckBox();		    
	    // One constraints object serves every heading. Each field is set again before each add,
	    // and GridBagLayout copies the constraints when a component is added, so later changes do
	    // not affect earlier cells.
	    c.weightx=0.3;
	    c.fill=GridBagConstraints.HORIZONTAL;
	    c.gridwidth=1;
	    c.gridx=0;
	    c.gridy=0;
	    panel.add(selectAllMarkers,c);
	    // Checking or clearing this box sets the first marker rows to match, through
	    // setAllMarkerPoints.
	    selectAllMarkers.addActionListener(this);		

	    //Age Depth
	    JLabel age = new JLabel(Language.translate("Age",true),SwingConstants.LEFT);
	    c.weightx=0.8;
	    c.fill=GridBagConstraints.HORIZONTAL;
	    c.gridwidth=1;
	    c.gridx=1;
	    c.gridy=0;
	    panel.add(age,c);
	    
	    JLabel depth = new JLabel(Language.translate("Depth",true),SwingConstants.LEFT);
	    c.weightx=1.3;
	    c.fill=GridBagConstraints.HORIZONTAL;
	    c.gridwidth=1;
	    c.gridx=2;
	    c.gridy=0;
	    panel.add(depth,c);
	    
	    JLabel comment = new JLabel(Language.translate("Comment",true),SwingConstants.LEFT);
	    c.weightx=2.5;
	    c.fill=GridBagConstraints.HORIZONTAL;
	    c.gridwidth=1;
	    c.gridx=3;
	    c.gridy=0;
	    panel.add(comment,c);
	    
	    JLabel type = new JLabel(Language.translate("Type",true),SwingConstants.CENTER);
	    c.weightx=1.5;
	    c.fill=GridBagConstraints.HORIZONTAL;
	    c.gridwidth=1;
	    c.gridx=4;
	    c.gridy=0;
	    panel.add(type,c);
	    
	    JLabel color = new JLabel(Language.translate("Color",true),SwingConstants.CENTER);
	    c.weightx=0.5;
	    c.fill=GridBagConstraints.HORIZONTAL;
	    c.gridwidth=1;
	    c.gridx=5;
	    c.gridy=0;
	    panel.add(color,c);

	    // Only updateMarkersListPanel and addNewMarkers put rows here; removal code takes rows
	    // off.
	    markersPanel = new JPanel();
	    markersPanel.setLayout(new GridBagLayout());
	    
	    JScrollPane markersScroll = new JScrollPane(markersPanel);
	    tabmain.add(markersScroll,BorderLayout.CENTER);
	    
	    // Models
	    JPanel modelsTab = new JPanel();
	    tabpane.addTab(Language.translate("Age/Depth Models",true),null,modelsTab,null);
	    modelsTab.setLayout(new BorderLayout());
		
	    // The model tab is built the same way as the marker tab, with its own header, select-all
	    // box and scrollable row grid.
	    JPanel modelsHeader = new JPanel();
	    modelsTab.add(modelsHeader, BorderLayout.PAGE_START);
		
	    modelsHeader.setLayout(new GridBagLayout());
	    GridBagConstraints modelsConstraints = new GridBagConstraints();

	    // Show title bar...
	    selectAllModels = new JCheckBox();		    
	    modelsConstraints.weightx = 0.3;
	    modelsConstraints.fill = GridBagConstraints.HORIZONTAL;
	    modelsConstraints.gridwidth = 1;
	    modelsConstraints.gridx = 0;
	    modelsConstraints.gridy = 0;
	    modelsHeader.add(selectAllModels,modelsConstraints);
	    selectAllModels.addActionListener(this);		

	    //Age Depth
	    JLabel modelsAge = new JLabel(Language.translate("Age",true),SwingConstants.LEFT);
	    modelsConstraints.weightx=0.8;
	    modelsConstraints.fill=GridBagConstraints.HORIZONTAL;
	    modelsConstraints.gridwidth=1;
	    modelsConstraints.gridx=1;
	    modelsConstraints.gridy=0;
	    modelsHeader.add(modelsAge,modelsConstraints);
	    
	    JLabel modelsDepth = new JLabel(Language.translate("Depth",true),SwingConstants.LEFT);
	    modelsConstraints.weightx=1.3;
	    modelsConstraints.fill=GridBagConstraints.HORIZONTAL;
	    modelsConstraints.gridwidth=1;
	    modelsConstraints.gridx=2;
	    modelsConstraints.gridy=0;
	    modelsHeader.add(modelsDepth,modelsConstraints);
	    
	    JLabel modelsComment = new JLabel(Language.translate("Comment",true),SwingConstants.LEFT);
	    modelsConstraints.weightx=2.5;
	    modelsConstraints.fill=GridBagConstraints.HORIZONTAL;
	    modelsConstraints.gridwidth=1;
	    modelsConstraints.gridx=3;
	    modelsConstraints.gridy=0;
	    modelsHeader.add(modelsComment,modelsConstraints);
	    
	    JLabel modelsType = new JLabel(Language.translate("Type",true),SwingConstants.CENTER);
	    modelsConstraints.weightx=1.5;
	    modelsConstraints.fill=GridBagConstraints.HORIZONTAL;
	    modelsConstraints.gridwidth=1;
	    modelsConstraints.gridx=4;
	    modelsConstraints.gridy=0;
	    modelsHeader.add(modelsType,modelsConstraints);
	    
	    JLabel modelsColor = new JLabel(Language.translate("Color",true),SwingConstants.CENTER);
	    modelsConstraints.weightx=0.5;
	    modelsConstraints.fill=GridBagConstraints.HORIZONTAL;
	    modelsConstraints.gridwidth=1;
	    modelsConstraints.gridx=5;
	    modelsConstraints.gridy=0;
	    modelsHeader.add(modelsColor,modelsConstraints);

	    modelsPanel = new JPanel();
	    modelsPanel.setLayout(new GridBagLayout());
	    
	    JScrollPane modelsScroll = new JScrollPane(modelsPanel);
	    modelsTab.add(modelsScroll,BorderLayout.CENTER);
	    
	    //add buttons...
	    JPanel buttonPanel = new JPanel();
	    main.add(buttonPanel,BorderLayout.CENTER);
	    
	    //Select All Markers in Chosen Column
	    selectColumn = new JButton(Language.translate("Select All Markers in Chosen Column",true));
	    buttonPanel.add(selectColumn);
	    selectColumn.addActionListener(this);
	    
	    //column color name Combo box
	    
	    column_color = new JComboBox(Crossplot.MARKER_COLUMN_NAMES.toArray());
	    
	    buttonPanel.add(column_color);
	    
	    //add
	    add = new JButton(Language.translate("Add",true));
	    buttonPanel.add(add);
	    add.addActionListener(this);
	    
	    // Number of points...
	    SpinnerModel model = new SpinnerNumberModel(1,1,10,1);
	    this.numOfPoints = new JSpinner(model);
	    buttonPanel.add(numOfPoints);
	
	    // remove
	    remove = new JButton(Language.translate("Remove",true));
	    buttonPanel.add(remove);
	    remove.addActionListener(this);
	    
	    JPanel next_panel = new JPanel();
	    main.add(next_panel,BorderLayout.CENTER);
	    
	    // Apply
	    update = new JButton(Language.translate("Apply",true));
	    next_panel.add(update);
	    update.addActionListener(this);
	    
	    // Save
	    save = new JButton(Language.translate("Save",true));
	    next_panel.add(save);
	    save.addActionListener(this);
	    
	    //Load
	    load = new JButton(Language.translate("Load",true));
	    next_panel.add(load);
	    load.addActionListener(this);
	    
            
            
        }
        catch(Exception e)
        {
	    System.out.println( e.getStackTrace() );
	    
	}

    }
    /**
     * Rebuilds both tabs from the plot. This discards every row, including blank rows not yet
     * applied and any edits not yet applied in either tab.
     */
    public void updatePointsPanels()
    {
	updateMarkersListPanel();
	updateModelsListPanel();		
	repaint();
    }
    /**
     * Clears all the panels.
     */
    public void clearAll()
    {
	markersPanel.removeAll();
	markersPanel.repaint();
	modelsPanel.removeAll();
	modelsPanel.repaint();

	repaint();
    }
    /**
     * Asks the plot to refresh tempMarker, then makes one row per entry. Row i matches tempMarker
     * index i until rows are added or removed.
     */
    private void updateMarkersListPanel()
    {
	markersPanel.removeAll();
	repaint();
		            
	pointsCB_markers = new ArrayList< JCheckBox>();
	age_markers = new ArrayList< JTextField>();
	depth_markers = new ArrayList< JTextField>();
	comment_markers = new ArrayList< JTextField>();
	fill_markers = new ArrayList< JPanel>();
	type_markers = new ArrayList< JComboBox>();
	columnType_markers = new ArrayList<JComboBox>();
	
	GridBagConstraints c = new GridBagConstraints();
	
	if (plot != null)
	{		    
	    // points
	    plot.updateMarkersList();

	    for (int i=0; i < plot.tempMarker.size(); i++ )
	    {
		pointsCB_markers.add( new JCheckBox() );
		c.weightx=0.3;
		c.fill=GridBagConstraints.HORIZONTAL;
		c.gridwidth=1;
		c.gridx=0;
		c.gridy=i;
		markersPanel.add(pointsCB_markers.get(i),c);
		
		// Double.toString turns 12.5 into "12.5", which Apply reads back with Double.parseDouble.
		age_markers.add( new JTextField(  Double.toString(plot.tempMarker.get(i).age)  ) );
		age_markers.get(i).setEditable(true);
		c.weightx=1.25;
		c.fill=GridBagConstraints.HORIZONTAL;
		c.gridwidth=1;
		c.gridx=1;
		c.gridy=i;
		markersPanel.add(age_markers.get(i),c);
		
		// When Crossplot.myOCy is set, the field shows the negated stored depth, so a stored
		// -150.0 shows as 150.0. The failure path in updateMarkers negates the same way when it
		// redraws an old point.
		if (Crossplot.myOCy) // if on ,reverse the mark value
		{
		    depth_markers.add( new JTextField(  Double.toString(-plot.tempMarker.get(i).depth)  ) );
		}
		else // default value (on is reversed value)
		{
		    depth_markers.add( new JTextField(  Double.toString(plot.tempMarker.get(i).depth)  ) );
		}
		depth_markers.get(i).setEditable(true);
		c.weightx=2.1;
		c.fill=GridBagConstraints.HORIZONTAL;
		c.gridwidth=1;
		c.gridx=2;
		c.gridy=i;
		markersPanel.add(depth_markers.get(i),c);
		
		comment_markers.add( new JTextField(   plot.tempMarker.get(i).comment  ) );
		c.weightx=4.6;
		c.fill=GridBagConstraints.HORIZONTAL;
		c.gridwidth=1;
		c.gridx=3;
		c.gridy=i;
		markersPanel.add(comment_markers.get(i),c);
		
		
		// Maps the stored pair to a list index. columnType 0 with type 0, 1 or 2 gives index 0, 2
		// or 3, and columnType 1 gives index 1 whatever the type. updateMarkers maps each index
		// back to the same pair, and any other pair leaves the list on its first entry, index 0.
		type_markers.add( new JComboBox(Crossplot.MARKER_POINT_TYPES) );
		if (plot.tempMarker.get(i).columnType == 0) 
		{
		    if (plot.tempMarker.get(i).type == 0) type_markers.get(i).setSelectedIndex(0);
		
		    else if (plot.tempMarker.get(i).type == 1) type_markers.get(i).setSelectedIndex(2);
		
		    else if (plot.tempMarker.get(i).type == 2) type_markers.get(i).setSelectedIndex(3);
		}
		else if (plot.tempMarker.get(i).columnType == 1)
		{
			type_markers.get(i).setSelectedIndex(1);
		}
		
		c.weightx=0.9;
		c.fill=GridBagConstraints.HORIZONTAL;
		c.gridwidth=1;
		c.gridx=4;
		c.gridy=i;
		markersPanel.add(type_markers.get(i),c);
		
		
		
		fill_markers.add( new JPanel());
		// Color.decode reads the stored fill string as an integer color such as "#FF0000". A
		// string it cannot read throws NumberFormatException, which nothing in this method
		// catches.
		fill_markers.get(i).setBackground( Color.decode(plot.tempMarker.get(i).fill));

		c.weightx=0.8;
		c.fill=GridBagConstraints.BASELINE;
		c.gridwidth=1;
		c.gridx=5;
		c.gridy=i;
		
		// Every swatch has this window as its mouse listener; mouseClicked relies on that when it
		// casts the event source to JPanel.
		fill_markers.get(i).addMouseListener(this);
		fill_markers.get(i).setBorder(BorderFactory.createEtchedBorder(EtchedBorder.RAISED));
		
		
		markersPanel.add(fill_markers.get(i),c);
	    }

	}

	repaint();
    } // updateMarkersListPanel
    
    /**
     * Appends num blank rows at gridy values counting up from the current list size. Removed rows
     * stay in the lists, so with 5 entries, 2 of them removed, and num 3, the new rows go to gridy
     * 5, 6 and 7. The new rows exist only in the window until Apply adds them to the plot.
     */
    private void addNewMarkers(int num)
    {
	int i;
	GridBagConstraints c = new GridBagConstraints();		    

	int size = pointsCB_markers.size();

	for (i=size; i < size + num; i++ )
	{
	    pointsCB_markers.add( new JCheckBox() );
	    c.weightx=0.3;
	    c.fill=GridBagConstraints.HORIZONTAL;
	    c.gridwidth=1;
	    c.gridx=0;
	    c.gridy=i;
	    markersPanel.add(pointsCB_markers.get(i),c);
		
	    age_markers.add( new JTextField() );
	    age_markers.get(i).setEditable(true);
	    c.weightx=1.25;
	    c.fill=GridBagConstraints.HORIZONTAL;
	    c.gridwidth=1;
	    c.gridx=1;
	    c.gridy=i;
	    markersPanel.add(age_markers.get(i),c);
		
	    depth_markers.add( new JTextField() );
	    depth_markers.get(i).setEditable(true);
	    c.weightx=2.1;
	    c.fill=GridBagConstraints.HORIZONTAL;
	    c.gridwidth=1;
	    c.gridx=2;
	    c.gridy=i;
	    markersPanel.add(depth_markers.get(i),c);
		
	    comment_markers.add( new JTextField() );
	    c.weightx=4.6;
	    c.fill=GridBagConstraints.HORIZONTAL;
	    c.gridwidth=1;
	    c.gridx=3;
	    c.gridy=i;
	    markersPanel.add(comment_markers.get(i),c);
	    // Only the comment fields of rows added here carry the key listener, so pressing Enter in
	    // one applies the whole active tab. Rows rebuilt from the plot do not have
	    // this listener.
	    comment_markers.get(i).addKeyListener(this);
		
	    // A new type list starts on its first entry, index 0, which Apply sends as type 0 with
	    // column type 0.
	    type_markers.add( new JComboBox( Crossplot.MARKER_POINT_TYPES) );
	    c.weightx=0.9;
	    c.fill=GridBagConstraints.HORIZONTAL;
	    c.gridwidth=1;
	    c.gridx=4;
	    c.gridy=i;
	    markersPanel.add(type_markers.get(i),c);
	
		
	    fill_markers.add( new JPanel());
	    // New markers start with the color ImageGenerator.marker_color decodes to.
	    fill_markers.get(i).setBackground( Color.decode( ImageGenerator.marker_color ));

	    c.weightx=0.8;
	    c.fill=GridBagConstraints.BASELINE;
	    c.gridwidth=1;
	    c.gridx=5;
	    c.gridy=i;
		
	    fill_markers.get(i).addMouseListener(this);
	    fill_markers.get(i).setBorder(BorderFactory.createEtchedBorder(EtchedBorder.RAISED));

	    markersPanel.add(fill_markers.get(i),c);	
	   
	}				
	repaint();
    }

    /**
     * For each checked row, takes the drawn marker at the same index, with its FAD and LAD lines,
     * out of the SVG and removes the row's components from the grid. Neither the row lists nor the
     * plot's age_depth_markers get shorter here, so row indexes still line up with the plot until
     * Apply rebuilds everything.
     */
    private void removeMarkerPoints()
    {
	int i;
	int size = pointsCB_markers.size();
	int count = 0;

	for (i=0; i < size; i++ )
	{
	    if ( pointsCB_markers.get(i).isSelected() )
	    {
		// Rows appended by Add have indexes past the plot's list and nothing drawn yet, so only
		// their components are removed.
		if (i < plot.age_depth_markers.size())
		{
		    Element curCdt = plot.svgDoc.getElementById(plot.age_depth_markers.get(i).id);
		    // The line lookups use this marker's x and y, and they run only when the marker
		    // element itself was found in the document.
		    if (curCdt != null) 
		    {
			plot.markerGroup.removeChild(curCdt);
			
			// remove FAD/LAD line when we remove marker
			removeFAD(plot.age_depth_markers.get(i).x,plot.age_depth_markers.get(i).y);
			removeLAD(plot.age_depth_markers.get(i).x,plot.age_depth_markers.get(i).y);
		    }
		}

		markersPanel.remove(pointsCB_markers.get(i));
		markersPanel.remove(age_markers.get(i));
		markersPanel.remove(depth_markers.get(i));
		markersPanel.remove(comment_markers.get(i));
		markersPanel.remove(fill_markers.get(i));
		markersPanel.remove(type_markers.get(i));
		if (i < columnType_markers.size()) markersPanel.remove(columnType_markers.get(i));
		
		count++;
	    }
	}

	// Warns when no row was checked; the repaint below runs either way.
	if (count == 0)
	{
	    JOptionPane.showMessageDialog(this, 
	    Language.translate("No coordinates are selected.",true), 
	    Language.translate("Warning...",true),
	    JOptionPane.WARNING_MESSAGE);
	}
	repaint();
    }
    
    //function to call remove FAD 
    private void removeFAD(int x, int y)
    {
	// The id is built from the marker's integer position, so x 40 and y 120 give
	// "fadline(40,120)". A line is found only if it was drawn under exactly that id, and nothing
	// happens when none matches.
	String id = "fadline(" + x + ',' + y + ")";
	Element fad = plot.svgDoc.getElementById(id);
	if (fad != null){
			plot.fadGroup.removeChild(fad);
		}
    }
    
    //function to call remove LAD 
    private void removeLAD(int x,int y)
    {
		   
		    // Same lookup as removeFAD with the "ladline(" prefix; the element is removed from
		    // ladGroup instead.
		    String id = "ladline(" + x + ',' + y + ")";
		    Element lad = plot.svgDoc.getElementById(id);
		
		    if (lad != null){
			plot.ladGroup.removeChild(lad);
		    }
    }   
    
    private void updateMarkers()
    {
	int i;
	// size is the plot's count of drawn markers. totalsize is the row count, including removed
	// rows and rows appended by Add.
	int size = plot.age_depth_markers.size();
	int totalsize = pointsCB_markers.size();

	// Every existing marker and its FAD/LAD lines are taken out of the SVG first. All rows, old
	// and new, are then added again from the text fields; a row that does not parse keeps its old
	// marker.
	for (i=0; i < size; i++ )
	{	

	    Element curCdt = plot.svgDoc.getElementById(plot.age_depth_markers.get(i).id);
	    if (curCdt != null) plot.markerGroup.removeChild(curCdt);
	

	    // remove FAD/LAD line when we remove marker
	    removeFAD(plot.age_depth_markers.get(i).x,plot.age_depth_markers.get(i).y);
	    removeLAD(plot.age_depth_markers.get(i).x,plot.age_depth_markers.get(i).y);	    
	}

	// only for error JTextField
	int flag = 0;
	for (i=0; i < totalsize; i++ )
	{
	    if (age_markers.get(i).getParent() == null) continue; // removed rows stay in the lists
	    // flag 0 means the emptiness check still applies to this row; it becomes 1 once the first
	    // attempt throws.
	    flag = 0;
	    // Each row gets up to two attempts, and setting j to 2 ends the loop after a success or an
	    // empty-row removal. For age "12.5" and depth "abc", parseDouble throws on attempt 0, so
	    // flag becomes 1. Attempt 1 parses the same text, throws again with j at 1, and the
	    // warning is shown.
	    for (int j = 0; j < 2; j++)
	    {
		try 
		{
		    if (flag == 0)
		    {
			// A row with an empty age or depth is taken off the grid instead of being added, so
			// the rebuild at the end of the method leaves it out.
			if ( (!age_markers.get(i).getText().isEmpty())  &&   (!depth_markers.get(i).getText().isEmpty()) )
			{
			    // Type list index to addMarker's last two arguments: 0 gives (0,0), 1 gives (0,1),
			    // 2 gives (1,0) and 3 gives (2,0). This is the reverse of the mapping in
			    // updateMarkersListPanel.
			    if (  type_markers.get(i).getSelectedIndex() == 0)
			    {
				// Age and depth go in as typed, so under myOCy the depth keeps the sign the field
				// shows.
				plot.addMarker( Double.parseDouble(  age_markers.get(i).getText() ), Double.parseDouble( depth_markers.get(i).getText() ), comment_markers.get(i).getText(), Coloring.getCSScolor( fill_markers.get(i).getBackground()  ), 0,0 );
			    }
			    else if (type_markers.get(i).getSelectedIndex() == 1)
			    {
				plot.addMarker( Double.parseDouble(  age_markers.get(i).getText() ), Double.parseDouble( depth_markers.get(i).getText() ), comment_markers.get(i).getText(), Coloring.getCSScolor( fill_markers.get(i).getBackground()  ), 0,1);
			    }
			    else if (type_markers.get(i).getSelectedIndex() == 2)
			    {
				plot.addMarker( Double.parseDouble(  age_markers.get(i).getText() ), Double.parseDouble( depth_markers.get(i).getText() ), comment_markers.get(i).getText(), Coloring.getCSScolor( fill_markers.get(i).getBackground()  ), 1,0 );
			    }
			    else if(type_markers.get(i).getSelectedIndex() == 3)
			    {
				plot.addMarker( Double.parseDouble(  age_markers.get(i).getText() ), Double.parseDouble( depth_markers.get(i).getText() ), comment_markers.get(i).getText(), Coloring.getCSScolor( fill_markers.get(i).getBackground()  ), 2,0 );
			    }
			    j=2;
			}
			else
			{
			    markersPanel.remove(pointsCB_markers.get(i));
			    markersPanel.remove(age_markers.get(i));
			    markersPanel.remove(depth_markers.get(i));
			    markersPanel.remove(comment_markers.get(i));
			    markersPanel.remove(fill_markers.get(i));
			    markersPanel.remove(type_markers.get(i));
			    if (i < columnType_markers.size()) markersPanel.remove(columnType_markers.get(i));
			    j=2;
			}
		    }
		    else
		    {
			// The second attempt skips the emptiness check and the row removal, and goes straight
			// to parsing.
			if (  type_markers.get(i).getSelectedIndex() == 0)
			{
			    plot.addMarker( Double.parseDouble(  age_markers.get(i).getText() ), Double.parseDouble( depth_markers.get(i).getText() ), comment_markers.get(i).getText(), Coloring.getCSScolor( fill_markers.get(i).getBackground()  ), 0,0 );
			}
			else if (type_markers.get(i).getSelectedIndex() == 1)
			{
			    plot.addMarker( Double.parseDouble(  age_markers.get(i).getText() ), Double.parseDouble( depth_markers.get(i).getText() ), comment_markers.get(i).getText(), Coloring.getCSScolor( fill_markers.get(i).getBackground()  ), 0,1);
			}
			else if (type_markers.get(i).getSelectedIndex() == 2)
			{
			    plot.addMarker( Double.parseDouble(  age_markers.get(i).getText() ), Double.parseDouble( depth_markers.get(i).getText() ), comment_markers.get(i).getText(), Coloring.getCSScolor( fill_markers.get(i).getBackground()  ), 1,0 );
			}
			else if(type_markers.get(i).getSelectedIndex() == 3)
			{
			    plot.addMarker( Double.parseDouble(  age_markers.get(i).getText() ), Double.parseDouble( depth_markers.get(i).getText() ), comment_markers.get(i).getText(), Coloring.getCSScolor( fill_markers.get(i).getBackground()  ), 2,0 );
			}
			j=2;
		    }	
		}
		catch(Exception e)
		{
		    // Attempt 0 only sets the flag; the message box appears only when attempt 1 also
		    // throws.
		    if (j==0) 
		    {
			flag = 1;
		    }
		    else
		    {
			// The message is the exception's own localized text. Rows appended by Add have no
			// tempMarker entry at their index, so for them the failure is only reported.
			JOptionPane.showMessageDialog(this, 
	                e.getLocalizedMessage(), 
	                Language.translate("Warning...",true),
	                JOptionPane.WARNING_MESSAGE);
			// The row's point as it stood before the edit is drawn again, so it is not lost.
			if (i < plot.tempMarker.size())
			{
			    Crossplot.AgeDepthPoint p = plot.tempMarker.get(i);
			    plot.addMarker(p.age, Crossplot.myOCy ? -p.depth : p.depth, p.comment, p.fill, p.type, p.columnType);
			}
		    }
		}
	    }
	}	    

	// Refreshes tempMarker from the redrawn plot, then rebuilds both tabs. That drops every row,
	// removed or not, and any edits in the model tab that were not yet applied.
	plot.updateMarkersList();	
	updatePointsPanels();

	repaint();

    }
    
    /**
     * Sets only the first N rows, where N is the plot's current marker count. Rows beyond N, such
     * as blank rows appended by Add, keep their state.
     */
    private void setAllMarkerPoints(boolean set)
    {
	int i;
	int size = plot.age_depth_markers.size();

	for (i=0; i < size; i++ )
	{
	    pointsCB_markers.get(i).setSelected(set);
	}

	repaint();
    }
    /**
     * Works like updateMarkersListPanel but reads tempModel. The type list index is the stored
     * type itself, and JComboBox.setSelectedIndex throws IllegalArgumentException for a type
     * outside the list.
     */
    private void updateModelsListPanel()
    {
	modelsPanel.removeAll();
	repaint();
		            
	pointsCB_models = new ArrayList< JCheckBox>();
	age_models = new ArrayList< JTextField>();
	depth_models = new ArrayList< JTextField>();
	comment_models = new ArrayList< JTextField>();
	fill_models = new ArrayList< JPanel>();
	type_models = new ArrayList< JComboBox>();
	// Cleared so that a later removal or Apply points it at the new type_models list.
	columnType_models = null;
	GridBagConstraints c = new GridBagConstraints();
	
	if (plot != null)
	{		    
	    // points
	    plot.updateModelsList();

	    for (int i=0; i < plot.tempModel.size(); i++ )
	    {
		pointsCB_models.add( new JCheckBox() );
		c.weightx=0.3;
		c.fill=GridBagConstraints.HORIZONTAL;
		c.gridwidth=1;
		c.gridx=0;
		c.gridy=i;
		modelsPanel.add(pointsCB_models.get(i),c);
		
		age_models.add( new JTextField(  Double.toString(plot.tempModel.get(i).age)  ) );
		age_models.get(i).setEditable(true);
		c.weightx=1.25;
		c.fill=GridBagConstraints.HORIZONTAL;
		c.gridwidth=1;
		c.gridx=1;
		c.gridy=i;
		modelsPanel.add(age_models.get(i),c);
		
		// Same depth sign rule as the marker rows.
		if (Crossplot.myOCy) // if on ,reverse the mark value
		{
		    depth_models.add( new JTextField(  Double.toString(-plot.tempModel.get(i).depth)  ) );
		}
		else // default value (on is reversed value)
		{
		    depth_models.add( new JTextField(  Double.toString(plot.tempModel.get(i).depth)  ) );
		}
		depth_models.get(i).setEditable(true);
		c.weightx=2.1;
		c.fill=GridBagConstraints.HORIZONTAL;
		c.gridwidth=1;
		c.gridx=2;
		c.gridy=i;
		modelsPanel.add(depth_models.get(i),c);
		
		comment_models.add( new JTextField(   plot.tempModel.get(i).comment  ) );
		c.weightx=4.6;
		c.fill=GridBagConstraints.HORIZONTAL;
		c.gridwidth=1;
		c.gridx=3;
		c.gridy=i;
		modelsPanel.add(comment_models.get(i),c);
		
		
		type_models.add( new JComboBox( Crossplot.MODEL_POINT_TYPES ) );
		type_models.get(i).setSelectedIndex( plot.tempModel.get(i).type );
		c.weightx=0.9;
		c.fill=GridBagConstraints.HORIZONTAL;
		c.gridwidth=1;
		c.gridx=4;
		c.gridy=i;
		modelsPanel.add(type_models.get(i),c);
		
		fill_models.add( new JPanel());
		fill_models.get(i).setBackground( Color.decode(plot.tempModel.get(i).fill));

		c.weightx=0.8;
		c.fill=GridBagConstraints.BASELINE;
		c.gridwidth=1;
		c.gridx=5;
		c.gridy=i;
		
		fill_models.get(i).addMouseListener(this);
		fill_models.get(i).setBorder(BorderFactory.createEtchedBorder(EtchedBorder.RAISED));
		
		
		modelsPanel.add(fill_models.get(i),c);
	    }

	}

	repaint();
    }
    /**
     * Works like addNewMarkers, except the comment fields get no key listener, so pressing Enter
     * in a model row does not apply. New models start with ImageGenerator.model_color and type
     * index 0.
     */
    private void addNewModels(int num)
    {
	int i;
	GridBagConstraints c = new GridBagConstraints();		    

	int size = pointsCB_models.size();

	for (i=size; i < size + num; i++ )
	{
	    

	    pointsCB_models.add( new JCheckBox() );
	    c.weightx=0.3;
	    c.fill=GridBagConstraints.HORIZONTAL;
	    c.gridwidth=1;
	    c.gridx=0;
	    c.gridy=i;
	    modelsPanel.add(pointsCB_models.get(i),c);
		
	    age_models.add( new JTextField() );
	    age_models.get(i).setEditable(true);
	    c.weightx=1.25;
	    c.fill=GridBagConstraints.HORIZONTAL;
	    c.gridwidth=1;
	    c.gridx=1;
	    c.gridy=i;
	    modelsPanel.add(age_models.get(i),c);
		
	    depth_models.add( new JTextField() );
	    depth_models.get(i).setEditable(true);
	    c.weightx=2.1;
	    c.fill=GridBagConstraints.HORIZONTAL;
	    c.gridwidth=1;
	    c.gridx=2;
	    c.gridy=i;
	    modelsPanel.add(depth_models.get(i),c);
		
	    comment_models.add( new JTextField() );
	    c.weightx=4.6;
	    c.fill=GridBagConstraints.HORIZONTAL;
	    c.gridwidth=1;
	    c.gridx=3;
	    c.gridy=i;
	    modelsPanel.add(comment_models.get(i),c);
		
	  
	    type_models.add( new JComboBox( Crossplot.MODEL_POINT_TYPES) );
	    c.weightx=0.9;
	    c.fill=GridBagConstraints.HORIZONTAL;
	    c.gridwidth=1;
	    c.gridx=4;
	    c.gridy=i;
	    modelsPanel.add(type_models.get(i),c);
		
	    fill_models.add( new JPanel());
	    fill_models.get(i).setBackground( Color.decode(ImageGenerator.model_color));

	    c.weightx=0.8;
	    c.fill=GridBagConstraints.BASELINE;
	    c.gridwidth=1;
	    c.gridx=5;
	    c.gridy=i;
		
	    fill_models.get(i).addMouseListener(this);
	    fill_models.get(i).setBorder(BorderFactory.createEtchedBorder(EtchedBorder.RAISED));
		
	    modelsPanel.add(fill_models.get(i),c);		
	}				
	repaint();
    }
    
    /**
     * For each checked row, removes the drawn model at the same index from modelGroup and takes
     * the row's components off the grid. No FAD or LAD lines are touched for models, and the row
     * lists and the plot's lists keep their length.
     */
    private void removeModelPoints()
    {
	int i;
	int size = pointsCB_models.size();
	int count = 0;

	for (i=0; i < size; i++ )
	{
	    if ( pointsCB_models.get(i).isSelected() )
	    {
		// Rows appended by Add have no drawn model yet, so only their components go.
		if (i < plot.age_depth_models.size())
		{
		    Element curCdt = plot.svgDoc.getElementById(plot.age_depth_models.get(i).id);
		    if (curCdt != null) plot.modelGroup.removeChild(curCdt);
		}

		modelsPanel.remove(pointsCB_models.get(i));
		modelsPanel.remove(age_models.get(i));
		modelsPanel.remove(depth_models.get(i));
		modelsPanel.remove(comment_models.get(i));
		modelsPanel.remove(fill_models.get(i));
		modelsPanel.remove(type_models.get(i));
		if (columnType_models == null) {columnType_models = type_models;}
		modelsPanel.remove(columnType_models.get(i));
		count++;
	    }
	}

	if (count == 0)
	{
	    JOptionPane.showMessageDialog(this, 
	    Language.translate("No coordinates are selected.",true), 
	    Language.translate("Warning...",true),
	    JOptionPane.WARNING_MESSAGE);
	}
	repaint();
    }
    
    /**
     * Uses the same two-attempt scheme as updateMarkers. Every drawn model is taken out of
     * modelGroup, then each row still in the grid goes back through addModel. An empty row is
     * dropped, and a row that fails twice is reported and its old point redrawn.
     */
    private void updateModels()
    {
	int i;
	int size = plot.age_depth_models.size();
	int totalsize = pointsCB_models.size();

	for (i=0; i < size; i++ )
	{	

	    Element curCdt = plot.svgDoc.getElementById(plot.age_depth_models.get(i).id);
	    if (curCdt != null) plot.modelGroup.removeChild(curCdt);		
	}

	// only for error JTextField
	int flag = 0;
	for (i=0; i < totalsize; i++ )
	{
	    // Rows removed by Remove, or dropped as empty, have no parent and add nothing.
	    if (age_models.get(i).getParent() == null) continue; // removed rows stay in the lists
	    flag = 0;
	    for (int j = 0; j < 2; j++)
	    {
		try 
		{
		    if (flag == 0)
		    {
			if ( (!age_models.get(i).getText().isEmpty())  &&   (!depth_models.get(i).getText().isEmpty()) )
			{
								    
			    // With this alias, the selected type index goes in as both the type and the column
			    // type, so index 2 gives (2,2). The second attempt below passes 0 as the column
			    // type instead.
			    if(columnType_models == null)	columnType_models = type_models;
			    plot.addModel( Double.parseDouble(  age_models.get(i).getText() ), Double.parseDouble( depth_models.get(i).getText() ), comment_models.get(i).getText(), Coloring.getCSScolor( fill_models.get(i).getBackground()  ), type_models.get(i).getSelectedIndex(),columnType_models.get(i).getSelectedIndex() );
			    j = 2;
			}
			else
			{
			    modelsPanel.remove(pointsCB_models.get(i));
			    modelsPanel.remove(age_models.get(i));
			    modelsPanel.remove(depth_models.get(i));
			    modelsPanel.remove(comment_models.get(i));
			    modelsPanel.remove(fill_models.get(i));
			    modelsPanel.remove(type_models.get(i));
			    if (columnType_models == null) {columnType_models = type_models;}
			    modelsPanel.remove(columnType_models.get(i));
			    j = 2;
			}
		    }
		    else
		    {
			plot.addModel( Double.parseDouble(  age_models.get(i).getText() ), Double.parseDouble( depth_models.get(i).getText() ), comment_models.get(i).getText(), Coloring.getCSScolor( fill_models.get(i).getBackground()  ), type_models.get(i).getSelectedIndex(),0 );
			j = 2;
			
		    }	
		}
		catch(Exception e)
		{
		    if (j==0) 
		    {
			flag = 1;
			
		    }
		    else
		    {
			JOptionPane.showMessageDialog(this, 
	                e.getLocalizedMessage(), 
	                Language.translate("Warning...",true),
	                JOptionPane.WARNING_MESSAGE);
			// The row's point as it stood before the edit is drawn again, so it is not lost.
			if (i < plot.tempModel.size())
			{
			    Crossplot.AgeDepthPoint p = plot.tempModel.get(i);
			    plot.addModel(p.age, Crossplot.myOCy ? -p.depth : p.depth, p.comment, p.fill, p.type, p.columnType);
			}
		    }
		}
	    }
	}	    

	// Refreshes tempModel, then rebuilds both tabs, which drops every row and any edits in the
	// marker tab that were not yet applied.
	plot.updateModelsList();	
	updatePointsPanels();

	repaint();

    }
    /**
     * Like setAllMarkerPoints, sets only as many rows as the plot has models.
     */
    private void setAllModelPoints(boolean set)
    {
	int i;
	int size = plot.age_depth_models.size();

	for (i=0; i < size; i++ )
	{
	    pointsCB_models.get(i).setSelected(set);
	}

	repaint();
    }
    
    /**
     * @brief save (export age/depth values to txt file)
     */
    private void save()
    {		
	// Writes through plot.saveToFile, and the text fields are not passed to it. A failure is shown
	// to the user and not thrown further.
	JFileChooser chooser = new JFileChooser();	
	ExtensionFileFilter eff = new ExtensionFileFilter();
	eff.setDescription("Age-Depth file (*.txt)");
	eff.addExtension("txt",true);
	chooser.setFileFilter(eff);
		
	int returnVal = chooser.showSaveDialog(this);
		
	if(returnVal == JFileChooser.APPROVE_OPTION) 		
	{			
			
	    ActionDialog ad = new ActionDialog(Language.translate("Saving Crossplot Data...",true));				
	    // The progress dialog is hidden and disposed after the attempt whether or not it threw,
	    // since the catch only reports.
	    ad.setVisible(true);	

	    String absolutePath = chooser.getSelectedFile().getAbsolutePath();
	    // The chosen path goes through FileUtils.appendExtension with "txt" before the plot gets
	    // it.
	    String fileName = FileUtils.appendExtension(absolutePath,"txt" );

	    try			
	    {								
		plot.saveToFile(fileName);			
	    }				
	    catch(Exception e)			
	    {				
		JOptionPane.showMessageDialog(this, e.getLocalizedMessage(), "Error...", 
		JOptionPane.ERROR_MESSAGE);			
	    }				
			
	    ad.setVisible(false);				
	    ad.dispose();		
	}		
	repaint();	
    }
    /**
     * @brief load (import age/depth values from txt file)
     */
    private void load()
    {		
	// If loadFromFile throws, the rebuild is skipped: the error is shown and logged, and both tabs
	// keep their current rows.
	JFileChooser chooser = new JFileChooser();
		
	ExtensionFileFilter eff = new ExtensionFileFilter();
	eff.setDescription("Age-Depth file (*.txt)");
	eff.addExtension("txt",true);
	chooser.setFileFilter(eff);
		
	int returnVal = chooser.showOpenDialog(this);
		
	if(returnVal == JFileChooser.APPROVE_OPTION) 		
	{			
			
	    ActionDialog ad = new ActionDialog(Language.translate("Loading data from Age-Depth file...",true));				
	    ad.setVisible(true);				
			
	    String absolutePath = chooser.getSelectedFile().getAbsolutePath();
	    // The file to open goes through the same appendExtension step as in save.
	    String fileName = FileUtils.appendExtension(absolutePath,"txt" );
				
	    try			
	    {									
		
		plot.loadFromFile(fileName);
		// Rebuilds both tabs so the rows show what the plot now holds; unapplied edits in either
		// tab are lost.
		updatePointsPanels();	
		
	    }				
	    catch(Exception e)			
	    {				
		JOptionPane.showMessageDialog(this, e.getLocalizedMessage(), "Error...", 
		JOptionPane.ERROR_MESSAGE);	
		e.printStackTrace();		
	    }				
			
	    ad.setVisible(false);				
	    ad.dispose();		
	}			
    }
    /**
     * Checks the marker rows that belong to the column chosen in column_color. For each index
     * where MARKER_COLUMN_LIST holds that column name, the name at the same index in
     * MARKER_NAME_LIST is compared with each row's comment text. With column list A, B, A, name
     * list x, y, z and column A chosen, rows whose comment is "x" or "z" are checked.
     */
    private void selectColumn()
    {
	int selectIndex = 0;
	String columnName = null;
	String markerName = null;

	int arraySize = Crossplot.MARKER_NAME_LIST.size();

	int size = pointsCB_markers.size();

	selectIndex = column_color.getSelectedIndex();
	columnName = Crossplot.MARKER_COLUMN_NAMES.get( selectIndex ); 
	
	// Clears the first rows before matching, so each run replaces the previous selection instead
	// of adding to it.
	setAllMarkerPoints(false);

	// Index 0 clears the selection and checks nothing.
	if (selectIndex != 0 )
	{
	    for (int i=0; i < arraySize; i++)
			{
				if (columnName.equals( Crossplot.MARKER_COLUMN_LIST.get(i)))
				{
					markerName = Crossplot.MARKER_NAME_LIST.get(i);
					for (int j=0; j < size; j++ )
					{
						// Matching uses exact, case-sensitive equality with the comment as
						// currently typed, so unapplied edits count.
						if ( markerName.equals(comment_markers.get(j).getText())) pointsCB_markers.get(j).setSelected(true);
					}
				}
			}
		}
    }
    
    // Interface code
    
    //  ActionListener
    public void actionPerformed(ActionEvent e) 
    { 
	// Sources are told apart by identity with the stored components. Tab 0 means markers and tab 1
	// models, and for Add, Remove and Apply any other tab index does nothing.
	if (e.getSource() == add)
	{
	    int tab = tabpane.getSelectedIndex();
	    // The spinner value is an Integer and is read through its string form.
	    int num = Integer.parseInt(numOfPoints.getValue().toString());

	    if (tab==0)
	    {
		addNewMarkers(num);
	    }
	    else
	    if (tab==1)
	    {
		addNewModels(num);
	    }
	    // updateUI reinstalls each panel's look-and-feel delegate, and JComponent.setUI also
	    // revalidates and repaints it, so the newly appended rows get laid out. Both panels are
	    // refreshed whichever tab was used.
	    markersPanel.updateUI();
	    markersPanel.repaint();
	    
	    modelsPanel.updateUI();
	    modelsPanel.repaint();

	}
	else
	if (e.getSource() == remove)
	{
	    int tab = tabpane.getSelectedIndex();

	    if ( tab == 0 )
	    {
		removeMarkerPoints();
	    }
	    else
	    if ( tab == 1)
	    {
		removeModelPoints();
	    }
	}
	else
	if (e.getSource() == update)
	{
	    int tab = tabpane.getSelectedIndex();

	    if ( tab == 0 )
	    {
		updateMarkers();
	    }
	    else
	    if ( tab == 1)
	    {
		updateModels();
	    }
	}
	else
	if (e.getSource() == selectAllMarkers)
	{
	    setAllMarkerPoints( selectAllMarkers.isSelected() );
	}
	else
	if (e.getSource() == selectAllModels)
	{
	    setAllModelPoints( selectAllModels.isSelected() );
	}
	else
	if (e.getSource() == save)
	{
	    save();
	}
	else
	if (e.getSource() == load)
	{
	    load();
	}
	else
	if (e.getSource() == selectColumn)
	{
	    selectColumn();
	}
	    
    } // actionPerformed
    
    //  KeyListener
    public void keyTyped(KeyEvent e) // if Enter is typed in a comment, then apply content automatically
    {
	// On Enter, runs the full Apply for the visible tab, which removes and redraws every point and rebuilds
	// both tabs.
	if (e.getKeyChar() != '\n') return;
	// Picks the tab the same way as the Apply button, so Enter in a marker comment applies markers
	// unless the model tab is showing.
	int tab = tabpane.getSelectedIndex();

	if ( tab == 0 )
	{
	    updateMarkers();
	}
	else
	if ( tab == 1)
	{
	    updateModels();
	}
    }
    public void keyPressed(KeyEvent e) {}
    public void keyReleased(KeyEvent e) {}

    //  MouseListener
    public void mousePressed(MouseEvent e) {}
    public void mouseReleased(MouseEvent e) {}
    public void mouseEntered(MouseEvent e) {}
    public void mouseExited(MouseEvent e) {}
    
    /**
     * Only the swatch panels register this listener, so the cast holds. The chooser starts at the
     * swatch's color, and cancelling returns null and changes nothing. The chosen color also goes
     * to every checked row in both tabs whose index is below the plot's point count. Nothing is
     * redrawn until Apply reads the swatch colors.
     */
    @Override
    public void mouseClicked(MouseEvent e) 
    {
	int i;
	JPanel panel = (JPanel)e.getSource();
	Color pointColor = JColorChooser.showDialog(panel,"Choose marker/model color.", panel.getBackground());

	if (pointColor != null)
	{
	    panel.setBackground(pointColor);

	    int size = pointsCB_markers.size();

	    for (i=0; i < size; i++)
	    {
		if (pointsCB_markers.get(i).isSelected())
		{
		    // Checked rows appended by Add and not yet applied keep their own color; only the
		    // clicked swatch changes for them.
		    if (i < plot.age_depth_markers.size())  
		    {
			fill_markers.get(i).setBackground(pointColor);
		    }
		}
	    }

	    size = pointsCB_models.size();

	    for (i=0; i < size; i++)
	    {
		if (pointsCB_models.get(i).isSelected())
		{
		    if (i < plot.age_depth_models.size())
		    {
			fill_models.get(i).setBackground(pointColor);
		    }
		}
	    }

	}
    }
}

/*
 * Builds the map viewer window around a MapPanel in one of two layouts: a plain one with zoom,
 * Generate and Facies Map buttons plus a colour legend, and an interval one with zoom and Generate
 * buttons, an age field, a dot-size slider and an age slider. Both constructors size the frame
 * with setMyFrameSize, load the named map into the panel and send each button's action command to
 * actionPerformed. In the interval layout the age field, the age slider and mapPanel.myBase are
 * kept in step, with adjustText stopping typed text from being overwritten by the slider event it
 * causes. Regaining window focus clears the panel's selection and repaints it.
 */
package map;

import datastore.Datastore;

import gui.TSCAction;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * <code>MapFrame</code> handles the top level JFrame that contains the map visualization
 * features.
 */
public class MapFrame extends JFrame implements ActionListener, MouseWheelListener
{
    /**
     * Defaults only; each constructor overwrites both with the size from setMyFrameSize plus
     * height padding, and Reset Zoom restores the frame to these values.
     */
    private int PREFERRED_WIDTH         = 680;
    private int PREFERRED_HEIGHT        = 600;

    /**
     * Set false by the age field's key handler just before it moves the slider, so the slider's
     * change event skips rewriting the field; the change listener sets it back to true on every
     * event.
     */
    public boolean adjustText = true;
    
    // Map Image
    BufferedImage   mapImage;
   
    /**
     * Shared by all the listeners below; zoom, selection reset, repaint and the age and dot-size
     * values all go through this panel.
     */
    MapPanel          mapPanel;
    
    // Map panel scroll panes
    JScrollPane     scrollPane;
    
    /**
     * Null until setMapGenerateAction is called; the Generate button invokes it directly, so that
     * setter has to run before the button is pressed.
     */
    private TSCAction generateAction = null;
                       
    private JButton generateAndKeepOpenButton = null;
    private JButton generateFaciesMap = null;

    private JLabel baseLabel;
    JTextField myBaseField;
   
    /**
     * Name of the loaded map, passed on when the Facies Map button opens a new window.
     */
    private String myMap;

    /**
     * Stage the non-interval Map window.
     * @param appWidth
     * @param appHeight
     * @param ds
     * @param mapName
     */
    public MapFrame( int appWidth, int appHeight, Datastore ds, String mapName ){  
        // Both the panel and the frame use the adjusted size, not the caller's values.
        Point newDimensions = setMyFrameSize( appWidth, appHeight );
        appWidth = newDimensions.x;
        appHeight = newDimensions.y;
	PREFERRED_WIDTH  = newDimensions.x;
	// The plain layout pads the height by 35 pixels; the interval constructor pads by 60.
	PREFERRED_HEIGHT = newDimensions.y + 35;
                
	// Set name
	setTitle( "Map Viewer" );
	setSize( PREFERRED_WIDTH, PREFERRED_HEIGHT );
		
	setBackground( Color.gray );
		
	// Set main panel
	JPanel  panel = new JPanel();
	panel.setLayout( new BorderLayout() );
	getContentPane().add( panel );
	
	myMap = mapName;

	// Create Map Panel
	mapPanel = new MapPanel( appWidth, appHeight, ds, true );
	mapPanel.loadMap( mapName );
	
	// Create scroll bar panels
	scrollPane = new JScrollPane( mapPanel );
	scrollPane.getViewport().add( mapPanel );
	scrollPane.addMouseWheelListener(this);
	// Wheel scrolling is turned off on the scroll pane and wheel events go to mouseWheelMoved
	// instead.
	scrollPane.setWheelScrollingEnabled(false);
		
	panel.add( mapPanel, BorderLayout.CENTER );
        
	// add buttons to panel
	JPanel  optionPanel               = new JPanel();
	optionPanel.setLayout( new BorderLayout() );
                
	JPanel  buttonPanel               = new JPanel();
	buttonPanel.setLayout( new FlowLayout() );
                
	//  Allow user to zoom out of map
	JButton zoomOut = new JButton( "Zoom out" );
	zoomOut.setActionCommand( "zoomOut" );
	zoomOut.addActionListener( this );
	buttonPanel.add(zoomOut);
                
	//  Allow user to zoom into the map
	JButton zoomIn = new JButton( "Zoom in" );
	zoomIn.setActionCommand( "zoomIn" );
	zoomIn.addActionListener( this );
	buttonPanel.add(zoomIn);
                
	//  Allow user to reset the map zooming
	JButton reset = new JButton( "Reset Zoom" );
	reset.setActionCommand( "resetZoom" );
	reset.addActionListener( this );
	buttonPanel.add(reset);
               
	JPanel generatePanel = new JPanel();
	generatePanel.setLayout( new FlowLayout() );
	
        // Button that runs the generate action
        JButton generateAndKeepOpenButton = new JButton( "Generate" );
        generateAndKeepOpenButton.setActionCommand("generateAndKeepOpenButton");
        generateAndKeepOpenButton.addActionListener( this );
        generatePanel.add(generateAndKeepOpenButton);
        
        // Facies Map button
        JButton generateFaciesMap = new JButton( "Facies Map" );
        generateFaciesMap.setActionCommand("generateFaciesMap");
	generateFaciesMap.addActionListener( this );
	generatePanel.add(generateFaciesMap);

        JPanel legendPanel = new JPanel();
        legendPanel.setLayout( new FlowLayout() );
	    
        // Each legend entry pairs a LegendCircle in one of the MapCircle status colours with its
        // label, in the order informational, selected, available, no data in interval.
        JPanel bt = new LegendCircle( MapCircle.COLOR_INFORMATIONAL );
        legendPanel.add(bt);
        legendPanel.add(new JLabel("Informational"));

        bt = new LegendCircle( MapCircle.COLOR_SELECTED );
        legendPanel.add(bt);
        legendPanel.add(new JLabel("Selected"));

        bt = new LegendCircle( MapCircle.COLOR_AVAILABLE );
        legendPanel.add(bt);
        legendPanel.add(new JLabel("Available"));

        bt = new LegendCircle( MapCircle.COLOR_NO_INTERVAL_DATA );
        legendPanel.add(bt);
        legendPanel.add(new JLabel("No Data In Time Interval."));
        
	optionPanel.add( buttonPanel, BorderLayout.NORTH );
	optionPanel.add( generatePanel, BorderLayout.CENTER );
        optionPanel.add( legendPanel, BorderLayout.SOUTH );
		
	panel.add( optionPanel, BorderLayout.NORTH );
		               
	JPanel southPanel = new JPanel( new FlowLayout() );
	southPanel.setBorder(BorderFactory.createTitledBorder("Instructions"));
	Dimension x = new Dimension(100,100);
	southPanel.setPreferredSize(x);
        
	JScrollPane instructionPane = new JScrollPane(southPanel, 
	    ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
	    ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED );
		    
	instructionPane.createHorizontalScrollBar();
		
	instructionPane.getViewport().add(southPanel);
        
        // Need to redraw when window regains focus
        this.addWindowFocusListener(new WindowAdapter() {
            @Override
            public void windowGainedFocus(WindowEvent e) {
                // Drops the panel's current selection and redraws it each time the frame regains
                // focus.
                mapPanel.resetSelected();
                mapPanel.repaint();
            }
        });

    }
    
    /**
     * Stage the interval-enabled Map window.
     * 
     * @param appWidth
     * @param appHeight
     * @param ds
     * @param mapName
     * @param myStart
     * @param myEnd
     *
     */
    public MapFrame( int appWidth, int appHeight, Datastore ds, String mapName, double myStart, double myEnd ){  
        Point newDimensions = setMyFrameSize( appWidth, appHeight );
        appWidth = newDimensions.x;
        appHeight = newDimensions.y;
	PREFERRED_WIDTH  = newDimensions.x;
	PREFERRED_HEIGHT = newDimensions.y + 60;
                
	// Set name
	setTitle( "Map Viewer" );
	setSize( PREFERRED_WIDTH, PREFERRED_HEIGHT );
		
	setBackground( Color.gray );
		
	// Set main panel
	JPanel  panel = new JPanel();
	panel.setLayout( new BorderLayout() );
	getContentPane().add( panel );

	myMap = mapName;
        
	// Create Map Panel
	mapPanel = new MapPanel( appWidth, appHeight, ds, false );
	mapPanel.loadMap( mapName );
	
	// Create scroll bar panels
	scrollPane = new JScrollPane( mapPanel );
	scrollPane.getViewport().add( mapPanel );
	scrollPane.addMouseWheelListener(this);
	scrollPane.setWheelScrollingEnabled(false);
		
	panel.add( mapPanel, BorderLayout.CENTER );
		
	// add buttons to panel
	JPanel  optionPanel               = new JPanel();
	optionPanel.setLayout( new BorderLayout() );
                
	JPanel  buttonPanel               = new JPanel();
	buttonPanel.setLayout( new FlowLayout() );
                
	//  Allow user to zoom out of map
	JButton zoomOut = new JButton( "Zoom out" );
	zoomOut.setActionCommand( "zoomOut" );
	zoomOut.addActionListener( this );
	buttonPanel.add(zoomOut);
                
	//  Allow user to zoom into the map
	JButton zoomIn = new JButton( "Zoom in" );
	zoomIn.setActionCommand( "zoomIn" );
	zoomIn.addActionListener( this );
	buttonPanel.add(zoomIn);
                
	//  Allow user to reset the map zooming
	JButton reset = new JButton( "Reset Zoom" );
	reset.setActionCommand( "resetZoom" );
	reset.addActionListener( this );
	buttonPanel.add(reset);
               
	// Button that runs the generate action
	JButton generateAndKeepOpenButton = new JButton( "Generate" );
	generateAndKeepOpenButton.setActionCommand("generateAndKeepOpenButton");
	generateAndKeepOpenButton.addActionListener( this );
	buttonPanel.add(generateAndKeepOpenButton);

        JPanel basePanel = new JPanel();
                
	JLabel baseLabel = new JLabel( "Age: " );
	basePanel.add(baseLabel);
                
	myBaseField = new JTextField(5);
	// The field starts with the caller's start age as a double, e.g. 253.7 shows as "253.7"; it is
	// rewritten below when the start is negative.
	String timeString = Double.toString(myStart);
        
	basePanel.add(myBaseField);
	myBaseField.setText(timeString);
        
        JLabel dotLabel = new JLabel( "Dot Size: " );
        basePanel.add(dotLabel);
        
        // The dot-size slider covers 0 to 12 and starts at 0, with minor ticks every 1 and labels
        // every 4 (0, 4, 8, 12).
        final int minSize = 0;
        final int maxSize = 12;
        int initSize = minSize;
        final JSlider sizeSlider = new JSlider( JSlider.HORIZONTAL, minSize, maxSize, initSize );
        int sizeMinor = 1;
        int sizeMajor = 4;
        int sizeLabelVal = 4;
        sizeSlider.setMinorTickSpacing(sizeMinor);
        sizeSlider.setMajorTickSpacing(sizeMajor);
        sizeSlider.setPaintTicks(true);
        sizeSlider.setPaintLabels(true);
        sizeSlider.setLabelTable(sizeSlider.createStandardLabels(sizeLabelVal));
        
        sizeSlider.setPreferredSize(new Dimension( 200,35));
        basePanel.add(sizeSlider);
        
        // Moving the dot-size slider writes the new size straight into mapPanel.myDotSize, then
        // clears the selection and repaints.
        sizeSlider.addChangeListener((ChangeEvent event) -> {
            int szValue = sizeSlider.getValue();
            mapPanel.myDotSize = szValue;
            mapPanel.resetSelected();
            mapPanel.repaint();
        });
                
	JPanel sliderPanel = new JPanel();
	sliderPanel.setLayout( new FlowLayout() );
                
	JLabel sliderLabel = new JLabel( "Age Slider: " );
	sliderPanel.add(sliderLabel);
                                
	// Rounds to nearest 100 (down for min, up for max)
       int startRound = (int) Math.floor(myStart);
       int endRound = (int) Math.ceil(myEnd);
       
       // A negative start age is clamped to 0, so the age slider never reaches below zero; the
       // start then ends up below startRound, which the branch further down handles.
       if(myStart < 0){
           startRound = 0;
       }

       // Steps the start down and the end up to multiples of 100, e.g. start 253.7 and end 541.2
       // give floor 253 and ceil 542, then 200 and 600.
       while( startRound % 100 != 0){
           startRound = startRound - 1;
       }
       while( endRound % 100 != 0){
           endRound = endRound + 1;
       }
                
	final int min;
	final int max;
	final JSlider mySlider;
                
	// Only a negative start reaches this branch, since for a start of zero or more startRound is
	// at most the start; e.g. start -5 gives startRound 0, the slider opens at 0 and the field is
	// rewritten to "0.0".
	if(myStart < startRound){
	    min = startRound;
	    max = endRound;
	    int value = (int) Math.floor(startRound);
	    mySlider = new JSlider( JSlider.HORIZONTAL, min, max, value );
	    String readjustTime = Double.toString(startRound);
	    myBaseField.setText(readjustTime);
            
	}else{
	    min = startRound;
	    max = endRound;
	    // Otherwise the slider opens at the start's floor, e.g. 253 for 253.7, while the field
	    // keeps the exact value.
	    int value = (int) Math.floor(myStart);
	    mySlider = new JSlider( JSlider.HORIZONTAL, min, max, value );
	}
	// The dots start at the age the field shows.
	mapPanel.myBase = Double.parseDouble(myBaseField.getText());
                
        // Default age ticks: minor every 10, major every 50, labels every 100.
        int myMinor = 10;
        int myMajor = 50;
        int myLabelVal = 100;
        
        // Use coarser ticks and labels for large ranges
        if( (myStart >= 1000.0 || myEnd >= 1000.0 ) && (myEnd - myStart > 1100.0) ){
            // Coarser spacing applies when either end is at least 1000 and the span exceeds 1100,
            // e.g. 1000 to 2500 (span 1500) gets ticks at 100 and 500 and labels every 1000, while
            // 900 to 1800 (span 900) keeps the defaults.
            myMinor = 100;
            myMajor = 500;
            myLabelVal = 1000;
        }
        
	mySlider.setMinorTickSpacing(myMinor);
	mySlider.setMajorTickSpacing(myMajor);
	mySlider.setPaintTicks(true);
	mySlider.setPaintLabels(true);
	mySlider.setLabelTable(mySlider.createStandardLabels(myLabelVal));
		
	mySlider.setPreferredSize(new Dimension( 350,35));
	sliderPanel.add(mySlider);
                
		// Moving the age slider sets mapPanel.myBase to the integer slider value and copies it
		// into the field unless adjustText is false, then restores adjustText and redraws.
		mySlider.addChangeListener(new ChangeListener(){
		    public void stateChanged(ChangeEvent event){
		        double value = mySlider.getValue();
		        mapPanel.myBase = value;
		        String sValue = Double.toString(value);
		        if(adjustText){
		            myBaseField.setText(sValue);
		        }
		        adjustText = true;
		        mapPanel.resetSelected();
		        mapPanel.repaint();
		    }
		});
		
		myBaseField.addKeyListener(new KeyListener(){
		    @Override
		    public void keyPressed(KeyEvent arg0){
		    	
		    }
		    
		    @Override
		    public void keyReleased(KeyEvent arg0){
		        // Reads the field after each key release; text that does not parse as a number
		        // leaves myBase, the slider and the map unchanged.
		        String baseText = myBaseField.getText();
		        // Ignore text that is not (yet) a number, e.g. an emptied field
		        try {
		            mapPanel.myBase = Double.parseDouble(baseText);
		        } catch (NumberFormatException e) {
		            return;
		        }
		        // The flag is cleared before setValue so the resulting slider event leaves the
		        // typed text in place. The slider takes the truncated age, clamped by JSlider into
		        // its range; when its value changes the slider event resets myBase to it, e.g.
		        // typing 253.9 with the slider at 200 leaves myBase at 253.0.
		        adjustText = false;
		        mySlider.setValue((int) mapPanel.myBase);
		        mapPanel.resetSelected();
		        mapPanel.repaint();
		    }
		    
		    @Override
		    public void keyTyped(KeyEvent arg0){
		    	
		    }
		});
                
        // The option area stacks the buttons, the age and dot-size controls, and the age slider
        // from top to bottom.
        optionPanel.add( buttonPanel, BorderLayout.NORTH );
        optionPanel.add( basePanel, BorderLayout.CENTER );
        optionPanel.add( sliderPanel, BorderLayout.SOUTH );		
		
        panel.add( optionPanel, BorderLayout.NORTH );
		               
        JPanel southPanel = new JPanel( new FlowLayout() );
        
        southPanel.setBorder(BorderFactory.createTitledBorder("Instructions"));

        Dimension x = new Dimension(100,100);
        
        southPanel.setPreferredSize(x);
        
        JScrollPane instructionPane = new JScrollPane(southPanel, 
            ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
            ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED );
		    
        instructionPane.createHorizontalScrollBar();
		
        instructionPane.getViewport().add(southPanel);
        
        // Need to redraw when window regains focus
        this.addWindowFocusListener(new WindowAdapter() {
            @Override
            public void windowGainedFocus(WindowEvent e) {
                mapPanel.resetSelected();
                mapPanel.repaint();
            }
        });
    }
    
    /**
     * Scales both sides by 0.75 while either exceeds 1000, then by 1.5 while either is under 500,
     * then by 0.75 once more if the result is larger than the screen, truncating to int at each
     * step; e.g. 1600x1200 becomes 1200x900 then 900x675, and 300x400 becomes 450x600 then
     * 675x900.
     */
    public final Point setMyFrameSize( int appWidth, int appHeight ){
       
        while(appWidth > 1000 || appHeight > 1000){
            appWidth = (int) (appWidth * 0.75);
            appHeight = (int) (appHeight * 0.75);
        }
                
        while( appWidth < 500 || appHeight < 500){
            appWidth = (int) (appWidth * 1.5);
            appHeight = (int) (appHeight * 1.5);
        }
      
        if( (Toolkit.getDefaultToolkit().getScreenSize().width < appWidth) ||
        (Toolkit.getDefaultToolkit().getScreenSize().height < appHeight) ){
            appWidth = (int) (appWidth * 0.75);
            appHeight = (int) (appHeight * 0.75);
        }

        return new Point( appWidth, appHeight );
    }
    
    
    /**
     * Stores the action for the Generate button and hands the same action to the map panel.
     */
    public void setMapGenerateAction( TSCAction a){
        generateAction = a;
        mapPanel.setMapGenerateAction( generateAction );
    }
    
    @Override
    public void    actionPerformed( ActionEvent evt )
    {
        // Each branch tests one action command; the commands are those set on the buttons in the
        // constructors, plus "Close".
        String  source    = evt.getActionCommand();
        
        //  This will zoom in to the map panel
        if( source.equals("zoomIn") ){
            mapPanel.zoom( true );
        }
        
        //  This will zoom out of the map panel
        if( source.equals("zoomOut") ){
            // Zoom out is ignored once the panel's scale is 1 or less.
            if( mapPanel.getMapScale() > 1 ){
                mapPanel.zoom( false );
            }
        }
        
        //  This will reset the window size and the map zoom
        if( source.equals("resetZoom") ){
            // Restores the frame to the size computed in the constructor as well as resetting the
            // panel's zoom.
            setSize( PREFERRED_WIDTH, PREFERRED_HEIGHT );
            mapPanel.resetZoom();
        }
        
        if( source.equals("generateAndKeepOpenButton") ){
            // The action receives a null event; generateAction stays null until
            // setMapGenerateAction has been called.
            generateAction.actionPerformed(null);
        }
        
        if( source.equals("generateFaciesMap") ){
            // Opens a facies window for the map this frame loaded; only the plain constructor adds
            // this button.
            mapPanel.newFaciesWindow( myMap );
        }
        
        if( source.equals( "Close" )){
            // The panel's tooltip is closed before the frame is disposed.
            mapPanel.closeTooltip();
            dispose();
		
        }
    }

    @Override
    public void	mouseWheelMoved( MouseWheelEvent    e )
    {
        // Reads the rotation without using it, so this handler leaves the view unchanged.
        e.getWheelRotation();
    }
}

/*
 * Builds a window that lets the user set how a log file is turned into a datapack, then writes and
 * loads the result. The constructor runs the file through LASConverter to get the header values,
 * the column units and a per-column maximum. It fills one HeaderPanel, plus one ColumnPanel per
 * column with defaults, and stacks them between two OK buttons. Both buttons call
 * OKButtonActionPerformed, which collects the edited fields through the list getters and reparses
 * the input file. It has LASConverter write everything to a temporary file, hands that path to
 * TSCreator and closes the window. Index i in every per-column list refers to panelList entry i.
 */
package gui;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;

public class LASConverterGUI extends JFrame {
    
    /**
     * Vertical container holding every control; it is the only component the constructor adds to
     * the frame.
     */
    JPanel combo;
	/**
	 * Points at this frame itself, set in the constructor, so the OK handler can dispose it.
	 */
	JFrame f;
	List<ColumnPanel> panelList;
	/**
	 * Path kept from the constructor so the OK handler can read the same file again.
	 */
	String inputFile;
	HeaderPanel hp;
	/**
	 * Replaced by a new temporary file on each OK press; tempOutLoc holds that file's absolute
	 * path.
	 */
	File tempOut = null;
	String tempOutLoc;
	JButton OKButtonTop;
    JButton OKButtonBottom;
    
    /**
     * State filled by the constructor; the OK handler declares its own locals with these names and
     * reads the file again instead of using these.
     */
    LASConverter lasConverter = new LASConverter();
    List<String> contentList = new ArrayList<String>();
    List<List<String>> fileList = new ArrayList<List<String>>();
    List<String> units = new ArrayList<String>();
    String ageUnit;
    List<Integer> maxPoints = new ArrayList<Integer>();
    List<String> header = new ArrayList<String>();
    String top;
    String base;
    String scale;
    
    TSCreator tsGUI = null;
    
    /**
     * Number of column panels, from getColumnCount on the unit list before its first entry is
     * removed.
     */
    int col;
    
    //gui (vertical box) layout
    public LASConverterGUI(String inputFilePath, TSCreator ts) {
    	tsGUI = ts;
    	
    	//import file, make file list, make numOfColumn list and maxPoint
    	contentList = lasConverter.readfile(inputFilePath);
    	// The header comes from the file contents and is then passed back with them, so these
    	// calls must run in this order.
    	header = lasConverter.getHeader(contentList);
    	fileList = lasConverter.fileProcessing(contentList,header);
    	maxPoints = lasConverter.getMaxPoint(fileList);
    	
    	//extract units from list and get number of columns
    	units = lasConverter.getUnits(contentList);
    	col = lasConverter.getColumnCount(units);
        
        //get header info
        top = Double.toString(lasConverter.getTop(header));
    	base = Double.toString(lasConverter.getBase(header));
    	scale = Double.toString(lasConverter.getScale(Double.parseDouble(top), Double.parseDouble(base)));
        
        //extract age unit from list
        ageUnit = lasConverter.getAgeUnit(units.get(0));          
        units.remove(0);
        
        //vertical box layout
        combo = new JPanel();
        combo.setLayout(new BoxLayout(combo, BoxLayout.PAGE_AXIS));
        
        // Stored so the OK handler can dispose the frame.
        this.f = this;
        setTitle("Log ASCII Converter");
        
        JSeparator js = new JSeparator();
        
        
        //for panels (depending on the number of columns)
        panelList = new ArrayList<ColumnPanel>();
        
        //global panel
        hp = new HeaderPanel();
        
        inputFile = inputFilePath;
        // This local File shadows the field f for the rest of the constructor, so f.getName()
        // below is the file's name, not the frame's.
        File f = new File(inputFilePath);
        
        
        
        //creating isntances of the panels
        for(int i=0; i<col; ++i) {        	
        	// Panels are created here but configured and added in the later loop, after the top OK
        	// button and header panel, so they appear below them.
        	panelList.add(new ColumnPanel());
        }
        
        
        // The file name serves both as the label and as the default title.
        hp.fileNameLabel.setText(f.getName());
    	hp.ageUnitText.setText(ageUnit);
    	hp.baseText.setText(base);
    	hp.topText.setText(top);
    	hp.scaleText.setText(scale);
    	hp.titleText.setText(f.getName());
    	
        //add ok button on top
        OKButtonTop = new JButton("OK");
        OKButtonTop.addActionListener(e -> OKButtonActionPerformed(e));
        combo.add(OKButtonTop);
        combo.add(js);
        
        //add global top panel
        combo.add(hp);
        
        //add column panels
        for(int i=0; i<col; ++i) {
        	
        	// Each column starts with the unit text as its title, width 400, range 0 up to that
        	// column's maxPoints entry, and fixed colour strings in R/G/B form.
        	panelList.get(i).columnLabel.setText(units.get(i));
        	combo.add(panelList.get(i));
        	panelList.get(i).titleText.setText(units.get(i));
        	panelList.get(i).widthText.setText("400");
        	panelList.get(i).lowText.setText("0");
        	panelList.get(i).highText.setText(String.valueOf(maxPoints.get(i)));
        	panelList.get(i).fillColorText.setText("0/0/255");
        	panelList.get(i).colorText.setText("255/255/255");
        }
		
        //add ok button at bottom
        OKButtonBottom = new JButton("OK");
        OKButtonBottom.addActionListener(e -> OKButtonActionPerformed(e));
        combo.add(OKButtonBottom);
         
        // Pack sizes the frame to the stacked panels.
        this.f.add(combo);
        this.f.pack();
    }
    
    /**
     * Reads every panel field first, then creates a fresh temporary file and repeats the
     * constructor's parsing of the input file. The data written comes from the file, while titles,
     * widths, colours, styles, ranges and header values come from what the user typed.
     */
    public void OKButtonActionPerformed(ActionEvent evt) {
    	
    	LASConverter lasConverter = new LASConverter();
    	List<String> contentList = new ArrayList<String>();
    	List<List<String>> fileList = new ArrayList<List<String>>();
    	List<String> units = new ArrayList<String>();
        List<Integer> maxPoints = new ArrayList<Integer>();
        List<String> titleList = new ArrayList<String>(); 
    	List<String> widthList = new ArrayList<String>();
        List<String> colorList = new ArrayList<String>();
        List<String> pointList = new ArrayList<String>();
        List<String> lineList = new ArrayList<String>();
        List<String> fillList = new ArrayList<String>();
        List<String> lowList = new ArrayList<String>();
        List<String> highList = new ArrayList<String>();
        List<String> smoothedList = new ArrayList<String>();
    	
        titleList = getTitleList();
    	widthList = getWidthList();
    	colorList = getColorList();
    	pointList = getPointList();
        lineList = getLineList();
        fillList = getFillList();
        lowList = getLowList();
        highList = getHighList();
        smoothedList = getSmoothedList();
    	
    	try {
        	//create temporary output file
	    	tempOut = File.createTempFile("ConvertedLAS", ".txt");
	    	tempOutLoc = tempOut.getAbsolutePath();
	    	
	        //import file, make file list and get units
	    	contentList = lasConverter.readfile(inputFile);
	    	// Same order as in the constructor: the header from the contents is needed by
	    	// fileProcessing.
	    	List<String> header = lasConverter.getHeader(contentList);
	    	fileList = lasConverter.fileProcessing(contentList,header); 	
	    	units = lasConverter.getUnits(contentList);
	    	
	    	maxPoints = lasConverter.getMaxPoint(fileList);
	    	
	    	//header and age unit from GUI
			String ageUnit = hp.ageUnitText.getText();
			// Non-numeric text in top, base or scale throws NumberFormatException here, which goes
			// to the catch below.
			double top = Double.parseDouble(hp.topText.getText());
			double base = Double.parseDouble(hp.baseText.getText());
			double scale = Double.parseDouble(hp.scaleText.getText());
			String title = hp.titleText.getText();			
	    	
	    	// The lists are positional: entry i of each list belongs to column i.
	    	lasConverter.writeFile(fileList,tempOutLoc, units, ageUnit, titleList, widthList, colorList, pointList, lineList, fillList, lowList, highList, smoothedList, top, base, scale, title);
	    	
	    	JOptionPane.showMessageDialog(null, "File was saved successfully!");
	    	// The datapack is loaded only after writeFile returns, and the window closes only
	    	// after that load.
	    	TSCreator.loadConvertedDatapack(tempOutLoc);
	    	f.dispose();
        }
        
        catch (Exception e) {
        	// Every exception from the try block shows this same message, whatever its cause, and
        	// the window stays open so the user can press OK again.
        	JOptionPane.showMessageDialog(null, "Temporary file creation failed!");
        	e.printStackTrace();
        }
    	
    	
    	
    }
    
    /**
     * Each getter walks panelList in order and returns one string per panel, or an empty list when
     * there are no columns.
     */
    public List<String> getTitleList() {
    	List<String> titleList = new ArrayList<String>();
    	
    	for(int i=0; i<panelList.size(); ++i) {
	    	titleList.add(panelList.get(i).titleText.getText());
	    }

    	return titleList;
    }
    
    public List<String> getWidthList() {
    	List<String> widthList = new ArrayList<String>();
    	
    	for(int i=0; i<panelList.size(); ++i) {
    		widthList.add(panelList.get(i).widthText.getText());
	    }
    	return widthList;
    }
    
    public List<String> getColorList() {
    	List<String> colorList = new ArrayList<String>();
    	
    	for(int i=0; i<panelList.size(); ++i) {
    		colorList.add(panelList.get(i).colorText.getText());
	    }
    	return colorList;
    }
    
    public List<String> getPointList() {
    	List<String> pointList = new ArrayList<String>();
    	
    	for(int i=0; i<panelList.size(); ++i) {
    		// Combo values are taken as the selected item's toString text.
    		pointList.add(panelList.get(i).pointCombo.getSelectedItem().toString());
	    }
    	return pointList;
    }

    public List<String> getLineList() {
    	List<String> lineList = new ArrayList<String>();
    	
    	for(int i=0; i<panelList.size(); ++i) {
    		lineList.add(panelList.get(i).lineCombo.getSelectedItem().toString());
	    }
    	return lineList;
    }
    
    public List<String> getFillList() {
    	List<String> fillList = new ArrayList<String>();
    	
    	for(int i=0; i<panelList.size(); ++i) {
    		fillList.add(panelList.get(i).fillColorText.getText());
	    }
    	return fillList;
    }

    public List<String> getLowList() {
    	List<String> lowList = new ArrayList<String>();
    	
    	for(int i=0; i<panelList.size(); ++i) {
    		lowList.add(panelList.get(i).lowText.getText());
	    }
    	return lowList;
    }
    
    public List<String> getHighList() {
    	List<String> highList = new ArrayList<String>();
    	
    	for(int i=0; i<panelList.size(); ++i) {
    		highList.add(panelList.get(i).highText.getText());
	    }
    	return highList;
    }
    
    public List<String> getSmoothedList() {
    	List<String> smoothedList = new ArrayList<String>();
    	
    	for(int i=0; i<panelList.size(); ++i) {
    		smoothedList.add(panelList.get(i).smoothedCombo.getSelectedItem().toString());
	    }
    	return smoothedList;
    }
	
}

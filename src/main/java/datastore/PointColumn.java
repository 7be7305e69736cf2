/*
 * Represents a column of point data, where each datapoint pairs a base age with a numeric
 * magnitude, and draws it as a curve with optional points, line, fill, gradients and a numbered
 * scale, plus a Swing panel for editing those options. Loading feeds addData, which tracks the
 * magnitude extremes and widens the display window, and finalizeLoading then settles the scale.
 * Before drawing or saving, readTextFieldsFromPanel pulls the range, scale and rolling-window
 * fields from the options panel into the column, and drawData maps magnitudes to x through
 * getXFromMag. The panel's checkbox, radio and color callbacks write straight into the column's
 * public fields, so panel and column share that state. Settings round-trip through XML in
 * readOneSetting and writeSettings, and write emits a tab-separated text form.
 */
package datastore;

import datastore.editor.DataSeries;
import datastore.editor.DataSteward;
import datastore.loader.ParseException;

import gui.ImageGenerator;
import gui.Language;
import gui.LinkProcessor;
import gui.Settings;
import gui.StringWrappingInfo;
import gui.TSCFont;
import gui.datamining.RollApply;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Writer;
import java.text.NumberFormat;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import path.ResPath;

import util.FileUtils;
import util.NumberUtils;
import util.Util;

/**
 * Extends DataColumn with running magnitude extremes (minMag/maxMag), a display window
 * (minWindow/maxWindow) that can be reversed to mirror the axis, and a rolling-window data-mining
 * step whose results land in newX and newY.
 */
public class PointColumn extends DataColumn {
	private static final long serialVersionUID = 1L;
	/**
	 * Header names for the five data-mining results. The same texts appear as literals in
	 * PCOptionsPanel.itemStateChanged, which assigns them to extraColumnHeaderName, so a change
	 * here has to be repeated there.
	 */
	final public String frequencyColumnName = "Number of points per window";
	final public String minColumnName = "Minimum value per window";
	final public String maxColumnName = "Maximum value per window";
	final public String averageColumnName = "Average value per window";
	final public String rateOfChangeColumnName = "Rate of change";

    /**
     * Options editor bound to one PointColumn. Most widgets are built in initGUI, but only the
     * extended-settings button is added to this panel itself; the rest are placed into a separate
     * frame the first time that button is pressed. Checkbox, radio and color-button callbacks
     * write straight into pc's fields, and readDataFromPC pushes pc's state back into the widgets.
     */
    public class PCOptionsPanel extends JPanel implements ActionListener, ItemListener, Cloneable {
		private static final long serialVersionUID = 1L;
		
		/**
		 * Column this panel edits; the listeners read and write its fields.
		 */
		PointColumn pc;

		
		
		/**
		 * Plain Object.clone, so the copy shares pc and every widget reference with this panel.
		 */
		@Override
		protected Object clone() throws CloneNotSupportedException {
			return super.clone();
		}

		/**
		 * Sets the range text directly; the value reaches pc only when readTextFieldsFromPanel
		 * next parses the field.
		 */
		public void setTFMinWindow(String text){
			tfMinWin.setText(text);
		}
		
		public void setTFMaxWindow(String text){
			tfMaxWin.setText(text);
		}
		
		/**
		 * Builds the widgets, registers this panel as their listener, then loads pc's state.
		 * Because the listeners are attached before readDataFromPC, its setSelected calls can fire
		 * itemStateChanged and write the same values back into pc. The bFlip event also swaps the
		 * range fields, which readTextFieldsFromColumn then overwrites.
		 */
		public PCOptionsPanel(PointColumn pc) {
			super();
			this.pc=pc;
			initGUI();
			
			// Grouping the three tick-style radio buttons keeps at most one of them selected.
			ButtonGroup tickGroup = new ButtonGroup();
			tickGroup.add( tickRect );
			tickGroup.add( tickRound );
			tickGroup.add( tickTick );
			bTicks.addItemListener(this);
			tickRect.addItemListener(this);
			tickRound.addItemListener(this);
			tickTick.addItemListener(this);
			bLine.addItemListener(this);
			lineColorChoose.addActionListener(this);
			bFill.addItemListener(this);
			bFrequency.addItemListener(this);
			bMaximum.addItemListener(this);
			bMinimum.addItemListener(this);
			bAverage.addItemListener(this);
			bRateOfChange.addItemListener(this);
			colorPick.addActionListener(this);
			bSmooth.addItemListener(this);
			bBgrndGrad.addItemListener(this);
			backGradStartChoose.addActionListener(this);
			backGradEndChoose.addActionListener(this);
			bCurveGrad.addItemListener(this);
			curveGradStartChoose.addActionListener(this);
			curveGradEndChoose.addActionListener(this);
			bExtendedSettingsWindow.addItemListener(this);
			autoWin.addActionListener(this);
			flip.addActionListener(this);
			bExtendedSettingsWindow.addActionListener(this);
			bDrawScale.addItemListener(this);
			bRateOfChange.addItemListener(this);
			bFlip.addItemListener(this);
			
			readDataFromPC();
		}
		
		/**
		 * Creates no widgets, leaves pc null and attaches no listeners.
		 */
		public PCOptionsPanel() {
			super();
		}
		
		/**
		 * Deep-copies a component by writing it through Java serialization and reading it back. If
		 * either step throws, it prints the stack trace and returns null.
		 */
		private Component cloneSwingComponent(Component c){
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
			    ObjectOutputStream oos = new ObjectOutputStream(baos); 
			    oos.writeObject(c); 
			    ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray()); 
			    ObjectInputStream ois = new ObjectInputStream(bais); 
			    return (Component) ois.readObject();
			} catch (IOException | ClassNotFoundException ex) {
				ex.printStackTrace();
			    return null;
			} 
		}
		
		private JPanel pointsPanel;
		private JPanel autoFlipPanel;
		private JCheckBox bTicks;
		private JRadioButton tickTick;
		private JCheckBox bSmooth;
		private JTextField tfMaxWin;
		private JButton colorPick;
		private JPanel lineColorPreview;
		private JButton lineColorChoose;
		private JPanel colorPreview;
		private JTextField tfScaleStep;
		private JTextField tfScaleStart;
		private JLabel scaleStepLabel;		
		private JLabel scaleStartLabel;
		private JCheckBox bDrawScale;
		private JCheckBox bFlip;		
		private JButton autoWin;
		private JButton flip;
		private JLabel toLabel;
		private JLabel frequencyStartLabel;
		private JTextField tfMinWin;
		private JLabel labelRange;
		private JPanel rangePanel;
		private JCheckBox bFill;
		private JCheckBox bBgrndGrad;
		private JCheckBox bCurveGrad;
		private JCheckBox bLine;
		public JCheckBox bRateOfChange;
		public JCheckBox bFrequency;
		public JCheckBox bAverage;
		public JCheckBox bMaximum;
		public JCheckBox bMinimum;
		public JPanel bRangePanel;
		private JRadioButton tickRound;
		private JRadioButton tickRect;
		private JPanel scalePanel;
		
		private JTextField windowSizeText;
		private JTextField stepSizeText;
		
		private JTextField stepSizeMaxData;
		private JTextField windowSizeMaxData;
		
		private JTextField stepSizeAverageData;
		private JTextField windowSizeAverageData;
	

		private JLabel windowSizeLabelFrequency;
		private JLabel windowSizeLabelMax;
		private JLabel windowSizeLabelMin;
		private JLabel windowSizeLabelAverage;
		
		private JLabel stepSizeLabelFrequency;		
		private JLabel stepSizeLabelMax;	
		private JLabel stepSizeLabelMin;
		private JLabel stepSizeLabelAverage;
		
		private JButton backGradStartChoose;
		private JButton backGradEndChoose;
		private JButton curveGradStartChoose;
		private JButton curveGradEndChoose;
		private JPanel backGradStartPrev;
		private JPanel backGradEndPrev;
		private JPanel curveGradStartPrev;
		private JPanel curveGradEndPrev;
		private JPanel gradientPanel;
		private JButton bExtendedSettingsWindow;
		private JPanel extendedSettingsPanel;
		
		private JFrame extendedSettingsFrame;
		private JTabbedPane extendedOptionsPane1;
		private JLabel displaySettingsTab;
		private JLabel dataSettingsTab;
		
		/**
		 * Creates the widgets, with labels passed through Language.translate, and sets the
		 * starting texts: range 0 to 1, scale start 0 and step 1, window size 2, step size 1. Only
		 * bExtendedSettingsWindow goes into this panel's own grid; scalePanel and bRangePanel get
		 * some children here, and the rest are laid out when the extended frame is built. Any
		 * exception is printed and the remaining steps are skipped, which leaves later fields
		 * null.
		 */
		private void initGUI() {
			try {
				GridBagLayout thisLayout = new GridBagLayout();
				// Eight weighted rows and five columns; the 50 by 50 preferred size makes the
				// panel ask for little room.
				thisLayout.rowWeights = new double[] {0.1, 0.1, 0.1, 0.1, 0.1, 0.1, 0.1, 0.1};
				thisLayout.rowHeights = new int[] {4, 4, 4, 10, 10, 10, 10, 10};
				thisLayout.columnWeights = new double[] {0.0, 0.0, 0.0, 0.0, 0.1};
				thisLayout.columnWidths = new int[] {45, 60, 30, 20, 17};
				this.setPreferredSize(new Dimension(50, 50));
				this.setLayout(thisLayout);
				{
					pointsPanel = new JPanel();
					pointsPanel.setAlignmentX(0);
					BoxLayout pointsPanelLayout = new BoxLayout(pointsPanel, javax.swing.BoxLayout.X_AXIS);
					pointsPanel.setLayout(pointsPanelLayout);
					{
						bTicks = new JCheckBox();
						pointsPanel.add(bTicks);
						bTicks.setText(Language.translate("Points:", true));
						bTicks.setLayout(null);
					}
					{
						tickRect = new JRadioButton();
						pointsPanel.add(tickRect);
						// The radio label is an HTML img tag pointing at a resource image resolved
						// through ResPath and FileUtils, so the button shows an icon instead of
						// text.
						tickRect.setText("<html><img src=\"" 
								+ FileUtils.getURL(ResPath.getPath("gui.rect")).toString()
								+ "\"</html>");
						tickRect.setLayout(null);
					}
					{
						tickRound = new JRadioButton();
						pointsPanel.add(tickRound);
						tickRound.setText("<html><img src=\"" 
								+ FileUtils.getURL(ResPath.getPath("gui.round")).toString()
								+ "\"</html>");
						tickRound.setLayout(null);
					}
					{
						tickTick = new JRadioButton();
						pointsPanel.add(tickTick);
						tickTick.setText("<html><img src=\"" 
								+ FileUtils.getURL(ResPath.getPath("gui.tick")).toString()
								+ "\"</html>");
						tickTick.setLayout(null);
					}
				}
				{
					 bLine = new JCheckBox();
					bLine.setText(Language.translate("Line:", true));
					bLine.setLayout(null);
				}
				{
					lineColorChoose = new JButton();
					lineColorChoose.setText(Language.translate("Choose", true));
					lineColorChoose.setLayout(null);	
				}
				{
					lineColorPreview=new JPanel();
					BoxLayout lineColorPreviewLayout = new BoxLayout(lineColorPreview, javax.swing.BoxLayout.Y_AXIS);
					lineColorPreview.setLayout(lineColorPreviewLayout);
					 
				}	
				{
					bFill = new JCheckBox();
					bFill.setText(Language.translate("Fill:", true));
					bFill.setLayout(null);
				}
				{
					colorPick = new JButton();
					colorPick.setText(Language.translate("Choose", true));
					colorPick.setLayout(null);					
				}
				
				{
					colorPreview=new JPanel();
				}
	
				{
					bSmooth = new JCheckBox();
					bSmooth.setText(Language.translate("Smoothed", true));
					bSmooth.setLayout(null);
				}
				{
					bBgrndGrad = new JCheckBox();
					bBgrndGrad.setText(Language.translate("BgrndGrad:", true));
					bBgrndGrad.setLayout(null);
				}
				{
					backGradStartChoose = new JButton();
					backGradStartChoose.setText(Language.translate("Choose", true));
					backGradStartChoose.setLayout(null);	
				}
				{
					backGradStartPrev=new JPanel();
				}
				{
					backGradEndChoose = new JButton();
					backGradEndChoose.setText(Language.translate("Choose", true));
					backGradEndChoose.setLayout(null);	
				}
				{
					backGradEndPrev=new JPanel();
				}
				
				{
					bCurveGrad = new JCheckBox();
					bCurveGrad.setText(Language.translate("CurveGrad:", true));
					bCurveGrad.setLayout(null);
				}
				{
					curveGradStartChoose = new JButton();
					curveGradStartChoose.setText(Language.translate("Choose", true));
					curveGradStartChoose.setLayout(null);	
				}
				{
					curveGradStartPrev=new JPanel();
				}
				{
					curveGradEndChoose = new JButton();
					curveGradEndChoose.setText(Language.translate("Choose", true));
					curveGradEndChoose.setLayout(null);	
				}
				{
					curveGradEndPrev=new JPanel();
				}
				
				{
					// Grid for the data-mining controls: the window size and step size rows plus
					// one checkbox per function. It becomes the Data Settings tab.
					scalePanel=new JPanel();
					GridBagLayout scalePanelLayout = new GridBagLayout();
					scalePanelLayout.rowWeights = new double[] {0.1, 0.1};
					scalePanelLayout.rowHeights = new int[] {9, 9};
					scalePanelLayout.columnWeights = new double[] {0.1, 0.1, 0.0, 1.0};
					scalePanelLayout.columnWidths = new int[] {7, 7, 74, 7};
					scalePanel.setLayout(scalePanelLayout);
					{
					bDrawScale = new JCheckBox();
					bDrawScale.setText(Language.translate("Show Scale:", true));
					bDrawScale.setLayout(null);
					}
					{
						scaleStartLabel=new JLabel();
						scaleStartLabel.setText(Language.translate("Start:", true));
						scaleStartLabel.setLayout(null);
					}
					{
						tfScaleStart=new JTextField();
						tfScaleStart.setText("0");
					}
					{
						scaleStepLabel=new JLabel();
						scaleStepLabel.setText(Language.translate("Step:", true));
						scaleStepLabel.setLayout(null);
					}
					{
						tfScaleStep=new JTextField();
						tfScaleStep.setText("1");
					}
					{
						bFlip=new JCheckBox();
						bFlip.setText(Language.translate("Flipped", true));
						bFlip.setLayout(null);
					}
					{
						
						windowSizeLabelFrequency=new JLabel();
						scalePanel.add(windowSizeLabelFrequency, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
						windowSizeLabelFrequency.setText(Language.translate(" Window Size :", true));
						windowSizeLabelFrequency.setLayout(null);						
					}
					{
						
						// The starting text 2 matches the windowSize default;
						// readTextFieldsFromPanel parses this field and uses 2.0 when the text is
						// not a number.
						windowSizeText=new JTextField();
						scalePanel.add(windowSizeText, new GridBagConstraints(2, 5, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
						windowSizeText.setText("2");
						
						
					}
					{
						
						stepSizeLabelFrequency=new JLabel();
						scalePanel.add(stepSizeLabelFrequency, new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
						stepSizeLabelFrequency.setText(Language.translate(" Step Size:", true));
						stepSizeLabelFrequency.setLayout(null);					
					}
					{
						
              			// readTextFieldsFromPanel parses this into stepSize and uses 2.0 when the
              			// text is not a number.
              			stepSizeText=new JTextField();
                		scalePanel.add(stepSizeText, new GridBagConstraints(2, 7, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                		stepSizeText.setText("1");
					}
					{
						// itemStateChanged keeps the five function checkboxes mutually exclusive
						// by clearing the others, rather than through a ButtonGroup, so all five
						// can also be unticked at once.
						bFrequency=new JCheckBox();
						scalePanel.add( bFrequency, new GridBagConstraints(1, 9, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
						bFrequency.setText(Language.translate("Frequency", true));
						bFrequency.setLayout(null);			
					}
					{
						
						
						bMaximum=new JCheckBox();
						scalePanel.add( bMaximum, new GridBagConstraints(1, 10, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
						bMaximum.setText(Language.translate("Maximum Value", true));
						bMaximum.setLayout(null);		
					}
					{
						
						bMinimum=new JCheckBox();
						scalePanel.add( bMinimum, new GridBagConstraints(1, 11, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
						bMinimum.setText(Language.translate("Minimum Value", true));
						bMinimum.setLayout(null);
					}
					{
						
						bAverage=new JCheckBox();
						scalePanel.add( bAverage, new GridBagConstraints(1, 12, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
						bAverage.setText(Language.translate("Average Value", true));
						bAverage.setLayout(null);
					}
					{
						
						bRateOfChange=new JCheckBox();
						scalePanel.add( bRateOfChange, new GridBagConstraints(1, 13, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
						bRateOfChange.setText(Language.translate("Rate of Change", true));
						bRateOfChange.setLayout(null);
					}
				}
				{
					// Auto resets the range to the combined data extremes; see actionPerformed.
					autoWin = new JButton();
					autoWin.setText(Language.translate("Auto", true));
					autoWin.setLayout(null);
				}	
				{
					flip = new JButton();
					flip.setText(Language.translate("Flip", true));
					flip.setLayout(null);
				}
				{
					bExtendedSettingsWindow=new JButton();
					this.add(bExtendedSettingsWindow, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
					bExtendedSettingsWindow.setText(Language.translate("Curve drawing options", true));
					bExtendedSettingsWindow.setLayout(null);
				}

				{
					// Horizontal strip for the range fields. BoxLayout places children in the
					// order they are added, so the GridBagConstraints passed with them have no
					// effect.
					bRangePanel = new JPanel();
					bRangePanel.setAlignmentX(0);
					BoxLayout bRangePanelLayout = new BoxLayout(bRangePanel, javax.swing.BoxLayout.X_AXIS);
					bRangePanel.setLayout(bRangePanelLayout);
					
					{
						labelRange = new JLabel();
						bRangePanel.add(labelRange, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
						labelRange.setText(Language.translate("Range:", true));
						labelRange.setLayout(null);
					}
					{
						// The range fields hold minWindow and maxWindow as text. A comma is
						// accepted as the decimal mark when the text is read back, and after a
						// flip the lower field holds the larger number.
						tfMinWin =new JTextField("0");
						bRangePanel.add(tfMinWin, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
						tfMinWin.setText("0");
						tfMinWin.setPreferredSize(new Dimension(75,20));
						tfMinWin.setLayout(null);
					}
					{
						toLabel= new JLabel();
						bRangePanel.add(toLabel, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
						toLabel.setText(Language.translate("to", true));
						toLabel.setLayout(null);
					}
					{
						tfMaxWin =new JTextField("1");
						bRangePanel.add(tfMaxWin, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
						tfMaxWin.setText("1");
						tfMaxWin.setPreferredSize(new Dimension(75,20));
						tfMaxWin.setLayout(null);
					}

				}

			} catch (Exception e) {
					e.printStackTrace();
			}
		}
		
		/**
		 * Formats pc's window and scale values into the four text fields without grouping
		 * separators, so readTextFieldsFromPanel can parse them back after turning commas into
		 * dots. Columns whose name contains Strontium get up to four fraction digits; the others
		 * use the default maximum of the locale's number format, which rounds finer values.
		 */
		public void readTextFieldsFromColumn() {
			// getPointColName runs on the enclosing column, which is pc when the panel was created
			// by getOptionsPanel.
			getPointColName();
			NumberFormat nf = NumberFormat.getNumberInstance();
			nf.setGroupingUsed(false);
			nf.setMinimumFractionDigits(0);
			if(columnName != null && columnName.contains("Strontium")){
				nf.setMaximumFractionDigits(4);
				tfMinWin.setText(nf.format(pc.minWindow));
				tfMaxWin.setText(nf.format(pc.maxWindow));
				tfScaleStart.setText(nf.format(pc.scaleStart));
				tfScaleStep.setText(nf.format(pc.scaleStep));
			} else {
				tfMinWin.setText(nf.format(pc.minWindow));
				tfMaxWin.setText(nf.format(pc.maxWindow));
				tfScaleStart.setText(nf.format(pc.scaleStart));
				tfScaleStep.setText(nf.format(pc.scaleStep));
			}
		}

		/**
		 * Enables each group of sub-controls only while its checkbox is ticked: tick styles with
		 * Points, fill color with Fill, line color with Line, and scale start and step with Show
		 * Scale.
		 */
		public void doGraying() {
			boolean enTicks = bTicks.isSelected();
			tickRect.setEnabled(enTicks);
			tickRound.setEnabled(enTicks);
			tickTick.setEnabled(enTicks);
			boolean enFill = bFill.isSelected();
			colorPick.setEnabled(enFill);
			colorPreview.setEnabled(enFill);
			boolean enLine = bLine.isSelected();
			lineColorChoose.setEnabled(enLine);
			lineColorPreview.setEnabled(enLine);
			boolean enScale = bDrawScale.isSelected();
			tfScaleStart.setEnabled(enScale);
			tfScaleStep.setEnabled(enScale);
			scaleStartLabel.setEnabled(enScale);
			scaleStepLabel.setEnabled(enScale);

			
			// An overlay on a point column takes its range and scale from the parent's panel in
			// readTextFieldsFromPanel, so its own scale fields stay disabled whatever Show Scale
			// says.
			if (overlayParent != null && overlayParent instanceof PointColumn) {
				tfScaleStart.setEnabled(false);
				tfScaleStep.setEnabled(false);
				scaleStartLabel.setEnabled(false);
				scaleStepLabel.setEnabled(false);
			}
		}
		
		/**
		 * Copies pc's state into the widgets. A pointType of 1 selects the rect button, 2 the
		 * round one, and any other value the tick one. Colors only tint the preview panels. The
		 * text fields are filled after the checkbox updates, whose listeners may have changed
		 * them, and graying is applied to the final state.
		 */
		public void readDataFromPC() {
			bTicks.setSelected(pc.drawPoints);
			bLine.setSelected(pc.drawLine);
			bSmooth.setSelected(pc.drawSmooth);
			bFill.setSelected(pc.drawFill);
			bBgrndGrad.setSelected(pc.drawBgrndGradient);
			bCurveGrad.setSelected(pc.drawCurveGradient);
			switch (pc.pointType) {
			case 1:
				tickRect.setSelected(true);
				break;
			case 2:
				tickRound.setSelected(true);
				break;
			default:
				tickTick.setSelected(true);
				break;
			}
			colorPreview.setBackground(pc.fillColor);
			lineColorPreview.setBackground(pc.lineColor);
			backGradStartPrev.setBackground(pc.backGradStart);
			backGradEndPrev.setBackground(pc.backGradEnd);
			curveGradStartPrev.setBackground(pc.curveGradStart);
			curveGradEndPrev.setBackground(pc.curveGradEnd);
			bDrawScale.setSelected(pc.drawScale);
			bFlip.setSelected(pc.flipScale);
			readTextFieldsFromColumn();
			doGraying();
		}
		
		
	 	/**
	 	 * Dispatches on the button that was pressed. A color picked in a dialog is stored in pc
	 	 * only when the dialog returns one; cancelling returns null and keeps the old color.
	 	 */
	 	public void actionPerformed(ActionEvent e) {
			Object source = e.getSource();
			if (source == autoWin) {			
				// Set range to min/max point
				Interval magInt = pc.getMinMaxMag();
				double margin = (magInt.max - magInt.min) * 0.1;
				pc.minWindow = magInt.min - margin / 2;
				pc.maxWindow = magInt.max + margin / 2;
				pc.autoScale();
				readTextFieldsFromColumn();
			} else if( source == flip){
				// Toggling the checkbox swaps the range in itemStateChanged
				bFlip.setSelected(!bFlip.isSelected());
			}else if( source== bExtendedSettingsWindow ) {
				// The frame is built on the first press only; later presses just show it again, so
				// the widgets keep their placement and state. Adding a Swing component to a new
				// container removes it from its old one, so the widgets placed here leave any
				// panel they were in before.
				if( extendedSettingsFrame == null ) {
					extendedSettingsFrame = new JFrame("Extended Settings Window");
					extendedSettingsFrame.setSize(500,1000);
					extendedSettingsFrame.setVisible(true);
					final JTabbedPane extendedOptionsPanel1 = new JTabbedPane();
					final JPanel displaySettingsTab = new JPanel();
					final JPanel dataSettingsTab = new JPanel();
					
					displaySettingsTab.add(pointsPanel, new GridBagConstraints(0, 0, 4, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
					bLine.setLayout(new BoxLayout(bLine, BoxLayout.X_AXIS));
					displaySettingsTab.add(bLine, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
					displaySettingsTab.add(lineColorChoose, new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
					displaySettingsTab.add(lineColorPreview, new GridBagConstraints(2, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
					displaySettingsTab.add(bFill, new GridBagConstraints(0, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
					displaySettingsTab.add(colorPick, new GridBagConstraints(1, 2, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
					displaySettingsTab.add(colorPreview, new GridBagConstraints(2, 2, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
					displaySettingsTab.add(bSmooth, new GridBagConstraints(0, 3, 2, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
					displaySettingsTab.add(bBgrndGrad, new GridBagConstraints(0, 4, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
					displaySettingsTab.add(backGradStartChoose, new GridBagConstraints(1, 4, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
					displaySettingsTab.add(backGradStartPrev, new GridBagConstraints(2, 4, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
					displaySettingsTab.add(backGradEndChoose, new GridBagConstraints(1, 5, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
					displaySettingsTab.add(backGradEndPrev, new GridBagConstraints(2, 5, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
					displaySettingsTab.add(bCurveGrad, new GridBagConstraints(0, 6, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
					displaySettingsTab.add(curveGradStartChoose, new GridBagConstraints(1, 6, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
					displaySettingsTab.add(curveGradStartPrev, new GridBagConstraints(2, 6, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
					displaySettingsTab.add(curveGradEndChoose, new GridBagConstraints(1, 7, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
					displaySettingsTab.add(curveGradEndPrev, new GridBagConstraints(2, 7, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
					
					displaySettingsTab.add(autoWin, new GridBagConstraints(1, 12, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.CENTER, new Insets(0, 0, 0, 0), 0, 0));
					displaySettingsTab.add(flip, new GridBagConstraints(2, 12, 1, 1, 1.0, 0, GridBagConstraints.WEST, GridBagConstraints.CENTER, new Insets(0, 0, 0, 0), 0, 0));
					
					displaySettingsTab.add(labelRange, new GridBagConstraints(0, 11, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE,  new Insets(0, 0, 0, 0),0,0));
					displaySettingsTab.add(tfMinWin, new GridBagConstraints(1, 11, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH,  new Insets(0, 0, 0, 0),0,0));
					displaySettingsTab.add(toLabel, new GridBagConstraints(2, 11, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE,  new Insets(0, 0, 0, 0),0,0));
					displaySettingsTab.add(tfMaxWin, new GridBagConstraints(3, 11, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,  new Insets(0, 0, 0, 0),0,0));
					
					displaySettingsTab.add(bDrawScale, new GridBagConstraints(0, 13, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
					displaySettingsTab.add(scaleStartLabel, new GridBagConstraints(1, 14, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
					displaySettingsTab.add(tfScaleStart, new GridBagConstraints(2, 14, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
					displaySettingsTab.add(scaleStepLabel, new GridBagConstraints(1, 15, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
					displaySettingsTab.add(tfScaleStep, new GridBagConstraints(2, 15, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
					displaySettingsTab.add(bFlip, new GridBagConstraints(0, 16, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
					
					displaySettingsTab.add(bRangePanel);
					
					
					
					// Switching to a vertical BoxLayout after the adds stacks the children top to
					// bottom in add order. BoxLayout does not use the GridBagConstraints given
					// above.
					final BoxLayout displaySettingsTabLayout = new BoxLayout(displaySettingsTab, javax.swing.BoxLayout.Y_AXIS);
					displaySettingsTab.setLayout(displaySettingsTabLayout);
					displaySettingsTab.setPreferredSize(new Dimension(450,600));
					
					// The Data Settings tab holds the grid with window size, step size and the
					// function checkboxes.
					dataSettingsTab.add(scalePanel);
				
					
					
					extendedOptionsPanel1.addTab("Display Setting", displaySettingsTab);
					
					extendedOptionsPanel1.addTab("Data Settings", dataSettingsTab);
					extendedSettingsFrame.add(extendedOptionsPanel1);
					

					
				} else {
					extendedSettingsFrame.setVisible(true);
				}
				
			} else if (source == colorPick) {
				Color chosenColor = JColorChooser.showDialog(this,Language.translate("Choose Graph's Fill Color", true), pc.fillColor);
				if( chosenColor != null ) {
					pc.fillColor = chosenColor;
					colorPreview.setBackground(chosenColor);
				}
			} else if (source == lineColorChoose) {
				Color chosenColor = JColorChooser.showDialog(this,Language.translate("Choose Graph's Line Color", true), pc.lineColor);
				if( chosenColor != null ) {
					pc.lineColor = chosenColor;
					lineColorPreview.setBackground( lineColor );
				}
			} else if (source == backGradStartChoose) {
				Color chosenColor = JColorChooser.showDialog(this,Language.translate("Choose Starting Color of Background Gradient", true), pc.backGradStart);
				if( chosenColor != null ) {
					pc.backGradStart = chosenColor;
					backGradStartPrev.setBackground( backGradStart );
				}
			} else if (source == backGradEndChoose) {
				Color chosenColor = JColorChooser.showDialog(this,Language.translate("Choose Starting Color of Background Gradient", true), pc.backGradEnd);
				if( chosenColor != null ) {
					pc.backGradEnd = chosenColor;
					backGradEndPrev.setBackground( backGradEnd );
				}
			} else if (source == curveGradStartChoose) {
				Color chosenColor = JColorChooser.showDialog(this,Language.translate("Choose Starting Color of Background Gradient", true), pc.curveGradStart);
				if( chosenColor != null ) {
					pc.curveGradStart = chosenColor;
					curveGradStartPrev.setBackground( curveGradStart );
				}
			} else if (source == curveGradEndChoose) {
				Color chosenColor = JColorChooser.showDialog(this,Language.translate("Choose Starting Color of Background Gradient", true), pc.curveGradEnd);
				if( chosenColor != null ) {
					pc.curveGradEnd = chosenColor;
					curveGradEndPrev.setBackground( curveGradEnd );
				}
			}
		}



		/**
		 * Applies a checkbox or radio change to pc. Item events fire on both selection and
		 * deselection, and most branches copy the current state, so a change in either direction
		 * updates pc. The data-mining branches act only on selection: unticking a box leaves the
		 * function and header name as they were.
		 */
		public void itemStateChanged(ItemEvent ie) {
			Object source = ie.getSource();
			if (source == bTicks) {
				pc.drawPoints = bTicks.isSelected();
				doGraying();
			} else if (source == bLine) {
				pc.drawLine = bLine.isSelected();
				doGraying();
			}else if (source == bBgrndGrad) {
				pc.drawBgrndGradient = bBgrndGrad.isSelected();
			}else if (source == bCurveGrad) {
				pc.drawCurveGradient = bCurveGrad.isSelected();
			} else if (source == bSmooth) {
				pc.drawSmooth = bSmooth.isSelected();
			} else if (source == bFill) {
				pc.drawFill = bFill.isSelected();
				doGraying();
			} else if (source == bFrequency) {
				// Selecting a function clears the other four boxes, whose deselection events do
				// nothing here. It records the old header name so readTextFieldsFromPanel sees a
				// change, and sets the enclosing column's dataMiningFunction, which drawData
				// passes to RollApply: 0 frequency, 1 minimum, 2 maximum, 3 average, 4 rate of
				// change. drawExtraColumn is raised here only when prevDataMiningFunction differs
				// from the function before it is overwritten.
				if(bFrequency.isSelected()) {
					pc.prevExtraColumnHeaderName = pc.extraColumnHeaderName;
					pc.extraColumnHeaderName = "Number of points per window";
					bMaximum.setSelected(false);
					bMinimum.setSelected(false);
					bAverage.setSelected(false);
					bRateOfChange.setSelected(false);
					if( prevDataMiningFunction != dataMiningFunction) { 
						prevDataMiningFunction = dataMiningFunction;
						pc.drawExtraColumn = true;
					}
					dataMiningFunction=0;
				}	
			} else if (source == bMinimum) {
				if(bMinimum.isSelected()) {
					pc.prevExtraColumnHeaderName = pc.extraColumnHeaderName;
					pc.extraColumnHeaderName = "Minimum value per window";
					bRateOfChange.setSelected(false);
					bFrequency.setSelected(false);
					bMaximum.setSelected(false);
					bAverage.setSelected(false);
					if( prevDataMiningFunction != dataMiningFunction) { 
						prevDataMiningFunction = dataMiningFunction;
						pc.drawExtraColumn = true;
					}
					dataMiningFunction=1;
				}
			} else if (source == bMaximum) {
				if( bMaximum.isSelected()) {
					pc.prevExtraColumnHeaderName = pc.extraColumnHeaderName;
					pc.extraColumnHeaderName = "Maximum value per window";
					bRateOfChange.setSelected(false);
					bFrequency.setSelected(false);
					bMinimum.setSelected(false);
					bAverage.setSelected(false);
					if( prevDataMiningFunction != dataMiningFunction) { 
						prevDataMiningFunction = dataMiningFunction;
						pc.drawExtraColumn = true;
					}
					dataMiningFunction=2;
				}
			} else if (source == bAverage) {
				if( bAverage.isSelected()) {
					pc.prevExtraColumnHeaderName = pc.extraColumnHeaderName;
					pc.extraColumnHeaderName = "Average value per window";
					bRateOfChange.setSelected(false);
					bFrequency.setSelected(false);
					bMaximum.setSelected(false);
					bMinimum.setSelected(false);
					if( prevDataMiningFunction != dataMiningFunction) { 
						prevDataMiningFunction = dataMiningFunction;
						pc.drawExtraColumn = true;
					}
					dataMiningFunction=3;
				}
			} else if (source == bRateOfChange) {
				if( bRateOfChange.isSelected()) {
					pc.prevExtraColumnHeaderName = pc.extraColumnHeaderName;
					pc.extraColumnHeaderName = "Rate of change";
					bFrequency.setSelected(false);
					bMaximum.setSelected(false);
					bMinimum.setSelected(false);
					bAverage.setSelected(false);
					if( prevDataMiningFunction != dataMiningFunction) { 
						prevDataMiningFunction = dataMiningFunction;
						pc.drawExtraColumn = true;
					}
					dataMiningFunction = 4;
				}
			} else if (source == tickRect) {
				// The radio buttons map to pointType 1 rect, 2 round and 3 tick. drawData passes
				// this code to ig.drawPoints, and writeSettings stores it as a name.
				pc.pointType = 1;
			} else if (source == tickRound) {
				pc.pointType = 2;
			} else if (source == tickTick) {
				pc.pointType = 3;
			} else if (source == bDrawScale) {
				pc.drawScale = bDrawScale.isSelected();
				doGraying();
			} else if (source == bFlip) {
				// Swaps the two range texts on each toggle, turning commas into dots on the way,
				// and records the state in flipScale. Example: 0 and 1 become 1 and 0, so after
				// the next readTextFieldsFromPanel minWindow is 1, maxWindow is 0, and getXFromMag
				// mirrors the axis. Toggling twice restores the order.
				String minRange = tfMinWin.getText();
				if(minRange.contains(",")){
					minRange = minRange.replace(",", ".");
				}
				String maxRange = tfMaxWin.getText();
				if(maxRange.contains(",")){
					maxRange = maxRange.replace(",", ".");
				}
				tfMinWin.setText(maxRange);
				tfMaxWin.setText(minRange);
				pc.flipScale = bFlip.isSelected();
			}


		}
	}

	/**
	 * Display flags and colors edited by the panel, stored by writeSettings, and read by drawData
	 * on each draw.
	 */
	public boolean drawPoints = true;
	/**
	 * Point marker code: 1 rect, 2 round, any other value tick, which writePointHeader writes as
	 * cross.
	 */
	public int pointType = 1;
	public boolean drawLine=true;
	public Color lineColor=new Color(0,0,0);
	public boolean drawSmooth = true;
	public boolean drawFill = true;
	public boolean drawBgrndGradient = false;
	public boolean drawCurveGradient = false;
	public boolean enExtendedSettings = false;
	public boolean isFrameOpen;
	public Color fillColor = new Color(64,233,191);
	/**
	 * With RISE_RIGHT, getXFromMag places larger magnitudes to the right; with RISE_LEFT, to the
	 * left.
	 */
	public int side = PointColumn.RISE_RIGHT;
	/**
	 * When true, addData leaves minWindow and maxWindow alone, so a range loaded from settings
	 * survives the data that follows.
	 */
	public boolean doNotSetWindowAuto = false;
	/**
	 * Display range mapped onto the column width. minWindow may exceed maxWindow after a flip,
	 * which mirrors the axis.
	 */
	public double minWindow = 0.0;
	public double maxWindow = 0.0;
	/**
	 * Running extremes of the added magnitudes. They start at the opposite infinities so the first
	 * addData sets both to that point's value.
	 */
	public double maxMag = Double.NEGATIVE_INFINITY;
	public double minMag = Double.POSITIVE_INFINITY;

	public boolean drawScale = false;
	public boolean drawRCScale = false;
	public boolean flipScale = false;
	/**
	 * Scale origin and spacing for drawHeader: ticks fall on scaleStart plus whole multiples of
	 * scaleStep.
	 */
	public double scaleStart = 0.0;
	public double scaleStep = 1.0;
	/**
	 * Rolling-window width and step handed to RollApply.rollApply in drawData, read from the Data
	 * Settings fields.
	 */
	public double windowSize = 2;
	public double stepSize = 1;
	private double prevMinMag;
	private double prevMaxMag;

	/**
	 * The tick length, the label height and the two vertical margins below add up to the scale
	 * band that getHeaderHeight reserves.
	 */
	public static final double scaleTickLength = 5.0;
	public static final int RISE_LEFT=1;
	public static final int RISE_RIGHT=2;
	/**
	 * autoScaleStep spaces ticks at one fifth of the window, giving five intervals across the
	 * range.
	 */
	public static final double SCALE_DEFAULT_STEP_RATIO = 0.2;
	public static final String SCALE_TICK_STYLE = "stroke-width: 1; stroke: black; fill: none;";
	public static final double SCALE_TICK_LABEL_MARGIN = 1.0; // vertical pixels between tick and label
	public static final double SCALE_LABEL_TITLE_MARGIN = 2.0; // vertical pixels between label and title
	public static final double SCALE_LABEL_TEXT_MARGIN = 2.0; // Horizontal pixels between labels
	/**
	 * Fraction of the data span that addData adds around the extremes, split equally between both
	 * sides.
	 */
	public static final double MARGIN = 0.1;
	final public static String POINT_LINE_STYLE = "stroke-width: 1; fill: none;";
	final public static String DASHED_LINE_STYLE = "stroke-dasharray:7,4; opacity: 2; fill: none;";
	final public static String DOTTED_LINE_STYLE = "stroke-dasharray:2,2; opacity: 2; fill: none;";
	/**
	 * Cached column name, refreshed by getPointColName and checked for Strontium to allow four
	 * fraction digits.
	 */
	public String columnName;
	public Color backGradStart = new Color( 0, 0, 0);
	public Color backGradEnd = new Color( 255, 255, 255);
	public Color curveGradStart = new Color( 0, 0, 0);
	public Color curveGradEnd = new Color( 255, 255, 255);
	
	private boolean endRecursive = true;
	
	/**
	 * Output of the last data-mining run: result[0] and result[1] of RollApply.rollApply.
	 */
	public double[] newX;
	public double[] newY;
		
	/**
	 * A new column starts with the point icon and a white Coloring.
	 */
	public PointColumn( String colName ) {
		super(colName);
		iconPath = ResPath.getPath("icons.col_icon_point");
		this.setColor( new Coloring( Color.white ) );
	}

	
	/**
	 * Magnitude of a point. Its value must be a Double, otherwise the cast throws
	 * ClassCastException.
	 */
	static public double getMag(Datapoint p) {
		return ((Double)p.value).doubleValue();
	}
	
	/**
	 * Copies the inherited column name into columnName.
	 */
	public void getPointColName() {
		columnName = super.getColName();
	}
	
	/**
	 * Adds the point through DataColumn. For a non-null point it then widens the running extremes
	 * and, unless doNotSetWindowAuto is set, resets the window to the extremes plus MARGIN of the
	 * span split between both sides. Example: values 10 then 20 give a span of 10, a margin of 1
	 * and a window of 9.5 to 20.5. A single value leaves a zero-width window.
	 */
	public void addData( Datapoint dp ) {
		super.addData(dp);
		if( dp == null ) return;
		double mag = getMag( dp );
		if( mag > maxMag ) maxMag = mag;
		if( mag < minMag ) minMag = mag;
		double margin = (maxMag-minMag)*MARGIN;
		if( !doNotSetWindowAuto ) {
			minWindow = minMag - margin/2;
			maxWindow = maxMag + margin/2;
		}
	}

	/**
	 * An overlay on a point column widens its parent's window to cover its own and rescales the
	 * parent, leaving its own scale untouched; any other column rescales itself. Example: an
	 * overlay spanning 0 to 5 on a parent spanning 2 to 8 makes the parent 0 to 8.
	 */
	public void finalizeLoading() throws ParseException {
		if( overlayParent != null && overlayParent instanceof PointColumn ) {
			// If the underlying column is a point column, put the overlay line on the same scale
			PointColumn op = (PointColumn)overlayParent;
			op.maxWindow = Math.max(maxWindow, op.maxWindow);
			op.minWindow = Math.min(minWindow, op.minWindow);
			op.autoScale();
			return; 
		}
		autoScale();
	}

	/**
	 * Plain min/max pair returned by getMinMaxMag.
	 */
	public static class Interval {
		public double min;
		public double max;
	}
	/**
	 * Combines this column's extremes with those of each PointColumn among the overlays and
	 * underlays, skipping other column types. With no data anywhere, min stays at positive and max
	 * at negative infinity.
	 */
	public Interval getMinMaxMag() {
		double min = minMag;
		double max = maxMag;
		
		if (overlays != null) {
			for (Iterator iter = overlays.iterator(); iter.hasNext();) {
				Object o = iter.next();
				if (o instanceof PointColumn) {
					PointColumn col = (PointColumn)o;
					max = Math.max(max, col.maxMag );
					min = Math.min(min, col.minMag);
				}
			}
		}
		if (underlays != null) {
			for (Iterator iter = underlays.iterator(); iter.hasNext();) {
				Object o = iter.next();
				if (o instanceof PointColumn) {
					PointColumn col = (PointColumn)o;
					max = Math.max(max, col.maxMag);
					min = Math.min(min, col.minMag);
				}
			}
		}
		
		Interval ret = new Interval();
		ret.min = min;
		ret.max = max;
		
		return ret;
	}
	
	/**
	 * Puts the scale origin back at 0 and derives the step from the current window.
	 */
	public void autoScale() {
		scaleStart = 0.0;
		autoScaleStep();
	}
	
	public void autoScaleStep() {
		// Example: a window of 9.5 to 20.5 gives a step of 11 * 0.2 = 2.2. A zero-width window
		// gives step 0, and a reversed window gives a negative step.
		scaleStep = ( maxWindow - minWindow ) * SCALE_DEFAULT_STEP_RATIO;
	}
	
	/**
	 * Maps a magnitude to an x inside startx to startx+width. percent is the position within the
	 * window; for RISE_RIGHT it is inverted so that the final subtraction puts large values on the
	 * right. Example: window 0 to 10, startx 100, width 200, mag 2.5 gives percent 0.25, inverted
	 * to 0.75, so x = 300 - 150 = 150; with RISE_LEFT x is 250. Results outside the column are
	 * clamped to its edges.
	 */
	public double getXFromMag(double mag, double startx, double width) {
		double percent = ( mag - minWindow ) / ( maxWindow - minWindow );
		if( side == PointColumn.RISE_RIGHT ) 
			percent = 1.0 - percent;	
		double ret = startx + width - width * percent;
		if( ret < startx ) return( startx );
		if( ret > startx+width ) return( startx+width );
		return( ret );
	}
	
	/** getXFromMag without clipping, for use with clipPaths ... */
	public double getUnclippedXFromMag(double mag, double startx, double width) {
		double percent = ( mag - minWindow ) / ( maxWindow - minWindow );
		if( side == PointColumn.RISE_RIGHT ) 
			percent = 1.0 - percent;	
		double ret = startx + width - width * percent;
		return( ret );
	}
	
	/**
	 * Linearly interpolates the magnitude at cutAge between two points, after swapping them so
	 * that top has the smaller baseAge. Returns -1 when either point is null or cutAge lies
	 * outside their age span, and returns the top magnitude when the two magnitudes are equal
	 * under NumberUtils.isEqual. Example: top age 10 mag 2, base age 20 mag 4, cutAge 15 give
	 * slope 0.2 and a result of 4 + (15 - 20) * 0.2 = 3.
	 */
	public double getIntersectionMag(Datapoint top, Datapoint base, double cutAge) {
		if (top == null || base == null) return (-1);
		
		if (base.baseAge < top.baseAge) {
			Datapoint temp = top;
			top = base;
			base = temp;
		}

		if (top.baseAge > cutAge || base.baseAge < cutAge)
			return (-1);
		
		double magTop = getMag(top);
		double magBase = getMag(base);
		if( NumberUtils.isEqual( magTop, magBase ) ) return( magTop );
		double slope = (magTop - magBase) / (top.baseAge - base.baseAge);
		double ret = magBase + (cutAge - base.baseAge) * slope;
		
		return ret;
	}

	/**
	 * Creates the panel on the first request and returns the same one afterwards, so its widgets
	 * and their state persist between calls.
	 */
	public JPanel getOptionsPanel() {
		if (optionsPanel == null) {
			optionsPanel = new PCOptionsPanel(this);
		}
		return optionsPanel;
	}
	
	/**
	 * Parses the panel's text fields into the column, replacing commas with dots first.
	 * Unparseable text falls back as follows: minWindow to minMag, maxWindow to maxMag, scaleStart
	 * to 0, scaleStep to autoScaleStep, and windowSize and stepSize to 2.0.
	 */
	public void readTextFieldsFromPanel() {
	    PCOptionsPanel op = (PCOptionsPanel)optionsPanel;
	    PCOptionsPanel parentOP = null;
	    
	    if(overlayParent !=null && overlayParent instanceof PointColumn) {
	    	// The parent's panel is cast to PCOptionsPanel, which is the type a PointColumn's
	    	// getOptionsPanel creates.
	    	parentOP = (PCOptionsPanel)overlayParent.optionsPanel;	    
	    }	
	    // Overlays read the fields of the parent's panel when it has one
	    PCOptionsPanel useOP = parentOP == null ? op : parentOP;
	    
	    // With no panel, for example when the column was never opened in the editor, the column
	    // keeps its current values.
	    if( useOP == null ) return;
	    
	    
	    String s = useOP.tfMinWin.getText();
	    if(s.contains(",")){
	    	s= s.replace(",", ".");
	    }
	    try {
	        // Double.parseDouble ignores the locale, which is why commas are turned into dots
	        // first.
	        minWindow = Double.parseDouble( s );
	    } catch (NumberFormatException nfe) {
	        minWindow = minMag; 
	    }
	    s = useOP.tfMaxWin.getText();
        if(s.contains(",")) {
            s = s.replace(",", ".");
        }
        try {
            maxWindow = Double.parseDouble( s );
        } catch( NumberFormatException nfe) {
            maxWindow = maxMag;
        }
               
  
	    s = useOP.tfScaleStart.getText();
	    if(s.contains(",")){
	    	s= s.replace(",", ".");
	    }
	    try {
	        scaleStart = Double.parseDouble( s );
	    } catch (NumberFormatException nfe) {
	        scaleStart = 0.0; 
	    }
	    
	    
	    
	    s = useOP.tfScaleStep.getText();
	    if(s.contains(",")){
	    	s= s.replace(",", ".");
	    }
	    try {
	        scaleStep = Double.parseDouble( s );
	    } catch (NumberFormatException nfe) {
	        // minWindow and maxWindow were parsed above, so the fallback step is derived from the
	        // new range.
	        autoScaleStep(); 
	    }
	    
	    s = useOP.windowSizeText.getText();
        if(s.contains(",")) {
            s = s.replace(",", ".");
        }
        double prevWindowSize = windowSize;
        try {
            windowSize = Double.parseDouble( s );
        } catch( NumberFormatException nfe){
            windowSize = 2.0;
        } 
        
        s = useOP.stepSizeText.getText();
        if(s.contains(",")) {
            s = s.replace(",", ".");
        }
        double prevStepSize = stepSize;
        try {
            stepSize = Double.parseDouble( s );
        } catch( NumberFormatException nfe){
            stepSize = 2.0;
        } 
        // Requests a new data-mining run when the window size or step size changed, or when the
        // header name differs from the last recorded one. The names are compared as references,
        // and recording the current name keeps the same change from triggering a second run.
        if( windowSize != prevWindowSize || stepSize != prevStepSize ||
            extraColumnHeaderName != null && extraColumnHeaderName != prevExtraColumnHeaderName ) {
        	drawExtraColumn = true;
        	prevExtraColumnHeaderName = extraColumnHeaderName;
        }
	    // Writes the parsed values back so the fields show them in the number format; for example,
	    // text 1,5 is read as 1.5 and redisplayed in the locale's format.
	    useOP.readTextFieldsFromColumn();
	}

	/**
	 * The scale band adds the height of a one-line digit sample in font 8, plus the tick-to-label
	 * and label-to-title margins and the tick length. With a text height of 10 that is 10 + 1 + 2
	 * + 5 = 18. The total is cached in myHeaderHeight.
	 */
	public double getHeaderHeight(Settings settings, ImageGenerator ig) {
		super.getHeaderHeight(settings, ig);
		if( drawScale ) {
			StringWrappingInfo testLabelSWI = ig.getSWIOneLine("0123456789.", fonts.getFont(8), 1, fileInfo);
			double scaleTextHeight = testLabelSWI.getHeight();
			myOwnHeaderHeight += scaleTextHeight + SCALE_TICK_LABEL_MARGIN + SCALE_LABEL_TITLE_MARGIN + scaleTickLength;
		}
		myHeaderHeight = myOwnHeaderHeight;
		return( myHeaderHeight );
	}

	/**
	 * Draws the title and, when drawScale is set, the scale along the bottom of the header. The
	 * panel fields are read first so the scale uses the values last typed. A negative myWidth or
	 * myHeaderHeight means that value has not been computed yet.
	 */
	public void drawHeader(ImageGenerator ig, double startx, double starty,
			double width, double height, Settings settings) {
		
		readTextFieldsFromPanel();
		if( myWidth < 0 ) myWidth = getWidth(settings, ig, height);
		if( myHeaderHeight < 0 ) myHeaderHeight = getHeaderHeight(settings,  ig);
		if (fileInfo != null) {
			ig.linkProc = new LinkProcessor(fileInfo);
		}
		else
			ig.linkProc = null;
		// Same band height as getHeaderHeight; the title and the popup area stop above it.
		double scaleHeight = 0.0;
		if( drawScale ) {
			StringWrappingInfo testLabelSWI = ig.getSWIOneLine("0123456789.", fonts.getFont(8), 1, fileInfo);
			double scaleTextHeight = testLabelSWI.getHeight();
			scaleHeight = scaleTextHeight + SCALE_TICK_LABEL_MARGIN + SCALE_LABEL_TITLE_MARGIN + scaleTickLength;
		}
		
		// Column title: shrink the title font while the name wraps to more than two lines
		// or its longest word does not fit
		if (name.length() > 0 && drawTitle) {
			StringWrappingInfo myWrap = nameWrap;
			TSCFont titleFont = fonts.getFont(0);
			// The title font is a shared object: its size is changed while wrapping and set back
			// after drawing, so later users see the original size.
			double titleFontSize=Math.floor(titleFont.getSize());
			double myLayer = myWrap.getWidth()*myWrap.getNumLines();
			double myThreshold = myWidth*2;
			double originalTitleFontSize=titleFontSize;
			
			String myString = name;
			// Finds the word that is widest in 14-point Arial; marker keeps its index so the loop
			// below can remeasure that word at each trial size.
			String[] split = myString.split("(\\s)+"); //splits them into array by spaces
			
			// find the longest word
			int myLength=0;
			AffineTransform affinetransform = new AffineTransform();     
		    FontRenderContext frc = new FontRenderContext(affinetransform,true,true);     
			Font font = new Font("Arial", 0, 14);
			int marker =0;
			for(int x = 0; x<split.length; x++){
				int textwidth=(int)(font.getStringBounds(split[x], frc).getWidth());
				if (textwidth > myLength){
					myLength = textwidth;
					marker = x;
				}
			}
			
			if(myWrap.getNumLines()>2||myLength>=nameWrap.getWidth()) {
				// Shrinks the font one point at a time while the wrap has more than two lines or
				// the widest word is at least as wide as the wrap, stopping at size 6. Each pass
				// rewraps the name at the column width and remeasures the word in Arial at the
				// trial size; the first pass uses the original size.
				while (titleFontSize>6 && (myWrap.getNumLines()>2||myLength>=nameWrap.getWidth())){
					titleFont.setSize(titleFontSize);
					myWrap=ig.wrapString(name, myWidth, titleFont, fileInfo);
					myLayer = myWrap.getWidth()*myWrap.getNumLines();
					font = new Font("Arial", 0, (int)titleFontSize);
					
					myLength = (int)(font.getStringBounds(split[marker], frc).getWidth());
					titleFontSize-=1;
				}
			}
			
			// The title is drawn within the header height minus the scale band.
			ig.drawString(myWrap, startx, starty, width, height - scaleHeight, 3);
			titleFontSize=originalTitleFontSize; //reverting titleFontSize back to original value
			titleFont.setSize(titleFontSize);
			
		}
		// With popups enabled, the title area gets a grouped, half-transparent red rectangle that
		// carries the popup.
		if (popup != null && settings.doPopups) {
			ig.pushGrouping();
			ig.doPopupThings(popup, fileInfo);
			ig.drawRect(startx, starty, width, height - scaleHeight, "stroke-width: 0; opacity: 0.5; fill: red;");
			ig.popGrouping();
		}
		
		if( drawScale ) {
			getPointColName();
			// Labels use up to four fraction digits for Strontium columns and the format's default
			// otherwise. Grouping is left on here, unlike in the text fields.
			NumberFormat nf = NumberFormat.getNumberInstance();
			nf.setMinimumFractionDigits(0);
			if(columnName != null && columnName.contains("Strontium")){
				nf.setMaximumFractionDigits(4);
			}		
			// Draw ticks
			double lastLabelLeft = startx+width, lastLabelRight = startx;
			double scaleX = 0.0;
			if( !flipScale ) {
				// Moves scaleStart by whole steps to the first tick at or above minWindow.
				// Example: start 0, window 9.5 to 20.5 and step 2.2 give ceil(9.5 / 2.2) = 5, so
				// the first tick is at 11, followed by 13.2, 15.4, 17.6 and 19.8, all below 20.5.
				// A start of 15 instead gives 15 - floor(5.5 / 2.2) * 2.2 = 10.6.
				if( scaleStart > minWindow )
					scaleX = scaleStart - Math.floor( (scaleStart - minWindow ) / scaleStep ) * scaleStep;
				else
					scaleX = scaleStart + Math.ceil( (minWindow-scaleStart) / scaleStep ) * scaleStep;
				// Ticks are drawn only when scaleStep is positive. autoScaleStep gives 0
				// when minWindow equals maxWindow.
				for( ; scaleStep > 0 && scaleX < maxWindow; scaleX += scaleStep) {

					ig.drawLine( getXFromMag(scaleX, startx, width), starty+height-scaleTickLength,
		    				getXFromMag(scaleX, startx, width), starty+height, SCALE_TICK_STYLE);
					String label = nf.format(scaleX);
					StringWrappingInfo labelSWI = ig.getSWIOneLine( label, fonts.getFont(8), 
							1, fileInfo);
					double labelHeight = labelSWI.getHeight();
					double labelWidth = labelSWI.getWidth();
		  		
					// With RISE_LEFT, ticks advance leftward, so labels are placed right to left.
					// Each label's right edge is the tick x plus half the label width, pulled left
					// to keep a gap from the previous label. The label is skipped if the previous
					// label already covers the tick or if it would extend past startx. The other
					// side mirrors this from left to right.
					if( side == RISE_LEFT ) {
						if( lastLabelLeft < getXFromMag(scaleX, startx, width) ) continue;
						double labelRight = Math.min( lastLabelLeft - SCALE_LABEL_TEXT_MARGIN, 
								getXFromMag(scaleX, startx, width) + labelWidth / 2 );
		  			
						if( labelRight - labelWidth < startx ) continue;
						ig.drawString( labelSWI, labelRight - labelWidth,
								starty+height-scaleTickLength - SCALE_TICK_LABEL_MARGIN - labelHeight,
								labelWidth, labelHeight, 2);
						lastLabelLeft = labelRight - labelWidth;
					} else {
						if( lastLabelRight > getXFromMag(scaleX, startx, width)  ) continue;
						double labelLeft = Math.max( lastLabelRight + SCALE_LABEL_TEXT_MARGIN,
								getXFromMag(scaleX, startx, width) - labelWidth / 2 );
		  			
						if( labelLeft + labelWidth > startx + width ) continue;
						ig.drawString( labelSWI, labelLeft,
								starty+height-scaleTickLength - SCALE_TICK_LABEL_MARGIN - labelHeight,
								labelWidth, labelHeight, 2);
						lastLabelRight = labelLeft+labelWidth;
					}
				}
			} else {
				// Flipped range: walks the ticks downward from scaleStart's aligned position while
				// they stay above maxWindow, using the same label placement.
				if( scaleStart < minWindow )
					scaleX = scaleStart - Math.floor( (scaleStart - minWindow ) / scaleStep ) * scaleStep;
				else
					scaleX = scaleStart + Math.ceil( (minWindow-scaleStart) / scaleStep ) * scaleStep;
				for( ; scaleStep > 0 && scaleX > maxWindow; scaleX -= scaleStep) {
					ig.drawLine( getXFromMag(scaleX, startx, width), starty+height-scaleTickLength,
		    				getXFromMag(scaleX, startx, width), starty+height, SCALE_TICK_STYLE);
					String label = nf.format(scaleX);
					StringWrappingInfo labelSWI = ig.getSWIOneLine( label, fonts.getFont(8), 
							1, fileInfo);
					double labelHeight = labelSWI.getHeight();
					double labelWidth = labelSWI.getWidth();
		  		
					if( side == RISE_LEFT ) {
						if( lastLabelLeft < getXFromMag(scaleX, startx, width) ) continue;
						double labelRight = Math.min( lastLabelLeft - SCALE_LABEL_TEXT_MARGIN, 
								getXFromMag(scaleX, startx, width) + labelWidth / 2 );
		  			
						if( labelRight - labelWidth < startx ) continue;
						ig.drawString( labelSWI, labelRight - labelWidth,
								starty+height-scaleTickLength - SCALE_TICK_LABEL_MARGIN - labelHeight,
								labelWidth, labelHeight, 2);
						lastLabelLeft = labelRight - labelWidth;
					} else {
						if( lastLabelRight > getXFromMag(scaleX, startx, width)  ) continue;
						double labelLeft = Math.max( lastLabelRight + SCALE_LABEL_TEXT_MARGIN,
								getXFromMag(scaleX, startx, width) - labelWidth / 2 );
		  			
						if( labelLeft + labelWidth > startx + width ) continue;
						ig.drawString( labelSWI, labelLeft,
								starty+height-scaleTickLength - SCALE_TICK_LABEL_MARGIN - labelHeight,
								labelWidth, labelHeight, 2);
						lastLabelRight = labelLeft+labelWidth;
					}
				}
			}
		}
	}
	
	/**
	 * Counts the drawing points whose base age falls inside the visible span, bounds included, and
	 * grays the column out, setting NoDataInDataColumn, when none do. The super call runs first,
	 * but its grayedOut result is overwritten here except on the early return.
	 */
	public boolean grayOutIfEmpty(double topAge, double baseAge, boolean forceCheckData) {	
		super.grayOutIfEmpty(topAge, baseAge, forceCheckData);
		
		SortedSet drawingData = getDrawingDataSet();
		Iterator iter = drawingData.iterator();
		Datapoint p = null;
		int count = 0;
		double myBase = 0;
		double curTop = topAge;
		double curBase = baseAge;
		
		// In outcrop mode each base age is negated and checked against curBase to curTop, the
		// reverse of the normal order. A span with curTop below curBase returns the state left by
		// the super call.
		if(isOutcrop){
			// checks for out of index flip
			if(curTop < curBase) return( grayedOut );
			while (iter.hasNext()) {
				p = (Datapoint)iter.next();
				// age is always negative for an outcrop section, but we are working with positive absolute values
				myBase = -p.baseAge;

				if( curBase <= myBase && myBase <= curTop) {
					count++;
				}

			}	
		}else{
			while (iter.hasNext()) {
				p = (Datapoint)iter.next();
				myBase = p.baseAge;

				//This better be _base_ age.
				if( curTop <= myBase && myBase <= curBase) {
					count++;
				}

			}	
		}

		if(count == 0){
			NoDataInDataColumn = true;
			grayedOut = true;

		}else{
			NoDataInDataColumn = false;
			grayedOut = false;

		}

		return( grayedOut );
	}
	
	/**
	 * Draws the curve for the visible age span, then the overlays, then reruns the data mining
	 * when requested. The first pass picks start, the second-last point above the span or else the
	 * first point, and end, the point after the first point below it. The curve therefore runs a
	 * little past both edges, and the clip path trims it. The pass also finds minMag, the smallest
	 * magnitude from start onward, which places the fill's baseline.
	 */
	public void drawData(ImageGenerator ig, double startx, double starty,
			double width, double height, Settings settings) {
		super.drawData(ig, startx, starty, width, height, settings);
		readTextFieldsFromPanel();
		SortedSet drawingData = getDrawingDataSet();
		Iterator iter = drawingData.iterator();
		Datapoint p = null;
		Datapoint lastP = null;
		boolean setupTop = true;
		double prevY = 0.0;
		Vector x = new Vector();
		Vector y = new Vector();
		Vector lineTo = new Vector();
		Datapoint start = null;
		Datapoint oneAfterStart = null;
		Datapoint end = null;

		// This local minMag hides the field: it covers only the points being drawn, and falls back
		// to minWindow when no point contributed.
		double minMag = Double.POSITIVE_INFINITY;
		
		while( iter.hasNext() ) {
			p = (Datapoint)iter.next();
			
			if( settings.isAbove( p.baseAge ) ) {
				lastP = p;
				start = oneAfterStart;
				oneAfterStart = p;
				if( start == null ) start = p;
				
				// While the loop is still above the span, minMag restarts from the two trailing
				// points, so earlier points do not lower the baseline.
				minMag = Math.min( getMag(start), getMag(oneAfterStart) );
			} else {
				if( start == null ) start = p;
				
				minMag = Math.min(minMag, getMag(p) );
				
				// The first point below the span still counts toward minMag before the loop stops.
				if( settings.isBelow( p.baseAge ) ) break;
				lastP = p;
			}
		}
		if( Double.isInfinite(minMag) )
			minMag = minWindow;
		
		// end becomes the first point below the span, moved one point further when there is a next
		// point; without a break it is the last point. When start equals end, including an empty
		// set where both are null, nothing is drawn.
		end = p;
		if( end == null ) end = lastP;
		if( iter.hasNext() ) end = (Datapoint)iter.next();
		
		if( start == end ) return;
		
		double mag;
		double curX;
		double curY;
		boolean reachedStart = false;

		// The second pass builds the closed outline: a baseline vertex at start's age, the curve
		// vertices, and a closing baseline vertex. lineTo collects the flags passed to the
		// smoothing routines together with the coordinates.
		iter = drawingData.iterator();
		while( iter.hasNext() ) {
			p = (Datapoint)iter.next();
			if( !reachedStart && p != start ) continue;
			reachedStart = true;
			
			if( setupTop ) {
	    		// The baseline x is the minMag position but never inside the column: for RISE_LEFT
	    		// it is at or beyond the right edge, for RISE_RIGHT at or beyond the left edge,
	    		// and flipScale swaps the edge. The fill therefore reaches the low-magnitude side
	    		// of the column.
	    		if( side == RISE_LEFT ) {
	    			if( flipScale ) x.add(new Double( Math.min( startx, getUnclippedXFromMag( minMag, startx, width ) ) ) );
	    			else x.add(new Double( Math.max( startx + width, getUnclippedXFromMag( minMag, startx, width ) ) ) );
	    		} else {
	    			if( flipScale ) x.add(new Double( Math.max( startx + width, getUnclippedXFromMag( minMag, startx, width ) ) ) );
	    			else x.add(new Double( Math.min( startx, getUnclippedXFromMag( minMag, startx, width ) ) ) );
	    		}
	    		y.add(new Double(ImageGenerator.getYFromYear( p.baseAge, starty, settings)));
	    		lineTo.add(new Boolean(true));
	    		setupTop = false;
			}
			mag = getMag(p);
			// For a point with lineType 5, one vertex at magnitude 0 is added at the previous
			// point's y and another at this point's y, so the outline passes through the zero
			// position before reaching the point.
			if( p.lineType == 5 ) {
				x.add(new Double( getUnclippedXFromMag( 0, startx, width ) ));
				y.add(new Double(prevY));
			}
			lineTo.add(new Boolean(p == start));
			curX = getUnclippedXFromMag( mag, startx, width );
			curY = ImageGenerator.getYFromYear( p.baseAge, starty, settings);
			if( p.lineType == 5 ) {
				x.add(new Double( getUnclippedXFromMag( 0, startx, width ) ));
				y.add(new Double(curY));
			}
			lineTo.add(new Boolean(p == start));
			x.add( new Double(curX) );
			y.add( new Double(curY));
			prevY = curY;
			
			
			if( p == end ) {
				lineTo.add(new Boolean(true));
				break;
			} else if( p == start ) lineTo.add(new Boolean(true));
			else  lineTo.add(new Boolean(p == start));
		}
    	if( side == RISE_LEFT ) {
			if( flipScale ) x.add(new Double( Math.min( startx, getUnclippedXFromMag( minMag, startx, width ) ) ) );
			else x.add(new Double( Math.max( startx + width, getUnclippedXFromMag( minMag, startx, width ) ) ) );
		} else {
			if( flipScale ) x.add(new Double( Math.max( startx + width, getUnclippedXFromMag( minMag, startx, width ) ) ) );
			else x.add(new Double( Math.min( startx, getUnclippedXFromMag( minMag, startx, width ) ) ) );
		}
		// The closing baseline vertex uses the age of the last point handled, which is end unless
		// the set ran out first.
		y.add(new Double(ImageGenerator.getYFromYear( p.baseAge, starty, settings)));
		lineTo.add(new Boolean(true));
		// The background gradient runs from backGradStart to backGradEnd, reversed when the scale
		// is flipped, and fills the whole column rectangle. The fill style refers to it through
		// ImageGenerator.gradNum.
		if( drawBgrndGradient ) {
			ig.pushGradient();
				if( flipScale ) {
					ig.setStop(0, "stop-color:" + Coloring.getStyleRGB(backGradEnd) + ";stop-opacity:1" );
					ig.setStop(1, "stop-color:" + Coloring.getStyleRGB(backGradStart) + ";stop-opacity:1" );
				} else {
					ig.setStop(0, "stop-color:" + Coloring.getStyleRGB(backGradStart) + ";stop-opacity:1" );
					ig.setStop(1, "stop-color:" + Coloring.getStyleRGB(backGradEnd) + ";stop-opacity:1" );
				}
			ig.popGradient();
			ig.drawRect(startx, starty, width, height, "stroke-width: 0; fill: url(#grad" + ImageGenerator.gradNum +");");
		}
		// The curve gradient is only defined here; when drawCurveGradient is set, the fill below
		// uses it through the same gradNum reference.
		if( drawCurveGradient ) {
			ig.pushGradient();
				if( flipScale ) {
					ig.setStop(0, "stop-color:" + Coloring.getStyleRGB(curveGradEnd) + ";stop-opacity:1" );
					ig.setStop(1, "stop-color:" + Coloring.getStyleRGB(curveGradStart) + ";stop-opacity:1" );
				} else {
					ig.setStop(0, "stop-color:" + Coloring.getStyleRGB(curveGradStart) + ";stop-opacity:1" );
					ig.setStop(1, "stop-color:" + Coloring.getStyleRGB(curveGradEnd) + ";stop-opacity:1" );
				}
			ig.popGradient();
		}
		// A clip path of the column rectangle trims the unclipped coordinates, so curve segments
		// past the window edges are cut off at the column boundary.
		String cp = ig.pushClipPath();
			ig.drawRect(startx, starty, width, height, null);
		ig.popClipPath();
		ig.pushGrouping();
			ig.setClipPath(cp);
			if (fillColor==null) fillColor = new Color( 64, 233, 191 ); // default fill color

			// The fill polygon uses the full vertex lists, including the baseline vertices. In
			// smooth mode a smoothed vertical polyline forms the fill, and drawSmoothPolyline is
			// drawn over it in the fill color.
			if (drawFill) {
				double coordX[] = Util.getDoubleArray( x );
				double coordY[] = Util.getDoubleArray( y );
				boolean smoothNextB[] = Util.getBooleanArray( lineTo );

				if (drawSmooth) {
					if (drawCurveGradient)
						ig.drawSmoothVerticalPolyline( coordX, coordY, smoothNextB, 
						"stroke-width: 0; fill: url(#grad" + ImageGenerator.gradNum +");");
					else
						ig.drawSmoothVerticalPolyline( coordX, coordY, smoothNextB, 
						"stroke-width: 0;" + Coloring.getFillStyle(fillColor));
					
					ig.drawSmoothPolyline( coordX, coordY, smoothNextB, 
							"stroke-width: 0;" + Coloring.getFillStyle(fillColor), true );
				} else {
					if (drawCurveGradient)
						ig.drawPolygon( coordX, coordY, "stroke-width: 0; fill: url(#grad" + ImageGenerator.gradNum +");");
					else 
						ig.drawPolygon( coordX, coordY, "stroke-width: 0;" + Coloring.getFillStyle(fillColor));
				}
			}
			
			// The line and points take the vertex lists from index 1, after the opening baseline
			// vertex, so no marker is placed on it.
			if (drawPoints || drawLine) {
				double coordX[] = Util.getDoubleArray( x, 1, x.size()-1 );
				double coordY[] = Util.getDoubleArray( y, 1, y.size()-1 );
				boolean smoothNextB[] = Util.getBooleanArray( lineTo, 1, lineTo.size()-1 );
				if( drawLine ) {
					if (drawSmooth) {
						ig.drawSmoothVerticalPolyline( coordX, coordY, smoothNextB, "stroke-width: 1; fill: none;stroke: " + Coloring.getStyleRGB( lineColor ) + ";");
					} else {
						ig.drawPolyline( coordX, coordY, "stroke-width: 1; fill: none;stroke: " + Coloring.getStyleRGB( lineColor ) + ";");
					}
				}
				if( drawPoints ) ig.drawPoints(coordX, coordY, pointType, null, lineColor);
			}
		ig.popGrouping();
		
		drawOverlays( ig, startx, starty, width, height, settings );
		
		// Runs only after a settings change has raised drawExtraColumn. Unlike the curve, it uses
		// every datapoint in data rather than the visible set. It passes ages and magnitudes to
		// RollApply with windowSize, stepSize and dataMiningFunction, stores the two result
		// arrays, and clears the flag so later draws reuse the results until the next change.
		if(drawExtraColumn){
			ig.notifyExtraColumnToIG = true;
			
			// read in data to be mined
			SortedSet dataSet = new TreeSet();
			
			Vector<Double> coordX = new Vector<Double>();
	        Vector<Double> coordY = new Vector<Double>();
			Iterator<Datapoint> itr = data.iterator();
			
			int i = 0;
			while (itr.hasNext()) {
				Datapoint dp = (Datapoint)itr.next();
				coordY.add(dp.baseAge);
				coordX.add((Double)dp.value);
				i++;
			}
			double coordX2[] = Util.getDoubleArray( coordX );
			double coordY2[] = Util.getDoubleArray( coordY );
	
			PCOptionsPanel pc = (PCOptionsPanel)optionsPanel;
			double [][] result = RollApply.rollApply( coordY2, coordX2, windowSize, stepSize, dataMiningFunction);

			newX = result[0];
			newY = result[1];
			dataMiningColumnDrawing = true;
			drawExtraColumn = false;
		}
	}

	/**
	 * Applies one saved setting, selected by its name attribute compared without regard to case. A
	 * boolean becomes true only for the text true in any case. Numbers go through parseDouble,
	 * which throws NumberFormatException on bad text. pointType comes from an attribute: round
	 * gives 2, rect gives 1, anything else 3.
	 */
	public void readOneSetting(Element setting, Settings settings) {
		super.readOneSetting(setting, settings);
		String name = setting.getAttribute("name");
		if (name == null ) return;
		if (name.compareToIgnoreCase("drawPoints") == 0) {
			this.drawPoints = (Boolean.valueOf(Settings.getNodeTextContent( setting ))).booleanValue();
		} else if (name.compareToIgnoreCase("drawLine") == 0) {
			this.drawLine = (Boolean.valueOf(Settings.getNodeTextContent( setting ))).booleanValue();
		} else if (name.compareToIgnoreCase("lineColor") == 0) {
			this.lineColor = Coloring.getColorFromStyle(Settings.getNodeTextContent( setting ));
		} else if (name.compareToIgnoreCase("drawSmooth") == 0) {
			this.drawSmooth = (Boolean.valueOf(Settings.getNodeTextContent( setting ))).booleanValue();
		} else if (name.compareToIgnoreCase("drawFill") == 0) {
			this.drawFill = (Boolean.valueOf(Settings.getNodeTextContent( setting ))).booleanValue();
		} else if (name.compareToIgnoreCase("fillColor") == 0) {
			this.fillColor = Coloring.getColorFromStyle(Settings.getNodeTextContent( setting ));
		} else if (name.compareToIgnoreCase("drawBgrndGradient") == 0) {
			this.drawBgrndGradient = (Boolean.valueOf(Settings.getNodeTextContent( setting ))).booleanValue();
		} else if (name.compareToIgnoreCase("drawCurveGradient") == 0) {
			this.drawCurveGradient = (Boolean.valueOf(Settings.getNodeTextContent( setting ))).booleanValue();
		} else if (name.compareToIgnoreCase("backGradStart") == 0) {
			this.backGradStart = Coloring.getColorFromStyle(Settings.getNodeTextContent( setting ));
		} else if (name.compareToIgnoreCase("backGradEnd") == 0) {
			this.backGradEnd = Coloring.getColorFromStyle(Settings.getNodeTextContent( setting ));
		} else if (name.compareToIgnoreCase("curveGradStart") == 0) {
			this.curveGradStart = Coloring.getColorFromStyle(Settings.getNodeTextContent( setting ));
		} else if (name.compareToIgnoreCase("curveGradEnd") == 0) {
			this.curveGradEnd = Coloring.getColorFromStyle(Settings.getNodeTextContent( setting ));
		} else if (name.compareToIgnoreCase("doNotSetWindowAuto") == 0) {
			this.doNotSetWindowAuto = (Boolean.valueOf(Settings.getNodeTextContent( setting ))).booleanValue();
		} else if (name.compareToIgnoreCase("minWindow") == 0) {
			this.minWindow = Double.parseDouble(Settings.getNodeTextContent( setting ));
		} else if (name.compareToIgnoreCase("maxWindow") == 0) {
			this.maxWindow = Double.parseDouble(Settings.getNodeTextContent( setting ));
		} else if (name.compareToIgnoreCase("scaleStart") == 0) {
			this.scaleStart = Double.parseDouble(Settings.getNodeTextContent( setting ));
		} else if (name.compareToIgnoreCase("scaleStep") == 0) {
			this.scaleStep = Double.parseDouble(Settings.getNodeTextContent( setting ));
		} else if (name.compareToIgnoreCase("pointType") == 0) {
			String pt = setting.getAttribute("pointType");
			if (pt.compareToIgnoreCase("round") == 0) pointType = 2;
			else if (pt.compareToIgnoreCase("rect") == 0) pointType = 1;
			else pointType = 3;
		} else if (name.compareToIgnoreCase("flipScale") == 0) {
			this.flipScale = (Boolean.valueOf(Settings.getNodeTextContent( setting ))).booleanValue();
		} else if (name.compareToIgnoreCase("drawScale") == 0) {
			this.drawScale = (Boolean.valueOf(Settings.getNodeTextContent( setting ))).booleanValue();
		} else if (name.compareToIgnoreCase("drawRCScale") == 0) {
			this.drawRCScale = (Boolean.valueOf(Settings.getNodeTextContent( setting ))).booleanValue();
		}
	}

	/**
	 * Reads the panel first so that values typed but not yet drawn are saved. pointType is stored
	 * as an attribute named rect, round or tick on an empty setting, the form readOneSetting
	 * parses.
	 */
	public void writeSettings(Element element, Document doc) {		
	    super.writeSettings(element, doc);
	    readTextFieldsFromPanel();
	    element.appendChild(Settings.createSimpleSetting( doc, "drawPoints", "" + this.drawPoints ));
	    element.appendChild(Settings.createSimpleSetting( doc, "drawLine", "" + this.drawLine ));
	    element.appendChild(Settings.createSimpleSetting( doc, "lineColor", Coloring.getColorStyle( this.lineColor ) ));//Actual line color
	    element.appendChild(Settings.createSimpleSetting( doc, "drawSmooth", "" + this.drawSmooth ));
	    element.appendChild(Settings.createSimpleSetting( doc, "drawFill", "" + this.drawFill ));
	    element.appendChild(Settings.createSimpleSetting( doc, "fillColor", Coloring.getColorStyle( this.fillColor ) ));
	    element.appendChild(Settings.createSimpleSetting( doc, "doNotSetWindowAuto", "" + this.doNotSetWindowAuto ));
	    element.appendChild(Settings.createSimpleSetting( doc, "minWindow", "" + this.minWindow ));
	    element.appendChild(Settings.createSimpleSetting( doc, "maxWindow", "" +  this.maxWindow));
	    element.appendChild(Settings.createSimpleSetting( doc, "drawScale", "" + this.drawScale ));
	    element.appendChild(Settings.createSimpleSetting( doc, "drawBgrndGradient", "" + this.drawBgrndGradient ));
	    element.appendChild(Settings.createSimpleSetting( doc, "backGradStart", ""+ Coloring.getColorStyle( this.backGradStart ) ));
	    element.appendChild(Settings.createSimpleSetting( doc, "backGradEnd", ""+ Coloring.getColorStyle( this.backGradEnd ) ));
	    element.appendChild(Settings.createSimpleSetting( doc, "drawCurveGradient", "" + this.drawCurveGradient ));
	    element.appendChild(Settings.createSimpleSetting( doc, "curveGradStart", ""+ Coloring.getColorStyle( this.curveGradStart ) ));
	    element.appendChild(Settings.createSimpleSetting( doc, "curveGradEnd", ""+ Coloring.getColorStyle( this.curveGradEnd ) ));	    
	    element.appendChild(Settings.createSimpleSetting( doc, "flipScale", "" + this.flipScale ));
	    element.appendChild(Settings.createSimpleSetting( doc, "scaleStart", ""+ this.scaleStart ));
	    element.appendChild(Settings.createSimpleSetting( doc, "scaleStep", ""+ this.scaleStep ));
	    Element ptE = Settings.createSimpleSetting( doc, "pointType", "" );
	    switch (pointType) {
	    case 1: ptE.setAttribute("pointType", "rect"); break;
	    case 2: ptE.setAttribute("pointType", "round"); break;
	    default: ptE.setAttribute("pointType", "tick"); break;
	    }
	    element.appendChild( ptE );
	}

	/**
	 * Writes one tab-separated line: marker style (rect, circle, cross or nopoints), line (noline,
	 * line or R/G/B), fill (nofill or R/G/B), the two window bounds, and smoothing. Example: round
	 * points, a black line, the default fill, a window of 9.5 to 20.5 and smoothing give circle,
	 * 0/0/0, 64/233/191, 9.5, 20.5, smoothed. The bare word line appears only for a null color or
	 * one whose getRGB is 0, which is transparent black; opaque black has its alpha bits set.
	 */
	public void writePointHeader( Writer w ) throws IOException {
    	if (drawPoints) {
    		switch (pointType) {
    		case 1:
    			w.write( "rect\t" );
    			break;
    		case 2:
    			w.write( "circle\t" );
    			break;
    		default:
    			w.write( "cross\t" );
    			break;
    		}
    	} else 
    		w.write( "nopoints\t" );
    	
        if (!drawLine)  
            w.write( "noline\t" );
        else if( lineColor == null || lineColor.getRGB() == 0 ) 
        		w.write( "line\t" );
        else
        	    w.write( "" + lineColor.getRed() + "/" + lineColor.getGreen() + "/" + lineColor.getBlue() + "\t");
    		
    	if (!drawFill || fillColor == null)
    		w.write( "nofill\t" );
    	else
    	    w.write( "" + fillColor.getRed() + "/" + fillColor.getGreen() + "/" + fillColor.getBlue() + "\t");
    	w.write( Double.toString(minWindow)  + "\t" + Double.toString(maxWindow) + "\t");
    	
    	if( this.drawSmooth ) w.write( "smoothed\t" );
    	else w.write( "notsmoothed\t" );

		w.write( "\r\n" );
	}
	
    /**
     * Writes the column header, the point header line, then one line per datapoint: a leading tab,
     * the age, the value, the label or an empty field, and the popup rich text when present, each
     * line ending with CRLF. Overlays and underlays follow.
     */
    public void write( Writer w ) throws IOException {
        writeHeader( w, "point" );
        writePointHeader( w );
        Iterator iter = getData();
        while (iter.hasNext()) {
            Datapoint dp = (Datapoint)iter.next();
            w.write( "\t" + (Double.toString(dp.baseAge) + "\t" + (((Double)dp.value).toString()) + "\t") );
            if (dp.label != null)
            	w.write( dp.label + "\t" );
            else
            	w.write( '\t' );
            if (dp.popup != null) writeRichText(w, dp.popup );
            w.write( "\r\n" );
        }
        writeOverlaysAndUnderlays(w);
    }

    /**
     * Only series 0 exists; any other index gives null. The table edits the column's data through
     * a DataSteward using this column's TableInterpreter.
     */
    public DataSeries getSeriesModel( int which ) {
    	if (which != 0) return( null );
		DataSeries series = new DataSeries();
		series.setSingle( new DataSteward( data, new TableInterpreter() ) );
		return( series );
	}
    
    /**
     * Maps datapoints to table cells: column 0 is the base age and column 1 the magnitude.
     * getValue and setValue also handle column 2 as the label and column 3 as the popup, while
     * myNames declares two columns.
     */
    public class TableInterpreter extends DataColumn.TableInterpreter {
    	public String myNames[] = new String[] {"Age", "X" };
    	public String myToolTips[] = new String[] {null, "The x coordinate of the point"};
    	public Class  myClasses[] = new Class[] {Double.class, Double.class};
    	
		public TableInterpreter() {
        	super();
            this.names = myNames;
            this.classes = myClasses;
            this.toolTips = myToolTips;
		}
		
		public Object getValue( Datapoint p, int col ) {
			switch( col ) {
			case 0: return( new Double( p.baseAge ) );
			case 1: return( p.value );
			case 2: return( p.label );
			case 3: return( p.popup );
			}
			return( null );
		}
		
		/**
		 * A null value becomes the empty string first. The age accepts a Double or any text
		 * parseDouble reads; anything else, or NaN, stores 0.0, and the column's age bounds are
		 * then recomputed. The magnitude is parsed with Double.valueOf, which throws
		 * NumberFormatException for text that is not a number.
		 */
		public void setValue( Datapoint p, Object value, int col ) {
		    if(value==null) value = "";
			switch( col ) {
			case 0: double age = Double.NaN; 
			if (value instanceof Double) {
			    age = ((Double)value).doubleValue();
			} else {
			    try {
			        age = Double.parseDouble(value.toString());
			    } catch (Exception e) {
			        age = Double.NaN;
			    }
			}
			if( !Double.isNaN(age) ) {
			    p.baseAge = age;
			} else {
			    p.baseAge = 0.0;
			}
			    PointColumn.this.updateMinMaxAges();
			break;
			case 1: if (value == null) p.value = new Double( 0.0 ); 
			else p.value = Double.valueOf(value.toString());
			break; 
			case 2: p.label = value.toString();
			break;
			case 3: p.popup = value.toString();
			break;
			}
		}
		
		/**
		 * New rows get magnitude 0.0 so that getMag's Double cast works on them.
		 */
		public Datapoint createEmptyDatapoint() {
    		Datapoint p = new Datapoint();
    		p.value = new Double( 0.0 );
    		return( p );
    	}
	}    	
}

/*
 * Builds the Swing panel where the user picks the top and base of a time interval, each either
 * from a list of named stages or as a typed age, and sets the vertical scale and the gray-out
 * option for empty columns. populate fills the two stage combo boxes from the first interval
 * column of a Datastore that matches the unit, and picks which radio button starts selected. Every
 * control event is forwarded to the listener as a change code plus this panel's unit.
 * getSelectedTimes reads the controls through SelectedTimes.setToTP, which also rewrites age and
 * scale fields that do not have focus.
 */
package gui.settings;

import datastore.DataColumn;
import datastore.Datapoint;
import datastore.Datastore;
import datastore.Unit;
import datastore.ZoneColumn;

import gui.Language;
import gui.ModifyTextField;
import gui.TSCreator;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/** 
 * This is the panel which has options for selecting the time period and vertical time scale of the outputted image.
 */
public class TimesPanel extends JPanel implements ItemListener, ActionListener {

	/**
	 * These controls are public because SelectedTimes.setToTP reads the radios, combo boxes, text
	 * fields and checkbox directly from this panel.
	 */
	public JPanel topBasePanel;
	public JLabel jLabel1;
	public JRadioButton topStageRadio;
	public JLabel jLabel4;
	public ButtonGroup bottomButtonGroup;
	public ButtonGroup topButtonGroup;
	public JCheckBox skipEmptyColumnsCheck;
	public ModifyTextField unitsPerMaTF;
	public JLabel jLabel2;
	public JLabel jLabel3;
	public JPanel vertScalePanel;
	public JComboBox baseStage;
	public ModifyTextField baseMY;
	public JRadioButton baseMYRadio;
	public JRadioButton baseStageRadio;
	public JComboBox topStage;
	public ModifyTextField topMY;
	public JRadioButton topMYRadio;

	/**
	 * When null, actionPerformed and itemStateChanged return at once, so no change is ever
	 * reported.
	 */
	public TimesSelectChangeListener listener = null;
	/** The unit that this Times panel is for. */
	public Unit unit = null;
	
	/**
	 * Created on the first getSelectedTimes call and refreshed in place afterwards, so every
	 * caller receives the same object and sees later updates.
	 */
	protected SelectedTimes st = null;
	
	/** This method can be used to run this panel in standalone mode. */
	public static void main(String[] args) {
		JFrame frame = new JFrame();
		// Passes a null listener, so the standalone panel shows its controls but reports no
		// changes.
		frame.getContentPane().add(new TimesPanel(null, new Unit(Language.translate("Ma", true))));
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.pack();
		frame.setVisible(true);
	}

	/**
	 * The unit is set before initGUI because initGUI reads unit.getName(); a null unit is replaced
	 * so that call cannot fail.
	 */
	public TimesPanel(TimesSelectChangeListener l, Unit u) {
		listener = l;
		unit = u;
		if(unit == null)
			unit = new Unit("x");
		initGUI();
	}
	
	/**
	 * Rebuilds the stage lists with the panel's current unit.
	 */
	public void populate(Datastore ds) {
		populate(ds, unit);
	}
	
	/**
	 * A null u keeps the current unit; otherwise the panel switches to u before the lists are
	 * rebuilt.
	 */
	public void populate(Datastore ds, Unit u) {
		DataColumn intervalCol = null;
		
		if(u != null)
			unit = u;
		
		// Try to find the interval column among the interval column names of the unit...
		String[] intervalColNames = unit.getIntervalColNames();
		// Stops at the first name the datastore resolves; a null name array skips the loop,
		// leaving no column, so the stage controls are disabled below.
		for(int i=0;intervalColNames!=null && i<intervalColNames.length;i++) {
			intervalCol = ds.getColumnByName(unit, intervalColNames[i]);
			if(intervalCol != null)
				break;
		}
		
		// Clears the placeholder items set in initGUI and any entries from an earlier populate
		// call.
		topStage.removeAllItems();
		baseStage.removeAllItems();
		
		String unitName = unit.getName();
		
		topMYRadio.setText(unitName + ": ");
		baseMYRadio.setText(unitName + ": ");
		
		// Stage lists are only built from a non-empty ZoneColumn; any other column type is treated
		// like a missing one.
		if(intervalCol != null && intervalCol.data.size() > 0 && intervalCol instanceof ZoneColumn) {
			topStageRadio.setText(Language.translate(intervalCol.getName() + " Name", true));
			baseStageRadio.setText(Language.translate(intervalCol.getName() + " Name", true));
			
			// Walks the drawing data keeping a running top age. The first point and every breaker
			// only set that top; each other point adds a top item at the running top and a base
			// item at its own base age, then moves the top down. Example: a breaker at 0, Jurassic
			// base 201, Triassic base 252 give top items at 0.0 and 201.0 and base items at 201.0
			// and 252.0.
			Iterator stages = intervalCol.getDrawingData();
			double top = Double.NaN;
			boolean addPresent = true;
			while(stages.hasNext()) {
				Datapoint dataP = (Datapoint) stages.next();
				if(dataP.breaker || Double.isNaN(top)) {
					// For a negated unit the stored ages are flipped in sign, matching the
					// reversed top/base comparison in SelectedTimes.
					top = unit.isNegated() ? -dataP.baseAge : dataP.baseAge;
					// The Present entry is added at most once, only to the top list, and only for
					// a non-negated unit whose first word is Myr or Ma, ignoring case. Because the
					// first point always enters this branch, it becomes the first top item.
					if(addPresent && !unit.isNegated() && (unit.getFirstWord().equalsIgnoreCase("Myr") || unit.getFirstWord().equalsIgnoreCase("Ma"))) {
						Datapoint p = new Datapoint();		// add "Present (0 Ma)" to the top of the time interval list...
						p.baseAge = 0;
						p.label = "Present (0 " + unitName + ")";
						// Each item records the combo box that holds it.
						p.parameter = topStage;
						topStage.addItem(p);
						addPresent = false;
					}
				}
				else {
					Datapoint ptop = new Datapoint();
					Datapoint pbase = new Datapoint();

					ptop.baseAge = top;			// save the top age of this drawing part,
					pbase.baseAge = unit.isNegated() ? -dataP.baseAge : dataP.baseAge;	//also put the bottom age on a separate combo box item.
					
					// Using the top or base age of the interval in the naming makes it easier to see where the interval starts and ends
					// (eg. "Triassic (206.0 Ma top)")
					ptop.label = dataP.label + " (" + top + " " + unitName + " top)";
					pbase.label = dataP.label + " (" + pbase.baseAge + " " + unitName + " base)";
					
					ptop.parameter = topStage;
					pbase.parameter = baseStage;
					
					topStage.addItem(ptop);
					baseStage.addItem(pbase);
					// The next interval's top is this interval's base, so adjacent entries share a
					// boundary.
					top = pbase.baseAge;
				}
			}
			topStage.setEnabled(true);
			baseStage.setEnabled(true);
			topStageRadio.setEnabled(true);
			baseStageRadio.setEnabled(true);
			
			// The datastore flags choose whether typed ages or stage names start selected; they
			// only apply when stage lists were built.
			if(ds.setTopToUnitAge)
				topMYRadio.setSelected(true);
			else
				topStageRadio.setSelected(true);
			
			if(ds.setBaseToUnitAge)
				baseMYRadio.setSelected(true);
			else
				baseStageRadio.setSelected(true);
		}
		else {
			topStage.setEnabled(false);
			baseStage.setEnabled(false);
			topStageRadio.setEnabled(false);
			baseStageRadio.setEnabled(false);
		}
		
		// Makes sure each group has a selection, preferring the stage radio when it is enabled and
		// falling back to the typed age otherwise.
		if(!topStageRadio.isSelected() && !topMYRadio.isSelected()) {
			if(topStageRadio.isEnabled())
				topStageRadio.setSelected(true);
			else
				topMYRadio.setSelected(true);
		}
		// Same fallback for the base group.
		if(!baseStageRadio.isSelected() && !baseMYRadio.isSelected()) {
			if(baseStageRadio.isEnabled())
				baseStageRadio.setSelected(true);
			else
				baseMYRadio.setSelected(true);
		}
		// Both flags in the shared settings are cleared after every populate call, whatever
		// selection it made.
		TSCreator.settings.changedDefaultTopAge = false;
		TSCreator.settings.changedDefaultBaseAge = false;
	}
	
	/**
	 * Any exception while building is printed and swallowed, so the panel may end up only partly
	 * built.
	 */
	private void initGUI() {
		String units = unit.getName();
		try {
			GridBagLayout thisLayout = new GridBagLayout();
			thisLayout.rowWeights = new double[] {0.0, 0.0, 0.0, 1.0};
			thisLayout.rowHeights = new int[] {7, 25, 7, 20};
			thisLayout.columnWeights = new double[] {0.1};
			thisLayout.columnWidths = new int[] {7};
			this.setLayout(thisLayout);
			this.setPreferredSize(new Dimension(600, 250));
			this.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
			{
				topBasePanel = new JPanel();
				GridBagLayout topBasePanelLayout = new GridBagLayout();
				topBasePanelLayout.columnWidths = new int[] {7, 57, 45, 72, 7};
				topBasePanelLayout.rowHeights = new int[] {7, 7, 7, 13, 7, 20, -1};
				topBasePanelLayout.columnWeights = new double[] {0.0, 0.0, 0.0, 0.0, 1.0};
				topBasePanelLayout.rowWeights = new double[] {0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0};
				this.add(topBasePanel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
				topBasePanel.setLayout(topBasePanelLayout);
				{
					jLabel1 = new JLabel();
					topBasePanel.add(jLabel1, new GridBagConstraints(0, 0, 4, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
					jLabel1.setText(Language.translate("Top of Interval", true));
				}
				{
					topStageRadio = new JRadioButton();
					topBasePanel.add(topStageRadio, new GridBagConstraints(1, 1, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
					topStageRadio.setText(Language.translate("Age/Stage Name", true));
					topStageRadio.addItemListener(this);
					// The lazily created group makes the two top radios mutually exclusive; the
					// base radios use a separate group.
					getTopButtonGroup().add(topStageRadio);
				}
				{
					topMYRadio = new JRadioButton();
					topBasePanel.add(topMYRadio, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
					topMYRadio.setText(units);
					topMYRadio.addItemListener(this);
					getTopButtonGroup().add(topMYRadio);
				}
				{
					topMY = new ModifyTextField(true, true);
					topBasePanel.add(topMY, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
					// Action events from the age and scale fields go to actionPerformed.
					topMY.addActionListener(this);
				}
				{
					// This placeholder model is emptied by populate.
					ComboBoxModel topStageModel = new DefaultComboBoxModel(new String[] { "Item One", "Item Two" });
					topStage = new JComboBox();
					topBasePanel.add(topStage, new GridBagConstraints(3, 1, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
					topStage.setModel(topStageModel);
					topStage.addItemListener(this);
				}
				{
					jLabel2 = new JLabel();
					topBasePanel.add(jLabel2, new GridBagConstraints(0, 4, 4, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
					jLabel2.setText(Language.translate("Base of Interval", true));
				}
				{
					baseStageRadio = new JRadioButton();
					topBasePanel.add(baseStageRadio, new GridBagConstraints(1, 5, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
					baseStageRadio.setText(Language.translate("Age/Stage Name", true));
					baseStageRadio.addItemListener(this);
					getBottomButtonGroup().add(baseStageRadio);
				}
				{
					baseMYRadio = new JRadioButton();
					topBasePanel.add(baseMYRadio, new GridBagConstraints(1, 6, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
					baseMYRadio.setText(units);
					baseMYRadio.addItemListener(this);
					getBottomButtonGroup().add(baseMYRadio);
				}
				{
					baseMY = new ModifyTextField(true, true);
					topBasePanel.add(baseMY, new GridBagConstraints(2, 6, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
					baseMY.addActionListener(this);
				}
				{
					ComboBoxModel baseStageModel = new DefaultComboBoxModel(new String[] { "Item One", "Item Two" });
					baseStage = new JComboBox();
					topBasePanel.add(baseStage, new GridBagConstraints(3, 5, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
					baseStage.setModel(baseStageModel);
					baseStage.addItemListener(this);
				}
			}
			{
				vertScalePanel = new JPanel();
				this.add(vertScalePanel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
				GridBagLayout vertScalePanelLayout = new GridBagLayout();
				vertScalePanelLayout.rowWeights = new double[] {0.1, 0.0, 0.1};
				vertScalePanelLayout.rowHeights = new int[] {7, 7, 7};
				vertScalePanelLayout.columnWeights = new double[] {0.0, 0.0, 0.1, 1.0};
				vertScalePanelLayout.columnWidths = new int[] {7, 48, 7, 7};
				vertScalePanel.setLayout(vertScalePanelLayout);
				{
					jLabel3 = new JLabel();
					vertScalePanel.add(jLabel3, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
					jLabel3.setText(Language.translate("Vertical Scale:", true));
				}
				{
					unitsPerMaTF = new ModifyTextField(true, true);
					vertScalePanel.add(unitsPerMaTF, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
					// The starting value 1 matches the fallback used by
					// SelectedTimes.getVertScale.
					unitsPerMaTF.setText("1");
					unitsPerMaTF.addActionListener(this);
					unitsPerMaTF.setPreferredSize(new java.awt.Dimension(40, 22));
					unitsPerMaTF.setSize(40, 22);
				}
				{
					jLabel4 = new JLabel();
					vertScalePanel.add(jLabel4, new GridBagConstraints(2, 0, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
					jLabel4.setText(Language.translate("cm per data unit (eg. 1 cm per Myr)", true));
				}
				{
					skipEmptyColumnsCheck = new JCheckBox();
					vertScalePanel.add(skipEmptyColumnsCheck, new GridBagConstraints(0, 2, 4, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
					skipEmptyColumnsCheck.setText(Language.translate("Gray out (and do not draw) columns which do not have data on the selected time interval", true));
					// Checked by default, matching the default of SelectedTimes.skipEmptyColumns.
					skipEmptyColumnsCheck.setSelected(true);
					skipEmptyColumnsCheck.addItemListener(this);
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Created on first use so that both top radios join the same group.
	 */
	private ButtonGroup getTopButtonGroup() {
		if(topButtonGroup == null) {
			topButtonGroup = new ButtonGroup();
		}
		return topButtonGroup;
	}
	
	private ButtonGroup getBottomButtonGroup() {
		if(bottomButtonGroup == null) {
			bottomButtonGroup = new ButtonGroup();
		}
		return bottomButtonGroup;
	}

	/**
	 * Submitting either age field selects both typed-age radios, so top and base switch to typed
	 * mode together. Selecting a radio can also fire an item event, so the listener may be told
	 * about one edit more than once.
	 */
	public void actionPerformed(ActionEvent e) {
		if(listener == null)
			return;
		
		Object source = e.getSource();
		if(source == this.topMY) {
			this.topMYRadio.setSelected(true);
			this.baseMYRadio.setSelected(true);
			listener.timesChanged(TimesSelectChangeListener.TIME_INTERVAL_CHANGED, unit);
		}
		else if(source == this.baseMY) {
			this.baseMYRadio.setSelected(true);
			this.topMYRadio.setSelected(true);
			listener.timesChanged(TimesSelectChangeListener.TIME_INTERVAL_CHANGED, unit);
		}
		else if(source == unitsPerMaTF) {
			listener.timesChanged(TimesSelectChangeListener.VERTSCALE_CHANGED, unit);
		}
	}

	/**
	 * Item events fire both on selection and on deselection, so switching a radio or a combo entry
	 * can notify the listener twice.
	 */
	public void itemStateChanged(ItemEvent e) {
		if(listener == null)
			return;
		
		Object item = e.getItem();
		if(item == topStage || item == baseStage) {
			listener.timesChanged(TimesSelectChangeListener.TIME_INTERVAL_CHANGED, unit);
		}
		else if(item instanceof Datapoint) {
			listener.timesChanged(TimesSelectChangeListener.TIME_INTERVAL_CHANGED, unit);
		}
		else if(item == skipEmptyColumnsCheck) {
			listener.timesChanged(TimesSelectChangeListener.EMPTY_GRAYOUT_CHANGED, unit);
		}
		else if(item == topStageRadio || item == baseStageRadio) {
			listener.timesChanged(TimesSelectChangeListener.TIME_INTERVAL_CHANGED, unit);
		}
		else if(item == topMYRadio || item == baseMYRadio) {
			listener.timesChanged(TimesSelectChangeListener.TIME_INTERVAL_CHANGED, unit);
		}
	}

	/** Creates & returns a struct with the currently selected time zones. The struct will be
	 * synchronized with the settings choosed in the GUI of the TimesPanel.
	 */
	public SelectedTimes getSelectedTimes() {
		// Lazily creates the cached object, then refreshes it on later calls; both paths also
		// update unfocused text fields.
		if(st == null)
			st = new SelectedTimes(this, true);
		else
			st.setToTP(this, true);
		return st;
	}
}

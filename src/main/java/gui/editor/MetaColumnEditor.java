/*
 * Builds a Swing panel for editing one group column: its title, whether that title is drawn, its
 * popup reference text, and the ordered list of its sub-columns. Widgets are built lazily by the
 * getX methods, starting from initialize, and each handler writes straight into the shared col and
 * then calls nodeChanged or nodeStructureChanged, which are empty here and can be overridden to
 * refresh other views. A card layout swaps the sub-column list for a prompt while in moving mode:
 * the Move button enters that mode, and a later call to setMoveToColumn carries the selected
 * sub-columns into a destination group and leaves it, though nothing inside this class makes that
 * call. doEnablings keeps the toolbar buttons in step with the selection and the mode.
 */
package gui.editor;

import datastore.BlockSeriesMetaColumn;
import datastore.DataColumn;
import datastore.EventColumn;
import datastore.FreehandColumn;
import datastore.MetaColumn;
import datastore.PointColumn;
import datastore.RangeColumn;
import datastore.RulerColumn;
import datastore.SequenceColumn;
import datastore.ZoneColumn;

import gui.ModifyTextField;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.border.TitledBorder;
import javax.swing.tree.DefaultTreeModel;

import path.ResPath;

import util.FileUtils;

/**
 * Provides an editor for any hierarchical group of columns, 
 * such as meta-columns and block series.
 * @see gui.editor
 */
public class MetaColumnEditor extends JPanel {
	private static final long serialVersionUID = 1L;
	private JSplitPane splitPane = null;
	private JPanel jPanel = null;
	private JScrollPane popupSP = null;
	private JEditorPane popupEP = null;
	private JToolBar rightToolbar = null;
	private JToolBar bottomToolbar = null;
	private JButton moveUp = null;
	private JButton createB = null;
	private JComboBox colTypeCB = null;
	private JButton moveDown = null;
	private JButton deleteB = null;
	private JPanel titlePanel = null;
	private JTextField titleTF = null;
	private JLabel titleLabel = null;
	private JCheckBox showTitleCB = null;
	private JButton moveB = null;
	private JScrollPane colListSP = null;
	private JList colList = null;
	private JPanel listCardPanel = null;
	private JPanel movingPanel = null;
	private JLabel movingLabel = null;
	private JButton cancelMove = null;

	/**
	 * The group being edited; every handler reads and mutates this object directly, and list
	 * indices in colList are indices into its sub-columns.
	 */
	protected MetaColumn col;
	
	/* Note: When adding new column types, edit getCreateB() and newColStrings.
	 */
	
	protected javax.swing.tree.DefaultTreeModel zoneTreeModel;

	/**
	 * True while the list card is replaced by the moving prompt; doEnablings disables all list
	 * actions while it is set.
	 */
	protected boolean movingMode = false;
	/**
	 * Menu entries for the Create combo box; getCreateB matches these exact texts
	 * case-insensitively, so an entry with no matching branch there creates nothing.
	 */
	protected static final String[] newColStrings = {"Age", "Blank", "Block", 
			"Chron", "Event", "Facies", "Freehand", "Grouping", "Point (graph)", 
			"Range", "Sequence", "Trend"};
	
	/**
	 * Creates an editor for the given group column.
	 */
	public MetaColumnEditor(MetaColumn col, DefaultTreeModel zoneTreeModel) {
		super();
		this.col = col;
		this.zoneTreeModel = zoneTreeModel;
		
		// Must run before the next lines, because titleTF, showTitleCB, listCardPanel and the
		// buttons are all null until the lazy getters reached from initialize create them.
		initialize();
		titleTF.setText(col.getName());
		// Setting the check box fires its item listener when the state changes, which only writes
		// the same value back into col.drawTitle.
		showTitleCB.setSelected(col.drawTitle);
		setMovingMode(false);
	}

	/** sets the moving mode
	 * @param mm the new moving mode */
	public final void setMovingMode(boolean mm){
		movingMode = mm;
		// Cards are shown by the names set with setName in getMovingPanel and getColListSP, which
		// are also the keys used when the cards were added.
		CardLayout cl = (CardLayout) listCardPanel.getLayout();
		if (movingMode)
			cl.show(listCardPanel, movingPanel.getName());
		else
			cl.show(listCardPanel, colListSP.getName());
		// Button states depend on the mode, so they are recomputed after every switch.
		doEnablings();
	}
	
	/** returns whether it is in moving mode
	 * @return whether it is in moving mode */
	public boolean isInMovingMode(){
		return movingMode;
	}
	
	/** Moves the selection to the destination column
	 * @param c the destination column */
	public void setMoveToColumn(DataColumn c){
		// A destination that is not a group moves nothing, but moving mode still ends below.
		if (c instanceof MetaColumn){
			MetaColumn mc = (MetaColumn) c;
			// JList returns selected indices in ascending order, which the index adjustment in the
			// loop relies on; for selection {1,3} the removals are at 1 and then at 2.
			int[] sel = colList.getSelectedIndices();
			DataColumn movee;
			for (int i = 0; i < sel.length; i++){
				// each earlier removal shifts the remaining indices down by one
				movee = col.removeColumn(sel[i] - i);
				mc.addColumn(movee);
			}
			// Both the source and the destination groups changed shape, so each one is reported.
			nodeStructureChanged(col);
			nodeStructureChanged(mc);
		}
		setMovingMode(false);
	}
	
	/** Called after the given column has changed; does nothing here. */
	public void nodeChanged(DataColumn dc){
		
	}
	
	/** Called after the structure of the given column has changed; does nothing here. */
	public void nodeStructureChanged(DataColumn dc){
		
	}

	/** Handles the basic enablings for the editor display */
	public void doEnablings(){
		// In moving mode the list card is hidden, so every list action is turned off regardless of
		// the selection.
		if (isInMovingMode()){
			moveUp.setEnabled(false);
			moveDown.setEnabled(false);
			deleteB.setEnabled(false);
			moveB.setEnabled(false);
		} else {
			// We're not in moving mode...
			int[] sel = colList.getSelectedIndices();
			if (sel.length == 0){
				moveUp.setEnabled(false);
				moveDown.setEnabled(false);
				deleteB.setEnabled(false);
				moveB.setEnabled(false);
			} else {
				// Up is only offered when the topmost selected item is not already first; with 5
				// columns and selection {0,2}, Up is off and Down is on because 2 is not the last
				// index, 4.
				moveUp.setEnabled(sel[0] != 0);
				moveDown.setEnabled(sel[sel.length -1 ] != col.getSubColumnCount() - 1);
				deleteB.setEnabled(true);
				moveB.setEnabled(true);
			}
		}
	}
	
	/**
	 * This method initializes this
	 */
	private void initialize() {
    // The size is only an initial hint; the split pane fills the centre of the border layout.
    this.setSize(397, 336);
	this.setLayout(new java.awt.BorderLayout());
	this.add(getSplitPane(), java.awt.BorderLayout.CENTER);

	}

	/**
	 * This method initializes splitPane	
	 * 	
	 * @return javax.swing.JSplitPane	
	 */
	private JSplitPane getSplitPane() {
		if (splitPane == null) {
			splitPane = new JSplitPane();
			splitPane.setOrientation(javax.swing.JSplitPane.VERTICAL_SPLIT);
			splitPane.setContinuousLayout(false);
			// Gives 90% of any extra height to the upper list area and 10% to the reference pane,
			// with the divider starting 200 pixels down.
			splitPane.setResizeWeight(0.9D);
			splitPane.setTopComponent(getJPanel());
			splitPane.setBottomComponent(getPopupSP());
			splitPane.setDividerLocation(200);
		}
		return splitPane;
	}

	/**
	 * This method initializes jPanel	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getJPanel() {
		if (jPanel == null) {
			jPanel = new JPanel();
			jPanel.setLayout(new java.awt.BorderLayout());
			// The list panel holds title controls on top, the list or moving prompt in the centre,
			// reorder and delete buttons on the right and the create controls at the bottom.
			jPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(5, 5, 5, 5));
			jPanel.add(getRightToolbar(), java.awt.BorderLayout.EAST);
			jPanel.add(getBottomToolbar(), java.awt.BorderLayout.SOUTH);
			jPanel.add(getTitlePanel(), java.awt.BorderLayout.NORTH);
			jPanel.add(getListCardPanel(), java.awt.BorderLayout.CENTER);
		}
		return jPanel;
	}

	/**
	 * This method initializes popupSP	
	 * 	
	 * @return javax.swing.JScrollPane	
	 */
	private JScrollPane getPopupSP() {
		if (popupSP == null) {
			popupSP = new JScrollPane();
			popupSP.setBorder(
				BorderFactory.createCompoundBorder(
					BorderFactory.createTitledBorder(
						null,
						"Information and References",
						TitledBorder.DEFAULT_JUSTIFICATION,
						TitledBorder.DEFAULT_POSITION,
						new Font("Dialog", Font.BOLD, 12),
						new Color(51, 51, 51)),
					BorderFactory.createLineBorder(Color.black, 1)));
			popupSP.setToolTipText("Put references here. The next in this box appears in the Settings when the column is selected, as well as in the popup for the column's title.");
			popupSP.setViewportView(getPopupEP());
		}
		return popupSP;
	}

	/**
	 * This method initializes popupEP	
	 * 	
	 * @return javax.swing.JEditorPane	
	 */
	private JEditorPane getPopupEP() {
		if (popupEP == null) {
			popupEP = new JEditorPane();
			popupEP.setToolTipText("Put references here. The next in this box appears in the Settings when the column is selected, as well as in the popup for the column's title.");
			// The popup text is saved only when the pane loses focus, so edits made while it still
			// has focus are not yet in col.popup.
			popupEP.addFocusListener(new java.awt.event.FocusListener() {

				public void focusLost(java.awt.event.FocusEvent e) {
					// Text is converted from the editing form back to the stored form, the reverse
					// of the conversion applied when the pane is filled below.
					col.popup = DataEditor.convertRichTextFromEditing(popupEP.getText());
				}

				public void focusGained(java.awt.event.FocusEvent e) {
				}
				
			});
			// With no stored popup the pane starts empty, and the first focus loss then writes the
			// converted empty text into col.popup.
			if (col.popup != null)
				popupEP.setText(DataEditor.convertRichTextForEditing(col.popup));
		}
		return popupEP;
	}

	/**
	 * This method initializes rightToolbar	
	 * 	
	 * @return javax.swing.JToolBar	
	 */
	private JToolBar getRightToolbar() {
		if (rightToolbar == null) {
			rightToolbar = new JToolBar();
			rightToolbar.setOrientation(javax.swing.SwingConstants.VERTICAL);
			rightToolbar.setFloatable(false);
			rightToolbar.add(getMoveUp());
			rightToolbar.add(getMoveDown());
			rightToolbar.addSeparator();
			rightToolbar.add(getDeleteB());
			rightToolbar.addSeparator();
			rightToolbar.add(getMoveB());
		}
		return rightToolbar;
	}

	/**
	 * This method initializes bottomToolbar	
	 * 	
	 * @return javax.swing.JToolBar	
	 */
	private JToolBar getBottomToolbar() {
		if (bottomToolbar == null) {
			bottomToolbar = new JToolBar();
			bottomToolbar.setFloatable(false);
			bottomToolbar.setBorder(null);
			bottomToolbar.add(getColTypeCB());
			bottomToolbar.add(javax.swing.Box.createHorizontalStrut(5));
			bottomToolbar.add(getCreateB());
		}
		return bottomToolbar;
	}

	/**
	 * This method initializes moveUp	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getMoveUp() {
		if (moveUp == null) {
			moveUp = new JButton();
			moveUp.setIcon(FileUtils.getImageIcon(ResPath.getPath("gui.arrow_up")));
			moveUp.addActionListener(new java.awt.event.ActionListener() {

				public void actionPerformed(java.awt.event.ActionEvent e) {
					int[] sel = colList.getSelectedIndices();
					// Same guard as in doEnablings, so a disabled state and a direct click agree:
					// nothing moves when the top item is already selected.
					if ((sel.length == 0) || (sel[0] == 0))
						return;
					// Walks the selection top-down, passing an offset of -1 for each selected
					// column, so with selection {2,3} index 2 is shifted before index 3.
					for(int i = 0; i < sel.length; i++){
						col.moveColumn(col.getColumnByIndex(sel[i]), -1);
					}
					nodeStructureChanged(col);
				}
				
			});
		}
		return moveUp;
	}

	/**
	 * This method initializes createB	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getCreateB() {
		if (createB == null) {
			createB = new JButton();
			createB.setText("Create");
			createB.setToolTipText("Create a new column of the selected type and add it to this group.");
			createB.addActionListener(new java.awt.event.ActionListener() {

				public void actionPerformed(java.awt.event.ActionEvent e) {
					// The chosen type text picks one branch; each branch asks the group for a
					// fresh name built from a base word, except Age, which uses a single-space
					// name.
					String sel = colTypeCB.getSelectedItem().toString();
					if (sel.compareToIgnoreCase("Age") == 0)
						col.addColumn(new RulerColumn(" ", true));
					else if (sel.compareToIgnoreCase("Blank") == 0)
						col.addColumn(new DataColumn(col.getNewColumnName("Blank")));
					else if (sel.compareToIgnoreCase("Block") == 0)
						col.addColumn(new ZoneColumn(col.getNewColumnName("Block")));
					else if (sel.compareToIgnoreCase("Chron") == 0){
						// The new chron group is filled with its own child columns via
						// createChronAndZoneColumns before it is added to col.
						BlockSeriesMetaColumn newCol = new BlockSeriesMetaColumn(col.getNewColumnName("Chron"), 1, 2);
						newCol.createChronAndZoneColumns();
						col.addColumn(newCol);
					}
					else if (sel.compareToIgnoreCase("Event") == 0)
						col.addColumn(new EventColumn(col.getNewColumnName("Event")));
					else if (sel.compareToIgnoreCase("Facies") == 0){
						// Facies uses the same series class and setup as Chron, differing only in
						// the second constructor argument.
						BlockSeriesMetaColumn newCol = new BlockSeriesMetaColumn(col.getNewColumnName("Facies"), 2, 2);
						newCol.createChronAndZoneColumns();
						col.addColumn(newCol);
					}
					else if (sel.compareToIgnoreCase("Freehand") == 0){
						col.addColumn(new FreehandColumn(col.getNewColumnName("Freehand")));
					}
					else if (sel.compareToIgnoreCase("Grouping") == 0)
						col.addColumn(new MetaColumn(col.getNewColumnName("group")));
					else if (sel.compareToIgnoreCase("Point (graph)") == 0)
						col.addColumn(new PointColumn(col.getNewColumnName("Point")));
					else if (sel.compareToIgnoreCase("Range") == 0)
						col.addColumn(new RangeColumn(col.getNewColumnName("Range")));
					else if (sel.compareToIgnoreCase("Sequence") == 0)
						col.addColumn(new SequenceColumn(col.getNewColumnName("Sequence"), 1));
					else if (sel.compareToIgnoreCase("Trend") == 0)
						col.addColumn(new SequenceColumn(col.getNewColumnName("Trend"), 2));
					nodeStructureChanged(col);
					// Scrolls the list to its last index after the addition.
					colList.ensureIndexIsVisible(col.getSubColumnCount() - 1);
				}
				
			});
		}
		return createB;
	}

	/**
	 * This method initializes colTypeCB	
	 * 	
	 * @return javax.swing.JComboBox	
	 */
	private JComboBox getColTypeCB() {
		if (colTypeCB == null) {
			colTypeCB = new JComboBox();
			colTypeCB.setToolTipText("A list of all available column types.");
			// Lets the drop-down show all 12 types without a scroll bar.
			colTypeCB.setMaximumRowCount(newColStrings.length);
			for (int i = 0; i < newColStrings.length; i++)
				colTypeCB.addItem(newColStrings[i]);
		}
		return colTypeCB;
	}

	/**
	 * This method initializes moveDown	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getMoveDown() {
		if (moveDown == null) {
			moveDown = new JButton();
			moveDown.setIcon(FileUtils.getImageIcon(ResPath.getPath("gui.arrow_down")));
			moveDown.addActionListener(new java.awt.event.ActionListener() {

				public void actionPerformed(java.awt.event.ActionEvent e) {
					int[] sel = colList.getSelectedIndices();
					// Nothing moves when the bottom item is already selected, matching the enabled
					// state computed in doEnablings.
					if ((sel.length == 0) || (sel[sel.length - 1] == col.getSubColumnCount() - 1))
						return;
					// Walks the selection bottom-up, the mirror of moving up, so with selection
					// {1,2} index 2 is shifted before index 1.
					for(int i = sel.length -1; i >= 0; i--){
						col.moveColumn(col.getColumnByIndex(sel[i]), 1);
					}
					nodeStructureChanged(col);
				}
				
			});
		}
		return moveDown;
	}

	/**
	 * This method initializes deleteB	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getDeleteB() {
		if (deleteB == null) {
			deleteB = new JButton();
			deleteB.setText("Delete");
			deleteB.setToolTipText("Delete the selected column.");
			deleteB.addActionListener(new java.awt.event.ActionListener() {

				public void actionPerformed(java.awt.event.ActionEvent e) {
					// The indices are taken before the dialog opens, and the message reads "this
					// column?" for one selection and "these N columns?" otherwise.
					int[] sel = colList.getSelectedIndices();
					String[] options = {"Delete", "Cancel"};
					int chosen = JOptionPane.showOptionDialog(
							MetaColumnEditor.this, "Are you sure you want to delete " + 
							(sel.length == 1 ? "this column?" : "these " +
									sel.length + " columns?"), "Confirm Column Delete", 
									JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
									null, options, options[0]);
					// showOptionDialog returns the index of the chosen option, so "Delete" at
					// index 0 equals YES_OPTION; "Cancel" gives 1 and closing the dialog gives
					// CLOSED_OPTION, and both leave the group untouched.
					if (chosen != JOptionPane.YES_OPTION){
						return;
					}
					// Removes from the highest index down, so each removal leaves the lower
					// indices still to be removed unchanged; for {1,3}, index 3 goes first and
					// then index 1.
					for(int i = sel.length - 1; i >= 0; i--){
						col.removeColumn(sel[i]);
					}
					nodeStructureChanged(col);
				}
				
			});
		}
		return deleteB;
	}

	/**
	 * This method initializes titlePanel	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getTitlePanel() {
		if (titlePanel == null) {
			titleLabel = new JLabel();
			titleLabel.setText("Title: ");
			titlePanel = new JPanel();
			// titlePanel is already assigned here, so this call returns it at once instead of
			// building a second panel.
			titlePanel.setLayout(new BoxLayout(getTitlePanel(), BoxLayout.X_AXIS));
			titlePanel.add(titleLabel, null);
			titlePanel.add(getTitleTF(), null);
			titlePanel.add(getShowTitleCB(), null);
		}
		return titlePanel;
	}

	/**
	 * This method initializes titleTF	
	 * 	
	 * @return javax.swing.JTextField	
	 */
	private JTextField getTitleTF() {
		if (titleTF == null) {
			titleTF = new ModifyTextField(true, true);
			titleTF.setToolTipText("Title of this group column.");
			// The name is committed only when the field fires an action, which for a JTextField
			// happens on Enter, and not on every keystroke.
			titleTF.addActionListener(new java.awt.event.ActionListener() {

				public void actionPerformed(java.awt.event.ActionEvent e) {
					col.setName(titleTF.getText());
					MetaColumnEditor.this.nodeChanged(col);
				}
				
			});
		}
		return titleTF;
	}

	/**
	 * This method initializes showTitleCB	
	 * 	
	 * @return javax.swing.JCheckBox	
	 */
	private JCheckBox getShowTitleCB() {
		if (showTitleCB == null) {
			showTitleCB = new JCheckBox();
			showTitleCB.setText("Show Title");
			showTitleCB.setToolTipText("Determines whether the group column's title should be drawn on the chart. It is always visible in the Settings as well as the editor.");
			showTitleCB.addItemListener(new java.awt.event.ItemListener() {

				public void itemStateChanged(java.awt.event.ItemEvent e) {
					// Only the drawing flag changes here; no change notification is sent.
					col.drawTitle = showTitleCB.isSelected();
				}
				
			});
		}
		return showTitleCB;
	}

	/**
	 * This method initializes moveB	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getMoveB() {
		if (moveB == null) {
			moveB = new JButton();
			moveB.setText("Move");
			moveB.setToolTipText("Move the selected column to another group.");
			moveB.addActionListener(new java.awt.event.ActionListener() {

				public void actionPerformed(java.awt.event.ActionEvent e) {
					/* the actual work to this method is handled
					 * elsewhere, for which you should see 
					 * {@link setMoveToColumn(DataColumn)}.
					 * All this method does is set the column to
					 * move mode, which sets it up for its next command.
					 */
					setMovingMode(true);
				}
				
			});
		}
		return moveB;
	}

	/**
	 * This method initializes colListSP	
	 * 	
	 * @return javax.swing.JScrollPane	
	 */
	private JScrollPane getColListSP() {
		if (colListSP == null) {
			colListSP = new JScrollPane();
			colListSP.setBorder(
				BorderFactory.createCompoundBorder(
					BorderFactory.createEmptyBorder(5, 5, 5, 5),
					BorderFactory.createLineBorder(Color.black, 1)));
			// This name is the card key used by getListCardPanel and setMovingMode.
			colListSP.setName("colListSP");
			colListSP.setViewportView(getColList());
		}
		return colListSP;
	}

	/**
	 * This method initializes colList	
	 * 	
	 * @return javax.swing.JList	
	 */
	private JList getColList() {
		if (colList == null) {
			// The list shows the group's sub-column list model, so positions in the list are the
			// indices passed to removeColumn, getColumnByIndex and the move handlers.
			colList = new JList(col.getSubColumnListModel());
			colList.addListSelectionListener(new javax.swing.event.ListSelectionListener() {

				public void valueChanged(javax.swing.event.ListSelectionEvent e) {
					// Every selection change re-evaluates which buttons can act on the new
					// selection.
					doEnablings();
				}
				
			});
		}
		return colList;
	}

	/**
	 * This method initializes listCardPanel	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getListCardPanel() {
		if (listCardPanel == null) {
			listCardPanel = new JPanel();
			listCardPanel.setLayout(new java.awt.CardLayout());
			/* add each card; use each card's name as the String, otherwise 
			 * it won't work. */
			listCardPanel.add(getMovingPanel(), getMovingPanel().getName());
			listCardPanel.add(getColListSP(), getColListSP().getName());
				
		}
		return listCardPanel;
	}

	/**
	 * This method initializes movingPanel	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getMovingPanel() {
		if (movingPanel == null) {
			// Places the cancel button in row 1, under the prompt label, which sits in row 0 of
			// the same column.
			GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
			gridBagConstraints1.gridx = 0;
			gridBagConstraints1.ipadx = 0;
			gridBagConstraints1.ipady = 0;
			gridBagConstraints1.gridy = 1;
			GridBagConstraints gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 0;
			gridBagConstraints.fill = GridBagConstraints.NONE;
			gridBagConstraints.ipadx = 0;
			gridBagConstraints.insets = new Insets(0, 0, 0, 0);
			gridBagConstraints.gridy = 0;
			movingLabel = new JLabel();
			movingLabel.setText("Select column to move to in the tree to the left.");
			movingPanel = new JPanel();
			movingPanel.setLayout(new GridBagLayout());
			movingPanel.setName("movingPanel");
			movingPanel.setName("movingPanel");
			movingPanel.add(movingLabel, gridBagConstraints);
			movingPanel.add(getCancelMove(), gridBagConstraints1);
		}
		return movingPanel;
	}

	/**
	 * This method initializes cancelMove	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getCancelMove() {
		if (cancelMove == null) {
			cancelMove = new JButton();
			cancelMove.setText("Cancel Move");
			cancelMove.addActionListener(new java.awt.event.ActionListener() {

				public void actionPerformed(java.awt.event.ActionEvent e) {
					// Leaving moving mode without a destination moves nothing and brings the
					// column list card back.
					setMovingMode(false);
				}
				
			});
		}
		return cancelMove;
	}

	}

/*
 * Shows each grouping of a DataSeries as a stacked block made of a toolbar, a table header and a
 * spreadsheet, with one empty filler panel always kept as the last child. The groupings vector
 * mirrors the display order of the blocks, so add and insert both move the filler back to the end
 * after placing blocks. Each Grouping builds a DatapointTableModel over its GroupingSteward and
 * wires its sheet to the owning ColumnDataEditor for focus tracking and cut/copy/paste.
 * GroupingBar's buttons act on the steward and the DataSeries, then call insert or delete here to
 * update the panel.
 */
package gui.editor;

import datastore.editor.DataSeries;
import datastore.editor.DatapointTableModel;
import datastore.editor.GroupingSteward;

import gui.ModifyTextField;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.table.JTableHeader;

public class GroupingPanel extends JPanel {
  private static final long serialVersionUID = 1L;
  /**
   * Grouping panels in on-screen order; the filler panel is never stored here.
   */
  Vector groupings = new Vector();
  DataSeries data = null;
  ColumnDataEditor editor;
  /**
   * Re-added after every add or insert so it stays at the bottom; delete leaves it in place.
   */
  JPanel emptyPanel = new JPanel();
  
  public GroupingPanel(DataSeries data, ColumnDataEditor editor) {
    this.data = data;
    this.editor = editor;
    super.setSize(super.getPreferredSize());
  }
  
  public void add(GroupingSteward g) {
    Grouping gr = new Grouping(g);
    add(gr);
  }
  
  /**
   * The filler is removed first so that the new block is appended before it, not after it.
   */
  public void add(Grouping g) {
    super.remove(emptyPanel);
    groupings.add(g);
    super.add(g);
    super.add(emptyPanel);
  }
  
  /**
   * Container.add only appends, so the tail from where onward is removed and re-added after g.
   * Example: blocks [A,B,C], insert X where B gives index 1; B and C are removed, the vector
   * becomes [A,X,B,C], then X, B, C and the filler are appended. An unknown where is ignored.
   */
  public void insert(Grouping g, Grouping where) {
    int i = groupings.indexOf(where);
    if(i<0) return;
    
    for(int j=i;j<groupings.size();j++) {
      super.remove((JPanel)groupings.get(j));
    }
    
    super.remove(emptyPanel);
    groupings.insertElementAt(g, i);
    for(int j=i;j<groupings.size();j++) {
      super.add((JPanel)groupings.get(j));
    }
    super.add(emptyPanel);
    
    super.setSize(super.getPreferredSize());
    doLayout();
    validate();
    repaint();
  }
  
  public void delete(Grouping g) {
    groupings.remove(g);
    super.remove(g);
    
    super.setSize(super.getPreferredSize());
    doLayout();
    validate();
    repaint();
  }
  
  public class Grouping extends JPanel { 
    private static final long serialVersionUID = 1L;
    GroupingBar bar;
    SpreadSheet sheet;
    JTableHeader header;
    GroupingSteward stew;

    /** 
     * Constructor for the Grouping class.
     * Sets up the border and layout issues.
     */
    public Grouping(GroupingSteward g) {
      stew = g;
      bar = new GroupingBar();
      
      DatapointTableModel model = new DatapointTableModel(g);
      sheet = new SpreadSheet(model);
      sheet.enableRowInsertRemove();
      // Lets the editor record this sheet as the focused one, which drives the cut and copy
      // enablement.
      sheet.addFocusListener(editor);
      sheet.setExtraMenuActions(editor.getSheetActions());
      model.registerEditorsAndRenderers(sheet);
      
      header = sheet.getTableHeader();
      
      setBorder(BorderFactory.createEmptyBorder(0,0,15,0));
      setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
      
      add(bar);
      add(Box.createRigidArea(new Dimension(0,5)));
      add(header);
      add(sheet);
      
      // Only the first sheet built while no sheet is focused asks for focus.
      if(editor.sheetInFocus==null) sheet.requestFocus();
    }
  
    public void createNewGroupingHere() {
      // The new block's panel goes directly before this one.
      GroupingSteward newStew = data.createGroupingAt(stew, null);
      Grouping g = new Grouping(newStew);
      insert(g, this);
    }
    
    public class GroupingBar extends JToolBar implements ActionListener { 
      private static final long serialVersionUID = 1L;
      public ModifyTextField titleTF = new ModifyTextField(true, true);
      public JButton deleteB = new JButton("Delete Block");
      public JButton moveUp = new JButton("Up");
      public JButton moveDown = new JButton("Down");
      public JButton newB = new JButton("New Block Here");
      /** 
       * Constructor for the GroupingBar class.
       */
      public GroupingBar() {
        titleTF.addActionListener(this);
        deleteB.addActionListener(this);
        newB.addActionListener(this);
        moveUp.addActionListener(this);
        moveDown.addActionListener(this);
        
        titleTF.setToolTipText("This text appears in the series label " +
        		                    "column next to all the datapoints in this " +
        		                    "block.");
        deleteB.setToolTipText("Delete all data up to the next block.");
        newB.setToolTipText("Create a new block and put it right before" +
        		                " this one.");
        moveUp.setToolTipText("Move this block before the previous one.");
        moveDown.setToolTipText("Move this block after the next one.");
        
        add(titleTF);
        addSeparator();
        add(newB);
        addSeparator();
        add(deleteB);
        
        titleTF.setText(stew.getTitle());
 
        doLayout();
        
        // set the maximum size to be unbounded horizontally!
        Dimension d = getPreferredSize();
        // An unbounded width lets the vertical BoxLayout stretch the bar across the panel while
        // its height stays at the preferred value.
        d.width = Integer.MAX_VALUE;
        setMaximumSize(d);
        
        setFloatable(false);
      }
      
      public void actionPerformed(ActionEvent ae) {
        Object source = ae.getSource();
        if(source==titleTF) {
          stew.setTitle(titleTF.getText());
        } else if (source==newB) {
          createNewGroupingHere();
        } else if (source==deleteB) {
          // Deleting the only block would leave the series empty, so a replacement is created
          // first.
          if(data.getNumGroupings()==1) {
            createNewGroupingHere();  // prevent the user from deleting everything!
          }
          // Steward deletion, removal from the series and removal of the panel happen in that
          // order.
          stew.delete();
          data.removeGrouping(stew);
          delete(Grouping.this);
        } else if (source==moveUp) {
          data.moveGrouping(stew, -1);
        } else if (source==moveDown) {
          data.moveGrouping(stew, 1);
        }
      } 
    }
  }
}

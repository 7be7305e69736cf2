package gui.editor;

import datastore.BlockSeriesMetaColumn;
import datastore.DataColumn;
import datastore.EventColumn;
import datastore.MetaColumn;
import datastore.PointColumn;
import datastore.RangeColumn;
import datastore.SequenceColumn;
import datastore.ZoneColumn;
import datastore.editor.DataSeries;
import datastore.editor.DatapointTableModel;
import datastore.editor.GroupingSteward;

import gui.TSCAction;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.Iterator;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

/**
 * A GUI component that contains DatapointTableModel
 * related stuff.
 */
public class ColumnDataEditor extends JPanel implements FocusListener {
  private static final long serialVersionUID = 1L;
  DataColumn col;
  /**
   * The panel that is being shown for the column.
   */
  JComponent singlePanel = null;
  /**
   * The JTabbedPane only needed when a column has multiple series.
   */
  JTabbedPane tabs = null;
  
  DataEditor parent;
  /**
   * The spreadsheet that currently has focus, or null.
   */
  SpreadSheet sheetInFocus = null;

  /**
   * parent stays null here, but setColumn, the focus handlers and getSheetActions all dereference
   * it.
   */
  public ColumnDataEditor() {
    setLayout(new BorderLayout());
    parent = null;
  }
  
  public ColumnDataEditor(DataColumn c, DataEditor parent) {
    setLayout(new BorderLayout());
    this.parent = parent;
    setColumn(c);
  }
  
  /**
   * Replaces any previous data column and DataTableModel
   * that was being edited with a new one.
   * @param c
   */
  public final void setColumn(DataColumn c) {
    
    // first see if we were in moving mode!
    if(singlePanel!=null && singlePanel instanceof MetaColumnEditor) {
      // This must run before removeAll and before col is replaced, because it reads the outgoing
      // panel and hands it the newly chosen column.
      MetaColumnEditor mce = (MetaColumnEditor)singlePanel;
      if(mce.isInMovingMode()) mce.setMoveToColumn(c);
    }
    
    // remove any existing table model editors
    removeAll();
    // Clearing sheetInFocus stops cut and copy from acting on a sheet that is no longer shown.
    // getGroupingPanel may set it again below.
    tabs = null;
    singlePanel = null;
    sheetInFocus = null;
    
    // assign the main column!
    this.col = c;
    
    // for null columns, show just an empty panel
    if(c==null) {
      singlePanel = new JPanel();
      singlePanel.setPreferredSize(new Dimension(400, 300));
      add(singlePanel, BorderLayout.CENTER);
      
    // for non-editable columns, show just a no edit message!
    } else if(!c.isEditable()) {
      singlePanel = new JLabel("<html><center>"+c.getNoEditMessage()+"</center></html>");
      add(singlePanel, BorderLayout.CENTER);
    
    // columns that are SparseBlockTypes, edit by using a tabbed pane and multiple panes
    // in those panes should a grouping panel
    } else if (c instanceof ZoneColumn ||
          c instanceof EventColumn  ||
          c instanceof SequenceColumn ||
          c instanceof PointColumn ||
          c instanceof RangeColumn ||
          ( c instanceof BlockSeriesMetaColumn &&
           !((BlockSeriesMetaColumn)c).treatAsRegularMetaColumn())) {
      
      // A single series is shown without tabs. Otherwise each series gets its own tab, and zero
      // series gives an empty tabbed pane.
      if(col.getNumSeries()==1) {
        DataSeries series = col.getSeriesModel(0);
        singlePanel = getGroupingPanel(series);
        add(singlePanel, BorderLayout.CENTER);
      } else {
        tabs = new JTabbedPane();
        for(int s=0;s<col.getNumSeries();s++) {
          DataSeries series = col.getSeriesModel(s);
          tabs.addTab(col.getSeriesName(s), getGroupingPanel(series));
        }
        add(tabs, BorderLayout.CENTER);
      }
    
    // edit meta columns using a meta column editor
    } else if (c instanceof MetaColumn) {
      // Meta columns need a non-null parent for its tree model.
      singlePanel = new MetaColumnEditor((MetaColumn)c, parent.getTreeModel());
      add(singlePanel, BorderLayout.CENTER);
      
    // other kinds of DataColumns should have nothing here
    } else {
      singlePanel = new JPanel();
      add(singlePanel, BorderLayout.CENTER);
    }
    
    doLayout();
    validate();
    repaint();
    
    // set our actions to reflect the ability to cut/copy/paste
    parent.cutAction.setEnabled(getCanCut());
    parent.copyAction.setEnabled(getCanCopy());
  }

  /**
   * Uses the given DataSeries to create either a single 
   * spread sheet panel, or a grouping panel.
   * @param series DataSeries which have been retrieved from a column.
   * @return The component used to edit the series.
   */
  protected JComponent getGroupingPanel(DataSeries series) {
    // A single series is edited in one sheet, which becomes sheetInFocus. When there are several
    // series, the last one built wins.
    if(series.isSingle()) {
      DatapointTableModel model = new DatapointTableModel(series.getSingle());
      SpreadSheet sheet = new SpreadSheet(model);
      sheet.enableRowInsertRemove();
      sheet.addFocusListener(this);
      sheet.setExtraMenuActions(this.getSheetActions());
      model.registerEditorsAndRenderers(sheet);
      sheetInFocus = sheet;
      return new SpreadSheetPanel(sheet);
      
    } else {
      // Each steward becomes a Grouping through GroupingPanel.add(GroupingSteward), in iterator
      // order.
      GroupingPanel panel = new GroupingPanel(series, this);
      panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
  
      Iterator iter = series.groupingIterator();
      while(iter.hasNext()) {
        GroupingSteward g = (GroupingSteward)iter.next();
        panel.add(g);
      }
      return new JScrollPane(panel);
    }
  }
  
  public TSCAction[] getSheetActions() {
    // The order is cut, copy, paste, and it is handed to each sheet's extra menu.
    TSCAction[] ret = new TSCAction[3];
    ret[0] = parent.cutAction;
    ret[1] = parent.copyAction;
    ret[2] = parent.pasteAction;
    return ret;
  }

  /* (non-Javadoc)
   * @see java.awt.event.FocusListener#focusGained(java.awt.event.FocusEvent)
   */
  public void focusGained(FocusEvent fe) {
    // Focus from other components keeps the previous sheet. focusLost never clears it, so the
    // actions follow the last focused sheet.
    if(fe.getSource() instanceof SpreadSheet) {
      sheetInFocus = (SpreadSheet)fe.getSource();
    }
    
    parent.cutAction.setEnabled(getCanCut());
    parent.copyAction.setEnabled(getCanCopy());
  }
  
  /* (non-Javadoc)
   * @see java.awt.event.FocusListener#focusLost(java.awt.event.FocusEvent)
   */
  public void focusLost(FocusEvent fe) {
    parent.cutAction.setEnabled(getCanCut());
    parent.copyAction.setEnabled(getCanCopy());
  }

  /**
   * Used to set the "enabled" status of the cut action.
   * @return True if a cell is selected in the focused sheet.
   */
  public boolean getCanCut() {
    // Cut has exactly the same requirement as copy.
    return getCanCopy();
  }
  /**
   * Used to set the "enabled" status of the copy action.
   * @return True if a cell is selected in the focused sheet.
   */
  public boolean getCanCopy() {
    // A working row of -1 means no cell is selected.
    return sheetInFocus!=null &&
           sheetInFocus.getWorkingCellRow()!=-1;
  }
  
  /**
   * Used to set the "enabled" status of the paste action.
   * @return True if a cell is selected in the focused sheet and the clipboard holds text.
   */
  public boolean getCanPaste() {
    if (sheetInFocus==null || sheetInFocus.getWorkingCellRow()==-1)
      return false;
    
    Transferable clipboardContents;
    // Access to the system clipboard can throw, for example when it is unavailable or restricted.
    // That is treated as having nothing to paste.
    try {
      clipboardContents = Toolkit.getDefaultToolkit().
      getSystemClipboard().getContents(this);
    } catch(Exception e) {
      return false; // the clipboard may not be accessible
    }
    
   if (clipboardContents!=null &&
       clipboardContents.isDataFlavorSupported(DataFlavor.stringFlavor))
     return true;
   
   return false;
  }
  
  /**
   * Does a copy to clipboard action, followed by
   * a delete of the data  within the selection.
   */
  public void cut() {
    if(sheetInFocus==null) return;
    sheetInFocus.toClipboard(false);
  }

  /**
   * Copies the data within the currently selected cells out to the clipboard.
   */
  public void copy() {
    if(sheetInFocus==null) return;
    sheetInFocus.toClipboard(true);
  }

  /**
   * Attempts to paste what is in the clipboard into the
   * focused sheet at its working cell.
   */
  public void paste() {
    
    Transferable clipboardContents = Toolkit.getDefaultToolkit().
      getSystemClipboard().getContents(this);
    
    if (clipboardContents!=null &&
 clipboardContents.isDataFlavorSupported(DataFlavor.stringFlavor) ) {
      try {
        String clipString = (clipboardContents.
                             getTransferData(DataFlavor.stringFlavor)).
                             toString();
        // Cells are written with their top-left corner at the working cell. Any failure while
        // reading or placing them is ignored silently.
        Object cells[][] = SpreadSheet.stringToCells(clipString);
        
        // With no focused sheet, the clipboard is read but nothing is written.
        if(sheetInFocus!=null) {
          sheetInFocus.setCells(cells, sheetInFocus.getWorkingCellRow(), sheetInFocus.getWorkingCellColumn());
        }
        
      } catch (Exception e) {
        // oops, it didn't work!
      }
    }
  }
}

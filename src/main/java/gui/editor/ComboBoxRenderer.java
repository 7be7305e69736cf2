package gui.editor;

import gui.ErrorHandler;

import java.net.URL;

import javax.swing.JComboBox;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

import util.FileUtils;

/**
 * An array of items can be provided along with an array
 * of data objects.
 * The items are placed in the combo box to
 * be chosen from, and when an item is chosen, the
 * corresponding object from the data array is returned.
 */
public class ComboBoxRenderer extends DefaultTableCellRenderer 
                              implements TableCellRenderer {
  private static final long serialVersionUID = 1L;
  /**
   * items and data are parallel arrays, and data[i] is the stored value for items[i]. setValue
   * needs items to be at least as long as data, and getComboBox needs the reverse.
   */
  Object[] items;
  /**
   * Stores the data that the editor
   * should use for the corresponding
   * item from the items array.
   * May be null for a 1-1 relationship between
   * items and data.
   */
  Object[] data;
  
  /**
   * When true, the combo box will be editable.
   */
  boolean editable = false;

  public ComboBoxRenderer() {}

  public ComboBoxRenderer(Object[] items) {
    this.items = items;
    this.data = null;
  }
    
  public ComboBoxRenderer(Object[] items, Object[] data) {
    this.items = items;
    this.data = data;
  }
  
  /**
   * Allows the items and data arrays to be replaced
   * after this object has been initialized.
   * @param items
   * @param data
   */
  public void set(Object[] items, Object[] data) {
    this.items = items;
    this.data = data;
  }
  
  /**
   * @return Returns the editable.
   */
  public boolean isEditable() {
    return editable;
  }
  /**
   * @param editable The editable to set.
   */
  public void setEditable(boolean editable) {
    this.editable = editable;
  }

  public void turnItemsToImages() {
    if(items==null) return;
    for(int i=0; i<items.length; i++) {
      if(items[i] != null) {
        // Each item's text is treated as a path. A resolved item is replaced in place by HTML
        // image markup. An unresolved item is logged at level 3 and keeps its text.
        URL imgURL = FileUtils.getURL(items[i].toString());
        if(imgURL == null) {
          ErrorHandler.log("Got a null URL for: "+items[i].toString(), 3);
        } else {
          items[i] = "<html><center><img src=\""+(imgURL.toString())+"\"></center></html>";
        }
      }
    }
  }

  /**
   * This shows the item that matches a stored data value. Null, a value not found in data, or a
   * null data array displays the value itself.
   */
  public void setValue(Object value) {
    if(value==null) {
      super.setValue(value);
    } else if (data != null){
      for(int i=0;i<data.length;i++) {
        if(value.equals(data[i])) {
          super.setValue(items[i]);
          return;
        }
      }
      super.setValue(value);
    } else {
      super.setValue(value);
    }
  }
  
  /**
   * 
   * @return A newly created JComboBox filled with our items and data!
   */
  public JComboBox getComboBox() {
    CBRComboBox cb = new CBRComboBox();
    for(int i=0; i<items.length; i++) {
      if(data==null) {
        cb.addItem(items[i]);
      } else {
        cb.addItem(items[i], data[i]);
      }
    }
    
    cb.setEditable(editable);
    return cb;
  }
  
  public class CBRComboBox extends JComboBox {
    private static final long serialVersionUID = 1L;
    protected class Item {
      Object item;
      Object data;
      public String toString() {
        return  item.toString();
      }
    }
    
    public void addItem(Object item, Object data) {
      Item i = new Item();
      i.item = item;
      i.data = data;
      super.addItem(i);
    }
    
    /**
     * Overrides the default implementation so that
     * the corresponding data object is returned.
     */
    public Object getSelectedItem() {
      Object ret = super.getSelectedItem();
      // In an editable box, typed text is not an Item and is returned as it is.
      if(ret instanceof Item) {
        return ((Item)ret).data;
      } else {
        return ret;
      }
    }
  }
}

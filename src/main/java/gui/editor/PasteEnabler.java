/*
 * Enables the paste action only when the data editor's current column editor allows pasting.
 */
package gui.editor;

import gui.TSCAction;

class PasteEnabler implements TSCAction.Enabler {
    final DataEditor dataEditor;
    PasteEnabler(DataEditor dataEditor) {
      this.dataEditor = dataEditor;
    }
    
    public boolean isEnabled() {
      return dataEditor.editor.getCanPaste();
    }
}

/*
 * Shows a window that renders the pattern list built by a PatternManager and can save it as an SVG
 * file. The constructor builds the layout through lazy getters. The north area holds the save row
 * and a hidden how-to text, and the centre holds a scrolling SVG canvas. Building the display
 * panel starts a background thread that generates the document under docLock and only then enables
 * the save button. The save action also holds docLock while writing that document.
 */
package gui;

import datastore.PatternManager;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

import org.apache.batik.swing.gvt.GVTTreeRendererAdapter;
import org.apache.batik.swing.gvt.GVTTreeRendererEvent;
import org.w3c.dom.svg.SVGDocument;

import util.FileUtils;

public class PatternViewer extends JFrame {

	private static final long serialVersionUID = 1L;
	
	protected PatternManager patMan;
	/**
	 * Canvas and scroll pane are created in getDisplayPanel and then used by the drawer thread.
	 */
	TSCSVGCanvas displayCanvas;
	TSCSVGScrollPane displayCanvasPane;
	/**
	 * The document written by Save as SVG, assigned by the drawer thread; both of them access it
	 * only while holding docLock.
	 */
	SVGDocument doc;
	
	/**
	 * Guards doc between the drawer thread and the save action.
	 */
	final Object docLock = new Object();

	private JPanel theContentPane = null;

	private JPanel infoPanel = null;

	private JLabel jLabel = null;

	private JButton saveSVG = null;
	
	private JToggleButton howToEdit = null;
	
	private JPanel jPanel = null;
	
	private JLabel howToLabel = null;
	
	private JPanel displayPanel = null;

	/**
	 * Creates a viewer for the patterns of the given manager
	 */
	public PatternViewer(PatternManager _patMan) {
		this.patMan=_patMan;
		initialize();
	}

	/**
	 * This method initializes this
	 * 
	 * @return void
	 */
	private void initialize() {
        this.setSize(644, 314);
        // setContentPane calls the lazy getters, which build every panel and also start the
        // drawing thread.
        setContentPane(getTheContentPane());
    	setTitle("Pattern Viewer");
	}

	/**
	 * This method initializes theContentPane	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getTheContentPane() {
		// Built on the first call only; later calls return the same panel, as with the other
		// getters.
		if (theContentPane == null) {
			BorderLayout borderLayout = new BorderLayout();
			borderLayout.setHgap(0);
			borderLayout.setVgap(0);
			theContentPane = new JPanel();
			theContentPane.setLayout(borderLayout);
			theContentPane.add(getJPanel(), "North");
			theContentPane.add(getDisplayPanel(), "Center");
		}
		return theContentPane;
	}

	/**
	 * This method initializes infoPanel
	 * 
	 * This contains general info about the pane
	 *
	 * @return javax.swing.JPanel
	 */
	private JPanel getInfoPanel() {
		if (infoPanel == null) {
			GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
			// All in grid row 0: the label at column 0, the save button at column 1 anchored east,
			// and the toggle at column 3; both buttons get a 10-pixel left gap.
			gridBagConstraints3.gridx = 3;
			gridBagConstraints3.insets = new Insets(0, 10, 0, 0);
			gridBagConstraints3.gridy = 0;
			GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
			gridBagConstraints1.gridx = 0;
			gridBagConstraints1.gridy = 0;
			GridBagConstraints gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 1;
			gridBagConstraints.anchor = GridBagConstraints.EAST;
			gridBagConstraints.insets = new Insets(0, 10, 0, 0);
			gridBagConstraints.gridy = 0;
			jLabel = new JLabel();
			jLabel.setText("Save this as an SVG file:");
			infoPanel = new JPanel();
			infoPanel.setLayout(new GridBagLayout());
			infoPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			infoPanel.add(jLabel, gridBagConstraints1);
			infoPanel.add(getSaveSVG(), gridBagConstraints);
			infoPanel.add(getHowToEdit(), gridBagConstraints3);
		}
		return infoPanel;
	}

	/**
	 * This method initializes button
	 * 
	 * The button to export this SVG picture
	 * 
	 * @return javax.swing.JButton
	 */
	private JButton getSaveSVG() {
		if (saveSVG == null) {
			saveSVG = new JButton();
			saveSVG.setText("Save as SVG...");
			// Disabled until the drawer thread has assigned doc.
			saveSVG.setEnabled(false);
			saveSVG.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					JFileChooser chooser = new JFileChooser();
					ExtensionFileFilter eff = new ExtensionFileFilter();
					eff.setDescription("SVG file (*.svg)");
					eff.addExtension("svg", true);
					chooser.setFileFilter(eff);
					// Nothing is written unless the user approves a file in the save dialog.
					int returnVal = chooser.showSaveDialog(PatternViewer.this);
					if (returnVal == JFileChooser.APPROVE_OPTION) {
						// Save the pattern document as SVG
						ActionDialog ad = new ActionDialog("Saving Pattern SVG...");
						ad.setVisible(true);
						// The chosen path is passed through appendExtension with "svg" before the
						// file is opened.
						String absolutePath = FileUtils.appendExtension(chooser.getSelectedFile().getAbsolutePath(), "svg");
						try {
							// Written as UTF-8 while holding docLock, so the write waits if the
							// drawer thread still holds the lock.
							OutputStreamWriter fw = new OutputStreamWriter(new FileOutputStream(absolutePath), "UTF-8");
							synchronized(docLock) {
								ImageGenerator.write(doc, fw);
							}
							fw.close();
						} catch (Exception ex) {
							JOptionPane.showMessageDialog(PatternViewer.this,
									ex.getMessage(), "Error writing pattern SVG",
									JOptionPane.ERROR_MESSAGE);
						} catch (OutOfMemoryError oome) {
							JOptionPane.showMessageDialog(PatternViewer.this,
									"Out of memory!", "Error writing pattern SVG",
									JOptionPane.ERROR_MESSAGE);
						}
						// Reached after success or after either handled failure, so the progress
						// dialog is hidden in those cases.
						ad.setVisible(false);
					}
				}
			});

		}
		return saveSVG;
	}

	/**
	 * This method initializes toggleButton
	 * 
	 * The button that shows howToLabel
	 * 
	 * @return javax.swing.JToggleButton
	 */
	private JToggleButton getHowToEdit() {
		if (howToEdit == null) {
			howToEdit = new JToggleButton();
			howToEdit.setText("How to Edit Patterns");
			howToEdit
					.addItemListener(new ItemListener() {
						public void itemStateChanged(ItemEvent e) {
							// Shows or hides the instructions to match the toggle, then validates
							// so the layout makes room for them.
							howToLabel.setVisible(howToEdit.isSelected());
							PatternViewer.this.validate();
						}
					});
		}
		return howToEdit;
	}

	/**
	 * This method initializes jPanel
	 * 
	 * This is the panel that displays a text with instructions
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJPanel() {
		if (jPanel == null) {
			// howToLabel is created before getInfoPanel builds the toggle whose listener reads it.
			howToLabel = new JLabel();
			howToLabel
					.setText("<html><p>First, save as SVG. Open the resulting file in an editing program such as Adobe Illustrator.</p><p>Notice that your editor's pattern selector lists all TSCreator patterns. To create a new pattern, use your editor to draw a new pattern and add it to your editor's pattern list. Save as SVG and use File->Add Patterns to import into TSCreator. Use this dialog to make sure your patterns were loaded.</p><p><strong>NOTE: </strong> You DO NOT have to draw a box with your pattern like those below. ONLY the patterns listed in your editor's pattern list (along with their names) will be picked up by TSCreator.</p></html>");
			howToLabel.setVisible(false);
			howToLabel.setBorder(BorderFactory.createEmptyBorder(0, 5, 5, 5));
			jPanel = new JPanel();
			jPanel.setLayout(new BorderLayout());
			jPanel.add(getInfoPanel(), "North");
			jPanel.add(howToLabel, "Center");
		}
		return jPanel;
	}

	/**
	 * This method initializes displayPanel
	 * 
	 * This panel displays the current SVG
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getDisplayPanel() {
		if (displayPanel == null) {
			displayPanel = new JPanel();
			displayPanel.setLayout(new BorderLayout());
			displayPanel.setName("displayPanel");
			displayCanvas = new TSCSVGCanvas();
			displayCanvasPane = new TSCSVGScrollPane(displayCanvas);
			displayPanel.add(displayCanvasPane);
			
			// Generates the pattern document off the calling thread, because generation and
			// document loading may take time.
			Thread drawerThread = new Thread() {
				public void run() {
					synchronized(docLock) {
						// doc and the canvas each get the result of a separate generatePatternList
						// call; the save action writes doc.
						doc = patMan.generatePatternList();
						displayCanvas.setDocument(patMan.generatePatternList());
						displayCanvasPane.resetTransform();
						// The listener removes itself on its first call, so the view is reset and
						// recentred once, when the first rendering is prepared.
						displayCanvas.addGVTTreeRendererListener(new GVTTreeRendererAdapter() {
							public void gvtRenderingPrepare(GVTTreeRendererEvent e) {
								displayCanvas.removeGVTTreeRendererListener(this);
								displayCanvasPane.resetTransform();
								displayCanvasPane.recenter();
							}
						});
					}
					// Runs after the lock is released, once doc has been assigned.
					saveSVG.setEnabled(true); // enabled only once doc has been set
				}
			};
			drawerThread.start();

		}
		return displayPanel;
	}

}

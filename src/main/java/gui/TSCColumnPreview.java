/*
 * Draws one DataColumn on its own into an SVG document and shows it in a scrollable Batik canvas.
 * draw() sizes the column from the settings' age span, draws the header and then the data below
 * it, sets the canvas size with borders, adds the popup texts and script, writes the patterns and
 * hands the document to the canvas. With recentering on, the view goes back to 1:1 and is centred
 * once the new document is about to render.
 */
package gui;

import java.awt.BorderLayout;
import java.util.Set;

import javax.swing.JPanel;

import org.apache.batik.swing.gvt.GVTTreeRendererAdapter;
import org.apache.batik.swing.gvt.GVTTreeRendererEvent;
import org.w3c.dom.svg.SVGDocument;

import datastore.DataColumn;
import datastore.PatternManager;

/**
 * Shows one column, drawn on its own with an ImageGenerator, in an SVG canvas.
 */
public class TSCColumnPreview extends JPanel {
	private static final long serialVersionUID = 1L;

	/** The settings the column is drawn with; the caller sets the ages and popups. */
	public Settings settings = new Settings(null);

	protected DataColumn col;
	protected TSCSVGCanvas canvas;
	protected TSCSVGScrollPane scrollPane;
	protected boolean recenterOnRedraw = false;

	public TSCColumnPreview(DataColumn col, TSCSVGUserAgent ua) {
		super(new BorderLayout());
		this.col = col;
		canvas = new TSCSVGCanvas(ua);
		scrollPane = new TSCSVGScrollPane(canvas);
		add(scrollPane, BorderLayout.CENTER);
	}

	public void setRecenterOnRedraw(boolean recenter) {
		recenterOnRedraw = recenter;
	}

	/** Draws the column with the current settings and shows it. */
	public void draw() {
		// With no datastore there is no pattern manager, so no patterns are written.
		PatternManager patMan = TSCreator.db == null ? null : TSCreator.db.patMan;
		ImageGenerator ig = new ImageGenerator(null, settings, patMan);
		Set patternUsageHolder = patMan == null ? null : patMan.getPatternUsageHolder();
		double border = Settings.BORDER_WIDTH;
		// Abs makes the order of the ages irrelevant: top 10 and base 20 at 30 units per MY give a
		// height of 300.
		double dataHeight = Math.abs(settings.topAge - settings.baseAge) * settings.unitsPerMY;
		double width = col.getWidth(settings, ig, dataHeight);
		double headerHeight = col.getHeaderHeight(settings, ig);
		col.drawHeader(ig, border, border, width, headerHeight, settings);
		col.drawData(ig, border, 2 * border + headerHeight, width, dataHeight, settings);
		// Three borders in height (above the header, between header and data, below the data) and
		// two in width.
		ig.setCanvasSize(width + 2 * border, headerHeight + dataHeight + 3 * border);
		if (settings.doPopups) {
			ig.addMouseOverTexts(settings);
			ig.addMouseOverStaticStuff();
		}
		ig.addBrowserScript();
		if (patMan != null)
			patMan.writePatternsToIG(ig, patternUsageHolder);
		SVGDocument doc = ig.getDocument();
		if (recenterOnRedraw) {
			// Added before setDocument so that it sees this document's first rendering.
			canvas.addGVTTreeRendererListener(new GVTTreeRendererAdapter() {
				public void gvtRenderingPrepare(GVTTreeRendererEvent e) {
					// Removing itself limits the reset and recentering to one rendering, so later
					// zooms keep the user's view.
					canvas.removeGVTTreeRendererListener(this);
					scrollPane.resetTransform();
					scrollPane.recenter();
				}
			});
		}
		canvas.setDocument(doc);
	}
}

package gui;

import java.awt.Dimension;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

import org.apache.batik.gvt.GraphicsNode;
import org.apache.batik.swing.JSVGScrollPane;

/** A scroll pane for a TSCSVGCanvas that can go back to 1:1 and centre the document. */
public class TSCSVGScrollPane extends JSVGScrollPane
{
	protected TSCSVGCanvas tscCanvas;

	public TSCSVGScrollPane(TSCSVGCanvas canvas)
	{
		super(canvas);
		tscCanvas = canvas;
	}

	/** Back to 1:1, one SVG unit per screen pixel: undoes the fitting of the viewBox, and any zoom and pan. */
	public void resetTransform()
	{
		AffineTransform at = new AffineTransform();
		AffineTransform fit = tscCanvas.getViewingTransform();
		if (fit != null) {
			// The result undoes the fit. With a fit of x -> 2x + 10, this gives (2x + 10 - 10) / 2
			// = x.
			at.scale(1 / fit.getScaleX(), 1 / fit.getScaleY());
			at.translate(-fit.getTranslateX(), -fit.getTranslateY());
		}
		tscCanvas.setRenderingTransform(at, true);
	}

	/** Scrolls so the document is centred in the view (or starts at its top left when larger). */
	public void recenter()
	{
		GraphicsNode gn = tscCanvas.getGraphicsNode();
		if (gn == null)
			return;
		AffineTransform at = tscCanvas.getRenderingTransform();
		Rectangle2D bounds = at.createTransformedShape(gn.getPrimitiveBounds()).getBounds2D();
		Dimension view = tscCanvas.getSize();
		// For example, a view 800 wide and a document 600 wide at x 50 give dx = 100 - 50 = 50, so
		// the document's left edge lands at 100.
		double dx = (view.width - bounds.getWidth()) / 2 - bounds.getX();
		double dy = (view.height - bounds.getHeight()) / 2 - bounds.getY();
		// A document larger than the view is pinned at its top left instead of centred.
		if (bounds.getWidth() > view.width)
			dx = -bounds.getX();
		if (bounds.getHeight() > view.height)
			dy = -bounds.getY();
		AffineTransform moved = AffineTransform.getTranslateInstance(dx, dy);
		// The shift is applied after the current transform, in screen pixels.
		moved.concatenate(at);
		tscCanvas.setRenderingTransform(moved, true);
	}
}

package gui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import org.apache.batik.swing.JSVGCanvas;

/**
 * The canvas the charts are shown in. It is always dynamic, so the popup script of a chart runs,
 * and it hands mouse moves, presses and exits to its user agent, which shows and hides the popups.
 */
public class TSCSVGCanvas extends JSVGCanvas
{
	public TSCSVGCanvas()
	{
		this(new TSCSVGUserAgent());
	}

	public TSCSVGCanvas(final TSCSVGUserAgent ua)
	{
		// Batik events are enabled, and so is text selection.
		super(ua, true, true);
		// The user agent needs the canvas before any script calls alert, so it is set here.
		ua.canvas = this;
		// The document is kept dynamic so the chart's popup script runs.
		setDocumentState(ALWAYS_DYNAMIC);
		MouseAdapter popupMouse = new MouseAdapter() {
			public void mouseMoved(MouseEvent e) {
				ua.mouseMoved(e);
			}
			public void mousePressed(MouseEvent e) {
				ua.killpopups();
			}
			public void mouseExited(MouseEvent e) {
				// only a shown popup goes; the transect preview shows none, and its popup text
				// stays editable beside it
				if (ua.popup != null)
					ua.killpopups();
			}
		};
		// mouseMoved reaches the adapter only as a motion listener, and presses and exits only as
		// a mouse listener, so it is added as both.
		addMouseListener(popupMouse);
		addMouseMotionListener(popupMouse);
	}
}

package gui;

import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.JToolTip;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

import org.apache.batik.swing.JSVGCanvas;
import org.apache.batik.swing.svg.SVGUserAgentAdapter;
import org.w3c.dom.Element;
import org.w3c.dom.svg.SVGDocument;

/**
 * The user agent of the chart canvases. The chart's script calls alert(id) when the mouse is
 * over a popup shape; the popup text of the element with that id is shown beside the mouse
 * until killpopups() is called.
 */
public class TSCSVGUserAgent extends SVGUserAgentAdapter
{
	public JSVGCanvas canvas = null;
	protected JWindow popup = null;
	protected Point lastMouse = new Point();

	public TSCSVGUserAgent()
	{
	}

	/** Remembers where the mouse is, so popups open beside it. */
	public void mouseMoved(MouseEvent e)
	{
		// Screen coordinates are kept because the popup is a window of its own.
		lastMouse = e.getLocationOnScreen();
	}

	public void killpopups()
	{
		if (popup != null) {
			popup.dispose();
			popup = null;
		}
	}

	public void showAlert(String message)
	{
		if (canvas == null)
			return;
		SVGDocument doc = canvas.getSVGDocument();
		Element popupE = doc == null ? null : doc.getElementById(message);
		// An id with no element or no popuptext shows nothing and leaves any shown popup as it is.
		if (popupE == null || popupE.getAttribute("popuptext").length() == 0)
			return;
		final String text = popupE.getAttribute("popuptext");
		// The window is built on the Swing event thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// Only one popup is shown at a time.
				killpopups();
				popup = new JWindow(SwingUtilities.getWindowAncestor(canvas));
				JToolTip tip = new JToolTip();
				// The popup text is shown as HTML, so any markup in it applies.
				tip.setTipText("<html>" + text + "</html>");
				popup.getContentPane().add(tip);
				popup.pack();
				// The popup opens 12 pixels right of and below the mouse.
				popup.setLocation(lastMouse.x + 12, lastMouse.y + 12);
				popup.setVisible(true);
			}
		});
	}
}

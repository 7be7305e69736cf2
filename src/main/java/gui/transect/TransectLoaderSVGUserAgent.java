/*
 * Routes SVG alerts from the template preview to the TemplateLoader, treating the message as an
 * element id whose popuptext is parsed and passed as a popup index; killpopups passes -1.
 */
package gui.transect;

import org.w3c.dom.Element;
import org.w3c.dom.svg.SVGDocument;

import util.Util;

public class TransectLoaderSVGUserAgent extends gui.TSCSVGUserAgent
{
	TemplateLoader loader = null;

	public TransectLoaderSVGUserAgent(TemplateLoader loader)
	{
		this.loader = loader;
	}

	public void killpopups()
	{
		loader.previewPopupActivated(-1);
	}
	
	public void showAlert(String message)
	{
		String popupID = message;
		
		// Without a canvas, the alert is ignored.
		if (canvas == null)
			return ;
		
		SVGDocument doc = canvas.getSVGDocument();
		Element popupE = doc.getElementById(popupID);
		String text = null;
			if (popupE != null)
				text = popupE.getAttribute("popuptext");
		loader.previewPopupActivated((int)Util.parseDouble(text, -1));
	}
}

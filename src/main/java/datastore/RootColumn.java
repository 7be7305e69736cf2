package datastore;

import gui.FontManager;
import gui.ImageGenerator;
import gui.Settings;

import java.awt.Color;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.swing.JPanel;

import path.ResPath;

import util.Debug;
import util.FileUtils;
import util.ProgramInfo;

/**
 * The topmost column of a table, whose header shows the column name
 * together with the program logo and the company logo.
 */
public class RootColumn extends MetaColumn {
	// The top header will be drawn at 2x the height of the other headers.
	public static double HEADER_HEIGHT_MULTIPLIER = 2;
	public static double LOGO_HEIGHT_MULTIPLIER = 3;

	// We'll shade the top header with this color.
	public static Color HEADER_BGCOLOR = Color.WHITE;
	private double adjustedHeight;

	public RootColumn(String name, Unit unit){
		super(name);
		this.unit = unit;
		adjustedHeight = (myOwnHeaderHeight * LOGO_HEIGHT_MULTIPLIER);
	}

	public RootColumn(RootColumn other){ 
		super(other.name);
		this.unit = other.unit;
		adjustedHeight = (myOwnHeaderHeight * LOGO_HEIGHT_MULTIPLIER);
		// The copy holds the same sub-column objects as the original, not copies of them.
		subColumns.addAll(other.subColumns);
	}

	/**
	 * @return The sub-RootColumn whose unit is equal to the unit
	 * specified as the function argument.  Or, return null if no
	 * child is found with that unit.
	 */
	public RootColumn getChildRoot(Unit qUnit){ 
		Iterator iter = subColumns.iterator();
		while(iter.hasNext()){ 
			DataColumn dc = (DataColumn)iter.next();
			if(dc instanceof RootColumn){
				RootColumn rc = (RootColumn)dc;
				// The first child root with an equal unit wins.
				if(rc.unit.equals(qUnit)){ return rc; }
			}
		}
		return null;
	}

	public DataColumn getFirstChildCol(){ 
		// This fails when there are no sub-columns.
		return (DataColumn)subColumns.elementAt(0);
	}

	@Override
	public JPanel getOptionsPanel(){ 
		// Only a root column without a unit gets an empty options panel.
		if(unit != null){ return super.getOptionsPanel(); }
		if(optionsPanel == null){ optionsPanel = new JPanel(); }
		return optionsPanel;
	}

	@Override
	public void drawHeader(ImageGenerator ig, double startx, double starty, double width,
		double height, Settings settings){
		String bgStyle = "stroke-width: 0; fill: " + Coloring.getStyleRGB(HEADER_BGCOLOR) + ";";
		URL tsLogo = getLogoPath(ResPath.getJarSafeResourceURL("logos.default_tscreator"));
		URL companyLogo = getLogoPath(ResPath.getJarSafeResourceURLFromRootlessPath(
			ProgramInfo.get("TSC_ICON_FILENAME")
		));

		// While drawing, the name band is twice the own header height, not the threefold value set
		// in the constructors. Sub-columns are drawn below this band.
		adjustedHeight =  (myOwnHeaderHeight * HEADER_HEIGHT_MULTIPLIER);

		boolean drawImage = false;
		if(tsLogo != null){ drawImage = true; }
		// The company logo falls back to the program logo, so the second image always has a source
		// whenever the first is drawn.
		if(companyLogo == null){ companyLogo = tsLogo; }

		// Negative values mean not yet computed, so they are filled in lazily on first draw.
		if(myWidth < 0){ myWidth = getWidth(settings, ig, height); }
		if(myHeaderHeight < 0){ myHeaderHeight = getHeaderHeight(settings, ig); }

		ig.drawRect(startx, starty, width, height, bgStyle);

		FontManager fonts = settings.fonts;
		FontManager fonts1 = settings.fonts;
		Font headerFont = fonts.getFont(0).getFont();
		int fontLength = name.length() * headerFont.getSize();
		

		ig.drawString(nameWrap, startx, starty, width, adjustedHeight, 3);
		double imageSize = myOwnHeaderHeight * LOGO_HEIGHT_MULTIPLIER;
		double minimumHeight = imageSize * 2 + fontLength;
		double imagePadding = imageSize * 0.1;
		// Logos are drawn only when the width exceeds two logo sizes plus the name length times
		// the font size. With a header height of 10, a five-letter name and a 12pt font, the logo
		// size is 30 and the width must exceed 120.
		if(width > minimumHeight && tsLogo != null) {
			ig.drawImage(startx + imagePadding, starty + imagePadding, 
				imageSize - imagePadding, imageSize - imagePadding,
			    tsLogo.toString(), null
			);

			// Draw the company icon on the opposite side of the image.
			ig.drawImage(startx + width - imageSize - imagePadding, starty + imagePadding,
			    imageSize - imagePadding, imageSize - imagePadding,
			    companyLogo.toString(), null
			);
		}

		super.drawHeader(
			ig, startx, starty + adjustedHeight ,
			width, height - adjustedHeight, settings
		);
	}

	/**
	 * Computes the height of this column's header.
	 * @return The header height of the metacolumn plus the space
	 * reserved for the logos.
	 */
	@Override
	public double getHeaderHeight(Settings settings, ImageGenerator ig){
		// Extra space is reserved for the logo row on top of the meta-column header.
		return super.getHeaderHeight(settings, ig) + 
			(myOwnHeaderHeight * LOGO_HEIGHT_MULTIPLIER);
	}

	public URL getLogoPath(URL gif_url){
		String gif_string = gif_url.toString();

		URL svg_url = null;
		InputStream svg_stream;
		try{
			// This assumes a three-letter extension, so "logo.gif" is probed as "logo.svg". SVG is
			// preferred, then PNG, then a converted GIF.
			svg_url = new URL(gif_string.substring(0, gif_string.length() - 3) + "svg");
			svg_stream = FileUtils.getInputStream(svg_url.toString());
		}
		catch(Exception e) { svg_stream = null; }
		if(svg_stream != null){ return svg_url; }

		// Otherwise use a png of the same name, if there is one.
		URL png_url = null;
		InputStream png_stream = null;
		try{
			png_url = new URL(gif_string.substring(0, gif_string.length() - 3) + "png");
			png_stream = FileUtils.getInputStream(png_url.toString());
		}
		catch(Exception e) { png_stream = null; }
		if(png_stream != null){
			return png_url;
		}

		// As a last resort, convert the gif itself to a png.
		InputStream gif_stream = null;
		File png_converted_file = null;
		URL png_converted_url = null;

		try{
			gif_stream = FileUtils.getInputStream(gif_url.toString());
		}
		catch(Exception e){ gif_stream = null; }

		if(gif_stream != null){
			try{
				// Create a temporary png file for the converted image.
				png_converted_file = File.createTempFile("converted_gif", ".png");

				// Copy the gif file over to a temp file so we can read it using ImageIO.
				File temp_gif_file = File.createTempFile("copy_of_gif", ".gif");
				FileOutputStream outstream = new FileOutputStream(temp_gif_file);
				byte [] buf = new byte[1024];
				int num_bytes_read = 0;
				while((num_bytes_read = gif_stream.read(buf)) > 0){
					outstream.write(buf, 0, num_bytes_read);
				}
				outstream.close();

				// Write the gif file to a buffered image.
				BufferedImage image = ImageIO.read(temp_gif_file);

				// Write the buffered image to the png file.
				ImageIO.write(image, "png", png_converted_file);

				// Set the URL of the converted file.
				png_converted_url = png_converted_file.toURI().toURL();
			}
			catch(Exception ex){
				Debug.print("Unable to convert gif file to png.  Exception was: " +
					ex.toString());
				// A failed conversion yields null, and a null program logo turns off logo drawing
				// in drawHeader.
				return null;
			}

			Debug.print("Converted gif " + gif_url.toString() + 
				" to png " + png_converted_url.toString());

			// Return the url of the converted png file.
			return png_converted_url;
		}
		Debug.print("gif_image_path " + gif_url.toString() + " does not exist!");
		return null;
	}
}

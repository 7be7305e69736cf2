package gui;

import datastore.DataColumn;
import datastore.MetaColumn;
import datastore.PatternManager;
import datastore.RootColumn;

import java.util.Iterator;
import java.util.Set;

import org.w3c.dom.svg.SVGDocument;

/**
 * @see ImageGenerator.
 */
public class ColumnImageGenerator extends ImageGenerator {
	ColumnImageGenerator(RootColumn rootColumn, Settings settings, PatternManager patMan) {
		super(rootColumn, settings, patMan);
	}

	/**
	 * See superclass's documentation for more info.
	 *
	 * @param column A drawn column for which to draw the image.
	 */
	public SVGDocument drawColumnImage(DataColumn column) throws NoColumnsToDrawException {

		reset();
		double borderWidth = Settings.BORDER_WIDTH;
		double halfBorderWidth = borderWidth / 2;
		double canvas_Width = 0;				// Keep track of the dimensions of the canvas
		double canvas_Height = 0;

		String nameOfFirstRoot = null;
		boolean noRootsSelected = true;

		/** hold all the patterns that we use here */
		Set patternUsageHolder = null;
		if (patMan != null)
			patternUsageHolder = patMan.getPatternUsageHolder();

		// The field settings is swapped for each unit's read-only settings while drawing and put
		// back afterwards.
		Settings settingsBackup = settings; // Backup settings

		Iterator<DataColumn> subRootIter = rootCol.getSubColumns();
		while (subRootIter.hasNext()) {
			DataColumn dc = subRootIter.next();
			if (!(dc instanceof MetaColumn))
				continue;
			MetaColumn subRoot = (MetaColumn)dc;
			
			// Set the unitsPerMY according to what units are used in the top window.
			// Keep in mind that unitsPerMY is settings-specific, which is why we do it here instead of in RootColumn.
			if (!subRoot.isSelected()) {
				// Records the first unselected root so the exception can name it when nothing is
				// drawn.
				if (nameOfFirstRoot == null)
					nameOfFirstRoot = subRoot.getName();
				continue;
			}
			noRootsSelected = false;
			
			// Each unit is drawn with its own settings, because unitsPerMY differs between units.
			Settings subSettings = settingsBackup.getReadOnlySettings(subRoot.unit);
			settings = subSettings;

			// draw a copy of the column specified by the passed DataColumn (the chart root: every unit)
			DataColumn col = column == rootCol ? subRoot : subRoot.getColumnByName(column.getName());
			String content = null;

			// For the chart root, each unit's whole subRoot is drawn; otherwise the column with
			// the same name is looked up, and a missing or non-meta column aborts the image.
			if (!(col instanceof MetaColumn))
				throw new NoColumnsToDrawException(nameOfFirstRoot, noRootsSelected);

			subRoot = (MetaColumn)col;

			// Data height is the age span times unitsPerMY: ages 0 to 10 at 2 units per MY give
			// 20.
			double dataHeight = java.lang.Math.abs(subSettings.topAge - subSettings.baseAge) * subSettings.unitsPerMY;
			double xOffset = canvas_Width;
			// This loop will repeat fetching the subRoot of the column you've chosen, if:
			// (a) That subRoot name is not unique
			// (b) That subRoot has siblings
			// (This may cause the binding for saved images to fail)
			double colWidth = subRoot.getWidth(subSettings, this, dataHeight);
			double colHeaderHeight = subRoot.getHeaderHeight(subSettings, this);
			subRoot.setVariableColoring(subSettings);
			// A border sits above the header, between header and data, and between data and
			// footer: with border 2 and header 30, data starts at y 34.
			subRoot.drawHeader(this, xOffset + borderWidth, borderWidth, colWidth, colHeaderHeight, subSettings);
			subRoot.drawData(this, xOffset + borderWidth, borderWidth + colHeaderHeight + borderWidth, colWidth, dataHeight, subSettings);
			subRoot.drawFooter(this, xOffset + borderWidth, borderWidth + colHeaderHeight + borderWidth + dataHeight + borderWidth, colWidth, subSettings);
			double footerHeight = subSettings.enChartLegend ? subRoot.FOOTER_HEIGHT : 0;
			drawRect(xOffset + halfBorderWidth, halfBorderWidth, borderWidth + colWidth + halfBorderWidth - 1, borderWidth + colHeaderHeight + borderWidth + dataHeight + halfBorderWidth - 1, BORDER_STYLE);
			drawLine(xOffset, borderWidth + colHeaderHeight + halfBorderWidth, xOffset + borderWidth + colWidth + borderWidth, borderWidth + colHeaderHeight + halfBorderWidth, BORDER_STYLE);

			// Adds one border on each side plus one pixel; the height adds three borders plus the
			// footer when the chart legend is on.
			double subWidth = colWidth + 2 * borderWidth + 1;
			double subHeight = colHeaderHeight + dataHeight + 3 * borderWidth + 1 + footerHeight;

			// set the current canvas state
			canvas_Width += subWidth; //expand canvas to show added column
			// Spacing is added while more columns follow, so units are laid out left to right.
			if (subRootIter.hasNext())
				canvas_Width += Settings.SUB_IMAGE_SPACING;
			canvas_Height = java.lang.Math.max(canvas_Height, subHeight);
		}

		// If no unit is selected the width stays 0, which falls under this threshold.
		if (canvas_Width < 4)
			throw new NoColumnsToDrawException(nameOfFirstRoot, noRootsSelected);

		setCanvasSize(canvas_Width, canvas_Height);
		// Restored before the popup and pattern steps, which read the caller's settings.
		settings = settingsBackup; // Restore settings so that the changes we made (if any) here don't propogate

		if (settings.doPopups) {
			addMouseOverTexts(settings);
			addMouseOverStaticStuff();
		}
		addBrowserScript();

		/** Write the collected patterns into the document */
		if (patMan != null)
			patMan.writePatternsToIG(this, patternUsageHolder);

		return doc;
	}
}

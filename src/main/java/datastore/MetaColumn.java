package datastore;

import datastore.ages.AgeConverter;

import gui.FontManager;
import gui.FontOptions;
import gui.ImageGenerator;
import gui.Language;
import gui.LinkProcessor;
import gui.Settings;
import gui.StringWrappingInfo;
import gui.TSCFont;
import gui.TSCreator;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.Writer;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.tree.TreeNode;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import path.ResPath;

public class MetaColumn extends DataColumn
		implements DataColumnChangeListener {

	private static final long serialVersionUID = 1L;
	public static final int FOOTER_MARGIN = 30;
	public static final int FOOTER_GAP = 20;
	
	// results of addColumn() / associate()
	public static final int ADDED = 1;
	public static final int REPLACED = 2;
	public static final int DIDNOTHING = 3;
	public static final int CLAIMED = 4;

	public static final double HEADER_BORDER_WIDTH = Settings.BORDER_WIDTH;
	public static final double COLUMN_BORDER_WIDTH = Settings.BORDER_WIDTH;
	public static final String FOOTER_STYLE = "stroke-width: 2; " +
		"stroke: black; fill : white; ";
	public static final String HEADER_BORDER_STYLE =
		"stroke-width: 3; stroke: black; shape-rendering: geometricPrecision; ";
	public static final String COLUMN_BORDER_STYLE =
		"stroke-width: 3; stroke: black; shape-rendering: geometricPrecision; ";
	
	protected SubColumnListModel subColListModel = new SubColumnListModel();

	public boolean replaceDupes = true;
	public double FOOTER_HEIGHT = 0.0;
	public double COL_NAME_WIDTH = 0.0;
	
	public static int replacedMyNum = 0;

	/**
	 * Child columns. Adding or removing a column notifies the list model
	 * and (un)registers this metacolumn as change listener of the child.
	 */
	public Vector<DataColumn> subColumns = new Vector<DataColumn>() {
		private static final long serialVersionUID = 1L;

		public void add(int i, DataColumn o) {
			super.add(i, o);
			subColListModel.fireColumnsAdded(i, i);
			o.addChangeListener(MetaColumn.this);
		}

		public synchronized boolean add(DataColumn o) {
			super.add(o);
			subColListModel.fireColumnsAdded(size() - 1, size() - 1);
			o.addChangeListener(MetaColumn.this);
			return true;
		}

		public synchronized DataColumn remove(int i) {
			DataColumn ret = super.remove(i);
			subColListModel.fireColumnsRemoved(i, i);
			ret.removeChangeListener(MetaColumn.this);
			return ret;
		}

		// This overloads remove(Object) for DataColumn arguments. The index must be read before
		// removal because indexOf returns -1 afterwards.
		public boolean remove(DataColumn o) {
			int i = indexOf(o);
			if (super.remove(o)) {
				subColListModel.fireColumnsRemoved(i, i);
				o.removeChangeListener(MetaColumn.this);
				return true;
			}
			return false;
		}
	};

	/**
	 * Class footer is used to display the sources of data for each main column:
	 * the names of the drawn columns and their popup messages are listed at
	 * the bottom of the chart.
	 */
	
	public Vector<footer> footerList;
	/**
	 * Each new footer adds its height to FOOTER_HEIGHT and widens COL_NAME_WIDTH, so FOOTER_HEIGHT
	 * must be reset before the list is rebuilt. Names get width/5 - 30 and text gets 4*width/5 -
	 * 50. With width 1000 that is 170 and 750.
	 */
	class footer { 
		// contains the data needed about each footer element
		public StringWrappingInfo colName, colInfo;
		public double maxFontHeight, maxHeight;

		public footer(ImageGenerator ig, DataColumn col, double width) { 
			// col. name and it's popup info
			colName = ig.wrapString(col.getName() + " :: ",
					width/5 - FOOTER_MARGIN, fonts.getFont(12), fileInfo);
			colInfo = ig.wrapString(col.popup, (4*width/5 - FOOTER_MARGIN
					- FOOTER_GAP), fonts.getFont(13), fileInfo);

			// do a little font-height sizing
			maxHeight = Math.max(colName.getHeight(), colInfo.getHeight());
			maxFontHeight = Math.max(colName.getFontHeight(),
					colInfo.getFontHeight());

			// ensures footerSpace is taken into account
			FOOTER_HEIGHT += (maxHeight + maxFontHeight);
			COL_NAME_WIDTH = Math.max(COL_NAME_WIDTH, colName.getWidth());
		}
	}

	/**
	 * updatefooterList() uses preorder tree traversal to validate
	 * that a column has a popup, then puts the corresponding elements
	 * in the class's footer.
	 */
	public void updatefooterList(TreeNode node, ImageGenerator ig, double width) {
		DataColumn dcol = (DataColumn) node;
		// Only shouldDraw filters here, and a column not drawn hides its whole subtree.
		if (node.getChildCount() >= 0 && dcol.shouldDraw()) {
			if (dcol.popup != null && !dcol.popup.isEmpty()) 
				footerList.add(new footer(ig, dcol, width));

			for (Enumeration e = node.children(); e.hasMoreElements();) {
				TreeNode n = (TreeNode) e.nextElement();
				updatefooterList(n, ig, width); // recur
			}
		}
	}

	public void drawFooter(ImageGenerator ig, double startx, double starty, double width,
			Settings settings) {

		if ( !settings.enChartLegend  ) return ;
		
		// need to ensure there is room for footer stuff
		FOOTER_HEIGHT = 0; // otherwise, old size remains in memory
		
		footerList = new Vector<footer>();
		Iterator iter = subColumns.iterator();
		while (iter.hasNext()) {
			DataColumn col = (DataColumn) iter.next();
			updatefooterList(col, ig, width);
		}
		// With no entries nothing is drawn and FOOTER_HEIGHT stays 0. COL_NAME_WIDTH is never
		// reset, so it keeps the widest name seen so far.
		if (footerList.size() == 0) return;	// no mandatory text to display

		// first print header for source info
		StringWrappingInfo heading =
				ig.wrapString("Selected sources of data for main " +
						"column sets", width,
						fonts.getFont(11), fileInfo);
		// The heading adds one font height above its text and one below.
		FOOTER_HEIGHT += (heading.getHeight() + 2*heading.getFontHeight());

		ig.drawRect(startx, starty, width, FOOTER_HEIGHT, FOOTER_STYLE);
		starty += heading.getFontHeight();
		ig.drawString(heading, startx, starty, width, 
				heading.getHeight(), 3);

		// now print the footerList. uses iterator since it's a vector
		Iterator fIter = footerList.iterator();
		starty += (heading.getHeight() + heading.getFontHeight());
		while (fIter.hasNext()) {
			footer colData = (footer) fIter.next();

			ig.drawString(colData.colName, startx + FOOTER_MARGIN, starty,
					width, colData.maxHeight, 9);
			ig.drawString(colData.colInfo, 
			startx + Math.min(COL_NAME_WIDTH, width/5) + 
			FOOTER_MARGIN + FOOTER_GAP, starty,
					width, colData.maxHeight, 9);

			starty += (colData.maxHeight + colData.maxFontHeight);
		}
	}

	public MetaColumn(String colName) {
		this(colName, false);
	}

	public MetaColumn(String colName, boolean ph) {
		super(colName, ph);
		iconPath = ResPath.getPath("icons.col_icon_group");
		setAllowsChildren(true);
	}

	/**
	 * Gets a list model of the columns in this metacolumn.
	 */
	public ListModel getSubColumnListModel() {
		return subColListModel;
	}

	/**
	 * Returns the options panel for this metacolumn.
	 */
	public JPanel getOptionsPanel() {
		if (optionsPanel == null) {
			optionsPanel = new JPanel();
			optionsPanel.setLayout(new BoxLayout(optionsPanel, BoxLayout.Y_AXIS));

			final MetaColumn thisMC = this;

			JButton addCol = new JButton(Language.translate("Add Blank Column", true));
			addCol.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					thisMC.addColumn(new DataColumn(getNewColumnName("Blank")));
				}
			});

			JButton addRuler = new JButton(Language.translate("Add Age Column", true));
			addRuler.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					thisMC.addColumn(new RulerColumn("Age", true));
				}
			});

			optionsPanel.add(addCol);
			optionsPanel.add(addRuler);
		}
		return optionsPanel;
	}

	/**
	 * Child groups are asked first, and they never create a default group. A group whose name
	 * equals metaName, ignoring case, gets a placeholder child named newColName. When nothing
	 * below claims it and defaultHandler is set, a placeholder group metaName is created here and
	 * then claims it. The result is only ever CLAIMED or DIDNOTHING.
	 */
	public int associate(String metaName, String newColName, boolean defaultHandler) {
		Iterator iter = subColumns.iterator();
		int ret = DIDNOTHING;
		while (iter.hasNext()) {
			DataColumn dc = (DataColumn)iter.next();
			if (dc instanceof MetaColumn) {
				MetaColumn mc = (MetaColumn)dc;
				int recurRec = mc.associate(metaName, newColName, false);
				if (recurRec == CLAIMED)
					ret = CLAIMED;
			}
		}
		if (name.compareToIgnoreCase(metaName) == 0) {
			// getColumnByName searches the whole subtree and is case-sensitive, while the metaName
			// match above ignores case.
			if (!replaceDupes || getColumnByName(newColName) == null)
				subColumns.add(new MetaColumn(newColName, true));
			ret = CLAIMED;
		}
		if (ret != CLAIMED && defaultHandler) {
			MetaColumn mc = new MetaColumn(metaName, true);
			subColumns.add(mc);
			ret = mc.associate(metaName, newColName, false);
		}
		return ret;
	}

	/**
	 * Walks only the direct children and stops at the first one whose name matches newCol's,
	 * ignoring case. Groups met before that match are searched recursively with addNotClaimed
	 * false, so a nested group can take the column without this level adding it. The result is
	 * REPLACED if any level replaced, otherwise ADDED if any level added, otherwise DIDNOTHING.
	 */
	public int addColumn(DataColumn newCol, boolean addNotClaimed) {
		Iterator iter = subColumns.iterator();
		int ret = DIDNOTHING;
		boolean needToAdd = false;
		while (iter.hasNext()) {
			DataColumn dc = (DataColumn)iter.next();
			if (dc.name.compareToIgnoreCase(newCol.name) == 0) {
				if (replaceDupes || dc.placeHolder) {
					replacedMyNum = dc.myNum;
					// The matched column is removed only when duplicates are replaced or it is a
					// placeholder. Its myNum is kept in the static replacedMyNum so that the column added
					// below takes its sort position. When neither holds, the old column stays and
					// a second one with the same name is added.
					// A placeholder is in subColumns only; a column in the tree leaves it too.
					if (dc.getParent() == this)
						removeColumn(dc);
					else
						subColumns.remove(subColumns.indexOf(dc));
				}
				needToAdd = true;
				if (!replaceDupes && dc.placeHolder) {
					if (ret == DIDNOTHING)
						ret = ADDED;
				} else
					ret = REPLACED;
				// The break is required: subColumns was just changed, and going on with this
				// iterator would fail.
				break;
			}
			if (dc instanceof MetaColumn) {
				MetaColumn mc = (MetaColumn)dc;
				int recurRet = mc.addColumn(newCol, false);
				if (recurRet == REPLACED)
					ret = REPLACED;
				else if (recurRet == ADDED && ret != REPLACED)
					ret = ADDED;
			}
		}
		if (needToAdd || (addNotClaimed && ret == DIDNOTHING)) {
			// replacedMyNum is static and shared by every MetaColumn. When no match was removed here, it
			// still holds the myNum from the last removal anywhere.
			newCol.myNum = replacedMyNum;
			addColumn(newCol);
		}
		return ret;
	}

	/**
	 * Keeps subColumns, which drives the list model and listener, and the tree children in step.
	 * The child takes this group's fonts as parent and its datastore. It inherits the unit only
	 * when it has none and is not a RootColumn.
	 */
	public void addColumn(DataColumn newCol) {
		subColumns.add(newCol);
		super.add(newCol);
		newCol.fonts.setParent(fonts);
		newCol.setDS(ds);
		if (unit != null && !(newCol instanceof RootColumn) && newCol.unit == null)
			// we'll assume that if they've already got a specified unit, it's "good enough"
			newCol.setUnit(unit);
		fireChange(1, subColumns.size() - 1, subColumns.size() - 1);
	}
	
	/**
	 * where is clamped to 0..size. insertElementAt is not overridden by subColumns, so this fires
	 * no list-model event and does not register this group as change listener of newCol. Unlike
	 * addColumn, the unit is not inherited.
	 */
	public void insertColumn(DataColumn newCol, int where) {
		if (where < 0) where = 0;
		if (where > subColumns.size()) where = subColumns.size();
		subColumns.insertElementAt(newCol, where);
		super.add(newCol);
		newCol.fonts.setParent(fonts);
		newCol.setDS(ds);
		fireChange(1, where, where);
	}

	/**
	* Sorts the child columns by myNum, recursing into placeholder group columns.
	*/
	public void sortTreeByMyNum(){
		sortByMyNum();
		int i = 0;
		Iterator iter = subColumns.iterator();
		while (iter.hasNext()) {
			DataColumn dc = (DataColumn) iter.next();

			// just recur on group-type columns
			if (dc.placeHolder && dc instanceof MetaColumn) {
				MetaColumn mc = (MetaColumn) dc;
				mc.sortTreeByMyNum();
			}
			i++;
		}
	}


	/**
	 * Called by the Datastore at the end of a load operation.
	 * No placeholders should be left in the tree by this point.
	 * If they are, they are deleted.
	 */
	public void clearPlaceholders() {
		// i counts entries as first listed, removed ones included. After a removal it can run past
		// the child count, which stabilizePlaceHolder clamps.
		int i = 0;
		Iterator iter = subColumns.iterator();
		while (iter.hasNext()) {
			DataColumn dc = (DataColumn)iter.next();
			if (dc.placeHolder) {
				if (dc instanceof MetaColumn) {
					// recur
					MetaColumn mc = (MetaColumn)dc;
					// The nested group is cleaned first, so the emptiness test sees what is left
					// after its own placeholders are dropped.
					mc.clearPlaceholders();
					
					if (mc.subColumns.size() != 0)
						mc.stabilizePlaceHolder(this, i);
					else {
						iter.remove();
						TSCreator.logAndShow("ignoring group column " + dc.getName() + " because it is empty.", 
								1);
					}
				} else {
					iter.remove();
					TSCreator.logAndShow("ignoring column " + dc.getName() + " because it is a placeholder but not a grouping.",
							1);
				}
			}
			i++;
		}
	}

	/**
	 * Called by clearPlaceholders.
	 * Turns this placeholder into a regular child of the specified MetaColumn:
	 * it is inserted into the tree at treeIndex and inherits the parent's
	 * fonts and datastore.
	 */
	protected void stabilizePlaceHolder(MetaColumn parent, int treeIndex) {
		placeHolder = false;
		// Clamping puts the group at the end of the parent's tree children.
		if (treeIndex > parent.getChildCount()) { // index beyond the children: clamp it
			TSCreator.logAndShow("stabilizePlaceHolder(): " + getName() + " treeIndex ("
					+ treeIndex + ") too high. (childCount="
					+ parent.getChildCount() + ")", 
					1);
			treeIndex = parent.getChildCount();
		}
		parent.insert(this, treeIndex);
		parent.fireChange(1, treeIndex, treeIndex);
		fonts.setParent(parent.fonts);
		setDS(parent.ds);
	}

	/**
	 * Gets a column with the specified name, or null if there is no such
	 * column.
	 * The column returned can be more than one level deep within this 
	 * column.
	 * @param searchName  Name to search for.  This is case-sensitive.
	 */
	public DataColumn getColumnByName(String searchName) {
		Iterator iter = subColumns.iterator();
		if (name.compareTo(searchName) == 0) return this;

		while (iter.hasNext()) {
			// Depth-first search: this column first, then each child before its subtree, and the
			// first match wins.
			DataColumn dc = (DataColumn)iter.next();
			if (dc.name.compareTo(searchName) == 0)
				return dc;
			if (dc instanceof MetaColumn) { 
				MetaColumn mc = (MetaColumn)dc;
				DataColumn recurRet = mc.getColumnByName(searchName);
				if (recurRet != null)
					return recurRet;
			}
		}
		return null;
	}

	/**
	 * Gets a column with the specified column ID, or null if there is no such
	 * column within this column.
	 * The column returned can be more than one level deep within this 
	 * column.
	 * @param searchID  ID to search for.  This is case-sensitive.
	 * @param recurse   If true, search for columns in this column's child
	 *                  columns.  If false, only return columns that are
	 *                  directly under this column.
	 * @param onlyNotLoaded  If true, ignore columns that already have data
	 *                  loaded.  If false, return columns with data loaded, too.
	 */
	public DataColumn getColumnByID(String searchID, boolean recurse, boolean onlyNotLoaded) {
		Iterator iter = subColumns.iterator();
		while (iter.hasNext()) {
			DataColumn dc = (DataColumn)iter.next();
			// The loaded filter only affects matching, and recursion still descends into loaded
			// groups.
			if ((onlyNotLoaded && !dc.isLoaded) || !onlyNotLoaded)
				if (dc.id.compareTo(searchID) == 0)
					return dc;
			if ((dc instanceof MetaColumn) && recurse) { 
				MetaColumn mc = (MetaColumn)dc;
				DataColumn recurRet = mc.getColumnByID(searchID, recurse, onlyNotLoaded);
				if (recurRet != null)
					return recurRet;
			}
		}
		return null;
	}

	/**
	 * Gets an iterator over the columns directly under this metacolumn.
	 */
	public Iterator<DataColumn> getSubColumns() {
		return subColumns.iterator();
	}

	/**
	 * Get the DataColumn that is i columns from the top level of this MetaColumn.
	 * (None of the children in this MetaColumn's children will be counted!)
	 * @param i  the index of the column to return.  Must be between 0 and the number
	 *           of columns directly under this metacolumn, minus 1.
	 */
	public DataColumn getColumnByIndex(int i) {
		return subColumns.get(i);
	}

	/**
	 * Returns the number of child columns.
	 */
	public int getSubColumnCount() {
		return subColumns.size();
	}

	/**
	 * Returns a string of the form <i>prefix #</i> where <i>#</i> is one more than
	 * the largest number found after <i>prefix</i> in the names of the columns
	 * directly under this MetaColumn (or 1 if there is none).
	 * For instance, if this metacolumn contains columns named "This", "Is",
	 * "Test 1", "Test 2" and "Test 5", calling getNewColumnName("Test") will
	 * return "Test 6".
	 */
	public String getNewColumnName(String prefix) {
		// Digits are collected from anywhere after the prefix. "Test 1a2" yields 12, giving "Test
		// 13". Digit runs beyond int range make parseInt throw.
		prefix += " ";	// e.g. "Test 5" starts with "Test"; "Flagellum5" does not
						// thus "Flagellum1" is *not* a problem
		Iterator iter = subColumns.iterator();
		int biggest = 1;
		while (iter.hasNext()) {
			DataColumn col = (DataColumn)iter.next();
			String name = col.getName();
			// did it start with our prefix?
			if (name.length() >= prefix.length() && 
					name.substring(0, prefix.length()).compareToIgnoreCase(prefix) == 0) {
				String number = "";
				// collect the digits that follow that prefix, if any
				String sub = name.substring(prefix.length());
				for (int i = 0; i < sub.length(); i++) {
					if (Character.isDigit(sub.charAt(i)))
						number += sub.charAt(i);
				}

				if (number.length() > 0) {
					int colNum = Integer.parseInt(number);
					if (colNum >= biggest)
						biggest = colNum + 1;
				}
			}
		}
		return (prefix + biggest);
	}

	/**
	 * Moves the specified column within the list of child columns,
	 * wrapping around at the ends.
	 * The column must be directly under the MetaColumn that you are
	 * calling this routine on.
	 * @param col  the column to move.
	 * @param howFar  how far to move the column.
	 *                positive to move it later in the list,
	 *                negative to move it earlier in the list.
	 */
	public void moveColumn(DataColumn col, int howFar) {
		int curI = subColumns.indexOf(col);
		if (curI < 0) return;
		// % in Java keeps the sign of the dividend, so negative results are wrapped up. With 4
		// columns, curI 1 and howFar -3, (1 - 3) % 4 = -2, which becomes 2.
		int newI = (curI + howFar) % subColumns.size();
		while (newI < 0) newI += subColumns.size();
		if (curI == newI) return;

		// The tree node is moved first. newI then indexes the shortened child list, and the last
		// slot is reached by appending.
		col.removeFromParent();
		if (newI == (subColumns.size() - 1))
			this.add(col);
		else
			insert(col, newI);
		
		DataColumn c = subColumns.remove(curI);
		// Going through the overridden remove and add fires removed and added list events and
		// registers the listener again.
		subColumns.add(newI, c);

		fireChange(3, curI, newI);
	}

	/**
	 * Removes the column from the list of child columns of this MetaColumn,
	 * <b>if it is immediately under this MetaColumn in the hierarchy.</b>
	 * To remove a column that is not immediately under this MetaColumn within
	 * the hierarchy, find its immediate parent, and call parent.removeColumn() on 
	 * it.
	 * @param col  the column to remove.
	 */
	public void removeColumn(DataColumn col) {
		int i = subColumns.indexOf(col);
		if (i < 0)
			return;
		subColumns.remove(i);
		if (col.getParent() == this)
			remove(col);
		fireChange(2, i, i);
	}

	/**
	 * Removes the column at index <i>i</i> from the list of child columns 
	 * of this MetaColumn.
	 */
	public DataColumn removeColumn(int i) {
		DataColumn c = subColumns.remove(i);
		if (c.getParent() == this)
			remove(c);
		fireChange(2, i, i);
		return c;
	}

	public void DataColumnChanged(DataColumnChangeEvent evt) {
		switch (evt.getType()) {
		case 3:
			// Only type 3 events from children refresh their list row.
			subColListModel.fireColumnChanged(evt.getSource());
		}
	}

	/**
	 * Event type 2 with structType 1 for add, 2 for remove and 3 for move.
	 */
	public void fireChange(int structType, int from, int to) {
		DataColumnChangeEvent evt = new DataColumnChangeEvent(this,
				2, structType, from, to);
		fireChange(evt);
	}
	
	public void setParentFontManager(FontManager parentFM) {
		fonts.setParent(parentFM);
		Iterator iter = subColumns.iterator();
		int i = 0;
		while (iter.hasNext()) {
			DataColumn dc = (DataColumn)iter.next();
			dc.setParentFontManager(fonts);
			i++;
		}
	}
	
	public void setDS(Datastore ds) {
		super.setDS(ds);
		Iterator iter = subColumns.iterator();
		int i = 0;
		while (iter.hasNext()) {
			DataColumn dc = (DataColumn)iter.next();
			dc.setDS(ds);
			i++;
		}
	}
	
	public void convertAges(AgeConverter translator) {
		Iterator iter = subColumns.iterator();
		int i = 0;
		while (iter.hasNext()) {
			DataColumn dc = (DataColumn)iter.next();
			dc.convertAges(translator);
			i++;
		}
		updateMinMaxAges();
	}
	
	public double getDataDensity() {
		Iterator iter = subColumns.iterator();
		double ret = 0.0d;
		int i = 0;
		while (iter.hasNext()) {
			DataColumn dc = (DataColumn)iter.next();
			if (dc.shouldDraw()) {
				double density = dc.getDataDensity();
				if (!Double.isInfinite(density))
					ret = Math.max(ret, density);
			}
			i++;
		}
		return ret;
	}
	
	/**
	 * Sets the Unit for this MetaColumn and <b>all child columns</b>.
	 */
	public void setUnitRecurse(Unit u) {
		super.setUnit(u);
		Iterator iter = subColumns.iterator();
		int i = 0;
		while (iter.hasNext()) {
			DataColumn dc = (DataColumn)iter.next();
			if (dc instanceof MetaColumn)
				((MetaColumn)dc).setUnitRecurse(u);
			else
				dc.setUnit(u);
			i++;
		}
	}
	
	/**
	 * Sets the VariableColoring settings of all child columns
	 */
	public void setVariableColoring(Settings s) {
		super.setVariableColoring(s);
		Iterator iter = subColumns.iterator();
		int i = 0;
		while (iter.hasNext()) {
			DataColumn dc = (DataColumn)iter.next();
			dc.setVariableColoring(s);
			i++;
		}
	}

	public int[] getRelevantFonts() {
		int[] ret = FontManager.getRelevantFonts(this.getClass());
		Iterator iter = subColumns.iterator();
		int i = 0;
		while (iter.hasNext()) {
			DataColumn dc = (DataColumn)iter.next();
			ret = FontManager.uniqueArrayUnion(ret, dc.getRelevantFonts());
			i++;
		}
		return ret;
	}
	
	/**
	 * Overrides DataColumn's getFontOptionsPanel() to display options for child
	 * columns as well.
	 */
	public FontOptions getFontOptionsPanel() {
		FontOptions fo = super.getFontOptionsPanel();
		int[] fontsToDo = FontManager.uniqueArraySubtract(getRelevantFonts(),
				FontManager.getRelevantFonts(MetaColumn.class));
		if (fontsToDo.length > 0) {
			JPanel p = fo.addNestedAddPanel();
			p.setBorder(BorderFactory.createTitledBorder("Additional fonts for child columns"));
			fo.addOptions(fontsToDo, true, false);
		}
		return fo;
	}
	
	/**
	 * Sums the widths of the drawn children plus one border between each pair, with none after the
	 * last. The result is cached in myWidth for the drawing methods.
	 */
	public double getWidth(Settings settings, ImageGenerator ig, double dataHeight) {
		Iterator iter = subColumns.iterator();
		double ret = 0;
		DataColumn lastSelColumn = null;
		while (iter.hasNext()) {
			DataColumn col = (DataColumn)iter.next();
			if (col.shouldDraw())
				lastSelColumn = col;
		}
		iter = subColumns.iterator();
		while (iter.hasNext()) {
			DataColumn col = (DataColumn)iter.next();
			if (col.shouldDraw()) {
				ret += col.getWidth(settings, ig, dataHeight);
				if (col != lastSelColumn)
					ret += Settings.BORDER_WIDTH;
			}
		}
		myWidth = ret;
		return ret;
	}
	
	public double getHeaderHeight(Settings settings, ImageGenerator ig) {
		Iterator iter = subColumns.iterator();
		double maxSubHeight = 0.0d;
		while (iter.hasNext()) {
			DataColumn col = (DataColumn)iter.next();
			if (col.shouldDraw())
				maxSubHeight = Math.max(maxSubHeight, col.getHeaderHeight(settings, ig));
		}
		// set header heights to make them all the same
		iter = subColumns.iterator();
		while (iter.hasNext()) {
			DataColumn col = (DataColumn)iter.next();
			if (col.shouldDraw())
				col.setHeaderHeight(maxSubHeight);
		}
		// The title wraps within myWidth, so getWidth must have run first.
		nameWrap = ig.wrapString(name, myWidth, fonts.getFont(0), fileInfo);
		if (name.length() != 0 && drawTitle) {
			Rectangle2D textBounds = ig.getStringBounds(nameWrap);
			myOwnHeaderHeight = textBounds.getHeight();
		} else {
			myOwnHeaderHeight = 0.0d;
		}
		myHeaderHeight = maxSubHeight + myOwnHeaderHeight;
		return myHeaderHeight;
	}
	
	public void setHeaderHeight(double newHeight) {
		// Extra height goes to this group's own title band, and child headers keep theirs. From 40
		// with 15 own, setting 50 gives 25 own.
		myOwnHeaderHeight += (newHeight - myHeaderHeight);
		myHeaderHeight = newHeight;
	}
	
	public void drawHeader(ImageGenerator ig, double startx, double starty,
			double width, double height, Settings settings) {
		// A negative value means not yet computed, so it is computed here.
		if (myWidth < 0.0f)
			myWidth = getWidth(settings, ig, height);
		if (myHeaderHeight < 0.0f)
			myHeaderHeight = getHeaderHeight(settings, ig);
		if (fileInfo != null)
			ig.linkProc = new LinkProcessor(fileInfo);
		else
			ig.linkProc = null;

		Iterator iter = subColumns.iterator();

		if (!(this instanceof RootColumn)) {
			if (name.length() != 0 && drawTitle) {
			
	
		    StringWrappingInfo myWrap = nameWrap;
		    TSCFont titleFont = fonts.getFont(0);
		    double titleFontSize = Math.floor(titleFont.getSize());
		    double myLayer = myWrap.getWidth()*myWrap.getNumLines();
		    double myThreshold = myWidth*2;
		    
		    double originalTitleFontSize = titleFontSize;
		    
		    String myString = this.name;
		    String[] split = myString.split("(\\s)+");
		    
		    // find the widest word of the name
		    int myLength = 0;
		    // The widest word of the name is measured in Arial 14, whatever font is configured,
		    // and marker keeps its index.
		    AffineTransform affinetransform = new AffineTransform();
			FontRenderContext frc = new FontRenderContext(affinetransform,true,true);
		    Font font = new Font("Arial", Font.PLAIN, 14);
		    
		    int marker = 0;
		    int textwidth= 0;
		    for (int x = 0; x < split.length; x++) {
		    	textwidth = (int)(font.getStringBounds(split[x], frc).getWidth());
		        while (textwidth > myLength) {
		        	myLength = textwidth;
		        	marker = x;
		        }
		    }
		    
		    
		    // shrink the font until the name fits in two lines and the widest word fits
		    if (myWrap.getNumLines() > 2 || myLength >= nameWrap.getWidth()) {
		   
		    	// The size drops by one per pass while the title wraps past two lines or the
		    	// widest word is too wide. From 14, the sizes tried are 14 down to 7, and never
		    	// below 7.
		    	while (titleFontSize > 6 && (myWrap.getNumLines() > 2 || myLength >= nameWrap.getWidth())) {
		    		titleFont.setSize(titleFontSize);
		    		myWrap = ig.wrapString(name, this.myWidth, titleFont, fileInfo);
		    		myLayer = myWrap.getWidth()*myWrap.getNumLines();
		    		font = new Font("Arial", Font.PLAIN, (int)titleFontSize);
		    		myLength = (int)(font.getStringBounds(split[marker], frc).getWidth());
		    		titleFontSize--;
		    		
		    	}
		    }
		    
				ig.drawString(myWrap, startx, starty,
						width, myOwnHeaderHeight, 3); 
		    // The original size is restored, so later uses of this font object start from the
		    // configured size.
		    titleFontSize = originalTitleFontSize;
		    titleFont.setSize(titleFontSize);		    
			}
		}
		
		if (popup != null && settings.doPopups) {
			ig.pushGrouping();
			ig.doPopupThings(this.popup, fileInfo);
			// A half-transparent rectangle over the title band carries the popup.
			ig.drawRect(startx, starty, width, myOwnHeaderHeight,
					"stroke-width: 0; opacity: 0.5; fill: red;");
			ig.popGrouping();
		}
		
		double saveStartx = startx;
		DataColumn lastSelColumn = null;
		while (iter.hasNext()) {
			DataColumn col = (DataColumn)iter.next();
			if (col.shouldDraw()) {
				col.drawHeader(ig, startx, starty+myOwnHeaderHeight, col.myWidth,
						height-myOwnHeaderHeight, settings);
				startx += col.myWidth;
				startx += Settings.BORDER_WIDTH;
				lastSelColumn = col;
			}
		}
		
		startx = saveStartx;
		iter = subColumns.iterator();
		while (iter.hasNext()) {
			DataColumn col = (DataColumn)iter.next();
			if (col.shouldDraw()) {
				startx += col.myWidth;
				if (col != lastSelColumn)
					ig.drawLine(startx + (HEADER_BORDER_WIDTH/2), 
								starty+myOwnHeaderHeight + col.myHeaderHeight/2,
								startx + (HEADER_BORDER_WIDTH/2),
								starty+height + HEADER_BORDER_WIDTH/2,
								HEADER_BORDER_STYLE);
				startx += Settings.BORDER_WIDTH;
			}
		}
	}
	
	/**
	 * Marks the given column and all its drawn descendants as standard chronostratigraphy.
	 */
	public void setIsStdChrontoAllChildCols(TreeNode node){
		DataColumn dcol = (DataColumn) node;
		if (node.getChildCount() >= 0 && dcol.shouldDraw()) {
			dcol.isStdChron = true;
			Enumeration e = node.children();
			// Recursively apply this method to all children of the node
			while (e.hasMoreElements()) {
				TreeNode n = (TreeNode) e.nextElement();
				setIsStdChrontoAllChildCols(n); // recur
			}
		}
		return;
	}

	public void drawData(ImageGenerator ig, double startx, double starty,
			double width, double height, Settings settings) {
		if (myWidth < 0.0f)
			myWidth = getWidth(settings, ig, height);
		if (myHeaderHeight < 0.0f)
			myHeaderHeight = getHeaderHeight(settings, ig);

		DataColumn col = null;		
		Iterator iter = subColumns.iterator();
		
		double saveStartx = startx;
		double headerStartx = -1, headerStarty = -1, headerWidth = -1, headerHeight = -1;
		DataColumn lastSelColumn = null;
		int insID=-1;
		// after a data-mining column has been inserted, drawing resumes right after it
		while(true) {
			int colID=0;
			iter = subColumns.iterator();
			if(insID!=-1){
				while(iter.hasNext()) {				
					col=(DataColumn)iter.next();
					if(++colID==insID)break;
				}
			}
			PointColumn cc=null;
			PointColumn pc=null;
			DataColumn intervalCol=null;

		// look for interval columns (eventCols and RangeCols):
		while (iter.hasNext()) {
			col = (DataColumn)iter.next();
			// Only the first column that has a unit chooses the interval column. Its unit's
			// interval names are tried in order, and a lookup that throws is logged before the
			// next name is tried.
			if (intervalCol == null && col.unit != null) {
				// look for a column with like Units:
				String[] intervalColNames = col.unit.getIntervalColNames();
				for (int i = 0; intervalColNames != null && i < intervalColNames.length; i++) {
					try {
						intervalCol = ds.getColumnByName(col.unit, intervalColNames[i]);
						if (intervalCol != null) {
							break;
						}
					} catch (Exception e) {
						System.out.println(e.getMessage());
					}
				}
			}
			if (!col.shouldDraw()){
				continue;
			}
			boolean check=false;
			isIntervalCol = false;
			setColBG = false;
			// Event and range columns get the interval column drawn behind them first. The
			// isIntervalCol and setColBG flags are reset before every column.
			if (((col instanceof EventColumn) || (col instanceof RangeColumn)) && (settings.enEventColBG == true)
					&& intervalCol != null) {
				isIntervalCol = true;
				intervalCol.drawData(ig, startx, starty, col.myWidth, height,
						settings);
				setColBG = true;
			}
			if(col.getName().equalsIgnoreCase("Standard Chronostratigraphy")) {
				setIsStdChrontoAllChildCols(col); // set to true all column children of this column
			}
			col.drawData(ig, startx, starty, col.myWidth, height,
					settings);
			colID++;
			startx += col.myWidth;
			startx += Settings.BORDER_WIDTH;
			lastSelColumn = col;

			if (col instanceof PointColumn) {
				if (col.dataMiningColumnDrawing) {
					PointColumn opc = (PointColumn) col;
					PointColumn.PCOptionsPanel pointOptions = (PointColumn.PCOptionsPanel) opc.optionsPanel;
					// The fill colour comes from the first selected option, in the order
					// frequency, minimum, maximum, average, rate of change.
					if ((opc.dataMiningColumnDrawing && (pointOptions.bFrequency
							.isSelected() || pointOptions.bMinimum.isSelected()
							|| pointOptions.bMaximum.isSelected()
							|| pointOptions.bAverage.isSelected() || pointOptions.bRateOfChange
							.isSelected()))) {
						pc = new PointColumn(opc.extraColumnHeaderName);
						pc.data = Collections
								.synchronizedSortedSet(new TreeSet<Datapoint>(
										new Datapoint.Comparator()));
						pc.name = opc.extraColumnHeaderName;
						pc.dataMiningColumnDrawing = false;
						pc.drawExtraColumn = false;

						if (pointOptions.bFrequency.isSelected()) {
							pc.fillColor = new Color(255, 0, 0);
						} else if (pointOptions.bMinimum.isSelected()) {
							pc.fillColor = new Color(0, 255, 0);
						} else if (pointOptions.bMaximum.isSelected()) {
							pc.fillColor = new Color(0, 0, 255);
						} else if (pointOptions.bAverage.isSelected()) {
							pc.fillColor = new Color(0, 200, 255);
						} else if (pointOptions.bRateOfChange.isSelected()) {
							pc.fillColor = new Color(0, 255, 255);
						}

						for (int i = 0; i < opc.newX.length; i++) {
							Datapoint dp = new Datapoint();
							dp.baseAge = opc.newY[i];
							dp.value = opc.newX[i];
							// Only points with topAge <= baseAge <= settings.baseAge are kept.
							// With ages 0 to 65, a point at 70 is dropped.
							if( (settings.topAge <= dp.baseAge)  && (settings.baseAge >= dp.baseAge) )
								pc.addData(dp);

						}
						insID=subColumns.indexOf(col)+1;
						break;
					}
				}
			}else{
				if(col instanceof ChronColumn){
					if( col.dataMiningColumnDrawing){
						ChronColumn occ = (ChronColumn) col;
						check=true;

						cc = new PointColumn(occ.extraColumnHeaderName);
						cc.data = Collections
								.synchronizedSortedSet(new TreeSet<Datapoint>(
										new Datapoint.Comparator()));
						cc.name = occ.extraColumnHeaderName;
						cc.dataMiningColumnDrawing = false;
						cc.drawExtraColumn = false;
						cc.fillColor = new Color(247, 202, 201);

						double[][] polarityChronFrequencyResult = occ.polarityChronFrequencyResult;
						double[] newX = polarityChronFrequencyResult[0];
						double[] newY = polarityChronFrequencyResult[1];
						for (int i = 0; i < newX.length; i++) {
							Datapoint dp = new Datapoint();
							dp.baseAge = newY[i];
							dp.value = newX[i];
							if( (settings.topAge <= dp.baseAge)  && (settings.baseAge >= dp.baseAge) )
								cc.addData(dp);

						}
						insID=subColumns.indexOf(col)+1;
						break;
					}
				}
			}	
		}

		if(insID!=-1 && col!=null && (pc!=null || cc!=null)){
			String name;
			if (col instanceof PointColumn) {
				PointColumn opc = (PointColumn) col;
				name = opc.extraColumnHeaderName + " Window "
						+ opc.windowSize + " Myr, Step Size " + opc.stepSize
						+ " Myr";
				pc.setName(name);
			} else if (col instanceof ChronColumn) {
				ChronColumn occ = (ChronColumn) col;
				name = occ.extraColumnHeaderName + " Window "
						+ occ.windowSize + " Myr, Step Size " + occ.stepSize
						+ " Myr";
				cc.setName(name);
			}
			// The derived column is inserted only if no direct child already has its full name,
			// ignoring case. Later redraws therefore find it and do not add it again.
			boolean colExists = false;
			Iterator it = subColumns.iterator();
			while (it.hasNext()) {
				DataColumn dc = (DataColumn) it.next();
				String cname = dc.name;
				DataColumn dcc = null;
				if (col instanceof PointColumn)
					dcc = pc;
				else if (col instanceof ChronColumn)
					dcc = cc;
				if (cname.equalsIgnoreCase(dcc.name)) {
					colExists = true;
					break;
				}
			}

			if (!colExists) {
				if (col instanceof PointColumn) {
					pc.dataMiningColumnDrawing = false;
					pc.dataMiningColumnDrawing = false;
					if (pc.drawScale) 
						pc.drawScale = true;
					insertColumn(pc, insID);
				}else if(col instanceof ChronColumn){
					cc.dataMiningColumnDrawing = false;
					cc.dataMiningColumnDrawing = false;
					if (cc.drawScale) 
						cc.drawScale = true;
					insertColumn(cc, insID);
				}	    		
			}else{
				pc=null;
				cc=null;
			}
			iter=null;
		}else
			break;
    	}//while(true)

        startx = saveStartx;
        iter = subColumns.iterator();
        while (iter.hasNext()) {
          col = (DataColumn) iter.next();
          if (col.shouldDraw()) {
            startx += col.myWidth;
            if (col != lastSelColumn) {
              ig.drawLine(startx + COLUMN_BORDER_WIDTH / 2,
                      starty - COLUMN_BORDER_WIDTH / 2,
                      startx + COLUMN_BORDER_WIDTH / 2,
                      starty + height + COLUMN_BORDER_WIDTH / 2,
                      COLUMN_BORDER_STYLE);

              startx += Settings.BORDER_WIDTH;
            }
          }
          // cleanupDrawing runs for every event column after drawing, whether or not it was drawn.
          if (col instanceof EventColumn) {
            ((EventColumn)col).cleanupDrawing();
          }
        }
      }
	
	public void updateMinMaxAgesMetaOnly() {
		Iterator iter = subColumns.iterator();
		while (iter.hasNext()) {

			DataColumn dc = (DataColumn)iter.next();
			if (dc instanceof MetaColumn)
				((MetaColumn) dc).updateMinMaxAgesMetaOnly();

			
			// Ranges are only widened. Groups are updated before being folded in, and a starting
			// range wider than the children's remains.
			minAge = Math.min(minAge, dc.minAge);			
			maxAge = Math.max(maxAge, dc.maxAge);
		}
	}	
	
	public void updateMinMaxAges() {
		Iterator iter = subColumns.iterator();
		while (iter.hasNext()) {
			DataColumn dc = (DataColumn)iter.next();
			
			// these checks have no effect
			if( (!Double.isInfinite(dc.minAge)) && (!Double.isNaN(dc.minAge)) ){}
			
			// Only direct children are read. Math.min and Math.max return NaN if a child age is
			// NaN.
			minAge = Math.min(minAge, dc.minAge);
			
			if( (!Double.isInfinite(dc.maxAge)) && (!Double.isNaN(dc.maxAge)) ){}
			
			maxAge = Math.max(maxAge, dc.maxAge);
		}
	}
	
	public boolean grayOutIfEmpty(double topAge, double baseAge, boolean en) {
		boolean lastGO = grayedOut;
		// The root is never grayed. Any other group is grayed unless some child is not, and every
		// child is asked so each updates its own state.
		if (isRoot())
			grayedOut = false;
		else
			grayedOut = true;
		Iterator iter = subColumns.iterator();
		while (iter.hasNext()) {
			DataColumn dc = (DataColumn)iter.next();
			if (!dc.grayOutIfEmpty(topAge, baseAge, en))
				grayedOut = false;
		}
		if (lastGO != grayedOut)
			setName(name);
		fireChange(3);
		return grayedOut;
	}
	
	/**
	 * a metacolumn returns true only if itself and at least one of its
	 * subcolumns return true
	 */
	public boolean shouldDraw() {
		boolean sup = super.shouldDraw();
		if (sup == false)
			return sup;
		Iterator iter = subColumns.iterator();
		while (iter.hasNext()) {
			DataColumn dc = (DataColumn)iter.next();
			if (dc.shouldDraw())
				return true;
		}
		return false;
	}
	
	public void setLoaded(boolean l) {
		isLoaded = l;
		Iterator iter = subColumns.iterator();
		while (iter.hasNext()) {
			DataColumn dc = (DataColumn)iter.next();
			dc.setLoaded(l);
			
		}
	}

	public void readSettings(Element element, Settings settings) {
		super.readSettings(element, settings);
		
		NodeList nl = element.getChildNodes();
		int numReadColumns = 0;
		for (int nodeIndex = 0; nodeIndex < nl.getLength(); nodeIndex++) {
			Node node = nl.item(nodeIndex);
			// column?
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				if (node.getNodeName().compareToIgnoreCase("column") == 0) {
					Element column = (Element)node;
					try {
						String colID = column.getAttribute("id");
						DataColumn loadee = getColumnByID(colID, false, true);
						
						// look further
						if (loadee == null) {
							// IDs not found directly have the form "type:name", where type is
							// Class.toString() of DataColumn or RulerColumn. Any other type, or a
							// missing name token, skips the entry.
							StringTokenizer st = new StringTokenizer(colID, ":");
							try {
								String colType = st.nextToken();
								String colName = st.nextToken();
								if (colType.compareTo(DataColumn.class.toString()) == 0)
									loadee = new DataColumn(colName);
								else if (colType.compareTo(RulerColumn.class.toString()) == 0)
									loadee = new RulerColumn(colName);
								
								if (loadee != null) {
									// add the column, perhaps replacing a placeholder
									addColumn(loadee, true);
								}
							} catch (NoSuchElementException nsee) {
							}
						}
						
						if (loadee != null) {
							loadee.readSettings(column, settings);
							loadee.fonts.setParent(this.fonts);
							
							int curIndex = subColumns.indexOf(loadee);
							if (curIndex > 0) {
								// The move target is curIndex plus this offset, modulo size, which
								// is numReadColumns + 1. Saved columns therefore line up after
								// index 0 in file order. For example, the first one found at index
								// 3 goes to 1, and the next one at index 5 goes to 2. A column
								// already at index 0 is neither moved nor counted.
								moveColumn(loadee, numReadColumns - curIndex + 1);
								numReadColumns ++;
							}
						}
					} catch (NumberFormatException nfe) {
						// the column format was invalid
					} catch (NullPointerException npe) {
					}
				}
			}
		}
	}

	/**
	 * One "column" element per child in list order, which readSettings reads back.
	 */
	public void writeSettings(Element element, Document doc) {
		super.writeSettings(element, doc);
		Iterator iter = subColumns.iterator();
		int i = 0;
		while (iter.hasNext()) {
			DataColumn dc = (DataColumn)iter.next();
			Element dcE = doc.createElement("column");
			dc.writeSettings(dcE, doc);
			element.appendChild(dcE);
			i++;
		}
	}

	public void write(Writer w) throws IOException
	{
		if (!isRoot()) {
			// Line layout: name, tab, colon, tab, tab-separated child names, the on or off marker,
			// and the popup after two tabs if set. Children are then written each followed by a
			// blank line.
			w.write(this.getName() + "\t:\t");
			Iterator iter = subColumns.iterator();
			while (iter.hasNext()) {
				DataColumn col = (DataColumn)iter.next();
				w.write(col.getName() + "\t");
			}
			if (this.isSelected())
				w.write("_METACOLUMN_ON");
			else
				w.write("_METACOLUMN_OFF");
			if (popup != null) {
				w.write("\t\t");
				writeRichText(w, popup);
			}
			w.write("\r\n\r\n");
		}

		Iterator iter = subColumns.iterator();
		while (iter.hasNext()) {
			DataColumn col = (DataColumn)iter.next();
			col.write(w);
			w.write("\r\n\r\n");
		}
	}
	
	/**
	 * A ListModel wrapper for the MetaColumn's column list.
	 */
	public class SubColumnListModel implements ListModel {
		protected Vector listeners = new Vector();
		
		public void addListDataListener(ListDataListener ldl) {
			listeners.add(ldl);
		}
		public Object getElementAt(int i) {
			// Rows show the column name, not the column object.
			return subColumns.get(i).getName();
		}
		
		public int getSize() {
			return subColumns.size();
		}
		
		public void removeListDataListener(ListDataListener ldl) {
			listeners.remove(ldl);
		}
		
		public void fireColumnsAdded(int low, int high) {
			ListDataEvent lde = new ListDataEvent(this, ListDataEvent.INTERVAL_ADDED, low, high);
			Iterator iter = listeners.iterator();
			while (iter.hasNext())
				((ListDataListener)iter.next()).intervalAdded(lde);
		}
		
		public void fireColumnsRemoved(int low, int high) {
			ListDataEvent lde = new ListDataEvent(this, ListDataEvent.INTERVAL_REMOVED, low, high);
			Iterator iter = listeners.iterator();
			while (iter.hasNext())
				((ListDataListener)iter.next()).intervalRemoved(lde);
		}
		
		public void fireColumnChanged(DataColumn col) {
			int index = subColumns.indexOf(col);
			if (index < 0) return;
			fireColumnChanged(index);
		}
		
		public void fireColumnChanged(int col) {
			ListDataEvent lde = new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, col, col);
			Iterator iter = listeners.iterator();
			while (iter.hasNext())
				((ListDataListener)iter.next()).contentsChanged(lde);
		}
		
		public void fireContentsChanged() {
			// The end index is the size, one past the last row.
			ListDataEvent lde = new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, 0, subColumns.size());
			Iterator iter = listeners.iterator();
			while (iter.hasNext())
				((ListDataListener)iter.next()).contentsChanged(lde);
		}
	}
	
	
	public Vector<DataColumn> sortedColumns;
	public Vector<DataColumn> tilly;
	/**
	* Sorts the child columns in place by ascending myNum.
	*/
	
		public void sortByMyNum(){
			sortedColumns = subColumns;
			DataColumn alpha;
			DataColumn beta;
			// sortedColumns refers to subColumns itself. set() is not overridden, so no list events fire
			// and tree order is untouched. The swaps do not keep equal myNum values in order.
			for(int i=0;i<sortedColumns.size();i++){
				for (int j=i;j<sortedColumns.size();j++){
					if (sortedColumns.get(i).myNum > sortedColumns.get(j).myNum ){
						alpha = sortedColumns.get(i);
						beta = sortedColumns.get(j);
						sortedColumns.set(i, beta);
						sortedColumns.set(j, alpha);
					}
				}
			}
		}
		
		public static Vector<DataColumn> mergeSort2(Vector<DataColumn> columns) {
			if (columns.size() <= 1) return columns;
	 
			int middle = columns.size()/2;
	 
			Vector<DataColumn> first = new Vector<DataColumn>();
			Vector<DataColumn> second = new Vector<DataColumn>();
	 
			Vector<DataColumn> result = new Vector<DataColumn>();
	 
			for (int i = 0; i < middle; i++) {
				first.add(columns.get(i));
				
			}
			
			for (int j = middle; j < columns.size(); j++) {
				second.add(columns.get(j));
			}
	 
			first = mergeSort2(first);
			second = mergeSort2(second);
	 
			merge2(first, second, result);
	 
			return result;
		}
	 
		/**
		 * Merge two halves into the target vector
		 * @param firstHalf
		 * @param secondHalf
		 * @param result
		 */
		private static void merge2(Vector<DataColumn> firstHalf, Vector<DataColumn> secondHalf, Vector<DataColumn> result) {
			int indexFirst = 0;
			int indexSecond = 0;
	 
			int sa = 0;
			int sb = 0;
			while (indexFirst < firstHalf.size() && indexSecond < secondHalf.size()) {
				sa = firstHalf.get(indexFirst).myNum;
				sb = secondHalf.get(indexSecond).myNum;
			    if (sa < sb) {
					result.add(firstHalf.get(indexFirst));
					indexFirst++;
				} else {
					result.add(secondHalf.get(indexSecond));
					indexSecond++;
				}
			}
	 
			while (indexFirst < firstHalf.size()) {
				result.add(firstHalf.get(indexFirst));
				indexFirst++;
			}
	 
			while (indexSecond < secondHalf.size()) {
				result.add(secondHalf.get(indexSecond));
				indexSecond++;
			}
		}
	 
	
}

/*
 * Stores and draws a column of stacked blocks, where each block runs from the previous point's
 * base age down to its own point's base age, and a point whose label is TOP (a breaker) starts a
 * new block without a label. drawData walks the visible points and hands each block to a
 * CollisionAvoider. Unless priority is off and label hiding is also off, it then blanks or merges
 * labels that are too crowded, packs the avoider and draws every node through drawItems and
 * drawItem. The options panel and readOneSetting change fields that the next drawData reads. Data
 * is saved as tab-separated lines by write and edited through the nested TableInterpreter.
 */
package datastore;

import datastore.editor.DataSeries;
import datastore.editor.DataSteward;

import gui.ImageGenerator;
import gui.Language;
import gui.RichText;
import gui.Settings;
import gui.StringWrappingInfo;
import gui.editor.SpreadSheet;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;
import java.io.Writer;
import java.util.Collections;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import path.ResPath;

import util.Util;

/**
 * addData wraps each incoming point in a ZCDatapoint, so drawData, drawItem and write cast their
 * points to ZCDatapoint.
 */
public class ZoneColumn extends DataColumn
{
	private static final long serialVersionUID = 1L;
	public static int LINE_WIDTH = 1;
	/**
	 * Built once when the class is initialised, so a later change to LINE_WIDTH does not change
	 * this string.
	 */
	public static String LINE_STYLE = "stroke-width: "+LINE_WIDTH+"; stroke: black;";
	/**
	 * Interval columns draw their outlines with zero stroke, and drawItem also skips their labels.
	 */
	public static String LINE_STYLE_FOR_INTERVAL_COL = "stroke-width: 0; stroke: none;";
	/**
	 * On each side there is an outer margin, then a slanted ascend, then an inner margin: 5 + 4 +
	 * 1 = 10 pixels, so a 100 pixel column keeps 80 pixels for labels.
	 */
	public static int DEFAULT_CRUNCH_OUTER_MARGIN = 5;
	public static int DEFAULT_CRUNCH_INNER_MARGIN = 1;
	public static int DEFAULT_CRUNCH_ASCEND_WIDTH = 4;
	public static int DEFAULT_CRUNCH_ONE_SIDE_SPACE_USE =
		DEFAULT_CRUNCH_OUTER_MARGIN+DEFAULT_CRUNCH_ASCEND_WIDTH+DEFAULT_CRUNCH_INNER_MARGIN;

	/**
	 * Compact set for narrow columns: 0 + 1 + 3 = 4 pixels per side.
	 */
	public static int SMALLER_CRUNCH_OUTER_MARGIN = 0;
	public static int SMALLER_CRUNCH_INNER_MARGIN = 1;
	public static int SMALLER_CRUNCH_ASCEND_WIDTH = 3;
	public static int SMALLER_CRUNCH_ONE_SIDE_SPACE_USE =
		SMALLER_CRUNCH_OUTER_MARGIN+SMALLER_CRUNCH_INNER_MARGIN+SMALLER_CRUNCH_ASCEND_WIDTH;

	/**
	 * Per-column values start at the defaults, and readOneSetting can override them; drawData
	 * switches them to the smaller set when the column is narrow.
	 */
	public int crunchOuterMargin = DEFAULT_CRUNCH_OUTER_MARGIN;
	public int crunchInnerMargin = DEFAULT_CRUNCH_INNER_MARGIN;
	public int crunchAscendWidth = DEFAULT_CRUNCH_ASCEND_WIDTH;

	/** Number of pixels that the zone column uses up on
		one edge, including the margins.
	*/
	public int crunchOneSideSpaceUse = DEFAULT_CRUNCH_ONE_SIDE_SPACE_USE;

	/** Orientation to draw labels.  "normal" = if label is longer than
	    the column width, it will wrap.
	*/
	public int orientation;

	/**
	 * Passed to CollisionAvoider.setAllowFlip at the start of each drawData.
	 */
	public boolean autoFlip=false;
	/**
	 * When true, drawData sets the same flag on its CollisionAvoider.
	 */
	public boolean disableZoneLabelAutoScaling=false;
	/**
	 * If either this flag or settings.enPriority is set, drawData merges crowded labels, and
	 * drawItem widens merged blocks and lists the merged points in the popup.
	 */
	public boolean BLOCK_PRIORITY_SET = false;

	/**
	 * Point type for this column, with an optional fill color that drawItem uses before any colour
	 * from the column's coloring.
	 */
	public static class ZCDatapoint extends Datapoint
	{
		public Color color = null;
		public ZCDatapoint()
		{
		}
		public ZCDatapoint( Datapoint dp )
		{
			super( dp );
		}
		/**
		 * Copies the base point through the copy constructor, then carries the color across, which
		 * that constructor does not set.
		 */
		public ZCDatapoint copy()
		{
			ZCDatapoint ret = new ZCDatapoint( this );
			ret.color = this.color;
			return ret;
		}
	}
	public void addData(Datapoint dp)
	{
		if ( !(dp instanceof ZCDatapoint)) {
			ZCDatapoint zcd = new ZCDatapoint(dp);
			dp = zcd;
		}
		super.addData(dp);
	}
	/**
	 * Orientation 1 means horizontal labels. The names Sub-Era and Sub-Period, compared
	 * case-insensitively, set maxChronostratLevel to 3 and 5.
	 */
	public ZoneColumn(String colName)
	{
		super( colName );
		iconPath = ResPath.getPath("icons.col_icon_block");
		orientation = 1;
		if (name.compareToIgnoreCase("Sub-Era")==0) {
				maxChronostratLevel = 3;
		}
		else if (name.compareToIgnoreCase("Sub-Period")==0) {
				maxChronostratLevel = 5;
		}
	}

	/** Returns a JPanel with the priority, label scaling,
	    label orientation and auto flip settings of this column.
	*/
	public JPanel getOptionsPanel()
	{
	    // The panel is built on the first call and cached, so later calls return the same widgets.
	    if ( optionsPanel == null )
	    {
		optionsPanel = new JPanel();
		optionsPanel.setLayout( new BoxLayout( optionsPanel, BoxLayout.PAGE_AXIS) );

		// Reference to this column, kept for the anonymous listener.
		ZoneColumn thisZC = this;
		final JCheckBox priorityCB = new JCheckBox(Language.translate("Enable Priority",true));
		JRadioButton rNormal = new JRadioButton( Language.translate( "Horizontal", true ) );
		JRadioButton rVertical = new JRadioButton( Language.translate( "Vertical", true ) );
		ButtonGroup orientGroup = new ButtonGroup();
		orientGroup.add( rNormal );
		orientGroup.add( rVertical );

		final JCheckBox bAutoFlip = new JCheckBox( Language.translate( "Auto Flip Label", true ) );		
		final JCheckBox disableZoneLabelAutoScaling = new JCheckBox( Language.translate( "Disable Label Scaling", false ) );
		
		// One listener serves all five controls and tells them apart by the event source.
		ItemListener il = new ItemListener()
		{
			public void itemStateChanged( ItemEvent ie )
			{
				Object source = ie.getSource();
				if (source == bAutoFlip)
				{
					thisZC.autoFlip = bAutoFlip.isSelected();
				}
				else if (source == disableZoneLabelAutoScaling)
				{
					thisZC.disableZoneLabelAutoScaling = disableZoneLabelAutoScaling.isSelected();
				}
				else if ( ( source == rNormal) ||
					( source == rVertical) )
				{

					// Moving the selection fires events on both radio buttons, so the branch reads
					// rVertical's state instead of the event. Vertical stores 4 and horizontal
					// stores 1, the same codes that readOneSetting and writeSettings use.
					if ( rVertical.isSelected() )
					{
						thisZC.setOrientation( 4 );
					}
					else
					{
						thisZC.setOrientation( 1 );
					}
				}
				else if ( source == priorityCB )
				{
					ZoneColumn.this.BLOCK_PRIORITY_SET = priorityCB.isSelected() ;
				}				
			}
		};
		priorityCB.addItemListener( il );
		bAutoFlip.addItemListener( il );
		disableZoneLabelAutoScaling.addItemListener( il );
		rNormal.addItemListener( il );
		rVertical.addItemListener( il );
		// Initial selections are applied after the listeners are attached, so any events they fire
		// just write the current field values back.
		bAutoFlip.setSelected( autoFlip );
		if ( getOrientation() == 4 )
		{
			rVertical.setSelected( true );
		}
		else
		{
			rNormal.setSelected( true );
		}

		optionsPanel.add(priorityCB);
		optionsPanel.add( disableZoneLabelAutoScaling );
		optionsPanel.add( new JLabel( Language.translate( "Labels:", true ) ) );
		optionsPanel.add( rNormal );
		optionsPanel.add( rVertical );
		optionsPanel.add(bAutoFlip);
	    }	    
	    return optionsPanel;
	}

	public void setOrientation( int newOrientation )
	{
		orientation = newOrientation;
	}

	public int getOrientation()
	{
		return orientation;
	}

	public SortedSet negateAges()
	{

		// Block columns flip their ages by using the breaker points.
		return negateAgesBreakerBased();
	}

	/** Turns off the display of this column for zones
	    which have no non-breaker points within the given range
	*/
	public boolean grayOutIfEmpty(double topAge, double baseAge, boolean en)
	{
		// For any column name other than the three below, the result from the superclass is
		// returned unchanged.
		super.grayOutIfEmpty(topAge, baseAge, en );
		Iterator iter1;
		if (name.equalsIgnoreCase("Facies Label") || name.equalsIgnoreCase("Series Label") || name.equalsIgnoreCase("Members") ) {
			getDrawingData();
			iter1 = (Iterator)getDrawingData();
			double curTop = topAge;
			double curBase = baseAge;
			Datapoint prev = null;
			int dis1 = 0;
			int dis2 = 0;
			int dis3 = 0;
			int count = 0;
			int count_final = 0;
			boolean lastGO = grayedOut;

			// Outcrop columns compare negated base ages, so the range is only valid when curTop is
			// at least curBase; otherwise the current state is returned.
			if (isOutcrop == true) {
				double outBase = 0.0;
				double outPrev = 0.0;
				if (curTop < curBase) 	  {
					return grayedOut;
				}
				// curTop and curBase never change inside the loop, so the age test only decides
				// whether the loop starts; once started, it visits every point.
				while( ( iter1.hasNext() ) && ( !(curTop + 1e-06 <= curBase) ) ) {
					Datapoint p = (Datapoint)iter1.next();
					outBase = -p.baseAge;
					// Counts points whose negated base lies inside the range.
					if (outBase <=curTop && outBase >=curBase) {
						count++;
					}
					if (prev != null) {
						outPrev = -prev.baseAge;
						// Differences are cut to int before abs: outBase -12.7 against curTop -10
						// gives (int)(-2.7) = -2, so the distance is 2.
						dis1 = Math.abs((int)(outBase - curBase));
						dis2 = Math.abs((int)(outBase - curTop));
						dis3 = Math.abs((int)(outBase - outPrev));

						// The gap from the previous point reaches at least the distance to the
						// range top, and the point sits at or past the range base. A TOP point
						// then clears the count, and any other label sets it to 1.
						if ((dis3 >= dis2) && (curBase >= outBase) && (p.value.toString().equals("TOP"))) {
							count = 0;
						}

						if ((dis3 >= dis2) && (curBase >= outBase) && !(p.value.toString().equals("TOP")) ) {
							count = 1;
						}
					}
					prev = p;
					// count_final latches: once any point leaves count nonzero, later resets
					// cannot gray the column out.
					if (count != 0) {
						count_final = 1;
					}
				}
			}
			else {
				// Same scan with plain ages, where the range is valid when curTop is less than
				// curBase and a point counts when curTop <= baseAge <= curBase.
				while( iter1.hasNext() && !(curTop + 1e-06 >= curBase) ) {
					Datapoint p = (Datapoint)iter1.next();
					if ((p.baseAge <=curBase) && (p.baseAge >=curTop)) {
						count++;
					}
					if (prev != null) {
						dis1 = Math.abs((int)(p.baseAge - curBase));
						dis2 = Math.abs((int)(p.baseAge - curTop));
						dis3 = Math.abs((int)(p.baseAge - prev.baseAge));

						if ((dis3 >= dis2) && (curBase <= p.baseAge) && (p.value.toString().equals("TOP"))) {
							count = 0;
						}

						if ((dis3 >= dis2) && (curBase <= p.baseAge) && !(p.value.toString().equals("TOP")) ) {
							count = 1;
						}
					}
					prev = p;
					if (count != 0) {
						count_final = 1;
					}
				}
			}

			// The column is grayed out when no point was ever counted for the range.
			if (count_final == 0) {
				NoDataInDataColumn=true;
				grayedOut=true;
			}
			else {
				NoDataInDataColumn=false;
				grayedOut=false;
			}
		}
		return grayedOut;
	}

	public void drawData(ImageGenerator ig,
		double startx, double starty, double width, double height,
		Settings settings )
	{
		super.drawData( ig, startx, starty, width, height, settings );
		// With myWidth 45 and the default side use of 10, 45 - 20 = 25 < 30, so the compact set
		// applies and the label width becomes 45 - 8 = 37.
		if (myWidth - crunchOneSideSpaceUse * 2 < 30) {
				crunchOuterMargin = SMALLER_CRUNCH_OUTER_MARGIN;
				crunchInnerMargin = SMALLER_CRUNCH_INNER_MARGIN;
				crunchAscendWidth = SMALLER_CRUNCH_ASCEND_WIDTH;
				crunchOneSideSpaceUse = SMALLER_CRUNCH_ONE_SIDE_SPACE_USE;
		}
		Iterator iter = getDrawingData();
		double topAge = settings.topAge;
		double pointTopAge = 0.0;
		double baseAge = settings.baseAge;
		// A sentinel far above any real age, so the loop's first isBelow test cannot stop it.
		double largestBaseSoFar = -99999999.0;
		// Pixels per age unit. With height 600, top 0 and base 20 this is 30, so a block from age
		// 5 to 8 spans pixels 150 to 240.
		double unitToAgeFactor = (height / (settings.baseAge - settings.topAge));
		double ageLabelHeight = 0.0;
		// Height reserved inside each block for the age label, measured from the ascent of font 1.
		if( drawAgeLabel )
		{
			FontMetrics fm = ig.getFontMetrics( fonts.getFont(1) );
			ageLabelHeight = fm.getAscent();
		}
		// Nodes are placed between pixel 0 and height, and labels wrap to the width left after
		// both crunch sides.
		CollisionAvoider ca = new CollisionAvoider(
		    0, height, LINE_WIDTH, width, width - crunchOneSideSpaceUse*2 );
		ca.setAllowFlip( autoFlip );
		// largestBaseSoFar holds the base of the last visible point, so the loop stops right after
		// the first point whose base falls below the displayed range.
		while( iter.hasNext() &&
			( !settings.isBelow( largestBaseSoFar ) ) )
		{
			ZCDatapoint p = (ZCDatapoint)iter.next();
			if( settings.isAbove( p.baseAge ) )
			/* Entirely above the screen: skip it, but remember
			   where the top of the next point would be.
			*/
			{
				// The next visible block starts at this point's base.
				pointTopAge = p.baseAge;
			}
			else	// visible somewhere...
			{
				largestBaseSoFar = p.baseAge;
				// Clamping to the screen base stops the last visible block at the bottom edge.
				// topAge starts at settings.topAge, so the first visible block begins at the
				// screen top.
				baseAge = Math.min( p.baseAge, settings.baseAge );
				String pLabel = p.label;
				// Breakers take no label text, so they claim no label space in the avoider.
				if (p.breaker) {
					pLabel = "";
				}
				if (this.disableZoneLabelAutoScaling == true) {
					ca.disableZoneLabelAutoScaling = true;
				}
				// Passes pixel top and base for placement, and the unclamped ages for colouring
				// and age labels.
				ca.add( p,
					unitToAgeFactor*(topAge - settings.topAge),
					unitToAgeFactor*(baseAge - settings.topAge),
					pointTopAge,
					p.baseAge,
					ig.getSWI(
						new RichText( pLabel, fileInfo ),
						fonts.getFont( 3 ),
						orientation ),
					ageLabelHeight );

				topAge = baseAge;
				pointTopAge = baseAge;
			}
		}
		// If the data ends above the screen bottom, a synthetic breaker block fills the space from
		// the last base down to the bottom edge.
		if( !settings.isBelow( largestBaseSoFar ) )
		{
			ZCDatapoint p = new ZCDatapoint();
			p.baseAge = settings.baseAge;
			p.breaker = true;
			ca.add( p,
				unitToAgeFactor*(largestBaseSoFar - settings.topAge),
				unitToAgeFactor*(settings.baseAge - settings.topAge),
				pointTopAge,
				p.baseAge,
				ig.getSWI(
					new RichText( p.label, fileInfo ),
					fonts.getFont( 3 ), orientation ) );
		}

		// With neither column nor global priority, crowded labels are blanked only if the hide
		// setting is on. Otherwise the merge branch below runs.
		if (!this.BLOCK_PRIORITY_SET && !settings.enPriority) {
			if (settings.enHideBlockLable) {
				CollisionAvoider.Node[] ageN = new CollisionAvoider.Node[ca.getNumNodes()];
				// sort on age
				Collections.sort(ca.nodeVector, new  CollisionAvoider.Node() );
				// Each node is removed and then appended again, so after the loop the vector keeps
				// the sorted order, minus TOP nodes.
				ca.nodeVector.toArray( ageN );
				double currBase = 0.0;
				for (int i = 0; i<ageN.length; i++) {
					ca.nodeVector.remove(ageN[i]);
					String currLabel = ageN[i].dp.label;
					StringWrappingInfo currSWI = ig.getSWI(
									new RichText( currLabel, fileInfo ),
									fonts.getFont( 3 ), orientation );
					// Wraps to the full column width so the number of lines, and so the needed
					// height, can be measured.
					currSWI.wrap(width);
					double ageHeight = fonts.getFont(1).getSize();
					double uncertaintyHeight = fonts.getFont(1).getSize();
					// Needed height is the lines times the font height, plus one font-1 size when
					// an age or uncertainty label is shown. For example, 2 lines of 12 plus 10
					// gives 34.
					double spaceAvailable = currSWI.getFontHeight() * currSWI.getNumLines();
					if (this.drawAgeLabel == true  && this.drawUncertaintyLabel == false) {
						spaceAvailable += ageHeight;
					}
					else if (this.drawAgeLabel == false && this.drawUncertaintyLabel == true) {
						spaceAvailable += uncertaintyHeight;
					}
					else if (this.drawAgeLabel == true && this.drawUncertaintyLabel == true) {
						spaceAvailable += Math.max(ageHeight, uncertaintyHeight);
					}
					// The label is blanked when the pixel gap from the last base is smaller than
					// the needed height, the priority is under 2 and the label is not TOP.
					// currBase starts at 0, so a first node with origBase 30 and a need of 34 is
					// blanked.
					if (((ageN[i].origBase - currBase)<spaceAvailable) && (ageN[i].dp.priority < 2) && (ageN[i].dp.label.compareToIgnoreCase("TOP") != 0)) {
						currLabel = "";
					}
					currSWI = ig.getSWI(
									new RichText( currLabel, fileInfo ),
									fonts.getFont( 3 ), orientation );
					ageN[i].swi = currSWI;
					// currBase moves on for every node, blanked or not.
					currBase = ageN[i].origBase;
					// Add them back unless it is a TOP marker,
					// TOP is separately handled by the block
					try
					{
						if (ageN[i].dp.label.compareToIgnoreCase("TOP") != 0) {
							ca.nodeVector.add(ageN[i]);
						}
					}
					catch (Exception e)
					{
						System.out.println( e.getMessage() );
					}
				}
			}
		}
		else {
		/*  
			high priority factor:
			  merge all previous unlabeled nodes onto current high priority node
		 */	
			CollisionAvoider.Node[] ageN = new CollisionAvoider.Node[ca.getNumNodes()];
			// Holds a run of consecutive crowded low-priority nodes until a node absorbs them.
			Vector<CollisionAvoider.Node> skippedNodes = new Vector<CollisionAvoider.Node>();
			// sort on age
			Collections.sort(ca.nodeVector, new  CollisionAvoider.Node() );
			ca.nodeVector.toArray( ageN );
			double currBase = 0.0;

			for (int i = 0; i<ageN.length; i++) {
				ca.nodeVector.remove(ageN[i]);
				String mergedLabel = ageN[i].dp.label;
				// With skipped labels A and B, and D as the current label, the merged label is "A
				// -  D".
				if ((skippedNodes !=null) && ( skippedNodes.size()>0)) {
					mergedLabel = skippedNodes.get(0).dp.label + "  -  " +ageN[i].dp.label;
				}
				StringWrappingInfo currSWI = ig.getSWI(
								new RichText( mergedLabel, fileInfo ),
								fonts.getFont( 3 ), orientation );
				currSWI.wrap(width);
				double ageHeight = fonts.getFont(1).getSize();
				double uncertaintyHeight = fonts.getFont(1).getSize();
				double spaceAvailable = currSWI.getFontHeight() * currSWI.getNumLines();
				if (this.drawAgeLabel == true  && this.drawUncertaintyLabel == false) {
					spaceAvailable += ageHeight;
				}
				else if (this.drawAgeLabel == false && this.drawUncertaintyLabel == true) {
					spaceAvailable += uncertaintyHeight;
				}
				else if (this.drawAgeLabel == true && this.drawUncertaintyLabel == true) {
					spaceAvailable += Math.max(ageHeight, uncertaintyHeight);
				}
				/*  
				*  merging consecutive overlapping Nodes: decision here
				*/

				if (((ageN[i].origBase - currBase)<spaceAvailable) && (ageN[i].dp.priority < 2) && (ageN[i].dp.label.compareToIgnoreCase("TOP") != 0)) {
					skippedNodes.add(ageN[i]);
					// Lower priority overlapping to previous node should not be merged
					// So set aside and continue if non-isolated
					if ((i>0 && ageN[i].dp.priority != 1 && ageN[i-1].dp.priority < 2) ||
						 (i< ageN.length-1 && ageN[i+1].dp.priority < 2)
						) {
						continue;
					}
				}
				// merge the set-aside nodes into this one
				ageN[i].swi = currSWI;
				// A fresh vector gets a copy of the run, because skippedNodes is emptied on the
				// next line.
				ageN[i].mergedNodes = new Vector<CollisionAvoider.Node>();
				ageN[i].mergedNodes.addAll(skippedNodes);
				skippedNodes.removeAllElements();
				currBase = ageN[i].origBase;
				// Add them back unless it is a TOP marker
				try
				{
					if (ageN[i].dp.label.compareToIgnoreCase("TOP") != 0) {
						ca.nodeVector.add(ageN[i]);
					}
				}
				catch (Exception e)
				{
					System.out.println( e.getMessage() );
				}
			}
		}
		// Nodes must be packed before drawing, because drawItem reads their calculated positions.
		ca.pack();
		drawItems( ig, startx, starty, width, height, settings, ca,
		    0, ca.getNumNodes() - 1, ageLabelHeight );
		// Overlays are drawn after all blocks, so they appear on top.
		drawOverlays( ig, startx, starty, width, height, settings );

	}
	public void drawItems( ImageGenerator ig,
		double startx, double starty, double width, double height,
		Settings settings, CollisionAvoider ca, int first, int last,
		double ageLabelHeight )
	{
		if( last < first ) return;
		// Nodes are painted from last to first, so lower-indexed nodes cover later ones where they
		// overlap.
		for( int cur = last; cur >= first; --cur )
		{
			CollisionAvoider.Node node = ca.getAt( cur );
			drawItem( ig, startx, starty, width, height, settings, node,
			    ageLabelHeight );
		}
	}
	protected void drawItem( ImageGenerator ig,
		double startx, double starty, double width, double height,
		Settings settings, CollisionAvoider.Node node, double ageLabelHeight )
	{
		// The colour is looked up in this order: the point's own color; then, if the coloring uses
		// names, the label and then the popup; then the age range. This happens only when the
		// column has a coloring and the point is not a breaker, or the point carries its own
		// color.
		Color c = null;
		ZCDatapoint p = (ZCDatapoint)node.dp;
		double tabX[] = new double[12];
		double tabY[] = new double[12];
		double baselineX[] = new double[6];
		double baselineY[] = new double[6];
		String fillStyle = "stroke-width: 0; fill: none;";
		if ( ( color != null && !p.breaker)||(p.color != null ))
		{
			c = p.color;
			if( ( c == null )&&(color.useNamed) )
			{
				if ( ( p != null ) )
				{
					c = color.getColor( p.label );
				}
				if ( ( c == null ) && ( p != null ) )
				{
					c = color.getColor( p.popup );
				}
			}
			if( c == null )
			{
				c = color.getColor( node.origTopAge, node.origBaseAge );
			}
			if( c != null )
			{
				fillStyle = Coloring.getStyle( c );
			}
		}

		// The polygon is pinched inward at the label position. With startx 100, width 80 and
		// default margins, the x values are 100, 105, 109, 171, 175 and 180.
		tabX[11] = startx                                          ;
		tabX[0]  = tabX[11]                                        ;
		tabX[1]  = tabX[10] = startx + crunchOuterMargin           ;
		tabX[2]  = tabX[9]  = startx + crunchOuterMargin + crunchAscendWidth ;
		tabX[3]  = tabX[8]  = startx + width - (crunchOuterMargin+crunchAscendWidth) ;
		tabX[4]  = tabX[7]  = startx + width - crunchOuterMargin;
		tabX[5]  = tabX[6]  = startx + width                    ;
		// Blocks that start above the visible range are clipped to the column top.
		double max = Math.max( (starty) + node.origTop, starty );
		tabY[5] = max;
		tabY[4] = max;
		tabY[1] = max;
		tabY[0] = max;
		// A merging node's block is stretched up to the top of its first merged node, so one
		// outline covers the whole run.
		if ((this.BLOCK_PRIORITY_SET || settings.enPriority) && node.mergedNodes != null && node.mergedNodes.size() > 0) {
			max = Math.max( (starty) + node.mergedNodes.get(0).origTop, starty );
			tabY[5] = max;
			tabY[4] = max;
			tabY[1] = max;
			tabY[0] = max;
		}
		tabY[2] = tabY[3] = (starty) + node.calcTop          ;
		tabY[9] = tabY[8] = (starty) + node.calcBase         ;
		// The bottom is clipped to the column's lower edge.
		double min = Math.min( (starty) + node.origBase, starty + height );
		tabY[6] = min;
		tabY[7] = min;
		tabY[10] = min;
		tabY[11] = min;

		ig.drawPolygon( tabX, tabY,
			( isIntervalCol ?
				LINE_STYLE_FOR_INTERVAL_COL :
				LINE_STYLE )+fillStyle );

		if( !settings.isBelow( node.origBaseAge ) )
		{
			// The wavy base samples a sine with 3 pixel amplitude every π/6 pixels across the
			// width, starting at the block bottom.
			if ((p.lineType == Datapoint.WAVY_LINE) && (p.value ==  null) ) {

				// wavy base line
				Vector X = new Vector();
				Vector Y = new Vector();
				for ( double y = tabY[11], i = 0; i < width; i= i + Math.PI/6)
				{
					X.add(new Double( startx + i ));
					Y.add(new Double( y + 3*java.lang.Math.sin(i)));
				}

				double[] xs = Util.getDoubleArray(X);
				double[] ys = Util.getDoubleArray(Y);
				ig.drawPolyline( xs, ys, ( isIntervalCol ?
				LINE_STYLE_FOR_INTERVAL_COL :
				LINE_STYLE )+"fill:none; "+
				Settings.getStroke( (p==null)?1:p.lineType ) );

			}
			else {
				// The straight base follows the lower outline of the polygon, including the pinch
				// at calcBase.
				baselineX[0] = tabX[11];
				baselineX[1] = tabX[10];
				baselineX[2] = tabX[9];
				baselineX[3] = tabX[8];
				baselineX[4] = tabX[7];
				baselineX[5] = tabX[6];
				double d = tabY[11];
				baselineY[5] = d;
				baselineY[4] = d;
				baselineY[1] = d;
				baselineY[0] = d;
				baselineY[2] = baselineY[3] = tabY[9];
				ig.drawPolyline( baselineX, baselineY, ( isIntervalCol ?
				LINE_STYLE_FOR_INTERVAL_COL :
				LINE_STYLE )+"fill:none; "+
				Settings.getStroke( (p==null)?1:p.lineType ) );
				}
		}
		if( isIntervalCol ) return;	// no labels for these columns
		if( ( node.dp == null )||( node.dp.breaker == false ) )
		{
			// The label area sits inside the crunch margins; at width 80 with defaults, it starts
			// at startx + 10 and is 60 wide.
			double sx = startx + crunchOneSideSpaceUse;
			double wx = width - 2*crunchOneSideSpaceUse;
			// If the node was not moved outside its own block, the label uses the full width and
			// is rewrapped to fit it.
			if( ( node.calcBase <= node.origBase )&&
				( node.calcTop >= node.origTop ) )
			{
					sx = startx;
					wx = width ;
					node.swi.rewrap( width  );
			}
			// ageLabelHeight is taken from the label's height, so the age label line keeps its
			// room.
			ig.drawString(
				node.swi, sx, node.calcTop + starty,
				wx, node.getCalcHeight() - ageLabelHeight,
				2,
				node.calcTop + starty,
				10, c );

			StringWrappingInfo ageLabel = ig.getSWIOneLine(
			    getAgeLabel( node.origBaseAge, node.dp.isAgeInteger  ),
				fonts.getFont( 1 ), 1,
			    fileInfo );

			StringWrappingInfo uncertaintyLabel = ig.getSWIOneLine(
			    getUncertaintyLabel( node ),
			    fonts.getFont( 2 ), 1, fileInfo );


			if( drawAgeLabel )
			{
				ig.drawString( ageLabel, sx + 10,
				    node.calcTop + starty,
				    20, // TODO this space allowed could be measured first...
						node.getCalcHeight() - LINE_WIDTH,
					3,
					( node.calcTop + starty ),
					10, c );
			}

			if ( drawUncertaintyLabel )
			{

				// The uncertainty label is placed 15 pixels past the end of the age label.
				ig.drawString( uncertaintyLabel, sx +
					ageLabel.getWidth() + 5 +10,
					node.calcTop + starty,
					20, // TODO this space allowed could be measured first...
					node.getCalcHeight() - LINE_WIDTH,
					3,
					( node.calcTop + starty ),
					10, c );
			}

		}
		if( settings.doPopups )
		{
			// The grouping ties the popup text to the translucent red copy of the block drawn
			// under it.
			ig.pushGrouping();
			String popupData = "";
			// In priority mode, the merged points are listed first and the node's own point comes
			// last.
			if (this.BLOCK_PRIORITY_SET || settings.enPriority) {
				for (int i=0; i<node.mergedNodes.size(); i++) {
					CollisionAvoider.Node currNode = (CollisionAvoider.Node)node.mergedNodes.get(i);
					popupData +=
						"<h3><u>" + currNode.dp.label + " ( Age: " + currNode.dp.baseAge + " )" + "</u></h3>" +
						(node.mergedNodes.get(i).dp.popup == null ? " " : node.mergedNodes.get(i).dp.popup)
						+ "<br/><br/><HR NOSHADE> ";
				}
			}
			if (p.label != null) {
				popupData += "<h3><u>" + p.label + " ( Age: " + p.baseAge + " )"
						+ " </u></h3>" + (p.popup == null ? " " : p.popup)
						+ "<br/><br/><HR NOSHADE> ";
			}
			else {
				popupData += "<h3><u>" + "( Age: " + p.baseAge + " )"
						+ " </u></h3>" + (p.popup == null ? " " : p.popup)
						+ "<br/><br/><HR NOSHADE> ";
			}
			ig.doPopupThings( popupData, fileInfo );
			ig.drawPolygon( tabX, tabY,
					"stroke-width: 0; opacity: 0.5; fill: red;" );
			ig.popGrouping();
		}
	}
	public void readOneSetting( Element setting, Settings settings )
	{
		// Names not handled here are left to the superclass.
		super.readOneSetting( setting, settings );
		String name = setting.getAttribute( "name" );
		if( name != null )
		{
			if( name.compareToIgnoreCase( "orientation" ) == 0 )
			{
				// Only "vertical", in any case, selects 4; any other value selects horizontal.
				String orient = setting.getAttribute( "orientation" );
				if( orient.compareToIgnoreCase( "vertical" ) == 0 )
				{
					orientation = 4;
				}
				else
				{
					orientation = 1;
				}
			}
			else if( name.compareToIgnoreCase( "autoFlip" ) == 0 )
			{
				// Any text other than "true", in any case, gives false.
				autoFlip = (new Boolean(
				    Settings.getNodeTextContent( setting ) )).booleanValue();
			}
			else if( name.compareToIgnoreCase( "crunchOuterMargin" ) == 0 )
			{
				// Text that is not an integer makes Integer.parseInt throw NumberFormatException.
				crunchOuterMargin = Integer.parseInt(
				    Settings.getNodeTextContent( setting ) );
			}
			else if( name.compareToIgnoreCase( "crunchInnerMargin" ) == 0 )
			{
				crunchInnerMargin = Integer.parseInt(
				    Settings.getNodeTextContent( setting ) );
			}
			else if( name.compareToIgnoreCase( "crunchAscendWidth" ) == 0 )
			{
				crunchAscendWidth = Integer.parseInt(
				    Settings.getNodeTextContent( setting ) );
			}
			else if( name.compareToIgnoreCase( "crunchOneSideSpaceUse" ) == 0 )
			{
				crunchOneSideSpaceUse = Integer.parseInt(
				    Settings.getNodeTextContent( setting ) );
			}
		}
	}
	public void writeSettings( Element element, Document doc )
	{
		super.writeSettings( element, doc );
		element.appendChild( Settings.createSimpleSetting( doc,
		    "crunchOuterMargin",	"" + crunchOuterMargin		) );
		element.appendChild( Settings.createSimpleSetting( doc,
		    "crunchInnerMargin",	"" + crunchInnerMargin		) );
		element.appendChild( Settings.createSimpleSetting( doc,
		    "crunchAscendWidth",	"" + crunchAscendWidth		) );
		element.appendChild( Settings.createSimpleSetting( doc,
		    "crunchOneSideSpaceUse",	"" + crunchOneSideSpaceUse) );
		element.appendChild( Settings.createSimpleSetting( doc,
		    "autoFlip", "" + autoFlip ) );
		// Orientation goes into an attribute rather than text, matching how readOneSetting reads
		// it.
		Element orientE = Settings.createSimpleSetting( doc,
		    "orientation", "" );
		if( orientation == 4 )
		{
			orientE.setAttribute( "orientation", "vertical" );
		}
		else
		{
			orientE.setAttribute( "orientation", "normal" );
		}
		element.appendChild( orientE );
	}
	public void write( Writer w )
		throws IOException
	{
		// Each point becomes one tab-separated line; breakers are written as TOP with their age.
		writeHeader( w, "block" );

		Iterator iter = getData();
		while( iter.hasNext() )
		{
			ZCDatapoint dp = (ZCDatapoint)iter.next();
			if( dp.breaker == true )
			{
				w.write( "\tTOP"+"\t"+Double.toString( dp.baseAge ) +
				    "\t\r\n" );
			}
			else
			{
				String label = dp.label;
				// A space stands in for a missing or empty label, so the label field is never
				// blank.
				if ((label==null) || (label.length()<1)) {
					label=" ";
				}
				w.write(
					"\t" +
					label+"\t" +
					Double.toString( dp.baseAge ) + "\t" );
				// Only line types 1 to 4 have names. Any other value writes an empty field.
				switch( dp.lineType )
				{
					case 1:
						w.write( "solid\t" );
						break;
					case 2:
						w.write( "dashed\t" );
						break;
					case 3:
						w.write( "dotted\t" );
						break;
					case 4:
						w.write( "wavy\t" );
						break;
					default:
						w.write( '\t' );
						break;
				}
				if( dp.popup != null )
				{
					writeRichText( w, dp.popup );
				}
				w.write( "\r\n" );
			}
		}

		// Overlays and underlays follow the data lines.
		writeOverlaysAndUnderlays( w );
	}
	public DataSeries getSeriesModel( int which )
	{
		// Only series 0 exists.
		if( which != 0 ) return null;
		DataSeries series = new DataSeries();
		series.setSingle( new DataSteward( data, new TableInterpreter() ) );
		return series;
	}
	/**
	 * Maps the four spreadsheet columns to a point's label, base age, line type and popup.
	 */
	public class TableInterpreter extends DataColumn.TableInterpreter
	{
		public String[] myNames = { "Label", "Age", "Line", "Popup" };
		public String[] myToolTips = {
			"The text shown at that block, or TOP to specify top",
			"Base of the block",
			"Style of line at base of block",
			"Text of popup window."
		};
		public Class[] myClasses = {
			String.class, Double.class,
			DataColumn.TableInterpreter.LineType.class, String.class
		};
		public TableInterpreter()
		{
			names = myNames;
			classes = myClasses;
			toolTips = myToolTips;
		}
		/**
		 * Line-type cells are edited through a combo box and shown by the same LineType renderer.
		 */
		public void registerEditorsAndRenderers(
		    SpreadSheet spread )
		{
			spread.setDefaultEditor( DataColumn.TableInterpreter.LineType.class,
				new DefaultCellEditor(
					new DataColumn.TableInterpreter.LineType().getComboBox() )
				);
			spread.setDefaultRenderer( DataColumn.TableInterpreter.LineType.class,
				new DataColumn.TableInterpreter.LineType() );
		}
		public Object getValue( Datapoint p, int col )
		{
			switch( col )
			{
				case 0:	// Label
					return p.label;
				case 1:	// Age
					return new Double( p.baseAge );
				case 2:	// Line
					// Only dashed and dotted have names here; every other line type shows as an
					// empty string.
					switch( p.lineType )
					{
						case Datapoint.DASHED_LINE: return "dashed";
						case Datapoint.DOTTED_LINE: return "dotted";
					}
					return "";
				case 3:
					return p.popup;
			}
			return null;
		}
		public void setValue( Datapoint p, Object value, int col )
		{
			// A null becomes "" so the toString calls below are safe.
			if( value == null )
			{
				value = "";
			}
			switch( col )
			{
				case 0:	// Label
					p.label = value.toString();
					// Only an exact, case-sensitive "TOP" turns the point into a breaker.
					if( p.label.compareTo( "TOP" ) == 0 )
					{
						p.breaker = true;
					}
					else
					{
						p.breaker = false;
					}
					break;
				case 1:	// Age
				{
					double age = Double.NaN;
					if( value instanceof Double )
					{
						age = ((Double)value).doubleValue();
					}
					else
					{
						// Text that will not parse gives NaN, which is then stored as 0.0; for
						// example "abc" becomes age 0.0.
						try { age = Double.parseDouble( value.toString() ); }
						catch( Exception e ) { age = Double.NaN; }
					}
					if( !Double.isNaN( age ) )
					{
						p.baseAge = age;
					}
					else
					{
						p.baseAge = 0.0;
					}
					// Refreshes the column's age range after any age edit.
					updateMinMaxAges();
					break;
				}
				case 2:	// Line
					p.lineType = parseLineType( value );
					break;
				case 3:
					p.popup = value.toString();
					break;
			}
		}
		public Datapoint createEmptyDatapoint()
		{
			// New rows are ZCDatapoints, which the casts in drawData, drawItem and write need.
			return new ZCDatapoint();
		}
	}
}

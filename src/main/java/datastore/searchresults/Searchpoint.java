/*
 * Builds one search hit from a Datapoint and the names of its ancestor columns, storing the hit's
 * hierarchy and comments as HTML strings and its age as a range. It creates its Swing widgets on
 * first request: a chart checkbox, a label that shows the hierarchy on hover, and a toggle button
 * that opens a comments frame. Checking the box switches the current units, updates per-column
 * selection counts across the column tree, widens the static chart age range shared by every
 * instance, and reports the range to the settings. putSettingsReference must be called before the
 * checkbox is toggled, because the listener reads settings.
 */
package datastore.searchresults;

import datastore.DataColumn;
import datastore.Datapoint;
import datastore.Unit;

import gui.Settings;
import gui.TSCreator;

import java.awt.Color;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.tree.TreeNode;

public class Searchpoint implements HyperlinkListener, ActionListener {

    /**
     * The infinities mean no result has been charted yet; pruneAgeRange replaces them with the
     * first checked hit's bounds, and later hits only widen them.
     */
    public static Double lowerAgetoChart = Double.NEGATIVE_INFINITY;
    public static Double upperAgetoChart = Double.POSITIVE_INFINITY;
    /** 	 * The reference to the settings object */
    private Settings settings = null;
    /** 	 * Stores the hierarchy of the node selected in a string format */
    public String Hierarchy = null;
    /** 	 * Stores the hierarchy of the node selected in a vector format */
    public Vector<String> vectorHier = null;
    /** 	 * A string that stores the age of the selected search term in Ago */
    public String baseAge = null;
    /** 	 * An application specific double value that stores the age, lbound, and ubound */
    public Double lboundAge = Double.NEGATIVE_INFINITY;
    /** 	 * An application specific double value that stores the age, lbound, and ubound */
    public Double uboundAge = Double.POSITIVE_INFINITY;
    /** 	 * The unit of the column this result is in; checking the result makes it the current unit */
    public Unit unit = null;
    /** 	 * Stores the referenceID the selected search term belongs to */
    public String columnType = null;
    /** 	 * Stores an attribute of an item in search results: polarity, value, direction etc. */
    public String Qualifier = null;
    /** 	 * Any comments that may be attached to a given node  */
    public String Comments = null;
    /** 	 * Checkbox appears next to search results to enable user to selected specific search results to chart */
    public JCheckBox checktoChart = null;
    /** 	 * The search results will be stored in Jlabels  */
    public JLabel labelHier = null;
    /** 	 * Button to read more information about a perticular search result */
    public JToggleButton buttonInfo = null;
    /** 	 * Popup menu to add information about a perticular search term that has been selected */
    public JWindow popupHier = null;
    /** 	 * Popup menu to add information about a perticular search term that has been selected */
    public JFrame popupInfo = null;
    private JScrollPane commentsPane = null; // scroll pane holding the comments editor
    //************* Constructors ***************************
    /** 	 * Initializes a blank Searchpoint object */
    public Searchpoint() {
    }

    /**
     * With ancestors ["A","B"] and label "X", Hierarchy becomes "<html><B>Hierarchy-X</B><br> <br>
     * A<br>  B<br>  X</html>".
     */
    public Searchpoint(Datapoint p, ArrayList<String> hierarchy) {
        super();
        Iterator iter = hierarchy.iterator();
        String ancestorEvent = null;
        Hierarchy = "<html><B>Hierarchy-" + p.label + "</B><br> ";
        while (iter.hasNext()) {
            ancestorEvent = (String) iter.next();
            Hierarchy = Hierarchy + "<br>  " + ancestorEvent;
        }
        Hierarchy = Hierarchy + "<br>  " + p.label + "</html>";

        vectorHier = new Vector<String>();
        // Only the last ancestor is kept, so element 0 is the parent column's name, used by the
        // label and the checkbox, and lastElement is the label; with an empty hierarchy element 0
        // is null, and the checkbox then matches no column name.
        vectorHier.add(ancestorEvent);
        vectorHier.add(p.label);

        // All three ages start from the one base age, so the range has zero width until a caller
        // such as getBlockpoint sets lboundAge.
        baseAge = Double.toString(p.baseAge);
        uboundAge = p.baseAge;
        lboundAge = p.baseAge;

        if (p.value != null) {
            Qualifier = p.value.toString();
        }
        if (p.popup != null) {
            Comments = "Comments: " + p.popup;
        }
        // Each new part is prepended, so priority 5, uncertainty 2 and popup "x" give "Uncertainty
        // = 2; Priority(10=Highest) = 5; Comments: x".
        if (p.priority != 0) {
            if (Comments != null) {
                Comments = "Priority(10=Highest) = " + p.priority + "; " + Comments;
            } else {
                Comments = "Priority(10=Highest) = " + p.priority + ";";
            }

        }
        if (p.uncertainty != null) {
            if (Comments != null) {
                Comments = "Uncertainty = " + p.uncertainty + "; " + Comments;
            } else {
                Comments = "Uncertainty = " + p.uncertainty + ";";
            }

        }

        // Comments stays null when there is nothing to show; getBlockpoint strips this exact
        // wrapper by length, so the two must stay in step.
        if (Comments != null) {
            Comments = "<html><p>" + Comments + "</html></p>";
        }
    }

    //*************** Return Components *************************
    public JCheckBox getChecktoChart() {

        // Created once and reused, so repeated calls return the same box with a single listener.
        if (this.checktoChart == null) {
            this.checktoChart = new JCheckBox();
            this.checktoChart.addItemListener(new ItemListener() {

                public void itemStateChanged(ItemEvent e) {
                    Object item = e.getItem();
                    if (item == checktoChart) {
                        boolean selected = checktoChart.isSelected();
                        if (unit != null) {
                            // The unit is switched before the column counts and the age range are
                            // updated.
                            settings.ds.setCurrentUnits(unit);
                        }
                        // Matching is done against the parent column name, not against the hit's
                        // own label.
                        searchCheckItem((String) vectorHier.get(0), selected);
                        pruneAgeRange(selected);
                        checktoChart.setSelected(selected);
                    }
                }
            });
            this.checktoChart.setEnabled(true);
        }
        return checktoChart;
    }

    public JLabel getHierButton() {

        if (this.labelHier == null) {
            this.labelHier = new JLabel((String) vectorHier.get(0));
            this.labelHier.addMouseListener(new MouseListener() {

                public void mouseEntered(MouseEvent e) {
                    // The hover window is built on first entry and reused; it is placed 2 pixels
                    // to the right of the label.
                    if (popupHier == null) {
                        popupHier = new JWindow();
                        JLabel hier = new JLabel(Hierarchy);
                        hier.setOpaque(true);
                        hier.setBackground(Color.ORANGE);
                        popupHier.add(hier);
                        popupHier.pack();
                    }

                    Point p = labelHier.getLocationOnScreen();

                    double x = labelHier.getWidth();

                    p.x = p.x + (int) x + 2;

                    popupHier.setLocation(p);
                    popupHier.setVisible(true);
                }

                public void mouseExited(MouseEvent e) {
                    if (popupHier != null) {
                        popupHier.setVisible(false);
                    }
                }

                public void mouseClicked(MouseEvent e) {
                }

                public void mousePressed(MouseEvent e) {
                }

                public void mouseReleased(MouseEvent e) {
                }
            });
        }
        return labelHier;
    }

    public JToggleButton getCommentsButton() {

        if (this.buttonInfo == null) {
            this.buttonInfo = new JToggleButton("Additional Info");
            this.buttonInfo.setOpaque(true);
            this.buttonInfo.addActionListener(this);
        }
        return buttonInfo;
    }

    public void actionPerformed(ActionEvent e) {

        if (e.getSource() == this.buttonInfo) {

            if (this.popupInfo == null) {
                // Built on the first click only; HIDE_ON_CLOSE keeps the frame so later clicks can
                // show it again with the same text.
                this.popupInfo = new JFrame("Comments - " + this.vectorHier.lastElement());
                this.popupInfo.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
                this.popupInfo.setSize(300, 150);

                JEditorPane commentsHtml = new JEditorPane();
                commentsPane = new JScrollPane(commentsHtml, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
                commentsHtml.setEditable(false);
                commentsHtml.setContentType("text/html");
                commentsHtml.setText(Comments);
                commentsHtml.addHyperlinkListener(this);
                this.popupInfo.add(commentsPane);
                Settings.globalOpenCommentsPane(this.popupInfo);

            }
            // Runs through invokeLater so the scroll reset comes after the pending layout of the
            // newly set text.
            resetScrollBar();

            // The button toggles: a click while the frame is showing hides it and stops there.
            if (this.popupInfo.isVisible()) {
                this.popupInfo.setVisible(false);
                return;
            }

            Point p = this.buttonInfo.getLocationOnScreen();
            double x = this.buttonInfo.getWidth();
            p.x = p.x + (int) x + 1;

            this.popupInfo.setLocation(p);
            this.popupInfo.setVisible(true);
        }
    }

    protected void resetScrollBar() {
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                // commentsPane is set when the frame is first built, so this relies on
                // actionPerformed having created it.
                commentsPane.getVerticalScrollBar().setValue(0);
            }
        });
    }

    public void hyperlinkUpdate(HyperlinkEvent event) {
        // Only clicks open the browser; ENTERED and EXITED events from hovering are ignored.
        if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
            TSCreator.launchBrowser(event.getURL().toExternalForm());
        }
    }

    //******************************** Setters & Getters **************************    
    public void putSettingsReference(Settings settings) {
        // The first reference wins; later calls with a different Settings are ignored.
        if (this.settings == null) {
            this.settings = settings;
        }
    }
    //******************************* Private functions *******************************

    // Counts how many selected results refer to a column and keeps its checkbox in sync
    private void searchCheckItem(String treeNode, boolean selected) {

        // Only top-level columns of the current sub-root are checked here; searchColumn below
        // covers deeper levels, so every column whose name matches is updated.
        Iterator iter = settings.ds.currentSubRoot.getSubColumns();
        DataColumn dc;


        while (iter.hasNext()) {
            dc = (DataColumn) iter.next();

            if (dc.name.equalsIgnoreCase(treeNode)) {
                // noofTimesResultSelected counts the checked hits under this column: checking two
                // hits gives 2, and unchecking one leaves 1, so the column stays charted.
                if (selected) {
                    ++dc.noofTimesResultSelected;
                } else {
                    --dc.noofTimesResultSelected;
                }

                // When the count reaches 0, a click unselects the column box through its own
                // listeners.
                if (dc.noofTimesResultSelected == 0) {
                    if (dc.checkboxPanel.checkbox.isSelected()) {
                        dc.checkboxPanel.checkbox.doClick();
                    }
                } else {
                    // The box is cleared first so that doClick always leaves it selected and fires
                    // its listeners, even if it was already on.
                    if (dc.checkboxPanel.checkbox.isSelected()) {
                        dc.checkboxPanel.checkbox.setSelected(false);
                    }
                    dc.checkboxPanel.checkbox.doClick();
                    settings.clickedColumnsInSearch(dc);
                }
            }

            // Recurses into every top-level column, whether or not it matched.
            searchColumn(dc, treeNode, selected);
        }
    }

    private void searchColumn(TreeNode node, String treeNode, boolean selected) {

        // A leaf returns an empty enumeration, which ends the recursion there.
        if (node.getChildCount() >= 0) {
            Enumeration e = node.children();


            while (e.hasMoreElements()) {
                TreeNode n = (TreeNode) e.nextElement();
                // Each child is cast to DataColumn, so the tree must hold only DataColumn nodes.
                DataColumn p = (DataColumn) n;
                if (p.name.equalsIgnoreCase(treeNode)) {
                    if (selected) {
                        ++p.noofTimesResultSelected;
                    } else {
                        --p.noofTimesResultSelected;
                    }

                    // Same count rule as searchCheckItem: 0 unselects the box, and any other count
                    // forces it selected and reports the column to settings.
                    if (p.noofTimesResultSelected == 0) {
                        if (p.checkboxPanel.checkbox.isSelected()) {
                            p.checkboxPanel.checkbox.doClick();
                        }
                    } else {
                        if (p.checkboxPanel.checkbox.isSelected()) {
                            p.checkboxPanel.checkbox.setSelected(false);
                        }
                        p.checkboxPanel.checkbox.doClick();
                        settings.clickedColumnsInSearch(p);
                    }
                }
                searchColumn(n, treeNode, selected);
            }

        }
    }

    /**
     * Method (from Search results) to calculate the age range that needs to be charted **/
    private void pruneAgeRange(boolean selected) {
        // On the first checked hit both bounds are still infinite, so the range becomes exactly
        // this hit's range.
        if (lowerAgetoChart == Double.NEGATIVE_INFINITY && upperAgetoChart == Double.POSITIVE_INFINITY) {
            upperAgetoChart = uboundAge;
            lowerAgetoChart = lboundAge;
        }
        // The range only widens: [10, 20] with a hit spanning 5 to 15 becomes [5, 20], and
        // unchecking never narrows these static fields.
        if (lboundAge < lowerAgetoChart) {
            lowerAgetoChart = lboundAge;
        }
        if (uboundAge > upperAgetoChart) {
            upperAgetoChart = uboundAge;
        }
        // The selected flag is passed only here, so any removal of an unchecked hit's range is
        // left to settings.
        settings.updateAgeSet(selected, lboundAge, uboundAge);
        settings.updateAgeFromSearchResults();


    }
}

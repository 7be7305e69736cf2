/*
 * Converts tab-delimited datapack text files into an SQLite database through a small Swing window:
 * one chooser picks one or more datapacks, a save chooser picks or names the target file, and the
 * Start button launches a background thread. For each datapack the thread loads it into a
 * Datastore and saves a Datapack record. It then walks the column tree depth-first, turning each
 * column, its overlays and underlays, and its datapoints into model objects; all columns of one
 * datapack are saved inside a single transaction. State is shared through static fields: the value
 * returned when the database is created, the current Datapack that every column is attached to,
 * the progress counter and the running begin age of datapoints. Pressing the button again while a
 * run is active stops the thread and rolls back the open transaction.
 */
package util;

import datastore.BlockSeriesMetaColumn;
import datastore.DataColumn;
import datastore.Datapoint;
import datastore.Datastore;
import datastore.EventColumn;
import datastore.FreehandColumn;
import datastore.PointColumn;
import datastore.RangeColumn;
import datastore.SequenceColumn;
import datastore.TransectColumn;
import datastore.ZoneColumn;

import gui.ExtensionFileFilter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.tree.TreeNode;

import managers.DatabaseManager;

import model.BlankColumn;
import model.BlockColumn;
import model.BlockData;
import model.ChronColumn;
import model.ChronData;
import model.Column;
import model.Data;
import model.Datapack;
import model.EventData;
import model.FaciesColumn;
import model.FaciesData;
import model.FreehandImageData;
import model.FreehandPoint;
import model.FreehandPolygonData;
import model.PointData;
import model.RangeData;
import model.SequenceData;
import model.TransectLine;
import model.TransectPolygonData;
import model.TransectTextData;

/*
 * This class converts datapacks (*.txt) into SQLite databases.
 * It loads a timescale data file and transfers its data to a database.
 */
public class Converter implements ActionListener
  {
    /**
     * datapack is the datapack file being converted and database the target file. actionPerformed
     * sets database, the run loop sets datapack, and tabDelimtedToDatabase assigns both again;
     * transferDatapack reads the datapack name from here.
     */
    private static File datapack, database;
    /**
     * Datapack record of the datapack being converted. Every model column is attached to it, so
     * transferDatapack must run before any column of that datapack is transferred.
     */
    private static Datapack dp;
    /**
     * Value returned by DatabaseManager.createNewDatabase. It is passed to every model
     * constructor; when it is null, tabDelimtedToDatabase logs an error and writes nothing.
     */
    private static String connectedDB;
    /**
     * Its maximum is the column count of the current datapack, and its value advances once per
     * tree column in transferColumn.
     */
    static JProgressBar progressBar;
    private static JButton startButton;
    private static JFrame frame;
    private static Container pane;
    /**
     * Number of tree columns of the current datapack transferred so far. The run loop resets it to
     * 0 before each datapack.
     */
    private static int progress;
    /**
     * packChooser allows multiple datapacks; baseChooser is a save dialog whose name field feeds
     * dbNameStr.
     */
    private static JFileChooser packChooser, baseChooser;
    /**
     * Messages are inserted at offset 0, so the newest line appears at the top.
     */
    static JTextArea logArea;
    /**
     * Conversion thread of the current run, kept so a second button press can stop and join it.
     */
    private static Thread thread;
    /**
     * True while a conversion runs. setFileSelection sets it together with the button text, so the
     * button acts as Start when false and Cancel when true.
     */
    public static boolean running;
    /**
     * Base age of the previous datapoint of the column being transferred; columnTransfer resets it
     * for each column.
     */
    private static double lastAge = 0.0;
    /**
     * Text typed in the save chooser's name field, kept up to date by the document listener added
     * in initGUI. It stays null until something is typed and becomes null again when the field is
     * emptied.
     */
    public String dbNameStr = null;

    /*
     * Event listener for button being pressed.
     * Validates that files are selected and starts conversion process.
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent evt)
      {
        // Set only when a datapack is chosen, no database file is selected and a name has been
        // typed; it then holds the save chooser's directory.
        String dbFilePath = null;
        // check that files are selected
        if((packChooser.getSelectedFile() == null) || (baseChooser.getSelectedFile() == null)) {
            // Cases: no datapack chosen returns silently; a datapack but no database file and no
            // typed name also returns; otherwise the typed name is used. When both files are
            // selected, dbFilePath stays null. This check runs before the cancel test, which
            // relies on the selections still being present while the choosers are disabled.
            if(packChooser.getSelectedFile() == null)
                return;
            else if(dbNameStr == null)
                return;
            else
                dbFilePath = baseChooser.getCurrentDirectory().getAbsolutePath();
        }

        // if already running then cancel out
        if(running)
          {
            // Thread.stop kills the conversion wherever it is; once it has ended, the half-written
            // transaction of the current datapack is rolled back.
            thread.stop();
            // Waits for the stopped thread to end before the rollback so no more writes reach the
            // database.
            try { thread.join(); } catch (InterruptedException e) { }
            DatabaseManager.getInstance().rollbackTransaction();
            // Needed here because Thread.stop raises ThreadDeath, an Error that the run method's
            // catch of Exception does not handle, so its own setFileSelection call is skipped.
            setFileSelection(true);
            JOptionPane.showMessageDialog(null, "Conversion Cancelled");
            return;
          }
        // allow files to not be selectable while running
        setFileSelection(false);
        // The selected file is used only when no name has been typed; a typed name wins even when
        // a file is also selected. Either way the path goes through FileUtils.appendExtension with
        // "sqlite".
        if((dbFilePath == null) && (dbNameStr == null)) {
            database = new File(FileUtils.appendExtension(baseChooser.getSelectedFile().getAbsolutePath(), "sqlite"));
        } else {
            // The typed name is taken in the chooser's current directory; ".sqlite" is appended
            // unless it is already there.
            final File dbFile = new File(FileUtils.appendExtension(new File(baseChooser.getCurrentDirectory(), dbNameStr).getAbsolutePath(), "sqlite"));
            // Keeps the chooser's selection in step with the file that is actually written.
            baseChooser.setSelectedFile(dbFile);
            database = new File(dbFile.getAbsolutePath().toString());
        }
        // initialize and start running conversion thread
        thread = new Thread()
          {
            public void run()
              {
                try
                  {
                    // create database and connect
                    final DatabaseManager sqlite = DatabaseManager.getInstance();
                    // The database is created once before the loop; every datapack of the run is
                    // written into it.
                    connectedDB = sqlite.createNewDatabase(database.getPath());
                    // create database and tables, write datapack information
                    for (File dp : packChooser.getSelectedFiles())
                      {
                        // Each selected file is passed through FileUtils.appendExtension with
                        // "txt" and becomes the current datapack.
                        datapack = new File(FileUtils.appendExtension(dp.getAbsolutePath(), "txt"));
                        // Resets the bar so it restarts for each datapack of a multi-file run.
                        progressBar.setValue(progress = 0);
                        // Any exception here ends the loop, so the remaining datapacks are skipped
                        // and the completion message is not shown.
                        tabDelimtedToDatabase(datapack, database);
                      }
                    // Shown after the loop even when tabDelimtedToDatabase returned early because
                    // the database could not be opened.
                    JOptionPane.showMessageDialog(null, "Conversion Complete");
                  }
                catch (MalformedURLException ex)
                  {
                    // Raised while building the base URL of a datapack's directory.
                    JOptionPane.showMessageDialog(null, ex.toString());
                  }
                catch (Exception ex)
                  {
                    JOptionPane.showMessageDialog(null, ex.toString());
                    ex.printStackTrace();
                  }
                // Runs after success or a caught exception, re-enabling both choosers and setting
                // running back to false.
                setFileSelection(true);
              }
          };
        thread.start();
      }

    /*
     * Handles the switch of the conversion thread.  
     * Sets the buttons available and modifies the GUI accordingly.
     */
    private void setFileSelection(boolean yes)
      {
        // Assigns running before testing it: yes false gives running true and the label "Cancel";
        // yes true gives running false and "Start".
        if (running = !yes)
            startButton.setText("Cancel");
        else
            startButton.setText("Start");
        // Every component of both choosers is switched, so the selections cannot change while a
        // run reads them.
        setEnabledRecursive(packChooser, yes);
        setEnabledRecursive(baseChooser, yes);
      }

    /**
     * Enables or disables cont and, depth-first, every component inside it. Each Swing component
     * is a Container, so only plain AWT leaf components reach the else branch.
     */
    private void setEnabledRecursive(Container cont, boolean yes)
      {
        cont.setEnabled(yes);

        for (Component comp : cont.getComponents())
          {
            if (comp instanceof Container)
                setEnabledRecursive((Container) comp, yes);
            else
                comp.setEnabled(yes);
          }
      }

    /*
     * Main function of converter.
     * Opens the converter window.
     */
    public static void main(String[] args)
      {
        // Starts with no conversion running, so the first button press begins one.
        running = false;
        final Converter conv = new Converter();
        conv.initGUI();
      }
    
    /*
     * Recursive getAllComponents from a container. This way
     * we can control the state of all of the buttons.
     */
    public static List<Component> getAllComponents(final Container c) {
        // Builds a pre-order list of every descendant of c: each child is added before its own
        // descendants, and c itself is not included.
        Component[] comps = c.getComponents();
        List<Component> compList = new ArrayList<Component>();
        for (Component comp : comps) {
            compList.add(comp);
            if (comp instanceof Container)
                compList.addAll(getAllComponents((Container) comp));
        }
        return compList;
    }
   
    /*
     * Initializes the GUI graphics 
     */
    public void initGUI()
      {
        packChooser = new JFileChooser();
        final ExtensionFileFilter txt = new ExtensionFileFilter();
        txt.setDescription("TSCreator datapacks (*.txt)");
        txt.addExtension("txt",true);
        packChooser.setFileFilter(txt);
        // Hides the chooser's own buttons so the Start button is the only action.
        packChooser.setControlButtonsAreShown(false);
        // Multi-selection feeds the run loop, which converts each selected file in turn into the
        // same database.
        packChooser.setMultiSelectionEnabled(true);
        packChooser.setDragEnabled(true);
        JTextArea dpText = new JTextArea();
        dpText.append("Choose datapack to convert below.");
        dpText.setBackground(Color.LIGHT_GRAY);
        dpText.setEditable(false);
        final JPanel packPanel = new JPanel(new BorderLayout());
        packPanel.add(dpText, BorderLayout.PAGE_START);
        packPanel.add(packChooser, BorderLayout.PAGE_END);
        baseChooser = new JFileChooser();
        // Save type gives the chooser an editable file name field, which is where a new database
        // name is typed.
        baseChooser.setDialogType(JFileChooser.SAVE_DIALOG);
        final ExtensionFileFilter db = new ExtensionFileFilter();
        db.setDescription("SQLite database (*.sqlite)");
        db.addExtension("sqlite",true);
        baseChooser.setFileFilter(db);
        baseChooser.setControlButtonsAreShown(false);
        // Searches all descendants of the save chooser for text fields; each one found gets the
        // listener below.
        List<Component> baseChooserComps = getAllComponents(baseChooser);
        for (final Component c : baseChooserComps) {
            if (c instanceof JTextField) {
                JTextField dbTextField = (JTextField) c;
                // Insertions and deletions update dbNameStr. Clearing the field sets it to null.
                dbTextField.getDocument().addDocumentListener(new DocumentListener() {
                    // Deleting text keeps the remaining text, or null when the field becomes
                    // empty.
                    public void removeUpdate(DocumentEvent e) {
                        final String text = dbTextField.getText();
                        dbNameStr = text.isEmpty() ? null : text;
                    }
                    // An insertion always leaves non-empty text, so no null check is needed; the
                    // name is also printed to standard output.
                    public void insertUpdate(DocumentEvent e) {
                        dbNameStr = dbTextField.getText();
                        System.out.println(dbNameStr);
                    }
                    // Fired only for attribute changes, which do not alter the name, so it is
                    // ignored.
                    public void changedUpdate(DocumentEvent e) {
                    }
                });
            }
        }
        JTextArea dbText = new JTextArea();
        dbText.append("Choose where to save database below.");
        dbText.setBackground(Color.LIGHT_GRAY);
        dbText.setEditable(false);
        final JPanel tmp = new JPanel(new BorderLayout());
        final JPanel basePanel = new JPanel(new BorderLayout());
        basePanel.add(dbText,BorderLayout.PAGE_START);
        basePanel.add(baseChooser,BorderLayout.PAGE_END);
        logArea = new JTextArea(10,90);
        logArea.setEditable(false);
        startButton = new JButton("Start");
        startButton.addActionListener(this);
        // Starts at 0..100; each datapack replaces the maximum with its column count.
        progressBar = new JProgressBar(0, 100);
        progressBar.setStringPainted(true);
        progressBar.setVisible(true);
        frame = new JFrame("TSC Converter");
        frame.setLayout(new BorderLayout());
        // Closing the window ends the program, even during a conversion.
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        pane = frame.getContentPane();
        // Datapack chooser on the left, database chooser on the right, and the log, button and
        // progress bar along the bottom.
        pane.add(packPanel,BorderLayout.BEFORE_LINE_BEGINS);
        pane.add(basePanel,BorderLayout.AFTER_LINE_ENDS);
        tmp.add(new JScrollPane(logArea),BorderLayout.PAGE_START);
        tmp.add(startButton, BorderLayout.BEFORE_LINE_BEGINS);
        tmp.add(progressBar, BorderLayout.CENTER);
        pane.add(tmp,BorderLayout.PAGE_END);
        frame.pack();
        frame.setVisible(true);
      }

    /*
     * Function that control everything that happens during the conversion
     * sets up the progress bar and interface and creates the database
     * it then calls the functions necessary to write to the database
     */
    public void tabDelimtedToDatabase(File ts, File db) throws MalformedURLException, Exception
      {
        // load the datapack
        final Datastore ds = new Datastore();
        // set up database: the blank base is copied only when db is not the database already
        // connected, so later datapacks are added to the same file instead of replacing it.
        final DatabaseManager sqlite = DatabaseManager.getInstance();
        if (connectedDB == null || !db.equals(database))
            connectedDB = sqlite.createNewDatabase(db.getPath());
        // Updates the statics so transferDatapack names the record after this file.
        datapack = ts;
        database = db;
        // Returns without an exception, so the caller goes on as if the datapack had been
        // converted.
        if(connectedDB == null ) {
            logArea.insert("|---- Error opening database ----|\n",0);
            return;
        }
        // ensure trailing slash
        final DataColumn.FileInfo fileInfo = new DataColumn.FileInfo();
        // The working directory and base URL both point at the datapack's parent directory,
        // against which the loader can resolve paths.
        fileInfo.workingDir = ts.getParentFile().toString();
        // Built as "file:" followed by the absolute path; a malformed result throws
        // MalformedURLException to the caller.
        fileInfo.baseURL = new URL("file:"+ts.getParentFile().getAbsolutePath());
        fileInfo.loadPath = ts.getAbsolutePath();
        fileInfo.resource = false;
        fileInfo.ensureTrailingSlashes();
        // write datapack
        ds.load(fileInfo);
        // Must come before the columns because it sets dp, which columnTransfer attaches to every
        // column; it runs before the transaction starts.
        transferDatapack(ds);
        // transfer all columns
        Iterator iter = ds.currentSubRoot.getSubColumns();
        // The count matches one increment per tree column in transferColumn, so the bar reaches
        // its maximum at the end.
        progressBar.setMaximum(countColumns(ds));
        logArea.insert("|---- Starting "+ts.getName()+" ----|\n",0);
        // All columns of this datapack are written between start and end; an exception from any
        // column skips endTransaction and propagates to the run thread.
        sqlite.startTransaction();
        while (iter.hasNext())
          {
            DataColumn dc = (DataColumn) iter.next();
            transferAllColumns(dc);
          }
        sqlite.endTransaction();
        logArea.insert("|---- Finished "+ts.getName()+" ----|\n",0);
      }
    
    /*
     * Counts the columns to set the maximum value of the progress bar. 
     */
    private int countColumns(Datastore ds)
      {
        // Sums, for each top-level column, itself plus all its descendants.
        Iterator iter = ds.currentSubRoot.getSubColumns();
        int ret = 0;
        while (iter.hasNext())
          {
            DataColumn dc = (DataColumn) iter.next();
            ret += countRecursion(dc) + 1;
          }
        return ret;
      }
    
    /*
     * Is the recursion function for above counting function. 
     */
    private int countRecursion(TreeNode node)
      {
        // Returns the number of descendants of node. Example: A with children B and C, where B has
        // child D, gives 2 + 1 + 0 = 3, and countColumns adds 1 for A itself, giving 4.
        int ret = node.getChildCount();
        // Every node must be a DataColumn, or this cast throws ClassCastException.
        DataColumn dcol = (DataColumn) node;
        if (ret >= 0)
          {
            Enumeration e = node.children();
            while (e.hasMoreElements())
              {
                TreeNode n = (TreeNode) e.nextElement();
                ret += countRecursion(n);
              }
          }
        return ret;
      }

    /*
     * Transfers the information from the datastore object that holds
     * information about the datapack. Writes this information to the database
     */
    private int transferDatapack(Datastore ds) throws SQLException, ClassNotFoundException
      {
        // Stored in the static dp, which later column transfers attach to.
        dp = new Datapack(connectedDB);
        // The name is the file name including its extension.
        dp.setName(datapack.getName());
        dp.setAgeUnits(ds.getCurrentUnits().getName());
        String intervalColumn = "";
        for (String s : ds.getCurrentUnits().getIntervalColNames())
            intervalColumn += s + "\t";
        // The default chronostrat is the text form of the datastore's default color scheme.
        dp.setDefaultChronostrat(ds.defaultColorScheme.toString());
        dp.save();
        Datapack.Factory.getByIdentifier(dp.getIdentifier());
        // Returns the id of dp's identifier, read after save.
        return dp.getIdentifier().getId();
      }

      /*
     * Controls the recursive transfer of all columns.
     */
    private void transferAllColumns(TreeNode node)
      {
        // Every node in the tree must be a DataColumn, or this cast throws ClassCastException.
        DataColumn dcol = (DataColumn) node;
        // The parent is saved before its children.
        transferColumn(dcol);
        // Always true, so every child is visited depth-first after its parent.
        if (node.getChildCount() >= 0)
          {
            Enumeration e = node.children();
            while (e.hasMoreElements())
              {
                TreeNode n = (TreeNode) e.nextElement();
                transferAllColumns(n);
              }
          }
      }

      /*
       * Transfers the overlays and underlays for each column.
       * overlayId is the database id of the parent.
       * overlayPos > 0 if overlays, < 0 if underlays
       */
    private void saveOverlays(final DataColumn dcol, final int columnId)
    {
        // Overlays get positions 1, 2, 3 and underlays -1, -2, -3, in list order, all with
        // columnId as parent. Example: two overlays and one underlay are saved at positions 1, 2
        // and -1. Overlays are not checked for overlays of their own, and they do not advance the
        // progress bar.
        if(dcol.overlays != null) {
            final Iterator it = dcol.overlays.iterator();
            int i = 1;
            while(it.hasNext()) {
                final DataColumn dc = (DataColumn)it.next();
                saveColumn(dc, columnId, i++);
            }
        }
        if(dcol.underlays != null) {
            final Iterator it = dcol.underlays.iterator();
            int i = -1;
            while(it.hasNext()) {
                final DataColumn dc = (DataColumn)it.next();
                saveColumn(dc, columnId, i--);
            }
        }
    }

    /**
     * Copies the parent id and position onto the model column; it must be called before the column
     * is saved to take effect.
     */
    private void transferOverlay(final Column col, final int overlayId, final int overlayPos) {
        col.setOverlayId(overlayId);
        col.setOverlayPos(overlayPos);
    }

      /*
     * Writes information from column to database and updates the 
     * progress bar.
     */
    private void transferColumn(DataColumn dcol)
      {
        // The log line names the column before it is written, so after a failure the top line
        // shows the column being converted.
        logArea.insert("Converting: " + dcol.getName() + "\n", 0);
        // Tree columns are saved with parent id 0 and position 0; only overlays and underlays get
        // a parent id.
        final int columnId = saveColumn(dcol, 0, 0);
        saveOverlays(dcol, columnId);
        // Pre-increment, so the first column shows 1; one step per tree column, matching
        // countColumns.
        progressBar.setValue(++progress);
        progressBar.repaint();
      }

      /*
       * Transfers a single column and its data to the database.
       * Returns the database id of the column, or 0 if its type is not handled.
       */
    private int saveColumn(final DataColumn dcol, final int parentId, final int overlayPos) {
        // A ZoneColumn whose parent is a BlockSeriesMetaColumn skips this branch. In every branch
        // the column transfer runs before the data transfer, because columnTransfer resets lastAge
        // that dataTransfer chains from, and the column is saved before the data items built with
        // it.
        if (dcol instanceof ZoneColumn && !(dcol.getColParent() instanceof BlockSeriesMetaColumn)) {
            final BlockColumn col = blockColumnTransfer((ZoneColumn) dcol);
            transferOverlay(col, parentId, overlayPos);
            final List<BlockData> bds = blockDataTransfer(col, (ZoneColumn) dcol);
            col.save();
            for (final BlockData bd : bds)
                bd.save();
            return col.getColumnIdentifier().getId();
        }
        else if (dcol instanceof RangeColumn) {
            final model.RangeColumn col = rangeColumnTransfer((RangeColumn) dcol);
            transferOverlay(col, parentId, overlayPos);
            final List<RangeData> bds = rangeDataTransfer(col, (RangeColumn) dcol);
            col.save();
            for (final RangeData bd : bds)
                bd.save();
            return col.getColumnIdentifier().getId();
        }
        else if (dcol instanceof BlockSeriesMetaColumn && ((BlockSeriesMetaColumn) dcol).PATTERN_TITLE.equals("Chron"))
          {
            final ChronColumn col = chronColumnTransfer((BlockSeriesMetaColumn) dcol);
            transferOverlay(col, parentId, overlayPos);
            final List<ChronData> cds = chronDataTransfer(col, (BlockSeriesMetaColumn) dcol);
            col.save();
            for (final ChronData cd : cds)
                cd.save();
            return col.getColumnIdentifier().getId();
        }
        else if (dcol instanceof datastore.PointColumn) {
            final model.PointColumn col = pointColumnTransfer((PointColumn) dcol);
            transferOverlay(col, parentId, overlayPos);
            final List<PointData> pds = pointDataTransfer(col, (PointColumn) dcol);
            col.save();
            for (final PointData pd : pds)
                pd.save();
            return col.getColumnIdentifier().getId();
        }
        else if (dcol instanceof EventColumn) {
            final model.EventColumn col = eventColumnTransfer((EventColumn) dcol);
            transferOverlay(col, parentId, overlayPos);
            final List<EventData> eds = eventDataTransfer(col, (EventColumn) dcol);
            col.save();
            for (final EventData ed : eds)
                ed.save();
            return col.getColumnIdentifier().getId();
        }
        else if (dcol instanceof BlockSeriesMetaColumn && ((BlockSeriesMetaColumn) dcol).PATTERN_TITLE.equals("Facies")) {
            final FaciesColumn col = faciesColumnTransfer((BlockSeriesMetaColumn) dcol);
            transferOverlay(col, parentId, overlayPos);
            final List<FaciesData> cds = faciesDataTransfer(col, (BlockSeriesMetaColumn) dcol);
            col.save();
            for (final FaciesData cd : cds)
                cd.save();
            return col.getColumnIdentifier().getId();
        }
        else if (dcol.getClass().toString().equalsIgnoreCase("class datastore.DataColumn")){
            final BlankColumn bcol = blankColumnTransfer((DataColumn) dcol);
            transferOverlay(bcol, parentId, overlayPos);
            bcol.save();
            return bcol.getColumnIdentifier().getId();
        }
        else if (dcol instanceof SequenceColumn) {
            final model.SequenceColumn scol = sequenceColumnTransfer((SequenceColumn) dcol);
            transferOverlay(scol, parentId, overlayPos);
            final List<SequenceData> sds = sequenceDataTransfer(scol, (SequenceColumn) dcol);
            scol.save();
            for (final SequenceData sd : sds)
                sd.save();
            return scol.getColumnIdentifier().getId();
        }
        else if (dcol instanceof TransectColumn) {
            final model.TransectColumn col = transectColumnTransfer((TransectColumn) dcol);
            transferOverlay(col, parentId, overlayPos);
            final List<TransectPolygonData> tds = transectDataTransfer(col, (TransectColumn) dcol);
            col.save();
            for (final TransectPolygonData td : tds)
                td.save();
            final List<TransectTextData> tts = transectTextsTransfer(col, (TransectColumn) dcol);
            for (TransectTextData tt : tts)
                tt.save();
            return col.getColumnIdentifier().getId();
        }
        else if (dcol instanceof datastore.FreehandColumn) {
            final model.FreehandColumn col = freehandColumnTransfer((FreehandColumn) dcol);
            transferOverlay(col, parentId, overlayPos);
            final List<FreehandImageData> ims = new ArrayList<FreehandImageData>();
            final List<FreehandPolygonData> pys = new ArrayList<FreehandPolygonData>();
            final List<FreehandColumn.Primitive> primitives = ((FreehandColumn) dcol).primitives;
            // Only Image and Polygon primitives are kept; any other kind is ignored.
            for (final FreehandColumn.Primitive p : primitives)
              {
                if (p instanceof FreehandColumn.Image)
                  {
                    final FreehandImageData dat = freehandImageDatatransfer(col, (FreehandColumn.Image) p);
                    ims.add(dat);
                  }
                else if (p instanceof FreehandColumn.Polygon)
                  {
                    final FreehandPolygonData dat = freehandPolygonDataTransfer(col, (FreehandColumn.Polygon) p);
                    pys.add(dat);
                  }
              }
            col.save();
            for (final FreehandImageData im : ims)
                im.save();
            for (final FreehandPolygonData py : pys)
                py.save();
            return col.getColumnIdentifier().getId();
        }
        // A column of an unhandled type writes nothing. transferColumn still counts it for
        // progress and passes 0 as the parent id to its overlays.
        return 0;
    }

    /*
     * Helper functions to convert nulls to default strings.
     */
    private String toStringNotNull(Object obj)
      {
        // Example: a null color becomes "default"; otherwise the value's toString is used.
        if (obj == null)
            return "default";
        else
            return obj.toString();
      }

    /*
     * Maps line style values to the database line styles (1 for anything other than 2 or 3).
     */
    private int convertLineStyle(int ls)
      {
        switch (ls)
          {
          case 2:
            return 2;
          case 3:
            return 3;
          default:
            return 1;
          }
      }

    private void columnTransfer(Column col, DataColumn dcol) {
        // Resets the begin-age chain so the first datapoint of each column begins at 0.0.
        lastAge = 0.0;
        // A null color is stored as "default".
        col.setColor(toStringNotNull(dcol.color));
        col.setDatapack(dp);
        // The column's on/off flag comes from whether it is selected.
        col.setOnOff(dcol.selected);
        col.setPopupText(dcol.popup);
        col.setShowTitle(dcol.drawTitle);
        col.setTitle(dcol.name);
        col.setWidth(dcol.getMyWidth());
    }

    /**
     * The parameter dp shadows the static Datapack dp, so within this method dp is the datapoint.
     */
    private void dataTransfer(Data dat, Datapoint dp) {
        dat.setEndAge(dp.baseAge);
        dat.setPopup(dp.popup);
        dat.setPriority(dp.priority);
        // A null uncertainty leaves the data object's own value unchanged.
        if (dp.uncertainty != null)
            dat.setUncertainty(dp.uncertainty);
        // Begin age is the previous datapoint's base age of the same column, carried in the static
        // lastAge. The first datapoint of each column starts from 0.0. For example, base ages 10
        // and 25 give spans 0 to 10 and 10 to 25.
        dat.setBeginAge(lastAge);
        lastAge = dp.baseAge;
    }

    /*
     * Transfer functions map datastore columns to the database model classes.
     * Transfers Columns to Column object with same properties.
     */
    private BlockColumn blockColumnTransfer(ZoneColumn col)
      {
        final BlockColumn bcol = new BlockColumn(connectedDB);
        columnTransfer(bcol, col);
        return bcol;
      }

    /*
     * Transfers Datapoints to Data objects with same properties.
     */
    private ArrayList<BlockData> blockDataTransfer(BlockColumn col, ZoneColumn zcol)
      {
        // Datapoints must be visited in file order, since each begin age is the previous base age.
        // Each must be a ZCDatapoint, or the cast throws.
        Iterator dataPoints = zcol.getData();
        final ArrayList<BlockData> bds = new ArrayList<BlockData>();
        int i = 0;
        while (dataPoints.hasNext())
          {
            ZoneColumn.ZCDatapoint rdp = (ZoneColumn.ZCDatapoint) dataPoints.next();
            BlockData bd = new BlockData(col, connectedDB);
            dataTransfer(bd, rdp);
            bd.setColor(toStringNotNull(rdp.color));
            bd.setLabel(rdp.label);
            // Line types go through convertLineStyle, so any value other than 2 or 3 is stored as
            // 1.
            bd.setLineStyle(convertLineStyle(rdp.lineType));
            bds.add(bd);
            i++;
          }
        return bds;
      }

    private model.RangeColumn rangeColumnTransfer(RangeColumn col)
      {
        final model.RangeColumn rcol = new model.RangeColumn(connectedDB);
        columnTransfer(rcol, col);
        return rcol;
      }
    
    private ArrayList<RangeData> rangeDataTransfer(model.RangeColumn col, RangeColumn rcol)
      {
        Iterator dataPoints = rcol.getData();
        final ArrayList<RangeData> bds = new ArrayList<RangeData>();
        int i = 0;
        while (dataPoints.hasNext())
          {
            RangeColumn.RCDatapoint rdp = (RangeColumn.RCDatapoint) dataPoints.next();
            RangeData bd = new RangeData(col, connectedDB);
            dataTransfer(bd, rdp);
            bd.setLabel(rdp.label);
            // The datapoint's type is stored as the abundance.
            bd.setAbundance(rdp.type);
            bds.add(bd);
            i++;
          }
        return bds;
      }

    private ChronColumn chronColumnTransfer(BlockSeriesMetaColumn col)
      {
        final ChronColumn ccol = new ChronColumn(connectedDB);
        columnTransfer(ccol, col);
        // The series width is the column's own width, as for facies columns.
        ccol.setSeriesWidth(col.getMyWidth());
        if (col.color == null)
            ccol.setColor("default");
        else
            ccol.setColor(col.color.toString());
        ccol.setSeriesWidth(col.getMyWidth());
        ccol.setDatapack(dp);
        return ccol;
      }

    private ArrayList<ChronData> chronDataTransfer(ChronColumn col,
            BlockSeriesMetaColumn ccol)
      {
        Iterator dataPoints = ccol.getData();
        ArrayList<ChronData> cds = new ArrayList<ChronData>();
        int i = 0;
        while (dataPoints.hasNext())
          {
            Datapoint dat = (Datapoint) dataPoints.next();
            ChronData cd = new ChronData(col, connectedDB);
            dataTransfer(cd, dat);
            cd.setLabel(dat.label);
            // The polarity is the text of the datapoint's value, so value must be non-null.
            cd.setPolarity(dat.value.toString());
            cds.add(cd);
            i++;
          }
        return cds;
      }

    private model.PointColumn pointColumnTransfer(PointColumn col)
      {
        final model.PointColumn pcol = new model.PointColumn(connectedDB);
        columnTransfer(pcol, col);
        pcol.setFillColor(toStringNotNull(col.fillColor));
        pcol.setLine(col.drawLine);
        // The display range comes from the column's min and max window.
        pcol.setRangeHigh(col.maxWindow);
        pcol.setRangeLow(col.minWindow);
        pcol.setSmoothed(col.drawSmooth);
        return pcol;
      }

    private ArrayList<PointData> pointDataTransfer(model.PointColumn col, PointColumn pcol)
      {
        Iterator dataPoints = pcol.getData();
        final ArrayList<PointData> pds = new ArrayList<PointData>();
        int i = 0;
        while (dataPoints.hasNext())
          {
            Datapoint dat = (Datapoint) dataPoints.next();
            PointData pd = new PointData(col, connectedDB);
            dataTransfer(pd, dat);
            // The value's text must parse as a double, for example "3.5" gives 3.5; otherwise
            // NumberFormatException ends the datapack and the run.
            pd.setxValue(Double.parseDouble(dat.value.toString()));
            // The age value repeats the base age that dataTransfer already stored as the end age.
            pd.setAgeValue(dat.baseAge);
            pds.add(pd);
            i++;
          }
        return pds;
      }

    private model.EventColumn eventColumnTransfer(EventColumn col)
      {
        final model.EventColumn ecol = new model.EventColumn(connectedDB);
        columnTransfer(ecol, col);
        return ecol;
      }

    private ArrayList<EventData> eventDataTransfer(model.EventColumn col, EventColumn ecol)
      {
        Iterator dataPoints = ecol.getData();
        ArrayList<EventData> eds = new ArrayList<EventData>();
        int i = 0;
        while (dataPoints.hasNext())
          {
            Datapoint dat = (Datapoint) dataPoints.next();
            EventData ed = new EventData(col, connectedDB);
            dataTransfer(ed, dat);
            ed.setLabel(dat.label);
            // The event type is the text of the datapoint's value; the line style is mapped as for
            // blocks.
            ed.setType(dat.value.toString());
            ed.setLineStyle(convertLineStyle(dat.lineType));
            eds.add(ed);
            i++;
          }
        return eds;
      }

    private BlankColumn blankColumnTransfer(DataColumn col)
      {
        BlankColumn bcol = new BlankColumn(connectedDB);
        columnTransfer(bcol, col);
        return bcol;
      }

    private model.SequenceColumn sequenceColumnTransfer(SequenceColumn col)
      {
        final model.SequenceColumn scol = new model.SequenceColumn(connectedDB);
        columnTransfer(scol, col);
        // Only type 2 marks a trend column; every other type gives false.
        if (col.type == 2)
            scol.setTrend(true);
        else
            scol.setTrend(false);
        return scol;
      }

    private ArrayList<SequenceData> sequenceDataTransfer(model.SequenceColumn col,
            SequenceColumn scol)
      {
        Iterator dataPoints = scol.getData();
        ArrayList<SequenceData> sds = new ArrayList<SequenceData>();
        int i = 0;
        while (dataPoints.hasNext())
          {
            Datapoint dat = (Datapoint) dataPoints.next();
            SequenceData sd = new SequenceData(col, connectedDB);
            dataTransfer(sd, dat);
            sd.setLabel(dat.label);
            // Direction "SB" in any letter case marks a sequence boundary; direction must be
            // non-null.
            if (dat.direction.equalsIgnoreCase("SB"))
                sd.setSequenceBoundry(true);
            else
                sd.setSequenceBoundry(false);
            sd.setSeverity(convertSeverity(dat));
            sds.add(sd);
            i++;
          }
        return sds;
      }

    private String convertSeverity(Datapoint dp)
      {
        // Uses exact double comparison after parsing. Example: "0.66" parses to the same double as
        // the literal and gives "medium", while "0.667" matches nothing and gives "". The text
        // must be numeric or NumberFormatException is thrown.
        double severity = Double.parseDouble(dp.value.toString());
        if ((severity == 0.75) || (severity == 1))
            return "major";
        else if ((severity == 0.5) || (severity == 0.66))
            return "medium";
        else if ((severity == 0.25) || (severity == 0.33))
            return "minor";
        else
            return "";
      }

    private FaciesColumn faciesColumnTransfer(BlockSeriesMetaColumn col)
      {
        final FaciesColumn fcol = new FaciesColumn(connectedDB);
        columnTransfer(fcol, col);
        fcol.setSeriesWidth(col.getMyWidth());
        if (col.color == null)
            fcol.setColor("default");
        else
            fcol.setColor(col.color.toString());
        fcol.setSeriesWidth(col.getMyWidth());
        fcol.setDatapack(dp);
        return fcol;
      }

    private List<FaciesData> faciesDataTransfer(FaciesColumn col,
            BlockSeriesMetaColumn ccol)
      {
        Iterator dataPoints = ccol.getData();
        List<FaciesData> cds = new ArrayList<FaciesData>();
        int i = 0;
        while (dataPoints.hasNext())
          {
            Datapoint dat = (Datapoint) dataPoints.next();
            FaciesData cd = new FaciesData(col, connectedDB);
            dataTransfer(cd, dat);
            // The pattern is the text of the datapoint's value.
            cd.setPattern(dat.value.toString());
            cd.setLabel(dat.label);
            cd.setSeriesLabel(dat.series);
            cd.setMembers(dat.member);
            // The line type is stored as read, not mapped through convertLineStyle as for blocks
            // and events.
            cd.setLineType(dat.lineType);
            cds.add(cd);
            i++;
          }
        return cds;
      }
    
    private model.TransectColumn transectColumnTransfer(TransectColumn col)
      {
        final model.TransectColumn tcol = new model.TransectColumn(connectedDB);
        columnTransfer(tcol, col);
        return tcol;
      }
    
    private List<TransectPolygonData> transectDataTransfer(model.TransectColumn col, TransectColumn tcol)
      {
        // Polygons get no ages of their own; each carries its popup and the lines attached by
        // transectDataLinesTransfer.
        final List<TransectColumn.Polygon> ps = tcol.polygons;
        final List<TransectPolygonData> tds = new ArrayList<TransectPolygonData>();
        final int len = ps.size();
        for(int i = 0; i < len; i++) {
            final TransectColumn.Polygon p = ps.get(i);
            final TransectPolygonData td = new TransectPolygonData(col, connectedDB);
            td.setPopup(p.popup);
            transectDataLinesTransfer(td,p);
            tds.add(td);
        }
        return tds;
      }
    
    private List<TransectTextData> transectTextsTransfer(model.TransectColumn col, TransectColumn tcol)
      {
        final List<TransectColumn.TextLabel> tls = tcol.textLabels;
        final List<TransectTextData> tts = new ArrayList<TransectTextData>();
        for(TransectColumn.TextLabel tl : tls) {
            final TransectTextData tt = new TransectTextData(col, connectedDB);
            // x of the label point is its width position and y its age position; the style is the
            // font's SVG style.
            tt.setTitle(tl.text.getOriginalString());
            tt.setWidthPos(tl.point.x);
            tt.setAgePos(tl.point.y);
            tt.setStyle(tl.font.getSVGStyle());
            tt.setSpread(tl.ageSpread);
            tt.setWidth(tl.widthFrac);
            tts.add(tt);
        }
        return tts;
      }
    
    private void transectDataLinesTransfer(TransectPolygonData td, TransectColumn.Polygon p)
      {
        final Vector<TransectColumn.Line> lines = p.lines;
        for(final TransectColumn.Line l : lines) {
            // x is a width position and y an age. Example: a at (0.2, 100) and b at (0.8, 120)
            // give start width 0.2 at age 100 and end width 0.8 at age 120.
            double x1 = l.a.x;
            double x2 = l.b.x;
            double y1 = l.a.y;
            double y2 = l.b.y;
            final TransectLine line = new TransectLine(connectedDB);
            // The line belongs to the polygon and is saved with it, with its style as its type.
            line.setPolygon(td);
            line.setType(l.getDatafileStyle());
            line.setStartAge(y1);
            line.setEndAge(y2);
            line.setStartWidth(x1);
            line.setEndWidth(x2);
            td.addLine(line);
        }
      }
    
    private model.FreehandColumn freehandColumnTransfer(FreehandColumn col)
      {
        final model.FreehandColumn fcol = new model.FreehandColumn(connectedDB);
        columnTransfer(fcol, col);
        return fcol;
        
      }
    
    private FreehandImageData freehandImageDatatransfer(model.FreehandColumn col, FreehandColumn.Image i)
      {
        FreehandImageData fid = new FreehandImageData(col, connectedDB);
        // Images set both ages directly from the primitive, topAge as begin and baseAge as end, so
        // lastAge is neither read nor changed.
        fid.setEndAge(i.baseAge);
        fid.setImage(i.getImageFilename());
        fid.setPopup(i.popup);
        fid.setBeginAge(i.topAge);
        return fid;
      }
    
    private FreehandPolygonData freehandPolygonDataTransfer(model.FreehandColumn col, FreehandColumn.Polygon p)
      {
        FreehandPolygonData polygonData = new FreehandPolygonData(col, connectedDB);
        // Only the end age is set for a polygon; its begin age is left as the data object has it.
        polygonData.setEndAge(p.baseAge);
        polygonData.setClosed(p.closed);
        polygonData.setPopup(p.popup);
        freehandPointDataTransfer(polygonData, p);
        return polygonData;
      }
    
    private void freehandPointDataTransfer(FreehandPolygonData polygonData, FreehandColumn.Polygon p)
      {
        // x of each point is its width position and y its age; points are attached in list order.
        List<FreehandColumn.Polygon.Point> points = p.points;
        for(FreehandColumn.Polygon.Point point : points) {
            double width_pos = point.x;
            double age_pos = point.y;
            FreehandPoint pnt = new FreehandPoint(polygonData, connectedDB);
            pnt.setPolygon(polygonData);
            pnt.setWidthPos(width_pos);
            pnt.setAgePos(age_pos);
            polygonData.addPoint(pnt);
        }
      }
  }

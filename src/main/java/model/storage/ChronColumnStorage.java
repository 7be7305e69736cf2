/*
 * Stores chron_columns rows, which link a chron column to its shared columns row and add a series
 * width. insert writes the link, the width and the deleted flag. update rewrites the link and the
 * width for the row with the chron column's own id. load gathers each chron row and its column id
 * and then has ColumnStorage.load add the shared fields. findByTitle returns the ids of chron
 * columns whose title matches, which are not deleted and have no overlay.
 */
package model.storage;

import java.util.ArrayList;
import java.util.List;

import model.ChronColumn;
import model.ModelIdentifier;
import model.util.SourceResult;

public class ChronColumnStorage extends ColumnStorage {

  public static void insert(final ChronColumn col) {
    Query query = new Query("INSERT INTO #.chron_columns (id, " +
                            "                columns_id, series_width, deleted) " +
                            "              VALUES (NULL, :columnid, :series_width, :deleted)");  

    query.useDatabase(col.getColumnIdentifier().getDatabase());
    query.setInt("columnid", col.getColumnIdentifier().getId());
    query.setDouble("series_width", col.getSeriesWidth());
    query.setBoolean("deleted", col.isDeleted());
    query.executeUpdate();
    query.close();
  }

  public static void update(final ChronColumn col) {
    Query query = new Query("UPDATE #.chron_columns " + 
                            "        SET columns_id = :columnid, " +
                            "          series_width = :series_width " +
                            "        WHERE id = :id");

    // The database is taken from the column identifier, while the row is matched on the chron
    // column's own id.
    query.useDatabase(col.getColumnIdentifier().getDatabase());
    query.setInt("id", col.getIdentifier().getId());
    query.setDouble("series_width", col.getSeriesWidth());
    query.setInt("columnid", col.getColumnIdentifier().getId());
    query.executeUpdate();
    query.close();
  }

  /**
   * Reads each chron row with its columns_id so that ColumnStorage.load fills in the shared
   * fields for that column. Results keep the order of ids.
   */
  public static List<SourceResult> load(List<ModelIdentifier> ids) {
    List<SourceResult> results = new ArrayList<SourceResult>();
    List<ModelIdentifier> colids = new ArrayList<ModelIdentifier>();

    Query query = 
      new Query("SELECT '#' as database, columns_id, series_width, " +
                "                    deleted, last_modified, creation_date " +
                "              FROM #.chron_columns " +
                "              WHERE id = :id");    
    for (ModelIdentifier id : ids) {
      query.setInt("id", id.getId());
      query.useDatabase(id.getDatabase());
      // get(0) needs a row for every id. A missing row throws and stops the whole load.
      SourceResult result = query.executeQuery().get(0);
      results.add(result);
      colids.add(ModelIdentifier.Factory.translateSourceResult(
        result, 1));
    }
    query.close();
    
    ColumnStorage.load(results, colids);

    return results;
  }

  public static List<SourceResult> findByTitle(String title) {
    Query query = new Query("SELECT '#' AS database, chroncol.id " +
                            "              FROM #.columns AS col " +
                            "                JOIN #.chron_columns AS chroncol ON (chroncol.columns_id = col.id) " +
                            "              WHERE col.title LIKE :title " +
                            "                AND NOT chroncol.deleted " +
                            "                AND NOT col.deleted " +
                            "                AND col.overlay_id IS NULL");
    // Wildcards in the title are passed through to LIKE, so a pattern can match many columns. Each
    // match yields one row with the chron column id.
    query.setString("title", title);
    List<SourceResult> results = query.executeQuery();
    query.close();
    return results;
  }
}

/*
 * Reads and writes the blank_columns rows that link a blank column to its shared column row.
 * insert and update write only the columns_id link, in the column identifier's database. load
 * reads each blank row and then has ColumnStorage add the shared column fields. findByTitle
 * matches column titles with LIKE and returns the ids of blank columns that are not deleted in
 * either table and have no overlay.
 */
package model.storage;

import java.util.ArrayList;
import java.util.List;

import model.BlankColumn;
import model.ModelIdentifier;
import model.util.SourceResult;

public class BlankColumnStorage extends ColumnStorage {

  public static void insert(final BlankColumn col) {
    // The id is passed as NULL, which leaves the database to assign it.
    Query query = new Query(
      "INSERT INTO #.blank_columns " +
      "              (id, columns_id) " + 
      "              VALUES (NULL, :columnid)");
    query.useDatabase(col.getColumnIdentifier().getDatabase());
    query.setInt("columnid", col.getColumnIdentifier().getId());
    query.executeUpdate();
    query.close();
  }

  public static void update(final BlankColumn col) {
    Query query = new Query(
      "UPDATE #.blank_columns " + 
      "        SET columns_id = :columnid " +
      "        WHERE id = :id");
    // The row is found by the blank column's own id, while columns_id takes the id of its shared
    // column row.
    query.setInt("id", col.getIdentifier().getId());
    query.useDatabase(col.getColumnIdentifier().getDatabase());
    query.setInt("columnid", col.getColumnIdentifier().getId());
    query.executeUpdate();
    query.close();
  }  
 
  /**
   * Reads the blank-column row of each id first, then has ColumnStorage.load merge in the shared
   * column fields of its columns_id, by index. Every id must have a row or get(0) fails.
   */
  public static List<SourceResult> load(List<ModelIdentifier> ids) {
    List<SourceResult> results = new ArrayList<SourceResult>();
    List<ModelIdentifier> colids = new ArrayList<ModelIdentifier>();

    Query query = new Query(
      "SELECT '#' AS database, bc.columns_id, bc.deleted, bc.last_modified, bc.creation_date " +
      "              FROM #.blank_columns AS bc " +
      "              WHERE bc.id = :id");

    for (int i = 0; i < ids.size(); ++i) {
      ModelIdentifier id = ids.get(i);
      query.setInt("id", id.getId());
      // The database is set again for each id, so one list can mix ids from several databases.
      query.useDatabase(id.getDatabase());
      SourceResult result = query.executeQuery().get(0);
      results.add(result);
      colids.add(ModelIdentifier.Factory.translateSourceResult(result, ModelIdentifier.COLUMN));
    }
    query.close();

    ColumnStorage.load(results, colids);
    return results;
  }

  public static List<SourceResult> findByTitle(String title) {
    Query query = new Query (
      "SELECT '#' AS database, blankcol.id AS id " +
      "              FROM #.columns AS col " +
      "                JOIN #.blank_columns AS blankcol ON (blankcol.columns_id = col.id) " +
      "              WHERE col.title LIKE :title " +
      "                AND NOT blankcol.deleted " +
      "                AND NOT col.deleted " +
      "                AND col.overlay_id IS NULL");
    // The title goes to LIKE unchanged, so any wildcard characters in it are honoured.
    query.setString("title", title);
  
    List<SourceResult> results = query.executeQuery();
    query.close();
    return results;
  }

}

package model.storage;

import java.util.ArrayList;
import java.util.List;

import model.BlankColumn;
import model.ModelIdentifier;
import model.util.SourceResult;

/**
 * Storage for blank columns. Each row only links to a row in the shared columns table.
 */
public class BlankColumnStorage extends ColumnStorage {

  /**
   * The id is NULL so the database assigns it; the database named by the column identifier fills
   * in the # schema.
   */
  public static void insert(final BlankColumn col) {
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
    query.setInt("id", col.getIdentifier().getId());
    query.useDatabase(col.getColumnIdentifier().getDatabase());
    query.setInt("columnid", col.getColumnIdentifier().getId());
    query.executeUpdate();
    query.close();
  }  
 
  /**
   * Takes the shared column rows first, then merges in the blank-column row for each one by index.
   * Each id is matched against columns_id, and at least one row must exist or get(0) fails.
   */
  public static List<SourceResult> load(List<ModelIdentifier> ids) {
    List<SourceResult> results = new ArrayList<SourceResult>();
    results = ColumnStorage.load(ids);

    Query query = new Query(
      "SELECT bc.id " +
      "              FROM #.blank_columns AS bc " +
      "              WHERE bc.columns_id = :id");

    for (int i = 0; i < ids.size(); ++i) {
      ModelIdentifier id = ids.get(i);
      query.setInt("id", id.getId());
      query.useDatabase(id.getDatabase());
      results.get(i).putAll(
        query.executeQuery().get(0));      
    }
    query.close();
    return results;
  }

  /**
   * Looks only at blank columns whose shared row is live and has no overlay. The title is sent as
   * a LIKE pattern, so wildcards in it take effect.
   */
  public static List<SourceResult> findByTitle(String title) {
    Query query = new Query (
      "SELECT '#' AS database, blankcol.id AS id " +
      "              FROM #.columns AS col " +
      "                JOIN #.blank_columns AS blankcol ON (blankcol.columns_id = col.id) " +
      "              WHERE col.title LIKE :title " +
      "                AND NOT blankcol.deleted " +
      "                AND NOT col.deleted " +
      "                AND col.overlay_id IS NULL");
    query.setString("title", title);
  
    return query.executeQuery();    
  }

}

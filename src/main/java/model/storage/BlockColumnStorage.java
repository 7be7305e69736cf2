/*
 * Stores block_columns rows, each tying a block column to its row in the shared columns table.
 * insert writes the link and the deleted flag, and update rewrites only the link. load reads the
 * block rows by id and then passes the collected column ids to ColumnStorage.load. findByTitle
 * returns the ids of block columns whose column title matches, which are not deleted in either
 * table and are not overlaid.
 */
package model.storage;

import java.util.ArrayList;
import java.util.List;

import model.BlockColumn;
import model.ModelIdentifier;
import model.util.SourceResult;

public class BlockColumnStorage extends ColumnStorage {

  public static void insert(final BlockColumn col) {
    Query query = new Query("INSERT INTO #.block_columns " +
                            "        (id, columns_id, deleted) " +
                            "        VALUES (NULL, :columnid, :deleted)");
    query.useDatabase(col.getColumnIdentifier().getDatabase());
    query.setInt("columnid", col.getColumnIdentifier().getId());
    // The deleted flag is written only on insert, and update leaves the stored value as it is.
    query.setBoolean("deleted", col.isDeleted());
    query.executeUpdate();
    query.close();
  }

  public static void update(final BlockColumn col) {
    Query query = new Query("UPDATE #.block_columns " +
                            "        SET columns_id = :columnid " +
                            "        WHERE id = :id");
    // The database comes from the block column's own identifier here, while insert takes it from
    // the column identifier.
    query.useDatabase(col.getIdentifier().getDatabase());
    query.setInt("id", col.getIdentifier().getId());
    query.setInt("columnid", col.getColumnIdentifier().getId());
    query.executeUpdate();
    query.close();
  }

  /**
   * Reads each block-column row first, with its columns_id. It then has ColumnStorage.load fill
   * in the shared column fields for those column ids, writing them into the same result objects.
   */
  public static List<SourceResult> load(List<ModelIdentifier> ids) {
    List<SourceResult> results = new ArrayList<SourceResult>();
    List<ModelIdentifier> colids = new ArrayList<ModelIdentifier>();

    Query query = new Query("SELECT '#' as database, columns_id," +
                            " deleted, last_modified, creation_date " +
                            "        FROM #.block_columns " +
                            "        WHERE id = :id");
    // Each id sets its own database before the query runs, so one Query object serves ids from
    // different databases.
    for (ModelIdentifier id : ids) {
      query.setInt("id", id.getId());
      query.useDatabase(id.getDatabase());
      // A missing row makes get(0) throw and stops the whole load, so every id must exist.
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
    Query query = new Query("SELECT '#' AS database, blockcol.id AS id " +
                            "        FROM #.columns AS col " +
                            "          JOIN #.block_columns AS blockcol ON (blockcol.columns_id = col.id) " +
                            "        WHERE col.title LIKE :title " +
                            "          AND NOT blockcol.deleted " +
                            "          AND NOT col.deleted " +
                            "          AND col.overlay_id IS NULL");
    // Wildcards in the title are passed through to LIKE, so one call can match many columns.
    query.setString("title", title);
    List<SourceResult> results = query.executeQuery();
    query.close();

    return results;
  }
}

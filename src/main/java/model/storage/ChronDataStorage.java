/*
 * Stores chron_data rows, which give a shared data row a label and a polarity and tie it to a
 * chron column. insert writes every field, including the deleted flag. update rewrites the data
 * link, the column link, the label and the polarity of the row with the given id. load extends
 * DataStorage.load with the chron fields, and findByAge lists the ids of live data in one chron
 * column.
 */
package model.storage;

import java.util.ArrayList;
import java.util.List;

import model.ChronColumn;
import model.ChronData;
import model.ModelIdentifier;
import model.util.SourceResult;

public class ChronDataStorage extends DataStorage {

  public static void insert(final ChronData data) {
    Query query = new Query(
      "INSERT INTO #.chron_data " +
      "      (id, data_id, chron_columns_id, label, polarity, deleted) " +
      "      VALUES (NULL, :data_id, :chron_columns_id, :label, " +
      "        :polarity, :deleted)");
    // The database comes from the data's own identifier, and the column link from the column's
    // identifier.
    query.useDatabase(data.getIdentifier().getDatabase());
    query.setInt("data_id", data.getDataIdentifier().getId());
    query.setInt("chron_columns_id", data.getColumn().getIdentifier().getId());
    query.setString("label", data.getLabel());
    query.setString("polarity", data.getPolarity());
    query.setBoolean("deleted", data.isDeleted());
    query.executeUpdate();
    query.close();
  }

  public static void update(final ChronData data) {
    // The named parameter here is chron_column_id, while insert uses chron_columns_id. Each query
    // sets the name that its own SQL uses.
    Query query = new Query(
      "UPDATE #.chron_data " +
      "      SET data_id = :data_id, " +
      "        chron_columns_id = :chron_column_id, label = :label, " +
      "        polarity = :polarity " +
      "      WHERE id = :id");
    query.useDatabase(data.getIdentifier().getDatabase());
    query.setInt("id", data.getIdentifier().getId());
    query.setInt("data_id", data.getDataIdentifier().getId());
    query.setInt("chron_column_id", data.getColumn().getIdentifier().getId());
    query.setString("label", data.getLabel());
    query.setString("polarity", data.getPolarity());
    query.executeUpdate();
    query.close();
  }

  /**
   * Merges the chron row for each identifier into the shared data row at the same index, matched
   * on data_id as for block data.
   */
  public static List<SourceResult> load(List<ModelIdentifier> ids) {
    List<SourceResult> results = new ArrayList<SourceResult>();

    // The loop below merges by index into this list, so it relies on DataStorage.load returning
    // one result per id, in order.
    results = DataStorage.load(ids);

    Query query = new Query("SELECT id, label, polarity, " +
                            "               deleted, last_modified, creation_date " +
                            "      FROM #.chron_data " +
                            "      WHERE data_id = :id");
    for (int i = 0; i < ids.size(); ++i) {
      ModelIdentifier id = ids.get(i);
      query.useDatabase(id.getDatabase());
      query.setInt("id", id.getId());
      // A data row with no chron row makes get(0) throw, so this load only suits ids of chron
      // data.
      results.get(i).putAll(query.executeQuery().get(0));
    }
    query.close();
    return results;
  }

  /**
   * Returns data ids for data wholly inside top to bottom. Rows deleted in either table are left
   * out.
   */
  public static List<SourceResult> findByAge(ChronColumn col,
                                             double top,
                                             double bottom) {
    Query query = new Query("SELECT '#' AS database, data.id " +
                            "            FROM #.data as data " +
                            "             JOIN #.chron_data as chrondata ON (data.id = chrondata.data_id) " +
                            "            WHERE chrondata.chron_columns_id = :chron_column_id " +
                            "              AND data.begin_age >= :begin_age " +
                            "              AND data.end_age <= :end_age " +
                            "              AND NOT data.deleted " +
                            "             AND NOT chrondata.deleted");
    // Only data of this one chron column is searched, in the column's database. Both bounds are
    // inclusive: with top 5 and bottom 9, data from 5 to 9 is returned.
    query.useDatabase(col.getIdentifier().getDatabase());
    query.setInt("chron_column_id", col.getIdentifier().getId());
    query.setDouble("begin_age", top);
    query.setDouble("end_age", bottom);
    List<SourceResult> results = query.executeQuery();
    query.close();
    return results;
  }
}

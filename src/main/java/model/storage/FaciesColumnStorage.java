/*
 * Stores facies_columns rows, which add a series width to a shared columns row. load reads each
 * facies row and derives the column identifier from its columns_id. It then passes the aligned
 * lists to ColumnStorage.load to merge in the shared fields. findByTitle searches shared column
 * titles and returns facies column ids.
 */
package model.storage;

import java.util.ArrayList;
import java.util.List;

import model.FaciesColumn;
import model.ModelIdentifier;
import model.util.SourceResult;

public class FaciesColumnStorage extends ColumnStorage
{
    public static void insert(FaciesColumn col)
    {
        // The shared columns row must already exist, since its id, taken from the column
        // identifier, becomes columns_id.
        Query query = new Query("INSERT INTO #.facies_columns " +
                                "      (id, columns_id, series_width, deleted) " +
                                "      VALUES (NULL, :columnid, :series_width, :deleted)");
        query.useDatabase(col.getColumnIdentifier().getDatabase());
        query.setInt("columnid", col.getColumnIdentifier().getId());
        query.setDouble("series_width", col.getSeriesWidth());
        query.setBoolean("deleted", col.isDeleted());
        query.executeUpdate();
        query.close();
    }

    public static void update(FaciesColumn col)
    {
        // Rewrites the link and series width of the row with this column's own id; deleted is not
        // changed.
        Query query = new Query("UPDATE #.facies_columns " +
                                "      SET columns_id = :columnid, " +
                                "        series_width = :series_width " +
                                "      WHERE id = :id");
        query.useDatabase(col.getIdentifier().getDatabase());
        query.setInt("id", col.getIdentifier().getId());
        query.setDouble("series_width", col.getSeriesWidth());
        query.setInt("columnid", col.getColumnIdentifier().getId());
        query.executeUpdate();
        query.close();
    }

    public static List<SourceResult> load(List<ModelIdentifier> ids)
    {
        List<SourceResult> results = new ArrayList<>();
        List<ModelIdentifier> colids = new ArrayList<>();
        Query query = new Query("SELECT '#' as database, columns_id, series_width, " +
                                "              deleted, last_modified, creation_date " +
                                "      FROM #.facies_columns " +
                                "      WHERE id = :id");
        for(ModelIdentifier id : ids)
        {
            query.setInt("id", id.getId());
            query.useDatabase(id.getDatabase());
            // The first row for each id is taken, so each id must match a facies column row.
            SourceResult result = (SourceResult) query.executeQuery().get(0);
            results.add(result);
            colids.add(ModelIdentifier.Factory.translateSourceResult(result, ModelIdentifier.COLUMN));
        }
        query.close();
        // Called once after the loop, when results and colids hold one entry per id in the same
        // order.
        ColumnStorage.load(results, colids);
        return results;
    }
    public static List<SourceResult> findByTitle(String title)
    {
        // Skips deleted facies rows, deleted shared columns and columns with an overlay. The title
        // is used as a LIKE pattern exactly as passed.
        Query query = new Query("SELECT '#' AS database, faciescol.id AS id " +
                                "FROM #.columns AS col " +
                                "JOIN #.facies_columns AS faciescol ON (faciescol.columns_id = col.id) " +
                                "WHERE col.title LIKE :title " +
                                "AND NOT faciescol.deleted " +
                                "AND NOT col.deleted " +
                                "AND col.overlay_id IS NULL");
        query.setString("title", title);
        List<SourceResult> results = query.executeQuery();
        query.close();
        return results;
    }
}

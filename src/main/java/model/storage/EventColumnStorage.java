/*
 * Stores the event_columns rows that link an event column to its shared row in the columns table.
 * load reads each link row and derives the column identifier from it. It then hands both lists to
 * ColumnStorage.load, which merges the shared column fields into the same entries. findByTitle
 * searches the shared titles and returns event column ids.
 */
package model.storage;

import java.util.ArrayList;
import java.util.List;

import model.EventColumn;
import model.ModelIdentifier;
import model.util.SourceResult;

public class EventColumnStorage extends ColumnStorage
{
    public static void insert(EventColumn col)
    {
        // columns_id comes from the column identifier, so the shared columns row must be stored
        // before this one.
        Query query = new Query("INSERT INTO #.event_columns " +
                                "      (id, columns_id, deleted) " +
                                "      VALUES (NULL, :columnid, :deleted)");
        query.useDatabase(col.getColumnIdentifier().getDatabase());
        query.setInt("columnid", col.getColumnIdentifier().getId());
        query.setBoolean("deleted", col.isDeleted());
        query.executeUpdate();
        query.close();
    }

    public static void update(EventColumn col)
    {
        // Only the link to the shared column changes; the deleted flag keeps its stored value.
        Query query = new Query("UPDATE #.event_columns " +
                                "        SET columns_id = :columnid " +
                                "        WHERE id = :id");
        query.useDatabase(col.getIdentifier().getDatabase());
        query.setInt("id", col.getIdentifier().getId());
        query.setInt("columnid", col.getColumnIdentifier().getId());
        query.executeUpdate();
        query.close();
    }

    public static List<SourceResult> load(List<ModelIdentifier> ids)
    {
        List<SourceResult> results = new ArrayList<>();
        List<ModelIdentifier> colids = new ArrayList<>();
        Query query = new Query("SELECT '#' as database, columns_id, deleted, " +
                                "        last_modified, creation_date " +
                                "      FROM #.event_columns " +
                                "      WHERE id = :id");
        for(ModelIdentifier id : ids)
        {
            query.setInt("id", id.getId());
            query.useDatabase(id.getDatabase());
            // Each id is expected to match a row. The first row is taken, and its columns_id
            // yields the column identifier at the same index.
            SourceResult result = (SourceResult) query.executeQuery().get(0);
            results.add(result);
            colids.add(ModelIdentifier.Factory.translateSourceResult(result, ModelIdentifier.COLUMN));
        }
        query.close();
        // Runs after the loop so that results and colids are complete and aligned index for index.
        ColumnStorage.load(results, colids);
        return results;
    }
    public static List<SourceResult> findByTitle(String title)
    {
        // Returns only rows where both the event column and the shared column are undeleted and
        // the column has no overlay. Any wildcards come from the title argument.
        Query query = new Query("SELECT '#' AS database, eventcol.id " +
                                "      FROM #.columns AS col " +
                                "        JOIN #.event_columns AS eventcol ON (eventcol.columns_id = col.id) " +
                                "      WHERE col.title LIKE :title " +
                                "        AND NOT eventcol.deleted " +
                                "        AND NOT col.deleted " +
                                "        AND col.overlay_id IS NULL");
        query.setString("title", title);
        List<SourceResult> results = query.executeQuery();
        query.close();
        return results;
    }
}

/*
 * Stores freehand_columns rows, which link a freehand column to its shared columns row and carry
 * no other fields. load reads the link rows in order and lets ColumnStorage.load merge the shared
 * column fields into the same entries. findByTitle searches shared titles and returns freehand
 * column ids.
 */
package model.storage;

import java.util.ArrayList;
import java.util.List;

import model.FreehandColumn;
import model.ModelIdentifier;
import model.util.SourceResult;

public class FreehandColumnStorage extends ColumnStorage
{
    public static void insert(FreehandColumn col)
    {
        // columns_id comes from the column identifier, so the shared columns row must be stored
        // first.
        Query query = new Query("INSERT INTO #.freehand_columns " +
                                "        (id, columns_id, deleted) " +
                                "        VALUES (NULL, :columnid, :deleted)");
        query.useDatabase(col.getColumnIdentifier().getDatabase());
        query.setInt("columnid", col.getColumnIdentifier().getId());
        query.setBoolean("deleted", col.isDeleted());
        query.executeUpdate();
        query.close();
    }
    public static void update(FreehandColumn col)
    {
        // Only the columns_id link of the row with this column's own id is rewritten.
        Query query = new Query("UPDATE #.freehand_columns " +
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
                                "        FROM #.freehand_columns " +
                                "        WHERE id = :id");
        for(ModelIdentifier id : ids)
        {
            query.setInt("id", id.getId());
            query.useDatabase(id.getDatabase());
            // Each id must match a row, since the first returned row is taken without a check.
            SourceResult result = (SourceResult) query.executeQuery().get(0);
            results.add(result);
            // Type 1 (COLUMN) reads the shared column id from columns_id.
            colids.add(ModelIdentifier.Factory.translateSourceResult(result, ModelIdentifier.COLUMN));
        }
        query.close();
        // The shared fields are merged only after every link row is read, which keeps results and
        // colids aligned by index.
        ColumnStorage.load(results, colids);
        return results;
    }
    public static List<SourceResult> findByTitle(String title)
    {
        // Deleted freehand rows, deleted shared columns and columns with an overlay are left out.
        // The title is a LIKE pattern, so a % in it matches any run of characters.
        Query query = new Query("SELECT '#' AS database, freehandcol.id AS id " +
                                "        FROM #.columns AS col " +
                                "          JOIN #.freehand_columns AS freehandcol ON (freehandcol.columns_id = col.id) " +
                                "        WHERE col.title LIKE :title " +
                                "          AND NOT freehandcol.deleted " +
                                "          AND NOT col.deleted " +
                                "          AND col.overlay_id IS NULL");
        query.setString("title", title);
        List<SourceResult> results = query.executeQuery();
        query.close();
        return results;
    }
}

/*
 * Stores transect columns, each a transect_columns row whose columns_id points at a shared columns
 * row. insert and update write only that link, and insert also writes the deleted flag. load reads
 * the subtype rows, derives column identifiers from them and lets ColumnStorage.load complete the
 * results. findByTitle finds live, non-overlay transect columns by title.
 */
package model.storage;

import java.util.ArrayList;
import java.util.List;

import model.ModelIdentifier;
import model.TransectColumn;
import model.util.SourceResult;

public class TransectColumnStorage extends ColumnStorage {
    public static void insert(TransectColumn col) {
        Query query = new Query("INSERT INTO #.transect_columns "
            + "            (id, columns_id, deleted) "
            + "            VALUES (NULL, :columnid, :deleted)");
        query.useDatabase(col.getColumnIdentifier().getDatabase());

        query.setInt("columnid", col.getColumnIdentifier().getId());
        query.setBoolean("deleted", col.isDeleted());
        
        query.executeUpdate();
        query.close();
    }

    /**
     * Only columns_id is rewritten, matched on the transect column's own id; deleted stays as
     * insert set it.
     */
    public static void update(TransectColumn col) {
        Query query = new Query("UPDATE #.transect_columns "
                + "      SET columns_id = :columnid "
                + "      WHERE id = :id");
        query.useDatabase(col.getColumnIdentifier().getDatabase());

        query.setInt("id", col.getIdentifier().getId());

        query.setInt("columnid", col.getColumnIdentifier().getId());
        query.executeUpdate();
        query.close();
    }

    public static List<SourceResult> load(List<ModelIdentifier> ids) {
        List<SourceResult> results = new ArrayList<SourceResult>();
        List<ModelIdentifier> colids = new ArrayList<ModelIdentifier>();
        
        // Each row keeps its database and columns_id so that it can be passed whole to
        // translateSourceResult with the COLUMN kind.
        Query query = new Query("SELECT '#' as database, columns_id, deleted, last_modified, creation_date "
                +"      FROM #.transect_columns "
                +"      WHERE id = :id");
        for (ModelIdentifier id : ids) {
            query.setInt("id", id.getId());
            query.useDatabase(id.getDatabase());
            
            // A missing row makes get(0) throw; results and colids stay index-aligned for
            // ColumnStorage.load.
            SourceResult result = query.executeQuery().get(0);
            
            results.add(result);
            colids.add(ModelIdentifier.Factory.translateSourceResult(result, ModelIdentifier.COLUMN));
        }
        query.close();
        
        ColumnStorage.load(results, colids);
        return results;
    }

    public static List<SourceResult> findByTitle(String title) {
        // LIKE lets % and _ in title act as wildcards; overlay columns and rows deleted on either
        // side are excluded.
        Query query = new Query("SELECT '#' AS database, tc.id "
                + "      FROM #.columns AS col "
                + "        JOIN #.transect_columns AS tc ON (tc.columns_id = col.id) "
                + "      WHERE col.title LIKE :title "
                + "        AND NOT col.deleted "
                + "        AND NOT tc.deleted "
                + "        AND col.overlay_id IS NULL");
        query.setString("title", title);
        
        List<SourceResult> results = query.executeQuery();
        query.close();
        
        return results;
    }      
}

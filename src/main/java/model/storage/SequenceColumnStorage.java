/*
 * Stores sequence columns, each a sequence_columns row that points through columns_id at a shared
 * columns row, and reads them back. insert and update write the subtype row. load reads the
 * subtype rows first, derives each column's identifier from them, then hands both lists to
 * ColumnStorage.load to complete them. findByTitle finds live, non-overlay sequence columns by
 * title.
 */
package model.storage;

import java.util.ArrayList;
import java.util.List;

import model.ModelIdentifier;
import model.SequenceColumn;
import model.util.SourceResult;

public class SequenceColumnStorage extends ColumnStorage {
    public static void insert(SequenceColumn col) {
        Query query = new Query("INSERT INTO #.sequence_columns "
            + "            (id, columns_id, trend, deleted) "
            + "            VALUES (NULL, :columnid, :trend, :deleted)");
        query.useDatabase(col.getColumnIdentifier().getDatabase());

        query.setInt("columnid", col.getColumnIdentifier().getId());
        query.setBoolean("trend", col.isTrend());
        query.setBoolean("deleted", col.isDeleted());
        
        query.executeUpdate();
        query.close();
    }

    /**
     * Unlike insert, this matches on the sequence column's own id, while the database and
     * columns_id come from its column identifier; deleted is not rewritten.
     */
    public static void update(SequenceColumn col) {
        Query query = new Query("UPDATE #.sequence_columns "
                + "      SET columns_id = :column_id, trend = :trend "
                + "      WHERE id = :id");
        query.useDatabase(col.getColumnIdentifier().getDatabase());

        query.setInt("id", col.getIdentifier().getId());

        query.setInt("column_id", col.getColumnIdentifier().getId());
        query.setBoolean("trend", col.isTrend());
        query.executeUpdate();
        query.close();
    }

    public static List<SourceResult> load(List<ModelIdentifier> ids) {       
        List<SourceResult> results = new ArrayList<SourceResult>();        
        List<ModelIdentifier> colids = new ArrayList<ModelIdentifier>();
        
        // Each row carries its database alongside columns_id and is passed whole to
        // translateSourceResult with the COLUMN kind below.
        Query query = new Query("SELECT '#' as database, columns_id, trend, deleted, "
                + "                     last_modified, creation_date "
                + "            FROM #.sequence_columns "
                + "            WHERE id = :id");
         
        for (ModelIdentifier id : ids) {
            query.setInt("id", id.getId());
            query.useDatabase(id.getDatabase());
            
            // get(0) throws if the id has no row; results and colids grow in step, so index i of
            // one matches index i of the other for ColumnStorage.load.
            SourceResult result = query.executeQuery().get(0);
            
            results.add(result);
            colids.add(ModelIdentifier.Factory.translateSourceResult(result, ModelIdentifier.COLUMN));
        }

        query.close();

        ColumnStorage.load(results, colids);
        return results;
    }

    public static List<SourceResult> findByTitle(String title) {
        // title goes to LIKE, so % and _ in it act as wildcards; columns with an overlay_id, and
        // rows deleted on either side, are excluded.
        Query query = new Query("SELECT '#' AS database, seqcol.id "
                + "      FROM #.columns AS col "
                + "        JOIN #.sequence_columns AS seqcol ON (seqcol.columns_id = col.id) "
                + "      WHERE col.title LIKE :title "
                + "        AND NOT seqcol.deleted "
                + "        AND NOT col.deleted "
                + "        AND col.overlay_id IS NULL");
        query.setString("title", title);

        List<SourceResult> results = query.executeQuery();
        query.close();

        return results;
    }
}

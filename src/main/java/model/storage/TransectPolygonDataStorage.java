/*
 * Persists transect polygons, which are transect_polygons rows linked by data_id to a base data
 * row, to a transect column and to a pattern. insert and update bind those links into a Query on
 * the polygon's database. load extends each base row from DataStorage.load with the polygon's id,
 * pattern and flags, and findByAge lists live polygons of one column within an age span.
 */
package model.storage;

import java.util.ArrayList;
import java.util.List;

import model.ModelIdentifier;
import model.TransectColumn;
import model.TransectPolygonData;
import model.util.SourceResult;

public class TransectPolygonDataStorage extends DataStorage {
    /**
     * The polygon's column and pattern must both carry identifiers, since their ids are bound
     * directly; data_id comes from the data identifier.
     */
    public static void insert(TransectPolygonData data) {
        Query query = new Query("INSERT INTO #.transect_polygons "
                + "      (id, data_id, transect_columns_id, patterns_id, deleted ) "
                + "      VALUES (NULL, :data_id, :transect_column_id, :pattern_id, :deleted) ");
        query.useDatabase(data.getIdentifier().getDatabase());

        query.setInt("transect_column_id", data.getColumn().getIdentifier().getId());
        query.setInt("data_id", data.getDataIdentifier().getId());
        query.setInt("pattern_id", data.getPattern().getIdentifier().getId());
        query.setBoolean("deleted", data.isDeleted());
        
        query.executeUpdate();
        query.close();
    }

    /**
     * Only the column and pattern links change, matched on the polygon's own id; deleted is left
     * as stored.
     */
    public static void update(TransectPolygonData data) {
        Query query = new Query("UPDATE #.transect_polygons "
                + "      SET transect_columns_id = :transect_column_id, "
                + "        patterns_id = :pattern_id "
                + "      WHERE id = :id");
        query.useDatabase(data.getIdentifier().getDatabase());

        query.setInt("id", data.getIdentifier().getId());

        query.setInt("transect_column_id", data.getColumn().getIdentifier().getId());
        query.setInt("pattern_id", data.getPattern().getIdentifier().getId());
        
        query.executeUpdate();
        query.close();
    }

    public static List<SourceResult> load(List<ModelIdentifier> ids) {
        List<SourceResult> results = new ArrayList<SourceResult>();

        results = DataStorage.load(ids);

        // Only patterns_id and the row's own id are read back as links here; transect_columns_id
        // is not.
        Query query = new Query("SELECT id, patterns_id, deleted, last_modified, creation_date "
                + "             FROM #.transect_polygons"
                + "             WHERE data_id = :id");
        
        // Each row is merged into the base row at the same index, and a data id without a polygon
        // row makes get(0) throw.
        for (int i = 0; i < ids.size(); i++) {
            ModelIdentifier id = ids.get(i);
            
            query.useDatabase(id.getDatabase());
            query.setInt("id", id.getId());        
            results.get(i).putAll(query.executeQuery().get(0));
        }

        query.close();

        return results;
    }

    /**
     * The filter is begin_age >= top and end_age <= bottom: top 0 and bottom 50 keep a polygon
     * spanning 5 to 45 and drop one spanning 40 to 60.
     */
    public static List<SourceResult> findByAge(TransectColumn col, double top, double bottom) {
        Query query = new Query("SELECT '#' AS database, data.id "
                + "      FROM #.data as data "
                + "        JOIN #.transect_polygons as transectpoly ON ( data.id = transectpoly.data_id ) "
                + "      WHERE transectpoly.transect_columns_id = :transect_column_id "
                + "        AND data.begin_age >= :begin_age "
                + "        AND data.end_age <= :end_age "
                + "        AND NOT data.deleted "
                + "        AND NOT transectpoly.deleted");
        query.useDatabase(col.getIdentifier().getDatabase());
        
        query.setInt("transect_column_id", col.getIdentifier().getId());
        query.setDouble("begin_age", top);
        query.setDouble("end_age", bottom);
        
        List<SourceResult> results = query.executeQuery();
        query.close();
        
        return results;
    }
}

/*
 * Persists transect lines, which are transect_lines rows that belong to a transect polygon through
 * transect_polygons_id and hold a type, a width range and an age range. Unlike the data storages,
 * it does not extend DataStorage and has no base data row. insert and update bind the line's own
 * fields, load reads lines by their own ids, and findByPolygon lists the database and id of each
 * line of a polygon.
 */
package model.storage;

import java.util.ArrayList;
import java.util.List;

import model.ModelIdentifier;
import model.TransectLine;
import model.TransectPolygonData;
import model.util.SourceResult;

public class TransectLineStorage {
    /**
     * The polygon link is read from data.getPolygon(), so the polygon must already have an
     * identifier; start and end values map to the _start and _stop columns.
     */
    public static void insert(TransectLine data) {
        Query query = new Query("INSERT INTO #.transect_lines "
                + "      (id, transect_polygons_id, type, width_start, "
                + "        width_stop, age_start, age_stop, deleted) "
                + "      VALUES (NULL, :transect_polygons_id, :type, :width_start, "
                + "        :width_stop, :age_start, :age_stop, :deleted)");
        query.useDatabase(data.getIdentifier().getDatabase());

        query.setInt("transect_polygons_id", data.getPolygon().getIdentifier().getId());
        query.setString("type", data.getType());
        query.setDouble("width_start", data.getStartWidth());
        query.setDouble("width_stop", data.getEndWidth());
        query.setDouble("age_start", data.getStartAge());
        query.setDouble("age_stop", data.getEndAge());
        query.setBoolean("deleted", data.isDeleted());
        
        query.executeUpdate();
        query.close();
    }

    /**
     * Writes the same columns as insert; the bound names must match this statement's own
     * placeholders.
     */
    public static void update(TransectLine data) {
        Query query = new Query("UPDATE #.transect_lines "
                + "      SET transect_polygons_id = :transect_polygons_id, "
                + "        type = :type, width_start = :width_start, "
                + "        width_stop = :width_end, age_start = :age_start, "
                + "        age_stop = :age_end "
                + "      WHERE id = :id");
        query.useDatabase(data.getIdentifier().getDatabase());

        // deleted is not in the SET list, so only insert sets a line's deleted flag.
        query.setInt("id", data.getIdentifier().getId());

        query.setInt("transect_polygons_id", data.getPolygon().getIdentifier().getId());
        query.setString("type", data.getType());
        query.setDouble("width_start", data.getStartWidth());
        query.setDouble("width_end", data.getEndWidth());
        query.setDouble("age_start", data.getStartAge());
        query.setDouble("age_end", data.getEndAge());
        query.executeUpdate();
        query.close();
    }

    public static List<SourceResult> load(List<ModelIdentifier> ids) {
        List<SourceResult> results = new ArrayList<SourceResult>();
        
        // The stored columns are read back under the names the TransectLine constructor looks up.
        Query query = new Query("SELECT age_start AS start_age, age_stop AS end_age, "
                +"              width_start AS start_width, width_stop AS end_width, "
                +"              type, deleted, last_modified, creation_date "
                +"            FROM #.transect_lines "
                +"            WHERE id = :id");
        
        // Unlike the other loads, an id with no row adds nothing instead of throwing, so the list
        // can be shorter than ids, and its indexes then no longer pair with them.
        for (int i = 0; i < ids.size(); i++) {
            ModelIdentifier id = ids.get(i);
            
            query.useDatabase(id.getDatabase());
            query.setInt("id", id.getId());        
            
            results.addAll(query.executeQuery());
        }
        
        query.close();
        
        return results;
    }

    public static List<SourceResult> findByPolygon(TransectPolygonData polygon) {
        // Not filtered on deleted, so deleted lines of the polygon are returned as well.
        Query query = new Query("SELECT '#' AS database, id "
                + "            FROM #.transect_lines "
                + "            WHERE transect_polygons_id = :transect_polygons_id");
        query.useDatabase(polygon.getIdentifier().getDatabase());
        
        query.setInt("transect_polygons_id", polygon.getIdentifier().getId());
        List<SourceResult> results = query.executeQuery();
        query.close();
        
        return results;
    }
}

/*
 * Persists range entries, each a range_data row tied by data_id to a base data row, and reads them
 * back. insert and update bind the entry's fields into named parameters on a Query aimed at the
 * entry's database, run it and close it. load merges each base row from DataStorage.load with its
 * range_data row, and findByAge lists the entries of one range column that lie within an age span.
 */
package model.storage;

import java.util.ArrayList;
import java.util.List;

import model.ModelIdentifier;
import model.RangeColumn;
import model.RangeData;
import model.util.SourceResult;

public class RangeDataStorage extends DataStorage {
    /**
     * id goes in as NULL and data_id comes from the data identifier, while the entry's own
     * identifier, which update matches on, only picks the database here.
     */
    public static void insert(RangeData data) {
        Query query = new Query("INSERT INTO #.range_data "
                + "      (id, data_id, range_columns_id, label, abundance, "
                + "       color, deleted) "
                + "      VALUES (NULL, :data_id, :range_column_id, :label, :abundance, "
                + "        :color, :deleted)");
        query.useDatabase(data.getIdentifier().getDatabase());

        query.setInt("range_column_id", data.getColumn().getIdentifier().getId());
        query.setInt("data_id", data.getDataIdentifier().getId());
        query.setString("label", data.getLabel());
        query.setString("abundance", data.getAbundance());
        query.setString("color", data.getColor());
        query.setBoolean("deleted", data.isDeleted());
        
        query.executeUpdate();
        query.close();

    }

    /**
     * Matches the row by the entry's own id, not its data_id; deleted is written only by insert,
     * so this statement leaves it as stored.
     */
    public static void update(RangeData data) {
        Query query = new Query("UPDATE #.range_data "
                + "      SET range_columns_id = :range_column_id, label = :label, "
                + "        abundance = :abundance, color = :color "
                + "      WHERE id = :id");
        query.useDatabase(data.getIdentifier().getDatabase());

        query.setInt("id", data.getIdentifier().getId());
        query.setInt("range_column_id", data.getColumn().getIdentifier().getId());
        query.setString("label", data.getLabel());
        query.setString("abundance", data.getAbundance());
        query.setString("color", data.getColor());
        
        query.executeUpdate();
        query.close();

    }

    public static List<SourceResult> load(List<ModelIdentifier> ids) {
        List<SourceResult> results = new ArrayList<SourceResult>();

        // The base rows come first; index i of this list is paired with ids.get(i) below, so
        // results keep the order of ids.
        results = DataStorage.load(ids);

        Query query = new Query("SELECT id, label, abundance, color, " 
              + "               deleted, last_modified, creation_date "
              + "      FROM #.range_data "
              + "      WHERE data_id = :id");
        
        // One Query is rebound per id, database first, then closed once after the loop; an id with
        // no range_data row gives an empty result, and get(0) on it throws.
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
     * top and bottom bound a closed span: with top 10 and bottom 20, an entry with begin_age 12
     * and end_age 18 matches and one with begin_age 8 does not, and rows deleted on either side
     * are left out.
     */
    public static List<SourceResult> findByAge(RangeColumn col, double top, double bottom) {
        Query query = new Query("SELECT '#' AS database, data.id "
                + "      FROM #.data as data "
                + "        JOIN #.range_data as rangedata ON ( data.id = rangedata.data_id ) "
                + "      WHERE rangedata.range_columns_id = :range_column_id "
                + "        AND data.begin_age >= :begin_age "
                + "        AND data.end_age <= :end_age "
                + "        AND NOT data.deleted "
                + "        AND NOT rangedata.deleted");
        query.useDatabase(col.getIdentifier().getDatabase());
        
        query.setInt("range_column_id", col.getIdentifier().getId());
        query.setDouble("begin_age", top);
        query.setDouble("end_age", bottom);
        
        List<SourceResult> results = query.executeQuery();
        query.close();
        
        return results;
    }
}

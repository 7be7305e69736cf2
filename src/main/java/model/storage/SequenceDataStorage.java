/*
 * Persists sequence entries, which are sequence_data rows linked by data_id to base data rows and
 * by sequence_columns_id to their column. insert and update bind the entry's label, boundary flag
 * and severity into a Query on the entry's database. load extends the base rows from
 * DataStorage.load with the matching sequence_data row, and findByAge returns identifiers of live
 * entries of one column inside an age span.
 */
package model.storage;

import java.util.ArrayList;
import java.util.List;

import model.ModelIdentifier;
import model.SequenceColumn;
import model.SequenceData;
import model.util.SourceResult;

public class SequenceDataStorage extends DataStorage {
    /**
     * data_id is taken from the data identifier and the column id from the entry's column; deleted
     * is stored here and is not touched by update.
     */
    public static void insert(SequenceData data) {
        Query query = new Query("INSERT INTO #.sequence_data "
                + "      (id, data_id, sequence_columns_id, label, sequence_boundry, "
                + "        severity, deleted) "
                + "      VALUES (NULL, :data_id, :sequence_column_id, :label, "
                + "        :sequence_boundry, :severity, :deleted)");
        query.useDatabase(data.getIdentifier().getDatabase());

        query.setInt("sequence_column_id", data.getColumn().getIdentifier().getId());
        query.setInt("data_id", data.getDataIdentifier().getId());
        query.setString("label", data.getLabel());
        query.setBoolean("sequence_boundry", data.isSequenceBoundry());
        query.setString("severity", data.getSeverity());
        query.setBoolean("deleted", data.isDeleted());
        
        query.executeUpdate();
        query.close();
    }

    /**
     * The row is found by the sequence row's own id.
     */
    public static void update(SequenceData data) {
        Query query = new Query("UPDATE #.sequence_data "
                + "      SET sequence_columns_id = :sequence_column_id, "
                + "        label = :label, sequence_boundry = :sequence_boundry, "
                + "        severity = :severity "
                + "      WHERE id = :id");
        query.useDatabase(data.getIdentifier().getDatabase());

        query.setInt("id", data.getIdentifier().getId());

        query.setInt("sequence_column_id", data.getColumn().getIdentifier().getId());
        query.setString("label", data.getLabel());
        query.setBoolean("sequence_boundry", data.isSequenceBoundry());
        query.setString("severity", data.getSeverity());
        
        query.executeUpdate();
        query.close();
    }

    public static List<SourceResult> load(List<ModelIdentifier> ids) {
        List<SourceResult> results = new ArrayList<SourceResult>();

        // The base rows are extended in place by index, so results.get(i) must be the row for
        // ids.get(i).
        results = DataStorage.load(ids);

        Query query = new Query("SELECT id, label, sequence_boundry, severity, "
                + "                     deleted, last_modified, creation_date "
                + "            FROM #.sequence_data "
                + "            WHERE data_id = :id");
        
        // The ids here are data identifiers, matched against data_id. The Query is reused with its
        // database and id reset each round, and an id lacking a sequence_data row makes get(0)
        // throw.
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
     * Filters on begin_age >= top and end_age <= bottom, so top 100 and bottom 200 keep an entry
     * spanning 120 to 150 but drop one ending at 210.
     */
    public static List<SourceResult> findByAge(SequenceColumn col, double top, double bottom) {
        Query query = new Query("SELECT '#' AS database, data.id "
                + "      FROM #.data as data "
                + "        JOIN #.sequence_data as seqdata ON ( data.id = seqdata.data_id ) "
                + "      WHERE seqdata.sequence_columns_id = :sequence_column_id "
                + "        AND data.begin_age >= :begin_age "
                + "        AND data.end_age <= :end_age "
                + "        AND NOT data.deleted"
                + "        AND NOT seqdata.deleted");
        query.useDatabase(col.getIdentifier().getDatabase());
        
        query.setInt("sequence_column_id", col.getIdentifier().getId());
        query.setDouble("begin_age", top);
        query.setDouble("end_age", bottom);
        
        List<SourceResult> results = query.executeQuery();
        query.close();

        return results;
    }
}

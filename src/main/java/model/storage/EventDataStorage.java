/*
 * Persists event_data rows, which attach a label, line style and type to a row of the data table
 * and tie it to an event column. load first reads the data rows through DataStorage, then merges
 * the event fields of each into the entry at the same index. findByAge joins both tables and
 * returns data ids, which are the identifiers load expects.
 */
package model.storage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import model.EventColumn;
import model.EventData;
import model.LineStyles;
import model.ModelIdentifier;
import model.util.SourceResult;

public class EventDataStorage
{
    public static void insert(EventData data)
    {
        Query query = new Query("INSERT INTO #.event_data" +
                                "(id, data_id, event_columns_id, label, linestyle, type," +
                                " deleted)" +
                                "VALUES (NULL, :data_id, :event_column_id, :label, :linestyle, :type," +
                                " :deleted)");
        query.useDatabase(data.getIdentifier().getDatabase());
        // The event column is stored by its own identifier, which findByAge binds as well.
        query.setInt("event_column_id", data.getColumn().getIdentifier().getId());
        query.setInt("data_id", data.getDataIdentifier().getId());
        query.setString("label", data.getLabel());
        // The line style is stored under the name LineStyles gives it.
        query.setString("linestyle", LineStyles.getName(data.getLineStyle()));
        query.setString("type", data.getType());
        query.setBoolean("deleted", data.isDeleted());
        query.executeUpdate();
        query.close();
    }

    public static void update(EventData data)
    {
        // Only the column link, label, line style and type change; the data_id link and the
        // deleted flag stay as stored.
        Query query = new Query("UPDATE #.event_data " +
                                "      SET event_columns_id = :event_column_id, label = :label, " +
                                "        linestyle = :linestyle, type = :type " +
                                "      WHERE id = :id");
        query.useDatabase(data.getIdentifier().getDatabase());
        query.setInt("id", data.getIdentifier().getId());
        query.setInt("event_column_id", data.getColumn().getIdentifier().getId());
        query.setString("label", data.getLabel());
        query.setString("linestyle", LineStyles.getName(data.getLineStyle()));
        query.setString("type", data.getType());
        query.executeUpdate();
        query.close();
    }

    public static List<SourceResult> load(List<ModelIdentifier> ids)
    {
        List<SourceResult> results = new ArrayList<>();
        // Entries come from DataStorage.load in identifier order. The loop below indexes into
        // them, so each id needs exactly one data row.
        results = DataStorage.load(ids);
        // No database column is selected here, so the value from the data row stays. The event
        // row's id is added beside the data row's data_id key, so both ids end up in the entry.
        Query query = new Query("SELECT id, label, linestyle, type, " +
                                "              deleted, last_modified, creation_date " +
                                "      FROM #.event_data " +
                                "      WHERE data_id = :id");
        for(int i = 0; i < ids.size(); i++)
        {
            ModelIdentifier id = ids.get(i);
            query.useDatabase(id.getDatabase());
            query.setInt("id", id.getId());
            // Matches on data_id because the identifiers are data ids; only the first event row
            // for each data row is merged.
            results.get(i).putAll((Map) query.executeQuery().get(0));
        }
        query.close();
        return results;
    }
    public static List<SourceResult> findByAge(EventColumn col, double top, double bottom)
    {
        // With top 10 and bottom 50, data spanning 12 to 40 in this event column is returned. Data
        // outside the range, or deleted in either table, is left out.
        Query query = new Query("SELECT '#' AS database, data.id " +
                                "      FROM #.data as data " +
                                "        JOIN #.event_data as eventdata ON ( data.id = eventdata.data_id ) " +
                                "      WHERE eventdata.event_columns_id = :event_column_id " +
                                "        AND data.begin_age >= :begin_age " +
                                "        AND data.end_age <= :end_age " +
                                "        AND NOT data.deleted" +
                                "       AND NOT eventdata.deleted");
        query.useDatabase(col.getIdentifier().getDatabase());
        query.setInt("event_column_id", col.getIdentifier().getId());
        query.setDouble("begin_age", top);
        query.setDouble("end_age", bottom);
        List<SourceResult> results = query.executeQuery();
        query.close();
        return results;
    }
}

/*
 * Persists facies_data rows, which add a pattern, labels, members and a line type to a row of the
 * data table and tie it to a facies column. load first gets the data rows from DataStorage, then
 * merges each facies row into the entry at the same index. findByAge joins the two tables and
 * returns data ids suited to load. The static load taking a list hides DataStorage's method of the
 * same signature.
 */
package model.storage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import model.FaciesColumn;
import model.FaciesData;
import model.ModelIdentifier;
import model.util.SourceResult;

public class FaciesDataStorage extends DataStorage
{
    public static void insert(FaciesData data)
    {
        Query query = new Query("INSERT INTO #.facies_data " +
                                "      (id, data_id, facies_columns_id, pattern, label, series_label, members, linetype, " +
                                "       deleted) " +
                                "      VALUES (NULL, :data_id, :facies_columns_id, :pattern, :label, :series_label, :members, :linetype, " +
                                "              :deleted)");
        query.useDatabase(data.getIdentifier().getDatabase());
        // data_id links this row to the data row that holds the shared age span.
        query.setInt("data_id", data.getDataIdentifier().getId());
        query.setInt("facies_columns_id", data.getColumn().getIdentifier().getId());
        query.setString("pattern", data.getPattern());
        query.setString("label", data.getLabel());
        query.setString("series_label", data.getSeriesLabel());
        query.setString("members", data.getMembers());
        query.setInt("linetype", data.getLineType());
        query.setBoolean("deleted", data.isDeleted());
        query.executeUpdate();
        query.close();
    }

    public static void update(FaciesData data)
    {
        // Rewrites the column link and display fields; the data_id link and the deleted flag stay
        // as stored.
        Query query = new Query("UPDATE #.facies_data " +
                                "      SET facies_columns_id = :facies_column_id, pattern = :pattern, " +
                                "        label = :label, series_label = :series_label, members = :members, linetype = :linetype " +
                                "      WHERE id = :id");
        query.useDatabase(data.getIdentifier().getDatabase());
        query.setInt("id", data.getIdentifier().getId());
        query.setInt("facies_column_id", data.getColumn().getIdentifier().getId());
        query.setString("pattern", data.getPattern());
        query.setString("label", data.getLabel());
        query.setString("series_label", data.getSeriesLabel());
        query.setString("members", data.getMembers());
        query.setInt("linetype", data.getLineType());
        query.executeUpdate();
        query.close();
    }

    public static List<SourceResult> load(List<ModelIdentifier> ids)
    {
        List<SourceResult> results = new ArrayList<>();
        // Qualified with DataStorage because an unqualified load(ids) would call this method
        // again.
        results = DataStorage.load(ids);
        // No database column is selected, so the data row's value stays. id becomes the facies row
        // id, sitting next to the data row's data_id.
        Query query = new Query("SELECT id, label, pattern, series_label, members, linetype, " +
                                "               deleted, last_modified, creation_date " +
                                "      FROM #.facies_data " +
                                "      WHERE data_id = :id");
        for(int i = 0; i < ids.size(); i++)
        {
            ModelIdentifier id = ids.get(i);
            query.useDatabase(id.getDatabase());
            query.setInt("id", id.getId());
            // Each data id needs a facies row. The first match is merged into entry i, which lines
            // up only if DataStorage.load returned one row per id.
            results.get(i).putAll((Map) query.executeQuery().get(0));
        }
        query.close();
        return results;
    }
    public static List<SourceResult> findByAge(FaciesColumn col, double top, double bottom)
    {
        // Returns ids of undeleted data in this facies column lying inside the range, for example
        // a span of 12 to 40 when top is 10 and bottom is 50.
        Query query = new Query("SELECT '#' AS database, data.id " +
                                "      FROM #.data as data " +
                                "        JOIN #.facies_data as faciesdata ON ( data.id = faciesdata.data_id ) " +
                                "      WHERE faciesdata.facies_columns_id = :facies_column_id " +
                                "        AND data.begin_age >= :begin_age " +
                                "        AND data.end_age <= :end_age " +
                                "        AND NOT data.deleted" +
                                "       AND NOT faciesdata.deleted");
        query.useDatabase(col.getIdentifier().getDatabase());
        query.setInt("facies_column_id", col.getIdentifier().getId());
        query.setDouble("begin_age", top);
        query.setDouble("end_age", bottom);
        List<SourceResult> results = query.executeQuery();
        query.close();
        return results;
    }
}

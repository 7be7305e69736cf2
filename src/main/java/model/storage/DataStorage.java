/*
 * Stores and reads rows of the data table, the age-span records that event and facies data extend
 * through their own tables. Each method opens a Query, points it at the identifier's database,
 * binds named parameters and closes it. The list load returns rows in identifier order, which
 * EventDataStorage and FaciesDataStorage rely on when they merge their own rows by index.
 * findByAge returns only the database and id, so callers load the full rows afterwards.
 */
package model.storage;

import java.util.ArrayList;
import java.util.List;

import model.Column;
import model.Data;
import model.ModelIdentifier;
import model.util.SourceResult;

public class DataStorage extends Storage
{
    private static int count = 0;

    public static void insert(Data data)
    {
        // A begin age above the end age is reset to 0 before storing, and the Data object itself
        // is changed too; for example, begin 120 and end 80 is saved as begin 0, end 80.
        if(data.getBeginAge() > data.getEndAge())
        {
            data.setBeginAge(0);
        }
        Query query = new Query("INSERT INTO #.data " +
                                "        (id, begin_age, end_age, uncertainty, priority, " +
                                "        popup, deleted) " +
                                "      VALUES (NULL, :begin_age, :end_age, :uncertainty, " +
                                "        :priority, :popup, :deleted)");
        query.useDatabase(data.getDataIdentifier().getDatabase());
        query.setDouble("begin_age", data.getBeginAge());
        query.setDouble("end_age", data.getEndAge());
        query.setString("uncertainty", data.getUncertainty());
        query.setInt("priority", data.getPriority());
        query.setString("popup", data.getPopup());
        query.setBoolean("deleted", data.isDataDeleted());
        query.executeUpdate();
        query.close();

    }
    public static void update(Data data)
    {
        // Only the age span, uncertainty, priority and popup are rewritten; deleted keeps its
        // stored value.
        Query query = new Query("UPDATE #.data " +
                                "      SET begin_age = :begin_age, end_age = :end_age, " +
                                "        uncertainty = :uncertainty, priority = :priority, " +
                                "        popup = :popup " +
                                "      WHERE id = :id");
        query.useDatabase(data.getDataIdentifier().getDatabase());
        query.setInt("id", data.getDataIdentifier().getId());
        query.setDouble("begin_age", data.getBeginAge());
        query.setDouble("end_age", data.getEndAge());
        query.setString("uncertainty", data.getUncertainty());
        query.setInt("priority", data.getPriority());
        query.setString("popup", data.getPopup());
        query.executeUpdate();
        query.close();
    }

    public static SourceResult load(ModelIdentifier id)
    {
        List<ModelIdentifier> ids = new ArrayList<>(); ids.add(id);
        List<SourceResult> list = DataStorage.load(ids);
        // When no row matches, an empty SourceResult is returned instead of failing.
        if(list.isEmpty()) return new SourceResult();
        return list.get(0);
    }

    public static List<SourceResult> load(List<ModelIdentifier> ids)
    {
        List<SourceResult> results = new ArrayList<>();
        Query query = new Query("SELECT '#' AS database, id AS data_id, " +
                                "        begin_age, end_age, uncertainty, priority, " +
                                "        popup, deleted, last_modified, creation_date " +
                                "      FROM #.data " +
                                "      WHERE id = :id");
        // Rows are added in identifier order, but an id with no row adds nothing and an id with
        // several rows adds all of them. Positions therefore line up with ids only when each id
        // matches exactly one row.
        for(ModelIdentifier id : ids)
        {
            query.useDatabase(id.getDatabase());
            query.setInt("id", id.getId());
            results.addAll(query.executeQuery());
        }
        query.close();
        return results;
    }
    public static List<SourceResult> findByAge(Column col, double top, double bottom)
    {
        // Selects undeleted data of the column that lies wholly inside the range: with top 10 and
        // bottom 50, a row spanning 12 to 40 matches, while 5 to 40 or 12 to 60 does not.
        Query query = new Query("SELECT '#' AS database, id " +
                                "      FROM #.data " +
                                "      WHERE columns_id = :column_id " +
                                "        AND begin_age >= :begin_age " +
                                "        AND end_age <= :end_age " +
                                "       AND NOT deleted");
        query.useDatabase(col.getIdentifier().getDatabase());
        query.setInt("column_id", col.getIdentifier().getId());
        query.setDouble("begin_age", top);
        query.setDouble("end_age", bottom);
        List<SourceResult> results = query.executeQuery();
        query.close();
        return results;
    }
}

/*
 * Persists and reads datapack rows, including an optional link to a parent datapack. insert and
 * update bind the same set of fields, so parent_id is written as NULL whenever the datapack has no
 * parent. update also rewrites the deleted flag. load runs one query per identifier and collects
 * every returned row, while findByTitle matches datapack names with LIKE and returns only the
 * database and id.
 */
package model.storage;

import java.util.ArrayList;
import java.util.List;

import model.Datapack;
import model.ModelIdentifier;
import model.util.SourceResult;

public class DatapackStorage extends Storage
{

    public static void insert(Datapack datapack)
    {
        // The id is sent as NULL so the database supplies it.
        Query query = new Query("INSERT INTO #.datapacks " +
                                "      (id, parent_id, name, format_version, " +
                                "        date, age_units, default_chronostrat, " +
                                "       chart_title, deleted) " +
                                "      VALUES (NULL, :parent_id, :name, :format_version, " +
                                "        :date, :age_units, :default_chronostrat, " +
                                "        :chart_title, :deleted)");
        query.useDatabase(datapack.getIdentifier().getDatabase());
        // Only the parent's id is stored; a datapack without a parent stores NULL rather than an
        // id.
        if(datapack.hasParent())
        {
            query.setInt("parent_id", datapack.getParent().getIdentifier().getId());
        }
        else query.setNull("parent_id");
        query.setString("name", datapack.getName());
        query.setDouble("format_version", datapack.getFormatVersion());
        query.setString("date", datapack.getDate());
        query.setString("age_units", datapack.getAgeUnits());
        query.setString("default_chronostrat", datapack.getDefaultChronostrat());
        query.setString("chart_title", datapack.getChartTitle());
        query.setBoolean("deleted", datapack.isDeleted());
        query.executeUpdate();
        query.close();
    }
    public static void update(Datapack datapack)
    {
        // Every column except id is rewritten, including deleted, so a changed deleted flag is
        // saved here as well.
        Query query = new Query("UPDATE #.datapacks " +
                                "      SET parent_id = :parent_id, name = :name, " +
                                "        format_version = :format_version, " +
                                "        date = :date, age_units = :age_units, " +
                                "        default_chronostrat = :default_chronostrat, " +
                                "       chart_title = :chart_title, " +
                                "        deleted = :deleted " +
                                "      WHERE id = :id");
        query.useDatabase(datapack.getIdentifier().getDatabase());
        if(datapack.hasParent())
        {
            query.setInt("parent_id", datapack.getParent().getIdentifier().getId());
        }
        else query.setNull("parent_id");
        query.setString("name", datapack.getName());
        query.setDouble("format_version", datapack.getFormatVersion());
        query.setString("date", datapack.getDate());
        query.setString("age_units", datapack.getAgeUnits());
        query.setString("default_chronostrat", datapack.getDefaultChronostrat());
        query.setString("chart_title", datapack.getChartTitle());
        query.setBoolean("deleted", datapack.isDeleted());
        query.setInt("id", datapack.getIdentifier().getId());
        query.executeUpdate();
        query.close();
    }

    public static List<SourceResult> load(List<ModelIdentifier> ids)
    {
        List<SourceResult> results = new ArrayList<>();
        Query query = new Query("SELECT '#' as database, parent_id, name, " +
                                "        format_version, date, age_units, " +
                                "        default_chronostrat, chart_title, " +
                                "        deleted, creation_date, " +
                                "        last_modified " +
                                "      FROM #.datapacks " +
                                "      WHERE id = :id");
        // The same Query is rebound for each identifier, and rows are appended in identifier
        // order. An id without a row adds nothing, so the output can be shorter than ids.
        for(ModelIdentifier id : ids)
        {
            query.setInt("id", id.getId());
            query.useDatabase(id.getDatabase());
            results.addAll(query.executeQuery());
        }
        query.close();
        return results;
    }
    public static List<SourceResult> findByTitle(String name)
    {
        // The name is used as a LIKE pattern exactly as given. For partial matches the caller
        // passes wildcards such as Geo%, while a name without wildcards matches only whole names.
        // Deleted datapacks are skipped.
        Query query = new Query("SELECT '#' AS database, col.id AS id " +
                                "      FROM #.datapacks AS col " +
                                "      WHERE col.name LIKE :name " +
                                "        AND NOT deleted ");
        query.setString("name", name);
        List<SourceResult> results = query.executeQuery();
        query.close();
        return results;
    }
}

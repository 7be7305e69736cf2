/*
 * Persists transect texts. Each is a transect_texts row that places a titled text in a transect
 * column by width and age position, with a width, spread and style, and links by data_id to a base
 * data row. insert and update bind these fields into a Query on the text's database. load extends
 * the base rows from DataStorage.load with each text's row, and findByAge returns the database and
 * data id of live texts in one column within an age span.
 */
package model.storage;

import java.util.ArrayList;
import java.util.List;

import model.ModelIdentifier;
import model.TransectColumn;
import model.TransectTextData;
import model.util.SourceResult;

public class TransectTextDataStorage extends DataStorage {
    public static void insert(TransectTextData data) {
        // data_id links the text to its data row, by which load and findByAge select it.
        Query query = new Query("INSERT INTO #.transect_texts "
                + "      (id, data_id, transect_columns_id, title, width_pos, "
                + "       age_pos, width, spread, style, deleted) "
                + "      VALUES (NULL, :data_id, :transect_column_id, :title, "
                + "        :width_pos, :age_pos, :width, :spread, :style, :deleted)");
        // The database comes from the text's own identifier, while data_id comes from its data
        // identifier.
        query.useDatabase(data.getIdentifier().getDatabase());

        query.setInt("data_id", data.getDataIdentifier().getId());
        query.setInt("transect_column_id", data.getColumn().getIdentifier().getId());
        query.setString("title", data.getTitle());
        query.setDouble("width_pos", data.getWidthPos());
        query.setDouble("age_pos", data.getAgePos());
        query.setDouble("width", data.getWidth());
        query.setDouble("spread", data.getSpread());
        query.setString("style", data.getStyle()); 
        query.setBoolean("deleted", data.isDeleted());
        
        query.executeUpdate();
        query.close();
    }

    /**
     * Matches on the text's own id and rewrites every field insert wrote except data_id and
     * deleted. Its column parameter is named transect_columns_id, unlike insert's
     * transect_column_id, and the binding below uses that same name.
     */
    public static void update(TransectTextData data) {
        Query query = new Query("UPDATE #.transect_texts "
                + "      SET transect_columns_id = :transect_columns_id, "
                + "        title = :title, width_pos = :width_pos, "
                + "       age_pos = :age_pos, width = :width, "
                + "        spread = :spread, style = :style "
                + "      WHERE id = :id");
        query.useDatabase(data.getIdentifier().getDatabase());

        query.setInt("id", data.getIdentifier().getId());

        query.setInt("transect_columns_id", data.getColumn().getIdentifier().getId());
        query.setString("title", data.getTitle());
        query.setDouble("width_pos", data.getWidthPos());
        query.setDouble("age_pos", data.getAgePos());
        query.setDouble("width", data.getWidth());
        query.setDouble("spread", data.getSpread());
        query.setString("style", data.getStyle()); 
        
        query.executeUpdate();
        query.close();

    }

    public static List<SourceResult> load(List<ModelIdentifier> ids) {
        List<SourceResult> results = new ArrayList<SourceResult>();

        // results.get(i) is extended in place, so the base list must hold the row for ids.get(i)
        // at index i.
        results = DataStorage.load(ids);

        // Unlike the polygon and range loads, this also reads back transect_columns_id, so the
        // merged row names its column.
        Query query = new Query("SELECT id, transect_columns_id, title, "
                + "        width_pos, age_pos, width, spread, style, "
                + "        deleted, last_modified, creation_date "
                + "      FROM #.transect_texts "
                + "      WHERE data_id = :id");
        
        // One Query serves every id, with its database and id reset each round before it runs; a
        // data id with no text row makes get(0) throw.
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
     * Only texts of the column wholly inside top..bottom and not deleted match.
     */
    public static List<SourceResult> findByAge(TransectColumn col, double top, double bottom) {
        // With top 30 and bottom 60, a text whose data row spans 35 to 55 matches, while one
        // spanning 25 to 40 fails begin_age >= 30.
        Query query = new Query("SELECT '#' AS database, data.id "
                + "      FROM #.data as data "
                + "        JOIN #.transect_texts as transecttext ON ( data.id = transecttext.data_id ) "
                + "      WHERE transecttext.transect_columns_id = :transect_column_id "
                + "        AND data.begin_age >= :begin_age "
                + "        AND data.end_age <= :end_age "
                + "        AND NOT data.deleted "
                + "        AND NOT transecttext.deleted");
        query.useDatabase(col.getIdentifier().getDatabase());
        
        query.setInt("transect_column_id", col.getIdentifier().getId());
        query.setDouble("begin_age", top);
        query.setDouble("end_age", bottom);
        
        List<SourceResult> results = query.executeQuery();
        query.close();
        
        return results;
    }
}

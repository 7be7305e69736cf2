/*
 * Reads and writes the shared columns table that every column kind builds on. Each method builds a
 * Query, picks the database with useDatabase, binds named parameters and closes the query
 * afterwards. An overlay id of 0 is stored as SQL NULL. The list-based load merges column fields
 * into entries the caller has already created, matched by position, which is how the event, facies
 * and freehand column loaders complete their rows.
 */
package model.storage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import model.Column;
import model.ModelIdentifier;
import model.util.SourceResult;

abstract public class ColumnStorage extends Storage
{
    public static void insert (Column col)
    {
        // The id is sent as NULL so the database supplies the key; it is not read back here.
        Query query = new Query("INSERT INTO #.columns " +
                                "      (id, title, type, width, color, default_show_title, on_off, " +
                                "        popup_text, datapacks_id, overlay_pos, overlay_id, deleted) " +
                                "      VALUES (NULL, :title, :type, :width, :color, " +
                                "        :default_show_title, :on_off, :popup_text, " +
                                "        :datapacks_id, :overlay_pos, :overlay_id, :deleted)");
        query.useDatabase(col.getIdentifier().getDatabase());
        query.setString("title", col.getTitle());
        query.setString("type", ModelIdentifier.getTypeName(col.getIdentifier().getType()));
        query.setDouble("width", col.getWidth());
        query.setString("color", col.getColor().toString());
        query.setBoolean("default_show_title", col.isShowTitle());
        query.setBoolean("on_off", col.isOnOff());
        query.setString("popup_text", col.getPopupText());
        query.setInt("datapacks_id", col.getDatapackIdentifier().getId());
        query.setInt("overlay_pos", col.getOverlayPos());
        query.setBoolean("deleted", col.isColumnDeleted());
        // An overlay id of 0 means no overlay and is written as NULL, which is the value load and
        // the findByTitle queries filter on.
        if(col.getOverlayId() != 0)
        {
            query.setInt("overlay_id", col.getOverlayId());
        }
        else
        {
            query.setNull("overlay_id");
        }
        query.executeUpdate();
        query.close();
    }

    public static void update(Column col)
    {
        // Updates the row keyed by the column identifier; type and deleted are not rewritten.
        Query query = new Query("UPDATE #.columns " +
                                "      SET title = :title, width = :width, " +
                                "        color = :color, " +
                                "        default_show_title = :default_show_title, " +
                                "        on_off = :on_off, popup_text = :popup_text, " +
                                "        overlay_id = :overlay_id, " +
                                "        overlay_pos = :overlay_pos, " +
                                "        datapacks_id = :datapack_id " +
                                "      WHERE id = :id");
        query.useDatabase(col.getIdentifier().getDatabase());
        query.setString("title", col.getTitle());
        query.setDouble("width", col.getWidth());
        query.setString("color", col.getColor().toString());
        query.setBoolean("default_show_title", col.isShowTitle());
        query.setBoolean("on_off", col.isOnOff());
        query.setString("popup_text", col.getPopupText());
        // NULL is bound first as the default and replaced only by a nonzero overlay id, so an
        // overlay reset to 0 is written back as NULL.
        query.setNull("overlay_id");
        if(col.getOverlayId() != 0)
        {
            query.setInt("overlay_id", col.getOverlayId());
        }
        query.setInt("overlay_pos", col.getOverlayPos());
        query.setInt("datapack_id", col.getDatapackIdentifier().getId());
        query.setInt("id", col.getColumnIdentifier().getId());
        query.executeUpdate();
        query.close();
    }

    public static void load(List<SourceResult> results, ModelIdentifier id)
    {
        // Wraps the identifier for the list version, so results must already hold an entry at
        // index 0.
        List<ModelIdentifier> ids = new ArrayList<>();
        ids.add(id);
        load(results, ids);
    }

    public static List<SourceResult> load(List<ModelIdentifier> ids)
    {
        List<SourceResult> results = new ArrayList<>();
        return results;
    }

    /**
     * Requires results to hold at least ids.size() entries, with entry i belonging to ids.get(i);
     * nothing is returned, because the entries are filled in place.
     */
    public static void load(List<SourceResult> results, List<ModelIdentifier> ids)
    {
        Query query = new Query("SELECT '#' AS database, color, title, on_off, " +
                                "        overlay_id, overlay_pos, popup_text, " +
                                "        default_show_title, width, datapacks_id, " +
                                "       deleted, last_modified, creation_date " +
                                "      FROM #.columns " +
                                "      WHERE id = :id " +
                                "        AND NOT deleted " +
                                "        AND overlay_id IS NULL");

        // One Query is rebound for each identifier and only its first row is merged. A column that
        // is deleted or has an overlay returns no row, so get(0) has nothing to read.
        for(int i = 0; i < ids.size(); i++)
        {
            ModelIdentifier id = ids.get(i);
            query.useDatabase(id.getDatabase());
            query.setInt("id", id.getId());
            results.get(i).putAll((Map) query.executeQuery().get(0));
        }
        query.close();
    }
}

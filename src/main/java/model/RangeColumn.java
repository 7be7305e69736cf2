/*
 * Represents a range-style graph column that carries only a deleted flag and timestamps beyond
 * what its parent class holds, and moves it to and from the storage layer. A new column starts
 * with id 0; its first save() inserts a row and takes the generated id, while later saves update
 * that row. The nested Factory loads columns by title or identifier, and getDataByAge asks the
 * RangeData factory for this column's entries between two ages.
 */
package model;

import java.util.ArrayList;
import java.util.List;

import model.storage.RangeColumnStorage;
import model.storage.Storage;
import model.util.SourceResult;

@SuppressWarnings("unused")
public class RangeColumn extends Column {

    private ModelIdentifier identifier = null;
    private boolean deleted = false;
    private String creationDate = "";
    private String lastModified = "";

    /**
     * Creates an unsaved column; id 0 sends the first save() to the insert branch.
     */
    public RangeColumn(String database) {
        super(database);
        setIdentifier(new ModelIdentifier(0, database, ModelIdentifier.RANGE_COLUMN));
    }

    /**
     * Uses the given identifier as is; only the deleted flag and timestamps are read from the row
     * here, the rest by the parent constructor.
     */
    public RangeColumn(ModelIdentifier id, SourceResult result) {
        super(result);
        setIdentifier(id);
        setDeleted(result.getBool("deleted"));
        setCreationDate(result.getString("creation_date"));
        setLastModified(result.getString("last_modified"));
    }

    @Override
    public final void save() {
        // Parent fields are saved before the column row, even if the identifier is null.
        super.save();
        if (identifier == null) {
            return;
        }
        if (identifier.getId() == 0) {
            RangeColumnStorage.insert(this);
            // Sets the generated id on the identifier in place, so a repeated save() updates the
            // row instead of inserting a second one.
            getIdentifier().setId(Storage.getLastInsertId().getInt("id"));
        } else {
            RangeColumnStorage.update(this);
        }
    }

    @Override
    public ModelIdentifier getIdentifier() {
        return identifier;
    }

    @Override
    public final void setIdentifier(ModelIdentifier identifier) {
        this.identifier = identifier;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public final void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public String getLastModified() {
        return lastModified;
    }

    @SuppressWarnings("UnusedDeclaration")
    private void setLastModified(String lastModified) {
        this.lastModified = lastModified;
    }

    public String getCreationDate() {
        return creationDate;
    }

    @SuppressWarnings("UnusedDeclaration")
    private void setCreationDate(String creationDate) {
        this.creationDate = creationDate;
    }

    /**
     * Delegates to the RangeData factory, passing this column so each result is tied to it.
     */
    public List<RangeData> getDataByAge(double top, double bottom) {
        return RangeData.Factory.getByAge(this, top, bottom);
    }

    public static class Factory {

        public static List<RangeColumn> getByTitle(String title) {
            List<SourceResult> results = RangeColumnStorage.findByTitle(title);
            List<ModelIdentifier> ids = ModelIdentifier.Factory.translateSourceResult(results, ModelIdentifier.RANGE_COLUMN);
            return getByIdentifiers(ids);
        }

        /**
         * Returns null if no row is loaded for the identifier.
         */
        public static RangeColumn getByIdentifier(ModelIdentifier id) {
            List<RangeColumn> rangeColumns = new ArrayList<>();
            List<ModelIdentifier> ids = new ArrayList<>();
            ids.add(id);
            rangeColumns = getByIdentifiers(ids);
            if(rangeColumns.isEmpty()) return null;
            return rangeColumns.get(0);
        }

        /**
         * Results and ids are paired by index, so rows must come back in the order of ids.
         */
        public static List<RangeColumn> getByIdentifiers(List<ModelIdentifier> ids) {
            List<RangeColumn> rangeColumns = new ArrayList<>();
            List<SourceResult> results = RangeColumnStorage.load(ids);
            for (int i = 0; i < results.size(); i++) {
                rangeColumns.add(new RangeColumn(ids.get(i), results.get(i)));
            }
            return rangeColumns;
        }
    }
}

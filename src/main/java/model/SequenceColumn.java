/*
 * Keeps a sectioned graph column's trend flag, deleted flag and timestamps, loading them from a
 * stored row or starting blank with id 0. save() stores the parent's fields, then inserts the
 * column when its id is 0 and records the generated id, or updates it otherwise. The nested
 * Factory resolves a title into identifiers and loads each column. getDataByAge passes this column
 * to the SequenceData factory so that sections are fetched by age and linked back to it.
 */
package model;

import java.util.ArrayList;
import java.util.List;

import model.storage.SequenceColumnStorage;
import model.storage.Storage;
import model.util.SourceResult;

/**
 * SequenceColumn is used to store information about a column in a graph which is in sections
 * SequenceColumns are part of a one to many relationship with SequenceData (They are the parent, SequenceData is the child)
 * They are producers of SequenceData
 *
 */
@SuppressWarnings("UnusedDeclaration")
public class SequenceColumn extends Column {

    private ModelIdentifier identifier = null;
    private boolean trend = false;
    private boolean deleted = false;
    private String creationDate = "";
    private String lastModified = "";

    public SequenceColumn(String database) {
        super(database);
        setIdentifier(new ModelIdentifier(0, database, ModelIdentifier.SEQUENCE_COLUMN));
    }

    /**
     * The passed identifier is kept as is; trend, deleted and the timestamps come from the row.
     */
    public SequenceColumn(ModelIdentifier id, SourceResult result) {
        super(result);
        setIdentifier(id);
        setTrend(result.getBool("trend"));
        setDeleted(result.getBool("deleted"));
        setCreationDate(result.getString("creation_date"));
        setLastModified(result.getString("last_modified"));
    }

    @Override
    public void save() {
        // The parent save happens first, even when a null identifier stops the rest.
        super.save();
        if (identifier == null) {
            return;
        }
        if (identifier.getId() == 0) {
            SequenceColumnStorage.insert(this);
            // Writes the generated id into the identifier in place, so later saves take the update
            // branch.
            getIdentifier().setId(Storage.getLastInsertId().getInt("id"));
        } else {
            SequenceColumnStorage.update(this);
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

    public boolean isTrend() {
        return trend;
    }

    public final void setTrend(boolean trend) {
        this.trend = trend;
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

    /**
     * Only called from the loading constructor; new columns keep an empty string.
     */
    private void setLastModified(String lastModified) {
        this.lastModified = lastModified;
    }

    public String getCreationDate() {
        return creationDate;
    }

    private void setCreationDate(String creationDate) {
        this.creationDate = creationDate;
    }

    /**
     * Returns this column's sections between top and bottom, each linked back to this column.
     */
    public List<SequenceData> getDataByAge(double top, double bottom) {
        return SequenceData.Factory.getByAge(this, top, bottom);
    }

    @Override
    public String toString() {
        // The parent's text comes first, then the identifier and the two flags; the creation and
        // modification dates are not included.
        return super.toString() + "SEQUENCE_COLUMN [ Identifier( " + identifier.toString() + ") Trend = " + isTrend() + " Deleted = " + isDeleted() + "]";
    }

    public static class Factory {

        /**
         * Finds rows by title, converts them to identifiers, then loads each column through
         * getByIdentifiers.
         */
        public static List<SequenceColumn> getByTitle(String title) {
            List<SourceResult> results = SequenceColumnStorage.findByTitle(title);
            List<ModelIdentifier> ids = ModelIdentifier.Factory.translateSourceResult(results, ModelIdentifier.SEQUENCE_COLUMN);
            return getByIdentifiers(ids);
        }

        /**
         * Returns null when loading yields no column for the identifier.
         */
        public static SequenceColumn getByIdentifier(ModelIdentifier id) {
            List<SequenceColumn> sequenceColumns = new ArrayList<>();
            List<ModelIdentifier> ids = new ArrayList<>();
            ids.add(id);
            sequenceColumns = getByIdentifiers(ids);
            if(sequenceColumns.isEmpty()) return null;
            return sequenceColumns.get(0);
        }

        /**
         * Rows are paired with ids by index, so load must return them in the order of ids.
         */
        public static List<SequenceColumn> getByIdentifiers(List<ModelIdentifier> ids) {
            List<SequenceColumn> sequenceColumns = new ArrayList<>();
            List<SourceResult> results = SequenceColumnStorage.load(ids);
            for (int i = 0; i < results.size(); i++) {
                sequenceColumns.add(new SequenceColumn(ids.get(i), results.get(i)));
            }
            return sequenceColumns;
        }
    }
}

/*
 * Represents one entry in a RangeColumn, with a label, abundance and color (all kept as text), a
 * deleted flag and timestamps, and moves it to and from the storage layer. New entries start at id
 * 0; loaded entries take their id from the row's id column and their database from the identifier
 * passed in. save() writes the parent's fields first and then inserts or updates the entry row.
 * The nested Factory searches a column by age, converts the found rows to identifiers and loads
 * each, attaching the given column to every result.
 */
package model;

import java.util.ArrayList;
import java.util.List;

import model.storage.RangeDataStorage;
import model.storage.Storage;
import model.util.SourceResult;

@SuppressWarnings("unused")
public class RangeData extends Data {

    private ModelIdentifier identifier = null;
    private String label = "";
    /**
     * Stored and read as text, not as a number.
     */
    private String abundance = "";
    private String color = "";
    private boolean deleted = false;
    private String creationDate = "";
    private String lastModified = "";

    /**
     * Creates an unsaved entry under column c for the given database; id 0 makes the first save()
     * insert it.
     */
    public RangeData(RangeColumn c, String database) {
        super(c, database);
        setIdentifier(new ModelIdentifier(0, database, ModelIdentifier.RANGE_DATA));
    }

    /**
     * Builds a fresh identifier from the row id rather than keeping id, so id only contributes its
     * database.
     */
    public RangeData(RangeColumn c, ModelIdentifier id, SourceResult result) {
        super(c, result);
        setIdentifier(new ModelIdentifier(result.getInt("id"), id.getDatabase(), ModelIdentifier.RANGE_DATA));
        setLabel(result.getString("label"));
        setAbundance(result.getString("abundance"));
        setColor(result.getString("color"));
        setDeleted(result.getBool("deleted"));
        setCreationDate(result.getString("creation_date"));
        setLastModified(result.getString("last_modified"));
    }

    @Override
    public final void save() {
        // Runs even when the identifier is null, in which case only the parent part is stored.
        super.save();
        if (identifier == null) {
            return;
        }
        if (identifier.getId() == 0) {
            RangeDataStorage.insert(this);
            // Reading the last insert id must follow the insert; without it the identifier stays
            // at 0 and every save() would insert again.
            getIdentifier().setId(Storage.getLastInsertId().getInt("id"));
        } else {
            RangeDataStorage.update(this);
        }
    }

    @Override
    public ModelIdentifier getIdentifier() {
        return identifier;
    }

    public final void setIdentifier(ModelIdentifier identifier) {
        this.identifier = identifier;
    }

    public String getColor() {
        return color;
    }

    public final void setColor(String color) {
        this.color = color;
    }

    public String getAbundance() {
        return abundance;
    }

    public final void setAbundance(String abundance) {
        this.abundance = abundance;
    }

    public String getLabel() {
        return label;
    }

    public final void setLabel(String label) {
        this.label = label;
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

    public static class Factory {

        /**
         * Returns the first loaded entry for id, or null when none is found.
         */
        public static RangeData getByIdentifier(RangeColumn c, ModelIdentifier id) {
            List<RangeData> rangeData = new ArrayList<>();
            List<ModelIdentifier> ids = new ArrayList<>();
            ids.add(id);
            rangeData = getByIdentifiers(c, ids);
            if (rangeData.isEmpty()) return null;
            return rangeData.get(0);
        }

        /**
         * The row at index i is matched with ids.get(i), so the load must keep the order of the
         * ids.
         */
        public static List<RangeData> getByIdentifiers(RangeColumn c, List<ModelIdentifier> ids) {
            List<RangeData> rangeData = new ArrayList<>();
            List<SourceResult> results = RangeDataStorage.load(ids);
            for (int i = 0; i < results.size(); i++) {
                rangeData.add(new RangeData(c, ids.get(i), results.get(i)));
            }
            return rangeData;
        }

        /**
         * The age search only yields identifiers here; the full rows are then loaded by
         * getByIdentifiers.
         */
        public static List<RangeData> getByAge(RangeColumn c, double top, double bottom) {
            List<SourceResult> results = RangeDataStorage.findByAge(c, top, bottom);
            List<ModelIdentifier> ids = ModelIdentifier.Factory.translateSourceResult(results, ModelIdentifier.RANGE_DATA);
            return getByIdentifiers(c, ids);
        }
    }
}

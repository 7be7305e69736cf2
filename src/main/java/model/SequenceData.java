/*
 * Holds one section of a SequenceColumn: a label, a sequence boundary flag, a severity kept as
 * text, a deleted flag and timestamps. A section is made blank under a column with id 0, or
 * rebuilt from a stored row whose id column gives its identifier while the database comes from the
 * identifier passed in. save() stores the parent's fields and then inserts or updates the section
 * row, recording the generated id after an insert. The nested Factory finds a column's sections by
 * age range and loads them by identifier, linking each to the given column.
 */
package model;

import java.util.ArrayList;
import java.util.List;

import model.storage.SequenceDataStorage;
import model.storage.Storage;
import model.util.SourceResult;

/**
 * SequenceData is used to store information about a section in a column of a graph
 * SequenceData is part of a one to many relationship with SequenceColumn (They are the child with SequenceColumn being the parent)
 * They save themselves to a sql database
 */
@SuppressWarnings({"UnusedDeclaration", "UnusedReturnValue"})
public class SequenceData extends Data {

    private ModelIdentifier identifier = null;
    private String label = "";
    private boolean sequenceBoundry = false;
    private String severity = "";
    private boolean deleted = false;
    private String creationDate = "";
    private String lastModified = "";

    // Creates an unsaved section under column c; the 0 id makes the first save() insert it.
    public SequenceData(SequenceColumn c, String database) {
        super(c, database);
        setIdentifier(new ModelIdentifier(0, database, ModelIdentifier.SEQUENCE_DATA));
    }

    // The passed id only supplies the database; the numeric id is read from the row's id column.
    public SequenceData(SequenceColumn col, ModelIdentifier id, SourceResult result) {
        super(col, result);
        setIdentifier(new ModelIdentifier(result.getInt("id"), id.getDatabase(), ModelIdentifier.SEQUENCE_DATA));
        setLabel(result.getString("label"));
        setSequenceBoundry(result.getBool("sequence_boundry"));
        setSeverity(result.getString("severity"));
        setDeleted(result.getBool("deleted"));
        setCreationDate(result.getString("creation_date"));
        setLastModified(result.getString("last_modified"));
    }

    @Override
    public void save() {
        // The parent part is saved first and still runs when the identifier is null.
        super.save();
        if (identifier == null) {
            return;
        }
        if (identifier.getId() == 0) {
            SequenceDataStorage.insert(this);
            // Copies the generated id into the identifier in place; without this the section would
            // stay at 0 and be inserted again on the next save().
            getIdentifier().setId(Storage.getLastInsertId().getInt("id"));
        } else {
            SequenceDataStorage.update(this);
        }
    }

    @Override
    public ModelIdentifier getIdentifier() {
        return identifier;
    }

    public final void setIdentifier(ModelIdentifier identifier) {
        this.identifier = identifier;
    }

    public String getLabel() {
        return label;
    }

    public final void setLabel(String label) {
        this.label = label;
    }

    public boolean isSequenceBoundry() {
        return sequenceBoundry;
    }

    public final void setSequenceBoundry(boolean sequenceBoundry) {
        this.sequenceBoundry = sequenceBoundry;
    }

    public String getSeverity() {
        return severity;
    }

    public final void setSeverity(String severity) {
        this.severity = severity;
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

    // Private and only set while loading a row, so a new section keeps an empty string.
    private void setLastModified(String lastModified) {
        this.lastModified = lastModified;
    }

    public String getCreationDate() {
        return creationDate;
    }

    private void setCreationDate(String creationDate) {
        this.creationDate = creationDate;
    }

    @Override
    public String toString() {
        // Unlike SequenceColumn.toString, this leaves out the parent's text and lists the dates as
        // well.
        return "SEQUENCE_DATA: [ Identifier( " + identifier.toString() + ") label = " + getLabel() + " sequenceBoundry = "
                + isSequenceBoundry() + " severity = " + getSeverity() + " deleted = " + isDeleted()
                + " creationDate = " + getCreationDate() + " lastModified = "
                + getLastModified() + "]";
    }

    @SuppressWarnings("UnusedDeclaration")
    public static class Factory {

        /**
         * Returns the first section loaded for id, or null when none is found.
         */
        public static SequenceData getByIdentifier(SequenceColumn c, ModelIdentifier id) {
            List<SequenceData> sequenceData = new ArrayList<>();
            List<ModelIdentifier> ids = new ArrayList<>();
            ids.add(id);
            sequenceData = getByIdentifiers(c, ids);
            if(sequenceData.isEmpty()) return null;
            return sequenceData.get(0);
        }

        /**
         * Pairs row i with ids.get(i), so the storage layer must keep the order of ids.
         */
        public static List<SequenceData> getByIdentifiers(SequenceColumn c, List<ModelIdentifier> ids) {
            List<SequenceData> sequenceData = new ArrayList<>();
            List<SourceResult> results = SequenceDataStorage.load(ids);
            for (int i = 0; i < results.size(); i++) {
                sequenceData.add(new SequenceData(c, ids.get(i), results.get(i)));
            }
            return sequenceData;
        }

        /**
         * Finds the rows for column c between top and bottom, turns them into identifiers, then
         * loads each section in full.
         */
        public static List<SequenceData> getByAge(SequenceColumn c, double top, double bottom) {
            List<SourceResult> results = SequenceDataStorage.findByAge(c, top, bottom);
            List<ModelIdentifier> ids = ModelIdentifier.Factory.translateSourceResult(results, ModelIdentifier.SEQUENCE_DATA);
            return getByIdentifiers(c, ids);
        }
    }
}

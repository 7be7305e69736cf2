package model;

import java.util.ArrayList;
import java.util.List;

import model.storage.EventColumnStorage;
import model.storage.Storage;
import model.util.SourceResult;

/**
 * <strong>EventColumn</strong> represents a column of events.
 * @see Column
 * @see Datapack
 * @see EventData
 */
public class EventColumn extends Column {

    /**
     * This is kept apart from the identifier in Column, which save() in Column writes separately.
     */
    private ModelIdentifier identifier = null;
    /** Is the column deleted */
    private boolean deleted = false;
    /** Date of the creation of the column */
    private String creationDate = "";
    /** Date of last modification */
    private String lastModified = "";

    /**
     * Constructor used when storage has not returned any results
     * @param database which the object will be stored
     */
    public EventColumn(String database){

        super(database);

        // The base constructor has already set the column identifier. This one is the EventColumn
        // identifier, also starting at id 0 as unsaved.
        setIdentifier( new ModelIdentifier(0, database, ModelIdentifier.EVENT_COLUMN) );
    }

    public EventColumn(ModelIdentifier id, SourceResult result) {

        // The base constructor reads the shared column fields, so the result must also contain
        // columns_id, datapacks_id and the other Column keys.
        super(result);

        setIdentifier( id );
        setDeleted(result.getBool("deleted"));
        setCreationDate(result.getString("creation_date"));
        setLastModified(result.getString("last_modified"));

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

    /**
     * @return Last time the EventColumn was modified
     */
    public String getLastModified() {
        return lastModified;
    }

    /**
     * @param lastModified Date of last modification
     */
    private void setLastModified(String lastModified) {
        this.lastModified = lastModified;
    }

    /**
     * @return creationDate Date of the creation of the column
     */
    public String getCreationDate() {
        return creationDate;
    }

    /**
     * @param creationDate Date of the creation of the column
     */
    private void setCreationDate(String creationDate){
        this.creationDate = creationDate;
    }

    /**
     * Saves the object to storage
     */
    @Override
    public void save(){
        // The base column row is saved first, then the event column row. Each gets its own
        // generated id from a separate insert.
        super.save();
        if(identifier == null)
            return;

        if(identifier.getId() == 0){
            EventColumnStorage.insert(this);
            // Reads the last insert id right after this insert, so it refers to the event column
            // row and not to the base row saved just before.
            getIdentifier().setId(Storage.getLastInsertId().getInt("id"));
        } else {
            EventColumnStorage.update(this);
        }
    }

    // Hooks to contained Data

    /**
     * @param top floating point age indicating the top of the range
     * @param bottom floating point age indicating the bottom of the range
     * @return List of EventData that is found within the given age range
     */
    public List<EventData> getDataByAge(double top, double bottom){
        // Passes this column so the returned data are linked to it without loading the column
        // again.
        return EventData.Factory.getByAge(this, top, bottom);
    }


    public static class Factory {

        /**
         * Get EventColumn objects based on title
         * @param title a String to columns title
         * @return eventColumns that are found
         */
        public static List<EventColumn> getByTitle(String title) {
            // find according to title
            List<SourceResult> results = EventColumnStorage.findByTitle(title);
            // The third argument 8 matches the one used in the EventColumn constructors.
            List<ModelIdentifier> ids = ModelIdentifier.Factory.translateSourceResult(results, ModelIdentifier.EVENT_COLUMN);
            return getByIdentifiers(ids);
        }

        /**
         * Get EventColumn object based on identifier
         * @param id Identifier to the column object
         * @return eventColumn, or null if none was found
         */
        public static EventColumn getByIdentifier(ModelIdentifier id) {
            List<EventColumn> eventColumns = new ArrayList<>();
            List<ModelIdentifier> ids = new ArrayList<>();
            ids.add(id);
            // Reuses the batch load for one id; an empty result gives null.
            eventColumns = getByIdentifiers(ids);
            if (eventColumns.isEmpty())
                return null;
            else
                return eventColumns.get(0);
        }

        /**
         * Get EventColumn objects based on identifiers
         * @param ids Identifiers to the Column objects
         * @return EventColumns that matched the identifiers of the object
         */
        public static List<EventColumn> getByIdentifiers(List<ModelIdentifier> ids) {
            List<EventColumn> eventColumns = new ArrayList<>();
            List<SourceResult> results = EventColumnStorage.load(ids);
            // The i-th result is paired with the i-th id, so load() must keep the order of ids.
            for (int i = 0; i < results.size(); i++) {
                eventColumns.add(new EventColumn( ids.get(i), results.get(i)));
            }
            return eventColumns;
        }
    }

}

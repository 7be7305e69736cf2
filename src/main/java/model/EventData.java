package model;

import java.util.ArrayList;
import java.util.List;

import model.storage.EventDataStorage;
import model.storage.Storage;
import model.util.SourceResult;

/**
 * <strong>EventData</strong> represents event data.
 * @see Data
 * @see EventColumn
 */
public class EventData extends Data {

    private ModelIdentifier identifier = null;
    /** Label of the event */
    private String label = "";
    /** How the line is rendered */
    private int lineStyle = 0;
    /** Type of the event */
    private String type = "";
    /** Is the data deleted */
    private boolean deleted = false;
    /** Date of the creation of the data */
    private String creationDate = "";
    /** Date of last modification */
    private String lastModified = "";

    /**
     * Leaves both identifiers null, so save() writes nothing for this object.
     */
    public EventData() {
        super();
    }

    /**
     * Constructor used when storage has not returned any results
     * @param c column object
     * @param database database to store the data in
     */
    public EventData(EventColumn c, String database){
        super(c, database);
        // The base Data identifier is set to id 0 by the super constructor. This separate
        // EventData identifier also starts at 0 and is replaced on the first save().
        setIdentifier( new ModelIdentifier(0, database, ModelIdentifier.EVENT_DATA) );
    }

    /**
     * Constructor creates object when storage returns result
     * @param c column object
     * @param id object identifier returned from the storage
     * @param result object result returned from the storage
     */
    public EventData(EventColumn c, ModelIdentifier id, SourceResult result){
        super(c, result);
        setIdentifier(new ModelIdentifier(result.getInt("id"), id.getDatabase(), ModelIdentifier.EVENT_DATA));
        setLabel(result.getString("label"));
        // The stored line style text is turned into the int kept in lineStyle by
        // LineStyles.getLabel().
        setLineStyle(LineStyles.getLabel(result.getString("linestyle")));
        setType(result.getString("type"));
        setDeleted( result.getBool("deleted"));
        setCreationDate(result.getString("creation_date"));
        setLastModified(result.getString("last_modified"));
    }

    /**
     * Saves the object to storage
     */
    @Override
    public void save(){
        // The shared Data row is saved before the event row, and each insert takes its own
        // generated id.
        super.save();

        if(identifier == null)
            return;

        if(identifier.getId() == 0){
            EventDataStorage.insert(this);
            // Must run right after the insert so the last insert id belongs to the event row.
            getIdentifier().setId(Storage.getLastInsertId().getInt("id"));
        } else {
            EventDataStorage.update(this);
        }
    }

    /**
     * Unique identifier of the data object
     * @param identifier object identifier returned from the storage
     */
    public final void setIdentifier(ModelIdentifier identifier) {
        this.identifier = identifier;
    }

    /**
     * @return Unique identifier of the data object
     */
    @Override
    public ModelIdentifier getIdentifier(){
        return identifier;
    }

    /**
     * @return label of the event
     */
    public String getLabel() {
        return label;
    }

    /**
     * @param label label of the event
     */
    public final void setLabel(String label) {
        this.label = label;
    }

    public int getLineStyle() {
        return lineStyle;
    }

    public final void setLineStyle(int linestyle) {
        this.lineStyle = linestyle;
    }

    public String getType() {
        return type;
    }

    /**
     * @param type type of the event
     */
    public final void setType(String type) {
        this.type = type;
    }

    public boolean isDeleted() {
        return deleted;
    }

    /**
     * Set data deleted
     * @param deleted true if the data is deleted
     */
    public final void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }


    /**
     * @return Last time the EventData was modified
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
     * @return creationDate Date of the creation of the data
     */
    public String getCreationDate() {
        return creationDate;
    }

    /**
     * @param creationDate Date of the creation of the data
     */
    private void setCreationDate(String creationDate){
        this.creationDate = creationDate;
    }

    /**
     * Search EventData objects
     */
    public static class Factory {

        /**
         * Get EventData object based on an identifier
         * @param c EventColumn that contains this EventData object
         * @param id Identifier to the EventData object
         * @return eventData if we found a match otherwise null
         */
        public static EventData getByIdentifier(EventColumn c, ModelIdentifier id) {
            List<EventData> blockData = new ArrayList<>();
            List<ModelIdentifier> ids = new ArrayList<>();
            ids.add(id);
            // An empty list means no match, and null is returned.
            blockData = getByIdentifiers(c, ids);
            if (blockData.isEmpty())
                return null;
            else
                return blockData.get(0);
        }

        /**
         * Get EventData objects based on a list of ModelIdentifiers determining which EventData objects to return
         * @param c EventColumn that contains this EventData object
         * @param ids ModelIdentifiers to EventData objects
         * @return EventData objects matching the identifiers
         */
        public static List<EventData> getByIdentifiers(EventColumn c, List<ModelIdentifier> ids) {
            List<EventData> eventData = new ArrayList<>();
            List<SourceResult> results = EventDataStorage.load(ids);

            // Pairs results with ids by position, so EventDataStorage.load() must return results
            // in the order of ids. Every result is linked to the given column c.
            for (int i = 0; i < results.size(); i++) {
                eventData.add(new EventData(c, ids.get(i), results.get(i)));
            }
            return eventData;
        }

        /**
         * Get EventData objects by age range
         * @param c parent EventColumn
         * @param top floating point age indicating the top of the range
         * @param bottom floating point age indicating the bottom of the range
         * @return List of EventData that is found within the given age range
         */
        public static List<EventData> getByAge(EventColumn c, double top, double bottom) {
            // find according to age
            List<SourceResult> results = EventDataStorage.findByAge(c, top, bottom);
            // The third argument 9 matches the one used in the EventData constructors; the ids
            // found for the age range are then loaded in full.
            List<ModelIdentifier> ids = ModelIdentifier.Factory.translateSourceResult(results, ModelIdentifier.EVENT_DATA);
            return getByIdentifiers(c, ids);
        }

    }
}

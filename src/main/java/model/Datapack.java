package model;

import java.util.ArrayList;
import java.util.List;

import model.storage.DatapackStorage;
import model.storage.Storage;
import model.util.SourceResult;

/**
 * <strong>Datapack</strong> is a set of stuff to show on the chart.
 * @see EventColumn
 * @see FaciesColumn
 */
public class Datapack {

    /** Unique identifier of the datapack */
    private ModelIdentifier identifier = null;
    /** Parent identifier */
    private ModelIdentifier parentIdentifier = null;
    /** Parent datapack */
    private Datapack parent = null;
    /** Title of the datapack */
    private String name = "";
    /** Used version */
    private double formatVersion = 0.0;
    /** Date of the datapack */
    private String date = "";
    /** Age units (eg. Ma) */
    private String ageUnits = "";
    /** Default Chronostrat column */
    private String defaultChronostrat = "";
    /** Title of the chart */
    private String chartTitle = "";
    /** Is the datapack deleted */
    private boolean deleted = false;
    /** Date of the creation of the datapack */
    private String creationDate = "";
    /** Date of last modification */
    private String lastModified = "";

    /**
     * Constructor creates empty object this data can be added later
     * @param database to which database the object is stored to
     */
    public Datapack(String database){

        // Id 0 means the datapack has not been stored yet; save() inserts it and then assigns the
        // generated id.
        setIdentifier( new ModelIdentifier(0, database, ModelIdentifier.DATAPACK) );
        setDeleted(false);
    }

    /**
     * Constructor that set datapack values. Used from find at Datapack.
     * @param id we want to assign to the result
     * @param result result to load values from
     */
    public Datapack(ModelIdentifier id, SourceResult result){

        setIdentifier(id);
        // A NULL parent_id leaves the parent unset, so hasParent() is false.
        if (result.get("parent_id") != null)
            setParentIdentifier( new ModelIdentifier(result.getInt("parent_id"), result.getString("database"), ModelIdentifier.DATAPACK) );
        setName( result.getString("name") );
        setFormatVersion( result.getDouble("format_version") );
        setDate( result.getString("date") );
        setAgeUnits( result.getString("age_units") );
        setDefaultChronostrat( result.getString("default_chronostrat") );
        setChartTitle( result.getString("chart_title") );
        setDeleted( result.getBool("deleted") );
        setCreationDate( result.getString("creation_date") );
        setLastModified( result.getString("last_modified") );
    }

    public ModelIdentifier getIdentifier() {
        return identifier;
    }

    public final void setIdentifier(ModelIdentifier identifier) {
        this.identifier = identifier;
    }

    /**
     * Saves the object to storage
     */
    public void save(){
        if(identifier == null)
            return;

        // An insert happens while the id is 0; the generated id is then copied in, so later saves
        // update the row.
        if(identifier.getId() == 0){
            DatapackStorage.insert(this);
            getIdentifier().setId(Storage.getLastInsertId().getInt("id"));
        } else {
            DatapackStorage.update(this);
        }
    }

    /**
     * Whether the copy is made from another datapack instead of starting a new one from scratch
     * @return true if this is a copy
     */
    public boolean hasParent(){
        // Returns true as soon as either the object or its identifier is set. It does not check
        // whether the parent exists in storage.
        if(parent == null && parentIdentifier == null)
            return false;
        else
            return true;
    }

    public Datapack getParent(){
        if(hasParent()){
            // Reloads the parent from storage on every call and replaces any object given to
            // setParent(). May become null if no match is found.
            parent = Factory.getByIdentifier(parentIdentifier);
        }
        return this.parent;
    }

    public void setParent(Datapack parent){
        // A null parent throws a NullPointerException; to clear the parent, the fields would have
        // to be reset directly.
        this.parentIdentifier = parent.getIdentifier();
        this.parent = parent;
    }

    private void setParentIdentifier(ModelIdentifier parentIdentifier){
        this.parentIdentifier = parentIdentifier;
    }

    public String getName() {
        return name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public double getFormatVersion() {
        return formatVersion;
    }

    public final void setFormatVersion(double formatVersion) {
        this.formatVersion = formatVersion;
    }

    public String getAgeUnits() {
        return ageUnits;
    }

    public final void setAgeUnits(String ageUnits) {
        this.ageUnits = ageUnits;
    }

    public String getDate() {
        return date;
    }

    public final void setDate(String date) {
        this.date = date;
    }

    public String getDefaultChronostrat() {
        return defaultChronostrat;
    }

    public final void setDefaultChronostrat(String defaultChronostrat) {
        this.defaultChronostrat = defaultChronostrat;
    }

    public String getChartTitle() {
        return chartTitle;
    }

    public final void setChartTitle(String chartTitle) {
        this.chartTitle = chartTitle;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public final void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public String getCreationDate() {
        return creationDate;
    }

    private void setCreationDate(String creationDate) {
        this.creationDate = creationDate;
    }

    public String getLastModified() {
        return lastModified;
    }

    private void setLastModified(String lastModified) {
        this.lastModified = lastModified;
    }

    public static class Factory {

        /**
         * Get Datapacks based on title
         * @param title String to datapacks title
         * @return datapacks that are found
         */
        public static List<Datapack> getByName(String title) {
            // find according to title
            List<SourceResult> results = DatapackStorage.findByTitle(title);
            // The third argument 27 must match the one used when datapack identifiers are built,
            // or these ids would not address datapacks.
            List<ModelIdentifier> ids = ModelIdentifier.Factory.translateSourceResult(results, ModelIdentifier.DATAPACK);
            return getByIdentifiers(ids);
        }

        /**
         * Get single Datapack based on identifier
         * @param id Identifier to the datapack object
         * @return single datapack, or null if none was found
         */
        public static Datapack getByIdentifier(ModelIdentifier id) {
            // Wraps the single id in a list so the lookup goes through the same batch load.
            List<Datapack> datapacks = new ArrayList<>();
            List<ModelIdentifier> ids = new ArrayList<>();
            ids.add(id);
            datapacks = getByIdentifiers(ids);
            if (datapacks.isEmpty())
                return null;
            else
                return datapacks.get(0);
        }

        /**
         * Get Datapack based on a list of ModelIdentifiers determining which Datapacks to return
         * @param ids ModelIdentifiers to datapack objects
         * @return datapacks matching the identifiers
         */
        public static List<Datapack> getByIdentifiers(List<ModelIdentifier> ids) {
            List<Datapack> datapacks = new ArrayList<>();
            List<SourceResult> results = DatapackStorage.load(ids);

            // Relies on load() returning results in the same order as ids. The i-th result is
            // paired with the i-th id, and any ids without a result are dropped from the end.
            for (int i = 0; i < results.size(); i++) {
                datapacks.add(new Datapack(ids.get(i), results.get(i)));
            }

            return datapacks;
        }
    }
}

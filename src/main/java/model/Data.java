package model;

import model.storage.DataStorage;
import model.storage.Storage;
import model.util.SourceResult;

/**
 * Common parent of all data types
 */
public abstract class Data {

    /** Unique identifier */
    private ModelIdentifier identifier = null;
    /** Column the data belongs to */
    private Column column = null;
    /** Top of the Data */
    private double beginAge = 0.0;
    /** Bottom of the Data */
    private double endAge = 0.0;
    /** Uncertainty surrounding the given age is shown with the following:
     * "+": minimum uncertainty,
     * "-": maximum uncertainty
     */
    private String uncertainty = null;
    /** Order of data in the column with 0 being highest */
    private int priority = 0;
    /** Text appearing in the popup when clicked */
    private String popup = "";
    /** Is the data deleted */
    private boolean deleted = false;
    /** Date when data was created */
    private String creationDate = "";
    /** Date when data was last modified */
    private String lastModified = "";

    /**
     * Leaves the identifier null, so save() on such an object writes nothing until
     * setDataIdentifier() is called.
     */
    public Data(){

    }

    /**
     * Constructor used when storage has not returned any results
     * @param c column object
     * @param database database to store the data in
     */
    public Data(Column c, String database){

        this.column = c;

        // Id 0 marks data that has not been stored yet; save() inserts it and then takes the
        // generated id.
        setDataIdentifier( new ModelIdentifier(0, database, ModelIdentifier.DATA) );
    }

    /**
     * Constructor creates object when storage returns result
     */
    public Data(Column c, SourceResult result){

        // The column is kept as given and is not read from the result. data_id is the data row's
        // id; "id" in the result is the subclass row's, which the subclass takes as its identifier.
        this.column = c;

        setDataIdentifier( new ModelIdentifier(result.getInt("data_id"), result.getString("database"), ModelIdentifier.DATA) );
        setBeginAge( result.getDouble("begin_age"));
        setEndAge( result.getDouble("end_age"));
        setUncertainty( result.getString("uncertainty"));
        setPriority( result.getInt("priority"));
        setPopup(result.getString("popup"));
        setDataDeleted( result.getBool("deleted") );
        setDataCreationDate(result.getString("creation_date"));
        setDataLastModified(result.getString("last_modified"));
    }

    /**
     * Saves the object to storage
     */
    public void save(){
        // Without an identifier there is nothing to key the row on, so the save is skipped.
        if(identifier == null)
            return;

        // An insert happens only while the id is 0. After it, the id from storage is set, so the
        // next save() updates the row.
        if(identifier.getId() == 0){
            DataStorage.insert(this);
            // The last insert id must be read immediately after this insert for it to belong to
            // this row.
            getDataIdentifier().setId(Storage.getLastInsertId().getInt("id"));
        } else {
            DataStorage.update(this);
        }
    }

    /**
     * @return column the data belongs to
     */
    public Column getColumn(){
        return column;
    }

    /**
     * @return the top of the data
     */
    public double getBeginAge() {
        return beginAge;
    }

    /**
     * @param age Top of the range
     */
    public final void setBeginAge(double age) {
        this.beginAge = age;
    }

    /**
     *
     * @return bottom of the range
     */
    public double getEndAge() {
        return endAge;
    }

    /**
     * @param age bottom of the range
     */
    public final void setEndAge(double age) {
        this.endAge = age;
    }

    /**
     * @return Unique identifier of the data object
     */
    public final ModelIdentifier getDataIdentifier() {
        return identifier;
    }

    /**
     * @return Unique identifier of the data object
     */
    public abstract ModelIdentifier getIdentifier();

    public String getPopup() {
        return popup;
    }

    public int getPriority() {
        return priority;
    }

    public String getUncertainty() {
        return uncertainty;
    }

    /**
     * @param identifier Unique identifier of the data object
     */
    public final void setDataIdentifier(ModelIdentifier identifier) {
        this.identifier = identifier;
    }

    public final void setPopup(String popup) {
        this.popup = popup;
    }

    public final void setPriority(int priority) {
        this.priority = priority;
    }

    public final void setUncertainty(String uncertainty) {
        this.uncertainty = uncertainty;
    }

    public boolean isDataDeleted() {
        return deleted;
    }

    public final void setDataDeleted(boolean deleted) {
        this.deleted = deleted;
    }


    /**
     * @return Date of last modification
     */
    public String getDataLastModified() {
        return lastModified;
    }

    /**
     * @param lastModified Date of last modification
     */
    private void setDataLastModified(String lastModified) {
        this.lastModified = lastModified;
    }

    /**
     * @return creationDate Date of the creation of the data
     */
    public String getDataCreationDate() {
        return creationDate;
    }

    /**
     * @param creationDate Date of the creation of the data
     */
    private void setDataCreationDate(String creationDate){
        this.creationDate = creationDate;
    }

    /**
     * Output values for debugging
     * @return get Data values as a string
     */
    @Override
    public String toString(){
        // Throws a NullPointerException when the identifier is null, which is the case after the
        // no-argument constructor.
        return "DATA: [ Identifier( "+  identifier.toString()
                +") beginAge = "+ getBeginAge() + " endAge = "+getEndAge()
                +" uncertainty = "+ getUncertainty() + " priority = " + getPriority() + " popup = "+getPopup()
                + " deleted = "+ isDataDeleted() + " creationDate = "+getDataCreationDate()
                + " lastModified = "+getDataLastModified()+"]" ;
    }


}

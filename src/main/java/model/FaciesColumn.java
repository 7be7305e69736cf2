package model;

import java.util.ArrayList;
import java.util.List;

import model.storage.FaciesColumnStorage;
import model.storage.Storage;
import model.util.SourceResult;

/**
 * <strong>FaciesColumn</strong> represents a column of facies data.
 * @see Column
 * @see Datapack
 * @see FaciesData
 */
public class FaciesColumn extends Column {

    private ModelIdentifier identifier = null;
    /** Width of the series */
    private double seriesWidth = 0.0;
    /** Is the column deleted */
    private boolean deleted = false;
    /** Date of the creation of the column */
    private String creationDate = "";
    /** Date of last modification */
    private String lastModified = "";

    /**
     * Constructor used when storage has not returned any results
     * @param database database to store the column object to
     */
    public FaciesColumn(String database){
        super(database);
        // This FaciesColumn identifier is separate from the base column identifier set by
        // super(database). Both start at id 0 as unsaved.
        setIdentifier( new ModelIdentifier(0, database, ModelIdentifier.FACIES_COLUMN) );
    }

    /**
     * Constructor creates object when storage returns result
     * @param id object identifier returned from the storage
     * @param result object result returned from the storage
     */
    public FaciesColumn(ModelIdentifier id, SourceResult result){
        // The base constructor reads the shared column keys, so the result must also carry them
        // besides series_width.
        super(result);
        setIdentifier( id );
        setSeriesWidth( result.getDouble("series_width"));
        setDeleted( result.getBool("deleted"));
        setCreationDate(result.getString("creation_date"));
        setLastModified(result.getString("last_modified"));
    }

    /**
     * Saves the column object to storage
     */
    @Override
    public void save(){
        // The base column row is stored first, then the facies row, each with its own generated
        // id.
        super.save();
        if(identifier == null)
            return;

        if(identifier.getId() == 0){
            FaciesColumnStorage.insert(this);
            // Read right after this insert so the id belongs to the facies row.
            getIdentifier().setId(Storage.getLastInsertId().getInt("id"));
        } else {
            FaciesColumnStorage.update(this);
        }
    }

    @Override
    public ModelIdentifier getIdentifier() {
        return identifier;
    }

    /**
     * Width of the series
     * @return series width
     */
    public double getSeriesWidth() {
        return seriesWidth;
    }

    /**
     * @param identifier ID of the entity
     */
    @Override
    public final void setIdentifier(ModelIdentifier identifier) {
        this.identifier = identifier;
    }

    /**
     * @param seriesWidth Width of the series
     */
    public final void setSeriesWidth(double seriesWidth) {
        this.seriesWidth = seriesWidth;
    }

    // Hooks to contained Data

    /**
     * @param top floating point age indicating the top of the range
     * @param bottom floating point age indicating the bottom of the range
     * @return List of FaciesData that is found within the given age range
     */
    public List<FaciesData> getDataByAge(double top, double bottom){
        // Passes this column so each result is linked to it.
        return FaciesData.Factory.getByAge(this, top, bottom);
    }

    public boolean isDeleted() {
        return deleted;
    }

    public final void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    /**
     * @return Last time the FaciesColumn was modified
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
     * Factory for the FaciesColumn, queries the storage
     */
    public static class Factory {

        /**
         * Get FaciesColumn objects based on title
         * @param title a String to columns title
         * @return faciesColumns that are found
         */
        public static List<FaciesColumn> getByTitle(String title) {
            // find according to title
            List<SourceResult> results = FaciesColumnStorage.findByTitle(title);
            // The third argument 10 matches the one used in the FaciesColumn constructors.
            List<ModelIdentifier> ids = ModelIdentifier.Factory.translateSourceResult(results, ModelIdentifier.FACIES_COLUMN);
            return getByIdentifiers(ids);
        }

        /**
         * Get FaciesColumn object based on identifier
         * @param id Identifier to the FaciesColumn object
         * @return faciesColumn object that matched the identifier, or null if none was found
         */
        public static FaciesColumn getByIdentifier(ModelIdentifier id) {
            List<FaciesColumn> faciesColumns = new ArrayList<>();
            List<ModelIdentifier> ids = new ArrayList<>();
            ids.add(id);
            // One id goes through the batch load; no result gives null.
            faciesColumns = getByIdentifiers(ids);
            if (faciesColumns.isEmpty())
                return null;
            else
                return faciesColumns.get(0);
        }

        /**
         * Get FaciesColumn objects based on identifiers
         * @param ids Identifiers to the FaciesColumn objects
         * @return faciesColumn objects that matched the identifiers
         */
        public static List<FaciesColumn> getByIdentifiers(List<ModelIdentifier> ids) {
            List<FaciesColumn> faciesColumns = new ArrayList<>();
            List<SourceResult> results = FaciesColumnStorage.load(ids);
            // The i-th result is paired with the i-th id, so FaciesColumnStorage.load() must keep
            // the order of ids.
            for (int i = 0; i < results.size(); i++) {
                faciesColumns.add(new FaciesColumn( ids.get(i), results.get(i)));
            }
            return faciesColumns;
        }

    }

}

/*
 * Keeps a transect column's deleted flag and timestamps, either starting blank with id 0 or
 * rebuilt from a stored row. It is saved by inserting on the first save and updating afterwards.
 * It hands itself to two separate factories, one for polygon entries and one for text entries, so
 * each kind can be fetched between two ages. The nested Factory resolves titles into identifiers
 * and loads columns by them.
 */
package model;

import java.util.ArrayList;
import java.util.List;

import model.storage.Storage;
import model.storage.TransectColumnStorage;
import model.util.SourceResult;

/**
 * TransectColumns are a collection of TransectPolygonData and TransectTextData
 * They are a producer of TransectPolygonData and TransectTextData and they save themselves to a sql table
 */
public class TransectColumn extends Column {

    private ModelIdentifier identifier = null;
    private boolean deleted = false;
    private String creationDate = "";
    private String lastModified = "";

    /**
     * Creates an unsaved column; id 0 makes the first save() insert a row.
     */
    public TransectColumn(String database) {
        super(database);
        setIdentifier(new ModelIdentifier(0, database, ModelIdentifier.TRANSECT_COLUMN));
    }

    /**
     * Keeps the given identifier and reads only the deleted flag and timestamps from the row; the
     * parent constructor reads the rest.
     */
    public TransectColumn(ModelIdentifier id, SourceResult result) {
        super(result);
        setIdentifier(id);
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

    @Override
    public void save() {
        // Parent fields are saved first, even if a null identifier then skips the column row.
        super.save();
        if (identifier == null) {
            return;
        }
        if (identifier.getId() == 0) {
            TransectColumnStorage.insert(this);
            // Records the generated id in the existing identifier, so the next save() updates
            // rather than inserts.
            getIdentifier().setId(Storage.getLastInsertId().getInt("id"));
        } else {
            TransectColumnStorage.update(this);
        }
    }

    /**
     * Polygon and text entries are queried separately; a caller needing both must call both
     * methods with the same ages.
     */
    public List<TransectPolygonData> getPolygonByAge(double startAge, double endAge) {
        return TransectPolygonData.Factory.getByAge(this, startAge, endAge);
    }

    public List<TransectTextData> getTextByAge(double startAge, double endAge) {
        return TransectTextData.Factory.getByAge(this, startAge, endAge);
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
     * Only the loading constructor sets this, so a new column keeps an empty string.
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

    public static class Factory {

        public static List<TransectColumn> getByTitle(String title) {
            List<SourceResult> results = TransectColumnStorage.findByTitle(title);
            List<ModelIdentifier> ids = ModelIdentifier.Factory.translateSourceResult(results, ModelIdentifier.TRANSECT_COLUMN);
            return getByIdentifiers(ids);
        }

        /**
         * Returns null when no column is loaded for the identifier.
         */
        public static TransectColumn getByIdentifier(ModelIdentifier id) {
            List<TransectColumn> transectColumns = new ArrayList<>();
            List<ModelIdentifier> ids = new ArrayList<>();
            ids.add(id);
            transectColumns = getByIdentifiers(ids);
            if(transectColumns.isEmpty()) return null;
            return transectColumns.get(0);
        }

        /**
         * Matches row i with ids.get(i), so load must return rows in the order of ids.
         */
        public static List<TransectColumn> getByIdentifiers(List<ModelIdentifier> ids) {
            List<TransectColumn> transectColumns = new ArrayList<>();
            List<SourceResult> results = TransectColumnStorage.load(ids);
            for (int i = 0; i < results.size(); i++) {
                transectColumns.add(new TransectColumn(ids.get(i), results.get(i)));
            }
            return transectColumns;
        }
    }
}

package model;

import java.util.ArrayList;
import java.util.List;

import model.storage.BlankColumnStorage;
import model.storage.Storage;
import model.util.SourceResult;

/**
 * Concrete implementation of a Column. BlankColumn has no data in itself.
 */
public class BlankColumn extends Column
{

    private ModelIdentifier identifier = null;
    private boolean deleted = false;
    private String creationDate = "";
    private String lastModified = "";

    /**
     * Default Constructor for BlankColumn
     *
     * @param database Database to which this will be saved
     */
    public BlankColumn(String database)
    {
        super(database);
        // An id of 0 marks a row not yet stored; save() inserts it. Storage and lookups for this
        // class use type number 3.
        setIdentifier(new ModelIdentifier(0, database, ModelIdentifier.BLANK_COLUMN));
    }

    /**
     * Load constructor for BlankColumn
     *
     * @param id ModelIdentifier mapped to this instance of Column
     * @param result SourceResult from a Query found in SourceFinder
     */
    public BlankColumn(ModelIdentifier id, SourceResult result)
    {
        super(result);
        setIdentifier(id);
        setDeleted(result.getBool("deleted"));
        setCreationDate(result.getString("creation_date"));
        setLastModified(result.getString("last_modified"));
    }

    /**
     * Stores the values of this instance of BlankColumn into the database. Does
     * not commit changes.
     */
    @Override
    public void save()
    {
        // The base values are stored first. A null identifier stores only those.
        super.save();

        if (identifier == null)
        {
            return;
        } else if (identifier.getId() == 0)
        {
            // Insert first, then read the generated key back so later saves update rather than
            // insert again.
            BlankColumnStorage.insert(this);
            getIdentifier().setId(Storage.getLastInsertId().getInt("id"));
        } else
        {
            BlankColumnStorage.update(this);
        }
    }

    @Override
    public ModelIdentifier getIdentifier()
    {
        return identifier;
    }

    @Override
    public final void setIdentifier(ModelIdentifier identifier)
    {
        this.identifier = identifier;
    }

    public boolean isDeleted()
    {
        return deleted;
    }

    public final void setDeleted(boolean deleted)
    {
        this.deleted = deleted;
    }

    public String getLastModified()
    {
        return lastModified;
    }

    private void setLastModified(String lastModified)
    {
        this.lastModified = lastModified;
    }

    public String getCreationDate()
    {
        return creationDate;
    }

    private void setCreationDate(String creationDate)
    {
        this.creationDate = creationDate;
    }

    /**
     * Factory class for BlankColumn, constructing new instances from a
     * SourceResult.
     */
    public static class Factory
    {

        /**
         * Creates a new list of BlankColumns from a search result.
         *
         * @param title Title to find
         * @return Resultant list of BlankColumns from find operation
         */
        public static List<BlankColumn> getByTitle(String title)
        {
            List<SourceResult> results = BlankColumnStorage.findByTitle(title);
            // The type number must match the one given to ModelIdentifier in the constructor.
            List<ModelIdentifier> ids = ModelIdentifier.Factory.translateSourceResult(results, ModelIdentifier.BLANK_COLUMN);
            return getByIdentifiers(ids);

        }

        /**
         * Loads up an individual BlankColumn from its ModelIdentifier.
         *
         * @param id ModelIdentifier of this BlankColumn
         * @return BlankColumn with the specified identifier if found, NULL
         * otherwise.
         */
        public static BlankColumn getByIdentifier(ModelIdentifier id)
        {
            List<BlankColumn> blockColumns = new ArrayList();
            List<ModelIdentifier> ids = new ArrayList();
            ids.add(id);
            blockColumns = getByIdentifiers(ids);

            if (blockColumns.isEmpty())
            {
                return null;
            } else
            {
                return blockColumns.get(0);
            }
        }

        /**
         * Creates a new list of BlankColumns from a search result.
         *
         * @param ids List of ModelIdentifiers to find
         * @return Resultant list of BlankColumns from load operation
         */
        public static List<BlankColumn> getByIdentifiers(List<ModelIdentifier> ids)
        {
            // Results are paired with ids by position. This relies on load returning rows in the
            // order of ids and never more rows than ids.
            List<BlankColumn> blockColumns = new ArrayList();
            List<SourceResult> results = BlankColumnStorage.load(ids);

            for (int i = 0; i < results.size(); ++i)
            {
                blockColumns.add(new BlankColumn(ids.get(i), results.get(i)));
            }

            return blockColumns;
        }
    }
}

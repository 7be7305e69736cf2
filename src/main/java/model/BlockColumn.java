package model;

import java.util.ArrayList;
import java.util.List;

import model.storage.BlockColumnStorage;
import model.storage.Storage;
import model.util.SourceResult;

/**
 * Concrete implementation of a Column. BlockColumn holds BlockData.
 */
public class BlockColumn extends Column
{

    private ModelIdentifier identifier = null;
    private boolean deleted = false;
    private String creationDate = "";
    private String lastModified = "";

    /**
     * Default Constructor for BlockColumn
     *
     * @param database Database to which this will be saved
     */
    public BlockColumn(String database)
    {
        super(database);
        // An id of 0 marks a new row; this class uses type number 4 for storage and lookups.
        setIdentifier(new ModelIdentifier(0, database, ModelIdentifier.BLOCK_COLUMN));
    }

    /**
     * Load constructor for BlockColumn
     *
     * @param id ModelIdentifier mapped to this instance of Column
     * @param result SourceResult from a Query found in SourceFinder
     */
    public BlockColumn(ModelIdentifier id, SourceResult result)
    {
        super(result);
        setIdentifier(id);
        setDeleted(result.getBool("deleted"));
        setCreationDate(result.getString("creation_date"));
        setLastModified(result.getString("last_modified"));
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
     * Stores the values of this instance of BlockColumn into the database. Does
     * not commit changes.
     */
    @Override
    public void save()
    {
        // Base Column values are saved first. Without an identifier, nothing column-specific is
        // written.
        super.save();

        if (identifier == null)
        {
            return;
        } else if (identifier.getId() == 0)
        {
            // The generated key is copied back so the next save() updates the same row instead of
            // inserting again.
            BlockColumnStorage.insert(this);
            getIdentifier().setId(Storage.getLastInsertId().getInt("id"));
        } else
        {
            BlockColumnStorage.update(this);
        }
    }

    /**
     * Gets a list of BlockData from age range.
     *
     * @param top top of the age range
     * @param bottom bottom of the age range
     * @return List of BlockData whose ranges are in the range specified
     */
    public List<BlockData> getDataByAge(double top, double bottom)
    {
        // Delegates to the factory, which queries stored rows of this column between top and
        // bottom.
        return BlockData.Factory.getByAge(this, top, bottom);
    }

    /**
     * Returns the column description followed by its identifier.
     *
     * @return the column and its identifier as a string.
     */
    @Override
    public String toString()
    {
        return super.toString() + "BLOCK_COLUMN [ Identifier( " + identifier.toString() + ") ]";
    }

    /**
     * Factory class for BlockColumn, constructing new instances from a
     * SourceResult.
     *
     */
    public static class Factory
    {

        /**
         * Creates a new list of BlockColumns from a search result.
         *
         * @param title Title to find
         * @return Resultant list of BlockColumns from find operation
         */
        public static List<BlockColumn> getByTitle(String title)
        {
            List<SourceResult> results = BlockColumnStorage.findByTitle(title);
            // Type number 4 must match the constructor's identifier type.
            List<ModelIdentifier> ids = ModelIdentifier.Factory.translateSourceResult(results, ModelIdentifier.BLOCK_COLUMN);
            return getByIdentifiers(ids);

        }

        /**
         * Loads up an individual BlockColumn from its ModelIdentifier.
         *
         * @param id ModelIdentifier of this BlockColumn
         * @return BlockColumn with the specified identifier if found, NULL
         * otherwise.
         */
        public static BlockColumn getByIdentifier(ModelIdentifier id)
        {
            List<BlockColumn> blockColumns = new ArrayList();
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
         * Creates a new list of BlockColumns from a search result.
         *
         * @param ids List of ModelIdentifiers to find
         * @return Resultant list of BlockColumns from load operation
         */
        public static List<BlockColumn> getByIdentifiers(List<ModelIdentifier> ids)
        {
            // Pairs ids and results by index, so load must preserve the order of ids.
            List<BlockColumn> blockColumns = new ArrayList();
            List<SourceResult> results = BlockColumnStorage.load(ids);

            for (int i = 0; i < results.size(); ++i)
            {
                blockColumns.add(new BlockColumn(ids.get(i), results.get(i)));
            }

            return blockColumns;
        }
    }
}

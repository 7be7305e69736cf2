package model;

import java.util.ArrayList;
import java.util.List;

import model.storage.BlockDataStorage;
import model.storage.Storage;
import model.util.SourceResult;

/**
 * Concrete implementation of Data. BlockData is characterized by its label,
 * line style and color.
 */
public class BlockData extends Data
{

    private ModelIdentifier identifier = null;

    private String label = "";
    private int lineStyle = 0;
    private String color = "";
    private boolean deleted = false;
    private String creationDate = "";
    private String lastModified = "";

    /**
     * Default Constructor for BlockData
     *
     * @param c Column to which this Data will be mapped
     * @param database Database to which this will be saved
     */
    public BlockData(BlockColumn c, String database)
    {
        super(c, database);
        // Type number 5 identifies BlockData rows. An id of 0 means not yet inserted.
        setIdentifier(new ModelIdentifier(0, database, ModelIdentifier.BLOCK_DATA));
    }

    /**
     * Load constructor for BlockData
     *
     * @param c Column to which this Data will be mapped
     * @param id ModelIdentifier mapped to this instance of BlockData
     * @param result SourceResult from a Query found in SourceFinder
     */
    public BlockData(BlockColumn c, ModelIdentifier id, SourceResult result)
    {
        // Every loaded item is attached to the given column c, whatever column the stored row
        // refers to.
        super(c, result);
        setColor(result.getString("color"));
        setIdentifier(new ModelIdentifier(result.getInt("id"), id.getDatabase(), ModelIdentifier.BLOCK_DATA));
        setLabel(result.getString("label"));
        // The stored line style is text and is turned into an int here. toString converts it back
        // with LineStyles.getName.
        setLineStyle(LineStyles.getLabel(result.getString("linestyle")));
        setDeleted(result.getBool("deleted"));
        setCreationDate(result.getString("creation_date"));
        setLastModified(result.getString("last_modified"));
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
     * Stores the values of this instance of BlockData into the database. Does
     * not commit changes.
     */
    @Override
    public void save()
    {
        // Base Data values are saved before the BlockData row.
        super.save();

        if (identifier == null)
        {
            return;
        } else if (identifier.getId() == 0)
        {
            // The inserted row's generated id replaces 0, so a repeat save() updates it.
            BlockDataStorage.insert(this);
            getIdentifier().setId(Storage.getLastInsertId().getInt("id"));
        } else
        {
            BlockDataStorage.update(this);
        }
    }

    @Override
    public ModelIdentifier getIdentifier()
    {
        return identifier;

    }

    public final void setIdentifier(ModelIdentifier identifier)
    {
        this.identifier = identifier;
    }

    public String getColor()
    {
        return color;
    }

    public String getLabel()
    {
        return label;
    }

    public int getLineStyle()
    {
        return lineStyle;
    }

    public final void setColor(String color)
    {
        this.color = color;
    }

    public final void setLabel(String label)
    {
        this.label = label;
    }

    public final void setLineStyle(int lineStyle)
    {
        this.lineStyle = lineStyle;
    }

    /**
     * Returns the identifier, label, lineStyle, and color values of this
     * BlockData.
     *
     * @return the identifier, label, linestyle, and color values of this
     * BlockData.
     */
    @Override
    public String toString()
    {
        return "BLOCK_DATA [ Identifier( " + identifier.toString() + "), "
                + " label = " + label + " lineStyle = " + LineStyles.getName(lineStyle)
                + " color = " + color + " ]";
    }

    /**
     * Factory class for BlockData, constructing new instances from a
     * SourceResult
     *
     */
    public static class Factory
    {

        /**
         * Loads up an individual BlockData from its ModelIdentifier
         *
         * @param c Column to which this Data will be mapped
         * @param id ModelIdentifier of this BlockData
         * @return BlockData with the specified identifier if found, NULL
         * otherwise.
         */
        public static BlockData getByIdentifier(BlockColumn c, ModelIdentifier id)
        {
            List<BlockData> blockData = new ArrayList();
            List<ModelIdentifier> ids = new ArrayList();
            ids.add(id);
            blockData = getByIdentifiers(c, ids);

            if (blockData.isEmpty())
            {
                return null;
            } else
            {
                return blockData.get(0);
            }
        }

        /**
         * Creates a new list of BlockData from a search result.
         *
         * @param c Column to which this Data will be mapped
         * @param ids List of ModelIdentifiers to find
         * @return Resultant list of BlockData from load operation
         */
        public static List<BlockData> getByIdentifiers(BlockColumn c, List<ModelIdentifier> ids)
        {
            // Result i is assumed to belong to ids.get(i); load must keep that order and length.
            List<BlockData> blockData = new ArrayList();
            List<SourceResult> results = BlockDataStorage.load(ids);

            for (int i = 0; i < results.size(); ++i)
            {
                blockData.add(new BlockData(c, ids.get(i), results.get(i)));
            }

            return blockData;
        }

        /**
         * Gets BlockData by age range.
         *
         * @param c Column to which this Data will be mapped
         * @param top top of the age range
         * @param bottom bottom of the age range
         * @return Resultant list of BlockData from find operation
         */
        public static List<BlockData> getByAge(BlockColumn c, double top, double bottom)
        {
            // Matching rows come back as identifiers first, then each is fully loaded by
            // getByIdentifiers.
            List<SourceResult> results = BlockDataStorage.findByAge(c, top, bottom);
            List<ModelIdentifier> ids = ModelIdentifier.Factory.translateSourceResult(results, ModelIdentifier.BLOCK_DATA);
            return getByIdentifiers(c, ids);
        }
    }
}

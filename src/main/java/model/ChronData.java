package model;

import java.util.ArrayList;
import java.util.List;

import model.storage.ChronDataStorage;
import model.storage.Storage;
import model.util.SourceResult;

/**
 * Concrete implementation of Data. ChronData is characterized by its polarity
 * and label.
 */
public class ChronData extends Data
{

    private ModelIdentifier identifier = null;
    private String polarity = "";
    private String label = "";
    private boolean deleted = false;
    private String creationDate = "";
    private String lastModified = "";

    /**
     * Default Constructor for ChronData
     *
     * @param c Column to which this Data will be mapped
     * @param database Database to which this will be saved
     */
    public ChronData(ChronColumn c, String database)
    {
        super(c, database);
        // Type number 7 identifies ChronData rows. An id of 0 means the row has not been inserted.
        setIdentifier(new ModelIdentifier(0, database, ModelIdentifier.CHRON_DATA));
    }

    /**
     * Load constructor for ChronData
     *
     * @param c Column to which this Data will be mapped
     * @param id ModelIdentifier mapped to this instance of ChronData
     * @param result SourceResult from a Query found in SourceFinder
     */
    public ChronData(ChronColumn c, ModelIdentifier id, SourceResult result)
    {
        // Every loaded item is bound to the supplied column c.
        super(c, result);
        setIdentifier(new ModelIdentifier(result.getInt("id"), id.getDatabase(), ModelIdentifier.CHRON_DATA));
        setPolarity(result.getString("polarity"));
        setLabel(result.getString("label"));
        setDeleted(result.getBool("deleted"));
        setCreationDate(result.getString("creation_date"));
        setLastModified(result.getString("last_modified"));
    }

    /**
     * Stores the values of this instance of ChronData into the database. Does
     * not commit changes.
     */
    @Override
    public void save()
    {
        // Base Data values are saved before the ChronData row.
        super.save();

        if (identifier == null)
        {
            return;
        } else if (identifier.getId() == 0)
        {
            // The generated id is stored back so the next save() takes the update path.
            ChronDataStorage.insert(this);
            getIdentifier().setId(Storage.getLastInsertId().getInt("id"));
        } else
        {
            ChronDataStorage.update(this);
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

    public String getPolarity()
    {
        return polarity;
    }

    public String getLabel()
    {
        return label;
    }

    public final void setPolarity(String polarity)
    {
        this.polarity = polarity;
    }

    public final void setLabel(String label)
    {
        this.label = label;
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
     * Factory class for ChronData, constructing new instances from a
     * SourceResult.
     *
     */
    public static class Factory
    {

        /**
         * Loads up an individual ChronData from its ModelIdentifier
         *
         * @param c Column to which this Data will be mapped
         * @param id ModelIdentifier of this ChronData
         * @return ChronData with the specified identifier if found, NULL
         * otherwise.
         */
        public static ChronData getByIdentifier(ChronColumn c, ModelIdentifier id)
        {
            List<ChronData> chronData = new ArrayList();
            List<ModelIdentifier> ids = new ArrayList();
            ids.add(id);
            chronData = getByIdentifiers(c, ids);

            if (chronData.isEmpty())
            {
                return null;
            } else
            {
                return chronData.get(0);
            }
        }

        /**
         * Creates a new list of ChronData from a search result.
         *
         * @param c Column to which this Data will be mapped
         * @param ids List of ModelIdentifiers to find
         * @return Resultant list of ChronData from load operation
         */
        public static List<ChronData> getByIdentifiers(ChronColumn c, List<ModelIdentifier> ids)
        {
            // Result i is treated as the row for ids.get(i), so order must be preserved by load.
            List<ChronData> chronData = new ArrayList();
            List<SourceResult> results = ChronDataStorage.load(ids);

            for (int i = 0; i < results.size(); ++i)
            {
                chronData.add(new ChronData(c, ids.get(i), results.get(i)));
            }

            return chronData;
        }

        /**
         * Gets ChronData by age range.
         *
         * @param c Column to which this Data will be mapped
         * @param top top of the age range
         * @param bottom bottom of the age range
         * @return Resultant list of ChronData from find operation
         */
        public static List<ChronData> getByAge(ChronColumn c, double top, double bottom)
        {
            // Finds matching identifiers first, then loads each full row through getByIdentifiers.
            List<SourceResult> results = ChronDataStorage.findByAge(c, top, bottom);
            List<ModelIdentifier> ids = ModelIdentifier.Factory.translateSourceResult(results, ModelIdentifier.CHRON_DATA);
            return getByIdentifiers(c, ids);
        }
    }
}

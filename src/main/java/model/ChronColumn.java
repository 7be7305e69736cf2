package model;

import java.util.ArrayList;
import java.util.List;

import model.storage.ChronColumnStorage;
import model.storage.Storage;
import model.util.SourceResult;

/**
 * Concrete implementation of a Column. ChronColumn holds ChronData and has a
 * series width.
 *
 */
public class ChronColumn extends Column
{

    private ModelIdentifier identifier = null;
    private double seriesWidth = 0;
    private boolean deleted = false;
    private String creationDate = "";
    private String lastModified = "";

    /**
     * Default Constructor for ChronColumn
     *
     * @param database Database to which this will be saved
     */
    public ChronColumn(String database)
    {
        super(database);
        // Type number 6 identifies ChronColumn rows. An id of 0 means save() must insert.
        setIdentifier(new ModelIdentifier(0, database, ModelIdentifier.CHRON_COLUMN));
    }

    /**
     * Load constructor for ChronColumn
     *
     * @param id ModelIdentifier mapped to this instance of Column
     * @param result SourceResult from a Query found in SourceFinder
     */
    public ChronColumn(ModelIdentifier id, SourceResult result)
    {
        super(result);
        setIdentifier(id);
        // Reads the "series_width" column.
        setSeriesWidth(result.getDouble("series_width"));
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
     * Stores the values of this instance of ChronColumn into the database. Does
     * not commit changes.
     */
    @Override
    public void save()
    {
        // Base column values are saved first. A null identifier skips the ChronColumn row.
        super.save();

        if (identifier == null)
        {
            return;
        } else if (identifier.getId() == 0)
        {
            // After insert, the generated key replaces 0 so later saves update.
            ChronColumnStorage.insert(this);
            getIdentifier().setId(Storage.getLastInsertId().getInt("id"));
        } else
        {
            ChronColumnStorage.update(this);
        }
    }

    /**
     * Gets a list of ChronData from age range.
     *
     * @param top top of the age range
     * @param bottom bottom of the age range
     * @return List of ChronData whose ranges are in the range specified
     */
    public List<ChronData> getDataByAge(double top, double bottom)
    {
        return ChronData.Factory.getByAge(this, top, bottom);
    }

    @Override
    public ModelIdentifier getIdentifier()
    {
        return identifier;
    }

    public double getSeriesWidth()
    {
        return seriesWidth;
    }

    @Override
    public final void setIdentifier(ModelIdentifier identifier)
    {
        this.identifier = identifier;
    }

    public final void setSeriesWidth(double seriesWidth)
    {
        this.seriesWidth = seriesWidth;
    }

    public static class Factory
    {

        /**
         * Creates a new list of ChronColumns from a search result.
         *
         * @param title Title to find
         * @return Resultant list of ChronColumns from find operation
         */
        public static List<ChronColumn> getByTitle(String title)
        {
            List<SourceResult> results = ChronColumnStorage.findByTitle(title);
            // Type number 6 here must agree with the constructor.
            List<ModelIdentifier> ids = ModelIdentifier.Factory.translateSourceResult(results, ModelIdentifier.CHRON_COLUMN);
            return getByIdentifiers(ids);

        }

        /**
         * Loads up an individual ChronColumn from its ModelIdentifier
         *
         * @param id ModelIdentifier of this ChronColumn
         * @return ChronColumn with the specified identifier if found, NULL
         * otherwise.
         */
        public static ChronColumn getByIdentifier(ModelIdentifier id)
        {
            List<ChronColumn> chronColumns = new ArrayList();
            List<ModelIdentifier> ids = new ArrayList();
            ids.add(id);
            chronColumns = getByIdentifiers(ids);

            if (chronColumns.isEmpty())
            {
                return null;
            } else
            {
                return chronColumns.get(0);
            }
        }

        /**
         * Creates a new list of ChronColumns from a search result.
         *
         * @param ids List of ModelIdentifiers to find
         * @return Resultant list of ChronColumns from load operation
         */
        public static List<ChronColumn> getByIdentifiers(List<ModelIdentifier> ids)
        {
            // ids and results are matched by position; load must return rows in the order of ids.
            List<ChronColumn> chronColumns = new ArrayList();
            List<SourceResult> results = ChronColumnStorage.load(ids);

            for (int i = 0; i < results.size(); ++i)
            {
                chronColumns.add(new ChronColumn(ids.get(i), results.get(i)));
            }

            return chronColumns;
        }
    }
}

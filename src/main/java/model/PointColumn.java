/*
 * Holds one point-style graph column's settings (line flag, fill color, low and high range,
 * smoothing, deleted flag, timestamps) and moves them between memory and the storage layer. A
 * column either starts blank with id 0 or is filled from one stored row; save() then inserts or
 * updates depending on that id. The nested Factory turns a title or identifiers into loaded
 * columns by resolving identifiers first and then loading their rows. getDataByAge passes the
 * column itself to the PointData factory so that its points can be fetched by age.
 */
package model;

import java.util.ArrayList;
import java.util.List;

import model.storage.PointColumnStorage;
import model.storage.Storage;
import model.util.SourceResult;

/**
 * PointColumn is a subclass of Column used for graphs with points along an x-axis
 * It saves itself to a sql table
 * It is also a producer of PointData
 *
 * @see model.Column
 */
@SuppressWarnings("unused")
public class PointColumn extends Column {

    /**
     * Id 0 marks a column that has not been stored yet; save() checks this to choose between
     * insert and update.
     */
    private ModelIdentifier identifier = null;
    private boolean line = false;
    private String fillColor = "";
    private double rangeLow = 0.0;
    private double rangeHigh = 0.0;
    private boolean smoothed = false;
    private boolean deleted = false;
    private String creationDate = "";
    private String lastModified = "";

    /**
     * Creates an unsaved column for the given database; the id of 0 makes the first save() insert
     * a row.
     */
    public PointColumn(String database) {
        super(database);
        setIdentifier(new ModelIdentifier(0, database, ModelIdentifier.POINT_COLUMN));
    }

    /**
     * Rebuilds a column from a stored row; the identifier is taken as given rather than read from
     * the row, so it must belong to the row it comes with.
     */
    public PointColumn(ModelIdentifier id, SourceResult result) {
        super(result);
        setIdentifier(id);
        setLine(result.getBool("line"));
        setFillColor(result.getString("fill_color"));
        setRangeLow(result.getDouble("range_low"));
        setRangeHigh(result.getDouble("range_high"));
        setSmoothed(result.getBool("smoothed"));
        setDeleted(result.getBool("deleted"));
        setCreationDate(result.getString("creation_date"));
        setLastModified(result.getString("last_modified"));
    }

    @Override
    public void save() {
        // The parent's fields are saved first, even when the identifier is null and this class
        // then stores nothing of its own.
        super.save();
        if (identifier == null) {
            return;
        }
        //If the PointColumn has not been saved before, insert it and take the new id
        if (identifier.getId() == 0) {
            PointColumnStorage.insert(this);
            // Changes the existing identifier object in place, so any other holder of the same
            // identifier sees the new id too, and the next save() takes the update branch.
            getIdentifier().setId(Storage.getLastInsertId().getInt("id"));
        }
        //Updates the column to the database
        else {
            PointColumnStorage.update(this);
        }
    }

    /**
     * Returns the points of this column between the two ages; the filtering is done by the
     * PointData factory's storage query.
     */
    public List<PointData> getDataByAge(double top, double bottom) {
        return PointData.Factory.getByAge(this, top, bottom);
    }

    @Override
    public ModelIdentifier getIdentifier() {
        return identifier;
    }

    @Override
    public final void setIdentifier(ModelIdentifier identifier) {
        this.identifier = identifier;
    }

    public String getFillColor() {
        return fillColor;
    }

    public final void setFillColor(String fillColor) {
        this.fillColor = fillColor;
    }

    public boolean isLine() {
        return line;
    }

    public final void setLine(boolean line) {
        this.line = line;
    }

    public double getRangeHigh() {
        return rangeHigh;
    }

    public final void setRangeHigh(double rangeHigh) {
        this.rangeHigh = rangeHigh;
    }

    public double getRangeLow() {
        return rangeLow;
    }

    public final void setRangeLow(double rangeLow) {
        this.rangeLow = rangeLow;
    }

    public boolean isSmoothed() {
        return smoothed;
    }

    public final void setSmoothed(boolean smoothed) {
        this.smoothed = smoothed;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public String getLastModified() {
        return lastModified;
    }

    /**
     * Only set from a loaded row, so a column made with the database constructor keeps an empty
     * string until it is loaded again.
     */
    @SuppressWarnings("UnusedDeclaration")
    private void setLastModified(String lastModified) {
        this.lastModified = lastModified;
    }

    public String getCreationDate() {
        return creationDate;
    }

    @SuppressWarnings("UnusedDeclaration")
    private void setCreationDate(String creationDate) {
        this.creationDate = creationDate;
    }

    public static class Factory {

        /**
         * Finds matching rows by title, turns them into identifiers, then loads each one in full
         * through getByIdentifiers.
         */
        public static List<PointColumn> getByTitle(String title) {
            List<SourceResult> results = PointColumnStorage.findByTitle(title);
            List<ModelIdentifier> ids = ModelIdentifier.Factory.translateSourceResult(results, ModelIdentifier.POINT_COLUMN);
            return getByIdentifiers(ids);
        }

        /**
         * Wraps one identifier in a list and returns the first loaded column, or null when nothing
         * was found.
         */
        public static PointColumn getByIdentifier(ModelIdentifier id) {
            List<PointColumn> pointColumns = new ArrayList<>();
            List<ModelIdentifier> ids = new ArrayList<>();
            ids.add(id);
            pointColumns = getByIdentifiers(ids);
            if(pointColumns.isEmpty()) return null;
            return pointColumns.get(0);
        }

        /**
         * Pairs each loaded row with the identifier at the same position, so load must return rows
         * in the order of ids.
         */
        public static List<PointColumn> getByIdentifiers(List<ModelIdentifier> ids) {
            List<PointColumn> pointColumns = new ArrayList<>();
            List<SourceResult> results = PointColumnStorage.load(ids);
            for (int i = 0; i < results.size(); i++) {
                pointColumns.add(new PointColumn(ids.get(i), results.get(i)));
            }
            return pointColumns;
        }
    }
}

/*
 * Represents one point of a PointColumn, holding its x value, the age at which it sits, a deleted
 * flag and timestamps, and moves it to and from the storage layer. A point is either created blank
 * with id 0 under a column, or rebuilt from a stored row whose own id column supplies the
 * identifier. save() stores the parent's fields first and then inserts or updates this row. The
 * nested Factory finds a column's points by age range, turns the found rows into identifiers and
 * loads them fully, attaching the given column to each result.
 */
package model;

import java.util.ArrayList;
import java.util.List;

import model.storage.PointDataStorage;
import model.storage.Storage;
import model.util.SourceResult;

/**
 * Information about individual points along a PointColumn
 * Saves itself to a sql table
 * @see model.Column
 * @see model.PointColumn
 *
 */
@SuppressWarnings("unused")
public class PointData extends Data {

    private ModelIdentifier identifier = null;
    private double xValue;
    private double ageValue; //Age at which the point is located
    private boolean deleted = false;
    private String creationDate = "";
    private String lastModified = "";


    /**
     * Creates an unsaved point under column c; the 0 id makes the first save() insert it.
     */
    @SuppressWarnings("UnusedDeclaration")
    public PointData(PointColumn c, String database) {
        super(c, database);
        setIdentifier(new ModelIdentifier(0, database, ModelIdentifier.POINT_DATA));
    }

    /**
     * The identifier is rebuilt from the row's own id and the passed identifier's database, so
     * only the database of id is used here.
     */
    public PointData(PointColumn c, ModelIdentifier id, SourceResult result) {
        super(c, result);
        setIdentifier(new ModelIdentifier(result.getInt("id"), id.getDatabase(), ModelIdentifier.POINT_DATA));
        setxValue(result.getDouble("x_value"));
        setAgeValue(result.getDouble("age_value"));
        setDeleted(result.getBool("deleted"));
        setCreationDate(result.getString("creation_date"));
        setLastModified(result.getString("last_modified"));
    }

    @Override
    public final void save() {
        // When the identifier is null, only the parent part is saved.
        super.save();
        if (identifier == null) {
            return;
        }
        if (identifier.getId() == 0) {
            PointDataStorage.insert(this);
            // Writes the generated id into the existing identifier, so the next save() updates
            // this row instead of inserting another.
            getIdentifier().setId(Storage.getLastInsertId().getInt("id"));
        } else {
            PointDataStorage.update(this);
        }
    }

    @Override
    public ModelIdentifier getIdentifier() {
        return identifier;
    }

    public final void setIdentifier(ModelIdentifier identifier) {
        this.identifier = identifier;
    }

    public double getxValue() {
        return xValue;
    }

    public final void setxValue(double xValue) {
        this.xValue = xValue;
    }

    public double getAgeValue() {
        return ageValue;
    }

    public final void setAgeValue(double ageValue) {
        this.ageValue = ageValue;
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
         * Returns the single loaded point for id, or null when loading finds no row.
         */
        public static PointData getByIdentifier(PointColumn c, ModelIdentifier id) {
            List<PointData> pointData = new ArrayList<>();
            List<ModelIdentifier> ids = new ArrayList<>();
            ids.add(id);
            pointData = getByIdentifiers(c, ids);
            if(pointData.isEmpty()) return null;
            return pointData.get(0);
        }

        /**
         * Rows are matched to ids by position, so the storage layer must return them in the order
         * given.
         */
        public static List<PointData> getByIdentifiers(PointColumn c, List<ModelIdentifier> ids) {
            List<PointData> pointData = new ArrayList<>();
            List<SourceResult> results = PointDataStorage.load(ids);
            for (int i = 0; i < results.size(); i++) {
                pointData.add(new PointData(c, ids.get(i), results.get(i)));
            }
            return pointData;
        }

        /**
         * Finds the rows of column c between top and bottom, converts them into identifiers and
         * loads those, so each point is read twice: once by the search and once by id.
         */
        public static List<PointData> getByAge(PointColumn c, double top, double bottom) {
            List<SourceResult> results = PointDataStorage.findByAge(c, top, bottom);
            List<ModelIdentifier> ids = ModelIdentifier.Factory.translateSourceResult(results, ModelIdentifier.POINT_DATA);
            return getByIdentifiers(c, ids);
        }
    }
}

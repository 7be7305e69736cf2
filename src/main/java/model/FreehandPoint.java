/*
 * Represents one vertex of a freehand polygon: a width position, an age position, a deleted flag,
 * two date strings and a reference to the owning polygon. Unlike the data classes it has no base
 * class, so save() writes only its own row. It inserts while the id is 0 and updates after that.
 * The Factory finds points by polygon and loads them with that polygon attached.
 */
package model;

import java.util.ArrayList;
import java.util.List;

import model.storage.FreehandPointStorage;
import model.storage.Storage;
import model.util.SourceResult;

public class FreehandPoint {
  /* ATTRIBUTES */
  private ModelIdentifier identifier = null;
  private FreehandPolygonData polygon = null;
  private double width_pos = 0.0;
  private double age_pos = 0.0;
  private boolean deleted = false;
  private String creationDate = "";
  private String lastModified = "";

  /* CONSTRUCTORS */
  public FreehandPoint(FreehandPolygonData poly, String database) {
    // A new point starts at width and age 0.0 with id 0 until saved.
    setPolygon(poly);
    setIdentifier(new ModelIdentifier(0, database, ModelIdentifier.FREEHAND_POINT));
  }

  public FreehandPoint(FreehandPolygonData polygon, ModelIdentifier identifier, SourceResult result) {
    // The identifier is used as given; the row's id field is not read.
    setIdentifier(identifier);
    setPolygon(polygon);
    setWidthPos(result.getDouble("width_pos"));
    setAgePos(result.getDouble("age_pos"));
    setDeleted(result.getBool("deleted"));
    setCreationDate(result.getString("creation_date"));
    setLastModified(result.getString("last_modified"));
  }

  /* METHODS */
  public void save() {
    // No base save runs here; a point without an identifier is not written.
    if (identifier == null) { return; }

    if (identifier.getId() == 0) {
      FreehandPointStorage.insert(this);
      // Replaces the 0 with the generated key so the next save updates the row.
      getIdentifier().setId(Storage.getLastInsertId().getInt("id"));
    } else {
      FreehandPointStorage.update(this);
    }
  }

  /* GETTERS & SETTERS */
  public ModelIdentifier getIdentifier() { return(identifier); }
  public final void setIdentifier(ModelIdentifier id) { this.identifier = id; }

  public FreehandPolygonData getPolygon() { return(polygon); }
  public final void setPolygon(FreehandPolygonData poly) { this.polygon = poly; }

  public double getWidthPos() { return(width_pos); }
  public final void setWidthPos(double width_pos) { this.width_pos = width_pos; }

  public double getAgePos() { return(age_pos); }
  public final void setAgePos(double age_pos) { this.age_pos = age_pos; }

  public boolean isDeleted() { return(deleted); }
  public final void setDeleted(boolean deleted) { this.deleted = deleted; }

  public String getLastModified() { return(lastModified); }
  private void setLastModified(String lastModified) { this.lastModified = lastModified; }

  public String getCreationDate() { return(creationDate); }
  private void setCreationDate(String creationDate) { this.creationDate = creationDate; }
  
  /* INNER CLASSES */
  public static class Factory {
    /**
     * Every point built here gets the same polygon; rows and ids are matched by index.
     */
    public static List<FreehandPoint> getById(FreehandPolygonData polygon, List<ModelIdentifier> ids) {
      List<FreehandPoint> freehandPointData = new ArrayList<>(); // to return
      List<SourceResult> results = FreehandPointStorage.load(ids);

      for (int i = 0; i < results.size(); i++) {
        freehandPointData.add(new FreehandPoint(polygon, ids.get(i), results.get(i)));
      }

      return(freehandPointData);
    }
    
    public static List<FreehandPoint> getByPolygon(FreehandPolygonData polygon) {
      // Storage finds this polygon's rows; they are turned into FREEHAND_POINT identifiers and
      // loaded through getById.
      List<SourceResult> results = FreehandPointStorage.findByPolygon(polygon);
      List<ModelIdentifier> ids = ModelIdentifier.Factory.translateSourceResult(results, ModelIdentifier.FREEHAND_POINT);

      return(getById(polygon, ids));
    }
  }
}

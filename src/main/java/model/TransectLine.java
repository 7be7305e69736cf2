/*
 * Holds one transect line of a polygon, with its start and end age, start and end width, a type
 * and a deleted flag, and saves itself through TransectLineStorage. A new line starts with id 0,
 * so save inserts it once and then keeps the generated id, and later saves update that same row.
 * The nested Factory asks storage for the rows of a polygon, turns them into identifiers and
 * builds one line per row, each pointing back to that polygon.
 */
package model;

import java.util.ArrayList;
import java.util.List;

import model.storage.Storage;
import model.storage.TransectLineStorage;
import model.util.SourceResult;

public class TransectLine {

  private ModelIdentifier identifier = null;
  private TransectPolygonData polygon = null;
  private double startAge = 0.0;
  private double endAge = 0.0;
  private double startWidth = 0.0;
  private double endWidth = 0.0;
  private String type = "";
  private boolean deleted = false;
  private String creationDate = "";
  private String lastModified = "";

  
  /**
   * Id 0 marks the line as not yet stored, so its first save takes the insert branch.
   */
  public TransectLine(String database) {
    setIdentifier(new ModelIdentifier(0,
                                      database,
                                      ModelIdentifier.TRANSECT_LINE));
  }

  /**
   * Keeps the given identifier as it is and reads every other field from the row by column name.
   * The dates can only be set here, since their setters are private, so a line built with the
   * other constructor keeps them empty.
   */
  protected TransectLine(TransectPolygonData polygon,
                         ModelIdentifier identifier, 
                         SourceResult result) {
    setPolygon(polygon);
    setIdentifier(identifier);
    setStartAge(result.getDouble("start_age"));
    setEndAge(result.getDouble("end_age"));
    setStartWidth(result.getDouble("start_width"));
    setEndWidth(result.getDouble("end_width"));
    setType(result.getString("type"));
    setDeleted(result.getBool("deleted"));
    setCreationDate(result.getString("creation_date"));
    setLastModified(result.getString("last_modified"));
  }
    
  public final void save() {
    // With no identifier nothing is written and no error is raised.
    if (identifier == null) {
      return;
    }
    if (identifier.getId() == 0) {
      TransectLineStorage.insert(this);
      // The id read right after the insert becomes this line's id, so a second save takes the
      // update branch instead of inserting a copy.
      getIdentifier().setId(Storage.getLastInsertId().getInt("id"));
    } else {
      TransectLineStorage.update(this);
    }
  }
  
  public TransectPolygonData getPolygon() { return polygon; }
  public final void setPolygon(TransectPolygonData polygon) { 
    this.polygon = polygon; 
  }
  public ModelIdentifier getIdentifier() { return identifier; }
  public final void setIdentifier(ModelIdentifier identifier) {
    this.identifier = identifier;
  }
  public double getStartWidth() { return startWidth; }
  public final void setStartWidth(double startWidth) {
    this.startWidth = startWidth;
  }
  public double getEndWidth() { return endWidth; }
  public final void setEndWidth(double endWidth) {
    this.endWidth = endWidth;
  }
  public double getStartAge() { return startAge; }
  public final void setStartAge(double startAge) { 
    this.startAge = startAge;
  }
  public double getEndAge() { return endAge; }
  public final void setEndAge(double endAge) { 
    this.endAge = endAge;
  }
  public String getType() { return type; }
  public final void setType(String type) { this.type = type; }
  public boolean isDeleted() { return deleted; }
  public final void setDeleted(boolean deleted) { this.deleted = deleted; }
  public String getLastModified() { return lastModified; }
  private void setLastModified(String lastModified) {
    this.lastModified = lastModified;
  }
  public String getCreationDate() { return creationDate; }
  private void setCreationDate(String creationDate) {
    this.creationDate = creationDate;
  }

  public static class Factory {

    /**
     * Pairs ids and rows by index, so load must return rows in the order of ids. The number of
     * rows, not of ids, sets how many lines are built, and every line gets the same polygon.
     */
    public static List<TransectLine> getById(
      TransectPolygonData polygon,
      List<ModelIdentifier> ids) {
      List<TransectLine> transectLineData = 
        new ArrayList<TransectLine>();

      List<SourceResult> results = TransectLineStorage.load(ids);

      for (int i = 0; i < results.size(); ++i) {
        transectLineData.add(new TransectLine(
                               polygon, ids.get(i), results.get(i)));
      }
      return transectLineData;
    }

    public static List<TransectLine> getByPolygon(TransectPolygonData polygon) {
      List<SourceResult> results = TransectLineStorage.findByPolygon(polygon);
      List<ModelIdentifier> ids = ModelIdentifier.Factory.translateSourceResult(
        results, 24);
      return TransectLine.Factory.getById(polygon, ids);
    }
  }
}

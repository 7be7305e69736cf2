/*
 * Models a polygon drawn in a freehand column: whether it is closed, its list of points, a fill
 * pattern, a deleted flag and two date strings. Points and pattern are not read with the row. Each
 * is fetched the first time a getter or add method needs it, then cached. save() writes the
 * polygon row first, inserting while the id is 0, and then saves every cached point. The Factory
 * loads polygons by identifier or by age interval for a given column.
 */
package model;

import java.util.ArrayList;
import java.util.List;

import model.storage.FreehandPolygonDataStorage;
import model.storage.Storage;
import model.util.SourceResult;

public class FreehandPolygonData extends Data {
  /* ATTRIBUTES */
  private ModelIdentifier identifier = null;
  private List<FreehandPoint> points = null;
  private boolean closed = false;
  private Pattern pattern = null;
  private boolean deleted = false;
  private String creationDate = "";
  private String lastModified = "";
  
  /* CONSTRUCTORS */
  public FreehandPolygonData(FreehandColumn c, String database) {
    super(c, database);
    
    setIdentifier(new ModelIdentifier(0, database, ModelIdentifier.FREEHAND_POLYGON_DATA));
  }
  
  public FreehandPolygonData(FreehandColumn col, ModelIdentifier identifier, SourceResult result) {
    super(col, result);
    // The numeric id is read from the row; only the database comes from the given identifier.
    setIdentifier(new ModelIdentifier(result.getInt("id"), identifier.getDatabase(), ModelIdentifier.FREEHAND_POLYGON_DATA));
    setClosed(result.getBool("closed"));
    setDeleted(result.getBool("deleted"));
    setCreationDate(result.getString("creation_date"));
    setLastModified(result.getString("last_modified"));
  }
  
  /* METHODS */
  public final void save() {
    // The Data part is saved before this polygon's row.
    super.save();
    
    if (identifier == null) { return; }
    
    if (identifier.getId() == 0) {
      FreehandPolygonDataStorage.insert(this);
      // Example: a new polygon with id 0 is inserted, its identifier then holds the generated key,
      // and the next save() updates it.
      getIdentifier().setId(Storage.getLastInsertId().getInt("id"));
      
    } else {
      FreehandPolygonDataStorage.update(this);
    }

    // Points are saved after the polygon's own row, so they carry its id. Points never loaded or
    // added (null list) are left as stored.
    if (points != null) {
      for (FreehandPoint p : points) {
        p.save();
      }
    }
  }
  
  private void loadPoints() {
    // Null means not yet fetched; an empty list from storage is still non-null, so it is kept and
    // not fetched again.
    if (points == null) {
      points = FreehandPoint.Factory.getByPolygon(this);
    }
  }
  
  private void loadPattern() {
    if (pattern == null) {
      // Asks Pattern.Factory only while no pattern is set, so a pattern given through setPattern
      // is not replaced.
      pattern = Pattern.Factory.getByFreehandPolygon(this);
    }
  }
  
  /* GETTERS & SETTERS */
  @Override
  public ModelIdentifier getIdentifier() { return(identifier); }
  
  public final void setIdentifier(ModelIdentifier identifier) { this.identifier = identifier; }
  
  public boolean isClosed() { return(closed); }
  
  public final void setClosed(boolean closed) { this.closed = closed; }
    
  public List<FreehandPoint> getPoints() {
    loadPoints();
    return(points);
  }
  
  public FreehandPoint getPoint(int i) {
    loadPoints();
    // Throws IndexOutOfBoundsException from List.get when i is outside the loaded points.
    return(points.get(i));
  }
 
  public Pattern getPattern() {
    // The first call fetches through loadPattern; later calls return the cached object.
    loadPattern();
    return(pattern);
  }
  
  public final void setPattern(Pattern pattern) { this.pattern = pattern; }
   
  // Loads the stored points first, then appends the given one
  public void addPoint(FreehandPoint point) {
    loadPoints();
    points.add(point);
  }
  
  // Loads the stored points first, then appends the given ones
  public void addPoints(List<FreehandPoint> points) {
    loadPoints();
    // Appends to the cached list, so the added points are saved by the next save().
    this.points.addAll(points);
  }

  public boolean isDeleted() { return(deleted); }
  
  public final void setDeleted(boolean deleted) { this.deleted = deleted; }
  
  public String getLastModified() { return(lastModified); }
  
  private void setLastModified(String lastModified) { this.lastModified = lastModified; }
  
  public String getCreationDate() { return(creationDate); }
  
  private void setCreationDate(String creationDate) { this.creationDate = creationDate; }
  
  /* INNER CLASSES */
  public static class Factory {
    public static FreehandPolygonData getByIdentifier(FreehandColumn c, ModelIdentifier id) {
      List<FreehandPolygonData> freehandPolygonData = new ArrayList<>(); // to return
      List<ModelIdentifier> ids = new ArrayList<>();

      ids.add(id);
      freehandPolygonData = getByIdentifiers(c, ids);

      // Null when no row is found for the identifier.
      if (freehandPolygonData.isEmpty()) { return(null); }
      return(freehandPolygonData.get(0));
    }

    public static List<FreehandPolygonData> getByIdentifiers(FreehandColumn col, List<ModelIdentifier> ids) {
      List<FreehandPolygonData> transectPolygonData = new ArrayList<>(); // to return
      List<SourceResult> results = FreehandPolygonDataStorage.load(ids);
      
      // Results are paired with ids by index, so load must keep the order of ids.
      for (int i = 0; i < results.size(); i++) {
        transectPolygonData.add(new FreehandPolygonData(col, ids.get(i), results.get(i)));
      }
      
      return(transectPolygonData);
    }
    
    public static List<FreehandPolygonData> getByAge(FreehandColumn col, double startAge, double endAge) {
      // Rows found between startAge and endAge become FREEHAND_POLYGON_DATA identifiers that are
      // then loaded in full.
      List<SourceResult> results = FreehandPolygonDataStorage.findByAge(col, startAge, endAge);
      List<ModelIdentifier> ids = ModelIdentifier.Factory.translateSourceResult(results, ModelIdentifier.FREEHAND_POLYGON_DATA);
      
      return(FreehandPolygonData.Factory.getByIdentifiers(col, ids));
    }
  }
}

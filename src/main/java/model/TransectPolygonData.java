/*
 * Holds the polygon data of a transect column on top of the shared Data fields, together with its
 * lines and a pattern, and saves its own row and its lines. Lines and pattern are loaded lazily.
 * Each stays null until first asked for, and only a null field triggers the load, so a list or
 * pattern already held is not replaced by a reload. Adding lines first loads the stored ones, and
 * save writes the base row, then this row, then every line held in memory. The Factory finds
 * polygons by id or by age range and builds one object per row.
 */
package model;

import java.util.ArrayList;
import java.util.List;

import model.storage.Storage;
import model.storage.TransectPolygonDataStorage;
import model.util.SourceResult;

public class TransectPolygonData extends Data {

  private ModelIdentifier identifier = null;
  private List<TransectLine> lines = null;
  private Pattern pattern = null;
  private boolean deleted = false;
  private String creationDate = "";
  private String lastModified = "";

  public TransectPolygonData(TransectColumn c, String database) {
    super(c, database);
    setIdentifier(new ModelIdentifier(0,
                                      database,
                                      ModelIdentifier.TRANSECT_POLYGON_DATA));
  }

  /**
   * The stored id comes from the row's id column. Only the database is taken from the given
   * identifier, and its id is not used.
   */
  public TransectPolygonData(TransectColumn col,
                             ModelIdentifier identifier,
                             SourceResult result) {
    super(col, result);
    setIdentifier(new ModelIdentifier(result.getInt("id"), identifier.getDatabase(), ModelIdentifier.TRANSECT_POLYGON_DATA));
    setDeleted(result.getBool("deleted"));
    setCreationDate(result.getString("creation_date"));
    setLastModified(result.getString("last_modified"));
  }

  /**
   * The base Data row is saved first, then this polygon's own row, then its lines. An id of 0 leads
   * to an insert and takes over the generated id.
   */
  public final void save() {
    // The base Data row is written even when identifier is null, because the null check comes
    // after this call.
    super.save();
    if (identifier == null) {
      return;
    }
    if (identifier.getId() == 0) {
      TransectPolygonDataStorage.insert(this);
      getIdentifier().setId(Storage.getLastInsertId().getInt("id"));
    } else {
      TransectPolygonDataStorage.update(this);
    }
    // Lines are saved after the polygon's row, so they carry its id. Lines never loaded or added
    // (null list) are left as stored.
    if (lines != null) {
      for (TransectLine line : lines) {
        line.save();
      }
    }
  }

  /**
   * Fetches from storage only while lines is null. After that the same list is kept, and changes
   * made to it are what save writes.
   */
  private void loadLines() {
    if (lines == null) {
      lines = TransectLine.Factory.getByPolygon(this);
    }
  }

  /**
   * Calling setPattern with null makes the next getPattern load the pattern again from storage.
   */
  private void loadPattern() {
    if (pattern == null) {
      pattern = Pattern.Factory.getByTransectPolygon(this);
    }
  }

  public ModelIdentifier getIdentifier() { return identifier; }
  public final void setIdentifier(ModelIdentifier ms) { this.identifier = ms; }

  public Pattern getPattern() { 
    loadPattern();
    return pattern; 
  }

  public final void setPattern(Pattern pattern) {
    this.pattern = pattern;
  }

  public List<TransectLine> getLines() {
    loadLines();
    return lines; 
  }

  /**
   * An index outside the loaded list throws, as any List get does.
   */
  public TransectLine getLine(int i) {
    loadLines();
    return lines.get(i); 
  }

  /**
   * Loads the stored lines before appending, so the new line joins them and does not hide them. It
   * is saved with the polygon.
   */
  public void addLine(TransectLine line) { 
    loadLines();
    lines.add(line); 
  }

  /**
   * The elements are added into the held list, so later changes to the argument list do not reach
   * this polygon.
   */
  public void addLines(List<TransectLine> lines) {
    loadLines();
    this.lines.addAll(lines);
  }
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
     * Wraps the one identifier in a list and returns the first match, or null when storage gives
     * no row for it.
     */
    public static TransectPolygonData getByIdentifier(
      TransectColumn c,
      ModelIdentifier id) {

      List<TransectPolygonData> transectPolygonData = 
        new ArrayList<TransectPolygonData>();

      List<ModelIdentifier> ids = new ArrayList<ModelIdentifier>();
      ids.add(id);

      transectPolygonData = getByIdentifiers(c, ids);

      if (transectPolygonData.isEmpty()) {
        return null;
      }

      return transectPolygonData.get(0);
    }

    /**
     * Rows and ids are paired by index, so storage must return rows in the order of ids.
     */
    public static List<TransectPolygonData> getByIdentifiers(
      TransectColumn col,
      List<ModelIdentifier> ids) {
      List<TransectPolygonData> transectPolygonData = 
        new ArrayList<TransectPolygonData>();

      List<SourceResult> results = TransectPolygonDataStorage.load(ids);

      for (int i = 0; i < results.size(); ++i) {
        transectPolygonData.add(new TransectPolygonData(
                                  col, ids.get(i), results.get(i)));
      }
      return transectPolygonData;
    }

    /**
     * The age search returns only ids. Each id is then loaded in full through getByIdentifiers,
     * which uses the same path as a lookup by id.
     */
    public static List<TransectPolygonData> getByAge(TransectColumn col,
                                                     double startAge,
                                                     double endAge) {
      List<SourceResult> results = TransectPolygonDataStorage.findByAge(col, startAge,
                                                                        endAge);
      List<ModelIdentifier> ids = ModelIdentifier.Factory.translateSourceResult(
        results, 23);

      return TransectPolygonData.Factory.getByIdentifiers(col, ids);
    }
  }
}

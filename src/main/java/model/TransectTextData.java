/*
 * Holds a text item placed in a transect column, on top of the shared Data fields. The item has a
 * title, positions along width and age, a width, a spread, a style and a deleted flag. save writes
 * the Data row through the superclass first and then this item's row, inserting while the id is 0
 * and updating after that. The Factory loads items by identifier, or finds the ids of items in an
 * age range and then loads those.
 */
package model;

import java.util.ArrayList;
import java.util.List;

import model.storage.Storage;
import model.storage.TransectTextDataStorage;
import model.util.SourceResult;

public class TransectTextData extends Data {

  private ModelIdentifier identifier = null;
  private String title = "";
  private double width_pos = 0.0;
  private double age_pos = 0.0;
  private double width = 0.0;
  private double spread = 0.0;
  private String style = "";
  private boolean deleted = false;
  private String creationDate = "";
  private String lastModified = "";

  /**
   * A new item gets id 0, so its first save inserts it.
   */
  public TransectTextData(TransectColumn c, String database) {
    super(c, database);
    setIdentifier(new ModelIdentifier(0,
                                      database,
                                      ModelIdentifier.TRANSECT_TEXT_DATA));
  }

  /**
   * Only the database of the given identifier is kept, and the id is taken from the row. The dates
   * are read only here, since their setters are private.
   */
  public TransectTextData(TransectColumn col,
                          ModelIdentifier identifier,
                          SourceResult result) {
    super(col, result);
    setIdentifier(new ModelIdentifier(result.getInt("id"), identifier.getDatabase(), ModelIdentifier.TRANSECT_TEXT_DATA));
    setTitle(result.getString("title"));
    setWidthPos(result.getDouble("width_pos"));
    setAgePos(result.getDouble("age_pos"));
    setWidth(result.getDouble("width"));
    setSpread(result.getDouble("spread"));
    setStyle(result.getString("style"));
    setDeleted(result.getBool("deleted"));
    setCreationDate(result.getString("creation_date"));
    setLastModified(result.getString("last_modified"));
  }

  public void save() {
    // The base Data row is written even when identifier is null, because the null check comes
    // after this call.
    super.save();
    if (identifier == null) {
      return;
    }
    if (identifier.getId() == 0) {
      TransectTextDataStorage.insert(this);
      // Taking the generated id makes the next save an update of the same row rather than a second
      // insert.
      getIdentifier().setId(Storage.getLastInsertId().getInt("id"));
    } else {
      TransectTextDataStorage.update(this);
    }
  }

  public ModelIdentifier getIdentifier() { return identifier; }
  public final void setIdentifier(ModelIdentifier text) {
    this.identifier = text;
  }
  public String getStyle() { return style; }
  public final void setStyle(String style) { this.style = style; }
  public String getTitle() { return title; }
  public final void setTitle(String title) { this.title = title; }
  public double getWidthPos() { return width_pos; }
  public final void setWidthPos(double width_pos) {
    this.width_pos = width_pos;
  }
  public double getAgePos() { return age_pos; }
  public final void setAgePos(double age_pos) { this.age_pos = age_pos; }
  public double getSpread() { return spread; }
  public final void setSpread(double spread) { this.spread = spread; }
  public double getWidth() { return width; }
  public final void setWidth(double width) { this.width = width; }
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
     * Returns null when no row comes back for the id, rather than throwing.
     */
    public static TransectTextData getByIdentifier(TransectColumn c, 
                                                   ModelIdentifier id) {
      List<TransectTextData> transectText = 
        new ArrayList<TransectTextData>();

      List<ModelIdentifier> ids = new ArrayList<ModelIdentifier>();
      ids.add(id);

      transectText = getByIdentifiers(c, ids);

      if (transectText.isEmpty()) {
        return null;
      }

      return transectText.get(0);
    }

    public static List<TransectTextData> getByIdentifiers(
      TransectColumn c,
      List<ModelIdentifier> ids) {
      List<TransectTextData> transectText = 
        new ArrayList<TransectTextData>();

      List<SourceResult> results = TransectTextDataStorage.load(ids);

      // Each result is matched to the id at the same index, so load must keep the order of ids.
      // The number of results decides how many items are built.
      for (int i = 0; i < results.size(); ++i) {
        transectText.add(new TransectTextData(c, ids.get(i), results.get(i)));
      }
      return transectText;
    }

    /**
     * Finds text in the column between top and bottom, then loads each match in full.
     */
    public static List<TransectTextData> getByAge(TransectColumn col,
                                                  double top,
                                                  double bottom) {
      List<SourceResult> results = TransectTextDataStorage.findByAge(col,
                                                                     top,
                                                                     bottom);
      // The found rows are turned into identifiers so that getByIdentifiers can reuse the same
      // load path as a lookup by id.
      List<ModelIdentifier> ids = ModelIdentifier.Factory.translateSourceResult(
        results, 25);

      return TransectTextData.Factory.getByIdentifiers(col, ids);
    }
  }
}

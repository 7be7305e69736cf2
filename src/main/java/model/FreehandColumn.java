/*
 * Models a freehand column kept in a database: a deleted flag and creation and modification date
 * strings on top of the Column base. A new column starts with id 0 and is inserted on its first
 * save(), then updated on later saves. A loaded column keeps the identifier it was fetched with.
 * The column passes itself to the image and polygon factories to fetch its data within an age
 * interval, and its Factory finds columns by title or identifier.
 */
package model;

import java.util.ArrayList;
import java.util.List;

import model.storage.FreehandColumnStorage;
import model.storage.Storage;
import model.util.SourceResult;

public class FreehandColumn extends Column {
  /* ATTRIBUTES */
  private ModelIdentifier identifier = null;
  private boolean deleted = false;
  private String creationDate = "";
  private String lastModified = "";
  
  /* CONSTRUCTORS */
  public FreehandColumn(String database) {
    super(database);
    
    setIdentifier(new ModelIdentifier(0, database, ModelIdentifier.FREEHAND_COLUMN));
  }
  
  public FreehandColumn(ModelIdentifier id, SourceResult result) {
    // Unlike the data classes, the given identifier is kept as is rather than rebuilt from the
    // row's id.
    super(result);
    setIdentifier(id);
    setDeleted(result.getBool("deleted"));
    setCreationDate(result.getString("creation_date"));
    setLastModified(result.getString("last_modified"));
  }
  
  /* METHODS */
  @Override
  public void save() {
    // The Column part is saved first; a null identifier skips only this row's write.
    super.save();

    if (identifier == null) { return; }

    if (identifier.getId() == 0) {
      FreehandColumnStorage.insert(this);
      // Storage.getLastInsertId() supplies the key just generated, so later saves update instead
      // of inserting again.
      getIdentifier().setId(Storage.getLastInsertId().getInt("id"));
    } else {
      FreehandColumnStorage.update(this);
    }
  }
  
  /* GETTERS & SETTERS */
  @Override
  public ModelIdentifier getIdentifier() { return(identifier); }

  @Override
  public final void setIdentifier(ModelIdentifier identifier) { this.identifier = identifier; }
  
  public boolean isDeleted() { return(deleted); }
  
  public final void setDeleted(boolean deleted) { this.deleted = deleted; }
  
  public String getLastModified() { return(lastModified); }
  
  private void setLastModified(String lastModified) { this.lastModified = lastModified; }
  
  public String getCreationDate() { return(creationDate); }
  
  private void setCreationDate(String creationDate) { this.creationDate = creationDate; }
  
  public List<FreehandImageData> getImageDataByAge(double top, double bottom) {
    // Passes this column as owner, so each returned image record points back to it.
    return(FreehandImageData.Factory.getByAge(this, top, bottom));
  }
  
  public List<FreehandPolygonData> getPolygonDataByAge(double top, double bottom) {
    return(FreehandPolygonData.Factory.getByAge(this, top, bottom));
  }
  
  /* INNER CLASSES */
  public static class Factory {
    public static List<FreehandColumn> getByTitle(String title) {
      List<SourceResult> results = FreehandColumnStorage.findByTitle(title);
      // Title matches are converted to FREEHAND_COLUMN identifiers and then loaded in full.
      List<ModelIdentifier> ids = ModelIdentifier.Factory.translateSourceResult(results, ModelIdentifier.FREEHAND_COLUMN);

      return(FreehandColumn.Factory.getByIdentifiers(ids));
    }
    
    public static FreehandColumn getByIdentifier(ModelIdentifier id) {
      List<FreehandColumn> freehandColumns = new ArrayList<>(); // to return
      List<ModelIdentifier> ids = new ArrayList<>();

      ids.add(id);
      freehandColumns = getByIdentifiers(ids);

      // Null means no row was found.
      if (freehandColumns.isEmpty()) { return(null); }
      return(freehandColumns.get(0));
    }

    public static List<FreehandColumn> getByIdentifiers(List<ModelIdentifier> ids) {
      List<FreehandColumn> freehandColumns = new ArrayList<>(); // to return
      List<SourceResult> results = FreehandColumnStorage.load(ids);
      
      // Results and ids are paired by index, which requires load to keep the order of ids.
      for (int i = 0; i < results.size(); i++) {
        freehandColumns.add(new FreehandColumn(ids.get(i), results.get(i)));
      }

      return(freehandColumns);
    }
  }
}

/*
 * Holds an image entry that belongs to a freehand column, storing the image as a string together
 * with a deleted flag and two date strings. A blank record gets id 0 and is inserted on its first
 * save(), which then adopts the generated key; later saves update it. The Factory loads records by
 * identifier or by age interval and attaches them to the column it is given.
 */
package model;

import java.util.ArrayList;
import java.util.List;

import model.storage.FreehandImageDataStorage;
import model.storage.Storage;
import model.util.SourceResult;

public class FreehandImageData extends Data {
  /* ATTRIBUTES */
  private ModelIdentifier identifier = null;
  private String image = "";
  private boolean deleted = false;
  private String creationDate = "";
  private String lastModified = "";
  
  /* CONSTRUCTORS */
  public FreehandImageData(FreehandColumn c, String database) {
    super(c, database);
    
    setIdentifier(new ModelIdentifier(0, database, ModelIdentifier.FREEHAND_IMAGE_DATA));
  }
  
  public FreehandImageData(FreehandColumn col, ModelIdentifier id, SourceResult result) {
    super(col, result);
    // Only the database is taken from the passed identifier; the numeric id is read from the row,
    // so the record's id matches what storage holds.
    setIdentifier(new ModelIdentifier(result.getInt("id"), id.getDatabase(), ModelIdentifier.FREEHAND_IMAGE_DATA));
    setImage(result.getString("image"));
    setDeleted(result.getBool("deleted"));
    setCreationDate(result.getString("creation_date"));
    setLastModified(result.getString("last_modified"));
  }
  
  /* METHODS */
  public final void save() {
    // The Data save runs before this row is written.
    super.save();

    if (identifier == null) { return; }

    // Id 0 means not yet stored: insert, then copy the new key from Storage.getLastInsertId() into
    // the identifier.
    if (identifier.getId() == 0) {
      FreehandImageDataStorage.insert(this);
      getIdentifier().setId(Storage.getLastInsertId().getInt("id"));
    } else {
      FreehandImageDataStorage.update(this);
    }
  }
  
  /* GETTERS & SETTERS */
  @Override
  public ModelIdentifier getIdentifier() { return(identifier); }
  
  public final void setIdentifier(ModelIdentifier identifier) { this.identifier = identifier; }
  
  public String getImage() { return(image); }
  
  public final void setImage(String image) { this.image = image; }
  
  public boolean isDeleted() { return(deleted); }
  
  public final void setDeleted(boolean deleted) { this.deleted = deleted; }
  
  public String getLastModified() { return(lastModified); }
  
  private void setLastModified(String lastModified) { this.lastModified = lastModified; }
  
  public String getCreationDate() { return(creationDate); }
  
  private void setCreationDate(String creationDate) { this.creationDate = creationDate; }
  
  /* INNER CLASSES */
  public static class Factory {
    public static FreehandImageData getByIdentifier(FreehandColumn c, ModelIdentifier id) {
      List<FreehandImageData> freehandImageData = new ArrayList<>(); // to return
      List<ModelIdentifier> ids = new ArrayList<>();

      ids.add(id);
      freehandImageData = getByIdentifiers(c, ids);

      // Returns null if the lookup yields no row.
      if (freehandImageData.isEmpty()) { return(null); }
      return(freehandImageData.get(0));
    }

    public static List<FreehandImageData> getByIdentifiers(FreehandColumn c, List<ModelIdentifier> ids) {
      List<FreehandImageData> freehandData = new ArrayList<>(); // to return
      List<SourceResult> results = FreehandImageDataStorage.load(ids);
      
      // Relies on load returning one row per id, in the same order as ids.
      for (int i = 0; i < results.size(); i++) {
        freehandData.add(new FreehandImageData(c, ids.get(i), results.get(i)));
      }
      
      return(freehandData);
    }
    
    public static List<FreehandImageData> getByAge(FreehandColumn c, double top, double bottom) {
      // The age search returns rows whose ids become FREEHAND_IMAGE_DATA identifiers, which are
      // then loaded through getByIdentifiers.
      List<SourceResult> results = FreehandImageDataStorage.findByAge(c, top, bottom);
      List<ModelIdentifier> ids = ModelIdentifier.Factory.translateSourceResult(results, ModelIdentifier.FREEHAND_IMAGE_DATA);
      
      return(FreehandImageData.Factory.getByIdentifiers(c, ids));
    }
  }
}

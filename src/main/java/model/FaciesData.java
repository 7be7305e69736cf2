/*
 * Holds one facies entry of a facies column: label, pattern, series label, members, line type, a
 * deleted flag and two date strings. A record starts either blank with id 0 or filled from a
 * storage row. save() then inserts or updates it through FaciesDataStorage. The Factory loads
 * records by identifier or by age interval and attaches them to the column passed in. The dates
 * are set only from rows, since their setters are private.
 */
package model;

import java.util.ArrayList;
import java.util.List;

import model.storage.FaciesDataStorage;
import model.storage.Storage;
import model.util.SourceResult;

public class FaciesData extends Data {
  /* ATTRIBUTES */
  private ModelIdentifier identifier = null;
  private String label = "";
  private String pattern = "";
  private String seriesLabel = "";
  private String members = "";
  private int linetype;
  private boolean deleted = false;
  private String creationDate = "";
  private String lastModified = "";
  
  /* CONSTRUCTORS */
  public FaciesData(FaciesColumn c, String database) {
    super(c, database);

    // Id 0 marks a record not yet stored, which save() turns into an insert.
    setIdentifier(new ModelIdentifier(0, database, ModelIdentifier.FACIES_DATA));
  }

  /**
   * Reads the facies fields, deleted and the two dates from the row.
   */
  public FaciesData(FaciesColumn c, ModelIdentifier id, SourceResult result) {
    super(c, result);
    // The numeric id comes from the row's id field; the passed identifier only supplies the
    // database name.
    setIdentifier(new ModelIdentifier(result.getInt("id"), id.getDatabase(), ModelIdentifier.FACIES_DATA));
    setLabel(result.getString("label"));
    setPattern(result.getString("pattern"));
    setSeriesLabel(result.getString("series_label"));
    setMembers(result.getString("members"));
    setLineType(result.getInt("linetype"));
    setDeleted(result.getBool("deleted"));
    setCreationDate(result.getString("creation_date"));
    setLastModified(result.getString("last_modified"));
  }
  
  /* METHODS */
  public final void save() {
    // The base-class save runs before this record's own row is written.
    super.save();

    if (identifier == null) { return; }

    // Example: a new record has id 0, so it is inserted and the generated key from
    // Storage.getLastInsertId() replaces the 0; a second save() then takes the update branch.
    if (identifier.getId() == 0) {
      FaciesDataStorage.insert(this);
      getIdentifier().setId(Storage.getLastInsertId().getInt("id"));
    } else {
      FaciesDataStorage.update(this);
    }
  }
    
  /* GETTERS & SETTERS */
  @Override
  public ModelIdentifier getIdentifier() { return(identifier); }
  public final void setIdentifier(ModelIdentifier identifier) { this.identifier = identifier; }

  public String getSeriesLabel() { return(seriesLabel); }
  public void setSeriesLabel(String seriesLabel) { this.seriesLabel = seriesLabel; }

  public String getMembers() { return(members); }
  public void setMembers(String members) { this.members = members; }

  public int getLineType() { return(linetype); }
  public void setLineType(int linetype) { this.linetype= linetype; }

  public String getPattern() { return(pattern); }
  public void setPattern(String pattern) { this.pattern = pattern; }
  
  public String getLabel() { return(label); }
  public final void setLabel(String label) { this.label = label; }
  
  public boolean isDeleted() { return(deleted); }
  public final void setDeleted(boolean deleted) { this.deleted = deleted; }

  public String getLastModified() { return(lastModified); }
  private void setLastModified(String lastModified) { this.lastModified = lastModified; }
    
  public String getCreationDate() { return(creationDate); }
  private void setCreationDate(String creationDate) { this.creationDate = creationDate; }
  
  /* INNER CLASSES */
  public static class Factory {
    public static FaciesData getByIdentifier(FaciesColumn c, ModelIdentifier id) {
      List<FaciesData> faciesData = new ArrayList<>(); // to return
      List<ModelIdentifier> ids = new ArrayList<>();

      ids.add(id);
      faciesData = getByIdentifiers(c, ids);

      // Returns null when storage gives back no row for the identifier.
      if (faciesData.isEmpty()) { return(null); }
      return(faciesData.get(0));
    }

    public static List<FaciesData> getByIdentifiers(FaciesColumn c, List<ModelIdentifier> ids) {
      List<FaciesData> faciesData = new ArrayList<>(); // to return
      List<SourceResult> results = FaciesDataStorage.load(ids);

      // Results are paired with ids by index, so this relies on load returning rows in the order
      // of ids and no more rows than ids.
      for (int i = 0; i < results.size(); i++) {
        faciesData.add(new FaciesData(c, ids.get(i), results.get(i)));
      }
      
      return(faciesData);
    }

    public static List<FaciesData> getByAge(FaciesColumn c, double top, double bottom) {
      // Top and bottom bound the age search; matching rows become FACIES_DATA identifiers, which
      // are then loaded in full through getByIdentifiers.
      List<SourceResult> results = FaciesDataStorage.findByAge(c, top, bottom);
      List<ModelIdentifier> ids = ModelIdentifier.Factory.translateSourceResult(results, ModelIdentifier.FACIES_DATA);
      
      return(getByIdentifiers(c, ids));
    }
  }
}

/*
 * Holds a pattern record with an identifier, a deleted flag and two date strings that are set only
 * from a storage row.
 */
package model;

import model.util.SourceResult;

public class Pattern {
  /* ATTRIBUTES */
  private ModelIdentifier identifier = null;
  private boolean deleted = false;
  private String creationDate = "";
  private String lastModified = "";
  
  /* CONSTRUCTORS */
  public Pattern() {
    // A blank pattern gets id 0, an empty database name and type 0, which matches none of the
    // ModelIdentifier type constants.
    identifier = new ModelIdentifier(0, "", 0);
  }
  
  public Pattern(ModelIdentifier identifier, SourceResult result) {
    // The identifier is kept as given; only deleted and the dates are read from the row.
    setIdentifier(identifier);
    setDeleted(result.getBool("deleted"));
    setCreationDate(result.getString("creation_date"));
    setLastModified(result.getString("last_modified"));
  }
  
  public ModelIdentifier getIdentifier() { return(identifier); }
  
  public final void setIdentifier(ModelIdentifier identifier) { this.identifier = identifier; }

  public boolean isDeleted() { return(deleted); }

  public final void setDeleted(boolean deleted) { this.deleted = deleted; }

  public String getLastModified() { return(lastModified); }

  private void setLastModified(String lastModified) { this.lastModified = lastModified; }

  public String getCreationDate() { return(creationDate); }

  private void setCreationDate(String creationDate) { this.creationDate = creationDate; }
  
  /* INNER CLASSES */
  public static class Factory {
    /**
     * Each lookup returns a new blank Pattern from the no-argument constructor, whatever argument
     * is passed.
     */
    public static Pattern getById(ModelIdentifier identifier) {
      return(new Pattern());
    }

    public static Pattern getByTransectPolygon(TransectPolygonData polygon) {
      return(new Pattern());
    }

    public static Pattern getByFreehandPolygon(FreehandPolygonData polygon) {
      return(new Pattern());
    }
  }
}

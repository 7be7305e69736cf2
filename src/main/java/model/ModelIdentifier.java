/*
 * Identifies a stored model object by numeric id, database name and a type code from the constants
 * below. The type code lets callers ask whether an identifier names a column or a data record, and
 * get a display name for column types. Its Factory turns storage result rows into identifiers,
 * reading the id and the database from each row. The model classes use these identifiers to load
 * records and to hold the key read back after an insert.
 */
package model;

import java.util.ArrayList;
import java.util.List;

import model.util.SourceResult;

public class ModelIdentifier {
  /* ATTRIBUTES */
  private int id = 0;
  private String database = "";
  private int type = 0;
    
  /* CONSTRUCTORS */
  public ModelIdentifier(int id, String database, int type) {
    // Elsewhere in the model, id 0 marks an object not yet stored.
    this.id = id;
    this.database = database;
    this.type = type;
  }
  
  /* TYPE CONSTANTS */
  public static final int COLUMN = 1;
  public static final int DATA = 2;
  public static final int BLANK_COLUMN = 3;
  public static final int BLOCK_COLUMN = 4;
  public static final int BLOCK_DATA = 5;
  public static final int CHRON_COLUMN = 6;
  public static final int CHRON_DATA = 7;
  public static final int EVENT_COLUMN = 8;
  public static final int EVENT_DATA = 9;
  public static final int FACIES_COLUMN = 10;
  public static final int FACIES_DATA = 11;
  public static final int FREEHAND_COLUMN = 12;
  public static final int FREEHAND_IMAGE_DATA = 13;
  public static final int FREEHAND_POLYGON_DATA = 14;
  public static final int FREEHAND_POINT = 15;
  public static final int POINT_COLUMN = 16;
  public static final int POINT_DATA = 17;
  public static final int RANGE_COLUMN = 18;
  public static final int RANGE_DATA = 19;
  public static final int SEQUENCE_COLUMN = 20;
  public static final int SEQUENCE_DATA = 21;
  public static final int TRANSECT_COLUMN = 22;
  public static final int TRANSECT_POLYGON_DATA = 23;
  public static final int TRANSECT_LINE = 24; // TODO: do we need this?
  public static final int TRANSECT_TEXT_DATA = 25;
  public static final int PATTERN = 26; // TODO: does this do anything?
  public static final int DATAPACK = 27; // TODO: does this do anything?
  
  /* GETTERS & SETTERS */
  public boolean isColumn() {
    // The generic COLUMN code and every non-column code fall through to false.
    switch(type) {
      case BLANK_COLUMN:
      case BLOCK_COLUMN:
      case CHRON_COLUMN:
      case EVENT_COLUMN:
      case FACIES_COLUMN:
      case FREEHAND_COLUMN:
      case POINT_COLUMN:
      case RANGE_COLUMN:
      case SEQUENCE_COLUMN:
      case TRANSECT_COLUMN:
        return true;
    }
    
    return false;
  }
  
  public boolean isData() {
    // DATA itself, FREEHAND_POINT, TRANSECT_LINE, PATTERN and DATAPACK are not listed, so they
    // give false.
    switch(type) {
      case BLOCK_DATA:
      case CHRON_DATA:
      case EVENT_DATA:
      case FACIES_DATA:
      case FREEHAND_IMAGE_DATA:
      case FREEHAND_POLYGON_DATA:
      case POINT_DATA:
      case RANGE_DATA:
      case SEQUENCE_DATA:
      case TRANSECT_POLYGON_DATA:
      case TRANSECT_TEXT_DATA:
          return true;
    }

    return false;
  }

  public String getDatabase() { return(database); }
  
  public void setDatabase(String database) { this.database = database; }
  
  public int getId() { return(id); }
  
  public void setId(int id) { this.id = id; }
  
  public int getType() { return(type); }
  
  public void setType(int type) { this.type = type; }
  
  public static String getTypeName(int type) {
    // Only column codes have a name; any data or other code gives an empty string.
    switch(type) {
      case BLANK_COLUMN:
        return("Blank");
      case TRANSECT_COLUMN:
        return("Transect");
      case BLOCK_COLUMN:
        return("Block");
      case CHRON_COLUMN:
        return("Chron");
      case EVENT_COLUMN:
        return("Event");
      case FACIES_COLUMN:
        return("Facies");
      case FREEHAND_COLUMN:
        return("Freehand");
      case POINT_COLUMN:
        return("Point");
      case RANGE_COLUMN:
        return("Range");
      case SEQUENCE_COLUMN:
        return("Sequence");
      default:
        return("");
    }
  }
  
  public String toString() {
    // Example: id 5 in database x with type 11 prints "id: 5 database: x type: 11".
    return("id: " + id + " database: " + database + " type: " + type);
  }
  
  /* INNER CLASSES */
  public static class Factory {
    public static ModelIdentifier translateSourceResult(SourceResult result, int type) {
      List<SourceResult> results = new ArrayList<>();
      results.add(result);
      // Wraps the single row in a list and reuses the list version, so both follow the same key
      // rules.
      List<ModelIdentifier> ids = translateSourceResult(results, type);
      
      if (ids.isEmpty()) { return(null); }
      return(ids.get(0));
    }
    
    public static List<ModelIdentifier> translateSourceResult(List<SourceResult> results, int type) {
      List<ModelIdentifier> ids = new ArrayList<>();
      String idKey = "id";
      
      // A null list yields an empty list instead of an exception.
      if (results == null) { return(ids); }
      // Rows for the generic COLUMN type carry their id under columns_id; every other type uses
      // id.
      if (type == ModelIdentifier.COLUMN) { idKey = "columns_id"; }
      
      for (SourceResult result : results) {
        ids.add(new ModelIdentifier(result.getInt(idKey), result.getString("database"), type));
      }
      
      return(ids);
    }
  }
}

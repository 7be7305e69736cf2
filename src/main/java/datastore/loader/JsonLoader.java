/*
 * Reads a chart description in JSON from a UTF-8 stream into the given Datastore, streaming tokens
 * with Gson's JsonReader instead of building a tree. loadData walks the top-level object, sets the
 * default color scheme and passes each element of the root column array to addRootColumn, which
 * sets the datastore's units and title and adds every parsed sub-column to the datastore.
 * addSubColumn builds one column per JSON object, recursing for nested sub-columns and calling
 * getData for each datapoint, while columnColorString and getbgColor turn color strings into
 * Coloring values. All these methods share one reader, so each must consume exactly the value it
 * is positioned on. loadData closes the reader at its end, so a second call on the same instance
 * would read from a closed stream.
 */
package datastore.loader;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import datastore.AgeAgeColumn;
import datastore.BlockSeriesMetaColumn;
import datastore.ChronColumn;
import datastore.Coloring;
import datastore.DataColumn;
import datastore.Datapoint;
import datastore.Datastore;
import datastore.EventColumn;
import datastore.FaciesColumn;
import datastore.FreehandColumn;
import datastore.MetaColumn;
import datastore.PointColumn;
import datastore.RangeColumn;
import datastore.RulerColumn;
import datastore.SequenceColumn;
import datastore.TransectColumn;
import datastore.ZoneColumn;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class JsonLoader {
    /**
     * The datastore that every parsed column, unit, title and color scheme is written into.
     */
    public Datastore ds;
    /**
     * Stored from the constructor; the parsing methods here do not read it.
     */
    public DataColumn.FileInfo fileInfo;
    private InputStreamReader inReader;

    public JsonLoader(Datastore ds, InputStream in, DataColumn.FileInfo fileInfo) throws IOException {
        this.ds = ds;
        // Decoding is fixed to UTF-8 whatever the platform default is.
        inReader = new InputStreamReader(in, "UTF-8");
        this.fileInfo = fileInfo;
    }

    /**
     * Expects the stream to hold one JSON object; keys other than "color-scheme" and
     * "root-columns" are skipped whole, and root columns are processed in file order.
     */
    public void loadData() throws IOException {
        //read the stream
        com.google.gson.stream.JsonReader reader = new com.google.gson.stream.JsonReader(inReader);

        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("color-scheme")) {
                // columnColorString can return null, for example for "nocolor", and that null is
                // passed on to setDefaultColorScheme as is.
                ds.setDefaultColorScheme(columnColorString(reader.nextString()));

            } else if (name.equals("root-columns")) {
                reader.beginArray();
                while (reader.hasNext()) {
                    addRootColumn(reader);
                }
                reader.endArray();

            } else {
                // skipValue consumes a whole nested object or array, which keeps the reader
                // aligned on the next name.
                reader.skipValue();
            }
        }
        reader.endObject();
        // Closing the JsonReader also closes inReader and the input stream under it.
        reader.close();

    }
    
    
    private void addRootColumn(JsonReader reader) throws IOException{
        // Lenient mode is switched on here and stays on for the rest of the document, because
        // every later root column and sub-column is read through this same reader.
        reader.setLenient(true);
        reader.beginObject();
        // The name, selection and popup are kept until "units" has chosen the root (the writer
        // puts "units" after them) and applied at the end of the object.
        String title = null, popup = null;
        Boolean selected = null;
        while(reader.hasNext()){
            String name = reader.nextName();
            // When a known key holds JSON null, the peek test fails and the key falls through to
            // the final else, where skipValue consumes the null.
            if(name.equals("name") && reader.peek() != JsonToken.NULL){
                title = reader.nextString();
            }else if(name.equals("units") && reader.peek() != JsonToken.NULL){
                // Applied as soon as it is read rather than at the end of the object, so it is
                // already in effect for the sub-columns that follow it.
                ds.setCurrentUnits(reader.nextString());
            }else if(name.equals("selected") && reader.peek() != JsonToken.NULL){
                selected = reader.nextBoolean();
            }else if(name.equals("popup") && reader.peek() != JsonToken.NULL){
                popup = reader.nextString();
            }else if(name.equals("sub-columns")) {
                 reader.beginArray();
                 while (reader.hasNext()) {
                     // Each returned column, or null when its column-type was not recognized, is
                     // handed to ds.addColumn in file order.
                     ds.addColumn(addSubColumn(reader));
                 }
                 reader.endArray();
                
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        // These are applied only after the whole object is read, so their position relative to
        // "units" does not matter; absent or null keys leave the current values unchanged.
        if (title != null) ds.setCurrentChartTitle(title);
        if (selected != null) ds.currentSubRoot.selected = selected;
        if (popup != null) ds.currentSubRoot.popup = popup;
    }
    
    /**
     * Builds one Datapoint from a JSON object; fields that are absent or null keep whatever the
     * Datapoint constructor set, and unknown keys are skipped.
     */
    public Datapoint getData(JsonReader reader) throws IOException {
        Datapoint dp = new Datapoint();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("name") && reader.peek() != JsonToken.NULL) {
                dp.label = reader.nextString();
            } else if (name.equals("base-age") && reader.peek() != JsonToken.NULL) {
                dp.baseAge = reader.nextDouble();
            } else if (name.equals("value") && reader.peek() != JsonToken.NULL) {
                // A number token becomes a double and anything else is read with nextString, so
                // 3.5 gives a double while the quoted "3.5" stays a String.
                dp.value = reader.peek() == JsonToken.NUMBER ? reader.nextDouble() : reader.nextString();
            } else if (name.equals("line-type") && reader.peek() != JsonToken.NULL) {
                dp.lineType = reader.nextInt();
            } else if (name.equals("uncertainty") && reader.peek() != JsonToken.NULL) {
                dp.uncertainty = reader.nextString();
            } else if (name.equals("priority") && reader.peek() != JsonToken.NULL) {
                dp.priority = reader.nextInt();
            } else if (name.equals("breaker") && reader.peek() != JsonToken.NULL) {
                dp.breaker = reader.nextBoolean();
            }else if (name.equals("popup") && reader.peek() != JsonToken.NULL) {
                dp.popup= reader.nextString();
            }  
            else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return dp;
    }

    /**
     * The column instance is created only when its type key is reached, and name, width, selected
     * and background-color are copied into it at that moment, so those keys must come earlier in
     * the object to take effect; returns null when no column was created.
     */
    public DataColumn addSubColumn(JsonReader reader) throws IOException {
        DataColumn column = null;
        // Defaults for keys the object leaves out or sets to null; type starts as "meta", but a
        // meta column is still built only when "column-type" is read.
        String colName = "Untitled";
        double width = 0.0;
        boolean selected = false;
        String popup = null;
        String units = "ma";
        String type = "meta";
        String bgColor = "none";
        int blockSeriesMetaType = 1;
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("name") && reader.peek() != JsonToken.NULL) {
                colName = reader.nextString();
                System.out.println(colName + "---------------------------");
            } else if (name.equals("width") && reader.peek() != JsonToken.NULL) {
                width = reader.nextDouble();
            } else if (name.equals("selected") && reader.peek() != JsonToken.NULL) {
                selected = reader.nextBoolean();
            } else if (name.equals("popup") && reader.peek() != JsonToken.NULL) {
                popup = reader.nextString();
            } else if (name.equals("units") && reader.peek() != JsonToken.NULL) {
               units = reader.nextString();
            } else if (name.equals("background-color") && reader.peek() != JsonToken.NULL) {
               bgColor = reader.nextString();
            }else if (name.equals("column-type")  && reader.peek() != JsonToken.NULL) {
               // Each recognized value builds a column from the settings read so far; "sequence"
               // and "block-series-meta" only record the type here, and any other value builds
               // nothing, leaving column null.
               type = reader.nextString();
               if(type.equals("meta")){
                   column = new MetaColumn(colName);
                   column.selected = selected;
                   column.setDS(ds);
                   column.setWidth(width);
                   if(!bgColor.equals("none")) column.setColor(getbgColor(bgColor));
               }else if(type.equals("event")){
                   column = new EventColumn(colName);
                   column.selected = selected;
                   column.setDS(ds);
                   column.setWidth(width);
                   if(!bgColor.equals("none")) column.setColor(getbgColor(bgColor));
               }else if(type.equals("zone")){
                   column = new ZoneColumn(colName);
                   column.selected = selected;
                   column.setDS(ds);
                   column.setWidth(width);
                   if(!bgColor.equals("none")) column.setColor(getbgColor(bgColor));
               }else if(type.equals("ruler")){
                   column = new RulerColumn(colName);
                   column.selected = selected;
                   column.setDS(ds);
                   column.setWidth(width);
                   if(!bgColor.equals("none")) column.setColor(getbgColor(bgColor));
               }else if(type.equals("range")){
                   column = new RangeColumn(colName);
                   column.selected = selected;
                   column.setDS(ds);
                   column.setWidth(width);
                   if(!bgColor.equals("none")) column.setColor(getbgColor(bgColor));
               }else if(type.equals("chron")){
                   column = new ChronColumn(colName);
                   column.selected = selected;
                   column.setDS(ds);
                   column.setWidth(width);
                   if(!bgColor.equals("none")) column.setColor(getbgColor(bgColor));
                   
               }else if(type.equals("facies")){
                   column = new FaciesColumn(colName);
                   column.selected = selected;
                   column.setDS(ds);
                   column.setWidth(width);
                   if(!bgColor.equals("none")) column.setColor(getbgColor(bgColor));
               }else if(type.equals("point")){
                   column = new PointColumn(colName);
                   column.selected = selected;
                   column.setDS(ds);
                   column.setWidth(width);
                   if(!bgColor.equals("none")) column.setColor(getbgColor(bgColor));
               }else if(type.equals("freehand")){
                   column = new FreehandColumn(colName);
                   column.selected = selected;
                   column.setDS(ds);
                   column.setWidth(width);
                   if(!bgColor.equals("none")) column.setColor(getbgColor(bgColor));
               }else if(type.equals("transect")){
                   column = new TransectColumn(colName);
                   column.selected = selected;
                   column.setDS(ds);
                   column.setWidth(width);
                   if(!bgColor.equals("none")) column.setColor(getbgColor(bgColor));
               }else if(type.equals("age-age")){
                   column = new AgeAgeColumn(colName);
                   column.selected = selected;
                   column.setDS(ds);
                   column.setWidth(width);
                   if(!bgColor.equals("none")) column.setColor(getbgColor(bgColor));
               }else if(type.equals("blank")){
                   column = new DataColumn(colName);
                   column.selected = selected;
                   column.setDS(ds);
                   column.setWidth(width);
                   if(!bgColor.equals("none")) column.setColor(getbgColor(bgColor));
               }
            }else if(type.equals("sequence") && name.equals("type") && reader.peek() != JsonToken.NULL){
               // Built only when a "type" key follows a "column-type" of "sequence"; for example
               // column-type "sequence" then type 2 gives new SequenceColumn(colName, 2). A "type"
               // key seen earlier falls to the final else.
               column = new SequenceColumn(colName, reader.nextInt());
               column.selected = selected;
               column.setDS(ds);
               column.setWidth(width);
               if(!bgColor.equals("none")) column.setColor(getbgColor(bgColor));
            
            } else if (type.equals("block-series-meta") && name.equals("type") && reader.peek() != JsonToken.NULL) {
               // Same rule as for sequence: the integer from "type" goes to the constructor, and
               // only after "column-type" has been read.
               column = new BlockSeriesMetaColumn(colName, reader.nextInt());
               column.selected = selected;
               column.setDS(ds);
               column.setWidth(width);
               if(!bgColor.equals("none")) column.setColor(getbgColor(bgColor));
               
            } else if (column != null && column instanceof BlockSeriesMetaColumn && name.equals("level") && reader.peek() != JsonToken.NULL) {
               // level is set only when a block-series-meta column already exists, that is when
               // "level" comes after "type".
               BlockSeriesMetaColumn bsmCol = (BlockSeriesMetaColumn) column;
               bsmCol.level = reader.nextInt();
            
            } else if(column != null && column instanceof MetaColumn && name.equals("sub-columns") && reader.peek() != JsonToken.NULL){
               // Nested sub-columns recurse into addSubColumn with the same reader and datastore
               // and are added to this column in file order.
               MetaColumn mcol = (MetaColumn) column;
               reader.beginArray();
               while (reader.hasNext()) {
                   mcol.addColumn(addSubColumn(reader));
                 }
               reader.endArray();
               
             } else if (column != null && !(column instanceof MetaColumn) && name.equals("data") && reader.peek() != JsonToken.NULL) {
               // Each element of "data" is parsed by getData and added in file order; a "data" key
               // met before the column exists is skipped by the final else.
               reader.beginArray();
                 while (reader.hasNext()) {
                     column.addData(getData(reader));
                     } reader.endArray();
            }else {
               reader.skipValue();
            }

        }
        reader.endObject();
        // popup is set here whatever its position in the object, and the unit is taken from
        // ds.currentSubRoot.
        if (column != null) {
            column.popup = popup;
            column.setUnit(ds.currentSubRoot.unit);
        }

        return column;
    }

    public Coloring columnColorString(String color) {

        // Leading and trailing spaces are removed and the matches below ignore case, so "
        // unesco-named " gives NAMED_UNESCO.
        color = color.toString().trim();

        // Both "CHRONOSTRAT" and "USGS" map to the same USGS coloring.
        if (color.compareToIgnoreCase("CHRONOSTRAT") == 0) {
            return Coloring.USGS;
        }
        if (color.compareToIgnoreCase("USGS") == 0) {
            return Coloring.USGS;
        }
        if (color.compareToIgnoreCase("USGS-NAMED") == 0) {
            return Coloring.NAMED_USGS;
        }
        if (color.compareToIgnoreCase("UNESCO") == 0) {
            return Coloring.UNESCO;
        }
        if (color.compareToIgnoreCase("UNESCO-NAMED") == 0) {
            return Coloring.NAMED_UNESCO;
        }
        if (color.compareToIgnoreCase("nocolor") == 0) {
            return null;
        }
        // Any other name of two or more characters is looked up with Coloring.getColoring, falling
        // back to USGS when the lookup finds nothing.
        if (color.length() > 1) {
            Coloring c = Coloring.getColoring(color);
            if (c == null) {
                return Coloring.USGS;
            }
            return c;
        }
        // An empty or one-character string gives null, the same result as "nocolor".
        return null;
    }

    // Determines the string in the file and returns the correct coloring
    public Coloring getbgColor(String bgColor) {
        // Only USGS and UNESCO are matched by name here, ignoring case; addSubColumn never calls
        // this for the value "none".
        if (bgColor.equalsIgnoreCase("USGS")) {
            return Coloring.USGS;
        }
        if (bgColor.equalsIgnoreCase("UNESCO")) {
            return Coloring.UNESCO;
        }
        // Other strings go through Color.decode, which throws NumberFormatException for text it
        // cannot parse as a number; "#FF8800" gives a Coloring with red 255, green 136 and blue 0.
        return new Coloring(Color.decode(bgColor));

    }

}

/*
 * Contract for reading coordinates from a text row, whose columns are found by name through
 * indexes, and for converting a row of values.
 */
package map;

import java.util.HashMap;

public abstract class MapCoordinates {
    
    public abstract void
    parseCoordinates( HashMap<String,Integer> indexes, String[] row_data );
    
    public abstract void
    parseCoordinates( HashMap<String,Integer> indexes, String[] row_data,
        int linenumber, String filepath);
    
    public abstract Object
    convertCoordinates( Object[] row_data );
    
}

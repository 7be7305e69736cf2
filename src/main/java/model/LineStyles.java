/*
 * Maps the three line-style codes to lower-case names and back.
 */
package model;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public abstract class LineStyles {
  // TODO: use this as a type somewhere
  public static final int SOLID = 1;
  public static final int DASHED = 2;
  public static final int DOTTED = 3;
  
  private static final Map<Integer, String> idToName;
  static {
    Map<Integer, String> map = new HashMap<>();
    map.put(SOLID, "solid");
    map.put(DASHED, "dashed");
    map.put(DOTTED, "dotted");
    idToName = Collections.unmodifiableMap(map);
  }
  
  public static String getName(int id) {
    // Returns null for any code other than 1, 2 or 3.
    return idToName.get(id);
  }
  
  public static int getLabel(String s) {
    // Case-insensitive search over the map, so "Dashed" gives 2; a name with no match throws
    // IndexOutOfBoundsException.
    for (Map.Entry<Integer, String> entry : idToName.entrySet()) {
      if (entry.getValue().equalsIgnoreCase(s)) {
        return entry.getKey();
      }
    }
    
    throw new IndexOutOfBoundsException();
  }
}

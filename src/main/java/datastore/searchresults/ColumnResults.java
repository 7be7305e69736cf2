package datastore.searchresults;

import java.util.ArrayList;

/**Stores the column information from search results into a column data structure, which forms a level in
 * the Hierarchical data structure within the SearchResults class.
 */
public class ColumnResults {
    
     /**
      * The search term this result was built for; null after the no-argument constructor. Both
      * constructors create the list and Synonyms, so neither starts null.
      */
     public String foundString;
    /** 	 * A list of related search terms to appear for a given search term */
    public ArrayList<String> Synonyms = null;

    /** 	 * An ArrayList to store a list of columns */
    public ArrayList<Searchpoint> column = null;

    /** 	 * Initializes a blank search result */
    public ColumnResults() {
        column = new ArrayList<Searchpoint>();
        Synonyms = new ArrayList<String>();
    }

    /** 	 * Initializes a search result with the search term */
    public ColumnResults(String s) {
        column = new ArrayList<Searchpoint>();
        Synonyms = new ArrayList<String>();
        foundString = s;
    }
}

package datastore.searchresults;

import java.util.ArrayList;

/**Stores the event information from search results into an event data structure, which forms a level in
 * the Hierarchical data structure within the SearchResults class. Here, event depicts each time point drawn for
 * age range in the hierarchy from search results.
 */
public class EventResults {
    
     /**
      * The search term this result was built for. Neither constructor creates Synonyms, so it
      * stays null unless a caller sets it.
      */
     public String foundString;
    /** 	 * A list of related search terms to appear for a given search term */
     public ArrayList<String> Synonyms = null;

     /** 	 * An ArrayList to store an Event */
     public ArrayList<Searchpoint> event = null;

    /** 	 * Initializes a blank search result */
    public EventResults() {
        event = new ArrayList<Searchpoint>();
    }

    /** 	 * Initializes a search result with the search term */
    public EventResults(String s) {
        event = new ArrayList<Searchpoint>();
        foundString = s;
    }
}

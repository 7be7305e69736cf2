package datastore.searchresults;

import datastore.Datapoint;

import java.util.ArrayList;

/**Stores the chronostratigraphic information from search results into a chron data structure,
 *which forms a level in the Hierarchical data structure within the SearchResults class.
 *A chronostratigraphic zone maybe a biozone, polarity zone, or any other similar zone used to date rocks.
 */
public class ChronResults {
    
    /**
     * The search term this result was built for; null when the no-argument constructor is used.
     */
    public String foundString;
    /** 	 * A list of related search terms to appear for a given search term */
    public ArrayList<String> Synonyms = null;

    /** 	 * An ArrayList to store the Chronostratigraphic points */
    public ArrayList<Searchpoint> chron = null;

    /** 	 * Initializes a blank search result */
    public ChronResults() {
        chron = new ArrayList<Searchpoint>();
        Synonyms = new ArrayList<String>();
    }

    /** 	 * Initializes a search result with the search term */
    public ChronResults(String s) {
        chron = new ArrayList<Searchpoint>();
        Synonyms = new ArrayList<String>();
        foundString = s;
    }
        /** 	 * Extracts the following information from a chron, and stores it into a Searchpoint structure: ago, reference, term, time,
     * hierarchy, etc. 	 */

    public static Searchpoint getChronpoint(Datapoint p, ArrayList<String> hierarchy, Double prevAge, String prevChron) {
        Searchpoint s = new Searchpoint(p, hierarchy);
        // After this step Comments is never null, so the next check always prepends prevChron. The
        // final order is prevChron, the series note, then the point's own comments.
        if (s.Comments != null) {
            s.Comments = "Within " + p.series + s.Comments;
        } else {
            s.Comments = "Within " + p.series;
        }
        if (s.Comments != null) {
            s.Comments = prevChron + s.Comments;
        } else {
            s.Comments = prevChron;
        }
        // Replaces the Qualifier the constructor copied from the value. "N", "R" and "U" become
        // polarity labels, and any other value leaves an empty Qualifier.
        if (p.value != null) {
            String mag = "";
            if (p.value.equals("N")) {
                mag = "Normal Polarity";
            } else if (p.value.equals("R")) {
                mag = "Reverse Polarity";
            } else if (p.value.equals("U")) {
                mag = "Undefined Polarity";
            }
            s.Qualifier = mag;
        }
        if (s.Comments != null) {
            s.Comments = "<html><p>" + s.Comments + "</html></p>";
        }
        return s;
    }
}

package datastore.searchresults;

import datastore.Datapoint;

import java.util.ArrayList;

/**Stores the sequence information from search results into a sequence data structure, which forms a level in
 * the Hierarchical data structure within the SearchResults class.
 */
public class SeqResults {
    
    public String foundString;
    /** 	 * A list of related search terms to appear for a given search term */
    public ArrayList<String> Synonyms = null;

    /** 	 * An ArrayList to store a list of Searchpoint that belong to a sequence */
    public ArrayList<Searchpoint> sequence = null;

    /** 	 * Initializes a blank search result */
    public SeqResults() {
        sequence = new ArrayList<Searchpoint>();
        Synonyms = new ArrayList<String>();
    }

    /** 	 * Initializes a search result with the search term */
    public SeqResults(String s) {
        sequence = new ArrayList<Searchpoint>();
        Synonyms = new ArrayList<String>();
        foundString = s;
    }
    /** 	 * Extracts the following information from a sequence, and stores it into a Searchpoint structure: ago, reference, term, time,
     * hierarchy, etc. 	 */

    public static Searchpoint getSeqpoint(Datapoint p, ArrayList<String> hierarchy, Double prevAge, String prevSeq) {
        Searchpoint s = new Searchpoint(p, hierarchy);
        // Replaces the Qualifier the constructor copied from the value with the direction.
        s.Qualifier = p.direction;
        if (s.Comments != null) {
            s.Comments = prevSeq + s.Comments;
        } else {
            s.Comments = prevSeq;
        }
        // The match needs a Double of exactly 0.75, 0.5 or 0.25. Any other value still adds
        // "Magnitude = " with no label. For example, 0.5 gives "Magnitude = Medium; " in front of
        // prevSeq and the point's own comments.
        if (p.value != null) {
            String mag = "";
            if (p.value.equals(.75)) {
                mag = "Major; ";
            } else if (p.value.equals(.5)) {
                mag = "Medium; ";
            } else if (p.value.equals(.25)) {
                mag = "Minor; ";
            }
            if (s.Comments != null) {
                s.Comments = "Magnitude = " + mag + s.Comments;
            } else {
                s.Comments = "Magnitude = " + mag;
            }
        }
        // Comments is null here only when prevSeq was null and the point had no comments or value.
        if (s.Comments != null) {
            s.Comments = "<html><p>" + s.Comments + "</html></p>";
        }
        return s;
    }
}

package datastore.searchresults;

import datastore.Datapoint;

import java.util.ArrayList;

/**Stores the facie information from search results into a facie data structure, which forms a level in
 * the Hierarchical data structure within the SearchResults class. There can be as many main facies in a column as there are series.
 */
public class FacieResults {
    
     /**
      * The search term this result was built for; null after the no-argument constructor.
      */
     public String foundString;
    /** 	 * A list of related search terms to appear for a given search term */
    public ArrayList<String> Synonyms = null;

    /** 	 * An ArrayList to store facie of searchpoints */
    public ArrayList<Searchpoint> facie = null;

    /** 	 * Initializes a blank search result */
    public FacieResults() {
        facie = new ArrayList<Searchpoint>();
        Synonyms = new ArrayList<String>();
    }

    /** 	 * Initializes a search result with the search term */
    public FacieResults(String s) {
        facie = new ArrayList<Searchpoint>();
        Synonyms = new ArrayList<String>();
        foundString = s;
    }
    /** 	 * Extracts the following information from a facie, and stores it into a Searchpoint structure: ago, reference, term, time,
     * hierarchy, etc. 	 */

    public static Searchpoint getFaciepoint(Datapoint p, ArrayList<String> hierarchy, Double prevAge, String prevFacie) {
        Searchpoint s = new Searchpoint(p, hierarchy);
        // The series note always ends with ". " so the text that follows stays separate. After
        // this step Comments is never null, so the next check always prepends prevFacie.
        if (s.Comments != null) {
            s.Comments = "Within " + p.series + ". " + s.Comments;
        } else {
            s.Comments = "Within " + p.series + ". ";
        }
        if (s.Comments != null) {
            s.Comments = prevFacie + s.Comments;
        } else {
            s.Comments = prevFacie;
        }
        if (s.Comments != null) {
            s.Comments = "<html><p>" + s.Comments + "</html></p>";
        }
        return s;
    }
}

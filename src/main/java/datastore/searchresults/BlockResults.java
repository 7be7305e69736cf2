package datastore.searchresults;

import datastore.ZoneColumn;

import java.util.ArrayList;

/**Stores the block information from search results into a block data structure, which forms a level in
 * the Hierarchical data structure within the SearchResults class. There can be as many blocks in a column as there are seris.
 */
public class BlockResults {
    
    /**
     * The search term this result was built for; null when the no-argument constructor is used.
     */
    public String foundString;
    /** 	 * A list of related search terms to appear for a given search term */
    public ArrayList<String> Synonyms = null;

    /** 	 * An ArrayList to store a block of Searchpoints */
    public ArrayList<Searchpoint> block = null;

    /** 	 * Initializes a blank search result */
    public BlockResults() {
        // Only the block list is created here and in the other constructor, so Synonyms stays null
        // unless a caller sets it.
        block = new ArrayList<Searchpoint>();
    }

    /** 	 * Initializes a search result with the search term */
    public BlockResults(String s) {
        block = new ArrayList<Searchpoint>();
        foundString = s;
    }

    /** 	 * Extracts the following information from a block, and stores it into a Searchpoint structure: ago, reference, term, time,
     * hierarchy, etc. 	 */
    public static Searchpoint getBlockpoint(ZoneColumn.ZCDatapoint p, ArrayList<String> hierarchy, Double prevAge, String prevBlock) {
        // Each step below puts its text in front of what is already there, so the final order is
        // prevBlock, boundary style, color, then the point's own comments.
        Searchpoint s = new Searchpoint(p, hierarchy);
        // The constructor wrapped its comments in HTML; the wrapper goes around everything at the end.
        if (s.Comments != null) {
            s.Comments = s.Comments.substring("<html><p>".length(), s.Comments.length() - "</html></p>".length());
        }
        if (p.color != null) {
            if (s.Comments != null) {
                s.Comments = "Color: " + p.color.toString() + s.Comments;
            } else {
                s.Comments = "Color: " + p.color.toString();
            }
        }
        // Only line types 2 and 3 add a boundary note; any other value adds nothing.
        if (p.lineType == 2) {
            if (s.Comments != null) {
                s.Comments = "Boundary: dashed" + s.Comments;
            } else {
                s.Comments = "Boundary: dashed";
            }
        } else if (p.lineType == 3) {
            if (s.Comments != null) {
                s.Comments = "Boundary: dotted" + s.Comments;
            } else {
                s.Comments = "Boundary: dotted";
            }
        }
        // The point now spans from prevAge up to its own base age. For example, prevAge 5.0 and
        // base 7.5 give "5.0 - 7.5" and lboundAge 5.0, while uboundAge stays 7.5.
        s.baseAge = prevAge + " - " + s.baseAge;
        s.lboundAge = prevAge;
        // A null prevBlock adds nothing.
        if (prevBlock != null && s.Comments != null) {
            s.Comments = prevBlock + s.Comments;
        } else if (prevBlock != null) {
            s.Comments = prevBlock;
        }
        // Comments can be null here only when prevBlock was null and nothing else was added.
        if (s.Comments != null) {
            s.Comments = "<html><p>" + s.Comments + "</html></p>";
        }
        return s;
    }
}

/*
 * Resolves relative href links against a data column's working directory.
 */
package gui;

import datastore.DataColumn;

import java.net.URI;
import java.net.URISyntaxException;

public class LinkProcessor {
    protected DataColumn.FileInfo fileInfo;
    
    public LinkProcessor(DataColumn.FileInfo fileInfo) {
        this.fileInfo = fileInfo;
    }
    
    /**
     * Returns the link unchanged if it is absolute, unparsable, or has no working directory to
     * use. Otherwise it prepends workingDir by plain concatenation, so "maps/" + "a.html" gives
     * "maps/a.html".
     */
    public String processLink(String link) {
        try {
            URI uri = new URI(link);
            if(uri.isAbsolute() || fileInfo == null || fileInfo.workingDir == null)
                return link;
            String ret = fileInfo.workingDir;
            ret += link;
            return ret;
        } catch (URISyntaxException e) {
            return link;
        }
    }
    
    /**
     * True only for an a tag's href attribute, compared case-insensitively.
     */
    public static boolean shouldProcess (String tagName, String keyName) {
        return tagName.compareToIgnoreCase("a") == 0 && keyName.compareToIgnoreCase("href") == 0;
    }
}

/*
 * Reads back, through SQLite's last_insert_rowid(), the rowid of the most recent INSERT on the
 * connection, and gives an empty SourceResult if the query returns no row.
 */
package model.storage;

import java.util.List;

import model.util.SourceResult;

public abstract class Storage {
    public static SourceResult getLastInsertId() {
        SourceResult result;
        Query query = new Query("SELECT last_insert_rowid() as id");
        
        List<SourceResult> results = query.executeQuery();
        
        query.close();

        if (results.isEmpty()) {
            result = new SourceResult();
        } else {
            result = results.get(0);
        }

        return result;
    }
}

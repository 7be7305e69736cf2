/*
 * Stores range-column rows in range_columns, each linking to a general columns row through
 * columns_id and carrying only a deleted flag. insert and update write that link. load reads each
 * row, derives the parent column identifier and passes both lists to ColumnStorage.load for the
 * shared column fields. findByTitle searches titles of live, overlay-free range columns.
 */
package model.storage;

import java.util.ArrayList;
import java.util.List;

import model.ModelIdentifier;
import model.RangeColumn;
import model.util.SourceResult;

public class RangeColumnStorage extends ColumnStorage {
	
	public static void insert(RangeColumn col) {
		Query q = new Query(
				"INSERT INTO #.range_columns" +
				"	(id, columns_id, deleted)" +
				"	VALUES (NULL, :columnid, :deleted)");
		q.useDatabase(col.getColumnIdentifier().getDatabase());
		q.setInt("columnid", col.getColumnIdentifier().getId());
		q.setBoolean("deleted", col.isDeleted());
		q.executeUpdate();
		q.close();
	}
	
	/**
	 * Only the columns_id link is rewritten, by the range column's own id. The deleted flag is not
	 * saved here.
	 */
	public static void update(RangeColumn column) {
		Query q = new Query(
				"UPDATE #.range_columns" +
				"	SET columns_id = :columnid" +
				"	WHERE id = :id");
		q.useDatabase(column.getColumnIdentifier().getDatabase());
		q.setInt("id", column.getIdentifier().getId());
		q.setInt("columnid", column.getColumnIdentifier().getId());
		q.executeUpdate();
		q.close();
	}
	
	/**
	 * Each id must have a range_columns row, or get(0) throws IndexOutOfBoundsException. The '#'
	 * literal tags each row with its schema so the column identifier can be built from it.
	 * ColumnStorage.load then receives the results together with those parallel identifiers.
	 */
	public static List<SourceResult> load(List<ModelIdentifier> ids) {
		List<SourceResult> results = new ArrayList<SourceResult>();
		List<ModelIdentifier> colids = new ArrayList<ModelIdentifier>();
		Query q = new Query(
				"SELECT '#' as database, columns_id, deleted, last_modified, creation_date" +
				"	FROM #.range_columns" +
				"	WHERE id = :id");
		
		for(ModelIdentifier id : ids) {
			q.setInt("id", id.getId());
			q.useDatabase(id.getDatabase());
			SourceResult result = q.executeQuery().get(0);
			results.add(result);
			colids.add(ModelIdentifier.Factory.translateSourceResult(result, ModelIdentifier.COLUMN));
		}
		
		q.close();
		ColumnStorage.load(results, colids);
		
		return results;
	}
	
	/**
	 * Runs across every registered database because no database is chosen. The title is matched
	 * with LIKE, so % and _ act as wildcards.
	 */
	public static List<SourceResult> findByTitle(String title) {
		Query query = new Query(
				"SELECT '#' AS database, rangecol.id AS id" +
				"	FROM #.columns AS col" +
				"		JOIN #.range_columns AS rangecol ON (rangecol.columns_id = col.id)" +
				"	WHERE col.title LIKE :title" +
				"		AND NOT rangecol.deleted" +
				"		AND NOT col.deleted" +
				"		AND col.overlay_id IS NULL");
		
		query.setString("title", title);
		
		List<SourceResult> results = query.executeQuery();
		query.close();
		
		return results;
	}
}

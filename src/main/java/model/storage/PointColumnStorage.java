/*
 * Stores point-column settings in point_columns: whether to draw a line, the fill colour, the
 * value range and smoothing. Each row links to a general columns row through columns_id. load
 * reads these rows, builds an identifier for each linked column and hands both lists to
 * ColumnStorage.load, so the shared column fields are handled there. findByTitle searches column
 * titles across every registered database.
 */
package model.storage;

import java.util.ArrayList;
import java.util.List;

import model.ModelIdentifier;
import model.PointColumn;
import model.util.SourceResult;

public class PointColumnStorage extends ColumnStorage {
	
	/**
	 * The database and columns_id both come from the column identifier, the shared columns row,
	 * which must already exist so its id is known. The point_columns id itself is left NULL in the
	 * insert.
	 */
	public static void insert(PointColumn col) {
		Query q = new Query(
				"INSERT INTO #.point_columns" +
				"	(id, columns_id, line, fill_color," +
				"	   range_low, range_high, smoothed, deleted)" +
				"	VALUES (NULL, :columnid, :line, :fill_color," +
				"	       :range_low, :range_high, :smoothed, :deleted)");
		q.useDatabase(col.getColumnIdentifier().getDatabase());
		q.setInt("columnid", col.getColumnIdentifier().getId());
		q.setBoolean("line", col.isLine());
		q.setString("fill_color", col.getFillColor());
		q.setDouble("range_low", col.getRangeLow());
		q.setDouble("range_high", col.getRangeHigh());
		q.setBoolean("smoothed", col.isSmoothed());
		q.setBoolean("deleted", col.isDeleted());
		q.executeUpdate();
		q.close();
	}
	
	/**
	 * The WHERE clause uses the point column's own identifier, while the schema and columns_id
	 * come from the column identifier. The deleted flag is not written by this method.
	 */
	public static void update(PointColumn column) {
		Query q = new Query(
				"UPDATE #.point_columns" +
				"	SET columns_id = :columnid, line = :line," +
				"		fill_color = :fill_color, range_low = :range_low," +
				"       range_high = :range_high, smoothed = :smoothed" +
				"	WHERE id = :id");
		q.useDatabase(column.getColumnIdentifier().getDatabase());
		q.setInt("id", column.getIdentifier().getId());
		q.setInt("columnid", column.getColumnIdentifier().getId());
		q.setBoolean("line", column.isLine());
		q.setString("fill_color", column.getFillColor());
		q.setDouble("range_low", column.getRangeLow());
		q.setDouble("range_high", column.getRangeHigh());
		q.setBoolean("smoothed", column.isSmoothed());
		q.setInt("columnid", column.getColumnIdentifier().getId());
		q.executeUpdate();
		q.close();
	}
	
	/**
	 * For each id, the point_columns row is read, with '#' tagging it with its schema. The parent
	 * column identifier is built from that row, and both parallel lists are then passed to
	 * ColumnStorage.load. results is returned after that call, so whatever it adds lands in the
	 * same result objects. Each id needs a row, or get(0) throws IndexOutOfBoundsException.
	 */
	public static List<SourceResult> load(List<ModelIdentifier> ids) {
		List<SourceResult> results = new ArrayList<SourceResult>();
		List<ModelIdentifier> colids = new ArrayList<ModelIdentifier>();
		Query q = new Query(
				"SELECT '#' as database, columns_id," +
				"        line, fill_color, range_low, 	" +
				"       range_high, smoothed, deleted, last_modified," +
				"        creation_date" +
				"       FROM #.point_columns" +
				"       WHERE id = :id");
		
		for (ModelIdentifier id : ids) {
			// Setting the id before choosing the database is fine, because both are only recorded
			// here and applied when the query executes.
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
	 * useDatabase is never called, so expandQuery falls back to every registered database and
	 * joins one SELECT per schema with UNION. The title is a LIKE pattern, so % and _ in it act as
	 * wildcards. Only live point columns whose parent column is live and has no overlay_id are
	 * returned.
	 */
	public static List<SourceResult> findByTitle(String title) {
		Query query = new Query(
				"SELECT '#' AS database, pointcol.id AS id" +
				"	FROM #.columns AS col" +
				"		JOIN #.point_columns AS pointcol ON (pointcol.columns_id = col.id)" +
				"	WHERE col.title LIKE :title" +
				"		AND NOT pointcol.deleted" +
				"		AND NOT col.deleted" +
				"		AND col.overlay_id IS NULL");
		
		query.setString("title", title);
		
		List<SourceResult> results = query.executeQuery();
		query.close();
		
		return results;
	}
}

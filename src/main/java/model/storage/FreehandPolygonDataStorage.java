/*
 * Stores freehand polygon records in freehand_polygons, each tied to a data row, a freehand column
 * and a pattern, with a closed flag. insert and update bind the record's fields into a one-shot
 * Query aimed at the record's schema. load first takes the base results from DataStorage.load and
 * overlays each polygon row on the entry at the same index. findByAge returns database-tagged data
 * ids of live polygons in one column whose age span lies inside a window.
 */
package model.storage;

import java.util.ArrayList;
import java.util.List;

import model.FreehandColumn;
import model.FreehandPolygonData;
import model.ModelIdentifier;
import model.util.SourceResult;

public class FreehandPolygonDataStorage extends DataStorage {

	public static void insert(FreehandPolygonData data) {
		Query query = new Query(
				"INSERT INTO #.freehand_polygons" +            
				"	(id, data_id, freehand_columns_id, closed, patterns_id," +
				"      deleted)" +
				"	VALUES (NULL, :data_id, :freehand_columns_id," +
				"              :closed, :patterns_id, :deleted)");
		
		query.useDatabase(data.getIdentifier().getDatabase());
		query.setInt("freehand_columns_id", data.getColumn().getIdentifier().getId());
		query.setInt("data_id", data.getDataIdentifier().getId());
		query.setBoolean("closed", data.isClosed());
		// The record must have a pattern with an identifier, because its id fills patterns_id and
		// a null pattern would throw here.
		query.setInt("patterns_id", data.getPattern().getIdentifier().getId());
		query.setBoolean("deleted", data.isDeleted());
		query.executeUpdate();
		query.close();
	}
	
	/**
	 * The column link, the closed flag and the pattern are rewritten, but data_id and the deleted
	 * flag are left as stored. The parameter is named freehand_column_id here, not
	 * freehand_columns_id as in insert, and it must match the SQL text above.
	 */
	public static void update(FreehandPolygonData data) {
		Query query = new Query(
				"UPDATE #.freehand_polygons" +
				"	SET freehand_columns_id = :freehand_column_id," +
				"		closed = :closed, patterns_id = :patterns_id" +
				"	WHERE id = :id");
		
		query.useDatabase(data.getIdentifier().getDatabase());
		query.setInt("id", data.getIdentifier().getId());
		query.setInt("freehand_column_id", data.getColumn().getIdentifier().getId());
		query.setBoolean("closed", data.isClosed());
		query.setInt("patterns_id", data.getPattern().getIdentifier().getId());
		query.executeUpdate();
		query.close();
	}
	
	/**
	 * The ids are data ids, matched against data_id. This relies on DataStorage.load returning one
	 * result per id in the same order, because the row for ids.get(i) goes into results.get(i). An
	 * id with no polygon row makes get(0) throw IndexOutOfBoundsException.
	 */
	public static List<SourceResult> load(List<ModelIdentifier> ids) {
		List<SourceResult> results = new ArrayList<SourceResult>();
		results = DataStorage.load(ids);
		Query query = new Query(
			"SELECT id, closed, deleted, last_modified, creation_date" +
			"	FROM #.freehand_polygons" +
			"	WHERE data_id = :id");
			
		for (int i = 0; i<ids.size(); i++) {
			ModelIdentifier id = ids.get(i);
			query.useDatabase(id.getDatabase());
			query.setInt("id", id.getId());
			
			results.get(i).putAll(query.executeQuery().get(0));
		}
		query.close();
		
		return results;
	}
	
	/**
	 * The window test is begin_age >= top and end_age <= bottom. With top 100 and bottom 250, a
	 * record spanning 120 to 240 is returned, while one spanning 90 to 200 is not because it
	 * starts above the window. Rows flagged deleted in data or freehand_polygons are excluded.
	 */
	public static List<SourceResult> findByAge(FreehandColumn col, double top, double bottom) {
		Query query = new Query(
				"SELECT '#' AS database, data.id" +
				"	FROM #.data as data" +
				"		JOIN #.freehand_polygons as freehandpoly ON ( data.id = freehandpoly.data_id)" +
				"	WHERE freehandpoly.freehand_columns_id = :freehand_column_id" +
				"		AND data.begin_age >= :begin_age" +
				"		AND data.end_age <= :end_age" +
				"		AND NOT data.deleted" +
				"       AND NOT freehandpoly.deleted");
		query.useDatabase(col.getIdentifier().getDatabase());
		query.setInt("freehand_column_id", col.getIdentifier().getId());
		query.setDouble("begin_age", top);
		query.setDouble("end_age", bottom);
		List<SourceResult> results = query.executeQuery();
		query.close();

		return results;
	}
}

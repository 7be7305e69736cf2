/*
 * Stores freehand image records in freehand_images and reads them back alongside the shared data
 * rows handled by DataStorage. insert and update each build a Query, point it at the schema named
 * by the record's identifier, bind values, execute and close it. load takes the base results from
 * DataStorage.load and merges each image row into the entry at the same index. findByAge returns
 * database-tagged data ids for one column whose age span falls inside a window.
 */
package model.storage;

import java.util.ArrayList;
import java.util.List;

import model.FreehandColumn;
import model.FreehandImageData;
import model.ModelIdentifier;
import model.util.SourceResult;

public class FreehandImageDataStorage extends DataStorage {

	public static void insert(FreehandImageData data) {
		Query query = new Query(
				"INSERT INTO #.freehand_images " +
				"	(id, data_id, freehand_columns_id, image, deleted) " +
				"	VALUES (NULL, :data_id, :freehand_column_id, :image, :deleted)");
		
		// The record's own identifier picks the single schema that replaces each '#' in the SQL.
		query.useDatabase(data.getIdentifier().getDatabase());
		query.setInt("freehand_column_id", data.getColumn().getIdentifier().getId());
		query.setInt("data_id", data.getDataIdentifier().getId());
		query.setString("image", data.getImage());
		query.setBoolean("deleted", data.isDeleted());
		query.executeUpdate();
		query.close();
	}
	
	/**
	 * Only the column link and the image are rewritten, so data_id and the deleted flag keep their
	 * stored values even if they changed on the object.
	 */
	public static void update(FreehandImageData data) {
		Query query = new Query(
				"UPDATE #.freehand_images" +
				"	SET freehand_columns_id = :freehand_column_id," +
				"		image = :image" +
				"	WHERE id = :id");
		
		query.useDatabase(data.getIdentifier().getDatabase());
		query.setInt("id", data.getIdentifier().getId());
		query.setInt("freehand_column_id", data.getColumn().getIdentifier().getId());
		query.setString("image", data.getImage());
		query.executeUpdate();
		query.close();
	}
	
	/**
	 * The ids are data ids, matched against data_id. The image row for ids.get(i) is merged into
	 * results.get(i), so DataStorage.load must return one result per id in the same order. Each id
	 * also needs an image row, because an empty result makes get(0) throw
	 * IndexOutOfBoundsException.
	 */
	public static List<SourceResult> load(List<ModelIdentifier> ids) {
		List<SourceResult> results = new ArrayList<SourceResult>();
		results = DataStorage.load(ids);

		Query query = new Query(
				"SELECT id, image, deleted, last_modified, creation_date" +
				"	FROM #.freehand_images" +
				"	WHERE data_id = :id");
		for(int i = 0; i<ids.size(); i++) {
			ModelIdentifier id = ids.get(i);
			// The schema is reset on every pass, so ids from different databases can be mixed in
			// one call while reusing the same Query.
			query.useDatabase(id.getDatabase());
			query.setInt("id", id.getId());
			
			results.get(i).putAll(query.executeQuery().get(0));
		}
		query.close();
		
		return results;
	}
	
	/**
	 * A record matches only if its whole span lies inside the window: begin_age >= top and end_age
	 * <= bottom. With top 10 and bottom 20, a record spanning 12 to 18 matches but one spanning 8
	 * to 15 does not. Rows flagged deleted in either table are dropped, and the literal '#' in the
	 * select list becomes the schema name, tagging each row with its database.
	 */
	public static List<SourceResult> findByAge(FreehandColumn col, double top, double bottom) {
		Query query = new Query(
				"SELECT '#' AS database, data.id" +
				"	FROM #.data as data" +
				"		JOIN #.freehand_images as freehandimages ON ( data.id = freehandimages.data_id )" +
				"	WHERE freehandimages.freehand_columns_id = :freehand_column_id" +
				"		AND data.begin_age >= :begin_age" +
				"		AND data.end_age <= :end_age" +
				"		AND NOT data.deleted" +
				"       AND NOT freehandimages.deleted");
		query.useDatabase(col.getIdentifier().getDatabase());
		query.setInt("freehand_column_id", col.getIdentifier().getId());
		query.setDouble("begin_age", top);
		query.setDouble("end_age", bottom);
		List<SourceResult> results = query.executeQuery();
		query.close();
		
		return results;
	}
}

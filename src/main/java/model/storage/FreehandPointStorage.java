/*
 * Keeps the vertices of freehand polygons in freehand_points, one row per point holding its width
 * and age position. It extends no storage base class, so load reads point rows directly by point
 * id rather than merging them into shared data rows. findByPolygon lists the ids of a polygon's
 * live points, each tagged with its database.
 */
package model.storage;

import java.util.ArrayList;
import java.util.List;

import model.FreehandPoint;
import model.FreehandPolygonData;
import model.ModelIdentifier;
import model.util.SourceResult;

public class FreehandPointStorage {

	public static void insert(FreehandPoint point) {
		Query query = new Query(
				"INSERT INTO #.freehand_points" +
				"	(id, freehand_polygons_id, width_pos, age_pos, deleted)" +
				"	VALUES (NULL, :freehand_polygons_id, :width_pos, :age_pos," +
				"	       :deleted)");
		query.useDatabase(point.getIdentifier().getDatabase());
		// The polygon is saved before its points, so its identifier holds its stored id.
		query.setInt("freehand_polygons_id", point.getPolygon().getIdentifier().getId());
		query.setDouble("width_pos", point.getWidthPos());
		query.setDouble("age_pos", point.getAgePos());
		query.setBoolean("deleted", point.isDeleted());
		query.executeUpdate();
		query.close();
	}
	
	/**
	 * Only the polygon link and the two positions are written, so a change to the deleted flag on
	 * the point is not saved by this method.
	 */
	public static void update(FreehandPoint point) {
		Query query = new Query(
				"UPDATE #.freehand_points" +
				"	SET freehand_polygons_id = :freehand_polygons_id," +
				"		width_pos = :width_pos, age_pos = :age_pos" +
				"	WHERE id = :id");
		
		query.useDatabase(point.getIdentifier().getDatabase());
		query.setInt("id", point.getIdentifier().getId());
		query.setInt("freehand_polygons_id", point.getPolygon().getIdentifier().getId());
		query.setDouble("width_pos", point.getWidthPos());
		query.setDouble("age_pos", point.getAgePos());
		query.executeUpdate();
		query.close();
	}
	
	/**
	 * Every row found is appended through addAll, so an id with no row adds nothing and results
	 * line up with ids by index only when each id has exactly one row. The selected columns
	 * include neither id nor database, so callers must keep the ids to know which point each
	 * result belongs to.
	 */
	public static List<SourceResult> load(List<ModelIdentifier> ids) {
		List<SourceResult> results = new ArrayList<SourceResult>();
		Query query = new Query(
				"SELECT width_pos, age_pos, deleted, last_modified, creation_date" +
			    "		FROM #.freehand_points" +
			    "		WHERE id = :id");
		
		for (int i = 0; i<ids.size(); i++) {
			ModelIdentifier id = ids.get(i);
			// The schema is switched for each id, so points from several databases can be loaded
			// in one call.
			query.useDatabase(id.getDatabase());
			query.setInt("id", id.getId());
			
			results.addAll(query.executeQuery());
		}
		query.close();

		return results;
	}
	
	/**
	 * Points flagged deleted are skipped, and each returned row holds only the database and the
	 * point id.
	 */
	public static List<SourceResult> findByPolygon(FreehandPolygonData polygon) {
		Query query = new Query(
				"SELECT '#' AS database, id" +
				"		FROM #.freehand_points" +
				"		WHERE freehand_polygons_id = :freehand_polygons_id" +
				"		  AND NOT deleted");
		query.useDatabase(polygon.getIdentifier().getDatabase());
		query.setInt("freehand_polygons_id", polygon.getIdentifier().getId());
		List<SourceResult> results = query.executeQuery();
		query.close();
		return results;
	}

}

/*
 * Stores point data records in point_data: an x value and an age value tied to a data row and a
 * point column. insert and update bind the record's fields into a Query aimed at the record's
 * schema and close it after one execution. load overlays each point row on the matching base
 * result from DataStorage.load. findByAge lists the live data ids in one point column whose age
 * span fits a window.
 */
package model.storage;

import java.util.ArrayList;
import java.util.List;

import model.ModelIdentifier;
import model.PointColumn;
import model.PointData;
import model.util.SourceResult;

public class PointDataStorage extends DataStorage {
	
	public static void insert(PointData data) {
		Query query = new Query(
				"INSERT INTO #.point_data" +
				"	(id, data_id, point_columns_id, x_value, age_value, deleted)" +
				"	VALUES (NULL, :data_id, :point_column_id, :x_value, :age_value, :deleted)");
		
		query.useDatabase(data.getIdentifier().getDatabase());
		// getColumn() supplies the point column whose id fills point_columns_id, so the record
		// must already be attached to a stored column.
		query.setInt("point_column_id", data.getColumn().getIdentifier().getId());
		query.setInt("data_id", data.getDataIdentifier().getId());
		query.setDouble("x_value", data.getxValue());
		query.setDouble("age_value", data.getAgeValue());
		query.setBoolean("deleted", data.isDeleted());
		query.executeUpdate();
		query.close();
	}
	
	/**
	 * x_value, age_value and the column link are rewritten. data_id and the deleted flag stay as
	 * stored.
	 */
	public static void update(PointData data) {
		Query query = new Query(
				"UPDATE #.point_data" +
				"	SET point_columns_id = :point_column_id," +
				"		x_value = :x_value, age_value = :age_value" +
				"	WHERE id = :id");
		
		query.useDatabase(data.getIdentifier().getDatabase());
		query.setInt("id", data.getIdentifier().getId());
		query.setInt("point_column_id", data.getColumn().getIdentifier().getId());
		query.setDouble("x_value", data.getxValue());
		query.setDouble("age_value", data.getAgeValue());
		query.executeUpdate();
		query.close();
	}

	/**
	 * The ids are data ids, looked up through point_data.data_id. The point row for ids.get(i) is
	 * merged into results.get(i), so DataStorage.load must return one result per id, in order. An
	 * id with no point_data row makes get(0) throw IndexOutOfBoundsException.
	 */
	public static List<SourceResult> load(List<ModelIdentifier> ids) {
		List<SourceResult> results = new ArrayList<SourceResult>();
		results = DataStorage.load(ids);

		Query query = new Query(
				"SELECT id, x_value, age_value, deleted, last_modified, creation_date" +
				"	FROM #.point_data" +
				"	WHERE data_id = :id");
		
		for(int i = 0; i<ids.size(); i++) {
			ModelIdentifier id = ids.get(i);
			query.useDatabase(id.getDatabase());
			query.setInt("id", id.getId());
			
			// The row selects its own id column, which is merged together with the values and
			// timestamps into the base result.
			results.get(i).putAll(query.executeQuery().get(0));
		}
		query.close();
		
		return results;
	}
	
	/**
	 * Matches records whose span is fully inside the window: begin_age >= top and end_age <=
	 * bottom. For top 0 and bottom 5, a record from 1 to 4 matches and one from 3 to 6 does not.
	 * Rows flagged deleted in either table are excluded.
	 */
	public static List<SourceResult> findByAge(PointColumn col, double top, double bottom) {
		Query query = new Query(
				"SELECT '#' AS database, data.id" +
				"	FROM #.data as data" +
				"		JOIN #.point_data as pointdata ON ( data.id = pointdata.data_id )" +
				"	WHERE pointdata.point_columns_id = :point_column_id" +
				"		AND data.begin_age >= :begin_age" +
				"		AND data.end_age <= :end_age" +
				"		AND NOT data.deleted" +
				"       AND NOT pointdata.deleted");
		query.useDatabase(col.getIdentifier().getDatabase());
		query.setInt("point_column_id", col.getIdentifier().getId());
		query.setDouble("begin_age", top);
		query.setDouble("end_age", bottom);
		List<SourceResult> results = query.executeQuery();
		query.close();
		
		return results;
	}
}

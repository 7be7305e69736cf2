/*
 * Turns JDBC query rows into maps keyed by column label and reads them back through typed getters;
 * getInt and getDouble give zero for a missing or null value.
 */
package model.util;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import managers.ErrorManager;

public class SourceResult extends HashMap<String, Object> {

	public int getInt(String key) {
		
		if (super.get(key) == null) {
			return 0;
		} else {
			return (Integer) super.get(key);
		}
	}
	
	public double getDouble(String key) {
		
		if (super.get(key) == null) {
			return 0.0;
		} else {
			return (Double) super.get(key);
		}
	}
	
	public String getString(String key) {
		
		return (String) super.get(key);
	}
	
	public boolean getBool(String key) {
		
		if ((Integer)super.get(key) == 1) {
			return true;
		} else {
			return false;
		}
	}
	
	public void set(String key, Object data) {
		
		super.put(key, data);
	}
	
	/**
	 * A null ResultSet gives an empty list, and so does any SQLException, even one thrown after
	 * some rows were read.
	 */
	public static List<SourceResult> translateResultSet (ResultSet rs) {
		
		List<SourceResult> results = new ArrayList<>();
		List<String> columns = new ArrayList<>();
		
		if (rs == null) {
			return results;
		}
		
		try {
			ResultSetMetaData metaData = rs.getMetaData();
			
			// JDBC columns count from 1; the labels are read once, before the row loop.
			for (int i = 1; i <= metaData.getColumnCount(); i++) {
				columns.add(metaData.getColumnLabel(i));
			}
			
			while(rs.next()) {
				
				SourceResult result = new SourceResult();
				
				for (int i = 0; i < columns.size(); i++) {
					
					// If two columns share a label, the later column's value replaces the earlier
					// one in the map.
					result.set(columns.get(i), rs.getObject(i + 1));
				}
				
				results.add(result);
			}
			
		} catch (SQLException e) {
			ErrorManager.getInstance().exception(e, "Could not translate ResultSet to SourceResultSet");
			results.clear();
		}
		
		return results;
	}
}

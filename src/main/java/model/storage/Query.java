/*
 * Runs SQL written with named :param placeholders and a '#' schema marker against one or more
 * databases through JDBC. Callers bind values by name and choose databases. On execution,
 * makeStatement prepares the SQL once per database list: the text is repeated per schema and
 * joined with UNION, and each placeholder becomes a positional '?'. It then binds every stored
 * value at every position recorded for its name. SQLExceptions are reported to ErrorManager and
 * turned into false, an empty list or -1. close must be called to release the prepared statements.
 */
package model.storage;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import managers.DatabaseManager;
import managers.ErrorManager;

import model.util.SourceResult;

public class Query {
	/**
	 * Maps a parameter name to the 1-based '?' positions it took in parsed SQL. The same name can
	 * hold several positions, one per occurrence or per UNION branch.
	 */
	private Map<String, List> paramPosition;
	/**
	 * Holds the values bound by name. They persist across executions until overwritten, so a loop
	 * can change only the parameters that differ.
	 */
	private Map<String, Data> data;
	/**
	 * Prepared statements looked up by the current databases list, so rerunning against the same
	 * databases reuses the statement.
	 */
	private Map<List<String>, PreparedStatement> stats;
	/**
	 * Schemas substituted for '#'. If it is empty at parse time, it is filled with every
	 * registered database.
	 */
	private List<String> databases;
	private String query;
	
	public Query(String query) {
		this.query = query;
		paramPosition = new HashMap<String, List>();
		data = new HashMap<String, Data>();
		stats = new HashMap<List<String>, PreparedStatement>();
		databases = new ArrayList<String>();
	}
	
	public void setNull(String param) {
		// The value is only recorded here and bound later as SQL NULL through Types.NULL.
		data.put(param, new Data(null, Data.NULL));
	}
	
	public void setString(String param, String value) {
		data.put(param, new Data(value, Data.STRING));
	}
	
	/**
	 * The int is boxed to Integer by Data's Object field, which makeStatement casts back when
	 * binding.
	 */
	public void setInt(String param, int value) {
		data.put(param, new Data(value, Data.INT));
	}
	
	public void setDouble(String param, double value) {
		data.put(param, new Data(value, Data.DOUBLE));
	}
	
	public void setBoolean(String param, boolean value) {
		data.put(param, new Data(value, Data.BOOLEAN));
	}
	
	/**
	 * The single database is stored in the databases list, replacing any earlier choice. That list
	 * is the key makeStatement uses to find or prepare a statement.
	 */
	public void useDatabase(String db) {
		this.databases.clear();
		this.databases.add(db);
	}
	
	public void useDatabases(List<String> dbs) {
		this.databases.clear();
		this.databases.addAll(dbs);
	}
	
	public void useRegisteredDatabases() {
		this.databases.clear();
		this.databases.addAll(DatabaseManager.getInstance().getRegisteredDatabases());
	}
	
	public boolean execute() {
		makeStatement();
		
		try {
			// If preparing the statement failed in makeStatement, no statement is stored for these
			// databases, so this lookup yields null.
			return stats.get(databases).execute();
		} catch (SQLException e) {
			ErrorManager.getInstance().exception(e, "Could not execute database query");
			return false;
		}
	}
	
	public List<SourceResult> executeQuery() {
		makeStatement();
		
		try {
			// The result set is converted into SourceResult rows and closed before returning. A
			// failure yields an empty list, so callers that take get(0) must cope with that.
			ResultSet resultSet = stats.get(databases).executeQuery();
			List<SourceResult> results = SourceResult.translateResultSet(resultSet);
			resultSet.close();
			return results;
		} catch (SQLException e) {
			ErrorManager.getInstance().exception(e, "Could not execute database query");
			return new ArrayList<SourceResult>();
		}
	}
	
	public int executeUpdate() {
		makeStatement();
		
		try {
			return stats.get(databases).executeUpdate();
		} catch (SQLException e) {
			ErrorManager.getInstance().exception(e, "Could not execute database query");
			return -1;
		}
	}
	
	/**
	 * The SQL is prepared only when no statement is stored for the current databases. After that,
	 * every value in data is bound on every call, so values changed between executions are picked
	 * up without preparing again.
	 */
	private void makeStatement() {
		//has the query been prepared for this set of databases?
		if (!stats.containsKey(databases)) {
			
			String tmp_query = this.parse();
			
			//prepare the query
			try {
				PreparedStatement stat = DatabaseManager.getInstance().getConnection().prepareStatement(tmp_query);
				stats.put(databases, stat);
			} catch (SQLException e) {
				ErrorManager.getInstance().exception(e, "Could not prepare database query");
				return;
			}
		}
		
		//set the data
		for (Map.Entry<String, Data> entry : data.entrySet()) {
			// The type tag chooses the matching JDBC setter, and the stored Object is cast back to
			// its boxed type. Names absent from the SQL are skipped by the internal setters.
			switch (entry.getValue().getType()) {
				case Data.NULL:
					internalSetNull(entry.getKey());
					break;
				case Data.STRING:
					internalSetString(entry.getKey(), (String) entry.getValue().getData());
					break;
				case Data.INT:
					internalSetInt(entry.getKey(), (Integer) entry.getValue().getData());
					break;
				case Data.DOUBLE:
					internalSetDouble(entry.getKey(), (Double) entry.getValue().getData());
					break;
				case Data.BOOLEAN:
					internalSetBoolean(entry.getKey(), (Boolean) entry.getValue().getData());
					break;
					
			}
		}
	}
	
	/**
	 * Binds SQL NULL at every position recorded for the name. It stops at the first SQLException
	 * after reporting it, leaving any later positions unbound.
	 */
	private void internalSetNull(String param) {
		List<Integer> positions = paramPosition.get(param);
		
		if (positions == null) {
			return;
		}
		
		for (Integer pos : positions) {
			try {
				stats.get(databases).setNull(pos, Types.NULL);
			} catch (SQLException e) {
				ErrorManager.getInstance().exception(e, "Could not set database query data");
				return;
			}
		}
	}
	
	private void internalSetString(String param, String value) {
		List<Integer> positions = paramPosition.get(param);
		
		if (positions == null) {
			return;
		}
		
		for (Integer pos : positions) {
			try {
				stats.get(databases).setString(pos, value);
			} catch (SQLException e) {
				ErrorManager.getInstance().exception(e, "Could not set database query data");
				return;
			}
		}
	}
	
	private void internalSetInt(String param, int value) {
		List<Integer> positions = paramPosition.get(param);

		if (positions == null) {
			return;
		}
		
		for (Integer pos : positions) {
			try {
				stats.get(databases).setInt(pos, value);
			} catch (SQLException e) {
				ErrorManager.getInstance().exception(e, "Could not set database query data");
				return;
			}
		}
	}
	
	private void internalSetDouble(String param, double value) {
		List<Integer> positions = paramPosition.get(param);
		
		if (positions == null) {
			return;
		}
		
		for (Integer pos : positions) {
			try {
				stats.get(databases).setDouble(pos, value);
			} catch (SQLException e) {
				ErrorManager.getInstance().exception(e, "Could not set database query data");
				return;
			}
		}
	}
	
	private void internalSetBoolean(String param, Boolean value) {
		List<Integer> positions = paramPosition.get(param);
		
		if (positions == null) {
			return;
		}
		
		for (Integer pos : positions) {
			try {
				stats.get(databases).setBoolean(pos, value);
			} catch (SQLException e) {
				ErrorManager.getInstance().exception(e, "Could not set database query data");
				return;
			}
		}
	}
	
	/**
	 * Turns each :name not preceded by a backslash into '?', numbering positions from 1 in order
	 * of appearance. For "WHERE a = :id OR b = :id", id gets positions 1 and 2. Because the text
	 * shrinks after each replacement, the matcher is reset on the new string and scans again from
	 * the start.
	 */
	private String parse() {
		int positionCounter = 1;
		String q = query;
		q = expandQuery(q);
		
		// The lookbehind needs one character before the colon, so a placeholder at the very start
		// of the text would not match. That never happens in these queries, since they begin with
		// a keyword.
		Pattern paramPattern = Pattern.compile("(?<=[^\\\\]):\\w+");
		Matcher paramMatcher = paramPattern.matcher(q);
		while (paramMatcher.find()) {
			String param = paramMatcher.toMatchResult().group(0);
			param = param.replaceFirst(":", "");
			List position = paramPosition.get(param);
			if (position == null) {
				position = new ArrayList<Integer>();
				paramPosition.put(param, position);
			}
			position.add(positionCounter++);
			
			q = q.substring(0, paramMatcher.start()) + "?" 
					+ q.substring(paramMatcher.end()); 
			//the queries that we are using will change everytime, 
			//we can't just call reset(), we must reset the sequence to look at
			paramMatcher.reset(q); 
		}
		
		q.replaceAll("\\:", ":");
		
		return q;
	}
	
	/**
	 * Repeats the query once per schema with each '#' replaced, joining the copies with " UNION ".
	 * For databases a and b, "SELECT '#' AS database FROM #.t" becomes "SELECT 'a' AS database
	 * FROM a.t UNION SELECT 'b' AS database FROM b.t ", after the trailing "UNION " is removed.
	 */
	private String expandQuery(String query) {
		String expandedQuery = "";
		
		if (databases.isEmpty()) {
			this.useRegisteredDatabases();
		}
		
		for (String database : databases) {
			expandedQuery = expandedQuery.concat(query.replaceAll("#", database));
			expandedQuery = expandedQuery.concat(" UNION ");
		}
		
		//remove trailing UNION
		expandedQuery = expandedQuery.replaceFirst("UNION $", "");
		
		return expandedQuery;
	}
	
	/**
	 * Closes every cached statement and empties the cache. A close failure is reported, and the
	 * remaining statements stay in the map.
	 */
	public void close() {
		try {
			for (Map.Entry entry : stats.entrySet()) {
				((PreparedStatement)entry.getValue()).close();
			}
			stats.clear();
		} catch (SQLException e) {
			ErrorManager.getInstance().exception(e, "Could not close database statement");
		}
		
	}
	
	/**
	 * Pairs a bound value with one of the five type tags below, which makeStatement uses to choose
	 * the JDBC setter.
	 */
	private class Data {
		private int type;
		private Object data;
		
		private static final int NULL = 0;
		private static final int STRING = 1;
		private static final int INT = 2;
		private static final int DOUBLE = 3;
		private static final int BOOLEAN = 4;
		
		public Data(Object data, int type) {
			this.type = type;
			this.data = data;
		}

		public Object getData() {
			return data;
		}

		public void setData(Object data) {
			this.data = data;
		}

		public int getType() {
			return type;
		}

		public void setType(int type) {
			this.type = type;
		}
	}
}

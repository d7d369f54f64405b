package telrenor.jcyclinglog;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Database Connectivity layer for Java. This class represents the connection
 * to the database for other java classes to use.
 */
public class JDBCAdapter {

	/**
	 * Row loops iterate resultSet from statement while writes go through statement2. Executing on
	 * the same statement would close the open result set.
	 */
	Connection connection;
	Statement statement;
	Statement statement2;
	ResultSet resultSet;
	String columnNames[] = {};
	ResultSetMetaData metaData;

	/**
	 * Database Connectivity layer constructor. <br>
	 * <br>
	 * First we must load the database driver via 'Class.forName('...'')'.<br>
	 * <br>
	 *
	 * @param databaseURL       URL for the database
	 * @param driverName        Name of the driver
	 * @param userName          Username for the database
	 * @param passWord          Password for the database
	 */
	public JDBCAdapter(String databaseURL, String driverName, String userName,
			String passWord) {

		// If the driver or the connection fails, the fields stay null, and later queries print a
		// message and return.
		try {
			Class.forName(driverName);
			System.out.println("Opening db connection");
			connection = DriverManager.getConnection(databaseURL, userName,
					passWord);
			statement = connection.createStatement();
			statement2 = connection.createStatement();
		} catch (ClassNotFoundException ex) {
			System.err.println("Cannot find the database driver classes.");
			System.err.println(ex);
		} catch (SQLException ex) {
			System.err.println("Cannot connect to this database.");
			System.err.println(ex);
		}
	}

	/**
	 * Executes a SQL query. <br>
	 * <br>
	 * <br>
	 *
	 * @param query      SQL statement to be executed.
	 *
	 * @see      #execute
	 *
	 */
	public void executeQuery(String query) {

		if (connection == null || statement == null) {
			System.err.println("There is no database to execute the query.");
			return;
		}

		try {

			// This replaces resultSet and columnNames, which callers read right after. On an
			// SQLException the previous values are kept.
			resultSet = statement.executeQuery(query);

			metaData = resultSet.getMetaData();

			int numberOfColumns = metaData.getColumnCount();

			columnNames = new String[numberOfColumns];

			// Get the column names and cache them.
			for (int column = 0; column < numberOfColumns; column++) {
				// JDBC columns are 1-based, while the cache is 0-based.
				columnNames[column] = metaData.getColumnLabel(column + 1);
				System.out.println("Column Name: " + columnNames[column]);
			}

		} catch (SQLException ex) {
			System.err.println(ex);
		}

	}

	/**
	 * Executes another SQL query. <br>
	 * <br>
	 * <br>
	 *
	 * @param query  SQL statement to be executed.
	 *
	 * @see      #executeQuery
	 *
	 */
	public boolean execute(String query) {

		boolean done = false;

		if (connection == null || statement2 == null) {
			System.err.println("There is no database to execute the query.");
			return done;
		}

		try {
			// The result is true only when the statement produced a result set. It is false for
			// updates, counts and any failure.
			done = statement2.execute(query);
		} catch (SQLException ex) {
			System.err.println(ex);
		}

		return done;

	}

	// Escapes a value for use inside a quoted SQL string literal
	private static String escapeSql(Object value) {
		// For example, a\b'c becomes a\\b''c.
		return String.valueOf(value).replace("\\", "\\\\").replace("'", "''");
	}

	/**
	 * Set user data <br>
	 * <br>
	 */
	public void setUserData(Wielertoerist wt) {
		try {

			String user = wt.getUser();

			// The leading % makes the name match as a suffix, and only the first matching row is
			// used.
			String query = "SELECT wt_pid,cookie_wt,wielertoerist_data FROM wt_user WHERE name like '%"
					+ escapeSql(user) + "'";

			System.out.println(query);
			executeQuery(query);

			if (resultSet.next()) {

				// This loop only prints each column value of the row.
				for (int i = 1; i <= getColumnCount(); i++) {
					System.out.println(resultSet.getObject(columnNames[i - 1]));
					if (resultSet.getObject(i) == null) {
					} else {
					}
				}

				wt.setUserData(resultSet.getObject("wt_pid"),
						resultSet.getObject("cookie_wt"), resultSet
								.getObject("wielertoerist_data"));

			}
		} catch (SQLException ex) {
			System.err.println(ex);
		} catch (Exception ex) {
			System.err.println(ex);
		}
	}

	/**
	 * Upload training <br>
	 * <br>
	 */
	public void uploadTraining(Wielertoerist wt) {
		try {

			Integer pid = wt.getUserPid();

			// Only trainings whose tid has no wt_traininglog entry for this pid are selected. The
			// INSERT below records each one, so it is uploaded once.
			String query = "SELECT tid,date,DAY(date),MONTH(date),YEAR(date),training_type+0,time,HOUR(time),MINUTE(time),SECOND(time),distance,heart_rate,elevation,feeling,comment "
					+ "FROM cyclinglog "
					+ "WHERE tid not in (SELECT tid FROM wt_traininglog WHERE wt_pid = "
					+ pid + ")";

			System.out.println(query);
			executeQuery(query);

			while (resultSet.next()) {

				for (int i = 1; i <= getColumnCount(); i++) {
					System.out.println(resultSet.getObject(columnNames[i - 1]));
					if (resultSet.getObject(i) == null) {
					} else {
					}
				}

				// The cast requires the driver to return training_type+0 as a Double, and intValue
				// truncates it.
				Integer type = new Integer(((Double) resultSet.getObject("training_type+0")).intValue());

				System.out.println(type);

				// Elevation, feeling and comment are selected but passed as null.
				wt.addTraining(resultSet.getObject("DAY(date)"), resultSet
						.getObject("MONTH(date)"), resultSet
						.getObject("YEAR(date)"), type, resultSet
						.getObject("HOUR(time)"), resultSet
						.getObject("MINUTE(time)"), resultSet
						.getObject("SECOND(time)"),
						resultSet.getObject("distance"), resultSet
								.getObject("heart_rate"), null, null, null);

				// The remote id is looked up by date after adding, so it depends on that date
				// identifying the new training.
				Integer tid = wt.getTrainingId(resultSet.getObject("date"));

				System.out.println(tid);

				// The local record is written only after addTraining returns. If addTraining
				// throws, the loop stops, and the row is selected again on the next run.
				query = "INSERT INTO wt_traininglog "
						+ "(wt_tid,tid,wt_pid,date,training_type,time,distance,heart_rate) " + "VALUES ("
						+ tid + "," + resultSet.getObject("tid") + "," + pid
						+ ",'" + resultSet.getObject("date") + "'," + type
						+ ",'" + resultSet.getObject("time") + "',"
						+ resultSet.getObject("distance") + ","
						+ resultSet.getObject("heart_rate") + ")";

				System.out.println(query);
				execute(query);

			}
		} catch (SQLException ex) {
			System.err.println(ex);
		} catch (Exception ex) {
			System.err.println(ex);
		}
	}

	/**
	 * Update training <br>
	 * <br>
	 */
	public void updateTraining(Wielertoerist wt) {
		try {

			Integer pid = wt.getUserPid();

			String query = "SELECT t1.tid,t2.wt_tid,t1.date,DAY(t1.date),MONTH(t1.date), YEAR(t1.date),t1.bike_type,t1.training_type+0,t1.time,HOUR(t1.time), MINUTE(t1.time),SECOND(t1.time),t1.distance, t1.heart_rate,t1.elevation,t1.feeling,t1.comment "
					+ "FROM cyclinglog AS t1, wt_traininglog AS t2 "
					+ "WHERE t1.tid = t2.tid AND t2.wt_pid = " + pid;

			System.out.println(query);
			executeQuery(query);

			while (resultSet.next()) {

				for (int i = 1; i <= getColumnCount(); i++) {
					System.out.println(resultSet.getObject(columnNames[i - 1]));
					if (resultSet.getObject(i) == null) {
					} else {
					}
				}

				// The result column labels include the t1. prefix, as written in the SELECT.
				Integer type = new Integer(((Double) resultSet.getObject("t1.training_type+0")).intValue());

				System.out.println(type);

				wt.updateTraining(resultSet.getObject("wt_tid"), resultSet
						.getObject("DAY(t1.date)"), resultSet
						.getObject("MONTH(t1.date)"), resultSet
						.getObject("YEAR(t1.date)"), type, resultSet
						.getObject("HOUR(t1.time)"), resultSet
						.getObject("MINUTE(t1.time)"), resultSet
						.getObject("SECOND(t1.time)"), resultSet
						.getObject("distance"),
						resultSet.getObject("heart_rate"), null, null, null);

				// After each remote update the local comment is reset to empty.
				query = "UPDATE wt_traininglog SET comment='' WHERE wt_tid="
						+ resultSet.getObject("wt_tid");

				System.out.println(query);
				execute(query);

			}
		} catch (SQLException ex) {
			System.err.println(ex);
		} catch (Exception ex) {
			System.err.println(ex);
		}
	}

	/**
	 * Delete training <br>
	 * <br>
	 */
	public void deleteTraining(Wielertoerist wt) {
		try {

			Integer pid = wt.getUserPid();

			String query = "SELECT wt_tid FROM wt_traininglog WHERE  wt_pid =  " + pid;

			System.out.println(query);
			executeQuery(query);

			while (resultSet.next()) {

				for (int i = 1; i <= getColumnCount(); i++) {
					System.out.println(resultSet.getObject(columnNames[i - 1]));
					if (resultSet.getObject(i) == null) {
					} else {
					}
				}

				// The remote delete comes first, and the local row is removed only after it
				// returns, so a failure leaves the mapping in place for a later run.
				wt.deleteTraining(resultSet.getObject("wt_tid"));

				query = "DELETE FROM wt_traininglog WHERE wt_tid = "
						+ resultSet.getObject("wt_tid");

				System.out.println(query);
				execute(query);

			}
		} catch (SQLException ex) {
			System.err.println(ex);
		} catch (Exception ex) {
			System.err.println(ex);
		}
	}

	/**
	 * Close connection. <br>
	 * <br>
	 * <br>
	 *
	 * @see      #JDBCAdapter
	 *
	 */
	public void close() throws SQLException {
		System.out.println("Closing db connection");
		if (resultSet != null) {
			resultSet.close();
		}
		statement.close();
		connection.close();
	}

	/**
	 * Empty everything. <br>
	 * <br>
	 * <br>
	 *
	 * @see      #JDBCAdapter
	 *
	 */
	protected void finalize() throws Throwable {
		close();
		super.finalize();
	}

	/**
	 * Returns column names to the cyclinglog
	 *
	 * @return 		name of the column of the cyclinglog
	 */
	public String getColumnName(int column) {
		if (columnNames[column] != null) {
			return columnNames[column];
		} else {
			return "";
		}
	}

	/**
	 * Returns the number of columns in the cyclinglog
	 *
	 * @return 			number of columns in the cyclinglog
	 */
	public int getColumnCount() {
		return columnNames.length;
	}
}

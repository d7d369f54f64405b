/*
 * Runs JDBCAdapter against the test database and a fresh WielertoeristSite for each test. It
 * checks that trainings in cyclinglog reach the site once, are updated and deleted there, and are
 * mapped to site ids in wt_traininglog. The update helper binds values into prepared statements
 * and keeps the generated tid of each cyclinglog insert. After every test, removeOwnRows deletes
 * those rows, then the mapping and user rows of TEST_PID. siteLog reads what the site holds back
 * through CyclingLogModel, which gives each check a view of the upload that does not come from the
 * database.
 */
package telrenor.jcyclinglog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.WielertoeristSite;

/**
 * JDBCAdapter against the test database, with the schema of schema.sql loaded, and the site
 * stand-in, a new one for each test. Each test removes the rows it wrote.
 */
public class JDBCAdapterTest {

	private static final String URL = "jdbc:mysql://localhost:3306/test";
	private static final String DRIVER = "com.mysql.jdbc.Driver";
	/**
	 * Users this class inserts get this pid, so removeOwnRows can delete them and their mappings
	 * by pid.
	 */
	private static final int TEST_PID = 9731;

	private WielertoeristSite site;
	private JDBCAdapter db;
	/**
	 * JUnit makes a new instance for each test, so this list holds only the current test's tids.
	 */
	private Vector ownTids = new Vector();

	@Before
	public void connect() throws Exception {
		// A new server for each test also repoints the proxy port, so every test starts with an
		// empty site.
		site = WielertoeristTest.startSite();
		db = new JDBCAdapter(URL, DRIVER, "test", "test");
	}

	@After
	public void removeOwnRows() throws Exception {
		// Trainings are deleted first, by tid, then the mapping and user rows by pid. The
		// connection is closed last because these deletes use it.
		for (int i = 0; i < ownTids.size(); i++) {
			update("DELETE FROM cyclinglog WHERE tid = ?", ownTids.elementAt(i));
		}
		update("DELETE FROM wt_traininglog WHERE wt_pid = ?", Integer.valueOf(TEST_PID));
		update("DELETE FROM wt_user WHERE wt_pid = ?", Integer.valueOf(TEST_PID));
		db.connection.close();
		site.stop();
	}

	private PreparedStatement prepare(String sql, Object[] values) throws Exception {
		// Generated keys are requested on every statement so that update can read the tid of a new
		// training.
		PreparedStatement statement = db.connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
		for (int i = 0; i < values.length; i++) {
			statement.setObject(i + 1, values[i]);
		}
		return statement;
	}

	/** Runs sql, keeping the tid of a training it inserts for removeOwnRows. */
	private void update(String sql, Object... values) throws Exception {
		PreparedStatement statement = prepare(sql, values);
		statement.executeUpdate();
		ResultSet keys = statement.getGeneratedKeys();
		// Only cyclinglog inserts are kept. Other inserts, such as a wt_user row, are removed by
		// pid instead.
		if (sql.startsWith("INSERT INTO cyclinglog") && keys.next()) {
			ownTids.addElement(Integer.valueOf(keys.getInt(1)));
		}
	}

	/** The first column of each row that sql selects, as text. */
	private Vector query(String sql, Object... values) throws Exception {
		ResultSet resultSet = prepare(sql, values).executeQuery();
		Vector rows = new Vector();
		while (resultSet.next()) {
			// getString turns every column into text, so a numeric wt_pid arrives as a String and
			// must be parsed, as mainUploadsEachNewTrainingOnce does.
			rows.addElement(resultSet.getString(1));
		}
		return rows;
	}

	private void insertTraining(String date, double type, String time, double distance, Integer heartRate) throws Exception {
		// Bike type, elevation, feeling and comment are fixed. Only date, training type, time,
		// distance and heart rate vary, and a null heart rate is bound as given.
		update("INSERT INTO cyclinglog (date,bike_type,training_type,time,distance,heart_rate,elevation,feeling,comment) "
				+ "VALUES (?,'race',?,?,?,?,300,'8','test ride')", date, Double.valueOf(type), time,
				Double.valueOf(distance), heartRate);
	}

	/** The site's export of pid, one "date distance" per training. */
	private static Vector siteLog(Object pid) {
		// Building the model fetches the pid's export. Each entry joins column 0, the date, with
		// column 4, the distance as a Double, so 42.5 reads as "42.5".
		CyclingLogModel model = new CyclingLogModel(new Wielertoerist("test rider", pid, "c", "d"));
		Vector log = new Vector();
		for (int row = 0; row < model.getRowCount(); row++) {
			log.addElement(model.getValueAt(row, 0) + " " + model.getValueAt(row, 4));
		}
		return log;
	}

	/** A rider of the tests' own pid, logged in, whose trainings are uploaded. */
	private Wielertoerist uploadedRider() throws Exception {
		update("INSERT INTO wt_user (name,wt_pid,cookie_wt,wielertoerist_data) VALUES ('jdbc test rider',?,'c','d')",
				Integer.valueOf(TEST_PID));
		insertTraining("2026-10-01", 3, "01:00:00", 30.5, Integer.valueOf(140));
		// The rider is built from the name alone; the upload below still lands under TEST_PID,
		// because setUserData runs before login.
		Wielertoerist wt = new Wielertoerist("jdbc test rider");
		db.setUserData(wt);
		wt.login();
		db.uploadTraining(wt);
		return wt;
	}

	@Test
	public void mainUploadsEachNewTrainingOnce() throws Exception {
		// An existing rider whose name ends in demo rider is reused. Only when none exists is one
		// inserted under TEST_PID, which removeOwnRows then deletes.
		boolean ownRider = query("SELECT wt_pid FROM wt_user WHERE name like '%demo rider'").isEmpty();
		if (ownRider) {
			update("INSERT INTO wt_user (name,wt_pid,cookie_wt,wielertoerist_data) VALUES ('demo rider',?,'c','d')",
					Integer.valueOf(TEST_PID));
		}
		Object pid = Integer.valueOf((String) query("SELECT wt_pid FROM wt_user WHERE name like '%demo rider'").elementAt(0));
		// Mappings that existed before the test are set aside so the finally block removes only
		// those this test adds. A reused rider's pid is not TEST_PID, so removeOwnRows would not
		// catch them.
		Set mappedBefore = new HashSet(query("SELECT tid FROM wt_traininglog WHERE wt_pid = ?", pid));
		insertTraining("2026-09-01", 3, "01:20:54", 42.5, Integer.valueOf(150));
		insertTraining("2026-09-02", 5, "00:45:00", 9.5, null);
		try {
			// main runs twice, with the export read between the runs; the second run must add
			// neither a mapping row nor a training on the site.
			Wielertoerist.main(new String[0]);
			Vector log = siteLog(pid);
			Wielertoerist.main(new String[0]);

			for (int i = 0; i < ownTids.size(); i++) {
				Vector siteIds = query("SELECT wt_tid FROM wt_traininglog WHERE wt_pid = ? AND tid = ?", pid, ownTids.elementAt(i));
				assertEquals(1, siteIds.size());
				// A positive site id shows the training was found; getTrainingId gives 0 for a day
				// with no training.
				assertTrue(Integer.parseInt((String) siteIds.elementAt(0)) > 0);
			}
			assertTrue(log.contains("2026-09-01 42.5"));
			assertTrue(log.contains("2026-09-02 9.5"));
			assertEquals(log, siteLog(pid));
		} finally {
			Vector mapped = query("SELECT tid FROM wt_traininglog WHERE wt_pid = ?", pid);
			for (int i = 0; i < mapped.size(); i++) {
				if (!mappedBefore.contains(mapped.elementAt(i))) {
					update("DELETE FROM wt_traininglog WHERE wt_pid = ? AND tid = ?", pid, mapped.elementAt(i));
				}
			}
		}
	}

	@Test
	public void updateSendsTheChangedTrainingAndResetsTheComment() throws Exception {
		Wielertoerist wt = uploadedRider();
		assertTrue(siteLog(Integer.valueOf(TEST_PID)).contains("2026-10-01 30.5"));
		// The training moves a day and its distance goes from 30.5 to 33.25, and the mapping's
		// comment is set to "changed". After updateTraining the site holds only the new values and
		// the comment is empty.
		update("UPDATE cyclinglog SET distance = ?, date = ? WHERE tid = ?", Double.valueOf(33.25), "2026-10-02",
				ownTids.elementAt(0));
		// The only mapping row under TEST_PID is the one the upload made.
		update("UPDATE wt_traininglog SET comment = ? WHERE wt_pid = ?", "changed", Integer.valueOf(TEST_PID));

		db.updateTraining(wt);

		Vector log = siteLog(Integer.valueOf(TEST_PID));
		assertTrue(log.contains("2026-10-02 33.25"));
		assertFalse(log.contains("2026-10-01 30.5"));
		assertEquals("", query("SELECT comment FROM wt_traininglog WHERE wt_pid = ? AND tid = ?", Integer.valueOf(TEST_PID),
				ownTids.elementAt(0)).elementAt(0));
	}

	@Test
	public void deleteRemovesTheTrainingsFromTheSiteAndTheMapping() throws Exception {
		Wielertoerist wt = uploadedRider();
		assertFalse(siteLog(Integer.valueOf(TEST_PID)).isEmpty());

		// deleteTraining must clear both the rider's trainings on the site and its mapping rows.
		db.deleteTraining(wt);

		assertTrue(siteLog(Integer.valueOf(TEST_PID)).isEmpty());
		assertTrue(query("SELECT wt_tid FROM wt_traininglog WHERE wt_pid = ?", Integer.valueOf(TEST_PID)).isEmpty());
	}

	@Test
	public void plainQueriesAndAWrongPassword() throws Exception {
		db.executeQuery("SELECT 1 AS one, 'a' AS two");
		assertEquals(2, db.getColumnCount());
		// Column indexes start at 0, so index 1 is the alias two.
		assertEquals("two", db.getColumnName(1));
		// execute returns true when the statement yields rows and false for a DELETE, even one
		// that matches nothing.
		assertTrue(db.execute("SELECT 1"));
		assertFalse(db.execute("DELETE FROM wt_user WHERE 1 = 0"));

		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// The adapter reports failures on System.err instead of throwing, so the stream is
		// captured here and restored in finally.
		System.setErr(new PrintStream(printed, true));
		try {
			// The wrong password makes the constructor print the connect error. The query after it
			// prints the no-database error, and execute returns false.
			JDBCAdapter wrong = new JDBCAdapter(URL, DRIVER, "test", "wrong password");
			wrong.executeQuery("SELECT 1");
			assertFalse(wrong.execute("SELECT 1"));
		} finally {
			System.setErr(err);
		}
		assertTrue(printed.toString().contains("Cannot connect to this database."));
		assertTrue(printed.toString().contains("There is no database to execute the query."));
	}
}

/*
 * Checks Wielertoerist's session rules, its training-id lookup, and how CyclingLogModel turns the
 * site's export into rows. All of it runs against one WielertoeristSite started for the whole
 * class. Each test uses its own pid, so the trainings that tests add to the shared server stay
 * apart. Two tests point http.proxyPort elsewhere for a while and restore the class server's port
 * in finally, because the property is global to the JVM.
 */
package telrenor.jcyclinglog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import stubs.WielertoeristSite;

/**
 * The rules of Wielertoerist and CyclingLogModel, against the site stand-in.
 */
public class WielertoeristTest {

	private static WielertoeristSite site;

	/** Starts a site stand-in on a free port and points Wielertoerist's proxy at it. */
	static WielertoeristSite startSite() throws Exception {
		WielertoeristSite started = new WielertoeristSite(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(started.getPort()));
		return started;
	}

	@BeforeClass
	public static void start() throws Exception {
		site = startSite();
	}

	@AfterClass
	public static void stopSite() {
		site.stop();
	}

	/**
	 * The server answers 403 when it does not know the session cookie, and the test expects
	 * getTrainingId to surface that as an IOException. Returning normally fails the test.
	 */
	private static void assertRefused(Wielertoerist wt) throws Exception {
		try {
			wt.getTrainingId("2026-01-01");
			fail("a request without a session went through");
		} catch (IOException expected) {
		}
	}

	@Test
	public void requestsNeedALoginUntilLogout() throws Exception {
		Wielertoerist wt = new Wielertoerist("test rider", Integer.valueOf(720), "c", "d");
		assertRefused(wt);
		wt.login();
		// Logged in, but with no training on that day, the id is 0. After logout the server has
		// dropped the session and refuses the request again.
		assertEquals(Integer.valueOf(0), wt.getTrainingId("2026-01-01"));
		wt.logout();
		assertRefused(wt);
	}

	@Test
	public void loginKeepsTheSessionCookieWithoutAttributesAndBesideOthers() throws Exception {
		final Vector cookieHeaders = new Vector();
		// This server sends the session cookie bare, then a second cookie with a path attribute,
		// and records every request's Cookie header. The last recorded header must end with ";
		// PHPSESSID=abc", so the session value was kept without attributes and sent after another
		// cookie.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				cookieHeaders.addElement(exchange.getRequestHeaders().getFirst("Cookie"));
				exchange.getResponseHeaders().add("Set-Cookie", "PHPSESSID=abc");
				exchange.getResponseHeaders().add("Set-Cookie", "lang=nl; path=/");
				exchange.sendResponseHeaders(200, -1);
				exchange.close();
			}
		});
		server.start();
		// Only the port changes; the host set by startSite stays.
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		try {
			Wielertoerist wt = new Wielertoerist("test rider", Integer.valueOf(723), "c", "d");
			wt.login();
			wt.logout();
		} finally {
			System.setProperty("http.proxyPort", String.valueOf(site.getPort()));
			server.stop(0);
		}
		assertTrue(cookieHeaders.lastElement().toString().endsWith("; PHPSESSID=abc"));
	}

	@Test
	public void trainingIdIsTheHighestOfThatDayOrZero() throws Exception {
		Wielertoerist wt = new Wielertoerist("test rider", Integer.valueOf(721), "c", "d");
		wt.login();
		wt.addTraining("5", "11", "2026", "1", "1", "0", "0", "30", null, null, null, null);
		Integer first = wt.getTrainingId("2026-11-05");
		wt.addTraining("5", "11", "2026", "2", "2", "0", "0", "60", null, null, null, null);
		Integer second = wt.getTrainingId("2026-11-05");
		wt.addTraining("6", "11", "2026", "2", "2", "0", "0", "60", null, null, null, null);

		// The server numbers trainings one by one, so the second training of the day is one above
		// the first. The next day's training leaves this day's answer, the highest id of the day,
		// unchanged.
		assertEquals(first.intValue() + 1, second.intValue());
		assertEquals(second, wt.getTrainingId("2026-11-05"));
		assertEquals(Integer.valueOf(0), wt.getTrainingId("2026-11-04"));
	}

	@Test
	public void modelGivesACommentlessRowTenColumnsAndReadsNumbersAsDouble() throws Exception {
		Wielertoerist wt = new Wielertoerist("test rider", Integer.valueOf(722), "c", "d");
		wt.login();
		// Worked: 45 km in 1 h 30 min gives the speed column 45 × 3600 / 5400 = 30, read as a
		// Double like the other cells in columns 4 to 8.
		wt.addTraining("7", "11", "2026", "4", "1", "30", "0", "45", "150", null, null, null);
		wt.addTraining("8", "11", "2026", "4", "1", "0", "0", "20", null, null, "7", "easy");

		CyclingLogModel model = new CyclingLogModel(new Wielertoerist("test rider", Integer.valueOf(722), "c", "d"));

		assertEquals(2, model.getRowCount());
		assertEquals(10, model.getColumnCount());
		assertEquals(10, ((Vector) model.rows.elementAt(0)).size());
		// The first training has no comment, yet its row still has all 10 cells, the last one an
		// empty string.
		assertEquals("", model.getValueAt(0, 9));
		assertEquals("easy", model.getValueAt(1, 9));
		assertEquals("01:30:00", model.getValueAt(0, 3));
		for (int column = 4; column <= 8; column++) {
			assertEquals(Double.class, model.getColumnClass(column));
		}
		assertEquals(Double.valueOf(45), model.getValueAt(0, 4));
		assertEquals(Double.valueOf(30), model.getValueAt(0, 5));
		assertEquals(Double.valueOf(7), model.getValueAt(1, 8));
	}

	@Test
	public void modelOfAnEmptyOrUnreachableLogIsAnEmptyTable() throws Exception {
		CyclingLogModel empty = new CyclingLogModel(new Wielertoerist("test rider", Integer.valueOf(724), "c", "d"));
		assertEquals(10, empty.getColumnCount());
		assertEquals(0, empty.getRowCount());
		// With no rows, the distance column reports Object, where a filled log gives Double.
		assertEquals(Object.class, empty.getColumnClass(4));

		// A port that was just closed has no listener, so the model cannot reach the site. It then
		// has 0 columns and 0 rows, and TableSorter passes on the same 0 columns.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		try {
			CyclingLogModel unreachable = new CyclingLogModel(new Wielertoerist("test rider", Integer.valueOf(724), "c", "d"));
			assertEquals(0, new TableSorter(unreachable).getColumnCount());
			assertEquals(0, unreachable.getRowCount());
		} finally {
			System.setProperty("http.proxyPort", String.valueOf(site.getPort()));
		}
	}
}

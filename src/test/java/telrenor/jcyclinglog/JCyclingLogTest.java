/*
 * Starts the JCyclingLog window over a local WielertoeristSite that holds three trainings of pid
 * 710, then reaches its JTable through the frame, the applet and the scroll pane. Cells are read
 * through the table's view, and header clicks are sent as MouseEvents on the event thread, so each
 * check sees the finished sort. The window, table and server are static and shared by both tests.
 * The header test ends sorted back to newest first, the order the first test expects, so either
 * run order passes.
 */
package telrenor.jcyclinglog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JApplet;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.WielertoeristSite;

/**
 * The window as main opens it, over the site stand-in holding three trainings of pid 710.
 */
public class JCyclingLogTest {

	private static WielertoeristSite site;
	private static JFrame frame;
	private static JTable table;

	@BeforeClass
	public static void openWindow() throws Exception {
		// The server must be running and the proxy properties set before the rider logs in and
		// before main reads the log.
		site = WielertoeristTest.startSite();
		Wielertoerist wt = new Wielertoerist("test rider", Integer.valueOf(710), "c", "d");
		wt.login();
		// The three trainings differ in training type (5, 3, 1) and distance (9.5, 42.5, 100),
		// which the sort checks below rely on.
		wt.addTraining("3", "12", "2026", "5", "0", "45", "0", "9.5", null, null, null, null);
		wt.addTraining("1", "12", "2026", "3", "1", "20", "54", "42.5", "150", null, "8", "ride one");
		wt.addTraining("2", "12", "2026", "1", "2", "0", "0", "100", "140", "800", null, "long");

		JCyclingLog.main(new String[0]);
		for (Frame each : Frame.getFrames()) {
			if (each.getTitle().equals("JCyclingLog")) {
				frame = (JFrame) each;
			}
		}
		JApplet applet = (JApplet) frame.getContentPane().getComponent(0);
		table = (JTable) ((JScrollPane) applet.getContentPane().getComponent(0)).getViewport().getView();
		// An empty task passed to invokeAndWait returns only after the events already queued on
		// the event thread, such as those from opening the window, have run.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
			}
		});
	}

	@AfterClass
	public static void closeWindow() {
		frame.dispose();
		site.stop();
	}

	/**
	 * Values come through the table in view order and as text, so a Double distance reads as
	 * "42.5".
	 */
	private static Vector column(int column) {
		Vector values = new Vector();
		for (int row = 0; row < table.getRowCount(); row++) {
			values.addElement(table.getValueAt(row, column).toString());
		}
		return values;
	}

	private static Vector widths() {
		Vector widths = new Vector();
		for (int column = 0; column < table.getColumnCount(); column++) {
			widths.addElement(Integer.valueOf(table.getColumnModel().getColumn(column).getPreferredWidth()));
		}
		return widths;
	}

	/**
	 * invokeAndWait lets the header handle the click, and any sort it starts, before the caller's
	 * assertions run; y 5 lies inside the header row.
	 */
	private static void click(final int x, final int modifiers) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				JTableHeader header = table.getTableHeader();
				header.dispatchEvent(new MouseEvent(header, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(),
						modifiers, x, 5, 1, false));
			}
		});
	}

	private static void clickColumn(int column, int modifiers) throws Exception {
		click((int) table.getTableHeader().getHeaderRect(column).getCenterX(), modifiers);
	}

	@Test
	public void opensWithTheLogNewestFirstAndSizedColumns() {
		assertTrue(frame.isVisible());
		assertEquals(10, table.getColumnCount());
		// Rows start newest first, as the window opens them.
		assertEquals("[2026-12-03, 2026-12-02, 2026-12-01]", column(0).toString());
		// The training added without a comment shows as an empty string.
		assertEquals("[, long, ride one]", column(9).toString());
		// initColumnSizes sizes the comment column for its long sample value, far past the default 75
		assertTrue(table.getColumnModel().getColumn(9).getPreferredWidth() > 300);
	}

	@Test
	public void headerClicksSortTextUpAndNumbersDownAndShiftTheOtherWay() throws Exception {
		Vector widths = widths();

		// Worked: a plain click sorts the numeric distance column down to 100.0, 42.5, 9.5. Column
		// 2, holding "5", "3", "1", sorts up as text to 1, 3, 5.
		clickColumn(4, 0);
		assertEquals("[100.0, 42.5, 9.5]", column(4).toString());
		clickColumn(2, 0);
		assertEquals("[1, 3, 5]", column(2).toString());
		// Shift reverses each direction: distance goes up, and the date column goes down, back to
		// newest first.
		clickColumn(4, InputEvent.SHIFT_DOWN_MASK);
		assertEquals("[9.5, 42.5, 100.0]", column(4).toString());
		clickColumn(0, InputEvent.SHIFT_DOWN_MASK);
		assertEquals("[2026-12-03, 2026-12-02, 2026-12-01]", column(0).toString());

		// An x past the total column width hits no column, so the order stays as it was.
		click(table.getColumnModel().getTotalColumnWidth() + 10, 0);
		assertEquals("[2026-12-03, 2026-12-02, 2026-12-01]", column(0).toString());
		// A sort changes the data only, so the widths set by initColumnSizes stay
		assertEquals(widths, widths());
	}
}

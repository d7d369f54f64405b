/*
 * Shows the cycling log in a sortable Swing table, as an applet or, through main, as a standalone
 * window. init builds the model from a Wielertoerist source, wraps it in a TableSorter that the
 * JTable displays, sizes columns from sample values and sorts once. Header clicks then convert the
 * view column to a model column and re-sort the sorter.
 */
package telrenor.jcyclinglog;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BoxLayout;
import javax.swing.JApplet;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Cycling Log Manager. This class represents the main window or frame holding
 * the different widgets.<br>
 * <br>
 * The cycling log is fetched from the wielertoerist.be website and
 * displayed in a sortable table.<br>
 * <br>
 * Depends On:<br>
 * <ul>
 *   <li><code>CyclingLogModel</code> for MVC implementation.</li>
 * </ul>
 *
 * @see      Wielertoerist
 * @see      TableSorter
 */
public class JCyclingLog extends JApplet {

	private CyclingLogModel cyclingLogModel;
	private TableSorter cyclingLogSorter;

	private JScrollPane jScrollPane1;
	private JTable jTableList;

	/**
	 * Sets up the components of the applet.
	 */
	public void init() {

		// Setup errors are printed instead of escaping init, leaving a partly built or empty
		// applet.
		try {
			initComponents();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initComponents() {
		jScrollPane1 = new JScrollPane();
		jTableList = new JTable();

		getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.LINE_AXIS));

		// jTableList
		jScrollPane1.setPreferredSize(new Dimension(453, 403));
		// The model logs in, downloads and parses during construction, so init blocks until this
		// finishes; on failure the table has no columns.
		cyclingLogModel = new CyclingLogModel(new Wielertoerist("Sample Rider", Integer.valueOf(710),
				"WT_COOKIE_PLACEHOLDER", "a%3A2%3A%7Bs%3A11%3A%22autologinid%22%3Bs%3A0%3A%22%22%3Bs%3A6%3A%22userid%22%3Bi%3A-1%3B%7D"));
		cyclingLogSorter = new TableSorter(cyclingLogModel);
		jTableList.setModel(cyclingLogSorter);
		// Runs after setModel so the JTable already has one TableColumn per model column to size.
		initColumnSizes(jTableList, cyclingLogModel);

		System.out.println("Sorting ...");
		cyclingLogSorter.sortByColumn(0, false);

		// Auto-resize is off so the preferred widths from initColumnSizes are kept.
		jTableList.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		jTableList.setShowHorizontalLines(false);
		jTableList.setShowVerticalLines(false);
		jTableList.getTableHeader().setReorderingAllowed(false);
		jTableList.getTableHeader().setResizingAllowed(false);
		jTableList.getTableHeader().addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent evt) {
				jTableListTableHeaderMouseClicked(evt);
			}
		});

		jScrollPane1.setViewportView(jTableList);

		getContentPane().add(jScrollPane1);

	}

	private void jTableListTableHeaderMouseClicked(MouseEvent evt) {
		TableColumnModel columnModel = jTableList.getColumnModel();
		int viewColumn = columnModel.getColumnIndexAtX(evt.getX());
		int column = jTableList.convertColumnIndexToModel(viewColumn);
		// getColumnIndexAtX gives -1 for a click past the last column, and that stays -1 after
		// conversion.
		if (evt.getClickCount() == 1 && column != -1) {
			Class type = cyclingLogModel.getColumnClass(column);

			System.out.println("Sorting ...");
			// Shift flips the direction: String columns sort ascending without Shift, all other
			// classes descending; e.g. a plain click on a Double column passes false.
			int shiftPressed = evt.getModifiers() & MouseEvent.SHIFT_MASK;
			boolean ascending = (shiftPressed == 0);
			if (type == String.class) {
				cyclingLogSorter.sortByColumn(column, ascending);
			} else {
				cyclingLogSorter.sortByColumn(column, !ascending);
			}
		}
	}

	private void initColumnSizes(JTable table, CyclingLogModel model) {
		TableColumn column = null;
		Component comp = null;
		int headerWidth = 0;
		int cellWidth = 0;
		Object[] longValues = CyclingLogModel.longValues;
		TableCellRenderer headerRenderer = table.getTableHeader()
				.getDefaultRenderer();

		// Each model column reads longValues[i], so the model may have at most ten columns.
		for (int i = 0; i < model.getColumnCount(); i++) {
			column = table.getColumnModel().getColumn(i);

			comp = headerRenderer.getTableCellRendererComponent(null, column
					.getHeaderValue(), false, false, 0, 0);
			headerWidth = comp.getPreferredSize().width;

			comp = table.getDefaultRenderer(model.getColumnClass(i))
					.getTableCellRendererComponent(table, longValues[i], false,
							false, 0, i);
			cellWidth = comp.getPreferredSize().width;

			// Example: header width 60, sample width 80, intercell spacing 1 gives max(62, 80) + 2
			// = 82.
			column
					.setPreferredWidth(Math.max(headerWidth + 2, cellWidth)
							+ table.getIntercellSpacing().width * 2);
		}

	}

	/**
	 * Run the JCyclingLog cycling log manager application.
	 */
	public static void main(String[] args) {
		JApplet applet = new JCyclingLog();
		JFrame frame = new JFrame("JCyclingLog");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.getContentPane().add(applet);
		frame.setSize(639, 530);
		// init and start are called by hand, as a browser would, before the frame is shown.
		applet.init();
		applet.start();
		frame.setVisible(true);
	}

}

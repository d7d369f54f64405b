package telrenor.jcyclinglog;

import java.io.BufferedReader;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

/**
 * Cycling Log model. This class represents the model of the cycling log for
 * display in an JTable.<br>
 * <br>
 * The cycling log is fetched from the wielertoerist.be website and
 * parsed.<br>
 * <br>
 * Depends On:<br>
 * <ul>
 *   <li><code>Wielertoerist</code> for login and fetching the raw
 *   traininglog data.</li>
 * </ul>
 *
 * @see      JDBCAdapter
 */
public class CyclingLogModel extends AbstractTableModel {
	public Vector columnNames = new Vector();
	protected Vector rows = new Vector();

	private Wielertoerist wt;

	// Only used for better columns widths (auto-resize can only shrink, should
	// give minimum sufficient room)
	public static Object[] longValues = { "2004-12-27", "Fietsen",
			"Interval Anaeroob", "01:20:54", new Double("125.9"), new Double(
					"30.62"), new Double("0"), new Double("169"), new Double("10"),
			"hybride: woon-werk + grote nete, netekanaal, albertkanaal, kleine nete" };

	private static final short NO_ENTRY = 0;
	private static final short COLUMNNAME_ENTRY = 2;
	private static final short ROW_ENTRY = 3;

	/**
	 * With a null source, or when login, fetch or parsing fails before a header row is seen,
	 * columnNames and rows stay empty.
	 */
	public CyclingLogModel(Wielertoerist wt) {
		if (wt != null) {
			this.wt = wt;
			parse();
		}
	}

	protected void parse() {
		try {
			System.out.println("Login");
			wt.login();
			System.out.println("Get Traininglog");
			wt.getTrainingLog();

			BufferedReader reader = new BufferedReader(wt.getInputStreamReader());
			ParserDelegator parser = new ParserDelegator();

			// The callback fills columnNames and rows and fires tableChanged on the closing table
			// tag. Passing true makes the parser ignore any charset directive in the page.
			parser.parse(reader, new CallbackHandler(), true);
			reader.close();

		} catch (Exception e) {
			// Any failure in login, fetch or parsing is only printed, and the model keeps whatever
			// was parsed before it.
			System.out.println(e);
		}
	}

	private class CallbackHandler extends HTMLEditorKit.ParserCallback {

		private HTML.Tag tag; // Tag type
		private HTML.Tag lastTag;
		private short state; // for handling extra parser states
		private Vector newRow;

		public CallbackHandler() {
		}

		public void handleText(char[] data, int position) {

			switch (state) {
			case COLUMNNAME_ENTRY:
				System.out.println(data);
				columnNames.addElement(new String(data));
				break;
			case ROW_ENTRY:
				System.out.println(data);
				// The target column is the number of cells already in the row, so each text chunk
				// becomes the next column. Chunks for columns 4 to 8 are parsed as Double.
				switch (newRow.size()) {
				case 0: // date
				case 1: // bike type
				case 2: // training type
				case 3: // time
					newRow.addElement(new String(data));
					break;
				case 4: // distance
				case 5: // average speed
				case 6: // heart rate
				case 7: // altitude
				case 8: // feeling
					if (data.equals("")) {
						newRow.addElement(new Double("0"));
					} else {
						newRow.addElement(new Double(new String(data)));
					}
					break;
				case 9: // comment
					newRow.addElement(new String(data));
					break;
				}
				break;
			case NO_ENTRY:
			default:
				break;
			}

		}

		public void handleStartTag(HTML.Tag htmlTag, MutableAttributeSet attributes, int position) {

			// Only the previous start tag is kept. A TR right after TABLE opens the header row,
			// and a TR right after TD opens a data row.
			lastTag = tag;
			tag = htmlTag;

			// handle the different types of tags
			if (htmlTag == HTML.Tag.TR && lastTag == HTML.Tag.TABLE) {
				state = COLUMNNAME_ENTRY;
				// Starting the header also clears rows, so a second table replaces the data of the
				// first.
				columnNames = new Vector();
				rows = new Vector();
			} else if (htmlTag == HTML.Tag.TR && lastTag == HTML.Tag.TD) {
				state = ROW_ENTRY;
				newRow = new Vector();
			}

		}

		public void handleEndTag(HTML.Tag htmlTag, int position) {

			// If we finished handling text store it appropriately
			if (htmlTag == HTML.Tag.TR) {
				if (state == ROW_ENTRY) {
					// A nine-cell row gets an empty comment, giving ten columns to match
					// longValues. Rows of any other size are stored unchanged.
					if (newRow.size() == 9) {
						newRow.addElement(""); // comment
					}
					rows.addElement(newRow);
				}
				state = NO_ENTRY;
			}

			// fire a tableChanged event if we are done parsing
			if (htmlTag == HTML.Tag.TABLE) {
				CyclingLogModel.this.fireTableChanged(null);
			}
		}

	}

	/**
	 * Returns column names
	 *
	 * @return    column names
	 */
	public String getColumnName(int column) {
		if (columnNames.elementAt(column) != null) {
			return (String) columnNames.elementAt(column);
		} else {
			return "";
		}
	}

	/**
	 * Return columns class depending on object class
	 */
	public Class getColumnClass(int column) {
		// The class in row 0 stands for the whole column and also decides the sort direction in
		// JCyclingLog. An empty log has no row 0, and its columns are plain Objects.
		if (getRowCount() > 0) {
			return getValueAt(0, column).getClass();
		} else {
			return Object.class;
		}
	}

	/**
	 * Returns the number of columns
	 */
	public int getColumnCount() {
		return columnNames.size();
	}

	/**
	 * Returns the number of rows
	 */
	public int getRowCount() {
		return rows.size();
	}

	/**
	 * Returns value of the cell in row aRow and column aColumn
	 */
	public Object getValueAt(int aRow, int aColumn) {
		Vector row = (Vector) rows.elementAt(aRow);
		return row.elementAt(aColumn);
	}
}

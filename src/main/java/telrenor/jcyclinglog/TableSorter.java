package telrenor.jcyclinglog;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

/**
 * Table Sorter. This class shows the rows of another table model in sorted
 * order, leaving that model as it is.<br>
 * <br>
 * Strings are compared as text and numbers by value. Column names, classes
 * and counts are those of the wrapped model.<br>
 *
 * @see      JCyclingLog
 * @see      CyclingLogModel
 */
public class TableSorter extends AbstractTableModel {

	private TableModel model;
	// indexes.elementAt(row) is the model row shown at that row
	private Vector indexes;

	public TableSorter(TableModel model) {
		this.model = model;
		indexes = new Vector();
		for (int row = 0; row < model.getRowCount(); row++) {
			indexes.addElement(Integer.valueOf(row));
		}
	}

	/**
	 * Sorts the rows by column. Only the data changes, so the table keeps its
	 * columns and their widths.
	 */
	public void sortByColumn(final int column, final boolean ascending) {
		Collections.sort(indexes, new Comparator() {
			public int compare(Object row1, Object row2) {
				Object value1 = model.getValueAt(((Integer) row1).intValue(), column);
				Object value2 = model.getValueAt(((Integer) row2).intValue(), column);
				int result;
				if (value1 instanceof Number && value2 instanceof Number) {
					result = Double.compare(((Number) value1).doubleValue(), ((Number) value2).doubleValue());
				} else {
					result = value1.toString().compareTo(value2.toString());
				}
				return ascending ? result : -result;
			}
		});
		fireTableDataChanged();
	}

	public String getColumnName(int column) {
		return model.getColumnName(column);
	}

	public Class getColumnClass(int column) {
		return model.getColumnClass(column);
	}

	public int getColumnCount() {
		return model.getColumnCount();
	}

	public int getRowCount() {
		return model.getRowCount();
	}

	public Object getValueAt(int aRow, int aColumn) {
		return model.getValueAt(((Integer) indexes.elementAt(aRow)).intValue(), aColumn);
	}
}

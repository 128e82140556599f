package spry.filemanager;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.RowFilter;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import spry.model.tables.LotInsertionTableModel;

/**
 * Builds the vertical box of file filter fields. Each field is keyed by a column index of
 * LotInsertionTableModel, so a map entry ties a text field to the column it filters.
 */
public class FileFilterBox {
	private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("M/d/yyyy");
	private Box box;
	private Map<Integer, JTextField> searchBoxes = new HashMap<Integer, JTextField>();

	/**
	 * Each call builds a new FileFilterBox, so separate calls never share the search field map.
	 * The file table gets a row sorter whose row filter is made anew from all fields whenever one
	 * is edited.
	 */
	public static Box getFileFilterBox(JTable fileTable) {
		FileFilterBox fileFilterBox = new FileFilterBox();
		TableRowSorter<TableModel> sorter = new TableRowSorter<TableModel>(fileTable.getModel());
		fileTable.setRowSorter(sorter);
		DocumentListener edited = new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				sorter.setRowFilter(fileFilterBox.makeFilter());
			}

			public void removeUpdate(DocumentEvent e) {
				sorter.setRowFilter(fileFilterBox.makeFilter());
			}

			public void changedUpdate(DocumentEvent e) {
				sorter.setRowFilter(fileFilterBox.makeFilter());
			}
		};
		for (JTextField field : fileFilterBox.searchBoxes.values()) {
			field.getDocument().addDocumentListener(edited);
		}
		return fileFilterBox.box;
	}

	/**
	 * A row passes when it matches every field that has text.
	 */
	private RowFilter<TableModel, Integer> makeFilter() {
		Map<Integer, String> texts = new HashMap<Integer, String>();
		for (Map.Entry<Integer, JTextField> e : searchBoxes.entrySet()) {
			String text = e.getValue().getText().trim();
			if (!text.isEmpty()) {
				texts.put(e.getKey(), text);
			}
		}
		return new RowFilter<TableModel, Integer>() {
			public boolean include(Entry<? extends TableModel, ? extends Integer> row) {
				for (Map.Entry<Integer, String> e : texts.entrySet()) {
					if (!matches(row, e.getKey(), e.getValue())) {
						return false;
					}
				}
				return true;
			}
		};
	}

	/**
	 * Dates match from the start day on or up to the end of the finish day, counts and sizes
	 * from the minimum on, the file name or its folder and the other columns by the text they
	 * contain, ignoring case. Text that is not a date or a number where one is asked matches all.
	 */
	private static boolean matches(RowFilter.Entry<? extends TableModel, ? extends Integer> row, int col, String text) {
		Object value = row.getValue(col);
		try {
			switch (col) {
			case 3:
			case 4:
				LocalDate day = LocalDate.parse(text, DAY);
				long time = ((Date) value).getTime();
				ZoneId zone = ZoneId.systemDefault();
				return col == 3 ? time >= day.atStartOfDay(zone).toInstant().toEpochMilli()
						: time < day.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli();
			case 6:
				return contains(value, text) || contains(row.getValue(5), text);
			case 11:
			case 13:
			case 16:
				return ((Number) value).longValue() >= Long.parseLong(text);
			default:
				return contains(value, text);
			}
		} catch (DateTimeParseException | NumberFormatException e) {
			return true;
		}
	}

	private static boolean contains(Object value, String text) {
		return value != null && value.toString().toLowerCase().contains(text.toLowerCase());
	}

	private FileFilterBox() {
		init();
	}

	private void init() {
		this.box = Box.createVerticalBox();
		// Fields are added in display order, not column order. Each column index is used once, so
		// map keys stay unique.
		addBox(searchBoxes, LotInsertionTableModel.colNames.get(9), 25, 9);
		addBox(searchBoxes, LotInsertionTableModel.colNames.get(1), 25, 1);
		addBox(searchBoxes, LotInsertionTableModel.colNames.get(2), 25, 2);
		addBox(searchBoxes, LotInsertionTableModel.colNames.get(7), 25, 7);
		addBox(searchBoxes, LotInsertionTableModel.colNames.get(8), 25, 8);
		addBox(searchBoxes, LotInsertionTableModel.getColName(3) + " (MM/dd/yyyy)", 25, 3);
		addBox(searchBoxes, LotInsertionTableModel.getColName(4) + " (MM/dd/yyyy)", 25, 4);
		addBox(searchBoxes, "File Name (or Folder)", 25, 6);
		addBox(searchBoxes, "Min Test Count", 25, 13);
		addBox(searchBoxes, "Min Part Count", 25, 11);
		addBox(searchBoxes, "Min File Size", 25, 16);
		addBox(searchBoxes, LotInsertionTableModel.getColName(14), 25, 14);
		addBox(searchBoxes, LotInsertionTableModel.colNames.get(15), 25, 15);


	}

	/**
	 * Adds a row of a label with the name and a text field of len columns to box, keeping the
	 * field in boxes under col.
	 */
	private Box addBox(Map<Integer, JTextField> boxes, String name, int len, int col) {
		Box hb = Box.createHorizontalBox();
		JTextField field = new JTextField(len);
		hb.add(new JLabel(name));
		hb.add(field);
		boxes.put(col, field);
		box.add(hb);
		return hb;
	}
}

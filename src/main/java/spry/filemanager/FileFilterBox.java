package spry.filemanager;

import java.util.HashMap;
import java.util.Map;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JTextField;

import spry.model.tables.LotInsertionTableModel;

/**
 * Builds the vertical box of file filter fields. Each field is keyed by a column index of
 * LotInsertionTableModel, so a map entry ties a text field to the column it filters.
 */
public class FileFilterBox {
	private javax.swing.Box box;
	private Map<Integer, JTextField> searchBoxes = new HashMap<Integer, JTextField>();

	/**
	 * Each call builds a new FileFilterBox, so separate calls never share the search field map.
	 */
	public static Box getFileFilterBox() {
		FileFilterBox fileFilterBox = new FileFilterBox();
		return fileFilterBox.box;
	}

	private FileFilterBox() {
		init();
	}

	private void init() {
		this.box = Box.createVerticalBox();
		// Fields are added in display order, not column order. Each column index is used once, so
		// map keys stay unique.
		addBox(searchBoxes, (String) LotInsertionTableModel.colNames.get(9), 25, 9);
		addBox(searchBoxes, (String) LotInsertionTableModel.colNames.get(1), 25, 1);
		addBox(searchBoxes, (String) LotInsertionTableModel.colNames.get(2), 25, 2);
		addBox(searchBoxes, (String) LotInsertionTableModel.colNames.get(7), 25, 7);
		addBox(searchBoxes, (String) LotInsertionTableModel.colNames.get(8), 25, 8);
		addBox(searchBoxes, LotInsertionTableModel.getColName(3) + " (MM/dd/yyyy)", 25, 3);
		addBox(searchBoxes, LotInsertionTableModel.getColName(4) + " (MM/dd/yyyy)", 25, 4);
		addBox(searchBoxes, "File Name (or Folder)", 25, 6);
		addBox(searchBoxes, "Min Test Count", 25, 13);
		addBox(searchBoxes, "Min Part Count", 25, 11);
		addBox(searchBoxes, "Min File Size", 25, 16);
		addBox(searchBoxes, LotInsertionTableModel.getColName(14), 25, 14);
		addBox(searchBoxes, (String) LotInsertionTableModel.colNames.get(15), 25, 15);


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

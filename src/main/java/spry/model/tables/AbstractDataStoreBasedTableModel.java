/*
 * Adapts a list of row units to a Swing table, with column names and types read from two arrays
 * that subclasses fill in makeColumnLists.
 */
package spry.model.tables;

import javax.swing.table.AbstractTableModel;

/**
 * A table model whose rows are units of type T, with its columns named and typed by
 * makeColumnLists.
 */
public abstract class AbstractDataStoreBasedTableModel<T> extends AbstractTableModel {
    /**
     * Both arrays stay null until makeColumnLists runs, so a subclass constructor must call it
     * before the view asks for columns.
     */
    protected String[] columnNames;
    protected Class<?>[] columnTypes;

    protected abstract Object getValue(int row, int col);

    protected abstract void setValue(Object o, int row, int col);

    public abstract T getRowUnit(int index);

    protected abstract void makeColumnLists();

    @Override
    public int getColumnCount() {
        return columnNames.length;
    }

    @Override
    public String getColumnName(int col) {
        return columnNames[col];
    }

    @Override
    public Class<?> getColumnClass(int col) {
        return columnTypes[col];
    }

    @Override
    public Object getValueAt(int row, int col) {
        return getValue(row, col);
    }

    @Override
    public void setValueAt(Object value, int row, int col) {
        setValue(value, row, col);
        // Fires the cell update after setValue, even if the subclass ignored the value.
        fireTableCellUpdated(row, col);
    }
}

// Stand-in for the host platform's entry grid: the rows of one entry and the rows a user selected.
package kd.bos.form.control;

public class EntryGrid extends kd.bos.form.container.Container {
    private int[] selectRows = new int[0];
    private int focusRow = -1;
    private String focusField;

    private final java.util.List<kd.bos.form.control.events.RowClickEventListener> rowClickListeners =
        new java.util.ArrayList<>();

    public void addRowClickListener(kd.bos.form.control.events.RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public java.util.List<kd.bos.form.control.events.RowClickEventListener> getRowClickListeners() {
        return rowClickListeners;
    }

    private final java.util.List<kd.bos.form.events.HyperLinkClickListener> hyperClickListeners =
        new java.util.ArrayList<>();

    public void addHyperClickListener(kd.bos.form.events.HyperLinkClickListener listener) {
        hyperClickListeners.add(listener);
    }

    public java.util.List<kd.bos.form.events.HyperLinkClickListener> getHyperClickListeners() {
        return hyperClickListeners;
    }

    private final java.util.List<kd.bos.form.control.events.EntryGridBindDataListener> dataBindListeners =
        new java.util.ArrayList<>();

    public void addDataBindListener(kd.bos.form.control.events.EntryGridBindDataListener listener) {
        dataBindListeners.add(listener);
    }

    public java.util.List<kd.bos.form.control.events.EntryGridBindDataListener> getDataBindListeners() {
        return dataBindListeners;
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    public void selectRows(int[] rows) {
        this.selectRows = rows.clone();
    }

    /** Selects one row; -1 clears the selection. */
    public void selectRows(int row) {
        selectRows(row < 0 ? new int[0] : new int[] {row});
    }

    /** Selects the rows and makes the given one of them the focused row. */
    public void selectRows(int[] rows, int focusRow) {
        selectRows(rows);
        this.focusRow = focusRow;
    }

    /** Moves the focus to a cell. */
    public void focusCell(int row, String fieldKey) {
        this.focusRow = row;
        this.focusField = fieldKey;
    }

    /** Clears the grid's selection and focus. */
    public void clearEntryState() {
        selectRows = new int[0];
        focusRow = -1;
        focusField = null;
    }
}

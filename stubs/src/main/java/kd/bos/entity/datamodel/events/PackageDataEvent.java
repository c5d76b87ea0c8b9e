// Stand-in for the host platform's cell formatting event of a list: the row, the column and the shown value.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;

public class PackageDataEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final transient DynamicObject rowData;
    private final int rowIndex;
    private transient Object formatValue;

    public PackageDataEvent(Object column, DynamicObject rowData, int rowIndex, Object formatValue) {
        super(column);
        this.rowData = rowData;
        this.rowIndex = rowIndex;
        this.formatValue = formatValue;
    }

    public DynamicObject getRowData() {
        return rowData;
    }

    public Object getFormatValue() {
        return formatValue;
    }

    public void setFormatValue(Object formatValue) {
        this.formatValue = formatValue;
    }
}

// Stand-in for the host platform's selected list row: its primary key and a few of its values.
package kd.bos.entity.datamodel;

import java.io.Serializable;

public class ListSelectedRow implements Serializable {
    private static final long serialVersionUID = 1L;
    private Object primaryKeyValue;
    private String name;
    private String number;
    private String billStatus;
    private int rowKey;
    private Object queryEntityPrimaryKeyValue;

    public ListSelectedRow() {
    }

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public void setPrimaryKeyValue(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(String billStatus) {
        this.billStatus = billStatus;
    }

    /** The key of the row's record in the query the list shows; the primary key unless the list says otherwise. */
    public Object getQueryEntityPrimayKeyValue() {
        return queryEntityPrimaryKeyValue == null ? primaryKeyValue : queryEntityPrimaryKeyValue;
    }

    public void setQueryEntityPrimaryKeyValue(Object queryEntityPrimaryKeyValue) {
        this.queryEntityPrimaryKeyValue = queryEntityPrimaryKeyValue;
    }

    public int getRowKey() {
        return rowKey;
    }

    public void setRowKey(int rowKey) {
        this.rowKey = rowKey;
    }
}

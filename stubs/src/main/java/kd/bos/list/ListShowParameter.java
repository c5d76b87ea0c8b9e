// Stand-in for the host platform's list show parameter: the list of a bill form, lookup or not.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private static final long serialVersionUID = 1L;
    private String billFormId;
    private boolean lookUp;
    private boolean multiSelect = true;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();

    /** A list opens in the platform's list form unless a caller names another. */
    public ListShowParameter() {
        setFormId("bos_list");
    }
    private transient kd.bos.entity.datamodel.ListSelectedRowCollection listSelectedRowCollection;

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public boolean isLookUp() {
        return lookUp;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter;
    }

    /** The rows of the opening list that the list is shown for. */
    public kd.bos.entity.datamodel.ListSelectedRowCollection getListSelectedRowCollection() {
        return listSelectedRowCollection;
    }

    public void setListSelectedRowCollection(kd.bos.entity.datamodel.ListSelectedRowCollection rows) {
        this.listSelectedRowCollection = rows;
    }

    private boolean hasRight;
    private Object[] selectedRows;

    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }

    public void setSelectedRows(Object[] selectedRows) {
        this.selectedRows = selectedRows;
    }

    public Object[] getSelectedRows() {
        return selectedRows;
    }
}

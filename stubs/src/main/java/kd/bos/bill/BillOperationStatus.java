// Stand-in for the host platform's bill status of an open bill: new, edit or view.
package kd.bos.bill;

public enum BillOperationStatus {
    ADDNEW, EDIT, VIEW, SUBMIT, AUDIT
}

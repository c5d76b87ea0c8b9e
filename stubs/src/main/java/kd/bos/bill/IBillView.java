// Stand-in for the host platform's bill view contract: a form view that also holds a bill status.
package kd.bos.bill;

import kd.bos.form.IFormView;

public interface IBillView extends IFormView {
    void setBillStatus(BillOperationStatus status);
}

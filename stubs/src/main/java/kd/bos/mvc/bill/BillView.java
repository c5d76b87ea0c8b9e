// Stand-in for the host platform's bill view: the open form of a bill or base data, with its bill status.
package kd.bos.mvc.bill;

import host.FormView;
import host.Host;
import kd.bos.bill.BillOperationStatus;
import kd.bos.form.FormShowParameter;

public class BillView extends FormView implements kd.bos.bill.IBillView {
    private BillOperationStatus billStatus;

    public BillView(Host host, FormShowParameter parameter, FormView parent) {
        super(host, parameter, parent);
    }

    @Override
    public void setBillStatus(BillOperationStatus billStatus) {
        this.billStatus = billStatus;
    }
}

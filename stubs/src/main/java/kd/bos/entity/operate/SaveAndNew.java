// Stand-in for the host platform's save-and-new operation: a save that leaves the form open for the next record.
package kd.bos.entity.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;
import kd.bos.form.operate.FormOperate;

public class SaveAndNew extends FormOperate {
    public SaveAndNew(String operateKey, String type, IFormView view, OperateOption option) {
        super(operateKey, type, view, option);
    }
}

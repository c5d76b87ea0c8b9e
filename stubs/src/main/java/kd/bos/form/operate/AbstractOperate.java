// Stand-in for the host platform's form operation: key, type and options of an operation a form runs.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;

public abstract class AbstractOperate {
    private final String operateKey;
    private final String type;
    private final IFormView view;
    private final OperateOption option;
    private final java.util.Map<String, Object> parameter = new java.util.HashMap<>();

    protected AbstractOperate(String operateKey, String type, IFormView view, OperateOption option) {
        this.operateKey = operateKey;
        this.type = type;
        this.view = view;
        this.option = option == null ? OperateOption.create() : option;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public IFormView getView() {
        return view;
    }

    /** The operation's parameters, such as the entry an entry operation acts on ("entryId"). */
    public java.util.Map<String, Object> getParameter() {
        return parameter;
    }

    public OperateOption getOption() {
        return option;
    }
}

// Stand-in for the host platform's form view contract: what plug-ins ask of an open form.
package kd.bos.form;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {
    IDataModel getModel();

    FormShowParameter getFormShowParameter();

    String getPageId();

    String getEntityId();

    IFormView getParentView();

    IFormView getViewNoPlugin(String pageId);

    IPageCache getPageCache();

    <T extends Control> T getControl(String key);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void updateControlMetadata(String key, java.util.Map<String, Object> metadata);

    /** Makes controls built at run time reachable by key. */
    void createControlIndex(java.util.List<Control> controls);

    /** Enables or locks fields of one entry row; the view records them as key#row. */
    default void setEnable(Boolean enable, int rowIndex, String... keys) {
        String[] rowKeys = new String[keys.length];
        for (int i = 0; i < keys.length; i++) {
            rowKeys[i] = keys[i] + "#" + rowIndex;
        }
        setEnable(enable, rowKeys);
    }

    /** Changes the form's status (new, edit, view). */
    default void setStatus(kd.bos.bill.OperationStatus status) {
        getFormShowParameter().setStatus(status);
    }

    void showErrorNotification(String message);

    void showTipNotification(String message);

    void showSuccessNotification(String message);

    /** A success notice shown for the given milliseconds; the stand-in shows it like any other. */
    default void showSuccessNotification(String message, int duration) {
        showSuccessNotification(message);
    }

    void showMessage(String message);

    /** A message with details below it; the stand-in shows both on one line. */
    default void showMessage(String message, String detail, MessageTypes type) {
        showMessage(detail == null || detail.trim().isEmpty() ? message : message + " | " + detail.trim().replaceAll("\\s*\\r?\\n\\s*", " "));
    }

    /** Shows an operation's outcome: its message when it failed. */
    void showOperationResult(kd.bos.entity.operate.result.OperationResult result);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener callBack);

    /** A message box whose answer no plug-in hears. */
    default void showConfirm(String message, MessageBoxOptions options) {
        showConfirm(message, options, (ConfirmCallBackListener)null);
    }

    /** A tip at a field (or its clearing, when the tip marks success). */
    default void showFieldTip(FieldTip tip) {
    }

    /**
     * showFieldTip has an empty body in this stub, so these tips are not shown unless a view
     * overrides it; the platform shows each tip at its field.
     */
    default void showFieldTips(java.util.List<FieldTip> tips) {
        tips.forEach(this::showFieldTip);
    }

    default void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type,
        ConfirmCallBackListener callBack) {
        showConfirm(message, options, callBack);
    }

    void showForm(FormShowParameter parameter);

    void updateView();

    void updateView(String key);

    /** Refreshes one row of an entry on the client. */
    default void updateView(String entryKey, int rowIndex) {
        updateView(entryKey);
    }

    OperationResult invokeOperation(String operateKey);

    OperationResult invokeOperation(String operateKey, OperateOption option);

    void returnDataToParent(Object data);

    void close();

    void sendFormAction(IFormView view);

    /** Offers the user a file to download from the URL. */
    default void download(String url) {
    }

    /** A service of the view, such as the client proxy; null when the view has none. */
    default <T> T getService(Class<T> type) {
        return null;
    }
}

// Stand-in for the host platform's import context: the form, log, target bill and file of one import, with options.
package kd.bos.form.plugin.impt;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IFormView;

public class ImportContext {
    private final IFormView view;
    private final Object logId;
    private final String appId;
    private final String checkRightAppId;
    private final String listName;
    private final String billFormId;
    private final String opSaveKey;
    private final String url;
    private final Map<String, Object> options = new HashMap<>();

    public ImportContext(IFormView view, Object logId, String appId, String checkRightAppId, String listName,
        String billFormId, String opSaveKey, String url) {
        this.view = view;
        this.logId = logId;
        this.appId = appId;
        this.checkRightAppId = checkRightAppId;
        this.listName = listName;
        this.billFormId = billFormId;
        this.opSaveKey = opSaveKey;
        this.url = url;
    }

    public ImportContext addOption(String key, Object value) {
        options.put(key, value);
        return this;
    }

    public Object getOption(String key) {
        return options.get(key);
    }

    public IFormView getView() {
        return view;
    }

    public Object getLogId() {
        return logId;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public String getUrl() {
        return url;
    }
}

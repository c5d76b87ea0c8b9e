// Stand-in host: an open form; it holds the model, the controls and the plug-ins, and runs operations.
package host;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;

public class FormView implements IFormView {
    private static final Map<String, Class<? extends Control>> CONTROL_TYPES = new LinkedHashMap<>();

    static {
        CONTROL_TYPES.put("toolbar", Toolbar.class);
        CONTROL_TYPES.put("button", Button.class);
        CONTROL_TYPES.put("entrygrid", EntryGrid.class);
        CONTROL_TYPES.put("billlist", kd.bos.list.BillList.class);
    }

    protected final Host host;
    protected final FormShowParameter parameter;
    protected final FormView parent;
    protected final JSONObject meta;
    protected DataModel model;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    final Map<String, Boolean> visible = new LinkedHashMap<>();
    final Map<String, Boolean> enabled = new LinkedHashMap<>();
    private final PageCache pageCache = new PageCache();
    final List<String> messages = new ArrayList<>();
    ConfirmCallBackListener pendingConfirm;
    Object returnData;
    boolean closed;

    public FormView(Host host, FormShowParameter parameter, FormView parent) {
        this.host = host;
        this.parameter = parameter;
        this.parent = parent;
        this.meta = Meta.raw(parameter.getFormId()) == null ? new JSONObject() : Meta.raw(parameter.getFormId());
        if (parameter.getPageId() == null) {
            parameter.setPageId(host.nextPageId());
        }
        JSONObject controlMeta = meta.getJSONObject("controls");
        if (controlMeta != null) {
            for (String key : controlMeta.keySet()) {
                JSONObject spec = controlMeta.getJSONObject(key);
                if (spec.containsKey("visible")) {
                    visible.put(key, spec.getBoolean("visible"));
                }
            }
        }
    }

    /** The plug-ins registered on the form, created by class name in their order. */
    protected List<String> pluginNames() {
        return Meta.strings(meta, "plugins");
    }

    void createPlugins() {
        for (String name : pluginNames()) {
            try {
                AbstractFormPlugin plugin = (AbstractFormPlugin)Class.forName(name).getDeclaredConstructor().newInstance();
                plugin.setView(this);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("plug-in " + name + " cannot be created", e);
            }
        }
    }

    public void fire(Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            event.accept(plugin);
        }
    }

    /** Creates or loads the record and raises the data events of an opening form. */
    void openData() {
        model = new DataModel(host.entityTypeOf(parameter.getFormId()), this);
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter)parameter).getPkId() : null;
        EventObject event = new EventObject(this);
        if (pk != null && model.load(pk)) {
            if (parameter.getStatus() == OperationStatus.ADDNEW) {
                parameter.setStatus(OperationStatus.EDIT);
            }
            model.setDataChanged(false);
            fire(p -> p.afterLoadData(event));
        } else {
            model.createNewData();
            model.setDataChanged(false);
            fire(p -> p.afterCreateNewData(event));
        }
        fire(p -> p.beforeBindData(event));
        fire(p -> p.afterBindData(event));
    }

    public String getFormId() {
        return parameter.getFormId();
    }

    public List<String> takeMessages() {
        List<String> taken = new ArrayList<>(messages);
        messages.clear();
        return taken;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public String getEntityId() {
        return Meta.entityOf(parameter.getFormId());
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            control = newControl(key);
            if (control == null) {
                return null;
            }
            control.setKey(key);
            control.setView(this);
            controls.put(key, control);
        }
        return (T)control;
    }

    /** Makes the control a key names: one of the form's controls, an entry's grid or a field's editor. */
    protected Control newControl(String key) {
        JSONObject spec = meta.getJSONObject("controls") == null ? null : meta.getJSONObject("controls").getJSONObject(key);
        try {
            if (spec != null) {
                Class<? extends Control> type = CONTROL_TYPES.getOrDefault(spec.getString("type"), Control.class);
                return type.getDeclaredConstructor().newInstance();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        if (model != null && model.getDataEntityType().getProperty(key) instanceof EntryProp) {
            return new EntryGrid();
        }
        if (model == null || model.getProperty(key) == null) {
            return null;
        }
        IDataEntityProperty prop = model.getProperty(key);
        return prop instanceof kd.bos.entity.property.BasedataProp || prop instanceof kd.bos.entity.property.MulBasedataProp
            ? new kd.bos.form.field.BasedataEdit() : new kd.bos.form.field.FieldEdit();
    }

    /** The operation a toolbar item or button runs, from the control's metadata. */
    String operationOf(String controlKey, String itemKey) {
        JSONObject spec = meta.getJSONObject("controls") == null ? null : meta.getJSONObject("controls").getJSONObject(
            controlKey);
        if (spec == null) {
            return null;
        }
        if (itemKey != null) {
            JSONObject items = spec.getJSONObject("items");
            return items == null ? null : items.getString(itemKey);
        }
        return spec.getString("operation");
    }

    @Override
    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            visible.put(key, value);
        }
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        for (String key : keys) {
            enabled.put(key, value);
        }
    }

    @Override
    public void showErrorNotification(String message) {
        messages.add("error: " + message);
    }

    @Override
    public void showTipNotification(String message) {
        messages.add("tip: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        messages.add("success: " + message);
    }

    @Override
    public void showMessage(String message) {
        messages.add("message: " + message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener callBack) {
        messages.add("confirm [" + options + "]: " + message);
        pendingConfirm = callBack;
    }

    @Override
    public void showForm(FormShowParameter child) {
        if (child.getParentPageId() == null) {
            child.setParentPageId(getPageId());
        }
        messages.add("opened: " + child.getFormId() + " (" + child.getOpenStyle().getShowType() + ")"
            + (child.getCaption() == null ? "" : " " + child.getCaption()));
        host.open(child, this);
    }

    @Override
    public void updateView() {
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        JSONObject ops = meta.getJSONObject("operations");
        JSONObject spec = ops == null || ops.getJSONObject(operateKey) == null ? new JSONObject() : ops.getJSONObject(
            operateKey);
        String type = spec.getString("type") == null ? operateKey : spec.getString("type");
        FormOperate operate = new FormOperate(operateKey, type, this, option);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        fire(p -> p.beforeDoOperation(before));
        OperationResult result = new OperationResult();
        if (before.isCancel()) {
            messages.add("cancelled: " + operateKey);
            result.setSuccess(false);
            return result;
        }
        execute(type, spec, result);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, result);
        fire(p -> p.afterDoOperation(after));
        return result;
    }

    /** Runs an operation on the form's record: the store operations, entry rows, refresh, close. */
    protected void execute(String type, JSONObject spec, OperationResult result) {
        DynamicObject data = model.getDataEntity();
        String entry = spec.getString("entry") == null ? firstEntry() : spec.getString("entry");
        switch (type) {
            case "save":
            case "submit":
            case "audit":
                String status = "save".equals(type) ? "A" : "submit".equals(type) ? "B" : "C";
                if (data.containsProperty("status") && ("save".equals(type) ? isEmpty(data.getString("status"))
                    : true)) {
                    data.set("status", status);
                }
                Store.get().save(data);
                parameter.setStatus(OperationStatus.EDIT);
                model.setDataChanged(false);
                result.getSuccessPkIds().add(data.getPkValue());
                messages.add("success: " + type + " ok");
                break;
            case "enable":
            case "disable":
                data.set("enable", "enable".equals(type) ? "1" : "0");
                Store.get().save(data);
                result.getSuccessPkIds().add(data.getPkValue());
                break;
            case "delete":
                Store.get().delete(model.getDataEntityType(), List.of(data.getPkValue()));
                result.getSuccessPkIds().add(data.getPkValue());
                break;
            case "newentry":
                model.createNewEntryRow(entry);
                break;
            case "insertentry":
                model.insertEntryRow(entry, model.getEntryCurrentRowIndex(entry));
                break;
            case "deleteentry":
                EntryGrid grid = getControl(entry);
                int[] rows = grid.getSelectRows();
                model.deleteEntryRows(entry, rows.length == 0 ? new int[] {model.getEntryCurrentRowIndex(entry)} : rows);
                grid.selectRows(new int[0]);
                break;
            case "refresh":
                if (data.isFromDatabase()) {
                    model.load(data.getPkValue());
                }
                break;
            case "close":
                close();
                break;
            default:
                break;
        }
    }

    private static boolean isEmpty(String text) {
        return text == null || text.trim().isEmpty();
    }

    private String firstEntry() {
        for (IDataEntityProperty prop : model.getDataEntityType().getProperties()) {
            if (prop instanceof EntryProp) {
                return prop.getName();
            }
        }
        return null;
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    @Override
    public void close() {
        if (!closed) {
            closed = true;
            host.closed(this);
        }
    }

    @Override
    public void sendFormAction(IFormView view) {
    }
}

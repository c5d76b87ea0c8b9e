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
import kd.bos.form.events.BeforeClosedEvent;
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
        CONTROL_TYPES.put("treeview", kd.bos.form.control.TreeView.class);
        CONTROL_TYPES.put("custom", kd.bos.ext.form.control.CustomControl.class);
        CONTROL_TYPES.put("anchor", kd.bos.ext.form.control.AnchorControl.class);
        CONTROL_TYPES.put("flexpanel", kd.bos.form.container.Container.class);
        CONTROL_TYPES.put("label", kd.bos.form.control.Label.class);
        CONTROL_TYPES.put("image", kd.bos.form.control.Image.class);
        CONTROL_TYPES.put("orgedit", kd.bos.form.field.OrgEdit.class);
        CONTROL_TYPES.put("basedataprop", kd.bos.form.field.BasedataPropEdit.class);
        CONTROL_TYPES.put("html", kd.bos.form.control.Html.class);
        CONTROL_TYPES.put("cardentry", kd.bos.form.cardentry.CardEntry.class);
        CONTROL_TYPES.put("search", kd.bos.form.control.Search.class);
        CONTROL_TYPES.put("progressbar", kd.bos.form.control.ProgressBar.class);
        CONTROL_TYPES.put("tab", kd.bos.form.container.Tab.class);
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
    MessageBoxOptions pendingOptions;
    Object returnData;
    boolean closed;
    private boolean binding;
    /** Forms shown inside this one's panels, by panel key. */
    final Map<String, FormView> embedded = new LinkedHashMap<>();
    /** Keys whose control the plug-ins were already offered to supply (onGetControl). */
    private final java.util.Set<String> offered = new java.util.HashSet<>();
    /** Actions sent to the client through the view's proxy. */
    final List<String> clientActions = new ArrayList<>();

    public FormView(Host host, FormShowParameter parameter, FormView parent) {
        this.host = host;
        this.parameter = parameter;
        this.parent = parent;
        this.meta = Meta.raw(parameter.getFormId()) == null ? new JSONObject() : Meta.raw(parameter.getFormId());
        if (parameter.getPageId() == null) {
            parameter.setPageId(host.nextPageId());
        }
        PageCache.register(parameter.getPageId(), pageCache);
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
        kd.bos.entity.datamodel.events.GetEntityTypeEventArgs typeArgs =
            new kd.bos.entity.datamodel.events.GetEntityTypeEventArgs(Meta.newEntityType(parameter.getFormId()));
        fire(p -> p.getEntityType(typeArgs));
        model = new DataModel(typeArgs.getNewEntityType() != null ? typeArgs.getNewEntityType()
            : typeArgs.getOriginalEntityType(), this);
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
            // The new record is still being set up: values set here raise no propertyChanged.
            model.beginInit();
            fire(p -> p.afterCreateNewData(event));
            model.endInit();
        }
        bindData(event);
    }

    /** Binds the data to the controls: the entries to their grids, whose binding listeners hear of the rows sent. */
    private void bindData(EventObject event) {
        binding = true;
        fire(p -> p.beforeBindData(event));
        new ArrayList<>(controls.entrySet()).forEach(entry -> {
            if (entry.getValue() instanceof EntryGrid && !((EntryGrid)entry.getValue()).getDataBindListeners().isEmpty()
                && model.getDataEntityType().getProperty(entry.getKey()) instanceof EntryProp) {
                List<kd.bos.entity.datamodel.RowDataEntity> rows = new ArrayList<>();
                kd.bos.dataentity.entity.DynamicObjectCollection data = model.getEntryEntity(entry.getKey());
                for (int i = 0; i < data.size(); i++) {
                    rows.add(new kd.bos.entity.datamodel.RowDataEntity(i, data.get(i)));
                }
                kd.bos.form.control.events.EntryGridBindDataEvent bind = new kd.bos.form.control.events.EntryGridBindDataEvent(
                    entry.getValue(), rows, new java.util.HashMap<>());
                new ArrayList<>(((EntryGrid)entry.getValue()).getDataBindListeners()).forEach(l -> l.entryGridBindData(bind));
            }
        });
        fire(p -> p.afterBindData(event));
        binding = false;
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
    public IFormView getViewNoPlugin(String pageId) {
        return host.view(pageId);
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
        }
        if (control != null && !controls.containsKey(key)) {
            control.setKey(key);
            control.setView(this);
            controls.put(key, control);
            addChildren(control);
        }
        if (offered.add(key)) {
            kd.bos.form.events.OnGetControlArgs args = new kd.bos.form.events.OnGetControlArgs(this, key, control);
            fire(p -> p.onGetControl(args));
            if (args.getControl() != null && args.getControl() != control) {
                control = args.getControl();
                control.setView(this);
                controls.put(key, control);
            }
            if (control == null) {
                offered.remove(key);
            }
        }
        return (T)control;
    }

    /** A container's child controls, as its metadata lists them under "items". */
    private void addChildren(Control control) {
        JSONObject spec = controlSpec(control.getKey());
        if (control instanceof kd.bos.form.container.Container && spec != null
            && spec.get("items") instanceof com.alibaba.fastjson.JSONArray) {
            for (Object child : spec.getJSONArray("items")) {
                ((kd.bos.form.container.Container)control).getItems().add(getControl(child.toString()));
            }
        }
    }

    @Override
    public void createControlIndex(List<Control> items) {
        for (Control item : items) {
            item.setView(this);
            controls.put(item.getKey(), item);
            offered.remove(item.getKey());
            if (item instanceof kd.bos.form.container.Container) {
                createControlIndex(((kd.bos.form.container.Container)item).getItems());
            }
        }
    }

    /** Metadata pushed to a control at run time; what it shows is noted among the messages. */
    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        messages.add("panel " + key + ": " + renderControl(metadata));
    }

    /** Labels' texts; a row panel joins them, noting a colour other than black; a column panel separates rows. */
    @SuppressWarnings("unchecked")
    static String renderControl(Map<String, Object> metadata) {
        List<Map<String, Object>> items = (List<Map<String, Object>>)metadata.getOrDefault("items", List.of());
        if ("label".equals(metadata.get("type"))) {
            return metadata.get("text") == null ? "" : metadata.get("text").toString();
        }
        List<String> parts = new ArrayList<>();
        String color = null;
        for (Map<String, Object> item : items) {
            parts.add(renderControl(item));
            Object foreColor = item.get("foreColor");
            if ("label".equals(item.get("type")) && foreColor != null && !"#000000".equals(foreColor)) {
                color = foreColor.toString();
            }
        }
        if ("row".equals(metadata.get("direction"))) {
            return String.join("", parts) + (color == null ? "" : " {" + color + "}");
        }
        parts.removeIf(String::isEmpty);
        boolean nested = items.stream().anyMatch(i -> "column".equals(i.get("direction")));
        return String.join(nested ? " || " : " | ", parts);
    }

    /** A control's metadata on the form, or null. */
    private JSONObject controlSpec(String key) {
        JSONObject controls = meta.getJSONObject("controls");
        return controls == null ? null : controls.getJSONObject(key);
    }

    /** Makes the control a key names: one of the form's controls, an entry's grid or a field's editor. */
    protected Control newControl(String key) {
        JSONObject spec = controlSpec(key);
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
        IDataEntityProperty prop = model != null ? model.getProperty(key) : declaredField(key);
        if (prop == null) {
            return null;
        }
        return prop instanceof kd.bos.entity.property.BasedataProp || prop instanceof kd.bos.entity.property.MulBasedataProp
            ? new kd.bos.form.field.BasedataEdit() : prop instanceof kd.bos.entity.property.ComboProp
            ? new kd.bos.form.field.ComboEdit() : prop instanceof kd.bos.entity.property.DateProp
            || prop instanceof kd.bos.entity.property.DateTimeProp
            ? new kd.bos.form.field.DateEdit() : new kd.bos.form.field.FieldEdit();
    }

    /** The operation a toolbar item or button runs, from the control's metadata. */
    protected String operationOf(String controlKey, String itemKey) {
        JSONObject spec = controlSpec(controlKey);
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

    /**
     * In this stub the notification is only appended to messages as text beginning "error: ", to
     * be read and cleared through takeMessages. The platform's view instead sends it to the
     * client, which shows it to the user.
     */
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
    public void showOperationResult(OperationResult result) {
        messages.add((result.isSuccess() ? "success: " : "error: ") + (result.getMessage() == null
            ? (result.isSuccess() ? "operation ok" : "operation failed") : result.getMessage()));
    }

    @Override
    public void showFieldTip(kd.bos.form.FieldTip tip) {
        if (!tip.isSuccess()) {
            messages.add("field tip " + tip.getFieldKey() + ": " + tip.getTip());
        }
    }

    /**
     * In this stub no dialog is shown. The question is recorded in messages, and the callback and
     * options are kept in pendingConfirm and pendingOptions so that the host can answer later. The
     * platform's view sends the confirmation box to the client instead.
     */
    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener callBack) {
        messages.add("confirm [" + options + "]: " + message);
        pendingConfirm = callBack;
        pendingOptions = options;
    }

    @Override
    public void showForm(FormShowParameter child) {
        if (child.getPageId() != null && host.view(child.getPageId()) != null) {
            return;
        }
        if (child.getParentPageId() == null) {
            child.setParentPageId(getPageId());
        }
        if (child.getParentFormId() == null) {
            child.setParentFormId(getFormId());
        }
        messages.add("opened: " + child.getFormId() + " (" + child.getOpenStyle().getShowType() + ")"
            + (child.getCaption() == null ? "" : " " + child.getCaption()));
        host.open(child, this);
    }

    /** The form is bound again: its plug-ins hear beforeBindData and afterBindData (not while it is being bound). */
    @Override
    public void updateView() {
        if (model != null && !binding) {
            bindData(new EventObject(this));
        }
    }

    /**
     * This overload has an empty body in this stub, so a refresh asked for one key has no effect.
     * The platform's view sends the current value of that field or control to the client.
     */
    @Override
    public void updateView(String key) {
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        JSONObject ops = operations();
        JSONObject spec = ops == null || ops.getJSONObject(operateKey) == null ? new JSONObject() : ops.getJSONObject(
            operateKey);
        String type = spec.getString("type") == null ? operateKey : spec.getString("type");
        FormOperate operate = new FormOperate(operateKey, type, this, option);
        if (type.endsWith("entry") && model != null) {
            operate.getParameter().put("entryId", spec.getString("entry") == null ? firstEntry() : spec.getString("entry"));
        }
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        fire(p -> p.beforeDoOperation(before));
        OperationResult result = new OperationResult();
        if (before.isCancel()) {
            messages.add("cancelled: " + operateKey);
            result.setSuccess(false);
            return result;
        }
        execute(type, spec, result, operate.getOption());
        if (!operate.getOption().getVariables().isEmpty()) {
            messages.add("done: " + operateKey + " with " + new java.util.TreeMap<>(operate.getOption().getVariables()));
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, result);
        fire(p -> p.afterDoOperation(after));
        // A new record once stored is edited from then on; the plug-ins heard of the operation while it was still new.
        if (result.isSuccess() && parameter.getStatus() == OperationStatus.ADDNEW && model != null
            && model.getDataEntity().isFromDatabase()) {
            parameter.setStatus(OperationStatus.EDIT);
        }
        return result;
    }

    /** The form's first tree view: the first control of type treeview in its metadata, or null. */
    protected kd.bos.form.control.TreeView firstTreeView() {
        JSONObject controls = meta.getJSONObject("controls");
        if (controls != null) {
            for (String key : controls.keySet()) {
                if ("treeview".equals(controls.getJSONObject(key).getString("type"))) {
                    return getControl(key);
                }
            }
        }
        return null;
    }

    /** The operations the form's metadata describes (key to type). */
    protected JSONObject operations() {
        return meta.getJSONObject("operations");
    }

    /** Runs an operation on the form's record: the store operations, entry rows, refresh, close. */
    protected void execute(String type, JSONObject spec, OperationResult result, OperateOption option) {
        DynamicObject data = model.getDataEntity();
        String entry = spec.getString("entry") == null ? firstEntry() : spec.getString("entry");
        switch (type) {
            case "save":
            case "submit":
            case "audit":
                String missing = missingInput(model.getDataEntityType(), data);
                if (missing != null) {
                    messages.add("error: " + missing + " must be entered");
                    messages.add("cancelled: " + type);
                    result.setSuccess(false);
                    break;
                }
                Operations.run(type, spec, data, option);
                model.setDataChanged(false);
                result.getSuccessPkIds().add(data.getPkValue());
                messages.add("success: " + type + " ok");
                break;
            case "update":
            case "enable":
            case "disable":
            case "delete":
                Operations.run(type, spec, data, option);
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
                // Only the selected rows go: a plug-in that refuses rows leaves them unselected.
                model.deleteEntryRows(entry, grid.getSelectRows());
                grid.selectRows(new int[0]);
                break;
            case "refresh":
                if (data.isFromDatabase()) {
                    model.load(data.getPkValue());
                }
                break;
            case "reload":
                // A form whose data is made, not stored: made again and bound, as on opening.
                model.createNewData();
                model.setDataChanged(false);
                bindData(new EventObject(this));
                break;
            case "close":
                close();
                break;
            default:
                break;
        }
    }

    /** The first must-input field (in the metadata, or set so at run time) left empty, named, or null. */
    private String missingInput(kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type, DynamicObject data) {
        for (IDataEntityProperty prop : type.getProperties()) {
            if (prop instanceof EntryProp) {
                for (DynamicObject row : data.getDynamicObjectCollection(prop.getName())) {
                    String missing = missingInput(((EntryProp)prop).getDynamicCollectionItemPropertyType(), row);
                    if (missing != null) {
                        return missing;
                    }
                }
            } else if ((prop instanceof kd.bos.entity.property.FieldProp && ((kd.bos.entity.property.FieldProp)prop)
                .isMustInput() || controls.get(prop.getName()) instanceof kd.bos.form.field.FieldEdit
                && ((kd.bos.form.field.FieldEdit)controls.get(prop.getName())).isMustInput())
                && Operations.isEmpty(data.get(prop.getName()))) {
                return prop.getName() + (prop.getDisplayName() == null ? "" : " (" + prop.getDisplayName() + ")");
            }
        }
        return null;
    }

    /** The form's first entry, or null. */
    String firstEntry() {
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
            BeforeClosedEvent before = new BeforeClosedEvent(this);
            fire(p -> p.beforeClosed(before));
            if (before.isCancel()) {
                return;
            }
            release();
        }
    }

    /** The form leaves the host; the closed page is released: its plug-ins free what it held (locks, caches). */
    private void release() {
        closed = true;
        host.closed(this);
        EventObject released = new EventObject(this);
        fire(p -> p.pageRelease(released));
    }

    /**
     * This has an empty body in this stub, so the given view's changes are not pushed anywhere.
     * The platform's view sends that view's pending client actions to the client.
     */
    @Override
    public void sendFormAction(IFormView view) {
    }

    /** A download is offered to the user; the host prints it. */
    @Override
    public void download(String url) {
        messages.add("download: " + url);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        if (type == kd.bos.form.IClientViewProxy.class) {
            return (T)(kd.bos.form.IClientViewProxy)(name, param) -> {
                clientActions.add(name + " " + param);
                // The browser closes the window at once: the plug-ins are not asked again.
                if ("closeWindow".equals(name) && !closed) {
                    release();
                }
            };
        }
        if (type == IPageCache.class) {
            return (T)pageCache;
        }
        return null;
    }

    /** The form's panels that hold controls built at run time. */
    Map<String, kd.bos.form.container.Container> panels() {
        Map<String, kd.bos.form.container.Container> panels = new LinkedHashMap<>();
        JSONObject controlMeta = meta.getJSONObject("controls");
        controls.forEach((key, control) -> {
            if (control instanceof kd.bos.form.container.Container && !(control instanceof EntryGrid) && controlMeta != null
                && controlMeta.containsKey(key)
                && !controlMeta.getJSONObject(key).containsKey("items")
                && !((kd.bos.form.container.Container)control).getItems().isEmpty()) {
                panels.put(key, (kd.bos.form.container.Container)control);
            }
        });
        return panels;
    }

    /** The form's progress bars that are running. */
    List<kd.bos.form.control.ProgressBar> runningProgressBars() {
        List<kd.bos.form.control.ProgressBar> bars = new ArrayList<>();
        controls.values().forEach(control -> {
            if (control instanceof kd.bos.form.control.ProgressBar && ((kd.bos.form.control.ProgressBar)control).isStarted()) {
                bars.add((kd.bos.form.control.ProgressBar)control);
            }
        });
        return bars;
    }

    /** What the form's own labels, progress bars and custom controls show, by key (labels with no text left out). */
    Map<String, String> shownTexts() {
        Map<String, String> texts = new LinkedHashMap<>();
        controls.forEach((key, control) -> {
            if (control instanceof kd.bos.form.control.Label && ((kd.bos.form.control.Label)control).getText() != null
                && controlSpec(key) != null) {
                texts.put(key, "\"" + ((kd.bos.form.control.Label)control).getText() + "\"");
            } else if (control instanceof kd.bos.form.control.ProgressBar) {
                kd.bos.form.control.ProgressBar bar = (kd.bos.form.control.ProgressBar)control;
                texts.put(key, bar.getPercent() + "%" + (bar.getText() == null ? "" : " " + bar.getText()));
            } else if (control instanceof kd.bos.ext.form.control.CustomControl
                && !((kd.bos.ext.form.control.CustomControl)control).getSentData().isEmpty()) {
                List<Object> sent = ((kd.bos.ext.form.control.CustomControl)control).getSentData();
                Object last = sent.get(sent.size() - 1);
                texts.put(key, String.valueOf(last instanceof Map ? new java.util.TreeMap<>((Map<?, ?>)last) : last));
            }
        });
        return texts;
    }

    /** Bill lists placed in this form (not a list form of its own). */
    Map<String, kd.bos.list.BillList> formLists() {
        Map<String, kd.bos.list.BillList> lists = new LinkedHashMap<>();
        JSONObject controlMeta = meta.getJSONObject("controls");
        if (!(this instanceof kd.bos.list.IListView) && controlMeta != null) {
            controlMeta.forEach((key, spec) -> {
                if ("billlist".equals(((JSONObject)spec).getString("type")) && ((JSONObject)spec).containsKey("entity")) {
                    lists.put(key, getControl(key));
                }
            });
        }
        return lists;
    }

    /** A field of the form's entity (header or entry) before the model exists, as its listeners are registered. */
    private IDataEntityProperty declaredField(String key) {
        if (!Meta.exists(Meta.entityOf(parameter.getFormId()))) {
            return null;
        }
        kd.bos.entity.MainEntityType type = host.entityTypeOf(parameter.getFormId());
        if (type.getProperty(key) != null) {
            return type.getProperty(key) instanceof EntryProp ? null : type.getProperty(key);
        }
        for (IDataEntityProperty prop : type.getProperties()) {
            if (prop instanceof EntryProp && ((EntryProp)prop).getDynamicCollectionItemPropertyType().getProperty(key) != null) {
                return ((EntryProp)prop).getDynamicCollectionItemPropertyType().getProperty(key);
            }
        }
        return null;
    }
}

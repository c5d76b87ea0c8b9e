// Stand-in host: opens forms, keeps the stack of open forms and takes a user's actions on the form on top.
package host;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;

public class Host {
    private final Deque<FormView> stack = new ArrayDeque<>();
    private int pages;

    String nextPageId() {
        return "page" + (++pages);
    }

    MainEntityType entityTypeOf(String formId) {
        return Meta.entityType(formId);
    }

    public FormView top() {
        if (stack.isEmpty()) {
            throw new IllegalStateException("no form is open");
        }
        return stack.peek();
    }

    /** Opens a form as the platform does: plug-ins, listeners, pre-open, data, binding. */
    public FormView open(FormShowParameter parameter, FormView parent) {
        boolean list = parameter instanceof ListShowParameter || "list".equals(Meta.formType(parameter.getFormId()));
        FormView view = list ? new ListView(this, parameter, parent) : new FormView(this, parameter, parent);
        view.createPlugins();
        view.fire(AbstractFormPlugin::initialize);
        EventObject event = new EventObject(view);
        view.fire(p -> p.registerListener(event));
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(parameter);
        view.fire(p -> p.preOpenForm(pre));
        if (pre.isCancel()) {
            (parent == null ? view : parent).messages.add("error: " + pre.getCancelMessage());
            return null;
        }
        stack.push(view);
        view.openData();
        return view;
    }

    /** Opens a form from the start: the stored record when an id is given, else a new one. */
    public FormView open(String formId, Object pk) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pk);
        parameter.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        return open(parameter, null);
    }

    public FormView list(String billFormId) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId(billFormId);
        return open(parameter, null);
    }

    /** A closed form leaves the stack; its parent's plug-in hears of it through the close callback. */
    void closed(FormView view) {
        stack.remove(view);
        CloseCallBack callBack = view.getFormShowParameter().getCloseCallBack();
        if (callBack != null && callBack.getPlugin() instanceof F7Target) {
            ((F7Target)callBack.getPlugin()).pick(view.returnData);
        } else if (view.parent != null && callBack != null && callBack.getPlugin() instanceof AbstractFormPlugin) {
            ((AbstractFormPlugin)callBack.getPlugin()).closedCallBack(
                new ClosedCallBackEvent(view, callBack.getActionId(), view.returnData));
        }
    }

    public void set(String field, Object value, int row) {
        top().getModel().setValue(field, value, row);
    }

    /** A click on a control, or on an item of a toolbar, then the operation it is bound to. */
    public void click(String key, String item) {
        FormView view = top();
        Control control = view.getControl(key);
        if (control == null && view instanceof ListView && item != null) {
            hyperLink((ListView)view, key, item);
            return;
        }
        if (control == null) {
            throw new IllegalArgumentException("no control " + key + " on " + view.getFormId());
        }
        String operation = view.operationOf(key, item);
        if (control instanceof Toolbar && item != null) {
            BeforeItemClickEvent before = new BeforeItemClickEvent(control, item, operation);
            List<ItemClickListener> listeners = new ArrayList<>(((Toolbar)control).getItemClickListeners());
            listeners.forEach(l -> l.beforeItemClick(before));
            if (before.isCancel()) {
                return;
            }
            ItemClickEvent click = new ItemClickEvent(control, item, operation);
            listeners.forEach(l -> l.itemClick(click));
        } else {
            BeforeClickEvent before = new BeforeClickEvent(control);
            List<ClickListener> listeners = new ArrayList<>(control.getClickListeners());
            listeners.forEach(l -> l.beforeClick(before));
            if (before.isCancel()) {
                return;
            }
            listeners.forEach(l -> l.click(new EventObject(control)));
        }
        if (operation != null && !view.closed) {
            view.invokeOperation(operation);
        }
    }

    /** A click on a list cell's link: the list plug-ins hear of it, then the row's record opens unless cancelled. */
    private void hyperLink(ListView view, String field, String pk) {
        view.select(List.of(pk));
        int row = view.getCurrentSelectedRowInfo().getRowKey();
        HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(view.getControl("billlistap"), field, row));
        view.fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin)p).billListHyperLinkClick(args);
            }
        });
        if (!args.isCancel()) {
            BillShowParameter parameter = new BillShowParameter();
            parameter.setFormId(view.getBillFormId());
            parameter.setPkId(view.getFocusRowPkId());
            parameter.setStatus(OperationStatus.EDIT);
            view.showForm(parameter);
        }
    }

    /** Opens a base-data field's picker: the form's listeners may change or cancel it; a pick sets the field. */
    public void f7(String field, int row) {
        FormView view = top();
        BasedataEdit edit = view.getControl(field);
        IDataEntityProperty prop = view.getModel().getProperty(field);
        String entity = prop instanceof BasedataProp ? ((BasedataProp)prop).getBaseEntityId()
            : ((MulBasedataProp)prop).getBaseEntityId();
        ListShowParameter parameter = ShowFormHelper.createShowListForm(entity, prop instanceof MulBasedataProp);
        parameter.setCloseCallBack(new CloseCallBack(new F7Target(view, field, row), "f7_" + field));
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(edit, prop, row, parameter);
        new ArrayList<>(edit.getBeforeF7SelectListeners()).forEach(l -> l.beforeF7Select(event));
        if (event.isCancel()) {
            return;
        }
        parameter.getListFilterParameter().getQFilters().addAll(event.getCustomQFilters());
        view.showForm(parameter);
    }

    /** Where a picked value goes when a picker closes. */
    static final class F7Target {
        private final FormView view;
        private final String field;
        private final int row;

        F7Target(FormView view, String field, int row) {
            this.view = view;
            this.field = field;
            this.row = row;
        }

        void pick(Object data) {
            if (!(data instanceof ListSelectedRowCollection) || ((ListSelectedRowCollection)data).isEmpty()) {
                return;
            }
            Object[] pks = ((ListSelectedRowCollection)data).getPrimaryKeyValues();
            if (view.getModel().getProperty(field) instanceof MulBasedataProp) {
                DynamicObjectCollection picked = new DynamicObjectCollection(
                    ((MulBasedataProp)view.getModel().getProperty(field)).getDynamicCollectionItemPropertyType(), null);
                for (Object pk : pks) {
                    picked.addNew().set("fbasedataid", pk);
                }
                view.getModel().setValue(field, picked, row);
            } else {
                view.getModel().setValue(field, pks[0], row);
            }
        }
    }

    /** Selects rows of the list on top by id, or rows of an entry grid (the first entry unless one is named). */
    public void select(List<String> args) {
        FormView view = top();
        if (view instanceof ListView) {
            ((ListView)view).select(args);
            return;
        }
        String entry = args.isEmpty() || args.get(0).matches("-?\\d+") ? null : args.get(0);
        if (entry == null) {
            for (IDataEntityProperty prop : view.getModel().getDataEntityType().getProperties()) {
                if (prop instanceof EntryProp) {
                    entry = prop.getName();
                    break;
                }
            }
        }
        int[] rows = args.stream().filter(a -> a.matches("-?\\d+")).mapToInt(Integer::parseInt).toArray();
        ((EntryGrid)view.getControl(entry)).selectRows(rows);
        if (rows.length > 0) {
            view.getModel().setEntryCurrentRowIndex(entry, rows[0]);
        }
    }

    public void answer(String answer) {
        FormView view = top();
        ConfirmCallBackListener callBack = view.pendingConfirm;
        if (callBack == null) {
            throw new IllegalStateException("no message box is open");
        }
        view.pendingConfirm = null;
        MessageBoxResult result = MessageBoxResult.valueOf(answer.substring(0, 1).toUpperCase()
            + answer.substring(1).toLowerCase());
        if ("ok".equalsIgnoreCase(answer)) {
            result = MessageBoxResult.OK;
        }
        ((AbstractFormPlugin)callBack.getPlugin()).confirmCallBack(
            new MessageBoxClosedEvent(view, callBack.getCallBackId(), result));
    }

    /** The form on top returns data to its parent and closes. */
    public void returnData(Object data) {
        FormView view = top();
        if (view instanceof ListView && (data == null || data instanceof List)) {
            ListView list = (ListView)view;
            if (data != null) {
                list.select((List<?>)data);
            }
            data = list.getSelectedRows();
        }
        view.returnDataToParent(data);
        view.close();
    }

    /** Stores a record given as JSON: entries as arrays of rows, base data as ids. */
    public static Object storeData(String entity, String json) {
        JSONObject values = JSON.parseObject(json, Feature.OrderedField);
        MainEntityType type = Meta.entityType(entity);
        DynamicObject obj = new DynamicObject(type);
        fill(obj, values);
        Store.get().save(obj);
        return obj.getPkValue();
    }

    private static void fill(DynamicObject obj, JSONObject values) {
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            IDataEntityProperty prop = obj.getDynamicObjectType().getProperty(entry.getKey());
            Object value = entry.getValue();
            if (prop instanceof EntryProp) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(entry.getKey());
                for (Object row : (JSONArray)value) {
                    fill(rows.addNew(), (JSONObject)row);
                }
            } else if (prop instanceof MulBasedataProp) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(entry.getKey());
                for (Object id : (JSONArray)value) {
                    rows.addNew().set("fbasedataid", id);
                }
            } else if (value instanceof JSONObject && obj.get(entry.getKey()) instanceof LocaleString) {
                LocaleString text = new LocaleString();
                ((JSONObject)value).forEach((locale, t) -> text.put(locale, String.valueOf(t)));
                obj.set(entry.getKey(), text);
            } else {
                obj.set(entry.getKey(), value);
            }
        }
    }

    /** What a user sees of the form on top: fields, entry rows or list rows, controls, messages. */
    public String show() {
        FormView view = top();
        StringBuilder out = new StringBuilder();
        DynamicObject data = view.getModel().getDataEntity();
        if (view instanceof ListView) {
            ListView list = (ListView)view;
            out.append("[list ").append(list.getBillFormId()).append("] ").append(list.getRows().size()).append(" rows\n");
            list.getFilters().forEach(filter -> out.append("  filter: ").append(filter).append('\n'));
            List<List<Object>> cells = list.cells();
            List<String> columns = list.columns();
            for (int r = 0; r < cells.size(); r++) {
                out.append("  ").append(list.getRows().get(r).getPkValue()).append(':');
                for (int c = 0; c < columns.size(); c++) {
                    out.append(' ').append(columns.get(c)).append('=').append(text(cells.get(r).get(c)));
                }
                out.append('\n');
            }
        } else {
            out.append('[').append(view.getFormId()).append("] ").append(view.getFormShowParameter().getStatus())
                .append(" id=").append(data.getPkValue()).append('\n');
            for (IDataEntityProperty prop : data.getDynamicObjectType().getProperties()) {
                if ("id".equals(prop.getName())) {
                    continue;
                }
                if (prop instanceof EntryProp) {
                    DynamicObjectCollection rows = data.getDynamicObjectCollection(prop.getName());
                    out.append("  ").append(prop.getName()).append(" (").append(rows.size()).append(" rows)\n");
                    for (int i = 0; i < rows.size(); i++) {
                        out.append("    ").append(i).append(':');
                        for (IDataEntityProperty field : rows.get(i).getDynamicObjectType().getProperties()) {
                            if (!"id".equals(field.getName()) && !"seq".equals(field.getName())) {
                                out.append(' ').append(field.getName()).append('=').append(text(rows.get(i).get(
                                    field.getName())));
                            }
                        }
                        out.append('\n');
                    }
                } else {
                    out.append("  ").append(prop.getName()).append(" = ").append(text(data.get(prop.getName()))).append(
                        '\n');
                }
            }
        }
        appendKeys(out, "visible", view.visible, true);
        appendKeys(out, "hidden", view.visible, false);
        appendKeys(out, "disabled", view.enabled, false);
        for (String message : view.takeMessages()) {
            out.append("  ").append(message).append('\n');
        }
        return out.toString();
    }

    private static void appendKeys(StringBuilder out, String label, Map<String, Boolean> states, boolean state) {
        List<String> keys = new ArrayList<>();
        states.forEach((key, value) -> {
            if (value != null && value == state) {
                keys.add(key);
            }
        });
        if (!keys.isEmpty()) {
            out.append("  ").append(label).append(": ").append(String.join(", ", keys)).append('\n');
        }
    }

    static String text(Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject)value;
            String name = ref.containsProperty("name") ? ref.getString("name") : null;
            return "#" + ref.getPkValue() + (name == null || name.isEmpty() ? "" : "(" + name + ")");
        }
        if (value instanceof DynamicObjectCollection) {
            List<String> items = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection)value) {
                items.add(text(row.containsProperty("fbasedataid") ? row.get("fbasedataid") : row));
            }
            return items.toString();
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date)value);
        }
        return String.valueOf(value);
    }

    /** Reads a list column through a dotted path. */
    static final class QueryValue {
        private QueryValue() {
        }

        static Object of(DynamicObject row, String path) {
            List<Object> found = new ArrayList<>();
            kd.bos.orm.query.QFilter.resolve(row, path, null, found);
            return found.isEmpty() ? null : found.get(0);
        }
    }
}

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
    private static final java.util.concurrent.atomic.AtomicInteger PAGES = new java.util.concurrent.atomic.AtomicInteger();

    String nextPageId() {
        return "page" + PAGES.incrementAndGet();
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

    /** An open form by its page id, or null. */
    public FormView view(String pageId) {
        return stack.stream().filter(v -> v.getPageId().equals(pageId)).findFirst().orElse(null);
    }

    /** Opens a form as the platform does: plug-ins, listeners, pre-open, data, binding. */
    public FormView open(FormShowParameter parameter, FormView parent) {
        String formType = Meta.formType(parameter.getFormId());
        boolean list = parameter instanceof ListShowParameter || "list".equals(formType);
        FormView view = list ? new ListView(this, parameter, parent)
            : "bill".equals(formType) || "base".equals(formType) ? new kd.bos.mvc.bill.BillView(this, parameter, parent)
            : new kd.bos.mvc.form.FormView(this, parameter, parent);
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
        kd.bos.form.events.LoadCustomControlMetasArgs metas = new kd.bos.form.events.LoadCustomControlMetasArgs(parameter);
        view.fire(p -> p.loadCustomControlMetas(metas));
        clientParams(parameter);
        if (parent != null && parameter.getOpenStyle().getShowType() == kd.bos.form.ShowType.InContainer) {
            parent.embedded.put(parameter.getOpenStyle().getTargetKey(), view);
        } else if (parent != null && parameter.getOpenStyle().getShowType() == kd.bos.form.ShowType.InCurrentForm) {
            // The new form takes the opener's place: the opener leaves without closing.
            stack.remove(parent);
            stack.push(view);
        } else {
            stack.push(view);
        }
        view.openData();
        return view;
    }

    /** Custom parameters come back from the client as JSON: a collection becomes a JSON array of its items, text a string. */
    private static void clientParams(FormShowParameter parameter) {
        parameter.getCustomParams().replaceAll((key, value) -> value instanceof java.util.Collection
            && !(value instanceof JSONArray) ? new JSONArray(new ArrayList<>((java.util.Collection<?>)value))
            : value instanceof CharSequence ? value.toString() : value);
    }

    /** The form that has what is looked for (a field, a control): the form on top, else a form shown inside it. */
    private FormView within(java.util.function.Predicate<FormView> has) {
        FormView view = top();
        if (!has.test(view)) {
            for (FormView inner : view.embedded.values()) {
                if (has.test(inner)) {
                    return inner;
                }
            }
        }
        return view;
    }

    /** Opens a form from the start: the stored record when an id is given, else a new one. */
    public FormView open(String formId, Object pk) {
        BillShowParameter parameter = "base".equals(Meta.formType(formId)) ? new kd.bos.base.BaseShowParameter()
            : new BillShowParameter();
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
        if (view.parent != null && view.returnData instanceof Map) {
            Map<String, String> shown = new java.util.LinkedHashMap<>();
            ((Map<?, ?>)view.returnData).forEach((key, value) -> shown.put(String.valueOf(key), text(value)));
            view.parent.messages.add("returned from " + view.getFormId() + ": " + shown);
        }
        CloseCallBack callBack = view.getFormShowParameter().getCloseCallBack();
        if (callBack != null && callBack.getPlugin() instanceof F7Target) {
            ((F7Target)callBack.getPlugin()).pick(view.returnData);
        } else if (view.parent != null && callBack != null && callBack.getPlugin() instanceof AbstractFormPlugin) {
            ((AbstractFormPlugin)callBack.getPlugin()).closedCallBack(
                new ClosedCallBackEvent(view, callBack.getActionId(), view.returnData));
        }
    }

    public void set(String field, Object value, int row) {
        within(v -> v.getModel().getProperty(field) != null).getModel().setValue(field, value, row);
    }

    /** A click on a control, or on an item of a toolbar, then the operation it is bound to. */
    public void click(String key, String item) {
        FormView view = within(v -> v.getControl(key) != null);
        Control control = view.getControl(key);
        // On a list, a column key with a row id is a click on that cell's link (a column is also a field).
        if (view instanceof ListView && item != null && !(control instanceof Toolbar)) {
            hyperLink((ListView)view, key, item);
            return;
        }
        if (control == null) {
            throw new IllegalArgumentException("no control " + key + " on " + view.getFormId());
        }
        // On an entry grid, a field key is a click on that field's link in the selected row.
        if (control instanceof EntryGrid && item != null) {
            int[] rows = ((EntryGrid)control).getSelectRows();
            kd.bos.form.events.HyperLinkClickEvent link = new kd.bos.form.events.HyperLinkClickEvent(control, item,
                rows.length == 0 ? view.getModel().getEntryCurrentRowIndex(key) : rows[0]);
            new ArrayList<>(((EntryGrid)control).getHyperClickListeners()).forEach(l -> l.hyperLinkClick(link));
            return;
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
        if (!args.isCancel() && !((FormView)view).closed) {
            BillShowParameter parameter = new BillShowParameter();
            parameter.setFormId(view.getBillFormId());
            parameter.setPkId(view.getFocusRowPkId());
            parameter.setStatus(OperationStatus.EDIT);
            view.showBill(parameter);
        }
    }

    /** Uploads a local file to an upload control of the form on top (or a form in it): the file service keeps it. */
    public void upload(String key, String file) {
        FormView view = within(v -> v.getControl(key) instanceof kd.bos.form.control.Image);
        if (!(view.getControl(key) instanceof kd.bos.form.control.Image)) {
            throw new IllegalArgumentException("no upload control " + key + " on " + view.getFormId());
        }
        java.nio.file.Path path = java.nio.file.Paths.get(file);
        String url = "tempfile/" + nextPageId() + "/" + path.getFileName();
        try (java.io.InputStream in = java.nio.file.Files.newInputStream(path)) {
            kd.bos.fileservice.FileServiceFactory.getAttachmentFileService().upload(url, in);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        kd.bos.form.control.Image control = view.getControl(key);
        kd.bos.form.control.events.UploadEvent event = new kd.bos.form.control.events.UploadEvent(control, new Object[] {url});
        new ArrayList<>(control.getUploadListeners()).forEach(listener -> listener.upload(event));
    }

    /** Waits for the background tasks, then lets the running progress bars of the form on top tick until done. */
    public void waitBackground() {
        kd.bos.threads.ThreadPools.awaitAll(60);
        FormView view = top();
        for (int tick = 0; tick < 10 && !view.runningProgressBars().isEmpty(); tick++) {
            view.runningProgressBars().forEach(kd.bos.form.control.ProgressBar::tick);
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
        // The editor's own filter is known before the listeners run: a listener that shows the picker itself keeps it.
        if (edit.getQFilter() != null) {
            parameter.getListFilterParameter().getQFilters().add(edit.getQFilter());
        }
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

    /** A click on a node of a tree view of the form on top (its first one unless a key is given); the node opens too. */
    public void node(String id, String treeKey) {
        kd.bos.form.control.TreeView tree = treeView(treeKey);
        kd.bos.entity.tree.TreeNode node = tree.getNode(id);
        tree.treeNodeClick(node == null ? null : node.getParentid(), id);
        tree.expand(id);
    }

    /** Ticks a node of a tree view of the form on top (its first one unless a key is given). */
    public void check(String id, String treeKey) {
        treeView(treeKey).treeNodeCheck(id);
    }

    /** The tree view of the form on top with this key, or its first one when no key is given. */
    private kd.bos.form.control.TreeView treeView(String treeKey) {
        FormView view = top();
        kd.bos.form.control.TreeView tree = treeKey == null ? view.firstTreeView() : view.getControl(treeKey);
        if (tree == null) {
            throw new IllegalArgumentException("no tree view on " + view.getFormId());
        }
        return tree;
    }

    /** Text entered in a search box of the form on top (the first one in its metadata unless a key is given). */
    public void search(String text, String key) {
        FormView view = top();
        String found = key;
        com.alibaba.fastjson.JSONObject controls = view.meta.getJSONObject("controls");
        if (found == null && controls != null) {
            found = controls.keySet().stream().filter(k -> "search".equals(controls.getJSONObject(k).getString("type")))
                .findFirst().orElse(null);
        }
        kd.bos.form.control.Control control = found == null ? null : view.getControl(found);
        if (!(control instanceof kd.bos.form.control.Search)) {
            throw new IllegalArgumentException("no search box on " + view.getFormId());
        }
        kd.bos.form.control.events.SearchEnterEvent event = new kd.bos.form.control.events.SearchEnterEvent(control, text);
        new ArrayList<>(((kd.bos.form.control.Search)control).getEnterListeners()).forEach(l -> l.search(event));
    }

    /** A custom control of the form on top (or of a form shown in it) raises an event: the form's plug-ins hear customEvent. */
    public void custom(String key, String eventName, String eventArgs) {
        FormView view = within(v -> v.getControl(key) != null);
        kd.bos.form.events.CustomEventArgs event = new kd.bos.form.events.CustomEventArgs(view, key, eventName, eventArgs);
        view.fire(p -> p.customEvent(event));
    }

    /** Selects rows of the list on top by id, or rows of an entry grid (the first entry unless one is named). */
    public void select(List<String> args) {
        FormView view = top();
        if (view instanceof ListView) {
            ((ListView)view).select(args);
            kd.bos.list.BillList billList = view.getControl("billlistap");
            kd.bos.list.events.ListRowClickEvent click = new kd.bos.list.events.ListRowClickEvent(billList,
                ((ListView)view).getCurrentSelectedRowInfo());
            new ArrayList<>(billList.getListRowClickListeners()).forEach(l -> l.listRowClick(click));
            return;
        }
        String entry = args.isEmpty() || args.get(0).matches("-?\\d+") ? null : args.get(0);
        if (entry != null && view.getControl(entry) instanceof kd.bos.list.BillList) {
            ((kd.bos.list.BillList)view.getControl(entry)).selectInForm(args.subList(1, args.size()));
            return;
        }
        if (entry == null) {
            entry = view.firstEntry();
        }
        int[] rows = args.stream().filter(a -> a.matches("-?\\d+")).mapToInt(Integer::parseInt).toArray();
        EntryGrid grid = view.getControl(entry);
        grid.selectRows(rows);
        if (rows.length > 0) {
            view.getModel().setEntryCurrentRowIndex(entry, rows[0]);
            kd.bos.form.control.events.RowClickEvent click = new kd.bos.form.control.events.RowClickEvent(grid, rows[0]);
            new ArrayList<>(grid.getRowClickListeners()).forEach(l -> l.entryRowClick(click));
        }
    }

    public void answer(String answer) {
        FormView view = top();
        ConfirmCallBackListener callBack = view.pendingConfirm;
        if (callBack == null) {
            throw new IllegalStateException("no message box is open");
        }
        view.pendingConfirm = null;
        MessageBoxResult result;
        if ("ok".equalsIgnoreCase(answer)) {
            // The OK button of an OK/Cancel box answers Yes, as the platform does.
            result = view.pendingOptions == kd.bos.form.MessageBoxOptions.OKCancel ? MessageBoxResult.Yes
                : MessageBoxResult.OK;
        } else {
            result = MessageBoxResult.valueOf(answer.substring(0, 1).toUpperCase() + answer.substring(1).toLowerCase());
        }
        MessageBoxClosedEvent closed = new MessageBoxClosedEvent(view, callBack.getCallBackId(), result);
        if (callBack.getPlugin() == null) {
            view.fire(p -> p.confirmCallBack(closed));
        } else {
            ((AbstractFormPlugin)callBack.getPlugin()).confirmCallBack(closed);
        }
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
        return show(top());
    }

    private String show(FormView view) {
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
        appendTree(out, view);
        appendKeys(out, "visible", view.visible, true);
        appendKeys(out, "hidden", view.visible, false);
        appendKeys(out, "disabled", view.enabled, false);
        view.formLists().forEach((key, list) -> {
            List<String> rows = new ArrayList<>();
            list.formRows().forEach(row -> rows.add(text(row)));
            out.append("  list ").append(key).append(": ").append(rows).append(" selected ").append(java.util.Arrays.toString(
                list.getSelectedRows().getPrimaryKeyValues())).append('\n');
        });
        view.panels().forEach((key, panel) -> out.append("  panel ").append(key).append(": ").append(tree(panel)).append('\n'));
        view.shownTexts().forEach((key, text) -> out.append("  shows ").append(key).append(": ").append(text).append('\n'));
        for (String message : view.takeMessages()) {
            out.append("  ").append(message).append('\n');
        }
        view.embedded.forEach((key, inner) -> out.append("  in ").append(key).append(": ").append(show(inner)
            .replace("\n", "\n  ").trim()).append('\n'));
        return out.toString();
    }

    /** The nodes of the form's first tree view, one a line; "+" marks a node not opened yet, "<" the focused one. */
    private static void appendTree(StringBuilder out, FormView view) {
        kd.bos.form.control.TreeView tree = view.firstTreeView();
        if (tree == null || tree.getNodes().isEmpty()) {
            return;
        }
        out.append("  tree:\n");
        String focus = tree.getTreeState().getFocusNodeId();
        tree.getNodes().forEach(node -> appendNode(out, node, 2, focus));
        appendOtherTrees(out, view, tree);
    }

    /** The form's other tree views that show nodes, each under its key, and the pages its tabs show. */
    private static void appendOtherTrees(StringBuilder out, FormView view, kd.bos.form.control.TreeView first) {
        JSONObject controls = view.meta.getJSONObject("controls");
        if (controls == null) {
            return;
        }
        for (String key : controls.keySet()) {
            String type = controls.getJSONObject(key).getString("type");
            Control control = "treeview".equals(type) || "tab".equals(type) ? view.getControl(key) : null;
            if (control instanceof kd.bos.form.control.TreeView && control != first
                && !((kd.bos.form.control.TreeView)control).getNodes().isEmpty()) {
                kd.bos.form.control.TreeView tree = (kd.bos.form.control.TreeView)control;
                out.append("  tree ").append(key).append(":\n");
                String focus = tree.getTreeState().getFocusNodeId();
                tree.getNodes().forEach(node -> appendNode(out, node, 2, focus));
            } else if (control instanceof kd.bos.form.container.Tab
                && ((kd.bos.form.container.Tab)control).getCurrentTab() != null) {
                out.append("  tab ").append(key).append(": ").append(((kd.bos.form.container.Tab)control).getCurrentTab())
                    .append('\n');
            }
        }
    }

    private static void appendNode(StringBuilder out, kd.bos.entity.tree.TreeNode node, int depth, String focus) {
        out.append("  ".repeat(depth)).append(node.getId()).append(' ').append(node.getText())
            .append(node.getChildren() != null && node.getChildren().isEmpty() ? " +" : "")
            .append(node.getId().equals(focus) ? " <" : "").append('\n');
        if (node.getChildren() != null) {
            node.getChildren().forEach(child -> appendNode(out, child, depth + 1, focus));
        }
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

    /** A control and the controls it holds, with the texts of labels. */
    static String tree(Control control) {
        String text = control instanceof kd.bos.form.control.Label ? ((kd.bos.form.control.Label)control).getText() : null;
        StringBuilder out = new StringBuilder(control.getKey());
        if (text != null) {
            out.append(" \"").append(text).append('"');
        }
        if (control instanceof kd.bos.form.container.Container) {
            List<String> items = new ArrayList<>();
            ((kd.bos.form.container.Container)control).getItems().forEach(item -> items.add(tree(item)));
            out.append(" [").append(String.join(", ", items)).append(']');
        }
        return out.toString();
    }
}

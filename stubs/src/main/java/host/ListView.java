// Stand-in host: an open list of an entity; its plug-ins add filters and it lists the stored rows that pass.
package host;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.form.control.Control;
import kd.bos.list.BillList;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListColumn;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.form.control.TreeView;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

public class ListView extends kd.bos.mvc.list.ListView implements IListView {
    private List<DynamicObject> rows = new ArrayList<>();
    private List<QFilter> filters = new ArrayList<>();
    final List<Object> selected = new ArrayList<>();
    private final List<Object> preselected = new ArrayList<>();
    private ListDataProvider provider;
    private ITreeListView treeList;
    Object focus;

    public ListView(Host host, FormShowParameter parameter, FormView parent) {
        super(host, parameter, parent);
    }

    @Override
    public String getBillFormId() {
        String billFormId = parameter instanceof ListShowParameter ? ((ListShowParameter)parameter).getBillFormId() : null;
        return billFormId != null ? billFormId : Meta.entityOf(parameter.getFormId());
    }

    @Override
    public String getEntityId() {
        return Meta.entityOf(getBillFormId());
    }

    /** A list form of its own lists its plug-ins, then those of the bill it is opened on; the list of a bill takes the bill's list plug-ins. */
    @Override
    protected List<String> pluginNames() {
        if ("list".equals(meta.getString("formType"))) {
            List<String> names = Meta.strings(meta, "plugins");
            String billFormId = parameter instanceof ListShowParameter ? ((ListShowParameter)parameter).getBillFormId() : null;
            if (billFormId != null && !billFormId.equals(getFormId())) {
                names.addAll(Meta.strings(Meta.raw(billFormId), "listPlugins"));
            }
            return names;
        }
        return Meta.strings(Meta.raw(getBillFormId()), "listPlugins");
    }

    @Override
    void openData() {
        // A list form with fields of its own (filter boxes) edits them in its model; else the model is the listed entity's.
        boolean ownFields = "list".equals(meta.getString("formType")) && meta.containsKey("fields");
        model = new DataModel(Meta.entityType(ownFields ? getFormId() : getEntityId()), this);
        model.createNewData();
        TreeView tree = firstTreeView();
        if (tree != null && meta.containsKey("treeListView")) {
            treeList = ownTreeListView(tree);
        } else if (tree != null) {
            treeList = new TreeList(this);
            treeList.initialize(this, tree);
        }
        EventObject event = new EventObject(this);
        fire(p -> p.beforeBindData(event));
        fire(p -> p.afterBindData(event));
        BeforeCreateListDataProviderArgs providerArgs = new BeforeCreateListDataProviderArgs(this);
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin)p).beforeCreateListDataProvider(providerArgs);
            }
        });
        provider = providerArgs.getListDataProvider() == null ? new ListDataProvider() : providerArgs.getListDataProvider();
        refresh();
        // A picker opens with the rows its opener set selected.
        Object[] opened = parameter instanceof ListShowParameter ? ((ListShowParameter)parameter).getSelectedRows() : null;
        if (opened != null) {
            preselected.addAll(java.util.Arrays.asList(opened));
            select(List.of());
        }
    }

    @Override
    public void refresh() {
        SetFilterEvent event = new SetFilterEvent(getControl("billlistap"));
        // The tree plug-ins give the filters of the tree's current node.
        if (treeList != null && treeList.getTreeModel().getCurrentNodeId() != null) {
            kd.bos.list.events.BuildTreeListFilterEvent treeFilter = new kd.bos.list.events.BuildTreeListFilterEvent(
                treeList.getTreeView(), treeList.getTreeModel().getCurrentNodeId());
            fire(p -> {
                if (p instanceof kd.bos.list.plugin.AbstractTreeListPlugin) {
                    ((kd.bos.list.plugin.AbstractTreeListPlugin)p).buildTreeListFilter(treeFilter);
                }
            });
            event.getQFilters().addAll(treeFilter.getQFilters());
        }
        event.getQFilters().addAll(((BillList)getControl("billlistap")).getFilterParameter().getQFilters());
        if (parameter instanceof ListShowParameter) {
            ListShowParameter list = (ListShowParameter)parameter;
            event.getQFilters().addAll(list.getListFilterParameter().getQFilters());
            if (list.getListFilterParameter().getFilter() != null) {
                event.getQFilters().add(list.getListFilterParameter().getFilter());
            }
        }
        Object viewNumber = parameter.getCustomParam("orgViewSchemeNumber");
        if ("bos_org".equals(getBillFormId()) && viewNumber != null && !"".equals(viewNumber)) {
            event.getQFilters().add(OrgViews.inView(viewNumber));
        }
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin)p).setFilter(event);
            }
        });
        filters = new ArrayList<>(event.getQFilters());
        filters.addAll(event.getCustomQFilters());
        filters.addAll(event.getDataPermQFilters());
        provider.setEntityId(getEntityId());
        provider.setQFilters(filters.toArray(new QFilter[0]));
        provider.setOrderByExpr(event.getOrderBy());
        rows = provider.getData(0, -1);
    }

    /** A list shows its rows again when its view is updated. */
    @Override
    public void updateView() {
        refresh();
    }

    /** Opens a bill form from the list; the list plug-ins hear of it first (beforeShowBill). */
    void showBill(kd.bos.bill.BillShowParameter bill) {
        kd.bos.list.events.BeforeShowBillFormEvent event = new kd.bos.list.events.BeforeShowBillFormEvent(this, bill);
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin)p).beforeShowBill(event);
            }
        });
        showForm(bill);
    }

    @Override
    public ITreeListView getTreeListView() {
        return treeList;
    }

    /**
     * The tree list view the list's metadata names ("treeListView": {class, entity}), made on the tree's entity; a
     * click on a node lists the records under it, an opened node asks the tree plug-ins for its children.
     */
    private ITreeListView ownTreeListView(TreeView tree) {
        JSONObject spec = meta.getJSONObject("treeListView");
        ITreeListView view;
        try {
            view = (ITreeListView)Class.forName(spec.getString("class")).getConstructor(String.class).newInstance(
                spec.getString("entity"));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("tree list view " + spec + " cannot be made", e);
        }
        view.initialize(this, tree);
        tree.addTreeNodeClickListener(new kd.bos.form.control.events.TreeNodeClickListener() {
            @Override
            public void treeNodeClick(kd.bos.form.control.events.TreeNodeEvent e) {
                view.getTreeModel().setCurrentNodeId(e.getNodeId());
                refresh();
            }
        });
        tree.addTreeNodeQueryListener(new kd.bos.form.control.events.TreeNodeQueryListener() {
            @Override
            public void queryTreeNodeChildren(kd.bos.form.control.events.TreeNodeEvent e) {
                queryChildren(view, tree, e);
            }
        });
        return view;
    }

    /** The children of an opened node of a tree list view, from the tree plug-ins. */
    private void queryChildren(ITreeListView view, TreeView tree, kd.bos.form.control.events.TreeNodeEvent e) {
        String nodeId = e.getNodeId().toString();
        kd.bos.entity.tree.TreeNode node = view.getRoot() == null ? null : view.getRoot().getTreeNode(nodeId);
        kd.bos.form.control.events.RefreshNodeEvent children = new kd.bos.form.control.events.RefreshNodeEvent(tree, nodeId);
        ((kd.bos.list.plugin.ListViewPluginProxy)getService(kd.bos.form.plugin.FormViewPluginProxy.class)).fireRefreshNode(
            children);
        if (node != null) {
            node.setChildren(children.getChildNodes());
            view.refreshTreeNode(nodeId);
        }
    }

    /** The list's plug-in proxy raises the tree events of a tree list view on its plug-ins. */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        if (type == kd.bos.form.plugin.FormViewPluginProxy.class) {
            return (T)new kd.bos.list.plugin.ListViewPluginProxy(this, this::fire);
        }
        return super.getService(type);
    }

    /** A list's operations: its own form's, else those of the bill it lists, else those of the listed entity. */
    @Override
    protected JSONObject operations() {
        JSONObject own = super.operations();
        JSONObject bill = Meta.raw(getBillFormId());
        own = own != null || bill == null ? own : bill.getJSONObject("operations");
        return own != null || Meta.raw(getEntityId()) == null ? own : Meta.raw(getEntityId()).getJSONObject("operations");
    }

    public List<DynamicObject> getRows() {
        return rows;
    }

    @Override
    protected Control newControl(String key) {
        if ("billlistap".equals(key)) {
            return new BillList();
        }
        Control control = super.newControl(key);
        JSONObject spec = listControl(key);
        if (control == null && spec != null && "toolbar".equals(spec.getString("type"))) {
            control = new kd.bos.form.control.Toolbar();
        }
        if (control == null && spec != null && "label".equals(spec.getString("type"))) {
            control = new kd.bos.form.control.Label();
        }
        if (control instanceof kd.bos.form.control.Toolbar) {
            // A list's toolbar reports its item clicks to every list plug-in.
            plugins.forEach(((kd.bos.form.control.Toolbar)control)::addItemClickListener);
        }
        return control;
    }

    /** A control of the list of a bill, from the bill metadata's "listControls". */
    private JSONObject listControl(String key) {
        JSONObject bill = Meta.raw(getBillFormId());
        JSONObject controls = bill == null ? null : bill.getJSONObject("listControls");
        return controls == null ? null : controls.getJSONObject(key);
    }

    @Override
    protected String operationOf(String controlKey, String itemKey) {
        String operation = super.operationOf(controlKey, itemKey);
        JSONObject spec = listControl(controlKey);
        if (operation != null || spec == null || itemKey == null || spec.getJSONObject("items") == null) {
            return operation;
        }
        return spec.getJSONObject("items").getString(itemKey);
    }

    private ListSelectedRow selectedRow(Object pk) {
        ListSelectedRow row = new ListSelectedRow(pk);
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject data = rows.get(i);
            if (String.valueOf(data.getPkValue()).equals(String.valueOf(pk))) {
                row.setPrimaryKeyValue(data.getPkValue());
                row.setRowKey(i);
                row.setName(data.containsProperty("name") ? data.getString("name") : null);
                row.setNumber(data.containsProperty("number") ? data.getString("number") : null);
                row.setBillStatus(data.containsProperty("status") ? data.getString("status") : null);
            }
        }
        return row;
    }

    /**
     * A query list's row: its metadata's "query" names the path to the row's query key ("key"), and the entity
     * ("entity") whose record, linked by a field ("link") to that key, gives the primary key (none when no record).
     */
    private ListSelectedRow queried(ListSelectedRow row) {
        JSONObject query = meta.getJSONObject("query") != null ? meta.getJSONObject("query")
            : Meta.raw(getBillFormId()) == null ? null : Meta.raw(getBillFormId()).getJSONObject("query");
        if (query == null || row.getRowKey() >= rows.size()
            || !String.valueOf(rows.get(row.getRowKey()).getPkValue()).equals(String.valueOf(row.getPrimaryKeyValue()))) {
            return row;
        }
        Object key = Host.QueryValue.of(rows.get(row.getRowKey()), query.getString("key"));
        row.setQueryEntityPrimaryKeyValue(key);
        List<DynamicObject> main = Query.load(query.getString("entity"),
            new QFilter[] {new QFilter(query.getString("link"), "=", key)}, null);
        row.setPrimaryKeyValue(main.isEmpty() ? null : main.get(0).getPkValue());
        return row;
    }

    /** Selects rows by id; the first becomes the focused row. Rows the opener preselected stay selected. */
    public void select(List<?> pks) {
        selected.clear();
        java.util.Set<String> seen = new java.util.HashSet<>();
        List<Object> all = new ArrayList<>(preselected);
        all.addAll(pks);
        for (Object pk : all) {
            if (seen.add(String.valueOf(pk))) {
                selected.add(pk);
            }
        }
        focus = pks.isEmpty() ? null : selectedRow(pks.get(0)).getPrimaryKeyValue();
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection result = new ListSelectedRowCollection();
        selected.forEach(pk -> result.add(queried(selectedRow(pk))));
        return result;
    }

    @Override
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return focus == null ? null : queried(selectedRow(focus));
    }

    @Override
    public Object getFocusRowPkId() {
        return focus;
    }

    @Override
    public void clearSelection() {
        preselected.clear();
        selected.clear();
        focus = null;
    }

    /** The shown value of each cell, after the list plug-ins' packageData. */
    public List<List<Object>> cells() {
        List<List<Object>> cells = new ArrayList<>();
        List<String> columns = columns();
        for (int r = 0; r < rows.size(); r++) {
            List<Object> line = new ArrayList<>();
            for (String column : columns) {
                AbstractColumnDesc desc = new AbstractColumnDesc(column, column) { };
                PackageDataEvent event = new PackageDataEvent(desc, rows.get(r), r, Host.QueryValue.of(rows.get(r),
                    column));
                fire(p -> {
                    if (p instanceof AbstractListPlugin) {
                        ((AbstractListPlugin)p).packageData(event);
                    }
                });
                line.add(event.getFormatValue());
            }
            cells.add(line);
        }
        return cells;
    }

    public List<QFilter> getFilters() {
        return filters;
    }

    public List<String> columns() {
        // The list form's own columns, else those of the bill form it lists, else those of the entity.
        List<String> columns = Meta.strings(meta, "listColumns");
        if (columns.isEmpty()) {
            columns = Meta.strings(Meta.raw(getBillFormId()), "listColumns");
        }
        if (columns.isEmpty()) {
            columns = Meta.strings(Meta.raw(getEntityId()), "listColumns");
        }
        List<IListColumn> listColumns = new ArrayList<>();
        columns.forEach(key -> listColumns.add(() -> key));
        BeforeCreateListColumnsArgs args = new BeforeCreateListColumnsArgs(this, listColumns);
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin)p).beforeCreateListColumns(args);
            }
        });
        List<String> keys = new ArrayList<>();
        args.getListColumns().forEach(column -> keys.add(column.getListFieldKey()));
        return keys;
    }

    /** List operations act on the selected rows, then the list is read again. */
    @Override
    protected void execute(String type, JSONObject spec, OperationResult result, kd.bos.dataentity.OperateOption option) {
        switch (type) {
            case "delete":
            case "enable":
            case "disable":
            case "submit":
            case "audit":
            case "update":
                for (Object pk : selected) {
                    DynamicObject data = Store.get().loadById(getEntityId(), pk);
                    if (data != null) {
                        Operations.run(type, spec, data, option);
                    }
                    result.getSuccessPkIds().add(pk);
                }
                break;
            case "close":
                close();
                return;
            case "new":
                // A list's new opens its bill form on a new record, as a child of the list.
                kd.bos.bill.BillShowParameter bill = new kd.bos.bill.BillShowParameter();
                bill.setFormId(getBillFormId());
                bill.setStatus(kd.bos.bill.OperationStatus.ADDNEW);
                bill.getOpenStyle().setShowType(kd.bos.form.ShowType.MainNewTabPage);
                showBill(bill);
                return;
            default:
                break;
        }
        refresh();
    }
}

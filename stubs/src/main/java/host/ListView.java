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
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

public class ListView extends FormView implements IListView {
    private List<DynamicObject> rows = new ArrayList<>();
    private List<QFilter> filters = new ArrayList<>();
    final List<Object> selected = new ArrayList<>();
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

    /** A list form of its own lists its plug-ins; the list of a bill takes the bill's list plug-ins. */
    @Override
    protected List<String> pluginNames() {
        if ("list".equals(meta.getString("formType"))) {
            return Meta.strings(meta, "plugins");
        }
        return Meta.strings(Meta.raw(getBillFormId()), "listPlugins");
    }

    @Override
    void openData() {
        model = new DataModel(Meta.entityType(getEntityId()), this);
        model.createNewData();
        EventObject event = new EventObject(this);
        fire(p -> p.beforeBindData(event));
        fire(p -> p.afterBindData(event));
        refresh();
    }

    @Override
    public void refresh() {
        SetFilterEvent event = new SetFilterEvent(this);
        if (parameter instanceof ListShowParameter) {
            ListShowParameter list = (ListShowParameter)parameter;
            event.getCustomQFilters().addAll(list.getListFilterParameter().getQFilters());
            if (list.getListFilterParameter().getFilter() != null) {
                event.getCustomQFilters().add(list.getListFilterParameter().getFilter());
            }
        }
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin)p).setFilter(event);
            }
        });
        filters = event.getCustomQFilters();
        rows = Query.load(getEntityId(), event.getCustomQFilters().toArray(new QFilter[0]), event.getOrderBy());
    }

    public List<DynamicObject> getRows() {
        return rows;
    }

    @Override
    protected Control newControl(String key) {
        return "billlistap".equals(key) ? new BillList() : super.newControl(key);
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

    /** Selects rows by id; the first becomes the focused row. */
    public void select(List<?> pks) {
        selected.clear();
        selected.addAll(pks);
        focus = pks.isEmpty() ? null : selectedRow(pks.get(0)).getPrimaryKeyValue();
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection result = new ListSelectedRowCollection();
        selected.forEach(pk -> result.add(selectedRow(pk)));
        return result;
    }

    @Override
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return focus == null ? null : selectedRow(focus);
    }

    @Override
    public Object getFocusRowPkId() {
        return focus;
    }

    @Override
    public void clearSelection() {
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
        List<String> columns = Meta.strings(meta, "listColumns");
        if (columns.isEmpty()) {
            columns = Meta.strings(Meta.raw(getEntityId()), "listColumns");
        }
        return columns;
    }

    /** List operations act on the selected rows, then the list is read again. */
    @Override
    protected void execute(String type, JSONObject spec, OperationResult result) {
        switch (type) {
            case "delete":
                Store.get().delete(model.getDataEntityType(), selected);
                result.getSuccessPkIds().addAll(selected);
                break;
            case "enable":
            case "disable":
            case "submit":
            case "audit":
                for (Object pk : selected) {
                    DynamicObject data = Store.get().loadById(getEntityId(), pk);
                    if ("enable".equals(type) || "disable".equals(type)) {
                        data.set("enable", "enable".equals(type) ? "1" : "0");
                    } else {
                        data.set("status", "submit".equals(type) ? "B" : "C");
                    }
                    Store.get().save(data);
                    result.getSuccessPkIds().add(pk);
                }
                break;
            case "close":
                close();
                return;
            default:
                break;
        }
        refresh();
    }
}

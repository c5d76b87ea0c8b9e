// Stand-in host: an open list of an entity; its plug-ins add filters and it lists the stored rows that pass.
package host;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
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

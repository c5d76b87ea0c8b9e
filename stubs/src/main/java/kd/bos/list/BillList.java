// Stand-in for the host platform's bill list control: the rows a list shows, the selected and the focused one.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.list.events.ListRowClickListener;

public class BillList extends Control {
    private final List<ListRowClickListener> listRowClickListeners = new ArrayList<>();

    public void addListRowClickListener(ListRowClickListener listener) {
        listRowClickListeners.add(listener);
    }

    public List<ListRowClickListener> getListRowClickListeners() {
        return listRowClickListeners;
    }

    /** Selects the rows at the given row indexes of the list. */
    public void selectRows(int[] rowKeys) {
        host.ListView view = (host.ListView)getView();
        List<Object> pks = new ArrayList<>();
        for (int rowKey : rowKeys) {
            pks.add(view.getRows().get(rowKey).getPkValue());
        }
        view.select(pks);
    }
    private IListView list() {
        return (IListView)getView();
    }

    /** The filter of a bill list placed in a form (not a list form of its own). */
    private kd.bos.entity.filter.FilterParameter queryFilterParameter = new kd.bos.entity.filter.FilterParameter();
    private final List<Object> selectedInForm = new ArrayList<>();

    public void setQueryFilterParameter(kd.bos.entity.filter.FilterParameter queryFilterParameter) {
        this.queryFilterParameter = queryFilterParameter;
    }

    /** The filters a plug-in adds to the list's own, applied from the next refresh. */
    private final kd.bos.entity.filter.FilterParameter filterParameter = new kd.bos.entity.filter.FilterParameter();

    public kd.bos.entity.filter.FilterParameter getFilterParameter() {
        return filterParameter;
    }

    /** The entity a bill list placed in a form lists: its control metadata's "entity". */
    private String formListEntity() {
        com.alibaba.fastjson.JSONObject meta = host.Meta.raw(getView().getFormShowParameter().getFormId());
        return meta.getJSONObject("controls").getJSONObject(getKey()).getString("entity");
    }

    /** The rows a bill list placed in a form shows, through its filter. */
    public List<kd.bos.dataentity.entity.DynamicObject> formRows() {
        List<kd.bos.orm.query.QFilter> filters = new ArrayList<>(queryFilterParameter.getQFilters());
        if (queryFilterParameter.getFilter() != null) {
            filters.add(queryFilterParameter.getFilter());
        }
        return host.Query.load(formListEntity(), filters.toArray(new kd.bos.orm.query.QFilter[0]), null);
    }

    /** Selects rows of a bill list placed in a form, by id. */
    public void selectInForm(List<?> pks) {
        selectedInForm.clear();
        for (kd.bos.dataentity.entity.DynamicObject row : formRows()) {
            for (Object pk : pks) {
                if (String.valueOf(row.getPkValue()).equals(String.valueOf(pk))) {
                    selectedInForm.add(row.getPkValue());
                }
            }
        }
    }

    public ListSelectedRowCollection getSelectedRows() {
        if (!(getView() instanceof IListView)) {
            ListSelectedRowCollection rows = new ListSelectedRowCollection();
            selectedInForm.forEach(pk -> rows.add(new ListSelectedRow(pk)));
            return rows;
        }
        return list().getSelectedRows();
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return list().getCurrentSelectedRowInfo();
    }

    public Object getFocusRowPkId() {
        return list().getFocusRowPkId();
    }

    public void refresh() {
        list().refresh();
    }

    public void clearSelection() {
        list().clearSelection();
    }

    public String getBillFormId() {
        return list().getBillFormId();
    }
}

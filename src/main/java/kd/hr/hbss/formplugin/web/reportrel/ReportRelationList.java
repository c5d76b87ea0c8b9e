/*
 * Filters the report relation list by the current object id. It matches on position when the
 * parent page was opened from the position form, and on administrative organization otherwise.
 */
package kd.hr.hbss.formplugin.web.reportrel;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

/**
 * @Description: 汇报关系列表插件，按岗位或行政组织过滤
 */
public class ReportRelationList extends HRDataBaseList {
    public ReportRelationList() {
    }

    @Override
    public void setFilter( SetFilterEvent e) {
        super.setFilter(e);
        String positionformId = "haos_position";
        String parentViewId = this.getView().getFormShowParameter().getParentPageId();
        // The form id is read from the parent page's view, fetched without plugins, rather than
        // from this list's own parameters.
        String formId = this.getView().getViewNoPlugin(parentViewId).getFormShowParameter().getParentFormId();
        QFilter filter = null;
        String id = (String)this.getView().getFormShowParameter().getCustomParam("currentObjectPKId");
        // Under "haos_position" the filter becomes position = id; under any other form it becomes
        // adminorg = id.
        if (positionformId.equals(formId)) {
            filter = new QFilter("position", "=", id);
        } else {
            filter = new QFilter("adminorg", "=", id);
        }

        e.addCustomQFilter(filter);
    }
}

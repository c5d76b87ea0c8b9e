/*
 * Limits the supplier list query to rows whose contact entry has issyscontact set to true, adding
 * that condition to the custom filters the base list has already built.
 */
package kd.hr.hbss.formplugin.web;

import java.util.List;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

public class SupplierListPlugin extends HRDataBaseList {
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // 获取过滤条件
        List<QFilter> customQFilters = e.getCustomQFilters();
        // 只显示系统联系人的分录
        QFilter isSysContactFilter = new QFilter("entryentity.issyscontact", "=", Boolean.TRUE);
        customQFilters.add(isSysContactFilter);
        e.setCustomQFilters(customQFilters);
    }
}

/*
 * Limits this tree-list picker to enabled records by adding enable = 1 to the filter built by the
 * standard tree-list plugin.
 */
package kd.hr.hbss.formplugin.web.md;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * 职务序列体系F7弹出列表插件
 */
public class JobScmF7ListPlugin extends StandardTreeListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        QFilter enableFilter = new QFilter("enable", "=","1");
        e.addCustomQFilter(enableFilter);
    }
}

/*
 * Narrows a mobile list to one administrative organization when the opener passes an "adminorg"
 * custom parameter; registerListener only delegates to the base class.
 */
package kd.hr.hbss.formplugin.web.position;

import java.util.EventObject;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractMobListPlugin;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * @Description: 岗位移动端列表插件，按行政组织过滤
 */
public class PositionMobListPlugin extends AbstractMobListPlugin {

    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // When the parameter is missing or empty, no extra filter is added and the base list
        // filters apply unchanged.
        String adminOrgId = (String)this.getView().getFormShowParameter().getCustomParam("adminorg");
        if (HRStringUtils.isNotEmpty(adminOrgId)) {
            e.addCustomQFilter(new QFilter("adminorg", "=", adminOrgId));
        }
    }
}

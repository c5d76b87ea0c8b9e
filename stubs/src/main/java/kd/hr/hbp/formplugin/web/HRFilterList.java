// Stand-in for the HR base platform's filtered list plug-in base: limits the list to the admin orgs the user's roles cover.
package kd.hr.hbp.formplugin.web;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRPermissionServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

public class HRFilterList extends HRDataBaseList {
    /** The field holding the admin org of a row; empty means no admin-org filter. */
    protected String getAdminOrgFilterField() {
        return "";
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        String field = getAdminOrgFilterField();
        if (HRStringUtils.isNotEmpty(field)) {
            e.getQFilters().add(new QFilter(field, "in", HRPermissionServiceHelper.getUserAdminOrgIds(
                Long.parseLong(RequestContext.get().getUserId()), HRFilterList::lowerOrgs)));
        }
    }

    /** The hbss_adminorg rows below an org (the org the ranges name), read one level of parents at a time. */
    private static List<Long> lowerOrgs(Long orgId) {
        HRBaseServiceHelper adminOrgs = new HRBaseServiceHelper("hbss_adminorg");
        Set<Long> reached = new LinkedHashSet<>(List.of(orgId));
        List<Long> level = List.of(orgId);
        while (!level.isEmpty()) {
            List<Long> next = new ArrayList<>();
            for (DynamicObject child : adminOrgs.query("id", new QFilter[] {new QFilter("parent", "in", level)})) {
                if (reached.add((Long)child.getPkValue())) {
                    next.add((Long)child.getPkValue());
                }
            }
            level = next;
        }
        reached.remove(orgId);
        return new ArrayList<>(reached);
    }
}

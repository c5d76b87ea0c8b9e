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
            e.getQFilters().add(new QFilter(field, "in", permittedAdminOrgs()));
        }
    }

    /** The admin orgs of the hbss_roleorg rows of the current user's roles, with their subtrees where asked. */
    private static List<Long> permittedAdminOrgs() {
        Set<String> roles = HRPermissionServiceHelper.getUserRoleIds(Long.parseLong(RequestContext.get().getUserId()));
        Set<Long> orgs = new LinkedHashSet<>();
        if (roles.isEmpty()) {
            return new ArrayList<>(orgs);
        }
        HRBaseServiceHelper adminOrgs = new HRBaseServiceHelper("hbss_adminorg");
        for (DynamicObject range : new HRBaseServiceHelper("hbss_roleorg").query("org,containssub",
            new QFilter[] {new QFilter("role", "in", roles)})) {
            DynamicObject org = range.getDynamicObject("org");
            if (org == null) {
                continue;
            }
            List<Long> level = new ArrayList<>();
            level.add((Long)org.getPkValue());
            while (!level.isEmpty()) {
                List<Long> next = new ArrayList<>();
                for (Long id : level) {
                    if (orgs.add(id) && range.getBoolean("containssub")) {
                        for (DynamicObject child : adminOrgs.query("id", new QFilter[] {new QFilter("parent", "=", id)})) {
                            next.add((Long)child.getPkValue());
                        }
                    }
                }
                level = next;
            }
        }
        return new ArrayList<>(orgs);
    }
}

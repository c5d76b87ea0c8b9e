// Stand-in for the HR base platform's filter tool: limits an admin-org field's picker to the orgs the current user's roles reach (perm_userrole, hbss_roleorg, subtrees from haos_adminstruct).
package kd.hr.hbp.formplugin.web.util;

import java.util.LinkedHashSet;
import java.util.Set;

import host.Query;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRPermissionServiceHelper;
import kd.hr.hbp.common.model.AdminOrgPermModel;

public class HRCommonFilterTool {
    private HRCommonFilterTool() {
    }

    /** The field's picker shows only the permitted orgs. */
    public static void setFieldByAdminPerm(AdminOrgPermModel model) {
        BasedataEdit edit = model.getView().getControl(model.getFieldKey());
        edit.setQFilter(new QFilter("id", "in", permittedOrgIds(Long.parseLong(RequestContext.get().getUserId()))));
    }

    /** The orgs of the user's roles' admin-org ranges, with their subtrees where the range contains them. */
    private static Set<Long> permittedOrgIds(long userId) {
        Set<Long> ids = new LinkedHashSet<>();
        Set<String> roles = HRPermissionServiceHelper.getUserRoleIds(userId);
        if (roles.isEmpty()) {
            return ids;
        }
        for (DynamicObject range : Query.load("hbss_roleorg", new QFilter[] {new QFilter("role", "in", roles)}, null)) {
            Object orgId = range.get("org.id");
            if (orgId == null) {
                continue;
            }
            ids.add(((Number)orgId).longValue());
            if (range.getBoolean("containssub")) {
                for (DynamicObject struct : Query.load("haos_adminstruct", new QFilter[] {new QFilter("adminorg", "=", orgId)}, null)) {
                    QFilter sub = new QFilter("longnumber", "like", struct.getString("longnumber") + "!%");
                    Query.load("haos_adminstruct", new QFilter[] {sub}, null).forEach(s -> ids.add(s.getLong("adminorg.id")));
                }
            }
        }
        return ids;
    }
}

// Stand-in for the HR base platform's filter tool: limits an admin-org field's picker to the orgs the current user's roles reach (perm_userrole, hbss_roleorg, subtrees from haos_adminstruct).
package kd.hr.hbp.formplugin.web.util;

import kd.bos.context.RequestContext;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HREntityTreeNodeServiceHelper;
import kd.hr.hbp.business.servicehelper.HRPermissionServiceHelper;
import kd.hr.hbp.common.model.AdminOrgPermModel;

public class HRCommonFilterTool {
    private HRCommonFilterTool() {
    }

    /** The field's picker shows only the permitted orgs, with the subtrees of the admin structure. */
    public static void setFieldByAdminPerm(AdminOrgPermModel model) {
        BasedataEdit edit = model.getView().getControl(model.getFieldKey());
        edit.setQFilter(new QFilter("id", "in", HRPermissionServiceHelper.getUserAdminOrgIds(
            Long.parseLong(RequestContext.get().getUserId()), HREntityTreeNodeServiceHelper::queryAdminOrgChildrenNodes)));
    }
}

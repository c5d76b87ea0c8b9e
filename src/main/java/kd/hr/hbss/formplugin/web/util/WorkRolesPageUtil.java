/*
 * Opens the person-role relation list of one work role in a new main tab, filtered to rows whose
 * role equals roleId and carrying roleId as a custom parameter.
 */
package kd.hr.hbss.formplugin.web.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbss.bussiness.servicehelper.WorkRolesServiceHelper;

public class WorkRolesPageUtil {

    public static void openRelationList(Long roleId, IFormView formView){
        DynamicObject role = WorkRolesServiceHelper.getRoleByRoleId(roleId);
        ListShowParameter formShowParameter = new ListShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setFormId("bos_list");
        formShowParameter.setBillFormId("hbss_personrolerellist");
        formShowParameter.setCustomParam("roleId", roleId);
        QFilter qFilter= new QFilter("role","=", roleId);
        formShowParameter.getListFilterParameter().setFilter(qFilter);
        // The caption is set only when the role is found; otherwise the list keeps its default
        // caption while the role filter still applies.
        if(role != null) {
            formShowParameter.setCaption(role.getString("name")+ ResManager.loadKDString("-员工",
                "WorkRolesTreeList_1", "hrmp-hbss-formplugin", new Object[0]));
        }
        formView.showForm(formShowParameter);
    }
}

/*
 * Edit plugin for a work role that keeps the parent role and parent org fields filled from
 * reporting relations and org data. For a new record it takes the current org or team from the
 * parent view, a default admin org from the show parameter, a generated number and a default
 * parent role. On load it copies the role's reporting relation into the form without marking the
 * form dirty. Property changes keep the parent org, the main-in-charge flag and the required
 * fields in step, and the parent-role picker excludes the role itself.
 */
package kd.hr.hbss.formplugin.web.workrole;

import java.util.Date;
import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.AdminOrgPermModel;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.NumberGenerater;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hbp.formplugin.web.util.HRCommonFilterTool;
import kd.hr.hbss.bussiness.md.AdminOrgBusinesServiceHelper;
import kd.hr.hbss.bussiness.servicehelper.WorkRolesServiceHelper;
import kd.hr.hbss.common.constants.WorkRoleConstants;

/**
 * 工作角色编辑页插件
 */
public class WorkRolesPageEidt extends HRDataBaseEdit implements BeforeF7SelectListener {

    private static Log logger = LogFactory.getLog(WorkRolesPageEidt.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        /** 给父工作角色注册过滤 */
        BasedataEdit  parentEdit = (BasedataEdit)this.getView().getControl("parentrole");
        // Registering this plugin as the listener is what makes beforeF7Select run for the
        // parentrole picker.
        parentEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        String currentOrgId = "";
        // If reading the parent view throws, the error is logged and all remaining setup is
        // skipped, including the default admin org, number generation and the default parent role.
        try {
            currentOrgId = (String)(this.getView().getParentView().getFormShowParameter().getCustomParam("currentObjectPKId"));
        } catch (Exception ex) {
            logger.error(ex.getMessage());
            return;
        }
        if (! HRStringUtils.isEmpty(currentOrgId)) {
            // Sets team type "0" and create type "1", locks team type and admin org, and puts the
            // current id into adminorg.
            setPageView(currentOrgId,"0","1");
        }

        //添加角色负责所属组织默认值
        String adminOrgId = (String) this.getView().getFormShowParameter().getCustomParam("adminorg");
        // This runs after setPageView, so a non-empty adminorg parameter overrides the admin org
        // taken from the parent view.
        if (!HRStringUtils.isEmpty(adminOrgId)) {
            this.getModel().setValue("adminorg",adminOrgId);

            //所属组织设置数据权限
            AdminOrgPermModel orgPermModel = new AdminOrgPermModel(getView(),"adminorg");
            HRCommonFilterTool.setFieldByAdminPerm(orgPermModel);
        }

        String number = NumberGenerater.getInstance().generaterNextNumber(new Date(), "ROLES");
        this.getModel().setValue("number", number);

        // Called last because it reads the adminorg and mainpeoincharge values set by the steps
        // above.
        setParentRoleByMainCharge();
    }


    @Override
    public void afterLoadData(EventObject e) {
        // Captured before the setValue calls below so that their change marking can be undone when
        // the user has not edited the record.
        boolean isChanged = this.getView().getModel().getDataChanged();
        super.afterLoadData(e);
        //给父工作角色和父组织赋值
        DynamicObject reportingRelation = WorkRolesServiceHelper.getReportingRelationByRoleId((Long)this.getModel().getValue("id"));
        // When the helper finds no relation, the fallback looks up one for the same role and
        // reporting type "1010" with enable "2".
        if (reportingRelation == null) {
            //由状态信息为非正式启用时取有效数据
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_reportingrelation");
            QFilter roleFilter = new QFilter("role","=",(Long)this.getModel().getValue("id"));
            QFilter enableFilter = new QFilter("enable","=","2");
            QFilter reportTypeFilter = new QFilter("reportingtype","=","1010");
            String selectFields = "parent, parentadmin, enable";
            reportingRelation = serviceHelper.queryOne(selectFields, new QFilter[] { roleFilter,
                    enableFilter, reportTypeFilter });
        }
        if (reportingRelation != null) {
            this.getModel().setValue("parentrole", reportingRelation.get("parent.id"));
            this.getModel().setValue("parentorg", reportingRelation.get("parentadmin.id"));
        }

        if (!isChanged) {
            this.getView().getModel().setDataChanged(false);
        }

        String createType = (String)this.getModel().getValue("createtype");
        // Roles whose create type is "2" open read-only.
        if (HRStringUtils.equals("2", createType)) {
            this.getView().setStatus(OperationStatus.VIEW);
        }

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        setMustInput();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        if (HRStringUtils.equals(propertyName, "parentrole")) {
            // The parent org follows the chosen parent role's admin org and is cleared when the
            // parent role is cleared.
            DynamicObject parentRole = (DynamicObject) this.getModel().getValue("parentrole");
            if (parentRole != null) {
                this.getModel().setValue("parentorg", parentRole.get("adminorg.id"));
            } else {
                this.getModel().setValue("parentorg", null);
            }
        } else if (HRStringUtils.equals(propertyName, "roletype")) {
            DynamicObject roleType = (DynamicObject) this.getModel().getValue("roletype");

            if (roleType == null)
                return;

            // Only the charge role type may keep the main-in-charge flag; any other type resets it
            // to false. A cleared role type leaves the flag unchanged.
            if (!WorkRoleConstants.ROLETYPE_CHARGE.equals(roleType.getLong("id"))) {
                this.getModel().setValue("mainpeoincharge", Boolean.FALSE);
            }
        } else if (HRStringUtils.equals(propertyName, "teamtype")) {
            setMustInput();
        }

        // Checked apart from the chain above; any admin org change clears the parent role and
        // computes it again.
        if (HRStringUtils.equals(propertyName, "adminorg")) {
            setParentRoleByMainCharge();
        }
    }

    /**
     * 主要负责人，默认填入父组织的主要负责人角色
     */
    private void setParentRoleByMainCharge() {
        //获取所属组织ID
        this.getModel().setValue("parentrole", null);
        Boolean mainCharge = (Boolean) this.getModel().getValue("mainpeoincharge");
        String adminOrgId = "";
        // The org id comes from the adminorg field, then the adminorg show parameter, then the
        // parent view's currentObjectPKId. If none gives a value, the parent role stays cleared.
        if (HRStringUtils.isEmpty(adminOrgId)) {
            DynamicObject adminOrg = (DynamicObject)this.getModel().getValue("adminorg");
            if (adminOrg != null) {
                adminOrgId  = adminOrg.getString("id");
            } else {
                adminOrgId = (String) this.getView().getFormShowParameter().getCustomParam("adminorg");
            }
        }

        if (HRStringUtils.isEmpty(adminOrgId)) {
            try {
                adminOrgId = (String)(this.getView().getParentView().getFormShowParameter().getCustomParam("currentObjectPKId"));
            } catch (Exception ex) {
                logger.error(ex.getMessage());
                return;
            }
        }

        if (HRStringUtils.isEmpty(adminOrgId)) {
            return;
        }

        // For a main-in-charge role the search moves up one level. The org id "100000" stops here
        // with no parent role. Any other org is replaced by the parent id returned for it, so the
        // parent role becomes the main charge role of the parent org. If no parent org is found,
        // the role's own org is used.
        if (mainCharge) {
            if (HRStringUtils.equals(adminOrgId,"100000")) {  //为根组织时不能设置父级工作角色
                return;
            }

            //找到父组织的主要负责人角色
            DynamicObject parentOrg = AdminOrgBusinesServiceHelper.getParentOrgByOrgId(Long.valueOf(adminOrgId));
            if (parentOrg != null) {
                adminOrgId = parentOrg.getString("parent.id");
            }
        }

        //设置上级角色
        if (!HRStringUtils.isEmpty(adminOrgId)) {
            // For a role that is not main-in-charge, this is the main charge role of its own org.
            // That role's admin org fills parentorg.
            DynamicObject parentRoleDyn = WorkRolesServiceHelper.getMainChargeRoleByOrgId(Long.valueOf(adminOrgId));
            if (parentRoleDyn != null) {
                Long parentRoleId = parentRoleDyn.getLong("id");
                Long parentOrgId = parentRoleDyn.getLong("adminorg.id");
                this.getModel().setValue("parentrole", parentRoleId);
                this.getModel().setValue("parentorg", parentOrgId);
            }
        }
    }


    private void setMustInput() {
        String teamType = (String)this.getModel().getValue("teamtype");
        // Team type "0" requires adminorg and team type "1" requires virtualteam. Any other value
        // leaves both settings as they were.
        if (HRStringUtils.equals(teamType, "0")) {
            BasedataEdit orgEdit = (BasedataEdit)this.getView().getControl("adminorg");
            orgEdit.setMustInput(true);
            BasedataEdit virteamEdit = (BasedataEdit)this.getView().getControl("virtualteam");
            virteamEdit.setMustInput(false);
        } else if (HRStringUtils.equals(teamType, "1")){
            BasedataEdit orgEdit = (BasedataEdit)this.getView().getControl("adminorg");
            orgEdit.setMustInput(false);
            BasedataEdit virteamEdit = (BasedataEdit)this.getView().getControl("virtualteam");
            virteamEdit.setMustInput(true);
        }
    }


    /**
     * For team type "0" the current id goes into adminorg; for any other non-null team type it
     * goes into virtualteam.
     */
    private void setPageView(String currentId, String teamType ,String createType) {
        this.getModel().setValue("teamtype",teamType);
        this.getModel().setValue("createtype", createType);
        if (teamType != null && HRStringUtils.equals(teamType, "0")) {
            this.getView().setEnable(Boolean.FALSE, new String[]{ "teamtype", "adminorg"});
            this.getModel().setValue("adminorg", currentId);
        }else if (teamType != null){
            this.getModel().setValue("virtualteam", currentId);
        }
    }


    /**
     * 上级工作角色默认排除当前的行
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String fieldKey = e.getProperty().getName();

        if (HRStringUtils.equals(fieldKey, "parentrole")) {
            // A new record has no id yet, so nothing is excluded. Otherwise the role itself is
            // filtered out of the picker list, so it cannot become its own parent.
            Long id = (Long) this.getModel().getValue("id");
            if (id == null)
                return;
            ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
            showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "!=", id));
        }
    }
}

/*
 * Edit form plugin for a report relation between work roles. When a new record opens, it reads the
 * current object id from the parent view. It then either fixes the role to the position's work
 * role or checks that the organization has one. Choosing a role or a parent role fills the
 * company, organization, virtual team and position fields through setField, getCompany and
 * getPosition. beforeF7Select limits which roles can be picked. Save checks the date range and
 * marks changed records, afterDoOperation clears that mark, and the handlers restore the model's
 * data-changed state after writing values in code.
 */
package kd.hr.hbss.formplugin.web.reportrel;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * @Description: 编辑页插件
 */
public class ReportRelationEdit extends HRDataBaseEdit implements BeforeF7SelectListener {
    /**
     * Marker field set to "1" when a changed record is saved, and reset to a blank after each
     * operation.
     */
    private static final String EDIT_DATA_CHANGE_FLAG = "flag";
    private static final String ROLE = "role";
    private static final String PARENT = "parent";
    /**
     * Parent form id that identifies the position panel; afterCreateNewData treats any other form
     * id as the organization panel.
     */
    private static final String FORMID_POSITION = "haos_positionrelateinfo";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // F7监听
        BasedataEdit highjoblevelEdit = (BasedataEdit) this.getView().getControl(ROLE);
        // Both pickers call beforeF7Select below, which chooses its filters by the field key.
        highjoblevelEdit.addBeforeF7SelectListener(this);

        BasedataEdit roleEdit = (BasedataEdit) this.getView().getControl(PARENT);
        roleEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {

        super.afterCreateNewData(e);
        //获取当前对象ID
        String currentDataId = (String) (this.getView().getParentView().getFormShowParameter()).getCustomParam("currentObjectPKId");
        String formId = this.getView().getParentView().getFormShowParameter().getParentFormId();
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hbss_workroles");
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        // Captured before the defaults are written and restored at the end, so filling in the role
        // does not mark a brand-new record as changed.
        boolean change = model.getDataChanged();

        // 如果是在岗位的面板创建
        if (FORMID_POSITION.equals(formId)) {
            // 岗位的工作角色不允许修改
            view.setEnable(Boolean.FALSE, new String[]{ROLE});
            // 根据岗位查询工作角色
            QFilter filter = new QFilter("position", "=", currentDataId);
            // Takes one work role whose position matches; it selects adminorg and virtualteam, and
            // its id is read below.
            DynamicObject roleDy = helper.queryOne("adminorg,virtualteam", new QFilter[]{filter});
            if (roleDy == null) {
                // 如果该岗位不存在工作角色，进行提示
                view.showErrorNotification(ResManager.loadKDString("该岗位不存在工作角色！",
                        "ReportRelationEdit_0", "hrmp-hbss-formplugin"));
            } else {

                // Setting the role by id makes the model load the role object, which is then read
                // back so setField gets the full record. If nothing loads, the method returns
                // before the data-changed state is restored.
                model.setValue(ROLE, roleDy.getLong("id"));

                DynamicObject role = (DynamicObject) model.getValue(ROLE);
                if (role == null) {
                    return;
                }
                setField(role);
            }

        } else {
            // Organization panel: the code only checks that a role exists, excluding createtype
            // "2", and sets no value here.
            QFilter filter = new QFilter("adminorg", "=", currentDataId);
            filter.and(new QFilter("createtype", "!=", "2"));
            DynamicObject roleDy = helper.queryOne("adminorg,virtualteam", new QFilter[]{filter});
            if (roleDy == null) {
                view.showErrorNotification(ResManager.loadKDString("该组织不存在工作角色，请先启用该组织！",
                        "ReportRelationEdit_1", "hrmp-hbss-formplugin"));
            }
        }
        model.setDataChanged(change);
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        String key = e.getProperty().getName();
        IDataModel model = this.getModel();
        // The flag is reset only when the form was clean before this change; a form already marked
        // as changed stays changed.
        boolean change = model.getDataChanged();
        // 工作角色变化，自动带出公司、组织、岗位
        if (ROLE.equals(key)) {
            // Selecting a role refreshes company, organization, virtual team and position through
            // setField. Clearing the role returns early and leaves those fields as they were.
            DynamicObject roleDy = (DynamicObject) model.getValue(ROLE);
            if (roleDy == null) {
                return;
            }
            setField(roleDy);

        }
        // 父工作角色变化，带出父公司、父组织等
        else if (PARENT.equals(key)) {

            DynamicObject roleDy = (DynamicObject) model.getValue(PARENT);
            if (roleDy == null) {
                return;
            }
            // A parent role without an adminorg gets company 0 from getCompany.
            DynamicObject adminorg = roleDy.getDynamicObject("adminorg");
            DynamicObject virtualteam = roleDy.getDynamicObject("virtualteam");
            long id = roleDy.getLong("id");
            long position = getPosition(id);
            long company = getCompany(adminorg);
            // The parent fields are cleared first and then filled from the parent role, in the
            // same way setField handles the role's own fields.
            model.setValue("parentcompany", null);
            model.setValue("parentadmin", null);
            model.setValue("parentvirtualteam", null);
            model.setValue("parentposition", null);
            model.setValue("parentcompany", company);
            model.setValue("parentadmin", adminorg);
            model.setValue("parentvirtualteam", virtualteam);
            model.setValue("parentposition", position);
        }
        if (!change) {
            model.setDataChanged(false);
        }
    }

    private void setField(DynamicObject roleDy) {
        IDataModel model = this.getModel();

        // All four fields are cleared first so the new role's values fully replace the earlier
        // selection; a missing company or position is written as 0.
        model.setValue("company", null);
        model.setValue("adminorg", null);
        model.setValue("virtualteam", null);
        model.setValue("position", null);

        DynamicObject adminorg = roleDy.getDynamicObject("adminorg");
        DynamicObject virtualteam = roleDy.getDynamicObject("virtualteam");
        long id = roleDy.getLong("id");
        long position = getPosition(id);
        // For example, a role whose organization has no company gets 0, and a role with no
        // adminorg also gets 0 without any query.
        long company = getCompany(adminorg);
        model.setValue("company", company);
        model.setValue("adminorg", adminorg);
        model.setValue("virtualteam", virtualteam);
        model.setValue("position", position);
    }

    private long getCompany(DynamicObject adminorg) {
        if (adminorg == null) {
            return 0;
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorg");
        String selectFileds = "id, name, number, parent, adminorgtype, company";
        // Loads the organization record by id to read its company reference.
        DynamicObject orgInfo = serviceHelper.queryOne(selectFileds, adminorg.getLong("id"));
        DynamicObject company = orgInfo.getDynamicObject("company");
        if (company != null) {
            return company.getLong("id");
        }
        return 0;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        IDataModel model = this.getModel();
        // Both dates are read before the operation key is checked, but they are used only for save
        // and save-and-new.
        Date enableDate = (Date) model.getValue("enabledate");
        Date disableDate = (Date) model.getValue("disabledate");
        // 保存时对"createtype"、"flag"特殊处理
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if (HRStringUtils.equals("save", operateKey) || HRStringUtils.equals("saveandnew", operateKey)) {
            // 失效日期不能早于生效日期
            if (disableDate != null && enableDate != null && disableDate.before(enableDate)) {
                this.getView().showErrorNotification(ResManager.loadKDString("失效日期必须晚于生效日期",
                        "ReportRelationEdit_2", "hrmp-hbss-formplugin"));
                args.setCancel(true);
                return;
            }
            // Only changed records are stamped with createtype "0" and the flag "1"; an unchanged
            // record saves with its existing values.
            if (this.getModel().getDataChanged()) {
                model.setValue("createtype", "0");
                model.setValue(EDIT_DATA_CHANGE_FLAG, "1");
            }

        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // 编辑数据修改标识，标志位置空
        this.getModel().setValue(EDIT_DATA_CHANGE_FLAG, " ");
        this.getView().getModel().setDataChanged(false);
    }

    /**
     * Returns the id of a position whose workrole is the given role, or 0 when none matches.
     */
    private long getPosition(long id) {
        // 根据工作角色查询岗位
        QFilter filter = new QFilter("workrole", "=", id);
        DynamicObject positionDy = QueryServiceHelper.queryOne("hbss_position", "id", new QFilter[]{filter});
        if (positionDy != null) {
            return positionDy.getLong("id");
        }
        return 0;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        List<QFilter> filters = new ArrayList<>();

        // Without a parent view or a current object id, the method returns before touching the
        // picker, so the picker keeps its own filters.
        String currentDataId = "";
        IFormView parentView = this.getView().getParentView();
        if (null != parentView) {
            currentDataId = (String) parentView.getFormShowParameter().getCustomParam("currentObjectPKId");
        }
        if (HRStringUtils.isEmpty(currentDataId)) {
            return;
        }


        String fieldKey = evt.getProperty().getName();
        // Parent picker: only enabled roles, excluding the role already chosen on this record so
        // that a role cannot report to itself.
        if (HRStringUtils.equals(fieldKey, PARENT)) {
            DynamicObject role = (DynamicObject) this.getModel().getValue(ROLE);
            if (role != null) {
                QFilter roelFileter = new QFilter("id", "!=", role.getLong("id"));
                filters.add(roelFileter);
            }
            QFilter enablefilter = new QFilter("enable", "=", "1");
            filters.add(enablefilter);
        } else if (HRStringUtils.equals(fieldKey, ROLE)) {
            QFilter filter = new QFilter("adminorg", "=", Long.valueOf(currentDataId));
            QFilter filter2 = new QFilter("createtype", "!=", "2");
            QFilter enablefilter = new QFilter("enable", "=", "1");
            filters.add(filter);
            filters.add(filter2);
            filters.add(enablefilter);
        }
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        // Sets the picker's list filters to the ones built above for the field being opened.
        showParameter.getListFilterParameter().setQFilters(filters);
    }
}

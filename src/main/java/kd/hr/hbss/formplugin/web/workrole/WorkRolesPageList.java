/*
 * List plugin for work roles that filters them by the current org, opens the person relation list
 * for chosen roles, and replaces the built-in new operation with a modal work role form. The
 * personlist label opens the relation list for the focused row. The "donothing" operation opens
 * one list for each selected row. Closing the modal form with action id "role" refreshes this
 * list.
 */
package kd.hr.hbss.formplugin.web.workrole;

import java.util.EventObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.hbss.formplugin.web.util.WorkRolesPageUtil;

/**
 * 工作角色列表插件
 */
public class WorkRolesPageList extends HRDataBaseList implements ClickListener {


    public static final String LBL_PERSONLIST = "personlist";

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        //按当前组织过滤
        String currentOrgId = (String)this.getView().getFormShowParameter().getCustomParam("currentObjectPKId");
        // Without a currentObjectPKId the list is not narrowed by org. A non-numeric value would
        // make Long.valueOf throw.
        if (HRStringUtils.isEmpty(currentOrgId)) {
            return;
        }

        e.getQFilters().add(new QFilter("adminorg.id", "=", Long.valueOf(currentOrgId)));
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{LBL_PERSONLIST});//注册成员列表按钮
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control verify = (Control)evt.getSource();
        String key = verify.getKey();
        if (HRStringUtils.equals(key, LBL_PERSONLIST)) {//人员列表按钮
            IListView listview = (IListView)this.getView();
            ListSelectedRow selectedRows = listview.getCurrentSelectedRowInfo();
            // With no current row, the click does nothing.
            if (selectedRows == null) {
                return;
            }
            Long roleId = (Long)selectedRows.getPrimaryKeyValue();
            WorkRolesPageUtil.openRelationList(roleId, this.getView());
        }

    }

    /**
     * 打开所选角色的人员关系列表；新增时重写弹出界面
     */
    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate)args.getSource();
        if (HRStringUtils.equals(operate.getOperateKey(), "donothing")) {
            ListSelectedRowCollection roleColl = args.getListSelectedData();
            // One relation list is opened for each selected role, in selection order.
            for(ListSelectedRow role : roleColl) {
                Long roleId = (Long)role.getPrimaryKeyValue();
                WorkRolesPageUtil.openRelationList(roleId, this.getView());
            }
        } else if(HRStringUtils.equals(operate.getOperateKey(), "new")) {//此处重写下新增界面弹出
            // Cancelling stops the default new form. The modal form opened instead carries the
            // close callback "role", which closedCallBack uses to refresh the list.
            args.setCancel(true);
            BaseShowParameter showParameter = new BaseShowParameter();
            showParameter.setFormId("hbss_workroles");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCaption(ResManager.loadKDString("工作角色","WorkRolesPageList_0","hrmp-hbss-formplugin",new Object[0]));
            showParameter.setCloseCallBack(new CloseCallBack(this,"role"));
            this.getView().showForm(showParameter);
        }

    }

    public void closedCallBack(ClosedCallBackEvent  e) {
        super.closedCallBack(e);
        String actionId=e.getActionId();
        // Only the callback registered for the new-role form triggers the refresh; any other
        // action id is ignored here.
        if (actionId.equals("role")) {
            this.getView().updateView();
        }
    }
}

/*
 * Lists work roles beside an administrative-organization tree. Clicking a tree node narrows the
 * list to roles whose organization is that node or one of its descendants, and clicking the root
 * leaves the list unfiltered. The "bar_new" toolbar item opens the work-role form modally for the
 * focused organization, and that form's "role" close callback refreshes the view. A "donothing"
 * operation opens the relation list of the selected role, and the tree filter button opens a
 * floating dialog seeded with checkbox states from the page cache.
 */
package kd.hr.hbss.formplugin.web.workrole;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FloatingDirection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.dao.factory.HRBaseDaoFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRAdminOrgTreeList;
import kd.hr.hbss.formplugin.web.util.WorkRolesPageUtil;

public class WorkRolesTreeList extends HRAdminOrgTreeList implements ClickListener {
    public static final String ID_ORGTYPE_GROUP = "1010";// 集团级
    public static final String ID_ORGTYPE_COMPANY = "1020";// 公司级
    public static final String ID_ORGTYPE_REGION = "1030";
    public static final String ID_ORGTYPE_DEPARTMENT = "1040";
    public static final String LBL_PERSONLIST = "personlist";

    /**
     * Reads the root organization's row from the list entity, aliasing the adminorg id and name to
     * "id" and "name" so the row carries node-like fields along with its long number.
     */
    protected DynamicObject getRootDynamicObject() {
        final String selectFields1 = "adminorg.id id, adminorg.name name,longnumber";
        QFilter filter = new QFilter("adminorg", "=", Long.valueOf(getRootId()));
        QFilter[] filters = {filter};
        DynamicObject rootDy =
                HRBaseDaoFactory.getInstance(getEntityName()).queryOriginalOne(selectFields1, filters);
        return rootDy;
    }

    public void itemClick(ItemClickEvent evt) {
        // The key is lowercased before comparison, so "BAR_NEW" matches as well.
        if ("bar_new".equals(evt.getItemKey().toLowerCase())) {
            BaseShowParameter showParameter = new BaseShowParameter();
            OpenStyle openstyle = showParameter.getOpenStyle();
            openstyle.setShowType(ShowType.Modal);
            showParameter.setFormId("hbss_workroleslist");
            showParameter.setCaption(ResManager.loadKDString("工作角色", "WorkRolesTreeList_0", "hrmp-hbss-formplugin"));
            TreeView treeView = this.getControl("treeview");
            TreeView.TreeState treeState = treeView.getTreeState();
            Map<String, Object> focusNode = treeState.getFocusNode();
            // The action id "role" is the value closedCallBack checks before refreshing the view.
            showParameter.setCloseCallBack(new CloseCallBack(this, "role"));
            if (focusNode != null) {
                // The new form receives the focused tree node's id as its organization.
                showParameter.setCustomParam("adminorg", focusNode.get("id"));
            } else {
                // With no focused node, the form is given the fixed organization id "100000"
                // instead.
                showParameter.setCustomParam("adminorg", "100000");
            }
            this.getView().showForm(showParameter);
        }
    }

    @Override
    protected QFilter buildNodeClickFilter(BuildTreeListFilterEvent e) {
        super.buildNodeClickFilter(e);
        String focusNodeId = e.getNodeId().toString();
        QFilter nodeClicFilter = null;
        // A click on the root skips this block and returns a null filter; any other node is
        // expanded to itself plus its descendants.
        if (!getTreeModel().getRoot().getId().equals(focusNodeId)) {
            QFilter focusNodeFilter = new QFilter("adminorg.id", "=", Long.valueOf(focusNodeId));
            DynamicObject focusNodeDy =
                    HRBaseDaoFactory.getInstance(getEntityName()).queryOne("longnumber", focusNodeFilter);
            String focusNodeLongNumber = focusNodeDy.getString("longnumber");
            // Long numbers are joined with "!", so a focus long number "01!02" matches "01!02!05"
            // but not "01!020"; the or clause adds the focused node itself.
            QFilter filter1 = new QFilter("longnumber", "like", focusNodeLongNumber + "!%");
            filter1.or(focusNodeFilter);
            QFilter[] filters = {filter1};
            DynamicObjectCollection dyColl = HRBaseDaoFactory.getInstance(getEntityName())
                    .queryColl("adminorg.id adminorg", filters, null);
            List<Long> ids = new ArrayList<Long>(dyColl.size());
            int size = dyColl.size();
            for (int i = 0; i < size; i++) {
                ids.add(((DynamicObject) dyColl.get(i)).getLong("adminorg"));
            }
            // The list is then restricted to roles under any of the collected organization ids.
            nodeClicFilter = new QFilter("adminorg.id", "in", ids);
        }
        return nodeClicFilter;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        // Only the "role" callback refreshes here; other action ids are handled by the parent call
        // above.
        if (actionId.equals("role")) {
            this.getView().updateView();
        }
    }

    protected boolean isShowUnUsing() {
        return false;
    }

    @Override
    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
        super.buildTreeListFilter(e);

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // These keys are compared again in click() after lowercasing.
        this.addClickListeners(new String[]{"btntreefilter"});
        this.addClickListeners(new String[]{"personlist"});
    }

    public void click(EventObject evt) {
        Control c = (Control) evt.getSource();
        // Lowercasing the key lets mixed-case control keys reach the matching case.
        switch (c.getKey().toLowerCase()) {
            case "btntreefilter":
                this.showTreeFilterDialog();
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        // The "donothing" operation serves only as the trigger for opening the selected role's
        // relation list.
        if(HRStringUtils.equals(key,"donothing")){
            IListView listview = (IListView)this.getView();
            ListSelectedRow selectedRows = listview.getCurrentSelectedRowInfo();
            // With no selection, selectedRows may be null and there is no relation list to open.
            if (selectedRows == null) {
                return;
            }
            // This cast assumes the selected row's primary key is a Long.
            Long roleId = (Long)selectedRows.getPrimaryKeyValue();
            WorkRolesPageUtil.openRelationList(roleId, this.getView());
        }
    }

    private void showTreeFilterDialog() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("haos_orgtreefilterdialog");
        OpenStyle openStyle = formShowParameter.getOpenStyle();
        // The dialog floats below the centre of the filter button, whose key it targets.
        openStyle.setShowType(ShowType.Floating);
        openStyle.setFloatingDirection(FloatingDirection.BottomCenter);
        openStyle.setTargetKey("btntreefilter");
        formShowParameter.setCloseCallBack(this.genClosedCallBack(this, "treefilteroperation"));
        // The current checkbox states are read from the page cache and passed along, so the dialog
        // opens with the options already chosen.
        String chkShowDept = this.getPageCache().get("chkshowdept");
        String chkShowDisable = this.getPageCache().get("chkshowdisable");
        formShowParameter.setCustomParam("chkshowdept", chkShowDept);
        formShowParameter.setCustomParam("chkshowdisable", chkShowDisable);
        this.getView().showForm(formShowParameter);
    }

    /**
     * Builds a close callback bound to the given plugin and action id, here "treefilteroperation"
     * for the filter dialog.
     */
    private CloseCallBack genClosedCallBack(IFormPlugin plugin, String actionId) {
        CloseCallBack closeCallBack = new CloseCallBack(plugin, actionId);
        return closeCallBack;
    }
}

/*
 * Shows HR business units as a tree and list over bos_org_structure rows, limited to view id 11
 * and rooted at org 100000. Tree nodes load level by level from the parent column. Clicking a node
 * narrows the list to that node and its long-number descendants. A list hyperlink opens the
 * matching hbss_hrbuext record, or a new one for that org. Removal asks for confirmation first,
 * then runs dodelete on hbss_hrbuext. Import picks enabled bos_org rows not yet in the view and
 * runs dobatchsave on hbss_hrbuviewext. Both removal and import then reset the page to the root
 * node.
 */
package kd.hr.hbss.formplugin.web.hrbu;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.metadata.form.mcontrol.SearchAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.business.dao.factory.HRBaseDaoFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRPermissionServiceHelper;
import kd.hr.hbp.formplugin.web.HRStandardTreeList;
import kd.hr.hbss.bussiness.servicehelper.HRBUExtServiceHelper;

public class HRBUQueryTreeList extends HRStandardTreeList implements ClickListener {

    /**
     * Passes the entity name and the root id "100000" to the base tree list; the tree and filter
     * methods below read them back through getEntityName and getRootId.
     */
    public HRBUQueryTreeList() {
        super("bos_org_structure", "100000", false);
    }

    /**
     * Reads the root node's row from view 11. org.id and org.name are aliased to id and name so
     * the root has the same column shape as the child rows from getTreeViewCollection.
     */
    @Override
    protected DynamicObject getRootDynamicObject() {
        String selectFields = "org.id id,org.name name,parent,longnumber";
        QFilter filter = new QFilter("org.id", "=", Long.valueOf(getRootId()));
        QFilter viewFilter = new QFilter("view.id", "=", Long.valueOf("11"));
        filter.and(viewFilter);
        QFilter[] filters = {filter};
        DynamicObject rootDy = HRBaseDaoFactory.getInstance(getEntityName()).queryOriginalOne(selectFields, filters);

        return rootDy;
    }

    /**
     * Loads the direct children of parentId in view 11, excluding id 100000 (the constructor's
     * root id), sorted by longnumber. parentId must be a numeric string, or Long.valueOf throws
     * NumberFormatException.
     */
    @Override
    protected DynamicObjectCollection getTreeViewCollection(String entityName, String parentId) {
        String selectFields = "org.id id,org.name name,parent,longnumber,isleaf";
        QFilter filter = new QFilter("parent", "=", Long.valueOf(parentId))
                .and("id", "!=", Long.valueOf("100000"));
        QFilter viewFilter = new QFilter("view.id", "=", Long.valueOf("11"));
        filter.and(viewFilter);
        QFilter[] filters = {filter};
        DynamicObjectCollection dyColl =
                HRBaseDaoFactory.getInstance(entityName).queryColl(selectFields, filters, "longnumber");

        return dyColl;
    }

    /**
     * Returns null for the root node, so the list gets no node filter and shows everything
     * setFilter allows. For any other node it builds an id filter covering the node and its
     * subtree.
     */
    @Override
    protected QFilter buildNodeClickFilter(BuildTreeListFilterEvent e) {
        String focusNodeId = e.getNodeId().toString();
        QFilter nodeClicFilter = null;
        if (!getTreeModel().getRoot().getId().equals(focusNodeId)) {
            List<Long> ids = new ArrayList<>();
            QFilter focusNodeFilter = new QFilter("org.id", "=", Long.valueOf(focusNodeId));
            focusNodeFilter.and(new QFilter("view.id", "=", Long.valueOf("11")));
            DynamicObject focusNodeDy = HRBaseDaoFactory.getInstance(getEntityName()).queryOne("longnumber",
                    focusNodeFilter);
            // No row in view 11 for the clicked node means the node is stale. It is removed from
            // the tree model, the root is focused, tree and list are refreshed, and null is
            // returned.
            if (ObjectUtils.isEmpty(focusNodeDy)) {
                TreeNode treeNode = new TreeNode();
                treeNode.setId(focusNodeId);
                getTreeModel().deleteNode(treeNode, true);

                getTreeListView().focusRootNode();
                getTreeListView().refreshTreeView();
                getTreeListView().refresh();
            } else {
                // Descendants are rows whose longnumber starts with the node's longnumber plus
                // "!". For example, node "A!B" matches "A!B!C" but not "A!BC". The OR adds the
                // node's own row.
                String focusNodeLongNumber = focusNodeDy.getString("longnumber");
                QFilter filter = new QFilter("longnumber", "like", focusNodeLongNumber
                        + "!" + "%");
                filter.or(focusNodeFilter);
                QFilter[] filters = {filter};

                DynamicObjectCollection dyColl =
                        HRBaseDaoFactory.getInstance(getEntityName()).queryColl("id", filters, null);

                int size = dyColl.size();
                for (int i = 0; i < size; i++) {
                    ids.add(((DynamicObject) dyColl.get(i)).getLong("id"));
                }
                // The collected ids are bos_org_structure primary keys, so the list is limited to
                // rows of the clicked subtree.
                nodeClicFilter = new QFilter("bos_org_structure.id", "in", ids);
            }
        }
        return nodeClicFilter;
    }

    /**
     * A new bill opens modally, with the focused tree node's id passed as the "parent" custom
     * param. HRBUViewExtEdit reads that same key in ADDNEW status to prefill editparent.
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        BillShowParameter billShowParameter = e.getParameter();
        if (billShowParameter.getStatus().equals(OperationStatus.ADDNEW)) {
            OpenStyle style = new OpenStyle();
            style.setShowType(ShowType.Modal);
            billShowParameter.setOpenStyle(style);

            Object parentid = getTreeModel().getCurrentNodeId();
            billShowParameter.setCustomParam("parent", parentid);
        }
    }

    /**
     * Appends the view 11 condition after the base filters, so every list query stays inside that
     * view whatever node is clicked.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        QFilter viewFilter = new QFilter("bos_org_structure.view.id", "=", Long.valueOf("11"));
        e.getQFilters().add(viewFilter);
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Cancels the default hyperlink navigation. The clicked row's query-entity key (the org
        // structure key) is used to find an existing hbss_hrbuext record. When none exists, the
        // form opens with only a bosorg param. Otherwise it opens that record by primary key.
        args.setCancel(true);
        BillList queryList = (BillList) args.getHyperLinkClickEvent().getSource();
        ListSelectedRow listRow = queryList.getCurrentSelectedRowInfo();
        Object bosOrgId = listRow.getQueryEntityPrimayKeyValue();
        BillShowParameter showParameter = new BillShowParameter();
        DynamicObject HRBUExtDy = HRBUExtServiceHelper.getHrbuExtByQueryListId(bosOrgId);
        if (null == HRBUExtDy) {
            showParameter.setCustomParam("bosorg", bosOrgId);
        } else {
            Long HRBUExtId = HRBUExtDy.getLong("id");
            showParameter.setPkId(HRBUExtId);
        }
        showParameter.setFormId("hbss_hrbuext");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // Users with the modify permission item get EDIT status; everyone else gets VIEW.
        if (validateModifyPermission()) {
            showParameter.setStatus(OperationStatus.EDIT);
        } else {
            showParameter.setStatus(OperationStatus.VIEW);
        }
        getView().showForm(showParameter);
    }

    /**
     * Checks the fixed modify permission item through checkPermission against the hbss_hrbuquery
     * entity.
     */
    private boolean validateModifyPermission() {
        return checkPermission("4715a0df000000ac",
                ResManager.loadKDString("修改", "HRBUQueryTreeList_6", "hrmp-hbss-formplugin"));
    }

    /**
     * 权限鉴权
     *
     * @param permItemId 权限点
     * @param opName 操作名
     * @return 是否有权限
     */
    private boolean checkPermission(String permItemId, String opName) {
        // The request context's user id is parsed to a long; a non-numeric id throws
        // NumberFormatException.
        long userId = Long.parseLong(RequestContext.get().getUserId());
        boolean hasPerm = HRPermissionServiceHelper.hasPerm(userId, "XYRL3+A8Z+Z",
                "hbss_hrbuquery",
                permItemId);
        return hasPerm;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate formOperate = (FormOperate) e.getSource();
        switch (formOperate.getOperateKey()) {
            // Two-pass delete. On the first pass the option has no "dodelete" variable. An empty
            // selection then only shows a tip. Otherwise a Yes/No confirm is shown with callback
            // id "dodelete" and the operation is cancelled, so confirmCallBack does the actual
            // removal.
            case "dodelete": {
                RefObject<String> afterConfirm = new RefObject<String>();
                if (!formOperate.getOption().tryGetVariableValue("dodelete", afterConfirm)) {
                    if (((IListView) getView()).getSelectedRows().size() == 0) {
                        getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据", "HRBUQueryTreeList_4",
                                "hrmp-hbss-formplugin"));
                    } else {
                        ConfirmCallBackListener confirmCallBacks =
                                new ConfirmCallBackListener("dodelete", this);
                        String confirmTip = ResManager.loadKDString("您确认要移除选中记录?", "HRBUQueryTreeList_0",
                                "hrmp-hbss-formplugin");
                        getView().showConfirm(confirmTip, MessageBoxOptions.YesNo,
                                ConfirmTypes.Delete, confirmCallBacks);
                        e.setCancel(true);
                    }
                }
                // Set after either branch, so a later pass through this method with the same
                // option object skips the selection check and confirm prompt.
                formOperate.getOption().setVariableValue("dodelete", "true");
                break;
            }
            case "dobatchsave": {
                // Opens the bos_org list in lookup mode. The "dobatchsave" close callback sends
                // the chosen rows to closedCallBack.
                ListShowParameter baseBuShowParameter =
                        ShowFormHelper.createShowListForm("bos_org", true);
                baseBuShowParameter.setCloseCallBack(new CloseCallBack(this, "dobatchsave"));
                // 构造过滤条件不在业务单元基础资料列表和基础资料字段中显示的业务单元
                QFilter qFilter = showListWithoutHRBUFilter();
                baseBuShowParameter.getListFilterParameter().setFilter(qFilter);
                baseBuShowParameter.setCustomParam("islockfunc", Boolean.TRUE);
                baseBuShowParameter.setLookUp(true);
                getView().showForm(baseBuShowParameter);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Removes only when the user answered Yes to the "dodelete" confirm. It builds stub
     * hbss_hrbuext objects for the selected rows and runs dodelete on them. It reports success or
     * the operation result, and resets the page either way.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        IFormView view = getView();
        if (e.getResult() == MessageBoxResult.Yes) {
            OperateOption operateOption = OperateOption.create();
            if (StringUtils.equals("dodelete", e.getCallBackId())) {
                operateOption.setVariableValue("dodelete", "true");
                DynamicObject[] HRBUExtDys = setDelHRBUExtDys();
                OperationResult opResult =
                        OperationServiceHelper.executeOperate("dodelete", "hbss_hrbuext",
                                HRBUExtDys, OperateOption.create());
                if (opResult.isSuccess()) {
                    view.showSuccessNotification(
                            ResManager.loadKDString("移除成功！", "HRBUQueryTreeList_1", "hrmp-hbss-formplugin"));
                } else {
                    view.showOperationResult(opResult);
                }
                updatePage();
            }
        }
    }

    /**
     * Builds one stub per selected list row, in selection order. Each takes the row primary key as
     * id and the query-entity key as bosorg. An empty selection gives an empty array.
     */
    private DynamicObject[] setDelHRBUExtDys() {
        BillList queryList = getControl("billlistap");
        ListSelectedRowCollection selectRows = queryList.getSelectedRows();
        DynamicObject[] HRBUExtDys = new DynamicObject[selectRows.size()];
        for (int i = 0; i < selectRows.size(); i++) {
            ListSelectedRow listRow = selectRows.get(i);
            Object id = listRow.getPrimaryKeyValue();
            Object mainEntityId = listRow.getQueryEntityPrimayKeyValue();
            HRBUExtDys[i] = setDelHRBUExtDy(id, mainEntityId);
        }
        return HRBUExtDys;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        IFormView view = getView();
        // Acts only on the import lookup's close with non-null returned data, which is cast to the
        // selected-row collection.
        if (StringUtils.equals(e.getActionId(), "dobatchsave") && e.getReturnData() != null) {
            ListSelectedRowCollection bosOrgCollection = (ListSelectedRowCollection) e.getReturnData();
            DynamicObject[] HRBUExtDys = HRBUExtServiceHelper.setBosViewDys(bosOrgCollection, "11");
            // A null from setBosViewDys stops the import with an error, before any save and
            // without refreshing the page.
            if (null == HRBUExtDys) {
                view.showErrorNotification(ResManager.loadKDString("引入失败！", "HRBUQueryTreeList_3",
                        "hrmp-hbss-formplugin"));
                return;
            }
            OperationResult opResult =
                    OperationServiceHelper.executeOperate("dobatchsave", "hbss_hrbuviewext",
                            HRBUExtDys, OperateOption.create());
            if (opResult.isSuccess()) {
                view.showSuccessNotification(
                        ResManager.loadKDString("引入成功！", "HRBUQueryTreeList_2", "hrmp-hbss-formplugin"));
            } else {
                view.showErrorNotification(opResult.getMessage());
            }
            updatePage();
        }
    }

    /**
     * Creates an empty hbss_hrbuext object with only id and bosorg set; all other fields keep the
     * values generateEmptyDynamicObject gives them.
     */
    private DynamicObject setDelHRBUExtDy(Object id, Object bosOrgId) {
        HRBaseServiceHelper editEntityhelper = new HRBaseServiceHelper("hbss_hrbuext");
        DynamicObject dy = editEntityhelper.generateEmptyDynamicObject();
        dy.set("id", id);
        dy.set("bosorg", bosOrgId);
        return dy;
    }

    /**
     * Collects org.id from every org structure row in view 11 and excludes those ids, keeping only
     * enabled orgs. For example, if the view holds orgs 100000 and 200, the lookup lists every
     * enabled org except those two.
     */
    private QFilter showListWithoutHRBUFilter() {
        DynamicObject[] bosOrgDys = HRBUExtServiceHelper.getAllBosOrgStructureByView("11");
        List<Object> bosOrgIdList = new ArrayList<>(bosOrgDys.length);
        for (DynamicObject dy : bosOrgDys) {
            bosOrgIdList.add(dy.getLong("org.id"));
        }
        QFilter qFilter = new QFilter("id", "not in", bosOrgIdList);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        qFilter.and(enableFilter);
        return qFilter;
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        updateSearch();
    }

    /**
     * Replaces the "searchap" control's metadata before binding so the search box shows a
     * localized business-unit-name prompt.
     */
    private void updateSearch() {
        SearchAp search = new SearchAp();
        search.setKey("searchap");
        search.setSearchEmptyText(new LocaleString(ResManager.loadKDString("请输入业务单元名称", "HRBUList_2", "hrmp-hbss-formplugin")));
        getView().updateControlMetadata("searchap", search.createControl());
    }

    /**
     * Rebinds the view, then focuses the root before refreshing tree and list. The refreshed list
     * is therefore not narrowed to a previously clicked node's subtree.
     */
    private void updatePage() {
        getView().updateView();
        getTreeListView().focusRootNode();
        getTreeListView().refreshTreeView();
        getTreeListView().refresh();
    }

}

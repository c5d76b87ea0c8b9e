/*
 * Shows organisations of one structure view as a tree with a list beside it, where the view id
 * comes from the form's HRBUCAId custom parameter. Root and child tree nodes are read from
 * bos_org_structure, with the view filter added whenever that parameter is present. Clicking a
 * node limits the list to that node and its descendants, found by a longnumber prefix. Hyperlinks
 * open hbss_hrbuviewext records. Removal asks for confirmation and deletes through
 * confirmCallBack, while import opens a bos_org lookup whose closed callback saves the picked
 * rows. After binding, the toolbar buttons are shown or hidden from the view's syncstrategy.
 */
package kd.hr.hbss.formplugin.web.hrbu;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.business.dao.factory.HRBaseDaoFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRPermissionServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRStandardTreeList;
import kd.hr.hbss.bussiness.servicehelper.HRBUExtServiceHelper;

public class HRBUViewQueryTreeList extends HRStandardTreeList implements ClickListener {

	public HRBUViewQueryTreeList() {
        // Binds the tree to bos_org_structure with a fixed root id string; the boolean is passed
        // to the parent class unchanged.
        super("bos_org_structure", "100000", false);
    }
	
	/**
	 * Looks up the root row by organisation id rather than structure id, narrowed to the current
	 * view when HRBUCAId is set.
	 */
	@Override
    protected DynamicObject getRootDynamicObject() {

        // Aliasing org.id and org.name to id and name makes tree nodes carry organisation ids and
        // names, which buildNodeClickFilter later compares against org.id.
        String selectFields = "org.id id,org.name name,parent,longnumber";
        QFilter filter = new QFilter("org.id", QCP.equals, Long.valueOf(getRootId()));
        QFilter viewFilter = setViewFilter();
        if(null != viewFilter){
            filter.and(viewFilter);
        }
        QFilter[] filters = new QFilter[] { filter };
        DynamicObject rootDy = HRBaseDaoFactory.getInstance(this.getEntityName()).queryOriginalOne(selectFields,
            filters);
        return rootDy;
    }

    /**
     * Loads the children of one parent with the same aliases plus isleaf, sorted by longnumber so
     * siblings come out in code-path order.
     */
    @Override
    protected DynamicObjectCollection getTreeViewCollection(String entityName, String parentId) {
        String selectFields = "org.id id,org.name name,parent,longnumber,isleaf";
        QFilter filter = new QFilter("parent", QCP.equals, Long.valueOf(parentId));
        QFilter viewFilter = setViewFilter();
        if(null != viewFilter){
            filter.and(viewFilter);
        }
        QFilter[] filters = new QFilter[] { filter };
        DynamicObjectCollection dyColl = HRBaseDaoFactory.getInstance(entityName).queryColl(selectFields, filters,
            "longnumber");
        return dyColl;
    }
    
	/**
	 * For the root node the result is just the view filter, which is null when HRBUCAId is absent.
	 * For any other node the list is limited to the node and everything below it, or the node is
	 * dropped from the tree if it no longer exists in the view.
	 */
	@Override
    protected QFilter buildNodeClickFilter(BuildTreeListFilterEvent e) {
        String focusNodeId = e.getNodeId().toString();
        QFilter nodeClicFilter = setViewFilter();
         // Node ids are compared as strings, so the root id must match the text of the clicked
         // node id exactly.
         if(!getTreeModel().getRoot().getId().equals(focusNodeId)) {
            List<Long> ids = new ArrayList<>();
            QFilter focusNodeFilter = new QFilter("org.id", QCP.equals, focusNodeId);
            focusNodeFilter.and(setViewFilter());
            DynamicObject focusNodeDy = HRBaseDaoFactory.getInstance(getEntityName()).queryOne("longnumber",
                    focusNodeFilter);
            // The clicked organisation is not found in this view, so its node is removed and focus
            // goes back to the root; the returned filter stays the plain view filter.
            if (ObjectUtils.isEmpty(focusNodeDy)) {
                TreeNode treeNode = new TreeNode();
                treeNode.setId(focusNodeId);
                getTreeModel().deleteNode(treeNode, true);
                getTreeListView().focusRootNode();
                getTreeListView().refreshTreeView();
                getTreeListView().refresh();
            } else {
                String focusNodeLongNumber = focusNodeDy.getString("longnumber");
                // Appending the separator before the wildcard keeps near siblings out: for
                // longnumber A!B the pattern A!B!% matches A!B!C but not A!BC.
                QFilter filter1 = new QFilter("longnumber", QCP.like, focusNodeLongNumber + "!" + "%");
                // The like pattern only finds descendants, so OR-ing the node's own filter adds
                // the clicked organisation itself to the id list.
                filter1.or(focusNodeFilter);
                QFilter[] filters = new QFilter[] { filter1 };
                DynamicObjectCollection dyColl = HRBaseDaoFactory.getInstance(getEntityName()).queryColl("id", filters,
                        null);
                int size = dyColl.size();
                for (int i = 0; i < size; i++) {
                    ids.add(((DynamicObject) dyColl.get(i)).getLong("id"));
                }
                // With no view filter the id restriction stands alone; otherwise both must hold.
                if(null == nodeClicFilter){
                    nodeClicFilter = new QFilter("bos_org_structure.id",QCP.in,ids);
                }else {
                    QFilter bosOrgStructFilter = new QFilter("bos_org_structure.id",QCP.in,ids);
                    nodeClicFilter.and(bosOrgStructFilter);
                }

            }
        }
        return nodeClicFilter;
    }
	
	/**
	 * Only new bills are changed: they open modally and receive the focused tree node as parent
	 * plus the view id as a Long. HRBUCAId must be present and numeric, because its text form is
	 * parsed.
	 */
	@Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
		BillShowParameter billShowParameter = e.getParameter();
		if (billShowParameter.getStatus().equals(OperationStatus.ADDNEW)) {
			OpenStyle style = new OpenStyle();
            style.setShowType(ShowType.Modal);
            billShowParameter.setOpenStyle(style);
			Object parentid = this.getTreeModel().getCurrentNodeId();
			billShowParameter.setCustomParam("parent", parentid);
			Object HRBUCAId = Long.parseLong(this.getView().getFormShowParameter().getCustomParam("HRBUCAId")+"");
			billShowParameter.setCustomParam("HRBUCAId", HRBUCAId);
		}
	}

	/**
	 * Adds the view filter to whatever the parent class put into the list's filters.
	 */
	@Override
    public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		QFilter viewFilter = setViewFilter();
		e.getQFilters().add(viewFilter);
	}

	/**
	 * Returns null when the form has no HRBUCAId, so each caller checks for null before combining
	 * it.
	 */
	private QFilter setViewFilter(){
        //过滤业务单元
        Object HRBUCAId = this.getView().getFormShowParameter().getCustomParam("HRBUCAId");
        if(null == HRBUCAId){
            return null;
        }
        QFilter viewFilter = new QFilter("view.id", QCP.equals, HRBUCAId);
        return viewFilter;
    }

    /**
     * Replaces the default hyperlink action. An existing extension record for the row's
     * query-entity key is opened by its primary key; otherwise a new hbss_hrbuviewext form gets
     * that key as bosorgstructure. The form opens modally, editable only when the user holds the
     * modify permission.
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        args.setCancel(true);

        BillList queryList = (BillList) args.getHyperLinkClickEvent().getSource();
        ListSelectedRow listRow = queryList.getCurrentSelectedRowInfo();
        Object bosOrgStructId = listRow.getQueryEntityPrimayKeyValue();
        BillShowParameter showParameter = new BillShowParameter();

        DynamicObject hrbuExtDy = HRBUExtServiceHelper.getHrBuViewExtByQueryListId(bosOrgStructId);
        if (null == hrbuExtDy) {
            showParameter.setCustomParam("bosorgstructure", bosOrgStructId);
        }else{
            Long HRBUExtId = hrbuExtDy.getLong("id");
            showParameter.setPkId(HRBUExtId);
        }

        showParameter.setFormId("hbss_hrbuviewext");
        Object bosViewId = this.getView().getFormShowParameter().getCustomParam("HRBUCAId");
        showParameter.setCustomParam("HRBUCAId", bosViewId);

        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        if(validateModifyPermission()){
            showParameter.setStatus(OperationStatus.EDIT);
        }else{
            showParameter.setStatus(OperationStatus.VIEW);
        }
        getView().showForm(showParameter);
    }

    private boolean validateModifyPermission() {
        return checkPermission("4715a0df000000ac", ResManager.loadKDString("修改", "HRBUViewQueryTreeList_6", "hrmp-hbss-formplugin", new Object[0]));
    }

    /**
     * Checks the current user's permission item on hbss_hrbuviewquery; the user id from the
     * request context is parsed as a long.
     */
    private boolean checkPermission(String permItemId, String opName) {
        long userId = Long.parseLong(RequestContext.get().getUserId());
        boolean hasPerm = HRPermissionServiceHelper.hasPerm(userId, "XYRL3+A8Z+Z", "hbss_hrbuviewquery", permItemId);
        return hasPerm;
	}

    /**
     * Delete runs in two steps. Here, with rows selected, a confirmation is shown and the
     * operation is cancelled, and the actual removal happens in confirmCallBack. The option
     * variable set afterwards makes a later pass with the same option skip the prompt.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate formOperate = (FormOperate) e.getSource();
        switch (formOperate.getOperateKey()) {
            case "dodelete":
                RefObject<String> afterConfirm = new RefObject<>();
                if (!formOperate.getOption().tryGetVariableValue("dodelete", afterConfirm)) {
                    // With nothing selected only a tip is shown, and the operation is not
                    // cancelled.
                    if (((IListView)getView()).getSelectedRows().size() == 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据", "HRBUViewQueryTreeList_4", "hrmp-hbss-formplugin", new Object[0]));
                    }else {
                        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("dodelete", this);
                        String confirmTip = ResManager.loadKDString("您确认要移除选中记录?", "HRBUViewQueryTreeList_0", "hrmp-hbss-formplugin", new Object[0]);
                        this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Delete, confirmCallBacks);
                        e.setCancel(true);
                    }
                }
                formOperate.getOption().setVariableValue("dodelete", "true");
                break;
                // Import opens a bos_org lookup list filtered to organisations not yet in this
                // view. The dobatchsave callback id routes the returned rows to closedCallBack.
                case "dobatchsave":
            ListShowParameter baseBuShowParameter = ShowFormHelper.createShowListForm("bos_org", true);
            baseBuShowParameter.setCloseCallBack(new CloseCallBack(this, "dobatchsave"));
            QFilter qFilter = showListWithoutHRBUFilter();
            baseBuShowParameter.getListFilterParameter().setFilter(qFilter);
            baseBuShowParameter.setLookUp(true);
            baseBuShowParameter.setCustomParam("orgFuncId", "11");
            this.getView().showForm(baseBuShowParameter);
            break;
        default:
            break;
        }
	}
	
	/**
	 * Handles lookup results from dobatchsave or donew only when rows were returned. The rows are
	 * turned into extension objects tagged with the view number and saved through the dobatchsave
	 * operation.
	 */
	@Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        IFormView view = this.getView();
        if ((StringUtils.equals(e.getActionId(), "dobatchsave") || StringUtils.equals(e.getActionId(),"donew"))&& e.getReturnData() != null) {
            Object bosViewId = view.getFormShowParameter().getCustomParam("HRBUCAId");
            String viewNumber =  HRBUExtServiceHelper.getViewNumberById(bosViewId);
            ListSelectedRowCollection bosOrgCollection = (ListSelectedRowCollection) e.getReturnData();
            DynamicObject[] HRBUExtDys = HRBUExtServiceHelper.setBosViewDys(bosOrgCollection,viewNumber);
            // A null result from the helper ends here with an error and no page refresh.
            if (null == HRBUExtDys) {
                view.showErrorNotification(ResManager.loadKDString("引入失败！", "HRBUViewQueryTreeList_3", "hrmp-hbss-formplugin", new Object[0]));
                return;
            }
            OperationResult opResult = OperationServiceHelper.executeOperate("dobatchsave", "hbss_hrbuviewext", HRBUExtDys, OperateOption.create());
            if (opResult.isSuccess()) {
                view.showSuccessNotification(ResManager.loadKDString("引入成功！", "HRBUViewQueryTreeList_2", "hrmp-hbss-formplugin", new Object[0]));
            } else {
                view.showErrorNotification(opResult.getMessage());
            }
            // The page is refreshed after both success and failure of the save.
            this.updatePage();
        }
    }

    /**
     * On Yes for the dodelete prompt, builds one extension object per selected row and runs the
     * dodelete operation. The page is then refreshed whatever the outcome, and failures are shown
     * through the operation result.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        IFormView view = this.getView();
        if (StringUtils.equals("dodelete", e.getCallBackId()) && e.getResult() == MessageBoxResult.Yes) {
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("dodelete", "true");
            DynamicObject[] HRBUExtDys = setDelHRBUExtDys();
            OperationResult opResult = OperationServiceHelper.executeOperate("dodelete", "hbss_hrbuviewext", HRBUExtDys, OperateOption.create());
            if (opResult.isSuccess()) {
                view.showSuccessNotification(ResManager.loadKDString("移除成功！", "HRBUViewQueryTreeList_1", "hrmp-hbss-formplugin", new Object[0]));
            } else {
                view.showOperationResult(opResult);
            }
            this.updatePage();
        }
    }

    /**
     * Builds the objects to delete from the list selection. Query-entity keys of the selected rows
     * are looked up as structure records, giving a map from structure id to organisation id. That
     * map supplies each row's organisation id.
     */
    private DynamicObject[] setDelHRBUExtDys() {
        BillList queryList = (BillList)this.getControl("billlistap");
        IListView listView = (IListView)this.getView();

        Object bosViewId = listView.getFormShowParameter().getCustomParam("HRBUCAId");
        String viewNumber =  HRBUExtServiceHelper.getViewNumberById(bosViewId);
        ListSelectedRowCollection selectRows = queryList.getSelectedRows();

        List<Object> bosOrgIdList = Lists.newArrayListWithExpectedSize(selectRows.size());
        for (ListSelectedRow listSelectedRow : selectRows) {
            bosOrgIdList.add(listSelectedRow.getQueryEntityPrimayKeyValue());
        }
        DynamicObject[] bosOrgStructDys = HRBUExtServiceHelper.getBosOrgStructuresByBosOrgs(bosOrgIdList);
        Map<Object, Object> bosOrgIdToStructIdMap = new HashMap<>(bosOrgStructDys.length);
        for (DynamicObject dy : bosOrgStructDys) {
            // Keys are the structure ids, values the organisation ids.
            Long bosOrgId = dy.getLong("org.id");
            Long bosOrgStructId = dy.getLong("id");
            bosOrgIdToStructIdMap.put(bosOrgStructId, bosOrgId);
        }
        DynamicObject[] HRBUExtDys = new DynamicObject[selectRows.size()];
        for (int i = 0; i < selectRows.size(); i++) {

            ListSelectedRow listRow = selectRows.get(i);
            Object id = listRow.getPrimaryKeyValue();
            Object mainEntityId = listRow.getQueryEntityPrimayKeyValue();
            // Keys were stored as Long from getLong, so the key is converted through its text. For
            // example, a key value of "123" becomes 123L. A row with no matching structure gets a
            // null organisation id.
            Object bosOrgId = bosOrgIdToStructIdMap.get(Long.valueOf(mainEntityId.toString()));
            HRBUExtDys[i] = setDelHRBUExtDy(id, mainEntityId, bosOrgId, viewNumber);
        }
        return HRBUExtDys;
    }


    /**
     * Builds an empty hbss_hrbuviewext object holding only what the delete operation is given:
     * primary key, structure id, organisation id in editname, and view number.
     */
    private DynamicObject setDelHRBUExtDy(Object id, Object bosOrgStructId, Object bosOrgId, String viewNumber) {
        HRBaseServiceHelper editEntityhelper = new HRBaseServiceHelper("hbss_hrbuviewext");
        DynamicObject dy = editEntityhelper.generateEmptyDynamicObject();
        dy.set("id", id);
        dy.set("bosorgstructure", bosOrgStructId);
        dy.set("editname", bosOrgId);
        dy.set("viewnumber", viewNumber);
        return dy;
    }
	
	/**
	 * Filters the import lookup. Organisations already in this view are excluded and only enabled
	 * ones are kept. Unless the view id's text is exactly 11, fishr must also be 1.
	 */
	private QFilter showListWithoutHRBUFilter() {
		Object bosViewId = this.getView().getFormShowParameter().getCustomParam("HRBUCAId");
        DynamicObject[] bosOrgDys = HRBUExtServiceHelper.getAllBosOrgStructureByView(bosViewId);
        List<Object> bosOrgIdList = Lists.newArrayListWithExpectedSize(bosOrgDys.length);
        for (DynamicObject dy : bosOrgDys) {
            bosOrgIdList.add(dy.getLong("org.id"));
        }
        QFilter qFilter = new QFilter("id", QCP.not_in, bosOrgIdList);
        QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
        qFilter.and(enableFilter);
        // The view id is read from the custom parameter and turned to text, so the parameter must
        // be present here.
        if(!HRStringUtils.equals("11", bosViewId.toString())){
            QFilter isHRFilter = new QFilter("fishr", QCP.equals, "1");
            qFilter.and(isHRFilter);
        }
        return qFilter;
	}
	
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		
		updateSearch();
	}
	
	/**
	 * Replaces the search box's placeholder text at runtime. It is called from beforeBindData so
	 * the new text is in place before the page is shown.
	 */
	private void updateSearch() {
        SearchAp search = new SearchAp();
        search.setKey("searchap");
        search.setSearchEmptyText(new LocaleString(ResManager.loadKDString("请输入业务单元名称", "HRBUList_2", "hrmp-hbss-formplugin", new Object[0])));
        this.getView().updateControlMetadata("searchap", search.createControl());
    }
	
	/**
	 * Reloads the form, then refocuses the root and rebuilds tree and list, the same order used
	 * when a missing node is removed.
	 */
	private void updatePage() {
		this.getView().updateView();
		getTreeListView().focusRootNode();
		getTreeListView().refreshTreeView();
		getTreeListView().refresh();
    }
	
	/**
	 * Loads the view record for HRBUCAId and reads its syncstrategy. The value 0 hides the new,
	 * delete, enable and disable buttons, and any other value shows them. The parameter must be
	 * numeric, since its text is parsed.
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		long HRBUCAId = Long.parseLong(this.getView().getFormShowParameter().getCustomParam("HRBUCAId")+"");
		DynamicObject hrBuCaDy = HRBUExtServiceHelper.getHrBuCaDyById(HRBUCAId);
		String syncStrategy = hrBuCaDy.getString("syncstrategy");
		if("0".equals(syncStrategy)) {
			this.getView().setVisible(false, "new", "dodelete", "doenable", "dodisable");
		} else {
			this.getView().setVisible(true, "new", "dodelete", "doenable", "dodisable");
		}
		
	}
	
}

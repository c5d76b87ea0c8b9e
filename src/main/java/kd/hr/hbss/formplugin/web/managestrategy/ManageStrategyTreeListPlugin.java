/*
 * Drives an organization tree list where the left tree picks an admin org and the right list is
 * filtered to that org. Depending on the chkincludechild box, the list also shows either the org's
 * direct children or its whole subtree, found through haos_adminstruct long numbers. Filter state
 * from the floating filter dialog and the chkshowdisable box feeds setFilter, which narrows rows
 * by org type and enable status and sorts them. click stores the focused node's parent ID in the
 * page cache under parentId. refreshNode falls back to that parent when the refreshed node no
 * longer exists, so the fallback works only after some registered control has been clicked.
 */
package kd.hr.hbss.formplugin.web.managestrategy;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FloatingDirection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.hbp.business.dao.factory.HRBaseDaoFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRAdminOrgQueryTreeList;

/**
 * @Description:多角色组织树 复用HRAdminOrgQueryTreeList
 */
public class ManageStrategyTreeListPlugin extends HRAdminOrgQueryTreeList
        implements TabSelectListener, TreeNodeClickListener {
    /**
     * Entity queried for the org structure, its parent links and its long numbers.
     */
    private static final String PAGE_ORG_STRUCTURE = "haos_adminstruct";
    private static final String PARENT = "parent";

    /**
     * 重写此方法，添加控件单击监听事件
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        // Keeps the superclass listeners, then adds click listeners on the toolbar controls and
        // makes this plugin the tree's node-click listener.
        super.registerListener(e);
        addClickListeners("btntreefilter");
        addClickListeners("btncardedit");
        TreeView tv = this.getView().getControl("treeview");
        tv.addTreeNodeClickListener(this);
        addClickListeners("chkshowdisable");
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {

        // On the refresh item the three cached entries treeOrgIds, permorgids and permfilter are
        // set to null, so values computed for the previous tree state are not reused.
        super.beforeItemClick(evt);
        final String key = evt.getItemKey();
        switch (key) {
            case "refresh":
                this.getPageCache().put("treeOrgIds", null);
                this.getPageCache().put("permorgids", null);
                this.getPageCache().put("permfilter", null);
                break;
        }
    }

    /**
     * 自定义事件
     *
     * @param evt 事件对象
     */
    public void click(final EventObject evt) {
        Control c = (Control)evt.getSource();
        // Stores the focused node's parent ID under parentId, which refreshNode needs if the
        // focused node is later removed.
        this.findParentNode();
        String nodeId = this.getPageCache().get("focusnodeid");
        this.findParentNode();
        if (nodeId == null) {
            nodeId = "0";
        }
        // Keys are compared in lower case, and only btntreefilter has a branch here.
        switch (c.getKey().toLowerCase()) {
            case "btntreefilter":
                this.showTreeFilterDialog();
                break;
        }
    }

    private void showTreeFilterDialog() {

        // Opens haos_orgtreefilterdialog floating to the right of btntreefilter and passes in the
        // current cached chkshowdept and chkshowdisable values. When the dialog closes, the
        // callback reaches this plugin with action ID treefilteroperation.
        FormShowParameter formShowParameter = new FormShowParameter();
        final OpenStyle openStyle = formShowParameter.getOpenStyle();
        openStyle.setShowType(ShowType.Floating);
        openStyle.setFloatingDirection(FloatingDirection.RightCenter);
        openStyle.setTargetKey("btntreefilter");
        // 回调事件
        formShowParameter.setCloseCallBack(this.genClosedCallBack(this, "treefilteroperation"));
        // 显示组织树过滤对话框
        formShowParameter.setFormId("haos_orgtreefilterdialog");
        final String chkShowDept = this.getPageCache().get("chkshowdept");
        final String chkShowDisable = this.getPageCache().get("chkshowdisable");
        // 携带参数
        formShowParameter.setCustomParam("chkshowdept", chkShowDept);
        formShowParameter.setCustomParam("chkshowdisable", chkShowDisable);

        this.getView().showForm(formShowParameter);
    }

    private CloseCallBack genClosedCallBack(final IFormPlugin plugin, final String actionId) {
        final CloseCallBack closeCallBack = new CloseCallBack(plugin, actionId);
        return closeCallBack;
    }

    private void findParentNode() {
        // Looks up the getEntityName() record for the focused node by adminorg.id. When no record
        // matches, nothing is written, so an earlier parentId stays in the cache.
        String nodeId = this.treeListView.getTreeView().getTreeState().getFocusNodeId();
        QFilter filter = new QFilter("adminorg.id", "=", nodeId);
        QFilter[] filters = {filter};
        DynamicObject parent = HRBaseDaoFactory.getInstance(getEntityName()).queryOne("adminorg.parent", filters);
        if (parent != null) {
            String parentId = parent.getString("adminorg.parent.id");
            this.getPageCache().put("parentId", parentId);
        }
    }

    public void propertyChanged(final PropertyChangedArgs e) {

        // Toggling chkincludechild fires a click on the current node again, so the list is rebuilt
        // with the new child scope; with no current node nothing happens.
        if ("chkincludechild".equals(e.getProperty().getName())) {
            Object currentNodeId = this.getTreeModel().getCurrentNodeId();
            if (StringUtils.isNotBlank(currentNodeId)) {
                this.treeListView.getTreeView().treeNodeClick("", currentNodeId.toString());
            }
        } else if ("chkshowdisable".equals(e.getProperty().getName())) {
            // The new chkshowdisable value is copied into the form's custom params before the tree
            // refresh, so code that reads those params during the refresh sees it.
            boolean isShowDisable = Boolean.parseBoolean(this.getModel().getValue("chkshowdisable").toString());
            Map<String, Object> customParamMap = this.getView().getFormShowParameter().getCustomParams();
            customParamMap.put("chkshowdisable", isShowDisable);
            this.treeListView.refresh();
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);

        // Adds the filters only when at least one applies, while the order by sort code then long
        // number is set in every case.
        if (getListFilterArrayByFilterParams(isShowDepartment(), isShowDisable(), isShowUnUsing())
                .size() > 0) {
            e.getQFilters().addAll(
                    getListFilterArrayByFilterParams(isShowDepartment(), isShowDisable(), isShowUnUsing()));

        }
        e.setOrderBy("haos_adminstruct.sortcode,haos_adminstruct.longnumber");
    }

    /**
     * 根据参数拼装过滤条件
     *
     * @param isShowDepartment
     * @param isShowDisable
     * @param isShowUnUsing
     * @return
     */
    private List<QFilter> getListFilterArrayByFilterParams(boolean isShowDepartment, boolean isShowDisable,
            boolean isShowUnUsing) {

        /** 过滤相关 **/
        List<QFilter> qFilters = Lists.newArrayListWithExpectedSize(20);
        // Builds zero to three filters. Example: with departments, disabled and unused rows all
        // hidden, the result is enable != 2, adminorgtypest in the three listed type IDs, and
        // orgteam.enable != 0. With all three shown, the list is empty and setFilter adds nothing.
        if (!isShowUnUsing) {
            QFilter unUsingFilter = new QFilter("enable", "!=", "2");
            qFilters.add(unUsingFilter);
        }
        // Same as !isShowDepartment: with departments hidden, only rows of the three listed org
        // types remain.
        if (isShowDepartment == Boolean.FALSE.booleanValue()) {
            Set<Long> idSet = new HashSet<>();
            idSet.add(Long.valueOf("1020"));
            idSet.add(Long.valueOf("1010"));
            idSet.add(Long.valueOf("1030"));
            QFilter companyTypeFilter = new QFilter("adminorg.adminorgtype.adminorgtypest", "in", idSet);
            if (isShowDisable) {
                qFilters.add(companyTypeFilter);
            } else {
                QFilter filterShowEnable = new QFilter("orgteam.enable", "!=", "0");
                qFilters.add(companyTypeFilter);
                qFilters.add(filterShowEnable);
            }

        } else {
            // When departments are shown there is no type filter, only the disabled-status filter.
            if (!isShowDisable) {
                QFilter filterShowEnable = new QFilter("orgteam.enable", "!=", "0");
                qFilters.add(filterShowEnable);
            }
        }

        return qFilters;
    }

    /**
     * Turns the event's node ID into the list's org filter through getBillListFilter.
     */
    protected QFilter buildNodeClickFilter(BuildTreeListFilterEvent e) {
        QFilter subOrgFilter = this.getBillListFilter(e.getNodeId().toString());
        return subOrgFilter;
    }

    /**
     * 获取过滤条件
     *
     * @param nodeId
     * @return {@link QFilter}
     */
    private QFilter getBillListFilter(String nodeId) {
        QFilter listFilter = null;
        // A blank node ID gives null, meaning no org filter.
        if (HRStringUtils.isEmpty(nodeId)) {
            return listFilter;
        }
        // isIncludeFreeze returns true, so no adminorg.enable condition is added on this path.
        // Example: node 100 with chkincludechild ticked goes to getSubOrgIdIncludeGrand([100],
        // true).
        List<Long> subOrgList =
                getSubOrgId(Collections.singletonList(Long.valueOf(nodeId)), this.isIncludeGrand(), isIncludeFreeze());
        QFilter orgFilter = null;
        orgFilter = new QFilter("orgteam.id", "in", subOrgList);
        return orgFilter;

    }

    /**
     * 获取是否包括下级
     */
    private boolean isIncludeGrand() {
        // Defaults to including all levels when the checkbox has no value.
        boolean isIncludeGrand = true;
        Object includeChild = this.getModel().getValue("chkincludechild");
        if (includeChild != null) {
            isIncludeGrand = Boolean.parseBoolean(includeChild.toString());
        }
        return isIncludeGrand;
    }

    /**
     * 判断是否包括冻结的子管理组织
     *
     * @return
     */
    public boolean isIncludeFreeze() {
        boolean isIncludeFreezed = true;
        return isIncludeFreezed;
    }

    /**
     *
     * 获取子级管理组织ID
     *
     * @param orgIds 管理组织系列
     * @param isIncludeGrand 是否包括下级管理组织
     * @param isEnabled 是否包括禁用
     * @return
     */
    private List<Long> getSubOrgId(List<Long> orgIds, boolean isIncludeGrand, boolean isEnabled) {
        // Chooses between the whole subtree and one level down; isEnabled true means no enable
        // filter is added.
        if (isIncludeGrand) {
            return getSubOrgIdIncludeGrand(orgIds, isEnabled);
        } else {
            return getSubAdminOrgListNotIncludeGrand(orgIds, isEnabled);
        }
    }

    /**
     *
     * 根据组织ID获取其子级组织ID集合，不包括子级的子级
     *
     * @param orgIds 组织清单
     * @param isEnabled 是否包括禁用
     * @return 返回组织清单的子级组织清单集合
     */
    public static List<Long> getSubAdminOrgListNotIncludeGrand(List<Long> orgIds, boolean isEnabled) {
        // Matches the given orgs themselves plus rows whose parent is one of them, so the result
        // holds the orgs and their direct children but no grandchildren. Null or empty input
        // returns an empty list without querying.
        if (orgIds != null && !orgIds.isEmpty()) {
            QFilter filter = new QFilter(PARENT, "in", orgIds);
            filter = filter.or(new QFilter("adminorg.id", "in", orgIds));
            DynamicObjectCollection dynCol = null;
            QFilter[] filters;
            if (isEnabled) {
                filters = new QFilter[] {filter};
            } else {
                QFilter enableFilter = new QFilter("adminorg.enable", "!=", "0");
                filters = new QFilter[] {filter, enableFilter};
            }
            // The select aliases adminorg.id as adminorg, which is the name the loop reads back.
            dynCol = HRBaseDaoFactory.getInstance(PAGE_ORG_STRUCTURE).queryColl("adminorg.id adminorg", filters, null);
            int size = dynCol.size();
            List<Long> ids = new ArrayList<>(size);
            for (int i = 0; i < size; i++) {
                ids.add(dynCol.get(i).getLong("adminorg"));
            }
            return ids;
        }
        return new ArrayList<>(0);
    }

    /**
     *
     * 根据组织ID获取本级 及其下级组织ID集合
     *
     * @param orgIds 组织清单
     * @return 本级 及其下级组织ID集合
     */
    public static List<Long> getSubOrgIdIncludeGrand(List<Long> orgIds, Boolean isEnabled) {

        // Null or empty input and a null query result both return a new empty list.
        if (orgIds == null || orgIds.isEmpty()) {
            return new ArrayList<>();
        }

        // First fetches the long numbers of the given orgs from haos_adminstruct.
        QFilter orgIdFilter = new QFilter("adminorg.id", "in", orgIds);
        // longnumber
        DynamicObject[] focusNodeDys =
                HRBaseDaoFactory.getInstance(PAGE_ORG_STRUCTURE).query("longnumber", new QFilter[] {orgIdFilter});

        if (focusNodeDys == null) {
            return new ArrayList<>();
        }

        for (DynamicObject focusNodeDy : focusNodeDys) {

            // Builds a prefix pattern from each long number. For long number A!B, the pattern
            // A!B!% matches A!B!C and A!B!C!D but not A!B itself, which the adminorg.id condition
            // covers.
            String longNumber = (String)focusNodeDy.get("longnumber");
            // longnumber like
            QFilter filter = new QFilter("longnumber", "like", longNumber + "!" + '%');

            orgIdFilter.or(filter);
        }
        QFilter[] filters;
        // Same enable rule as the one-level variant: adminorg.enable != 0 is added only when
        // isEnabled is false.
        if (isEnabled) {
            filters = new QFilter[] {orgIdFilter};
        } else {
            QFilter enableFilter = new QFilter("adminorg.enable", "!=", "0");
            filters = new QFilter[] {orgIdFilter, enableFilter};
        }
        DynamicObjectCollection dyColl =
                HRBaseDaoFactory.getInstance(PAGE_ORG_STRUCTURE).queryColl("adminorg.id adminorg", filters, null);
        List<Long> ids = new ArrayList<>(dyColl.size());
        int size = dyColl.size();
        for (int i = 0; i < size; i++) {
            ids.add(((DynamicObject)dyColl.get(i)).getLong("adminorg"));
        }
        return ids;
    }

    @Override
    public void tabSelected(final TabSelectEvent e) {
    }

    // 重写此方法，可以控制刷新的节点
    @Override
    public void refreshNode(final RefreshNodeEvent e) {
        // When hasNodes finds the record, the default refresh runs on it.
        String nodeId = e.getNodeId().toString();
        if (hasNodes(nodeId)) {
            super.refreshNode(e);
        } else {
            // 节点已不存在时，取缓存的父节点id，设为当前节点并刷新
            String parentId = this.getPageCache().get("parentId");
            // Without a cached parentId, neither the node nor its parent is refreshed.
            if (!HRStringUtils.isEmpty(parentId)) {
                // The event, the tree model's current node and the view focus all move to the
                // parent before the superclass refresh runs, so that refresh reloads the parent
                // instead of the missing node.
                e.setNodeId(parentId);
                this.getTreeModel().setCurrentNodeId(parentId);
                TreeNode parentNode = this.getTreeModel().refreshNode(parentId);
                this.getTreeListView().getTreeView().updateNode(parentNode);
                this.getTreeListView().getTreeView().focusNode(parentNode);
                super.refreshNode(e);
            }
        }
    }

    /**
     * 判断节点是否存在
     *
     * @param nodeId
     * @return
     */
    private boolean hasNodes(String nodeId) {
        // nodeId must be a numeric string, or Long.valueOf throws NumberFormatException. The node
        // counts as present when any getEntityName() row has that adminorg.id.
        QFilter filter = new QFilter("adminorg.id", "=", Long.valueOf(nodeId));
        QFilter[] filters = {filter};
        DynamicObjectCollection nodeCollection = QueryServiceHelper.query(getEntityName(), "id", filters);
        if (nodeCollection.size() == 0) {
            return false;
        }
        return true;
    }

}

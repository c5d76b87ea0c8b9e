/*
 * Backs the edit form for a per-user permission record. An admin-organization tree is built from
 * haos_adminstruct: the root and its first level are fetched together, and deeper levels are
 * fetched only when a node is expanded. Checked tree nodes are copied into the adminorgentry grid,
 * and that grid is refilled from PermFilesServiceHelper whenever a record with a user is bound or
 * loaded. The search box steps through matching nodes one per Enter press, keeping its matches and
 * position in the page cache under keys prefixed with the page id. Visibility of the enable and
 * disable buttons follows the enable field through showButton, and the user field is locked once a
 * record is saved or loaded.
 */
package kd.hr.hbss.formplugin.web.perm;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.SaveAndNew;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.dao.factory.HRBaseDaoFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hbss.bussiness.md.AdminOrgBusinesServiceHelper;
import kd.hr.hbss.bussiness.md.AdminOrgQueryParamInfo;
import kd.hr.hbss.bussiness.servicehelper.PermFilesServiceHelper;

/**
 * Acts as its own listener for the tree's click, check and child-query events and for Enter in the
 * search box, all wired up in registerListener.
 */
public class PermFilesEdit extends HRDataBaseEdit implements TreeNodeClickListener, TreeNodeCheckListener, TreeNodeQueryListener, SearchEnterListener {

    @Override
    public void treeNodeCheck(TreeNodeCheckEvent e){
        TreeNode checkNode =  e.getExpandedNode();
        TreeView tree = this.getView().getControl("treeview");
        Map<String, Object> currentNode =  tree.getTreeState().getFocusNode();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // btn_add copies checked tree nodes into the grid and btn_remove clears the grid's
        // selection state; both are handled in click.
        this.addClickListeners("btn_add","btn_remove");
        TreeView tv = this.getView().getControl("treeview");
        tv.addTreeNodeClickListener(this);
        tv.addTreeNodeCheckListener(this);
        tv.addTreeNodeQueryListener(this);

        // The search box is looked up and null-checked, so the Enter listener is only attached
        // when the layout contains it.
        Search search = this.getView().getControl("searchap");
        if(search!=null) {
            /* 查询框事件 */
            search.addEnterListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.getModel().setValue("org","100000");
        this.getView().setEnable(Boolean.TRUE,new String[]{"user"});
        TreeView tree = this.getView().getControl("treeview");
        // Clearing first keeps repeated calls from leaving a second root in the tree.
        tree.deleteAllNodes();
        tree.addNode(getRootNode());

        this.showButton(false);
    }
    /**
     * @description : 加载单据之后事件
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        // After the tree is rebuilt, the adminorgentry rows are replaced with the user's stored
        // admin-org entries; afterLoadData repeats the same grid refill without touching the tree.
        super.afterBindData(e);
        // 关联组织树形结构加根节点
        TreeView tree = this.getView().getControl("treeview");
        // The tree is cleared before the root node is added, as in afterCreateNewData.
        tree.deleteAllNodes();
        tree.addNode(getRootNode());

        // 权限档案通过人员带出可管理组织
        DynamicObject user = (DynamicObject) this.getModel().getValue("user");
        // Only a record with a user gets its grid refilled; with no user, the rows already bound
        // are left as they are.
        if(user != null){
            Long userId = user.getLong("id");
            DynamicObject[] adminorgEntrys = PermFilesServiceHelper.getPermAdminorgEntrysByUserId(userId);
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            // The grid is emptied first, so cunt is the row count left after the delete and new
            // rows start there; for 3 returned entries, rows cunt, cunt+1 and cunt+2 get adminorg,
            // entryid and containssub in array order.
            model.deleteEntryData("adminorgentry");
            int cunt = model.getEntryRowCount("adminorgentry");
            // An empty result leaves the grid empty after the delete.
            if(adminorgEntrys.length>0){
                model.batchCreateNewEntryRow("adminorgentry",adminorgEntrys.length);
                int tag = 0;
                for (DynamicObject adminorgEntry : adminorgEntrys) {
                    this.getModel().setValue("adminorg", adminorgEntry.getLong("adminorg.id"),cunt+tag);
                    this.getModel().setValue("entryid", adminorgEntry.getLong("id"),cunt+tag);
                    this.getModel().setValue("containssub", adminorgEntry.getBoolean("containssub"),cunt+tag);
                    tag++;
                }
            }
        }
        // Sends the accumulated view changes to the client in one action after the grid has been
        // filled.
        this.getView().sendFormAction(this.getView());
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // 权限档案通过人员带出可管理组织
        DynamicObject user = (DynamicObject) this.getModel().getValue("user");
        if(user != null){
            Long userId = user.getLong("id");
            DynamicObject[] adminorgEntrys = PermFilesServiceHelper.getPermAdminorgEntrysByUserId(userId);
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            model.deleteEntryData("adminorgentry");
            int cunt = model.getEntryRowCount("adminorgentry");
            if(adminorgEntrys.length>0){
                model.batchCreateNewEntryRow("adminorgentry",adminorgEntrys.length);
                int tag = 0;
                for (DynamicObject adminorgEntry : adminorgEntrys) {
                    this.getModel().setValue("adminorg", adminorgEntry.getLong("adminorg.id"),cunt+tag);
                    this.getModel().setValue("entryid", adminorgEntry.getLong("id"),cunt+tag);
                    this.getModel().setValue("containssub", adminorgEntry.getBoolean("containssub"),cunt+tag);
                    tag++;
                }
            }
        }
        this.showButton(true);
        this.getView().setEnable(Boolean.FALSE,new String[]{"user"});
        this.getView().sendFormAction(this.getView());
    }


    @Override
    public void queryTreeNodeChildren(TreeNodeEvent e) {
        TreeView tree = this.getView().getControl("treeview");
        String currentNodeId = e.getNodeId().toString();
        List<TreeNode> treeNodes = getChildNodes("haos_adminstruct", currentNodeId);
        tree.addNodes(treeNodes);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        if (HRStringUtils.equals(propertyName, "user")) {
            DynamicObject user = (DynamicObject) this.getModel().getValue("user");
            if(user!=null){
                DynamicObject res = PermFilesServiceHelper.getPermFileByUserId(user.getLong("id"));
                if (res != null) {
                    this.getModel().setValue("user",null);
                    this.getView().showErrorNotification(ResManager.loadKDString("该用户已有对应的权限档案，不可新增！","PermFilesEdit_0",
                                    "hrmp-hbss-formplugin", new Object[0]));
                }
            }
        }
    }

    /**
     * With true, exactly one button is shown: bar_disable when enable is "1", and bar_enable for
     * any other value, including null. With false, both are hidden.
     */
    private void showButton(boolean showButtom) {
        if(showButtom){
            String enable = (String) this.getModel().getValue("enable");
            if(HRStringUtils.equals(enable,"1")){
                this.getView().setVisible(Boolean.TRUE, new String[] { "bar_disable" });
                this.getView().setVisible(Boolean.FALSE, new String[] { "bar_enable" });
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[] { "bar_disable" });
                this.getView().setVisible(Boolean.TRUE, new String[] { "bar_enable" });
            }
        }else{
            this.getView().setVisible(Boolean.FALSE, new String[] { "bar_disable","bar_enable" });
        }
    }

    /**
     * Builds the root from the row returned by getRootDynamicObject, stores its longnumber as node
     * data, marks it opened and attaches its first level of children eagerly. If no row is found,
     * the getDefaultRoot placeholder is returned, with no children.
     */
    private TreeNode getRootNode() {
        TreeNode root = new TreeNode();
        DynamicObject rootDy = getRootDynamicObject();
        if (rootDy == null) {
            root = getDefaultRoot();
            return root;
        } else {
            String rootId = rootDy.getString("id");
            String rootName = rootDy.getString("name");
            String rootLongNumber = rootDy.getString("longnumber");
            root.setId(rootId);
            root.setText(rootName);
            root.setData(rootLongNumber);
            root.setParentid("");
            root.setChildren(new ArrayList<>());
            root.setIsOpened(true);
            root.setChildren(getChildNodes("haos_adminstruct", rootId));
            return root;
        }
    }

    /**
     * Placeholder root with the fixed id emptyRoot and localized text; no parent id and no
     * children are set on it.
     */
    protected TreeNode getDefaultRoot() {
        TreeNode rootNode = new TreeNode();
        rootNode.setId("emptyRoot");
        rootNode.setText(ResManager.loadKDString("待创建组织","PermFilesEdit_1",
                "hrmp-hbss-formplugin", new Object[0]));
        return rootNode;
    }
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctlSource = (Control) evt.getSource();
        String key = ctlSource.getKey();
        if (HRStringUtils.equals("btn_add", key)) {
            TreeView tree = this.getView().getControl("treeview");
            List<String> checkedNodeIds =  tree.getTreeState().getCheckedNodeIds();
            // With nothing checked the tip is shown, and the later size check then skips row
            // creation.
            if(checkedNodeIds.size()==0){
                this.getView().showTipNotification(ResManager.loadKDString("请先选中数据！","PermFilesEdit_2",
                        "hrmp-hbss-formplugin", new Object[0]));
            }
            // Filtering must run before the row count and batch creation so that rows are made
            // only for orgs not already in the grid; ids are removed from checkedNodeIds itself.
            this.removeOrgIds(checkedNodeIds);
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            int cunt = model.getEntryRowCount("adminorgentry");
            if(checkedNodeIds.size()>0){
                model.batchCreateNewEntryRow("adminorgentry",checkedNodeIds.size());
                int tag = 0;
                // Only the remaining new ids are unchecked here; the re-read at the end unchecks
                // whatever is still checked, including ids dropped as duplicates.
                tree.uncheckNodes(checkedNodeIds);
                // The value is unboxed to a primitive boolean, so a null checkfield throws
                // NullPointerException.
                boolean res = (boolean) this.getModel().getValue("checkfield");
                for (String checkedNodeId : checkedNodeIds) {
                    this.getModel().setValue("adminorg", checkedNodeId, cunt+tag);
                    this.getModel().setValue("containssub", res, cunt+tag);
                    tag++;
                }
                this.getView().sendFormAction(this.getView());
            }
            checkedNodeIds =  tree.getTreeState().getCheckedNodeIds();
            tree.uncheckNodes(checkedNodeIds);

        } else if(HRStringUtils.equals("btn_remove", key)) {
            // Only the grid's selection state is cleared here; no rows are deleted.
            EntryGrid entryGrid = this.getView().getControl("adminorgentry");
            entryGrid.clearEntryState();
        }
    }

    /**
     * 操作类型
     * */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String key = op.getOperateKey();
        if(HRStringUtils.equals(key,"save")){
            this.getModel().getDataChanged();
        }else if(HRStringUtils.equals(key,"close")){
            this.getModel().setDataChanged(false);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Clears the changed flag again at close time, which also covers closes that do not go
        // through the close operation.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String key = op.getOperateKey();
        if (op instanceof SaveAndNew) {
            TreeView tree = this.getView().getControl("treeview");
            tree.getView().updateView();
            this.getModel().setDataChanged(false);
        } else if(HRStringUtils.equals(key,"save")) {
            boolean isSuccess = args.getOperationResult().isSuccess();
            if(isSuccess){
                this.showButton(true);
                this.getView().setEnable(Boolean.FALSE, new String[]{"user"});
                this.getView().updateView();
            }
        } else if (HRStringUtils.equals(key, "deleteentry")) {
            this.getModel().setDataChanged(true);
        } else if(HRStringUtils.equals(key, "enable") || HRStringUtils.equals(key, "disable")){
            boolean isSuccess = args.getOperationResult().isSuccess();
            if(isSuccess){
                this.showButton(true);
            }
        }
    }

    /**
     * Drops every id already used as adminorg in the grid, comparing string forms;
     * List.remove(Object) removes one occurrence per grid row, so an id that appears twice in the
     * list keeps one copy.
     */
    private void removeOrgIds(List<String> checkedNodeIds) {
        DynamicObjectCollection adminOrgColl= (DynamicObjectCollection) this.getModel().getEntryEntity("adminorgentry");
        for (DynamicObject adminOrg : adminOrgColl) {
            String adminorgId = adminOrg.getString("adminorg.id");
            checkedNodeIds.remove(adminorgId);
        }

    }

    /**
     * Turns the rows under parentId into nodes, then nests a node under another only when its
     * parent is in the same batch; every other node is returned at the top level. Because the rows
     * are queried by parent = parentId, their parent is normally outside the batch, so the result
     * is the flat list of direct children.
     */
    private List<TreeNode> getChildNodes(String entityName, String parentId) {
        List<TreeNode> nodes = new ArrayList<>();
        List<Map<String, String>> treeView = getTreeViewByParent(entityName, parentId);
        if (treeView.size() > 0) {

            for (Map<String, String> map : treeView) {
                nodes.add(genTreeNode(map));
            }
        }
        List<TreeNode> list = new ArrayList<>();
        Map<String, TreeNode> dctItems = new HashMap<>(nodes.size());
        for (TreeNode node : nodes) {
            dctItems.put(node.getId(), node);
        }

        for (TreeNode node : nodes) {
            TreeNode parentNode = dctItems.get(node.getParentid());
            if (parentNode != null) {
                if (parentNode.getChildren() == null) {
                    parentNode.addChildren(new ArrayList<>());
                }
                parentNode.getChildren().add(node);
            } else {
                list.add(node);
            }
        }

        return list;
    }

    /**
     * Flattens each row into a string map with id, name, parent and isleaf ("1" or "0"); rows
     * whose adminorg.enable is "0" get a localized disabled suffix on the name. longnumber is not
     * copied, so genTreeNode sets the node data of these nodes to null.
     */
    private List<Map<String, String>> getTreeViewByParent(String entityName, String parentId) {
        List<Map<String, String>> list = new ArrayList<>();
        DynamicObjectCollection dyColl = getTreeViewCollection(entityName, parentId);
        // A null or empty collection yields an empty list, which getChildNodes turns into no
        // nodes.
        if (dyColl != null && dyColl.size() != 0) {
            for (DynamicObject dy : dyColl) {
                String enable = dy.getString("adminorg.enable");
                Map<String, String> map = new HashMap<>(16);
                map.put("id", dy.getString("id"));
                if(HRStringUtils.equals("0",enable)){
                    map.put("name", dy.getString("name") + ResManager.loadKDString("(已禁用)","PermFilesEdit_3",
                            "hrmp-hbss-formplugin", new Object[0]));
                }else {
                    map.put("name", dy.getString("name"));
                }
                map.put("parent", dy.getString("parent"));
                map.put("isleaf", dy.getBoolean("isleaf") ? "1" : "0");
                list.add(map);
            }
            return list;
        } else {
            return list;
        }

    }

    /**
     * Returns early with only the fields set so far when the id or name is empty. A row whose
     * isleaf is "0" gets an empty children list; leaves keep null children.
     */
    private TreeNode genTreeNode(Map<String, String> map) {
        TreeNode node = new TreeNode();
        String parentId = map.get("parent");
        node.setParentid(parentId);
        String nodeId = map.get("id");
        if (HRStringUtils.isEmpty(nodeId)) {
            return node;
        }

        node.setId(nodeId);
        String nodeName = map.get("name");
        if (HRStringUtils.isEmpty(nodeName)) {
            return node;
        }

        node.setText(nodeName);
        String longNumber = map.get("longnumber");
        node.setData(longNumber);
        String isLeaf = map.get("isleaf");
        if ("0".equals(isLeaf)) {
            List<TreeNode> list = new ArrayList<>();
            node.setChildren(list);
        }

        return node;
    }

    /**
     * Fetches the single structure row whose adminorg equals the fixed id, the same value
     * afterCreateNewData writes to org, with the admin-org id and name aliased to id and name.
     */
    protected DynamicObject getRootDynamicObject() {
        String selectFields = "adminorg.id id, adminorg.name name,longnumber";
        QFilter filter = new QFilter("adminorg", "=", Long.valueOf("100000"));
        QFilter[] filters = { filter };
        DynamicObject rootDy = HRBaseDaoFactory.getInstance("haos_adminstruct").queryOriginalOne(selectFields, filters);
        return rootDy;
    }

    /**
     * Fetches the direct children of parentId, ordered by sortcode then longnumber, with
     * departments and disabled orgs included and rows with adminorg.enable "2" excluded. isleaf is
     * then recomputed from sub-org counts instead of using the stored flag.
     */
    protected DynamicObjectCollection getTreeViewCollection(String entityName, String parentId) {
        String selectFields = "adminorg.id id, adminorg.name name,parent,longnumber,isleaf, adminorg.enable, sortcode";
        // parentId must be a numeric string; anything else makes Long.valueOf throw
        // NumberFormatException.
        QFilter filter = new QFilter("parent", "=", Long.valueOf(parentId));
        boolean isShowDepartment = true;
        boolean isShowDisable = true;
        boolean isShowUnUsing = false;
        QFilter[] filters = this.getFilterArrayByFilterParams(filter, isShowDepartment, isShowDisable, isShowUnUsing);
        DynamicObjectCollection dynObjColl = HRBaseDaoFactory.getInstance(entityName).queryColl(selectFields,
                filters, "sortcode,longnumber");
        List<String> orgIdList = getOrgIdList(dynObjColl);
        AdminOrgQueryParamInfo queryParamInfo = new AdminOrgQueryParamInfo(isShowDepartment, isShowDisable, isShowUnUsing);
        resetIsLeafFieldOfSubTreeNode(dynObjColl, orgIdList, queryParamInfo);
        return dynObjColl;
    }

    /**
     * Builds the query filters from three flags. The enable != "2" condition is ANDed into the
     * passed filter, so the caller's QFilter object is changed, while the company-type and enable
     * != "0" conditions become separate array entries. With the flags used here (department true,
     * disable true, unused false), the result is the single filter parent = id AND enable != "2".
     */
    private QFilter[] getFilterArrayByFilterParams(QFilter filter, boolean isShowDepartment, boolean isShowDisable,
                                                   boolean isShowUnUsing) {
        QFilter[] filters = null;
        QFilter unUsingFilter = null;

        if (!isShowUnUsing) {
            unUsingFilter = new QFilter("adminorg.enable", "!=", "2");
            filter.and(unUsingFilter);
        }

        if (!isShowDepartment) {
            Set<Long> idSet = new HashSet(16);
            idSet.add(Long.valueOf("1020"));
            idSet.add(Long.valueOf("1010"));
            idSet.add(Long.valueOf("1030"));
            QFilter companyTypeFilter = new QFilter("adminorg.adminorgtype.adminorgtypest", "in", idSet);
            if (isShowDisable) {
                filters = new QFilter[]{filter, companyTypeFilter};
            } else {
                QFilter filterShowEnable = new QFilter("adminorg.enable", "!=", "0");
                filters = new QFilter[]{filter, companyTypeFilter, filterShowEnable};
            }
        } else {
            if (isShowDisable) {
                filters = new QFilter[]{filter};
            } else {
                QFilter filterShowEnable = new QFilter("adminorg.enable", "!=", "0");
                filters = new QFilter[]{filter, filterShowEnable};
            }
        }

        return filters;
    }

    /**
     * Collects each row's id as a string, in query order, as keys for the sub-org count lookup.
     */
    private List<String> getOrgIdList(DynamicObjectCollection dynObjColl) {
        List<String> orgIdList = new ArrayList(dynObjColl.size());
        int size = dynObjColl.size();

        for (int i = 0; i < size; ++i) {
            orgIdList.add(String.valueOf(((DynamicObject) dynObjColl.get(i)).get("id")));
        }

        return orgIdList;
    }

    /**
     * Sets isleaf false for rows whose sub-org count is positive and true otherwise, including ids
     * missing from the map. Example: counts {"7": 2, "8": 0} make row 7 a branch, and row 8 and
     * any absent id leaves. An empty orgIdList skips the service call and leaves the flags as
     * queried.
     */
    private void resetIsLeafFieldOfSubTreeNode(DynamicObjectCollection dynObjColl, List<String> orgIdList, AdminOrgQueryParamInfo queryParamInfo) {
        if (orgIdList.size() > 0) {
            Map<String, Integer> subOrgCountMap = AdminOrgBusinesServiceHelper.getSubAdminOrgCountMap(queryParamInfo, orgIdList);
            DynamicObject dynObj = null;
            int size = dynObjColl.size();

            for (int i = 0; i < size; ++i) {
                dynObj = (DynamicObject) dynObjColl.get(i);
                long id = dynObj.getLong("id");
                // The key is built with String.valueOf on the id, the same format getOrgIdList
                // used to build the query list.
                if (subOrgCountMap.get(String.valueOf(id)) != null && (Integer) subOrgCountMap.get(String.valueOf(id)) > 0) {
                    dynObj.set("isleaf", Boolean.FALSE);
                } else {
                    dynObj.set("isleaf", Boolean.TRUE);
                }
            }

        }
    }


    /**
     * 查询框事件
     */
    @Override
    public void search(SearchEnterEvent evt) {
        // Each Enter press with the same text moves to the next match. The matches come from a
        // freshly built root, so only the root and the children loaded with it are searched. The
        // cached index points at the next match: below the match count, that match is revealed,
        // focused, made the only checked node and clicked, and the index goes up by one. At the
        // count, a finished tip is shown and the index resets to 0. Example: with 3 matches,
        // presses show matches 0, 1 and 2, then the tip, then match 0 again.
        String searchText = evt.getText();
        TreeNode rootNode = this.getRootNode();
        IPageCache pageCache = (IPageCache)this.getView().getService(IPageCache.class);
        String searchNodesCacheKey = this.getView().getPageId() + "_searchNodes";
        String matchNodesCacheKey = this.getView().getPageId() + "_matchNodes";
        String oldSearchTextCacheKey = this.getView().getPageId() + "_oldSearchText";
        String searchIndexCacheKey = this.getView().getPageId() + "_searchIndex";
        String oldSearchText = (String)pageCache.get(oldSearchTextCacheKey);
        // The new text is stored before the comparison, so the next press compares against this
        // one.
        pageCache.put(oldSearchTextCacheKey, searchText);
        String matchNodesCache = (String)pageCache.get(matchNodesCacheKey);
        List treeNodes;
        // The cached list is reused only when the text is unchanged or there is no earlier text,
        // and a match list is cached; the saved search list is preferred over the match list when
        // it is present.
        if ((oldSearchText == null || oldSearchText.equals(searchText)) && !StringUtils.isEmpty(matchNodesCache)) {
            String searchNodesCache = (String)pageCache.get(searchNodesCacheKey);
            if (StringUtils.isEmpty(searchNodesCache)) {
                treeNodes = SerializationUtils.fromJsonStringToList((String)matchNodesCache, TreeNode.class);
            } else if (!HRStringUtils.isEmpty(searchNodesCache)) {
                treeNodes = SerializationUtils.fromJsonStringToList((String)searchNodesCache, TreeNode.class);
            } else {
                treeNodes = new ArrayList();
            }
        } else {
            // A new text or an empty match cache starts a fresh search, caches the result under
            // both keys and resets the index to 0.
            treeNodes = rootNode.getTreeNodeListByText(new LinkedList(), searchText, 16);
            pageCache.put(matchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchIndexCacheKey, String.valueOf(0));
        }

        // An empty list, cached or fresh, triggers one more search on the rebuilt root, and that
        // result is cached with index 0 before the not-found tip.
        if (treeNodes.isEmpty()) {
            treeNodes = rootNode.getTreeNodeListByText(new LinkedList(), searchText, 16);
            pageCache.put(matchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchIndexCacheKey, String.valueOf(0));
            this.getView().showTipNotification(ResManager.loadKDString("已完成搜索,没有找到搜索项","PermFilesEdit_4",
                    "bos-form-core", new Object[0]));
        } else {
            TreeView treeView = this.getView().getControl("treeview");
            if (StringUtils.isNotEmpty((String)pageCache.get(searchIndexCacheKey))) {
                int indexCache = Integer.parseInt((String)pageCache.get(searchIndexCacheKey));
                if (indexCache < treeNodes.size()) {
                    treeView.showNode(((TreeNode)treeNodes.get(indexCache)).getParentid());
                    treeView.focusNode((TreeNode)treeNodes.get(indexCache));
                    TreeView tree = this.getView().getControl("treeview");
                    List<String> checkedNodeIds =  tree.getTreeState().getCheckedNodeIds();
                    treeView.uncheckNodes(checkedNodeIds);
                    treeView.checkNode((TreeNode)treeNodes.get(indexCache));
                    treeView.treeNodeClick(((TreeNode)treeNodes.get(indexCache)).getParentid(), ((TreeNode)treeNodes.get(
                            indexCache)).getId());
                    ++indexCache;
                    pageCache.put(searchIndexCacheKey, String.valueOf(indexCache));
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("已完成搜索","PermFilesEdit_5",
                            "bos-form-core", new Object[0]));
                    pageCache.put(searchIndexCacheKey, String.valueOf(0));
                }
            } else {
                // Without a stored index, the first match is shown and clicked and the index is
                // stored as 0, unlike the branch above, which stores the next position.
                treeView.showNode(((TreeNode)treeNodes.get(0)).getParentid());
                treeView.focusNode((TreeNode)treeNodes.get(0));
                treeView.treeNodeClick(((TreeNode)treeNodes.get(0)).getParentid(), ((TreeNode)treeNodes.get(0)).getId());
                pageCache.put(searchIndexCacheKey, String.valueOf(0));
            }

            // The list used for this press is saved back so that the next press with the same text
            // can reuse it.
            pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
        }
    }
}

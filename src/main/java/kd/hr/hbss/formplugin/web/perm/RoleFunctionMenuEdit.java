/*
 * Builds a fixed navigation tree for the role edit form and, when a node is clicked, switches a
 * first-level tab and a second-level data-range tab to match. The tree is added once after data
 * binding, and the function-permission node is focused. Each click first checks whether edits are
 * unsaved, then checks whether business-unit scopes are still unassigned. Only if both checks pass
 * does it switch tabs and store the clicked id under "currentNode" in the page cache. That cached
 * id is the node the tree falls back to when a click is refused.
 */
package kd.hr.hbss.formplugin.web.perm;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.container.Tab;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hbss.bussiness.service.perm.RoleService;
import kd.hr.hbss.bussiness.servicehelper.perm.RoleServiceHelper;

public class RoleFunctionMenuEdit extends HRDataBaseEdit implements TreeNodeClickListener {

    /**
     * 菜单树的子节点加载
     */
    private List<TreeNode> getChildNodes(String parentid) {
        // The capacity of 3 matches the three top-level nodes. They are added in display order:
        // function, data range, role member.
        List<TreeNode> nodeList = new ArrayList<>(3);
        TreeNode functionNode = new TreeNode();
        functionNode.setParentid(parentid);
        functionNode.setText(ResManager.loadKDString("功能权限", "RoleFunctionMenuEdit_0",
                "hrmp-hbss-formplugin"));
        functionNode.setIsOpened(true);
        functionNode.setCheckable(false);
        // The ids R1020 to R1022 are the keys that switchTab matches on, so renaming one means
        // updating switchTab and the focusNode calls too.
        functionNode.setId("R1020");
        TreeNode dataRangeNode = new TreeNode();
        dataRangeNode.setParentid(parentid);
        dataRangeNode.setText(ResManager.loadKDString("数据范围", "RoleFunctionMenuEdit_1",
                "hrmp-hbss-formplugin"));
        // The data-range children are built here, so the root returned by getRootNode carries the
        // whole tree in a single addNode call.
        dataRangeNode.setChildren(this.getDataRangeChildNodes());
        dataRangeNode.setIsOpened(true);
        dataRangeNode.setCheckable(false);
        dataRangeNode.setId("R1021");
        TreeNode roleMenberNode = new TreeNode();
        roleMenberNode.setParentid(parentid);
        roleMenberNode.setText(ResManager.loadKDString("角色成员", "RoleFunctionMenuEdit_2",
                "hrmp-hbss-formplugin"));
        roleMenberNode.setIsOpened(true);
        roleMenberNode.setCheckable(false);
        roleMenberNode.setId("R1022");
        nodeList.add(functionNode);
        nodeList.add(dataRangeNode);
        nodeList.add(roleMenberNode);
        return nodeList;
    }

    /**
     * 获取数据范围的子节点
     */
    private List<TreeNode> getDataRangeChildNodes() {
        // The returned list holds the business-unit, administrative-org and person-group nodes in
        // that order. Their ids R1030 to R1032 select bu_tab, org_tab and menber_tab in switchTab.
        List<TreeNode> nodeList = new ArrayList<>(16);
        TreeNode hrBuNode = new TreeNode();
        hrBuNode.setText(ResManager.loadKDString("业务单元范围", "RoleFunctionMenuEdit_3",
                "hrmp-hbss-formplugin"));
        hrBuNode.setIsOpened(true);
        hrBuNode.setId("R1030");
        TreeNode orgNode = new TreeNode();
        orgNode.setText(ResManager.loadKDString("行政组织范围", "RoleFunctionMenuEdit_4",
                "hrmp-hbss-formplugin"));
        orgNode.setId("R1031");
        TreeNode menberNode = new TreeNode();
        menberNode.setText(ResManager.loadKDString("人员组范围", "RoleFunctionMenuEdit_5",
                "hrmp-hbss-formplugin"));
        menberNode.setIsOpened(true);
        menberNode.setId("R1032");
        TreeNode specialNode = new TreeNode();
        specialNode.setText(ResManager.loadKDString("特殊数据范围", "RoleFunctionMenuEdit_6",
                "hrmp-hbss-formplugin"));
        specialNode.setIsOpened(true);
        specialNode.setId("R1033");
        TreeNode fieldNode = new TreeNode();
        fieldNode.setText(ResManager.loadKDString("字段权限", "RoleFunctionMenuEdit_7",
                "hrmp-hbss-formplugin"));
        fieldNode.setIsOpened(true);
        fieldNode.setId("R1034");
        nodeList.add(hrBuNode);
        nodeList.add(orgNode);
        nodeList.add(menberNode);
        return nodeList;
    }

    /**
     * 获取树的根节点
     */
    private TreeNode getRootNode() {
        TreeNode root = new TreeNode();
        // R1010 is also passed as the first argument of every focusNode call in this class, so a
        // change here must be mirrored there.
        String rootId = "R1010";
        root.setId(rootId);
        root.setIsOpened(true);
        // 增加子节点
        root.setChildren(getChildNodes(rootId));
        return root;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The "treeview" key must match the control in the form layout, or the click listener is
        // never attached.
        TreeView tv = this.getView().getControl("treeview");
        tv.addTreeNodeClickListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        TreeView tree = this.getView().getControl("treeview");
        tree.addNode(getRootNode());
        // Focuses the function-permission node (R1020) under the root so the form opens on that
        // branch.
        tree.focusNode(new TreeNode("R1010", "R1020", null));
    }

    /**
     * 菜单树的节点点击事件
     */
    @Override
    public void treeNodeClick(TreeNodeEvent treeNodeEvent) {
        String nodeid = (String) treeNodeEvent.getNodeId();
        Tab tab = this.getView().getControl("tabap");
        Tab datarangeTab = this.getView().getControl("datarangenode_tab");
        // This is null until a click passes both checks, because it is only written at the end of
        // this method.
        String currentNode = getPageCache().get("currentNode");
        TreeView tree = this.getControl("treeview");
        // 编辑模式点击未保存的提示
        if (!HRStringUtils.equals(currentNode, nodeid) && !checkEditStatus()) {
            tree.focusNode(new TreeNode("R1010", currentNode, null));
            return;
        }
        //校验是否还有未设置范围的数据
        String text = RoleService.checkHrBuAssigin(getPageCache());
        if (text.length() > 0) {
            this.getView().showConfirm(text, MessageBoxOptions.OK);
            tree.focusNode(new TreeNode("R1010", "R1030", null));
            tab.activeTab("datarange_tab");
            datarangeTab.activeTab("bu_tab");
            return;
        }
        // 业务单元范围的单选设置
        RoleService.selectSingleSign(getPageCache(), this.getView());
        // Tabs are switched and the node recorded only after both checks pass.
        switchTab(nodeid, tab, datarangeTab);
        getPageCache().put("currentNode", nodeid);

    }

    /***
     * 切换至目标页签
     * @param nodeid 点击的节点id
     * @param tab 一级页签
     * @param datarangeTab  二级页签
     */
    private void switchTab(String nodeid, Tab tab, Tab datarangeTab) {
        // An unmatched id falls to the empty default, so no tab changes, yet the caller still
        // stores it as currentNode.
        switch (nodeid) {
            case "R1020":
                tab.activeTab("funtion_tab");
                // Passing an empty key to the second-level tab leaves no data-range sub-tab chosen
                // while the function tab is shown.
                datarangeTab.activeTab("");
                break;
            case "R1021":
                // R1021 is the data-range parent node, so the helper also moves the tree focus
                // onto its first child.
                activeDataRangeTab(tab, datarangeTab);
                break;
            case "R1022":
                tab.activeTab("rolemeber_tab");
                break;
            case "R1030":
                tab.activeTab("datarange_tab");
                datarangeTab.activeTab("bu_tab");
                break;
            case "R1031":
                tab.activeTab("datarange_tab");
                datarangeTab.activeTab("org_tab");
                break;
            case "R1032":
                tab.activeTab("datarange_tab");
                datarangeTab.activeTab("menber_tab");
                break;
            case "R1033":
                tab.activeTab("datarange_tab");
                datarangeTab.activeTab("rule_tab");
                break;
            case "R1034":
                tab.activeTab("datarange_tab");
                datarangeTab.activeTab("field_tab");
                break;
            default:
        }
    }

    /**
     * 数据范围激活第一个页签
     */
    private void activeDataRangeTab(Tab tab, Tab datarangeTab) {
        tab.activeTab("datarange_tab");
        datarangeTab.activeTab("");
        TreeView tree = this.getControl("treeview");
        // The caller still caches R1021 as currentNode even though focus now rests on R1030.
        tree.focusNode(new TreeNode("R1010", "R1030", null));
    }

    /**
     * Returns true when there are no pending edits. When editStatus is non-empty, it shows the
     * save-or-cancel prompt as a side effect and returns false.
     */
    private boolean checkEditStatus() {
        String editStatus = RoleServiceHelper.getEditStatus(getPageCache());
        if (HRStringUtils.isNotEmpty(editStatus)) {
            this.getView().showConfirm(ResManager.loadKDString("数据已发生改变，请先执行保存或取消操作！", "RoleFunctionMenuEdit_8",
                    "hrmp-hbss-formplugin"), MessageBoxOptions.OK);
            return false;
        }
        return true;
    }
}

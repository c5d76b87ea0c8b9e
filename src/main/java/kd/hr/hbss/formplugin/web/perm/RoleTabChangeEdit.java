/*
 * Builds the permission-scope tree on the role form and switches the child tab when a node is
 * clicked. beforeBindData hides the previous-step, role-info and save controls, disables wizardap,
 * adds root R1010 with its child nodes and focuses R1030. registerListener hooks treeNodeClick,
 * which maps node ids R1030 to R1034 to tabs in tab_child.
 */
package kd.hr.hbss.formplugin.web.perm;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * 切换Tab的相关操作
 */
public class RoleTabChangeEdit extends HRDataBaseEdit implements TreeNodeClickListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView tv = this.getView().getControl("treeview");
        tv.addTreeNodeClickListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        IFormView view = this.getView();
        // btn_laststep and panel_roleinfo start hidden; RoleNewEdit hides the same controls again
        // whenever txtcounter returns to 0.
        view.setVisible(false, "btn_laststep", "panel_roleinfo", "btn_save");

        view.setEnable(false, "wizardap");

        TreeView tree = this.getView().getControl("treeview");
        tree.addNode(this.getRootNode());
        // Focuses the business-unit scope node R1030, which treeNodeClick maps to the tp_hrbu tab.
        tree.focusNode(new TreeNode("R1010", "R1030", null));
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    private List<TreeNode> getChildNodes(String parentId) {
        // Creates nodes with fixed ids under parentId, with texts loaded through ResManager. The
        // returned list holds, in order, R1030, R1031 and R1032.
        List<TreeNode> nodeList = new ArrayList<TreeNode>();

        // 业务单元
        TreeNode hrBuNode = new TreeNode();
        hrBuNode.setText(ResManager.loadKDString("业务单元范围", "RoleTabChangeEdit_0", "hrmp-hbss-formplugin", new Object[0]));
        hrBuNode.setParentid(parentId);
        hrBuNode.setIsOpened(true);
        hrBuNode.setId("R1030");

        // 行政组织
        TreeNode orgNode = new TreeNode();
        orgNode.setText(ResManager.loadKDString("行政组织范围", "RoleTabChangeEdit_1", "hrmp-hbss-formplugin", new Object[0]));
        orgNode.setParentid(parentId);
        orgNode.setId("R1031");

        // 人员组
        TreeNode empgrpNode = new TreeNode();
        empgrpNode.setParentid(parentId);
        empgrpNode.setText(ResManager.loadKDString("人员组范围", "RoleTabChangeEdit_2", "hrmp-hbss-formplugin", new Object[0]));
        empgrpNode.setIsOpened(true);
        empgrpNode.setId("R1032");

        // 特殊数据节点
        TreeNode specialNode = new TreeNode();
        specialNode.setParentid(parentId);
        specialNode.setText(ResManager.loadKDString("特殊数据范围", "RoleTabChangeEdit_3", "hrmp-hbss-formplugin", new Object[0]));
        specialNode.setIsOpened(true);
        specialNode.setId("R1033");

        // 字段权限
        TreeNode fieldNode = new TreeNode();
        fieldNode.setParentid(parentId);
        fieldNode.setText(ResManager.loadKDString("字段权限", "RoleTabChangeEdit_4", "hrmp-hbss-formplugin", new Object[0]));
        fieldNode.setIsOpened(true);
        fieldNode.setId("R1034");

        nodeList.add(hrBuNode);
        nodeList.add(orgNode);
        nodeList.add(empgrpNode);
        return nodeList;
    }

    private TreeNode getRootNode() {
        // The root R1010 carries no text and is opened so its children show at once.
        TreeNode root = new TreeNode();
        String rootId = "R1010";
        root.setId(rootId);
        root.setIsOpened(true);
        root.setChildren(this.getChildNodes(rootId));
        return root;
    }

    @Override
    public void treeNodeClick(TreeNodeEvent treeNodeEvent) {
        // 切换权限树节点
        String nodeId = (String) treeNodeEvent.getNodeId();

        Tab tab = this.getView().getControl("tab_child");
        // Any id not listed, such as the root R1010, leaves the current tab unchanged.
        switch (nodeId) {
            case "R1030":
                tab.activeTab("tp_hrbu");
                break;
            case "R1031":
                tab.activeTab("tp_org");
                break;
            case "R1032":
                tab.activeTab("tp_empgrp");
                break;
            case "R1033":
                tab.activeTab("tp_data");
                break;
            case "R1034":
                tab.activeTab("tp_field");
                break;
            default:
                break;

        }

    }

}

/*
 * Drives the sidebar tree of a list view over a configurable entity type. initialize links this
 * view with the list's plugin proxy, registers the new, edit and delete buttons, and builds the
 * root. If the model has no root yet, plugins are asked to initialize the tree and the result is
 * added to the tree control. Toolbar clicks, custom parameters and toolbar setup are forwarded to
 * plugins through the proxy. The tree model is created lazily from the entity type's metadata, so
 * entitytype must be set through the constructor or setter before it is first needed.
 */
package kd.hr.hbss.formplugin.web.perm;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Button;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.list.AbstractTreeListView;
import kd.bos.list.IListView;
import kd.bos.list.plugin.ListViewPluginProxy;
import kd.bos.mvc.list.TreeListModel;

/**
 * @Description  ListView中sidebar树结构
 */

public class CommonTreeListView extends AbstractTreeListView implements ClickListener {
    /**
     * Depth limit passed to getTreeNode when refreshTreeNode looks up a node by id.
     */
    private static final int MAX_LEVEL = 20;
    private ListViewPluginProxy pluginProxy;
    private String entitytype;

    public String getEntitytype() {
        return entitytype;
    }

    public void setEntitytype(String entitytype) {
        this.entitytype = entitytype;
    }

    public CommonTreeListView(String entitytype) {
        this.entitytype = entitytype;
    }

    public CommonTreeListView() {
    }

    @Override
    public void initialize(IListView view, TreeView tv) {
        super.initialize(view, tv);
        this.pluginProxy = (ListViewPluginProxy) view.getService(FormViewPluginProxy.class);
        this.pluginProxy.setTreeListView(this);
        this.addButtonClickListener(new String[]{"btnnew", "btnedit", "btndel"});
        this.treeModel = this.getTreeModel();
        this.root = this.treeModel.getRoot();
        if (this.root == null) {
            this.pluginProxy.fireInitializeTree();
            this.root = this.treeModel.getRoot();
            if (this.root != null) {
                tv.addNode(this.root);
            }

            this.treeModel.setRoot(this.root);
        }

        if (!this.treeModel.isRootVisable()) {
            tv.setRootVisible(false);
        }

        this.pluginProxy.fireSetCustomerParam();
        this.pluginProxy.fireInitTreeToolbar();
    }

    /**
     * Buttons missing from the form are skipped, so forms that lack some of these keys still
     * initialize.
     */
    private void addButtonClickListener(String... ctlKeys) {
        for (String ctlKey : ctlKeys) {
            Button btn = (Button) this.view.getControl(ctlKey);
            if (btn != null) {
                btn.addClickListener(this);
            }
        }

    }

    public void click(EventObject e) {
        this.pluginProxy.fireTreeToolbarClick(e);
    }

    /**
     * Redraws one node after its data changed, and does nothing if no node with that id is found
     * within MAX_LEVEL levels. An empty child list is replaced by null before the update. Focus
     * then returns to the node the tree state reports as focused, rebuilt from its stored
     * parentid, id and text, or to the refreshed node when nothing is focused.
     */
    @Override
    public void refreshTreeNode(String nodeId) {
        TreeNode node = this.getRoot().getTreeNode(nodeId, MAX_LEVEL);
        if (node == null) {
            return;
        }

        List<TreeNode> childNodes = node.getChildren();
        if (childNodes != null && childNodes.size() == 0) {
            node.setChildren((List) null);
        }

        this.getTreeView().updateNode(node);
        Map<String, Object> focusNode = this.getTreeView().getTreeState().getFocusNode();
        if (focusNode == null) {
            this.getTreeView().focusNode(node);
        } else {
            String parentId = (String) focusNode.get("parentid");
            String id = (String) focusNode.get("id");
            String text = (String) focusNode.get("text");
            TreeNode node4Focus = new TreeNode(parentId, id, text);
            this.getTreeView().focusNode(node4Focus);
        }
    }

    /**
     * Builds the model once, on the first call, for the entity named by entitytype and gives it
     * the view's page cache and plugin proxy; later calls return the same instance.
     */
    @Override
    public ITreeModel getTreeModel() {
        if (this.treeModel == null) {
            MainEntityType groupType = EntityMetadataCache.getDataEntityType(entitytype);
            this.treeModel = new TreeListModel(this.view.getPageId(), groupType);
            IPageCache pageCache = (IPageCache) this.view.getService(IPageCache.class);
            ((TreeListModel) this.treeModel).setCache(pageCache);
            ((TreeListModel) this.treeModel).setPluginProxy((ListViewPluginProxy) this.view.getService(FormViewPluginProxy.class));
        }

        return this.treeModel;
    }
}

// Stand-in for the host platform's tree model of a tree list: holds the root and the current node; a node's children are read again through the loader the list sets.
package kd.bos.mvc.list;

import java.util.List;
import java.util.function.Function;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;

public class TreeListModel implements ITreeModel {
    private TreeNode root;
    private Object currentNodeId;
    private Function<String, List<TreeNode>> childLoader;
    private kd.bos.form.IPageCache cache;

    /** The tree of a list page over an entity; the root comes from the tree plug-ins. */
    public TreeListModel(String pageId, MainEntityType entityType) {
    }

    /** What reads a node's children: the list hands this to its tree plug-ins. */
    public void setChildLoader(Function<String, List<TreeNode>> childLoader) {
        this.childLoader = childLoader;
    }

    @Override
    public TreeNode getRoot() {
        return root;
    }

    @Override
    public void setRoot(TreeNode root) {
        this.root = root;
    }

    @Override
    public Object getCurrentNodeId() {
        return currentNodeId;
    }

    @Override
    public void setCurrentNodeId(Object nodeId) {
        this.currentNodeId = nodeId;
    }

    @Override
    public void deleteNode(TreeNode node, boolean fromParent) {
        if (root != null && node != null && node.getId() != null) {
            root.deleteChildNode(node.getId());
        }
    }

    @Override
    public TreeNode refreshNode(Object nodeId) {
        TreeNode node = root == null || nodeId == null ? null : root.getTreeNode(nodeId.toString());
        if (node != null && childLoader != null) {
            node.setChildren(childLoader.apply(node.getId()));
        }
        return node;
    }

    @Override
    public boolean isRootVisable() {
        return true;
    }

    /** The page cache of the list the tree belongs to. */
    public void setCache(kd.bos.form.IPageCache cache) {
        this.cache = cache;
    }

    /** The plug-ins give a node's children: the loader asks them through the proxy. */
    public void setPluginProxy(kd.bos.list.plugin.ListViewPluginProxy pluginProxy) {
        setChildLoader(pluginProxy == null ? null : nodeId -> {
            kd.bos.form.control.events.RefreshNodeEvent event = new kd.bos.form.control.events.RefreshNodeEvent(this,
                nodeId);
            pluginProxy.fireRefreshNode(event);
            return event.getChildNodes();
        });
    }
}

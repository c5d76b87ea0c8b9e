// Stand-in for the host platform's tree list base: keeps the list, its tree view, the tree model and the root.
package kd.bos.list;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;

public abstract class AbstractTreeListView implements ITreeListView {
    protected IListView view;
    protected TreeView treeView;
    protected ITreeModel treeModel;
    protected TreeNode root;

    @Override
    public void initialize(IListView view, TreeView treeView) {
        this.view = view;
        this.treeView = treeView;
    }

    @Override
    public TreeView getTreeView() {
        return treeView;
    }

    @Override
    public ITreeModel getTreeModel() {
        return treeModel;
    }

    @Override
    public TreeNode getRoot() {
        return root;
    }

    @Override
    public void focusRootNode() {
        if (root != null) {
            getTreeModel().setCurrentNodeId(root.getId());
            treeView.focusNode(root);
        }
    }

    @Override
    public void refreshTreeNode(String nodeId) {
        TreeNode node = getTreeModel().refreshNode(nodeId);
        if (node != null) {
            treeView.updateNode(node);
        }
    }

    @Override
    public void refresh() {
        view.refresh();
    }

    /** Shows the tree again from its root. */
    @Override
    public void refreshTreeView() {
        treeView.deleteAllNodes();
        if (root != null) {
            treeView.addNode(root);
        }
    }
}

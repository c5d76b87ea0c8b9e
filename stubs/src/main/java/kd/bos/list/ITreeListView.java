// Stand-in for the host platform's tree part of a tree list: its tree view and model, focus and refresh.
package kd.bos.list;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;

public interface ITreeListView {
    void initialize(IListView view, TreeView treeView);

    TreeView getTreeView();

    ITreeModel getTreeModel();

    TreeNode getRoot();

    /** The root becomes the current node and takes the focus. */
    void focusRootNode();

    /** The tree is built again from the tree plug-ins. */
    void refreshTreeView();

    /** The node's children are read again and shown. */
    void refreshTreeNode(String nodeId);

    /** The list is read again under the current node. */
    void refresh();
}

// Stand-in for the host platform's tree model contract: the root, the current node and node refresh.
package kd.bos.entity.datamodel;

import kd.bos.entity.tree.TreeNode;

public interface ITreeModel {
    TreeNode getRoot();

    void setRoot(TreeNode root);

    Object getCurrentNodeId();

    void setCurrentNodeId(Object nodeId);

    /** Removes the node with the node's id from the tree (its parent's child list included when asked). */
    void deleteNode(TreeNode node, boolean fromParent);

    /** Reads the node's children again and returns the node. */
    TreeNode refreshNode(Object nodeId);

    boolean isRootVisable();
}

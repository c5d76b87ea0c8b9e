// Stand-in for the host platform's tree node tick event: the tree view and the ticked node.
package kd.bos.form.control.events;

import java.util.EventObject;

import kd.bos.entity.tree.TreeNode;

public class TreeNodeCheckEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final transient TreeNode node;

    public TreeNodeCheckEvent(Object source, TreeNode node) {
        super(source);
        this.node = node;
    }

    public TreeNode getExpandedNode() {
        return node;
    }
}

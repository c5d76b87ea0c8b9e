// Stand-in for the host platform's listener asked for a tree node's children when the node opens.
package kd.bos.form.control.events;

public interface TreeNodeQueryListener {
    void queryTreeNodeChildren(TreeNodeEvent e);
}

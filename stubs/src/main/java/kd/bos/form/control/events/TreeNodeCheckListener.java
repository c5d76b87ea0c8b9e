// Stand-in for the host platform's listener of ticks on tree nodes.
package kd.bos.form.control.events;

public interface TreeNodeCheckListener {
    void treeNodeCheck(TreeNodeCheckEvent e);
}

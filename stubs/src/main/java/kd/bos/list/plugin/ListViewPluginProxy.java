// Stand-in for the host platform's plug-in proxy of a list: raises the tree events of a tree list on its tree plug-ins.
package kd.bos.list.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.list.ITreeListView;

public class ListViewPluginProxy extends FormViewPluginProxy {
    private final Object source;

    public ListViewPluginProxy(Object source, Consumer<Consumer<AbstractFormPlugin>> firer) {
        super(firer);
        this.source = source;
    }

    private List<AbstractTreeListPlugin> treePlugins() {
        List<AbstractTreeListPlugin> found = new ArrayList<>();
        for (AbstractFormPlugin plugin : getPlugIns()) {
            if (plugin instanceof AbstractTreeListPlugin) {
                found.add((AbstractTreeListPlugin)plugin);
            }
        }
        return found;
    }

    public void setTreeListView(ITreeListView treeListView) {
        treePlugins().forEach(p -> p.setTreeListView(treeListView));
    }

    /** The tree plug-ins build the tree: one of them puts the root into the tree model. */
    public void fireInitializeTree() {
        EventObject event = new EventObject(source);
        treePlugins().forEach(p -> p.initializeTree(event));
    }

    /** The plug-ins of this host take no customer parameters of a tree list, so nothing is raised. */
    public void fireSetCustomerParam() {
    }

    public void fireInitTreeToolbar() {
        EventObject event = new EventObject(source);
        treePlugins().forEach(p -> p.initTreeToolbar(event));
    }

    /** A click on a button of the tree's toolbar. */
    public void fireTreeToolbarClick(EventObject e) {
        treePlugins().forEach(p -> p.treeToolbarClick(e));
    }

    /** The tree plug-ins give the children of a node. */
    public void fireRefreshNode(RefreshNodeEvent e) {
        treePlugins().forEach(p -> p.refreshNode(e));
    }
}

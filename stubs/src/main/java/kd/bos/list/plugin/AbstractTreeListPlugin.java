// Stand-in for the host platform's tree list plug-in base: tree events on top of the list events.
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.list.ITreeListView;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.form.control.events.RefreshNodeEvent;

public abstract class AbstractTreeListPlugin extends AbstractListPlugin {
    protected ITreeListView treeListView;

    public void setTreeListView(ITreeListView treeListView) {
        this.treeListView = treeListView;
    }

    public ITreeListView getTreeListView() {
        return treeListView;
    }

    public ITreeModel getTreeModel() {
        return treeListView.getTreeModel();
    }

    /** Builds the tree: a plug-in puts the root into the tree model. */
    public void initializeTree(EventObject e) {
    }

    public void initTreeToolbar(EventObject e) {
    }

    /** Adds the list filters of the node that is clicked. */
    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
    }

    /** Gives the children of a node that is opened or refreshed. */
    public void refreshNode(RefreshNodeEvent e) {
    }

    /** A click on a button of the tree's toolbar. */
    public void treeToolbarClick(EventObject e) {
    }
}

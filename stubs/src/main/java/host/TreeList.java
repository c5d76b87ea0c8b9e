// Stand-in host: the tree of a tree list; its plug-ins build the root and the children, a click on a node lists the records under it.
package host;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.list.AbstractTreeListView;
import kd.bos.list.IListView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.list.TreeListModel;

public class TreeList extends AbstractTreeListView implements TreeNodeClickListener, TreeNodeQueryListener {
    private final ListView list;

    TreeList(ListView list) {
        this.list = list;
    }

    private List<AbstractTreeListPlugin> plugins() {
        List<AbstractTreeListPlugin> found = new ArrayList<>();
        list.fire(p -> {
            if (p instanceof AbstractTreeListPlugin) {
                found.add((AbstractTreeListPlugin)p);
            }
        });
        return found;
    }

    /** The plug-ins build the tree; the root is shown, focused and current. */
    @Override
    public void initialize(IListView view, TreeView tv) {
        super.initialize(view, tv);
        TreeListModel model = new TreeListModel(view.getPageId(), Meta.entityType(list.getEntityId()));
        model.setChildLoader(this::children);
        treeModel = model;
        plugins().forEach(p -> p.setTreeListView(this));
        build();
        EventObject event = new EventObject(view);
        plugins().forEach(p -> p.initTreeToolbar(event));
        tv.addTreeNodeClickListener(this);
        tv.addTreeNodeQueryListener(this);
    }

    private void build() {
        treeModel.setRoot(null);
        EventObject event = new EventObject(view);
        plugins().forEach(p -> p.initializeTree(event));
        root = treeModel.getRoot();
        treeView.deleteAllNodes();
        if (root != null) {
            treeView.addNode(root);
            treeView.expand(root.getId());
            focusRootNode();
        }
    }

    private List<TreeNode> children(String nodeId) {
        RefreshNodeEvent event = new RefreshNodeEvent(treeView, nodeId);
        plugins().forEach(p -> p.refreshNode(event));
        return event.getChildNodes() == null ? new ArrayList<>() : event.getChildNodes();
    }

    @Override
    public void refreshTreeView() {
        build();
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        treeModel.setCurrentNodeId(e.getNodeId());
        list.refresh();
    }

    @Override
    public void queryTreeNodeChildren(TreeNodeEvent e) {
        refreshTreeNode(e.getNodeId().toString());
    }
}

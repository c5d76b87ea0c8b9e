// Stand-in host: the tree of a tree list; its plug-ins build the root and the children (else the records of the entity its metadata names, under their parents), a click on a node lists the records under it.
package host;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.list.AbstractTreeListView;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.query.QFilter;

public class TreeList extends AbstractTreeListView implements TreeNodeClickListener, TreeNodeQueryListener {
    private final ListView list;
    /** The list filter of the clicked node of a tree drawn from the metadata's entity. */
    private QFilter nodeFilter;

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
        } else if (groupEntity() != null) {
            treeView.addNodes(groupNodes(Query.load(groupEntity(), new QFilter[0], "number"), null));
        }
    }

    /** The entity whose records the tree view shows when no plug-in builds the tree ("treeview": {"entity"}), or null. */
    private String groupEntity() {
        com.alibaba.fastjson.JSONObject spec = list.meta.getJSONObject("controls").getJSONObject(treeView.getKey());
        return spec == null ? null : spec.getString("entity");
    }

    /** The groups whose parent is the id (null: the top ones), each with its own below it. */
    private static List<TreeNode> groupNodes(List<DynamicObject> groups, String parentId) {
        List<TreeNode> nodes = new ArrayList<>();
        for (DynamicObject group : groups) {
            DynamicObject parent = group.getDynamicObject("parent");
            if (java.util.Objects.equals(parent == null ? null : String.valueOf(parent.getPkValue()), parentId)) {
                TreeNode node = new TreeNode(parentId, String.valueOf(group.getPkValue()), group.getString("name"));
                List<TreeNode> children = groupNodes(groups, node.getId());
                node.setChildren(children.isEmpty() ? null : children);
                nodes.add(node);
            }
        }
        return nodes;
    }

    /** The ids of a drawn node and of all the nodes below it. */
    private static List<String> subtree(TreeNode node, List<String> ids) {
        ids.add(node.getId());
        if (node.getChildren() != null) {
            node.getChildren().forEach(child -> subtree(child, ids));
        }
        return ids;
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
        TreeNode node = root == null ? treeView.getNode(e.getNodeId().toString()) : null;
        if (node != null && groupEntity() != null) {
            // A drawn group lists its records and those of the groups below it, as the list's own filter.
            List<QFilter> own = ((BillList)list.getControl("billlistap")).getFilterParameter().getQFilters();
            own.remove(nodeFilter);
            nodeFilter = new QFilter("id", "in", subtree(node, new ArrayList<>()));
            own.add(nodeFilter);
        }
        list.refresh();
    }

    @Override
    public void queryTreeNodeChildren(TreeNodeEvent e) {
        refreshTreeNode(e.getNodeId().toString());
    }
}

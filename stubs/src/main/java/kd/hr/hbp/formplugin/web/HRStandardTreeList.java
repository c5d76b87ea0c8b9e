// Stand-in for the HR base platform's tree list plug-in: a tree over an entity from a root id, one level read at a time, and the list filtered by the clicked node.
package kd.hr.hbp.formplugin.web;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.orm.query.QFilter;

public abstract class HRStandardTreeList extends StandardTreeListPlugin {
    private final String entityName;
    private final String rootId;

    /** A tree over the entity from the root id; the flag the subclasses pass (false) changes nothing here. */
    public HRStandardTreeList(String entityName, String rootId, boolean flag) {
        this.entityName = entityName;
        this.rootId = rootId;
    }

    protected String getEntityName() {
        return entityName;
    }

    protected String getRootId() {
        return rootId;
    }

    /** The root's record, with id and name. */
    protected abstract DynamicObject getRootDynamicObject();

    /** The children of a node, with id, name and (when known) isleaf. */
    protected abstract DynamicObjectCollection getTreeViewCollection(String entityName, String parentId);

    /** The list filter for the clicked node, or null for none. */
    protected abstract QFilter buildNodeClickFilter(BuildTreeListFilterEvent e);

    @Override
    public void initializeTree(EventObject e) {
        super.initializeTree(e);
        DynamicObject rootDy = getRootDynamicObject();
        if (rootDy == null) {
            return;
        }
        TreeNode root = new TreeNode("", rootDy.getString("id"), rootDy.getString("name"));
        root.setIsOpened(true);
        root.setChildren(childNodes(root.getId()));
        getTreeModel().setRoot(root);
    }

    @Override
    public void refreshNode(RefreshNodeEvent e) {
        super.refreshNode(e);
        e.setChildNodes(childNodes(e.getNodeId().toString()));
    }

    @Override
    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
        super.buildTreeListFilter(e);
        QFilter filter = buildNodeClickFilter(e);
        if (filter != null) {
            e.addQFilter(filter);
        }
    }

    /** One level of nodes; a node not known to be a leaf gets an empty child list, read when it opens. */
    private List<TreeNode> childNodes(String parentId) {
        List<TreeNode> nodes = new ArrayList<>();
        for (DynamicObject dy : getTreeViewCollection(entityName, parentId)) {
            boolean leaf = dy.containsProperty("isleaf") && dy.getBoolean("isleaf");
            nodes.add(new TreeNode(parentId, dy.getString("id"), dy.getString("name"), !leaf));
        }
        return nodes;
    }
}

// Stand-in for the host platform's tree view control: the nodes shown, the focused and ticked ones, and the listeners of clicks, ticks and openings.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;

public class TreeView extends Control {
    private final List<TreeNode> roots = new ArrayList<>();
    private final List<TreeNodeClickListener> clickListeners = new ArrayList<>();
    private final List<TreeNodeQueryListener> queryListeners = new ArrayList<>();
    private final List<TreeNodeCheckListener> checkListeners = new ArrayList<>();
    private final Set<String> checked = new LinkedHashSet<>();
    private TreeNode focus;

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        clickListeners.add(listener);
    }

    public void addTreeNodeQueryListener(TreeNodeQueryListener listener) {
        queryListeners.add(listener);
    }

    public void addTreeNodeCheckListener(TreeNodeCheckListener listener) {
        checkListeners.add(listener);
    }

    /** The top nodes shown, with their children. */
    public List<TreeNode> getNodes() {
        return roots;
    }

    /** The shown node with the id, or null. */
    public TreeNode getNode(String id) {
        for (TreeNode root : roots) {
            TreeNode found = root.getTreeNode(id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Adds a node under its parent when the parent is shown, else at the top; a node with the same id is replaced. */
    public void addNode(TreeNode node) {
        TreeNode parent = node.getParentid() == null ? null : getNode(node.getParentid());
        if (parent != null && parent != node) {
            if (parent.getChildren() != null) {
                parent.getChildren().removeIf(child -> child.getId().equals(node.getId()));
            }
            parent.addChild(node);
        } else {
            roots.removeIf(root -> root.getId().equals(node.getId()));
            roots.add(node);
        }
    }

    public void addNodes(List<TreeNode> nodes) {
        for (TreeNode node : nodes) {
            addNode(node);
        }
    }

    /** Puts the node in place of the shown node with its id, or adds it. */
    public void updateNode(TreeNode node) {
        if (node == null) {
            return;
        }
        TreeNode parent = node.getParentid() == null ? null : getNode(node.getParentid());
        List<TreeNode> siblings = parent != null && parent.getChildren() != null ? parent.getChildren() : roots;
        for (int i = 0; i < siblings.size(); i++) {
            if (siblings.get(i).getId().equals(node.getId())) {
                siblings.set(i, node);
                return;
            }
        }
        deleteNode(node.getId());
        addNode(node);
    }

    public void deleteNode(String id) {
        if (!roots.removeIf(root -> root.getId().equals(id))) {
            for (TreeNode root : roots) {
                if (root.deleteChildNode(id)) {
                    break;
                }
            }
        }
        checked.remove(id);
        if (focus != null && id.equals(focus.getId())) {
            focus = null;
        }
    }

    public void deleteNodes(List<String> ids) {
        for (String id : ids) {
            deleteNode(id);
        }
    }

    public void deleteAllNodes() {
        roots.clear();
        checked.clear();
        focus = null;
    }

    /** The stand-in draws no tree, so whether the root shows changes nothing. */
    public void setRootVisible(boolean rootVisible) {
    }

    public void focusNode(TreeNode node) {
        focus = node;
    }

    /** Opens a node; a node whose children are not read yet (an empty list) asks the query listeners for them. */
    public void expand(String id) {
        TreeNode node = getNode(id);
        if (node != null && node.getChildren() != null && node.getChildren().isEmpty()) {
            TreeNodeEvent event = new TreeNodeEvent(this, node.getParentid(), id);
            new ArrayList<>(queryListeners).forEach(l -> l.queryTreeNodeChildren(event));
        }
    }

    /** The stand-in keeps no opened state: every shown node is seen. */
    public void showNode(String id) {
    }

    public void checkNode(TreeNode node) {
        checked.add(node.getId());
    }

    /** A user ticks a shown node: it is ticked and the tick listeners hear of it. */
    public void treeNodeCheck(String id) {
        TreeNode node = getNode(id);
        checked.add(id);
        kd.bos.form.control.events.TreeNodeCheckEvent event = new kd.bos.form.control.events.TreeNodeCheckEvent(this,
            node == null ? new TreeNode(null, id, null) : node);
        new ArrayList<>(checkListeners).forEach(l -> l.treeNodeCheck(event));
    }

    public void uncheckNode(String id) {
        checked.remove(id);
    }

    public void uncheckNodes(List<String> ids) {
        ids.forEach(checked::remove);
    }

    /** A click on a node: it takes the focus and the click listeners hear of it. */
    public void treeNodeClick(String parentId, String nodeId) {
        TreeNode node = getNode(nodeId);
        focus = node != null ? node : new TreeNode(parentId, nodeId, null);
        TreeNodeEvent event = new TreeNodeEvent(this, parentId, nodeId);
        new ArrayList<>(clickListeners).forEach(l -> l.treeNodeClick(event));
    }

    public TreeState getTreeState() {
        return new TreeState();
    }

    private static Map<String, Object> describe(TreeNode node) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", node.getId());
        map.put("parentid", node.getParentid());
        map.put("text", node.getText());
        return map;
    }

    /** What the tree shows now: the focused node and the ticked ones. */
    public class TreeState {
        public Map<String, Object> getFocusNode() {
            return focus == null ? null : describe(focus);
        }

        public String getFocusNodeId() {
            return focus == null ? null : focus.getId();
        }

        public List<Map<String, Object>> getSelectedNodes() {
            List<Map<String, Object>> nodes = new ArrayList<>();
            if (focus != null) {
                nodes.add(describe(focus));
            }
            return nodes;
        }

        public List<String> getCheckedNodeIds() {
            return new ArrayList<>(checked);
        }

        public List<Map<String, Object>> getCheckedNodes() {
            List<Map<String, Object>> nodes = new ArrayList<>();
            for (String id : checked) {
                TreeNode node = getNode(id);
                nodes.add(node == null ? Map.of("id", id) : describe(node));
            }
            return nodes;
        }
    }

    /** The data model of the form the tree is on. */
    public kd.bos.entity.datamodel.IDataModel getModel() {
        return getView().getModel();
    }
}

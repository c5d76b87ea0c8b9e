// Stand-in for the host platform's tree node: id, parent id, text and children; an empty child list marks a node whose children are not read yet.
package kd.bos.entity.tree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TreeNode implements Serializable {
    private static final long serialVersionUID = 1L;
    private String parentid;
    private String id;
    private String text;
    private List<TreeNode> children;
    private boolean isOpened;
    private boolean checkable = true;
    private Object data;

    public TreeNode() {
    }

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    public TreeNode(String parentid, String id, String text, boolean hasChildren) {
        this(parentid, id, text);
        if (hasChildren) {
            children = new ArrayList<>();
        }
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }

    public void addChild(TreeNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }

    public void addChildren(List<TreeNode> nodes) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.addAll(nodes);
    }

    public boolean isIsOpened() {
        return isOpened;
    }

    public void setIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }

    public boolean isCheckable() {
        return checkable;
    }

    public void setCheckable(boolean checkable) {
        this.checkable = checkable;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    /** This node or a descendant with the id, searched at most level levels down; null when none. */
    public TreeNode getTreeNode(String nodeId, int level) {
        if (nodeId != null && nodeId.equals(id)) {
            return this;
        }
        if (children == null || level <= 0) {
            return null;
        }
        for (TreeNode child : children) {
            TreeNode found = child.getTreeNode(nodeId, level - 1);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public TreeNode getTreeNode(String nodeId) {
        return getTreeNode(nodeId, Integer.MAX_VALUE);
    }

    /** Adds to the list this node and the descendants (at most level levels down) whose text holds the given text. */
    public List<TreeNode> getTreeNodeListByText(List<TreeNode> found, String searchText, int level) {
        if (text != null && searchText != null && text.contains(searchText)) {
            found.add(this);
        }
        if (children != null && level > 0) {
            for (TreeNode child : children) {
                child.getTreeNodeListByText(found, searchText, level - 1);
            }
        }
        return found;
    }

    /** Removes the descendant with the id; true when one was removed. */
    public boolean deleteChildNode(String nodeId) {
        if (children == null) {
            return false;
        }
        if (children.removeIf(child -> child.getId().equals(nodeId))) {
            return true;
        }
        for (TreeNode child : children) {
            if (child.deleteChildNode(nodeId)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return id + "(" + text + ")";
    }
}

/*
 * Static helpers for the function permission tree: an app's menus sorted by sequence, deep copies
 * of tree nodes, and a node's level read from the suffix of its id.
 */
package kd.hr.hbss.common.constants.perm;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.entity.tree.TreeNode;

/**
 * 功能权限树的公共方法：应用菜单顺序、节点复制、节点层级
 */
public class PermTreeUtil {

    private static final String SUFFIX_CLOUD = "#cloud";
    private static final String SUFFIX_APP = "#app";
    private static final String SUFFIX_ENTITY = "#entity";
    private static final String SUFFIX_PERMITEM = "#permItem";

    private PermTreeUtil() {
    }

    /**
     * 应用的菜单，按菜单顺序号排序
     */
    public static List<AppMenuElement> getSortedMenuList(String appId) {
        // The cached list is copied before sorting, so the cached metadata is not reordered.
        // List.sort is stable, so menus with equal seq keep their cached order.
        List<AppMenuElement> menus = new ArrayList<>(AppMetadataCache.getAppMenusInfoByAppId(appId));
        menus.sort(Comparator.comparingInt(AppMenuElement::getSeq));
        return menus;
    }

    /**
     * 复制一个树节点及其下级节点，各树使用各自的节点对象
     */
    public static TreeNode copyNewTreeNode(TreeNode node) {
        // Copies parent id, id, text and the open and checkable flags, but the data object itself
        // is shared, not copied. Children are copied recursively, so two trees never share node
        // objects; null children stay null.
        TreeNode copy = new TreeNode(node.getParentid(), node.getId(), node.getText());
        copy.setIsOpened(node.isIsOpened());
        copy.setCheckable(node.isCheckable());
        copy.setData(node.getData());
        if (node.getChildren() != null) {
            List<TreeNode> children = new ArrayList<>(node.getChildren().size());
            for (TreeNode child : node.getChildren()) {
                children.add(copyNewTreeNode(child));
            }
            copy.setChildren(children);
        }
        return copy;
    }

    /**
     * 节点所在层级：根节点0，云1，应用2，实体3，权限项4
     */
    public static int getTreeNodeLevel(String nodeId) {
        // Example: "x#entity" gives 3 and "x#permItem" gives 4. A null id, or one with none of the
        // suffixes, gives 0, the same as the root.
        if (nodeId == null) {
            return 0;
        }
        if (nodeId.endsWith(SUFFIX_PERMITEM)) {
            return 4;
        }
        if (nodeId.endsWith(SUFFIX_ENTITY)) {
            return 3;
        }
        if (nodeId.endsWith(SUFFIX_APP)) {
            return 2;
        }
        if (nodeId.endsWith(SUFFIX_CLOUD)) {
            return 1;
        }
        return 0;
    }
}

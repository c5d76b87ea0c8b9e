/*
 * Lets the user pick a permission-file group from a tree and moves the permission files named in
 * the "permfiles" custom parameter into that group. initialize registers the tree-expand listener
 * and the save button. afterBindData builds a synthetic root with id "0" and its top-level groups.
 * Expanding any other node makes queryTreeNodeChildren load that node's children through
 * queryUserGroup. Clicking btnsave checks the focused node and calls save, which rewrites the
 * memberships, refreshes the parent view's tree and list through updateTreeView, and closes this
 * form.
 */
package kd.hr.hbss.formplugin.web.perm.permfile;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.OperationRuleObjCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class PermfileGrpTreePlugin extends AbstractListPlugin implements TreeNodeQueryListener {

	private static final String PERMFILE = "permfile";
	private static final String PERMFILEGROUP_ENTITY = "hbss_permfilegrp";
	private static final String PERMFILEGROUP_RELATION = "hbss_permfilegrpmember";
	private static final String PERMFILEGROUP_TREE = "usergrouptree";
	/**
	 * Id compared with the parent view's focused tree node; when it matches, updateTreeView adds
	 * no group filter, so the list shows all files.
	 */
	private static final String ROOTNODE_ID = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";

	/**
	 * 插件初始化
	 */
	@Override
	public void initialize() {
		TreeView tree = this.getControl(PERMFILEGROUP_TREE);
		// With this listener registered, the tree calls queryTreeNodeChildren when a collapsed
		// node is expanded, so group levels are loaded on demand.
		tree.addTreeNodeQueryListener(this);

		this.addClickListeners("btnsave");
	}

	/**
	 * 加载基本信息后
	 */
	@Override
	public void afterBindData(EventObject e) {
		initTree();
	}

	public void click(EventObject evt) {
		Control control = (Control) evt.getSource();
		TreeView tree = (TreeView) this.getControl(PERMFILEGROUP_TREE);
		Map<String, Object> map = tree.getTreeState().getFocusNode();
		// Saving needs a real group: an empty focus shows a tip, and the root "0" from initTree
		// has no group record behind it, so it is refused as well.
		if (null == map || map.isEmpty()) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择分组", "PermfileGrpTreePlugin_0", "hrmp-hbss-formplugin", new Object[0]));
		} else if ("0".equals((String) map.get("id"))) {
			this.getView().showTipNotification(
					ResManager.loadKDString("不能选择根节点", "PermfileGrpTreePlugin_1", "hrmp-hbss-formplugin", new Object[0]));
		} else {
			String id = (String) map.get("id");
			// The key is lowercased before the switch, so only the "btnsave" spelling is matched.
			switch (control.getKey().toLowerCase()) {
			case "btnsave":
				save(id);
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void queryTreeNodeChildren(TreeNodeEvent event) {
		String parentId = event.getNodeId().toString();
		// The root's children are already attached by initTree, so expanding "0" adds nothing.
		if (!"0".equals(parentId)) {
			List<Map<String, String>> childNodes = queryUserGroup(parentId);
			List<TreeNode> nodes = Lists.newArrayListWithExpectedSize(16);
			for (Map<String, String> map : childNodes) {
				TreeNode groupNode = new TreeNode();
				String id = map.get("id");
				String name = map.get("name");
				groupNode.setParentid(parentId);
				groupNode.setId(id);
				groupNode.setText(name);
				// An empty children list marks a node as expandable, so the tree calls back for it
				// later. This costs one extra query per child: a parent with 5 children runs 6
				// queries.
				List<Map<String, String>> newChildNodes = queryUserGroup(id);
				if (null != newChildNodes && newChildNodes.size() > 0) {
					groupNode.addChildren(new ArrayList<TreeNode>(16));
				}
				nodes.add(groupNode);
			}
			TreeView tv = (TreeView) event.getSource();
			tv.addNodes(nodes);
		}
	}

	/**
	 * Groups whose parent is "0" form the first level under a root with parentid "" that is opened
	 * and focused, so an untouched focus lands on the root.
	 */
	private void initTree() {
		List<Map<String, String>> initData = queryUserGroup("0");
		TreeView tree = this.getView().getControl(PERMFILEGROUP_TREE);
		TreeNode root = new TreeNode();
		root.setParentid("");
		root.setText(
				ResManager.loadKDString("全部", "PermfileGrpTreePlugin_2", "hrmp-hbss-formplugin", new Object[0]));
		root.setId("0");
		root.setIsOpened(true);
		for (Map<String, String> map : initData) {
			TreeNode groupNode = new TreeNode();
			groupNode.setParentid("0");
			groupNode.setId(map.get("id"));
			groupNode.setText(map.get("name"));
			List<Map<String, String>> newChildNodes = queryUserGroup(map.get("id"));
			if (null != newChildNodes && newChildNodes.size() > 0) {
				groupNode.addChildren(new ArrayList<TreeNode>(16));
			}
			root.addChild(groupNode);
		}
		tree.addNode(root);
		tree.focusNode(root);
	}

	/**
	 * 查询组
	 *
	 * @param parentId
	 * @return
	 */
	private List<Map<String, String>> queryUserGroup(String parentId) {
		// Returns one map per group whose parent equals parentId, holding the primary key as a
		// string, the name and isleaf. The list is empty when there are no children.
		QFilter[] qfArr = new QFilter[1];
		qfArr[0] = new QFilter("parent", "=", parentId);
		ORM orm = ORM.create();
		DynamicObjectCollection coll = orm.query(PERMFILEGROUP_ENTITY, qfArr);
		List<Map<String, String>> list = Lists.newArrayListWithExpectedSize(16);
		for (DynamicObject group : coll) {
			Map<String, String> map = Maps.newHashMapWithExpectedSize(16);
			map.put("id", String.valueOf(group.getPkValue()));
			map.put("name", group.getString("name"));
			map.put("isleaf", group.getString("isleaf"));
			list.add(map);
		}
		return list;
	}

	/**
	 * 保存分组
	 *
	 * @param nodeId
	 */
	private void save(String nodeId) {
		// "permfiles" holds comma-separated file ids, and each becomes one new membership row
		// pointing at nodeId. For example, "101,102" produces two rows for the chosen group.
		String[] permfileArray = ((String) this.getView().getFormShowParameter().getCustomParam("permfiles"))
				.split(",");
		List<DynamicObject> relations = Lists.newArrayListWithExpectedSize(permfileArray.length);
		QFilter[] qfArr = new QFilter[1];
		List<String> lstPermfileId = Lists.newArrayListWithExpectedSize(16);
		for (String userId : permfileArray) {
			DynamicObject relation = BusinessDataServiceHelper.newDynamicObject(PERMFILEGROUP_RELATION);
			relation.set(PERMFILE, userId);
			relation.set("permfilegrp", nodeId);
			relations.add(relation);
			lstPermfileId.add(userId);
		}
		// Any existing membership of these files is deleted before the new rows are saved, so each
		// file ends up in exactly one group. Saving first would let this filter delete the new
		// rows too.
		qfArr[0] = new QFilter(PERMFILE, "in", lstPermfileId);
		DeleteServiceHelper.delete(PERMFILEGROUP_RELATION, qfArr);
		SaveServiceHelper.save(relations.toArray(new DynamicObject[0]));
		// The parent's tree and list are refreshed only when both controls exist there.
		TreeView tree = (TreeView) this.getView().getParentView().getControl("treeview");
		BillList billList = (BillList) this.getView().getParentView()
				.getControl("billlistap");
		if ((tree != null) && (billList != null)) {
			this.updateTreeView(tree, billList);
		}
		// 清除操作规则缓存
		OperationRuleObjCache.removeAllCache();
		this.getView().getParentView().updateView();
		this.getView().getParentView()
				.showSuccessNotification(ResManager.loadKDString("操作成功", "PermfileGrpTreePlugin_3",
						"hrmp-hbss-formplugin", new Object[0]));
		// The parent's pending updates are pushed to the client before this form closes.
		this.getView().sendFormAction(this.getView().getParentView());
		this.getView().close();
	}

	/**
	 * Falls back to the root id when the parent's tree has no focus. For a real group it parses
	 * the node id as a long, collects the files in that group and narrows the list with an "id in"
	 * filter. It then refreshes the list and clears its selection.
	 */
	private void updateTreeView(TreeView tree, BillList billList) {
		if (tree.getTreeState().getFocusNode() == null) {
			tree.focusNode(new TreeNode("", ROOTNODE_ID,
					ResManager.loadKDString("全部", "PermfileGrpTreePlugin_2", "hrmp-hbss-formplugin", new Object[0]), true));
		}
		Map<String, Object> map = tree.getTreeState().getFocusNode();
		String nodeID = (String) map.get("id");
		if (!ROOTNODE_ID.equals(nodeID)) {
			long groupId = Long.parseLong(nodeID);
			QFilter[] qfArray = new QFilter[1];
			qfArray[0] = new QFilter("permfilegrp", "=", groupId);
			DynamicObject[] col = BusinessDataServiceHelper.load(PERMFILEGROUP_RELATION, "id, permfilegrp, permfile",
					qfArray);
			List<Object> permfileIDs = new ArrayList<>(16);
			for (int index = 0; index < col.length; index++) {
				DynamicObject permfile = (DynamicObject) col[index].get(PERMFILE);
				// Membership rows whose file reference is empty add no id.
				if (null != permfile) {
					permfileIDs.add(permfile.getPkValue());
				}
			}
			QFilter qf = new QFilter("id", "in", permfileIDs);
			billList.getFilterParameter().getQFilters().add(qf);
		}
		billList.refresh();
		billList.clearSelection();
	}
}

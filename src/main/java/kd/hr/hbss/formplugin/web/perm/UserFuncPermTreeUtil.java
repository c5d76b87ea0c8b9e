/*
 * Builds the assigned-permission trees shown beside a full function-permission tree: a function
 * tree and, when four views are given, field, data and view-only function trees. Permission rows
 * come from the permission and metadata databases through DataSet joins, and queryDataBySQL
 * flattens each cloud, app, entity and item row into nodeMap (parent id to child ids and names)
 * and parentMap (node id to parent and name). Both maps are kept as JSON in the page cache, so the
 * mutators end with updateCache. The trees fill lazily: most loads add only clouds, and
 * queryTreeNodeChildren adds children from nodeMap when a node is expanded.
 */
package kd.hr.hbss.formplugin.web.perm;

import com.google.common.collect.Lists;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.PermissionControlType;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.hr.hbss.common.constants.perm.PermFormCommonUtil;
import kd.hr.hbss.common.constants.perm.PermPageCacheUtil;
import kd.hr.hbss.common.constants.perm.PermTreeUtil;

/**
 *
 * 全域权限功能权限树，数据加载逻辑（分配权限，查看权限，增加树节点）
 *
 */
public class UserFuncPermTreeUtil implements TreeNodeQueryListener {
	
	private static Log logger = LogFactory.getLog(UserFuncPermTreeUtil.class);
	
	/**
	 * Views in constructor order. Index 0 is the function tree. With exactly four views, index 1
	 * is the field tree, 2 the data tree and 3 the view-only function tree; any other length
	 * leaves those three fields null.
	 */
	private TreeView[] userTreeViews = null;
	private TreeView funcPermTreeView = null;
	private TreeView viewFuncPermTreeView = null;
	private TreeView fieldPermTreeView = null;
	private TreeView dataPermTreeView = null;
	private TreeView allFuncPermTreeView = null;
	/**
	 * Tree structure keyed by parent node id, where each value maps child node ids to display
	 * names. Ids carry a type suffix such as '#cloud', '#app', '#entity' or '#permItem', and
	 * 'root#FIRST' is the root.
	 */
	private Map<String, Map<String, String>> nodeMap = null;
	/**
	 * Reverse index of nodeMap: node id to a two-entry map holding 'parentId' and 'name'. It is
	 * used to rebuild the path from a selected node up to its cloud.
	 */
	private Map<String, Map<String, String>> parentMap = null;
	
	public static final String PGCACHE_NODEMAP = "nodeMap";
	public static final String PGCACHE_PARENTMAP = "parentMap";
	/**
	 * Separator between the map prefix and the tree key or org ids. getTreeCacheMap checks for it
	 * to decide whether an org id still has to be appended.
	 */
	public static final String DELIMITER = "$";
	public static final String PGCACHE_NODEMAP_PREFIX = "nodeMap" + DELIMITER;
	public static final String PGCACHE_PARENTMAP_PREFIX = "parentMap" + DELIMITER;
	
	/**
	 * Page-cache flags. The load methods append '_' + userId + '_' + orgId, so each user and org
	 * pair is queried from the database only while its flag is absent from the page cache.
	 */
	public static final String PGCACHE_USERFUNCPERM_INITIALED = "PageCache_UserFuncPerm_Initialed";
	public static final String PGCACHE_USERDISPERM_INITIALED = "PageCache_UserDisablePerm_Initialed";
	public static final String PGCACHE_ROLEPERM_INITIALED = "PageCache_RolePerm_Initialed";
	/**
	 * Cache key for the map from permission item id to item number, which sortForAddNodes uses to
	 * order item nodes.
	 */
	public static final String PGCACHE_PERMITEMIDNUMMAP = "pgCache_PermItemIdNumMap";

	/**
	 * Page-cache keys for nodeMap and parentMap, fixed in the constructor; updateCache writes both
	 * maps back under them.
	 */
	private String nodeMapPgKey = "";
	private String parentMapPgKey = "";
	/**
	 * Permission dimension compared with each entity's control dimension in ifCtrlAndMatchDim; it
	 * defaults to 'DIM_ORG'.
	 */
	private String dimension = "";
	private PermPageCacheUtil permPageCacheUtil = null;
	private List<Long> orgIds = null;
	/**
	 * Current org id as text, empty when the constructor got no org. queryNode uses it to pick the
	 * org-specific 'has set' cache key, unless it is '-1'.
	 */
	private String orgId = "";
	
	private String appNum = null;
	
	/**
	 * Marker key put into the skip map when that map was read back from the page cache.
	 */
	private static final String FLAG_HASLOADEDFROMCACHE = "flag_hasLoadedFromCache";
	
	/**
	 * Accepts a letter or underscore followed by letters, digits or underscores. checkTableName
	 * rejects anything else before a table name is placed into SQL text.
	 */
	private static final Pattern TABLE_NAME_PATTERN = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");
	
	/**
	 * Returns the name unchanged when it matches TABLE_NAME_PATTERN. It throws
	 * IllegalArgumentException for null or any other text, so a bad name fails before the query is
	 * built.
	 */
	private static String checkTableName(String table) {
		if (table == null || !TABLE_NAME_PATTERN.matcher(table).matches()) {
			throw new IllegalArgumentException("Invalid table name: " + table);
		}
		return table;
	}
	
	/**
	 * Localized label for the root node, loaded from resource key 'UserFuncPermTreeUtil_0'.
	 */
	public static String getNAME_ASSIGNED() {
		return ResManager.loadKDString("已分配", "UserFuncPermTreeUtil_0", "bos-permission-formplugin", new Object[0]);
	}
	
	/**
	 * Wires up the views, chooses the cache keys and loads any cached maps. With no org ids, the
	 * keys use the function tree key, giving 'nodeMap$' plus that key. Otherwise the ids are
	 * sorted in place in the caller's list and joined with '_', so [30, 10, 20] gives
	 * 'nodeMap$10_20_30' whatever the input order. A null dimension falls back to 'DIM_ORG'.
	 */
	public UserFuncPermTreeUtil(TreeView allFuncPermTreeView, TreeView[] userTreeViews, List<Long> pOrgIds, String pAppNum, String pDimension, Long curorgId) {
		this.allFuncPermTreeView = allFuncPermTreeView;
		this.userTreeViews = userTreeViews;
		// The text of a non-null Long is never empty, so orgId is set whenever curorgId is given,
		// including -1.
		if (null != curorgId && StringUtils.isNotEmpty(curorgId.toString()))
			this.orgId = curorgId.toString();
		this.funcPermTreeView = userTreeViews[0];
		if (userTreeViews.length == 4) {
			this.fieldPermTreeView = userTreeViews[1];
			this.dataPermTreeView = userTreeViews[2];
			this.viewFuncPermTreeView = userTreeViews[3];
		}
		this.orgIds = pOrgIds;
		// The page cache comes from the all-functions tree's view, and that one cache holds the
		// maps for every user tree.
		IPageCache pageCache = allFuncPermTreeView.getView().getService(IPageCache.class);
		permPageCacheUtil = new PermPageCacheUtil(pageCache);
		if (pOrgIds == null || pOrgIds.size() == 0) {
			this.nodeMapPgKey = PGCACHE_NODEMAP_PREFIX + userTreeViews[0].getKey();
			this.parentMapPgKey = PGCACHE_PARENTMAP_PREFIX + userTreeViews[0].getKey();
		} else {
			Collections.sort(pOrgIds);
			StringBuilder sbOrgId = new StringBuilder();
			for (int i = 0; i < pOrgIds.size(); i++) {
				sbOrgId.append(pOrgIds.get(i));
				if (i != pOrgIds.size() - 1) {
					sbOrgId.append('_');
				}
			}
			String strOrg = sbOrgId.toString();
			this.nodeMapPgKey = PGCACHE_NODEMAP_PREFIX + strOrg;
			this.parentMapPgKey = PGCACHE_PARENTMAP_PREFIX + strOrg;
			
		}
		// getTreeCacheMap gets a null org here, so the prebuilt keys are used as they are. A
		// missing cache entry yields empty maps.
		nodeMap = getTreeCacheMap(permPageCacheUtil, this.nodeMapPgKey, null);
		parentMap = getTreeCacheMap(permPageCacheUtil, this.parentMapPgKey, null);
		this.appNum = pAppNum;
		if (pDimension == null) {
			this.dimension = "DIM_ORG";
		} else {
			this.dimension = pDimension;
		}
	}
	
	public Map<String, Map<String, String>> getNodeMap() {
		return this.nodeMap;
	}
	
	public Map<String, Map<String, String>> getParentMap() {
		return this.parentMap;
	}
	
	/**
	 * Reads a JSON map from the page cache. With a null or -1 org, or with a key that already
	 * holds '$', the key is used unchanged; otherwise '$' and the org id are appended, so
	 * ('nodeMap', 5) reads 'nodeMap$5'. A missing entry gives a new empty HashMap, which callers
	 * fill and write back.
	 */
	public static Map<String, Map<String, String>> getTreeCacheMap(PermPageCacheUtil pPermPageCacheUtil, String cacheKey, Long orgId) {
		Map<String, Map<String, String>> map = null;
		String mapPgKey = "";
		if (orgId == null || orgId.longValue() == -1L) {
			mapPgKey = cacheKey;
		} else {
			if (!cacheKey.contains(DELIMITER)) {
				mapPgKey = cacheKey + DELIMITER + String.valueOf(orgId);
			} else {
				mapPgKey = cacheKey;
			}
		}

		if (pPermPageCacheUtil.get(mapPgKey) == null) {
			map = new HashMap<>();
		} else {
			map = SerializationUtils.fromJsonString(pPermPageCacheUtil.get(mapPgKey), Map.class);
		}

		return map;
	}
	
	
	/**
	 * Root of every user tree, with the fixed id 'root#FIRST' and an empty parent id. The fourth
	 * argument is false, the same flag that queryNode passes for leaf permission items.
	 */
	public static TreeNode createRootNode() {
		TreeNode rootNode = new TreeNode("", "root#FIRST", getNAME_ASSIGNED(), false);
		return rootNode;
	}
	
	/**
	 * Registers this object as the lazy child loader for each non-null user tree. Since the loads
	 * add only clouds up front, deeper levels appear through this listener.
	 */
	public void initListener() {
		for (TreeView userTreeView: userTreeViews) {
			if (!Objects.isNull(userTreeView)) {
				userTreeView.addTreeNodeQueryListener(this);
			}
		}
	}
	/**
	 * Applies a batch of nodes to the function tree and, when present, the view-only function
	 * tree. A null tvForSingleShow means all trees are being filled; otherwise the batch runs only
	 * when the target is one of these two. Nodes are copied, deleted by id and then re-added, so
	 * an existing node is replaced. hasDoneTreeViewEvents records each event string, so the same
	 * delete, add or expand is sent once per set.
	 */
	private void addNodeToFuncTree(TreeView tvForSingleShow, List<TreeNode> addNodeList, boolean ifListLikeTree, Set<String> hasDoneTreeViewEvents) {
		if (tvForSingleShow == null || tvForSingleShow == this.funcPermTreeView || tvForSingleShow == this.viewFuncPermTreeView) {
			Set<String> needExpandNodeIds = new HashSet<>(16);
			List<TreeNode> newAddNodeList = new ArrayList<>(16);
			for (TreeNode addNode: addNodeList) {
				TreeNode newAddNode = PermTreeUtil.copyNewTreeNode(addNode);
				newAddNodeList.add(newAddNode);
				// The parent of every added node is opened after the add, so the new nodes are
				// visible.
				needExpandNodeIds.add(newAddNode.getParentid());
			}
			
			int newAddNodeListCount = newAddNodeList.size();
			if (newAddNodeListCount > 0) {
				List<String> nodeIds = new ArrayList<>(16);
				for (TreeNode treeNode: newAddNodeList) {
					nodeIds.add(treeNode.getId());
				}
				// The event string embeds the text of the id list, so an identical batch of ids is
				// deleted only once for a shared event set.
				String delNodesEventStr = this.funcPermTreeView.getKey() + "_deleteNodes_" + nodeIds;
				if (hasDoneTreeViewEvents.add(delNodesEventStr)) {
					this.funcPermTreeView.deleteNodes(nodeIds);
                    if (this.viewFuncPermTreeView != null)
                        this.viewFuncPermTreeView.deleteNodes(nodeIds);
				}
				String addNodesEventStr = this.funcPermTreeView.getKey() + "_addNodes_" + newAddNodeList;
				if (hasDoneTreeViewEvents.add(addNodesEventStr)) {
					this.funcPermTreeView.addNodes(newAddNodeList);
                    if (this.viewFuncPermTreeView != null)
                        this.viewFuncPermTreeView.addNodes(newAddNodeList);
				}
			}
			List<String> needExpandNodeIdList = new ArrayList<>(needExpandNodeIds);
			// Parents are expanded shallowest first, by the level PermTreeUtil derives from each
			// id, so an ancestor is open before its descendants are expanded.
			Collections.sort(needExpandNodeIdList, new Comparator<String>() {
				public int compare(String s1, String s2) {
					int l1 = PermTreeUtil.getTreeNodeLevel(s1);
					int l2 = PermTreeUtil.getTreeNodeLevel(s2);
					return l1 - l2;
				}
			});
			String expandEventStr = this.funcPermTreeView.getKey() + "_expand_" + needExpandNodeIdList;
			if (!hasDoneTreeViewEvents.contains(expandEventStr)) {
				for (String nodeId: needExpandNodeIdList) {
					this.funcPermTreeView.expand(nodeId);
                    if (this.viewFuncPermTreeView != null)
                        this.viewFuncPermTreeView.expand(nodeId);
				}
				hasDoneTreeViewEvents.add(expandEventStr);
			}
		}
	}
	
	/**
	 * Mirrors a batch into the field tree, which stops at entity level: permission item nodes are
	 * dropped and entity copies lose their children. With ifListLikeTree the nodes are added one
	 * by one, and only the last one is deleted first. Otherwise the whole batch goes in one
	 * addNodes call. The add event is recorded even when nothing was left to add, so a repeat of
	 * the same empty batch is skipped.
	 */
	private void addNodeToFieldTree(TreeView tvForSingleShow, List<TreeNode> addNodeList, boolean ifListLikeTree, Set<String> hasDoneTreeViewEvents) {
		if (tvForSingleShow == null || tvForSingleShow == this.fieldPermTreeView) {
			Set<String> needExpandNodeIds = new HashSet<>(16);
			List<TreeNode> newAddNodeList = new ArrayList<>(16);
			for (TreeNode addNode: addNodeList) {
				TreeNode newAddNode = PermTreeUtil.copyNewTreeNode(addNode);
				String addNodeId = addNode.getId();
				if (addNodeId.contains("#permItem")) {
					continue;
				}
				if (addNodeId.contains("#entity")) {
					// Children are cleared because this tree shows entities as leaves; queryNode
					// likewise marks entities childless for the field and data trees.
					newAddNode.setChildren(null);
				} 
				newAddNodeList.add(newAddNode);
				needExpandNodeIds.add(newAddNode.getParentid());
			}
			
			String addNodesEvtInfo = this.fieldPermTreeView.getKey() + "_addNodes_" + newAddNodeList;
			if (!hasDoneTreeViewEvents.contains(addNodesEvtInfo)) {
				int newAddNodeListCount = newAddNodeList.size();
				if (newAddNodeListCount > 0) {
					if (ifListLikeTree) {
						for (int i = 0; i < newAddNodeListCount; i++) {
							TreeNode newAddNode = newAddNodeList.get(i);
							if (i == newAddNodeListCount - 1) {
								String nodeId = newAddNode.getId();
								this.fieldPermTreeView.deleteNode(nodeId);
								this.fieldPermTreeView.addNode(newAddNode);
							} else {
								this.fieldPermTreeView.addNode(newAddNode);
							}
						}
					} else {
						this.fieldPermTreeView.addNodes(newAddNodeList);
					}
				}
				hasDoneTreeViewEvents.add(addNodesEvtInfo);
			}
			List<String> needExpandNodeIdList = new ArrayList<>(needExpandNodeIds);
			Collections.sort(needExpandNodeIdList, new Comparator<String>() {
				public int compare(String s1, String s2) {
					int l1 = PermTreeUtil.getTreeNodeLevel(s1);
					int l2 = PermTreeUtil.getTreeNodeLevel(s2);
					return l1 - l2;
				}
			});
			String expandEvtStr = this.fieldPermTreeView.getKey() + "_expand_" + needExpandNodeIdList;
			if (!hasDoneTreeViewEvents.contains(expandEvtStr)) {
				for (String nodeId: needExpandNodeIdList) {
					this.fieldPermTreeView.expand(nodeId);
				}
				hasDoneTreeViewEvents.add(expandEvtStr);
			}
		}
	}
	
	/**
	 * Applies the same filtering and event deduplication as the field tree, here to the data tree.
	 * Permission items are skipped, entities become leaves, and parents are opened shallowest
	 * first.
	 */
	private void addNodeToDataTree(TreeView tvForSingleShow, List<TreeNode> addNodeList, boolean ifListLikeTree, Set<String> hasDoneTreeViewEvents) {
		if (tvForSingleShow == null || tvForSingleShow == this.dataPermTreeView) {
			Set<String> needExpandNodeIds = new HashSet<>(16);
			List<TreeNode> newAddNodeList = new ArrayList<>(16);
			for (TreeNode addNode: addNodeList) {
				TreeNode newAddNode = PermTreeUtil.copyNewTreeNode(addNode);
				String addNodeId = newAddNode.getId();
				if (addNodeId.contains("#permItem")) {
					continue;
				}
				if (addNodeId.contains("#entity")) {
					newAddNode.setChildren(null);
				} 
				newAddNodeList.add(newAddNode);
				needExpandNodeIds.add(newAddNode.getParentid());
			}
			
			String addNodesStr = this.dataPermTreeView.getKey() + "_addNodes_" + newAddNodeList;
			if (!hasDoneTreeViewEvents.contains(addNodesStr)) {
				int newAddNodeListCount = newAddNodeList.size();
				if (newAddNodeListCount > 0) {
					if (ifListLikeTree) {
						for (int i = 0; i < newAddNodeListCount; i++) {
							TreeNode newAddNode = newAddNodeList.get(i);
							String nodeId = newAddNode.getId();
							if (i == newAddNodeListCount - 1) {
								this.dataPermTreeView.deleteNode(nodeId);
								this.dataPermTreeView.addNode(newAddNode);
							} else {
								this.dataPermTreeView.addNode(newAddNode);
							}
						}
					} else {
						this.dataPermTreeView.addNodes(newAddNodeList);
					}
				}
				hasDoneTreeViewEvents.add(addNodesStr);
			}
			
			List<String> needExpandNodeIdList = new ArrayList<>(needExpandNodeIds);
			Collections.sort(needExpandNodeIdList, new Comparator<String>() {
				public int compare(String s1, String s2) {
					int l1 = PermTreeUtil.getTreeNodeLevel(s1);
					int l2 = PermTreeUtil.getTreeNodeLevel(s2);
					return l1 - l2;
				}
			});
			String expandEvtStr = this.dataPermTreeView.getKey() + "_expand_" + needExpandNodeIdList;
			if (!hasDoneTreeViewEvents.contains(expandEvtStr)) {
				for (String nodeId: needExpandNodeIdList) {
					this.dataPermTreeView.expand(nodeId);
				}
				hasDoneTreeViewEvents.add(expandEvtStr);
			}
		}
	}
	
	/**
	 * Fans one node batch out to every tree. The function trees always receive it; the field and
	 * data trees receive it only when the constructor got four views. All three share
	 * hasDoneTreeViewEvents, so a caller that passes one set across several batches suppresses
	 * repeated events.
	 */
	private void userTreeAddNode(List<TreeNode> addNodeList, TreeView tvForSingleShow, boolean ifNeedExpand, boolean ifListLikeTree, Set<String> hasDoneTreeViewEvents) {
		addNodeToFuncTree(tvForSingleShow, addNodeList, ifListLikeTree, hasDoneTreeViewEvents);
		
		if (this.fieldPermTreeView != null) {
			addNodeToFieldTree(tvForSingleShow, addNodeList, ifListLikeTree, hasDoneTreeViewEvents);
		}
		
		if (this.dataPermTreeView != null) {
			addNodeToDataTree(tvForSingleShow, addNodeList, ifListLikeTree, hasDoneTreeViewEvents);
		}
	}
	
	/**
	 * Adds one cloud node to each user tree and opens the root. The function tree gets the passed
	 * node, while the field and data trees get their own copies, so these trees are each given a
	 * separate node object.
	 */
	private void userTreeAddCloudNode(TreeNode forAddCloudNode) {
		TreeNode treeNodeForFuncPermTree = forAddCloudNode;
		TreeNode newNodeForFieldPermTree = PermTreeUtil.copyNewTreeNode(forAddCloudNode);
		TreeNode newNodeForDataPermTree = PermTreeUtil.copyNewTreeNode(forAddCloudNode);
		
		for (TreeView userTreeView: userTreeViews) {
			String treeViewKey = userTreeView.getKey();
			if ("tree_funcperm".equals(treeViewKey)) {
				forAddCloudNode = treeNodeForFuncPermTree;
			} else if ("tree_fieldperm".equals(treeViewKey)) {
				forAddCloudNode = newNodeForFieldPermTree;
			} else if ("tree_dataperm".equals(treeViewKey)) {
				forAddCloudNode = newNodeForDataPermTree;
			}
			userTreeView.addNode(forAddCloudNode);
			userTreeView.expand("root#FIRST");
		}
	}
	
	
	/**
	 * Removes the selected nodes from the maps and from every user tree, then saves the maps. For
	 * each node, its whole subtree is dropped through recursionDel and it is unlinked from its
	 * parent's child map. If the root is in the selection, each tree is cleared and given a fresh
	 * root instead of having ids deleted. A null selection returns without touching the cache.
	 */
	public void removeFuncPermNode(List<Map<String, Object>> selectedNodes) {
		if (selectedNodes == null)
			return;
		List<String> ids = new ArrayList<>(16);
		for (Map<String, Object> selectNode: selectedNodes) {
			// Each selection entry must carry non-null 'id' and 'parentid' values, because
			// toString is called on them directly.
			String id = selectNode.get("id").toString();
			ids.add(id);
			String parentId = selectNode.get("parentid").toString();
			if (this.nodeMap.containsKey(id))
                recursionDel(id, this.nodeMap, this.parentMap);
			Map<String, String> childMap = this.nodeMap.get(parentId);
			if (Objects.nonNull(childMap)) {
				childMap.remove(id);
			}
		}
		if (ids.size() > 0) {
			for (TreeView userTreeView: userTreeViews) {
				if (!Objects.isNull(userTreeView)) {
					if (!ids.contains("root#FIRST")) {
						userTreeView.deleteNodes(ids);
					} else {
						TreeNode userTree = createRootNode();
						userTreeView.deleteAllNodes();
						userTreeView.addNode(userTree);
					}
					userTreeView.uncheckNode("root#FIRST");
				}
			}
		}
		updateCache();
	}
	
	/**
	 * Depth-first removal: each child's own subtree is removed before the child itself, then the
	 * node's entries are removed from both maps. A node that is absent from nodeMap, such as a
	 * permission item leaf, returns at once, so its parentMap entry is not removed here.
	 */
	private void recursionDel(String id, Map<String, Map<String, String>> pNodeMap, Map<String, Map<String, String>> pParentMap) {
		Map<String, String> dataMap = pNodeMap.get(id);
		if (dataMap == null) {
			return;
		}
		for (String key: dataMap.keySet()) {
			recursionDel(key, pNodeMap, pParentMap);
			pNodeMap.remove(key);
			pParentMap.remove(key);
		}
		pNodeMap.remove(id);
		pParentMap.remove(id);
	}

	/**
	 * Adds an OR group that matches app.fusertype as a comma-separated list containing any of the
	 * app's user types, as the exact value or as the first, last or middle item. For types 'A,B',
	 * each of A and B adds four tests, e.g. fusertype = 'A' or like 'A,%' or like '%,A' or like
	 * '%,A,%'. Nothing is appended when the app has no user types.
	 */
	private void appendUserType(StringBuilder sb)
	{
		String userTypes = AllFuncPermTreeUtil.getUserTypesByAppNum(this.appNum);
		if (StringUtils.isNotEmpty(userTypes)) {
			sb.append(" and (");
			String[] arrUserType = userTypes.split(",");
			for (int i = 0; i < arrUserType.length; i++) {
				String userType = arrUserType[i];
				if (i != 0) {
					sb.append(" or ");
				}
				sb.append(" app.fusertype = '").append(userType).append("' ")
				.append(" or app.fusertype like '").append(userType).append(",%' ")
				.append(" or app.fusertype like '").append("%,").append(userType).append("' ")
				.append(" or app.fusertype like '").append("%,").append(userType).append(",%' ");
			}
			sb.append(')');
		}
	}
	
	/**
	 * Copies the nodes selected in the all-functions tree into the assigned trees. The selection
	 * is first reduced to id lists per level. One DataSet pipeline then yields all permission
	 * items of deployed apps, and each level's filter method loads its matching rows into nodeMap
	 * and parentMap. addRightTreeNode draws the selected paths, and the maps are saved.
	 * filterAppId is read only when an admin charge range is cached.
	 */
	public void addFuncPermNode(String filterAppId) {
		List<String> filterAppIds = new ArrayList<>();
		List<String> customFilterAppNums = new ArrayList<>();
		// An app number list in the page cache narrows the query, except when it is 'BASE' or
		// 'SCP'. Numbers are split on commas, blanks are skipped, and each is trimmed and resolved
		// to an app id through AppMetadataCache.
		String customFilterAppNumCache = this.permPageCacheUtil.get("FormShowParam_appNum");
		if (StringUtils.isNotEmpty(customFilterAppNumCache) && !"BASE".equals(customFilterAppNumCache) && !"SCP".equals(customFilterAppNumCache)) {
			if (customFilterAppNumCache.contains(",")) {
				customFilterAppNums = Arrays.asList(customFilterAppNumCache.split(","));
				if (!CollectionUtils.isEmpty(customFilterAppNums)) {
					for (String customFilterAppNum : customFilterAppNums) {
						if (StringUtils.isEmpty(customFilterAppNum)) {
							continue;
						}
						customFilterAppNum = customFilterAppNum.trim();
						filterAppIds.add(AppMetadataCache.getAppInfo(customFilterAppNum).getId());
					}
				}
			} else {
				filterAppIds.add(AppMetadataCache.getAppInfo(customFilterAppNumCache).getId());
			}
		}
		// When an admin charge range is cached, the apps asked for are narrowed to those apps. An
		// empty filter first falls back to filterAppId; when neither names an app nothing is
		// narrowed, and when all asked apps lie outside the range none are loaded.
		boolean noChargedApp = false;
		String filterAppIdRangeCache = this.permPageCacheUtil.get("pageCache_adminChargeApp");
		if (StringUtils.isNotEmpty(filterAppIdRangeCache)) {
			List<String> adminChargeAppIds = SerializationUtils.fromJsonString(filterAppIdRangeCache, List.class);
			if (CollectionUtils.isEmpty(filterAppIds) && filterAppId != null) {
				filterAppIds.add(filterAppId);
			}
			if (!filterAppIds.isEmpty()) {
				filterAppIds.retainAll(adminChargeAppIds);
				noChargedApp = filterAppIds.isEmpty();
			}
		}
		List<Map<String, Object>> selectedNodes = this.allFuncPermTreeView.getTreeState().getSelectedNodes();
		Map<String, String> appInfos = new HashMap<>(16);
		Map<String, String> entityInfos = new HashMap<>(16);
		Map<String, String> permItemInfos = new HashMap<>(16);
		List<String> cloudIds = new ArrayList<>(16);
		List<String> appIds = new ArrayList<>(16);
		List<String> entityKeys = new ArrayList<>(16);
		List<String> funcPermIds = new ArrayList<>(16);
		String nodeType = null;
		for (Map<String, Object> selectNode: selectedNodes) {
			String id = selectNode.get("id").toString();
			String parentId = selectNode.get("parentid").toString();
			if (id.equals("root#FIRST")) {
				continue;
			}
			// The type is everything from the first '#', so '123#app' gives '#app'.
			nodeType = id.substring(id.indexOf('#'));
			
			if (nodeType.equals("#cloud")) {
				String cloudId = id.substring(0, id.indexOf('#'));
				cloudIds.add(cloudId);
			} else if (nodeType.equals("#app")) {
				appInfos.put(id, parentId);
			} else if (nodeType.equals("#entity")) {
				entityInfos.put(id, parentId);
			} else if (nodeType.equals("#permItem")) {
				permItemInfos.put(id, parentId);
			}
		}
		
		String isSearchMode = this.permPageCacheUtil.get("isSearchMode");
		// Outside search mode, a selected parent brings its whole subtree. Any selected child
		// whose parent is also selected is therefore dropped, and only the top-most selections
		// produce query keys.
		if (StringUtils.isEmpty(isSearchMode)) {
			List<String> permItemInfoRemoveList = Lists.newArrayListWithExpectedSize(16);
			for (Map.Entry<String, String> entry: permItemInfos.entrySet()) {
				String nodeId = entry.getKey();
				String parentId = entry.getValue();
				// Permission item ids look like 'E|P@A#permItem'. The app id is taken between '@'
				// and '#', and the key part is everything before '|', so the key becomes 'E@A'.
				String appId = nodeId.substring(nodeId.indexOf('@') + 1, nodeId.indexOf('#'));
				String funcPermId = nodeId.substring(0, nodeId.indexOf('|'));
				if (entityInfos.containsKey(parentId)) {
					permItemInfoRemoveList.add(nodeId);
					continue;
				} else {
					funcPermIds.add(funcPermId + "@" + appId);
				}
			}
			for (String key: permItemInfoRemoveList) {
				permItemInfos.remove(key);
			}
			
			List<String> entityInfosRemoveList = Lists.newArrayListWithExpectedSize(16);
			for (Map.Entry<String, String> entry: entityInfos.entrySet()) {
				String nodeId = entry.getKey();
				String parentId = entry.getValue();
				// Entity ids look like 'I|N@A#entity' under a parent 'A#app', so the key becomes
				// 'I@A'.
				String appId = parentId.substring(0, parentId.indexOf('#'));
				String entityId = nodeId.substring(0, nodeId.indexOf('|'));
				if (appInfos.containsKey(parentId)) {
					entityInfosRemoveList.add(nodeId);
					continue;
				} else {
					String entityKey = entityId + "@" + appId;
					entityKeys.add(entityKey);
				}
			}
			for (String key: entityInfosRemoveList) {
				entityInfos.remove(key);
			}
			
			List<String> appInfosRemoveList = Lists.newArrayListWithExpectedSize(16);
			for (Map.Entry<String, String> entry: appInfos.entrySet()) {
				String nodeId = entry.getKey();
				String parentId = entry.getValue();
				// App ids look like 'A#app' under 'C#cloud'; an app is dropped when its cloud C
				// was selected.
				String cloudId = parentId.substring(0, parentId.indexOf('#'));
				String appId = nodeId.substring(0, nodeId.indexOf('#'));
				if (cloudIds.contains(cloudId)) {
					appInfosRemoveList.add(nodeId);
					continue;
				}
				appIds.add(appId);
			}
			for (String key: appInfosRemoveList) {
				appInfos.remove(key);
			}
		} else {
			// In search mode the selection is kept at the deepest level. Selecting an app removes
			// its cloud from cloudIds, an entity removes its app, and a permission item removes
			// its entity. The order of apps, then entities, then items matters, because each pass
			// removes from the list that the previous pass filled.
			for (Map.Entry<String, String> entry: appInfos.entrySet()) {
				String nodeId = entry.getKey();
				String parentId = entry.getValue();
				String cloudId = parentId.substring(0, parentId.indexOf('#'));
				String appId = nodeId.substring(0, nodeId.indexOf('#'));
				appIds.add(appId);
				if (cloudIds.contains(cloudId)) {
					cloudIds.remove(cloudId);
				}
			}
			
			for (Map.Entry<String, String> entry: entityInfos.entrySet()) {
				String nodeId = entry.getKey();
				String parentId = entry.getValue();
				String appId = parentId.substring(0, parentId.indexOf('#'));
				String entityId = nodeId.substring(0, nodeId.indexOf('|'));
				String entityKey = entityId + "@" + appId;
				entityKeys.add(entityKey);
				if (appIds.contains(appId)) {
					appIds.remove(appId);
				}
			}
			
			for (Map.Entry<String, String> entry: permItemInfos.entrySet()) {
				String nodeId = entry.getKey();
				String parentId = entry.getValue();
				String entityId = parentId.substring(0, parentId.indexOf('|'));
				String appId = parentId.substring(parentId.indexOf('@') + 1, parentId.indexOf('#'));
				String funcPermId = nodeId.substring(0, nodeId.indexOf('|'));
				String entityKey = entityId + "@" + appId;
				funcPermIds.add(funcPermId + "@" + appId);
				if (entityKeys.contains(entityKey)) {
					entityKeys.remove(entityKey);
				}
			}
		}
		
		// The request language selects the localized names in each locale-joined query below.
		String langStr = RequestContext.get().getLang().name();
		String algoKeyPrefix = this.getClass().getName() + ".addFuncPermNode.";
		
		DataSet bizUnitRelFormDS = null;
		DataSet bizObjAppDS = null;
		DataSet entityDesignDS = null;
		DataSet bizObjAppJoinEntityDesignDS = null;
		DataSet appEntDS = null;
		DataSet funcPermDS = null;
		DataSet appEntPermItemDS = null;
		DataSet entDS = null;
		DataSet appEntPermItemDS2 = null;
		DataSet cloudAppDS = null;
		DataSet finalDS = null;
		DataSet copyDS = null;
		try {
			// App-to-form links from business units are unioned with object-to-app bindings joined
			// to entity ids. The union is joined afterwards by the first set's column names,
			// burf_appid and burf_formid.
			bizUnitRelFormDS = DB.queryDataSet(algoKeyPrefix + "bizUnitRelFormDS", DBRoute.meta,
					"SELECT fbizappid burf_appid, fformid burf_formid FROM t_meta_bizunitrelform");
			
			bizObjAppDS = DB.queryDataSet(algoKeyPrefix + "bizObjAppDS", DBRoute.permission,
					"SELECT fbizappid entapp_appid, fbizobjid entapp_entnum FROM t_perm_bizobjapp");
			
			entityDesignDS = DB.queryDataSet(algoKeyPrefix + "entityDesignDS", DBRoute.meta,
					"select fid ent_id, fnumber ent_num from t_meta_entitydesign");
			
			bizObjAppJoinEntityDesignDS = bizObjAppDS.join(entityDesignDS).on("entapp_entnum", "ent_num")
					.select(new String[]{"entapp_appid", "ent_id"}).finish();
			
			appEntDS = bizUnitRelFormDS.union(bizObjAppJoinEntityDesignDS);
			
			// Function permissions with their permission item number and localized name, one row
			// per entity and item.
			StringBuilder funcPermSql = new StringBuilder().append("select distinct funcperm.FDENTITYTYPEID funcperm_entid, funcperm.fid funcperm_id, ")
					.append(" permitem.fnumber permitem_num, permiteml.fid permiteml_id, permiteml.FNAME permiteml_name ")
					.append(" from t_perm_functionperm funcperm ")
					.append(" INNER JOIN t_perm_permitem permitem ON permitem.FID = funcperm.FPERMITEMID ")
					.append(" INNER JOIN t_perm_permitem_l permiteml on (permiteml.FID = permitem.FID and permiteml.FLOCALEID = ?) ");
			funcPermDS = DB.queryDataSet(algoKeyPrefix + "funcPermDS", DBRoute.permission, funcPermSql.toString(),
					new Object[]{langStr});
			
			appEntPermItemDS = appEntDS.join(funcPermDS).on("burf_formid", "funcperm_entid")
					.select(new String[]{"burf_appid"}, 
							new String[]{"funcperm_entid", "funcperm_id", "permitem_num", "permiteml_id", "permiteml_name"}).finish();
			
			// Only non-template entities that have a name row in the request language survive the
			// join with this set.
			StringBuilder sbEntSql = new StringBuilder().append("select entd.FID entd_id, entd.fnumber entd_num ")
					.append(" from t_meta_entitydesign entd ")
					.append(" INNER JOIN t_meta_entitydesign_l entdl on (entd.fid = entdl.fid and entdl.FLOCALEID = ?) ")
					.append(" where entd.FISTEMPLATE = '0'");
			entDS = DB.queryDataSet(algoKeyPrefix + "entDS", DBRoute.meta, sbEntSql.toString(), new Object[]{langStr});
			
			appEntPermItemDS2 = appEntPermItemDS.join(entDS).on("funcperm_entid", "entd_id")
					.select(new String[]{"burf_appid", "funcperm_id", "permitem_num", "permiteml_id", "permiteml_name"},
					new String[]{"entd_num", "entd_id"}).finish();
			
			// Apps with deploy status '2' and a localized cloud name. Any app whose own or master
			// runtime row has falluserapp = '1' is excluded.
			StringBuilder sbCloudAppSql = new StringBuilder().append("select cloudl.fid cloudl_id, cloudl.fname cloudl_name, ")
					.append(" app.FID app_id, app.fnumber app_num, app.findustry app_industry, app.FDEPLOYSTATUS app_deploy ")
					.append(" from t_meta_bizapp app ")
					.append(" INNER JOIN t_meta_bizcloud_l cloudl ON (app.fbizcloudid = cloudl.fid and cloudl.FLOCALEID = ?)")
					.append(" WHERE NOT EXISTS (SELECT 1 FROM t_meta_appruntime appr ")
					.append(" WHERE (app.fid = appr.fid OR app.fmasterid = appr.fid) AND appr.falluserapp = '1')")
					.append(" AND app.fdeploystatus = '2' ");
			appendAppFilter(sbCloudAppSql, filterAppIds);
			// When every requested app lies outside the admin's range, this always-false condition
			// empties the app set, so nothing is loaded.
			if (noChargedApp) {
				sbCloudAppSql.append(" AND 1 = 0 ");
			}
			appendUserType(sbCloudAppSql);
			
			cloudAppDS = DB.queryDataSet(algoKeyPrefix + "cloudAppDS", DBRoute.meta, sbCloudAppSql.toString(), new Object[]{langStr});
			
			// Rows are ordered by cloud, app, entity and item, which queryDataBySQL needs in order
			// to emit each parent once.
			finalDS = appEntPermItemDS2.join(cloudAppDS).on("burf_appid", "app_id")
					.select(new String[]{"funcperm_id", "permitem_num", "permiteml_id", "permiteml_name", "entd_num", "entd_id"},
							new String[]{"cloudl_id", "cloudl_name", "app_id", "app_num", "app_industry", "app_deploy"})
					.finish().orderBy(new String[]{"cloudl_id", "app_id", "entd_id", "entd_num", "permitem_num"});
			
			// queryDataBySQL iterates whatever set it is handed, so a new copy of finalDS is taken
			// after each level that consumed one. A copy that no level used is closed here, and
			// the item level reads finalDS directly.
			copyDS = finalDS.copy();
			boolean addCloudFlag = addCloudNodeDataToCache(cloudIds, copyDS);
			if (addCloudFlag) {
				copyDS = finalDS.copy();
			}
			boolean addAppFlag = addAppNodeDataToCache(appIds, copyDS);
			if (addAppFlag) {
				copyDS = finalDS.copy();
			}
			boolean addEntFlag = addEntNodeDataToCache(entityKeys, copyDS);
			if (!addEntFlag) {
				copyDS.close();
			}
			boolean addPermItemFlag = addPermItemNodeDataToCache(funcPermIds, finalDS);
			if (!addPermItemFlag) {
				finalDS.close();
			}
			// Drawing has to follow loading, because addRightTreeNode reads the names and siblings
			// just placed in the maps.
			addRightTreeNode();
			
			this.allFuncPermTreeView.uncheckNode("root#FIRST");
			this.funcPermTreeView.uncheckNode("root#FIRST");
			
			updateCache();
		} finally {
			PermCommonUtil.closeDataSet(new DataSet[]{bizUnitRelFormDS, bizObjAppDS,
					entityDesignDS, bizObjAppJoinEntityDesignDS, appEntDS,
					funcPermDS, appEntPermItemDS, entDS, appEntPermItemDS2,
					cloudAppDS, finalDS, copyDS});
		}
	}
	/**
	 * Loads all rows of the selected clouds. For ids c1 and c2, the filter is "cloudl_id IN ( 'c1'
	 * , 'c2' )". With no clouds selected it returns false without touching the set, which tells
	 * the caller to reuse the current copy.
	 */
	private boolean addCloudNodeDataToCache(List<String> cloudIds, DataSet ds) {
		if (CollectionUtils.isEmpty(cloudIds)) {
			return false;
		}
		StringBuilder sbWhereExpr = new StringBuilder(" ");
		sbWhereExpr.append(" cloudl_id IN (");
		for (int i = 0; i < cloudIds.size(); i++) {
			String id = cloudIds.get(i);
			sbWhereExpr.append(" '").append(id).append("' ");
			if (i != cloudIds.size() - 1) {
				sbWhereExpr.append(',');
			}
		}
		sbWhereExpr.append(')');
		
		ds = ds.where(sbWhereExpr.toString());
		ds = ds.orderBy(new String[]{"cloudl_id", "app_id", "entd_id", "entd_num", "permitem_num"});
		queryDataBySQL(ds);
		return true;
	}
	
	/**
	 * Loads the rows for each selected item key 'F@A'. Each key becomes (funcperm_id = 'F' AND
	 * ((app_id = 'A' AND app_deploy = '2') OR app_id in (extension ids))), and the keys are joined
	 * by OR. Extension app ids are fetched once per app and reused from tempMap. An empty list
	 * returns false, so the caller closes the unused set.
	 */
	private boolean addPermItemNodeDataToCache(List<String> funcPermIds, DataSet ds) {
		if (CollectionUtils.isEmpty(funcPermIds)) {
			return false;
		}
		StringBuilder sbWhereExpr = new StringBuilder(" ");
		Map<String,List<String>> tempMap = new HashMap<>();
		for (int i = 0; i < funcPermIds.size(); i++) {
			String id = funcPermIds.get(i);
			String funcPermId = id.substring(0, id.indexOf('@'));
			String appId = id.substring(id.indexOf('@') + 1);
			
			List<String> extAppIds = tempMap.get(appId);
			if (extAppIds == null) {
				extAppIds = PermFormCommonUtil.getAllExtAppId(appId);
				tempMap.put(appId,extAppIds);
			}
			
			sbWhereExpr.append("(funcperm_id = '").append(funcPermId).append("' ")
						.append(" AND ((app_id = '").append(appId).append("' ")
						.append(" AND app_deploy = '2' ) ");
			
			// Without extension apps the OR part is left out, and the clause matches only the
			// deployed app itself.
			if (extAppIds.size() > 0) {
				sbWhereExpr.append(" OR app_id in (");
				for (int j = 0; j < extAppIds.size(); j++) {
					String extAppId = extAppIds.get(j);
					sbWhereExpr.append(" '").append(extAppId).append("' ");
					if (j != extAppIds.size() - 1) {
						sbWhereExpr.append(',');
					}
				}
				sbWhereExpr.append(')');
			}
			sbWhereExpr.append(")) ");
			if (i != funcPermIds.size() - 1) {
				sbWhereExpr.append(" OR ");
			}
		}
		
		ds = ds.where(sbWhereExpr.toString());
		ds = ds.orderBy(new String[]{"cloudl_id", "app_id", "entd_id", "entd_num", "permitem_num"});
		queryDataBySQL(ds);
		return true;
	}
	
	/**
	 * Loads every row for the selected apps and their extension apps. For apps A and B, where only
	 * A has extension X, the filter is app_id IN ( 'A' , 'B' , 'X' ): the selected ids come first,
	 * then each app's extensions in selection order. A missing or empty extension map leaves just
	 * the selected ids.
	 */
	private boolean addAppNodeDataToCache(List<String> appIds, DataSet ds) {
		if (CollectionUtils.isEmpty(appIds)) {
			return false;
		}
		StringBuilder sbWhereExpr = new StringBuilder(" ");
		
		Map<String, List<String>> allExtAppIdMap = PermFormCommonUtil.getAllExtAppIds(appIds);
		
		sbWhereExpr.append(" app_id IN (");
		List<String> finalFilterAppIds = new ArrayList<>();
		finalFilterAppIds.addAll(appIds); 
		
		if (allExtAppIdMap == null || allExtAppIdMap.isEmpty()) { 
		} else {
			for (int i = 0; i < appIds.size(); i++) {
				List<String> extAppIds = allExtAppIdMap.get(appIds.get(i));
				if (extAppIds == null || extAppIds.isEmpty()) {
					continue;
				} else {
					finalFilterAppIds.addAll(extAppIds);
				}
			}
		}
		
		for (int i = 0; i < finalFilterAppIds.size(); i++) {
			String id = finalFilterAppIds.get(i);
			sbWhereExpr.append(" '").append(id).append("' ");
			if (i != finalFilterAppIds.size() - 1) {
				sbWhereExpr.append(',');
			}
		}
		sbWhereExpr.append(')');
		
		ds = ds.where(sbWhereExpr.toString());
		ds = ds.orderBy(new String[]{"cloudl_id", "app_id", "entd_id", "entd_num", "permitem_num"});
		queryDataBySQL(ds);
		return true;
	}
	/**
	 * For a multi-org page, fills the single-org caches and shares this instance's maps with them.
	 * hasLoadedOrgIds must hold numeric strings, since each is parsed with Long.parseLong. Each
	 * org that differs from a loaded id is loaded by a fresh single-org instance in batch mode,
	 * which writes only 'nodeMap$<org>' and 'parentMap$<org>'. With orgIds [10, 20] and loaded
	 * {'10'}, org 20 is loaded and then both org caches are merged.
	 */
	public void batchAddOrgsPermCache(Long userId, Set<String> hasLoadedOrgIds) {
		if (this.orgIds.size() <= 1)
			return;
		for (int i = 0; i < this.orgIds.size(); i++) {
			Long curOrgId = this.orgIds.get(i);
			for (String hasLoadedOrgId: hasLoadedOrgIds) {
				if (!curOrgId.equals(Long.parseLong(hasLoadedOrgId))) {
					List<Long> oneOrgIds = new ArrayList<>();
					oneOrgIds.add(curOrgId);
					// The single-element org list gives the helper per-org cache keys, and the -1
					// current org leaves it on the shared 'has set' keys.
					new UserFuncPermTreeUtil(this.allFuncPermTreeView, this.userTreeViews, oneOrgIds, this.appNum, this.dimension, Long.valueOf(-1L))
							.loadUserPermFromDB(userId, curOrgId, true);
				}
			}
		}
		// Each single-org map takes all of this instance's entries, and an equal parent key is
		// replaced by this instance's child map.
		for (int i = 0; i < this.orgIds.size(); i++) {
			String curNodeMapPgKey = PGCACHE_NODEMAP_PREFIX + String.valueOf(this.orgIds.get(i));
			String curParentMapPgKey = PGCACHE_PARENTMAP_PREFIX + String.valueOf(this.orgIds.get(i));
			
			Map<String, Map<String, String>> curNodeMap = getTreeCacheMap(this.permPageCacheUtil, curNodeMapPgKey, null);
			Map<String, Map<String, String>> curParentMap = getTreeCacheMap(this.permPageCacheUtil, curParentMapPgKey, null);
			curNodeMap.putAll(this.nodeMap);
			curParentMap.putAll(this.parentMap);
			this.permPageCacheUtil.put(curNodeMapPgKey, SerializationUtils.toJsonString(curNodeMap));
			this.permPageCacheUtil.put(curParentMapPgKey, SerializationUtils.toJsonString(curParentMap));
		}
	}
	/**
	 * Loads rows for the selected entities, grouped by app so that each app's ids share one
	 * clause. Keys 'I1@A', 'I2@A' and 'I3@B' give ( app_id in (A's extensions, 'A') AND entd_id
	 * in( 'I1' , 'I2' )) OR ( app_id in (B's extensions, 'B') AND entd_id in( 'I3' )). Because the
	 * app id is appended to the extension list, the app_id test is always written.
	 */
	private boolean addEntNodeDataToCache(List<String> entityKeys, DataSet ds) {
		if (CollectionUtils.isEmpty(entityKeys)) {
			return false;
		}
		
		Map<String,List<String>> orgnlAppExtAppMap = new HashMap<>();
		Map<String, List<String>> appEntMap = new HashMap<>();
		for (String entityKey: entityKeys) {
			String entityId = entityKey.substring(0, entityKey.indexOf('@'));
			String appId = entityKey.substring(entityKey.indexOf('@') + 1);
			appEntMap.computeIfAbsent(appId, k -> new ArrayList<>()).add(entityId);
		}
		
		StringBuilder sbWhereExpr = new StringBuilder(" ");
		int index = 0;
		for (Map.Entry<String, List<String>> entry: appEntMap.entrySet()) {
			String appId = entry.getKey();
			List<String> extAppIds = orgnlAppExtAppMap.get(appId);
			if (extAppIds == null) {
				extAppIds = PermFormCommonUtil.getAllExtAppId(appId);
				orgnlAppExtAppMap.put(appId, extAppIds);
			}
			extAppIds.add(appId);
			List<String> entityIds = entry.getValue();
			
			int subIndex = 0;
			for (String entityId: entityIds) {
				if (subIndex == 0) {
					if (extAppIds.size() > 0) {
						sbWhereExpr.append(" ( app_id in (");
						for (int j = 0; j < extAppIds.size(); j++) {
							String extAppId = extAppIds.get(j);
							sbWhereExpr.append(" '").append(extAppId).append("' ");
							if (j != extAppIds.size() - 1) {
								sbWhereExpr.append(',');
							}
						}
						sbWhereExpr.append(')');
					}
					sbWhereExpr.append(" AND entd_id in( ");
				}
				sbWhereExpr.append(" '").append(entityId).append("' ");
				if (subIndex != entityIds.size() - 1) {
					sbWhereExpr.append(',');
				} else {
					sbWhereExpr.append(" )) ");
				}
				subIndex++;
			}
			if (index != appEntMap.size() - 1) {
				sbWhereExpr.append(" OR ");
			}
			index++;
		}
		
		ds = ds.where(sbWhereExpr.toString());
		ds = ds.orderBy(new String[]{"cloudl_id", "app_id", "entd_id", "entd_num", "permitem_num"});
		queryDataBySQL(ds);
		return true;
	}
	/**
	 * Maps entity numbers to '1' for entities already rejected by ifCtrlAndMatchDim. When the map
	 * comes from the page cache, it is marked with 'flag_hasLoadedFromCache', which lets entities
	 * not listed in it pass without a metadata lookup.
	 */
	private Map<String,String> getIfSkipMap() {
		Map<String,String> ifSkipMap = null;
		String ifSkipMapCacheStr = this.permPageCacheUtil.get("pgcache_EntityCtrlDim");
		if (StringUtils.isEmpty(ifSkipMapCacheStr)) {
			ifSkipMap = new HashMap<>();
		} else {
			ifSkipMap = SerializationUtils.fromJsonString(ifSkipMapCacheStr, Map.class);
			ifSkipMap.put("flag_hasLoadedFromCache", "1");
		}
		return ifSkipMap;
	}
	/**
	 * Decides whether a row's entity belongs in the tree. The entity must control function
	 * permissions, and its dimension (empty or 'DIM_NULL' counts as 'DIM_ORG') must equal this
	 * tree's dimension. Rejected entities are recorded as '1', so later rows skip the lookup;
	 * accepted entities are not recorded. A metadata error returns false without recording
	 * anything, so the next row of that entity tries again.
	 */
	private boolean ifCtrlAndMatchDim(Row row, Map<String,String> ifSkipMap) {
		String entityNum = row.getString("entd_num");
		String ifSkip = ifSkipMap.get(entityNum);
		if (ifSkip == null) {
			if (ifSkipMap.get("flag_hasLoadedFromCache") != null) {
				return true;
			}
			try {
				PermissionControlType permControl = EntityMetadataCache.getPermissionControlType(entityNum);
				boolean isCtrlFunction = permControl.isControlFunction();
				String curDim = permControl.getDimension();
				
				if (StringUtils.isEmpty(curDim) || "DIM_NULL".equals(curDim)) {
					curDim = "DIM_ORG";
				}
				
				// 'bos_org' and 'bcm_model' are rewritten to 'DIM_ORG' and 'DIM_BCM_MODEL' so they
				// compare with curDim. The rewrite stays in this.dimension for later calls.
				if (this.dimension.equals("bos_org")) {
					this.dimension = "DIM_ORG";
				} else if (this.dimension.equals("bcm_model")) {
					this.dimension = "DIM_BCM_MODEL";
				}
				if (isCtrlFunction && ("DIM_NULL".equals(curDim) || curDim.equals(this.dimension))) { 
					return true;
				} else {
					ifSkipMap.put(entityNum, "1");
				}
			} catch (Exception e) {
				logger.info(String.format("用户管理-直接授权或分配角色-加载已分配树-读取元数据 %s 的信息时报错！", entityNum));
				return false;
			}
		} else {
			return false;
		}
		return false;
	}
	/**
	 * Turns ordered rows into tree entries, where each row holds one cloud, app, entity and
	 * permission item. The pre* variables remember the last id at each level, so a level is
	 * written only when its id changes, and deeper levels hang under the remembered parent. This
	 * depends on callers sorting rows by cloud and then by app. Afterwards the skip map and the
	 * item numbers are written back to the page cache.
	 */
	private void queryDataBySQL(DataSet ds) {
		Map<Long, String> industryMap = PermFormCommonUtil.getAllIndustryInfo();
		Map<String, String> extAppAndOrgnlAppRel = PermFormCommonUtil.getExtAppAndOrgnlAppRel();
		
		Map<String, String> appNumNameMap = new HashMap<>();
		 
		String preCloudId = "";
		String preAppNodeId = "";
		String preEntityId = "";
		String prePermItemId = "";
		
		Map<String, String> ifSkipMap = getIfSkipMap();
		Map<String, String> permItemInfoMap = getPermItemInfoMap();
		while (ds.hasNext()) {
			Row row = ds.next();
			
			if (!ifCtrlAndMatchDim(row, ifSkipMap)) {
				continue;
			}
			
			String newCloudId = row.getString("cloudl_id") + "#cloud";
			if (!preCloudId.equals(newCloudId)) {
				// CollectionUtils.isEmpty also treats an existing but empty child map as missing,
				// in which case a new map is started.
				Map<String, String> cloudMap = this.nodeMap.get("root#FIRST");
				if (CollectionUtils.isEmpty(cloudMap)) {
					cloudMap = new HashMap<>();
				}
				String cloudName = row.getString("cloudl_name");
				cloudMap.put(newCloudId, cloudName);
				this.nodeMap.put("root#FIRST", cloudMap);
				
				updateParent(this.parentMap, newCloudId, "root#FIRST", cloudName);
				
				preCloudId = newCloudId;
			}
			
			String newAppId = row.getString("app_id");
			// The row's app id is replaced by its value in extAppAndOrgnlAppRel, and that value is
			// the one the app, entity and item ids embed.
			newAppId = extAppAndOrgnlAppRel.get(newAppId);
			String newAppNodeId = newAppId + "#app";
			if (!preAppNodeId.equals(newAppNodeId)) {
				Map<String, String> appMap = this.nodeMap.get(preCloudId);
				if (CollectionUtils.isEmpty(appMap)) {
					appMap = new HashMap<>();
				}
				String curAppNum = row.getString("app_num");
				// Names are looked up once per app number within this call. A non-zero industry id
				// with a known name is appended in full-width brackets, e.g. 'Sales（Retail）'.
				String appNameFromMap = appNumNameMap.get(curAppNum);
				String newAppName = null;
				if (StringUtils.isEmpty(appNameFromMap)) {
					newAppName = AppMetadataCache.getAppInfo(curAppNum).getName().getLocaleValue();
					appNumNameMap.put(curAppNum, newAppName);
				} else {
					newAppName = appNameFromMap;
				}
				Long appIndustryId = row.getLong("app_industry");
				if (appIndustryId != null && appIndustryId.longValue() != 0L) {
					String industryName = industryMap.get(appIndustryId);
					if (StringUtils.isNotEmpty(industryName)) {
						newAppName = newAppName + "（" + industryName + "）";
					}
				}
				appMap.put(newAppNodeId, newAppName);
				this.nodeMap.put(preCloudId, appMap);
				
				updateParent(this.parentMap, newAppNodeId, preCloudId, newAppName);
				
				preAppNodeId = newAppNodeId;
			}
			
			String newEntityNum = row.getString("entd_num");
			// The stored entity text is its number; queryNode and the supply methods turn it into
			// the runtime form name when drawing.
			String newEntityName = newEntityNum;
			String newEntityId = row.getString("entd_id") + "|" + newEntityNum + "@" + newAppId + "#entity";
			if (!preEntityId.equals(newEntityId)) {
				Map<String, String> entityMap = this.nodeMap.get(preAppNodeId);
				if (CollectionUtils.isEmpty(entityMap)) {
					entityMap = new HashMap<>();
				}
				entityMap.put(newEntityId, newEntityName);
				this.nodeMap.put(preAppNodeId, entityMap);
				
				updateParent(this.parentMap, newEntityId, preAppNodeId, newEntityName);
				
				preEntityId = newEntityId;
			}
			
			String permItemId = row.getString("permiteml_id");
			String permItemNum = row.getString("permitem_num");

			// Every row records its item id to number pair, which sortForAddNodes later uses to
			// order the item nodes.
			permItemInfoMap.put(permItemId, permItemNum);
			// Item id format: entity number, '|', item id, '@', app id, '#permItem', e.g.
			// 'N|P@A#permItem'.
			StringBuilder sbNewPermItemId = new StringBuilder(newEntityNum).append("|")
					.append(permItemId).append("@").append(newAppId).append("#permItem");
			String newPermItemId = sbNewPermItemId.toString();
			if (!prePermItemId.equals(newPermItemId)) {
				Map<String, String> permItemMap = this.nodeMap.get(preEntityId);
				if (CollectionUtils.isEmpty(permItemMap)) {
					permItemMap = new HashMap<>();
				}
				String newPermItemName = row.getString("permiteml_name");
				permItemMap.put(newPermItemId, newPermItemName);
				this.nodeMap.put(preEntityId, permItemMap);
				
				updateParent(this.parentMap, newPermItemId, preEntityId, newPermItemName);
				
				prePermItemId = newPermItemId;
			}
		}
		
		// The skip decisions of this pass are saved. Later passes on the page then read this map
		// from the cache and accept any entity not listed in it.
		this.permPageCacheUtil.put("pgcache_EntityCtrlDim", SerializationUtils.toJsonString(ifSkipMap));
		
		updatePermItemInfoMap(permItemInfoMap);
	}
	
	/**
	 * Returns the cached item id to number map, or stores and returns an empty one on first use.
	 */
	private Map<String,String> getPermItemInfoMap() {
		Map<String,String> permItemInfoMap = null;
		String cache = this.permPageCacheUtil.get(PGCACHE_PERMITEMIDNUMMAP);
		if (StringUtils.isEmpty(cache)) {
			permItemInfoMap = new HashMap<>();
			this.permPageCacheUtil.put(PGCACHE_PERMITEMIDNUMMAP, SerializationUtils.toJsonString(permItemInfoMap));
		} else {
			permItemInfoMap = SerializationUtils.fromJsonString(cache, Map.class);
		}
		return permItemInfoMap;
	}
	
	/**
	 * Writes the map back to the page cache; a null map is stored as an empty one.
	 */
	private void updatePermItemInfoMap(Map<String,String> permItemInfoMap) {
		if (permItemInfoMap == null) {
			permItemInfoMap = new HashMap<>();
		}
		this.permPageCacheUtil.put(PGCACHE_PERMITEMIDNUMMAP, SerializationUtils.toJsonString(permItemInfoMap));
	}
	
	/**
	 * Draws each selected all-functions node into the user trees, together with its ancestors and
	 * siblings. Every level's siblings come from nodeMap, so each opened parent shows its complete
	 * child list. For app and entity selections, a cloud or app missing from parentMap is fetched
	 * from metadata instead. hasDoneEvents spans the whole selection, so a parent shared by
	 * several selections is filled and sent only once.
	 */
	private void addRightTreeNode() {
		String nodeType = null;
		List<Map<String, Object>> selectedNodes = this.allFuncPermTreeView.getTreeState().getSelectedNodes();
		Set<String> hasDoneEvents = new HashSet<>(16);
		for (Map<String, Object> selectNode: selectedNodes) {
			String id = selectNode.get("id").toString();
			if (id.equals("root#FIRST")) {
				continue;
			}
			nodeType = id.substring(id.indexOf('#'));
			String parentId = selectNode.get("parentid").toString();
			String name = selectNode.get("text").toString();
			List<TreeNode> addNodeList = new ArrayList<>(16);
			
			if (nodeType.equals("#cloud")) {
				// A selected cloud is sent on its own, and its children load through the expand
				// listener.
				TreeNode cloudNode = new TreeNode(parentId, id , name, true);
				addNodeList.add(cloudNode);
				userTreeAddNode(addNodeList, null, true, false, hasDoneEvents);
			} else if (nodeType.equals("#app")) {
				String cloudNodeId = parentId;
				String appNodeId = id;
				
				String cloudNodeName = null;
				try {
					// A missing cloud entry makes get return null, so the chained call throws and
					// control passes to the metadata fallback.
					cloudNodeName = this.parentMap.get(cloudNodeId).get("name");
				} catch (Exception e) {
					logger.info("parentMap中没有包含ID为" + cloudNodeId + "的节点数据");
					// The cloud id is the text before '#cloud', and its name is read from the
					// 'bos_devportal_bizcloud' entity.
					DynamicObject bizcloud = QueryServiceHelper.queryOne("bos_devportal_bizcloud", "name", new QFilter[] {
							new QFilter("id", "=", cloudNodeId.subSequence(0, cloudNodeId.indexOf("#cloud"))) });
					cloudNodeName = bizcloud.getString("name");
				}
				
				TreeNode cloudNode = new TreeNode("root#FIRST", cloudNodeId, cloudNodeName, true);
				cloudNode.setIsOpened(true);
				addNodeList.add(cloudNode);
				
				TreeNode appNode = new TreeNode(cloudNodeId, appNodeId, name, true);
				supplyOtherAppByCloud(hasDoneEvents, addNodeList, cloudNodeId, appNodeId, cloudNode, appNode);
				userTreeAddNode(addNodeList, null, true, false, hasDoneEvents);
			} else if (nodeType.equals("#entity")) {
				String appNodeId = parentId;
				String entityNodeId = id;
				
				String cloudNodeId = null;
				String cloudName = null;
				try {
					cloudNodeId = this.parentMap.get(appNodeId).get("parentId");
				} catch (Exception e) {
					logger.info("parentMap中没有包含ID为"+appNodeId+"的节点数据");
					DynamicObject bizapp = QueryServiceHelper.queryOne("bos_devportal_bizapp", "bizcloud", new QFilter[] {
							new QFilter("id", "=", appNodeId.subSequence(0, appNodeId.indexOf("#app"))) });
					// The fallback reads the app's 'bizcloud' reference and rebuilds the cloud
					// node id from it.
					cloudNodeId = bizapp.getString("bizcloud") + "#cloud";
				}
				try {
					cloudName = this.parentMap.get(cloudNodeId).get("name");
				} catch (Exception e) {
					logger.info("parentMap中没有包含ID为"+cloudNodeId+"的节点数据");
					DynamicObject bizcloud = QueryServiceHelper.queryOne("bos_devportal_bizcloud", "name", new QFilter[] {
							new QFilter("id", "=", cloudNodeId.subSequence(0, cloudNodeId.indexOf("#cloud"))) });
					cloudName = bizcloud.getString("name");
				}
			
				TreeNode cloudNode = new TreeNode("root#FIRST", cloudNodeId, cloudName, true);
				cloudNode.setIsOpened(true);
				addNodeList.add(cloudNode);
				
				// The app name comes straight from parentMap; unlike the cloud lookups, this step
				// has no fallback.
				String appName = this.parentMap.get(appNodeId).get("name");
				TreeNode appNode = new TreeNode(cloudNodeId, appNodeId, appName, true);
				appNode.setIsOpened(true);
				supplyOtherAppByCloud(hasDoneEvents, addNodeList, cloudNodeId, appNodeId, cloudNode, appNode);
				
				TreeNode entityNode = new TreeNode(appNodeId, entityNodeId, name, true);
				supplyOtherEntityByApp(hasDoneEvents, addNodeList, appNodeId, entityNodeId, entityNode);
				userTreeAddNode(addNodeList, null, true, false, hasDoneEvents);
				
			} else if (nodeType.equals("#permItem")) {
				String entityNodeId = parentId;
				String permItemNodeId = id;
				
				// Item selections read the entity, app and cloud from parentMap with no fallback,
				// so all three must already be present.
				String appNodeId = this.parentMap.get(entityNodeId).get("parentId");
				String cloudNodeId = this.parentMap.get(appNodeId).get("parentId");
				String cloudName = this.parentMap.get(cloudNodeId).get("name");
				
				TreeNode cloudNode = new TreeNode("root#FIRST", cloudNodeId, cloudName, true);
				cloudNode.setIsOpened(true);
				addNodeList.add(cloudNode);
				
				String appName = this.parentMap.get(appNodeId).get("name");
				TreeNode appNode = new TreeNode(cloudNodeId, appNodeId, appName, true);
				appNode.setIsOpened(true);
				supplyOtherAppByCloud(hasDoneEvents, addNodeList, cloudNodeId, appNodeId, cloudNode, appNode);
				
				String entityName = this.parentMap.get(entityNodeId).get("name");
				// Stored entity names are entity numbers, and getRuntimeFormName gives the
				// displayed form name.
				entityName = PermFormCommonUtil.getRuntimeFormName(entityName);
				TreeNode entityNode = new TreeNode(appNodeId, entityNodeId, entityName, true);
				entityNode.setIsOpened(true);
				supplyOtherEntityByApp(hasDoneEvents, addNodeList, appNodeId, entityNodeId, entityNode);
				
				TreeNode permItemNode = new TreeNode(entityNodeId, permItemNodeId, name, false);
				supplyOtherPermItemByApp(hasDoneEvents, addNodeList, entityNodeId, permItemNodeId, permItemNode);
				userTreeAddNode(addNodeList, null, true, false, hasDoneEvents);
			} 
		}
	}
	/**
	 * Adds all item children of the entity in display order, using the passed node for the
	 * selected id and new leaf nodes for the rest. It runs once per entity for each hasDoneEvents
	 * set, and nodeMap must hold a child map for the entity.
	 */
	private void supplyOtherPermItemByApp(Set<String> hasDoneEvents, List<TreeNode> addNodeList, String entityNodeId, String permItemNodeId, TreeNode permItemNode) {
		String hasSupplyOtherPermItemStr = "hasSupplyOtherPermItem_" + entityNodeId;
		if (!hasDoneEvents.contains(hasSupplyOtherPermItemStr)) {
			Map<String, String> permItemInfo = this.nodeMap.get(entityNodeId);
			List<Map.Entry<String, String>> permItemInfoEntryList = new ArrayList<>(permItemInfo.entrySet());
			permItemInfoEntryList = sortForAddNodes(permItemInfoEntryList);
			for (Map.Entry<String, String> permItemEntry: permItemInfoEntryList) {
				String tempPermItemNodeId = permItemEntry.getKey();
				if (tempPermItemNodeId.equals(permItemNodeId)) {
					addNodeList.add(permItemNode);
				} else {
					String permItemNodeName = permItemEntry.getValue();
					TreeNode otherPermItemNode = new TreeNode(entityNodeId, tempPermItemNodeId, permItemNodeName, false);
					addNodeList.add(otherPermItemNode);
				}
			}
			hasDoneEvents.add(hasSupplyOtherPermItemStr);
		}
	}
	
	/**
	 * Adds all entity children of the app in menu order from sortForAddNodes. The passed node
	 * stands for the selected entity, and the others get runtime form names. It runs once per app
	 * for each event set.
	 */
	private void supplyOtherEntityByApp(Set<String> hasDoneEvents, List<TreeNode> addNodeList, String appNodeId, String entityNodeId, TreeNode entityNode) {
		String hasSupplyOtherEntityStr = "hasSupplyOtherEntity_" + appNodeId;
		if (!hasDoneEvents.contains(hasSupplyOtherEntityStr)) {
			Map<String, String> entityInfo = this.nodeMap.get(appNodeId);
			List<Map.Entry<String, String>> entityInfoEntryList = new ArrayList<>(entityInfo.entrySet());
			entityInfoEntryList = sortForAddNodes(entityInfoEntryList);
			for (Map.Entry<String, String> entityEntry: entityInfoEntryList) {
				String tempEntityNodeId = entityEntry.getKey();
				if (tempEntityNodeId.equals(entityNodeId)) {
					addNodeList.add(entityNode);
				} else {
					String entityNodeName = entityEntry.getValue();
					entityNodeName = PermFormCommonUtil.getRuntimeFormName(entityEntry.getValue());
					TreeNode otherEntityNode = new TreeNode(appNodeId, tempEntityNodeId, entityNodeName, true);
					addNodeList.add(otherEntityNode);
				}
			}
			hasDoneEvents.add(hasSupplyOtherEntityStr);
		}
	}
	
	/**
	 * Adds all app children of the cloud in sorted order and also sets them as the cloud node's
	 * children. The passed appNode stands for the selected app. It runs once per cloud for each
	 * event set.
	 */
	private void supplyOtherAppByCloud(Set<String> hasDoneEvents, List<TreeNode> addNodeList, String cloudNodeId, String appNodeId, TreeNode cloudNode, TreeNode appNode) {
		String hasSupplyOtherAppStr = "hasSupplyOtherApp_" + cloudNodeId;
		if (!hasDoneEvents.contains(hasSupplyOtherAppStr)) {
			List<TreeNode> otherAppNodes = new ArrayList<>();
			Map<String, String> appInfo = this.nodeMap.get(cloudNodeId);
			List<Map.Entry<String, String>> appInfoEntryList = new ArrayList<>(appInfo.entrySet());
			appInfoEntryList = sortForAddNodes(appInfoEntryList);
			for (Map.Entry<String, String> appEntry: appInfoEntryList) {
				String tempAppNodeId = appEntry.getKey();
				if (tempAppNodeId.equals(appNodeId)) {
					otherAppNodes.add(appNode);
					addNodeList.add(appNode);
				} else {
					String appNodeName = appEntry.getValue();
					TreeNode otherAppNode = new TreeNode(cloudNodeId, tempAppNodeId, appNodeName, true);
					otherAppNodes.add(otherAppNode);
					addNodeList.add(otherAppNode);
				}
			}
			cloudNode.setChildren(otherAppNodes);
			hasDoneEvents.add(hasSupplyOtherAppStr);
		}
	}
	
	/**
	 * Creates or updates the parentMap entry; a later call with the same id overwrites the parent
	 * and the name.
	 */
	private void updateParent(Map<String,Map<String,String>> parentMap, String id, String parentId, String name) {
		Map<String,String> map = parentMap.computeIfAbsent(id, k -> new HashMap<>());
		
		map.put("parentId", parentId);
		map.put("name", name);
		
		parentMap.put(id, map);
	}
	
	/**
	 * Lazy loading callback: when a node is expanded in any user tree, its children are read from
	 * nodeMap and added to that tree only. A null node id is ignored.
	 */
	public void queryTreeNodeChildren(TreeNodeEvent e) {
		if (e.getNodeId() == null) {
			return;
		}
		String nodeId = e.getNodeId().toString();
		TreeView tv = (TreeView)e.getSource();
		queryNode(nodeId, tv);
	}
	/**
	 * Orders one parent's children for display, judging their kind by the first entry. Entity
	 * children follow the app menu: each menu form resolves to an entity number, and the matching
	 * entries move over in menu order, while the rest are sorted by name with the request locale's
	 * Collator and appended. Other children sort by key, except items, which compare by their
	 * cached number, falling back to the item id text.
	 */
	private List<Map.Entry<String, String>> sortForAddNodes(List<Map.Entry<String, String>> childNodeMapList) {
		if (childNodeMapList == null || childNodeMapList.size() == 0) {
			return new ArrayList<>();
		}
		Map.Entry<String, String> childNodeMap = childNodeMapList.get(0);
		String childNodeId = childNodeMap.getKey();
		if (childNodeId.contains("#entity")) {
			// The app id sits between '@' and '#' in 'I|N@A#entity'.
			String appId = childNodeId.substring(childNodeId.indexOf('@') + 1, childNodeId.indexOf('#'));
			List<AppMenuElement> listMenuNode = PermTreeUtil.getSortedMenuList(appId);
			
			List<Map.Entry<String, String>> newChildNodeMapList = new ArrayList<>();
			for (AppMenuElement menuNode: listMenuNode) {
				String formNum = menuNode.getFormNumber();
				if (StringUtils.isEmpty(formNum)) {
					continue;
				}
				String entityNum = null;
				try {
					entityNum = FormMetadataCache.getFormConfig(formNum).getEntityTypeId();
				} catch (Exception e) {
					logger.info(String.format("读取%s的表单元数据信息时出错！", new Object[] {formNum}));
					continue;
				}
				if (StringUtils.isEmpty(entityNum)) {
					continue;
				}
				// A form whose entity type is 'empty' is matched by its own form number.
				if ("empty".equals(entityNum)) {
					entityNum = menuNode.getFormNumber();
				}
				Iterator<Map.Entry<String, String>> iter = childNodeMapList.iterator();
				while (iter.hasNext()) {
					Map.Entry<String, String> entry = iter.next();
					String key = entry.getKey();
					// The entity number sits between '|' and '@' in the entity id.
					String entityNumFromChildNodeMap = key.substring(key.indexOf('|') + 1, key.indexOf('@'));
					if (entityNumFromChildNodeMap.equals(entityNum)) {
						newChildNodeMapList.add(entry);
						iter.remove();
					}
				}
			}

			if (childNodeMapList.size() > 0) {
				final Collator cltr = Collator.getInstance(RequestContext.get().getLang().getLocale());
				Collections.sort(childNodeMapList, new Comparator<Map.Entry<String, String>>() {

					public int compare(Map.Entry<String, String> e1, Map.Entry<String, String> e2) {
						String value1 = e1.getValue();
						String value2 = e2.getValue();
						return cltr.compare(value1, value2);
					}
				});
			}

			newChildNodeMapList.addAll(childNodeMapList);
			childNodeMapList = newChildNodeMapList;
			return childNodeMapList;
		} 
		final Map<String, String> permItemInfoMap = getPermItemInfoMap();
		Collections.sort(childNodeMapList, new Comparator<Map.Entry<String, String>>() {

			public int compare(Map.Entry<String, String> o1, Map.Entry<String, String> o2) {
				String key1 = o1.getKey();
				String key2 = o2.getKey();
				if (key1.contains("#permItem")) {
					// Items with numbers '01' and '02' sort 01 first, even if their item ids sort
					// the other way.
					String permItem1 = key1.substring(key1.indexOf('|') + 1, key1.indexOf('@'));
					String permItem2 = key2.substring(key2.indexOf('|') + 1, key2.indexOf('@'));
					if (permItemInfoMap == null || permItemInfoMap.get(permItem1) == null || permItemInfoMap.get(permItem2) == null) {
						return permItem1.compareTo(permItem2);
					}
					return ((String)permItemInfoMap.get(permItem1)).compareTo((String)permItemInfoMap.get(permItem2));
				} 
				return key1.compareTo(key2);
			}
		});
		
		return childNodeMapList;
	}
	/**
	 * Builds the children of one expanded node for the tree that fired the event. In the field and
	 * data trees, when the 'fieldshowsetup' or 'datashowsetup' value is on, only entities whose
	 * 'number@appId' key is in the matching 'has set' list are kept. A non-entity child stays when
	 * one of its own entity children qualifies. Items, and entities in the field and data trees,
	 * are sent as leaves.
	 */
	private void queryNode(String nodeId, TreeView tv) {
		Map<String, String> childNodeMap = this.nodeMap.get(nodeId);
		if (childNodeMap == null) {
			return;
		}
		
		TreeNode newChildNode = null;
		String curTreeViewKey = tv.getKey();
		
		List<Map.Entry<String, String>> childNodeMapList = new ArrayList<>(childNodeMap.entrySet());
		boolean hasSetPerm = false;
		List<String> hasSetEntityKeys = null;
		
		if (curTreeViewKey.equals("tree_fieldperm")) {
			hasSetPerm = ((Boolean)tv.getModel().getValue("fieldshowsetup")).booleanValue();
			// An org-specific list is read when orgId is set and not '-1'; with an empty orgId,
			// the shared key is read.
			if (StringUtils.isNotEmpty(this.orgId + "") && !"-1".equals(orgId))
				hasSetEntityKeys = getHasSetPermEntityKeys("pageCache_hasSetFieldPerm_" + orgId);
			else 
				hasSetEntityKeys = getHasSetPermEntityKeys("pageCache_hasSetFieldPerm");
		} else if (curTreeViewKey.equals("tree_dataperm")) {
			hasSetPerm = ((Boolean)tv.getModel().getValue("datashowsetup")).booleanValue();
			if (StringUtils.isNotEmpty(this.orgId + "") && !"-1".equals(orgId))
				hasSetEntityKeys = getHasSetPermEntityKeys("pageCache_hasSetDataPerm_" + orgId);
			else 
				hasSetEntityKeys = getHasSetPermEntityKeys("pageCache_hasSetDataPerm");
		}
		if (hasSetPerm && (curTreeViewKey.equals("tree_fieldperm") || curTreeViewKey.equals("tree_dataperm"))) {
			childNodeMapList.clear();
			for (Map.Entry<String, String> childEntry : childNodeMap.entrySet()) {
				String newChildNodeId = childEntry.getKey();
				String entityNum = "";
				String appId = "";
				String entityKey = "";
				if (newChildNodeId != null && newChildNodeId.contains("#entity")) {
					entityNum = AllFuncPermTreeUtil.getEntityNumFromNodeId(newChildNodeId);
					appId = AllFuncPermTreeUtil.getAppIdFromNodeId(newChildNodeId);
					entityKey = entityNum + "@" + appId;
				} else {
					entityNum = null;
				}

				if (StringUtils.isNotEmpty(entityNum)) {
					for (String hasSetEntityKey : hasSetEntityKeys) {
						if (entityKey.equals(hasSetEntityKey)) {
							childNodeMapList.add(childEntry);
						}
					}
				} else {
					getPermSetupList(this.nodeMap, newChildNodeId, childEntry, hasSetEntityKeys, childNodeMapList);
				}
			}
		}

		childNodeMapList = sortForAddNodes(childNodeMapList);
		List<TreeNode> addNodeList = new ArrayList<>(16);
		for (Map.Entry<String, String> childEntry : childNodeMapList) {
			String newChildNodeId = childEntry.getKey();
			boolean hasChild = true;
			if (newChildNodeId.contains("#permItem")) {
				hasChild = false;
			}
			if (newChildNodeId.contains("#entity") && (curTreeViewKey.equals("tree_fieldperm") || curTreeViewKey.equals("tree_dataperm"))) {
				hasChild = false;
			}
			String nodeName = childEntry.getValue();
			// Stored entity names are numbers, so they are turned into runtime form names before
			// display.
			if (newChildNodeId.endsWith("#entity")) {
				nodeName = PermFormCommonUtil.getRuntimeFormName(nodeName);
			}
			newChildNode = new TreeNode(nodeId, newChildNodeId, nodeName, hasChild);
			addNodeList.add(newChildNode);
		}
		
		// Passing tv restricts the add to the tree being expanded, and a fresh event set means no
		// earlier call suppresses it.
		userTreeAddNode(addNodeList, tv, false, false, new HashSet<>(16));
	}
	
	/**
	 * Looks at the direct children of newChildNodeId in the instance nodeMap, which must hold a
	 * child map for that node. childEntry is added to the list once for every child that is an
	 * entity whose key is in hasSetEntityKeys.
	 */
	private void getPermSetupList(Map<String, Map<String, String>> nodeMap2, String newChildNodeId,
			Map.Entry<String, String> childEntry, List<String> hasSetEntityKeys,
			List<Map.Entry<String, String>> childNodeMapList) {
		Map<String, String> tempChildNodeMap = this.nodeMap.get(newChildNodeId);
		List<Map.Entry<String, String>> tempNodeMapList = new ArrayList<>(tempChildNodeMap.entrySet());
		for (Map.Entry<String, String> childchildEntry : tempNodeMapList) {
			String newChildChildNodeId = childchildEntry.getKey();
			String entityNum = "";
			String appId = "";
			String entityKey = "";
			if (newChildChildNodeId != null && newChildChildNodeId.contains("#entity")) {
				entityNum = AllFuncPermTreeUtil.getEntityNumFromNodeId(newChildChildNodeId);
				appId = AllFuncPermTreeUtil.getAppIdFromNodeId(newChildChildNodeId);
				entityKey = entityNum + "@" + appId;
			} else {
				entityNum = null;
			}

			if (StringUtils.isNotEmpty(entityNum)) {
				for (String tempEntityKey : hasSetEntityKeys) {
					if (entityKey.equals(tempEntityKey)) {
						childNodeMapList.add(childEntry);
					}
				}
			}
		}
	}

	/**
	 * Flattens the assigned entries into rows with 'entityNumber', 'permItemId' and 'appId'. Every
	 * nodeMap entry keyed by an entity id yields one row per child. The item id is cut from
	 * between '|' and '@', so 'N|P@A#permItem' gives P.
	 */
	public List<Map<String, String>> getCurPermData() {
		List<Map<String, String>> dataLists = new ArrayList<>();
		Map<String, String> permItemMap = null;
		Map<String, String> data = null;
		for (Map.Entry<String, Map<String, String>> entry : this.nodeMap.entrySet()) {
			String nodeId = entry.getKey();
			permItemMap = entry.getValue();
			if (permItemMap != null &&
					nodeId.contains("#entity")) {
				for (String permItemId : permItemMap.keySet()) {
					data = new HashMap<>();
					String entityNum = AllFuncPermTreeUtil.getEntityNumFromNodeId(nodeId);
					String appId = AllFuncPermTreeUtil.getAppIdFromNodeId(nodeId);
					permItemId = permItemId.substring(permItemId.indexOf('|') + 1, permItemId.indexOf('@'));
					data.put("entityNumber", entityNum);
					data.put("permItemId", permItemId);
					data.put("appId", appId);
					dataLists.add(data);
				}
			}
		}
		return dataLists;
	}
    
    /**
     * Replaces the function tree with the permissions of one business role, read from the given
     * detail table. The table name must pass checkTableName, and the role id is bound as a
     * parameter. Rows are loaded into the maps, and the clouds found in parentMap are added under
     * a fresh root. An empty role id leaves just the root.
     */
    public void loadBizRolePermFromDB(String bizRoleId,String table) {
        this.funcPermTreeView.deleteAllNodes();
        TreeNode funcPermTree = createRootNode();
        this.funcPermTreeView.addNode(funcPermTree);
        if (StringUtils.isEmpty(bizRoleId)) {
            return;
        }
        String langStr = RequestContext.get().getLang().name();
        String algoKeyPrefix = this.getClass().getName() + ".loadBizRolePermFromDB.";
        
        DataSet bizRolePermDS = null;
        DataSet entityDS = null;
        DataSet permItemDS = null;
        DataSet appEntPermItemDS2 = null;
        DataSet cloudAppDS = null;
        DataSet finalDS = null;
        DataSet tempDS1 = null;
        DataSet tempDS2 = null;
        try {
            bizRolePermDS = DB.queryDataSet(algoKeyPrefix + "bizRolePermDS", DBRoute.permission,
                    " SELECT rolepd.fentitytypeid rolepd_entnum,  rolepd.FBIZAPPID rolepd_appid, rolepd.FPERMITEMID rolepd_permitemid"+
            " FROM "+checkTableName(table)+" rolepd "+
            " INNER JOIN t_perm_bizrole bizrole on rolepd.FID = bizrole.FID"+
            " WHERE bizrole.FID = ?", new Object[] { bizRoleId });
            
            cloudAppDS = DB.queryDataSet(algoKeyPrefix + "cloudAppDS", DBRoute.meta,
                    " SELECT cloudl.fid cloudl_id, cloudl.fname cloudl_name, "+
            " app.fid app_id, app.fnumber app_num, app.findustry app_industry "+
            " FROM t_meta_bizapp app "+
            " INNER JOIN t_meta_bizcloud_l cloudl ON (cloudl.FID = app.FBIZCLOUDID and cloudl.FLOCALEID = ?) "+
            " WHERE app.FDEPLOYSTATUS = '2' ", new Object[] { langStr });
            
            entityDS = DB.queryDataSet(algoKeyPrefix + "entityDS", DBRoute.meta,
                    " SELECT entd.FID entd_id, entd.FNumber entd_num "+
            " FROM t_meta_entitydesign entd "+
            " WHERE entd.FTYPE = '0' ");
            
            permItemDS = DB.queryDataSet(algoKeyPrefix + "permItemDS", DBRoute.permission,
                    " SELECT permiteml.fid permiteml_id, permiteml.FNAME permiteml_name, permitem.fnumber permitem_num "+
            " FROM t_perm_permitem permitem "+
            " INNER JOIN t_perm_permitem_l permiteml ON (permiteml.FID = permitem.FID AND permiteml.FLOCALEID = ?) ", new Object[] { langStr });
            
            
            // Detail rows are matched to deployed apps by app id, then to entities with FTYPE '0'
            // by number, then to localized items by id. A row that fails any join is dropped.
            tempDS1 = bizRolePermDS.join(cloudAppDS).on("rolepd_appid", "app_id").
            select(new String[] { "rolepd_entnum", "rolepd_permitemid" }, new String[] { "cloudl_id", "cloudl_name", "app_id", "app_num", "app_industry" }).finish();
            
            tempDS2 = tempDS1.join(entityDS).on("rolepd_entnum", "entd_num").
            select(new String[] { "cloudl_id", "cloudl_name", "app_id", "app_num", "app_industry", "rolepd_permitemid" }, new String[] { "entd_num", "entd_id" }).finish();
            
            finalDS = tempDS2.join(permItemDS).on("rolepd_permitemid", "permiteml_id").
            select(new String[] { "cloudl_id", "cloudl_name", "app_id", "app_num", "app_industry", "entd_num", "entd_id" }, new String[] { "permiteml_id", "permitem_num", "permiteml_name" }).finish().orderBy(new String[] { "cloudl_id asc", "app_id asc", "entd_num asc", "permiteml_id asc" });
            
            queryDataBySQL(finalDS);
            
            final TreeNode rootNode = createRootNode();
            rootNode.setIsOpened(true);
            
            Map<String, String> map = null;
            List<String> cloudIds = new ArrayList<>();
            
            // Clouds are the parentMap entries whose parent is the root, so anything loaded
            // earlier into the same maps is included too.
            for (Map.Entry<String, Map<String, String>> entry : this.parentMap.entrySet()) {
                String nodeId = entry.getKey();
                map = entry.getValue();
                if (map == null) {
                    continue;
                }
                if (map.get("parentId").equals("root#FIRST"))
                    cloudIds.add(nodeId);
            }
            
            // A cached cloud sequence reorders the clouds. It must hold an entry for every cloud
            // found, since the comparator calls compareTo on each looked-up value.
            String cloudSeq = this.permPageCacheUtil.get("pgcache_cloudseq");
            
            if (StringUtils.isNotEmpty(cloudSeq)) {
                final Map<String, Integer> cloudSeqMap = SerializationUtils.fromJsonString(cloudSeq, Map.class);
                Collections.sort(cloudIds, new Comparator<String>() {
                    public int compare(String o1, String o2) {
                        return cloudSeqMap.get(o1).compareTo(cloudSeqMap.get(o2));
                    }
                });
            }
            
            for (String tempCloudId : cloudIds) {
                String cloudName = this.parentMap.get(tempCloudId).get("name");
                TreeNode cloudNode = new TreeNode("root#FIRST", tempCloudId, cloudName, true);
                rootNode.addChild(cloudNode);
            }
            
            // Only clouds are sent; deeper levels load through queryTreeNodeChildren on expand.
            List<TreeNode> addNodeList = rootNode.getChildren();
            
            if (addNodeList != null && addNodeList.size() > 0) {
                userTreeAddNode(addNodeList, null, false, false, new HashSet<>(16));
                this.funcPermTreeView.expand("root#FIRST");
            }
            updateCache();
        } finally {
            PermCommonUtil.closeDataSet(new DataSet[] { bizRolePermDS, entityDS, permItemDS, appEntPermItemDS2, cloudAppDS, finalDS, tempDS1, tempDS2 });
        }
    }
	/**
	 * Follows the same flow as loadBizRolePermFromDB, for a role's rows in t_perm_roleperm and
	 * t_perm_rolepermdetial. It also resets and expands the view-only function tree, and both
	 * trees are given the same root node instance.
	 */
	public void loadRolePermFromDB(String roleId) {
		this.funcPermTreeView.deleteAllNodes();
		TreeNode funcPermTree = createRootNode();
		this.funcPermTreeView.addNode(funcPermTree);

		if (!Objects.isNull(this.viewFuncPermTreeView)) {
			this.viewFuncPermTreeView.deleteAllNodes();
			this.viewFuncPermTreeView.addNode(funcPermTree);
		}

		if (StringUtils.isEmpty(roleId)) {
			return;
		}

		String langStr = RequestContext.get().getLang().name();
		String algoKeyPrefix = this.getClass().getName() + ".loadRolePermFromDB.";

		DataSet rolePermDS = null;
		DataSet entityDS = null;
		DataSet permItemDS = null;
		DataSet cloudAppDS = null;
		DataSet finalDS = null;
		DataSet tempDS1 = null;
		DataSet tempDS2 = null;
		try {
			rolePermDS = DB.queryDataSet(algoKeyPrefix + "rolePermDS", DBRoute.permission,
					" SELECT rolepd.fentitytypeid rolepd_entnum,  rolepd.FBIZAPPID rolepd_appid, rolepd.FPERMITEMID rolepd_permitemid"
							+ " FROM t_perm_roleperm rolep"
							+ " INNER JOIN t_perm_rolepermdetial rolepd ON (rolepd.FID = rolep.FID)"
							+ " WHERE rolep.FROLEID = ?", new Object[] { roleId });

			cloudAppDS = DB.queryDataSet(algoKeyPrefix + "cloudAppDS", DBRoute.meta,
					" SELECT cloudl.fid cloudl_id, cloudl.fname cloudl_name, "
							+ " app.fid app_id, app.fnumber app_num, app.findustry app_industry "
							+ " FROM t_meta_bizapp app "
							+ " INNER JOIN t_meta_bizcloud_l cloudl ON (cloudl.FID = app.FBIZCLOUDID and cloudl.FLOCALEID = ?) "
							+ " WHERE app.FDEPLOYSTATUS = '2' ", new Object[] { langStr });
			
			entityDS = DB.queryDataSet(algoKeyPrefix + "entityDS", DBRoute.meta,
					" SELECT entd.FID entd_id, entd.FNumber entd_num "
							+ " FROM t_meta_entitydesign entd " + " WHERE entd.FTYPE = '0' ");
			
			permItemDS = DB.queryDataSet(algoKeyPrefix + "permItemDS", DBRoute.permission,
					" SELECT permiteml.fid permiteml_id, permiteml.FNAME permiteml_name, permitem.fnumber permitem_num "
							+ " FROM t_perm_permitem permitem "
							+ " INNER JOIN t_perm_permitem_l permiteml ON (permiteml.FID = permitem.FID AND permiteml.FLOCALEID = ?) ", 
							new Object[] { langStr });
		
		
			tempDS1 = rolePermDS.join(cloudAppDS).on("rolepd_appid", "app_id").
					select(new String[]{"rolepd_entnum", "rolepd_permitemid"}, new String[] { "cloudl_id", "cloudl_name", "app_id", "app_num", "app_industry" }).finish();
			
			tempDS2 = tempDS1.join(entityDS).on("rolepd_entnum", "entd_num").
					select(new String[]{"cloudl_id", "cloudl_name", "app_id", "app_num", "app_industry", "rolepd_permitemid"}, 
							new String[]{"entd_num", "entd_id"}).finish();
			
			finalDS = tempDS2.join(permItemDS).on("rolepd_permitemid", "permiteml_id").
					select(new String[]{"cloudl_id", "cloudl_name", "app_id", "app_num", "app_industry", "entd_num", "entd_id"},
							new String[]{"permiteml_id", "permitem_num", "permiteml_name"}).finish().orderBy(
									new String[]{"cloudl_id asc", "app_id asc", "entd_num asc", "permiteml_id asc"});

			queryDataBySQL(finalDS);
			final TreeNode rootNode = createRootNode();
			rootNode.setIsOpened(true);

			Map<String, String> map = null;
			List<String> cloudIds = new ArrayList<>();

			for (Map.Entry<String, Map<String, String>> entry: this.parentMap.entrySet()) {
				String nodeId = entry.getKey();
				map = entry.getValue();
				if (map == null) {
					continue;
				}

				if (map.get("parentId").equals("root#FIRST")) {
					cloudIds.add(nodeId);
				}
			}

			String cloudSeq = this.permPageCacheUtil.get("pgcache_cloudseq");
			if (StringUtils.isNotEmpty(cloudSeq)) {
				final Map<String, Integer> cloudSeqMap = SerializationUtils.fromJsonString(cloudSeq, Map.class);
				Collections.sort(cloudIds, new Comparator<String>() {
					public int compare(String o1, String o2) {
						return cloudSeqMap.get(o1).compareTo(cloudSeqMap.get(o2));
					}
				});
			}
			for (String tempCloudId: cloudIds) {
				String cloudName = this.parentMap.get(tempCloudId).get("name");
				TreeNode cloudNode = new TreeNode("root#FIRST", tempCloudId, cloudName, true);
				rootNode.addChild(cloudNode);
			}
			List<TreeNode> addNodeList = rootNode.getChildren();
			if (addNodeList != null && addNodeList.size() > 0) {
				userTreeAddNode(addNodeList, null, false, false, new HashSet<>(16));
				this.funcPermTreeView.expand("root#FIRST");
				if (!Objects.isNull(this.viewFuncPermTreeView)) {
					this.viewFuncPermTreeView.expand("root#FIRST");
				}
			}
			updateCache();
		} finally {
			PermCommonUtil.closeDataSet(new DataSet[] { rolePermDS, entityDS, permItemDS, cloudAppDS, finalDS, tempDS1, tempDS2 });
		}
	}

	/**
	 * Refreshes only the view-only function tree. It shows the clouds found in parentMap that are
	 * in cloudSet, or all of them when cloudSet is empty. The root is placed even when the role id
	 * is empty.
	 */
	public void loadRolePermFromDB(String roleId, HashSet<String> cloudSet) {
		TreeNode funcPermTree = createRootNode();
		if (!Objects.isNull(this.viewFuncPermTreeView)) {
			this.viewFuncPermTreeView.deleteAllNodes();
			this.viewFuncPermTreeView.addNode(funcPermTree);
		}

		if (StringUtils.isEmpty(roleId)) {
			return;
		}

		String langStr = RequestContext.get().getLang().name();
		String algoKeyPrefix = this.getClass().getName() + ".loadRolePermFromDB.";

		DataSet rolePermDS = null;
		DataSet entityDS = null;
		DataSet permItemDS = null;
		DataSet cloudAppDS = null;
		DataSet finalDS = null;
		DataSet tempDS1 = null;
		DataSet tempDS2 = null;
		try {
			rolePermDS = DB.queryDataSet(algoKeyPrefix + "rolePermDS", DBRoute.permission,
					" SELECT rolepd.fentitytypeid rolepd_entnum,  rolepd.FBIZAPPID rolepd_appid, rolepd.FPERMITEMID rolepd_permitemid"
							+ " FROM t_perm_roleperm rolep"
							+ " INNER JOIN t_perm_rolepermdetial rolepd ON (rolepd.FID = rolep.FID)"
							+ " WHERE rolep.FROLEID = ?", new Object[] { roleId });

			cloudAppDS = DB.queryDataSet(algoKeyPrefix + "cloudAppDS", DBRoute.meta,
					" SELECT cloudl.fid cloudl_id, cloudl.fname cloudl_name, "
							+ " app.fid app_id, app.fnumber app_num, app.findustry app_industry "
							+ " FROM t_meta_bizapp app "
							+ " INNER JOIN t_meta_bizcloud_l cloudl ON (cloudl.FID = app.FBIZCLOUDID and cloudl.FLOCALEID = ?) "
							+ " WHERE app.FDEPLOYSTATUS = '2' ", new Object[] { langStr });
			
			entityDS = DB.queryDataSet(algoKeyPrefix + "entityDS", DBRoute.meta,
					" SELECT entd.FID entd_id, entd.FNumber entd_num "
							+ " FROM t_meta_entitydesign entd " + " WHERE entd.FTYPE = '0' ");
			
			permItemDS = DB.queryDataSet(algoKeyPrefix + "permItemDS", DBRoute.permission,
					" SELECT permiteml.fid permiteml_id, permiteml.FNAME permiteml_name, permitem.fnumber permitem_num "
							+ " FROM t_perm_permitem permitem "
							+ " INNER JOIN t_perm_permitem_l permiteml ON (permiteml.FID = permitem.FID AND permiteml.FLOCALEID = ?) ", 
							new Object[] { langStr });
		
		
			tempDS1 = rolePermDS.join(cloudAppDS).on("rolepd_appid", "app_id").
					select(new String[]{"rolepd_entnum", "rolepd_permitemid"}, new String[] { "cloudl_id", "cloudl_name", "app_id", "app_num", "app_industry" }).finish();
			
			tempDS2 = tempDS1.join(entityDS).on("rolepd_entnum", "entd_num").
					select(new String[]{"cloudl_id", "cloudl_name", "app_id", "app_num", "app_industry", "rolepd_permitemid"}, 
							new String[]{"entd_num", "entd_id"}).finish();
			
			finalDS = tempDS2.join(permItemDS).on("rolepd_permitemid", "permiteml_id").
					select(new String[]{"cloudl_id", "cloudl_name", "app_id", "app_num", "app_industry", "entd_num", "entd_id"},
							new String[]{"permiteml_id", "permitem_num", "permiteml_name"}).finish().orderBy(
									new String[]{"cloudl_id asc", "app_id asc", "entd_num asc", "permiteml_id asc"});
			final TreeNode rootNode = createRootNode();
			rootNode.setIsOpened(true);
			Map<String, String> map = null;
			List<String> cloudIds = new ArrayList<>();
			for (Map.Entry<String, Map<String, String>> entry: this.parentMap.entrySet()) {
				String nodeId = entry.getKey();
				map = entry.getValue();
				if (map == null) {
					continue;
				}
				if (map.get("parentId").equals("root#FIRST")) {
					cloudIds.add(nodeId);
				}
			}
			String cloudSeq = this.permPageCacheUtil.get("pgcache_cloudseq");
			if (StringUtils.isNotEmpty(cloudSeq)) {
				final Map<String, Integer> cloudSeqMap = SerializationUtils.fromJsonString(cloudSeq, Map.class);
				Collections.sort(cloudIds, new Comparator<String>() {
					public int compare(String o1, String o2) {
						return cloudSeqMap.get(o1).compareTo(cloudSeqMap.get(o2));
					}
				});
			}
			for (String tempCloudId: cloudIds) {
				if (cloudSet.size() > 0 && !cloudSet.contains(tempCloudId)) {
					continue;
				}
				String cloudName = this.parentMap.get(tempCloudId).get("name");
				TreeNode cloudNode = new TreeNode("root#FIRST", tempCloudId, cloudName, true);
				rootNode.addChild(cloudNode);
			}
			List<TreeNode> addNodeList = rootNode.getChildren();
			if (addNodeList != null && addNodeList.size() > 0) {
				userTreeAddNode(addNodeList, null, false, false, new HashSet<>(16));
				if (!Objects.isNull(this.viewFuncPermTreeView)) {
					this.viewFuncPermTreeView.expand("root#FIRST");
				}
			}
		} finally {
			PermCommonUtil.closeDataSet(new DataSet[] { rolePermDS, entityDS, permItemDS, cloudAppDS, finalDS, tempDS1, tempDS2 });
		}
	}
	
	/**
	 * Shows one user's rows from t_perm_disfunperm for an org, excluding rows whose FSource is
	 * '3'. The query runs only when nodeMap is empty and no flag for this user and org is cached;
	 * otherwise the cached maps are drawn as they are. Each cloud is added to every tree, then a
	 * root carrying all clouds as children is added to each tree, and the maps are saved.
	 */
	public void loadUserDisPermFromDB(Long userId, Long orgId) {
		
		this.funcPermTreeView.deleteAllNodes();

		String userDisPermHasInitial = this.permPageCacheUtil.get(PGCACHE_USERDISPERM_INITIALED + "_" + userId + "_" + orgId);
		String langStr;
		if (nodeMap.size() == 0 && (userDisPermHasInitial == null)) {
			langStr = RequestContext.get().getLang().name();
			String algoKeyPrefix = this.getClass().getName() + ".loadUserDisPermFromDB.";

			DataSet disfuncPermDS = null;
			DataSet entityDS = null;
			DataSet permItemDS = null;
			DataSet cloudAppDS = null;
			DataSet finalDS = null;
			DataSet tempDS1 = null;
			DataSet tempDS2 = null;
			
			try {
				disfuncPermDS = DB.queryDataSet(algoKeyPrefix + "disfuncPermDS", DBRoute.permission,
						" SELECT disfuncp.fentitytypeid dfp_entnum,  disfuncp.FBIZAPPID dfp_appid, disfuncp.FPERMITEMID dfp_permitemid"
								+ " FROM t_perm_disfunperm disfuncp"
								+ " WHERE disfuncp.FUSERID = ? "
								+ " AND disfuncp.FORGID = ? "
								+ " AND disfuncp.FSource <> ? ",
								new Object[] { userId , orgId ,  "3" });
				
				cloudAppDS = DB.queryDataSet(algoKeyPrefix + "cloudAppDS", DBRoute.meta,
						" SELECT cloudl.fid cloudl_id, cloudl.fname cloudl_name, "
								+ " app.fid app_id, app.fnumber app_num, app.findustry app_industry "
								+ " FROM t_meta_bizapp app "
								+ " INNER JOIN t_meta_bizcloud_l cloudl ON (cloudl.FID = app.FBIZCLOUDID and cloudl.FLOCALEID = ?) "
								+ " WHERE app.FDEPLOYSTATUS = '2' ", new Object[] { langStr });
				
				entityDS = DB.queryDataSet(algoKeyPrefix + "entityDS", DBRoute.meta,
						" SELECT entd.FID entd_id, entd.FNumber entd_num "
								+ " FROM t_meta_entitydesign entd " + " WHERE entd.FTYPE = '0' ");
				
				permItemDS = DB.queryDataSet(algoKeyPrefix + "permItemDS", DBRoute.permission,
						" SELECT permiteml.fid permiteml_id, permiteml.FNAME permiteml_name, permitem.fnumber permitem_num "
								+ " FROM t_perm_permitem permitem "
								+ " INNER JOIN t_perm_permitem_l permiteml ON (permiteml.FID = permitem.FID AND permiteml.FLOCALEID = ?) ", 
								new Object[] { langStr });
			
			
				tempDS1 = disfuncPermDS.join(cloudAppDS).on("dfp_appid", "app_id").
						select(new String[]{"dfp_entnum", "dfp_permitemid"}, new String[] { "cloudl_id", "cloudl_name", "app_id", "app_num", "app_industry" }).finish();
				
				tempDS2 = tempDS1.join(entityDS).on("dfp_entnum", "entd_num").
						select(new String[]{"cloudl_id", "cloudl_name", "app_id", "app_num", "app_industry", "dfp_permitemid"}, 
								new String[]{"entd_num", "entd_id"}).finish();
				
				finalDS = tempDS2.join(permItemDS).on("dfp_permitemid", "permiteml_id").
						select(new String[]{"cloudl_id", "cloudl_name", "app_id", "app_num", "app_industry", "entd_num", "entd_id"},
								new String[]{"permiteml_id", "permitem_num", "permiteml_name"}).finish().orderBy(
										new String[]{"cloudl_id asc", "app_id asc", "entd_num asc", "permiteml_id asc"});
	
				queryDataBySQL(finalDS);
				// The flag is written only after the rows are loaded, so a query that throws
				// leaves it unset and the next call tries again.
				this.permPageCacheUtil.put(PGCACHE_USERDISPERM_INITIALED + "_" + userId + "_" + orgId, "1");
			} finally {
				PermCommonUtil.closeDataSet(new DataSet[] { disfuncPermDS, entityDS, permItemDS, cloudAppDS, finalDS, tempDS1, tempDS2 });
			}
		}
		
		final TreeNode rootNode = createRootNode();
		rootNode.setIsOpened(true);
		
		Map<String, String> map = null;
		List<String> cloudIds = new ArrayList<>();
		
		for (Map.Entry<String, Map<String, String>> entry: this.parentMap.entrySet()) {
			String nodeId = entry.getKey();
			map = entry.getValue();
			if (map == null) {
				continue;
			}
			if (map.get("parentId").equals("root#FIRST")) {
				cloudIds.add(nodeId);
			}
		}
		String cloudSeq = this.permPageCacheUtil.get("pgcache_cloudseq");
		if (StringUtils.isNotEmpty(cloudSeq)) {
			final Map<String, Integer> cloudSeqMap = SerializationUtils.fromJsonString(cloudSeq, Map.class);
			Collections.sort(cloudIds, new Comparator<String>() {
				public int compare(String o1, String o2) {
					return cloudSeqMap.get(o1).compareTo(cloudSeqMap.get(o2));
				}
			});
		}
		for (String tempCloudId: cloudIds) {
			String cloudName = this.parentMap.get(tempCloudId).get("name");
			TreeNode cloudNode = new TreeNode("root#FIRST", tempCloudId, cloudName, true);
			rootNode.addChild(cloudNode);
			userTreeAddCloudNode(cloudNode);
		}
		for (int i = 0; i < this.userTreeViews.length; i++) {
			// The root is added after its clouds, with the clouds already attached as its
			// children.
			this.userTreeViews[i].addNode(rootNode);
		}
		updateCache();
	}

	/**
	 * Loads one user's assigned permissions for an org from t_perm_userperm and its detail rows,
	 * excluding FSource '3'. It follows the same once-per-user-and-org rule as the disabled list.
	 * The maps are always saved. In batch mode the method stops there, which lets
	 * batchAddOrgsPermCache fill other orgs' caches without drawing; otherwise the clouds and then
	 * the root are added to every tree.
	 */
	public void loadUserPermFromDB(Long userId, Long orgId, boolean ifBatchMode) {
		String userPermHasInitial = this.permPageCacheUtil.get(PGCACHE_USERFUNCPERM_INITIALED + "_" + userId + "_" + orgId);
		String langStr;
		if (nodeMap.size() == 0 && userPermHasInitial == null) {
			langStr = RequestContext.get().getLang().name();
			String algoKeyPrefix = this.getClass().getName() + ".loadUserPermFromDB.";

			DataSet userPermDS = null;
			DataSet entityDS = null;
			DataSet permItemDS = null;
			DataSet cloudAppDS = null;
			DataSet finalDS = null;
			DataSet tempDS1 = null;
			DataSet tempDS2 = null;
			try {
				userPermDS = DB.queryDataSet(algoKeyPrefix + "userPermDS", DBRoute.permission,
						" SELECT userpd.fentitytypeid userpd_entnum,  userpd.FBIZAPPID userpd_appid, userpd.FPERMITEMID userpd_permitemid"
								+ " FROM t_perm_userperm userperm"
								+ " INNER JOIN t_perm_userpermdetail userpd ON (userpd.FID = userperm.FID)"
								+ " WHERE userperm.FUSERID = ? "
								+ " AND userperm.FORGID = ? "
								+ " AND userpd.FSource <> ? ",
								new Object[] { userId , orgId ,  "3"});
				
				cloudAppDS = DB.queryDataSet(algoKeyPrefix + "cloudAppDS", DBRoute.meta,
						" SELECT cloudl.fid cloudl_id, cloudl.fname cloudl_name, "
								+ " app.fid app_id, app.fnumber app_num, app.findustry app_industry "
								+ " FROM t_meta_bizapp app "
								+ " INNER JOIN t_meta_bizcloud_l cloudl ON (cloudl.FID = app.FBIZCLOUDID and cloudl.FLOCALEID = ?) "
								+ " WHERE app.FDEPLOYSTATUS = '2' ", new Object[] { langStr });
				
				entityDS = DB.queryDataSet(algoKeyPrefix + "entityDS", DBRoute.meta,
						" SELECT entd.FID entd_id, entd.FNumber entd_num "
								+ " FROM t_meta_entitydesign entd " + " WHERE entd.FTYPE = '0' ");
				
				permItemDS = DB.queryDataSet(algoKeyPrefix + "permItemDS", DBRoute.permission,
						" SELECT permiteml.fid permiteml_id, permiteml.FNAME permiteml_name, permitem.fnumber permitem_num "
								+ " FROM t_perm_permitem permitem "
								+ " INNER JOIN t_perm_permitem_l permiteml ON (permiteml.FID = permitem.FID AND permiteml.FLOCALEID = ?) ", 
								new Object[] { langStr });
			
			
				tempDS1 = userPermDS.join(cloudAppDS).on("userpd_appid", "app_id").
						select(new String[]{"userpd_entnum", "userpd_permitemid"}, new String[] { "cloudl_id", "cloudl_name", "app_id", "app_num", "app_industry" }).finish();
				
				tempDS2 = tempDS1.join(entityDS).on("userpd_entnum", "entd_num").
						select(new String[]{"cloudl_id", "cloudl_name", "app_id", "app_num", "app_industry", "userpd_permitemid"}, 
								new String[]{"entd_num", "entd_id"}).finish();
				
				finalDS = tempDS2.join(permItemDS).on("userpd_permitemid", "permiteml_id").
						select(new String[]{"cloudl_id", "cloudl_name", "app_id", "app_num", "app_industry", "entd_num", "entd_id"},
								new String[]{"permiteml_id", "permitem_num", "permiteml_name"}).finish().orderBy(
										new String[]{"cloudl_id asc", "app_id asc", "entd_num asc", "permiteml_id asc"});
	
				queryDataBySQL(finalDS);
				this.permPageCacheUtil.put(PGCACHE_USERFUNCPERM_INITIALED + "_" + userId + "_" + orgId, "1");
			} finally {
				PermCommonUtil.closeDataSet(new DataSet[] { userPermDS, entityDS, permItemDS, cloudAppDS, finalDS, tempDS1, tempDS2 });
			}
		}
		
		updateCache();
		
		if (ifBatchMode) {
			return;
		}
		
		final TreeNode rootNode = createRootNode();
		rootNode.setIsOpened(true);
		Map<String, String> map = null;
		List<String> cloudIds = new ArrayList<>();
		
		for (Map.Entry<String, Map<String, String>> entry: this.parentMap.entrySet()) {
			String nodeId = entry.getKey();
			map = entry.getValue();
			if (map == null) {
				continue;
			}
			if (map.get("parentId").equals("root#FIRST")) {
				cloudIds.add(nodeId);
			}
		}
		String cloudSeq = this.permPageCacheUtil.get("pgcache_cloudseq");
		if (StringUtils.isNotEmpty(cloudSeq)) {
			final Map<String, Integer> cloudSeqMap = SerializationUtils.fromJsonString(cloudSeq, Map.class);
			Collections.sort(cloudIds, new Comparator<String>() {
				public int compare(String o1, String o2) {
					return cloudSeqMap.get(o1).compareTo(cloudSeqMap.get(o2));
				}
			});
		}
		for (String tempCloudId: cloudIds) {
			String cloudName = this.parentMap.get(tempCloudId).get("name");
			TreeNode cloudNode = new TreeNode("root#FIRST", tempCloudId, cloudName, true);
			rootNode.addChild(cloudNode);
			userTreeAddCloudNode(cloudNode);
		}
		for (int i = 0; i < this.userTreeViews.length; i++) {
			this.userTreeViews[i].addNode(rootNode);
		}
	}
	
	/**
	 * Returns true when a 'perm_userperm' record exists for the user and org.
	 */
	public boolean existUserPerm(Long userId, Long orgId) {
		boolean exists = QueryServiceHelper.exists("perm_userperm", new QFilter[] { new QFilter("user", "=", userId), new QFilter("org", "=", orgId) });
		
		return exists;
	}
	
	/**
	 * Serializes both maps to JSON under this instance's keys. A new instance reloads its maps
	 * from the cache, so any change not saved here is not seen by later instances.
	 */
	private void updateCache() {
		this.permPageCacheUtil.put(this.nodeMapPgKey, SerializationUtils.toJsonString(this.nodeMap));
		this.permPageCacheUtil.put(this.parentMapPgKey, SerializationUtils.toJsonString(this.parentMap));
	}
	
	/**
	 * Expands the node's parent in the given tree when the node has a parent id.
	 */
	private void expandSpecParentNode(TreeView tv, TreeNode node) {
		if (StringUtils.isNotEmpty(node.getParentid())) {
			tv.expand(node.getParentid());
		}
	}
	
	/**
	 * Reads the list of 'entityNumber@appId' keys stored under the given cache key; an absent or
	 * empty entry gives an empty list.
	 */
	public List<String> getHasSetPermEntityKeys(String hasSetCacheKey) {
		List<String> hasSetEntityKeys = new ArrayList<>();
		String hasSetPermCache = this.permPageCacheUtil.get(hasSetCacheKey);
		if (StringUtils.isNotEmpty(hasSetPermCache)) {
			hasSetEntityKeys = SerializationUtils.fromJsonStringToList(hasSetPermCache, String.class);
		}
		
		return hasSetEntityKeys;
	}
	
	/**
	 * Appends AND app.FID IN (...) with the given app ids followed by their extension ids, ordered
	 * as in addAppNodeDataToCache. An empty or null list adds nothing, which leaves every deployed
	 * app.
	 */
	private void appendAppFilter(StringBuilder sb, List<String> filterAppIds) {
		if (filterAppIds == null || filterAppIds.isEmpty()) {
			return;
		}
		
		Map<String, List<String>> allExtAppIdMap = PermFormCommonUtil.getAllExtAppIds(filterAppIds);
		
		sb.append(" AND app.FID IN (");
		List<String> finalFilterAppIds = new ArrayList<>();
		finalFilterAppIds.addAll(filterAppIds); 
		
		if (allExtAppIdMap == null || allExtAppIdMap.isEmpty()) { 
		} else {
			for (int i = 0; i < filterAppIds.size(); i++) {
				List<String> extAppIds = allExtAppIdMap.get(filterAppIds.get(i));
				if (extAppIds == null || extAppIds.isEmpty()) {
					continue;
				} else {
					finalFilterAppIds.addAll(extAppIds);
				}
			}
		}
		for (int i = 0; i < finalFilterAppIds.size(); i++) {
			String id = finalFilterAppIds.get(i);
			sb.append(" '").append(id).append("' ");
			if (i != finalFilterAppIds.size() - 1) {
				sb.append(',');
			}
		}
		sb.append(')');
	}

	/**
	 * Clears the function tree and leaves only a fresh root; the maps and the cache are not
	 * changed.
	 */
	public void initRightTree() {
		TreeNode funcPermTree = createRootNode();
		this.funcPermTreeView.deleteAllNodes();
		this.funcPermTreeView.addNode(funcPermTree);
	}
	
}

/*
 * Builds a function-permission tree in a TreeView with four levels: cloud, business app, entity
 * and permission item. The tree is expanded lazily: the instance registers itself as the tree's
 * node-query listener, and the id suffix of an expanded node selects which loader adds its
 * children. Each loader, and the keyword search that rebuilds the whole tree in one pass, runs the
 * same chain of dataset joins. The chain takes app-to-form links from two tables, keeps only
 * entities that have function permissions bound to permission items, then keeps only deployed apps
 * and their clouds. Entities whose function control is off, or whose dimension differs from the
 * instance's, are pruned, and these verdicts are kept as JSON in the page cache so later
 * expansions skip the metadata lookup. Node ids carry their ancestry, so a child loader recovers
 * cloud, app or entity ids by cutting the parent id at '#', '|' and '@'.
 */
package kd.hr.hbss.formplugin.web.perm;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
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
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizCloudServiceHelp;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;
import kd.bos.util.StringUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbss.common.constants.perm.PermFormCommonUtil;
import kd.hr.hbss.common.constants.perm.PermPageCacheUtil;
import kd.hr.hbss.common.constants.perm.PermTreeLevel;
import kd.hr.hbss.common.constants.perm.PermTreeUtil;

/**
 * 功能权限树工具类
 */
public class AllFuncPermTreeUtil implements TreeNodeQueryListener {

    /**
     * Used only to log metadata read failures at info level, just before the affected entity or
     * menu form is left out.
     */
    private static Log LOGGER = LogFactory.getLog(AllFuncPermTreeUtil.class);

    // 默认根节点ID
    public static final String ID_ROOTNODE = "root#FIRST";

    // 节点ID后缀：第一层级
    public static final String NODESUFFIX_FIRST = "#" + PermTreeLevel.FIRST;

    // 节点ID后缀：第1层级——云
    public static final String NODESUFFIX_CLOUD = "#cloud";

    // 节点ID后缀：第2层级——业务应用
    public static final String NODESUFFIX_APP = "#app";

    // 节点ID后缀：第3层级——实体
    public static final String NODESUFFIX_ENTITY = "#entity";

    // 节点ID后缀：第4层级——权限项
    public static final String NODESUFFIX_PERMITEM = "#permItem";

    // 页面缓存：缓存是否有找到符合数据的标志的key值
    private static final String FLAG_HASLOADEDFROMCACHE = "flag_hasLoadedFromCache";

    // 页面缓存：显示以下表单
    private static final String CACHE_SHOW_FORMNUMS = "cache_show_formnums";

    // 页面缓存：不显示以下表单
    private static final String CACHE_NOTSHOW_FORMNUMS = "cache_notshow_formnums";

    // 行业
    private static final String INDUSTRY = "bos_devp_industry";

    // 树对象
    private TreeView treeView = null;

    // 业务应用
    private String appNum = null;

    // 维度
    private String dimension = null;

    // 页面缓存工具类
    private PermPageCacheUtil permPageCacheUtil = null;

    /**
     * Localized caption of the root node, read through ResManager on each call rather than held in
     * a constant.
     */
    public static String getNAME_FUNCPERM() {
        return ResManager.loadKDString("功能权限", "AllFuncPermTreeUtil_0", "bos-permission-formplugin",
                new Object[0]);
    }

    /**
     * 构造方法
     *
     * @param pTreeView 树对象
     * @param pAppNum   业务应用
     * @param pDimension 维度
     */
    public AllFuncPermTreeUtil(TreeView pTreeView, String pAppNum, String pDimension) {
        // The tree receives every node the loaders add, and its view supplies the page cache used
        // below.
        this.treeView = pTreeView;
        // Only used to choose the user-type filter in appendUserType; a null or unrecognized value
        // adds no filter.
        this.appNum = pAppNum;
        // The dimension is compared with each entity's permission dimension in matchByPermControl;
        // null falls back to organization-based control.
        if (pDimension == null) {
            this.dimension = "DIM_ORG";//默认按照组织进行权限控制
        } else {
            this.dimension = pDimension;
        }

        // All cached state (entity skip map, cloud order, app and form filters) lives in the page
        // cache of the view that owns the tree, so separate calls on this page read and write the
        // same values.
        IPageCache pageCache = (IPageCache) pTreeView.getView().getService(IPageCache.class);
        permPageCacheUtil = new PermPageCacheUtil(pageCache);
    }

    /**
     * 初始化监听器
     */
    public void initListener() {
        // Must run before users expand nodes; without it queryTreeNodeChildren is never called and
        // only the levels added up front appear.
        treeView.addTreeNodeQueryListener(this);
    }

    /**
     * 创建根节点
     *
     * @return 根节点树对象
     */
    public TreeNode createRootNode() {
        // The id root#FIRST carries none of the suffixes queryTreeNodeChildren tests, so expanding
        // the root loads nothing; cloud nodes are attached to it directly by addCloudNode and by
        // the search.
        TreeNode rootNode = new TreeNode("", ID_ROOTNODE, getNAME_FUNCPERM(), true);
        return rootNode;
    }

    /**
     * 根据业务应用获取用户类型
     *
     * @param pAppNum 业务应用
     * @return 用户类型
     */
    public static String getUserTypesByAppNum(String pAppNum) {
        // Apps store their user types as a comma-separated list, and the returned value is split
        // on ',' in appendUserType, so BASE matches apps typed 1 or 5 and SCP matches apps typed
        // 3.
        if ("BASE".equals(pAppNum)) {
            return "1,5";
        } else if ("SCP".equals(pAppNum)) {
            return "3";
        }
        // 其他不需要添加过滤条件
        return null;
    }

    /**
     * 初始化树：只有第1层级
     *
     * @param ifShow 是否直接显示
     * @return TreeNode 树对象
     */
    public TreeNode initTree(boolean ifShow) {
        // Only the first level is built here; apps, entities and permission items arrive later
        // through queryTreeNodeChildren as nodes are expanded.
        TreeNode rootNode = createRootNode();
        // Only the root is marked open, so its cloud nodes show at once while deeper levels wait
        // for expansion.
        rootNode.setIsOpened(true);

        // A null node id loads every qualifying cloud; with ifShow false, adding the returned root
        // to the tree is left to the caller.
        addCloudNode(rootNode, null, ifShow);
        return rootNode;
    }

    /**
     * 获取实体的管控标志、维度符合标志
     * @return 实体的管控标志、维度符合标志 实体->1 表示不符合条件（即:树需要剪枝）
     */
    public Map<String, String> getIfSkipMap(){
        // Map values are only ever written as "1", meaning the entity fails the control or
        // dimension check; entities that pass are not stored.
        Map<String, String> ifSkipMap = null;
        String ifSkipMapCacheStr = permPageCacheUtil.get("pgcache_EntityCtrlDim");
        // No cached map yet: start empty and let ifCtrlAndMatchDim consult entity metadata for
        // each entity it has not seen.
        if (StringUtils.isEmpty(ifSkipMapCacheStr)) {
            ifSkipMap = new HashMap<>(16);
        } else {
            ifSkipMap = SerializationUtils.fromJsonString(ifSkipMapCacheStr, Map.class);
            // Marking the map as cache-loaded tells ifCtrlAndMatchDim to treat absent entities as
            // passing without a metadata lookup; the marker is an ordinary map entry, so loaders
            // that save the map write it back too.
            ifSkipMap.put(FLAG_HASLOADEDFROMCACHE, "1");
        }
        return ifSkipMap;
    }

    /**
     * Adds the app-number filter from the page cache, then the administrator's app-id range; both
     * append literal SQL with no '?' placeholders, so the callers' parameter lists keep their
     * order.
     */
    private void appendAppFilter(StringBuilder sb) {
        //查询固定应用id
        String filterAppNum = permPageCacheUtil.get("FormShowParam_appNum");
        if (StringUtils.isNotEmpty(filterAppNum)) {
            filterApp(sb, filterAppNum);
        }
        filterAdminApp(sb);
    }

    private void filterApp(StringBuilder sb, String filterAppNum) {
        // A comma means several app numbers; they become an IN list of trimmed, quoted numbers,
        // e.g. "a, b" gives and app.fnumber in( 'a' , 'b' ).
        if (filterAppNum.contains(",")) {
            String[] filterAppNumArr = filterAppNum.split(",");
            sb.append(" and app.fnumber in(");
            for (int i = 0; i < filterAppNumArr.length; i++) {
                if (!StringUtils.isEmpty(filterAppNumArr[i])) {
                    //拼接filterList条件，in（'appid1','appid2'...）
                    sb.append(" '").append(filterAppNumArr[i].trim()).append("' ");
                    // A comma follows every written entry except the one at the last array
                    // position.
                    if (i != filterAppNumArr.length - 1) {
                        sb.append(',');
                    }
                }
            }
            sb.append(')');
        } else {
            // A single value of BASE or SCP adds no app-number filter; any other single value must
            // equal app.fnumber exactly.
            if(!"BASE".equals(filterAppNum) && !"SCP".equals(filterAppNum)){
                sb.append(" and app.fnumber = ").append("'").append(filterAppNum).append("' ");
            }
        }
    }

    /**
     * 过滤指定应用下面的表单
     * @param sb sb
     */
    private void filterAdminApp(StringBuilder sb) {
        //查询有权限管控的子系统
        String filterAppIdRangeCache = permPageCacheUtil.get("pageCache_adminChargeApp");
        // The cache holds a JSON list of app ids in the administrator's charge; an absent value, a
        // null list or an empty list adds no restriction.
        if(StringUtils.isNotEmpty(filterAppIdRangeCache)){
            List<String> filterAppIds = SerializationUtils.fromJsonString(filterAppIdRangeCache, List.class);
            //加载当前控制到的应用下拓展
            if(Objects.isNull(filterAppIds) || filterAppIds.isEmpty()){
                return;
            }
            // The ids in every list returned for the listed apps are appended to the same list, so
            // extension apps of listed apps pass the filter as well.
            Map<String, List<String>> allExtAppIds = PermFormCommonUtil.getAllExtAppIds(filterAppIds);
            for(List<String> list:allExtAppIds.values()){
                filterAppIds.addAll(list);
            }
            // Each id is quoted and comma-separated, e.g. ids A and B give and app.fid in( 'A' ,
            // 'B' ).
            sb.append(" and app.fid in(");
            for(int i = 0; i < filterAppIds.size(); i++){
                String filterAppId = filterAppIds.get(i);
                //拼接filterList条件，in（'appid1','appid2'...）
                sb.append(" '").append(filterAppId).append("' ");
                if(i != filterAppIds.size() - 1) {
                    sb.append(',');
                }
            }
            sb.append(')');
        }
    }

    //生成云排序信息，用于返回云展示排序后的结果，云id->序号
    private void generateCloudSeqCache() {
        // Computed once per page: an existing cache entry stops the reload, while an empty or null
        // cloud list leaves nothing cached, so the next call tries again.
        String cloudSeqCache = permPageCacheUtil.get("pgcache_cloudseq");
        if (StringUtils.isNotEmpty(cloudSeqCache)) {
            return;
        }

        Map<String, Integer> cloudSeqMap = new HashMap<>(16);
        // Cloud sequence numbers come from the business cloud service, not from the SQL used by
        // the loaders.
        DynamicObjectCollection bizClouds = BizCloudServiceHelp.getAllBizClouds();
        if(bizClouds == null || bizClouds.isEmpty()){
            return;
        }
        for(DynamicObject bizCloud: bizClouds) {
            Integer cloudSeq = bizCloud.getInt("sequence");
            // Keys carry the #cloud suffix so they equal the ids of cloud nodes, e.g. cloud id X
            // maps to key X#cloud.
            String id = bizCloud.getString("id") + NODESUFFIX_CLOUD;
            cloudSeqMap.put(id, cloudSeq);
        }

        // Stored as JSON under pgcache_cloudseq, e.g. {"X#cloud":3}.
        permPageCacheUtil.put("pgcache_cloudseq", SerializationUtils.toJsonString(cloudSeqMap));
    }

    /**
     * 做实体的管控标志、维度符合标志的判断
     * @param entityNum 实体编码
     * @param ifSkipMap 实体的管控标志、维度符合标志 入参、出参
     * @return true 符合条件、false 不符合条件（需要剪枝）
     */
    public boolean ifCtrlAndMatchDim(String entityNum, Map<String, String> ifSkipMap) {
        // There are three outcomes. A stored "1" prunes the entity. A missing entry on a
        // cache-loaded map passes it. A missing entry on a fresh map is decided from entity
        // metadata and, when the entity fails, recorded in the map by matchByPermControl.
        String ifSkip = ifSkipMap.get(entityNum);
        if (ifSkip == null) {
            // 缓存中没找到值、表示没有获取过、需要去元数据再重新取一次、取完后再放入缓存
            if(ifSkipMap.get(FLAG_HASLOADEDFROMCACHE) != null){
                // 从缓存取数时：找不到该实体、认为不需要剪枝（只有个别的实体是需要剪枝的、其它要返回true）
                return true;
            }

            // An exception while reading metadata is logged and prunes the entity for this call
            // only; nothing is stored, so later rows for the same entity retry the lookup.
            try {
                //根据实体的权限管控、维度  做判断
                if (matchByPermControl(entityNum, ifSkipMap)) {
                    return true;
                }
                return false;
            } catch (Exception e) {
                LOGGER.info(String.format(ResManager.loadKDString("用户管理-直接授权或分配角色-加载全权限树-读取元数据 %s 的信息时报错！",
                        "AllFuncPermTreeUtil_1", "hrmp-hbss-formplugin", new Object[0]), entityNum));
                return false;
            }
        } else {
            // 把缓存中的值取出来
            if (HRStringUtils.equals(ifSkip, "1")) {
                return false;
            }
        }
        // Any stored value other than "1" also passes.
        return true;
    }

    /**
     * 判断是否管控和维度符合
     * @param entityNum 实体编码
     * @param ifSkipMap ifSkipMap
     * @return 满足条件
     */
    private boolean matchByPermControl(String entityNum, Map<String, String> ifSkipMap) {
        // The entity's function-control flag and its permission dimension, both read from
        // metadata, decide the outcome.
        PermissionControlType permControl = EntityMetadataCache.getPermissionControlType(entityNum);
        // 获取是否同时满足“有权限控制”、“维度或为空”
        boolean isCtrlFunction = permControl.isControlFunction();
        String curDim = permControl.getDimension();
        // An entity with no dimension, or with DIM_NULL, is treated as organization-controlled, so
        // it matches only when the tree's dimension is DIM_ORG.
        if (StringUtils.isEmpty(curDim) || "DIM_NULL".equals(curDim)) {
            curDim = "DIM_ORG";
        }
        // The field itself is rewritten, so bos_org and bcm_model become DIM_ORG and DIM_BCM_MODEL
        // for the rest of this instance's life, not just for this check.
        if (dimension.equals("bos_org")) {
            dimension = "DIM_ORG";
        } else if (dimension.equals("bcm_model")) {
            dimension = "DIM_BCM_MODEL";
        }
        // Example: with dimension bos_org, an entity with control on and an empty dimension gives
        // DIM_ORG on both sides and passes; with control off, it is recorded as "1" and pruned.
        if (isCtrlFunction && ("DIM_NULL".equals(curDim) || curDim.equals(dimension))) {
            return true;
        }
        // 不符合管控和维度
        ifSkipMap.put(entityNum, "1");
        return false;
    }

    /**
     * Matches the user type as one whole element of the app's comma-separated fusertype: equal to
     * it, or first, last or in the middle. For BASE, '1' and then '5' are tested, so an app typed
     * "3,5" matches through like '%,5', while one typed "15" matches none of the eight tests.
     */
    private void appendUserType(StringBuilder sb) {
        // 根据业务应用拼接用户类型条件
        String userTypes = getUserTypesByAppNum(appNum);
        if (userTypes != null) {
            sb.append(" and (");
            String[] arrUserType = userTypes.split(",");
            for (int i = 0; i < arrUserType.length; i++) {
                String userType = arrUserType[i];
                // Each type's four tests are joined to the next type's with or, all inside one
                // parenthesized group added with and.
                if (i != 0) {
                    sb.append(" or ");
                }
                sb.append(" app.fusertype = '").append(userType).append("' ")
                        .append(" or app.fusertype like '").append(userType).append(",%' ")
                        .append(" or app.fusertype like '%,").append(userType).append("' ")
                        .append(" or app.fusertype like '%,").append(userType).append(",%' ");
            }
            sb.append(')');
        }
    }

    /**
     * Dispatches on the expanded node's id suffix and passes the text before the first '#':
     * X#cloud loads the apps of cloud X, A#app loads the entities of app A, and 7|num@A#entity
     * passes 7|num@A, the form addPermItemNode parses.
     */
    @Override
    public void queryTreeNodeChildren(TreeNodeEvent e) {

        // Ids reaching the substring need a '#'; without one, indexOf returns -1 and substring
        // throws.
        if (e.getNodeId() == null) return;
        String nodeId = e.getNodeId().toString();
        String parentId = nodeId.substring(0, nodeId.indexOf('#'));

        // The root id and #permItem ids match none of these suffixes, so expanding them adds
        // nothing.
        if (nodeId.indexOf(NODESUFFIX_CLOUD) > -1) {
            //1->2
            addAppNode(parentId, null);
        } else if (nodeId.indexOf(NODESUFFIX_APP) > -1) {
            //2->3
            addEntityNode(parentId);
        } else if (nodeId.indexOf(NODESUFFIX_ENTITY) > -1) {
            // 3->4
           addPermItemNode(parentId);
        }
    }

    /**
     * 从TreeNode的ID中，解析出[实体编码]
     *
     * @param nodeId 形如 12345|2rwee1t2@32r309ui0#entity 中分割出 实体编码
     * @return 实体编码
     */
    public static String getEntityNumFromNodeId(String nodeId) {

        // Takes the text between the first '|' and the first '@', e.g. 12345|abc@987#entity gives
        // abc; an empty id, or one lacking either character, yields null.
        String result = null;

        if (StringUtils.isEmpty(nodeId)) return null;

        if (nodeId.indexOf('|') != -1 && nodeId.indexOf('@') != -1) {
            result = nodeId.substring(nodeId.indexOf('|') + 1, nodeId.indexOf('@'));
        } else {
            return null;
        }

        return result;
    }

    /**
     * 从TreeNode的ID中，解析出[应用ID]
     *
     * @param nodeId 形如 12345|2rwee1t2@32r309ui0#entity 中分割出 应用ID
     * @return 应用ID
     */
    public static String getAppIdFromNodeId(String nodeId) {

        // Takes the text between the first '@' and the first '#', e.g. 12345|abc@987#entity gives
        // 987; an empty id, or one lacking '@' or '#', yields null.
        String result = null;

        if (StringUtils.isEmpty(nodeId)) return null;

        if (nodeId.indexOf('@') != -1 && nodeId.indexOf('#') != -1) {
            result = nodeId.substring(nodeId.indexOf('@') + 1, nodeId.indexOf('#'));
        } else {
            return null;
        }

        return result;
    }

    /**
     * 搜索树节点，根据实体名称关键字
     *
     * @param searchText 搜索关键字
     * @param appId 业务应用ID
     */
    public void searchAllFuncPermTreeByText(String searchText, String appId) {
        // Searches without a cloud restriction; an empty appId likewise leaves the app
        // unrestricted.
        searchAllFuncPermTreeByText(searchText, appId, null);
    }

    /**
     * 搜索树节点，根据实体名称关键字
     *
     * @param searchText 搜索关键字
     * @param appId 业务应用ID
     * @param cloudId  云ID
     */
    // CHECKSTYLE:OFF
    public void searchAllFuncPermTreeByText(String searchText, String appId, List<String> cloudId) {

        // Rebuilds the whole tree in one pass instead of loading it lazily. The name filter uses
        // localized entity names in the request language, and each match is placed under its app
        // and cloud, with all of them expanded.
        String langStr = RequestContext.get().getLang().name();
        String algoKeyPrefix = this.getClass().getName() + ".searchAllFuncPermTreeByText.";
        // Every dataset variable starts null, so the finally block receives all of them whether or
        // not each query ran.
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

        try {

            // App-to-form links, joined later on burf_formid against entity ids that have function
            // permissions.
            bizUnitRelFormDS = DB.queryDataSet(algoKeyPrefix + "bizUnitRelFormDS", DBRoute.meta
                    , "SELECT fbizappid burf_appid, fformid burf_formid FROM t_meta_bizunitrelform");

            bizObjAppDS = DB.queryDataSet(algoKeyPrefix + "bizObjAppDS", DBRoute.permission
                    , "SELECT fbizappid entapp_appid, fbizobjid entapp_entnum FROM t_perm_bizobjapp");

            // Entity design ids and numbers, used here only to turn the entity numbers from the
            // permission table into ids.
            entityDesignDS = DB.queryDataSet(algoKeyPrefix + "entityDesignDS", DBRoute.meta
                    , "select fid ent_id, fnumber ent_num from t_meta_entitydesign");

            // Second link source: app to entity number from the permission table, converted to app
            // and entity id by joining on the number.
            bizObjAppJoinEntityDesignDS = bizObjAppDS.join(entityDesignDS).on("entapp_entnum", "ent_num")
                    .select(new String[]{"entapp_appid", "ent_id"}).finish();

            // The union stacks both link sources into one set of app id and form/entity id pairs;
            // later joins refer to the columns by the first set's names, burf_appid and
            // burf_formid.
            appEntDS = bizUnitRelFormDS.union(bizObjAppJoinEntityDesignDS);

            // 为了保证 权限项里一定有数据，过滤一下
            funcPermDS = DB.queryDataSet(algoKeyPrefix + "funcPermDS", DBRoute.permission
                    , "select distinct funcperm.FDENTITYTYPEID funcperm_entid from t_perm_functionperm funcperm "
                    + " INNER JOIN t_perm_permitem permitem ON permitem.FID = funcperm.FPERMITEMID ");

            // The inner join keeps only links whose entity is listed in funcPermDS; the app id
            // comes from the left side and the entity id from the right.
            appEntPermItemDS = appEntDS.join(funcPermDS).on("burf_formid", "funcperm_entid")
                    .select(new String[]{"burf_appid"}, new String[]{"funcperm_entid"}).finish();

            // Non-template entities whose name in the request language contains the search text,
            // bound as LIKE %text%; e.g. the text pay matches any name containing pay.
            entDS = DB.queryDataSet(algoKeyPrefix + "entDS", DBRoute.meta
                    , "select entd.FID entd_id, entd.fnumber entd_num "
                            + " from t_meta_entitydesign entd "
                            + " INNER JOIN t_meta_entitydesign_l entdl "
                            + " ON (entdl.FID = entd.fid AND entdl.FLOCALEID = ? "
                            + " and entdl.fname like ?)"
                            + " where entd.FISTEMPLATE = '0' "
                    , new Object[]{langStr, "%" + searchText + "%"});

            // Attaches the entity number and id to each surviving link; entities whose name did
            // not match drop out here.
            appEntPermItemDS2 = appEntPermItemDS.join(entDS).on("funcperm_entid", "entd_id")
                    .select(new String[]{"burf_appid"}, new String[]{"entd_num", "entd_id"}).finish();

            // Keeps only deployed apps (status '2') whose id and master id have no all-user
            // runtime record, each with its cloud's name in the request language.
            StringBuilder sbCloudAppSql = new StringBuilder()
                    .append("select cloudl.fid cloud_id, cloudl.fname cloud_name, cloud.fseq cloud_seq, ")
                    .append(" app.FID app_id, app.fnumber app_num, app.fmasterid AS app_masterid ")
                    .append(" from t_meta_bizapp app ")
                    .append(" INNER JOIN t_meta_bizcloud cloud ON (cloud.FID = app.FBIZCLOUDID) ")
                    .append(" INNER JOIN t_meta_bizcloud_l cloudl ON (cloudl.FID = cloud.FID AND cloudl.FLOCALEID = ?)")
                    .append(" WHERE NOT EXISTS (SELECT 1 FROM t_meta_appruntime appr ")
                    .append(" WHERE (app.fid = appr.fid OR app.fmasterid = appr.fid) AND appr.falluserapp = '1')")
                    .append(" AND app.fdeploystatus = '2' ");

            // Parameter order must follow placeholder order: language first, then cloud ids, then
            // the app id; the user-type and app filters add no placeholders.
            List<Object> cloudAppParams = new ArrayList<>(16);
            cloudAppParams.add(langStr);
            appendUserType(sbCloudAppSql);
            if(!CollectionUtils.isEmpty(cloudId)){
                // One '?' per requested cloud id, e.g. two ids give in ( ?, ? ).
                String whereSql = cloudId.stream().map(s -> "?").collect(Collectors.joining(", "));
                sbCloudAppSql.append(" AND cloudl.fid in ( ").append(whereSql).append(" )");
                cloudAppParams.addAll(cloudId);
            }
            if(StringUtils.isNotEmpty(appId)){
                sbCloudAppSql.append(" AND app.fId = ? ");
                cloudAppParams.add(appId);
            }
            appendAppFilter(sbCloudAppSql);
            cloudAppDS = DB.queryDataSet(algoKeyPrefix + "cloudAppDS", DBRoute.meta
                    , sbCloudAppSql.toString(), cloudAppParams.toArray());

            // Each final row is one entity under one app and cloud, with the app's master id kept
            // for the placement choice below.
            finalDS = appEntPermItemDS2.join(cloudAppDS).on("burf_appid", "app_id")
                    .select(new String[]{"entd_num", "entd_id"}
                           , new String[]{"cloud_id", "cloud_name", "app_masterid", "app_id", "app_num"}).finish();

            // Clears the tree before rebuilding, so nodes from earlier loads or searches do not
            // mix with the results.
            treeView.deleteAllNodes();

            // 创建根节点
            TreeNode rootNode = createRootNode();
            String rootNodeId = rootNode.getId();
            treeView.addNode(rootNode);

            // These sets remember which cloud and app nodes already exist, so rows that share them
            // attach to the same node.
            Set<Object> cloudIds = new HashSet<>(16);
            Set<Object> appIds = new HashSet<>(16);

            // The skip map read here is not written back to the cache, so verdicts computed during
            // a search stay local to it.
            Map<String, String> ifSkipMap = this.getIfSkipMap();

            while (finalDS.hasNext()) {

                Row row = finalDS.next();

                // 判断此实体的管控标志、维度是否符合要求
                String entityNum = row.getString("entd_num");
                // A row whose entity fails the control or dimension check adds nothing, not even
                // its cloud or app.
                if (this.ifCtrlAndMatchDim(entityNum, ifSkipMap)) {

                    // 第1层级：云
                    String cloudid = row.getString("cloud_id") + NODESUFFIX_CLOUD;
                    String cloudName = row.getString("cloud_name");

                    // 若存在主应用的数据，优先使用主应用的数据
                    String tempAppId = row.getString("app_id");
                    String appMasterId = row.getString("app_masterid");

                    // An app with a master id is filed under the master's id, so rows whose master
                    // id is the same share one app node.
                    if(StringUtils.isNotEmpty(appMasterId)){
                        tempAppId = appMasterId;
                    }

                    // 第2层级：应用
                    String appLongId = tempAppId + NODESUFFIX_APP;
                    String appNum = row.getString("app_num");
                    // The app caption comes from app metadata looked up by number, not from the
                    // query.
                    String appName = AppMetadataCache.getAppInfo(appNum).getName().getLocaleValue();

                    // 第3层级：业务对象
                    String entityName = PermFormCommonUtil.getRuntimeFormName(entityNum);

                    String entityId = row.getString("entd_id");

                    // Entity node ids encode entity id, number and app id, e.g. 7|num@A#entity,
                    // which getEntityNumFromNodeId, getAppIdFromNodeId and addPermItemNode parse
                    // back.
                    String entityLongID = entityId + "|" + entityNum + "@" + tempAppId + NODESUFFIX_ENTITY;

                    // There are three cases. If both the cloud and the app are known, only the
                    // entity is added under the app. If only the cloud is known, the app and the
                    // entity are added. If the cloud is new, all three are added.
                    if (cloudIds.contains(cloudid)) {
                        // 根据云查询的，又看到了此云（有多个相同的云）

                        if (appIds.contains(appLongId)) {
                            // 业务应用相同，只能出现在同一个应用下
                            TreeNode appNode = rootNode.getTreeNode(appLongId, 2);
                            TreeNode entityNode = new TreeNode(appLongId, entityLongID,
                                    entityName, true);
                            appNode.addChild(entityNode);
                            // Each expand opens the node just extended, so the search results show
                            // without further clicks.
                            treeView.expand(appLongId);

                        } else {
                            // The second argument of getTreeNode is 1 when looking up a cloud and
                            // 2 when looking up an app.
                            TreeNode cloudNode = rootNode.getTreeNode(cloudid, 1);
                            TreeNode appNode = new TreeNode(cloudid, appLongId, appName,
                                    true);
                            appIds.add(appLongId);
                            cloudNode.addChild(appNode);
                            treeView.expand(cloudid);

                            TreeNode entityNode = new TreeNode(appLongId, entityLongID,
                                    entityName, true);
                            appNode.addChild(entityNode);
                            treeView.expand(appLongId);
                        }

                    } else {

                        TreeNode cloudNode = new TreeNode(rootNodeId, cloudid, cloudName,
                                true);
                        cloudIds.add(cloudid);
                        rootNode.addChild(cloudNode);
                        treeView.expand(rootNodeId);

                        TreeNode appNode = new TreeNode(cloudid, appLongId, appName, true);
                        appIds.add(appLongId);
                        cloudNode.addChild(appNode);
                        treeView.expand(cloudid);

                        TreeNode entityNode = new TreeNode(appLongId, entityLongID,
                                entityName, true);
                        appNode.addChild(entityNode);
                        treeView.expand(appLongId);

                    }
                }

            }

        } finally {
            // Every dataset, including the intermediate joins, is passed for closing whether the
            // method returns normally or throws.
            PermCommonUtil.closeDataSet(new DataSet[]{bizUnitRelFormDS, bizObjAppDS, entityDesignDS
                    , bizObjAppJoinEntityDesignDS, appEntDS, funcPermDS, appEntPermItemDS, entDS, appEntPermItemDS2
                    , cloudAppDS, finalDS});
        }
    }
    // CHECKSTYLE:ON

    /**
     * 添加根节点的所有[云]节点
     * @param rootNode 跟节点
     * @param nodeId 节点Id
     * @param ifShow 是否显示
     */
    // CHECKSTYLE:OFF
    public void addCloudNode(TreeNode rootNode, String nodeId, boolean ifShow) {

        // Loads level 1: one node per cloud holding at least one qualifying entity, in
        // cloud-sequence order. The cloud-order cache is made sure to exist first.
        generateCloudSeqCache();

        String langStr = RequestContext.get().getLang().name();
        String algoKeyPrefix = this.getClass().getName() + ".addCloudNode.";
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

        try {

            bizUnitRelFormDS = DB.queryDataSet(algoKeyPrefix + "bizUnitRelFormDS", DBRoute.meta
                    , "SELECT fbizappid burf_appid, fformid burf_formid FROM t_meta_bizunitrelform");

            bizObjAppDS = DB.queryDataSet(algoKeyPrefix + "bizObjAppDS", DBRoute.permission
                    , "SELECT fbizappid entapp_appid, fbizobjid entapp_entnum FROM t_perm_bizobjapp");

            entityDesignDS = DB.queryDataSet(algoKeyPrefix + "entityDesignDS", DBRoute.meta
                    , "select fid ent_id, fnumber ent_num from t_meta_entitydesign");

            bizObjAppJoinEntityDesignDS = bizObjAppDS.join(entityDesignDS).on("entapp_entnum", "ent_num")
                    .select(new String[]{"entapp_appid", "ent_id"}).finish();

            appEntDS = bizUnitRelFormDS.union(bizObjAppJoinEntityDesignDS);

            // 为了保证 权限项里一定有数据，过滤一下
            funcPermDS = DB.queryDataSet(algoKeyPrefix + "funcPermDS", DBRoute.permission
                    , "select distinct funcperm.FDENTITYTYPEID funcperm_entid from t_perm_functionperm funcperm "
                    + " INNER JOIN t_perm_permitem permitem ON permitem.FID = funcperm.FPERMITEMID ");

            appEntPermItemDS = appEntDS.join(funcPermDS).on("burf_formid", "funcperm_entid")
                    .select(new String[]{"burf_appid"}, new String[]{"funcperm_entid"}).finish();

            // Unlike the search, there is no name filter: every non-template entity stays in play.
            entDS = DB.queryDataSet(algoKeyPrefix + "entDS", DBRoute.meta
                    , "select entd.FID entd_id, entd.fnumber entd_num "
                    + " from t_meta_entitydesign entd "
                    + " where entd.FISTEMPLATE = '0'");

            // Only the entity number is needed here, for the control and dimension check.
            appEntPermItemDS2 = appEntPermItemDS.join(entDS).on("funcperm_entid", "entd_id")
                    .select(new String[]{"burf_appid"}, new String[]{"entd_num"}).finish();

            StringBuilder sb = new StringBuilder()
                    .append("select cloudl.fid cloud_id, cloudl.fname cloud_name, cloud.fseq cloud_seq, ")
                    .append(" app.FID app_id ")
                    .append(" from t_meta_bizapp app ")
                    .append(" INNER JOIN t_meta_bizcloud cloud ON (cloud.FID = app.FBIZCLOUDID) ")
                    .append(" INNER JOIN t_meta_bizcloud_l cloudl ON (cloudl.FID = cloud.FID AND cloudl.FLOCALEID = ?)")
                    .append(" WHERE NOT EXISTS (SELECT 1 FROM t_meta_appruntime appr ")
                    .append(" WHERE (app.fid = appr.fid OR app.fmasterid = appr.fid) AND appr.falluserapp = '1')")
                    .append(" AND app.fdeploystatus = '2' ");

            // Restricts clouds to a fixed set of five cloud ids written into the SQL, so this
            // method adds no node for any other cloud.
            sb.append(" and cloudl.fid in ( '11FWSEDXBS99','0MUWQ6HSY5JA','/U+QDTL900//','0PEIU203SX4Y','17+ZA9TOOB66') ");//过滤云

            // Placeholders are the language, then the optional cloud id; the blacklist, app and
            // user-type filters are literal SQL.
            List<Object> cloudParams = new ArrayList<>(2);
            cloudParams.add(langStr);
            if (StringUtils.isNotEmpty(nodeId)) {
                sb.append(" and cloudl.fid = ? ");
                cloudParams.add(nodeId);
            }

            // The blacklist text is inserted as is inside NOT IN (...), so it must already be a
            // comma-separated list of quoted ids.
            String cloudNumBlackList = RunModeServiceHelper.getCloudIdsFromBlackList();
            if (StringUtils.isNotEmpty(cloudNumBlackList)) {
                sb.append(" and cloudl.fid not in (").append(cloudNumBlackList).append(')');
            }
            appendAppFilter(sb);
            appendUserType(sb);
            cloudAppDS = DB.queryDataSet(algoKeyPrefix + "cloudAppDS", DBRoute.meta,
                    sb.toString(), cloudParams.toArray());

            // Sorting by cloud_seq ascending means a cloud's first row comes in sequence order,
            // and that first row fixes where its node is placed.
            finalDS = appEntPermItemDS2.join(cloudAppDS).on("burf_appid", "app_id")
                    .select(new String[]{"entd_num"}
                            , new String[]{"cloud_id", "cloud_name", "cloud_seq"}).finish()
                    .orderBy(new String[]{"cloud_seq asc"});

            // Cloud nodes are collected first and attached only after the skip map is saved.
            List<TreeNode> list = new ArrayList<>(16);

            Map<String, String> ifSkipMap = this.getIfSkipMap();

            Set<String> cloudIdSet = new HashSet<>(16);

            while (finalDS.hasNext()) {

                Row row = finalDS.next();

                // 判断此实体的管控标志、维度是否符合要求
                String entityNum = row.getString("entd_num");
                if (!this.ifCtrlAndMatchDim(entityNum, ifSkipMap)) {
                    continue;
                }

                // 第1层级：云：去重
                String id = row.getString("cloud_id") + NODESUFFIX_CLOUD;
                // Many entity rows share a cloud; only the first passing row creates its node.
                if (cloudIdSet.contains(id)) {
                    continue;
                }
                cloudIdSet.add(id);
                String name = row.getString("cloud_name");

                // Cloud nodes are parented to the fixed root id, whatever node was passed as
                // rootNode.
                TreeNode cloudNode = new TreeNode(ID_ROOTNODE, id, name, true);
                list.add(cloudNode);
            }

            // Saves the verdicts, including any new "1" entries, so app and entity expansions
            // reuse them; the cache-loaded marker is saved too when present.
            permPageCacheUtil.put("pgcache_EntityCtrlDim",
                    SerializationUtils.toJsonString(ifSkipMap));

            for (TreeNode cloudNode : list) {
                rootNode.addChild(cloudNode);
            }

            // With ifShow false the clouds are attached to rootNode, but nothing is added to the
            // tree.
            if (ifShow) {
                treeView.addNode(rootNode);
            }

        } finally {
            PermCommonUtil.closeDataSet(new DataSet[]{bizUnitRelFormDS, bizObjAppDS, entityDesignDS
                    , bizObjAppJoinEntityDesignDS, appEntDS, funcPermDS, appEntPermItemDS, entDS, appEntPermItemDS2
                    , cloudAppDS, finalDS});
        }
        return;
    }
    // CHECKSTYLE:ON

    /**
     * 添加[业务应用]节点
     *
     * @param parentNodeId 第1层级——云的ID
     * @param nodeId 业务应用ID，或null表示取全部
     */
    public void addAppNode(String parentNodeId, String nodeId) {

        // 载入扩展——原始应用关联关系
        Map<String, String> extAppAndOrgnlAppRel = PermFormCommonUtil.getExtAppAndOrgnlAppRel();
        // Loads level 2 for one cloud: one node per app, identified by the id that the
        // extension-to-original map gives the row's app.
        String algoKeyPrefix = this.getClass().getName() + ".addAppNode.";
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
        try {

            bizUnitRelFormDS = DB.queryDataSet(algoKeyPrefix + "bizUnitRelFormDS", DBRoute.meta
                    , "SELECT fbizappid burf_appid, fformid burf_formid FROM t_meta_bizunitrelform");

            bizObjAppDS = DB.queryDataSet(algoKeyPrefix + "bizObjAppDS", DBRoute.permission
                    , "SELECT fbizappid entapp_appid, fbizobjid entapp_entnum FROM t_perm_bizobjapp");

            entityDesignDS = DB.queryDataSet(algoKeyPrefix + "entityDesignDS", DBRoute.meta
                    , "select fid ent_id, fnumber ent_num from t_meta_entitydesign");

            bizObjAppJoinEntityDesignDS = bizObjAppDS.join(entityDesignDS).on("entapp_entnum", "ent_num")
                    .select(new String[]{"entapp_appid", "ent_id"}).finish();

            appEntDS = bizUnitRelFormDS.union(bizObjAppJoinEntityDesignDS);

            // 为了保证 权限项里一定有数据，过滤一下
            funcPermDS = DB.queryDataSet(algoKeyPrefix + "funcPermDS", DBRoute.permission
                    , "select distinct funcperm.FDENTITYTYPEID funcperm_entid from t_perm_functionperm funcperm "
                    + " INNER JOIN t_perm_permitem permitem ON permitem.FID = funcperm.FPERMITEMID ");

            appEntPermItemDS = appEntDS.join(funcPermDS).on("burf_formid", "funcperm_entid")
                    .select(new String[]{"burf_appid"}, new String[]{"funcperm_entid"}).finish();

            // Besides being non-template, entities here must have FTYPE '0', a condition the cloud
            // level does not apply.
            entDS = DB.queryDataSet(algoKeyPrefix + "entDS", DBRoute.meta
                    , "select entd.FID entd_id, entd.fnumber entd_num "
                    + " from t_meta_entitydesign entd "
                    + " where entd.FISTEMPLATE = '0' AND entd.FTYPE = '0' ");

            appEntPermItemDS2 = appEntPermItemDS.join(entDS).on("funcperm_entid", "entd_id")
                    .select(new String[]{"burf_appid"}, new String[]{"entd_num"}).finish();

            // The cloud id is the first parameter and the app id is optional; the blacklist, app
            // filter and user types are literal SQL.
            StringBuilder sb = new StringBuilder()
                    .append("select app.fid app_id, app.fnumber app_num, app.findustry app_industry ")
                    .append(" from t_meta_bizapp app ")
                    .append(" INNER JOIN t_meta_bizcloud cloud ON (cloud.FID = app.FBIZCLOUDID) ")
                    .append(" WHERE NOT EXISTS (SELECT 1 FROM t_meta_appruntime appr ")
                    .append(" WHERE (app.fid = appr.fid OR app.fmasterid = appr.fid) ")
                    .append(" AND appr.falluserapp = '1') ")
                    .append(" AND app.fdeploystatus = '2' ")
                    .append(" AND cloud.FID = ? ");
            List<Object> appParams = new ArrayList<>(2);
            appParams.add(parentNodeId);
            if (StringUtils.isNotEmpty(nodeId)) {
                sb.append(" and app.fid = ? ");
                appParams.add(nodeId);
            }

            // The app blacklist text goes inside NOT IN as is, like the cloud blacklist.
            String appIdBlackList = RunModeServiceHelper.getAppIdFromBlacklist();
            if (StringUtils.isNotEmpty(appIdBlackList)) {
                sb.append(" and app.fid not in (").append(appIdBlackList).append(')');
            }

            appendAppFilter(sb);
            appendUserType(sb);
            cloudAppDS = DB.queryDataSet(algoKeyPrefix + "cloudAppDS", DBRoute.meta,
                    sb.toString(), appParams.toArray());

            finalDS = appEntPermItemDS2.join(cloudAppDS).on("burf_appid", "app_id")
                    .select(new String[]{"entd_num"}
                            , new String[]{"app_id", "app_num", "app_industry"}).finish();

            // 行业ID->行业名称
            Map<Long, String> industryMap = new HashMap<>(16);
            // Industry names are loaded once per call from cached industry data and keyed by id,
            // for the suffix added to app captions.
            Map<Object, DynamicObject> industries = BusinessDataServiceHelper.loadFromCache(INDUSTRY,
                    "id, name", new QFilter[0]);
            for (Map.Entry<Object, DynamicObject> entry: industries.entrySet()) {
                DynamicObject industry = entry.getValue();
                Long industryId = industry.getLong("id");
                String industryName = industry.getString("name");
                industryMap.put(industryId, industryName);
            }

            // 第2层级：应用
            List<TreeNode> listNode = new ArrayList<>(16);
            // 判断此应用的实体的管控标志、维度是否符合要求
            Map<String, String> ifSkipMap = this.getIfSkipMap();
            Set<String> appIdSet = new HashSet<>(16);
            while (finalDS.hasNext()) {
                Row row = finalDS.next();
                String entityNum = row.getString("entd_num");

                if (!this.ifCtrlAndMatchDim(entityNum, ifSkipMap)) {
                    continue;
                }

                String appId = row.getString("app_id");
                // The row's app id is replaced by its mapped value, which becomes the node id;
                // rows whose mapped ids agree share one node through the set below.
                appId = extAppAndOrgnlAppRel.get(appId);
                String id = appId + NODESUFFIX_APP;
                String num = row.getString("app_num");
                // 保证唯一性
                if (appIdSet.contains(id)) {
                    continue;
                }
                appIdSet.add(id);
                // The caption comes from app metadata looked up by app number.
                String name = AppMetadataCache.getAppInfo(num).getName().getLocaleValue();
                Long appIndustryId = row.getLong("app_industry");
                // A null or zero industry id, or an industry without a name, leaves the caption
                // unchanged; otherwise it reads, e.g., App(Industry).
                if(appIndustryId != null && appIndustryId != 0L){
                    String industryName = industryMap.get(appIndustryId);
                    if(StringUtils.isNotEmpty(industryName)){
                        name = name + "(" + industryName + ")";
                    }

                }

                // The parent id rebuilds the expanded cloud node's id from the cloud id, e.g. X
                // becomes X#cloud.
                TreeNode appNode = new TreeNode(parentNodeId + NODESUFFIX_CLOUD,
                        id, name, true);

                listNode.add(appNode);
            }

            // Saves the verdicts gathered here for later expansions, as addCloudNode does.
            permPageCacheUtil.put("pgcache_EntityCtrlDim",
                    SerializationUtils.toJsonString(ifSkipMap));

            if (listNode.size() > 0) {
                // Apps are ordered by node id, a string comparison, not by caption.
                listNode.sort(Comparator.comparing(TreeNode::getId));
                treeView.addNodes(listNode);
            }

        } finally {
            PermCommonUtil.closeDataSet(new DataSet[]{bizUnitRelFormDS, bizObjAppDS, entityDesignDS
                    , bizObjAppJoinEntityDesignDS, appEntDS, funcPermDS, appEntPermItemDS, entDS, appEntPermItemDS2
                    , cloudAppDS, finalDS});
        }
    }

    /**
     * 添加[实体]节点
     *
     * @param appId 该节点下对应的应用ID
     */
    // CHECKSTYLE:OFF
    public void addEntityNode(String appId) {
        // Loads level 3 for one app. The app and its extension apps are queried together, but
        // every entity node is filed under the given appId.
        List<String> forQueryAppIds = PermFormCommonUtil.getAllExtAppId(appId);
        // The app's own id is added to its extension ids, so the IN list below covers both.
        forQueryAppIds.add(appId);
        String algoKeyPrefix = this.getClass().getName() + ".addEntityNode.";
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
        try {

            bizUnitRelFormDS = DB.queryDataSet(algoKeyPrefix + "bizUnitRelFormDS", DBRoute.meta
                    , "SELECT fbizappid burf_appid, fformid burf_formid FROM t_meta_bizunitrelform");

            bizObjAppDS = DB.queryDataSet(algoKeyPrefix + "bizObjAppDS", DBRoute.permission
                    , "SELECT fbizappid entapp_appid, fbizobjid entapp_entnum FROM t_perm_bizobjapp");

            entityDesignDS = DB.queryDataSet(algoKeyPrefix + "entityDesignDS", DBRoute.meta
                    , "select fid ent_id, fnumber ent_num from t_meta_entitydesign");

            bizObjAppJoinEntityDesignDS = bizObjAppDS.join(entityDesignDS).on("entapp_entnum", "ent_num")
                    .select(new String[]{"entapp_appid", "ent_id"}).finish();

            appEntDS = bizUnitRelFormDS.union(bizObjAppJoinEntityDesignDS);

            // 为了保证 权限项里一定有数据，过滤一下
            funcPermDS = DB.queryDataSet(algoKeyPrefix + "funcPermDS", DBRoute.permission
                    , "select distinct funcperm.FDENTITYTYPEID funcperm_entid from t_perm_functionperm funcperm "
                    + " INNER JOIN t_perm_permitem permitem ON permitem.FID = funcperm.FPERMITEMID ");

            appEntPermItemDS = appEntDS.join(funcPermDS).on("burf_formid", "funcperm_entid")
                    .select(new String[]{"burf_appid"}, new String[]{"funcperm_entid"}).finish();

            StringBuilder sbEntSql = new StringBuilder()
                    .append(" select entd.FID entd_id, entd.fnumber entd_num ")
                    .append(" from t_meta_entitydesign entd ")
                    .append(" where entd.FISTEMPLATE = '0' ")
                    .append(" AND entd.FTYPE = '0' ");

            // Optional list of form numbers to show, from the page cache, turned into a quoted IN
            // list; e.g. ["a","b"] gives in ( 'a', 'b').
            String strShowFormNums = permPageCacheUtil.get(CACHE_SHOW_FORMNUMS);
            if (StringUtils.isNotEmpty(strShowFormNums)) {
                List<String> formNums = SerializationUtils.fromJsonString(strShowFormNums, List.class);
                String strFornum = "";
                StringBuilder strFornumBuilder = new StringBuilder();
                for (String formNum : formNums) {
                    strFornumBuilder.append(" '").append(formNum).append("',");
                }
                // 需要去掉 最后多一个逗号
                strFornum = strFornumBuilder.toString().substring(0, strFornumBuilder.toString().length() - 1);
                sbEntSql.append(" AND entd.fnumber in (").append(strFornum).append(')');
            }

            // Optional list of form numbers to hide, built the same way and applied with NOT IN.
            String strNotShowFormNums = permPageCacheUtil.get(CACHE_NOTSHOW_FORMNUMS);
            if (StringUtils.isNotEmpty(strNotShowFormNums)) {
                List<String> formnums = SerializationUtils.fromJsonString(strNotShowFormNums, List.class);
                String strFornum = "";
                StringBuilder strFornumBuilder = new StringBuilder();
                for (String formnum : formnums) {
                    strFornumBuilder.append(" '").append(formnum).append("',");
                }
                // 需要去掉 最后多一个逗号
                if (strFornumBuilder.length() > 0) {
                    strFornum = strFornumBuilder.toString().substring(0, strFornumBuilder.length() - 1);
                }
                sbEntSql.append(" AND entd.fnumber not in (").append(strFornum).append(')');
            }

            // 实体黑名单
            String appNumber = AppMetadataCache.getAppNumberById(appId);
            // The entity blacklist is looked up by the app's number and inserted as is inside NOT
            // IN.
            String formBlacklist = RunModeServiceHelper.getEntityNumFromBlacklist(appNumber);
            if (StringUtils.isNotEmpty(formBlacklist)) {
                sbEntSql.append(" AND entd.fnumber not in (").append(formBlacklist).append(')');
            }

            entDS = DB.queryDataSet(algoKeyPrefix + "entDS", DBRoute.meta, sbEntSql.toString());

            appEntPermItemDS2 = appEntPermItemDS.join(entDS).on("funcperm_entid", "entd_id")
                    .select(new String[]{"burf_appid"}, new String[]{"entd_num", "entd_id"}).finish();

            StringBuilder sbCloudAppSql = new StringBuilder()
                    .append("select app.fid app_id, app.fnumber app_num, app.findustry app_industry ")
                    .append(" from t_meta_bizapp app ")
                    .append(" INNER JOIN t_meta_bizcloud cloud ON cloud.FID = app.FBIZCLOUDID   ");

            // The id restriction follows the ON condition directly, so it becomes part of the join
            // condition; one '?' per id, e.g. three ids give in ( ? , ? , ? ).
            sbCloudAppSql.append(" AND app.FID in (");
            for (int i = 0; i < forQueryAppIds.size(); i++) {
                //拼接filterList条件，in（?,?...）
                sbCloudAppSql.append(" ? ");
                if(i != forQueryAppIds.size() - 1) {
                    sbCloudAppSql.append(',');
                }
            }

            sbCloudAppSql.append(')');

            cloudAppDS = DB.queryDataSet(algoKeyPrefix + "cloudAppDS", DBRoute.meta, sbCloudAppSql.toString(),
                    forQueryAppIds.toArray());

            // Only the entity number and id are kept; which app matched does not matter, because
            // the node id uses appId.
            finalDS = appEntPermItemDS2.join(cloudAppDS).on("burf_appid", "app_id")
                    .select(new String[]{"entd_num", "entd_id"}, new String[]{}).finish();

            // 第3层级：实体
            List<TreeNode> listNodeInMenu = new ArrayList<>(16);
            List<TreeNode> listNode = new ArrayList<>(16);

            Map<String, String> ifSkipMap = this.getIfSkipMap();

            // Duplicates are dropped by entity number before the control check, since one entity
            // can arrive through several apps or both link sources.
            Set<String> entityNumSet = new HashSet<>(16);

            while (finalDS.hasNext()) {
                Row row = finalDS.next();

                // 判断此实体的管控标志、维度是否符合要求
                String entityNum = row.getString("entd_num");

                // 保证唯一性
                if (entityNumSet.contains(entityNum)) {
                    continue;
                } else {
                    entityNumSet.add(entityNum);
                }

                // A duplicate row never reaches this check, so each entity is checked at most once
                // per call.
                if (!this.ifCtrlAndMatchDim(entityNum, ifSkipMap)) {
                    continue;
                }

                // Same id scheme as the search, e.g. 7|num@A#entity, where A is the expanded app
                // even when the row came from an extension app.
                String id = row.getString("entd_id") + "|" + entityNum + "@" + appId + NODESUFFIX_ENTITY;
                String name = PermFormCommonUtil.getRuntimeFormName(entityNum);

                // The parent id rebuilds the expanded node's id, e.g. A#app.
                TreeNode entityNode = new TreeNode(appId + NODESUFFIX_APP, id, name, true);

                listNode.add(entityNode);
            }

            // Menu order decides the first part of the listing: nodes whose entity appears in the
            // app's sorted menu move to listNodeInMenu, in menu order.
            List<AppMenuElement> listMenuNode = PermTreeUtil.getSortedMenuList(appId);
            // 由菜单Meta中获取表单的真正编码，作为 “真正的实体编码”
            PermFormCommonUtil.getFormNumFromMenuMeta(listMenuNode);

            for (AppMenuElement menuNode : listMenuNode) {
                String formNum = menuNode.getFormNumber();
                if (StringUtils.isEmpty(formNum)) {
                    continue;
                }
                String entityNum;
                // A form whose metadata cannot be read is logged and skipped; its entity node, if
                // any, stays among the sorted remainder.
                try {

                    // The menu names a form; its entity type id is the number compared with the
                    // number inside each node id.
                    entityNum = FormMetadataCache.getFormConfig(formNum).getEntityTypeId();
                } catch (Exception e) {
                    LOGGER.info(String.format(ResManager.loadKDString("读取%s的表单元数据信息时出错！", "AllFuncPermTreeUtil_2",
                            "hrmp-hbss-formplugin", new Object[0]), formNum));
                    continue;
                }

                if (StringUtils.isEmpty(entityNum)) {
                    continue;
                }

                // 应对普通表单方式：实体编码为 empty 时，此时应取 表单编码 当作实体编码
                if ("empty".equals(entityNum)) {
                    entityNum = menuNode.getFormNumber();
                }

                // Matches are removed through the iterator while looping, so each node is placed
                // at most once even when several menu entries reach the same entity.
                for (Iterator<TreeNode> iter = listNode.iterator(); iter.hasNext(); ) {
                    TreeNode treeNode = iter.next();

                    String entityNumFromTreeNode = treeNode.getId();
                    entityNumFromTreeNode = getEntityNumFromNodeId(entityNumFromTreeNode);

                    if (entityNumFromTreeNode != null && entityNumFromTreeNode.equals(entityNum)) {
                        listNodeInMenu.add(treeNode);
                        iter.remove();
                    }
                }
            }

            // Menu-ordered nodes are added before the remaining entities.
            if (listNodeInMenu.size() > 0) {
                treeView.addNodes(listNodeInMenu);
            }

            if (listNode.size() > 0) {

                // 按照当前语言的实体名称排序
                Collator cltr = Collator.getInstance(RequestContext.get().getLang().getLocale());
                // 排序
                listNode.sort(new Comparator<TreeNode>() {

                    @Override
                    public int compare(TreeNode o1, TreeNode o2) {
                        // Locale-aware comparison of the captions, following the collation rules
                        // of the request language rather than character codes.
                        return cltr.compare(o1.getText(), o2.getText());
                    }

                });

                // The sorted remainder is added after the menu-ordered nodes.
                treeView.addNodes(listNode);
            }

        } finally {
            PermCommonUtil.closeDataSet(new DataSet[]{bizUnitRelFormDS, bizObjAppDS, entityDesignDS
                    , bizObjAppJoinEntityDesignDS, appEntDS, funcPermDS, appEntPermItemDS, entDS, appEntPermItemDS2
                    , cloudAppDS, finalDS});
        }
    }
    // CHECKSTYLE:ON

    /**
     * 添加[权限项]节点
     *
     * @param parentNodeId 实体节点的ID（不含后缀），形如 实体ID|实体编码@应用ID
     */
    // CHECKSTYLE:OFF
    public void addPermItemNode(String parentNodeId) {

        String langStr = RequestContext.get().getLang().name();
        // parentNodeId is the entity node id without #entity, e.g. 7|num@A gives entity id 7 and
        // app id A; the '|' must be present for the first substring.
        String entityId = parentNodeId.substring(0, parentNodeId.indexOf('|'));
        String appId = parentNodeId.substring(parentNodeId.indexOf('@') + 1);
        // Extension apps of this app are queried alongside it.
        List<String> extAppIds = PermFormCommonUtil.getAllExtAppId(appId);
        String algoKeyPrefix = this.getClass().getName() + ".addEntityNode.";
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
        try {

            bizUnitRelFormDS = DB.queryDataSet(algoKeyPrefix + "bizUnitRelFormDS", DBRoute.meta
                    , "SELECT fbizappid burf_appid, fformid burf_formid FROM t_meta_bizunitrelform");

            bizObjAppDS = DB.queryDataSet(algoKeyPrefix + "bizObjAppDS", DBRoute.permission
                    , "SELECT fbizappid entapp_appid, fbizobjid entapp_entnum FROM t_perm_bizobjapp");

            entityDesignDS = DB.queryDataSet(algoKeyPrefix + "entityDesignDS", DBRoute.meta
                    , "select fid ent_id, fnumber ent_num from t_meta_entitydesign");

            bizObjAppJoinEntityDesignDS = bizObjAppDS.join(entityDesignDS).on("entapp_entnum", "ent_num")
                    .select(new String[]{"entapp_appid", "ent_id"}).finish();

            appEntDS = bizUnitRelFormDS.union(bizObjAppJoinEntityDesignDS);

            // Function permissions here also carry the permission item's localized name in the
            // request language and its number, used for the node caption and the ordering.
            funcPermDS = DB.queryDataSet(algoKeyPrefix + "funcPermDS", DBRoute.permission
                    , "select distinct funcperm.FDENTITYTYPEID funcperm_entid, funcperm.FID funcperm_id, "
                            + " permiteml.fid permiteml_id, permiteml.fname permiteml_name, permitem.fnumber permitem_num"
                            + " FROM t_perm_functionperm funcperm "
                            + " INNER JOIN t_perm_permitem permitem ON permitem.FID = funcperm.FPERMITEMID "
                            + " INNER JOIN t_perm_permitem_l permiteml ON (permiteml.FID = permitem.FID AND permiteml.FLOCALEID = ?) "
                    , new Object[]{langStr});

            appEntPermItemDS = appEntDS.join(funcPermDS).on("burf_formid", "funcperm_entid")
                    .select(new String[]{"burf_appid"}
                            , new String[]{"funcperm_entid", "funcperm_id", "permiteml_id", "permiteml_name", "permitem_num"}).finish();

            StringBuilder sbEntSql = new StringBuilder()
                    .append(" select entd.FID entd_id, entd.fnumber entd_num ")
                    .append(" from t_meta_entitydesign entd ")
                    .append(" where entd.FISTEMPLATE = '0' ")
                    .append(" AND entd.FTYPE = '0' ")
                    .append(" AND entd.FID = ? ");

            // Only the expanded entity, by id, with the same non-template and FTYPE '0' conditions
            // as the entity level.
            entDS = DB.queryDataSet(algoKeyPrefix + "entDS", DBRoute.meta
                    , sbEntSql.toString(), new Object[]{entityId});

            appEntPermItemDS2 = appEntPermItemDS.join(entDS).on("funcperm_entid", "entd_id")
                    .select(new String[]{"burf_appid", "funcperm_id", "permiteml_id", "permiteml_name", "permitem_num"}
                            , new String[]{}).finish();

            // The id conditions sit inside the join's ON clause: the app itself must be deployed
            // (status '2'), while extension apps, when there are any, are accepted by id alone.
            StringBuilder sbCloudAppSql = new StringBuilder()
                    .append("select app.fid app_id, app.fnumber app_num, app.findustry app_industry ")
                    .append(" from t_meta_bizapp app ")
                    .append(" INNER JOIN t_meta_bizcloud cloud ON cloud.FID = app.FBIZCLOUDID   ")
                    .append("AND ((app.FID = ? and app.FDEPLOYSTATUS = '2') ");

            // Placeholders are the app id first, then one per extension app, in the same order as
            // the '?' marks.
            List<Object> cloudAppParams = new ArrayList<>(16);
            cloudAppParams.add(appId);
            if (extAppIds.size() > 0) {
                sbCloudAppSql.append(" OR app.FID in (");
                for (int i = 0; i < extAppIds.size(); i++) {
                    String forQueryAppId = extAppIds.get(i);
                    //拼接filterList条件，in（?,?...）
                    sbCloudAppSql.append(" ? ");
                    cloudAppParams.add(forQueryAppId);
                    if(i != extAppIds.size() - 1) {
                        sbCloudAppSql.append(',');
                    }
                }
                sbCloudAppSql.append(')');
            }

            // Closes the parenthesis opened before the app id test, with or without the extension
            // list; e.g. no extensions give AND ((app.FID = ? and app.FDEPLOYSTATUS = '2') ).
            sbCloudAppSql.append(')');

            cloudAppDS = DB.queryDataSet(algoKeyPrefix + "cloudAppDS", DBRoute.meta
                    , sbCloudAppSql.toString(), cloudAppParams.toArray());

            // One row per function permission reachable through the app or one of its extension
            // apps.
            finalDS = appEntPermItemDS2.join(cloudAppDS).on("burf_appid", "app_id")
                    .select(new String[]{"funcperm_id", "permiteml_id", "permiteml_name", "permitem_num"}
                            , new String[]{"app_id"}).finish();

            // 第4层级：PermItem
            Map<String, String> permItemMap = new HashMap<>(16);
            List<TreeNode> listNode = new ArrayList<>(16);
            while (finalDS.hasNext()) {
                Row row = finalDS.next();

                // 因为权限项按照编码排序，所以这里存下节点ID与权限项编码的映射
                String id = new StringBuilder(row.getString("funcperm_id")).append("|").append(row.getString("permiteml_id"))
                        .append("@").append(appId).append(NODESUFFIX_PERMITEM).toString();
                // Node ids read funcperm id|permission item id@appId#permItem, e.g.
                // F1|P1@A#permItem, and use the expanded app id for every row.
                String name = row.getString("permiteml_name");
                String permItemNum = row.getString("permitem_num");

                // 将包含了权限项编码信息的ID，放置到映射中
                permItemMap.put(id, permItemNum);
                // Permission items are the bottom level: the last constructor flag is false only
                // here, and queryTreeNodeChildren does nothing for the #permItem suffix.
                TreeNode permItemNode = new TreeNode(parentNodeId + NODESUFFIX_ENTITY, id, name, false);

                listNode.add(permItemNode);

            }

            if (listNode.size() > 0) {

                // 按照 权限项编码 排序

                listNode.sort(new Comparator<TreeNode>() {

                    @Override
                    public int compare(TreeNode o1, TreeNode o2) {

                        String id1 = o1.getId();
                        String id2 = o2.getId();

                        String permItemNum1 = permItemMap.get(id1);
                        String permItemNum2 = permItemMap.get(id2);

                        // Each node's number is looked up by its id; compareTo is lexicographic,
                        // so numbers 2 and 10 order as 10 before 2.
                        return permItemNum1.compareTo(permItemNum2);
                    }

                });

                // 一次性添加
                treeView.addNodes(listNode);
            }

        } finally {
            // Every dataset is passed for closing whether the method returns normally or throws.
            PermCommonUtil.closeDataSet(new DataSet[]{bizUnitRelFormDS, bizObjAppDS, entityDesignDS
                    , bizObjAppJoinEntityDesignDS, appEntDS, funcPermDS, appEntPermItemDS, entDS, appEntPermItemDS2
                    , cloudAppDS, finalDS});
        }
    }
    // CHECKSTYLE:ON

}

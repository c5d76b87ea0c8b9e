/*
 * Reads organization structures, business-unit capabilities (view schemes) and their extension
 * records, and builds extension objects for organizations brought into a view. Structure lookups
 * go to bos_org_structure filtered by organization and view. getBosOrgStructureParentId fixes the
 * view number to 11. Capability lookups go to hbss_hrbuca. getBosChildViewDyByParentViewId walks
 * the parent links of an array already loaded, for example by getAllViewDy, so the tree is
 * resolved in memory without further queries. setBosViewDys looks up the tree root's structure and
 * then creates one unsaved hbss_hrbuviewext object per selected row.
 */
package kd.hr.hbss.bussiness.servicehelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbss.common.constants.HRBUConstants;

/**
 * 人力业务单元服务：业务单元能力（组织视图方案）、组织结构及其扩展信息的查询与组装
 */
public class HRBUExtServiceHelper {

    /**
     * 业务单元能力（组织视图方案的扩展）
     */
    private static final String ENTITY_HRBUCA = "hbss_hrbuca";

    /**
     * 组织结构（组织在某个视图方案中的位置）
     */
    private static final String ENTITY_ORG_STRUCTURE = "bos_org_structure";

    /**
     * 人力业务单元视图（编码11）中的组织扩展信息
     */
    private static final String ENTITY_HRBU_EXT = "hbss_hrbuext";

    /**
     * 各视图中的组织扩展信息
     */
    private static final String ENTITY_HRBU_VIEW_EXT = "hbss_hrbuviewext";

    /**
     * 人力业务单元视图编码
     */
    private static final String HRBU_VIEW_NUMBER = "11";

    private HRBUExtServiceHelper() {
    }

    /**
     * 组织在某个视图中的组织结构，不在该视图中时返回null
     */
    public static DynamicObject getBosOrgStructByBosOrg(String viewNumber, Object orgId) {
        // Both conditions must hold, and the view is matched by its number, not its id.
        QFilter filter = new QFilter("org.id", "=", orgId).and("view.number", "=", viewNumber);
        return new HRBaseServiceHelper(ENTITY_ORG_STRUCTURE).queryOne("id,org,parent,view,longnumber",
            new QFilter[] {filter});
    }

    /**
     * 组织在人力业务单元视图中的组织结构（含上级组织），没有时返回null
     */
    public static DynamicObject getBosOrgStructureParentId(Object orgId) {
        // The caller reads the parent organization from the parent field of the returned structure
        // row.
        return getBosOrgStructByBosOrg(HRBU_VIEW_NUMBER, orgId);
    }

    /**
     * 一个视图中的全部组织结构
     */
    public static DynamicObject[] getAllBosOrgStructureByView(Object viewId) {
        QFilter filter = new QFilter("view.id", "=", viewId);
        // Loads every structure of the view in one query. The parent and longnumber fields let
        // callers rebuild the tree.
        return new HRBaseServiceHelper(ENTITY_ORG_STRUCTURE).query("id,org,parent,longnumber", new QFilter[] {filter});
    }

    /**
     * 按组织结构id取组织结构，带id和org.id
     */
    public static DynamicObject[] getBosOrgStructuresByBosOrgs(List<Object> structIds) {
        // Whatever the parameter name says, the values are matched against the structure id.
        QFilter filter = new QFilter("id", "in", structIds);
        return new HRBaseServiceHelper(ENTITY_ORG_STRUCTURE).query("id,org", new QFilter[] {filter});
    }

    /**
     * 视图方案的编码，没有该方案时返回null
     */
    public static String getViewNumberById(Object viewId) {
        // A null id returns null without a query.
        if (viewId == null) {
            return null;
        }
        // The number is read from hbss_hrbuca, so viewId is a capability id.
        DynamicObject view = new HRBaseServiceHelper(ENTITY_HRBUCA).queryOne("number",
            new QFilter[] {new QFilter("id", "=", viewId)});
        return view == null ? null : view.getString("number");
    }

    /**
     * 业务单元能力，没有时返回null
     */
    public static DynamicObject getHrBuCaDyById(long hrBuCaId) {
        return new HRBaseServiceHelper(ENTITY_HRBUCA).queryOne(hrBuCaId);
    }

    /**
     * 全部业务单元能力（视图）
     */
    public static DynamicObject[] getAllViewDy() {
        return new HRBaseServiceHelper(ENTITY_HRBUCA).query("id,parent,finalparent", new QFilter[0]);
    }

    /**
     * 所有视图已使用的控制维度（业务职能）id，可修改
     */
    public static Set<Long> getAllViewControlFuncIds() {
        Set<Long> funcIds = new HashSet<>(16);
        for (DynamicObject view : new HRBaseServiceHelper(ENTITY_HRBUCA).query("hrbucafunc", new QFilter[0])) {
            long funcId = view.getLong("hrbucafunc.id");
            // Id 0 means the capability has no function, so it is skipped. The set removes
            // functions used by several capabilities.
            if (funcId != 0L) {
                funcIds.add(funcId);
            }
        }
        return funcIds;
    }

    /**
     * 以该视图为最上级视图的全部视图
     */
    public static DynamicObject[] getBosChildViewDyByFinalParentViewId(long finalParentViewId) {
        // Matches on finalparent only, so views at any depth under the top view are returned.
        QFilter filter = new QFilter("finalparent.id", "=", finalParentViewId);
        return new HRBaseServiceHelper(ENTITY_HRBUCA).query("id,parent,finalparent", new QFilter[] {filter});
    }

    /**
     * 在全部视图中递归找出一个视图的所有下级，放入childViews
     */
    public static void getBosChildViewDyByParentViewId(DynamicObject[] allViews, long parentViewId,
        List<DynamicObject> childViews) {
        for (DynamicObject view : allViews) {
            // The id check skips a view that is its own parent. The contains check keeps a view
            // reached twice from being added or walked again, which stops cycles from recursing
            // forever.
            if (view.getLong("parent.id") == parentViewId && view.getLong("id") != parentViewId
                && !childViews.contains(view)) {
                childViews.add(view);
                // The walk is depth first, so each child's descendants are appended right after
                // it. Example: with views 2 and 3 under 1 and view 4 under 2, listed in that
                // order, parent 1 gives [2, 4, 3].
                getBosChildViewDyByParentViewId(allViews, view.getLong("id"), childViews);
            }
        }
    }

    /**
     * 组织在人力业务单元视图中的扩展信息，没有时返回null
     */
    public static DynamicObject getHrbuExtByQueryListId(Object bosOrgId) {
        // Matches the extension by bosorg and reads only its id.
        return new HRBaseServiceHelper(ENTITY_HRBU_EXT).queryOne("id",
            new QFilter[] {new QFilter("bosorg.id", "=", bosOrgId)});
    }

    /**
     * 组织结构的视图扩展信息，没有时返回null
     */
    public static DynamicObject getHrBuViewExtByQueryListId(Object bosOrgStructId) {
        return new HRBaseServiceHelper(ENTITY_HRBU_VIEW_EXT).queryOne("id",
            new QFilter[] {new QFilter("bosorgstructure.id", "=", bosOrgStructId)});
    }

    /**
     * 把选中的组织组装成引入视图的扩展信息，上级为业务单元树的根组织；
     * 没有选中组织或根组织不在该视图中时返回null
     */
    public static DynamicObject[] setBosViewDys(ListSelectedRowCollection bosOrgRows, String viewNumber) {
        // No selection returns null, not an empty array.
        if (bosOrgRows == null || bosOrgRows.isEmpty()) {
            return null;
        }
        // The root organization must exist in the target view. Its org id becomes the editparent
        // of every new record.
        DynamicObject root = getBosOrgStructByBosOrg(viewNumber, HRBUConstants.TREE_ROOT_ID);
        if (root == null) {
            return null;
        }
        HRBaseServiceHelper viewExtHelper = new HRBaseServiceHelper(ENTITY_HRBU_VIEW_EXT);
        List<DynamicObject> viewExts = new ArrayList<>(bosOrgRows.size());
        for (ListSelectedRow row : bosOrgRows) {
            // Objects are only created here. Nothing is saved.
            DynamicObject viewExt = viewExtHelper.generateEmptyDynamicObject();
            // editname holds the selected row's primary key.
            viewExt.set("editname", row.getPrimaryKeyValue());
            viewExt.set("editparent", root.getLong("org.id"));
            viewExt.set("viewnumber", viewNumber);
            viewExts.add(viewExt);
        }
        return viewExts.toArray(new DynamicObject[0]);
    }
}

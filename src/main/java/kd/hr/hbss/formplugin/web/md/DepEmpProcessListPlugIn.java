/*
 * Drives an admin-org tree list: the left tree shows child orgs of a clicked node, and the right
 * list shows rows for the selected org subtree, with extra labor-relation values filled in per
 * row. On each page load, getData in the wrapped data provider looks up extra values for the
 * page's row ids and stores them in processDataMap. packageData then reads that map cell by cell,
 * so the data provider must run before the cells are formatted. getTreeViewCollection filters
 * children by the form's custom parameters and recomputes isleaf from sub-org counts.
 * buildNodeClickFilter turns a clicked node into a filter on that org and all its descendants.
 */
package kd.hr.hbss.formplugin.web.md;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.ListColumn;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.dao.factory.HRBaseDaoFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRStandardTreeList;
import kd.hr.hbss.bussiness.md.AdminOrgBusinesServiceHelper;
import kd.hr.hbss.bussiness.md.AdminOrgQueryParamInfo;
import kd.hr.hbss.formplugin.web.help.LaborTypeAndStatusDataHelp;

public class DepEmpProcessListPlugIn extends HRStandardTreeList {

    /**
     * Extra values per row id, each entry a map with typename, statusname and headsculpture keys;
     * it is replaced whole on each non-empty page, so it only covers the page most recently
     * loaded.
     */
    private Map<Long, Object> processDataMap = new HashMap<>();

    public DepEmpProcessListPlugIn() {
        super("haos_adminstruct", "100000", false);
    }


    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {

    }

    private ListColumn createListColumn(String key, String caption, int colIndex, boolean hyperLink) {
        ListColumn col = new ListColumn();
        col.setCaption(new LocaleString(caption));
        col.setKey(key);
        col.setListFieldKey(key);
        col.setHyperlink(hyperLink);
        col.setFieldName(key);
        col.setSeq(colIndex);
        col.setVisible(11);
        return col;
    }


    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection rows = super.getData(start, limit);
                // An empty page returns before the lookup, leaving the previous page's map in
                // place.
                if (rows.isEmpty()) {
                    return rows;
                }

                List<Long> rowIds = new ArrayList<>();
                for (DynamicObject row : rows) {
                    rowIds.add(row.getLong("id"));
                }

                if (!rowIds.isEmpty()) {
                    // Assigns a new map rather than merging, so ids from earlier pages drop out.
                    processDataMap = LaborTypeAndStatusDataHelp.querylaborrelTypeAndStatus(rowIds);
                }

                return rows;
            }
        });
    }

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);

        if (processDataMap == null) {
            return;
        }

        // packageData runs once per cell; the column's field key decides which of the overrides
        // below applies.
        AbstractColumnDesc columnDesc = (AbstractColumnDesc)e.getSource();
        Long rowId = (Long)e.getRowData().get("id");
        // A row id with no entry gives null, which skips all three overrides and keeps the value
        // set by super.packageData.
        Map extendMap=(Map)processDataMap.get(rowId);

        if ("laborreltype".equals(columnDesc.getFieldKey()) && extendMap != null) {
            e.setFormatValue(extendMap.get("typename"));
        }

        if ("laborrelstatus".equals(columnDesc.getFieldKey()) && extendMap != null) {
            e.setFormatValue(extendMap.get("statusname"));
        }

        if ("personphoto".equals(columnDesc.getFieldKey()) && extendMap != null) {
            // String.valueOf turns a null value into the text "null", which is why that literal is
            // checked below; a missing headsculpture therefore shows the default person image
            // path.
            String photo = String.valueOf(extendMap.get("headsculpture"));
            if (HRStringUtils.isEmpty(photo) || "null".equals(photo)) {
                photo = "/images/pc/emotion/default_person_82_82.png";
            }
            e.setFormatValue(photo);
        }

    }


    @Override
    protected DynamicObject getRootDynamicObject() {
        // Aliases adminorg.id and adminorg.name to id and name so the root node carries the org's
        // id rather than the structure row's id.
        String selectFields = "adminorg.id id, adminorg.name name,longnumber";
        QFilter filter = new QFilter("adminorg", "=", Long.valueOf(getRootId()));
        QFilter[] filters = {filter};
        DynamicObject rootDy = HRBaseDaoFactory.getInstance(getEntityName()).queryOriginalOne(selectFields, filters);
        return rootDy;
    }

    /**
     * 获取父节点下的树节点
     *
     *@param entityName 实体名
     * @param parentId 父节点id
     * @return 子节点集合
     */
    @Override
    protected DynamicObjectCollection getTreeViewCollection(String entityName, String parentId) {
        String selectFields = "adminorg.id id, adminorg.name name,parent,longnumber,isleaf";
        // parentId must parse as a long; Long.valueOf throws NumberFormatException otherwise.
        QFilter filter = new QFilter("parent", "=", Long.valueOf(parentId));
        Boolean isShowDepartmentParam = (Boolean)getView().getFormShowParameter().getCustomParam("IsShowDepartment");
        // Without custom parameters, departments are shown and disabled orgs are hidden.
        boolean isShowDepartment = isShowDepartmentParam == null ? true : isShowDepartmentParam;
        Boolean isShowDisableParam = (Boolean)getView().getFormShowParameter().getCustomParam("IsShowDisable");
        // 是否显示停用的组织
        boolean isShowDisable = isShowDisableParam == null ? false : isShowDisableParam;
        if (!isShowDisable) {
            filter.and(new QFilter("adminorg.enable", "!=", "0"));
        }

        QFilter[] filters = null;
        if(!isShowDepartment){
            // 不显示部门
            Set<Long> idSet = new HashSet<>();
            idSet.add(1020L);
            idSet.add(1010L);

            // With departments hidden, only orgs whose type's adminorgtypest is one of the two ids
            // in idSet are kept as children.
            QFilter companyTypeFilter = new QFilter("adminorg.adminorgtype.adminorgtypest", "in", idSet);
            filters = new QFilter[]{filter, companyTypeFilter};
        }else{
            filters = new QFilter[]{filter};
        }

        DynamicObjectCollection dynObjColl = HRBaseDaoFactory.getInstance(entityName).queryColl(selectFields, filters, "longnumber");
        List<String> orgIdList=this.getOrgIdList(dynObjColl);
        AdminOrgQueryParamInfo queryParamInfo = new AdminOrgQueryParamInfo(isShowDepartment, isShowDisable);
        // The stored isleaf is overwritten by a count built with the same department and disable
        // flags, so a node's expand state follows the filtered tree.
        this.resetIsLeafFieldOfDynamicObject(dynObjColl, orgIdList,queryParamInfo);
        return dynObjColl;
    }

    private List<String> getOrgIdList(DynamicObjectCollection dynObjColl) {
        List<String> orgIdList = new ArrayList<>(dynObjColl.size());
        for (int i = 0, size = dynObjColl.size(); i < size; i++) {
            // Ids are turned into strings because the sub-org count map is keyed by string id.
            orgIdList.add(String.valueOf(dynObjColl.get(i).get("id")));
        }
        return orgIdList;
    }


    private void resetIsLeafFieldOfDynamicObject(DynamicObjectCollection dynObjColl, List<String> orgIdList,AdminOrgQueryParamInfo queryParamInfo) {
        if (orgIdList.size() > 0) {
            Map<String, Integer> subOrgCountMap = AdminOrgBusinesServiceHelper.getSubAdminOrgCountMap(queryParamInfo,orgIdList);
            DynamicObject dynObj = null;
            for (int i = 0, size = dynObjColl.size(); i < size; i++) {
                dynObj = dynObjColl.get(i);
                long id = dynObj.getLong("id");
                // A node is a leaf unless its count is present and positive: a count of 3 gives
                // false, while 0 or no entry gives true.
                if (subOrgCountMap.get(String.valueOf(id)) != null && subOrgCountMap.get(String.valueOf(id)) > 0) {
                    dynObj.set("isleaf", Boolean.FALSE);
                } else {
                    dynObj.set("isleaf", Boolean.TRUE);
                }
            }
        }
    }

    /**
     * 获取单击左侧树节点面板，需要列表过滤的条件
     *
     *@param e
     * @return
     */
    @Override
    protected QFilter buildNodeClickFilter(final BuildTreeListFilterEvent e) {
        String focusNodeId = e.getNodeId().toString();
        QFilter nodeClicFilter = null;

        // Clicking the root builds no filter and returns null.
        if (!super.getTreeModel().getRoot().getId().equals(focusNodeId)) {
            QFilter focusNodeFilter = new QFilter("adminorg.id", "=", focusNodeId);
            DynamicObject focusNodeDy = HRBaseDaoFactory.getInstance(this.getEntityName()).queryOne("longnumber", focusNodeFilter);
            String focusNodeLongNumber = (String) focusNodeDy.get("longnumber");
            // Descendants have long numbers that start with the clicked node's number followed by
            // "!": "A!B" matches "A!B!C" but not "A!BC". The or adds the node itself.
            QFilter filter = new QFilter("longnumber", "like", focusNodeLongNumber + "!%");
            filter.or(focusNodeFilter);

            QFilter[] filters = {filter};
            DynamicObjectCollection dyColl = HRBaseDaoFactory.getInstance(this.getEntityName()).queryColl("adminorg.id adminorg", filters, null);
            List<Long> ids = new ArrayList<>(dyColl.size());
            for (int i = 0, size = dyColl.size(); i < size; i++) {
                ids.add(((DynamicObject) dyColl.get(i)).getLong("adminorg"));
            }
            // The list is then limited to the collected org ids.
            nodeClicFilter = new QFilter("adminorg.id", "in", ids);
        }
        return nodeClicFilter;
    }

}

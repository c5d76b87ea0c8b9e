/*
 * Serves the organization F7 tree list: it loads the root node record, keeps only enabled rows,
 * and installs a data provider that fills leader names into each row. When a tree node is clicked,
 * the list is narrowed to that organization and everything below it. To do this it reads the
 * clicked node's longnumber, queries every enabled organization whose longnumber extends it (or
 * that is the node itself), and turns the collected ids into an id-in filter. Clicking the root
 * filters only on enable.
 */
package kd.hr.hbss.formplugin.web.md;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.dao.factory.HRBaseDaoFactory;
import kd.hr.hbp.common.model.HRFilterFieldInfo;
import kd.hr.hbp.common.model.HRFilterFieldItemInfo;
import kd.hr.hbp.formplugin.web.HRAdminOrgTreeList;

/**
 * 组织F7树页面插件
 */
public class AdminOrgF7TreeListPlugIn extends HRAdminOrgTreeList {
    @Override
    protected DynamicObject getRootDynamicObject() {
        // The aliases expose adminorg's own id and name as plain id and name on the returned
        // object.
        String selectFields = "adminorg.id id, adminorg.name name,longnumber";
        // getRootId() is parsed as a long, so a non-numeric root id throws NumberFormatException.
        QFilter filter = new QFilter("adminorg", QCP.equals, Long.valueOf(getRootId()));
        QFilter[] filters = new QFilter[1];
        filters[0] = filter;
        DynamicObject rootDy = HRBaseDaoFactory.getInstance(getEntityName()).queryOriginalOne(selectFields, filters);
        return rootDy;
    }

    /**
     * 设置默认过滤
     *
     * @param e
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // This condition is added on top of whatever super.setFilter put on the event, so both
        // apply.
        QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
        e.addCustomQFilter(enableFilter);
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Replaces the default provider, so each loaded page gets its description filled with
        // leader names.
        args.setListDataProvider(new AdminOrgListLeaderDataProvider());
    }

    /**
     * 根据主数据Id引用具体的业务字段id的信息，供检查是否能够删除、禁用、作废使用，
     * 如果为null，就代表子类不使用检查
     */
    @Override
    protected HRFilterFieldInfo getHRFilterFieldInfo() {
        List<HRFilterFieldItemInfo> hrFilterFieldItemInfos = new ArrayList<>();
        // Links this entity's adminorg field to the referenced record's id for the delete, disable
        // and void checks.
        HRFilterFieldItemInfo hrFilterFieldItemInfo = new HRFilterFieldItemInfo("adminorg", "id");
        hrFilterFieldItemInfos.add(hrFilterFieldItemInfo);
        HRFilterFieldInfo hrFilterFieldInfo = new HRFilterFieldInfo(hrFilterFieldItemInfos);
        return hrFilterFieldInfo;
    }

    /**
     * 是否显示未启用
     *
     * @return true:显示，false：不显示
     */
    @Override
    protected boolean isShowUnUsing() {
        return false;
    }

    @Override
    protected QFilter buildNodeClickFilter(BuildTreeListFilterEvent e) {
        // The filter returned by super is discarded; only the one built below is returned.
        super.buildNodeClickFilter(e);
        // 获取焦点节点ID
        String focusNodeId = e.getNodeId().toString();
        QFilter nodeClicFilter = null;
        // 判断焦点节点是否为树根节点
        if (getTreeModel().getRoot().getId().equals(focusNodeId)) {
            // The root stands for the whole tree, so only the enable condition applies and there
            // is no subtree restriction.
            nodeClicFilter = new QFilter("enable", QCP.equals, "1");
        } else {
            // The node id must parse as a long and have a matching row, because its longnumber is
            // read without a null check.
            QFilter focusNodeFilter = new QFilter("adminorg.id", QCP.equals, Long.valueOf(focusNodeId));
            // 焦点节点选择的数据对象
            DynamicObject focusNodeDy = HRBaseDaoFactory.getInstance(this.getEntityName()).queryOne("longnumber", focusNodeFilter);
            // 焦点节点的LongNumber
            String focusNodeLongNumber = (String) focusNodeDy.get("longnumber");
            // The trailing "!" requires a separator, so for node "01!02" a row "01!02!05" matches
            // but "01!020" does not.
            QFilter filter1 = new QFilter("longnumber", QCP.like, focusNodeLongNumber + "!%");
            filter1.or(focusNodeFilter);
            // The or-filter is ANDed with this, so the clicked node itself is also excluded when
            // its adminorg is not enabled.
            QFilter enableFilter = new QFilter("adminorg.enable", QCP.equals, "1");
            QFilter[] filters = new QFilter[]{filter1, enableFilter};
            // 焦点节点下的行政组织集合
            DynamicObjectCollection dyColl = HRBaseDaoFactory.getInstance(this.getEntityName()).queryColl("adminorg.id adminorg", filters, null);
            // 焦点节点的子组织Id集合
            List<Long> ids = new ArrayList<>(dyColl.size());
            for (int i = 0, size = dyColl.size(); i < size; i++) {
                ids.add(((DynamicObject) dyColl.get(i)).getLong("adminorg"));
            }
            // Filters the list's own id by the adminorg ids gathered above.
            nodeClicFilter = new QFilter("id", QCP.in, ids);
        }
        return nodeClicFilter;
    }
}

/*
 * Drives a tree picker over the hjms_jobcls entity. The top node is read by the root id, each
 * node's children are read by parent id, and clicking a node narrows the list to that node and
 * everything under it. setFilter adds an enable = 1 condition on top of the base filter, so only
 * enabled records are listed.
 */
package kd.hr.hbss.formplugin.web.md;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.dao.factory.HRBaseDaoFactory;
import kd.hr.hbp.formplugin.web.HRStandardTreeList;

/**
 * @Description 工一级序列F7树形列表
 */

public class JobClsF7TreeListPlugin extends HRStandardTreeList {

    public JobClsF7TreeListPlugin(){
        super("hjms_jobcls", "1010", false);
    }

    /**
     * 获取虚拟的树根结点
     * @return 树根结点
     */
    @Override
    protected DynamicObject getRootDynamicObject(){
        String selectFields = "id, name name,longnumber";
        QFilter filter = new QFilter("id", "=", this.getRootId());
        QFilter[] filters = new QFilter[]{filter};
        // Reads only id, name and longnumber of the root record, which is enough to show the top
        // node and build its children.
        DynamicObject rootDy = HRBaseDaoFactory.getInstance(this.getEntityName()).queryOriginalOne(selectFields, filters);
        return rootDy;
    }


    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        QFilter enableFilter = new QFilter("enable", "=","1");
        e.addCustomQFilter(enableFilter);
    }

    @Override
    protected DynamicObjectCollection getTreeViewCollection(String entityName, String parentId) {
        String selectFields = " id, name,parent,longnumber,isleaf";
        QFilter filter = new QFilter("parent", "=", parentId);
        QFilter[] filters = new QFilter[]{filter};
        // Returns only the direct children of parentId, sorted by longnumber so siblings appear in
        // coded order.
        DynamicObjectCollection dyColl = HRBaseDaoFactory.getInstance(entityName).queryColl(selectFields,filters, "longnumber");
        return dyColl;
    }

    @Override
    protected QFilter buildNodeClickFilter(BuildTreeListFilterEvent e) {
        String focusNodeId = e.getNodeId().toString();
        QFilter filter = null;
        // Clicking the root returns a null filter, so no condition is added; any other node
        // matches itself and its descendants.
        if (!this.getTreeModel().getRoot().getId().equals(focusNodeId)) {
            QFilter focusNodeFilter = new QFilter("id","=",focusNodeId);
            DynamicObject focusNodeDy = HRBaseDaoFactory.getInstance(this.getEntityName()).queryOne("longnumber",focusNodeFilter);
            String focusNodeLongNumber = (String)focusNodeDy.get("longnumber");
            // The "!" separator keeps sibling codes apart. For example, a node with longnumber
            // 01!02 matches 01!02!05 here and itself through the id condition, but not 01!020.
            filter = new QFilter("longnumber", "like", focusNodeLongNumber + "!" + "%");
            filter.or(focusNodeFilter);
        }
        return filter;
    }


}

/*
 * Shows the hjms_jobcls tree as a picker and filters the list by the class that is clicked. Tree
 * nodes come from the same root lookup and child query by parent id as the class tree, and
 * setFilter keeps only enabled records. Clicking a class lists only the rows whose
 * jobgroup.jobcls.id equals that class.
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
 * @Description 序列F7树形列表
 */

public class JobF7TreeListPlugin extends HRStandardTreeList {

    public JobF7TreeListPlugin(){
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
        // Returns one level of children for parentId, ordered by longnumber.
        DynamicObjectCollection dyColl = HRBaseDaoFactory.getInstance(entityName).queryColl(selectFields,filters, "longnumber");
        return dyColl;
    }

    @Override
    protected QFilter buildNodeClickFilter(BuildTreeListFilterEvent e) {
        String focusNodeId = e.getNodeId().toString();
        QFilter filter = null;
        // The root gets an always-true 1 = 1 condition, so every enabled row is listed. Any other
        // node matches only rows whose group's class id is that node, and rows under its child
        // classes are not included.
        if (this.getTreeModel().getRoot().getId().equals(focusNodeId)) {
            filter = new QFilter("1", "=", "1");
        }else {
            filter = new QFilter("jobgroup.jobcls.id", "=", focusNodeId);
        }
        return filter;
    }


}

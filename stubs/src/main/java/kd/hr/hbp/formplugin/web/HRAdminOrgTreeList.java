// Stand-in for the HR base platform's admin-org tree list plug-in: a tree over the admin structure from the root org 100000.
package kd.hr.hbp.formplugin.web;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.dao.factory.HRBaseDaoFactory;
import kd.hr.hbp.common.model.HRFilterFieldInfo;

public class HRAdminOrgTreeList extends HRStandardTreeList {
    public HRAdminOrgTreeList() {
        super("haos_adminstruct", "100000", false);
    }

    /** The root org's structure row, with the org's id and name. */
    @Override
    protected DynamicObject getRootDynamicObject() {
        QFilter[] filters = {new QFilter("adminorg", "=", Long.valueOf(getRootId()))};
        return HRBaseDaoFactory.getInstance(getEntityName()).queryOriginalOne("adminorg.id id, adminorg.name name, longnumber",
            filters);
    }

    /** The orgs under a node in long-number order; orgs not enabled only when isShowUnUsing. */
    @Override
    protected DynamicObjectCollection getTreeViewCollection(String entityName, String parentId) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("parent", "=", Long.valueOf(parentId)));
        if (!isShowUnUsing()) {
            filters.add(new QFilter("adminorg.enable", "=", "1"));
        }
        return HRBaseDaoFactory.getInstance(entityName).queryColl("adminorg.id id, adminorg.name name, parent, longnumber, isleaf",
            filters.toArray(new QFilter[0]), "longnumber");
    }

    /** No filter of its own: the subclasses build the node's filter. */
    @Override
    protected QFilter buildNodeClickFilter(BuildTreeListFilterEvent e) {
        return null;
    }

    /** The references to check before a delete or disable; null when none are checked. */
    protected HRFilterFieldInfo getHRFilterFieldInfo() {
        return null;
    }

    /** The floating filter dialog's choices are kept, so that it opens with them again. */
    @Override
    public void closedCallBack(kd.bos.form.events.ClosedCallBackEvent e) {
        super.closedCallBack(e);
        if ("treefilteroperation".equals(e.getActionId()) && e.getReturnData() instanceof java.util.Map) {
            for (String key : new String[] {"chkshowdept", "chkshowdisable"}) {
                Object value = ((java.util.Map<?, ?>)e.getReturnData()).get(key);
                if (value != null) {
                    getPageCache().put(key, String.valueOf(value));
                }
            }
        }
    }

    /** Whether orgs that are not enabled show in the tree. */
    protected boolean isShowUnUsing() {
        return true;
    }
}

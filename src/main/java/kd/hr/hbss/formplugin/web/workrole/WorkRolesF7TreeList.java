/*
 * Tree list for an F7 picker over work roles grouped by admin org. The root node is read by admin
 * org id. Clicking any node other than the root filters the list to roles whose admin org is the
 * clicked org or an org below it, found through the long number path.
 */
package kd.hr.hbss.formplugin.web.workrole;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.dao.factory.HRBaseDaoFactory;
import kd.hr.hbp.formplugin.web.HRAdminOrgTreeList;

public class WorkRolesF7TreeList extends HRAdminOrgTreeList {

	protected DynamicObject getRootDynamicObject(){
		String selectFields = "adminorg.id id, adminorg.name name,longnumber";
		QFilter filter = new QFilter("adminorg", "=", Long.valueOf(getRootId()));
        QFilter[] filters = new QFilter[] { filter };
        DynamicObject rootDy = HRBaseDaoFactory.getInstance(getEntityName()).queryOriginalOne(selectFields, filters);
        return rootDy;
    }
	
	@Override
	protected QFilter buildNodeClickFilter(BuildTreeListFilterEvent e) {
		super.buildNodeClickFilter(e);
		String focusNodeId = e.getNodeId().toString();
		QFilter nodeClicFilter = null;
		// 如果不是根节点
		if (!this.getTreeModel().getRoot().getId().equals(focusNodeId)) {
			
			QFilter focusNodeFilter = new QFilter("adminorg.id","=",Long.valueOf( focusNodeId));
			DynamicObject focusNodeDy = HRBaseDaoFactory.getInstance(getEntityName()).queryOne("longnumber", focusNodeFilter);
			String focusNodeLongNumber = focusNodeDy.getString("longnumber");
			
			// Descendants have long numbers that start with the clicked org's long number followed
			// by "!". For a long number A!B, the pattern A!B!% matches A!B!C but not A!BC. The or
			// adds the clicked org itself.
			QFilter filter1 = new QFilter("longnumber", "like", focusNodeLongNumber + "!%");
	        filter1.or(focusNodeFilter);
	        QFilter[] filters = new QFilter[] { filter1 };
	        DynamicObjectCollection dyColl = HRBaseDaoFactory.getInstance(getEntityName()).queryColl("adminorg.id adminorg", filters,null);
	        java.util.List<Long> ids= new ArrayList<Long>(dyColl.size());
	        int size = dyColl.size();
	        for (int i = 0; i < size; i++) {
	            DynamicObject temp = dyColl.get(i);
	            ids.add(temp.getLong("adminorg"));
	        }
	        nodeClicFilter = new QFilter("adminorg.id","in",ids);
		}
		  // For the root node nodeClicFilter stays null, so no org condition is returned.
		  return  nodeClicFilter;
	  }

	  protected  boolean isShowUnUsing(){
	    return false;
	  }
}

/*
 * Restricts a list to the administrative organisation picked in a tree and every record beneath
 * it, and hides the unassigned node.
 */
package kd.hr.hbss.formplugin.web.md;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.dao.factory.HRBaseDaoFactory;
import kd.hr.hbp.formplugin.web.HRAdminOrgTreeList;

public class EmpQueryTreeListPlugIn extends HRAdminOrgTreeList implements ListRowClickListener {
	
	/**
	 * Clicking the root returns null, so the list is not filtered by organisation. For any other
	 * node, its longnumber is read, and each record whose longnumber starts with it plus "!", or
	 * whose adminorg is the node itself, adds its adminorg id to an in-filter.
	 */
	@Override
	protected QFilter buildNodeClickFilter(BuildTreeListFilterEvent e) {
		String focusNodeId = e.getNodeId().toString();
		QFilter nodeClicFilter = null;
		if(!this.getTreeModel().getRoot().getId().equals(focusNodeId)) {
			QFilter focusNodeFilter = new QFilter("adminorg.id", "=", Long.valueOf(focusNodeId));
			DynamicObject focusNodeDy = HRBaseDaoFactory.getInstance(this.getEntityName()).queryOne("longnumber", focusNodeFilter);
			String focusNodeLongNumber = (String) focusNodeDy.get("longnumber");
			// The "!" separator keeps siblings with a shared prefix out: for node A!B, A!B!C
			// matches but A!BC does not.
			QFilter filter = new QFilter("longnumber", "like", focusNodeLongNumber + "!%");
			filter.or(focusNodeFilter);
			QFilter[] filters = new QFilter[] { filter};
			DynamicObjectCollection dyColl = HRBaseDaoFactory.getInstance(this.getEntityName()).queryColl("adminorg.id adminorg", filters, null);
			List<Long> ids = new ArrayList<>(dyColl.size());
			int size = dyColl.size();
			for(int i = 0; i < size; i++) {
				ids.add(Long.valueOf(((DynamicObject)dyColl.get(i)).getLong("adminorg")));
				
			}
			nodeClicFilter = new QFilter("adminorg.id", "in", ids);
		}
		return nodeClicFilter;
	}
	
	//不显示未分配
	protected boolean isShowUnUsing() {
		return false;
	}

}

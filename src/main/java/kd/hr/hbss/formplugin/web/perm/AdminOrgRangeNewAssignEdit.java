/*
 * Ties the assignment plugin to a role whose id is kept in the page cache under hr_perm_role_id:
 * creating the form loads that role's saved scope, and a click saves it. The grid snapshot made
 * after picking organizations is stored in the page cache as adminorgList. Later changes to a
 * row's include or exclude field are copied into the matching entry there.
 */
package kd.hr.hbss.formplugin.web.perm;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.hr.hbp.common.cache.HRPageCache;
import kd.hr.hbp.common.util.HRStringUtils;

public class AdminOrgRangeNewAssignEdit extends AdminOrgRangeAssignPlugin {
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
	}
	/**
	 * Every click event this plugin receives saves the grid for the cached role id.
	 */
	@Override
	public void click(EventObject evt) {
		String roleId = (String)this.getPageCache().get("hr_perm_role_id");
		this.save(roleId);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		String roleId = (String) this.getPageCache().get("hr_perm_role_id");
		this.showEntityGrid(roleId);
	}

	@Override
	protected void putIntoCache(List<Map<String, Object>> list) {
		HRPageCache cache = new HRPageCache(this.getView());
		cache.put("adminorgList", list);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String fieldKey = e.getProperty().getName();
		if (HRStringUtils.equals("includesuborg", fieldKey)||HRStringUtils.equals("excludesuborg", fieldKey)) {
			this.updateHrbuCache(e);
		}
	}

	/**
	 * Finds the cached entry whose adminorg matches the changed row's organization id, comparing
	 * as strings because cached ids may be strings or Longs. It writes that row's current include
	 * and exclude values into the entry, stops at the first match, and puts the list back.
	 */
	private void updateHrbuCache(PropertyChangedArgs e) {
		ChangeData changeData = e.getChangeSet()[0];
		int index = changeData.getRowIndex();
		DynamicObject org = (DynamicObject)getModel().getValue("adminorg",index);
		String orgId = org.getString("id");
		HRPageCache cache = new HRPageCache(this.getPageCache());
		List<Map<String, Object>> orgList = cache.get("adminorgList", List.class);
		List<Map<String, Object>> org4cacheList = cache.get("adminorgList", List.class);
		int size = orgList.size();
		for (int i = 0; i < size; ++i) {
			Map<String, Object> map = (Map)orgList.get(i);
			String tempId = map.get("adminorg").toString();
			if (HRStringUtils.equals(orgId, tempId)) {
				Map<String, Object> orgMap = (Map)org4cacheList.get(i);
				orgMap.put("includesuborg", getModel().getValue("includesuborg",index));
				orgMap.put("excludesuborg", getModel().getValue("excludesuborg",index));
				break;
			}
		}
		cache.put("adminorgList", (List<Map<String,Object>>)org4cacheList);
	}
}

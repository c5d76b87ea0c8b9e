/*
 * Edits the list of administrative organizations assigned to a role on an HR permission form and
 * writes it to the role-organization tables. Toolbar clicks either open a modal multi-select list
 * of organizations not yet in the grid or delete the selected grid rows, and a delete is cancelled
 * when nothing is selected. Picked organizations come back through closedCallBack and are merged
 * into the grid. Each row's include-subordinates flag decides whether its exclude-subordinates
 * field is editable, and the exclude picker only offers organizations whose parent is that row's
 * organization. Subclasses supply the role id and call showEntityGrid to load and save to persist,
 * while putIntoCache is a hook that does nothing here.
 */
package kd.hr.hbss.formplugin.web.perm;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.DBServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hbss.bussiness.servicehelper.perm.RoleServiceHelper;

public class AdminOrgRangeAssignPlugin extends HRDataBaseEdit implements BeforeF7SelectListener {

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propName = e.getProperty().getName();
		// Only the include-subordinates checkbox drives the lock: the row's exclude-subordinates
		// field is enabled when the new value is Boolean TRUE, and disabled for false or null.
		// Only the first entry of the change set is read, so its row index decides which row is
		// updated.
		if (HRStringUtils.equals(propName, "includesuborg")) {
			ChangeData[] changData = e.getChangeSet();
			int rowIndex = changData[0].getRowIndex();
			getView().setEnable(Boolean.TRUE.equals(changData[0].getNewValue()), rowIndex, new String[]{"excludesuborg"});
			getView().updateView("adminorglist", rowIndex);
			RoleServiceHelper.setEditStatus(this.getPageCache());
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Hooks the organization toolbar for add and delete, and makes this plugin the F7 listener
		// of the exclude field so beforeF7Select can narrow that field's list.
		Toolbar adminOrgToolBar = (Toolbar) this.getControl("bar_adminorg");
		adminOrgToolBar.addItemClickListener(this.adminorgItemListener());
		BasedataEdit excludesuborg = this.getView().getControl("excludesuborg");
		excludesuborg .addBeforeF7SelectListener(this);
	}

	/**
	 * Returns true, after showing a tip, when no grid row is selected; beforeItemClick uses it to
	 * cancel a delete that has nothing to act on.
	 */
	private boolean ifNoOneSelected() {
		EntryGrid orgList = (EntryGrid) this.getControl("adminorglist");
		int[] rows = orgList.getSelectRows();
		boolean result = false;
		if (rows.length == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据", "AdminOrgRangeAssignPlugin_0", "hrmp-hbss-formplugin", new Object[0]));
			result = true;
		}
		return result;
	}

	private void delData() {
		EntryGrid orgList = (EntryGrid) this.getControl("adminorglist");
		int[] rows = orgList.getSelectRows();
		this.getModel().deleteEntryRows("adminorglist", rows);
		// Resets the grid selection once the rows are removed, since the old indexes no longer
		// point at the same rows.
		orgList.selectRows(-1);
	}

	private ItemClickListener adminorgItemListener() {
		ItemClickListener listener = new ItemClickListener() {
			@Override
			public void beforeItemClick(BeforeItemClickEvent evt) {
				String itemKey = evt.getItemKey();
				boolean ifNeedCancel = false;
				// Only the delete button is checked before the click; any other key passes through
				// uncancelled.
				switch (itemKey) {
					case "btn_del_adminorg": {
						ifNeedCancel = AdminOrgRangeAssignPlugin.this.ifNoOneSelected();
						break;
					}
					default: {
						break;
					}
				}
				if (ifNeedCancel) {
					evt.setCancel(true);
				}
			}

			public void itemClick(ItemClickEvent evt) {
				String itemKey = evt.getItemKey();
				switch (itemKey) {
					case "btn_new_adminorg": {
						AdminOrgRangeAssignPlugin.this.selAdminOrg();
						break;
					}
					case "btn_del_adminorg": {
						RoleServiceHelper.setEditStatus(AdminOrgRangeAssignPlugin.this.getPageCache());
						AdminOrgRangeAssignPlugin.this.delData();
						break;
					}
					default: {
						break;
					}
				}

			}
		};
		return listener;
	}

	/**
	 * Builds a "not in" filter from the organization ids already in the grid, so the picker only
	 * offers new ones. With rows holding orgs 10 and 20 the filter is id not in (10, 20); with an
	 * empty grid it stays null and the whole list is shown.
	 */
	private void selAdminOrg() {
		DynamicObjectCollection coll = this.getModel().getEntryEntity("adminorglist");
		QFilter filter = null;
		if (coll.size() > 0) {
			Long[] adminorgs = null;
			adminorgs = new Long[coll.size()];
			int size = coll.size();
			for (int i = 0; i < size; i++) {
				adminorgs[i] = (coll.get(i)).getLong("adminorg.id");
			}
			filter = new QFilter("id", "not in", adminorgs);
		}
		showF7Form(filter, "hbss_adminorg", true);
	}

	/**
	 * Opens the entity's list as a modal, untitled picker with the given filter, and uses the
	 * entity name as the callback action id that closedCallBack matches on return.
	 */
	protected void showF7Form(QFilter qFilter, String entityName, boolean isMultiSelect) {
		ListShowParameter fsp = ShowFormHelper.createShowListForm(entityName, true, 0, true);
		fsp.setCloseCallBack(new CloseCallBack(this, entityName));
		fsp.getOpenStyle().setShowType(ShowType.Modal);
		fsp.setMultiSelect(isMultiSelect);
		fsp.getListFilterParameter().setFilter(qFilter);
		fsp.setShowTitle(false);
		fsp.setHasRight(true);
		fsp.setCloseCallBack(new CloseCallBack(this, entityName));
		this.getView().showForm(fsp);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String actionId = e.getActionId();
		// Only reacts to the organization picker and only when it returned selected rows; the
		// instanceof check also rejects a null result. Each row's primary key is read as a Long.
		if ("hbss_adminorg".equals(actionId) && e.getReturnData() instanceof ListSelectedRowCollection) {
			ListSelectedRowCollection col = (ListSelectedRowCollection) e.getReturnData();
			List<Long> list = Lists.newArrayListWithExpectedSize(col.size());
			for (ListSelectedRow row : col) {
				Long dimObjId = (Long) row.getPrimaryKeyValue();
				list.add(dimObjId);
			}
			this.fillEntry(list);
			RoleServiceHelper.setEditStatus(this.getPageCache());
		}
	}

	private void fillEntry(List<Long> list) {
		this.fillDimObjList(list);
	}

	/**
	 * Rebuilds the whole grid so new picks come first. Existing rows are snapshotted (org id and
	 * both flags) and the entry is cleared. The picked ids then fill rows 0 to n-1 with
	 * include-subordinates false and exclude locked, and the snapshot rows are appended in their
	 * old order. An exclude value is restored only when its row's include flag was true. For
	 * example, grid A,B plus picks C,D,E ends as C,D,E,A,B. A parallel list of maps goes to
	 * putIntoCache.
	 */
	private void fillDimObjList(List<Long> list) {
		DynamicObjectCollection adminorgColl = getModel().getEntryEntity("adminorglist");
		List<Map<String, Object>> tempList = Lists.newArrayListWithExpectedSize(adminorgColl.size());
		for (DynamicObject adminorgId : adminorgColl) {
			Map<String, Object> tempMap = Maps.newHashMapWithExpectedSize(2);
			tempMap.put("orgId", adminorgId.getLong("adminorg.id"));
			tempMap.put("includesuborg", adminorgId.get("includesuborg"));
			tempMap.put("excludesuborg", adminorgId.get("excludesuborg"));
			tempList.add(tempMap);
		}
		getModel().deleteEntryData("adminorglist");
		getModel().batchCreateNewEntryRow("adminorglist", list.size());
		List<Map<String, Object>> orgList = Lists.newArrayListWithExpectedSize(list.size());
		int size = list.size();
		for (int i = 0; i < size; ++i) {
			Map<String, Object> tempOrg = Maps.newHashMapWithExpectedSize(3);
			Long orgId = (Long) list.get(i);
			tempOrg.put("adminorg", orgId.toString());
			tempOrg.put("includesuborg", "0");
			orgList.add(tempOrg);
			getModel().setValue("adminorg", orgId, i);
			getModel().setValue("includesuborg", Boolean.FALSE, i);
			getView().setEnable(Boolean.FALSE, i, new String[]{"excludesuborg"});
		}
		size = tempList.size();
		for (int i = 0; i < size; ++i) {
			int index = getModel().createNewEntryRow("adminorglist");
			Map<String, Object> tempOrg = Maps.newHashMapWithExpectedSize(3);
			Map<String, Object> org = tempList.get(i);
			Object orgId = org.get("orgId");
			Boolean includesuborg = (Boolean) org.get("includesuborg");
			Object excludesuborg = org.get("excludesuborg");
			tempOrg.put("adminorg", orgId);
			tempOrg.put("includesuborg", includesuborg);
			tempOrg.put("excludesuborg", excludesuborg);
			orgList.add(tempOrg);
			getModel().setValue("adminorg", orgId, index);
			getModel().setValue("includesuborg", includesuborg, index);
			if(includesuborg){
				getView().setEnable(Boolean.TRUE, index, new String[]{"excludesuborg"});
				getModel().setValue("excludesuborg", excludesuborg, index);
			}else{
				getView().setEnable(Boolean.FALSE, index, new String[]{"excludesuborg"});
			}
		}
		putIntoCache((List<Map<String, Object>>) orgList);
	}

	protected void putIntoCache(List<Map<String, Object>> list) {

	}

	/**
	 * Replaces the role's organization scope as a whole. Existing hbss_roleorg rows for the role
	 * with permfile 0 are deleted along with their hbss_roleorgexclude children. Then one roleorg
	 * row per grid row is created with a pre-generated id, orgtype 1 and the include flag as
	 * containssub.
	 */
	protected void save(String roleId) {
		// 把界面管理范围的值，增删改到基础表里
		List<Map<String, String>> excludesuborgIdList = Lists.newArrayListWithExpectedSize(16);
		HRBaseServiceHelper ogrHelper = new HRBaseServiceHelper("hbss_roleorg");
		HRBaseServiceHelper excludesuborgHelper = new HRBaseServiceHelper("hbss_roleorgexclude");
		QFilter[] roleFilters = new QFilter[]{new QFilter("role", "=", roleId), new QFilter("permfile", "=", "0")};
		DynamicObject[] ids = ogrHelper.query("id", roleFilters);
		List<Object> pkids = Lists.newArrayListWithExpectedSize(ids.length);
		for (DynamicObject id : ids) {
			pkids.add(id.get("id"));
		}
		// Exclusions are deleted first, by the roleorg ids queried just above, because once the
		// roleorg rows are deleted that query could not find them.
		excludesuborgHelper.deleteByFilter(new QFilter[]{new QFilter("roleorg", "in", pkids)});
		ogrHelper.deleteByFilter(roleFilters);
		DynamicObjectCollection saveDyColl = new DynamicObjectCollection();
		DynamicObjectCollection adminOrgColl = getModel().getEntryEntity("adminorglist");
		long[] roleOrgIds = DBServiceHelper.genLongIds("hbss_roleorg", adminOrgColl.size());
		for (int i = 0; i < adminOrgColl.size(); ++i) {
			DynamicObject row = (DynamicObject) adminOrgColl.get(i);
			Long strDimObjId = row.getLong("adminorg.id");
			Boolean includesuborg = row.getBoolean("includesuborg");
			DynamicObject dy = ogrHelper.generateEmptyDynamicObject();
			dy.set("id", roleOrgIds[i]);
			dy.set("role", roleId);
			dy.set("org", strDimObjId);
			dy.set("orgtype", "1");
			dy.set("permfile", "0");
			dy.set("containssub", includesuborg);
			saveDyColl.add(dy);
			// 把排除下级结构存到中间表
			DynamicObjectCollection excludesuborgColl = row.getDynamicObjectCollection("excludesuborg");
			if (excludesuborgColl.size() > 0) {
				for (DynamicObject obj : excludesuborgColl) {
					DynamicObject selectDy = (DynamicObject) obj.get("fbasedataid");
					Map<String, String> map = Maps.newHashMapWithExpectedSize(1);
					map.put("orgId", selectDy.getString("id"));
					map.put("pkid", dy.getString("id"));
					excludesuborgIdList.add(map);
				}
			}
		}
		// 保存排除下级结构
		DynamicObjectCollection excludeOrgDyColl = new DynamicObjectCollection();
		long[] excludeOrgIds = DBServiceHelper.genLongIds("hbss_roleorgexclude", excludesuborgIdList.size());
		int index = 0;
		for (Map<String, String> exOrg : excludesuborgIdList) {
			DynamicObject dy = excludesuborgHelper.generateEmptyDynamicObject();
			dy.set("id", excludeOrgIds[index]);
			dy.set("org", exOrg.get("orgId"));
			dy.set("roleorg", exOrg.get("pkid"));
			excludeOrgDyColl.add(dy);
			index++;
		}
		if (excludeOrgDyColl.size() > 0) {
			excludesuborgHelper.save(excludeOrgDyColl);
		}
		ogrHelper.save(saveDyColl);
	}

	/**
	 * Loads the role's saved scope into the grid. Exclusions are grouped into a map by their
	 * roleorg id. Then one grid row is created per roleorg row and filled with its org and
	 * containssub flag, plus its excluded orgs when the map holds any for that row's id.
	 */
	protected void showEntityGrid(String roleId) {
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_roleorg");
		QFilter[] roleFilter = new QFilter[]{new QFilter("role", "=", roleId), new QFilter("permfile", "=", 0L)};
		DynamicObject[] ids = serviceHelper.query("id", roleFilter);
		List<Object> pkids = Lists.newArrayListWithExpectedSize(ids.length);
		for (DynamicObject id : ids) {
			pkids.add(id.get("id"));
		}
		HRBaseServiceHelper excludesuborgHelper = new HRBaseServiceHelper("hbss_roleorgexclude");
		DynamicObject[] orgs = excludesuborgHelper.query("roleorg,org", new QFilter[]{new QFilter("roleorg", "in", pkids)});
		Map<Long, List<Object>> excOrg = Maps.newHashMap();
		for (DynamicObject dy : orgs) {
			if (Objects.isNull(excOrg.get(dy.getLong("roleorg")))) {
				List<Object> excOrgList = new ArrayList<Object>(16);
				excOrgList.add(dy.get("org"));
				excOrg.put(dy.getLong("roleorg"), excOrgList);
			} else {
				excOrg.get(dy.getLong("roleorg")).add(dy.get("org"));
			}
		}
		DynamicObject[] adminorgEntrys = serviceHelper.query("org, orgtype, role, containssub, id, permfile", roleFilter);
		if(adminorgEntrys.length > 0){
			getModel().batchCreateNewEntryRow("adminorglist", adminorgEntrys.length);
			// Rows were created in one batch, so tag walks them by position in query order.
			int tag = 0;
			for (DynamicObject adminorgEntry : adminorgEntrys) {
				getModel().setValue("adminorg", adminorgEntry.getLong("org") , tag);
				getModel().setValue("includesuborg", adminorgEntry.getBoolean("containssub"), tag);
				if (!CollectionUtils.isEmpty(excOrg.get(adminorgEntry.getLong("id")))) {
					getModel().setValue("excludesuborg", excOrg.get(adminorgEntry.getLong("id")).toArray(), tag);
				}
				tag++;
			}
		}
		this.getView().sendFormAction(this.getView());
	}
	@Override
	public void beforeF7Select(BeforeF7SelectEvent e){
		DynamicObject currentDy = getModel().getEntryRowEntity("adminorglist", e.getRow());
		ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
		QFilter idFilter = new QFilter("parent", "=", currentDy.get("adminorg.id"));
		showParameter.getListFilterParameter().getQFilters().add(idFilter);
	}
}

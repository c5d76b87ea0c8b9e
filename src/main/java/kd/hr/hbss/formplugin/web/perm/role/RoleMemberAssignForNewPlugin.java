/*
 * Keeps a role's members as a page-cached list of string maps under "memberList" and redraws the
 * "memberentry" grid from that list. Adding members either opens the "hbss_assignrole4new" form in
 * a new main tab, when "property" is "1", or opens a multi-select picker over enabled
 * "hbss_userpermfile" records. closedCallBack sends each closed form to a handler by its action
 * id. Before the grid is rebuilt, each member map is filled in with department and position from
 * the user's non-part-time job entry. Deletion removes the selected members from the cached list
 * and then rebuilds the grid the same way.
 */
package kd.hr.hbss.formplugin.web.perm.role;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRPageCache;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 角色成员分配界面
 *
 */
public class RoleMemberAssignForNewPlugin extends RoleMemberAssignPlugin {

	/**
	 * Used only to log a JSON parsing failure while reading business units from the page cache.
	 */
	private static final Log LOGGER = LogFactory.getLog(RoleMemberAssignForNewPlugin.class);

	@Override
	protected void newMember() {
		// Adding members is refused until the page cache yields at least one business unit.
		List<Map<String, Object>> hrbuColl = getHrbuFromCache();
		if (Objects.isNull(hrbuColl) || hrbuColl.size() == 0) {
			// 请先设置业务单元
			this.getView().showTipNotification(
				ResManager.loadKDString("请先设置业务单元！", "RoleMemberAssignForNewPlugin_0", "hrmp-hbss-formplugin", new Object[0]));
			return;
		}

		String property = (String)this.getModel().getValue("property");
		// Only "1" opens the assignment form; any other value, including null, opens the picker
		// instead.
		if (HRStringUtils.equals(property, "1")) {
			Map<String, Object> params = Maps.newHashMapWithExpectedSize(1);
			params.put("option", "newmember");
			this.showDynamicForm("hbss_assignrole4new", params, new CloseCallBack(this, "hbss_assignrole4new"),
				ShowType.MainNewTabPage);
		} else {
			DynamicObjectCollection memberColl = this.getModel().getEntryEntity("memberentry");
			// When members already exist, an exclusion condition is added to the "permfileenable"
			// condition.
			QFilter filter = new QFilter("permfileenable", "=", "1");
			// Members already in the grid are left out of the picker; for example, rows with
			// permfile ids 10 and 11 give permfileenable = 1 and id not in [10, 11].
			if (memberColl.size() > 0) {
				List<Long> list = Lists.newArrayListWithExpectedSize(memberColl.size());
				memberColl.forEach(member -> list.add(member.getLong("permfile.id")));
				filter = filter.and(new QFilter("id", "not in", list));
			}
			Map<String, Object> params = Maps.newHashMapWithExpectedSize(4);
			params.put("qFilter", filter);
			params.put("entityName", "hbss_userpermfile");
			params.put("isMultiSelect", Boolean.TRUE);
			// 请选择角色成员
			params.put("caption", ResManager.loadKDString("请选择角色成员", "RoleMemberAssignForNewPlugin_1", "hrmp-hbss-formplugin", new Object[0]));
			// closedCallBack handles the picker's result under the action id "hbss_userpermfile".
			this.showF7FormWithCustParam(params);
		}
	}

	@Override
	protected void showAssignForm(Map<String, Object> params) {
		// Uses the same callback id as newMember, so closing this form is also handled by
		// handleMemberData.
		this.showDynamicForm("hbss_assignrole4new", params, new CloseCallBack(this, "hbss_assignrole4new"),
				ShowType.MainNewTabPage);
	}

	/**
	 * The empty override means no inherited showMember behaviour runs on this form.
	 */
	@Override
	protected void showMember() {
	}

	@Override
	protected void refresh() {
		super.refresh();
	}

	@Override
	protected void delMember() {
		List<String> selectIds = this.getCurSelDimObjIds();
		if (selectIds.size() == 0) {
			return;
		}
		HRPageCache cache = new HRPageCache(this.getView());
		List memberList = cache.get("memberList", List.class);
		// With no cached list, the whole grid is cleared whatever rows were selected.
		if (Objects.isNull(memberList) || memberList.size() == 0) {
			this.getModel().deleteEntryData("memberentry");
			return;
		}

		// Each selected id removes at most its first matching entry. The break is needed because
		// remove shifts later items and leaves the loop's size stale; for example, in [A, B, C],
		// selecting B removes index 1 and stops.
		for (String selectedId : selectIds) {
			int size = memberList.size();
			for (int i = 0; i < size; i++) {
				Object object = memberList.get(i);
				Map<String, String> permfileMap = (Map) object;
				String permfile = permfileMap.get("permfile");
				if (HRStringUtils.equals(permfile, selectedId)) {
					memberList.remove(i);
					break;
				}
			}
		}

		// Rows are recreated in list order, so row index tag lines up with the list position.
		this.getModel().deleteEntryData("memberentry");
		int size = memberList.size();
		int tag = 0;
		if (size > 0) {
			this.getModel().batchCreateNewEntryRow("memberentry", size);
			// Department and position are added to the maps before the row values are copied from
			// them.
			this.getRoleMemberWithPosition((List) memberList);

			for (Object permfile : memberList) {
				Map<String, String> map = (Map) permfile;
				this.getModel().setValue("permfile", map.get("permfile"), tag);
				this.getModel().setValue("permfileuser", map.get("user"), tag);
				this.getModel().setValue("dataproperty", map.get("property"), tag);
				this.getModel().setValue("position", map.get("position"), tag);
				this.getModel().setValue("dpt", map.get("dpt"), tag);
				this.getModel().setValue("hypviewdetail", ResManager.loadKDString("查看", "RoleMemberAssignForNewPlugin_2", "hrmp-hbss-formplugin", new Object[0]), tag);
				this.getModel().setValue("hypsetting", ResManager.loadKDString("设置", "RoleMemberAssignForNewPlugin_3", "hrmp-hbss-formplugin", new Object[0]), tag);
				++tag;
			}
		}

		// Writing the reduced list back lets later adds and deletes start from it.
		cache.put("memberList", memberList);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// A "step" of "assignmember" opens the member tab once the data is bound; other values do
		// nothing.
		String step = (String) this.getView().getFormShowParameter().getCustomParam("step");
		if (HRStringUtils.isNotEmpty(step)) {
			switch (step) {
				case "assignmember":
					this.assignMember();
					break;
				default:
					break;
			}

		}
	}

	private List<String> getCurSelDimObjIds() {
		List<String> dimObjIds = new ArrayList(16);
		EntryGrid eg = (EntryGrid) this.getControl("memberentry");
		int[] rows = eg.getSelectRows();
		// When no rows are selected, an empty list is returned.
		if (rows != null && rows.length != 0) {
			for (int i = 0; i < rows.length; i++) {
				DynamicObject permfile = (DynamicObject) this.getModel().getValue("permfile", rows[i]);
				String strDimObjId = permfile.getString("id");
				if (StringUtils.isNotEmpty(strDimObjId)) {
					dimObjIds.add(strDimObjId);
				}
			}
			
			return dimObjIds;
		} else {
			return dimObjIds;
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String actionId = e.getActionId();
		switch (actionId) {
			case "hbss_userpermfile":
				// Return data of any other kind, including null, is ignored.
				if (e.getReturnData() instanceof ListSelectedRowCollection) {
					ListSelectedRowCollection col = (ListSelectedRowCollection) e.getReturnData();
					this.handlePermfilef7(col);
				}
				break;
			case "hbss_assignrole4new":
				this.handleMemberData();
				break;
			default:
				break;
		}
	}

	private void handleMemberData() {
		HRPageCache cache = new HRPageCache(this.getView());
		List<Map<String, String>> memberList = (List)cache.get("memberList", List.class);
		// An empty or missing cached list leaves the grid as it is.
		if (Objects.isNull(memberList) || memberList.size() == 0) {
			return;
		}

		this.getRoleMemberWithPosition(memberList);
		this.getModel().deleteEntryData("memberentry");
		int tag = 0;
		this.getModel().batchCreateNewEntryRow("memberentry", memberList.size());

		for (Map<String, String> permfile : memberList) {
			this.getModel().setValue("permfile", permfile.get("permfile"), tag);
			this.getModel().setValue("permfileuser", permfile.get("user"), tag);
			this.getModel().setValue("dataproperty", permfile.get("property"), tag);
			this.getModel().setValue("position", permfile.get("position"), tag);
			this.getModel().setValue("dpt", permfile.get("dpt"), tag);
			this.getModel().setValue("hypviewdetail", ResManager.loadKDString("查看", "RoleMemberAssignForNewPlugin_2", "hrmp-hbss-formplugin", new Object[0]), tag);
			this.getModel().setValue("hypsetting", ResManager.loadKDString("设置", "RoleMemberAssignForNewPlugin_3", "hrmp-hbss-formplugin", new Object[0]), tag);
			++tag;
		}
	}

	/**
	 * 查询用户的部门及岗位信息
	 * @param roleMembers
	 */
	private void getRoleMemberWithPosition(List<Map<String, String>> roleMembers) {
		// Each entry's "user" value must parse as a long, or Long.valueOf throws.
		Set<Long> userSet = Sets.newHashSetWithExpectedSize(roleMembers.size());
		for (Map<String, String> roleMember : roleMembers) {
			userSet.add(Long.valueOf(roleMember.get("user")));
		}

		HRBaseServiceHelper helper = new HRBaseServiceHelper("bos_usergroup_user");
		// Only non-part-time job entries are queried. The result has one flat row per matching
		// entry, so a user can appear more than once.
		QFilter[] filters = new QFilter[] {
				new QFilter("id", "in", userSet),
				new QFilter("entryentity.ispartjob", "=", Boolean.FALSE)
		};
		DynamicObjectCollection coll = helper.queryOriginalCollection("id,entryentity.dpt,entryentity.position", filters);
		for (Map<String, String> entry : roleMembers) {
			String userId = entry.get("user");
			for (DynamicObject positionInfo : coll) {
				String _userId = positionInfo.getString("id");
				// The first row matching the user wins. When no row matches, "dpt" and "position"
				// stay absent and the grid receives null for them.
				if (HRStringUtils.equals(userId, _userId)) {
					Object department = positionInfo.get("entryentity.dpt");
					// A null department or position is stored as an empty string.
					entry.put("dpt", Objects.nonNull(department) ? department.toString() : "");
					Object position = positionInfo.get("entryentity.position");
					entry.put("position", Objects.nonNull(position) ? position.toString() : "");
					break;
				}
			}
		}
	}

	private List<Map<String, Object>> getHrbuFromCache() {
		List<Map<String, Object>> hrbuListAll = Lists.newArrayListWithExpectedSize(16);
		// "hrbucaids" holds a JSON list of page-cache keys. The value under each key is a JSON
		// list of business-unit maps, and these lists are joined in order.
		Map<String, String> keyMap = getPageCache().getAll();
		try {
			List<String> bucaidList = HRJSONUtils.cast(getPageCache().get("hrbucaids"), List.class);
			List<Map<String, Object>> hrbuList;
			for (String buId : bucaidList) {
				String buStr = keyMap.get(buId);
				// Keys with no cached value are skipped.
				if (HRStringUtils.isEmpty(buStr)) {
					continue;
				}
				hrbuList = HRJSONUtils.cast(buStr, List.class);
				hrbuListAll.addAll(hrbuList);
			}
		} catch (IOException e) {
			// On a parsing error, the units gathered so far are still returned.
			LOGGER.error(e);
		}
		return hrbuListAll;
	}

	private void handlePermfilef7(ListSelectedRowCollection returnData) {
		// These are the primary keys of the rows picked in the F7 list; they are loaded with their
		// user ids.
		Object[] permfileIds = returnData.getPrimaryKeyValues();
		HRBaseServiceHelper helper = new HRBaseServiceHelper("hbss_userpermfile");
		QFilter[] filters = new QFilter[] {new QFilter("id", "in", permfileIds)};
		DynamicObject[] tempPermfiles = helper.query("id,user.id", filters);

		HRPageCache cache = new HRPageCache(this.getView());
		List<Map<String, String>> memberList = cache.get("memberList", List.class);
		// With no cached list yet, a new one is started, sized for the picked records.
		if (Objects.isNull(memberList)) {
			memberList = Lists.newArrayListWithExpectedSize(tempPermfiles.length);
		}

		for (DynamicObject permfile : tempPermfiles) {
			Map<String, String> map = Maps.newHashMapWithExpectedSize(1);
			map.put("permfile", permfile.getString("id"));
			map.put("user", permfile.getString("user.id"));
			map.put("property", "0");
			// Each record is inserted at index 0, so picked records come before existing members,
			// in reverse of the order the query returned them. Each one starts with property "0".
			memberList.add(0, map);
		}

		this.getModel().deleteEntryData("memberentry");
		int tag = 0;
		this.getModel().batchCreateNewEntryRow("memberentry", memberList.size());
		this.getRoleMemberWithPosition(memberList);

		for (Map<String, String> permfile : memberList) {
			this.getModel().setValue("permfile", permfile.get("permfile"), tag);
			this.getModel().setValue("permfileuser", permfile.get("user"), tag);
			this.getModel().setValue("position", permfile.get("position"), tag);
			this.getModel().setValue("dpt", permfile.get("dpt"), tag);
			this.getModel().setValue("hypviewdetail", ResManager.loadKDString("查看", "RoleMemberAssignPlugin_4", "hrmp-hbss-formplugin", new Object[0]), tag);
			this.getModel().setValue("hypsetting", ResManager.loadKDString("设置", "RoleMemberAssignPlugin_5", "hrmp-hbss-formplugin", new Object[0]), tag);
			++tag;
		}

		// The extended list is cached so that later deletions and additions see the new members.
		cache.put("memberList", memberList);
	}

	private void assignMember() {
		// Switches the "tabap" tab container to its member tab.
		Tab tab = (Tab) this.getView().getControl("tabap");
		tab.activeTab("rolemeber_tab");
	}
}

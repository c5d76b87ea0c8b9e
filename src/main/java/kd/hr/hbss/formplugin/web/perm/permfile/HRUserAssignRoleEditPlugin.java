/*
 * Backs the form on which a permission file's user is given one or more roles. The roles use
 * either preset business-unit data or custom business-unit, HR-org and employee-group scopes.
 * afterCreateNewData fills the header and, when a roleId is passed, the saved scopes. Toolbar
 * clicks, tile clicks and F7 pickers then edit entry grids whose state is mirrored in the page
 * cache: the selected role map, the role's business-function ids, JSON unit lists per function
 * key, the current function key and a fill-in-progress flag. save validates, then rewrites
 * platform user-role rows and HR member, extension, org and group rows in transactions.
 */
package kd.hr.hbss.formplugin.web.perm.permfile;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.ImageAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.DataPermissionCache;
import kd.bos.permission.cache.FieldPermissionCache;
import kd.bos.permission.cache.OperationRuleObjCache;
import kd.bos.permission.cache.UserAppCache;
import kd.bos.permission.cache.UserHasPermDimObjCache;
import kd.bos.permission.cache.UserHasPermOrgCache;
import kd.bos.permission.cache.UserMenuCache;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRPageCache;
import kd.hr.hbp.common.customControl.CustomImageAp;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.hr.hbss.bussiness.service.perm.RoleService;
import kd.hr.hbss.bussiness.servicehelper.perm.RoleServiceHelper;

/**
 * 人员分配角色表单插件
 */
public class HRUserAssignRoleEditPlugin extends HRDynamicFormBasePlugin {

	/*
	 * 正在填充分录数据的标记
	 */
	private static final String FILLDATAMARK = "filldatamark";
	/**
	 * Suffix appended to a business-function key to form a page-cache key; removeKeyStatus removes
	 * the key built this way together with the current function key.
	 */
	private static final String LABEL_STATUS_SUFIX = "status";
	/**
	 * Form id opened in a new tab by the add toolbar item; the same string is the action id of its
	 * close callback.
	 */
	private static final String ENTITY_USERASSIGNROLE4EDIT = "hbss_userassignrole4edit";
	private static final String BAR_ADD = "baradd";
	private static final Log LOGGER = LogFactory.getLog(HRUserAssignRoleEditPlugin.class);
	/**
	 * Page-cache key of the selected roles, a map from role id to role name written by
	 * putRole2Cache; save, checkForm and the tile handlers all read the current selection from
	 * here.
	 */
	private static final String KEY_ROLE_MAP = "roleMap";
	/**
	 * Values of the option custom parameter. initControl and the tile builders compare against
	 * them: newrole shows the add tile and deletable role tiles, viewdetail makes the form
	 * read-only, and setting allows editing and unlocks the data-type switch.
	 */
	private static final String OPTION_NEWROLE = "newrole";
	private static final String OPTION_VIEWDETAIL = "viewdetail";
	private static final String OPTION_SETTING = "setting";
	private static final String ICON_ADD = "/icons/pc/other/add_32_32.png";
	/**
	 * Key of the add image; onGetControl binds a clickable Image to it, and click opens the role
	 * picker when this key is the event source.
	 */
	private static final String SELECTOR_ID = "selector";
	private static final String ENTITY_ROLE = "perm_role";
	/**
	 * Platform user-role entity; saveBosRole and saveBosRole4Custom insert rows here and doClear
	 * deletes them by filter.
	 */
	private static final String ENTITY_BOS_USER_ROLE = "perm_userrole";
	private static final String ENTRYENTITY_HRBU = "hrbuentryentity";
	private static final String PROPERTY_HRBU = "hrbu";
	/**
	 * Role list entity; also the action id under which the role picker's close callback is routed
	 * to handleRolef7.
	 */
	private static final String ENTITY_ROLELIST = "hbss_rolelist";
	/**
	 * Picker entities whose names double as callback action ids: bos_org returns business units,
	 * hbss_empgroup employee groups and hbss_adminorg HR orgs; handleReturnData dispatches on
	 * these strings.
	 */
	private static final String ENTITY_BOS_ORG = "bos_org";
	private static final String PAGE_HBSS_EMPGROUP = "hbss_empgroup";
	private static final String ENTITY_ADMINORG = "hbss_adminorg";
	private static final String EMPGRP_ENTRYENTITY = "empgrpentryentity";
	private static final String FIELD_EMPGRP = "empgrp";
	private static final String ENTRYENTITY_ORG = "orgentryentity";
	private static final String PROPERTY_ORG = "org";
	/**
	 * Data-type switch on the model: "0" means preset data and hides the custom panel, "1" means
	 * custom data with business-unit, org and group scopes.
	 */
	private static final String FIELD_PROPERTY = "property";
	private static final String PANEL_FLEXPANELCUSTOMDATA = "flexpanelcustomdata";
	private static final String PROPERTY_INCLUDESUBORG = "includesuborg";
	private static final String PROPERTY_PERMFILE = "permfile";
	private static final String PROPERTY_ROLE = "role";
	private static final String PROPERTY_CONTAINSSUB = "containssub";
	/**
	 * HR role-member entity, one row per role, permission file and business unit, carrying
	 * includesuborg and customenable; extension rows reference these row ids through userrole.
	 */
	private static final String PAGE_HBSS_USERROLE = "hbss_userrole";
	/**
	 * Extension rows of a role member carrying the business function and hrbuca, joined back to
	 * members on userrole.
	 */
	private static final String PAGE_HBSS_USERROLEEXT = "hbss_rolebuext";
	private static final String BAR_SAVE = "bar_save";
	private static final String BAR_MODIFY = "bar_modify";
	private static final String BAR_ADD_HRBU = "bar_addhrbu";
	private static final String BAR_DEL_HRBU = "bar_delhrbu";
	private static final String BAR_ADD_ORG = "bar_addorg";
	private static final String BAR_DEL_ORG = "bar_delorg";
	private static final String BAR_ADD_EMPGRP = "bar_addempgrp";
	private static final String BAR_DEL_EMPGRP = "bar_delempgrp";
	private static final String TB_MAIN = "tb_main";
	private static final String TB_HRBU = "tb_hrbu";
	private static final String TB_ORG = "tb_org";
	private static final String TB_EMPGRP = "tb_empgrp";
	/**
	 * Role-org scope rows for a role and permission file; their ids are the roleorg reference held
	 * by the exclusion rows of the next entity.
	 */
	private static final String PAGE_HBSS_ROLEORG = "hbss_roleorg";
	private static final String PAGE_HBSS_ROLEEXCLUDEORG = "hbss_roleorgexclude";
	private static final String PROPERTY_INCLUDESUBBU = "includesubbu";
	/**
	 * Sentinel filter that matches nothing. getRoleMemberFilter and getFilter compare their
	 * running filter to it with equals to tell whether a first clause has been set; with no roles
	 * the sentinel itself is returned, so the resulting queries and deletes match no rows.
	 */
	private static final QFilter FILTER_INIT = new QFilter("1", "!=", "1");
	/**
	 * 用于人员分配页面赋角色时，保存时便于精准删除授权表数据
	 */
	private String curCtrlTypeEntNum = null;
	/**
	 * Theme color of the current user, set in initialize; createBusinessTypeButton uses it for the
	 * border and text of selected business-function buttons.
	 */
	private String themeColor = null;

	/**
	 * Fills the new form in a fixed order. First come the user header and group from the
	 * permission file, then a header panel with only the add tile. When a roleId parameter is
	 * present, the role tile follows, the data-type switch taken from the saved member row and, in
	 * custom mode, the saved scopes. initControl runs last so the option parameter can override
	 * the editability and switch state set earlier.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		/*
		 * 设置人员信息
		 */
		Long permfileId = getPermfileId();
		// Precondition: permfileId in the custom parameters names an existing permission file,
		// since its user fields are read below without a null check.
		HRBaseServiceHelper helper = new HRBaseServiceHelper("hbss_userpermfile");
		QFilter[] filters = {new QFilter("id", "=", permfileId)};
		DynamicObject permfile = helper.queryOne("user", filters);
		getModel().setValue("picturefield", permfile.get("user.picturefield"));
		Label lblName = (Label) getView().getControl("lblname");
		lblName.setText(permfile.getString("user.name"));
		Label lblNumber = (Label) getView().getControl("lblnumber");
		lblNumber.setText(permfile.getString("user.number"));

		// 人员所属分组
		HRBaseServiceHelper permfileGrpHelper = new HRBaseServiceHelper("hbss_permfilegrpmember");
		QFilter[] groupFilters = {new QFilter(PROPERTY_PERMFILE, "=", permfile.getLong("id"))};
		DynamicObject permfileGrpMember =
				permfileGrpHelper.queryOne("permfilegrp", groupFilters);
		// A file outside every group hides the group panel instead of showing an empty field.
		if (Objects.nonNull(permfileGrpMember)) {
			getModel().setValue("permfilegrp", permfileGrpMember.getLong("permfilegrp.id"));
		} else {
			getView().setVisible(Boolean.FALSE, "flexgroup");
		}
		// 获取用户类型
		HRBaseServiceHelper userTypeHelper = new HRBaseServiceHelper("bos_usertype");
		// Loads the user type by the primary key stored on the file's user, only to show its
		// localized name.
		DynamicObject userType = userTypeHelper.queryOne("name", permfile.getLong("user.usertype"));
		Label lblUserType = (Label) getView().getControl("lblusertype");
		lblUserType.setText(userType.getLocaleString("name").toString());

		/*
		 * 设置角色信息
		 */
		FlexPanelAp headAp = createRowFlexPanelAp("flexselectedstaff", 1);
		headAp.getItems().add(addSelectAp());
		getView().updateControlMetadata("flexselectedstaff", headAp.createControl());

		String roleId = getRoleId();
		// No roleId means a new assignment, so the form opens in preset mode with the custom panel
		// hidden.
		if (HRStringUtils.isEmpty(roleId)) {
			setCustomPanel("0");
		} else {
			// The passed role seeds the selection; drawRolePanel merges it with any cached roles,
			// draws the tiles and stores the role map.
			Set<String> roleSet = Sets.newHashSetWithExpectedSize(1);
			roleSet.add(roleId);
			drawRolePanel(roleSet);

			// Reads customenable of this role's member row for this file; that "0" or "1" becomes
			// the data-type switch. A role passed in must already have a member row here, as the
			// result is used without a null check.
			HRBaseServiceHelper roleMemberHelper = new HRBaseServiceHelper(PAGE_HBSS_USERROLE);
			DynamicObject role = roleMemberHelper.queryOne("customenable",
					new QFilter[] {new QFilter(PROPERTY_ROLE, "=", roleId), new QFilter(PROPERTY_PERMFILE, "=", permfileId)});
			String roleProperty = role.getString("customenable");

			setCustomPanel(roleProperty);
			/*
			 * 自定义角色时，填充已经分配的自定义数据
			 */
			if (HRStringUtils.equals(roleProperty, "1")) {
				// 填充业务单元数据
				fillHrbu(permfileId, roleId);

				// 填充HR组织范围数据
				fillOrg(permfileId, roleId);

				// 填充人员范围数据
				fillEmpgrp(permfileId, roleId);
			}
		}

		// 设置控件权限
		initControl();
	}

	/**
	 * Applies the option parameter. viewdetail disables editing and locks the switch to preset.
	 * newrole enables editing, locks the switch, forces preset and shows the title. setting
	 * enables editing and unlocks the switch. Without an option, or with any other value, nothing
	 * changes.
	 */
	private void initControl() {
		Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
		Object option = params.get("option");
		if (Objects.nonNull(option)) {
			switch (option.toString()) {
				case OPTION_VIEWDETAIL:
					setEditable(false);
					lockSwitch();
					break;
				case OPTION_NEWROLE:
					setEditable(true);
					lockSwitch();
					setCustomPanel("0");
					getView().setVisible(Boolean.TRUE, "title");
					break;
				case OPTION_SETTING:
					setEditable(true);
					releaseSwitch();
					break;
                default:
                    break;
			}
		}
	}

	/**
	 * Routes field changes: the data-type switch redraws the custom panel, includesuborg records
	 * the changed org rows, and includesubbu resyncs the current function's unit cache; other
	 * fields are ignored.
	 */
	public void propertyChanged(PropertyChangedArgs e) {
		String fieldKey = e.getProperty().getName();
		switch (fieldKey) {
			case FIELD_PROPERTY:
				setRoleProperty();
				break;
			case PROPERTY_INCLUDESUBORG:
				setIncludeSubOrg(e);
				break;
			case PROPERTY_INCLUDESUBBU:
				setIncludeSubHrbu();
				break;
            default:
                break;
		}
	}

	/**
	 * Reads the switch value just set and passes it to setCustomPanel, which shows or hides the
	 * custom panel and loads business functions in custom mode.
	 */
	private void setRoleProperty() {
		// 根据选择的角色类型，控制自定义 面板的显示和数据的初始填充
		String property = (String) getModel().getValue(FIELD_PROPERTY);
		setCustomPanel(property);
	}

	/**
	 * While FILLDATAMARK is set the grid is being filled by code, so each row's includesubbu
	 * change is skipped and the cache is rewritten once afterwards instead.
	 */
	private void setIncludeSubHrbu() {
		if (HRStringUtils.isNotEmpty(getPageCache().get(FILLDATAMARK))) {
			return;
		}
		updateHrbuCache();
	}

	/**
	 * Keeps a running set of org ids whose include-sub flag changed, stored as JSON under
	 * changedData. Example: the cache holds {101} and the event changes a row with org 102, so
	 * {101, 102} is written back. A serialization failure is only logged, leaving the previous set
	 * in the cache.
	 */
	private void setIncludeSubOrg(PropertyChangedArgs e) {
		// 使用缓存，保存改变的组织
		Set<Object> tempSet = null;
		HRPageCache cache = new HRPageCache(this.getView());
		tempSet = cache.get("changedData", Set.class);

		ChangeData[] dataSet = e.getChangeSet();
		if (Objects.isNull(tempSet)) {
			tempSet = Sets.newHashSetWithExpectedSize(dataSet.length);
		}
		for (ChangeData changeData : dataSet) {
			DynamicObject changeOrg = (DynamicObject) changeData.getDataEntity();
			tempSet.add(changeOrg.getLong("org.id"));
		}
		try {
			getPageCache().put("changedData", HRJSONUtils.toString(tempSet));
		} catch (IOException ex) {
			LOGGER.error(ResManager.loadKDString("缓存获取失败：", "HRUserAssignRoleEditPlugin_0",
					"hrmp-hbss-formplugin", new Object[0]) + ex);
		}
	}

	/**
	 * Recreates the employee-group grid from the saved group rows for this file and role. All rows
	 * are created at once and filled by index from 0, which assumes the grid starts empty; no
	 * saved rows leaves the grid untouched.
	 */
	private void fillEmpgrp(Long permfileId, String roleId) {
		QFilter[] filters = {new QFilter(PROPERTY_PERMFILE, "=", permfileId),
				new QFilter(PROPERTY_ROLE, "=", roleId)};
		HRBaseServiceHelper helper = new HRBaseServiceHelper("hbss_roleempgrpperm");
		DynamicObject[] empgrps = helper.query("id,empgrp", filters);
		if (empgrps.length == 0) {
			return;
		}
		getModel().batchCreateNewEntryRow(EMPGRP_ENTRYENTITY, empgrps.length);
		int tag = 0;
		for (DynamicObject empgrp : empgrps) {
			getModel().setValue(FIELD_EMPGRP, empgrp.getLong("empgrp.id"), tag);
			tag++;
		}
	}

	/**
	 * Rebuilds the org grid in three reads: the ids of this file and role's role-org rows, the
	 * exclusion rows pointing at those ids, then the full role-org rows. Example: role-org 5 with
	 * excluded orgs 7 and 8 yields excOrg {5: [7, 8]}, so the row whose permorgid is 5 gets
	 * excludesuborg 7 and 8.
	 */
	private void fillOrg(Long permfileId, String roleId) {
		/*
		 * 查询组织
		 */
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(PAGE_HBSS_ROLEORG);
		QFilter[] roleFilter = {new QFilter(PROPERTY_ROLE, "=", roleId),
				new QFilter(PROPERTY_PERMFILE, "=", permfileId)};
		DynamicObject[] ids = serviceHelper.query("id", roleFilter);
		List<Object> pkids = Lists.newArrayListWithExpectedSize(ids.length);
		for (DynamicObject id : ids) {
			pkids.add(id.get("id"));
		}

		HRBaseServiceHelper excludesuborgHelper = new HRBaseServiceHelper(PAGE_HBSS_ROLEEXCLUDEORG);
		DynamicObject[] orgs = excludesuborgHelper.query("roleorg,org",
				new QFilter[] {new QFilter("roleorg", "in", pkids)});
		// Groups exclusions by their roleorg id; the first hit for an id creates its list, later
		// hits append to it.
		Map<Long, List<Object>> excOrg = Maps.newHashMap();
		for (DynamicObject dy : orgs) {
			if (Objects.isNull(excOrg.get(dy.getLong("roleorg")))) {
				List<Object> excOrgList = new ArrayList<>(16);
				excOrgList.add(dy.get(PROPERTY_ORG));
				excOrg.put(dy.getLong("roleorg"), excOrgList);
			} else {
				excOrg.get(dy.getLong("roleorg")).add(dy.get(PROPERTY_ORG));
			}
		}

		DynamicObject[] adminorgEntrys = serviceHelper.query(
				"org, orgtype, role, containssub, id, permfile", roleFilter);

		// Rows are created only when there is data; the loop below fills indices from 0, so the
		// grid must be empty beforehand.
		if (adminorgEntrys.length > 0) {
			getModel().batchCreateNewEntryRow(ENTRYENTITY_ORG, adminorgEntrys.length);
		}

		int tag = 0;
		for (DynamicObject adminorgEntry : adminorgEntrys) {
			// 填充数据
			getModel().setValue("permorgid", adminorgEntry.getLong("id"), tag);
			getModel().setValue(PROPERTY_ORG, adminorgEntry.getLong(PROPERTY_ORG), tag);
			getModel().setValue(PROPERTY_INCLUDESUBORG,
					adminorgEntry.getBoolean(PROPERTY_CONTAINSSUB), tag);
			// excludesuborg is set only when exclusions exist; the list becomes an array for the
			// multi-value field.
			if (!CollectionUtils
					.isEmpty(excOrg.get(Long.valueOf(adminorgEntry.getLong("id"))))) {
				getModel().setValue("excludesuborg",
						excOrg.get(Long.valueOf(adminorgEntry.getLong("id"))).toArray(), tag);
			}

			tag++;
		}
	}

	/**
	 * Loads this file's saved business units for the role from RoleService, grouped under
	 * per-function keys, and puts each group as a JSON string straight into the page cache. The
	 * grid is not touched here; showEntryGrid reads these entries when a function is selected. An
	 * empty result caches nothing.
	 */
	private void fillHrbu(Long permfileId, String roleId) {
		/*
		 * 查询业务单元
		 */
		Map<String, List<Map<String, Object>>> userBuMap =
				RoleService.queryUserHrBu(roleId, permfileId);

		if (userBuMap.size() == 0) {
			// 无业务单元不做填充操作
			return;
		}

		/*
		 * 填入页面缓存
		 */

		Map<String, String> pageBuCacheMap = Maps.newHashMapWithExpectedSize(16);
		for (Map.Entry<String, List<Map<String, Object>>> entry : userBuMap.entrySet()) {
			pageBuCacheMap.put(entry.getKey(), SerializationUtils.toJsonString(entry.getValue()));
		}

		getPageCache().put(pageBuCacheMap);
	}

	/**
	 * Writes the switch value and toggles the custom panel: "0" hides it, and any other value
	 * shows it and loads the business functions of one role. That role is the roleId parameter,
	 * else the first key of the cached role map, where the map's iteration order decides the pick.
	 * With neither, the panel is shown and nothing is loaded.
	 */
	private void setCustomPanel(String roleProperty) {
		getModel().setValue(FIELD_PROPERTY, roleProperty);
		if (HRStringUtils.equals("0", roleProperty)) {
			getView().setVisible(Boolean.FALSE, PANEL_FLEXPANELCUSTOMDATA);
		} else {
			getView().setVisible(Boolean.TRUE, PANEL_FLEXPANELCUSTOMDATA);
			String roleId = getRoleId();
			if (HRStringUtils.isEmpty(roleId)) {
				Map<String, Object> roleMap = getRoleFromCache();
				if (CollectionUtils.isEmpty(roleMap)) {
					return;
				} else {
					roleId = roleMap.keySet().stream().findFirst().get();
				}
			}
			loadHrbuca(roleId);
		}
	}

	/**
	 * Subscribes this plugin to the item clicks of the four toolbars, so beforeItemClick and
	 * itemClick receive their buttons.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		Toolbar mainToolBar = (Toolbar) (getControl(TB_MAIN));
		mainToolBar.addItemClickListener(this);
		Toolbar hrbuToolBar = (Toolbar) (getControl(TB_HRBU));
		hrbuToolBar.addItemClickListener(this);
		Toolbar orgToolBar = (Toolbar) (getControl(TB_ORG));
		orgToolBar.addItemClickListener(this);
		Toolbar empgrpToolBar = (Toolbar) (getControl(TB_EMPGRP));
		empgrpToolBar.addItemClickListener(this);
	}

	/**
	 * Vetoes the three delete buttons when their grid has no selected row; isNoOneSelected shows
	 * the tip, and the cancelled event does not go on to itemClick.
	 */
	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		String itemKey = evt.getItemKey();

		boolean ifNeedCancel = false;
		EntryGrid eg = null;
		switch (itemKey) {
			case BAR_DEL_HRBU:
				eg = (EntryGrid) getControl(ENTRYENTITY_HRBU);
				ifNeedCancel = isNoOneSelected(eg);
				break;
			case BAR_DEL_ORG:
				eg = (EntryGrid) getControl(ENTRYENTITY_ORG);
				ifNeedCancel = isNoOneSelected(eg);
				break;
			case BAR_DEL_EMPGRP:
				eg = (EntryGrid) getControl(EMPGRP_ENTRYENTITY);
				ifNeedCancel = isNoOneSelected(eg);
				break;
            default:
                break;
		}

		if (ifNeedCancel) {
			evt.setCancel(true);
		}
	}

	/**
	 * Dispatches toolbar items. The params map gets permfileId on every click, though only the add
	 * item passes it on. Modify only re-enables editing, and the delete-unit item removes the
	 * selected unit rows and resyncs the cache.
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);

		String itemKey = evt.getItemKey();
		Map<String, Object> params = new HashMap<>(16);
		params.put("permfileId", getPermfileId());
		switch (itemKey) {
			case BAR_ADD:
				showAssignForm(params);
				break;
			case BAR_SAVE:
				save();
				break;
			case BAR_MODIFY:
				setEditable(true);
				break;
			case BAR_DEL_HRBU:
				delHrbuData();
				break;
			case BAR_ADD_HRBU:
				showHrbuF7Form();
				break;
			case BAR_ADD_ORG:
				showOrgF7Form();
				break;
			case BAR_ADD_EMPGRP:
				showEmpgrpF7Form();
				break;
            default:
                break;
		}
	}

	/**
	 * 弹出角色分配界面
	 */
	private void showAssignForm(Map<String, Object> params) {
		showDynamicForm(ENTITY_USERASSIGNROLE4EDIT, params,
				new CloseCallBack(this, ENTITY_USERASSIGNROLE4EDIT), ShowType.MainNewTabPage);
	}

	/**
	 * 显示动态表单
	 */
	private void showDynamicForm(String formId, Map<String, Object> params,
			CloseCallBack closeCallBack, ShowType showType) {
		FormShowParameter fsp = new FormShowParameter();

		Map<String, Object> originalCustParams =
				(Map<String, Object>) getView().getFormShowParameter().getCustomParams();
		if (params != null) {
			params.putAll(originalCustParams);
			fsp.setCustomParams(params);
		}

		if (closeCallBack != null) {
			fsp.setCloseCallBack(closeCallBack);
		}

		fsp.setFormId(formId);
		fsp.getOpenStyle().setShowType(showType);

		getView().showForm(fsp);
	}


	/**
	 * Returns true, after a tip asking the user to select data, when the grid has no selected
	 * rows; returns false otherwise.
	 */
	private boolean isNoOneSelected(EntryGrid eg) {
		int[] rows;
		rows = eg.getSelectRows();
		boolean result = false;
		if (rows.length == 0) {
			getView()
					.showTipNotification(
							ResManager.loadKDString("请选择要执行的数据", "HRUserAssignRoleEditPlugin_1",
									"hrmp-hbss-formplugin", new Object[0]));
			result = true;
		}
		return result;
	}

	/**
	 * Reads permfileId from the custom parameters; the value must be a Long or the cast fails, and
	 * a missing key yields null.
	 */
	private Long getPermfileId() {
		return (Long) getView().getFormShowParameter().getCustomParams().get("permfileId");
	}

	/**
	 * Returns the file's user id, memoized as a string under userId in the page cache. The first
	 * call loads the permission file by primary key and stores the id; later calls on the same
	 * page only parse the cached string.
	 */
	private Long getUserId() {
		IPageCache cache = getPageCache();
		String userId_ = cache.get("userId");
		Long userId = null;

		if (HRStringUtils.isEmpty(userId_)) {
			HRBaseServiceHelper helper = new HRBaseServiceHelper("hbss_userpermfile");
			DynamicObject permfile = helper.queryOne(getPermfileId());
			userId = permfile.getLong("user.id");
			cache.put("userId", userId.toString());
		} else {
			userId = Long.valueOf(userId_);
		}
		return userId;
	}

    /**
     * Returns the roleId parameter as a string, or "" when absent; callers treat "" as a new
     * assignment without a saved role.
     */
    private String getRoleId() {
        Object roleId = getView().getFormShowParameter().getCustomParams().get("roleId");
        return Objects.isNull(roleId) ? "" : roleId.toString();
    }

    /**
     * editEnable defaults to true; when present it must be a Boolean. setEditable hides every edit
     * control when it is false.
     */
    private boolean getEditEnable() {
        Object editEnable = getView().getFormShowParameter().getCustomParams().get("editEnable");
        return Objects.isNull(editEnable) ? Boolean.TRUE : (Boolean) editEnable;
    }

    /**
     * Merges newly picked roles with the cached selection, queries the names of all of them,
     * rebuilds the tile panel and stores the merged map. Example: cache {A: a} and new set {B}
     * query A and B and store {A: a, B: b}. The passed set is extended in place, and ids not found
     * in perm_role get no tile.
     */
    private void drawRolePanel(Set<String> roleSet) {
        HRBaseServiceHelper roleHelper = new HRBaseServiceHelper(ENTITY_ROLE);
        // 从缓存中取出已经选择的角色，并添加到新选择的角色列表
        Map<String, Object> roleMap = getRoleFromCache();

        if (!CollectionUtils.isEmpty(roleMap)) {
            roleSet.addAll(roleMap.keySet());
        } else {
            roleMap = Maps.newHashMapWithExpectedSize(roleSet.size());
        }
        QFilter filter = new QFilter("id", "in", roleSet);
        DynamicObject[] roles = roleHelper.query("id,name", new QFilter[] {filter});
        // 画面板
        for (DynamicObject role : roles) {
            roleMap.put(role.getString("id"), role.getString("name"));
        }
        FlexPanelAp imagePanelAp = createSelectedStaffPanelAp(roles);
        getView().updateControlMetadata("flexselectedstaff", imagePanelAp.createControl());
        putRole2Cache(roleMap);
    }

    /**
     * Keeps the switch usable only for a single selected role whose hbss_role property is "1" and
     * whose custom data is enabled; that role's business functions are then loaded. Any other
     * case, such as two roles or a preset role, locks the switch to preset. Example: map {A} with
     * property "1" and customenable "1" calls loadHrbuca(A).
     */
    private void checkRoleProperty(Map<String, Object> roleMap) {
        if (roleMap.size() == 1) {
            HRBaseServiceHelper helper = new HRBaseServiceHelper("hbss_role");
            String roleId = "";
            // With exactly one key, this loop leaves roleId as that key.
            for (String item : roleMap.keySet()) {
                roleId = item;
            }
            DynamicObject roleObj = helper.queryOriginalOne("property", roleId);
            String property = roleObj.getString("property");
            if (HRStringUtils.equals(property, "1")) {
                // 自定义角色时，仅在人员角色启用了自定义数据时加载业务职能，否则锁定为预置数据
                boolean isLoad = checkCustomEnable();
                if (isLoad) {
                    loadHrbuca(roleId);
                    return;
                }
            }
        }
        lockSwitch();
    }

    /**
     * Without a roleId parameter the answer is true, so new assignments may use custom data.
     * Otherwise customenable of the saved member row for that parameter role and this file
     * decides, compared as the string "1"; that row must exist.
     */
    private boolean checkCustomEnable() {
        boolean flag = true;
        String roleId_ = getRoleId();

        if (HRStringUtils.isEmpty(roleId_)) {
            return flag;
        }
        HRBaseServiceHelper roleMemberHelper = new HRBaseServiceHelper(PAGE_HBSS_USERROLE);
        QFilter[] filters = {new QFilter(PROPERTY_ROLE, "=", roleId_),
                new QFilter(PROPERTY_PERMFILE, "=", getPermfileId())};
        DynamicObject roleMember = roleMemberHelper.queryOne("customenable", filters);
        String customenable = roleMember.get("customenable").toString();
        return HRStringUtils.equals(customenable, "1");
    }

    /**
     * Forces preset data and disables the switch, so the user cannot turn custom data on.
     */
    private void lockSwitch() {
        getModel().setValue(FIELD_PROPERTY, "0");
        getView().setEnable(Boolean.FALSE, FIELD_PROPERTY);
    }

    private void releaseSwitch() {
        getView().setEnable(Boolean.TRUE, FIELD_PROPERTY);
    }

    private void loadHrbuca(String roleId) {
        createHRAllBusinessCheckBox(roleId);
    }

    /**
     * Order matters. hrbucaIdMap is cached first, and the form stops with an error if no HR
     * business functions exist. createBusinessFunction then writes the role's function ids to
     * hrbucaids, and only a non-empty list unlocks the switch. Exactly one function is selected at
     * once. The button panel is built from hrbucaids, and the full list is cached under
     * businessList for the redraws in click.
     */
    private void createHRAllBusinessCheckBox(String roleId) {
        /**
         * 查询hrbuca
         */
        Map<String, String> hrbucaIdMap = RoleService.queryHrBuca();
        getPageCache().put("hrbucaIdMap", SerializationUtils.toJsonString(hrbucaIdMap));
        /**
         * 查询业务职能
         */
        List<Map<String, String>> businessList = RoleServiceHelper.getHRBusinnessFunctions();
        if (CollectionUtils.isEmpty(businessList)) {
            getView()
                    .showErrorNotification(
                            ResManager.loadKDString("没有可用的业务职能",
                                    "HRUserAssignRoleEditPlugin_12", "hrmp-hbss-formplugin",
                                    new Object[0]));
            return;
        }

        // 人员角色分配弹出该业务职能的单元范围
        createBusinessFunction(roleId);

        // An empty hrbucaids means the role has no business function, so custom data is locked off
        // and the case is logged.
        String hrcaidJson = getPageCache().get("hrbucaids");

        if (HRStringUtils.isEmpty(hrcaidJson)) {
            lockSwitch();
            LOGGER.error(ResManager.loadKDString("角色未分配业务职能",
                    "HRUserAssignRoleEditPlugin_13", "hrmp-hbss-formplugin", new Object[0]));
            return;
        }
        List<String> hrcaidList = new ArrayList<>(16);
        try {
            // A parse failure returns silently, leaving the switch and panel as they were.
            hrcaidList = HRJSONUtils.cast(hrcaidJson, List.class);
        } catch (IOException e) {
            return;
        }

        // 如果该业务职能只有一个则创建明细
        if (hrcaidList.size() == 1) {
            handleBuca(getPageCache(), "", hrcaidList.get(0));
        }
        // 创建businessList按钮面板
        createPanel(businessList);
        getPageCache().put("businessList", SerializationUtils.toJsonString(businessList));

        releaseSwitch();

    }

    /**
     * Rebuilds the flex_butype buttons, one per function id in hrbucaids that also appears in
     * businessList, in hrbucaids order. Example: hrbucaids [a, b] and businessList entries a and c
     * give one button keyed businessa. It also caches businessMap, from getBUId(id, 0) to function
     * name. Unparsable hrbucaids JSON leaves the old panel in place.
     */
    private void createPanel(List<Map<String, String>> businessList) {
        Map<String, String> businessMap = Maps.newHashMapWithExpectedSize(16);
        FlexPanelAp businessTypeFlexPanelAp = createRowFlexPanelAp("flex_butype", 0);

        String hrcaidJson = getPageCache().get("hrbucaids");
        List<String> hrcaidList = new ArrayList<>(16);
        try {
            hrcaidList = HRJSONUtils.cast(hrcaidJson, List.class);
        } catch (IOException e) {
            return;
        }

        businessTypeFlexPanelAp.getItems().clear();
        for (String hrcaid : hrcaidList) {
            for (Map<String, String> entity : businessList) {
                String hrcaid_ = entity.get("id");
                if (!HRStringUtils.equals(hrcaid_, hrcaid)) {
                    continue;
                }

                LabelAp button = createBusinessTypeButton(entity.get("id"), entity.get("name"),
                        "business", getView());

                businessTypeFlexPanelAp.getItems().add(button);

                businessMap.put(RoleServiceHelper.getBUId(entity.get("id"), 0), entity.get("name"));
            }
        }
        getView().updateControlMetadata("flex_butype", businessTypeFlexPanelAp.createControl());

        getPageCache().put("businessMap", SerializationUtils.toJsonString(businessMap));
    }

    /**
     * Builds one clickable 120×30 label button keyed prefix plus id, so click and onGetControl
     * recognise it by the "business" part. checkFlag decides its look. A selected id gets a border
     * and text in themeColor, formatted as "1px_solid_" followed by the color. Other ids get a
     * grey border and dark grey text.
     */
    private LabelAp createBusinessTypeButton(String id, String name, String prefix, IFormView formView) {
        String key = prefix.concat(id);
        IPageCache cache = getPageCache();

        LabelAp button = new LabelAp();
        button.setKey(key);
        button.setId(key);

        button.setClickable(true);
        button.setWidth(new LocaleString("120px"));
        button.setHeight(new LocaleString("30px"));
        button.setName(new LocaleString(name));
        button.setFontSize(12);
        button.setTextAlign("center");
        button.setRadius("2px");

        Style style = new Style();

        Margin margin = new Margin();
        margin.setBottom("20px");
        margin.setRight("20px");
        margin.setLeft("20px");
        margin.setTop("20px");

        Border border = new Border();
        StringBuilder tempStyle = null;
        if (checkFlag(id, cache)) {
            tempStyle = new StringBuilder("1px").append("_solid_").append(themeColor);
            button.setForeColor(themeColor);
        } else {
            tempStyle = new StringBuilder("1px").append("_solid_#c7cbd3");
            button.setForeColor("#666666");
        }
        String borderStyle = tempStyle.toString();
        border.setBottom(borderStyle);
        border.setTop(borderStyle);
        border.setLeft(borderStyle);
        border.setRight(borderStyle);

        Padding padding = new Padding();
        padding.setTop("5px");

        style.setMargin(margin);
        style.setBorder(border);
        style.setPadding(padding);

        button.setStyle(style);

        return button;
    }

    /**
     * Reads the theme of the user in the current request; the returned map must contain color or
     * toString fails.
     */
    private String getThem() {
        String currentUserId = RequestContext.get().getUserId();
        Map<String, Object> themeMap =
                UserServiceHelper.getUserThemeNumAndVer(Long.valueOf(currentUserId));
        return themeMap.get("color").toString();
    }

    /**
     * Derives the role's business functions from the apps in its permissions and stores their ids,
     * in list order, under hrbucaids. When the form was opened for a saved role, the units already
     * assigned are loaded into the cache keyed by function, for showEntryGrid to display. It then
     * hides the save, cancel and unit toolbar items and shows modify. An empty function list
     * returns early, leaving hrbucaids as it was.
     */
    private void createBusinessFunction(String roleId) {

        // 获取应用范围
        HashSet<String> appIds = getAppId(roleId);

        List<Map<String, String>> businessList = RoleServiceHelper.getBusinnessFunctions(appIds);

        if (CollectionUtils.isEmpty(businessList)) {
            return;
        }
        List<String> hrcaidList = Lists.newArrayListWithExpectedSize(16);

        HRBaseServiceHelper hrBuHelper = new HRBaseServiceHelper(PAGE_HBSS_USERROLE);

        for (int i = 0; i < businessList.size(); i++) {
            Map<String, String> buMap = businessList.get(i);
            hrcaidList.add(buMap.get("id"));
            Map<String, String> caMap = new HashMap<>(3);
            caMap.put("key", RoleServiceHelper.getBUId(buMap.get("id"), 1));
            caMap.put("hrbucafunc", RoleServiceHelper.getBUId(buMap.get("id"), 0));
            caMap.put("name", buMap.get("name"));

        }

        // 用于判断是否有该业务职能
        getPageCache().put("hrbucaids", SerializationUtils.toJsonString(hrcaidList));

        // 根据查询结果将该值放入缓存，
        String roleIdAssigned = getRoleId();
        // Only a reopened assignment has saved units to reload; a new one starts with no cached
        // units.
        if (HRStringUtils.isNotEmpty(roleIdAssigned)) {
            // 只有在重新分配的时候才会进行填充
            Map<String, List<Map<String, Object>>> buMutiMap =
                    Maps.newHashMapWithExpectedSize(16);
            queryBuAssigned(roleId, hrBuHelper, buMutiMap);
            Map<String, String> pageBuCacheMap = Maps.newHashMapWithExpectedSize(16);
            for (Map.Entry<String, List<Map<String, Object>>> entry : buMutiMap.entrySet()) {
                pageBuCacheMap.put(entry.getKey(), SerializationUtils.toJsonString(entry.getValue()));
            }

            if (pageBuCacheMap.size() > 0) {
                getPageCache().put(pageBuCacheMap);
            }
        }

        // 屏蔽该按钮
        getView().setVisible(Boolean.FALSE, "baritem_bu_save", "baritem_bu_cancle", "bar_hrbu");
        getView().setVisible(Boolean.TRUE, "baritem_bu_modify");
        LOGGER.info("createBusinessFunction businessList" + businessList);

    }

    /**
     * Joins this file's member rows for the role (id, org, includesuborg) with extension rows on
     * id = userrole, and groups each joined row under the key hrbucafunc@hrbuca. Example: member
     * 10 with org 500 and includesuborg true, joined to an extension with hrbucafunc 1 and hrbuca
     * 2, adds {org: "500", containssub: true, hrbuca: "1@2"} under "1@2". The extension query has
     * no filter, and the inner join keeps only matching rows. All three data sets are closed in
     * finally.
     */
    private void queryBuAssigned(String roleId, HRBaseServiceHelper hrBuHelper,
            Map<String, List<Map<String, Object>>> buMutiMap) {
        DataSet hrbus = null;
        DataSet rightDataSet = null;
        DataSet finalDataSet = null;
        try {
            hrbus = hrBuHelper.queryDataSet(
                    "hr.hbss." + getClass().getName() + "createBusinessFunction.rolebu",
                    "id,org,includesuborg", new QFilter[] {new QFilter(PROPERTY_ROLE, "=", roleId),
                            new QFilter(PROPERTY_PERMFILE, "=", getPermfileId())});

            HRBaseServiceHelper rolebuextHelper = new HRBaseServiceHelper(PAGE_HBSS_USERROLEEXT);

            rightDataSet = rolebuextHelper.queryDataSet(
                    "hr.hbss." + getClass().getName() + "createBusinessFunction.rolebuext", "hrbuca,userrole,hrbucafunc");
            finalDataSet = hrbus.join(rightDataSet).on("id", "userrole")
                    .select(new String[] {PROPERTY_ORG, PROPERTY_INCLUDESUBORG},
                            new String[] {"hrbuca", "hrbucafunc"})
                    .finish();

            while (finalDataSet.hasNext()) {
                Row row = finalDataSet.next();
                String buKey = row.getString("hrbucafunc") + "@" + row.getString("hrbuca");

                Map<String, Object> buMap = new HashMap<>(3);
                buMap.put(PROPERTY_ORG, row.getString(PROPERTY_ORG));
                buMap.put(PROPERTY_CONTAINSSUB, row.get(PROPERTY_INCLUDESUBORG));
                buMap.put("hrbuca", buKey);
                buMutiMap.computeIfAbsent(buKey, key -> new ArrayList<>(16)).add(buMap);
            }
        } finally {
            PermCommonUtil
                    .closeDataSet(new DataSet[] {hrbus, rightDataSet, finalDataSet});
        }
    }

    /**
     * Collects the distinct business app ids from the roleperm entries of the role's perm_roleperm
     * row; the row must exist, since its collection is read without a null check.
     */
    private HashSet<String> getAppId(String roleId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("perm_roleperm");
        QFilter[] filters = {
                new QFilter("roleid", "=", roleId)};

        HashSet<String> appIdSet = new HashSet<>(16);

        DynamicObject rolePerm = helper.queryOne("roleperm.bizapp", filters);
        DynamicObjectCollection rolePermDetailColl =
                rolePerm.getDynamicObjectCollection("roleperm");
        for (DynamicObject detail : rolePermDetailColl) {
            String appid = detail.getString("bizapp.id");
            appIdSet.add(appid);
        }

        return appIdSet;
    }

    /**
     * Supplies runtime controls for metadata created in code. The add image and every key
     * containing "business" get a control with this plugin as click listener, which is how their
     * clicks reach click. Matching is by substring, so any such key becomes a clickable Label.
     */
    public void onGetControl(OnGetControlArgs e) {

        String key = e.getKey();
        switch (key) {
            case SELECTOR_ID:
                Image image = new Image();
                image.setKey(SELECTOR_ID);
                image.setView(getView());
                image.addClickListener(this);
                e.setControl(image);
                break;
                default:
                    break;

        }

        if (key.contains("business")) {
            Label label = new Label();
            label.setKey(key);
            label.setView(getView());
            label.addClickListener(this);
            e.setControl(label);

        }
    }

    /**
     * Handles the add image and the business-function buttons. For a button, the id is the key
     * without "business", so businessf1 gives f1. An id that is already selected is passed to
     * RoleService.removeHRBUCace and the grid redrawn. Otherwise the previous function's state is
     * removed and the new one added by handleBuca. The panel is then redrawn from the cached
     * businessList so every button's color follows the new selection.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String controlKey = source.getKey();
        switch (controlKey) {
            case SELECTOR_ID:
                showRoleF7();
                break;
            default:
                break;
        }

        if (controlKey.contains("business")) {
            IPageCache cache = getPageCache();
            String lastKey = cache.get("hr.businessType");
            String currentKey = controlKey.replace("business", "");
            boolean flag = checkFlag(currentKey, cache);

            if (flag) {
                RoleService.removeHRBUCace(currentKey, cache);
                showEntryGrid(currentKey, "edit");

            } else {
                // 原按钮不可用，添加到缓存i，并添加明细数据
                if (HRStringUtils.isNotEmpty(lastKey)) {
                    RoleService.removeHRBUCace(lastKey, cache);
                    // 原按钮清空选择的业务单元key值
                }
                handleBuca(cache, lastKey, currentKey);
            }

            // businessList is cached by createHRAllBusinessCheckBox, which draws the buttons, so
            // it is present whenever a button can be clicked.
            List<Map<String, String>> businessList =
                    SerializationUtils.fromJsonString(getPageCache().get("businessList"), List.class);

            // 界面上二次渲染按钮，防止有某个按钮颜色无法重置
            createPanel(businessList);
        }

    }

    /**
     * Passes the previous and new function keys to RoleService.addHRBUCace, then redraws the unit
     * grid for the new key.
     */
    private void handleBuca(IPageCache cache, String lastKey, String currentKey) {
        RoleService.addHRBUCace(lastKey, currentKey, cache);

        showEntryGrid(currentKey, "edit");
    }

    /**
     * Reports whether key is in the JSON set cached under hrequalsebuid; a missing entry or
     * unparsable JSON counts as not selected.
     */
    private boolean checkFlag(String key, IPageCache cache) {
        String selectedKey = getPageCache().get("hrequalsebuid");
        if (HRStringUtils.isEmpty(selectedKey)) {
            return false;
        }
        Set<String> hrcaIdSet = null;
        try {
            hrcaIdSet = HRJSONUtils.cast(selectedKey, Set.class);
        } catch (IOException e) {
            return false;
        }
        return hrcaIdSet.contains(key);
    }

    /**
     * Drops the status entry built from key plus the suffix and clears the current function key.
     */
    private void removeKeyStatus(String key, IPageCache cache) {
        cache.remove(key + LABEL_STATUS_SUFIX);

        cache.remove("hr.businessType");
    }

    /**
     * Empties the unit grid, then refills it from a cached JSON list. Outside view mode the list
     * comes from the single function selected in the cache; zero or several selected functions
     * leave the grid empty. Rows are written with FILLDATAMARK set, so their includesubbu changes
     * do not rewrite the cache row by row. Example: one selected key k with cache k = [{org: 500,
     * containssub: true}] gives one row with hrbu 500 and includesubbu true. Bad JSON is logged
     * and leaves the grid empty.
     */
    private void showEntryGrid(String hrcaId, String clickType) {
        int rowCount = getModel().getEntryRowCount(ENTRYENTITY_HRBU);
        String buStr = getPageCache().get(hrcaId);
        if (rowCount > 0) {
            getModel().deleteEntryData(ENTRYENTITY_HRBU);
        }

        if (!HRStringUtils.equals("view", clickType)) {

            // 用于取业务单元
            Set<String> bucafuncIdSet = RoleService.getSelectBuFunc(getPageCache());
            if (bucafuncIdSet.size() == 1) {
                buStr = getPageCache().get(bucafuncIdSet.iterator().next());
            }
            if (bucafuncIdSet.size() > 1 || bucafuncIdSet.size() == 0) {
                return;
            }
        }

        if (HRStringUtils.isEmpty(buStr)) {
            return;
        }
        List<Map<String, Object>> hrbuList = null;
        try {
            hrbuList = HRJSONUtils.cast(buStr, List.class);
        } catch (IOException e) {
            LOGGER.error(e);
        }
        if (!CollectionUtils.isEmpty(hrbuList)) {
            setFillDataStatus();
            getModel().batchCreateNewEntryRow(ENTRYENTITY_HRBU, hrbuList.size());
            int tag = 0;
            for (Map<String, Object> buMap : hrbuList) {
                getModel().setValue(PROPERTY_HRBU, buMap.get(PROPERTY_ORG), tag);
                getModel().setValue(PROPERTY_INCLUDESUBBU, buMap.get(PROPERTY_CONTAINSSUB), tag);
                tag++;
            }

            clearFillDataStatus();
        }
    }

    /**
     * Removes the marker so that user edits of includesubbu resync the cache again.
     */
    private void clearFillDataStatus() {
        getPageCache().remove(FILLDATAMARK);
    }

    /**
     * Sets the marker checked by setIncludeSubHrbu; both callers clear it again once their rows
     * are written.
     */
    private void setFillDataStatus() {
        getPageCache().put(FILLDATAMARK, "1");
    }

    /**
     * Returns the distinct role ids already assigned to this permission file by grouping member
     * rows on role; with none, an empty set is returned. The grouped data set is closed in
     * finally.
     */
    private Set<String> getRoleAssigned() {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(PAGE_HBSS_USERROLE);
        QFilter[] filters = {
                new QFilter(PROPERTY_PERMFILE, "=", getPermfileId())};
        DataSet roleDataSet = null;
        Set<String> roleSet = Sets.newHashSetWithExpectedSize(16);
        try {
            roleDataSet =
                    helper.queryDataSet("hr_hbss_" + getClass().getName() + "_getRoleAssigned",
                            "id,role", filters);

            GroupbyDataSet groupByData = roleDataSet.groupBy(new String[] {PROPERTY_ROLE});
            roleDataSet = groupByData.finish();
            if (!roleDataSet.hasNext()) {
                return new HashSet<String>();
            }
            for (Row row : roleDataSet) {
                roleSet.add(row.getString(PROPERTY_ROLE));
            }
        } finally {
            PermCommonUtil
                    .closeDataSet(new DataSet[] {roleDataSet});
        }


        return roleSet;
    }

    /**
     * Opens a modal multi-select role tree listing only enabled roles that are neither assigned to
     * this file nor already picked on this form. Example: assigned {A} and cached {B} give enable
     * = 1 and id not in {A, B}. The role list entity is the callback action id, which routes the
     * picks to handleRolef7.
     */
    private void showRoleF7() {
        QFilter filter = new QFilter("perm_role.enable", "=", "1");
        Map<String, Object> roleMap = getRoleFromCache();
        Set<String> roleAssignedSet = getRoleAssigned();
        if (!CollectionUtils.isEmpty(roleMap)) {
            roleAssignedSet.addAll(roleMap.keySet());
        }
        // Only a non-empty set adds the not-in clause.
        if (!CollectionUtils.isEmpty(roleAssignedSet)) {
            filter.and(new QFilter("id", "not in", roleAssignedSet));
        }
        String entityName = ENTITY_ROLELIST;
        ListShowParameter fsp = ShowFormHelper.createShowListForm(entityName, true, 0, true);
        fsp.setCloseCallBack(new CloseCallBack(this, entityName));
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        // 设置是否多选
        fsp.setMultiSelect(true);
        // 设置过滤条件
        fsp.getListFilterParameter().setFilter(filter);
        // 使用树列表作为基本F7
        fsp.setFormId("hbss_roletreelistf7");
        // 关闭列表界面的标题
        fsp.setShowTitle(false);
        // 设置是否有权限
        fsp.setHasRight(true);

        fsp.setCaption(ResManager.loadKDString("请选择角色", "HRUserAssignRoleEditPlugin_3",
                "hrmp-hbss-formplugin", new Object[0]));
        fsp.setCloseCallBack(new CloseCallBack(this, entityName));
        getView().showForm(fsp);
    }

    /**
     * Only pickers returning a ListSelectedRowCollection are handled; a null return is ignored.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        ListSelectedRowCollection returnData = (ListSelectedRowCollection) e.getReturnData();
        if (returnData != null) {
            handleReturnData(e, returnData);
        }
    }

    /**
     * Dispatches on the action id each picker set in its CloseCallBack; an empty or unknown id
     * does nothing.
     */
    private void handleReturnData(ClosedCallBackEvent e, ListSelectedRowCollection returnData) {
        String actionId = e.getActionId();
        if (HRStringUtils.isEmpty(actionId)) {
            return;
        }
        switch (actionId) {
            case ENTITY_ROLELIST:
                handleRolef7(returnData);
                break;
            case ENTITY_BOS_ORG:
                // 业务单元
                handleHrbuReturn(returnData);
                break;
            case PAGE_HBSS_EMPGROUP:
                handleEmpgrp(returnData);
                break;
            case ENTITY_ADMINORG:
                handleAdminorg(returnData);
                break;
            default:
                break;
        }
    }

    /**
     * Appends picked groups after the existing rows: with 2 rows and 3 picks, rows 2, 3 and 4 are
     * created and filled. The picker's not-in filter keeps ids already in the grid out of the
     * picks.
     */
    private void handleEmpgrp(ListSelectedRowCollection returnData) {
        Object[] returnDataIds = returnData.getPrimaryKeyValues();
        DynamicObjectCollection hrbuColl = getModel().getEntryEntity(EMPGRP_ENTRYENTITY);
        int tag = hrbuColl.size();
        getModel().batchCreateNewEntryRow(EMPGRP_ENTRYENTITY, returnDataIds.length);
        for (Object orgId : returnDataIds) {
            getModel().setValue(FIELD_EMPGRP, orgId, tag);
            tag++;
        }
    }

    /**
     * Appends picked HR orgs the same way, starting at the current row count; include-sub and
     * exclusions keep their defaults.
     */
    private void handleAdminorg(ListSelectedRowCollection returnData) {
        Object[] returnDataIds = returnData.getPrimaryKeyValues();
        DynamicObjectCollection hrbuColl = getModel().getEntryEntity(ENTRYENTITY_ORG);
        int tag = hrbuColl.size();
        getModel().batchCreateNewEntryRow(ENTRYENTITY_ORG, returnDataIds.length);
        for (Object orgId : returnDataIds) {
            getModel().setValue(PROPERTY_ORG, orgId, tag);
            tag++;
        }
    }

    /**
     * Rebuilds the unit grid with the new picks first, in reverse pick order, followed by the old
     * rows with their include-sub values. Example: grid [500] and picks [500, 600, 700] leave
     * [600, 700], reversed to [700, 600], giving rows 700, 600 and 500. FILLDATAMARK suppresses
     * per-row cache writes, and a single updateHrbuCache runs at the end.
     */
    private void handleHrbuReturn(ListSelectedRowCollection returnData) {
        Object[] returnDataIds = returnData.getPrimaryKeyValues();

        List<Object> dataList = Arrays.stream(returnDataIds).collect(Collectors.toList());

        DynamicObjectCollection adminOrgColl = getModel().getEntryEntity(ENTRYENTITY_HRBU);
        adminOrgColl.forEach(obj -> {
            Long hrbuId = obj.getLong("hrbu.id");
            // Picks equal to an existing row's Long id are dropped, so they are not added a second
            // time.
            if (dataList.contains(hrbuId)) {
                dataList.remove(hrbuId);
            }
        });

        setFillDataStatus();
        Collections.reverse(dataList);
        List<DynamicObject> oldRows = new ArrayList<>(adminOrgColl);
        getModel().deleteEntryData(ENTRYENTITY_HRBU);

        getModel().batchCreateNewEntryRow(ENTRYENTITY_HRBU, dataList.size() + oldRows.size());
        int tag = 0;
        for (Object orgId : dataList) {
            getModel().setValue(PROPERTY_HRBU, orgId, tag);
            tag++;
        }
        // oldRows was copied from adminOrgColl before deleteEntryData, and its rows are used here
        // as the source for the old values.
        for (DynamicObject row : oldRows) {
            getModel().setValue(PROPERTY_HRBU, row.get(PROPERTY_HRBU), tag);
            getModel().setValue(PROPERTY_INCLUDESUBBU, row.get(PROPERTY_INCLUDESUBBU), tag);
            tag++;
        }

        clearFillDataStatus();

        updateHrbuCache();
    }

    /**
     * Writes the unit grid back into the cache for the function stored under hr.businessType,
     * through RoleServiceHelper.putHrBuCache.
     */
    private void updateHrbuCache() {
        IPageCache cache = getPageCache();
        String currentBusinessType = cache.get("hr.businessType");
        RoleServiceHelper.putHrBuCache(getModel(), getPageCache(), ENTRYENTITY_HRBU,
                currentBusinessType);
    }

    /**
     * Turns the picked keys into strings, adds them to the selection and redraws the tiles, then
     * rechecks the merged selection; more than one role, or a preset role, locks the switch to
     * preset.
     */
    private void handleRolef7(ListSelectedRowCollection returnData) {
        Object[] returnDataIds = returnData.getPrimaryKeyValues();

        Set<String> roleSet = arrayToSet(returnDataIds);
        drawRolePanel(roleSet);
        Map<String, Object> roleMap = getRoleFromCache();
        checkRoleProperty(roleMap);
    }

    /**
     * Handles removal of a role tile. The event key holds headimage followed by the role id, as
     * built in addOneSelectedStaffAp, so splitting headimage123 gives ["", "123"] and 123,
     * upper-cased, is removed from the selection. The tiles are redrawn, the switch rechecked and
     * the map stored. Removing the last role also clears the function cache entries, the selected
     * set, hrbucaids and all three grids.
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        String key = e.getKey();
        String[] sources = key.split("headimage");
        Map<String, Object> roleMap = Maps.newHashMapWithExpectedSize(16);
        roleMap = getRoleFromCache();

        // Without a cached selection there is nothing to remove.
        if (Objects.isNull(roleMap) || roleMap.size() == 0) {
            return;
        }
        roleMap.remove(sources[1].toUpperCase());

        HRBaseServiceHelper helper = new HRBaseServiceHelper(ENTITY_ROLE);
        QFilter filter = new QFilter("id", "in", roleMap.keySet());
        DynamicObject[] roles = helper.query("id, name", new QFilter[] {filter});
        FlexPanelAp imagePanelAp = createSelectedStaffPanelAp(roles);
        getView().updateControlMetadata("flexselectedstaff", imagePanelAp.createControl());
        checkRoleProperty(roleMap);
        putRole2Cache(roleMap);
        IPageCache cache = getPageCache();
        String lastKey = cache.get("hr.businessType");
        // An empty selection leaves no role to scope, so every cached function state and grid row
        // is discarded.
        if (roleMap.size() == 0) {
            // 清除已选业务职能的缓存
            if (HRStringUtils.isNotEmpty(lastKey)) {
                removeKeyStatus(lastKey, cache);
                cache.remove(lastKey);
            }
            cache.remove("hrequalsebuid");

            String hrbucaids = getPageCache().get("hrbucaids");

            if (HRStringUtils.isNotEmpty(hrbucaids)) {
                List<String> list = SerializationUtils.fromJsonString(hrbucaids, List.class);
                for (String hrbuId : list) {
                    cache.remove(hrbuId);
                }
                Map<String, String> cacheMap = getPageCache().getAll();
                cache.put(cacheMap);
            }
            cache.remove("hrbucaids");
            // 清空组织分录
            getModel().deleteEntryData(ENTRYENTITY_ORG);

            // 清空员工分组角色分录
            getModel().deleteEntryData(EMPGRP_ENTRYENTITY);

            // 清空业务单元分录
            getModel().deleteEntryData(ENTRYENTITY_HRBU);
        }
    }

    /**
     * Stores the role map, named permfileMap here, through HRPageCache under roleMap.
     */
    private void putRole2Cache(Map<String, Object> permfileMap) {
        HRPageCache cache = new HRPageCache(getView());
        cache.put(KEY_ROLE_MAP, permfileMap);
    }

    /**
     * Returns the role map from HRPageCache, or null when nothing has been stored yet.
     */
    private Map<String, Object> getRoleFromCache() {
        HRPageCache cache = new HRPageCache(this.getView());
        return (Map<String, Object>) cache.get(KEY_ROLE_MAP, Map.class);
    }

    /**
     * Converts picked primary keys to strings so they match the string role ids used as map keys;
     * equal keys collapse into one.
     */
    private Set<String> arrayToSet(Object[] array) {
        Set<String> stringSet = Sets.newHashSetWithExpectedSize(array.length);
        for (int i = 0; i < array.length; i++) {
            stringSet.add(array[i].toString());
        }
        return stringSet;
    }

    /**
     * 创建行方向的弹性面板
     */
    private FlexPanelAp createRowFlexPanelAp(String flexName, Integer grow) {
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setKey(flexName);
        flexPanelAp.setWrap(true);
        flexPanelAp.setDirection("row");
        flexPanelAp.setFontSize(12);
        flexPanelAp.setAlignSelf("stretch");
        flexPanelAp.setGrow(grow);
        return flexPanelAp;
    }

    /** 
     * 函 数 名: createSelectedStaffPanelAp 
     * 功能描述: 创建已选角色面板
     * 输入参数:  DynamicObject[] selectedRowIds 已选角色
     * 返回类型: FlexPanelAp
     */
    private FlexPanelAp createSelectedStaffPanelAp(DynamicObject[] selectedRowIds) {
        FlexPanelAp selectedStaffFlexAp = createRowFlexPanelAp("flexselectedstaff", 1);
        String option = (String) getView().getFormShowParameter().getCustomParam("option");
        if (HRStringUtils.equals(OPTION_NEWROLE, option)) {
            selectedStaffFlexAp.getItems().add(addSelectAp());
        } else {
            getView().setVisible(Boolean.FALSE, "flextitle");
        }

        for (int i = 0; i < selectedRowIds.length; i++) {
            FlexPanelAp oneSelectedStaffAp = addOneSelectedStaffAp(selectedRowIds[i].getString("name"),
                    "/images/pc/emotion/default_person_82_82.png", selectedRowIds[i].getString("id"),
                    option);
            selectedStaffFlexAp.getItems().add(oneSelectedStaffAp);
        }
        return selectedStaffFlexAp;
    }

    /**
     * 带有添加按钮的面板
     */
    private FlexPanelAp addSelectAp() {
        ImageAp imageAp = addHeadImageApOne(SELECTOR_ID, ICON_ADD);
        Margin margin = new Margin();
        margin.setLeft("30px");
        Style panelStyle = new Style();
        panelStyle.setMargin(margin);

        FlexPanelAp panel = new FlexPanelAp();
        panel.setKey("flexadduser");
        panel.setWidth(new LocaleString("45px"));
        panel.setStyle(panelStyle);
        panel.setGrow(0);
        panel.getItems().add(imageAp);
        LabelAp labelAp = addLabelAp("labeladd",
                ResManager.loadKDString("添加", "HRUserAssignRoleEditPlugin_4",
                        "hrmp-hbss-formplugin", new Object[0]));
        labelAp.setFontSize(14);
        panel.getItems().add(labelAp);
        panel.setAlignItems("flex-start");
        panel.setJustifyContent("flex-start");
        return panel;
    }

    /**
     * 装配可删除的头像图片
     */
    private CustomImageAp addHeadImageAp(String imageId, String imageKey) {
        CustomImageAp imageAp = new CustomImageAp();
        imageAp.setId(imageId);
        imageAp.setKey(imageId);
        imageAp.setWidth(new LocaleString("38px"));
        imageAp.setHeight(new LocaleString("38px"));
        imageAp.setPath(imageKey);
        imageAp.setDelStyle("1");
        Margin margin = new Margin();
        margin.setBottom("4px");
        Style style = new Style();
        style.setMargin(margin);
        imageAp.setStyle(style);
        return imageAp;
    }

    /**
     * Builds a round 38px image. The add selector uses the icon path as given and is clickable;
     * other images resolve their path to a full URL through HRImageUrlUtil and are not clickable.
     */
    private ImageAp addHeadImageApOne(String imageId, String imageKey) {
        ImageAp imageAp = new ImageAp();
        imageAp.setId(imageId);
        imageAp.setKey(imageId);
        imageAp.setWidth(new LocaleString("38px"));
        imageAp.setHeight(new LocaleString("38px"));
        imageAp.setRadius("88px");
        if (HRStringUtils.equals(imageId, SELECTOR_ID)) {
            imageAp.setImageKey(imageKey);
            imageAp.setClickable(true);
        } else {
            imageAp.setImageKey(HRImageUrlUtil.getImageFullUrl(imageKey));
        }
        Margin margin = new Margin();
        margin.setBottom("4px");
        Style style = new Style();
        style.setMargin(margin);
        imageAp.setStyle(style);
        return imageAp;
    }

    /**
     * 创建标签
     */
    private LabelAp addLabelAp(String labelId, String labelname) {
        LabelAp labelAp = new LabelAp();
        labelAp.setId(labelId);
        labelAp.setKey(labelId);
        labelAp.setName(new LocaleString(labelname));
        labelAp.setWidth(new LocaleString("60px"));
        labelAp.setTextAlign("center");
        labelAp.setFontSize(12);
        return labelAp;
    }


    /**
     * 创建列方向的弹性面板
     */
    private FlexPanelAp createColumnFlexPanelAp(String flexName, Integer grow) {
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setKey(flexName);
        flexPanelAp.setWrap(true);// 自动换行
        flexPanelAp.setDirection("column");// 设置flex项目的主轴方向
        flexPanelAp.setFontSize(12);
        flexPanelAp.setAlignItems("center");
        flexPanelAp.setGrow(grow);
        Style style = new Style();
        Margin margin = new Margin();
        margin.setLeft("20px");
        style.setMargin(margin);
        flexPanelAp.setStyle(style);
        return flexPanelAp;
    }

    /**
     * 函 数 名: addOneSelectedStaffAp
     * 功能描述: 针对已选中的角色形成的元素面板
     * 输入参数:  String name      角色名称
                String image     头像
     * 返回类型: FlexPanelAp
     */
    private FlexPanelAp addOneSelectedStaffAp(String name, String image, String userId, String option) {
        FlexPanelAp OneSelectedStaffAp =
                createColumnFlexPanelAp("oneselectedstaff" + userId, 0);
        if (HRStringUtils.equals(OPTION_NEWROLE, option)) {
            CustomImageAp headImageAp = addHeadImageAp("headimage" + userId, image);
            OneSelectedStaffAp.getItems().add(headImageAp.getCustomControlAp());
        } else {
            ImageAp imageAp = addHeadImageApOne("headimage" + userId, image);
            OneSelectedStaffAp.getItems().add(imageAp);
        }
        LabelAp labelAp = addLabelAp("label" + userId, name);
        OneSelectedStaffAp.getItems().add(labelAp);
        return OneSelectedStaffAp;
    }

    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
    }


    /** 
     * 函 数 名: initialize 
     * 功能描述: 初始化控制维度实体编码和主题色
     * 返回类型: void  
     */
    public void initialize() {
        curCtrlTypeEntNum = RoleServiceHelper.getCtrlTypeEntityNum(getView());
        themeColor = getThem();
    }

    /**
     * 函 数 名: save
     * 功能描述: 保存角色分配数据
     * 返回类型: void
     */
    private void save() {
        // 校验数据
        if (!checkForm()) {
            return;
        }

        // 获取角色
        Map<String, Object> roleMap = getRoleFromCache();

        // checkForm has already ensured that the role map is non-empty.
        Set<String> roleIds = roleMap.keySet();
        // 获取用户角色
        ArrayListMultimap<String, Map<String, Object>> roleHrbus = null;
        /*
         * 先做删除操作，然后再做插入操作。
         */

        // 自定义数据配置
        String dataProperty = getModel().getValue(FIELD_PROPERTY).toString();

        if (HRStringUtils.equals("1", dataProperty)) {
            // 自定义数据
            List<Map<String, Object>> hrbuListAll = getBuListFromCache();

            // The loop keeps the last key; custom mode expects a single role, since
            // checkRoleProperty unlocks custom data only for one role.
            String roleId = "";
            for (String id : roleIds) {
                roleId = id;
            }

            // 保存业务单元数据
            if (handleBosCustomData(roleId, hrbuListAll)) {
                // 保存其它数据
                handleHrCustomData(roleMap, hrbuListAll, dataProperty);
            }
        } else {
            // 预置数据
            roleHrbus = getDefHrbu(roleIds);

            if (handleBosData(roleMap, roleHrbus)) {
                // 保存其它数据
                handleHrData(roleMap, roleHrbus);
            }
        }
    }

    /**
     * Deletes and reinserts platform user-role rows for the selected roles and their default units
     * in one required transaction. A null filter means copying the units failed, so nothing is
     * written. An exception marks rollback and is rethrown to the outer catch, which shows the
     * save error. Success clears the model's changed flag and the custom dirty marker.
     */
    private boolean handleBosData(Map<String, Object> roleMap,
            ArrayListMultimap<String, Map<String, Object>> sourceRoleHrbus) {
        Long userId = getUserId();

        boolean flag = false;

        // 过滤已分配的业务单元，生成授权表待删除数据的条件
        QFilter[] delQFilters = generatorFilter(roleMap, sourceRoleHrbus, userId);

        if (Objects.isNull(delQFilters)) {
            return flag;
        }

        try (TXHandle txHandle = TX.required()) {
            try {
                doClear(delQFilters);
                // saveBosRole reads the same multimap that generatorFilter reduced.
                if (!saveBosRole(roleMap.keySet(), sourceRoleHrbus, userId)) {
                    getView().showErrorNotification(ResManager.loadKDString("保存失败！",
                            "HRUserAssignRoleEditPlugin_6", "hrmp-hbss-formplugin", new Object[0]));
                    return flag;
                }
                getModel().setDataChanged(false);
                getPageCache().remove("pgCache_custom_dataChanged");
                flag = true;
            } catch (Exception ex) {
                txHandle.markRollback();
                throw ex;
            }
        } catch (Exception ex) {
            getView().showErrorNotification(ResManager.loadKDString("保存失败！",
                    "HRUserAssignRoleEditPlugin_6", "hrmp-hbss-formplugin", new Object[0]));
        }
        return flag;
    }

    /**
     * Builds the platform delete filter. Existing member rows for this user, roles and units are
     * read into a multimap keyed role id plus org id, and the source units are copied through JSON
     * so the loop runs over the copy. Each source unit with existing member rows goes to
     * removeHrbuList. Since sourceRoleHrbus is changed in place, units removed there are left out
     * of the delete filter and of the later saveBosRole and handleHrData calls. Returns null after
     * an error message when the copy fails.
     */
    private QFilter[] generatorFilter(Map<String, Object> roleMap,
            ArrayListMultimap<String, Map<String, Object>> sourceRoleHrbus, Long userId) {
        QFilter filter = getRoleMemberFilter(roleMap, sourceRoleHrbus, userId);
        HRBaseServiceHelper roleMemberHelper = new HRBaseServiceHelper(PAGE_HBSS_USERROLE);
        DataSet rolemembers = roleMemberHelper.queryDataSet(
                "hr.hbss." + getClass().getName() + ".handleHrData", "role,org,includesuborg", new QFilter[] {filter});
        ArrayListMultimap<String, Map<String, Object>> hrRoleMemberHrbus =
                ArrayListMultimap.create();
        while (rolemembers.hasNext()) {
            Row row = rolemembers.next();
            Map<String, Object> tempMap = Maps.newHashMapWithExpectedSize(3);
            String roleId = row.getString(PROPERTY_ROLE);
            String hrbuId = row.getString(PROPERTY_ORG);
            tempMap.put(PROPERTY_ROLE, roleId);
            tempMap.put(PROPERTY_ORG, hrbuId);
            tempMap.put(PROPERTY_INCLUDESUBORG, row.get(PROPERTY_INCLUDESUBORG));
            // Example key: role A and org 500 give A500.
            hrRoleMemberHrbus.put(roleId + hrbuId, tempMap);
        }

        // 复制原业务单元数据，便于遍历时从原数据中移除
        ArrayListMultimap<String, Map<String, Object>> sourceRoleHrbus_ = ArrayListMultimap.create();

        try {
            for (Map.Entry<String, Map<String, Object>> group : sourceRoleHrbus.entries()) {
                String key = group.getKey();
                String tempJson = SerializationUtils.toJsonString(group.getValue());
                // The JSON round trip yields new maps, so the loop below reads the copy while
                // removeHrbuList edits the original lists.
                sourceRoleHrbus_.put(key, HRJSONUtils.cast(tempJson, Map.class));
            }
        } catch (IOException e) {
            getView().showErrorNotification(ResManager.loadKDString("业务单元数据获取失败！",
                    "HRUserAssignRoleEditPlugin_5", "hrmp-hbss-formplugin", new Object[0]));
            return null;
        }

        for (Map.Entry<String, Map<String, Object>> group : sourceRoleHrbus_.entries()) {
            String roleId = group.getKey();
            List<Map<String, Object>> hrbuList_ = sourceRoleHrbus_.get(roleId);
            for (Map<String, Object> map : hrbuList_) {
                String hrbuId_ = map.get(PROPERTY_ORG).toString();
                List<Map<String, Object>> roleMemberList = hrRoleMemberHrbus.get(roleId + hrbuId_);
                if (CollectionUtils.isEmpty(roleMemberList)) {
                    continue;
                }
                removeHrbuList(sourceRoleHrbus, roleId, map, roleMemberList);
            }
        }
        // The delete filter is built from what remains in sourceRoleHrbus after the removals.
        QFilter delFilter = getFilter(roleMap, sourceRoleHrbus, userId);
        QFilter[] delQFilters = new QFilter[] {delFilter};
        return delQFilters;
    }

    /**
     * For each existing member row of the role and org whose includesuborg is true, removes the
     * unit map from that role's list in the original multimap. includesuborg must be a non-null
     * boolean for the cast.
     */
    private void removeHrbuList(ArrayListMultimap<String, Map<String, Object>> sourceRoleHrbus,
            String roleId, Map<String, Object> map, List<Map<String, Object>> roleMemberList) {
        for (Map<String, Object> roleMember : roleMemberList) {

            List<Map<String, Object>> hrbuList = sourceRoleHrbus.get(roleId);
            boolean includesuborg = (boolean) roleMember.get(PROPERTY_INCLUDESUBORG);
            if (includesuborg) {
                hrbuList.remove(map);
            }
        }
    }

    /**
     * ORs one clause per selected role: this user, org in that role's unit ids, and that role.
     * Example: A with units 500 and 600 and B with unit 700 give (user u, org in {500, 600}, role
     * A) or (user u, org in {700}, role B). With no roles, the nothing-matching sentinel is
     * returned.
     */
    private QFilter getRoleMemberFilter(Map<String, Object> roleMap,
            ArrayListMultimap<String, Map<String, Object>> roleHrbus, Long userId) {
        QFilter filter = FILTER_INIT;
        for (String roleId : roleMap.keySet()) {
            List<Map<String, Object>> hrbuList = roleHrbus.get(roleId);
            Set<String> orgIdSet = Sets.newHashSetWithExpectedSize(hrbuList.size());
            for (Map<String, Object> map : hrbuList) {
                orgIdSet.add(map.get(PROPERTY_ORG).toString());
            }

            QFilter tempFilter = new QFilter("user", "in", userId)
                    .and(new QFilter(PROPERTY_ORG, "in", orgIdSet))
                    .and(new QFilter(PROPERTY_ROLE, "=", roleId));

            if (filter.equals(FILTER_INIT)) {
                filter = tempFilter;
            } else {
                filter.or(tempFilter);
            }

        }
        return filter;
    }

    /**
     * Same shape as getRoleMemberFilter, with each clause also limited to dimtype
     * curCtrlTypeEntNum and to source other than "3"; doClear applies it to the platform user-role
     * table.
     */
    private QFilter getFilter(Map<String, Object> roleMap,
            ArrayListMultimap<String, Map<String, Object>> roleHrbus, Long userId) {

        QFilter filter = FILTER_INIT;

        for (String roleId : roleMap.keySet()) {
            List<Map<String, Object>> hrbuList = roleHrbus.get(roleId);
            Set<String> orgIdSet = Sets.newHashSetWithExpectedSize(hrbuList.size());
            for (Map<String, Object> map : hrbuList) {
                orgIdSet.add(map.get(PROPERTY_ORG).toString());
            }

            QFilter tempFilter = new QFilter("dimtype", "=", curCtrlTypeEntNum)
                    .and(new QFilter("source", "<>", "3")).and(new QFilter("user", "in", userId))
                    .and(new QFilter(PROPERTY_ORG, "in", orgIdSet))
                    .and(new QFilter(PROPERTY_ROLE, "=", roleId));

            if (filter.equals(FILTER_INIT)) {
                filter = tempFilter;
            } else {
                filter.or(tempFilter);
            }

        }
        return filter;
    }

    /**
     * Writes the HR member data in one required transaction, marking rollback when handleHrbu
     * returns false or throws; the exception is neither rethrown nor shown. The view closes only
     * after a successful write.
     */
    private boolean handleHrData(Map<String, Object> roleMap,
            ArrayListMultimap<String, Map<String, Object>> roleHrbus) {
        Long permfileId = getPermfileId();
        Long userId = getUserId();

        boolean result = false;
        try (TXHandle txHandle = TX.required()) {
            try {
                result = handleHrbu(roleMap, roleHrbus, permfileId, userId);
                if (!result) {
                    txHandle.markRollback();
                }
            } catch (Exception ex) {
                txHandle.markRollback();
            }
        }

        if (result) {
            getView().close();
        }

        return result;
    }

    /*
     * 函 数 名: handleHrbu
     * 功能描述: 处理业务单元
     * 输入参数:
     * Map<String, Object> roleMap
     * ArrayListMultimap<String, Map<String, Object>> roleHrbus
     * Long permfileId
     * Long userId
     * 返回类型: boolean
     */
    private boolean handleHrbu(Map<String, Object> roleMap,
            ArrayListMultimap<String, Map<String, Object>> roleHrbus, Long permfileId, Long userId) {
        boolean result = false;
        HRBaseServiceHelper roleMemberHelper = new HRBaseServiceHelper(PAGE_HBSS_USERROLE);
        HRBaseServiceHelper roleMemberExtHelper = new HRBaseServiceHelper(PAGE_HBSS_USERROLEEXT);
        DynamicObjectCollection roleMembers = new DynamicObjectCollection();
        DynamicObjectCollection roleMemberExts = new DynamicObjectCollection();
        DynamicObject tempRoleMember = roleMemberHelper.generateEmptyDynamicObject();
        ORM orm = ORM.create();
        int index = 0;
        // roleHrbus.size() counts entries across all roles, giving one id per member row.
        long[] ids = orm.genLongIds(tempRoleMember.getDataEntityType(), roleHrbus.size());

        for (Map.Entry<String, Object> role : roleMap.entrySet()) {
            String roleId = role.getKey();
            List<Map<String, Object>> hrbuList = roleHrbus.get(roleId);
            // 构造人员角色数据
            for (Map<String, Object> tempMap : hrbuList) {
                DynamicObject roleMember = roleMemberHelper.generateEmptyDynamicObject();
                roleMember.set("id", ids[index]);
                roleMember.set("user", userId);
                roleMember.set(PROPERTY_ROLE, roleId);
                roleMember.set("customenable", "0");
                roleMember.set(PROPERTY_ORG, tempMap.get(PROPERTY_ORG));
                roleMember.set(PROPERTY_INCLUDESUBORG, tempMap.get(PROPERTY_CONTAINSSUB));
                roleMember.set(PROPERTY_PERMFILE, permfileId);

                // 构造业务单元数据
                buildHrbuExt(ids[index], roleMemberExts, roleHrbus, tempMap, roleMemberExtHelper);

                roleMembers.add(roleMember);
                index++;
            }
        }
        Map<String, Object> tempPermfileMap = new HashMap<>();
        tempPermfileMap.put(permfileId.toString(), "");
        Object[] result_ = null;



        // 删除已有数据
        deleteHrbu(roleMap.keySet(), tempPermfileMap);

        // 保存
        result_ = roleMemberHelper.save(roleMembers);

        result = checkResult(result_);

        result_ = roleMemberExtHelper.save(roleMemberExts);
        result = checkResult(result_);
        return result;
    }

    /**
     * Treats any non-null save result as success, including an empty array.
     */
    private boolean checkResult(Object[] result_) {
        boolean result = false;
        if (Objects.nonNull(result_)) {
            result = true;
        }
        return result;
    }

    /**
     * Requires at least one selected role and, in custom mode, a non-empty unit list for every
     * business function; each failure shows its error and returns false.
     */
    private boolean checkForm() {

        // 校验角色
        Map<String, Object> roleMap = getRoleFromCache();

        if (CollectionUtils.isEmpty(roleMap) || roleMap.size() == 0) {
            getView()
                    .showErrorNotification(ResManager.loadKDString("请选择角色", "HRUserAssignRoleEditPlugin_3",
                            "hrmp-hbss-formplugin", new Object[0]));
            return false;
        }

        // 自定义数据时，校验所有业务职能都已设置业务单元
        String property = getModel().getValue(FIELD_PROPERTY).toString();
        if (HRStringUtils.equals(property, "1") && !checkAllBucaAssigned()) {
            getView()
                    .showErrorNotification(
                            ResManager.loadKDString("请先为所有业务职能设置业务单元范围！",
                                    "HRUserAssignRoleEditPlugin_7", "hrmp-hbss-formplugin",
                                    new Object[0]));
            return false;
        }

        return true;
    }

    /**
     * 
     * 函 数 名: checkAllBucaAssigned
     * 功能描述: 检核所有的业务职能都有业务单元填入
     * 返回类型: boolean
     */
    private boolean checkAllBucaAssigned() {

        // 获取所有缓存
        Map<String, String> allCache = getPageCache().getAll();

        String hrbucaids = allCache.get("hrbucaids");

        boolean flag = true;
        if (HRStringUtils.isNotEmpty(hrbucaids)) {
            flag = checkBuList(allCache, hrbucaids);
        } else {
            return false;
        }
        return flag;
    }

    /**
     * 
     * 函 数 名: checkBuList
     * 功能描述: 验证业务单元是否录入
     * 输入参数:
     * Map<String, String> allCache
     * String hrbucaids
     * 返回类型: boolean
     */
    private boolean checkBuList(Map<String, String> allCache, String hrbucaids) {
        boolean flag;
        flag = true;
        List<String> list = SerializationUtils.fromJsonString(hrbucaids, List.class);
        for (String hrbuId : list) {
            String hrbuJson = allCache.get(hrbuId);
            if (HRStringUtils.isEmpty(hrbuJson)) {
                flag = false;
                break;
            }
            List<String> buList = SerializationUtils.fromJsonString(hrbuJson, List.class);
            if (buList.size() == 0) {
                flag = false;
                break;
            }
        }
        return flag;
    }

    /**
     * 
     * 函 数 名: getBuListFromCache
     * 功能描述: 获取缓存总的业务单元
     * 返回类型: List<Map<String,Object>>
     */
    private List<Map<String, Object>> getBuListFromCache() {
        IPageCache cache = getPageCache();
        List<Map<String, Object>> hrbuList = new ArrayList<>(16);
        String hrbucaids = getPageCache().get("hrbucaids");
        if (HRStringUtils.isNotEmpty(hrbucaids)) {
            List<String> list = SerializationUtils.fromJsonString(hrbucaids, List.class);
            for (String hrbuId : list) {
                String hrbuJson = cache.get(hrbuId);
                if (HRStringUtils.isNotEmpty(hrbuJson)) {
                    List<Map<String, Object>> tempList =
                            SerializationUtils.fromJsonString(hrbuJson, List.class);
                    hrbuList.addAll(tempList);
                }

            }
        }

        return hrbuList;
    }

    /**
     * 函 数 名: handleHrCustomData
     * 功能描述: 保存业务单元，组织，人员分组
     * 输入参数:    	Map<String, Object> roleMap,
     *             List<Map<String, Object>> allHrbuMap,
     *             String roleProperty
     * 返回类型: void
     */
    private void handleHrCustomData(Map<String, Object> roleMap,
            List<Map<String, Object>> allHrbuMap, String roleProperty) {
        Long permfileId = getPermfileId();
        Long userId = getUserId();

        boolean result = false;
        try (TXHandle txHandle = TX.required()) {
            try {
                // 保存人员角色信息
                result = handleCustomHrbu(roleMap, allHrbuMap, permfileId, userId);

                // 保存人员组织信息
                saveCustomHrorg(roleMap, roleProperty);

                // 保存人员分组信息
                saveCustomEmpgrp(roleMap, roleProperty);
            } catch (Exception ex) {
                txHandle.markRollback();
                result = false;
            }
        }

        if (result) {
            getView().close();
        }
    }

    /*
     * 函 数 名: deleteHrorg
     * 功能描述: 删除角色组织范围及其排除的下级组织
     * 
     * Set<String> roleIds
     * Map<String, Object> permfileMap 档案id
     */
    private void deleteHrorg(Set<String> roleIds, Map<String, Object> permfileMap) {

        HRBaseServiceHelper roleOrgHelper = new HRBaseServiceHelper(PAGE_HBSS_ROLEORG);



        HRBaseServiceHelper roleExcludeOrgHelper =
                new HRBaseServiceHelper(PAGE_HBSS_ROLEEXCLUDEORG);

        QFilter[] queryFilter = {new QFilter(PROPERTY_ROLE, "in", roleIds),
                new QFilter(PROPERTY_PERMFILE, "in", permfileMap.keySet())};
        DynamicObjectCollection coll4Del =
                roleOrgHelper.queryOriginalCollection("id", queryFilter);

        if (coll4Del.size() == 0) {
            return;
        }

        Set<Long> roleOrgIdSet = Sets.newHashSetWithExpectedSize(coll4Del.size());
        coll4Del.forEach(org -> roleOrgIdSet.add(org.getLong("id")));

        QFilter[] filter4OrgDel = {new QFilter("id", "in", roleOrgIdSet)};
        QFilter[] filter4excludeOrgDel = {new QFilter("roleorg", "in", roleOrgIdSet)};

        roleExcludeOrgHelper.deleteByFilter(filter4excludeOrgDel);
        roleOrgHelper.deleteByFilter(filter4OrgDel);
    }

    /**
     * 函 数 名: saveCustomHrorg
     * 功能描述: 保存自定义组织
     * 输入参数:    	Map<String, Object> roleMap 角色
     *             String roleProperty
     * 返回类型: void
     */
    private void saveCustomHrorg(Map<String, Object> roleMap, String roleProperty) {

        Map<String, Object> permfileMap = Maps.newHashMapWithExpectedSize(1);
        String permfileId = getPermfileId().toString();
        Long userId = getUserId();

        Set<String> roleSet = roleMap.keySet();

        permfileMap.put(permfileId, userId);
        deleteHrorg(roleSet, permfileMap);

        DynamicObjectCollection orgColl = getModel().getEntryEntity(ENTRYENTITY_ORG);

        if (HRStringUtils.equals(roleProperty, "1")) {
            // 自定义数据
            HRBaseServiceHelper roleOrgHelper = new HRBaseServiceHelper(PAGE_HBSS_ROLEORG);
            HRBaseServiceHelper roleExcludeOrgHelper =
                    new HRBaseServiceHelper(PAGE_HBSS_ROLEEXCLUDEORG);

            DynamicObjectCollection roleOrgs = new DynamicObjectCollection();

            DynamicObject orgObj = roleOrgHelper.generateEmptyDynamicObject();
            DynamicObjectType dataEntityType = orgObj.getDynamicObjectType();

            DynamicObject excludeOrgObj = roleExcludeOrgHelper.generateEmptyDynamicObject();
            DynamicObjectType excludeOrgEntityType = excludeOrgObj.getDynamicObjectType();


            DynamicObjectCollection excludeColl = new DynamicObjectCollection();

            ORM orm = ORM.create();

            // Generates grid rows × file entries ids; buildData takes the next one for each
            // role-org it creates.
            long[] ids = orm.genLongIds(excludeOrgEntityType, orgColl.size() * permfileMap.size());
            int idIndex = 0;
            idIndex = buildData(roleSet, permfileMap, orgColl, roleExcludeOrgHelper, roleOrgs,
                    dataEntityType, excludeColl, ids, idIndex);
            roleOrgHelper.save(roleOrgs);
            roleExcludeOrgHelper.save(excludeColl);
        }
    }

    /**
     * 函 数 名: buildData
     * 功能描述: 设置组织角色关系
     */
    private int buildData(Set<String> roleIds, Map<String, Object> permfileMap,
            DynamicObjectCollection orgColl, HRBaseServiceHelper roleExcludeOrgHelper,
            DynamicObjectCollection roleOrgs, DynamicObjectType dataEntityType,
            DynamicObjectCollection excludeColl, long[] ids, int idIndex) {
        for (DynamicObject org : orgColl) {
            boolean includesuborg = org.getBoolean(PROPERTY_INCLUDESUBORG);
            Long orgId = org.getLong("org.id");
            for (Map.Entry<String, Object> permfileEntry : permfileMap.entrySet()) {
                idIndex = buildData(roleIds, roleExcludeOrgHelper, roleOrgs, dataEntityType,
                        excludeColl, ids, idIndex, org, includesuborg, orgId, permfileEntry);

            }
        }
        return idIndex;
    }

    /**
     * 函 数 名: buildData
     * 功能描述: 设置组织角色关系
     */
    private int buildData(Set<String> roleIds, HRBaseServiceHelper roleExcludeOrgHelper,
            DynamicObjectCollection roleOrgs, DynamicObjectType dataEntityType,
            DynamicObjectCollection excludeColl, long[] ids, int idIndex, DynamicObject org,
            boolean includesuborg, Long orgId, Map.Entry<String, Object> permfileEntry) {
        for (String roleId : roleIds) {

            DynamicObject tempObj = new DynamicObject(dataEntityType);

            tempObj.set("id", ids[idIndex]);
            tempObj.set(PROPERTY_ORG, orgId);
            tempObj.set(PROPERTY_ROLE, roleId);
            tempObj.set(PROPERTY_CONTAINSSUB, includesuborg);
            tempObj.set(PROPERTY_PERMFILE, permfileEntry.getKey());

            if (includesuborg) {
                // 处理下级排除组织
                buildExcludeOrg(roleId, ids[idIndex], excludeColl, roleExcludeOrgHelper, org);
            }

            roleOrgs.add(tempObj);
            idIndex++;
        }
        return idIndex;
    }

    /**
     * 
     * 函 数 名: buildExcludeOrg
     * 功能描述: 构造排除组织
     * 输入参数:  	String roleId
                long roleOrgId
                DynamicObjectCollection excludeColl
                HRBaseServiceHelper roleExcludeOrgHelper
                DynamicObject org
     * 返回类型: void
     */
    private void buildExcludeOrg(String roleId, long roleOrgId,
            DynamicObjectCollection excludeColl, HRBaseServiceHelper roleExcludeOrgHelper,
            DynamicObject org) {
        DynamicObjectCollection coll = (DynamicObjectCollection) org.get("excludesuborg");
        for (DynamicObject dynamicObject : coll) {
            DynamicObject excludeOrg = roleExcludeOrgHelper.generateEmptyDynamicObject();
            excludeOrg.set("org", dynamicObject.get("fbasedataid.id"));
            excludeOrg.set("roleorg", roleOrgId);
            excludeColl.add(excludeOrg);
        }
    }

    /**
     * 函 数 名: saveCustomEmpgrp
     * 功能描述: 保存自定义人员分组
     * 输入参数:  	Map<String, Object> roleMap 角色
             String roleProperty
     * 返回类型: void
     */
    private void saveCustomEmpgrp(Map<String, Object> roleMap, String roleProperty) {

        // 删除原数据
        HRBaseServiceHelper roleEmpgrpHelper = new HRBaseServiceHelper("hbss_roleempgrpperm");
        Map<String, Object> permfileMap = Maps.newHashMapWithExpectedSize(1);
        Set<String> roleSet = roleMap.keySet();
        String permfileId = getPermfileId().toString();
        Long userId = getUserId();
        permfileMap.put(permfileId, userId);
        QFilter[] empgrpDelQfilters =
                {new QFilter(PROPERTY_ROLE, "in", roleSet),
                        new QFilter(PROPERTY_PERMFILE, "in", permfileMap.keySet())};
        roleEmpgrpHelper.deleteByFilter(empgrpDelQfilters);

        if (HRStringUtils.equals(roleProperty, "1")) {
            DynamicObjectCollection empgrpColl = getModel().getEntryEntity(EMPGRP_ENTRYENTITY);
            Set<Long> empgrpIdSet = new HashSet<>(16);
            empgrpColl.forEach(empgrp -> empgrpIdSet.add(empgrp.getLong("empgrp.id")));

            // 自定义数据
            DynamicObjectCollection roleEmpgrps = new DynamicObjectCollection();
            DynamicObject empgrpObj = roleEmpgrpHelper.generateEmptyDynamicObject();
            DynamicObjectType dataEntityType = empgrpObj.getDynamicObjectType();

            for (Long empgrpId : empgrpIdSet) {
                for (Map.Entry<String, Object> permfileEntry : permfileMap.entrySet()) {
                    buildData(roleSet, roleEmpgrps, dataEntityType, empgrpId, permfileEntry);
                }
            }

            roleEmpgrpHelper.save(roleEmpgrps);
        }
    }

    /**
     * 函 数 名: buildData
     * 功能描述: 拼装授权数据
     */
    private void buildData(Set<String> roleSet, DynamicObjectCollection roleEmpgrps,
            DynamicObjectType dataEntityType, Long empgrpId, Map.Entry<String, Object> permfileEntry) {
        for (String roleId : roleSet) {
            DynamicObject tempObj = new DynamicObject(dataEntityType);
            tempObj.set(FIELD_EMPGRP, empgrpId);
            tempObj.set(PROPERTY_ROLE, roleId);
            tempObj.set(PROPERTY_PERMFILE, permfileEntry.getKey());
            roleEmpgrps.add(tempObj);
        }
    }

    /**
     * 
     * 函 数 名: handleCustomHrbu
     * 功能描述: 处理自定义业务单元
     * 输入参数:	Map<String, Object> roleMap 角色
	             List<Map<String, Object>> allHrbuMap 业务单元
	             Long permfileId,
	             Long userId
     * 返回类型: boolean
     */
    private boolean handleCustomHrbu(Map<String, Object> roleMap,
            List<Map<String, Object>> allHrbuMap, Long permfileId, Long userId) {
        boolean result = false;
        HRBaseServiceHelper roleMemberHelper = new HRBaseServiceHelper(PAGE_HBSS_USERROLE);
        HRBaseServiceHelper roleMemberExtHelper = new HRBaseServiceHelper(PAGE_HBSS_USERROLEEXT);
        DynamicObjectCollection roleMembers = new DynamicObjectCollection();
        DynamicObjectCollection roleMemberExts = new DynamicObjectCollection();
        DynamicObject tempRoleMember = roleMemberHelper.generateEmptyDynamicObject();
        ORM orm = ORM.create();
        int index = 0;

        Map<String, Map<String, Object>> hrbus = extractHrbu(allHrbuMap);
        // One id per org per role, matching the nested loops below.
        long[] ids = orm.genLongIds(tempRoleMember.getDataEntityType(), hrbus.size() * roleMap.size());

        for (Map.Entry<String, Map<String, Object>> hrbuEntry : hrbus.entrySet()) {
            Map<String, Object> tempMap = hrbuEntry.getValue();

            for (Map.Entry<String, Object> role : roleMap.entrySet()) {
                DynamicObject roleMember = roleMemberHelper.generateEmptyDynamicObject();
                roleMember.set("id", ids[index]);
                roleMember.set("user", userId);
                roleMember.set(PROPERTY_ROLE, role.getKey());
                roleMember.set("customenable", "1");
                roleMember.set(PROPERTY_ORG, tempMap.get(PROPERTY_ORG));
                roleMember.set(PROPERTY_INCLUDESUBORG, tempMap.get(PROPERTY_CONTAINSSUB));
                roleMember.set(PROPERTY_PERMFILE, permfileId);

                // 构造业务单元数据
                buildHrbuExt(ids[index], roleMemberExts, allHrbuMap, tempMap, roleMemberExtHelper);

                roleMembers.add(roleMember);
                index++;
            }
        }
        Map<String, Object> tempPermfileMap = new HashMap<>();
        tempPermfileMap.put(permfileId.toString(), "");
        Object[] result_ = null;
        deleteHrbu(roleMap.keySet(), tempPermfileMap);

        result_ = roleMemberHelper.save(roleMembers);

        if (Objects.isNull(result_)) {
            return result;
        }
        result_ = roleMemberExtHelper.save(roleMemberExts);

        result = checkResult(result_);
        return result;
    }

    /**
     * Indexes units by org id string. Both branches put the current map, so a later entry for the
     * same org replaces an earlier one. Example: [{org 500, containssub "0"}, {org 500,
     * containssub "1"}] gives {500: second entry}.
     */
    private Map<String, Map<String, Object>> extractHrbu(List<Map<String, Object>> hrbuList) {
        Map<String, Map<String, Object>> tempMap = Maps.newHashMapWithExpectedSize(hrbuList.size());
        for (Map<String, Object> map : hrbuList) {
            String orgId = map.get(PROPERTY_ORG).toString();
            Map<String, Object> object = tempMap.get(orgId);
            if (Objects.nonNull(object)) {
                String containsub = object.get(PROPERTY_CONTAINSSUB).toString();
                if (HRStringUtils.equals(containsub, "1")) {
                    tempMap.put(map.get(PROPERTY_ORG).toString(), map);
                    continue;
                }
            }
            tempMap.put(map.get(PROPERTY_ORG).toString(), map);
        }
        return tempMap;
    }

    /**
     * 构造业务单元基本单元数据
     */
    private void buildHrbuExt(long roleMemberId, DynamicObjectCollection hrbuExtColl,
            List<Map<String, Object>> allHrbuMap, Map<String, Object> hrbuMap,
            HRBaseServiceHelper roleMemberExtHelper) {

        for (Map<String, Object> map : allHrbuMap) {
            String _orgId = map.get(PROPERTY_ORG).toString();
            String orgId = hrbuMap.get(PROPERTY_ORG).toString();
            if (!HRStringUtils.equals(_orgId, orgId)) {
                continue;
            }
            DynamicObject tempRoleMemberExt = roleMemberExtHelper.generateEmptyDynamicObject();

            tempRoleMemberExt.set("hrbuca", Long
                    .parseLong(RoleServiceHelper.getBUId(String.valueOf(map.get("hrbuca")), 1)));
            tempRoleMemberExt.set("hrbucafunc", Long
                    .parseLong(RoleServiceHelper.getBUId(String.valueOf(map.get("hrbuca")), 0)));
            tempRoleMemberExt.set("userrole", roleMemberId);
            tempRoleMemberExt.set(PROPERTY_INCLUDESUBORG, map.get(PROPERTY_CONTAINSSUB));
            hrbuExtColl.add(tempRoleMemberExt);
            break;
        }

    }

    /**
     * 
     * 函 数 名: buildHrbuExt
     * 功能描述: 构造业务单元数据
     * 输入参数:   long roleMemberId  基础数据
             DynamicObjectCollection roleMemberExts 拓展保存数据
             ArrayListMultimap<String, Map<String, Object>> roleHrbus 原始数据
             Map<String, Object> tempMap 当前处理数据
             HRBaseServiceHelper roleMemberExtHelper 拓展帮助类
     * 返回类型: void
     */
    private void buildHrbuExt(long roleMemberId, DynamicObjectCollection roleMemberExts,
            ArrayListMultimap<String, Map<String, Object>> roleHrbus, Map<String, Object> tempMap,
            HRBaseServiceHelper roleMemberExtHelper) {
        DynamicObject tempRoleMemberExt = roleMemberExtHelper.generateEmptyDynamicObject();

        tempRoleMemberExt.set("hrbuca", Long
                .parseLong(RoleServiceHelper.getBUId(String.valueOf(tempMap.get("hrbuca")), 1)));
        tempRoleMemberExt.set("hrbucafunc", Long
                .parseLong(RoleServiceHelper.getBUId(String.valueOf(tempMap.get("hrbuca")), 0)));
        tempRoleMemberExt.set("userrole", roleMemberId);
        tempRoleMemberExt.set(PROPERTY_INCLUDESUBORG, tempMap.get(PROPERTY_CONTAINSSUB));
        roleMemberExts.add(tempRoleMemberExt);
    }

    /*
     * 
     * 函 数 名: deleteHrbu
     * 功能描述: 删除原有业务单元
     * 输入参数:
     * Set<java.lang.String> roleIds
     * Map<String, Object> permfileMap
     * 返回类型: void
     */
    private void deleteHrbu(Set<String> roleIds, Map<String, Object> permfileMap) {
        HRBaseServiceHelper roleMemberHelper = new HRBaseServiceHelper(PAGE_HBSS_USERROLE);
        HRBaseServiceHelper roleMemberExtHelper = new HRBaseServiceHelper(PAGE_HBSS_USERROLEEXT);

        QFilter[] orgFilters = {new QFilter(PROPERTY_ROLE, "in", roleIds),
                new QFilter(PROPERTY_PERMFILE, "in", permfileMap.keySet())};

        DynamicObjectCollection hrbuColl =
                roleMemberHelper.queryOriginalCollection("id", orgFilters);

        if (CollectionUtils.isEmpty(hrbuColl)) {
            return;
        }

        List<Long> roleHrbuIds4Del = Lists.newArrayListWithExpectedSize(hrbuColl.size());
        for (DynamicObject hrbu : hrbuColl) {
            roleHrbuIds4Del.add(hrbu.getLong("id"));
        }
        QFilter[] excludeOrgfilter = {new QFilter("userrole", "in", roleHrbuIds4Del)};

        roleMemberExtHelper.deleteByFilter(excludeOrgfilter);
        roleMemberHelper.deleteByFilter(orgFilters);
    }


    /*
     * 
     * 函 数 名: handleBosCustomData
     * 功能描述: 处理自定义业务单元数据
     * 输入参数: String roleId 角色ID
         List<Map<String, Object>> hrbus 业务单元
     * 返回类型: boolean
     */
    private boolean handleBosCustomData(String roleId, List<Map<String, Object>> hrbus) {
        Long userId = getUserId();
        List<Map<String, Object>> hrbus_ = getBuListFromCache();

        Set<Long> hrbuSet = Sets.newHashSetWithExpectedSize(hrbus.size());
        for (Map<String, Object> hrbu : hrbus) {
            Long hrbuId = Long.valueOf(hrbu.get(PROPERTY_ORG).toString());
            hrbuSet.add(hrbuId);
        }

        // 查询该角色在所选业务单元上已有的人员角色数据
        QFilter[] delQFilters = getHrRoleMemberFilter(roleId, hrbuSet);

        HRBaseServiceHelper helper = new HRBaseServiceHelper(PAGE_HBSS_USERROLE);
        DynamicObjectCollection hrRoleMembers =
                helper.queryOriginalCollection("id,org,permfile", delQFilters);
        ArrayListMultimap<String, Map<String, Object>> roleHrbuMap = ArrayListMultimap.create();
        for (DynamicObject roleMember : hrRoleMembers) {
            Map<String, Object> tempMap = Maps.newHashMapWithExpectedSize(4);
            String orgId = roleMember.getString(PROPERTY_ORG);
            tempMap.put(PROPERTY_PERMFILE, roleMember.get(PROPERTY_PERMFILE));
            tempMap.put(PROPERTY_ORG, orgId);
            roleHrbuMap.put(orgId, tempMap);
        }
        // Each tempMap holds permfile and org, so the size check passes for every row found and
        // its org leaves hrbuSet.
        for (Map.Entry<String, Map<String, Object>> dynamicObject : roleHrbuMap.entries()) {
            if (dynamicObject.getValue().size() > 1) {
                String hrbuId = dynamicObject.getKey();
                hrbuSet.remove(Long.valueOf(hrbuId));

                Map<String, Object> tempMap = null;
                boolean isFound = false;
                for (Map<String, Object> hrbu : hrbus) {
                    String hrbuId_ = hrbu.get(PROPERTY_ORG).toString();
                    checkAssigned(hrbus_, hrbuId, tempMap, isFound, hrbu, hrbuId_);
                }
            }
        }

        // 授权表待删除数据的条件
        delQFilters = getBosRoleFilter(roleId, hrbuSet);
        // 保存角色业务单元权限数据
        boolean flag = false;
        // Clearing and saving share one transaction. An exception rolls it back, is logged and
        // leaves flag false, so no success message is shown.
        try (TXHandle txHandle = TX.required()) {
            try {
                // 首先删除现有的数据
                doClear(delQFilters);
                if (!saveBosRole4Custom(roleId, hrbus_, userId)) {
                    getView()
                            .showErrorNotification(
                                    ResManager.loadKDString("保存失败", "HRUserAssignRoleEditPlugin_8",
                                            "hrmp-hbss-formplugin", new Object[0]));
                    return flag;
                }

                flag = true;
            } catch (Exception ex) {
                txHandle.markRollback();
                throw ex;
            }
        } catch (Exception ex) {
            LOGGER.error(ex);
        }

        if (flag) {
            getModel().setDataChanged(false);
            getPageCache().remove("pgCache_custom_dataChanged");
            getView().showSuccessNotification(ResManager.loadKDString("保存成功",
                    "HRUserAssignRoleEditPlugin_9", "hrmp-hbss-formplugin", new Object[0]),
                    Integer.valueOf(3000));
        }
        return flag;
    }

    /**
     * Compares one cached unit with an org that already has member rows. On a match, a null
     * tempMap is replaced by this unit and the method returns. Otherwise, while not found, a unit
     * with containssub true replaces tempMap in hrbus_, and any other match is removed from
     * hrbus_.
     */
    private void checkAssigned(List<Map<String, Object>> hrbus_, String hrbuId,
            Map<String, Object> tempMap, boolean isFound, Map<String, Object> hrbu,
            String hrbuId_) {
        if (HRStringUtils.equals(hrbuId, hrbuId_)) {
            if (!isFound) {
                if (Objects.isNull(tempMap)) {
                    tempMap = hrbu;
                    return;
                }
                boolean includeSub = (boolean) hrbu.get(PROPERTY_CONTAINSSUB);
                if (includeSub) {
                    hrbus_.remove(tempMap);
                    tempMap = hrbu;
                    isFound = true;
                    return;
                }
            }
            hrbus_.remove(hrbu);
        }
    }

    /**
     * Selects member rows of the role for this user on the given orgs; getUserId may load the
     * permission file on its first call.
     */
    private QFilter[] getHrRoleMemberFilter(String roleId, Set<Long> hrbuSet) {
        QFilter[] delQFilters = new QFilter[] {new QFilter(PROPERTY_ROLE, "=", roleId),
                new QFilter("user", "in", getUserId()), new QFilter(PROPERTY_ORG, "in", hrbuSet)};
        return delQFilters;
    }

    /**
     * Selects platform user-role rows of this role and user on the given orgs, limited to dimtype
     * curCtrlTypeEntNum and to source other than "3".
     */
    private QFilter[] getBosRoleFilter(String roleId, Set<Long> hrbuSet) {
        return new QFilter[] {
                new QFilter("dimtype", "=", curCtrlTypeEntNum),
                new QFilter(PROPERTY_ROLE, "=", roleId),
                new QFilter("source", "<>", "3"),
                new QFilter("user", "in", getUserId()),
                new QFilter(PROPERTY_ORG, "in", hrbuSet)
        };
    }

    /**
     * Opens the group picker excluding groups already in the grid; an empty grid passes no filter.
     */
    private void showEmpgrpF7Form() {
        DynamicObjectCollection empgrpColl = getModel().getEntryEntity(EMPGRP_ENTRYENTITY);
        List<Long> empgrpFilter = Lists.newArrayListWithExpectedSize(empgrpColl.size());
        empgrpColl.forEach(row -> empgrpFilter.add(row.getLong(FIELD_EMPGRP + ".id")));
        QFilter filter = null;
        if (empgrpFilter.size() > 0) {
            filter = new QFilter("id", "not in", empgrpFilter);
        }

        showF7Form(filter, PAGE_HBSS_EMPGROUP, true);
    }

    /**
     * Opens the HR org picker excluding orgs already in the grid; an empty grid passes no filter.
     */
    private void showOrgF7Form() {
        DynamicObjectCollection orgColl = getModel().getEntryEntity(ENTRYENTITY_ORG);
        List<Long> orgFilter = Lists.newArrayListWithExpectedSize(orgColl.size());
        orgColl.forEach(row -> orgFilter.add(row.getLong(PROPERTY_ORG + ".id")));
        QFilter filter = null;
        if (orgFilter.size() > 0) {
            filter = new QFilter("id", "not in", orgFilter);
        }

        showF7Form(filter, ENTITY_ADMINORG, true);
    }

    /**
     * Needs a selected business function and shows a tip otherwise. Units already in the grid are
     * both excluded and preselected. The number of the hbss_hrbuca row found by getBUId(hrcaId, 1)
     * is passed as the view scheme number, or "" when no such row exists.
     */
    private void showHrbuF7Form() {
        IPageCache cache = getPageCache();
        String hrcaId = cache.get("hr.businessType");
        if (HRStringUtils.isEmpty(hrcaId)) {
            getView()
                    .showTipNotification(
                            ResManager.loadKDString("请选择业务职能，再选择业务单元。",
                                    "HRUserAssignRoleEditPlugin_10", "hrmp-hbss-formplugin",
                                    new Object[0]));
            return;
        }

        DynamicObjectCollection hrbuColl = getModel().getEntryEntity(ENTRYENTITY_HRBU);
        List<Long> hrbuFilter = Lists.newArrayListWithExpectedSize(hrbuColl.size());
        hrbuColl.forEach(row -> hrbuFilter.add(row.getLong(PROPERTY_HRBU + ".id")));
        QFilter filter = null;
        if (hrbuFilter.size() > 0) {
            filter = new QFilter("id", "not in", hrbuFilter);
        }

        String buNumber = "";
        if (HRStringUtils.isNotEmpty(hrcaId)) {
            HRBaseServiceHelper hrBucaHelper = new HRBaseServiceHelper("hbss_hrbuca");
            QFilter qFilter = new QFilter("id", "=", RoleServiceHelper.getBUId(hrcaId, 1));
            DynamicObject hrbucaDys = hrBucaHelper.queryOne("number", new QFilter[] {qFilter});
            buNumber = hrbucaDys == null ? "" : hrbucaDys.getString("number");
        }
        showF7Form(filter, ENTITY_BOS_ORG, true, hrbuFilter.toArray(new Long[0]), buNumber);
    }

    /**
     * beforeItemClick has already ensured a selection. The selected rows are deleted, the
     * selection is cleared with -1, and the function's unit cache is rewritten from the grid.
     */
    private void delHrbuData() {
        EntryGrid eg = (EntryGrid) getControl(ENTRYENTITY_HRBU);
        getModel().deleteEntryRows(ENTRYENTITY_HRBU, eg.getSelectRows());
        eg.selectRows(-1);

        updateHrbuCache();

    }

    /**
     * 显示多选列表
     */
    private void showF7Form(QFilter qFilter, String entityName, boolean isMultiSelect,
            Long[] selectRows, String hrcaNumber) {
        ListShowParameter fsp = ShowFormHelper.createShowListForm(entityName, true, 0, true);
        fsp.setCloseCallBack(new CloseCallBack(this, entityName));
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        // 设置已选行
        if (Objects.nonNull(selectRows) && selectRows.length > 0) {
            fsp.setSelectedRows(selectRows);
        }
        // 设置是否多选
        fsp.setMultiSelect(isMultiSelect);
        // 设置过滤条件
        fsp.getListFilterParameter().setFilter(qFilter);

        // 显示列表界面的标题
        fsp.setShowTitle(true);
        fsp.setCustomParam("orgFuncId", "11");
        fsp.setCustomParam("orgViewSchemeNumber", hrcaNumber);
        // 设置是否有权限
        fsp.setHasRight(true);
        fsp.setCloseCallBack(new CloseCallBack(this, entityName));
        getView().showForm(fsp);
    }

    /**
     * 显示多选列表
     */
    private void showF7Form(QFilter qFilter, String entityName, boolean isMultiSelect) {
        Map<String, Object> params = Maps.newHashMapWithExpectedSize(3);
        params.put("qFilter", qFilter);
        params.put("entityName", entityName);
        params.put("isMultiSelect", isMultiSelect);
        showF7Form(params);
    }

    /**
     * 显示多选列表
     *
     * @param params 列表显示参数：entityName 实体名称，isMultiSelect 是否多选，qFilter 过滤条件，caption 表头标题
     */
    private void showF7Form(Map<String, Object> params) {
        String entityName = params.get("entityName").toString();
        if (HRStringUtils.isEmpty(entityName)) {
            getView().showMessage(ResManager.loadKDString("实体名称未定义，请联系管理员！",
                    "HRUserAssignRoleEditPlugin_11", "hrmp-hbss-formplugin", new Object[0]));
            return;
        }
        ListShowParameter fsp = ShowFormHelper.createShowListForm(entityName, true, 0, true);
        fsp.setCloseCallBack(new CloseCallBack(this, entityName));
        fsp.getOpenStyle().setShowType(ShowType.Modal);

        // 设置是否多选
        Object isMultiSelect = params.get("isMultiSelect");
        if (Objects.nonNull(isMultiSelect)) {
            fsp.setMultiSelect((boolean) isMultiSelect);
        }

        // 设置过滤条件
        Object qFilter = params.get("qFilter");
        if (Objects.nonNull(qFilter)) {
            fsp.getListFilterParameter().setFilter((QFilter) qFilter);
        }
        // 关闭列表界面的标题
        fsp.setShowTitle(false);
        // 设置是否有权限
        fsp.setHasRight(true);

        // 设置标题
        Object caption = params.get("caption");
        if (Objects.nonNull(caption)) {
            fsp.setCaption(caption.toString());
        }

        fsp.setCloseCallBack(new CloseCallBack(this, entityName));
        getView().showForm(fsp);
    }

    /**
     * Enables or disables the grids and switch, and records the state as "1" or "0" under
     * Editable. With editEnable true, the toolbars, the add tile and save follow the flag and
     * modify shows the opposite, so false hides the editing items and shows modify. With
     * editEnable false, all of them stay hidden.
     */
    private void setEditable(boolean isVisiable) {
        IFormView view = getView();
        view.setEnable(Boolean.valueOf(isVisiable),
                new String[] {ENTRYENTITY_HRBU, ENTRYENTITY_ORG, EMPGRP_ENTRYENTITY, FIELD_PROPERTY});


        if (getEditEnable()) {
            view.setVisible(isVisiable, new String[] {TB_HRBU, TB_ORG, TB_EMPGRP, "flexadduser",
                    BAR_SAVE});
            view.setVisible(!isVisiable, new String[] {BAR_MODIFY});
        } else {
            view.setVisible(Boolean.FALSE,
                    new String[] {TB_HRBU, TB_ORG, TB_EMPGRP, "flexadduser", BAR_SAVE});
            view.setVisible(Boolean.FALSE, new String[] {BAR_MODIFY});
        }

        view.setEnable(Boolean.valueOf(isVisiable), new String[] {ENTRYENTITY_ORG, ENTRYENTITY_HRBU});
        getPageCache().put("Editable", isVisiable ? "1" : "0");
    }

    /**
     * 保存角色业务职能业务单元关系（自定义数据）
     */
    private boolean saveBosRole4Custom(String roleId, List<Map<String, Object>> roleDefHrbus,
            Long userId) {
        boolean result = false;
        HRBaseServiceHelper userRoleHelper = new HRBaseServiceHelper(ENTITY_BOS_USER_ROLE);
        DynamicObject role = userRoleHelper.generateEmptyDynamicObject();
        DynamicObjectCollection saveObjs = new DynamicObjectCollection();
        DynamicObjectType objType = role.getDynamicObjectType();

        Map<String, Map<String, Object>> hrbus = extractHrbu(roleDefHrbus);

        for (Map.Entry<String, Map<String, Object>> entry : hrbus.entrySet()) {
            Map<String, Object> tempMap = entry.getValue();
            String orgId = tempMap.get(PROPERTY_ORG).toString();
            Object includesubhrbu = tempMap.get(PROPERTY_CONTAINSSUB);

            DynamicObject saveObj = new DynamicObject(objType);
            saveObj.set("user", userId);
            saveObj.set(PROPERTY_ORG, orgId);
            saveObj.set(PROPERTY_ROLE, roleId);
            saveObj.set(PROPERTY_INCLUDESUBORG, includesubhrbu);
            saveObj.set("source", "2");
            saveObj.set("dimtype", curCtrlTypeEntNum);
            saveObjs.add(saveObj);
        }


        if (saveObjs == null || saveObjs.size() == 0) {
            return result;
        }

        userRoleHelper.save(saveObjs.toArray(new DynamicObject[0]));
        // 角色业务单元关系保存后，需要清理相关权限的缓存模型中的数据，修改后才可以立即生效。
        FieldPermissionCache.removeAllCache();
        DataPermissionCache.removeAllCache();
        OperationRuleObjCache.removeAllCache();

        Set<String> roleSet = new HashSet<>(1);
        roleSet.add(roleId);

        Map<String, List<String>> appEntity =
                PermissionServiceHelper.getAppEntityByRoleSet(roleSet);
        List<Long> userIds = new ArrayList<>();
        userIds.add(userId);
        Map<String, Object> resultMap =
                LicenseServiceHelper.addUsersLicGroupByBizAppAndBizObj(userIds, appEntity);
        if (Objects.nonNull(resultMap) && resultMap.size() == 1) {
            result = (boolean) resultMap.get("success");
        }
        return result;
    }

    /**
     * 保存角色业务职能业务单元关系（预置数据）
     */
    private boolean saveBosRole(Set<String> roleSet,
            ArrayListMultimap<String, Map<String, Object>> roleDefHrbus, Long userId) {
        boolean result = false;
        HRBaseServiceHelper userRoleHelper = new HRBaseServiceHelper(ENTITY_BOS_USER_ROLE);
        DynamicObject roleObj = userRoleHelper.generateEmptyDynamicObject();
        DynamicObjectCollection saveObjs = new DynamicObjectCollection();
        DynamicObjectType objType = roleObj.getDynamicObjectType();

        for (String roleId : roleSet) {
            List<Map<String, Object>> hrbuList = roleDefHrbus.get(roleId);
            for (Map<String, Object> tempMap : hrbuList) {
                String orgId = tempMap.get(PROPERTY_ORG).toString();
                Object includesubhrbu = tempMap.get(PROPERTY_CONTAINSSUB);

                DynamicObject saveObj = new DynamicObject(objType);
                saveObj.set("user", userId);
                saveObj.set(PROPERTY_ORG, orgId);
                saveObj.set(PROPERTY_ROLE, roleId);
                saveObj.set(PROPERTY_INCLUDESUBORG, includesubhrbu);
                saveObj.set("source", "2");
                saveObj.set("dimtype", curCtrlTypeEntNum);
                saveObjs.add(saveObj);
            }
        }

        if (saveObjs == null || saveObjs.size() == 0) {
            return result;
        }

        userRoleHelper.save(saveObjs.toArray(new DynamicObject[0]));
        // 角色业务单元关系保存后，需要清理相关权限的缓存模型中的数据，修改后才可以立即生效。
        FieldPermissionCache.removeAllCache();
        DataPermissionCache.removeAllCache();
        OperationRuleObjCache.removeAllCache();

        Map<String, List<String>> appEntity =
                PermissionServiceHelper.getAppEntityByRoleSet(roleSet);
        List<Long> userIds = new ArrayList<>();
        userIds.add(userId);
        Map<String, Object> resultMap =
                LicenseServiceHelper.addUsersLicGroupByBizAppAndBizObj(userIds, appEntity);
        if (Objects.nonNull(resultMap) && resultMap.size() == 1) {
            result = (boolean) resultMap.get("success");
        }
        return result;
    }

    /**
     * Loads the default units of the roles from hbss_rolebu, sorted by role, into a multimap keyed
     * by role id. Each entry holds the row id, the org id as a string, containssub as "1" or "0",
     * and hrbuca as hrbucafunc@hrbuca. Example: role A, org 500, containssub true, hrbucafunc 1
     * and hrbuca 2 give A → {org "500", containssub "1", hrbuca "1@2"}.
     */
    private ArrayListMultimap<String, Map<String, Object>> getDefHrbu(Set<String> roleIds) {
        /*
         * 查询相对应角色在业务单元中的定义角色
         */

        HRBaseServiceHelper hrbuHelper = new HRBaseServiceHelper("hbss_rolebu");
        QFilter qfilter = new QFilter(PROPERTY_ROLE, "in", roleIds);
        DynamicObject[] hrbus = hrbuHelper.query("id,role,org,containssub,hrbuca,hrbucafunc",
                new QFilter[] {qfilter}, PROPERTY_ROLE);

        ArrayListMultimap<String, Map<String, Object>> roleHrbuMap = ArrayListMultimap.create();
        for (DynamicObject dynamicObject : hrbus) {
            Map<String, Object> tempMap = Maps.newHashMapWithExpectedSize(2);
            tempMap.put("id", dynamicObject.get("id"));
            tempMap.put(PROPERTY_ORG, dynamicObject.getString("org.id"));
            tempMap.put(PROPERTY_CONTAINSSUB,
                    dynamicObject.getBoolean(PROPERTY_CONTAINSSUB) ? "1" : "0");
            StringBuilder sb = new StringBuilder();
            sb.append(dynamicObject.get("hrbucafunc")).append('@').append(dynamicObject.get("hrbuca"));
            tempMap.put("hrbuca", sb);

            roleHrbuMap.put(dynamicObject.getString(PROPERTY_ROLE), tempMap);
        }
        return roleHrbuMap;
    }

    /* 执行授权数据的删除操作 */
    private void doClear(QFilter[] delQFilters) {
        DynamicObject[] arrDObj = BusinessDataServiceHelper.load("perm_userrole", "org_id,user.id", delQFilters);

        if (arrDObj != null && arrDObj.length > 0) {
            List<Long> forDelUserIds = Lists.newArrayListWithExpectedSize(arrDObj.length);
            Set<Long> forDelDimObjIds = Sets.newHashSetWithExpectedSize(arrDObj.length);

            for (DynamicObject dObj : arrDObj) {
                Long dimObjId = dObj.getLong("org_id");
                Long userId = dObj.getLong("user.id");
                forDelUserIds.add(userId);
                forDelDimObjIds.add(dimObjId);
            }

            // 刷新用户角色缓存
            reloadUserRoleCache(new HashSet<Long>(forDelUserIds), forDelDimObjIds);
            // 删除用户的默认登录组织缓存
            UserHasPermOrgCache.clearUserLoginDefaultOrgs(forDelUserIds);
            // 删除指定维度对象和类型下的用户缓存
            UserHasPermDimObjCache.removeCache(forDelUserIds);
            // 删除用户的平台应用缓存
            UserAppCache.removeCache(forDelUserIds);
            // 删除用户的平台菜单缓存
            UserMenuCache.removeUserMenuAllCache();
        }

        DeleteServiceHelper.delete("perm_userrole", delQFilters);
    }

    private void reloadUserRoleCache(Set<Long> userIds, Set<Long> dimObjIds) {

    }
}

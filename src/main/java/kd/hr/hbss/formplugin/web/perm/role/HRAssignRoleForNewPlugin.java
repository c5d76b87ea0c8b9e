/*
 * Drives a dialog for adding or editing role members: the user picks permission files, chooses
 * whether the role applies globally (property "0") or to a data range (property "1"), and for a
 * data range sets business units per business type, administrative organizations and employee
 * groups. Business-type checkboxes are not in the form metadata; they are registered as boolean
 * properties "business"+id and "viewbubusy"+id on a cloned entity type built from the parent
 * view's "businessList", and onGetControl gives them editors. Business-unit rows for each business
 * type are kept as JSON in this form's page cache, keyed by the business type id. They are written
 * when the grid changes and read back into the single hrbuentryentity grid when a type is selected
 * or viewed. The parent view's cache supplies defaults and existing members, and save merges the
 * chosen permission files into its "memberList" before closing.
 */
package kd.hr.hbss.formplugin.web.perm.role;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BooleanProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.cache.HRPageCache;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbss.bussiness.service.perm.RoleService;
import kd.hr.hbss.bussiness.servicehelper.perm.RoleServiceHelper;

/**
 * @description: 角色设置成员插件
 */
public class HRAssignRoleForNewPlugin extends HRAssignRolePlugin {

    /**
     * log日志
     */
    private static final Log LOGGER = LogFactory.getLog(HRAssignRoleForNewPlugin.class);

    /**
     * 数据绑定前---需要处理业务单元
     */
    @Override
    public void beforeBindData(EventObject e) {

        super.beforeBindData(e);
        // Runs after the parent class has prepared binding; when the dialog was opened for one
        // existing member it preloads that member's data range.
        fillPermfileInfo();

    }

    /**
     * 新建数据后
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // The dynamic business-type checkboxes are created only for new data, after the parent
        // class has initialised the model.
        super.afterCreateNewData(e);
        //调用自定义动态属性创建控件信息
        createHRAllBusinessCheckBox();

    }

    /**
     * Every property change goes first to the parent handler, then through the business-type
     * checkbox handling, then through the business-unit cache refresh; the two helpers react only
     * to their own field keys.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldKey = e.getProperty().getName();
        //设置业务单元范围
        setHrBuDataRange(e, fieldKey);
        //设置业务单元
        setHrBuCache(fieldKey);
    }

    /**
     * 切换业务单元，业务单元明细
     *
     * @param fieldKey
     */
    private void setHrBuCache(final String fieldKey) {
        if (fieldKey.equals("hrbu") || fieldKey.equals("includesubhrbu")) {
            // "hr.businessType" is written only when a view checkbox is ticked, so edits to the
            // grid are not cached until some business type has been viewed.
            String lastKey = getPageCache().get("hr.businessType");
            if (HRStringUtils.isEmpty(lastKey)) {
                return;
            }
            // Each selected business type gets its own copy of the current grid rows under its id,
            // so with two types selected both cache keys receive the same rows.
            Set<String> selectBuFunc = RoleService.getSelectBuFunc(getPageCache());
            for (String buid : selectBuFunc) {
                DynamicObjectCollection adminOrgColl = getModel().getEntryEntity("hrbuentryentity");
                // A fresh list per business type keeps rows from one type out of another type's
                // cached JSON.
                List<Map<String, Object>> buList = Lists.newArrayListWithExpectedSize(adminOrgColl.size());
                putBuCache(buid, adminOrgColl, buList);
            }
        }
    }

    /**
     * Turns every row of the business-unit grid into a map with keys org, containssub and hrbuca
     * and stores the list as JSON under hrcaId, replacing whatever was cached there. showEntryGrid
     * reads org and containssub back, and fillMemberData groups saved rows by hrbuca into the same
     * keys.
     */
    private void putBuCache(final String hrcaId, final DynamicObjectCollection adminOrgColl,
                            final List<Map<String, Object>> buList) {
        for (int i = 0; i < adminOrgColl.size(); i++) {
            DynamicObject row = (DynamicObject) adminOrgColl.get(i);
            Map<String, Object> buMap = Maps.newHashMapWithExpectedSize(3);
            Long buId = row.getLong("hrbu.id");
            Boolean includesubhrbu = row.getBoolean("includesubhrbu");
            buMap.put("org", buId);
            buMap.put("containssub", includesubhrbu);
            buMap.put("hrbuca", hrcaId);
            // A row is added only when checkDulBu returns true for this list and the row's
            // business-unit id.
            if (checkDulBu(buList, String.valueOf(buId))) {
                buList.add(buMap);
            }
        }
        getPageCache().put(hrcaId, SerializationUtils.toJsonString(buList));
    }

    /**
     * 显示业务单元明细
     *
     * @param hrcaId    业务类型
     * @param clickType 单击类型
     */
    protected void showEntryGrid(String hrcaId, final String clickType) {
        // Rebuilds the business-unit grid from the JSON cached for one business type: the grid is
        // emptied first, so when no data is found it is left empty.
        int rowCount = getModel().getEntryRowCount("hrbuentryentity");
        String buStr = getPageCache().get(hrcaId);
        if (rowCount > 0) {
            getModel().deleteEntryRows("hrbuentryentity", getIntArray(rowCount));
        }
        // In edit mode the hrcaId argument is ignored and the rows come from the cache of the
        // selected business types, but only when exactly one is selected; with zero or several
        // selected the grid stays empty because there is no single range to show.
        if (!HRStringUtils.equals("view", clickType)) {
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
            // A parse failure is only logged; hrbuList stays null and the grid stays empty.
            hrbuList = (List<Map<String, Object>>) HRJSONUtils.cast(buStr, List.class);
        } catch (IOException e) {
            LOGGER.error(e);
        }
        if (!CollectionUtils.isEmpty(hrbuList)) {
            // Rows are created in one batch and filled by index, so row tag matches the position
            // in the cached list.
            getModel().batchCreateNewEntryRow("hrbuentryentity", hrbuList.size());
            int tag = 0;
            for (Map<String, Object> buMap : hrbuList) {
                getModel().setValue("hrbu", buMap.get("org"), tag);
                getModel().setValue("includesubhrbu", buMap.get("containssub"), tag);
                tag++;
            }
            // Pushes the rebuilt grid to the client without waiting for another round trip.
            getView().sendFormAction(getView());
        }
    }

    /**
     * Limits the permission-file picker to enabled files that are neither existing members in the
     * parent's "memberList" nor already chosen in this dialog. For example, a member with permfile
     * "101" and a chosen file "102" give permfileenable = 1 and id not in (101, 102); with
     * neither, only the enabled condition is applied.
     */
    @Override
    protected QFilter getPermfileFilter() {
        IFormView parentView = this.getView().getParentView();
        HRPageCache parentCache = new HRPageCache(parentView);

        List<Map<String, String>> memberList = parentCache.get("memberList", List.class);
        QFilter filter = new QFilter("permfileenable", "=", "1");
        Set<String> permfileIds = Sets.newHashSetWithExpectedSize(16);
        if (Objects.nonNull(memberList) && memberList.size() > 0) {
            for (Map<String, String> permfile : memberList) {
                permfileIds.add(permfile.get("permfile"));
            }
        }
        Map<String, Object> permfileMap = getPermfilesFromCache();
        if (Objects.nonNull(permfileMap) && permfileMap.size() > 0) {
            for (Map.Entry<String, Object> permfile : permfileMap.entrySet()) {
                Object permfileId = permfile.getKey();
                permfileIds.add(permfileId.toString());
            }
        }
        // The not-in condition is added only for a non-empty set of ids.
        if (permfileIds.size() > 0) {
            filter = filter.and("id", "not in", permfileIds);
        }

        return filter;
    }

    /**
     * 设置业务单元范围
     *
     * @param e
     * @param fieldKey
     */
    private void setHrBuDataRange(final PropertyChangedArgs e, final String fieldKey) {
        try {
            // The two prefixes do not overlap, so a key goes to at most one handler; other keys
            // pass through untouched.
            if (fieldKey.startsWith("business")) {
                //清理缓存+权限节点控制
                clearCache(e, fieldKey);
            }
            if (fieldKey.startsWith("viewbubusy")) {
                //查看权限的切换
                viewBusinessLabel(e, fieldKey);
            }
        } catch (Exception e1) {
            LOGGER.error("setHrBuDataRange Exception", e1);
        }
    }

    /**
     * 切换业务单元---业务类型-查看权限
     *
     * @param e
     * @param fieldKey
     */
    private void viewBusinessLabel(final PropertyChangedArgs e, final String fieldKey) {
        // The new value is read from the first change in the set, which is the checkbox's new
        // state.
        Boolean value = (Boolean) e.getChangeSet()[0].getNewValue();
        // Strips the ten-character "viewbubusy" prefix, so "viewbubusy123" gives business type id
        // "123".
        String key = fieldKey.substring(10);
        // Clearing a view checkbox does nothing, so unticking the current type leaves the grid and
        // "hr.businessType" as they were.
        if (value) {
            // Records the viewed type; setHrBuCache needs this key before it will cache grid
            // edits.
            getPageCache().put("hr.businessType", key);
            setOtherBusinessTypeViewStatus(key);
            showEntryGrid(key, "view");
        }
    }

    /**
     * 设置其他的业务类型不可用--查看
     *
     * @param currenKey 当前选择key
     */
    private void setOtherBusinessTypeViewStatus(final String currenKey) {
        // The list of business type ids comes from the parent view's cache, the same ids used to
        // build the dynamic field keys.
        List<String> hrcaidList = getParentCache().get("hrbucaids", List.class);
        if (CollectionUtils.isEmpty(hrcaidList)) {
            return;
        }
        for (String key : hrcaidList) {
            if (!HRStringUtils.equals(currenKey, key)) {
                // Leaves at most one view checkbox ticked by clearing every other type's box.
                getModel().setValue("viewbubusy" + key, Boolean.FALSE);
            }
        }
    }

    /**
     * 清理缓存+权限节点控制
     */
    private void clearCache(final PropertyChangedArgs e, final String fieldKey) {
        // The new value is unboxed into a boolean test below; the surrounding try in
        // setHrBuDataRange logs any failure.
        Boolean value = (Boolean) e.getChangeSet()[0].getNewValue();
        // Strips the eight-character "business" prefix, so "business123" gives id "123".
        String key = fieldKey.substring(8);
        // 获取上一次控件key
        String lastKey = getPageCache().get("hr.businessType");
        // Both branches refresh the other checkboxes and the grid in edit mode; they differ only
        // in whether the type is removed from or added to the selection kept by RoleService.
        if (!value) {
            RoleService.removeHRBUCace(key, getPageCache());
            setOtherBusinessTypeStatus(lastKey, key);
            showEntryGrid(key, "edit");
        } else {
            // 放入缓存
            RoleService.addHRBUCace(lastKey, key, getPageCache());
            setOtherBusinessTypeStatus(lastKey, key);
            showEntryGrid(key, "edit");
        }

    }

    /**
     * 设置其他的业务类型是否开放
     *
     * @param lastKey   上次选择key
     * @param currenKey 当前选择key
     */
    private void setOtherBusinessTypeStatus(final String lastKey, final String currenKey) {
        // Recomputes which business-type checkboxes stay usable from the current selection in
        // "hrequalsebuid" and the id-to-group mapping in "hrbucaIdMap".
        List<String> hrcaidList = getParentCache().get("hrbucaids", List.class);
        if (CollectionUtils.isEmpty(hrcaidList)) {
            return;
        }
        Map<String, String> hrbucaIdMap = (Map<String, String>) SerializationUtils.fromJsonString(getPageCache().get("hrbucaIdMap"),
                Map.class);
        String hrEqualBuId = this.getPageCache().get("hrequalsebuid");
        Set<String> bucafuncIdSet = Sets.newHashSet(); //获取选择的业务类型
        // An absent selection is treated as an empty set, which resets every checkbox.
        if (!HRStringUtils.isEmpty(hrEqualBuId)) {
            bucafuncIdSet = (Set<String>) SerializationUtils.fromJsonString(hrEqualBuId, Set.class);
        }
        if (bucafuncIdSet.size() == 0) {
            showCheckBoxStatus(hrcaidList);
        } else {
            showCheckBoxStatus(hrbucaIdMap, bucafuncIdSet, hrcaidList);
        }
    }

    /**
     * With nothing selected, every business-type checkbox is unticked and enabled again.
     */
    private void showCheckBoxStatus(final List<String> hrcaidList) {
        for (String key : hrcaidList) {
            getModel().setValue("business" + key, Boolean.FALSE);
            getView().setEnable(Boolean.TRUE, "business" + key);
        }
    }

    /**
     * Keeps selected types untouched and unticks and disables any other type whose "hrbucaIdMap"
     * value differs from that of a selected type. With map {A:x, B:x, C:y} and selection {A}, B
     * stays enabled and C is cleared and disabled.
     */
    private void showCheckBoxStatus(final Map<String, String> hrbucaIdMap, final Set<String> bucafuncIdSet,
                                    final List<String> hrcaidList) {
        for (String key : hrcaidList) {
            if (bucafuncIdSet.contains(key)) {
                continue;
            }
            for (String selKey : bucafuncIdSet) {
                if (!HRStringUtils.equals(hrbucaIdMap.get(selKey), hrbucaIdMap.get(key))) {
                    getModel().setValue("business" + key, Boolean.FALSE);
                    getView().setEnable(Boolean.FALSE, "business" + key);
                }
            }
        }
    }

    /**
     * 注册动态属性
     *
     * @param newMainType 动态属性基础类型
     */
    protected void registDynamicProps(final MainEntityType newMainType) {
        // Without the parent view's cache there is nothing to build the dynamic fields from, so
        // the dialog is closed.
        HRPageCache parentCache = getParentCache();
        if (Objects.isNull(parentCache)) {
            getView().close();
            return;
        }
        final List<Map<String, String>> businessList = parentCache.get("businessList", List.class);
        if (CollectionUtils.isEmpty(businessList)) {
            return;
        }
        // Each business entry gives two boolean fields labelled with its name: "business"+id for
        // choosing it and "viewbubusy"+id for viewing its units.
        for (Map<String, String> buMap : businessList) {
            BooleanProp booleanProp = getBooleanProp(buMap.get("name"),
                    "business" + buMap.get("id"));
            newMainType.registerSimpleProperty(booleanProp);
            BooleanProp booleanValueProp = getBooleanProp(buMap.get("name"),
                    "viewbubusy" + buMap.get("id"));
            newMainType.registerSimpleProperty(booleanValueProp);
        }
    }

    /**
     * 获取实体类型
     */
    public void getEntityType(final GetEntityTypeEventArgs e) {
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType = null;

        try {
            // Registers the dynamic properties on a clone, so the original entity type is left as
            // it was; a clone failure is rethrown as a KDException.
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            throw new KDException(exp, new ErrorCode("RoleFuntionNewAssignEdit", exp.getMessage()));
        }

        registDynamicProps(newMainType);

        e.setNewEntityType(newMainType);
    }

    /**
     * 添加自定义控件
     */
    @Override
    public void onGetControl(final OnGetControlArgs e) {
        super.onGetControl(e);
        String key = e.getKey();
        // Uses contains rather than a prefix test, so any control key containing either word gets
        // the field editor built by RoleServiceHelper.
        if (key.contains("business") || key.contains("viewbubusy")) {
            FieldEdit fieldEdit = RoleServiceHelper.getFieldEdit(key, this);
            e.setControl(fieldEdit);
        }
    }

    /**
     * 自定义布局容器，可用于加载自定义布局
     */
    @Override
    public void loadCustomControlMetas(final LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        // 构建可设置子元素的FlexPanel，并放入自定义控件Map中
        FlexPanelAp businessTypeFlexPanelAp = createRowFlexPanelAp("flex_butype", 0);
        Map<String, Object> businessTypeDataMap = new HashMap<>(3);
        businessTypeDataMap.put("id", "flex_butype");
        // Only the items of the generated panel are passed, under the id of the container already
        // on the form.
        businessTypeDataMap.put("items", businessTypeFlexPanelAp.createControl().get("items"));
        e.getItems().add(businessTypeDataMap);
    }

    protected void fillPermfileInfo() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // "permfileId" is present when the dialog edits one existing member; otherwise nothing is
        // preloaded.
        Object permfileId_ = formShowParameter.getCustomParams().get("permfileId");
        String permfileId = null;
        if (Objects.nonNull(permfileId_)) {
            permfileId = permfileId_.toString();
            Set<String> permfileSet = new HashSet<>(16);
            permfileSet.add(permfileId);

            // Shows just that permission file in the user panel.
            drawUserPanel(permfileSet);
            IFormView parentView = this.getView().getParentView();
            HRPageCache parentCache = new HRPageCache(parentView);
            List<Map<String, String>> memberList = parentCache.get("memberList", List.class);
            Map<String, String> member = Maps.newHashMap();
            // Defaults to "0", global, when the file is not found in the parent's member list; the
            // member map then stays empty, and fillMemberData returns at once.
            String property = "0";
            // The first entry whose permfile matches the id supplies the property and the saved
            // data range.
            for (Map<String, String> tempObj : memberList) {
                String id = tempObj.get("permfile");
                if (HRStringUtils.equals(permfileId, id)) {
                    property = tempObj.get("property");
                    member = tempObj;
                    break;
                }
            }
            setCustomPanel(property);
            fillMemberData(member, parentCache);
            return;
        }
    }

    /**
     * Restores a member's saved data range: business-unit JSON is split per business type into the
     * page cache, then organizations and employee groups are filled into their grids.
     */
    private void fillMemberData(final Map<String, String> member, final HRPageCache parentCache) {
        String property = member.get("property");
        // Global members carry no range, so there is nothing to restore.
        if (HRStringUtils.isEmpty(property) || HRStringUtils.equals(property, "0")) {
            return;
        }
        String hrbuJson = member.get("hrbuList");
        List<Map<String, Object>> hrbuList = null;
        try {
            hrbuList = (List<Map<String, Object>>) HRJSONUtils.cast(hrbuJson, List.class);
        } catch (IOException e) {
            String msg = ResManager.loadKDString("读取业务单元数据失败", "HRAssignRoleForNewPlugin_0", "hrmp-hbss-formplugin", new Object[0]);
            LOGGER.error(msg + e);
            this.getView().showErrorNotification(msg);
            return;
        }
        List<String> hrbucaids = parentCache.get("hrbucaids", List.class);
        //当前插件业务单元需要，分业务判断，初始化缓存
        Map<String, List<Map<String, Object>>> currMap = Maps.newHashMapWithExpectedSize(16);
        Map<String, String> pageBuCacheMap = Maps.newHashMapWithExpectedSize(16);
        // Groups rows by their hrbuca value, so rows {hrbuca:"7"} and {hrbuca:"9"} end up under
        // cache keys "7" and "9" in the same shape putBuCache writes.
        for (Map<String, Object> hrbuRow : hrbuList) {
            currMap.computeIfAbsent(hrbuRow.get("hrbuca").toString(), key -> new ArrayList<>(16))
                    .add(hrbuRow);
        }
        for (Map.Entry<String, List<Map<String, Object>>> entry : currMap.entrySet()) {
            pageBuCacheMap.put(entry.getKey(), SerializationUtils.toJsonString(entry.getValue()));
        }
        getPageCache().put(pageBuCacheMap);

        // A non-empty message means the organization JSON could not be read; the user has already
        // been notified, and employee groups are then skipped.
        String msg = fillMemberOrgData(member);
        if (HRStringUtils.isNotEmpty(msg)) {
            return;
        }
        fillMemberEmpgrpData(member);
    }

    /**
     * Reads the organization rows in the shape of a serialized orgentryentity collection: org is a
     * map holding id, and excludesuborg is a list of maps whose fbasedataid holds id. It returns
     * an empty string on success and the notified message on failure.
     */
    private String fillMemberOrgData(final Map<String, String> member) {
        String orgJson = member.get("orgList");
        String msg = "";
        List<Map<String, Object>> orgList = null;
        try {
            orgList = (List<Map<String, Object>>) HRJSONUtils.cast(orgJson, List.class);
        } catch (IOException e) {
            msg = ResManager.loadKDString("读取行政组织数据失败", "HRAssignRoleForNewPlugin_1", "hrmp-hbss-formplugin", new Object[0]);
            LOGGER.error(msg + e);
            this.getView().showErrorNotification(msg);
            return msg;
        }
        if (!CollectionUtils.isEmpty(orgList)) {
            // The grid is cleared only when there are rows to load, so an empty saved list leaves
            // the current rows in place.
            getModel().deleteEntryData("orgentryentity");
            getModel().batchCreateNewEntryRow("orgentryentity", orgList.size());
            int size = orgList.size();
            for (int i = 0; i < size; i++) {
                Map<String, Object> rowMap = orgList.get(i);
                Map<String, Object> orgMap = (Map<String, Object>) rowMap.get("org");
                getModel().setValue("org", orgMap.get("id"), i);
                getModel().setValue("includesuborg", rowMap.get("includesuborg"), i);
                List<Map<String, Object>> list = (List<Map<String, Object>>) rowMap.get("excludesuborg");
                if (Objects.isNull(list) || list.size() == 0) {
                    continue;
                }
                List<Object> tempOrgList = Lists.newArrayListWithExpectedSize(list.size());
                for (Map<String, Object> tempExcludeOrg : list) {
                    Map<String, Object> tempOrg = (Map<String, Object>) tempExcludeOrg.get("fbasedataid");
                    tempOrgList.add(tempOrg.get("id"));
                }
                // The excluded sub-organisation ids are set as an array on the multi-value field
                // of the same row.
                getModel().setValue("excludesuborg", tempOrgList.toArray(), i);
            }
        }
        return msg;
    }

    /**
     * Replaces the employee-group grid with the saved rows, each of which holds its group under
     * "empgrp" with an "id". It returns an empty string on success, or the notified message when
     * the JSON cannot be read.
     */
    private String fillMemberEmpgrpData(Map<String, String> member) {
        String empgrpJson = member.get("empgrpList");
        List<Map<String, Object>> empgrpList = null;
        String msg = "";
        try {
            empgrpList = (List<Map<String, Object>>) HRJSONUtils.cast(empgrpJson, List.class);
        } catch (IOException e) {
            msg = ResManager.loadKDString("读取人员组数据失败", "HRAssignRoleForNewPlugin_2", "hrmp-hbss-formplugin", new Object[0]);
            LOGGER.error(msg + e);
            this.getView().showErrorNotification(msg);
            return msg;
        }
        // Unlike the organization grid, this grid is cleared before the size check, so an empty
        // saved list empties it.
        getModel().deleteEntryData("empgrpentryentity");
        if (empgrpList.size() > 0) {
            getModel().batchCreateNewEntryRow("empgrpentryentity", empgrpList.size());
        }
        int size = empgrpList.size();
        for (int i = 0; i < size; i++) {
            Map<String, Object> row = empgrpList.get(i);
            Map<String, Object> empgrp = (Map<String, Object>) row.get("empgrp");
            getModel().setValue("empgrp", empgrp.get("id"), i);
        }
        return msg;
    }

    /**
     * Fills the range grids and business-unit cache from the defaults held in the parent view's
     * cache.
     */
    @Override
    protected void getDefData() {
        IFormView parentView = this.getView().getParentView();
        HRPageCache parentCache = new HRPageCache(parentView);
        fillOrg(parentCache);
        fillHrbu(parentCache);
        fillEmpgrp(parentCache);
    }

    /**
     * 填充员工组
     *
     * @param parentCache 父视图缓存
     */
    private void fillEmpgrp(final HRPageCache parentCache) {
        // Each element is used directly as an employee-group value; an absent or empty list leaves
        // the grid untouched.
        List empgrpList = parentCache.get("empgrpList", List.class);
        if (Objects.isNull(empgrpList) || empgrpList.size() == 0) {
            return;
        }
        getModel().deleteEntryData("empgrpentryentity");
        getModel().batchCreateNewEntryRow("empgrpentryentity", empgrpList.size());
        int size = empgrpList.size();
        for (int i = 0; i < size; i++) {
            getModel().setValue("empgrp", empgrpList.get(i), i);
        }
    }

    /**
     * 填充组织信息
     *
     * @param parentCache 父视图缓存
     */
    private void fillOrg(final HRPageCache parentCache) {
        // Default organization rows keep their id under "adminorg", unlike saved member rows,
        // which use a nested "org" map.
        List<Map<String, Object>> adminorgList = parentCache.get("adminorgList", List.class);
        if (Objects.isNull(adminorgList) || adminorgList.size() == 0) {
            return;
        }
        getModel().deleteEntryData("orgentryentity");
        getModel().batchCreateNewEntryRow("orgentryentity", adminorgList.size());
        int size = adminorgList.size();
        for (int i = 0; i < size; i++) {
            Map<String, Object> orgMap = adminorgList.get(i);
            getModel().setValue("org", orgMap.get("adminorg"), i);
            getModel().setValue("includesuborg", orgMap.get("includesuborg"), i);
            List<Map<String, Object>> list = (List<Map<String, Object>>) orgMap.get("excludesuborg");
            if (Objects.isNull(list) || list.size() == 0) {
                continue;
            }
            List<Object> orgList = Lists.newArrayListWithExpectedSize(list.size());
            for (Map<String, Object> tempExcludeOrg : list) {
                Map<String, Object> tempOrg = (Map<String, Object>) tempExcludeOrg.get("fbasedataid");
                orgList.add(tempOrg.get("id"));
            }
            getModel().setValue("excludesuborg", orgList.toArray(), i);
        }
    }

    /**
     * 填充业务单元
     *
     * @param parentCache 父视图缓存
     */
    private void fillHrbu(HRPageCache parentCache) {
        // 业务单元数据
        List<Map<String, Object>> hrbuListAll = Lists.newArrayListWithExpectedSize(16);
        // 控件key
        List<String> buIdList = parentCache.get("hrbucaids", List.class);
        // 父视图缓存key
        IPageCache pageCache = (IPageCache) getView().getParentView().getService(IPageCache.class);
        // Raw access to every entry of the parent's cache, since business-unit lists are stored
        // under the business type ids rather than a fixed key.
        Map<String, String> allParentCacheMap = pageCache.getAll();
        // 当前插件缓存数据Map
        Map<String, String> currMap = Maps.newHashMapWithExpectedSize(16);
        // Copies each business type's JSON from the parent cache into this cache under the same
        // key after parsing it again; missing entries are skipped, and entries that fail to parse
        // are logged and left out.
        for (String buId : buIdList) {
            List<Map<String, Object>> hrbuList = null;
            try {
                String buStr = allParentCacheMap.get(buId);
                if (HRStringUtils.isEmpty(buStr)) {
                    continue;
                }
                hrbuList = (List<Map<String, Object>>) HRJSONUtils.cast(buStr, List.class);
                currMap.put(buId, SerializationUtils.toJsonString(hrbuList));
            } catch (IOException e) {
                LOGGER.error(e);
            }
            if (Objects.nonNull(hrbuList) && hrbuList.size() > 0) {
                hrbuListAll.addAll(hrbuList);
            }
        }

        // Nothing is cached unless at least one type has rows; once one does, types with an empty
        // list are still copied.
        if (hrbuListAll.size() == 0) {
            return;
        }
        getPageCache().put(currMap);
    }

    /**
     * 保存角色成员信息
     */
    @Override
    protected void save() {
        // Stops when no permission file is chosen or, for a data range, when business units are
        // unfinished; submitCheck has already told the user.
        if (!submitCheck()) return;//未选择人员
        IFormView parentView = this.getView().getParentView();
        // Without a parent view there is nowhere to write the members, so the dialog just closes.
        if (Objects.isNull(parentView)) {
            getView().close();
            return;
        }
        HRPageCache parentCache = new HRPageCache(parentView);
        Object property_ = getModel().getValue("property");
        //属性维度字段为空时，直接默认为0，角色全局性
        String property = Objects.isNull(property_) ? "0" : property_.toString();
        List<Map<String, String>> memberList = parentCache.get("memberList", List.class);
        // Read twice: memberList receives new members, while tempMemberList is the one searched
        // for existing members and whose size bounds the update loop.
        List<Map<String, String>> tempMemberList = parentCache.get("memberList", List.class);
        if (Objects.isNull(memberList)) {
            memberList = Lists.newArrayListWithExpectedSize(16);
            tempMemberList = Lists.newArrayListWithExpectedSize(16);
        }
        String hrbuJson = "";
        String orgJson = "";
        String empgrpJson = "";
        // Range JSON is built only for property "1"; for a global role all three strings stay
        // empty.
        if (HRStringUtils.equals("1", property)) {
            hrbuJson = getHRBU();
            DynamicObjectCollection orgColl = getModel().getEntryEntity("orgentryentity");
            DynamicObjectCollection empgrpColl = getModel().getEntryEntity("empgrpentryentity");
            // A serialization failure is logged and the affected strings stay empty, but saving
            // continues.
            try {
                orgJson = HRJSONUtils.toString(orgColl);
                empgrpJson = HRJSONUtils.toString(empgrpColl);
            } catch (IOException e) {
                LOGGER.error(ResManager.loadKDString("获取数据范围失败：", "HRAssignRoleForNewPlugin_3", "hrmp-hbss-formplugin", new Object[0]) + e);
            }
        }
        if (memberList.size() > 0) {
            int size = tempMemberList.size();
            // Existing members that are among the chosen permission files get the new property
            // and, for a data range, the new JSON.
            for (int i = 0; i < size; i++) {
                Map<String, String> member = memberList.get(i);
                modifyMemberInfo(property, hrbuJson, orgJson, empgrpJson, member);
            }
        }
        // Chosen files not yet in the list are appended as new members; files already there get
        // their hrbuList overwritten.
        permfileAdd2List(property, memberList, tempMemberList, hrbuJson, orgJson, empgrpJson);
        // Writes the merged list back to the parent view, which is how the result reaches the
        // caller before the dialog closes.
        parentCache.put("memberList", memberList);
        getView().showSuccessNotification(ResManager.loadKDString("保存成功！", "HRAssignRoleForNewPlugin_4", "hrmp-hbss-formplugin", new Object[0]));
        getView().close();
    }

    /**
     * 获取业务单元的Json
     *
     * @return 所有业务单元Json
     */
    private String getHRBU() {
        //业务单元获取数据
        List<Map<String, Object>> allBuList = getBuListFromCache();
        // Combines the cached business units of all business types into one JSON array, the form
        // that fillMemberData later splits again by hrbuca.
        return SerializationUtils.toJsonString(allBuList);
    }

    /**
     * 修改角色成员信息
     */
    private void modifyMemberInfo(final String property, final String hrbuJson, final String orgJson,
                                  final String empgrpJson, final Map<String, String> member) {
        //遍历角色成员信息，并与权限档案控件进行比较，如果权限档案id相同，则进行赋值
        Map<String, Object> permfileMap = getPermfilesFromCache();
        // Returns after the first matching permission file; members that match none are left as
        // they were.
        for (Map.Entry<String, Object> tempMember : permfileMap.entrySet()) {
            Object permfile = tempMember.getKey();
            if (HRStringUtils.equals(member.get("permfile"), permfile.toString())) {
                member.put("property", property);
                // For a global role the old range JSON stays in the member map, but fillMemberData
                // ignores it because property is "0".
                if (HRStringUtils.equals("1", property)) {
                    //数据维度为”数据范围“，修改对应的数据
                    member.put("hrbuList", hrbuJson);
                    member.put("orgList", orgJson);
                    member.put("empgrpList", empgrpJson);
                }
                return;
            }
        }

    }

    /**
     * 将角色成员信息添加到集合中
     */
    private void permfileAdd2List(final String property, final List<Map<String, String>> memberList,
                                  final List<Map<String, String>> tempMemberList, final String hrbuJson, final String orgJson,
                                  final String empgrpJson) {

        //权限档案控件
        Map<String, Object> permfileMap = (Map<String, Object>) SerializationUtils.fromJsonString(
                getPageCache().get("permfileMap"), Map.class);
        //遍历权限档案控件
        for (Map.Entry<String, Object> tempMember : permfileMap.entrySet()) {
            // The keys of "permfileMap" are permission-file ids and the values are the users
            // stored with each new member; submitCheck has already made sure the cache entry is
            // not empty.
            boolean flag = false;
            for (Map<String, String> member : tempMemberList) {
                // Matching compares the member's permfile string with the map key.
                if (HRStringUtils.equals(member.get("permfile"), tempMember.getKey())) {
                    // Only hrbuList is refreshed here; property, orgList and empgrpList of an
                    // existing member come from modifyMemberInfo.
                    member.put("hrbuList", hrbuJson);
                    flag = true;
                    break;
                }
            }
            // A file not found among existing members becomes a new member holding the user, the
            // property and all three range strings.
            if (!flag) {
                Map<String, String> map = Maps.newHashMapWithExpectedSize(6);
                Object permfile = tempMember.getKey();
                Object user = tempMember.getValue();
                map.put("permfile", permfile.toString());
                map.put("user", user.toString());
                map.put("property", property);
                map.put("hrbuList", hrbuJson);
                map.put("empgrpList", empgrpJson);
                map.put("orgList", orgJson);
                memberList.add(map);
            }
        }
    }

    /**
     * 移除隐藏字段的数据
     */
    @Override
    protected void removeDefData() {
        // Empties all three range grids.
        getModel().deleteEntryData("hrbuentryentity");
        getModel().deleteEntryData("empgrpentryentity");
        getModel().deleteEntryData("orgentryentity");
    }

    /**
     * 提交前检查
     *
     * @return
     */
    private boolean submitCheck() {
        // No cached "permfileMap" means no member has been chosen.
        String mapCache = this.getPageCache().get("permfileMap");
        if (HRStringUtils.isEmpty(mapCache)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择角色成员！", "HRAssignRoleForNewPlugin_5",
                    "hrmp-hbss-formplugin", new Object[0]));
            return false;
        }
        // A false property means no data range, so the business units need no checking.
        boolean property = getModel().getDataEntity().getBoolean("property");
        if (!property) {
            return true;
        }
        // Any entry returned by checkHrBuAssigin blocks the save until its business-unit range is
        // set.
        List<String> cacheBuList = checkHrBuAssigin();
        if (cacheBuList.size() > 0) {
            //业务单元未设置完毕
            this.getView().showErrorNotification(ResManager.loadKDString("请先设置完所有角色成员业务单元范围！", "HRAssignRoleForNewPlugin_6",
                    "hrmp-hbss-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

}

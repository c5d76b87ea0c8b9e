/*
 * Drives the business-unit tab of a role form. A toolbar listener switches the tab between view
 * and edit mode, and save rebuilds the role's hbss_rolebu rows from page-cache data. The page
 * cache is the shared state: "hrbucaids" holds a JSON list of category ids, each id keys a JSON
 * list of selected rows, and "businessMap" maps ids to display names. "R1030" and
 * "hr.businessType" mark edit mode and the chosen category. Modify first needs the role's mutex
 * lock, and cancel or a successful save return to view mode by reloading the cached rows from the
 * role's stored data.
 */
package kd.hr.hbss.formplugin.web.perm;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.DBServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbss.bussiness.service.perm.RoleService;
import kd.hr.hbss.bussiness.servicehelper.perm.RoleServiceHelper;

public class HRBuRangeAssignEdit extends HRBuRangeAssignPlugin {

    private static final Log LOGGER = LogFactory.getLog(HRBuRangeAssignEdit.class);

    @Override
    public void registerListener(EventObject e) {
        // The parent's listeners are registered first, then the toolbar_bu listener is added on
        // top of them.
        super.registerListener(e);
        Toolbar buToolBar = this.getControl("toolbar_bu");
        buToolBar.addItemClickListener(viewBuItemListener());
    }

    private String getRoleId() {
        // Null when the parameter is absent; a non-String value would fail the cast with
        // ClassCastException.
        return (String) getView().getFormShowParameter().getCustomParam("roleId");
    }

    private void checkLockBeforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // Only the modify item is gated; every other key falls through and the click proceeds.
        switch (itemKey) {
            // 业务单元-修改
            case "baritem_bu_modify":
                // 判断角色是否被其他用户锁定
                boolean isLock = RoleServiceHelper.handleMutextLock(getRoleId(),
                    "perm_role", this.getView());
                // A false result cancels the event, so itemClick never runs for modify and the tab
                // stays read-only.
                if (!isLock) {
                    evt.setCancel(true);
                }
                return;
            default:
        }
    }

    private ItemClickListener viewBuItemListener() {
        return new ItemClickListener() {
            @Override
            public void beforeItemClick(BeforeItemClickEvent evt) {
                ItemClickListener.super.beforeItemClick(evt);
                checkLockBeforeItemClick(evt);
            };
            @Override
            public void itemClick(final ItemClickEvent evt) {
                String itemKey = evt.getItemKey();
                switch (itemKey) {
                    // 业务单元-修改
                    case "baritem_bu_modify":
                        // This must run before selectFirstSign, because it resets every "business"
                        // + id field to false and would undo the default selection.
                        enableEditBusiLable(false, true);
                        // 业务单元可编辑
                        enableBuList(true);
                        showModifyBar();
                        clearEntry();
                        // 如果有一个业务标签，默认选中
                        selectFirstSign();
                        return;
                    // 业务单元-取消
                    case "baritem_bu_cancle":
                        // With (true, false) this also reloads the cached rows from stored role
                        // data, discarding unsaved selections.
                        enableEditBusiLable(true,false);
                        disableEdit();
                        // 业务单元 不可编辑
                        enableBuList(false);
                        clearEntry();
                        return;
                    // 业务单元-保存
                    case "baritem_bu_save":
                        saveBu();
                        return;
                    default:
                }
            }
        };
    }

    private void selectFirstSign() {
        IPageCache cache = getPageCache();
        final String hrbucaidKey = "hrbucaids";
        String busiList = cache.get(hrbucaidKey);
        List<String> bucaidList = SerializationUtils.fromJsonString(busiList, List.class);
        // A default is chosen only when there is exactly one category. For ["A"], field
        // "businessA" is set true and hr.businessType becomes "A"; an empty list or two or more
        // ids select nothing.
        if(CollectionUtils.isEmpty(bucaidList) || bucaidList.size() > 1){
            return;
        }
        String buid = bucaidList.get(0);
        getView().getModel().setValue("business" + buid, true);
        cache.put("hr.businessType", buid);
    }

    private int[] getIntArray(int rowCount) {
        // Builds the indexes 0..rowCount-1, so 3 gives {0, 1, 2} and deleteEntryRows removes every
        // row.
        int[] intArray = new int[rowCount];
        for (int i = 0; i < intArray.length; i++) {
            intArray[i] = i;
        }
        return intArray;
    }

    private void clearEntry() {
        int rowCount = getModel().getEntryRowCount("hrbulist");
        // Skips the delete call when the entry is already empty.
        if (rowCount > 0) {
            getModel().deleteEntryRows("hrbulist", getIntArray(rowCount));
        }
    }

    /**
     * 启用业务单元
     */
    private void enableBuList(Boolean isLock) {
        // true enables the hrbulist entry, false disables it.
        getView().setEnable(isLock, "hrbulist");
    }


    private void enableEditBusiLable(Boolean isViewVisible,
                                     Boolean isEditVisible) {
        IPageCache cache = getPageCache();
        final String hrbucaidKey = "hrbucaids";
        String busiList = cache.get(hrbucaidKey);
        List<String> bucaidList = SerializationUtils.fromJsonString(busiList, List.class);
        // Returning here also skips the cache reload below, so an empty id list leaves the cache
        // untouched.
        if (CollectionUtils.isEmpty(bucaidList)) {
            return;
        }
        int size = bucaidList.size();
        // For each category, only one of the viewbubusy/business controls is shown, and both
        // values are cleared.
        for (int i = 0; i < size; i++) {
            String buid = bucaidList.get(i);
            getView().setVisible(isViewVisible, "viewbubusy" + buid);
            getView().setVisible(isEditVisible, "business" + buid);
            getView().getModel().setValue("business" + buid, false);
            getView().getModel().setValue("viewbubusy" + buid, false);
        }

        // 由编辑切换成查看时，重新查询角色的业务单元数据并写入缓存
        if(isViewVisible && !isEditVisible){
            cache.remove("hr.businessType");
            Map<String, List<Map<String, Object>>> buMutiMap = RoleService.queryBuInfoByRoleId(cache.get("hr_role_id"));
            Map<String, String> pageBuCacheMap = Maps.newHashMapWithExpectedSize(16);
            for (Map.Entry<String, List<Map<String, Object>>> entry : buMutiMap.entrySet()) {
                // Each returned key becomes a cache entry holding its rows as JSON. Keys that are
                // not returned keep their old entries, and nothing is written when the map is
                // empty.
                pageBuCacheMap.put(entry.getKey(), SerializationUtils.toJsonString(entry.getValue()));
            }
            if(pageBuCacheMap.size() > 0){
                cache.put(pageBuCacheMap);
            }
        }

    }

    private void saveBu() {
        String roleId = (String) getView().getFormShowParameter()
            .getCustomParam("roleId");
        List<String> noSelectBuFuncList = Lists.newArrayListWithExpectedSize(16);

        IPageCache cache = getPageCache();
        String buIdStr = cache.get("hrbucaids");
        Map<String, String> keyMap = cache.getAll();
        List<Map<String, Object>> hrbuListAll = Lists.newArrayList();

        List<String> buIdList = new ArrayList<>(16);
        // The JSON casts can throw IOException. The handler logs the error and returns before
        // anything is deleted.
        try {
            buIdList = HRJSONUtils.cast(buIdStr, List.class);
            for (String buId : buIdList) {
                String buStr = keyMap.get(buId);
                // A missing or empty entry records the id and continues, so every unassigned
                // category is reported in one message.
                if (HRStringUtils.isEmpty(buStr)) {
                    noSelectBuFuncList.add(RoleServiceHelper.getBUId(buId,0));
                    continue;
                }
                List<Map<String, Object>> hrbuList = HRJSONUtils.cast(buStr, List.class);
                if (CollectionUtils.isEmpty(hrbuList)) {
                    noSelectBuFuncList.add(RoleServiceHelper.getBUId(buId,0));
                    continue;
                }
                hrbuListAll.addAll(hrbuList);
            }
        } catch (IOException e) {
            LOGGER.error(ResManager.loadKDString("角色保存业务单元失败", "HRBuRangeAssignEdit_0",
                "hrmp-hbss-formplugin", new Object[0]));
            return;
        }

        // The message lists each missing category name in 【】 brackets, looked up in businessMap
        // through getBUId(..., 0). The method returns before any database change.
        if (noSelectBuFuncList.size() > 0) {
            Map<String, String> businessMap = SerializationUtils
                .fromJsonString(cache.get("businessMap"), Map.class);
            StringBuilder text = new StringBuilder();
            noSelectBuFuncList.forEach(
                hrFunc -> text.append('【').append(businessMap.get(RoleServiceHelper.getBUId(hrFunc,0))).append('】'));
            text.append(ResManager.loadKDString("还未分配业务单元，请分配业务单元范围。",
                "HRBuRangeAssignEdit_1", "hrmp-hbss-formplugin", new Object[0]));
            getView().showErrorNotification(text.toString());
            return;
        }

        HRBaseServiceHelper helper = new HRBaseServiceHelper("hbss_rolebu");
        QFilter roleFilter = new QFilter("role", "=", roleId);
        // Deletes all of the role's existing rows before inserting. If hrbuListAll is empty, the
        // role ends up with none.
        helper.deleteByFilter(new QFilter[]{roleFilter});

        DynamicObjectCollection saveDyColl = new DynamicObjectCollection();
        DynamicObject emptyDy = helper.generateEmptyDynamicObject();
        DynamicObject dy = null;
        // One id is generated per row in a single batch, so longIds[i] pairs with
        // hrbuListAll.get(i).
        long[] longIds = DBServiceHelper.genLongIds("hbss_rolebu", hrbuListAll.size());
        for (int i = 0; i < hrbuListAll.size(); i++) {
            Map<String, Object> row = hrbuListAll.get(i);
            dy = new DynamicObject(emptyDy.getDynamicObjectType());
            dy.set("id", longIds[i]);
            dy.set("role", roleId);
            // Values pass through String.valueOf, so a missing "org" becomes "null" and parseLong
            // throws NumberFormatException. A missing containssub parses as false.
            dy.set("org", Long.parseLong(String.valueOf(row.get("org"))));
            dy.set("containssub", Boolean.parseBoolean(String.valueOf(row.get("containssub"))));
            // The single cached hrbuca value supplies both fields, read by getBUId with index 1
            // for hrbuca and index 0 for hrbucafunc.
            dy.set("hrbuca", Long.parseLong(RoleServiceHelper.getBUId(String.valueOf(row.get("hrbuca")),1)));
            dy.set("hrbucafunc", Long.parseLong(RoleServiceHelper.getBUId(String.valueOf(row.get("hrbuca")),0)));
            saveDyColl.add(dy);
        }

        Object delFlag = getModel().getValue("flagdelhrbu");
        Object addFlag = getModel().getValue("flagaddhrbu");
        // Both flags are cast to String. addHrbuData runs before helper.save when either flag
        // equals "1".
        if (HRStringUtils.equals((String) delFlag, "1") || HRStringUtils.equals((String) addFlag, "1")) {
            addHrbuData(hrbuListAll, roleId);
        }

        helper.save(saveDyColl);
        getView().showSuccessNotification(ResManager.loadKDString("保存成功",
            "HRBuRangeAssignEdit_2", "hrmp-hbss-formplugin", new Object[0]));
        // Returns to view mode: hides the save bar, drops the edit markers, reloads the cache from
        // the saved data and empties the entry.
        disableEdit();
        enableEditBusiLable(true,false);
        clearEntry();
    }

    private void hideSaveBar() {
        // View-mode toolbar: save, cancel and bar_hrbu are hidden, modify is shown and hrbulist is
        // disabled.
        getView().setVisible(false, "baritem_bu_save", "baritem_bu_cancle",
            "bar_hrbu");
        getView().setVisible(true, "baritem_bu_modify");
        getView().setEnable(false, "hrbulist");
    }

    private void disableEdit() {
        hideSaveBar();
        IPageCache cache = getPageCache();
        RoleServiceHelper.removeEditStatus(cache);
        // Removing "R1030" undoes the marker set in showModifyBar.
        cache.remove("R1030");
    }

    private void showModifyBar() {
        getView().setVisible(true, "baritem_bu_save", "baritem_bu_cancle",
            "bar_hrbu");
        getView().setVisible(false, "baritem_bu_modify");
        // Puts the form into edit status and marks the cache with "R1030" = "edit" until
        // disableEdit removes it.
        getView().setStatus(OperationStatus.EDIT);
        IPageCache cache = getPageCache();
        cache.put("R1030", "edit");
    }

    @Override
    public void afterCreateNewData(EventObject e){
        // A newly created form starts with the view-mode toolbar.
        this.hideSaveBar();
    }
}

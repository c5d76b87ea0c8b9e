/*
 * Runs as a list plugin over hbss_costcenterorgel records. It narrows the list to one admin
 * organization when a caller passes that organization's id, and checks the enable, disable, delete
 * and export operations before they run. beforeDoOperation first rejects any selection whose
 * linked cost center (ccaid) is not enabled, then dispatches on the operation key to permission
 * checks and per-operation validation. Enable and disable use two passes: the first pass cancels
 * the operation, opens the hbss_ccabrledconfirm modal and marks the option with afterconfirm, and
 * on close closedCallBack re-invokes the operation with a fresh option carrying afterconfirm and,
 * when set, newBrled. Double-clicking a row opens it for editing only outside lookup mode and only
 * if the row still exists.
 */
package kd.hr.hbss.formplugin.web.costcenter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRPermissionServiceHelper;
import kd.hr.hbp.common.util.HRBaseUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

/**
 * <p>
 * 描述：成本中心与行政组织关系列表界面插件
 * </p>
 */
public class CostCenterOrgElList extends HRDataBaseList {

    /**
     * Action ids that closedCallBack matches to route the confirmation dialog's result back to
     * disable or enable handling.
     */
    private static final String CALLBACK_DISABLE = "callback_disable";
    private static final String CALLBACK_ENABLE = "callback_enable";
    /**
     * Option variable whose presence marks an enable or disable as already confirmed; only its
     * presence is tested, never its value.
     */
    private static final String OPPARAM_AFTERCONFIRM = "afterconfirm";
    /**
     * Entity form id used by every query here except checkIsDeleted, which takes the list's own
     * bill form id.
     */
    private static final String PAGE_COSTCENTERORGEL = "hbss_costcenterorgel";
    /**
     * Option variable that passes the date entered in the confirmation dialog, formatted by
     * HRDateTimeUtils, to the re-invoked enable or disable.
     */
    private static final String NEWBRLED = "newBrled";
    /**
     * Date field that is compared across the selection before a disable; it is also the key under
     * which the dialog returns the entered date.
     */
    private static final String BRLED = "brled";

    @Override
    public void setFilter(SetFilterEvent setfilterevent) {
    	super.setFilter(setfilterevent);
    	// 根据传入的调用对象id过滤
    	String currentOrgId = (String) getView().getFormShowParameter().getCustomParam("currentObjectPKId");
    	// If the currentObjectPKId custom parameter is absent or empty, the list is not narrowed.
    	// Otherwise it must be numeric, since Long.valueOf throws NumberFormatException on other
    	// text, and only rows whose adminorg.id equals it are shown.
    	if (HRStringUtils.isNotEmpty(currentOrgId)) {
    		setfilterevent.getQFilters().add(new QFilter("adminorg.id", "=", Long.valueOf(currentOrgId)));
    	}
	}

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // 获取操作动作
        FormOperate formOperate = (FormOperate) args.getSource();
        String operKey = formOperate.getOperateKey();
        // 获取选中的主键ID
        ListSelectedRowCollection selectedData = args.getListSelectedData();
        // 判断成本中心是否启用
        if (null != selectedData && !selectedData.isEmpty()) {
            Object[] elKeyList = selectedData.getPrimaryKeyValues();
            checkCcaEnableStatus(elKeyList);
        }
        switch (operKey) {
            case "disable":
                // 禁用前检查
                beforeDisable(args);
                break;
            case "enable":
                // 启用前检查
                beforeEnable(args);
                break;
            case "delete":
                checkIsDeteled(selectedData);
                break;
            case "exportlistbyselectfields":
                // Export is gated by its own permission item; without that permission the
                // operation is cancelled and the standard no-permission message is shown.
                if (!checkPerm("4730fc9f000004ae")) {
                    args.setCancel(true);
                    String msg = HRBaseUtils.getNoPermMsg();
                    getView().showErrorNotification(msg);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * 判断数据是否被删除
     * @param selectedData
     */
    private void checkIsDeteled(ListSelectedRowCollection selectedData) {
        // 数据已不存在，可能被其他人删除了
        String errorMsg = ResManager.loadKDString("\u6570\u636e\u5df2\u4e0d\u5b58\u5728\uff0c\u53ef\u80fd\u88ab\u5176\u4ed6\u4eba\u5220\u9664\u4e86", "CostCenterOrgElList_0", "hrmp-hbss-formplugin", new Object[0]);
        if (selectedData == null) {
            throw new KDBizException(errorMsg);
        }
        Object[] keyList = selectedData.getPrimaryKeyValues();
        if (null == keyList || keyList.length < 1) {
            throw new KDBizException(errorMsg);
        }
        // Rejects the delete when any selected id no longer exists. The ids are re-queried and
        // every selected key must be among the returned ids, so selecting rows 5 and 7 when only 5
        // remains throws the shared not-found message, as do a null selection and an empty key
        // array.
        HRBaseServiceHelper helper = new HRBaseServiceHelper(PAGE_COSTCENTERORGEL);
        QFilter[] filters = new QFilter[] { new QFilter("id", "in", keyList) };
        String selectProperties = "id";
        DynamicObjectCollection costcenterorgelList = helper.queryOriginalCollection(selectProperties, filters);
        if (null == costcenterorgelList || costcenterorgelList.isEmpty()) {
            throw new KDBizException(errorMsg);
        } else {
            List<Long> selectKeyList = new ArrayList<>();
            for (DynamicObject dynamicObject : costcenterorgelList) {
                selectKeyList.add(dynamicObject.getLong("id"));
            }
            for (Object key : keyList) {
                if (!selectKeyList.contains(key)) {
                    throw new KDBizException(errorMsg);
                }
            }
        }
    }

    /**
     * 成本中心启用状态验证
     * @param elKeyList
     */
    @SuppressWarnings("unchecked")
    private void checkCcaEnableStatus(Object[] elKeyList) {
        // Loads each selected relation together with its cost center's enable value through
        // ccaid.enable; ids that no longer exist yield no row and so pass this check.
        HRBaseServiceHelper helper = new HRBaseServiceHelper(PAGE_COSTCENTERORGEL);
        QFilter[] filters = new QFilter[] { new QFilter("id", "in", elKeyList) };
        String selectProperties = "id,ccaid.enable";
        DynamicObjectCollection costcenterorgelList = helper.queryOriginalCollection(selectProperties, filters);
        for (DynamicObject dynamicObject : costcenterorgelList) {
            String enbale = dynamicObject.getString("ccaid.enable");
            // 1-启用中
            if (!HRStringUtils.equals(enbale, "1")) {
                String errorMsg = ResManager.loadKDString("\u5b58\u5728\u6210\u672c\u4e2d\u5fc3\u672a\u542f\u7528\u6216\u5df2\u7981\u7528\uff0c\u53ea\u5141\u8bb8\u67e5\u770b\uff0c\u4e0d\u5141\u8bb8\u64cd\u4f5c,\u8bf7\u786e\u8ba4\u540e\u91cd\u65b0\u64cd\u4f5c!", "CostCenterOrgElList_1", "hrmp-hbss-formplugin",
                        new Object[0]);
                throw new KDBizException(errorMsg);
            }
        }
    }

    private void beforeEnable(BeforeDoOperationEventArgs args) {
        boolean hasPerm = checkEnablePerm();
        // A permission failure cancels the operation and returns before any confirmation logic, so
        // no dialog opens.
        if (!hasPerm) {
            args.setCancel(true);
            String msg = HRBaseUtils.getNoPermMsg();
            getView().showErrorNotification(msg);
            return;
        }
        FormOperate formOperate = (FormOperate) args.getSource();
        // The variable is absent on the user's first click and present when callbackEnable
        // re-invokes enable. In the second case this method does nothing more and the operation
        // proceeds.
        if (!formOperate.getOption().tryGetVariableValue(OPPARAM_AFTERCONFIRM, new RefObject<String>())) {
            // 查询数据均已处于生效状态，则不可以启用
            if (allUnUsing(args.getListSelectedData())) {
                args.setCancel(true);
                String cancelMessage = ResManager.loadKDString("\u5df2\u542f\u7528\u7684\u6570\u636e\u4e0d\u53ef\u4ee5\u542f\u7528\uff01", "CostCenterOrgElList_2", "hrmp-hbss-formplugin", new Object[0]);
                getView().showErrorNotification(cancelMessage);
                return;
            } else {
                // 弹出输入失效日期 非必录
                args.setCancel(true);
                String tipsContent = ResManager.loadKDString("\u8bf7\u91cd\u65b0\u8c03\u6574\u5931\u6548\u65e5\u671f\u6216\u7f6e\u4e3a\u7a7a!", "CostCenterOrgElList_3", "hrmp-hbss-formplugin", new Object[0]);
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId("hbss_ccabrledconfirm");
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                parameter.setCaption(ResManager.loadKDString("\u64cd\u4f5c\u786e\u8ba4", "CostCenterOrgElList_4", "hrmp-hbss-formplugin", new Object[0]));
                parameter.setCustomParam("tipsContent", tipsContent);
                CloseCallBack cb = new CloseCallBack(this, CALLBACK_ENABLE);
                parameter.setCloseCallBack(cb);
                getView().showForm(parameter);
                // Marks the cancelled operation's option. The resumed run uses the new option that
                // callbackEnable creates.
                formOperate.getOption().setVariableValue(OPPARAM_AFTERCONFIRM, "true");
                return;
            }
        }
    }

    private boolean allUnUsing(ListSelectedRowCollection listSelectedData) {
        // Returns false for a null or empty selection and for a null query result, so those cases
        // fall into the dialog branch of beforeEnable.
        if (null != listSelectedData && !listSelectedData.isEmpty()) {
            Object[] keyArray = listSelectedData.getPrimaryKeyValues();
            DynamicObject[] results = queryOrgEl("enable", keyArray);
            if (null == results) {
                return false;
            }
            for (DynamicObject dObj : results) {
                String enable = dObj.getString("enable");
                if (!HRStringUtils.equals(enable, "1")) {
                    // 存在状态为未生效则返回false
                    return false;
                }
            }
        } else {
            return false;
        }
        return true;
    }

    private void beforeDisable(BeforeDoOperationEventArgs args) {
        boolean hasPerm = checkDisablePerm();
        if (!hasPerm) {
            args.setCancel(true);
            String msg = HRBaseUtils.getNoPermMsg();
            getView().showErrorNotification(msg);
            return;
        }
        // checkDisable always fills all four keys, so the Boolean unboxing below never meets a
        // missing key. When nulldata is true the other flags are false and this method returns
        // first.
        Map<String, Boolean> resultBeforeDisable = checkDisable(args);
        Boolean nulldata = resultBeforeDisable.get("nulldata");
        if (nulldata != null && nulldata) {
            args.setCancel(true);
            String cancelMessage = ResManager.loadKDString("\u6570\u636e\u5df2\u7ecf\u4e0d\u5b58\u5728\uff0c\u53ef\u80fd\u662f\u88ab\u522b\u4eba\u5220\u9664\u4e86\uff01", "CostCenterOrgElList_5", "hrmp-hbss-formplugin", new Object[0]);
            getView().showErrorNotification(cancelMessage);
            return;
        }
        Boolean brledEquals = resultBeforeDisable.get("brledEquals");
        Boolean allEnable = resultBeforeDisable.get("allEnable");
        Boolean allHaveBrled = resultBeforeDisable.get("allHaveBrled");
        // Checks run in a fixed order: differing brled dates, then any row that is not enabled.
        // Each cancels with its own text, the first as a plain message and the second as an error
        // notification.
        if (!brledEquals) {
            args.setCancel(true);
            String cancelMessage = ResManager.loadKDString("\u5931\u6548\u65e5\u671f\u4e0d\u5168\u90e8\u76f8\u540c\u7684\u6570\u636e\u4e0d\u53ef\u4ee5\u540c\u65f6\u6279\u91cf\u5904\u7406", "CostCenterOrgElList_6", "hrmp-hbss-formplugin", new Object[0]);
            getView().showMessage(cancelMessage);
            return;
        }
        if (!allEnable) {
            args.setCancel(true);
            String cancelMessage = ResManager.loadKDString("\u53ea\u6709\u5df2\u542f\u7528\u7684\u6570\u636e\u624d\u53ef\u4ee5\u88ab\u7981\u7528\uff01", "CostCenterOrgElList_7", "hrmp-hbss-formplugin", new Object[0]);
            getView().showErrorNotification(cancelMessage);
            return;
        }
        FormOperate formOperate = (FormOperate) args.getSource();
        // When some rows lack a brled date, the first pass cancels and opens the dialog with
        // mustInput set, and the re-invoked pass arrives with afterconfirm and falls through
        // unchanged. When every row already has a date, no dialog is shown and newBrled is set to
        // null.
        if (!allHaveBrled) {
            if (!formOperate.getOption().tryGetVariableValue(OPPARAM_AFTERCONFIRM, new RefObject<String>())) {
                args.setCancel(true);
                String tipsContent = ResManager.loadKDString("\u5bf9\u5df2\u6709\u5931\u6548\u65e5\u671f\u7684\u8bb0\u5f55\uff0c\u5c06\u4fdd\u7559\u539f\u6709\u5931\u6548\u65e5\u671f\n" + "\u5bf9\u65e0\u5931\u6548\u65e5\u671f\u7684\u8bb0\u5f55\u5c06\u4f7f\u7528\u60a8\u7ef4\u62a4\u7684\u5931\u6548\u65e5\u671f", "CostCenterOrgElList_8", "hrmp-hbss-formplugin", new Object[0]);
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId("hbss_ccabrledconfirm");
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                parameter.setCaption(ResManager.loadKDString("\u64cd\u4f5c\u786e\u8ba4", "CostCenterOrgElList_4", "hrmp-hbss-formplugin", new Object[0]));
                parameter.setCustomParam("mustInput", "true");
                parameter.setCustomParam("tipsContent", tipsContent);
                CloseCallBack cb = new CloseCallBack(this, CALLBACK_DISABLE);
                parameter.setCloseCallBack(cb);
                getView().showForm(parameter);
                formOperate.getOption().setVariableValue(OPPARAM_AFTERCONFIRM, "true");
                return;
            }
        } else {
            formOperate.getOption().setVariableValue(NEWBRLED, null);
        }
    }

    //判断禁用列表权限
    private boolean checkDisablePerm() {
        return checkPerm("47160c2b000000ac");
    }

    //判断启用列表权限
    private boolean checkEnablePerm() {
        return checkPerm("4730fc5d000000ac");
    }

    /**
     * Runs one query for brled and enable and packs three checks into a map that beforeDisable
     * reads. A null or empty selection, or a null key array, sets nulldata true and every other
     * flag false.
     */
    private Map<String, Boolean> checkDisable(BeforeDoOperationEventArgs args) {
        Map<String, Boolean> resultMap = new HashMap<>();
        ListSelectedRowCollection selectedData = args.getListSelectedData();
        if (null == selectedData || selectedData.size() < 1) {
            resultMap.put("nulldata", true);
            resultMap.put("brledEquals", false);
            resultMap.put("allEnable", false);
            resultMap.put("allHaveBrled", false);
            return resultMap;
        }
        Object[] pkArray = selectedData.getPrimaryKeyValues();
        if (pkArray == null) {
            resultMap.put("nulldata", true);
            resultMap.put("brledEquals", false);
            resultMap.put("allEnable", false);
            resultMap.put("allHaveBrled", false);
            return resultMap;
        }
        DynamicObject[] results = queryOrgEl(BRLED + "," + "enable", pkArray);
        // For an empty results array all three checks return true.
        boolean brledEquals = checkBrledEquals(results);
        boolean allEnable = checkAllEnable(results);
        boolean allHaveBrled = checkAllHaveBrled(results);
        resultMap.put("nulldata", false);
        resultMap.put("brledEquals", brledEquals);
        resultMap.put("allEnable", allEnable);
        resultMap.put("allHaveBrled", allHaveBrled);
        return resultMap;
    }

    private boolean checkAllHaveBrled(DynamicObject[] results) {
        // Any row with a null brled makes this false; rows [D1, null] give false.
        for (DynamicObject result : results) {
            Date brled = result.getDate(BRLED);
            if (null == brled) {
                return false;
            }
        }
        return true;
    }

    private DynamicObject[] queryOrgEl(String properties, Object[] pkArray) {
        // Shared query by id list. properties is a comma-separated field list such as
        // "brled,enable".
        HRBaseServiceHelper helper = new HRBaseServiceHelper(PAGE_COSTCENTERORGEL);
        QFilter filter = new QFilter("id", "in", pkArray);
        QFilter[] filters = new QFilter[] { filter };
        DynamicObject[] results = helper.queryOriginalArray(properties, filters);
        return results;
    }

    private boolean checkAllEnable(DynamicObject[] results) {
        // Only "1" counts as enabled, as in the other checks; any other value, including null,
        // fails.
        for (DynamicObject result : results) {
            // “1”启用中
            String enable = result.getString("enable");
            if (!HRStringUtils.equals(enable, "1")) {
                return false;
            }
        }
        return true;
    }

    private boolean checkBrledEquals(DynamicObject[] results) {
        // Nulls are ignored: the first non-null brled becomes the reference and every later
        // non-null value must equal it. For example, [null, D1, null, D1] gives true, [D1, D2]
        // gives false, and an all-null selection gives true.
        int index = 0;
        int length = results.length;
        Object brledFirst = null;
        for (int i = 0; i < length; i++) {
            DynamicObject result = results[i];
            Object brled = result.get(BRLED);
            if (null != brled) {
                brledFirst = brled;
                index = i;
                break;
            }
        }
        // 全部NULL 则全部相同
        if (brledFirst == null) {
            return true;
        }
        // Scanning starts after the reference because every entry before it is null.
        for (int i = index + 1; i < length; i++) {
            DynamicObject result = results[i];
            Object brled = result.get(BRLED);
            if (null != brled && !brledFirst.equals(brled)) {
                return false;
            }
        }
        return true;
    }

    public void listRowDoubleClick(ListRowClickEvent evt) {

        // In lookup mode the default double-click is left alone; otherwise it is cancelled and
        // replaced by opening the record.
        if (!isLookup()) {
            evt.setCancel(true);

            // 主键ID
            long pkId = (long) evt.getCurrentListSelectedRow().getPrimaryKeyValue();
            if (pkId == 0) {
                return;
            }
            IFormView view = getView();
            String formId = ((AbstractListView) view).getBillFormId();
            // 判断此数据是否被删除
            if (checkIsDeleted(pkId, formId)) {
                // 未被删除走正常逻辑
                BillShowParameter showParameter = new BillShowParameter();
                // Opens the relation record as a modal bill in edit status.
                showParameter.setFormId("hbss_costcenterorgel");
                showParameter.setPkId(pkId);
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setStatus(OperationStatus.EDIT);
                this.getView().showForm(showParameter);
            } else {
                // 数据已不存在，可能被其他人删除了
                String notification = ResManager.loadKDString("\u6570\u636e\u5df2\u4e0d\u5b58\u5728\uff0c\u53ef\u80fd\u88ab\u5176\u4ed6\u4eba\u5220\u9664\u4e86", "CostCenterOrgElList_0", "hrmp-hbss-formplugin", new Object[0]);
                view.showErrorNotification(notification);
            }

        }

    }

    /**
     * 是否查询
     *
     * @return
     */
    private boolean isLookup() {
        // Stays false when the form was not opened with a ListShowParameter.
        boolean isLookup =false;
        if(getView().getFormShowParameter() instanceof ListShowParameter){
            ListShowParameter listShowParameter = (ListShowParameter)getView().getFormShowParameter();
            isLookup= listShowParameter.isLookUp();
        }
        return isLookup;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // 获取回调标识
        String actId = closedCallBackEvent.getActionId();
        // Each branch checks a different action id, so at most one handler runs per close.
        if (HRStringUtils.equals(actId, CALLBACK_DISABLE)) {
            callbackDisable(closedCallBackEvent);
        }
        if (HRStringUtils.equals(actId, CALLBACK_ENABLE)) {
            callbackEnable(closedCallBackEvent);
        }
    }

    //启用验证回调后处理
    private void callbackEnable(ClosedCallBackEvent closedCallBackEvent) {
        @SuppressWarnings("unchecked")
        Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
        // Only an "ok" clickStatus re-invokes enable; null return data or any other status leaves
        // the operation cancelled. The fresh option carries afterconfirm, so beforeEnable skips
        // the dialog, and newBrled is set to null when no date was entered.
        if (null != returnData) {
            String clickStatus = (String) returnData.get("clickStatus");
            if (null != clickStatus && clickStatus.equals("ok")) {
                Date brled = (Date) returnData.get("brled");
                OperateOption op = OperateOption.create();
                op.setVariableValue(OPPARAM_AFTERCONFIRM, "true");
                if (null != brled) {
                    op.setVariableValue(NEWBRLED, HRDateTimeUtils.format(brled));
                } else {
                    op.setVariableValue(NEWBRLED, null);
                }
                this.getView().invokeOperation("enable", op);
            }
        }
    }

    /**
     *禁用前验证回调后处理
     * @param closedCallBackEvent
     */
    private void callbackDisable(ClosedCallBackEvent closedCallBackEvent) {
        @SuppressWarnings("unchecked")
        Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
        // Works like callbackEnable, except that newBrled is set only when a date is returned and
        // is otherwise left unset.
        if (null != returnData) {
            String clickStatus = (String) returnData.get("clickStatus");
            if (null != clickStatus && clickStatus.equals("ok")) {
                Date brled = (Date) returnData.get(BRLED);
                OperateOption op = OperateOption.create();
                op.setVariableValue(OPPARAM_AFTERCONFIRM, "true");
                if (null != brled) {
                    op.setVariableValue(NEWBRLED, HRDateTimeUtils.format(brled));
                }
                this.getView().invokeOperation("disable", op);
            }
        }
    }

    /**
     * 判断数据是否被其他人删除了
     * @param pkId
     * @param formId
     * @return true 代表此数据仍存在 false 代表此数据已被删除
     */
    public boolean checkIsDeleted(long pkId, String formId) {
        // Queries only the id in the given form; returns true when a row with pkId exists and
        // false otherwise.
        HRBaseServiceHelper helper = new HRBaseServiceHelper(formId);
        String selectProperties = "id";
        DynamicObject dyObj = helper.queryOriginalOne(selectProperties, pkId);
        if (null != dyObj) {
            return true;
        }
        return false;
    }

    public boolean checkPerm(String permItemId) {
        // Every permission check here goes through this call with a fixed first argument and the
        // hbss_costcenterorgel entity; only the permission item id varies by operation.
        return HRPermissionServiceHelper.hasPerm("XYRL3+A8Z+Z", "hbss_costcenterorgel", permItemId);
    }

}

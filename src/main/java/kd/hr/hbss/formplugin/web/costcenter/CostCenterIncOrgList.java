/*
 * Guards the operations of a list of organization rows that belong to one cost center, whose id
 * arrives as the string custom parameter ccaid. setFilter narrows the rows to that cost center.
 * beforeDoOperation first blocks every operation except refresh, close and view unless the cost
 * center is enabled, then sends new, disable, enable and delete to their own checks. Enable and
 * disable run in two rounds: the first round cancels the operation and opens the
 * hbss_ccabrledconfirm modal, and closedCallBack re-invokes the same operation with the
 * afterconfirm option set, so the second round passes straight through. Double-clicking a row
 * opens it for editing once its record is found to still exist.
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
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;

public class CostCenterIncOrgList extends AbstractListPlugin {

	private static final String CALLBACK_DISABLE = "callback_disable";
	private static final String CALLBACK_ENABLE = "callback_enable";
	/**
	 * Option variable that marks the second round of enable or disable; beforeEnable and
	 * beforeDisable return early when it is present, whatever its value.
	 */
	private static final String OPPARAM_AFTERCONFIRM = "afterconfirm";
	private static final String PAGE_COSTCENTERINCORG = "hbss_costcenterincorg";
	/**
	 * Option variable that carries the expiry date chosen in the confirm dialog, formatted by
	 * HRDateTimeUtils, to the re-invoked operation.
	 */
	private static final String NEWBRLED = "newBrled";
	/**
	 * Field name of the expiry date on the queried rows, and also the key under which the dialog
	 * returns its Date.
	 */
	private static final String BRLED = "brled";
	
	public void setFilter(SetFilterEvent setfilterevent) {
		super.setFilter(setfilterevent);
		// ccaid arrives as a String; when it is absent or empty, no filter is added and the list
		// is not narrowed.
		String costcenterId = (String) getView().getFormShowParameter().getCustomParam("ccaid");
		if (HRStringUtils.isNotEmpty(costcenterId)) {
			setfilterevent.getQFilters().add(new QFilter("ccaid.id","=",Long.valueOf(costcenterId)));
		}
	}
	
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate formOperate = (FormOperate)args.getSource();
		String operKey = formOperate.getOperateKey();
		ListSelectedRowCollection selectedData = args.getListSelectedData();
		String costcenterId = (String) getView().getFormShowParameter().getCustomParam("ccaid");
		// Read-only keys skip the status check. Every other key, including new, disable, enable
		// and delete, first requires the cost center's enable field to be "1". A failed check
		// throws before the second switch runs.
		switch (operKey) {
		case("refresh"):
		case("close"):
		case("view"): break;
		default: this.checkCcaEnableStatus(costcenterId);break;
		}
		switch (operKey) {
		case("new"):this.beforeNew(args);break;
		case("disable"):this.beforeDisable(args);break;
		case("enable"):this.beforeEnable(args);break;
		// Delete is not cancelled here; it only throws when a selected key no longer matches a
		// stored row.
		case("delete"):this.checkIsDeteled(selectedData);break;
		default: break;
		}
		
	}
	
	/**
	 * Re-queries the selected primary keys and throws the "no longer exists" error when the
	 * selection is null or when a selected key is missing from the ids returned. For example, keys
	 * 11 and 12 with only 11 found throws.
	 */
	private void checkIsDeteled(ListSelectedRowCollection selectedData) {
		if (selectedData == null) {
			String errorMsg = ResManager.loadKDString("数据已不存在，可能被其他人删除了", "CostCenterIncOrgList_0",
					"hrmp-hbss-formplugin");
			throw new KDBizException(errorMsg);
		}
		Object[] keyList = selectedData.getPrimaryKeyValues();
		HRBaseServiceHelper helper = new HRBaseServiceHelper(PAGE_COSTCENTERINCORG);
		QFilter[] filters = {new QFilter("id","in",keyList)};
		String selectProperties = "id";
		DynamicObjectCollection costcenterorgelList = helper.queryOriginalCollection(selectProperties,filters);
		List<Long> selectKeyList = new ArrayList<Long>();
		for (DynamicObject dynamicObject : costcenterorgelList) {
			selectKeyList.add(dynamicObject.getLong("id"));
		}
		for (Object key : keyList) {
			if (!selectKeyList.contains(key)) {
				String errorMsg = ResManager.loadKDString("数据已不存在，可能被其他人删除了", 
						"CostCenterIncOrgList_0", "hrmp-hbss-formplugin");
				throw new KDBizException(errorMsg);
			}
		}
	}
	
	/**
	 * Loads only id and enable of the hbss_costcenter row and throws unless enable is the string
	 * "1", which stops the operation before any change is made.
	 */
	private void checkCcaEnableStatus(String costcenterKey) {
		HRBaseServiceHelper helper = new HRBaseServiceHelper("hbss_costcenter");
		String selectProperties = "id, enable";
		DynamicObject costcenter = helper.queryOriginalOne(selectProperties, Long.valueOf(costcenterKey));
		String enbale = costcenter.getString("enable");
		if (!HRStringUtils.equals(enbale, "1")) {
			String errorMsg = ResManager.loadKDString("该成本中心未启用或已禁用，只允许查看，不允许操作!",
					"CostCenterIncOrgList_1","hrmp-hbss-formplugin");
			throw new KDBizException(errorMsg);
		}
	}

	/**
	 * First round: cancels the operation. If every selected row is already enabled it shows an
	 * error; otherwise it opens the confirm dialog, whose callback restarts enable. Second round,
	 * recognised by the afterconfirm option, returns without cancelling so enable goes ahead.
	 */
	private void beforeEnable(BeforeDoOperationEventArgs args) {

		FormOperate formOperate = (FormOperate)args.getSource();
		RefObject<String> confirm = new RefObject<>();
		if (formOperate.getOption().tryGetVariableValue(OPPARAM_AFTERCONFIRM, confirm)) {
			return;
		}else {
			//查询
			if(allUnUsing(args.getListSelectedData())) {
				//　若勾选中全部是已启用的数据，则提示“已启用的数据不可以启用！”，并终止执行操作。 否则执行下一步
				args.setCancel(true);
				String cancelMessage = ResManager.loadKDString("已启用的数据不可以启用！", "CostCenterIncOrgList_2", "hrmp-hbss-formplugin");
				this.getView().showErrorNotification(cancelMessage);
				return ;
			}else {
				//弹框提示，需要勾选的才弹出弹框提示信息
				args.setCancel(true);
				String tipsContent = ResManager.loadKDString("请重新调整失效日期或置为空!", "CostCenterIncOrgList_3", "hrmp-hbss-formplugin");
				FormShowParameter parameter = new FormShowParameter();
				// 设置表单
				parameter.setFormId("hbss_ccabrledconfirm");
				parameter.getOpenStyle().setShowType(ShowType.Modal);
				parameter.setCaption(
						ResManager.loadKDString("操作确认", "CostCenterIncOrgList_4", "hrmp-hbss-formplugin"));
				parameter.setCustomParam("tipsContent", tipsContent);
				// 设置回调
				CloseCallBack cb = new CloseCallBack(this, CALLBACK_ENABLE);
				parameter.setCloseCallBack(cb);

				this.getView().showForm(parameter);
				// Marks the option of the operation that was just cancelled; the restarted
				// operation gets a fresh option built in callbackEnable.
				formOperate.getOption().setVariableValue(OPPARAM_AFTERCONFIRM, "true");
			}
		}
	}
	/**
	 * 判断选中的是否都是已启用的数据
	 * @param listSelectedData 
	 * @return 是否全部是已启用数据
	 */
	private boolean allUnUsing(ListSelectedRowCollection listSelectedData) {
		if (null == listSelectedData || listSelectedData.isEmpty()) {//未选中数据，全是未启用的，则截至，避免不能启用提供
			return false;
		}
		
		//查询成本中心核算组织 选中的数据的使用状态
		Object[] keyArray = listSelectedData.getPrimaryKeyValues();
		DynamicObject[] results = queryOrgEl("enable", keyArray);
		// A null query result also counts as not all enabled, so beforeEnable opens the dialog
		// instead of showing the error.
		if (null == results) {
			return false;
		}
		// Example: enable values 1, 1, 0 return false at the third row, while an empty result
		// array returns true.
		for(DynamicObject dObj : results) {
			String enable = dObj.getString("enable");
			if (!HRStringUtils.equals(enable, "1")) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 禁用之前, 弹窗需要输入失效日期的情况：
	 * 1、对已有失效日期的记录，将保留原有失效日期
	 * 2、对无失效日期的记录将使用您维护的失效日期
	 */
	private void beforeDisable(BeforeDoOperationEventArgs args) {
		RefObject<String> confirm = new RefObject<>();
		FormOperate formOperate = (FormOperate)args.getSource();
		// Second round, after the dialog: disable goes ahead unchanged.
		if (formOperate.getOption().tryGetVariableValue(OPPARAM_AFTERCONFIRM, confirm)) {
			return;
		}else {
			// The checks run in a fixed order: missing data, then differing expiry dates, then any
			// row not enabled, then missing expiry dates. The dialog opens only in the last case,
			// when some row lacks a date.
			Map<String, Boolean> resultBeforeDisable = this.checkDisable(args);
			Boolean nulldata = resultBeforeDisable.get("nulldata");
			if (nulldata != null && nulldata) {
				args.setCancel(true);
				String cancelMessage = ResManager.loadKDString("数据已经不存在，可能是被别人删除了！", "CostCenterIncOrgList_5", "hrmp-hbss-formplugin");
				this.getView().showErrorNotification(cancelMessage);
				return;
			}else {
				
				Boolean brledEquals = resultBeforeDisable.get("brledEquals");
				Boolean allEnable = resultBeforeDisable.get("allEnable");
				Boolean allHaveBrled = resultBeforeDisable.get("allHaveBrled");
				
				// These Booleans are unboxed; checkDisable puts all four keys on every path, so
				// none of them is null here.
				if (!brledEquals) {
					args.setCancel(true);
					String cancelMessage =ResManager.loadKDString("失效日期不全部相同的数据不可以同时批量处理", "CostCenterIncOrgList_6", "hrmp-hbss-formplugin"); 
					this.getView().showMessage(cancelMessage);
					return;
					
				}else {
					if (!allEnable) {
						args.setCancel(true);
						String cancelMessage = ResManager.loadKDString("只有已启用的数据才可以被禁用！", "CostCenterIncOrgList_7", "hrmp-hbss-formplugin");
						this.getView().showErrorNotification(cancelMessage);
						return;
					}else {
						if (!allHaveBrled) {
							args.setCancel(true);
							String tipsContent = ResManager.loadKDString("对已有失效日期的记录，将保留原有失效日期\n对无失效日期的记录将使用您维护的失效日期", "CostCenterIncOrgList_8", "hrmp-hbss-formplugin");
							FormShowParameter parameter = new FormShowParameter();
							// 设置表单
							parameter.setFormId("hbss_ccabrledconfirm");
							parameter.getOpenStyle().setShowType(ShowType.Modal);
							parameter.setCaption(
									ResManager.loadKDString("操作确认", "CostCenterIncOrgList_4", "hrmp-hbss-formplugin"));
							// mustInput is sent only by disable; the enable dialog is opened
							// without it.
							parameter.setCustomParam("mustInput", "true");
							parameter.setCustomParam("tipsContent", tipsContent);
							// 设置回调
							CloseCallBack cb = new CloseCallBack(this, CALLBACK_DISABLE);
							parameter.setCloseCallBack(cb);
	
							this.getView().showForm(parameter);
							formOperate.getOption().setVariableValue(OPPARAM_AFTERCONFIRM, "true");
						}
						else {
							// When every row already has a date, disable goes ahead in this same
							// round with newBrled cleared, so no dialog date is passed on.
							formOperate.getOption().setVariableValue(NEWBRLED, null);
						}
					}
				}
			}
		}
	}
	/**
	 * Gathers four flags for beforeDisable. A null or empty selection, or null primary keys, sets
	 * nulldata to true and the other three flags to false.
	 */
	private Map<String, Boolean> checkDisable(BeforeDoOperationEventArgs args) {
		Map<String, Boolean> resultMap = new HashMap<>();
		
		ListSelectedRowCollection selectedData = args.getListSelectedData();
		if (null == selectedData || selectedData.size() < 1) {
			resultMap.put("nulldata", true);
			resultMap.put("brledEquals", false);
			resultMap.put("allEnable", false);
			resultMap.put("allHaveBrled", false);
			
		}else {
			Object[] pkArray = selectedData.getPrimaryKeyValues();
			if (pkArray != null) {
				// One query fetches the expiry date and enable for all selected rows, and the
				// three checks below read that same array.
				DynamicObject[] results = queryOrgEl(BRLED+","+ "enable",pkArray);
				boolean brledEquals = this.checkBrledEquals(results);
				boolean allEnable = this.checkAllEnable(results);
				boolean allHaveBrled = this.checkAllHaveBrled(results);
				resultMap.put("nulldata", false);
				resultMap.put("brledEquals", brledEquals);
				resultMap.put("allEnable", allEnable);
				resultMap.put("allHaveBrled", allHaveBrled);
			}
			else {
				resultMap.put("nulldata", true);
				resultMap.put("brledEquals", false);
				resultMap.put("allEnable", false);
				resultMap.put("allHaveBrled", false);
			}
		}
		
		
		return resultMap;
	}

	/**
	 * Returns the hbss_costcenterorgel rows whose id is in pkArray, with only the requested
	 * properties loaded.
	 */
	private DynamicObject[] queryOrgEl(String properties, Object[] pkArray) {
		HRBaseServiceHelper helper = new HRBaseServiceHelper("hbss_costcenterorgel");
		QFilter filter = new QFilter("id","in", pkArray);
		QFilter[] filters ={filter};
		DynamicObject[] results = helper.queryOriginalArray(properties, filters);
		return results;
	}

	private boolean checkAllEnable(DynamicObject[] results) {
		for (DynamicObject result : results) {
			String enable = result.getString("enable");
			if (!HRStringUtils.equals(enable, "1")) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Null dates are ignored. The first non-null date becomes the reference, and any later
	 * non-null date that differs gives false. Examples: null, D, null, D gives true; D, E gives
	 * false; all null or no rows gives true.
	 */
	private boolean checkBrledEquals(DynamicObject[] results) {
		//找到第一条非空的
		Object brledFirst = null;
		int index = 0;
		int length = results.length;
		for (int i = 0 ;i < length; i++) {
			DynamicObject result = results[i];
			Object brled = result.get(BRLED);
			if (null != brled) {
				brledFirst = brled;
				index = i;
				break;
			}
		}
		if (brledFirst == null) {//全为空
			return true;
		}
		
		// Starts after the reference row, because every row before it had a null date.
		for (int i = index + 1 ;i < length; i++) {
			//如果后续存在不相等的非空值，返回false
			DynamicObject result = results[i];
			Object brled = result.get(BRLED);
			if (null != brled && !brledFirst.equals(brled)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * True only when every row has a date; an empty array gives true.
	 */
	private boolean checkAllHaveBrled(DynamicObject[] results) {
		for (DynamicObject result : results) {
			Date brled = result.getDate(BRLED);
			if (null == brled) {
				return false;
			}
		}
		return true;
	}
	/**
	 * Cancels the standard new and opens a modal hbss_costcenterincorg bill instead, passing on
	 * the same ccaid string.
	 */
	private void beforeNew(BeforeDoOperationEventArgs args) {
		args.setCancel(true);
		String costcenterId = (String) getView().getFormShowParameter().getCustomParam("ccaid");
		BillShowParameter parameter = new BillShowParameter();
		parameter.setFormId("hbss_costcenterincorg");
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		//成本中心id
		parameter.setCustomParam("ccaid", costcenterId);
		parameter.setCaption(ResManager.loadKDString("成本中心包含行政组织", "CostCenterIncOrgList_9", 
				"hrmp-hbss-formplugin"));
		this.getView().showForm(parameter);
	}
	public void listRowDoubleClick(ListRowClickEvent evt) {
		// Outside lookup mode, the default double-click handling is cancelled and the row opens in
		// a modal edit form. In lookup mode the event is left untouched.
		if(!this.isLookup()) {
			evt.setCancel(true);
			long pkId = (long) evt.getCurrentListSelectedRow().getPrimaryKeyValue();
			// A zero primary key opens nothing.
			if (pkId == 0) {
				return;
			}
			
			IFormView view = this.getView();
			String formId = ((AbstractListView)view).getBillFormId();
			// checkIsDeleted returns true when the record still exists, and that is the case that
			// opens the form.
			boolean flag = this.checkIsDeleted(pkId, formId);
			if (flag) {
				BillShowParameter showParameter = new BillShowParameter();
				showParameter.setFormId("hbss_costcenterincorg");
				showParameter.setPkId(pkId);
				showParameter.getOpenStyle().setShowType(ShowType.Modal);
				//以编辑状态打开
				showParameter.setStatus(OperationStatus.EDIT);
				this.getView().showForm(showParameter);
			}
			else {
				//提示数据已不存在
				String notification = ResManager.loadKDString("数据已不存在，可能被其他人删除了", "CostCenterIncOrgList_0", 
						"hrmp-hbss-formplugin");
				view.showErrorNotification(notification);
			}
		}
	}
	/**
	 * 是否查找模式
	 */
	private boolean isLookup() {
		boolean isLookup = false;
		if (this.getView().getFormShowParameter() instanceof ListShowParameter) {
			ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
			isLookup = listShowParameter.isLookUp();
		}
		return isLookup;
	}
	/**
	 * Routes by action id. The two ids are set in beforeEnable and beforeDisable; any other id
	 * reaches only the superclass.
	 */
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actId = closedCallBackEvent.getActionId();
		if (HRStringUtils.equals(actId, CALLBACK_DISABLE)) {
			this.callbackDisable(closedCallBackEvent);
		}

		if (HRStringUtils.equals(actId, CALLBACK_ENABLE)) {
			this.callbackEnable(closedCallBackEvent);
		}
		
		
	}

	/**
	 * Restarts enable only when the dialog returns clickStatus ok; closing the dialog any other
	 * way leaves enable cancelled. newBrled is always set, either to the formatted date or to
	 * null.
	 */
	private void callbackEnable(ClosedCallBackEvent closedCallBackEvent) {
		Map<String,Object> returnData = (Map)closedCallBackEvent.getReturnData();
		if (null != returnData) {
			String clickStatus = (String) returnData.get("clickStatus");
			if (null != clickStatus && clickStatus.equals("ok")) {
				Date brled = (Date) returnData.get(BRLED);
				//用户点【确定】按钮，重新执行启用操作，并传参增加判断
				OperateOption op = OperateOption.create();
				op.setVariableValue(OPPARAM_AFTERCONFIRM, "true");
				if (null != brled) {
					op.setVariableValue(NEWBRLED, HRDateTimeUtils.format(brled));
				}else {
					op.setVariableValue(NEWBRLED, null);
				}
				this.getView().invokeOperation("enable", op);
			}
		}
	}

	/**
	 * Works like callbackEnable, except that newBrled is set only when the dialog returned a date.
	 */
	private void callbackDisable(ClosedCallBackEvent closedCallBackEvent) {
		Map<String,Object> returnData = (Map)closedCallBackEvent.getReturnData();
		if (null != returnData) {
			String clickStatus = (String) returnData.get("clickStatus");
			if (null != clickStatus && clickStatus.equals("ok")) {
				Date brled = (Date) returnData.get(BRLED);
				//禁用
				OperateOption op = OperateOption.create();
				op.setVariableValue(OPPARAM_AFTERCONFIRM, "true");
				if (null != brled) {
					op.setVariableValue(NEWBRLED, HRDateTimeUtils.format(brled));
				}
				this.getView().invokeOperation("disable",op);
			}
		}
	}

	/**
	 * Returns true when a row with pkId exists in the given entity, and false when the lookup
	 * finds nothing.
	 */
	public static boolean checkIsDeleted(long pkId,String formId) {
		
		HRBaseServiceHelper helper = new HRBaseServiceHelper(formId);
		String selectProperties = "id";
		DynamicObject dyObj = helper.queryOriginalOne(selectProperties, Long.valueOf(pkId));
		if (null != dyObj) {
			return true;
		}
		return false;
	}
}

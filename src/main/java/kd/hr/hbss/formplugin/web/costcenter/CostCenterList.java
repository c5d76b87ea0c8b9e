/*
 * Drives the cost-center list. It limits rows to those whose creating organization has fishr set,
 * and opens a record in a new main tab when its number link is clicked. It also guards the disable
 * operation, which runs in two passes. The first pass lacks the afterconfirm option, so it is
 * cancelled, checks that at least one selected row is still enabled, and asks for confirmation.
 * confirmCallBack then reinvokes disable with that option set, so the second pass goes through
 * without the check.
 */
package kd.hr.hbss.formplugin.web.costcenter;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

public class CostCenterList extends HRDataBaseList {
	/**
	 * Operation-option key whose presence marks a disable request the user has already confirmed;
	 * beforeDoOperation only tests that it exists, not what value it holds.
	 */
	private static final String OPPARAM_AFTERCONFIRM = "afterconfirm";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
	}

	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		// List F7 lookups keep the default link behaviour. Only the number column of a regular
		// list is redirected to OpenBill, and a null result from it means the focused record no
		// longer exists.
		if (!HRStringUtils.equals("bos_listf7", this.getView().getEntityId())) {
			if (HRStringUtils.equals("number", args.getHyperLinkClickEvent().getFieldName())) {
				args.setCancel(true);

				BaseShowParameter showParameter = OpenBill(this.getView());
				if (null != showParameter) {
					getView().showForm(showParameter);
				} else {
					String errorTips = ResManager.loadKDString("数据已不存在，可能被其他人删除了",
							"CostCenterList_0", "hrmp-hbss-formplugin");
					getView().showErrorNotification(errorTips);
				}
			}
		}
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		// Added after the parent's filters, so rows are further restricted to those whose
		// createorg has fishr equal to true.
		QFilter viewQFilter = new QFilter("createorg.fishr", "=", Boolean.TRUE);
		e.getQFilters().add(viewQFilter);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate formOperate = (FormOperate) args.getSource();
		String operKey = formOperate.getOperateKey();
		switch (operKey) {
		case "disable":
			RefObject<String> confirm = new RefObject<String>();
			// tryGetVariableValue fails on the user's first click, so the default operation is
			// cancelled here and only resumed from confirmCallBack.
			if (!formOperate.getOption().tryGetVariableValue(OPPARAM_AFTERCONFIRM, confirm)) {
				args.setCancel(true);
				// True when no selected row is enabled, e.g. ids 10 and 11 both stored with enable
				// "0"; then the error is shown and no confirmation is offered.
				boolean canCommit = allDisabled(args.getListSelectedData());
				if (canCommit) {
					String cancelMessage = ResManager.loadKDString("只有已启用的数据才可以被禁用！",
							"CostCenterList_1", "hrmp-hbss-formplugin");
					this.getView().showErrorNotification(cancelMessage);
					return;
				}
				String msg = ResManager.loadKDString("禁用成本中心同时将会终止所有组织和该成本中心的关系，请确认是否在当前日期禁用此成本中心",
						"CostCenterList_2", "hrmp-hbss-formplugin");
				// The callback id must match the one tested in confirmCallBack, or the confirmed
				// disable is never reinvoked.
				this.getView().showConfirm(msg, MessageBoxOptions.OKCancel,
						new ConfirmCallBackListener("disable_confirmcallback"));
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		// Any other callback id or result leaves the earlier disable cancelled.
		if ("disable_confirmcallback".equals(messageBoxClosedEvent.getCallBackId())
				&& MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {

			OperateOption op = OperateOption.create();
			// Setting afterconfirm makes the reinvoked disable skip the check and dialog in
			// beforeDoOperation, which would otherwise ask again on every pass.
			op.setVariableValue(OPPARAM_AFTERCONFIRM, "true");
			getView().invokeOperation("disable", op);
		}
	}

	/**
	 * Builds the show parameter for the list's focused row, or returns null when checkIsDeleted
	 * finds no stored row with that id. The view must be both an IListView and an
	 * AbstractListView. The row's bill status picks the open mode through getBillOperationStatus,
	 * and only VIEW also forces the form status to VIEW. The caption is the entity's display name,
	 * a dash and the row name.
	 */
	public BaseShowParameter OpenBill(IFormView view) {
		IListView listview = (IListView) view;
		long pkId = (Long) listview.getFocusRowPkId();
		ListSelectedRow row = listview.getCurrentSelectedRowInfo();
		BaseShowParameter showParameter = new BaseShowParameter();
		String status = row.getBillStatus();
		BillOperationStatus operationStatus = getBillOperationStatus(status);
		String formId = ((AbstractListView) view).getBillFormId();
		// 判断id是否存在，如果不存在弹框提示“数据已不存在，可能被其他人删除了”
		if (checkIsDeleted(pkId, formId)) {
			showParameter.setFormId(formId);
			showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			showParameter.setBillStatus(operationStatus);
			if (BillOperationStatus.VIEW.equals(operationStatus)) {
				showParameter.setStatus(OperationStatus.VIEW);
			}
			showParameter.setPkId(pkId);
			MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(formId);
			showParameter.setCaption(mainEntityType.getDisplayName() + " - " + row.getName());
			return showParameter;
		}
		return null;
	}

	/**
	 * An empty or null code opens in VIEW, as do "A" and any unknown code; "B" opens in SUBMIT and
	 * "C" in AUDIT.
	 */
	private static BillOperationStatus getBillOperationStatus(String status) {
		if (HRStringUtils.isEmpty(status)) {
			return BillOperationStatus.VIEW;
		}
		switch (status) {
		case "A":
			return BillOperationStatus.VIEW;
		case "B":
			return BillOperationStatus.SUBMIT;
		case "C":
			return BillOperationStatus.AUDIT;
		}
		return BillOperationStatus.VIEW;
	}

	/**
	 * 判断数据id是否存在
	 */
	private static boolean checkIsDeleted(long pkId, String formId) {
		// Returns true when a row with pkId still exists in formId's entity, fetching only the id
		// column through queryOriginalOne, and false when it is gone.
		HRBaseServiceHelper helper = new HRBaseServiceHelper(formId);
		String selectProperties = "id";
		DynamicObject dyObj = helper.queryOriginalOne(selectProperties, Long.valueOf(pkId));
		if (null != dyObj) {
			// id 存在
			return true;
		}
		return false;
	}

	/**
	 * 选中的数据都已经禁用
	 */
	private boolean allDisabled(ListSelectedRowCollection listSelectedData) {
		// Returns false for a null or empty selection and when the query yields null, so in those
		// cases the confirmation is shown. Otherwise it is true only if no fetched row has enable
		// equal to "1", which includes an empty result array.
		List<Long> keyList = new ArrayList<Long>();
		if (null == listSelectedData) {
			return false;
		}
		for (ListSelectedRow listSelectedRow : listSelectedData) {
			keyList.add((Long) listSelectedRow.getPrimaryKeyValue());
		}
		if (keyList.size() < 1) {
			return false;
		}
		DynamicObject[] results = queryEnable(keyList);
		if (null == results) {
			return false;
		}
		for (DynamicObject dObj : results) {
			final String enable = dObj.getString("enable");
			if (HRStringUtils.equals(enable, "1")) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 查询选中数据启用状态
	 */
	private DynamicObject[] queryEnable(List<Long> keyList) {
		String selectProperties = "enable";
		// Reads only the enable column of hbss_costcenter for the selected ids, whatever form id
		// the list itself shows.
		HRBaseServiceHelper helper = new HRBaseServiceHelper("hbss_costcenter");
		QFilter filter = new QFilter("id", "in", keyList);
		QFilter[] filters = { filter };
		DynamicObject[] results = helper.queryOriginalArray(selectProperties, filters);
		return results;
	}
}

/*
 * Drives the edit page of a message-publish bill and its API entry rows (apientryentity). Toolbar
 * visibility and view status follow whether the record is new, its pubstatus, and which operation
 * last succeeded. Row operations for publish, stop and delete are checked before they run, and may
 * change the selected row or cancel the operation. A save with any API row whose apienable is not
 * "C" is cancelled behind a confirmation, and a "Yes" answer resets every row and runs save again
 * with an "afterconfirm" option so the check passes. Field changes fill dependent values: cloud
 * from app, msgpubno from number, actiontype from action, and API details from apisource.
 */
package kd.hr.hbss.formplugin.web.msgcenter;

import java.util.ArrayList;
import java.util.EventObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.devportal.BizCloudServiceHelp;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.hr.hbss.bussiness.servicehelper.MsgCenterServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class MsgPublishEdit extends HRDataBaseEdit {
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Subscribes this plugin to item clicks from the advcontoolbarap toolbar.
		this.addItemClickListeners("advcontoolbarap");
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		BaseShowParameter formShowParameter = (BaseShowParameter) this.getView().getFormShowParameter();
		Object pkId = formShowParameter.getPkId();
		// An empty primary key means a new, unsaved bill, so only the save buttons are offered and
		// publish and modify are hidden.
		if (HRObjectUtils.isEmpty(pkId)) {
			this.getView().setVisible(true, "bar_save");
			this.getView().setVisible(true, "saveandpub");
			this.getView().setVisible(false, "pubmsg");
			this.getView().setVisible(false, "bar_modify");
		} else {
			HRBaseServiceHelper pubHelper = new HRBaseServiceHelper("hbss_msgpublisher");
			// pubstatus is read from the stored record rather than the model; "N" means not yet
			// published and is the only value that shows the publish button. The query result is
			// used without a null check.
			DynamicObject pubDy = pubHelper.queryOne(formShowParameter.getPkId());
			String pubStatus = pubDy.getString("pubstatus");
			if (HRStringUtils.equals("N", pubStatus)) {
				this.getView().setVisible(true, "pubmsg");
			} else {
				this.getView().setVisible(false, "pubmsg");
			}
			this.getView().setVisible(false, "bar_save");
			this.getView().setVisible(false, "saveandpub");

			this.getView().setVisible(true, "bar_modify");
			this.getView().setVisible(false, "bar_newentry");
			this.getView().setVisible(false, "bar_deleteentry");
			this.getView().setVisible(false, "bar_stopentry");
			this.getView().setVisible(false, "bar_apipub");
			// Existing bills always open read-only with the entry-row buttons hidden; the modify
			// operation in afterDoOperation reverses this.
			this.getView().setStatus(OperationStatus.VIEW);
		}
		// 初始化关联类型
		initRelationType();
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// Marks the freshly bound model as unchanged, so values set in code before this point are
		// not treated as user edits.
		this.getModel().setDataChanged(false);
		setViewStatus();
	}

	/**
	 * 动作关联类型
	 */
	private void initRelationType() {
		HRBaseServiceHelper helper = new HRBaseServiceHelper("hbss_msgprobo");
		// Only records whose enable field is "1" become combo items; each item shows the name and
		// stores the record id as a string.
		QFilter filter = new QFilter("enable", "=", "1");
		DynamicObject[] result = helper.query(new QFilter[]{filter});
		ComboEdit comboEdit = this.getControl("msgprobo");
		ArrayList<ComboItem> srcFields = new ArrayList<>();
		for (DynamicObject dynamicObject : result) {
			ComboItem comboItem = new ComboItem(new LocaleString(dynamicObject.getString("name")), dynamicObject.getString("id"));
			srcFields.add(comboItem);
		}
		comboEdit.setComboItems(srcFields);
	}

	private void setViewStatus() {
		// Maps the form's VIEW or EDIT status onto the bill status; any other status leaves the
		// bill status as it is.
		OperationStatus status = this.getView().getFormShowParameter().getStatus();
		if (OperationStatus.VIEW.equals(status)) {
			BillView view = (BillView) this.getView();
			view.setBillStatus(BillOperationStatus.VIEW);
		} else if (OperationStatus.EDIT.equals(status)) {
			BillView view = (BillView) this.getView();
			view.setBillStatus(BillOperationStatus.EDIT);
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		IDataModel model = this.getModel();
		// Seeds msgpubno from the generated number; the "number" branch of propertyChanged keeps
		// the two in step afterwards.
		model.setValue("msgpubno", model.getValue("number"));
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		// A failed operation leaves the toolbar untouched. A null operation result is treated like
		// success.
		if (e.getOperationResult() != null && !e.getOperationResult().isSuccess()) {
			return;
		}
		String key = e.getOperateKey();
		switch (key) {
			// After a save, the toolbar is set to the same read-only layout beforeBindData gives
			// an existing bill.
			case "save":
				this.getView().setVisible(false, "bar_newentry");
				this.getView().setVisible(false, "bar_deleteentry");
				this.getView().setVisible(false, "bar_stopentry");
				this.getView().setVisible(false, "bar_apipub");

				this.getView().setVisible(false, "bar_save");
				this.getView().setVisible(false, "saveandpub");

				String pubStatus = (String) this.getModel().getValue("pubstatus");
				if (HRStringUtils.equals("N", pubStatus)) {
					this.getView().setVisible(true, "pubmsg");
				} else {
					this.getView().setVisible(false, "pubmsg");
				}
				this.getView().setVisible(true, "bar_modify");
				this.getView().setStatus(OperationStatus.VIEW);
				break;
			case "saveandpub":
				this.getView().setVisible(false, "bar_newentry");
				this.getView().setVisible(false, "bar_deleteentry");
				this.getView().setVisible(false, "bar_stopentry");
				this.getView().setVisible(false, "bar_apipub");

				this.getView().setVisible(false, "bar_save");
				this.getView().setVisible(false, "saveandpub");

				this.getView().setVisible(false, "pubmsg");
				this.getView().setVisible(true, "bar_modify");

				// After saveandpub succeeds, the current user's id is written into puber in the
				// model.
				this.getModel().setValue("puber", RequestContext.get().getUserId());
				this.getView().setStatus(OperationStatus.VIEW);
				break;
			// modify switches to edit mode and reveals the entry-row buttons that the read-only
			// layout hides.
			case "modify":
				this.getView().setVisible(true, "bar_save");
				this.getView().setVisible(false, "pubmsg");
				this.getView().setVisible(false, "saveandpub");

				this.getView().setVisible(false, "bar_modify");
				this.getView().setVisible(true, "bar_newentry");
				this.getView().setVisible(true, "bar_deleteentry");
				this.getView().setVisible(true, "bar_stopentry");
				this.getView().setVisible(true, "bar_apipub");
				this.getView().setStatus(OperationStatus.EDIT);
				break;
			case "newentry":
				// The newly added row is taken to be the last one in the entry collection.
				DynamicObjectCollection apientryentity = this.getModel().getEntryEntity("apientryentity");
				// apitype "1" is the non-"0" case of setEnableByType, which locks the detail
				// fields and leaves apisource editable.
				this.getModel().setValue("apitype", "1", apientryentity.size() - 1);
				break;
			case "pubmsg":
				this.getView().setVisible(false, "pubmsg");
				// Reloads the bill so it shows the state stored by the publish operation.
				this.getView().invokeOperation("refresh");
				break;
			default:
				break;
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate fop = (FormOperate) args.getSource();
		String operateKey = fop.getOperateKey();
		// Key "entrystatus" is the stop operation for an entry row; keys not listed here pass
		// through unchecked.
		switch (operateKey) {
			// 停用
			case "entrystatus":
				stopEntryApi(args);
				break;
			// API分录明细发布
			case "apipub":
				pubEntryApi(args);
				break;
			case "deleteentry":
				delEntryApi(args);
				break;
			case "save":
				save(args);
				break;
			default:
				break;
		}
	}

	private void save(BeforeDoOperationEventArgs args) {
		FormOperate operate = (FormOperate) args.getSource();
		// An id of 0 means the bill has not been stored yet, which selects the new-save rule over
		// the edit-save rule.
		long id = this.getModel().getDataEntity().getLong("id");
		if (id == 0) {//新增保存
			newSave(args, operate);
		} else {//修改保存
			editSave(args, operate);
		}
	}

	/**
	 * 新增保存
	 *
	 * @param args
	 * @param operate
	 */
	private void newSave(BeforeDoOperationEventArgs args, FormOperate operate) {
		DynamicObjectCollection apientryentity = this.getModel().getEntryEntity("apientryentity");
		// The first row whose apienable is not "C" shows the dialog and cancels the save. Setting
		// "afterconfirm" right after stops later rows in the same loop from opening more dialogs.
		// Example: three rows with apienable A, B, C give one dialog. A save rerun from
		// confirmCallBack already carries the option, so no dialog appears.
		for (DynamicObject dynamicObject : apientryentity) {
			RefObject<String> afterConfirm = new RefObject();
			if (!StringUtils.equals(dynamicObject.getString("apienable"), "C")) {
				if (!operate.getOption().tryGetVariableValue("afterconfirm", afterConfirm)) {
					ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("callBackId", this);
					this.getView().showConfirm(ResManager.loadKDString(" 消息未发布，API将不会为您发布，确定保存 ？", "MsgPublishEdit_8", "hrmp-hbss-formplugin"), MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBackListener);
					args.setCancel(true);
				}
				operate.getOption().setVariableValue("afterconfirm", "true");
			}
		}
	}

	/**
	 * 修改保存
	 * 尚未发布的提示 并且api关联字段有值
	 *
	 * @param args
	 */
	private void editSave(BeforeDoOperationEventArgs args, FormOperate operate) {
		String pubstatus = (String) this.getModel().getValue("pubstatus");
		// Only an unpublished bill (pubstatus "N") is checked; any other status saves with no
		// prompt.
		if (!StringUtils.equals(pubstatus, "N")) {
			return;
		}
		DynamicObjectCollection apientryentity = this.getModel().getEntryEntity("apientryentity");
		// Same single-dialog flow as newSave, limited to unpublished bills.
		for (DynamicObject dynamicObject : apientryentity) {
			if (!StringUtils.equals(dynamicObject.getString("apienable"), "C")) {
				RefObject<String> afterConfirm = new RefObject();
				if (!operate.getOption().tryGetVariableValue("afterconfirm", afterConfirm)) {
					ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("callBackId", this);
					this.getView().showConfirm(ResManager.loadKDString(" 消息未发布，API将不会为您发布，确定保存 ？", "MsgPublishEdit_8", "hrmp-hbss-formplugin"), MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBackListener);
					args.setCancel(true);
				}
				operate.getOption().setVariableValue("afterconfirm", "true");
			}
		}
	}

	private void delEntryApi(BeforeDoOperationEventArgs args) {
		EntryGrid entryGridControl = this.getControl("apientryentity");
		DynamicObjectCollection entry = this.getModel().getEntryEntity("apientryentity");
		// Selected row indexes come from the grid control, while the row data comes from the
		// model's entry collection at those indexes.
		int[] entrySelRowIndexs = entryGridControl.getSelectRows();
		// Exactly one row must be selected; zero or several cancel the operation with a notice.
		if (entrySelRowIndexs.length == 0) {
			this.getView().showErrorNotification(ResManager.loadKDString("请选中一行再进行操作", "MsgPublishEdit_2", "hrmp-hbss-formplugin"));
			args.setCancel(true);
			return;
		}
		if (entrySelRowIndexs.length > 1) {
			this.getView().showErrorNotification(ResManager.loadKDString("仅能操作一条数据", "MsgPublishEdit_6", "hrmp-hbss-formplugin"));
			args.setCancel(true);
			return;
		}
		for (int index : entrySelRowIndexs) {
			DynamicObject selDy = (DynamicObject) entry.get(index);
			// A row whose apipubstatus is "P" in any letter case is published and cannot be
			// deleted.
			if (StringUtils.equalsIgnoreCase(selDy.getString("apipubstatus"), "P")) {
				this.getView().showErrorNotification(ResManager.loadKDString("只能删除未发布的数据", "MsgPublishEdit_1", "hrmp-hbss-formplugin"));
				args.setCancel(true);
				break;
			}
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		super.confirmCallBack(e);
		// Both save paths use this same callback id, so the one handler serves new and edited
		// bills alike.
		if (e.getCallBackId().equals("callBackId")) {
			int result = e.getResult().getValue();
			if (result == MessageBoxResult.Yes.getValue()) {
				OperateOption operateOption = OperateOption.create();
				DynamicObjectCollection apientryentity = this.getModel().getEntryEntity("apientryentity");
				// Every row is reset to apienable "C" and apipubstatus "N", including rows that
				// were already "C", before save runs again.
				for (DynamicObject dynamicObject : apientryentity) {
					//取消APi关联
					dynamicObject.set("apienable", "C");
					dynamicObject.set("apipubstatus", "N");
				}
				// The option carries "afterconfirm", so newSave and editSave find it and let this
				// save through without asking again.
				operateOption.setVariableValue("afterconfirm", "true");
				this.getView().invokeOperation("save", operateOption);
			}
		}
	}

	/**
	 * API分录明细发布
	 * 将选中行改为已发布
	 *
	 * @param args
	 */
	private void pubEntryApi(BeforeDoOperationEventArgs args) {
		EntryGrid entryGridControl = this.getControl("apientryentity");
		// Uses the same one-row-only checks as delEntryApi.
		int[] entrySelRowIndexs = entryGridControl.getSelectRows();
		if (entrySelRowIndexs.length == 0) {
			this.getView().showErrorNotification(ResManager.loadKDString("请选中一行再进行操作", "MsgPublishEdit_2", "hrmp-hbss-formplugin"));
			args.setCancel(true);
			return;
		}
		if (entrySelRowIndexs.length > 1) {
			this.getView().showErrorNotification(ResManager.loadKDString("仅能操作一条数据", "MsgPublishEdit_6", "hrmp-hbss-formplugin"));
			args.setCancel(true);
			return;
		}
		for (int index : entrySelRowIndexs) {
			String apienable = (String) this.getModel().getValue("apienable", index);
			// Only "A" is rejected, so a stopped row ("B") or an unlinked row ("C") can be
			// published again.
			if (StringUtils.equals("A", apienable)) {
				this.getView().showErrorNotification(ResManager.loadKDString("数据已为发布状态", "MsgPublishEdit_2", "hrmp-hbss-formplugin"));
				args.setCancel(true);
				return;
			}
			// The selected row is updated in the model before the operation itself proceeds,
			// setting apienable "A", apipubstatus "P" and the current user as apipuber.
			this.getModel().setValue("apienable", "A", index);
			this.getModel().setValue("apipubstatus", "P", index);
			this.getModel().setValue("apipuber", RequestContext.get().getUserId(), index);
		}
	}

	/**
	 * API分录明细停用
	 * 将已发布状态改为已停用
	 *
	 * @param args
	 */
	private void stopEntryApi(BeforeDoOperationEventArgs args) {
		EntryGrid entryGridControl = this.getControl("apientryentity");
		int[] entrySelRowIndexs = entryGridControl.getSelectRows();
		if (entrySelRowIndexs.length == 0) {
			this.getView().showErrorNotification(ResManager.loadKDString("请选中一行再进行操作", "MsgPublishEdit_2", "hrmp-hbss-formplugin"));
			args.setCancel(true);
			return;
		}
		if (entrySelRowIndexs.length > 1) {
			this.getView().showErrorNotification(ResManager.loadKDString("仅能操作一条数据", "MsgPublishEdit_6", "hrmp-hbss-formplugin"));
			args.setCancel(true);
			return;
		}
		for (int index : entrySelRowIndexs) {
			String apienable = (String) this.getModel().getValue("apienable", index);
			// "B" (already stopped) and "C" are both rejected, so only rows in any other state,
			// such as "A", are changed to "B".
			if (StringUtils.equals("B", apienable)) {
				this.getView().showErrorNotification(ResManager.loadKDString("数据已为停用状态", "MsgPublishEdit_5", "hrmp-hbss-formplugin"));
				args.setCancel(true);
				return;
			} else if (StringUtils.equals("C", apienable)) {
				this.getView().showErrorNotification(ResManager.loadKDString("只有已发布数据才可以停用", "MsgPublishEdit_3", "hrmp-hbss-formplugin"));
				args.setCancel(true);
				return;
			}
			// apipubstatus is left as it is; stopping changes apienable only.
			this.getModel().setValue("apienable", "B", index);
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String fieldKey = e.getProperty().getName();
		IDataModel model = this.getModel();
		ChangeData[] changeDataArr = e.getChangeSet();
		switch (fieldKey) {
			case "actionapp":
				//根据应用获取云
				DynamicObject appDynamicObject = (DynamicObject) model.getValue("actionapp");
				if (appDynamicObject != null) {
					// The cloud is looked up from the selected app's id. Clearing the app clears
					// actioncloud as well.
					DynamicObject cloudDynamicObject = BizCloudServiceHelp.getBizCloudByAppID(String.valueOf(appDynamicObject.get("id")));
					model.setValue("actioncloud", cloudDynamicObject.get("id"));
				} else {
					model.setValue("actioncloud", null);
				}
				break;
			case "number":
				//获取消息发布单号，跟最外层数据单号关联起来
				model.setValue("msgpubno", model.getValue("number"));
				break;
			case "action":
				//获取动作之后将动作类型带出
				DynamicObject actionDy = (DynamicObject) model.getValue("action");
				if (actionDy != null) {
					// The action type is fetched by action id and stored from its "actiontype.id"
					// value. Clearing the action sets actiontype to an empty string.
					DynamicObject action = MsgCenterServiceHelper.getActionTypeByActionId(actionDy.getLong("id"));
					model.setValue("actiontype", action.getLong("actiontype.id"));
				} else {
					model.setValue("actiontype", "");
				}
				break;
			case "apitype":
				String apitype = (String) model.getValue("apitype");
				// Uses the row index of the first change only.
				setEnableByType(apitype, changeDataArr[0].getRowIndex());
				break;
			case "apisource":
				// A non-null apisource copies its number, name, service, method, description,
				// param, cloud and app into the same row. A null value leaves those fields as they
				// are.
				DynamicObject newDy = (DynamicObject) changeDataArr[0].getNewValue();
				if (newDy != null) {
					this.getModel().setValue("apinumber", newDy.getString("number"), changeDataArr[0].getRowIndex());
					this.getModel().setValue("apiname", newDy.getString("name"), changeDataArr[0].getRowIndex());
					this.getModel().setValue("apiservice", newDy.getString("service"), changeDataArr[0].getRowIndex());
					this.getModel().setValue("apimethod", newDy.getString("method"), changeDataArr[0].getRowIndex());
					this.getModel().setValue("apidescription", newDy.getString("description"), changeDataArr[0].getRowIndex());
					this.getModel().setValue("params", newDy.getString("param"), changeDataArr[0].getRowIndex());
					this.getModel().setValue("apicloud", newDy.getString("bizcloud.id"), changeDataArr[0].getRowIndex());
					this.getModel().setValue("apiapp", newDy.getString("bizapp.id"), changeDataArr[0].getRowIndex());
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Changing the type always clears the row's source and all API detail fields first, so values
	 * from the old type never carry over.
	 */
	private void setEnableByType(String type, int rowIndex) {
		this.getModel().setValue("apisource", null, rowIndex);
		this.getModel().setValue("apinumber", "", rowIndex);
		this.getModel().setValue("apiname", "", rowIndex);
		this.getModel().setValue("apiservice", "", rowIndex);
		this.getModel().setValue("apimethod", "", rowIndex);
		this.getModel().setValue("apidescription", "", rowIndex);
		this.getModel().setValue("params", "", rowIndex);
		this.getModel().setValue("apicloud", null, rowIndex);
		this.getModel().setValue("apiapp", null, rowIndex);
		// Type "0" opens the detail fields for typing and locks apisource. Any other type, for
		// example "1", does the reverse, and the fields are then filled from apisource in
		// propertyChanged.
		if (StringUtils.equals(type, "0")) {
			this.getView().setEnable(Boolean.TRUE, rowIndex, "apinumber", "apiname", "apiservice", "apimethod", "apidescription", "params");
			this.getView().setEnable(Boolean.FALSE, rowIndex, "apisource");
		} else {
			this.getView().setEnable(Boolean.FALSE, rowIndex, "apinumber", "apiname", "apiservice", "apimethod", "apidescription", "params");
			this.getView().setEnable(Boolean.TRUE, rowIndex, "apisource");
		}
	}

}

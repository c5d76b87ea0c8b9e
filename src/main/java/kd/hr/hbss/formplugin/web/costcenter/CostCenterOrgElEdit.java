/*
 * Edits one administrative-organization relation of a cost center opened from a parent view. For a
 * new record it takes the organization id from the parent's currentObjectPKId parameter and fills
 * adminorg. It also bounds both the bred and brled dates by that organization's establishment
 * date. On binding it locks adminorg, reapplies the same bounds and makes disabled records
 * read-only. After a save it refreshes the parent so the relation shows there.
 */
package kd.hr.hbss.formplugin.web.costcenter;

import java.util.Date;
import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

public class CostCenterOrgElEdit extends HRDataBaseEdit {

	private static Log logger = LogFactory.getLog(CostCenterOrgElEdit.class);

	@Override
	public void afterCreateNewData(EventObject e) {
		// 添加行政组织，默认为父单据详情页传入的行政组织
		String currentOrgId = "";
		// A missing parent view or a non-string parameter throws here; the error is logged and the
		// new record keeps its defaults.
		try {
			currentOrgId = (String) getView().getParentView().getFormShowParameter().getCustomParam("currentObjectPKId");
		} catch (Exception e2) {
			logger.error(e2.getMessage());
			return;
		}
		// An empty id also stops here, leaving adminorg and the date limits unset.
		if (HRStringUtils.isNotEmpty(currentOrgId)) {
			this.getModel().setValue("adminorg", currentOrgId);
		} else {
			return;
		}
		// 查询行政组织成立日期
		HRBaseServiceHelper helper = new HRBaseServiceHelper("hbss_adminorg");
		// currentOrgId must be a numeric id string, since it is parsed as a long before the lookup
		// in hbss_adminorg.
		DynamicObject adminOrg = helper.queryOne(Long.valueOf(Long.parseLong(currentOrgId)));
		Date establishmentdate = adminOrg.getDate("establishmentdate");
		// 设置生效日期、失效日期 最小日期为行政组织 成立日期
		DateEdit bredDateEdit = (DateEdit) this.getView().getControl("bred");
		bredDateEdit.setMinDate(establishmentdate);
		DateEdit brled = (DateEdit) this.getView().getControl("brled");
		brled.setMinDate(establishmentdate);
	}

	@Override
	public void beforeBindData(EventObject e) {
		Object adminorgObj = this.getModel().getValue("adminorg");
		if (null != adminorgObj) {
			// 行政组织不可编辑
			FieldEdit ccaidField = (FieldEdit) this.getView().getControl("adminorg");
			// The organization came from the parent, so the user cannot change it here.
			ccaidField.setEnable("", false, 0);
			DynamicObject adminorg = (DynamicObject) adminorgObj;
			Date establishmentdate = adminorg.getDate("establishmentdate");
			// 设置生效日期、失效日期 最小日期为行政组织 成立日期
			DateEdit bredDateEdit = (DateEdit) this.getView().getControl("bred");
			bredDateEdit.setMinDate(establishmentdate);
			DateEdit brled = (DateEdit) this.getView().getControl("brled");
			brled.setMinDate(establishmentdate);
		}
		// 单据启用状态为已禁用时，不可编辑
		Object enable = this.getModel().getValue("enable");
		// Records whose enable value is "0" open read-only, so none of their fields, including the
		// dates, can be edited.
		if (null != enable && enable.equals("0")) {
			getView().setStatus(OperationStatus.VIEW);
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		FormOperate formOperate = (FormOperate) args.getSource();
		String operKey = formOperate.getOperateKey();
		if ("save".equals(operKey)) {
			this.getView().getParentView().invokeOperation("refresh");
			// Sends the parent's queued actions, including that refresh, from this view's request.
			this.getView().sendFormAction(this.getView().getParentView());
		}
	}

}

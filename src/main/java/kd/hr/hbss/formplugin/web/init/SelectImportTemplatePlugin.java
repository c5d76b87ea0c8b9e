/*
 * Lists import templates for a business object and lets the user download, edit, create or pick
 * one. afterCreateNewData filters the "billlistap" list by the "billFormId" parameter and caches
 * that value as bindEntityId, which the create action later reads back from the page cache. The
 * download and create actions are handled in beforeDoOperation and cancelled there after their own
 * work. The OK button returns the selected template keys to the parent form.
 */
package kd.hr.hbss.formplugin.web.init;

import java.util.EventObject;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.SelectExportTemplatePlugin;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbss.formplugin.web.init.util.InitItemUtil;

/**
 * 引入初始化数据模板插件
 */
public class SelectImportTemplatePlugin extends SelectExportTemplatePlugin {

	/**
	 * Operation keys handled in beforeDoOperation; the comparisons there use the same literal
	 * values.
	 */
	public static final String DONOTHING_DOWN_TEMPLATE = "donothing_downtemplate";
	public static final String DONOTHING_NEW_TEMPLATE = "donothing_newtemplate";

	@Override
	public void afterCreateNewData(EventObject e) {
		FormShowParameter showParameter = this.getView().getFormShowParameter();
		String billFormId = (String) showParameter.getCustomParam("billFormId");
		// With no billFormId the list keeps its unfiltered query and bindEntityId is never cached.
		if (HRStringUtils.isNotEmpty(billFormId)) {
			this.getPageCache().put("bindEntityId", billFormId);
			BillList list = (BillList) this.getControl("billlistap");
			// Restricts the list to templates bound to this business object number and of import
			// type.
			QFilter filter = new QFilter("bizobject.number", "=", billFormId)
					.and(new QFilter("templatetype", "=", "IMPT"));
			FilterParameter filterParameter = new FilterParameter();
			filterParameter.setFilter(filter);
			list.setQueryFilterParameter(filterParameter);
		}
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent e) {
		BillList billListSource = (BillList) e.getSource();
		// Opens the row under the current selection for editing in a new main tab; the close
		// callback is tagged "edittemplate".
		Long id = (Long) billListSource.getCurrentSelectedRowInfo().getPrimaryKeyValue();
		BillShowParameter showParameter = new BillShowParameter();
		showParameter.setFormId("bos_importtemplate");
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		showParameter.setPkId(id);
		showParameter.setStatus(OperationStatus.EDIT);
		showParameter.setBillStatus(BillOperationStatus.EDIT);
		showParameter.setCloseCallBack(new CloseCallBack(this, "edittemplate"));
		this.getView().showForm(showParameter);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate formOperate = (FormOperate) args.getSource();
		if (HRStringUtils.equals("donothing_downtemplate", formOperate.getOperateKey())) {
			BillList billList = (BillList) getView().getControl("billlistap");
			Object[] templates = billList.getSelectedRows().getPrimaryKeyValues();
			if (templates == null || templates.length == 0) {
				this.getView()
						.showErrorNotification(ResManager.loadKDString("请选择模板", "SelectExportTemplatePlugin_0",
								"bos-form-business"));
				return;
			}
			// Only the first selected template is downloaded, even when several rows are selected.
			Long selectedTempId = (Long) templates[0];
			String serviceAppId = this.getView().getFormShowParameter().getServiceAppId();
			String billFormId = (String) this.getView().getFormShowParameter().getCustomParam("billFormId");
			String url = InitItemUtil.buildTemplateDownUrl(selectedTempId, serviceAppId, billFormId);
			this.getView().download(url);
			// Cancelling stops the operation from going further than this handler's own work.
			args.setCancel(true);
		} else if (HRStringUtils.equals("donothing_newtemplate", formOperate.getOperateKey())) {
			FormShowParameter parameter = new BillShowParameter();
			parameter.setFormId("bos_importtemplate");
			parameter.setStatus(OperationStatus.ADDNEW);
			parameter.getOpenStyle().setShowType(ShowType.Modal);
			// The cached business object and the caller's "TemplateType" parameter preset the new
			// template, which opens modally with the "newtemplate" callback.
			parameter.setCustomParam("bindEntityId", this.getPageCache().get("bindEntityId"));
			parameter.setCustomParam("templatetype",
					this.getView().getFormShowParameter().getCustomParam("TemplateType"));
			parameter.setCloseCallBack(new CloseCallBack(this, "newtemplate"));
			this.getView().showForm(parameter);
			args.setCancel(true);
		}
	}

	@Override
	public void click(EventObject evt) {
		String key = ((Control) evt.getSource()).getKey();
		switch (key) {
		case "btnok":
			BillList billList = (BillList) getView().getControl("billlistap");
			Object[] templates = billList.getSelectedRows().getPrimaryKeyValues();
			if (templates == null || templates.length == 0) {
				this.getView()
						.showErrorNotification(ResManager.loadKDString("请选择模板", "SelectExportTemplatePlugin_0",
								"bos-form-business"));
				return;
			}
			// Unlike the download action, this returns every selected primary key, then closes the
			// dialog.
			this.getView().returnDataToParent(templates);
			this.getView().close();
			break;
		default:
			break;
		}
	}

}

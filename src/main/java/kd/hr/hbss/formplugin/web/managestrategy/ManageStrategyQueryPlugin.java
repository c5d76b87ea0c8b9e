/*
 * Abstract list plugin for company management strategies; subclasses supply the entity to open and
 * the change-record list to show. setFilter records whether the list's orgteam.enable filter shows
 * disabled organizations, and the bar_viewchange click passes that flag, along with the selected
 * rows, to the change-record list. A hyperlink on the organization number and a double-click on a
 * row both open the selected record read-only in a new tab. When that tab closes, the list is
 * refreshed.
 */
package kd.hr.hbss.formplugin.web.managestrategy;

import java.util.EventObject;
import java.util.List;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

/**
 * @Description 公司管理策略维护-基本信息
 */
public abstract class ManageStrategyQueryPlugin extends HRDataBaseList {

	private static final String ADMINORG_NUMBER = "orgteam_number";

	/** 列表标识 */
	private static final String BILLLIST = "billlistap";

	/**
	 * 查看变更记录按钮
	 */
	private static final String BAR_VIEWCHANGE = "bar_viewchange";

	/**
	 * 是否显示已禁用
	 */
	private boolean showDisable = false;

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addItemClickListeners(BAR_VIEWCHANGE);
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
		String key = evt.getItemKey();
		IListView view = (IListView) this.getView();
		ListSelectedRowCollection selectedRows = view.getSelectedRows();
		// 跳转变更记录列表
		switch (key) {
		case BAR_VIEWCHANGE:
			ListShowParameter formShowParameter = new ListShowParameter();
			formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			formShowParameter.setStatus(OperationStatus.ADDNEW);
			formShowParameter.setBillFormId(getChangeRecordPageName());
			// The page id is built from this page's id and the target form id, so each list page
			// maps to one change-record page id.
			String pageId = this.getView().getPageId() + "_" + formShowParameter.getBillFormId();
			formShowParameter.setPageId(pageId);
			// The selected rows become the bo filter in the history list plugin; an empty
			// selection there means no bo restriction.
			formShowParameter.setListSelectedRowCollection(selectedRows);
			formShowParameter.getCustomParams().put("chkshowdisable",showDisable);
			this.getView().showForm(formShowParameter);
			break;
		default:
			break;
		}
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		List<QFilter> qFilters = e.getQFilters();
		if (!CollectionUtils.isEmpty(qFilters)) {
			for (QFilter f : qFilters) {
				if (f != null && f.getProperty().equals("orgteam.enable")) {
					// Example: a filter value of "true" sets showDisable to false; any other
					// value, such as "false", sets it to true.
					showDisable = !Boolean.parseBoolean(f.getValue().toString());
				}
			}
		}
		// Rows are ordered by the administrative structure's sort code, then by its long number.
		e.setOrderBy("haos_adminstruct.sortcode,haos_adminstruct.longnumber");
	}

	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		String fieldName = args.getHyperLinkClickEvent().getFieldName();
		// The platform's default link handling is cancelled only for the orgteam_number column;
		// other links behave as usual.
		if (StringUtils.equals(ADMINORG_NUMBER, fieldName)) {
			args.setCancel(true);
			clickRow();
		}
	}

	/**
	 * 双击当前行打开详情页面
	 */
	public void listRowDoubleClick(ListRowClickEvent evt) {
		evt.setCancel(true);
		clickRow();
	}

	private void clickRow() {
		BillList billList = this.getControl(BILLLIST);
		ListSelectedRow selectedRow = billList.getCurrentSelectedRowInfo();
		// No current row means nothing to open.
		if (selectedRow == null) {
			return;
		}
		Object pkId = selectedRow.getPrimaryKeyValue();
		showManageStrategyEditForm(pkId);
	}

	private void showManageStrategyEditForm(Object pkId){
		BaseShowParameter formShowParameter = new BaseShowParameter();
		formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		// The record opens in view mode, with a close callback to this plugin so the list can be
		// refreshed.
		formShowParameter.setStatus(OperationStatus.VIEW);
		formShowParameter.setCloseCallBack(genClosedCallBack(this,OperationStatus.VIEW.name()));
		formShowParameter.setPkId(pkId);
		formShowParameter.setFormId(getEntityName());
		// The record's primary key is part of the page id, so each record gets its own tab id.
		String pageId = this.getView().getPageId() + "_" + formShowParameter.getFormId() + "_" + formShowParameter.getPkId();
		formShowParameter.setPageId(pageId);
		this.getView().showForm(formShowParameter);
	}

	private CloseCallBack genClosedCallBack(IFormPlugin plugin, String actionId) {
		CloseCallBack closeCallBack = new CloseCallBack(plugin, actionId);
		return closeCallBack;
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		((ListView) this.getView()).refresh();
	}

	public abstract String getEntityName();

	public abstract String getChangeRecordPageName();
}

/*
 * Lists published, enabled publishers that a user can subscribe to, and opens the related forms.
 * Clicking a hyperlink, or the "bar_sub" button with at most one selected row, opens a new
 * subscriber form in a new tab. The form gets the publisher key as the custom parameter
 * primaryKeyValue. Other toolbar keys open the subscribed list or the subscription log. The
 * "donothing" operation opens a modal subscriber list for the focused publisher, tagged isPub =
 * "0".
 */
package kd.hr.hbss.formplugin.web.msgcenter;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.List;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

public class MsgSubList extends HRDataBaseList implements ClickListener {

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		List<QFilter> filters = e.getQFilters();
		QFilter pubStatusFilter = null;
		pubStatusFilter = new QFilter("pubstatus", QCP.equals, "P");
		QFilter useStatusFilter = new QFilter("usestatus", QCP.equals, "A");
		// and() merges both conditions into pubStatusFilter, so only rows with pubstatus "P" and
		// usestatus "A" are listed.
		pubStatusFilter.and(useStatusFilter);
		filters.add(pubStatusFilter);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
	}

	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		// Cancelling the default hyperlink handling lets the custom form open in its place.
		args.setCancel(true);
		HyperLinkClickEvent hyperLinkClickEvent = args.getHyperLinkClickEvent();
		BillList source = (BillList) hyperLinkClickEvent.getSource();
		ListSelectedRow currentSelectedRowInfo = source.getCurrentSelectedRowInfo();
		// The cast assumes publisher keys are Long values.
		Long primaryKeyValue = (Long) currentSelectedRowInfo.getPrimaryKeyValue();
		FormShowParameter formShowParameter = new BaseShowParameter();
		// Here the key is passed as a String. The "bar_sub" path passes a Long under the same
		// parameter name.
		formShowParameter.getShowParameter().setCustomParam("primaryKeyValue",
				String.valueOf(primaryKeyValue));
		// The subscriber form always opens in add-new status, prefilled only through
		// primaryKeyValue.
		formShowParameter.setStatus(OperationStatus.ADDNEW);
		formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		formShowParameter.setFormId("hbss_msgsubscriber");
		getView().showForm(formShowParameter);
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		IListView iListView = (IListView) getView();
		// Selected rows are read before the switch, even for keys that do not use them.
		ListSelectedRowCollection list = iListView.getSelectedRows();
		FormShowParameter formShowParameter = new BaseShowParameter();

		switch (evt.getItemKey()) {
		// 只能选择其中一条数据操作
		case "bar_sub":
			// With two or more rows selected, the user gets an error and no form opens.
			if (list.size() > 1) {
				getView().showErrorNotification(
						ResManager.loadKDString("仅能操作一条数据", "MsgSubList_0", "hrmp-hbss-formplugin", new Object[0]));
				return;
			}
			// With no rows selected, the form still opens, but without primaryKeyValue.
			if (list.size() == 1) {
				Long primaryKeyValue = (Long) list.get(0).getPrimaryKeyValue();
				formShowParameter.getShowParameter().setCustomParam("primaryKeyValue", primaryKeyValue);
			}
			formShowParameter.setStatus(OperationStatus.ADDNEW);
			formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			formShowParameter.setFormId("hbss_msgsubscriber");
			getView().showForm(formShowParameter);
			break;
		case "bar_viewsubscribed":
			openSubedView();
			break;
		case "bar_sublog":
			openSubLog();
			break;
		}
	}

	private void openSubDetail() {
		ListShowParameter listFormShowParameter = new ListShowParameter();
		IListView listview = (IListView) getView();
		String currentPkId = listview.getFocusRowPkId().toString();
		// Unlike the publisher side, no substatus condition is added here.
		QFilter qfFilter = new QFilter("msgpublisher", QCP.equals, currentPkId);
		List<QFilter> qFilters = Lists.newArrayList(qfFilter);
		ListFilterParameter filter = new ListFilterParameter(qFilters, null);
		listFormShowParameter.setListFilterParameter(filter);
		listFormShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		StyleCss css = new StyleCss();
		css.setWidth("900px");
		css.setHeight("500px");
		listFormShowParameter.getOpenStyle().setInlineStyleCss(css);
		listFormShowParameter.setFormId("bos_list");
		listFormShowParameter.setBillFormId("hbss_msgsubscriber_inh");
		// Any value other than "1" keeps all columns in MsgSubDetailList.beforeCreateListColumns.
		listFormShowParameter.setCustomParam("isPub", "0");
		getView().showForm(listFormShowParameter);
	}

	private void openSubedView() {

		ListShowParameter formShowParameter = new ListShowParameter();
		formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		formShowParameter.setFormId("bos_list");
		// Lists subscriber records in a new tab with no extra filter.
		formShowParameter.setBillFormId("hbss_msgsubscriber");
		getView().showForm(formShowParameter);
	}

	private void openSubLog() {

		ListShowParameter formShowParameter = new ListShowParameter();
		formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		formShowParameter.setFormId("bos_list");
		formShowParameter.setBillFormId("hbss_submgslog");
		getView().showForm(formShowParameter);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate operate = (AbstractOperate) args.getSource();
		// "donothing" is used only to open the subscriber detail modal for the focused row.
		if (HRStringUtils.equals(operate.getOperateKey(), "donothing")) {
			openSubDetail();
		}
	}
}

/*
 * Drives the message publisher list and the pages it opens. itemClick opens the publish log list
 * in a new tab, and confirmCallBack runs the "pubmsg" operation when a confirmation with id
 * "callBackId" is answered Yes. setFilter narrows F7 selection lists to published, enabled
 * publishers. beforeDoOperation uses the "donothing" operation to open a modal list of active
 * subscribers for the focused publisher row. That list is tagged with the custom parameter isPub =
 * "1".
 */
package kd.hr.hbss.formplugin.web.msgcenter;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.List;

import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

import org.apache.commons.lang3.StringUtils;

public class MsgPublishList extends HRDataBaseList implements ClickListener {
	/**
	 * Control key registered as a click listener in registerListener.
	 */
	public static final String BT_SUB_DETAIL = "orderdetail";
	public static final String OPER_PUB_MSG = "pubmsg";
	public static final String OPER_PUB_LOGLIST = "viewpublog";

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		// Only the publish log toolbar key is handled here; all other item keys are left to the
		// base list.
		if (StringUtils.equals(evt.getItemKey(), OPER_PUB_LOGLIST)) {
			openPubLog();
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		super.confirmCallBack(e);
		if (e.getCallBackId().equals("callBackId")) {
			// A No answer, or any other result, leaves the list unchanged.
			if (e.getResult().getValue() == MessageBoxResult.Yes.getValue()) {
				getView().invokeOperation(OPER_PUB_MSG);
			}
		}
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		List<QFilter> filters = e.getQFilters();
		QFilter pubStatusFilter = null;
		// 获取f7选择事件的过滤条件
		IListView listView = (IListView) this.getView();
		// A root control key ending in "f7" marks the list as opened for F7 selection. Only then
		// is the inherited status filter replaced with the published-and-enabled condition.
		if (listView.getRootControl().getKey().endsWith("f7")) {
			// Only the first filter on "status" is removed. The break stops the loop straight
			// after removal, so later indexes never shift under it.
			for (int i = 0; i < filters.size(); i++) {
				if (filters.get(i) != null && StringUtils.equals(filters.get(i).getProperty(), "status")) {
					filters.remove(i);
					break;
				}
			}
			pubStatusFilter = new QFilter("pubstatus", QCP.equals, "P");
			QFilter useStatusFilter = new QFilter("usestatus", QCP.equals, "A");
			// and() folds the use-status condition into pubStatusFilter, so one filter carries
			// both: pubstatus "P" and usestatus "A".
			pubStatusFilter.and(useStatusFilter);
		}
		filters.add(pubStatusFilter);
	}

	private void openPubLog() {

		ListShowParameter formShowParameter = new ListShowParameter();
		// Each click opens the publish log list in a new main tab.
		formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		formShowParameter.setFormId("bos_list");
		formShowParameter.setBillFormId("hbss_pubmsglog");
		getView().showForm(formShowParameter);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(new String[] { BT_SUB_DETAIL });
		this.addItemClickListeners(new String[] { OPER_PUB_MSG });
		this.addItemClickListeners(new String[] { OPER_PUB_LOGLIST });
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate operate = (AbstractOperate) args.getSource();
		// "donothing" serves only as a trigger to open the subscriber detail modal.
		if (HRStringUtils.equals(operate.getOperateKey(), "donothing")) {
			openSubDetail();
		}
		if (HRStringUtils.equals(operate.getOperateKey(), "pubmsg")) {
		}
	}

	private void openSubDetail() {
		ListShowParameter listFormShowParameter = new ListShowParameter();
		IListView listview = (IListView) getView();
		// The publisher id comes from the row that holds focus, not from the checked rows.
		String currentPkId = listview.getFocusRowPkId().toString();
		QFilter qfFilter = new QFilter("msgpublisher", QCP.equals, currentPkId);
		// Only subscriber records whose substatus is "1" are listed for this publisher.
		qfFilter.and(new QFilter("substatus", QCP.equals, "1"));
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
		// MsgSubDetailList.beforeCreateListColumns reads isPub; when it is "1", that method drops
		// the last list column.
		listFormShowParameter.setCustomParam("isPub", "1");
		getView().showForm(listFormShowParameter);
	}

}

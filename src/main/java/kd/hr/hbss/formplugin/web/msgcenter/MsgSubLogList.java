/*
 * Shows the subscription log list, filling its publisher and subscriber columns from service
 * lookups. A custom data provider loads each page and collects the page's log ids. It then asks
 * MsgCenterServiceHelper for publisher and subscriber records keyed by log id. packageData runs
 * per cell afterwards and overrides the formatted value of the matching columns from those two
 * maps. The "donothing" operation opens a modal list of API log entries for the focused log row.
 */
package kd.hr.hbss.formplugin.web.msgcenter;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.hbss.bussiness.servicehelper.MsgCenterServiceHelper;

public class MsgSubLogList extends HRDataBaseList implements ClickListener {

	public static final String BT_SUB_LOG_DETAIL = "sublogdetail";
	/**
	 * Publisher records keyed by log id. Both maps are replaced on each non-empty page load and
	 * read by packageData.
	 */
	private Map<Long, DynamicObject> processDataMap = new HashMap<Long, DynamicObject>();
	private Map<Long, DynamicObject> processSubDataMap = new HashMap<Long, DynamicObject>();
	private void openSubDetail() {
		ListShowParameter formShowParameter = new ListShowParameter();
		IListView listview = (IListView) getView();
		// The API log list is filtered by the focused log row's id.
		String currentPkId = listview.getFocusRowPkId().toString();
		QFilter qfFilter = new QFilter("submsglog", QCP.equals, currentPkId);
		List<QFilter> qFilters = Lists.newArrayList(qfFilter);
		ListFilterParameter filter = new ListFilterParameter(qFilters, null);
		formShowParameter.setListFilterParameter(filter);
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		StyleCss css = new StyleCss();
		css.setWidth("900px");
		css.setHeight("500px");
		formShowParameter.getOpenStyle().setInlineStyleCss(css);
		formShowParameter.setFormId("bos_list");
		formShowParameter.setBillFormId("hbss_subapilog");
		formShowParameter.setCustomParam("submsglog", "");
		getView().showForm(formShowParameter);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Registers the click listener for the log detail control key.
		this.addClickListeners(new String[] { BT_SUB_LOG_DETAIL });
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate operate = (AbstractOperate) args.getSource();
		if (HRStringUtils.equals(operate.getOperateKey(), "donothing")) {
			openSubDetail();
		}
	}

	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {

		args.setListDataProvider(new ListDataProvider() {

			@Override
			public DynamicObjectCollection getData(int start, int limit) {
				DynamicObjectCollection rows = super.getData(start, limit);

				// An empty page returns early, so both maps keep the previous page's entries.
				if (rows.isEmpty()) {
					return rows;
				}

				List<Long> idList = new ArrayList<Long>();
				for (DynamicObject row : rows) {
					idList.add(row.getLong("id"));
				}

				// 按当前页的日志id加载发布方和订阅方信息，供packageData使用
				if (!idList.isEmpty()) {
					// Both lookups use the same id list, so both maps describe exactly the rows
					// just fetched.
					processDataMap = MsgCenterServiceHelper.getPubInfoListBySubLogId(idList);
					processSubDataMap = MsgCenterServiceHelper.getSubInfoListBySubLogId(idList);
				}

				return rows;
			}
		});

	}

	@Override
	public void packageData(PackageDataEvent evt) {
		super.packageData(evt);

		if (processDataMap == null) {
			return;
		}

		AbstractColumnDesc columnDesc = (AbstractColumnDesc) evt.getSource();
		String fieldKey = columnDesc.getFieldKey();

		// The row id is the key into both maps and must be a Long to match their keys.
		Long rowId = (Long) evt.getRowData().get("id");
		DynamicObject dy = processDataMap.get(rowId);
		// Subscriber columns are filled only when the publisher map has this row; a row missing
		// there keeps its default values in every column.
		if (dy != null) {
			setPubModelValue(evt, fieldKey, dy);
			setSubModelValue(evt, fieldKey, rowId);
		}
	}

	/**
	 * Maps a column key to a publisher field: "puber.number" and "number" both show the
	 * publisher's number, and "puber.name" its name.
	 */
	private void setPubModelValue(PackageDataEvent evt, String fieldKey, DynamicObject dy) {
		if (HRStringUtils.equals(fieldKey, "actiontype.name")) {
			evt.setFormatValue(dy.get("actiontype.name"));
		}
		if (HRStringUtils.equals(fieldKey, "puber.number")) {
			evt.setFormatValue(dy.get("number"));
		}
		if (HRStringUtils.equals(fieldKey, "puber.name")) {
			evt.setFormatValue(dy.get("name"));
		}
		if (HRStringUtils.equals(fieldKey, "actiontype.name")) {
			evt.setFormatValue(dy.get("actiontype.name"));
		}
		if (HRStringUtils.equals(fieldKey, "number")) {
			evt.setFormatValue(dy.get("number"));
		}
	}

	private void setSubModelValue(PackageDataEvent evt, String fieldKey, Long rowId) {
		// A missing subscriber entry leaves the consumer cloud and app columns at their default
		// values.
		DynamicObject subdy = processSubDataMap.get(rowId);
		if (subdy != null) {
			if (HRStringUtils.equals(fieldKey, "consumercloud.name")) {
				evt.setFormatValue(subdy.get("consumercloud.name"));
			}
			if (HRStringUtils.equals(fieldKey, "consumerapp.name")) {
				evt.setFormatValue(subdy.get("consumerapp.name"));
			}
		}
	}
}

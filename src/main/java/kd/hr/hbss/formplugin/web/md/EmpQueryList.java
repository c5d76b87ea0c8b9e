/*
 * Lets the user pick relation rows from a list and returns them to the opening form, while a
 * custom control of chosen people follows the list selection. Clicking btnok or a hyperlink runs
 * setSelectorInfo, which joins several T_HERS tables in one parameterised SQL query and sends one
 * map of string ids per row to the parent before the view closes. Row clicks push the selected
 * people into the control through addItems. A removeItem event from the control drops the matching
 * row from the list selection.
 */
package kd.hr.hbss.formplugin.web.md;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbss.formplugin.web.help.LaborTypeAndStatusDataHelp;

/**
 * 员工查询列表条件过滤
 */
public class EmpQueryList extends AbstractListPlugin {
	private static final String EMPPOSORGRELID = "empposorgrelid";
	private static final String PERSONNAME = "personName";
	private static final String PERSONNUMBER = "personNumber";
	private static final String ENTRELID = "entrelId";

	/**
	 * Only btnok gets a click listener here; the row-click listener on billlistap feeds
	 * listRowClick.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		Button btn = this.getControl("btnok");
		if (btn != null) {
			btn.addClickListener(this);
		}
		BillList f7List = (BillList) this.getView().getControl("billlistap");
		f7List.addListRowClickListener(this);
	}
	
	/**
	 * Sets two custom filters: businessstatus "1" on the related hers_empentrel entry and
	 * businessstatus "1" on the list's own records.
	 */
	@Override
    public void setFilter(SetFilterEvent e) {
		// 过滤有效的分配下达人员
		List<QFilter> customQFilters = new ArrayList();
		QFilter empEntRelQFilter = new QFilter("hers_empentrel.businessstatus", "=", "1");// 人员异动关系
		// 过滤有效的人员关系
		customQFilters.add(empEntRelQFilter);
		QFilter depempQueryRelQFilter = new QFilter("businessstatus", "=", "1");// 查询关系表业务状态
		customQFilters.add(depempQueryRelQFilter);

		e.setCustomQFilters(customQFilters);
		
	}
	
	/**
	 * Any click routed here closes the view. For btnok, the parent gets the selection maps, or an
	 * empty list when the selection is empty or matches nothing; for any other key, it gets null.
	 */
	@Override
	public void beforeClick(BeforeClickEvent evt) {
		super.beforeClick(evt);
		Control source = (Control) evt.getSource();
		String key = source.getKey();
		List<Map<String, Object>> selectList = null;
		// 确定选择行
		if ("btnok".equals(key)) {
			selectList = getCurrentSelector();
			if (selectList == null) {
				selectList = new ArrayList<>();
			}
		}
		// 传给父界面
		this.getView().returnDataToParent(selectList);
		this.getView().close();
	}

	/**
	 * Returns null when nothing is selected, and beforeClick turns that null into an empty list.
	 */
	private List<Map<String, Object>> getCurrentSelector() {
		List<Map<String, Object>> selectList = null;
		ListView listView = (ListView) getView();
		ListSelectedRowCollection listRowColl = listView.getSelectedRows();
		if (listRowColl != null && listRowColl.size() > 0) {
			selectList = setSelectorInfo(listRowColl);
		}

		return selectList;
	}

	/**
	 * 设置返回值
	 */
	private List<Map<String, Object>> setSelectorInfo(ListSelectedRowCollection listRowColl) {
		List<Map<String, Object>> selectList = null;
		if (listRowColl == null) {
			return selectList;
		}
		if (listRowColl.size() < 1) {
			return selectList;
		}
		selectList = new ArrayList<>();
		List<Object> paramList = new ArrayList<>();
		// The first placeholder binds the businessstatus of the T_HERS_EMPENTREL join to "1"; each
		// selected row adds one more placeholder to the in-list.
		StringBuilder sql = new StringBuilder();
		// The FLOCALEID = 'zh_CN' test sits in the WHERE clause, not the join, so a relation whose
		// person has no zh_CN name row is left out and names come only in that locale.
		sql.append("select rel.FID,rel.FPERSONID,rel.FDEPEMPID,per.FNUMBER,perl.FNAME,dep.FCMPEMPID,dep.FEMPLOYEEID,entrel.fid entrelId from T_HERS_EMPPOSORGREL rel ")
				.append("left join T_HERS_PERSON per on per.fid = rel.FPERSONID ")
				.append("left join T_HERS_DEPEMP dep on dep.fid = rel.FDEPEMPID ")
				.append(" left join T_HERS_EMPENTREL entrel on dep.FEMPLOYEEID = entrel.FEMPLOYEEID and entrel.FBUSINESSSTATUS = ? ")
				.append("left join T_HERS_PERSON_L perl on per.fid = perl.fid where perl.FLOCALEID = 'zh_CN' AND rel.FID in (");
		paramList.add("1");
		StringBuilder idStr = new StringBuilder();
		for (ListSelectedRow row : listRowColl) {
			idStr.append("?,");
			paramList.add(row.getPrimaryKeyValue());
		}
		// Drops the trailing comma. The earlier size check guarantees at least one placeholder, so
		// for two rows the SQL ends in (?,?) and params are ["1", pk1, pk2].
		sql.append(idStr.substring(0, idStr.length() - 1)).append(')');
		@SuppressWarnings("unchecked")
		Object[] params = paramList.stream().toArray(Object[]::new);
		
		// Each result row becomes one map, so a relation appears once per T_HERS_EMPENTREL row
		// that joins. Every id is read as a string.
		selectList = (List<Map<String, Object>>) HRDBUtil.query(new DBRoute("hers"), sql.toString(), params,
				new ResultSetHandler<List<Map<String, Object>>>() {

					@Override
					public List<Map<String, Object>> handle(ResultSet rs) throws Exception {
						List<Map<String, Object>> ListData = new ArrayList<>(16);
						while (rs.next()) {
							Map<String, Object> dataMap = new HashMap<>();
							// The map holds the relation id and the joined T_HERS_EMPENTREL id;
							// the latter is null when no row matched the join.
							dataMap.put(EMPPOSORGRELID, rs.getString("FID"));
							dataMap.put(ENTRELID, rs.getString("entrelId"));
							dataMap.put(PERSONNUMBER, rs.getString("FNUMBER"));
							dataMap.put(PERSONNAME, rs.getString("FNAME"));
							dataMap.put("person", rs.getString("FPERSONID"));
							dataMap.put("cmpemp", rs.getString("FCMPEMPID"));
							dataMap.put("depemp", rs.getString("FDEPEMPID"));
							dataMap.put("employee", rs.getString("FEMPLOYEEID"));
							ListData.add(dataMap);
						}
						return ListData;
					}

				});
		return selectList;

	}

	/**
	 * Cancels the hyperlink's own navigation and returns the focused row instead.
	 */
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		// 1.取消超链接的点击事件，不打开页面
		args.setCancel(true);
		// 2.返回选中的信息
		sendLinkData(args);
	}

	private void sendLinkData(HyperLinkClickArgs args) {
		BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
		ListSelectedRowCollection listRowColl = new ListSelectedRowCollection();
		ListSelectedRow row = new ListSelectedRow();
		// Wraps the focused row's key so that setSelectorInfo handles it as a one-row selection;
		// the result, possibly null, goes to the parent.
		row.setPrimaryKeyValue(billList.getFocusRowPkId());
		listRowColl.add(row);

		List<Map<String, Object>> selectList = setSelectorInfo(listRowColl);

		// 传给父界面并关闭
		this.getView().returnDataToParent(selectList);
		this.getView().close();
	}
	
	/**
	 * Echoes the control's event back to it as a method call, then restores the list selection
	 * without the row named by the event argument. The reselection runs for any event whose
	 * stripped argument is neither empty nor [].
	 */
	public void customEvent(CustomEventArgs e) {
		CustomControl cusCtl = (CustomControl) this.getView().getControl("customcontrolap");
		BillList f7List = (BillList) this.getView().getControl("billlistap");
		if (cusCtl == null) {
			return;
		}
		// 事件名
		String eventName = e.getEventName();
		// 点击事件参数
		String pk = e.getEventArgs();
		// For example, the argument ["123"] becomes 123 after both replacements.
		pk = pk.replace("[\"", "");
		pk = pk.replace("\"]", "");
		if (eventName == null) {
			return;
		}

		Map<String, Object> map = new HashMap<String, Object>();
		map.put("key", "customcontrolap");
		map.put("methodname", eventName);

		List list = new ArrayList<>();
		// 触发删除事件 
		if ("removeItem".equals(eventName)) {
			list.add(pk);
		}
		map.put("args", list);
		cusCtl.setData(map);

		// 点击已选人员中的删除按钮，对应在列表中清除选择记录
		ListView obj = (ListView)e.getSource();
		// The selection is saved before clearSelection so it can be restored without the row whose
		// key string equals pk.
		ListSelectedRowCollection listRows = obj.getSelectedRows();
		obj.clearSelection();
		if (listRows != null && !"".equals(pk) && !"[]".equals(pk)) {
			if (listRows.size() < 1) {
				return;
			}
			// Sized for the whole selection and trimmed to the rows kept.
			int keys[] = new int[listRows.size()];
			int i = 0;
			for (ListSelectedRow row : listRows) {
				int rowkey = row.getRowKey();
				String rowPk = row.getPrimaryKeyValue().toString();
				if (!pk.equals(rowPk)) {
					keys[i] = rowkey;
					i++;
				}
			}
			f7List.selectRows(Arrays.copyOf(keys, i));
		}
	}

	/**
	 * On each row click, sends the whole current selection to the control as addItems, with the
	 * row key as value, the person name as text and the photo path as path.
	 */
	public void listRowClick(ListRowClickEvent evt) {
		CustomControl cusCtl = (CustomControl) this.getView().getControl("customcontrolap");
		if (cusCtl == null) {
			return;
		}

		BillList billlist = (BillList) evt.getSource();
		if (billlist == null) {
			return;
		}
		ListSelectedRowCollection listRow = billlist.getSelectedRows();

		int size = listRow.size();
		List<Long> pks = new ArrayList<>(size);

		for (int i = 0; i < size; i++) {
			ListSelectedRow row = listRow.get(i);
			pks.add(Long.valueOf(row.getPrimaryKeyValue().toString()));
		}

		Map<Long, Object> selectDataMap = new HashMap<>();
		if (size > 0) {
			// Extra person data comes from LaborTypeAndStatusDataHelp and is looked up by each
			// row's key; no query runs for an empty selection.
			selectDataMap = LaborTypeAndStatusDataHelp.querylaborrelTypeAndStatus(pks);
		}
		List items = new ArrayList<>(size);
		
		for (int j = 0; j < size; j++) {
			// 默认图片地址
			String photo = "/images/pc/emotion/default_person_82_82.png";
			ListSelectedRow row = listRow.get(j);
			String personName = "";
			@SuppressWarnings("unchecked")
			Map<String,Object> extendMap = (Map<String,Object>) selectDataMap.get(row.getPrimaryKeyValue());
			if(extendMap != null){
				photo = String.valueOf(extendMap.get("headsculpture"));
				personName = String.valueOf(extendMap.get("personname"));
			}
			// String.valueOf turns a missing photo into the text "null", so that string also falls
			// back to the default image; the path is sent as stored.
			if (HRStringUtils.isEmpty(photo) || "null".equals(photo)) {
				photo = "/images/pc/emotion/default_person_82_82.png";
			}
			Map<String, Object> returnData = new HashMap<String, Object>();
			returnData.put("value", row.getPrimaryKeyValue().toString());
			returnData.put("text", personName);
			returnData.put("path", photo);
			items.add(returnData);
		}

		Map<String, Object> itemsArg = new HashMap<String, Object>();
		itemsArg.put("items", items);
		List args = new ArrayList<>();
		args.add(itemsArg);

		Map<String, Object> data = new HashMap<String, Object>();
		data.put("key", "customcontrolap");
		data.put("methodname", "addItems");
		data.put("args", args);
		cusCtl.setData(data);

	}

}

/*
 * Runs a list picker whose row keys are ids of hbss_empposorgrel. It keeps a custom control of
 * chosen people in step with the list selection. Row clicks rebuild the control's items from the
 * whole selection. A removeItem event from the control deselects the matching row. The OK button,
 * a hyperlink click or a row double-click return the chosen records to the opening form as maps
 * built by setSelectorInfo, and then the view closes.
 */
package kd.hr.hbss.formplugin.web.md;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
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
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRImageUrlUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRFilterList;

/**
 * 子档案查询列表条件过滤
 */
public class ERFileQueryList extends HRFilterList {
	private static final String EMPPOSORGRELID = "empposorgrelid";
	private static final String PERSONNAME = "personName";
	private static final String PERSONNUMBER = "personNumber";
	private static final String ENTRELID = "entrelId";
	/**
	 * Keys of the per-record maps that getPersonInfo builds and listRowClick reads back for the
	 * photo path and the display name.
	 */
	private static final String FIELD_PHOTO = "headsculpture";
	private static final String FIELD_PERSONNAME = "personname";
	/**
	 * Listens for clicks on btnok and btnclose when those controls exist, and for row clicks on
	 * billlistap; the row listener feeds listRowClick and listRowDoubleClick.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		Button btn = this.getControl("btnok");
		if (btn != null) {
			btn.addClickListener(this);
		}
		Button btn1 = (Button) this.getControl("btnclose");
		if (btn1 != null) {
			btn1.addClickListener(this);
		}
		BillList f7List = (BillList) this.getView().getControl("billlistap");
		f7List.addListRowClickListener(this);
	}
	
	
	/**
	 * Replaces the custom filters with a fixed set: businessstatus equal to "1" in every case,
	 * plus job.id equal to the currentObjectPKId parameter when hbss_entitytype_id is "1030".
	 */
	public void setFilter(SetFilterEvent e) {
		// 过滤有效的分配下达人员
		List<QFilter> customQFilters = new ArrayList();
		QFilter depempQueryRelQFilter = new QFilter("businessstatus", "=", "1");// 查询关系表业务状态
		customQFilters.add(depempQueryRelQFilter);

		// 查询有效任职
		String entityId = (String) this.getView().getFormShowParameter().getCustomParam("hbss_entitytype_id");  
		// Only this branch adds the job filter and replaces the caption with the localized text
		// keyed ERFileQueryList_0.
		if (HRStringUtils.equals(entityId, "1030")) {
			String currentOrgId = (String)this.getView().getFormShowParameter().getCustomParam("currentObjectPKId");  
			QFilter qFilter = new QFilter("job.id", "=", currentOrgId);
			customQFilters.add(qFilter);
			this.getView().getFormShowParameter().setCaption(
					ResManager.loadKDString("员工清单","ERFileQueryList_0", "hrmp-hbss-formplugin", new Object[0]));
		}

		e.setCustomQFilters(customQFilters);

	}

	/**
	 * Any click that reaches here ends the picker. For btnok, the parent gets the selection maps,
	 * or an empty list when nothing is selected or nothing matches. For any other key, such as
	 * btnclose, the parent gets null.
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
	 * Returns null without querying when nothing is selected; otherwise it returns whatever
	 * setSelectorInfo yields.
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
		if (listRowColl == null) {
			return null;
		}
		if (listRowColl.size() < 1) {
			return null;
		}
		Map<String, Object> dataMap = new HashMap<>();
		List<Object> paramList = new ArrayList<>();
		// All selected keys go into one in-query; for example, two selected rows give id in (pk1,
		// pk2) and at most two maps.
		for (ListSelectedRow row : listRowColl) {
			paramList.add(row.getPrimaryKeyValue());
		}

		HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hbss_empposorgrel");
		QFilter filter = new QFilter("id", "in", paramList);
		QFilter[] filters = new QFilter[] { filter };
		DynamicObject[] erFiles = hrBaseServiceHelper.query(
				"id, person.id, person.name, person.number, adminorg.id, depemp.id, depemp.cmpemp.id,employee.id",
				filters);

		// When no key matches, the method returns null rather than an empty list, so the hyperlink
		// and double-click paths pass null to the parent.
		if (erFiles == null || erFiles.length < 1) {
			return null;
		}
		List<Map<String, Object>> selectList = new ArrayList<>(erFiles.length);
		for (DynamicObject dy : erFiles) {
			dataMap = new HashMap<>();
			// A missing localized name becomes an empty string.
			String perName = dy.getLocaleString("person.name") == null ? ""
					: dy.getLocaleString("person.name").getLocaleValue();

			// Each map holds personNumber and personName, plus the person, cmpemp, depemp,
			// employee and org ids as longs.
			dataMap.put(PERSONNUMBER, dy.getString("person.number"));
			dataMap.put(PERSONNAME, perName);
			dataMap.put("person", dy.getLong("person.id"));
			dataMap.put("cmpemp", dy.getLong("depemp.cmpemp.id"));
			dataMap.put("depemp", dy.getLong("depemp.id"));
			dataMap.put("employee", dy.getLong("employee.id"));
			dataMap.put("org", dy.getLong("adminorg.id"));
			selectList.add(dataMap);
		}
		return selectList;

	}

	/**
	 * Cancels the hyperlink's default navigation and returns the focused row as the selection.
	 */
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		// 1.取消超链接的点击事件，不打开页面
		args.setCancel(true);
		// 2.返回选中的信息
		sendLinkData(args);
	}

	public void listRowDoubleClick(ListRowClickEvent evt) {
		// 1.取消双击行的点击事件，不打开页面
		evt.setCancel(true);
		sendDoubleClickData(evt);
	}
	
	private void sendDoubleClickData(ListRowClickEvent evt) {
		// Only the double-clicked row is sent, even if other rows are already selected.
		ListSelectedRow row = evt.getCurrentListSelectedRow();
		ListSelectedRowCollection listRowColl = new ListSelectedRowCollection();
		listRowColl.add(row);

		List<Map<String, Object>> selectList = setSelectorInfo(listRowColl);

		// 传给父界面并关闭
		this.getView().returnDataToParent(selectList);
		this.getView().close();
	}

	private void sendLinkData(HyperLinkClickArgs args) {
		BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
		ListSelectedRowCollection listRowColl = new ListSelectedRowCollection();
		ListSelectedRow row = new ListSelectedRow();
		// Wraps the focused row's key in a new row object so that setSelectorInfo treats it as a
		// selection of one.
		row.setPrimaryKeyValue(billList.getFocusRowPkId());
		listRowColl.add(row);

		List<Map<String, Object>> selectList = setSelectorInfo(listRowColl);

		// 传给父界面并关闭
		this.getView().returnDataToParent(selectList);
		this.getView().close();
	}
	
	/**
	 * Echoes the control's event back to the control as a method call. It then rebuilds the list
	 * selection without the row whose key the event named.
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
		// Strips the array brackets and quotes, so ["123"] becomes 123; an argument of [] contains
		// neither pattern, stays [] and is later treated as no key.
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
			// Only removeItem passes the key to the control; any other event name is sent back
			// with an empty argument list.
			list.add(pk);
		}
		map.put("args", list);
		cusCtl.setData(map);

		// 点击已选人员中的删除按钮，对应在列表中清除选择记录
		ListView obj = (ListView)e.getSource();
		// The selection is saved before clearSelection so it can be restored without pk. This
		// reselection runs for any event name whose key is not empty.
		ListSelectedRowCollection listRows = obj.getSelectedRows();
		obj.clearSelection();
		if (listRows != null && !"".equals(pk) && !"[]".equals(pk)) {
			if (listRows.size() < 1) {
				return;
			}
			// The array is sized to the selection and trimmed to the rows kept, since the removed pk
			// is left out; e.g. with 3 selected rows, 2 row keys are re-selected.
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
	 * Rebuilds the control's full item list on every row click. Each selected row becomes an item
	 * with its key as value, the person name as text and a photo URL as path, sent through the
	 * addItems method.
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
			// Keys are parsed from their string form into longs for the batch lookup in
			// getPersonInfo.
			pks.add(Long.valueOf(row.getPrimaryKeyValue().toString()));
		}

		Map<Long, Object> selectDataMap = new HashMap<>();
		if (size > 0) {
			selectDataMap = getPersonInfo(pks);
		}
		List items = new ArrayList<>(size);
		
		for (int j = 0; j < size; j++) {
			// 默认图片地址
			String photo = "/images/pc/emotion/default_person_82_82.png";
			ListSelectedRow row = listRow.get(j);
			String personName = "";
			// When no entry is found for the row's key, the default photo and an empty name are
			// kept.
			@SuppressWarnings("unchecked")
			Map<String,Object> extendMap = (Map<String,Object>) selectDataMap.get(row.getPrimaryKeyValue());
			if(extendMap != null){
				photo = String.valueOf(extendMap.get(FIELD_PHOTO));
				personName = String.valueOf(extendMap.get(FIELD_PERSONNAME));
			}
			// String.valueOf turns a null photo into the text "null", so that string also falls
			// back to the default image.
			if (HRStringUtils.isEmpty(photo) || "null".equals(photo)) {
				photo = "/images/pc/emotion/default_person_82_82.png";
			}
			// 修复图片地址
			photo = HRImageUrlUtil.getImageFullUrl(photo);
			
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

	/**
	 * Maps each matching record id to a two-entry map of photo path and name. It returns an empty
	 * map when nothing matches, so lookups in listRowClick just miss.
	 */
	private Map<Long, Object> getPersonInfo(List<Long> pks) {
		HRBaseServiceHelper help = new HRBaseServiceHelper("hbss_empposorgrel");
		QFilter filter = new QFilter("id", "in", pks);
		QFilter[] filters = new QFilter[] { filter };
		DynamicObject[] erFiles = help.query(
				"id,person.name,person.headsculpture",
				filters);
		if (erFiles == null || erFiles.length < 1) {
			return new HashMap<>();
		}
		Map<Long, Object> extendDataMap = new HashMap<>(erFiles.length);
		for (DynamicObject dy : erFiles) {
			Map<String,Object> dataMap = new HashMap<>();
			Long id = dy.getLong("id");
			ILocaleString name = dy.getLocaleString("person.name");
			String perName = (name == null ? "" : name.toString());
			String path = dy.getString("person.headsculpture");
			dataMap.put(FIELD_PHOTO, path);
			dataMap.put(FIELD_PERSONNAME, perName);
			extendDataMap.put(id, dataMap);
		}
		return extendDataMap;
	}
}

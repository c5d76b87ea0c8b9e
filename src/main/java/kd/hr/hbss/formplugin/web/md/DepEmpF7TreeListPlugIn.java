/*
 * Provides an F7 picker whose left tree lists administrative organisations from haos_adminstruct
 * and whose right list shows records filtered to the clicked node's subtree and to businessstatus
 * "1". Each list row click rebuilds the person tags in the customcontrolap control, and a
 * removeItem event from that control drops the matching row from the list selection. The OK button
 * or a hyperlink click runs a SQL query on the hers route, returns one map per selected record to
 * the parent form and closes the view. processDataMap is shared state: the list data provider
 * refills it for each fetched page, and packageData reads it to format the labour-relation type,
 * status and photo columns of that page.
 */
package kd.hr.hbss.formplugin.web.md;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.dao.factory.HRBaseDaoFactory;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRStandardTreeList;
import kd.hr.hbss.bussiness.md.AdminOrgBusinesServiceHelper;
import kd.hr.hbss.bussiness.md.AdminOrgQueryParamInfo;
import kd.hr.hbss.formplugin.web.help.LaborTypeAndStatusDataHelp;

/**
 * 
 * <b>行政组织树人员f7选择插件</b><br>
 *
 */
public class DepEmpF7TreeListPlugIn extends HRStandardTreeList implements ListRowClickListener {
	
    public DepEmpF7TreeListPlugIn() {
        super("haos_adminstruct", "100000", false);
    }

    /**
     * Aliases adminorg.id and adminorg.name to id and name so the root row has the same column
     * names as the child rows built in getTreeViewCollection.
     */
    protected DynamicObject getRootDynamicObject() {
		String selectFields = "adminorg.id id, adminorg.name name,longnumber";// 查询的字段
		QFilter filter = new QFilter("adminorg", QCP.equals, Long.valueOf(getRootId()));
		QFilter[] filters = new QFilter[] { filter };
        DynamicObject rootDy = HRBaseDaoFactory.getInstance(getEntityName()).queryOriginalOne(selectFields, filters);
        return rootDy;
    }

	/**
	 * Loads the direct children of parentId, ordered by longnumber. The form's custom parameters
	 * IsShowDepartment and IsShowDisable decide which organisations appear. Each child's isleaf is
	 * then recomputed from a child-count lookup instead of being taken from the stored column.
	 */
	protected DynamicObjectCollection getTreeViewCollection(String entityName, String parentId) {
        String selectFields = "adminorg.id id, adminorg.name name,parent,longnumber,isleaf";// 查询的字段
        QFilter filter = new QFilter("parent", QCP.equals, Long.valueOf(parentId));
		Boolean isShowDepartmentParam = (Boolean) this.getView().getFormShowParameter().getCustomParam("IsShowDepartment");
		
		// A missing IsShowDepartment parameter means true, so departments are shown unless the
		// caller passes false. A missing IsShowDisable parameter means false, so disabled
		// organisations are hidden by default.
		boolean isShowDepartment = isShowDepartmentParam != null ? isShowDepartmentParam.booleanValue() : true;
		
		Boolean isShowDisableParam = (Boolean) this.getView().getFormShowParameter().getCustomParam("IsShowDisable");
		boolean isShowDisable = isShowDisableParam != null ? isShowDisableParam.booleanValue() : false;
		if (!isShowDisable) {
			// Hiding disabled organisations means excluding rows whose adminorg.enable is "0".
			filter.and(new QFilter("adminorg.enable", QCP.not_equals, "0"));
		}
		
		QFilter[] filters = null;
		// When departments are hidden, a second filter keeps only organisations whose
		// adminorgtypest id is in the set {1010, 1020}. Both filters go into one array and must
		// both hold.
		if (!isShowDepartment) {
			Set<Long> idSet = new HashSet<>();
			idSet.add(Long.valueOf("1020"));
			idSet.add(Long.valueOf("1010"));
			QFilter companyTypeFilter = new QFilter("adminorg.adminorgtype.adminorgtypest", QCP.in, idSet);
			filters = new QFilter[] { filter, companyTypeFilter };
		} else {
			filters = new QFilter[] { filter };
		}
  
        DynamicObjectCollection dynObjColl = HRBaseDaoFactory.getInstance(entityName).queryColl(selectFields, filters,
                "longnumber");
		List<String> orgIdList = this.getOrgIdList(dynObjColl);
		// The child-count lookup receives the same two flags that shaped this query.
		AdminOrgQueryParamInfo queryParamInfo = new AdminOrgQueryParamInfo(isShowDepartment, isShowDisable);
		this.resetIsLeafFieldOfDynamicObject(dynObjColl, orgIdList, queryParamInfo);
        return dynObjColl;
    }

	/**
	 * Ids are collected as strings because the child-count map returned by the helper is keyed by
	 * string ids.
	 */
	private List<String> getOrgIdList(DynamicObjectCollection dynObjColl) {
		List<String> orgIdList = new ArrayList<>(dynObjColl.size());
		int size = dynObjColl.size();
		for (int i = 0; i < size; i++) {
			orgIdList.add(String.valueOf(((DynamicObject) dynObjColl.get(i)).get("id")));
		}
		return orgIdList;
	}

	/**
	 * For an empty collection nothing is changed. Otherwise a node becomes a leaf unless the map
	 * holds a positive count for its id. For example, with the map {"5": 2}, node 5 gets isleaf
	 * false, while node 6, which is absent from the map, gets isleaf true.
	 */
	private void resetIsLeafFieldOfDynamicObject(DynamicObjectCollection dynObjColl, List<String> orgIdList,
			AdminOrgQueryParamInfo queryParamInfo) {
		if (orgIdList.size() > 0) {
			Map<String, Integer> subOrgCountMap = AdminOrgBusinesServiceHelper.getSubAdminOrgCountMap(queryParamInfo,
					orgIdList);
			DynamicObject dynObj = null;
			int size = dynObjColl.size();
			for (int i = 0; i < size; i++) {
				dynObj = (DynamicObject) dynObjColl.get(i);
				long id = dynObj.getLong("id");
				if (subOrgCountMap.get(String.valueOf(id)) != null
						&& subOrgCountMap.get(String.valueOf(id)).intValue() > 0) {
					dynObj.set("isleaf", Boolean.FALSE);
				} else {
					dynObj.set("isleaf", Boolean.TRUE);
				}
			}
		}
	}
	
    /**
     * Returns null for the root node, which adds no node restriction to the list. For any other
     * node, the filter selects the node plus every structure row whose longnumber starts with the
     * node's longnumber followed by "!". For example, "A!B" matches "A!B!C" but not "A!BC". The
     * list is then limited to the collected adminorg ids.
     */
    protected QFilter buildNodeClickFilter(BuildTreeListFilterEvent e) {
        String focusNodeId = e.getNodeId().toString();
        QFilter nodeClicFilter = null;

        // 如果当前节点是根节点，则不添加节点条件过滤
        if (!getTreeModel().getRoot().getId().equals(focusNodeId)) {
            QFilter focusNodeFilter = new QFilter("adminorg.id", QCP.equals, focusNodeId);
            // 查询焦点节点信息，获取焦点节点的长编码
            DynamicObject focusNodeDy = HRBaseDaoFactory.getInstance(getEntityName()).queryOne("longnumber",
                    focusNodeFilter);
            String focusNodeLongNumber = (String) focusNodeDy.get("longnumber");

            // 构造过滤条件，获取当前节点的所有子节点
            QFilter filter = new QFilter("longnumber", QCP.like, focusNodeLongNumber + "!%");
            filter.or(focusNodeFilter);
            QFilter[] filters = { filter };

            DynamicObjectCollection dyColl = HRBaseDaoFactory.getInstance(getEntityName()).queryColl("adminorg.id adminorg", filters,
                    null);
            List<Long> ids = new ArrayList<>(dyColl.size());
            int size = dyColl.size();
            for (int i = 0; i < size; i++) {
                ids.add(((DynamicObject) dyColl.get(i)).getLong("adminorg"));
            }
            
            // 构造节点id过滤条件
            nodeClicFilter = new QFilter("adminorg.id", QCP.in, ids);
        }

        return nodeClicFilter;
    }
    
	/**
	 * Keys used in the maps that setSelectorInfo returns to the parent form.
	 */
	private static final String EMPPOSORGRELID = "empposorgrelid";
	private static final String PERSONNAME = "personName";
	private static final String PERSONNUMBER = "personNumber";
	private static final String ENTRELID = "entrelId";
    
    /**
     * Holds the extra labour-relation data for the current list page, keyed by row id. getData
     * replaces it on every page fetch, and packageData reads it.
     */
    private Map<Long,Object> processDataMap = new HashMap<Long,Object>();
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
        Button btn = (Button) this.getControl("btnok");
        if (btn != null) {
            btn.addClickListener(this);
        }
        
        BillList f7List = (BillList) this.getView().getControl("billlistap");
        f7List.addListRowClickListener(this);
	}
	
	//人员多选组件，移除选中数据
	public void customEvent(CustomEventArgs e) {
		CustomControl cusCtl = (CustomControl) this.getView().getControl("customcontrolap");
		BillList f7List = (BillList) this.getView().getControl("billlistap");
        if (cusCtl == null) {
            return;
        }
        String eventName = e.getEventName();
        //要移除的人员
        String pk =  e.getEventArgs();
		// The event argument arrives as a one-element JSON array, so for example ["123"] becomes
		// 123.
		pk = pk.replace("[\"","");
		pk = pk.replace("\"]","");
        if (eventName == null) {
            return;
		}
		Map<String,Object> map = new HashMap<String,Object>();
		map.put("key", "customcontrolap");
		map.put("methodname", eventName);
		List list = new ArrayList();
		if("removeItem".equals(eventName)){
			list.add(pk);
		}
		map.put("args", list);
		cusCtl.setData(map);
		
		//移除f7选中的数据
		ListView obj = (ListView) e.getSource();
		ListSelectedRowCollection listRows = obj.getSelectedRows();
		// The selection is cleared before any early return, so an argument of "" or "[]" leaves
		// nothing selected. Note that "[]" survives the replacements unchanged because they only
		// strip [" and "].
		obj.clearSelection();
		if(listRows == null || "".equals(pk) || "[]".equals(pk)){
			return;
		}
		
		if (listRows.size() < 1) {
			return ;
		}

		// The array is sized to the selection and trimmed afterwards, since the row whose primary key
		// equals pk is left out; the remaining row keys are reselected after clearSelection.
		int[] keys = new int[listRows.size()];
		int i = 0;
		for (ListSelectedRow row : listRows) {
			int rowkey = row.getRowKey();
			String rowPk = row.getPrimaryKeyValue().toString();
			if (pk.equals(rowPk)) {
				continue;
			} else {
				keys[i] = rowkey;
				i++;
			}

		}
		f7List.selectRows(Arrays.copyOf(keys, i));
	}
	
	/**
	 * Sends addItems with one tag per row in the current selection, so each click resends the
	 * whole selection rather than only the clicked row.
	 */
	public void listRowClick(ListRowClickEvent evt) {
		CustomControl cusCtl = (CustomControl) this.getView().getControl("customcontrolap");
        if (cusCtl == null) {
            return;
		}
		BillList billlist = (BillList)evt.getSource();
		if(billlist == null){
			return;
		}
		ListSelectedRowCollection listRow = billlist.getSelectedRows();

		int size = listRow.size();
		List<Long> pks = new ArrayList<>(size);
		for (int i = 0; i < size; i++) {
			ListSelectedRow row = listRow.get(i);
			// Primary keys are converted to Long through their string form so they can be passed
			// to the labour-relation lookup.
			pks.add(Long.valueOf(row.getPrimaryKeyValue().toString()));
		}

		Map<Long,Object> selectDataMap = new HashMap<Long,Object>();
		if(size > 0){
			selectDataMap = LaborTypeAndStatusDataHelp.querylaborrelTypeAndStatus(pks);
		}
		
		List items = new ArrayList(size);
		for(int j=0;j<size;j++){
			// A missing lookup entry keeps the default avatar. String.valueOf turns a null
			// headsculpture into the text "null", so the next check maps that value back to the
			// default.
			String photo="/images/pc/emotion/default_person_82_82.png";//默认头像
			ListSelectedRow row = listRow.get(j);
			Map extendMap =  (Map) selectDataMap.get(row.getPrimaryKeyValue());
			if(extendMap != null ){
				photo = String.valueOf(extendMap.get("headsculpture"));
			}
			if(HRStringUtils.isEmpty(photo)||"null".equals(photo)){
				photo = "/images/pc/emotion/default_person_82_82.png";
			}
			Map returnData = new HashMap();
			returnData.put("value", row.getPrimaryKeyValue().toString());
			returnData.put("text", row.getName());
			returnData.put("path", photo);
			items.add(returnData);
			}
		Map itemsArg = new HashMap();
		itemsArg.put("items", items);
		List list = new ArrayList();
		list.add(itemsArg);
		Map map = new HashMap();
		map.put("key", "customcontrolap");
		map.put("methodname", "addItems");
		map.put("args", list);
		cusCtl.setData(map);
	}
    
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        List<Map<String, Object>> selectList = null;
        if ("btnok".equals(key)) {
			selectList = getCurrentSelector();
            if (selectList == null) {
				selectList = new ArrayList<>();
            }
		}
		
		this.getView().returnDataToParent(selectList);
		this.getView().close();
    }
    
	private List<Map<String, Object>> getCurrentSelector() {
		List<Map<String, Object>> selectList = null;
		// The view is cast to ListView to read the rows selected in the list.
		ListSelectedRowCollection listRowColl = ((ListView) this.getView()).getSelectedRows();
		if (listRowColl != null && listRowColl.size() > 0) {
			selectList = setSelectorInfo(listRowColl);
		}
		return selectList;
	}
	
	/**
	 * Builds one parameterised query with a placeholder for each selected row. For example, three
	 * rows give "in (?,?,?)". The parameter order is "1" for the entrel status first, then the
	 * primary keys in row order, which matches the order of the placeholders in the SQL. The empty
	 * check comes before building the string, so the trailing-comma trim never runs on an empty
	 * builder.
	 */
	private List<Map<String, Object>> setSelectorInfo(ListSelectedRowCollection listRowColl){
		List<Map<String, Object>> selectList = null;
		
		if (listRowColl == null || listRowColl.size() < 1) {
			return selectList;
		}
		selectList = new ArrayList<Map<String, Object>>();
		List<Object> paramList = new ArrayList<Object>();	
		StringBuilder sql = new StringBuilder();
		sql.append("select rel.FID,rel.FPERSONID,rel.FDEPEMPID,per.FNUMBER,perl.FNAME,dep.FCMPEMPID,dep.FEMPLOYEEID,entrel.fid entrelId from T_HERS_EMPPOSORGREL rel ");
		sql.append("left join T_HERS_PERSON per on per.fid = rel.FPERSONID ");
		sql.append("left join T_HERS_DEPEMP dep on dep.fid = rel.FDEPEMPID ");
		// Only the employee's effective labour relation is joined, so each selected relation yields
		// one result map.
		sql.append(" left join T_HERS_EMPENTREL entrel on dep.FEMPLOYEEID = entrel.FEMPLOYEEID and entrel.FBUSINESSSTATUS = ? ");
		paramList.add("1");
		// The locale condition sits in the WHERE clause on the left-joined name table, so a
		// relation without a zh_CN name row yields no result.
		sql.append("left join T_HERS_PERSON_L perl on per.fid = perl.fid where perl.FLOCALEID = 'zh_CN' AND rel.FID in (");
		StringBuilder idStr = new StringBuilder();
		for (ListSelectedRow row : listRowColl) {
			idStr.append("?,");
			paramList.add(row.getPrimaryKeyValue());
		}
		sql.append(idStr.substring(0, idStr.length() - 1)).append(')');
		
		Object[] params = paramList.stream().toArray();
		selectList = HRDBUtil.query(new DBRoute("hers"), sql.toString(), params, new ResultSetHandler<List<Map<String, Object>>>() {
        	@Override
        	public List<Map<String, Object>> handle(final ResultSet rs) throws Exception {
        		// Each result row becomes one map. The ids are read as strings, and entrelId is
        		// null when the employee has no relation with status "1".
        		List<Map<String, Object>> ListData = new ArrayList<>(16);
        		while (rs.next()) {
        			Map<String, Object> dataMap = new HashMap<>();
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
	
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        sendLinkData(args);
	}
	
    /**
     * Treats a hyperlink click as selecting only the focused row. It builds a one-row selection
     * from the focused primary key and returns the same map shape as the OK button.
     */
    private void sendLinkData(HyperLinkClickArgs args) {
    	BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
    	ListSelectedRowCollection listRowColl = new ListSelectedRowCollection(); // 选中的集合
    	ListSelectedRow row = new ListSelectedRow();
		row.setPrimaryKeyValue(billList.getFocusRowPkId());
		listRowColl.add(row);
    	 
        List<Map<String, Object>> selectList = setSelectorInfo(listRowColl);
        this.getView().returnDataToParent(selectList);
        this.getView().close();
    }

    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Wraps the base data provider so that each page fetch also loads the labour-relation data
        // for the page's row ids into processDataMap.
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                Object rows1 = super.getData(start, limit);
                DynamicObjectCollection rows = (DynamicObjectCollection) rows1;
				// An empty page leaves processDataMap holding the previous page's data.
				if (rows.isEmpty()) {
					return rows;
				}

				List<Long> rowIds = new ArrayList<>();
				for (DynamicObject row : rows) {
					rowIds.add(row.getLong("id"));
				}
				if (!rowIds.isEmpty()) {
					processDataMap = LaborTypeAndStatusDataHelp.querylaborrelTypeAndStatus(rowIds);
                }
                return rows;
            }
        });
	}

	@Override
	public void packageData(PackageDataEvent e) {
		super.packageData(e);
		if(processDataMap == null){
			return;
		}
		
		AbstractColumnDesc columnDesc = (AbstractColumnDesc) e.getSource();
		// The row's id is cast to Long because processDataMap is keyed by Long.
		Long rowId = (Long)e.getRowData().get("id");
		Map extendMap =  (Map) processDataMap.get(rowId);
		if ("laborreltype".equals(columnDesc.getFieldKey())) {
			if (extendMap != null) {
				e.setFormatValue(extendMap.get("typename"));
			}
		}
		if ("laborrelstatus".equals(columnDesc.getFieldKey())) {
			if (extendMap != null) {
				e.setFormatValue(extendMap.get("statusname"));
			}
		}
		if ("personphoto".equals(columnDesc.getFieldKey())) {
			if (extendMap != null) {
				String photo = String.valueOf(extendMap.get("headsculpture"));
				// This check uses the same default-avatar rule as listRowClick.
				if (HRStringUtils.isEmpty(photo)||"null".equals(photo)) {
					photo = "/images/pc/emotion/default_person_82_82.png";
				}
				e.setFormatValue(photo);
			}
		}
		
	}
	
	@Override
	public void setFilter(SetFilterEvent e) {
		List<QFilter> filters = e.getQFilters();
		List<QFilter> newFilters = null;
		if (filters != null) {
			newFilters = new ArrayList<>(filters.size());
		} else {
			newFilters = new ArrayList<>(6);
		}
		QFilter businessStatus = new QFilter("businessstatus",QCP.equals ,"1");
		newFilters.add(businessStatus);
		if (filters == null || filters.size() < 1) {
			e.setQFilters(newFilters);
			super.setFilter(e);
			return;
		}
		for (QFilter qfilter : filters) {
			newFilters.add(qfilter);
		}
		e.setQFilters(newFilters);
		super.setFilter(e);
	}
}

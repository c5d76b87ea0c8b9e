/*
 * Hooks the person basedata field so that, before its F7 opens, the picker is swapped for a modal
 * multi-select tree list. That list is filtered to primary records, to equality conditions taken
 * from the form's custom params, and optionally to labour relation type or status matches found by
 * a direct SQL query. When the picker closes, the first selected entry's person id and name are
 * written into the person field.
 */
package kd.hr.hbss.formplugin.web.md;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * 人员F7选择插件，按任职经历选择人员并带出人员信息
 */
public class DepEmpF7CommonPlugIn extends HRDataBaseEdit implements BeforeF7SelectListener {

	private static final String ISPRIMARY = "isprimary";
	/**
	 * Serves as both the picker form id and the close callback action id that closedCallBack
	 * checks.
	 */
	private final static String DEPEMPTREELISTF7 = "hbss_depemptreelistf7";
	/**
	 * Entity type used to build the person value object in addPersonInfo.
	 */
	private final static String DEPEMPLIST = "hbss_depemplist";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// 获取控件对象
		BasedataEdit evt = this.getView().getControl("person");
		// 添加监听事件
		evt.addBeforeF7SelectListener(this);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {

		ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
		showParameter.setMultiSelect(true);
		showParameter.setFormId(DEPEMPTREELISTF7);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setLookUp(true);
		// The action id equals the form id, which is how closedCallBack recognises this picker's
		// return.
		showParameter.setCloseCallBack(new CloseCallBack(this,DEPEMPTREELISTF7));

		// 过滤主任职经历
		QFilter qFilter = new QFilter(ISPRIMARY, QCP.equals, 1);
		// 按自定义参数过滤
		Map<String, Object> customerParameter = this.getView().getFormShowParameter().getCustomParams();

		// Every other custom param becomes an equality condition on the field named by its key,
		// e.g. {"org": 100} adds org = 100.
		for (Map.Entry<String,Object> m : customerParameter.entrySet()){
			if ("filterSelectedValues".equals(m.getKey())){
				continue;
			}

			if ("mainPageId".equals(m.getKey())) {
				continue;
			}
			// The labour keys are skipped here because setLaborTypeOrStatusFilter turns them into
			// SQL conditions instead.
			if ("laborreltype".equals(m.getKey())) {
				continue;
			}
			if ("laborrelstatus".equals(m.getKey())) {
				continue;
			}
			qFilter.and(new QFilter(m.getKey(), QCP.equals, m.getValue()));
		}

		// Runs after the loop and extends the same qFilter before it is set on the list.
		setLaborTypeOrStatusFilter(qFilter, customerParameter);

		showParameter.getListFilterParameter().setFilter(qFilter);
		this.getView().showForm(showParameter);

	}

	private void setLaborTypeOrStatusFilter(QFilter qFilter, Map<String, Object> customerParameter) {
		StringBuilder sql = new StringBuilder();
		boolean isNeedQuery = false;
		List<Object> paramList = new ArrayList<>();
		// This first parameter binds the FBUSINESSSTATUS placeholder in the join, which precedes
		// any where placeholder. Later values are added in the same order as their SQL clauses.
		paramList.add("1");

		// With left joins, a relation row that has no employee relation gets null type and status,
		// so it fails the equality conditions added below.
		sql.append("select rel.fid from T_HERS_EMPPOSORGREL rel ")
				.append(" left join T_HERS_DEPEMP dep on dep.fid = rel.FDEPEMPID ")
				.append(" left join T_HERS_EMPENTREL entrel on dep.FEMPLOYEEID = entrel.FEMPLOYEEID and entrel.FBUSINESSSTATUS = ? ")
				.append(" left join T_HBSS_LABORRELSTATUS labstatus on entrel.FLABORRELATIONSTATUSID = labstatus.fid ")
				.append(" left join T_HBSS_LABORRELTYPE labtype on entrel.FLABORRELATIONTYPEID = labtype.fid ")
				.append(" where 1=1 ");

		for (Map.Entry<String, Object> m : customerParameter.entrySet()) {
			if ("laborreltype".equals(m.getKey())) {
				sql.append(" and labtype.fid = ? ");
				paramList.add(m.getValue());
				isNeedQuery = true;
			}
			if ("laborrelstatus".equals(m.getKey())) {
				sql.append(" and labstatus.fid = ? ");
				paramList.add(m.getValue());
				isNeedQuery = true;
			}
		}

		// When neither labour key is present, no query runs and no id condition is added.
		if (isNeedQuery) {
			Object[] params = paramList.stream().toArray(Object[]::new);
			// Collects the first selected column, rel.fid, from every row the query returns.
			List<Long> ids = HRDBUtil.query(new DBRoute("hers"), sql.toString(), params, new ResultSetHandler<List<Long>>() {
				@Override
				public List<Long> handle(ResultSet rs) throws Exception {
					List<Long> list = new ArrayList<>(16);
					while (rs.next()) {
						list.add(rs.getLong(1));
					}
					return list;
				}
			});
			// Narrows the picker list to the relation ids that match the requested type and
			// status.
			qFilter.and(new QFilter("id", QCP.in, ids));
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		this.getView().getFormShowParameter().getCustomParams();
		String actionId = e.getActionId();
		this.getModel();
		if (DEPEMPTREELISTF7.equals(actionId)){
			Object returnData =  e.getReturnData();
			addPersonInfo(returnData);
		}
	}

	/**
	 * 带出人员信息
	 * @param returnData
	 */
	private void addPersonInfo(Object returnData) {
		// Only a list of maps is handled; null or a ListSelectedRowCollection return leaves the
		// field untouched.
		if (returnData == null || (returnData instanceof ListSelectedRowCollection)) {
			return;
		}
		List<Map<String,Object>> personList = (List<Map<String,Object>>)returnData;
		if (personList.size() < 1) return;
		EntityType depType = EntityMetadataCache.getDataEntityType(DEPEMPLIST);
		IDataModel dataModel = this.getModel();
		// Although the picker is multi-select, only the first entry is used.
		Map<String, Object> personMap = personList.get(0);
		// Builds the field value from the entry's "person" and "personName" keys.
		DynamicObject personObj = new DynamicObject(depType);
		personObj.set("id",personMap.get("person"));
		personObj.set("name",personMap.get("personName"));
		// The value is set only when the model has a person property.
		if (dataModel.getProperty("person") != null){
			dataModel.setValue("person",personObj);
		}
	}
}

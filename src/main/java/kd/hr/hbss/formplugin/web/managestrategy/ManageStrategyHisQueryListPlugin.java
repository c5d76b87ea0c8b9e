/*
 * Filter for the two strategy-change history lists. It picks an operatetype = "3" event condition
 * by the list's bill form id. It limits bo to the primary keys of the rows passed in by the
 * opening list, keeps only records with a modifytime, and sorts newest created first.
 */
package kd.hr.hbss.formplugin.web.managestrategy;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

/**
 * @Description 组织调整历史记录查询/员工策略调整历史记录查询
 */
public class ManageStrategyHisQueryListPlugin extends HRDataBaseList {

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		BillList source = (BillList) e.getSource();
		String billFormId = source.getBillFormId();
		ListShowParameter formShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
		ListSelectedRowCollection selectedRows = formShowParameter.getListSelectedRowCollection();
		List<QFilter> filters = new ArrayList<>();
		// A bill form id that matches neither list gets no event condition, only the bo and
		// modifytime ones.
		if ("hbss_orgstrahis_querylist".equals(billFormId)) {
			QFilter eventFilter = new QFilter("hbss_orgstrategyevent.operatetype", "=","3");
			filters.add(eventFilter);
		} else if("hbss_empstrahis_querylist".equals(billFormId)) {
			QFilter eventFilter = new QFilter("hbss_empstrategyevent.operatetype", "=","3");
			filters.add(eventFilter);
		}

		// When the opener passed no selected rows, bo is not restricted, so history for every
		// object is listed.
		if (!CollectionUtils.isEmpty(selectedRows)) {
			Set<Object> setSelectedRows = selectedRows.stream().map(obj -> obj.getPrimaryKeyValue())
					.collect(Collectors.toSet());
			QFilter orgIFilter = new QFilter("bo", "in", setSelectedRows);
			filters.add(orgIFilter);
		}
		filters.add(new QFilter("modifytime", "is not null", null));
		// The conditions are handed over as data-permission filters, replacing whatever that list
		// held there.
		e.setDataPermQFilters(filters);
		e.setOrderBy("createtime desc");
	}
}

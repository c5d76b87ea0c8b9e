/*
 * Adds to the list's filters the rule that status is "C" and enable is 1, before the base class
 * handles the filters.
 */
package kd.hr.hbss.formplugin.web.md;

import java.util.List;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

public class HRStatusFilterList  extends HRDataBaseList {
	
	private static final String KEY_STATUS_C = "C";
	private final Integer KEY_ENABLE_1 = Integer.valueOf(1);
	
	@Override
	public void setFilter(SetFilterEvent e) {
		List<QFilter> originalQfilers = e.getQFilters();
		
		//在此写入静态过滤条件
		//Status = 'C'  并且 Enable = 1 有效 
		QFilter statusFilter = new QFilter("status","=",KEY_STATUS_C);
		statusFilter.and(new QFilter("enable","=",KEY_ENABLE_1));
		// The condition is appended to the event's own filter list before super.setFilter, so the
		// base class sees it.
		originalQfilers.add(statusFilter);
		
		super.setFilter(e);
		
	}

}

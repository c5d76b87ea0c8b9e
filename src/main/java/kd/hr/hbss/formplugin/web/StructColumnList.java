/*
 * List plugin that limits the rows to those whose structconfig equals the "structconfig" custom
 * parameter passed when the form was opened, and registers a click listener on the btnok control.
 */
package kd.hr.hbss.formplugin.web;

import java.util.EventObject;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

/**
 *  @Description: 结构创查询列启用列表页面插件
 */
public class StructColumnList extends HRDataBaseList {

	private static final String BTNOK = "btnok";
	private static final String BILLISTAP = "billlistap";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addClickListeners(new String[]{BTNOK});
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		String queryStructId = getQueryStructId();
		// When the parameter is missing or empty, no filter is added and the list shows every row.
		if (HRStringUtils.isEmpty(queryStructId)) {
			return;
		}
		QFilter queryStructIdFilter = new QFilter("structconfig", "=", queryStructId);
		e.getQFilters().add(queryStructIdFilter);
	}

	private String getQueryStructId() {
		return (String) getView().getFormShowParameter().getCustomParam("structconfig");
	}
}

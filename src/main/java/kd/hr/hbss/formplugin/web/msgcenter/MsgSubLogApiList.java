/*
 * A list plugin that adds no listeners or filters of its own; both overrides only defer to
 * HRDataBaseList.
 */
package kd.hr.hbss.formplugin.web.msgcenter;

import java.util.EventObject;

import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

public class MsgSubLogApiList extends HRDataBaseList implements ClickListener {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
	}
}

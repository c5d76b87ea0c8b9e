/*
 * Lists initialization steps by ascending index; steps with equal index show newest first.
 */
package kd.hr.hbss.formplugin.web.init;

import kd.bos.form.events.SetFilterEvent;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

public class InitStepList extends HRDataBaseList {

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        e.setOrderBy("index asc,createtime desc");
    }
}

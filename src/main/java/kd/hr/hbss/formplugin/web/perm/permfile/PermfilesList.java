/*
 * List plugin for permission files that cancels every chat event.
 */
package kd.hr.hbss.formplugin.web.perm.permfile;

import kd.bos.list.events.ChatEvent;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

public class PermfilesList extends HRDataBaseList {
    @Override
    public void chat(ChatEvent e) {
        e.setCancel(true);
    }
}

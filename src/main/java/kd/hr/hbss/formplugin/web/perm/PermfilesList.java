/*
 * Cancels every chat event raised on the list, so no chat opens from it.
 */
package kd.hr.hbss.formplugin.web.perm;

import kd.bos.list.events.ChatEvent;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

public class PermfilesList extends HRDataBaseList {


    @Override
    public void chat(ChatEvent e) {
        e.setCancel(true);
    }
}

/*
 * Uses the assignment base plugin with a different role-id source: the role id comes from the
 * page-cache key "hr_perm_role_id". Any click event triggers save. Each merged group-id list is
 * also stored as JSON under the page-cache key "empgrpList".
 */
package kd.hr.hbss.formplugin.web.perm;

import java.io.IOException;
import java.util.EventObject;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRJSONUtils;

public class EmpGroupRangeNewAssignEdit extends EmpGroupRangeAssignPlugin {

    private static final Log LOGGER = LogFactory.getLog(EmpGroupRangeNewAssignEdit.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void click(EventObject evt) {
        // Saves on every click event this plugin receives, without checking which control was
        // clicked.
        String roleId = getPageCache().get("hr_perm_role_id");
        save(roleId);
    }

    @Override
    protected void putIntoCache(List<Long> list) {
        try {
            getPageCache().put("empgrpList", HRJSONUtils.toString(list));
        } catch (IOException e) {
            // A serialization failure is only logged; the cache keeps whatever "empgrpList" held
            // before.
            LOGGER.error(e);
        }
    }

}

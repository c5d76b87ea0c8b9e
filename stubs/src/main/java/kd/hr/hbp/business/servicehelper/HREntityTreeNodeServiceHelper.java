// Stand-in for the HR base platform's tree node helper: the lower admin orgs of an org, from the admin structure.
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;

import host.Query;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class HREntityTreeNodeServiceHelper {
    private HREntityTreeNodeServiceHelper() {
    }

    /** Every org below the given one (not the org itself), by the long number of its structure row. */
    public static List<Long> queryAdminOrgChildrenNodes(Long orgId) {
        List<Long> children = new ArrayList<>();
        QFilter[] self = {new QFilter("adminorg", "=", orgId)};
        for (DynamicObject node : Query.query("haos_adminstruct", "longnumber", self, null, -1)) {
            QFilter[] below = {new QFilter("longnumber", "like", node.getString("longnumber") + "!%")};
            for (DynamicObject child : Query.query("haos_adminstruct", "adminorg", below, null, -1)) {
                children.add(child.getLong("adminorg"));
            }
        }
        return children;
    }
}

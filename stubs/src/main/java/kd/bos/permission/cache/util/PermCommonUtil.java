// Stand-in for the host platform's permission utilities: closes the data sets a caller opened.
package kd.bos.permission.cache.util;

import kd.bos.algo.DataSet;

public class PermCommonUtil {
    private PermCommonUtil() {
    }

    /** Closes each data set given; null ones are skipped. */
    public static void closeDataSet(DataSet[] dataSets) {
        if (dataSets == null) {
            return;
        }
        for (DataSet dataSet : dataSets) {
            if (dataSet != null) {
                dataSet.close();
            }
        }
    }

    /** The users who hold the role (perm_userrole), each once. */
    public static java.util.List<Long> getUserByRole(String roleId) {
        java.util.Set<Long> users = new java.util.LinkedHashSet<>();
        for (kd.bos.dataentity.entity.DynamicObject userRole : host.Query.load("perm_userrole",
            new kd.bos.orm.query.QFilter[] {new kd.bos.orm.query.QFilter("role", "=", roleId)}, null)) {
            kd.bos.dataentity.entity.DynamicObject user = userRole.getDynamicObject("user");
            if (user != null) {
                users.add(((Number)user.getPkValue()).longValue());
            }
        }
        return new java.util.ArrayList<>(users);
    }
}

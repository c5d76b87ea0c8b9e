// Stand-in for the host platform's permission service: answers from the role permissions stored in perm_roleperm.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import host.Query;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class PermissionServiceHelper {
    private PermissionServiceHelper() {
    }

    /** The apps the roles' permission items belong to, each with the entities of those items. */
    public static Map<String, List<String>> getAppEntityByRoleSet(Set<String> roleIds) {
        Map<String, List<String>> appEntities = new LinkedHashMap<>();
        QFilter[] filters = {new QFilter("roleid", "in", roleIds)};
        for (DynamicObject rolePerm : Query.load("perm_roleperm", filters, null)) {
            for (DynamicObject item : rolePerm.getDynamicObjectCollection("roleperm")) {
                List<String> entities = appEntities.computeIfAbsent(id(item.get("bizapp")), app -> new ArrayList<>());
                String entity = id(item.get("entity"));
                if (!entities.contains(entity)) {
                    entities.add(entity);
                }
            }
        }
        return appEntities;
    }

    private static String id(Object value) {
        return value instanceof DynamicObject ? String.valueOf(((DynamicObject)value).getPkValue()) : String.valueOf(value);
    }
}

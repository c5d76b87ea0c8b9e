// Stand-in for the HR base platform's permission helper: answers from the stored rows perm_userrole, perm_roleperm and hbss_roleorg.
package kd.hr.hbp.business.servicehelper;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Function;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class HRPermissionServiceHelper {
    private HRPermissionServiceHelper() {
    }

    /** The current user's permission item on an entity of an app. */
    public static boolean hasPerm(String appId, String entityNum, String permItemId) {
        return hasPerm(Long.parseLong(RequestContext.get().getUserId()), appId, entityNum, permItemId);
    }

    /** A user's permission item on an entity, in any app. */
    public static boolean hasPerm(long userId, String entityNum, String permItemId) {
        return hasPerm(userId, null, entityNum, permItemId);
    }

    /** True when one of the user's roles holds the permission item on the entity (and app, when given). */
    public static boolean hasPerm(long userId, String appId, String entityNum, String permItemId) {
        Set<String> roles = getUserRoleIds(userId);
        if (roles.isEmpty()) {
            return false;
        }
        DynamicObject[] rolePerms = new HRBaseServiceHelper("perm_roleperm").query("roleid,roleperm",
            new QFilter[] {new QFilter("roleid", "in", roles)});
        for (DynamicObject rolePerm : rolePerms) {
            for (DynamicObject item : rolePerm.getDynamicObjectCollection("roleperm")) {
                if (entityNum.equals(idOf(item.get("entity"))) && permItemId.equals(idOf(item.get("permitem")))
                    && (appId == null || appId.equals(idOf(item.get("bizapp"))))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The roles given to a user. */
    public static Set<String> getUserRoleIds(long userId) {
        Set<String> roles = new HashSet<>();
        for (DynamicObject userRole : new HRBaseServiceHelper("perm_userrole").query("role",
            new QFilter[] {new QFilter("user", "=", userId)})) {
            String role = idOf(userRole.get("role"));
            if (role != null) {
                roles.add(role);
            }
        }
        return roles;
    }

    /**
     * The admin orgs of the admin-org ranges (hbss_roleorg) of the user's roles, each followed, where its range
     * contains the subtree, by the orgs that lowerOrgs finds below it.
     */
    public static Set<Long> getUserAdminOrgIds(long userId, Function<Long, ? extends Collection<Long>> lowerOrgs) {
        Set<Long> orgs = new LinkedHashSet<>();
        Set<String> roles = getUserRoleIds(userId);
        if (roles.isEmpty()) {
            return orgs;
        }
        for (DynamicObject range : new HRBaseServiceHelper("hbss_roleorg").query("org,containssub",
            new QFilter[] {new QFilter("role", "in", roles)})) {
            DynamicObject org = range.getDynamicObject("org");
            if (org == null) {
                continue;
            }
            Long orgId = (Long)org.getPkValue();
            orgs.add(orgId);
            if (range.getBoolean("containssub")) {
                orgs.addAll(lowerOrgs.apply(orgId));
            }
        }
        return orgs;
    }

    private static String idOf(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject)value).getPkValue();
        }
        return value == null ? null : value.toString();
    }
}

/*
 * Reads a user's permission file from hbss_permfiles together with its administrative-organization
 * entry rows. getPermAdminorgEntrysByUserId builds on getPermFileByUserId and turns a missing file
 * into an empty array.
 */
package kd.hr.hbss.bussiness.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 权限档案服务：按用户查询权限档案及其可管理的行政组织
 */
public class PermFilesServiceHelper {

    /**
     * 权限档案（用户与可管理的行政组织）
     */
    private static final String ENTITY_PERMFILES = "hbss_permfiles";

    /**
     * 可管理行政组织分录
     */
    private static final String ENTRY_ADMINORG = "adminorgentry";

    private PermFilesServiceHelper() {
    }

    /**
     * 用户的权限档案，没有时返回null
     */
    public static DynamicObject getPermFileByUserId(Long userId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(ENTITY_PERMFILES);
        // Selects the entry id, adminorg and containssub in the same query, so the entry rows need
        // no further load. The match is on user only.
        return helper.queryOne("id,user," + ENTRY_ADMINORG + ".id," + ENTRY_ADMINORG + ".adminorg," + ENTRY_ADMINORG
                + ".containssub", new QFilter[]{new QFilter("user", "=", userId)});
    }

    /**
     * 用户权限档案的可管理组织分录行（id, adminorg, containssub）；没有档案时为空数组
     */
    public static DynamicObject[] getPermAdminorgEntrysByUserId(Long userId) {
        DynamicObject permFile = getPermFileByUserId(userId);
        if (permFile == null) {
            // An empty array rather than null lets callers loop without a null check.
            return new DynamicObject[0];
        }
        DynamicObjectCollection entrys = permFile.getDynamicObjectCollection(ENTRY_ADMINORG);
        return entrys.toArray(new DynamicObject[0]);
    }
}

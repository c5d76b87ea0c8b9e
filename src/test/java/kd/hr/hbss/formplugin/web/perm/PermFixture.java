package kd.hr.hbss.formplugin.web.perm;

import host.FormView;
import host.Host;
import host.Store;
import kd.bos.bill.BillShowParameter;

/**
 * Setup the permission tests share: the HR cloud their apps hang under, the org control dimension and the role's
 * form.
 */
public final class PermFixture {
    /**
     * Static helpers only; no instances.
     */
    private PermFixture() {
    }

    /** The HR cloud 0MUWQ6HSY5JA; merged, so that each test class may store it. */
    public static void hrCloud() {
        Store.get().execute("MERGE INTO t_meta_bizcloud KEY (fid) VALUES ('0MUWQ6HSY5JA', 'HR', 1)");
        // The language row's key is the cloud id followed by _zh_CN.
        Store.get().execute("MERGE INTO t_meta_bizcloud_l KEY (fpkid) VALUES ('0MUWQ6HSY5JA_zh_CN', '0MUWQ6HSY5JA',"
            + " 'zh_CN', '人力云')");
    }

    /** The control dimension DIM_ORG over business units: the entity object with this id, the type with id + 1. */
    public static void orgDimension(long id) {
        Host.storeData("bos_entityobject", "{\"id\": " + id + ", \"number\": \"bos_org\", \"name\": \"业务单元\"}");
        // For example, 813001 gives entity object 813001 and type 813002, whose bizobjectid points
        // back to 813001.
        Host.storeData("perm_ctrltype", "{\"id\": " + (id + 1) + ", \"number\": \"DIM_ORG\", \"bizobjectid\": " + id
            + "}");
    }

    /** The role's own form hbss_rolefunctionperm: its functions, ranges and members. */
    public static FormView openRole(Host host, String roleId) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("hbss_rolefunctionperm");
        // The role is passed only as the custom parameter roleId, and the open call gets a null
        // primary key.
        parameter.setCustomParam("roleId", roleId);
        return host.open(parameter, null);
    }
}

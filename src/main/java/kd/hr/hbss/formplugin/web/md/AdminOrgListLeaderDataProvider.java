/*
 * Loads one page of organization rows through the normal list provider. It then asks the hbss
 * service for the main persons in charge of those ids and writes their names into each row's
 * description field. Names for the same organization are joined with commas, and rows with no
 * match keep their description.
 */
package kd.hr.hbss.formplugin.web.md;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.list.ListDataProvider;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;

/**
 * 行政组织列表数据提供者，将组织的主负责人姓名填入描述字段
 */
public class AdminOrgListLeaderDataProvider extends ListDataProvider {

    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection rows = super.getData(start, limit);

        // An empty page returns at once, so no remote call is made.
        if (rows.isEmpty()) {
            return rows;
        }

        List<Long> idList = new ArrayList<>();
        for (DynamicObject row : rows) {
            // Assumes the id column holds Long values; any other type throws ClassCastException
            // here.
            idList.add((Long) row.get("id"));
        }

        DynamicObject[] results = (DynamicObject[]) HRMServiceHelper.invokeHRMPService("hbss", "IHBSSService",
            "getMainChargePeoByOrgId", new Object[] {idList});
        Map<Long, String> adminOrgNameMap = new HashMap<>();
        // A null service result leaves every description unchanged.
        if (results != null) {
            for (DynamicObject result : results) {
                Long orgId = result.getLong("role.adminorg.id");
                String name = "";
                // Names for the same organization are joined in arrival order, e.g. results A then
                // B give "A,B".
                String orgIdValue = adminOrgNameMap.get(orgId);
                if (Objects.nonNull(orgIdValue)) {
                    name = orgIdValue + "," + result.getString("person.name");
                } else {
                    name = result.getString("person.name");
                }
                adminOrgNameMap.put(orgId, name);
            }
        }
        for (DynamicObject row : rows) {
            if (adminOrgNameMap.containsKey(row.getLong("id"))) {
                row.set("description", adminOrgNameMap.get(row.getLong("id")));
            }
        }

        return rows;
    }

}

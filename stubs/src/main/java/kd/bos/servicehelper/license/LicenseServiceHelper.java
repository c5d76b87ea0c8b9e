// Stand-in for the host platform's licence service: it always refuses, and nothing sets it otherwise.
package kd.bos.servicehelper.license;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LicenseServiceHelper {
    private LicenseServiceHelper() {
    }

    /** Granting licences to users is refused: success false, with the reason. */
    public static Map<String, Object> addUsersLicGroupByBizAppAndBizObj(List<Long> userIds,
        Map<String, List<String>> appEntities) {
        Map<String, Object> result = new HashMap<>();
        result.put("success", Boolean.FALSE);
        result.put("message", "no licence is available");
        return result;
    }
}

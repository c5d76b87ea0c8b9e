package kd.hr.hbss.formplugin.web.costcenter;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Filter properties of the cost-center permission lists. Each list's bill form id maps to a JSON object whose
 * "adminorgfilterfield" names the field that holds a row's administrative organization.
 */
public class CostCenterFilterPropContainer {

    private static final String FORM_COSTCENTERPERM = "hbss_costcenterperm";

    private static final Map<String, String> FILTER_PROP_MAP;

    static {
        Map<String, String> filterPropMap = new HashMap<>(4);
        // In these lists, a row's administrative organization is held in the field "adminorg".
        filterPropMap.put(FORM_COSTCENTERPERM, "{\"adminorgfilterfield\":\"adminorg\"}");
        // Read-only, so callers cannot add or change form entries.
        FILTER_PROP_MAP = Collections.unmodifiableMap(filterPropMap);
    }

    private CostCenterFilterPropContainer() {
    }

    /**
     * 成本中心授权列表的过滤属性：表单标识 -> 过滤属性JSON
     */
    public static Map<String, String> getFilterPropMap() {
        // Returns the same shared read-only map on every call.
        return FILTER_PROP_MAP;
    }
}

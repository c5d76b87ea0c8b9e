// Stand-in for the HR base platform's relate-panel cache: the stored panel settings of each entity type, read once.
package kd.hr.hbp.business.service.rp;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import host.Query;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;

public class HRRelatePanelSetFactory {
    private static final Log LOG = LogFactory.getLog(HRRelatePanelSetFactory.class);
    private static final Map<String, List<DynamicObject>> PANEL_SETS = new ConcurrentHashMap<>();

    private HRRelatePanelSetFactory() {
    }

    /** The saved related-panel settings of an entity type, cached after the first read. */
    public static List<DynamicObject> getHRRelatePanelSet(String entityTypeId) {
        return PANEL_SETS.computeIfAbsent(entityTypeId, id -> Query.load("hbss_relatepanelset",
            new QFilter[] {new QFilter("entitytype", "=", Long.valueOf(id))}, "number"));
    }

    public static boolean isCached(String entityTypeId) {
        return PANEL_SETS.containsKey(entityTypeId);
    }

    public static void clearHRRelatePanelSetMap(String entityTypeId) {
        PANEL_SETS.remove(entityTypeId);
        LOG.info("relate-panel settings of entity type " + entityTypeId + " cleared");
    }
}

// Stand-in host: what the platform does when an operation puts an organisation into an org view or takes it out (bos_org_structure rows).
package host;

import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * An operation's metadata may carry "orgView": {"org": field, "parent": field, "view": field holding the view
 * number, or "viewNumber": the number itself, "link": field that takes the structure row}. Saving the record then
 * places the org under the parent in that view; deleting it takes the org out of the view.
 */
public final class OrgViews {
    private static final String STRUCTURE = "bos_org_structure";

    private OrgViews() {
    }

    private static Object id(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject)value).getPkValue() : value;
    }

    private static DynamicObject view(DynamicObject record, JSONObject spec) {
        Object number = spec.containsKey("viewNumber") ? spec.getString("viewNumber") : record.get(spec.getString("view"));
        List<DynamicObject> views = Query.load("bos_org_viewschema", new QFilter[] {new QFilter("number", "=", number)}, null);
        if (views.isEmpty()) {
            throw new IllegalStateException("org view " + number + " does not exist");
        }
        return views.get(0);
    }

    private static DynamicObject structure(Object orgId, Object viewId) {
        List<DynamicObject> rows = Query.load(STRUCTURE, new QFilter[] {new QFilter("org.id", "=", orgId),
            new QFilter("view.id", "=", viewId)}, null);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** Places the record's org under its parent in the view, with the long number of the path from the root. */
    public static void save(DynamicObject record, JSONObject spec) {
        DynamicObject view = view(record, spec);
        Object orgId = id(record.get(spec.getString("org")));
        if (orgId == null) {
            throw new IllegalStateException("no organisation given");
        }
        Object parentId = spec.containsKey("parent") ? id(record.get(spec.getString("parent"))) : null;
        DynamicObject parentRow = parentId == null ? null : structure(parentId, view.getPkValue());
        if (parentId != null && parentRow == null) {
            throw new IllegalStateException("parent organisation " + parentId + " is not in org view "
                + view.getString("number"));
        }
        DynamicObject row = structure(orgId, view.getPkValue());
        if (row == null) {
            row = new DynamicObject(Meta.entityType(STRUCTURE));
            row.set("org", orgId);
            row.set("view", view.getPkValue());
            row.set("isleaf", true);
        }
        row.set("parent", parentId);
        String number = row.getString("org.number");
        row.set("longnumber", parentRow == null ? number : parentRow.getString("longnumber") + "!" + number);
        Store.get().save(row);
        if (parentRow != null && parentRow.getBoolean("isleaf")) {
            parentRow.set("isleaf", false);
            Store.get().save(parentRow);
        }
        if (spec.containsKey("link")) {
            record.set(spec.getString("link"), row.getPkValue());
        }
    }

    /** Takes the record's org out of the view. */
    public static void remove(DynamicObject record, JSONObject spec) {
        DynamicObject view = view(record, spec);
        DynamicObject row = structure(id(record.get(spec.getString("org"))), view.getPkValue());
        if (row != null) {
            Store.get().delete(Meta.entityType(STRUCTURE), List.of(row.getPkValue()));
        }
    }

    /** The business-unit lookup's filter: the orgs that the org view with this number holds. */
    public static QFilter inView(Object viewNumber) {
        List<Object> orgIds = new java.util.ArrayList<>();
        for (DynamicObject row : Query.load(STRUCTURE, new QFilter[] {new QFilter("view.number", "=", viewNumber)}, null)) {
            orgIds.add(id(row.get("org")));
        }
        return new QFilter("id", "in", orgIds);
    }
}

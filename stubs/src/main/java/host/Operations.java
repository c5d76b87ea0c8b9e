// Stand-in host: what a storing operation does to a record as its metadata describes it, alike for a form, a list and the operation service.
package host;

import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;

/**
 * An operation's metadata gives its "type" (save, submit, audit, update, enable, disable, delete) and may carry
 * "orgView" (see OrgViews) and "expiry": {"field": date field, "variable": option variable, "keep": true when records
 * that have a date keep it}. Given the variable, an enable or disable writes its date (text yyyy-MM-dd, or null) to
 * the field.
 */
public final class Operations {
    private static final List<String> STORING = List.of("save", "submit", "audit", "update", "enable", "disable",
        "delete");

    private Operations() {
    }

    /** Whether the operation type stores records. */
    public static boolean stores(String type) {
        return STORING.contains(type);
    }

    /** Runs a storing operation on one record: its changes, its org view, then the store. */
    public static void run(String type, JSONObject spec, DynamicObject data, OperateOption option) {
        JSONObject orgView = spec.getJSONObject("orgView");
        if ("delete".equals(type)) {
            if (orgView != null) {
                OrgViews.remove(data, orgView);
            }
            if (data.getPkValue() != null) {
                Store.get().delete((MainEntityType)data.getDataEntityType(), List.of(data.getPkValue()));
            }
            return;
        }
        change(type, spec, data, option);
        if (orgView != null && "save".equals(type)) {
            OrgViews.save(data, orgView);
        }
        Store.get().save(data);
    }

    /**
     * What the operation sets on a record: "update" the one field its metadata names (field, value), enable or
     * disable the enable flag and the expiry date, save, submit and audit the status (A, B, C; a save only where none
     * is set yet).
     */
    private static void change(String type, JSONObject spec, DynamicObject data, OperateOption option) {
        if ("update".equals(type)) {
            data.set(spec.getString("field"), spec.get("value"));
        } else if ("enable".equals(type) || "disable".equals(type)) {
            data.set("enable", "enable".equals(type) ? "1" : "0");
            JSONObject expiry = spec.getJSONObject("expiry");
            String variable = expiry == null ? null : expiry.getString("variable");
            if (variable != null && option.containsVariable(variable)
                && !(expiry.getBooleanValue("keep") && data.get(expiry.getString("field")) != null)) {
                String date = option.getVariableValue(variable);
                data.set(expiry.getString("field"), date == null ? null : java.sql.Date.valueOf(date.substring(0, 10)));
            }
        } else if (data.containsProperty("status") && (!"save".equals(type) || isEmpty(data.getString("status")))) {
            data.set("status", "save".equals(type) ? "A" : "submit".equals(type) ? "B" : "C");
        }
    }

    /** An empty value: null, blank text, an empty collection, or multi-language text blank in every language. */
    static boolean isEmpty(Object value) {
        return value == null || value instanceof String && ((String)value).trim().isEmpty()
            || value instanceof java.util.Collection && ((java.util.Collection<?>)value).isEmpty()
            || value instanceof kd.bos.dataentity.entity.LocaleString && ((java.util.Map<?, ?>)value).values().stream()
            .allMatch(text -> text == null || text.toString().trim().isEmpty());
    }
}

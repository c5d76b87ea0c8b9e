// Stand-in for the host platform's coding rule service: the next number of the rule ("codeRule": prefix, length, field) an entity's metadata names.
package kd.bos.servicehelper.coderule;

import com.alibaba.fastjson.JSONObject;

import host.Meta;
import host.Query;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {
    private CodeRuleServiceHelper() {
    }

    /** The entity's coding rule, or null when its metadata names none. */
    public static CodeRuleInfo getCodeRule(String entity, DynamicObject data, String orgId) {
        JSONObject meta = Meta.raw(entity);
        JSONObject rule = meta == null ? null : meta.getJSONObject("codeRule");
        if (rule == null) {
            return null;
        }
        return new CodeRuleInfo(entity, rule.getString("prefix") == null ? "" : rule.getString("prefix"),
            rule.getIntValue("length") <= 0 ? 4 : rule.getIntValue("length"));
    }

    /** The number the rule gives next, without taking it: after the highest stored one in the rule's field (number). */
    public static String readNumber(CodeRuleInfo rule, DynamicObject data) {
        if (rule == null) {
            return null;
        }
        JSONObject meta = Meta.raw(rule.getEntity());
        JSONObject codeRule = meta == null ? null : meta.getJSONObject("codeRule");
        String field = codeRule == null || codeRule.getString("field") == null ? "number" : codeRule.getString("field");
        long highest = 0;
        for (DynamicObject stored : Query.load(rule.getEntity(), null, null)) {
            String number = stored.getString(field);
            if (number != null && number.startsWith(rule.getPrefix())
                && number.substring(rule.getPrefix().length()).matches("\\d+")) {
                highest = Math.max(highest, Long.parseLong(number.substring(rule.getPrefix().length())));
            }
        }
        return rule.getPrefix() + String.format("%0" + rule.getLength() + "d", highest + 1);
    }

    /** The number the rule gives next; it is taken once a record with it is stored. */
    public static String getNumber(CodeRuleInfo rule, DynamicObject data) {
        return readNumber(rule, data);
    }
}

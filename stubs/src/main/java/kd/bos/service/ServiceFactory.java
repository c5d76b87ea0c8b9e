// Stand-in for the host platform's service factory: the services the code asks for by interface.
package kd.bos.service;

import com.alibaba.fastjson.JSONObject;

import host.Meta;
import host.Query;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;

public class ServiceFactory {
    private ServiceFactory() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        if (type == ICodeRuleService.class) {
            return (T)(ICodeRuleService)ServiceFactory::nextNumber;
        }
        throw new IllegalArgumentException("no service " + type.getName());
    }

    /**
     * The entity's rule from its metadata ("codeRule": prefix, length, field): the prefix and the next number after
     * the highest stored one of that prefix in the field.
     */
    private static String nextNumber(String entity, DynamicObject data, String orgId) {
        JSONObject rule = Meta.raw(entity) == null ? null : Meta.raw(entity).getJSONObject("codeRule");
        if (rule == null) {
            return null;
        }
        String prefix = rule.getString("prefix") == null ? "" : rule.getString("prefix");
        String field = rule.getString("field") == null ? "number" : rule.getString("field");
        int length = rule.getIntValue("length") <= 0 ? 4 : rule.getIntValue("length");
        long highest = 0;
        for (DynamicObject stored : Query.load(entity, null, null)) {
            String number = stored.getString(field);
            if (number != null && number.startsWith(prefix) && number.substring(prefix.length()).matches("\\d+")) {
                highest = Math.max(highest, Long.parseLong(number.substring(prefix.length())));
            }
        }
        return prefix + String.format("%0" + length + "d", highest + 1);
    }
}

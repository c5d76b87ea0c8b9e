// Stand-in for the host platform's service factory: the services the code asks for by interface.
package kd.bos.service;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

public class ServiceFactory {
    private ServiceFactory() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        if (type == ICodeRuleService.class) {
            return (T)(ICodeRuleService)(entity, data, orgId) -> CodeRuleServiceHelper.getNumber(
                CodeRuleServiceHelper.getCodeRule(entity, data, orgId), data);
        }
        throw new IllegalArgumentException("no service " + type.getName());
    }
}

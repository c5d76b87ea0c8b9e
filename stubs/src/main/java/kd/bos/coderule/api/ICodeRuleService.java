// Stand-in for the host platform's coding rule service: the next number of an entity's rule.
package kd.bos.coderule.api;

import kd.bos.dataentity.entity.DynamicObject;

public interface ICodeRuleService {
    String getNumber(String entity, DynamicObject data, String orgId);
}
